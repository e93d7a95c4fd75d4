/*
 * Shows the screen for one Lokacija and launches the per-client work from it. The screen has a
 * header with name, address, block state and note, button lists built from the local database for
 * transaction types, poll templates and price scan templates, a message button, and optional plan
 * controls. Button taps start other activities through action-string intents that carry the
 * LokacijaId, or open dialogs. Dialog callbacks come back to onDialogPositiveClick and
 * selectedItem, which choose a branch by dialog tag, so mAnketa, itemTemplateId and mPlanObilaska
 * must be set before a dialog is shown. Visit start and end are stored as an Obilazak by
 * recordVisit and shown by a chronometer that is restarted from the stored start time on each
 * resume. Order buttons go through choosePricelistWithWarning and choosePricelist, which may first
 * download a cjenik in AsyncLokacijaCjenik before calling openOrder.
 */
package com.brabetix.android.ui.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.comm.entity.CVrstaTransakcijePostavke;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.AbortHttpHelper;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.GoogleCalendarHelper;
import com.brabetix.android.helpers.PlanObilaskaHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.helpers.async.TaskManagerFragment;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.dialog.DatePickerLimitDialogFragment;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.dialog.SingleSelectionDialogFragment;
import com.brabetix.android.ui.dialog.SingleSelectionDialogFragment.ListItem;
import com.brabetix.android.ui.route.ExcuseNoteDialogFragment;
import com.brabetix.android.ui.util.TitleHelper;
import com.brabetix.android.ui.util.view.ChronometerLatoLight;
import com.brabetix.android.ui.util.view.TextViewLato;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class VisitFragment extends Fragment implements IDialogFragmentListener,
    ExcuseNoteDialogFragment.ITextInputListener, ProgressDialogFragment.OnProgressCanceledListener,
    SingleSelectionDialogFragment.IDialogSelection {

  /**
   * Dialog and task tags. onDialogPositiveClick and selectedItem pick their branch by comparing
   * the shown dialog's tag with these constants, so each value must stay distinct.
   */
  private static final String TAG_NOTE_VISIT_AND_EXIT_FRAGMENT = "NoteVisitAndExitFragment";
  /**
   * The dialog shown under this tag has only an OK button, and onDialogPositiveClick has no branch
   * for this tag, so pressing OK only closes it.
   */
  private static final String TAG_VISIT_ALREADY_IN_POGRESS_AT_OTHER_CLIENT =
      "VisitAlreadyInProgress";
  /**
   * AsyncLokacijaCjenik shows its progress dialog under this tag in onPreExecute and looks it up
   * again by the same tag in onPostExecute to dismiss it.
   */
  private static final String TAG_PROGRESS = "progress";
  private static final String TAG_CJENIK_DOWNLOADED = "cjenikDownloaded";
  /**
   * Passed to the ManagedAsyncTask constructor; onProgressCancel finds the TaskManagerFragment by
   * this tag to reach the running task and cancel it.
   */
  private static final String TAG_DOWNLOAD_CJENIK = "downloadCjenik";
  private static final String TAG_NEW_VISIT_DATE_PICKER = "NewVisitDatePicker";
  private static final String TAG_RESCHEDULE_DATE_PICKER = "RescheduleDatePicker";
  private static final String TAG_EXCUSE_NOTE = "ExcuseNote";
  private static final String TAG_SPECIAL_CONDITIONS_QUESTION = "SpecialConditionsQuestion";
  private static final String TAG_PRICELIST = "tag_pricelist";
  private static final String TAG_PRICESCAN_SELECTION = "tag_pricescan_selection";
  private static final String TAG_FORM_EDITOR = "tag_form_editor";
  private static final String TAG_EDIT_POLLS = "tag_edit_polls";

  /**
   * Loaded from the database by lokacijaId in onActivityCreated and setUserVisibleHint, and
   * replaced in checkUnsent when that method has to load data itself.
   */
  private Lokacija lokacija;
  /**
   * Comes from the "LokacijaId" argument on first creation and from saved state after recreation;
   * every database lookup in this fragment is keyed by it.
   */
  private String lokacijaId;
  /**
   * First plan for this location on today's date, set by showPlanObilaskaControls; null when there
   * is none. excuseVisit, rescheduleVisit and textChanged act on it.
   */
  private PlanObilaska mPlanObilaska = null;

  /**
   * Button data for the three sections, rebuilt by fillButtonArrays on each onResume; addButtons
   * stores each item as its button's tag, and checkUnsent scans them for drafts.
   */
  private ArrayList<AnketaTransakcijaListView> dataOrder;
  private ArrayList<AnketaTransakcijaListView> dataPoll;
  /**
   * Started message drafts for this location; when non-empty, the first draft's id becomes the tag
   * of the message button.
   */
  private ArrayList<BasicListView> messages;
  private ArrayList<AnketaTransakcijaListView> dataPriceScan;

  private Button calend;
  private LinearLayout mPhoto;
  private LinearLayout mNote;
  private LinearLayout mVisit;
  private ImageView imgPhoto;
  private ImageView imgNote;

  /**
   * Order item whose button was tapped last. It outlives the dialogs opened for it, because the
   * TAG_CJENIK_DOWNLOADED, TAG_SPECIAL_CONDITIONS_QUESTION and TAG_PRICELIST callbacks read it
   * after the user answers.
   */
  private AnketaTransakcijaListView mAnketa;
  /**
   * Template id kept by showPriceScanSelector so selectedItem can pass it on when a started price
   * scan is picked.
   */
  private String itemTemplateId;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Saved state wins over the arguments, so a recreated fragment keeps the location stored by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      lokacijaId = savedInstanceState.getString("LokacijaId");
    } else {
      lokacijaId = getArguments().getString("LokacijaId", null);
    }

    lokacija = Lokacija.get2(Application.getDbHandler(), lokacijaId);
    // getView is set here because onCreateView has already returned the inflated layout;
    // setupScreen binds the view fields that onResume uses next.
    setupScreen(getView());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the framework adds the returned view to the container itself.
    View v = inflater.inflate(R.layout.visit_fragment, container, false);
    return v;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Only stops the ticking and keeps the chronometer visible; onResume restarts it from the
    // stored start time, so the shown time stays correct across a pause.
    chronoToggle(false, false);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // The hint can be delivered before the fragment is attached or before its view exists, so the
    // reload and rebuild run only when both are present.
    if (isVisibleToUser && getActivity() != null && getView() != null) {
      lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
      setupScreen(getView());
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The key must match the one read in onActivityCreated.
    outState.putString("LokacijaId", lokacijaId);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The lists are cleared and then replaced by fillButtonArrays, which also removes the old
    // buttons first, so each resume shows current data without duplicated buttons.
    if (dataPoll != null) {
      dataPoll.clear();
    }
    if (dataOrder != null) {
      dataOrder.clear();
    }
    if (dataPriceScan != null) {
      dataPriceScan.clear();
    }

    if (messages != null) {
      messages.clear();
    }

    fillButtonArrays();

    // A visit that has a start time but no end time is still running, so the chronometer is shown
    // and restarted from that start.
    Obilazak obilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);
    if (obilazak != null && obilazak.datumVrijemePoc != null && obilazak.datumVrijemeKraj == null) {
      chronoToggle(true, true);
    }

    HashMap<String, Boolean> todaysVisit =
        Application.getDbHandler().getLocationVisitDataForToday(lokacijaId);
    // The map's "fotografija" and "poruka" entries switch the photo and note icons to their taken
    // variants.
    if (todaysVisit != null && !todaysVisit.isEmpty()) {
      if (todaysVisit.get("fotografija")) {
        imgPhoto.setImageResource(R.drawable.client_photo_taken);
      }
      if (todaysVisit.get("poruka")) {
        imgNote.setImageResource(R.drawable.client_take_note_taken);
      }
    }
  }

  /**
   * Binds the view fields used later by fillButtonArrays and onResume, fills the header and wires
   * the fixed buttons. It runs again whenever the fragment becomes visible, so it also refreshes
   * the header from a reloaded lokacija.
   */
  private void setupScreen(View v) {

    calend = (Button) v.findViewById(R.id.buttonCalendar);
    mPhoto = (LinearLayout) v.findViewById(R.id.buttonPhoto);
    imgPhoto = (ImageView) v.findViewById(R.id.imagePhoto);
    mNote = (LinearLayout) v.findViewById(R.id.buttonNote);
    imgNote = (ImageView) v.findViewById(R.id.iconNote);
    mVisit = (LinearLayout) v.findViewById(R.id.buttonVisit);

    ViewHelper.setText(v, R.id.textClientName, lokacija.naziv);
    ViewHelper.setText(v, R.id.textClientAddress, lokacija.adresa1);
    ViewHelper.setOnClickListener(v, R.id.textClientName, selectInfoTab);
    ViewHelper.setOnClickListener(v, R.id.textClientAddress, selectInfoTab);
    // blokiran 2 shows only the blocked label, 1 shows only the warning line with its uppercased
    // title in bold red, and any other value hides both.
    if (lokacija.blokiran == 2) {
      ViewHelper.setVisibility(v, R.id.textBlocked, View.VISIBLE);
      ViewHelper.setVisibility(v, R.id.textClientWarning, View.GONE);
    } else if (lokacija.blokiran == 1) {
      ViewHelper.setVisibility(v, R.id.textClientWarning, View.VISIBLE);
      ViewHelper.setSpanned(
          v,
          R.id.textClientWarning,
          Html.fromHtml("<font color=#dd310c><b>"
              + getString(R.string.info_line_warning_title).toUpperCase() + "</b></font> "
              + getString(R.string.info_line_warning)));
      ViewHelper.setVisibility(v, R.id.textBlocked, View.GONE);
    } else {
      ViewHelper.setVisibility(v, R.id.textBlocked, View.GONE);
      ViewHelper.setVisibility(v, R.id.textClientWarning, View.GONE);
    }

    // A non-empty napomena is shown after the uppercased clients_note label; otherwise the note
    // line is hidden.
    if (!StringUtil.isNullOrEmpty(lokacija.napomena)) {
      ViewHelper.setVisibility(v, R.id.textNote, View.VISIBLE);
      ViewHelper.setSpanned(
          v,
          R.id.textNote,
          Html.fromHtml("<font color=#00a59c><b>" + getString(R.string.clients_note).toUpperCase()
              + "</b></font> " + lokacija.napomena));
    } else {
      ViewHelper.setVisibility(v, R.id.textNote, View.GONE);
    }

    // The photo button appears, and gets its listener, only when the "defaults" dictionary entry
    // has koristiPhoto equal to 1.
    CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
    if (defaults.koristiPhoto == 1) {
      mPhoto.setVisibility(View.VISIBLE);
      mPhoto.setOnClickListener(mPhotoListener);
    } else {
      mPhoto.setVisibility(View.GONE);
    }

    mNote.setOnClickListener(mMessageListener);

    calend.setOnClickListener(mCalendarListener);

    mVisit.setOnClickListener(mVisitListener);

    if (ConfigHelper.hasPlanObilaska()) {
      showPlanObilaskaControls(v);
    }

    getActivity().setTitle(lokacija.naziv);
    // The edit-form icon is shown and wired only when CommonFunctions.isPaidUser() returns false.
    if (!CommonFunctions.isPaidUser()) {
      ImageView ivEditFormInfo = (ImageView) v.findViewById(R.id.iv_edit_form_on_visit);
      ivEditFormInfo.setVisibility(View.VISIBLE);
      ivEditFormInfo.setOnClickListener(mEditFormListener);
    }
  }

  private View.OnClickListener mEditFormListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // OK on this dialog arrives in onDialogPositiveClick under TAG_EDIT_POLLS, which sets
      // HomeDrawerActivity.selectFormEditor and finishes the activity.
      DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, VisitFragment.this)
          .setTitleText(getString(R.string.open_forms_edit_dialog_title))
          .setMessageText(getString(R.string.open_forms_edit_dialog_message))
          .setCancelButtonText(getString(R.string.cancel))
          .setOkButtonText(getString(R.string.form_edit_dialog_ok))
          .show(getFragmentManager(), TAG_EDIT_POLLS);
    }
  };

  private void fillButtonArrays() {
    final SpDbHelper dbHandler = Application.getDbHandler();
    View v = getView();

    // Clears all three button containers before new buttons are added, because this method runs on
    // every resume.
    removeButtons();

    // Order types are loaded only when products are available and blokiran is 0 or 1, or 2 with
    // ConfigHelper.isDozvoljenVirmanski(); in every other case the order section stays empty.
    if (ConfigHelper.isProductsAvailable()
        && (lokacija.blokiran == 0
            || lokacija.blokiran == 1
            || (lokacija.blokiran == 2 && ConfigHelper.isDozvoljenVirmanski()))) {
      dataOrder = dbHandler.getVrstaTransakcijeByLokacijaArrayList(lokacija.id);
      // For blokiran 2, types blocked by nacin placanja are removed. Example: types X and Y with X
      // blocked that way leave only Y. The iterator's remove is used so the list can shrink during
      // the loop.
      if (lokacija.blokiran == 2) {
        Iterator<AnketaTransakcijaListView> iter = dataOrder.iterator();
        while (iter.hasNext()) {
          AnketaTransakcijaListView item = iter.next();
          if (ConfigHelper.isBlokiranaTransakcijaByNacinPlacanja(
              VrstaTransakcijeEnum.fromCode(item.id), getActivity())) {
            iter.remove();
          }
        }
      }

      if (dataOrder != null && dataOrder.size() > 0) {
        // When any types are blocked by OIB and the location has no kontakt or an empty oib, those
        // types are dropped as well.
        if (ConfigHelper.getBlokiraneTransakcijeByOIB() != null
            && ConfigHelper.getBlokiraneTransakcijeByOIB().size() > 0) {
          if (lokacija.kontakt == null || StringUtil.isNullOrEmpty(lokacija.kontakt.oib)) {

            Iterator<AnketaTransakcijaListView> iter = dataOrder.iterator();
            while (iter.hasNext()) {
              AnketaTransakcijaListView item = iter.next();
              if (ConfigHelper.isBlokiranaTransakcijaByOIB(VrstaTransakcijeEnum.fromCode(item.id))) {
                iter.remove();
              }
            }
          }
        }
      }

    } else {
      // An empty list instead of null keeps the later size checks and the loops in checkUnsent
      // working.
      dataOrder = new ArrayList<AnketaTransakcijaListView>();
    }
    if (ConfigHelper.isFormsAvailable()) {
      dataPoll = dbHandler.getAnketaTemplateArrayList(lokacija.id, AnketaTipEnum.anketa);
    } else {
      dataPoll = new ArrayList<AnketaTransakcijaListView>();
    }

    if (ConfigHelper.isPricescanAvailable()) {
      dataPriceScan = dbHandler.getPriceScanTemplateArrayList(lokacija.id);
    } else {
      dataPriceScan = new ArrayList<AnketaTransakcijaListView>();
    }

    LinearLayout layout = ((LinearLayout) v.findViewById(R.id.linearLayoutOrder));

    // The order title is set only when there are orders; calling addButtons with an empty list
    // adds nothing.
    if (dataOrder.size() > 0) {
      setTitleForSection(v.findViewById(R.id.orderTitle),
          getString(R.string.visit_order_group).toUpperCase());
    }

    addButtons(layout, dataOrder);

    LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.linearLayoutPriceScan);
    if (dataPriceScan.size() > 0) {
      setTitleForSection(v.findViewById(R.id.pricescanTitle),
          getString(R.string.visit_pricescan_group).toUpperCase());
      addButtons(layout1, dataPriceScan);
    }

    LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.linearLayoutPoll);
    if (dataPoll.size() > 0) {
      setTitleForSection(v.findViewById(R.id.pollTitle),
          getString(R.string.visit_poll_group).toUpperCase());
      addButtons(layout2, dataPoll);
    }

    // The first started draft's id is stored as the message button's tag, which mMessageListener
    // sends as "PorukaId" so the draft is continued; the label switches between visit_draft and
    // visit_message.
    messages = new ArrayList<BasicListView>();
    messages = Application.getDbHandler().getPorukaZapocete(lokacija.id);
    TextViewLato tvNoteDraft = (TextViewLato) mNote.findViewById(R.id.tv_note);
    if (messages != null && messages.size() > 0) {
      mNote.setTag(messages.get(0).id);
      tvNoteDraft.setText(getString(R.string.visit_draft));
    } else {
      mNote.setTag(null);
      tvNoteDraft.setText(getString(R.string.visit_message));
    }

  }

  /**
   * Inflates one template frame per item, sets its text, draft badge, left icon and click
   * listener, and stores the item as the frame's tag, which is where each click listener reads its
   * data from.
   */
  private void addButtons(LinearLayout layout, ArrayList<AnketaTransakcijaListView> data) {
    Resources res = getResources();

    for (int i = 0; i < data.size(); i++) {
      RelativeLayout frame =
          (RelativeLayout) getActivity().getLayoutInflater().inflate(
              R.layout.template_menubutton_turqouise, layout, false);

      Button b = (Button) frame.findViewById(R.id.button);
      b.setText(data.get(i).naziv);

      b.setTextColor(getResources().getColor(R.color.turqouise));

      TextView draft = (TextView) frame.findViewById(R.id.draft);

      Drawable drawableLeft = null;
      if (data.get(i).type == AnketaTransakcijaListView.DataType.ANKETA) {
        // A poll whose isSubmitted is greater than hasDraft gets the done icon and the item is
        // changed before it becomes a tag: with hasDraft 0 the saved id is cleared, so the poll
        // opens without an AnketaId; otherwise id is replaced by anketaId. Example: isSubmitted 1
        // and hasDraft 0 give the done icon and no AnketaId extra.
        if (data.get(i).isSubmitted > data.get(i).hasDraft) {
          drawableLeft = res.getDrawable(R.drawable.ic_activity_done);
          if (data.get(i).hasDraft == 0) {
            data.get(i).spremljenoId = null;
          } else {
            data.get(i).id = data.get(i).anketaId;
          }
        } else
          drawableLeft = res.getDrawable(R.drawable.forms_green);

        if (data.get(i).hasDraft == 0)
          draft.setVisibility(View.GONE);
        else
          draft.setVisibility(View.VISIBLE);

        frame.setOnClickListener(mButtonPoll);
      } else if (data.get(i).type == AnketaTransakcijaListView.DataType.TRANSAKCIJA) {
        // For transaction types, the draft badge follows spremljenoId and the label is replaced by
        // the configured name for the type code.
        if (data.get(i).spremljenoId == null) {
          draft.setVisibility(View.GONE);
        } else {
          draft.setVisibility(View.VISIBLE);
        }
        b.setText(ConfigHelper.getVrstaTransakcijeNaziv(getActivity(),
            VrstaTransakcijeEnum.fromCode(data.get(i).id)));
        // isSubmitted 1 always gives the done icon. Otherwise the code is lowercased with
        // Locale.US, so the match does not depend on the device locale; for example "VPRAC"
        // becomes "vprac" and gets invoice_green. Codes not listed fall back to orders_green.
        if (data.get(i).isSubmitted == 1)
          drawableLeft = res.getDrawable(R.drawable.ic_activity_done);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("sni"))
          drawableLeft = res.getDrawable(R.drawable.discount_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("gra"))
          drawableLeft = res.getDrawable(R.drawable.gratis_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("vprac")
            || data.get(i).id.toLowerCase(Locale.US).equals("mprac")
            || data.get(i).id.toLowerCase(Locale.US).equals("mprac1"))
          drawableLeft = res.getDrawable(R.drawable.invoice_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("trannar"))
          drawableLeft = res.getDrawable(R.drawable.order_transfer_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("vpotksto"))
          drawableLeft = res.getDrawable(R.drawable.orders_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("prc"))
          drawableLeft = res.getDrawable(R.drawable.price_quote_green);
        else if (data.get(i).id.toLowerCase(Locale.US).equals("mpnar")
            || data.get(i).id.toLowerCase(Locale.US).equals("vpnar"))
          drawableLeft = res.getDrawable(R.drawable.purchase_order_green);
        else
          drawableLeft = res.getDrawable(R.drawable.orders_green);

        frame.setOnClickListener(mButtonOrder);
      } else if (data.get(i).type == AnketaTransakcijaListView.DataType.PRICE_SCAN) {

        if (data.get(i).hasDraft == 0)
          draft.setVisibility(View.GONE);
        else
          draft.setVisibility(View.VISIBLE);

        // Same done rule as polls: the done icon appears only while isSubmitted is greater than
        // hasDraft.
        if (data.get(i).isSubmitted > data.get(i).hasDraft) {
          drawableLeft = res.getDrawable(R.drawable.ic_activity_done);
        } else {
          drawableLeft = res.getDrawable(R.drawable.price_scans_green);
        }

        frame.setOnClickListener(mButtonPriceScan);
      }
      frame.setTag(data.get(i));

      b.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

      layout.addView(frame);
    }
  }

  /**
   * Public, and it reads getView(), so it may only be called while the fragment's view exists.
   */
  public void removeButtons() {
    View v = getView();
    LinearLayout layout = ((LinearLayout) v.findViewById(R.id.linearLayoutOrder));
    layout.removeAllViews();
    LinearLayout layout1 = ((LinearLayout) v.findViewById(R.id.linearLayoutPoll));
    layout1.removeAllViews();
    LinearLayout layout2 = ((LinearLayout) v.findViewById(R.id.linearLayoutPriceScan));
    layout2.removeAllViews();
  }

  /**
   * Starts the write sync through ServiceStarter; it is called after each local change to visits
   * or plans so the change is sent.
   */
  private void StartServerWriteService() {
    ServiceStarter s = new ServiceStarter(getActivity());
    s.startWriteSync();
  }

  private OnClickListener mPhotoListener = new OnClickListener() {
    @Override
    public void onClick(View v) {

      // The camera check comes before the storage check, so a device with neither sees only the
      // camera message. Both dialogs use tags that onDialogPositiveClick does not handle, so OK
      // only closes them.
      if (!CameraHelper.HasCamera(getActivity().getBaseContext())) {
        SimpleQuestionDialogFragment f =
            SimpleQuestionDialogFragment.getInstance(R.string.visit_camera_not_available, null,
                VisitFragment.this, 1);
        f.show(getFragmentManager(), "NoCameraTag");
      } else if (!CameraHelper.isSdPresent()) {
        SimpleQuestionDialogFragment f =
            SimpleQuestionDialogFragment.getInstance(R.string.visit_storage_not_available, null,
                VisitFragment.this, 1);
        f.show(getFragmentManager(), "NoSDcardTag");
      } else {
        Intent i = new Intent("com.brabetix.android.PHOTO");
        Bundle b = new Bundle();
        b.putString("LokacijaId", lokacija.id);
        i.putExtras(b);
        // A failing startActivity, for example when no activity handles the action, is only
        // printed and the user sees nothing.
        try {
          startActivity(i);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };

  private OnClickListener mMessageListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent("com.brabetix.android.MESSAGE_NEW");
      Bundle b = new Bundle();
      b.putString("LokacijaId", lokacija.id);
      b.putString("Title", getString(R.string.act_note));
      b.putInt("ThemeId", R.style.Theme_Turqouise);

      // The tag is a draft message id set by fillButtonArrays, or null when there is no draft, in
      // which case a new message is started.
      if (v.getTag() != null) {
        b.putString("PorukaId", (String) v.getTag());
      }

      i.putExtras(b);
      try {
        startActivity(i);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private OnClickListener mCalendarListener = new OnClickListener() {
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
      // Hands the whole Lokacija to GoogleCalendarHelper.addCalendarItem with the current
      // activity.
      GoogleCalendarHelper.addCalendarItem(getActivity(), lokacija);
    }
  };


  private OnClickListener mButtonPoll = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent("com.brabetix.android.POLL_VIEW");
      RelativeLayout rlButton = (RelativeLayout) v;
      // The tag is the AnketaTransakcijaListView stored by addButtons, already adjusted there, so
      // id and spremljenoId may differ from the database values.
      AnketaTransakcijaListView anketa = (AnketaTransakcijaListView) rlButton.getTag();
      Bundle b = new Bundle();
      b.putString("Title", anketa.naziv);
      b.putString("LokacijaId", lokacija.id);
      b.putString("AnketaTemplateId", anketa.id);
      if (anketa.spremljenoId != null) {
        b.putString("AnketaId", anketa.spremljenoId);
      }
      // The current activity's intent is passed, converted to a URI string with toUri(0), under
      // "Back".
      b.putString("Back", getActivity().getIntent().toUri(0));
      i.putExtras(b);
      try {
        startActivity(i);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private OnClickListener mButtonPriceScan = new OnClickListener() {

    @Override
    public void onClick(View v) {
      RelativeLayout rlButton = (RelativeLayout) v;
      AnketaTransakcijaListView anketa = (AnketaTransakcijaListView) rlButton.getTag();
      String putnik = null;
      Long vrijeme = null;
      SpDbHelper dbHandler = Application.getDbHandler();

      // The selector is shown only when a saved id exists and more than one started price scan is
      // found for the template; with zero or one, the scan opens directly with the tag's
      // spremljenoId, which may be null.
      if (!StringUtil.isNullOrEmpty(anketa.spremljenoId)) {
        ArrayList<BasicListView> listItems =
            dbHandler.getPriceScanStartedList(lokacija.id, anketa.id);
        if (listItems.size() > 1) {
          showPriceScanSelector(anketa.id, listItems);
          return;
        }
      }
      // putnik and vrijeme are always null here, so openPriceScan adds a null "putnik" and no
      // "vrijeme".
      openPriceScan(getString(R.string.act_client), lokacija.id, anketa.id, anketa.naziv,
          anketa.spremljenoId, putnik, vrijeme);

    }
  };


  private OnClickListener mButtonOrder = new OnClickListener() {

    @Override
    public void onClick(View v) {
      RelativeLayout rlButton = (RelativeLayout) v;

      choosePricelistWithWarning((AnketaTransakcijaListView) rlButton.getTag());
    }

  };

  private OnClickListener mVisitListener = new OnClickListener() {

    @Override
    public void onClick(View v) {

      // Every question below is shown under TAG_NOTE_VISIT_AND_EXIT_FRAGMENT, so OK always leads
      // to visitClicked, which decides again from the database whether to start or end.
      final SpDbHelper spdbHelper = Application.getDbHandler();
      String locationIdOfUnfinishedVisit = spdbHelper.getUnfinishedVisit();
      Obilazak obilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);

      // No unfinished visit anywhere: a running visit here asks the end question, no visit or one
      // without a start asks the start question, and a visit here with both start and end shows
      // nothing.
      if (StringUtil.isNullOrEmpty(locationIdOfUnfinishedVisit)) {


        if (obilazak != null && obilazak.datumVrijemePoc != null) {
          if (obilazak != null && obilazak.datumVrijemePoc != null
              && obilazak.datumVrijemeKraj == null) {
            DialogFragmentStyled
                .newInstance(R.style.Theme_Turqouise, VisitFragment.this)
                .setTitleText(lokacija.naziv)
                .setMessageText(getString(R.string.visit_record_question_end))
                .setOkButtonText(getString(R.string.ok))
                .setNoButtonText(getString(R.string.cancel))
                .show(getFragmentManager(), TAG_NOTE_VISIT_AND_EXIT_FRAGMENT);
          }
        } else {
          // No unfinished visits
          DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, VisitFragment.this)
              .setTitleText(lokacija.naziv)
              .setMessageText(getString(R.string.visit_record_question_start))
              .setOkButtonText(getString(R.string.ok))
              .setCancelButtonText(getString(R.string.cancel))
              .show(getFragmentManager(), TAG_NOTE_VISIT_AND_EXIT_FRAGMENT);
        }
      } else {
        // An unfinished visit exists: if this location has the active visit and it belongs to that
        // unfinished location, the end question is asked; if this location has no active visit,
        // the user is told which other location is in progress.
        if (obilazak != null) {
          if (obilazak.lokacijaId.equals(locationIdOfUnfinishedVisit)) {
            DialogFragmentStyled
                .newInstance(R.style.Theme_Turqouise, VisitFragment.this)
                .setTitleText(lokacija.naziv)
                .setMessageText(getString(R.string.visit_record_question_end))
                .setOkButtonText(getString(R.string.ok))
                .setNoButtonText(getString(R.string.cancel))
                .show(getFragmentManager(), TAG_NOTE_VISIT_AND_EXIT_FRAGMENT);
          }
        } else {
          // We're on another visit screen trying to go to visit something else...
          Lokacija l;
          try {
            l = spdbHelper.getLokacijaById(locationIdOfUnfinishedVisit);
            DialogFragmentStyled
                .newInstance(R.style.Theme_Turqouise, VisitFragment.this)
                .setTitleText(lokacija.naziv)
                .setMessageText(getString(R.string.visit_already_at_other_client, l.naziv))
                .setOkButtonText(getString(R.string.ok))
                .show(getFragmentManager(), TAG_VISIT_ALREADY_IN_POGRESS_AT_OTHER_CLIENT);
          } catch (NoDataException e) {
            Toast.makeText(getActivity(),
                "This should not happen. LocationId is null when visit start/end. Contact Northwind personnel with this error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }

        }
      }

    }

  };

  private void openOrder(String lokacijaId, String cjenikId, String lokacijaDiskontId,
      String spremljenoId, String vrstaTransakcijeSifra, String mergeCjenikId) {

    // A saved document overrides the passed cjenikId and transaction code with its own values. If
    // its status is 0, rabat and porez are recomputed from the current policies and saved before
    // the list screen opens.
    if (!StringUtil.isNullOrEmpty(spremljenoId)) {
      Dokument d = DocFunctions.openDocument(spremljenoId);
      cjenikId = d.cjenikId;
      vrstaTransakcijeSifra = d.vrstaTransakcije.name();
      if (d.status == 0) {
        DocFunctions.saveDokumentSaStavkama(DocFunctions.setDokumentRabatPorez(d,
            DocFunctions.getRabatnaPolitika(d.vrstaTransakcije), DocFunctions.getPoreznaPolitika()));
      }
    }

    Intent i = new Intent("com.brabetix.android.ARTICLE_LIST_TAB");
    Bundle b = new Bundle();
    b.putString("LokacijaId", lokacija.id);
    b.putString("LokacijaDiskontId", lokacijaDiskontId);
    b.putString("CjenikId", cjenikId);
    b.putString("VrstaTransakcije", vrstaTransakcijeSifra);
    // "DokumentId" is added only when a saved id exists, while "MergeCjenikId" is always put and
    // is null unless the cjenik is merged.
    if (spremljenoId != null) {
      b.putString("DokumentId", spremljenoId);
    }
    b.putString("MergeCjenikId", mergeCjenikId);
    i.putExtras(b);

    try {
      startActivity(i);
    } catch (Exception e) {
      // Launch failures go to the application exception handler here, not to printStackTrace.
      Application.getExceptionHandler().handle(e);
    }
  }

  /**
   * Returns true when anything for the location is unfinished: an order with a saved id, a poll or
   * price scan with a draft, or a draft message. When the lists have not been built yet, it loads
   * lokacija and the lists straight from the database, with only the blokiran test applied to
   * orders, and returns false if the location is missing.
   */
  public boolean checkUnsent(String lokacijaId) {
    if (dataOrder == null || dataPoll == null || dataPriceScan == null) {
      lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
      if (lokacija == null)
        return false;

      SpDbHelper dbHandler = Application.getDbHandler();

      if (lokacija.blokiran == 0
          || lokacija.blokiran == 1
          || (lokacija.blokiran == 2 && ConfigHelper.isDozvoljenVirmanski())) {
        dataOrder = dbHandler.getVrstaTransakcijeByLokacijaArrayList(lokacija.id);
      } else {
        dataOrder = new ArrayList<AnketaTransakcijaListView>();
      }

      dataPoll = dbHandler.getAnketaTemplateArrayList(lokacija.id, AnketaTipEnum.anketa);
      dataPriceScan = dbHandler.getPriceScanTemplateArrayList(lokacija.id);
    }
    for (AnketaTransakcijaListView order : dataOrder)
      if (!StringUtil.isNullOrEmpty(order.spremljenoId))
        return true;
    for (AnketaTransakcijaListView poll : dataPoll)
      if (poll.hasDraft != 0)
        return true;
    for (AnketaTransakcijaListView priceScan : dataPriceScan)
      if (priceScan.hasDraft != 0)
        return true;
    if (messages != null && messages.size() > 0)
      return true;
    return false;
  }

  private void setTitleForSection(View layoutTitle, String text) {
    // Every section title uses the turqouise color.
    TitleHelper.setTitleText(layoutTitle, text, getResources().getColor(R.color.turqouise));
  }

  private void showPlanObilaskaControls(View v) {
    SpDbHelper dbHandler = Application.getDbHandler();
    // Takes the first plan for this location on today's date; the controls below that act on a
    // plan are wired only when one exists.
    mPlanObilaska =
        dbHandler.getFirstPlanObilaskaFromLokacijaId(lokacija.id, DateTimeUtil.getDate(null));

    LinearLayout layout = (LinearLayout) v.findViewById(R.id.linearLayoutPlanObilaska);
    layout.setVisibility(View.VISIBLE);

    setTitleForSection(v.findViewById(R.id.routeTitle), getString(R.string.visit_plan_group));

    Button b = (Button) v.findViewById(R.id.buttonNewVisit);
    // The new-visit button depends only on configuration, so it can be used even when there is no
    // plan for today.
    if (ConfigHelper.isPlanObilaskaNewVisit()) {
      b.setVisibility(View.VISIBLE);
      b.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          planNewVisit();
        }
      });
    } else {
      b.setVisibility(View.GONE);
    }

    if (mPlanObilaska != null) {
      // With a plan, the title gets " - " and the plan date formatted by getDf1, replacing the
      // plain title set just above.
      setTitleForSection(
          v.findViewById(R.id.routeTitle),
          getString(R.string.visit_plan_group)
              + " - "
              + Application.getDateFormats().getDf1()
                  .format(DateTimeUtil.getDate(mPlanObilaska.datum)));

      if (!StringUtil.isNullOrEmpty(mPlanObilaska.napomena)) {
        ViewHelper.setVisibility(v, R.id.textClientRouteNote, View.VISIBLE);
        ViewHelper.setSpanned(
            v,
            R.id.textClientRouteNote,
            Html.fromHtml("<font color=#00a59c><b>"
                + getString(R.string.visit_plan_note).toUpperCase() + "</b></font> "
                + mPlanObilaska.napomena));
      } else {
        ViewHelper.setVisibility(v, R.id.textClientRouteNote, View.GONE);
      }

      if (!StringUtil.isNullOrEmpty(mPlanObilaska.napomenaPutnika)) {
        ViewHelper.setVisibility(v, R.id.textClientRouteExcuse, View.VISIBLE);
        ViewHelper.setSpanned(
            v,
            R.id.textClientRouteExcuse,
            Html.fromHtml("<font color=#00a59c><b>"
                + getString(R.string.route_excuse_note).toUpperCase() + "</b></font> "
                + mPlanObilaska.napomenaPutnika));
      } else {
        ViewHelper.setVisibility(v, R.id.textClientRouteExcuse, View.GONE);
      }

      // The excuse and reschedule buttons are only shown or hidden inside this block, so without a
      // plan they keep their current visibility and listeners.
      b = (Button) v.findViewById(R.id.buttonExcuseNote);
      if (ConfigHelper.isPlanObilaskaExcuse()) {
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            excuseVisit();
          }
        });
      } else {
        b.setVisibility(View.GONE);
      }

      b = (Button) v.findViewById(R.id.buttonReschedule);
      if (ConfigHelper.isPlanObilaskaReschedule()) {
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            rescheduleVisit();
          }
        });
      } else {
        b.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {

    // Picks the action by the tag under which the answered dialog was shown.
    if (TAG_NOTE_VISIT_AND_EXIT_FRAGMENT.equals(dialog.getTag())) {
      visitClicked();

    } else if (TAG_NEW_VISIT_DATE_PICKER.equals(dialog.getTag())) {
      DatePickerLimitDialogFragment d = (DatePickerLimitDialogFragment) dialog;

      // Inserts a plan on the picked date, then rebuilds the plan controls so the new plan is
      // shown, and starts the sync.
      PlanObilaskaHelper.insertNewRoute(d.mDatumTo, lokacija.id);

      if (getView() != null) {
        showPlanObilaskaControls(getView());
      }
      StartServerWriteService();
    } else if (TAG_RESCHEDULE_DATE_PICKER.equals(dialog.getTag())) {
      DatePickerLimitDialogFragment d = (DatePickerLimitDialogFragment) dialog;

      // Moves the current plan to the picked date; the button that opens this picker is wired only
      // when mPlanObilaska was non-null.
      PlanObilaskaHelper.rescheduleRoute(mPlanObilaska, d.mDatumTo);

      if (getView() != null) {
        showPlanObilaskaControls(getView());
      }
      StartServerWriteService();
    } else if (TAG_CJENIK_DOWNLOADED.equals(dialog.getTag())) {
      // Reached after OK on the download result message, which uses the same tag for success,
      // error and cancel, so the order opens whatever the download result was.
      CVrstaTransakcijePostavke vrstaTransakcijePostavke =
          ConfigHelper.getVrstaTransakcijePostavke(VrstaTransakcijeEnum.fromCode(mAnketa.id));
      if (ConfigHelper.isCjenikReplaced(vrstaTransakcijePostavke)) {
        openOrder(lokacija.id, lokacija.cjenikId, null, mAnketa.spremljenoId, mAnketa.id, null);
      } else if (ConfigHelper.isCjenikMerged(vrstaTransakcijePostavke)) {
        final SpDbHelper dbHandler = Application.getDbHandler();
        String firstCjenikId = null;
        if (vrstaTransakcijePostavke.cjenikId != null
            && vrstaTransakcijePostavke.cjenikId.length > 0) {
          firstCjenikId = vrstaTransakcijePostavke.cjenikId[0];
        }
        // Example: cjenikId ["A","B"] gives "A"; a null or empty array, or an empty first entry,
        // falls back to the "tvrtkaDefaults" cjenikId. The location's own cjenik goes in as
        // MergeCjenikId.
        String mergedCjenikId =
            StringUtil.isNullOrEmpty(firstCjenikId) ? ((CTvrtkaDefaults) dbHandler
                .getAppDictionary("tvrtkaDefaults")).cjenikId : firstCjenikId;
        openOrder(lokacija.id, mergedCjenikId, null, mAnketa.spremljenoId, mAnketa.id,
            lokacija.cjenikId);
      }

    } else if (TAG_SPECIAL_CONDITIONS_QUESTION.equals(dialog.getTag())) {
      // The user chose to go on although the discount location is missing; choosePricelist then
      // finds no discount location and takes its other branches.
      choosePricelist(mAnketa);
    } else if (TAG_EDIT_POLLS.equals(dialog.getTag())) {
      HomeDrawerActivity.selectFormEditor = true;
      getActivity().finish();
    }
  }


  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {

  }

  @Override
  public void onDialogCancel(DialogFragment dialog) {

  }

  @Override
  public void textChanged(String text, boolean excused) {

    if (mPlanObilaska != null) {
      ArrayList<PlanObilaska> list = new ArrayList<PlanObilaska>();
      list.add(mPlanObilaska);
      PlanObilaskaHelper.excuseSelected(list, text, excused);
    }

    StartServerWriteService();
  }

  @Override
  public void canceledInput() {

  }

  private void excuseVisit() {
    // The dialog is prefilled with the plan's current napomenaPutnika; the button that calls this
    // is wired only when mPlanObilaska is non-null.
    ExcuseNoteDialogFragment f =
        ExcuseNoteDialogFragment.getInstance(getActivity().getString(R.string.visit_excuse_note_title),
            mPlanObilaska.napomenaPutnika, this);
    f.show(getFragmentManager(), TAG_EXCUSE_NOTE);
  }

  private void planNewVisit() {
    // Both date arguments are today's date; the picked date comes back in onDialogPositiveClick as
    // mDatumTo under TAG_NEW_VISIT_DATE_PICKER.
    DatePickerLimitDialogFragment f =
        DatePickerLimitDialogFragment.getInstance(DateTimeUtil.getDate(null), DateTimeUtil
            .getDate(null), null, this, null);
    f.show(getFragmentManager(), TAG_NEW_VISIT_DATE_PICKER);
  }

  private void rescheduleVisit() {
    // Same picker as planNewVisit, but under TAG_RESCHEDULE_DATE_PICKER, so the picked date moves
    // mPlanObilaska instead of creating a plan.
    DatePickerLimitDialogFragment f =
        DatePickerLimitDialogFragment.getInstance(DateTimeUtil.getDate(null), DateTimeUtil
            .getDate(null), null, this, null);
    f.show(getFragmentManager(), TAG_RESCHEDULE_DATE_PICKER);
  }

  /**
   * Hides the view for null or empty text; otherwise adds the optional prefix and postfix.
   * Example: text "5", prefix "x ", postfix null shows "x 5".
   */
  public static void setViewText(TextView v, String text, String prefix, String postfix) {
    if (!StringUtil.isNullOrEmpty(text)) {
      v.setVisibility(View.VISIBLE);

      if (prefix != null)
        text = prefix + text;

      if (postfix != null)
        text = text + postfix;

      v.setText(text);
    } else {
      v.setVisibility(View.GONE);
    }

  }

  /**
   * Downloads a cjenik and its group rabat. params[0] is the cjenik id, params[1] the local cjenik
   * generation and params[2] the highest group rabat generation, both as decimal strings. It
   * returns null on success or a message to show.
   */
  private class AsyncLokacijaCjenik extends ManagedAsyncTask<String, Void, String> {

    /**
     * Kept in a field so cancel can hand the same controller to AbortHttpHelper and stop its
     * running request.
     */
    private AppController controller = new AppController();

    public AsyncLokacijaCjenik(Activity activity, String fragmentTag) {
      super(activity, fragmentTag);
    }

    @Override
    protected String doInBackground(String... params) {
      // Without a network the task returns at once with a message, and onPostExecute still shows
      // the result dialog.
      if (!ServiceStarter.isNetworkAvailable(getActivity())) {
        return VisitFragment.this.getString(R.string.visit_no_internet_connection);
      }

      // Each step runs only if the task has not been cancelled, and the first step with a non-zero
      // result ends the task with the download error message.
      if (!isCancelled()) {
        if (AppController.ServerReadCjenik(Application.getAppConfig(),
            Application.getDbHandler(), params[0], Long.parseLong(params[1]), controller) != 0) {
          return VisitFragment.this.getString(R.string.visit_download_error);
        }
      }

      if (!isCancelled()) {
        if (AppController.ServerReadCjenikGrupaRabat(Application.getAppConfig(),
            Application.getDbHandler(), params[0], Long.parseLong(params[2]), controller) != 0) {
          return VisitFragment.this.getString(R.string.visit_download_error);
        }
      }

      return null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // The HTTP request is aborted before the task is marked cancelled, so doInBackground does
      // not keep waiting on the network.
      if (controller != null) {
        AbortHttpHelper helper = new AbortHttpHelper();
        helper.execute(controller);
      }
      return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      ProgressDialogFragment pd =
          ProgressDialogFragment.getInstance(lokacija.naziv,
              VisitFragment.this.getString(R.string.visit_downloading_prices), true);
      // Targets this fragment, which implements OnProgressCanceledListener, so cancelling the
      // dialog reaches onProgressCancel.
      pd.setTargetFragment(VisitFragment.this, 0);
      pd.show(VisitFragment.this.getFragmentManager(), TAG_PROGRESS);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // Reuses onPostExecute with the cancelled message so the progress dialog is dismissed and
      // the outcome is shown.
      onPostExecute(getActivity().getString(R.string.visit_download_cancelled));
    }

    @Override
    protected void onPostExecute(String result) {

      super.onPostExecute(result);
      DialogFragment f =
          (DialogFragment) VisitFragment.this.getFragmentManager().findFragmentByTag(TAG_PROGRESS);
      if (f != null) {
        f.dismissAllowingStateLoss();
      }

      // The message is the error text or the complete text, plus a line saying whether the
      // location's cjenik exists locally and, when known, its last sync shown in the device's date
      // and time formats.
      String msg = result != null ? result : getActivity().getString(R.string.visit_download_complete);
      Cjenik c = Application.getDbHandler().getCjenikByCjenikId(lokacija.cjenikId);
      if (c == null) {
        msg += "\n" + getActivity().getString(R.string.visit_prices_not_available);
      } else {
        msg += "\n" + getActivity().getString(R.string.visit_prices_available);
        if (c.vrijemeSinkronizacije != null)
          msg +=
              " \n"
                  + getActivity().getString(R.string.visit_pricelist_last_update)
                  + android.text.format.DateFormat.getDateFormat(getActivity()).format(
                      c.vrijemeSinkronizacije)
                  + " "
                  + android.text.format.DateFormat.getTimeFormat(getActivity()).format(
                      c.vrijemeSinkronizacije);
      }

      DialogFragmentStyled sq =
          DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, VisitFragment.this);
      sq.setMessageText(msg).setTitleText(lokacija.naziv)
          .setOkButtonText(VisitFragment.this.getString(R.string.ok));

      // When the activity says it is not visible, the dialog is queued in its dialogsToShow list
      // instead of being shown now.
      if (((ProtoActivity) getActivity()).isActivityVisible) {
        sq.show(VisitFragment.this.getFragmentManager(), TAG_CJENIK_DOWNLOADED);
      } else {
        DialogFragmentBag bag = new DialogFragmentBag(sq, TAG_CJENIK_DOWNLOADED);
        ((ProtoActivity) getActivity()).dialogsToShow.add(bag);
      }
    }
  }

  @Override
  public void onProgressCancel() {
    TaskManagerFragment<String, Void, String> fragment =
        (TaskManagerFragment<String, Void, String>) getFragmentManager().findFragmentByTag(
            TAG_DOWNLOAD_CJENIK);

    if (fragment != null && fragment.getTask() != null)
      fragment.getTask().cancel(true);
  }

  public void visitClicked() {
    Obilazak obilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);

    // Ends a running visit: stops and hides the chronometer, stores the end and closes the
    // activity. A visit that already has both times is left as it is.
    if (obilazak != null && obilazak.datumVrijemePoc != null) {
      if (obilazak != null && obilazak.datumVrijemePoc != null && obilazak.datumVrijemeKraj == null) {
        chronoToggle(false, true);

        recordVisit(obilazak, lokacijaId);
        getActivity().finish();
      }
    } else {
      // Visit starting
      recordVisit(obilazak, lokacijaId);

      chronoToggle(true, true);
      getActivity().invalidateOptionsMenu();
    }

    // The sync starts for every outcome, including a visit that was already finished.
    StartServerWriteService();
  }

  /**
   * Static so other screens can record a visit. The first call on an Obilazak stores the start
   * time, location and status 0; the next stores the end, location and status 1; datum is set to
   * today on both.
   */
  public static void recordVisit(Obilazak obilazak, String lokacijaId) {
    if (obilazak == null) {
      obilazak = new Obilazak(lokacijaId);
    }

    if (obilazak.datumVrijemePoc == null) {
      obilazak.datumVrijemePoc = DateTimeUtil.getDateTime();
      obilazak.gpsPoc = BrabetixApplication.getLocation();
      obilazak.status = 0;
    } else {
      obilazak.datumVrijemeKraj = DateTimeUtil.getDateTime();
      obilazak.gpsKraj = BrabetixApplication.getLocation();
      obilazak.status = 1;
    }

    obilazak.datum = DateTimeUtil.getDate(null);

    obilazak.save(Application.getDbHandler());

    // Only the start of a visit also saves a Dogadjaj of type posjeta with a new id, the start
    // time and the current location.
    if (obilazak.datumVrijemeKraj == null) {
      Dogadjaj dogadjaj = new Dogadjaj();
      dogadjaj.datum = obilazak.datum;
      dogadjaj.datumVrijeme = obilazak.datumVrijemePoc;
      dogadjaj.id = GuidUtil.newId();
      dogadjaj.lokacijaId = lokacijaId;
      dogadjaj.status = 1;
      dogadjaj.tip = DogadjajTypeEnum.posjeta;
      dogadjaj.gps = BrabetixApplication.getLocation();

      Application.getDbHandler().saveDogadjaj(null, dogadjaj);
    }
  }



  /**
   * start shows and runs the chronometer from the active visit's start time and sets the label to
   * visit_visit_end. Stopping always stops the ticking, but resets the label and hides the
   * chronometer only when shouldHideChrono is true.
   */
  private void chronoToggle(boolean start, boolean shouldHideChrono) {
    Obilazak obilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);
    ChronometerLatoLight chrono =
        (ChronometerLatoLight) getView().findViewById(R.id.chronoVisitTime);

    ImageView ivStartVisit = (ImageView) getView().findViewById(R.id.iv_start_a_visit);

    // stop
    if (!start) {
      if (shouldHideChrono) {
        ViewHelper.setText(getView(), R.id.visitText, getString(R.string.visit_visit_start));

        ivStartVisit.setVisibility(View.VISIBLE);
        chrono.setVisibility(View.GONE);
      }

      chrono.stop();
    } else {
      ivStartVisit.setVisibility(View.GONE);
      chrono.setVisibility(View.VISIBLE);
      ViewHelper.setText(getView(), R.id.visitText, getString(R.string.visit_visit_end));

      // The base is set in the elapsedRealtime clock so the chronometer shows time since the
      // stored start. Example: started 90 s ago with elapsedRealtime at 1,000,000 ms gives base
      // 910,000 and a display of 01:30.
      long base =
          SystemClock.elapsedRealtime()
              - (DateTimeUtil.getDateTime().getTime() - obilazak.datumVrijemePoc.getTime());
      chrono.setBase(base);
      chrono.start();
    }
  }


  @Override
  public void selectedItem(DialogFragment dialog, ListItem item) {
    // A picked cjenik opens a new order with no saved document; a picked started price scan opens
    // with itemTemplateId, its shown label as name and its id as the price scan id.
    if (TAG_PRICELIST.equals(dialog.getTag())) {
      openOrder(lokacija.id, item.id, null, null, mAnketa.id, null);
    } else if (TAG_PRICESCAN_SELECTION.equals(dialog.getTag())) {
      openPriceScan(getString(R.string.act_client), lokacija.id, itemTemplateId, item.name, item.id,
          null, null);
    }
  }

  @Override
  public void canceledSelection() {}

  private void choosePricelistWithWarning(AnketaTransakcijaListView narudba) {
    mAnketa = narudba;
    CVrstaTransakcijePostavke vrstaTransakcijePostavke =
        ConfigHelper.getVrstaTransakcijePostavke(VrstaTransakcijeEnum.fromCode(mAnketa.id));
    // If the type's settings name a discount location that is not in the local database, the user
    // is asked first, and OK continues in choosePricelist through TAG_SPECIAL_CONDITIONS_QUESTION.
    if (!StringUtil.isNullOrEmpty(vrstaTransakcijePostavke.lokacijaDiskontId)) {
      Lokacija diskontLokacija =
          Lokacija.get(Application.getDbHandler(), vrstaTransakcijePostavke.lokacijaDiskontId);
      if (diskontLokacija == null) {
        SimpleQuestionDialogFragment sq =
            SimpleQuestionDialogFragment.getInstance(getActivity().getString(
                R.string.visit_special_conditions_warning), null, this, 1);
        sq.show(getFragmentManager(), TAG_SPECIAL_CONDITIONS_QUESTION);
        return;
      }
    }
    choosePricelist(mAnketa);
  }

  private void choosePricelist(AnketaTransakcijaListView narudba) {
    mAnketa = narudba;
    CVrstaTransakcijePostavke vrstaTransakcijePostavke =
        ConfigHelper.getVrstaTransakcijePostavke(VrstaTransakcijeEnum.fromCode(mAnketa.id));
    Lokacija lokacijaDiskont = null;
    if (!StringUtil.isNullOrEmpty(vrstaTransakcijePostavke.lokacijaDiskontId))
      lokacijaDiskont =
          Lokacija.get(Application.getDbHandler(), vrstaTransakcijePostavke.lokacijaDiskontId);

    // Download or direct-open path: the location has its own cjenik, the type replaces or merges
    // cjenik, and no discount location was found.
    if (!StringUtil.isNullOrEmpty(lokacija.cjenikId)
        && (ConfigHelper.isCjenikReplaced(vrstaTransakcijePostavke) || ConfigHelper
            .isCjenikMerged(vrstaTransakcijePostavke)) && lokacijaDiskont == null) {
      // The download runs only when configured and no saved document exists; the order then opens
      // from the TAG_CJENIK_DOWNLOADED callback. Generation falls back to 0 when the local cjenik
      // or its generacija is missing.
      if (ConfigHelper.hasDownloadCjenikKupac() && StringUtil.isNullOrEmpty(mAnketa.spremljenoId)) {
        long generation = 0;
        Cjenik c = Application.getDbHandler().getCjenikByCjenikId(lokacija.cjenikId);
        if (c != null && c.generacija != null) {
          generation = c.generacija;
        }

        long cg =
            Application.getDbHandler().getCjenikGrupaRabatMaxGeneration(lokacija.cjenikId, null);
        AsyncLokacijaCjenik task = new AsyncLokacijaCjenik(getActivity(), TAG_DOWNLOAD_CJENIK);
        task.execute(lokacija.cjenikId, String.valueOf(generation), String.valueOf(cg));
      } else {
        if (ConfigHelper.isCjenikReplaced(vrstaTransakcijePostavke)) {
          openOrder(lokacija.id, lokacija.cjenikId, null, mAnketa.spremljenoId, mAnketa.id, null);
        } else if (ConfigHelper.isCjenikMerged(vrstaTransakcijePostavke)) {
          final SpDbHelper dbHandler = Application.getDbHandler();
          String firstCjenikId = null;
          if (vrstaTransakcijePostavke.cjenikId != null
              && vrstaTransakcijePostavke.cjenikId.length > 0) {
            firstCjenikId = vrstaTransakcijePostavke.cjenikId[0];
          }
          String mergedCjenikId =
              StringUtil.isNullOrEmpty(firstCjenikId) ? ((CTvrtkaDefaults) dbHandler
                  .getAppDictionary("tvrtkaDefaults")).cjenikId : firstCjenikId;
          openOrder(lokacija.id, mergedCjenikId, null, mAnketa.spremljenoId, mAnketa.id,
              lokacija.cjenikId);
        }
      }
    } else {
      // A discount location supplies both the cjenik and LokacijaDiskontId; otherwise a saved
      // document is opened with a null cjenik, which openOrder takes from the document.
      if (lokacijaDiskont != null) {
        openOrder(lokacija.id, lokacijaDiskont.cjenikId, lokacijaDiskont.id, mAnketa.spremljenoId,
            mAnketa.id, null);
      } else
      // First check if there is already saved document and use that pricelist
      if (!StringUtil.isNullOrEmpty(mAnketa.spremljenoId)) {
        openOrder(lokacija.id, null, null, mAnketa.spremljenoId, mAnketa.id, null);
      } else {
        ArrayList<BasicListView> listItems = new ArrayList<BasicListView>();
        if (vrstaTransakcijePostavke.cjenikId != null
            && vrstaTransakcijePostavke.cjenikId.length > 0) {
          // Only configured ids that have a naziv are listed, and each is inserted at index 0, so
          // the order is reversed. Example: ["A","B","C"] all known shows C, B, A.
          for (String id : vrstaTransakcijePostavke.cjenikId) {
            if (Application.getDbHandler().getCjenikNaziv(id) != null) {
              BasicListView b = new BasicListView();
              b.id = id;
              b.naziv = Application.getDbHandler().getCjenikNaziv(id);
              listItems.add(0, b);
            }
          }
        } else {
          listItems =
              Application.getDbHandler().getCjenikList(
                  ((CTvrtkaDefaults) Application.getDbHandler().getAppDictionary("tvrtkaDefaults")).cjenikId,
                  1);
        }

        ListItem[] items = new ListItem[listItems.size()];
        for (int i = 0; i < listItems.size(); i++) {
          items[i] = new ListItem();
          items[i].name = listItems.get(i).naziv;
          items[i].id = listItems.get(i).id;
        }

        // More than one entry asks the user, exactly one opens directly, and none shows the
        // visit_no_pricelist_message toast.
        if (listItems.size() > 1) {
          SingleSelectionDialogFragment.newInstance(R.style.Theme_Turqouise, this)
              .setTitleText(getString(R.string.visit_pricelist)).setList(items)
              .show(getFragmentManager(), TAG_PRICELIST);
        } else if (listItems.size() == 1) {
          openOrder(lokacija.id, listItems.get(0).id, null, null, mAnketa.id, null);
        } else if (listItems.size() <= 0) {
          Toast.makeText(getActivity(), R.string.visit_no_pricelist_message, Toast.LENGTH_SHORT)
              .show();
        }

      }
    }
  }

  private void openPriceScan(String title, String lokacijaId, String templateId,
      String priceScanName, String priceScanId, String putnik, Long vrijeme) {
    Intent i = new Intent("com.brabetix.android.PRICE_SCAN_SELECTION");
    Bundle b = new Bundle();
    b.putString("Title", title);
    b.putString("LokacijaId", lokacijaId);
    b.putString("TemplateId", templateId);
    b.putString("PriceScanName", priceScanName);
    // "PriceScanId" and "vrijeme" are added only when non-null; "putnik" is always put, even as
    // null.
    if (priceScanId != null) {
      b.putString("PriceScanId", priceScanId);
    }
    b.putString("Back", getActivity().getIntent().toUri(0));
    b.putString("putnik", putnik);
    if (vrijeme != null) {
      b.putLong("vrijeme", vrijeme);
    }
    i.putExtras(b);
    try {
      startActivity(i);
    } catch (Exception e) {
      Application.getExceptionHandler().handle(e);
    }
  }

  private void showPriceScanSelector(String templateId, ArrayList<BasicListView> listItems) {
    // Stored for selectedItem, which gets only the picked ListItem back from the dialog.
    itemTemplateId = templateId;
    ListItem[] items = new ListItem[listItems.size()];
    DateFormat df1 = BrabetixApplication.getDateFormats().getDf1();
    SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf2();
    for (int i = 0; i < listItems.size(); i++) {
      items[i] = new ListItem();
      // Each started scan's naziv is read as an ISO date-time and shown as the getDf1 format, a
      // comma, and the getSdf2 format; its id becomes the list item id.
      items[i].name =
          df1.format(DateTimeUtil.fromISODateTime(listItems.get(i).naziv)) + ", "
              + sdf1.format(DateTimeUtil.fromISODateTime(listItems.get(i).naziv));
      items[i].id = listItems.get(i).id;
    }

    SingleSelectionDialogFragment.newInstance(R.style.Theme_Turqouise, this)
        .setTitleText(getString(R.string.visit_select)).setList(items)
        .show(getFragmentManager(), TAG_PRICESCAN_SELECTION);
  }

  public View.OnClickListener selectInfoTab = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Switches to action bar navigation item 1 when the activity has an action bar; the client
      // name and address are wired to this.
      if (getActivity().getActionBar() != null) {
        getActivity().getActionBar().setSelectedNavigationItem(1);
      }
    }
  };
}
