/*
 * Shows a question form in a fragment: questions come either from a saved Anketa record (by
 * AnketaId) or from an AnketaTemplate, and AnketaHelper builds one row view per question, for
 * text, dates, dropdowns, yes/no toggles, photos, product lists and headers, plus an optional
 * signature. Answers live in two places that must be kept in step: the anketaQuestions array and
 * the QuestionItem tags on the child views of layoutQuestions. AnketaHelper.fillAnswers copies
 * view state back into the array before every save. On pause, editable form and evidencija types
 * are saved as a draft, or deleted when empty. sendPoll checks empty and required answers, then
 * saves with status 1 and marks the photos and signature with status 1 too. Templates with
 * koristiPredupis set are prefilled from the server in an AsyncTask, falling back to local
 * records; across recreation, typed answers are flattened to a string list and written back by
 * position.
 */
package com.brabetix.android.ui.form;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.extended.AnketaPredupis;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.exception.CommFailedException;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.QuestionItem;
import com.brabetix.android.helpers.AnketaHelper;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.ImageDownloader;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.interfaces.IMultipleSelection;
import com.brabetix.android.ui.dialog.DatePickerDialogFragment2;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.personal.PersonalHelper;
import com.brabetix.android.ui.photo.PhotoLoader;
import com.brabetix.android.ui.sign.SigningActivity;
import com.brabetix.android.ui.util.view.ThreeStateToggleButton;
import com.brabetix.android.ui.util.view.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

/**
 * Besides being the form screen, the fragment receives product picks (multipleResult), dialog
 * button clicks, the signature bitmap loaded by a PhotoLoader, and cancel events from the prefill
 * progress dialog.
 */
public class PollFragment extends Fragment implements IMultipleSelection, IDialogFragmentListener, LoaderManager.LoaderCallbacks<Bitmap>,
		ProgressDialogFragment.OnProgressCanceledListener {
    /**
     * The value of type picks the branch in onActivityCreated and decides whether onPause saves;
     * it stays 0 (form) when the "type" argument is absent.
     */
    public static final int POLL_TYPE_FORM = 0;
    public static final int POLL_TYPE_EXTRA = 1;
    public static final int POLL_TYPE_EVIDENCIJA = 2;

	/**
	 * The dialog tags are compared in onDialogPositiveClick to tell the delete-signature
	 * confirmation from the edit-form dialog.
	 */
	private static final String TAG_DELETE_SIGNATURE = "DeleteSignatureDialog";
	private static final String TAG_EDIT_POLL = "tag_edit_poll";
	
	/**
	 * Stays null for a form that has not been stored yet; saveData fills it from the new record on
	 * first save, so every later save rewrites the same record.
	 */
	private String anketaId = null;
	private String lokacijaId = null;
	private String anketaTemplateId = null;
	
	private String anketaNaziv = null;
	private String anketaDescription = null;
	/**
	 * Holds both the question definitions and their answers (odgovor), in the same order as the
	 * rows built by setupScreen, which passes each index to AnketaHelper.
	 */
	private AnketaQuestion[] anketaQuestions = null;
	/**
	 * Each question row is a child carrying a QuestionItem tag; separator children may have no
	 * tag, which is why loops over it check for null.
	 */
	private LinearLayout layoutQuestions;
	private boolean readOnly = false;
	/**
	 * Read from the template; when non-zero, a new form asks the server for prefill data on first
	 * creation only.
	 */
	private int koristiPredupis = 0;
	/**
	 * Set only by the prefill task, and only when the server returned at least one question and
	 * the user did not cancel.
	 */
	private AnketaPredupis predupisServer = null;
	/**
	 * Dirty flag: set by every input listener and cleared after a save or prefill; savePoll writes
	 * a non-empty form only while it is true.
	 */
	private boolean changed = false;
	/**
	 * True between onResume and onPause; the prefill task applies its result only while it is
	 * true, so a result arriving after the fragment has paused is dropped.
	 */
	private boolean fragmentAvailable = false;
	/**
	 * Set by the progress dialog's cancel and reset at the start of each getPredupis run.
	 */
	private boolean predupisCanceled = false;

	/**
	 * Request code for PollPhotoActivity, checked in onActivityResult.
	 */
	private final static int REQUEST_CODE_PHOTO = 1665;
	private int type = 0;
	
	/**
	 * Only inflates the layout; all setup happens in onActivityCreated, because it needs getView()
	 * and getActivity().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poll, container, false);
	}

	/**
	 * Works out which record or template to show, then builds the rows. Restored answers are
	 * applied after setupScreen because they are written into the row views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ArrayList<String> values = null;
		// On first creation, the values come from the arguments; missing ReadOnly or type keys
		// leave readOnly false and type form.
		if (savedInstanceState == null) {
			Bundle b = getArguments();
			if (b != null) {
				lokacijaId = b.getString("LokacijaId");
				anketaTemplateId = b.getString("AnketaTemplateId");
				anketaId = b.getString("AnketaId");
				if(b.containsKey("ReadOnly")) readOnly = b.getBoolean("ReadOnly");
				if(b.containsKey("type")) type = b.getInt("type");
			}
		} else {
			// koristiPredupis is not saved here; getAnketaTemplate reloads it from the template
			// when that branch runs.
			lokacijaId = savedInstanceState.getString("LokacijaId");
			anketaNaziv = savedInstanceState.getString("AnketaNaziv");
			anketaDescription = savedInstanceState.getString("AnketaDescription");
			anketaTemplateId = savedInstanceState.getString("AnketaTemplateId");
			readOnly = savedInstanceState.getBoolean("ReadOnly");
			anketaId = savedInstanceState.getString("AnketaId");
			values = savedInstanceState.getStringArrayList("Values");
			changed = savedInstanceState.getBoolean("Changed");
			type = savedInstanceState.getInt("type");
		}

		// An existing record of form or evidencija type is loaded by id, whether or not a template
		// id was given.
		if (anketaId != null && (type==POLL_TYPE_FORM || type==POLL_TYPE_EVIDENCIJA)) {
			getAnketaById(anketaId);
			setupScreen();
	
			if (values != null)	fillWithStringArrayList(values);
	
			if (readOnly) AnketaHelper.disableInput(layoutQuestions);
		} else if (lokacijaId != null && anketaTemplateId != null && type==POLL_TYPE_FORM) { 
			getAnketaTemplate(anketaTemplateId);
			if (anketaQuestions != null){
				setupScreen();
				if (anketaQuestions != null && koristiPredupis != 0 && savedInstanceState == null)	getPredupis();
				if (values != null)	fillWithStringArrayList(values);
				if (readOnly)	AnketaHelper.disableInput(layoutQuestions);
				hideKeyboard();
			} else getActivity().finish();
		} else if (lokacijaId != null && anketaTemplateId != null && type==POLL_TYPE_EXTRA) {
			getAnketaTemplate(anketaTemplateId);
			setupScreen();
			if (anketaQuestions != null && savedInstanceState == null) {
				getPredupisLocal2();
			} else if (anketaQuestions != null && values != null)
				fillWithStringArrayList(values);
			hideKeyboard();
		} else if (lokacijaId != null && anketaTemplateId != null && type==POLL_TYPE_EVIDENCIJA) {
			getAnketaTemplate(anketaTemplateId);
			if (anketaQuestions != null){
				setupScreen();
				if (values != null)	fillWithStringArrayList(values);
				if (readOnly)	AnketaHelper.disableInput(layoutQuestions);
				hideKeyboard();
			} else getActivity().finish();
		} else getActivity().finish();
	}
	
	private void hideKeyboard() {
		// getView() is null before the view exists or after it is destroyed; then the keyboard is
		// left as it is.
		if (getView()!=null){
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts this fragment in to options-menu callbacks from the hosting activity.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("LokacijaId", lokacijaId);
		outState.putString("AnketaNaziv", anketaNaziv);
		outState.putString("AnketaDescription", anketaDescription);
		outState.putString("AnketaTemplateId", anketaTemplateId);
		outState.putString("AnketaId", anketaId);
		outState.putBoolean("ReadOnly", readOnly);
		// Reads the current answers straight from the row views, so unsaved typing survives
		// recreation; fillWithStringArrayList reads them back by position.
		outState.putStringArrayList("Values",
				createStringArrayList());
		outState.putBoolean("Changed", changed);
		outState.putInt("type", type);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A missing record (NoDataException) is ignored, which leaves the question fields as they
	 * were.
	 */
	private void getAnketaById(String anketaId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		try {
			Anketa anketa = null;
			anketa = dbHandler.getAnketaById(anketaId);
			if (anketa != null) {
				anketaQuestions = anketa.pitanja;
				anketaNaziv = anketa.naziv;
				anketaDescription = anketa.description;
				String id = anketa.id;
			}
		} catch (NoDataException e) {
		}
	}

	/**
	 * checkRequired refreshes the required markers. changed is cleared because setText calls made
	 * during setup or restore fire the text watchers. The signature area is refreshed because
	 * SigningActivity may have stored a new signature while this fragment was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		checkRequired();
		if (type==POLL_TYPE_FORM || type==POLL_TYPE_EVIDENCIJA) changed = false;
		fragmentAvailable = true;
		setupScreenPotpis();
	}

	/**
	 * Autosave for editable form and evidencija types only; extra type is never stored from here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		fragmentAvailable = false;
		if (!readOnly && (type==POLL_TYPE_FORM || type==POLL_TYPE_EVIDENCIJA)) savePoll();
	}

	private void getPredupis() {
		// The flag is reset before starting, so a cancel from an earlier run does not suppress
		// this one.
		predupisCanceled = false;
		final AsyncDefaultServerData async = new AsyncDefaultServerData();
		async.execute();
	}

	/**
	 * Local fallback prefill: it reads up to two earlier records for this template and location,
	 * picks the newer one, copies its answers by question id and shows a note with that record's
	 * time.
	 */
	private void getPredupisLocal() {
		SpDbHelper dbHandler = Application.getDbHandler();
		Anketa pred = null;
		Anketa ankPrev = null;
		Anketa ankLast = null;

		try {
			// A NoDataException for either query just leaves that candidate null.
			ankLast = dbHandler.getAnketaById(anketaTemplateId, lokacijaId, 1);
		} catch (NoDataException e) {
		}

		try {
			ankPrev = dbHandler.getAnketaById(anketaTemplateId, lokacijaId, 2);
		} catch (NoDataException e) {
		}

		// Picks the later datumVrijeme. For example, ankLast at 10:00 and ankPrev at 09:00 gives
		// ankLast; with equal times after() is false, so ankPrev is chosen. If only one exists,
		// that one is used.
		if (ankLast != null && ankPrev != null) {
			if (ankLast.datumVrijeme.after(ankPrev.datumVrijeme))
				pred = ankLast;
			else
				pred = ankPrev;
		} else if (ankLast != null)
			pred = ankLast;
		else if (ankPrev != null)
			pred = ankPrev;

		if (pred != null) {
			// Answers are matched to the current template questions by id, so questions removed
			// from the template are not carried over.
			anketaQuestions = AnketaHelper.copyAnketaAnswersById(pred.pitanja, anketaQuestions);

			// Builds an HTML note with a bold prefix and the source record's time, and shows the
			// prefill banner.
			String msg = "<font color=#00a59c><b>"
					+ getString(R.string.poll_data_prefill).toUpperCase()
					+ "</b></font> ";
			msg += getString(R.string.poll_data_loaded) + " "
					+ StringHelper.formatDateTime(pred.datumVrijeme, getActivity());
			ViewHelper.setSpanned(getView(), R.id.textNote, Html.fromHtml(msg));
			ViewHelper.setVisibility(getView(), R.id.layoutPrefill, View.VISIBLE);
			// Setting the text fires the watchers and marks the form changed, so changed is
			// cleared afterwards: prefilled answers alone do not make onPause store a draft.
			fillDataFromAnswers(anketaQuestions);
			checkRequired();
			changed = false;
		}
	}
	
	/**
	 * Prefill for the extra type: copies answers from one earlier local record into the questions
	 * and views, without the prefill banner.
	 */
	private void getPredupisLocal2() {
		SpDbHelper dbHandler = Application.getDbHandler();
		Anketa ankPrev = null;
		
		try {
			ankPrev = dbHandler.getAnketaById(anketaTemplateId, lokacijaId);
		} catch (NoDataException e) {}
		
		if (ankPrev != null) {
			anketaQuestions = AnketaHelper.copyAnketaAnswersById(ankPrev.pitanja, anketaQuestions);
			fillDataFromAnswers(anketaQuestions);
			checkRequired();
			changed = false;
		}
	}

	/**
	 * Copies the server answers into anketaQuestions and shows the banner, but does not touch the
	 * row views; onPostExecute calls fillDataFromAnswers right after.
	 */
	private void getPredupisServer() {
		if (predupisServer != null) {
			anketaQuestions = AnketaHelper.copyAnketaAnswersById(predupisServer.pitanja, anketaQuestions);
			String msg = "<font color=#00a59c><b>"
					+ getString(R.string.poll_data_prefill).toUpperCase()
					+ "</b></font> ";
			msg += getString(R.string.poll_data_loaded_server)
					+ " "
					+ StringHelper.formatDateTime(predupisServer.datumVrijeme,
							getActivity());
			
			// The author is appended only for paid users and only when the server sent one.
			if (!StringUtil.isNullOrEmpty(predupisServer.autor) && CommonFunctions.isPaidUser()) {
				msg += ", " + getString(R.string.by) + " "
						+ StringUtil.safeString(predupisServer.autor);
			}
			
			ViewHelper.setSpanned(getView(), R.id.textNote, Html.fromHtml(msg));
			ViewHelper.setVisibility(getView(), R.id.layoutPrefill, View.VISIBLE);
		}
	}

	/**
	 * On NoDataException the error goes to the app exception handler and anketaQuestions keeps its
	 * previous value, null on a fresh start, which callers test to close the screen.
	 */
	private void getAnketaTemplate(String anketaTemplateId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		try {
			AnketaTemplate anketaTemplate = dbHandler.getAnketaTemplateById(anketaTemplateId);
			anketaQuestions = anketaTemplate.pitanja;
			anketaNaziv = anketaTemplate.naziv;
			anketaDescription = anketaTemplate.description;
			koristiPredupis = anketaTemplate.koristiPredupis;
		} catch (NoDataException e) {
			Application.getExceptionHandler().handle(e);
		}
	}

	/**
	 * Builds the whole form view. It needs the location record to exist; otherwise the activity is
	 * finished and nothing is built.
	 */
	private void setupScreen() {
		View v = getView();
		Lokacija lokacija = Lokacija
				.get(Application.getDbHandler(), lokacijaId);
		if (lokacija != null) {
			TextView title = (TextView) v.findViewById(R.id.textViewPoll);
			title.setText(anketaNaziv);

			if (StringUtil.isNullOrEmpty(anketaDescription))	ViewHelper.setVisibility(v, R.id.textViewDescription, View.GONE);
			else ViewHelper.setText(v, R.id.textViewDescription, anketaDescription);

			layoutQuestions = (LinearLayout) v.findViewById(R.id.layoutQuestions);
			
			// In edit mode the question list is rebuilt from the latest template. Order follows
			// the template. Draft questions matching by id and type keep their answers but take
			// the template's text, required flag and (for select) options. Draft questions no
			// longer in the template are dropped, and new template questions are added unanswered.
			// If the template can't be read, the draft questions are kept as they are.
			if(!readOnly) {
				// The template is read again here, even for an existing record, so the merge below
				// works against the current template.
				AnketaQuestion[] latestTemplateQuestions = null;
				try {
					SpDbHelper spDbHelper = Application.getDbHandler();
					latestTemplateQuestions = spDbHelper.getAnketaTemplateById(anketaTemplateId).pitanja;
				} catch (NoDataException e) {
					e.printStackTrace();
				}
				
				ArrayList<AnketaQuestion> formQuestionsFromDraft = new ArrayList<AnketaQuestion>();
				// find same question by id and type between two ankets
				// if same question is not found and question is part of new template, add that question
				// to form
				if (latestTemplateQuestions != null && latestTemplateQuestions.length > 0) {
					// loop through all questions from latest template
					for (AnketaQuestion templateAnketaQuestion : latestTemplateQuestions) {
						boolean foundQuestion = false;
						if (anketaQuestions != null) {
							// loop through all questions from draft
							for (AnketaQuestion anketaQuestionDraft : anketaQuestions) {
								// The inner loop has no break, so every draft question matching
								// the same id and type pair is added to the list.
								if (templateAnketaQuestion.id.equals(anketaQuestionDraft.id) &&
										templateAnketaQuestion.type.equals(anketaQuestionDraft.type)) {
									// copy changable parts from latest question
									anketaQuestionDraft.pitanje = templateAnketaQuestion.pitanje;
									anketaQuestionDraft.isRequired = templateAnketaQuestion.isRequired;
									// if spinner question type add options
									if (anketaQuestionDraft.type == AnketaQuestionEnum.select) {
										anketaQuestionDraft.options =  templateAnketaQuestion.options;
									}
									// save that question to formQuestions list
									formQuestionsFromDraft.add(anketaQuestionDraft);
									foundQuestion = true;
								}
							}
						} else {
							// With no draft array, this report is sent once for each template
							// question, and every template question is added unanswered.
							CommonFunctions.sendSplunkException(new Exception(
									"PollFragment problem. anketaQuestions is null for anketa template id: " + anketaTemplateId + ", and naziv: "  + anketaNaziv));
						}
						// if question is not found then it is newly added and should be added to form
						if (!foundQuestion) {
							formQuestionsFromDraft.add(templateAnketaQuestion);
						}
					}
				}
				
				// transfer ArrayList to anketaQuestions
				if (latestTemplateQuestions != null || anketaQuestions == null) {
					anketaQuestions = new AnketaQuestion[formQuestionsFromDraft.size()];
					for (int j = 0; j < formQuestionsFromDraft.size(); j++) {
						anketaQuestions[j] = formQuestionsFromDraft.get(j);
					}
				}
			}
			
			// Each row gets its index i and the listener that fits its type; unmatched enum values
			// add no row.
			if (anketaQuestions.length > 0) {
                // A counter that the header case sets to -1, so the separator after a header is
                // skipped; the increment at the end of the loop brings it back to 0.
                int separatorNumber = 0;
				for (int i = 0; i < anketaQuestions.length; i++) {
					switch (anketaQuestions[i].type) {
					case text:
						AnketaHelper.addText(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								watcherTextChanged);
						break;
					case date:
						AnketaHelper.addDate(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								watcherTextChanged, dateTouchListener);
						break;
					case select:
						AnketaHelper.addDropdown(anketaQuestions[i], i,
								getActivity(), layoutQuestions, mSelectedListener);
						break;
					case textarea:
						AnketaHelper.addTextArea(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								watcherTextChanged);
						break;
					case photo:
						AnketaHelper.addPhoto(anketaQuestions[i], i,
								getActivity(), layoutQuestions, fotoClickListener,
								fotoClearListener, down);
						break;
					case yesNo:
						AnketaHelper.addYesNoToggle(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								onValueChanged);
						break;
					case decimal:
						AnketaHelper.addDecimal(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								watcherTextChanged);
						break;
					case integer:
						AnketaHelper.addNumber(anketaQuestions[i], i,
								getActivity(), layoutQuestions,
								watcherTextChanged);
						break;
					case productlist:
						AnketaHelper.addProductlist(anketaQuestions[i], i,
								getActivity(), layoutQuestions, touchListener);
						break;
					case header:
						AnketaHelper.addSectionHeader(anketaQuestions[i], i, getActivity(), layoutQuestions);
						separatorNumber = -1; /* hidding that next separator we need as it represents header seperator */
						break;
					}
					
					// For [header, text, text]: at i=0 no separator, since the counter is -1; at
					// i=1 one is added; at i=2 none, since it is the last. A single question never
					// gets a separator.
					if ((i > 0 ||  anketaQuestions.length > 1)) { // if is not last or single question add a separator below
						// and that is not a question preceded with a section header
						if (i < anketaQuestions.length -1 && separatorNumber != -1) {
							AnketaHelper.addSeperator(getActivity(), layoutQuestions);
						}
					}
					separatorNumber++;
				}
			}

			ImageView ivFormInfo = (ImageView) v.findViewById(R.id.iv_info_about_edit);
			// The edit-form icon is hidden for paid users, extra type and read-only views;
			// otherwise tapping it opens the edit dialog.
			if (CommonFunctions.isPaidUser() || type == POLL_TYPE_EXTRA || readOnly) {
				ivFormInfo.setVisibility(View.GONE);
			} else {
				ivFormInfo.setOnClickListener(editFormInfoListener);
			}

			setupScreenPotpis();

		} else getActivity().finish();
	}

	/**
	 * Shows the signature area only for form type, and only when the configured potpis string
	 * contains the "{Anketa}" token. It runs from both setupScreen and onResume.
	 */
	private void setupScreenPotpis() {
		SpDbHelper dbHandler = Application.getDbHandler();
		RelativeLayout layoutSig = (RelativeLayout) getView().findViewById(
				R.id.layoutSignature);
		if (type == POLL_TYPE_FORM && ConfigHelper.getPotpis() != null
				&& ConfigHelper.getPotpis().contains("{Anketa}")) {

			layoutSig.setVisibility(View.VISIBLE);

			Foto sig = null;
			// A signature can exist only for a stored record, so a new form shows the empty
			// signature area.
			if (anketaId != null)
				sig = dbHandler.getFotoForDogadjaj(
						dbHandler.getDatabase(), anketaId,
						Foto.EntryType.signaturePoll);

			ImageView image = (ImageView) getView().findViewById(
					R.id.signatureImage);
			TextView tapSign = (TextView) getView().findViewById(
					R.id.signatureText);
			ImageButton clear = (ImageButton) getView().findViewById(
					R.id.signatureClear);
			// A local file is decoded at screen width and a height of 400. If the record exists
			// but the file is gone, loader 0 fetches it from fileUrl, and onLoadFinished shows it.
			if (sig != null && FileHelper.isFileAvailable(sig.filePath)) {
				image.setImageBitmap(CameraHelper.loadBitmapFromUri(sig.filePath,
						CameraHelper.getScreenPixelWidth(getActivity()
								.getWindowManager()), 400));
			} else if (sig != null && !FileHelper.isFileAvailable(sig.filePath)) {
				Bundle bc = new Bundle();
				bc.putString("url", sig.fileUrl);
				// initLoader reuses an existing loader with id 0 and its earlier arguments instead
				// of starting a new one.
				getLoaderManager().initLoader(0, bc, this);
			}
			// Editable forms get the tap-to-sign handlers. An existing signature shows the clear
			// button, which asks for confirmation before deleteSignature runs.
			if (!readOnly && type==POLL_TYPE_FORM) {
				if (sig != null) {
					clear.setVisibility(View.VISIBLE);
					tapSign.setVisibility(View.GONE);
					clear.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PollFragment.this)
									.setTitleText(anketaNaziv)
									.setMessageText(getString(R.string.signing_delete))
									.setOkButtonText(getString(R.string.yes))
									.setNoButtonText(getString(R.string.no))
									.show(getFragmentManager(), TAG_DELETE_SIGNATURE);
						}
					});
				} else {
					clear.setVisibility(View.GONE);
					tapSign.setVisibility(View.VISIBLE);
				}
				tapSign.setOnClickListener(mSignListener);
				image.setOnClickListener(mSignListener);
			} else {
				clear.setVisibility(View.GONE);
				tapSign.setVisibility(View.GONE);
			}
		} else {
			layoutSig.setVisibility(View.GONE);
			ViewHelper.setVisibility(getView(), R.id.seperatorSignature, View.GONE);
		}
	}
	
	/**
	 * Returns false at the first required question left unanswered. Text, textarea, decimal,
	 * integer, photo and date need a non-empty odgovor. Select also rejects "...". yesNo also
	 * rejects yesNoOdgovor[0]. Headers never block. For example, a required select answered "..."
	 * fails.
	 */
	private boolean requiredQuestions (AnketaQuestion[] anketaQuestions) {
		for(AnketaQuestion anketaQuestion: anketaQuestions) {
			if(anketaQuestion.isRequired == 1 && ((StringUtil.isNullOrEmpty(anketaQuestion.odgovor) && (anketaQuestion.type == AnketaQuestionEnum.text || 
					anketaQuestion.type == AnketaQuestionEnum.textarea ||
					anketaQuestion.type == AnketaQuestionEnum.decimal ||
					anketaQuestion.type == AnketaQuestionEnum.integer ||
					anketaQuestion.type == AnketaQuestionEnum.photo ||
					anketaQuestion.type == AnketaQuestionEnum.date)) ||
					((StringUtil.isNullOrEmpty(anketaQuestion.odgovor) || anketaQuestion.odgovor.equals("...")) && anketaQuestion.type == AnketaQuestionEnum.select) ||
					(StringUtil.isNullOrEmpty(anketaQuestion.odgovor) || anketaQuestion.odgovor.equals(AnketaHelper.yesNoOdgovor[0])) && anketaQuestion.type == AnketaQuestionEnum.yesNo ||
					StringUtil.isNullOrEmpty(anketaQuestion.odgovor) && anketaQuestion.type == AnketaQuestionEnum.productlist)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One entry per tagged row, in view order. Spinners store the selected item id, or "0" when
	 * nothing is selected. Yes/no stores the toggle value. Photo, product list and header store
	 * answerData, which may be null. Dates and any other type fall into the last branch and are
	 * read as EditText text.
	 */
	private ArrayList<String> createStringArrayList() {
		ArrayList<String> values = new ArrayList<String>();

		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i)
					.getTag();
			if (tag != null) {
				if (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
						|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
						|| tag.questionType == QuestionItem.QuestionType.DECIMAL
						|| tag.questionType == QuestionItem.QuestionType.INTEGER) {
					EditText text = (EditText) tag.layout
							.findViewById(R.id.answer);
					values.add(text.getText().toString());
				} else if (tag.questionType == QuestionItem.QuestionType.SPINNER) {
					Spinner spin = (Spinner) tag.layout
							.findViewById(R.id.answer_spinner);
					if (spin.getSelectedItemPosition() != Spinner.INVALID_POSITION)
						values.add(String.valueOf(spin.getSelectedItemId()));
					else
						values.add("0");
				} else if (tag.questionType == QuestionItem.QuestionType.YESNO) {
					ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
							.findViewById(R.id.answer_three_state_button);
					values.add((String.valueOf(tstb.getValue())));
				} else if (tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
					values.add(tag.answerData);
				} else if (tag.questionType == QuestionItem.QuestionType.PHOTO) {
					values.add(tag.answerData);
				} else if (tag.questionType == QuestionItem.QuestionType.SECTION_HEADER ) {
                    values.add(tag.answerData);
                } else {
					EditText text = (EditText) tag.layout
							.findViewById(R.id.answer);
					values.add(text.getText().toString());
				}
			}
		}
		return values;
	}

	/**
	 * i walks the child views and j walks the values; j moves once per tagged row. The list must
	 * therefore come from createStringArrayList over the same set of rows, or get(j) points at the
	 * wrong entry or runs past the end.
	 */
	private void fillWithStringArrayList(ArrayList<String> values) {
		for (int i = 0, j = 0; i < layoutQuestions.getChildCount(); i++) {
			QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i)
					.getTag();
			if (tag != null) {
				if (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
						|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
						|| tag.questionType == QuestionItem.QuestionType.DECIMAL
						|| tag.questionType == QuestionItem.QuestionType.INTEGER) {
					EditText text = (EditText) tag.layout
							.findViewById(R.id.answer);
					text.setText(values.get(j));
					j++;
				} else if (tag.questionType == QuestionItem.QuestionType.SPINNER) {
					Spinner spin = (Spinner) tag.layout
							.findViewById(R.id.answer_spinner);
					// A negative parsed value falls back to selection 0.
					if (StringUtil.parseInt(values.get(j)) >= 0)
						spin.setSelection(StringUtil.parseInt(values.get(j)));
					else
						spin.setSelection(0);
					j++;
				} else if (tag.questionType == QuestionItem.QuestionType.YESNO) {
					ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
							.findViewById(R.id.answer_three_state_button);
					if (StringUtil.parseInt(values.get(j)) >= 0)
						tstb.setValue(StringUtil.parseInt(values.get(j)));
					else
						tstb.setValue(0);
					j++;
				} else if (tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
					// For product lists, the row child itself is the EditText. answerData is set
					// before parsing, and a JSON error clears both it and the text.
					EditText text = (EditText) layoutQuestions.getChildAt(i);
					tag.answerData = values.get(j);

					try {
						text.setText(AnketaHelper
								.anketaQuestionProductListToString(SPJsonReader
										.parseAnketaQuestionProductArray(values
												.get(j))));
					} catch (JSONException e) {
						tag.answerData = null;
						text.setText("");
					}
					j++;
				} else if (tag.questionType == QuestionItem.QuestionType.PHOTO) {
					// load photo here
					if (!StringUtil.isNullOrEmpty(values.get(j))) {
						String fotoId = values.get(j);
						Bitmap bitmap = null;
						if (tag.layout.findViewById(
								R.id.answer) instanceof ImageView) {
							tag.answerData = values.get(j);
							Foto foto = Application.getDbHandler().getFoto(
									null, fotoId);
							if (foto != null
									&& !StringUtil
											.isNullOrEmpty(foto.filePath)) {
								bitmap = CameraHelper.loadBitmapFromUri(
										foto.filePath, 60, 60);
								AnketaHelper.showPicture(
										tag.layout, bitmap);
							} else if (foto != null
									&& !StringUtil
											.isNullOrEmpty(foto.fileUrl)) {
								ImageView iw = (ImageView) tag.layout
										.findViewById(R.id.answer);
								AnketaHelper.showPicture(
										tag.layout,
										((BitmapDrawable) ContextCompat
												.getDrawable(getActivity(),
														R.drawable.forms_green))
												.getBitmap());
								down.download(
										foto.fileUrl,
										iw,
										getActivity(),
										((BitmapDrawable) ContextCompat
												.getDrawable(getActivity(),
														R.drawable.forms_green))
												.getBitmap(), false);
							} else if (foto == null) { // photo not in the database, try the image cache
								bitmap = down
										.getBitmapFromCache(
												getActivity(),
												Application.getAppConfig()
														.getServerUrl()
														+ "/fotoanketa/"
														+ fotoId + ".jpg");
								if (bitmap != null) {
									AnketaHelper.showPicture(
											tag.layout,
											bitmap);
								}
							}
						}
					}
					j++;
				} else if (tag.questionType == QuestionItem.QuestionType.SECTION_HEADER) {
                    j++;
                } else {
					EditText text = (EditText) tag.layout
							.findViewById(R.id.answer);
					text.setText(values.get(j));
					j++;
				}
			}
		}
	}

	/**
	 * For each tagged row, the first entry in data whose id matches (ignoring case) and whose
	 * odgovor is non-empty is applied; each branch breaks out after applying it. Rows with no
	 * matching answer keep their current state.
	 */
	private void fillDataFromAnswers(AnketaQuestion[] data) {
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				if (tag != null) {
					for (AnketaQuestion aq : data) {
						if (!StringUtil.isNullOrEmpty(aq.odgovor)) {
							if (aq.id.equalsIgnoreCase(tag.id)) {
								if (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
										|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
										|| tag.questionType == QuestionItem.QuestionType.DECIMAL
										|| tag.questionType == QuestionItem.QuestionType.INTEGER) {
									EditText text = (EditText) tag.layout
											.findViewById(R.id.answer);
									text.setText(aq.odgovor);
									break;
								} else if (tag.questionType == QuestionItem.QuestionType.SPINNER) {
									Spinner spin = (Spinner) tag.layout
											.findViewById(R.id.answer_spinner);
									// There is no break here, so if several items have the same
									// trimmed text, the last one is selected.
									for (int j = 0; j < spin.getCount(); j++) {
										if (aq.odgovor.trim().equals(spin.getItemAtPosition(j).toString().trim())) {
											spin.setSelection(j);
										}
									}
									// The setSelection above fires onItemSelected; clearing
									// initalized makes mSelectedListener consume that event
									// instead of marking the form changed.
									tag.initalized = false;
									break;
								} else if (tag.questionType == QuestionItem.QuestionType.YESNO) {
									ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
											.findViewById(R.id.answer_three_state_button);
									AnketaHelper.setThreeStateToggleButtonState(tstb, aq.odgovor);
									tag.initalized = false;
									break;
								} else if (tag.questionType == QuestionItem.QuestionType.DATE) {
									EditText text = (EditText) tag.layout.findViewById(R.id.answer);
									String dateOdgovor = aq.odgovor;
									// Stored dates are ISO strings; the field shows them in the
									// system date format.
									Date d = DateTimeUtil.fromISODate(dateOdgovor);
									text.setText(DateTimeUtil.getSystemDateFromDate(d));
									break;
								} else if (tag.questionType == QuestionItem.QuestionType.PHOTO) {
									// load photo here
									tag.answerData = aq.odgovor;
									if (!StringUtil.isNullOrEmpty(aq.odgovor)) {
										String fotoId = aq.odgovor;
										Bitmap bitmap = null;
										if (tag.layout.findViewById(R.id.answer) instanceof ImageView) {
											Foto foto = Application.getDbHandler().getFoto(null, fotoId);
											if (foto != null && !StringUtil.isNullOrEmpty(foto.filePath)) {
												// Thumbnails here are decoded at 120x120, while
												// fillWithStringArrayList and onActivityResult use
												// 60x60.
												bitmap = CameraHelper.loadBitmapFromUri(foto.filePath, 120, 120);
												AnketaHelper.showPicture(tag.layout, bitmap);
												break;
											} else if (foto != null	&& !StringUtil.isNullOrEmpty(foto.fileUrl)) {
												ImageView iw = (ImageView) tag.layout.findViewById(R.id.answer);
												AnketaHelper.showPicture(tag.layout, ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.forms_green)).getBitmap());
												down.download(foto.fileUrl,	iw, getActivity(),
														((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.forms_green)).getBitmap(), false);
												break;
											} else if (foto == null) { // photo not in the database, download it from the server
												ImageView iw = (ImageView) tag.layout.findViewById(R.id.answer);
												AnketaHelper.showPicture(tag.layout, ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.forms_green)).getBitmap());
												// Without a local record, the download URL is the
												// server URL plus the fixed path plus the answer as
												// stored.
												down.download(Application.getAppConfig().getServerUrl()
														+ "/fotoanketa/" + aq.odgovor, iw, getActivity(),
														((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.forms_green)).getBitmap(), false);
											}
										}
									}
									break;
								} else if (tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
									EditText text = (EditText) layoutQuestions.getChildAt(i);
									try {
										text.setText(AnketaHelper.anketaQuestionProductListToString(SPJsonReader.parseAnketaQuestionProductArray(aq.odgovor)));
										tag.answerData = aq.odgovor;
									} catch (JSONException e) {
										text.setText("");
										tag.answerData = null;
									}
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Resets every row to its unanswered state: spinners to position 0, toggles to 2 (which
	 * checkRequired counts as unanswered), and photos to no picture, deleting the local file but
	 * not its Foto record. Then it removes the signature.
	 */
	private void clearAnswers() {
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i)
						.getTag();
				if (tag != null) {
					if (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
							|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
							|| tag.questionType == QuestionItem.QuestionType.DECIMAL
							|| tag.questionType == QuestionItem.QuestionType.INTEGER) {
						EditText text = (EditText) tag.layout
								.findViewById(R.id.answer);
						text.setText("");
					} else if (tag.questionType == QuestionItem.QuestionType.SPINNER) {
						((Spinner) tag.layout
								.findViewById(R.id.answer_spinner))
								.setSelection(0);
					} else if (tag.questionType == QuestionItem.QuestionType.YESNO) {
						((ThreeStateToggleButton) tag.layout
								.findViewById(R.id.answer_three_state_button))
								.setValue(2);
					} else if (tag.questionType == QuestionItem.QuestionType.DATE) {
						((EditText) tag.layout.findViewById(R.id.answer)).setText("");
					} else if (tag.questionType == QuestionItem.QuestionType.PHOTO) {
						if (!StringUtil.isNullOrEmpty(tag.answerData)) {
							Foto f = Application.getDbHandler().getFoto(null,
									tag.answerData);
							if (f != null
									&& FileHelper.isFileAvailable(f.filePath)) {
								File file = new File(f.filePath);
								file.delete();
							}
						}
						tag.answerData = null;
						AnketaHelper.showPicture(tag.layout, null);
					} else if (tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
						((EditText) layoutQuestions.getChildAt(i)).setText("");
						// Product lists get an empty answerData here, not null; checkRequired
						// looks at the row text, so both count as missing.
						tag.answerData = "";
					}
				}
			}
		}
		deleteSignature();
	}

	/**
	 * Copies the views into the array first. A non-empty form is stored only when changed is set;
	 * an empty form deletes the record even when nothing changed.
	 */
	private void savePoll() {
		anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions,
				layoutQuestions);
		if (!AnketaHelper.checkFormIsEmpty(anketaQuestions) && changed) saveData(false);
		if (AnketaHelper.checkFormIsEmpty(anketaQuestions)) deleteAnketa();
	}

	/**
	 * Returns the stored record id, or null after showing a toast when the form is empty or a
	 * required answer is missing; callers can use null to tell that nothing was sent.
	 */
	public String sendPoll() {
		String anketaId = null;
		anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions, layoutQuestions);
		if (AnketaHelper.checkFormIsEmpty(anketaQuestions)) Toast.makeText(getActivity(), getString(R.string.poll_empty_warning), Toast.LENGTH_SHORT).show();
		else if(!requiredQuestions(anketaQuestions)) Toast.makeText(getActivity(), getString(R.string.poll_required_warning), Toast.LENGTH_SHORT).show();
		else anketaId = saveData(true);
		return anketaId;
	}

	/**
	 * Clearing fires the input listeners, so the form counts as changed afterwards.
	 */
	public void clearPoll() {
		clearAnswers();
		ViewHelper.setVisibility(getView(), R.id.layoutPrefill, View.GONE);
	}

	/**
	 * Always builds a fresh Anketa and reuses anketaId when set, so repeated saves overwrite one
	 * record. Otherwise it adopts the id produced by init(). The time is always now.
	 */
	private String saveData(boolean alsoSend) {
		Anketa anketa = new Anketa();
		anketa.init();
		if (anketaId != null)
			anketa.id = anketaId;
		else
			anketaId = anketa.id;
		anketa.lokacijaId = lokacijaId;
		anketa.templateId = anketaTemplateId;
		anketa.pitanja = anketaQuestions;
		anketa.naziv = anketaNaziv;
		anketa.description = anketaDescription;
		anketa.datumVrijeme = DateTimeUtil.getDateTime();
		changed = false;

		// Sending sets status 1 on the form, its photos and its signature, and attaches the
		// current location.
		if (alsoSend) {
			markPicturesForSending(anketaQuestions);
			anketa.status = 1;
			anketa.gps = BrabetixApplication.getLocation();
			Foto sig = Application.getDbHandler().getFotoForDogadjaj(
					Application.getDbHandler().getDatabase(),
					anketa.id, Foto.EntryType.signaturePoll);
			if (sig != null) {
				sig.status = 1;
				Application.getDbHandler().saveFoto(
						Application.getDbHandler().getDatabase(), sig);
			}
		}

		SpDbHelper dbHandler = Application.getDbHandler();
		dbHandler.saveAnketa(dbHandler.getDatabase(), anketa);
		return anketa.id;
	}

	/**
	 * Photo answers hold Foto ids; each existing photo record gets status 1.
	 */
	private void markPicturesForSending(AnketaQuestion[] pitanja) {
		for (AnketaQuestion q : pitanja) {
			if (q.type == AnketaQuestionEnum.photo && !StringUtil.isNullOrEmpty(q.odgovor)) {
				Foto f = Application.getDbHandler().getFoto(null, q.odgovor);
				if (f != null) {
					f.status = 1;
					Application.getDbHandler().saveFoto(null, f);
				}
			}
		}
	}

	/**
	 * anketaId is kept, so a later save stores the form again under the same id.
	 */
	public void deleteAnketa() {
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		dbHandler.deleteAnketa(db, anketaId);
		deleteSignature();
		checkRequired();
		changed = false;
	}

	/**
	 * Sets each row's required marker and the overall note. Date rows are handled even when not
	 * required, to toggle their clear icon. Spinner position 0 and toggle values 2 or -1 count as
	 * unanswered. Photo rows are checked through answerData, not through the view.
	 */
	private void checkRequired() {
		boolean requiredMissing = false;
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				if (tag != null) {
					if (tag.isRequired == 1
							&& (tag.questionType == QuestionItem.QuestionType.SINGLE_LINE
									|| tag.questionType == QuestionItem.QuestionType.MULTI_LINE
									|| tag.questionType == QuestionItem.QuestionType.DECIMAL || tag.questionType == QuestionItem.QuestionType.INTEGER)) {
						EditText text = (EditText) tag.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						} else
							ViewHelper.setVisibility(tag.layout, R.id.required,
									View.GONE);
					} else if (tag.isRequired == 1
							&& tag.questionType == QuestionItem.QuestionType.SPINNER) {
						Spinner spin = (Spinner) tag.layout.findViewById(R.id.answer_spinner);
						if (spin.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
							if (spin.getSelectedItemPosition() == 0) {
								ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
								requiredMissing = true;
							} else
								ViewHelper.setVisibility(tag.layout, R.id.required,
										View.GONE);
						} else {
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						}
					} else if (tag.isRequired == 1
							&& tag.questionType == QuestionItem.QuestionType.YESNO) {
						ThreeStateToggleButton tstb = (ThreeStateToggleButton) tag.layout
								.findViewById(R.id.answer_three_state_button);
						if (tstb.getValue() == 2
								|| tstb.getValue() == -1) {
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						} else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					} else if (tag.questionType == QuestionItem.QuestionType.DATE) {
						EditText text = (EditText) tag.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {
							if (tag.isRequired == 1) {
								ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
								requiredMissing = true;
							}

							ViewHelper.setVisibility(tag.layout, R.id.iv_clear_edittext, View.GONE);
						} else {
							if (tag.isRequired == 1) ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
							
							ViewHelper.setVisibility(tag.layout, R.id.iv_clear_edittext, View.VISIBLE);
						}
					} else if (tag.isRequired == 1 && tag.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
						EditText text = (EditText) layoutQuestions.getChildAt(i);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {
							ViewHelper.setVisibility(tag.layout, R.id.required, View.VISIBLE);
							requiredMissing = true;
						} else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					} else if (tag.isRequired == 1 && tag.questionType == QuestionItem.QuestionType.PHOTO) {
						if (StringUtil.isNullOrEmpty(tag.answerData)) {
							ViewHelper.setVisibility(tag.layout, R.id.required,
									View.VISIBLE);
							requiredMissing = true;
						} else
							ViewHelper.setVisibility(tag.layout, R.id.required, View.GONE);
					}
				}
			}
		}

		TextView t = (TextView) getView().findViewById(R.id.textViewRequred);
		if (requiredMissing) {
			t.setVisibility(TextView.VISIBLE);
		} else {
			t.setVisibility(TextView.GONE);
		}
	}

	/**
	 * The identifier is the row's QuestionItem, handed to the product dialog in touchListener.
	 */
	@Override
	public void multipleResult(ArrayList<BasicListView> options,
			Object identifier) {
		QuestionItem qi = (QuestionItem) identifier;
		if (qi != null) {
			fillProductView(qi, options);
			checkRequired();
			changed = true;
		}
	}

	/**
	 * Rows are matched by questionArrayId. A non-empty pick is stored as JSON in answerData and
	 * shown as text; an empty pick clears both.
	 */
	private void fillProductView(QuestionItem qi,
			ArrayList<BasicListView> answers) {
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				if (tag != null) {
					if (tag.questionArrayId == qi.questionArrayId) {
						EditText ed = (EditText) layoutQuestions.getChildAt(i);
						if (answers.size() > 0) {
							tag.answerData = SPJsonWriter.AnketaQuestionProductArrayToJson(answers);
							ed.setText(AnketaHelper.anketaQuestionProductListToString(answers));
						} else {
							tag.answerData = null;
							ed.setText("");
						}
					}
				}
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The tag tells which dialog was confirmed. The edit-form dialog starts a PersonalHelper
		// task of type EDIT_FORM for this template and location.
		if (dialog.getTag().equals(TAG_DELETE_SIGNATURE)) {
			deleteSignature();
		} else if (dialog.getTag().equals(TAG_EDIT_POLL)) {
			new PersonalHelper.CheckTheServerUrlForImpersonification(getActivity(),
					PersonalHelper.ImpersonificationType.EDIT_FORM,
					anketaTemplateId, this.lokacijaId).execute();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
	}

	/**
	 * Does nothing without a stored record. Otherwise it deletes the signature file and its Foto
	 * record and returns the view to the tap-to-sign state.
	 */
	private void deleteSignature() {
		if (anketaId != null) {
			Foto sig = Application
					.getDbHandler()
					.getFotoForDogadjaj(
							Application.getDbHandler().getDatabase(), anketaId,
							Foto.EntryType.signaturePoll);

			if (sig != null) {
				File file = new File(sig.filePath);
				file.delete();
				Application.getDbHandler().deleteFoto(
						Application.getDbHandler().getDatabase(), sig.id);
			}
			((ImageView) getView().findViewById(R.id.signatureImage))
					.setImageBitmap(null);
			ViewHelper.setVisibility(getView(), R.id.signatureClear, View.GONE);
			ViewHelper.setVisibility(getView(), R.id.signatureText, View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK carries the question id and the new Foto id. The answer is taken only if its
		// thumbnail can be decoded. The form is then stored at once, so the photo reference is
		// kept even if the screen is left before onPause.
		if (requestCode == REQUEST_CODE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				String questionId = data.getStringExtra("QuestionId");
				String fotoId = data.getStringExtra("PhotoId");
				if (!StringUtil.isNullOrEmpty(questionId)) {
					for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
						QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
						if (tag != null && tag.questionType == QuestionItem.QuestionType.PHOTO && questionId.equals(tag.id)) {
							tag.answerData = fotoId;
							Bitmap bitmap = null;
							Foto foto = Application.getDbHandler().getFoto(null, fotoId);
							if (foto != null) {
								bitmap = CameraHelper.loadBitmapFromUri(foto.filePath, 60, 60);
								if (bitmap != null) {
									AnketaHelper.showPicture(tag.layout, bitmap);
								} else {
									// failed to load the picture, drop the answer
									AnketaHelper.showPicture(tag.layout, null);
									tag.answerData = null;
								}
							} else {
								AnketaHelper.showPicture(tag.layout, null);
							}
							anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions,layoutQuestions);
							saveData(false);
							break;
						}
					}
				}
            } else if (resultCode == 1){
                String questionId = data.getStringExtra("QuestionId");
                if (!StringUtil.isNullOrEmpty(questionId)) {
                    for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
                        QuestionItem tag = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
                        if (tag != null && tag.questionType == QuestionItem.QuestionType.PHOTO && questionId.equals(tag.id)) {
                            AnketaHelper.showPicture(tag.layout, ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.photos_green)).getBitmap());
                            tag.answerData = null;
                            anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions,layoutQuestions);
                            saveData(false);
                            break;
                        }
                    }
                }
			}
		}
	}

	private final View.OnClickListener editFormInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PollFragment.this)
					.setTitleText(getString(R.string.form_edit_dialog_title))
					.setMessageText(getString(R.string.form_edit_dialog_message))
					.setCancelButtonText(getString(R.string.cancel))
					.setOkButtonText(getString(R.string.form_edit_dialog_ok))
					.show(getFragmentManager(), TAG_EDIT_POLL);
		}
	};

	/**
	 * A new form is stored first, so the signature has a record id (DogadjajId) to attach to;
	 * onResume then shows it through setupScreenPotpis.
	 */
	private final View.OnClickListener mSignListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (anketaId == null)
				anketaId = saveData(false);
			Intent intent = new Intent(getActivity(), SigningActivity.class);
			intent.putExtra("LokacijaId", lokacijaId);
			intent.putExtra("DogadjajId", anketaId);
			intent.putExtra("dogadjajTip",
					Foto.EntryType.signaturePoll.name());
			startActivity(intent);
		}
	};

	private final ToggleButton.OnValueChangedListener onValueChanged = new ToggleButton.OnValueChangedListener() {

		// Called on every toggle change, so every toggle change marks the form changed.
		@Override
		public void onValueChanged(int value) {
			checkRequired();
			changed = true;
		}
	};

	private final AdapterView.OnItemSelectedListener mSelectedListener = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Clearing focus takes focus from any text field that still holds it when a dropdown
			// changes.
			if (getActivity().getCurrentFocus() != null) getActivity().getCurrentFocus().clearFocus();
			if (parent.getTag() instanceof QuestionItem) {
				// Android reports the spinner's initial selection through onItemSelected. The
				// first event per row only sets initalized, so building or prefilling the form
				// does not mark it changed.
				if (QuestionItem.class.cast(parent.getTag()).initalized) {
					checkRequired();
					changed = true;
				} else {
					QuestionItem.class.cast(parent.getTag()).initalized = true;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (getActivity().getCurrentFocus() != null) getActivity().getCurrentFocus().clearFocus();
			if (parent.getTag() instanceof QuestionItem) checkRequired();
			// Unlike onItemSelected, this marks the form changed even for untagged spinners.
			changed = true;
		}
	};

	private final TextWatcher watcherTextChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Runs on user edits and on programmatic setText alike, which is why prefill and onResume
		// reset changed afterwards.
		@Override
		public void afterTextChanged(Editable s) {
			checkRequired();
			changed = true;
		}
	};

	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// Opens the product picker with all articles on ACTION_DOWN. Returning true consumes
			// the touch, so the EditText does not handle it itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.getTag() instanceof QuestionItem) {
					SpDbHelper dbHandler = Application.getDbHandler();
					ProductListDialogFragment f = ProductListDialogFragment.newInstance();
					f.setTargetFragment(PollFragment.this, 0);
					f.setmListener(PollFragment.this);
					f.setmOptions(dbHandler.getArtiklAll());
					f.setmIdentifier(v.getTag());
					f.show(getFragmentManager(), "productList");
					result = true;
				}
			}
			return result;
		}
	};
	
	private final View.OnTouchListener dateTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// On ACTION_UP it opens the date picker at the field's current date, or at today when
			// the text is empty or unparseable. Other actions return false.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Calendar gc = new GregorianCalendar();
				EditText et = (EditText) v;
				String dateFromEdittext = et.getText().toString();
				if (!StringUtil.isNullOrEmpty(dateFromEdittext)) {
					Date d = DateTimeUtil.getDateFromString(dateFromEdittext);
					if (d != null) gc.setTime(d);
				}

				DatePickerDialogFragment2 f = DatePickerDialogFragment2.getInstance(PollFragment.this, gc.getTime(), v);
				f.show(getFragmentManager(), "Date");
				result = true;
			}

			return result;
		}
	};

	private final View.OnClickListener fotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			QuestionItem question = (QuestionItem) v.getTag();
			// A read-only row without a photo ignores taps; read-only rows with a photo still open
			// the photo screen with ReadOnly set.
			if (readOnly && StringUtil.isNullOrEmpty(question.answerData)) return;
			
			if (!CameraHelper.HasCamera(getActivity().getBaseContext())) {
				SimpleQuestionDialogFragment f = SimpleQuestionDialogFragment.getInstance(Integer.valueOf(R.string.visit_camera_not_available), null, PollFragment.this, 1);
				f.show(getFragmentManager(), "NoCameraTag");
			} else if (!CameraHelper.isSdPresent()) {
				SimpleQuestionDialogFragment f = SimpleQuestionDialogFragment.getInstance(Integer.valueOf(R.string.visit_storage_not_available), null, PollFragment.this, 1);
				f.show(getFragmentManager(), "NoSDcardTag");
			} else {
				// The question id travels to PollPhotoActivity and back, so onActivityResult can
				// find the row.
				Intent i = new Intent(getActivity(), PollPhotoActivity.class);
				Bundle b = new Bundle();
				b.putString("PhotoId", question.answerData);
				b.putString("QuestionId", question.id);
				b.putBoolean("ReadOnly", readOnly);
				i.putExtras(b);
				try {
					startActivityForResult(i, REQUEST_CODE_PHOTO);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Deletes the photo file but not its database record, and marks the form changed.
	 */
	private final View.OnClickListener fotoClearListener = new View.OnClickListener() {

		// The answer is dropped and changed is set, so the form is stored on the next pause rather
		// than immediately.
		@Override
		public void onClick(View v) {
			QuestionItem tag = (QuestionItem) v.getTag();
			if (!StringUtil.isNullOrEmpty(tag.answerData)) {
				Foto f = Application.getDbHandler().getFoto(null, tag.answerData);
				if (f != null && FileHelper.isFileAvailable(f.filePath)) {
					File file = new File(f.filePath);
					file.delete();
				}
			}
			tag.answerData = null;
			AnketaHelper.showPicture(tag.layout, null);
			checkRequired();
			changed = true;
		}
	};

	/**
	 * One downloader instance serves the thumbnail loads in fillWithStringArrayList and
	 * fillDataFromAnswers.
	 */
	private final ImageDownloader down = new ImageDownloader();

	/**
	 * Fetches server prefill data behind a progress dialog. When the server returns nothing
	 * usable, the local records are used instead.
	 */
	private class AsyncDefaultServerData extends
			AsyncTask<Void, Void, AnketaPredupis> {
		private static final String TAG_PROGRESS = "tag_progress";

		@Override
		protected void onPostExecute(AnketaPredupis result) {
			super.onPostExecute(result);

			// A result with no questions counts as no result, which leads to the local fallback
			// below.
			if (result != null && !predupisCanceled && result.pitanja.length > 0) {
				predupisServer = result;
			}

			// dismissAllowingStateLoss avoids a state-loss exception when the task finishes after
			// the activity has saved its state.
			if (getFragmentManager()!=null && getFragmentManager().findFragmentByTag(TAG_PROGRESS)!=null) {
				DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
				dialog.dismissAllowingStateLoss();
			}

			// Nothing is applied while the fragment is paused or after a cancel, not even the
			// local fallback.
			if (fragmentAvailable && !predupisCanceled && predupisServer!=null) {
				// entries from server
				getPredupisServer();
				fillDataFromAnswers(anketaQuestions);
				changed = false;
				checkRequired();
			} else if (fragmentAvailable && !predupisCanceled) {
				// entries from  client
				getPredupisLocal();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog targets this fragment, so its cancel reaches onProgressCancel.
			ProgressDialogFragment dialog = ProgressDialogFragment
					.getInstance(anketaNaziv,
							getString(R.string.main_busy_server_message), true);
			dialog.setTargetFragment(PollFragment.this, 0);
			dialog.show(getFragmentManager(), TAG_PROGRESS);
		}

		@Override
		protected AnketaPredupis doInBackground(Void... params) {
			AnketaPredupis pred = null;
			try {
				// A CommFailedException returns null, so onPostExecute falls back to the local
				// records.
				pred = AppController.ServerReadMore(lokacijaId, anketaTemplateId,
						Application.getAppConfig(), Application.getDbHandler());
			} catch (CommFailedException e) {}
			return pred;
		}
	}

	/**
	 * Only id 0, used for the signature download, creates a loader; any other id returns null.
	 */
	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
		PhotoLoader loader = null;
		switch (id) {
			case 0:
				String value = bundle.getString("url");
				loader = new PhotoLoader(getActivity(), value);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
		ImageView imageView = (ImageView) getView().findViewById(R.id.signatureImage);
		// The old image is cleared first, so a failed load leaves the area empty.
		imageView.setImageBitmap(null);
		if (image != null)
			imageView.setImageBitmap(image);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}

	@Override
	public void onProgressCancel() {
		// Only sets the flag: the server request keeps running, and onPostExecute discards its
		// result.
		predupisCanceled = true;
	}
}
