/*
 * A list screen for filling in one price scan at a location from a template: template items,
 * filtered by the current search text, are loaded into a list shown through
 * PriceScanSelectionAdapter. Each row the adapter reports as changed is merged into the in-memory
 * PriceScan, which is written to the database on pause or before a search change. The priceScan
 * field is the shared state: loadData reloads it from the database by priceScanId, while the
 * update and save paths load it lazily. Clear and delete both go through a yes/no dialog whose
 * fragment tag picks the action. The host activity must implement OnPriceScanSelectedListener to
 * receive row clicks.
 */
package com.brabetix.android.ui.pricescan;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;

import java.util.ArrayList;
import java.util.Iterator;

public class PriceScanSelectionFragment extends ListFragment implements PriceScanSelectionAdapter.OnItemAddedListener, IDialogFragmentListener {

    /**
     * Receives the whole row list together with the clicked position, so the host can navigate
     * within it.
     */
    public interface OnPriceScanSelectedListener {
        void onPriceScanSelected(ArrayList<PriceScanStavkeListView> itemSelected, int position);
    }

    /**
     * These dialog tags are read back in onDialogPositiveClick to tell the clear confirmation from
     * the delete confirmation.
     */
    private static final String TAG_CLEAR = "clearPricescan";
    private static final String TAG_DELETE = "deletePricescan";

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<PriceScanStavkeListView> data;
    String templateId;
    String lokacijaId;
    /**
     * When the arguments give no id, a new one is generated, so every save and reload of a new
     * scan uses the same key.
     */
    String priceScanId;
    PriceScanSelectionAdapter adapter;
    OnPriceScanSelectedListener mListener;
    String searchText = null;
    /**
     * The first visible row, restored after recreation; on a first start it stays 0 because the
     * arguments do not carry it.
     */
    int itemSelected = 0;
    PriceScan priceScan=null;
    int zbrojUkupno = 0;
    /**
     * Set by itemChanged and checked by onSearchTextChanged, so pending edits are saved before
     * loadData reloads priceScan from the database.
     */
    private boolean changed = false;
    String priceScanName = null;
    /**
     * Null is normalised to an empty string, and onActivityCreated hides the prefill panel when
     * the message is empty.
     */
    String prefillMsg = null;

    private final static int MENU_CLEAR = Menu.FIRST + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state this is a fresh start, so values come from the arguments; otherwise
        // they come from the keys written in onSaveInstanceState.
        if (savedInstanceState == null)//New
        {
            Bundle b = getArguments();
            if (b != null) {
                lokacijaId = b.getString("LokacijaId");
                templateId = b.getString("TemplateId");
                priceScanId = b.getString("PriceScanId");
                searchText = b.getString("SearchText");
                priceScanName = b.getString("PriceScanName");
                prefillMsg = b.getString("prefillMsg");
                if (prefillMsg == null) prefillMsg = "";
                if (StringUtil.isNullOrEmpty(priceScanId))
                    priceScanId = GuidUtil.newId();
            }
        } else {
            templateId = savedInstanceState.getString("TemplateId");
            lokacijaId = savedInstanceState.getString("LokacijaId");
            priceScanId = savedInstanceState.getString("PriceScanId");
            itemSelected = savedInstanceState.getInt("itemSelected");
            searchText = savedInstanceState.getString("SearchText");
            priceScanName = savedInstanceState.getString("PriceScanName");
            prefillMsg = savedInstanceState.getString("prefillMsg");
            if (prefillMsg == null) prefillMsg = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain buttonDelete, textViewInfo, textNote and layoutPriceScanPrefill,
        // because later code looks these views up by id.
        View v = inflater.inflate(R.layout.price_scan_list, container, false);

        ImageButton delete = (ImageButton) v.findViewById(R.id.buttonDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports back to this fragment as its IDialogFragmentListener, and the
                // TAG_DELETE tag routes a "yes" to deletePricescan.
                DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PriceScanSelectionFragment.this);
                dialog.setTitleText(priceScanName)
                        .setMessageText(getString(R.string.pricescan_discard_message) + " " + priceScanName + "?")
                        .setOkButtonText(getString(R.string.yes))
                        .setNoButtonText(getString(R.string.no))
                        .show(getFragmentManager(), TAG_DELETE);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Without a template id there is nothing to list, so the activity is closed.
        if (templateId != null) {
            data = new ArrayList<>();
            adapter = new PriceScanSelectionAdapter(getActivity(), R.layout.price_scan_content1, data, this, 1);
        } else {
            getActivity().finish();
        }
        setListAdapter(adapter);

        getListView().setBackgroundResource(R.color.white);
        // The list is still empty here; onResume fills it and then scrolls to the same position
        // again.
        getListView().setSelectionFromTop(itemSelected, 0);

        getListView().setOnScrollListener(new ListView.OnScrollListener() {
            // Ensures the keyboard hide and the closing of open row menus happen once per gesture;
            // the flag is reset only when scrolling returns to idle.
            private boolean isScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!isScrolling) {
                    // hide the keyboard when scrolling starts
                    InputMethodManager imm = (InputMethodManager) PriceScanSelectionFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    getListView().requestFocus();
                }
                // A finger-driven scroll closes the open rows with animation, while a fling closes
                // them without.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && !isScrolling) {
                    isScrolling = true;
                    hideAddingMenu(true);
                }
                if (scrollState == SCROLL_STATE_FLING && !isScrolling) {
                    isScrolling = true;
                    hideAddingMenu(false);
                } else if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

        });

        if (!StringUtil.isNullOrEmpty(prefillMsg)) {
            // The prefill note is treated as HTML, so its markup is rendered rather than shown as
            // text.
            ViewHelper.setSpanned(getView(), R.id.textNote, Html.fromHtml(prefillMsg));
            ViewHelper.setVisibility(getView(),R.id.layoutPriceScanPrefill,View.VISIBLE);
        } else
            ViewHelper.setVisibility(getView(),R.id.layoutPriceScanPrefill,View.GONE);

        // Pan mode shifts the window so a focused row stays visible above the keyboard, instead of
        // resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("PriceScanId", priceScanId);
        outState.putString("LokacijaId", lokacijaId);
        outState.putString("TemplateId", templateId);
        outState.putString("SearchText", searchText);
        outState.putString("PriceScanName", priceScanName);
        outState.putString("prefillMsg", prefillMsg);
        // getListView throws when the fragment's view does not exist yet; catching this keeps the
        // rest of the saved state intact.
        try {
            outState.putInt("itemSelected", getListView().getFirstVisiblePosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared first because loadData appends to an existing list; without this, 40
        // rows would become 80 on each resume.
        if (data != null) data.clear();
        loadData(itemSelected);
        if (adapter != null) adapter.notifyDataSetChanged();
        updateSum();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A scan with no items is removed from the database instead of saved, so leaving an
        // untouched or emptied scan leaves no record behind.
        if (priceScan==null || priceScan.stavke==null || priceScan.stavke.size()==0 ){
            if (priceScan!=null)
                priceScan.delete(Application.getDbHandler());
        }else {
            savePriceScan();
        }
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPriceScanSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPriceScanSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The item is shown with its text in the action bar when there is room.
        MenuItem Save = menu.add(Menu.NONE, MENU_CLEAR, 1, getString(R.string.clear));
        Save.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_CLEAR:
                DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PriceScanSelectionFragment.this);
                dialog.setTitleText(priceScanName)
                        .setMessageText(getString(R.string.pricescan_clear_message))
                        .setOkButtonText(getString(R.string.yes))
                        .setNoButtonText(getString(R.string.no))
                        .show(getFragmentManager(), TAG_CLEAR);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(android.widget.ListView l, View v, int position, long id) {
        // Passes the live list, so the host sees exactly the rows currently shown, including any
        // search filter.
        mListener.onPriceScanSelected(data, position);
        super.onListItemClick(l, v, position, id);
    }

    private void updateSum() {
        // Builds "checked / total" text, for example 3 filled items out of 40 rows gives "3 / 40 "
        // plus the plural label. The singular label is used only for exactly 1, and a missing scan
        // or item list counts as 0.
        if (priceScan == null) priceScan = PriceScan.get(Application.getDbHandler(), priceScanId);

        TextView tv = (TextView) getView().findViewById(R.id.textViewInfo);
        String note = "";
        if (priceScan != null && priceScan.stavke != null) {
            note = String.valueOf(priceScan.stavke.size()) + " / " + String.valueOf(data.size()) + " ";
            note += priceScan.stavke.size() == 1 ? getString(R.string.pricescan_item_checked) : getString(R.string.pricescan_items_checked);
        } else {
            note = String.valueOf(0) + " / " + String.valueOf(data.size()) + " ";
            note += getString(R.string.pricescan_items_checked);
        }
        if (tv != null) tv.setText(note);
    }

    /**
     * Unsaved edits are written first because loadData replaces priceScan with the stored copy,
     * which would discard them. The list then reloads from the top with the new filter.
     */
    public void onSearchTextChanged(String newText) {
        if (changed && priceScan!=null) {
            savePriceScan();
            changed = false;
        }
        this.searchText = newText;
        data.clear();
        loadData(0);
        updateSum();
    }

    @Override
    public void itemChanged(PriceScanStavkeListView item) {
        // Called by the adapter after a row edit; the item is merged into the in-memory scan,
        // which is saved later.
        changed = true;
        savePriceScanStavkaFromListItem(item);
        updateSum();
    }

    /**
     * Reloads priceScan from the database every time, so callers save any in-memory edits
     * beforehand. When data already exists, rows are appended into that same list and the adapter
     * is notified; a selected value of 0 leaves the scroll position alone.
     */
    public void loadData(int selected) {
        SpDbHelper dbHandler = Application.getDbHandler();
        priceScan = PriceScan.get(dbHandler, priceScanId);

        String searchString = null;
        if (searchText != null) {
            // Single quotes are doubled, the escaping used for SQL string literals, and text that
            // is blank after trimming becomes null, the same as no search.
            searchString = searchText.replace("'", "''").trim();
            if (searchString.length() < 1) searchString = null;
        }

        if (data == null && dbHandler != null) {
            data = dbHandler.getPriceScanStavkeTemplateArrayList(
                    templateId, priceScanId, searchString, lokacijaId);

            if (selected > 0) getListView().setSelectionFromTop(selected, 0);
        } else if (dbHandler != null) {
            data.addAll(dbHandler.getPriceScanStavkeTemplateArrayList(
                    templateId, priceScanId, searchString, lokacijaId));
            adapter.notifyDataSetChanged();
            if (selected > 0) getListView().setSelectionFromTop(selected, 0);
        }
    }

    /**
     * Finds the stored item by product code, ignoring case, copies the row's price, presence and
     * promotion into it, and drops it once checkPriceScanStavkaEmpty reports it empty. An unknown
     * product is built from its template row and added only if it is not empty. For example,
     * entering a price on a new product adds it, and clearing that price later removes it again.
     */
    private void savePriceScanStavkaFromListItem(PriceScanStavkeListView item) {
        if (priceScan == null) {
            priceScan = PriceScan.get(Application.getDbHandler(), priceScanId);
            if (priceScan==null) priceScan = new PriceScan();
        }

        if (priceScan.stavke == null) priceScan.stavke = new ArrayList<>();

        boolean exists = false;

        Iterator<PriceScanStavka> i = priceScan.stavke.iterator();
        while (i.hasNext()) {
            PriceScanStavka s = i.next();
            if (s.proizvodSifra.equalsIgnoreCase(item.proizvodSifra)) {
                s.cijena = item.cijena;
                s.prisutan = item.prisutan;
                s.promocija = item.promocija;
                exists = true;
                if (PriceScanFunctions.checkPriceScanStavkaEmpty(s))
                    i.remove();
                // Stops at the first match, so each product code is updated at most once.
                break;
            }
        }
        if (!exists) {
            PriceScanStavka ps = Application.getDbHandler().getPriceScanStavkaTemplate(templateId, item.proizvodSifra);
            // A new item gets its own id and is linked to this scan before its values are copied.
            ps.id = GuidUtil.newId();
            ps.priceScanId = priceScanId;

            ps.cijena = item.cijena;
            ps.prisutan = item.prisutan;
            ps.promocija = item.promocija;

            // Questions without an answer get an empty string instead of null.
            if (ps.pitanja != null) {
                for (AnketaQuestion aq : ps.pitanja) {
                    if (aq.odgovor == null)
                        aq.odgovor = "";
                }
            }
            if (!PriceScanFunctions.checkPriceScanStavkaEmpty(ps))
                priceScan.stavke.add(ps);
        }
    }

    /**
     * Deletes the item directly in the database by scan id and product code; priceScan.stavke in
     * memory is not touched.
     */
    public void deleteStavka(PriceScanStavka ps) {
        SpDbHelper dbHandler = Application.getDbHandler();

        dbHandler.deletePriceScanStavka(dbHandler.getDatabase(), priceScanId, ps.proizvodSifra);

    }

    /**
     * Header fields are overwritten on every save: the current time, the date derived from it, the
     * current location and status 0. The available fields are taken from the template.
     */
    private void savePriceScan() {
        if (priceScan == null) {
            priceScan = PriceScan.get(Application.getDbHandler(), priceScanId);
            if (priceScan==null) priceScan = new PriceScan();
        }
        priceScan.datumVrijeme = DateTimeUtil.getDateTime();
        priceScan.datum = DateTimeUtil.getDate(priceScan.datumVrijeme);
        priceScan.extra = null;
        priceScan.gps = BrabetixApplication.getLocation();
        // The id is forced to priceScanId, so a newly created PriceScan is stored under the key
        // that loadData reads.
        priceScan.id = priceScanId;
        priceScan.lokacijaId = lokacijaId;
        priceScan.naziv = priceScanName;
        priceScan.templateId = templateId;
        priceScan.status = 0;
        priceScan.dostupnaPolja = PriceScanFunctions.getPriceScanTemplate(templateId).dostupnaPolja;
        priceScan.save(Application.getDbHandler());
    }

    /**
     * Rebuilds the list and the count after a clear and hides the prefill note, since the
     * prefilled values no longer apply.
     */
    private void pricescanCleared() {
        data.clear();

        loadData(itemSelected);
        updateSum();
        ViewHelper.setVisibility(getView(),R.id.layoutPriceScanPrefill,View.GONE);
    }


    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The dialog's fragment tag selects the action; other tags are ignored.
        if (TAG_CLEAR.equals(dialog.getTag()))
            clearPricescan();
        else if (TAG_DELETE.equals(dialog.getTag()))
            deletePricescan();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }


    /**
     * Does nothing when no scan is loaded. Otherwise the scan is deleted and the reference
     * dropped, so the reload finds no stored scan and the count shows 0.
     */
    public void clearPricescan() {

        if (priceScan != null) {
            priceScan.delete(Application.getDbHandler());
            priceScan.stavke = null;
            priceScan = null;
            pricescanCleared();
        }

    }

    private void deletePricescan() {
        if (priceScan != null) {
            // Status is set to 3 before the delete call.
            priceScan.status = 3;
            priceScan.delete(Application.getDbHandler());
            priceScan.stavke = null;
            priceScan = null;
        }

        // The activity closes even when no scan was loaded; since priceScan is null by then, the
        // onPause that follows neither saves nor deletes.
        getActivity().finish();
    }


    private void hideAddingMenu(boolean animate) {
        // Closes any row views the adapter has opened, animated only when the caller asks.
        adapter.closeAllViews(animate);
    }



}
