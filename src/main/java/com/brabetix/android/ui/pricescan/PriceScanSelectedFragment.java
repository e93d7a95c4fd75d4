/*
 * Shows the items of one price scan for a location as a list, under a header naming the scan and
 * the location, and lets the user open an item, discard the scan or mark it cancelled. On first
 * creation the identifiers come from the fragment arguments; after a restart they come from the
 * saved state. onCreate loads the scan and location records, and onCreateView builds the views
 * from them. onActivityCreated fills the shared data list and attaches the adapter, and onResume
 * reloads that same list and the checked count on each later return. The delete button opens a
 * confirmation dialog whose tag decides, in onDialogPositiveClick, between deleting and
 * cancelling.
 */
package com.brabetix.android.ui.pricescan;

import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;

import java.util.ArrayList;

public class PriceScanSelectedFragment extends ListFragment implements PriceScanSelectionAdapter.OnItemAddedListener, IDialogFragmentListener {

    /**
     * Values for mode: MODE_SELECTED makes loadData read the scan's own items, while any other
     * value reads the template items not yet in the scan.
     */
    public static final int MODE_SELECTED = 1;
    public static final int MODE_UNSELECTED = 2;

    PriceScanSelectionAdapter adapter;

    /**
     * This list is shared with the adapter, so reloads clear and refill it in place rather than
     * replacing it, and the adapter sees the change.
     */
    ArrayList<PriceScanStavkeListView> data;
    String lokacijaId;
    String templateId;
    String priceScanId;
    String priceScanName;
    private Lokacija mLokacija;
    private PriceScan mPricescan;

    /**
     * Stays false until the first onResume after onActivityCreated, so that first resume skips a
     * second load of data that was just loaded.
     */
    private boolean created = false;
    /**
     * Index of the first visible row, saved with the state and used to restore the scroll
     * position.
     */
    int itemSelected = 0;
    int mode = MODE_SELECTED;
    boolean readOnly = false;
    /**
     * Kept as an Integer so a missing theme stays null and is left out of every bundle this class
     * writes.
     */
    private Integer themeId;
    private static final String TAG_DELETE = "deletePricescan";
    private static final String TAG_CANCEL = "cancelPricescan";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                lokacijaId = b.getString("LokacijaId");
                templateId = b.getString("TemplateId");

                priceScanId = b.getString("PriceScanId");
                priceScanName = b.getString("PriceScanName");
                readOnly = b.getBoolean("ReadOnly");
                // getInt returns 0 when "Mode" is absent, which matches neither constant, so
                // loadData then takes the template branch.
                mode = b.getInt("Mode");
                // no price scan id passed, generate a new one
                if (StringUtil.isNullOrEmpty(priceScanId))
                    priceScanId = GuidUtil.newId();
                if (b.containsKey("ThemeId"))
                    themeId = b.getInt("ThemeId");

            }
        } else {
            // The saved state holds the id generated on first creation, so a restart keeps the
            // same scan instead of making a new id.
            templateId = savedInstanceState.getString("TemplateId");
            lokacijaId = savedInstanceState.getString("LokacijaId");
            priceScanId = savedInstanceState.getString("PriceScanId");
            priceScanName = savedInstanceState.getString("PriceScanName");
            itemSelected = savedInstanceState.getInt("itemSelected");
            readOnly = savedInstanceState.getBoolean("ReadOnly");
            mode = savedInstanceState.getInt("Mode");
            if (savedInstanceState.containsKey("ThemeId"))
                themeId = savedInstanceState.getInt("ThemeId");

        }

        // Both records are read here because onCreateView, which runs next, reads mLokacija's name
        // and address for the header and empty view.
        mPricescan = PriceScan.get(Application.getDbHandler(), priceScanId);
        mLokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pricescan_selected_fragment, container, false);
        final ListView list = (ListView) v.findViewById(android.R.id.list);
        View headerView;

        // The header is added as not selectable, so it takes no clicks, but it still counts as
        // list position 0, which onListItemClick subtracts.
        headerView = inflater.inflate(R.layout.pricescan_header_view, null, false);
        ViewHelper.setText(headerView, R.id.title, priceScanName);
        ViewHelper.setText(headerView, R.id.textClientName, mLokacija.naziv);
        ViewHelper.setText(headerView, R.id.textClientAddress, mLokacija.adresa1);
        list.addHeaderView(headerView, null, false);

        // The empty view repeats the header texts so the scan name and client stay visible when
        // the list has no rows.
        View emptyView = v.findViewById(android.R.id.empty);
        ViewHelper.setText(emptyView, R.id.title, priceScanName);
        ViewHelper.setText(emptyView, R.id.textClientName, mLokacija.naziv);
        ViewHelper.setText(emptyView, R.id.textClientAddress, mLokacija.adresa1);

        if(!readOnly) {
            ViewHelper.setClick(v, R.id.buttonDelete, mDeleteListener);
        } else
            ViewHelper.setClick(v, R.id.buttonDelete, mDeleteListener);

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset on every attach so that the onResume following this load does not reload again.
        created = false;
        SpDbHelper dbHandler = Application.getDbHandler();
        // drop the template id if the template does not exist
        if (dbHandler.getPriceScanTemplate(templateId) == null)
            templateId = null;
        // Clearing first means the append branch of loadData starts from an empty list instead of
        // adding a second copy of the items.
        if (data != null)
            data.clear();
        loadData(itemSelected);

        // Either condition builds the same adapter in MODE_UNSELECTED: a scan stored without
        // items, or a template that still exists.
        if (PriceScanFunctions.getPriceScanBezStavki(priceScanId) != null) {
            adapter = new PriceScanSelectionAdapter(getActivity(), R.layout.price_scan_content2, data, this, MODE_UNSELECTED);
        } else if (templateId != null) {
            adapter = new PriceScanSelectionAdapter(getActivity(), R.layout.price_scan_content2, data, this, MODE_UNSELECTED);
        } else {

            getActivity().finish();

        }

        setListAdapter(adapter);

        getListView().setSelectionFromTop(itemSelected, 0);

        // Hides the soft keyboard on any touch of the list; returning false leaves the touch to
        // the list, so scrolling and clicks still work.
        getListView().setOnTouchListener(new View.OnTouchListener() { //za hide SoftKeyboard

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("PriceScanId", priceScanId);
        outState.putString("LokacijaId", lokacijaId);
        outState.putString("TemplateId", templateId);
        outState.putString("PriceScanName", priceScanName);
        outState.putBoolean("ReadOnly", readOnly);
        outState.putInt("Mode", mode);
        if (themeId != null)
            outState.putInt("ThemeId", themeId);
        // getListView throws when the content view is not yet created; catching it lets the rest
        // of the state save, and on restore getInt then gives 0.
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
        // On a second or later resume, for example after returning from the item screen, the list
        // and the checked count are reloaded.
        if (created) {
            data.clear();
            loadData(itemSelected);
            updateSum();

        }
        created = true;

    }


	@Override
    public void itemChanged(PriceScanStavkeListView item) {

    }

    // Load selected or unselected items
    public void loadData(int selected) {
        // The first call creates data from a query and that list becomes the adapter's; later
        // calls append into the existing list, which callers clear first, and notify the adapter.
        // A null handler leaves data untouched.
        SpDbHelper dbHandler = Application.getDbHandler();
        if (data == null && dbHandler != null) {
            if (mode == MODE_SELECTED) {
                data = dbHandler.getPriceScanStavkeArrayList(priceScanId);
            } else if (templateId != null) {
                data = dbHandler.getPriceScanStavkeTemplateNeprisutniArrayList(templateId, priceScanId);
            } else {
                data = new ArrayList<PriceScanStavkeListView>();
            }

            // Position 0 is already the top, so only a positive index needs scrolling.
            if (selected > 0) {
                getListView().setSelectionFromTop(selected, 0);

            }

        } else if (dbHandler != null) {

            if (mode == MODE_SELECTED) {
                data.addAll(dbHandler.getPriceScanStavkeArrayList(priceScanId));
            } else if (templateId != null) {
                data.addAll(dbHandler.getPriceScanStavkeTemplateNeprisutniArrayList(templateId, priceScanId));
            } else {
                data = new ArrayList<PriceScanStavkeListView>();
            }

            adapter.notifyDataSetChanged();
            if (selected > 0) {
                getListView().setSelectionFromTop(selected, 0);

            }
        }



    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // OK, let's call activity
        Intent intent = new Intent("com.brabetix.android.PRICE_SCAN_ITEM");
        Bundle b = new Bundle();
        b.putString("LokacijaId", lokacijaId);
        b.putString("TemplateId", templateId);
        b.putString("PriceScanId", priceScanId);
        b.putString("PriceScanName", priceScanName);
        b.putStringArray("ProizvodNaziv", getProizvodNaziv());
        b.putStringArray("ProizvodSifra", getProizvodSifra());
        // Converts the list position to an index into data and the two arrays: tapping the first
        // item gives position 1, minus 1 header, so 0.
        b.putInt("Position", position - l.getHeaderViewsCount());
        b.putBoolean("ReadOnly", readOnly);
        if (themeId != null)
            b.putInt("ThemeId", themeId);
        intent.putExtras(b);
        this.startActivity(intent);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Builds the names in the same order as data so that the passed Position indexes this array
     * and the codes array alike.
     */
    private String[] getProizvodNaziv() {
        String[] item = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            item[i] = data.get(i).naziv;
        }


        return item;
    }

    private String[] getProizvodSifra() {
        String[] item = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            item[i] = data.get(i).proizvodSifra;
        }

        return item;
    }

    /**
     * Editable scans ask to discard under TAG_DELETE; read-only scans ask to cancel under
     * TAG_CANCEL, but only while storno is 0, otherwise a toast is shown.
     */
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!readOnly) {
                DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PriceScanSelectedFragment.this)
                        .setTitleText(priceScanName)
                        .setOkButtonText(getString(R.string.yes))
                        .setNoButtonText(getString(R.string.no))
                        .setMessageText(getString(R.string.pricescan_discard_message) + " " + priceScanName + "?")
                        .show(getFragmentManager(), TAG_DELETE);
            } else { // readonly mode
                if (mPricescan.storno == 0) {
                    DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, PriceScanSelectedFragment.this)
                            .setTitleText(priceScanName)
                            .setOkButtonText(getString(R.string.yes))
                            .setNoButtonText(getString(R.string.no))
                            .setMessageText(getString(R.string.pricescan_cancel_message) + " " + priceScanName + "?")
                            .show(getFragmentManager(), TAG_CANCEL);
                }
                else {
                    Toast.makeText(getActivity(), R.string.pricescan_delete_unable, Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The dialog tag set in mDeleteListener tells which confirmation was accepted; the
        // negative and cancel callbacks do nothing.
        if (TAG_DELETE.equals(dialog.getTag())) {
            deletePricescan();
        } else if (TAG_CANCEL.equals(dialog.getTag())) {
            cancelPriceScan();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    private void deletePricescan() {

        if (mPricescan != null) {
            // status is set to 3 before delete is called, then the item list and the reference are
            // dropped, so nothing here keeps using the deleted scan.
            mPricescan.status = 3;
            mPricescan.delete(Application.getDbHandler());
            mPricescan.stavke = null; //clearAll
            mPricescan = null;

        }
        // go back to the visit screen

        exitToVisitActivity();
    }

    private void exitToVisitActivity() {
        // CLEAR_TOP with SINGLE_TOP brings an existing visit activity forward, removing the
        // activities above it, and hands it this intent instead of creating a new one.
        Intent intent = new Intent("com.brabetix.android.VISIT_TAB");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("LokacijaId", lokacijaId);

        startActivity(intent);
        getActivity().finish();
    }

    private void updateSum() {
        // The scan is read again so the count includes saves made on the item screen; with 3 of 10
        // items checked the text is "3 / 10 " plus the plural string.
        mPricescan = PriceScan.get(Application.getDbHandler(), priceScanId);
        TextView tv = (TextView) getView().findViewById(R.id.textViewInfo);
        String note;
        if (mPricescan != null && mPricescan.stavke != null) {
            note = String.valueOf(mPricescan.stavke.size()) + " / " + String.valueOf(data.size())+" ";
            // The singular string is used only when exactly one item is checked; no record or no
            // items gives "0 / total" with the plural.
            note += mPricescan.stavke.size() == 1 ? getString(R.string.pricescan_item_checked) : getString(R.string.pricescan_items_checked);

        }
        else {
            note = String.valueOf(0) + " / " + String.valueOf(data.size())+" ";
            note += getString(R.string.pricescan_items_checked);
        }

        // The info view may be absent from the layout, so the text is only set when it is found.
        if (tv != null)
            tv.setText(note);
    }

    // Mark the price scan as cancelled and sync it to the server
    private void cancelPriceScan() {
        // Setting storno to 1 makes the delete button show the toast next time instead of offering
        // another cancel; the record is saved before the write sync starts so the sync sees it.
        mPricescan.storno = 1;
        mPricescan.status = 1;
        mPricescan.save(Application.getDbHandler());
        StartServerWriteService();
        getActivity().finish();
    }

    private void StartServerWriteService() {
        // Uses the hosting activity as context, so this must run before getActivity().finish() in
        // cancelPriceScan.
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startWriteSync();

    }


}
