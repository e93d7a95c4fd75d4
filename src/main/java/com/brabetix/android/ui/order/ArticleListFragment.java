/*
 * Lists the articles of a price list and edits an order document through that list: each add or
 * remove tap from the adapter changes the matching document item's quantity and amount. Settings
 * come from the host activity's bundle through ArticleDataListener in getBundleData. loadData then
 * refills the shared data list that the adapter shows, either from the document's items or from
 * database queries filtered by group, search text, tags and storage, optionally overlaid with a
 * second price list. The status value picks the mode: 0 and 1 edit, 4 shows an assortment layout
 * without a created document, and other values show only the document's items. In status 1 a long
 * press starts a multiple-selection action mode whose dialogs set or remove an extra discount or
 * delete the selected items, and onPause saves the document or deletes it when it has no items.
 */
package com.brabetix.android.ui.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.InputFilterMax;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDokumentStavkeChangedListener;

import java.util.ArrayList;
import java.util.Iterator;

public class ArticleListFragment extends ListFragment implements ArticleAdapter.ArticleListClickListener {

    /**
     * Document being edited; opened or created in onActivityCreated and then read and changed by
     * add, remove, discount, delete and save, which dereference it directly.
     */
    Dokument mDokument;

    /**
     * loadData clears and refills this same list instance rather than replacing it, so the
     * reference handed to the adapter is the one that changes.
     */
    ArrayList<ArtiklListView> data;
    ArticleAdapter adapter;
    /**
     * Location, price list, second price list, document and group values taken from the host
     * bundle; getBundleData refreshes them on creation and on every later resume.
     */
    String lokacijaId;
    String mLokacijaDiskontId;
    VrstaTransakcijeEnum vrstaTransakcije;
    String cjenikId;
    String mergeCjenikId;
    String dokumentId;
    String grupa;
    /**
     * Stays false until the first onResume has run, so that resume skips reloading data that
     * onActivityCreated has just loaded.
     */
    boolean created = false;
    /**
     * Mode read from the bundle: 0 and 1 allow editing and item clicks, 1 also allows multiple
     * selection, and 4 uses the assortment row layout; any other value lists only items already in
     * the document.
     */
    int status = 0;
    ArticleDataListener mListener;
    IDokumentStavkeChangedListener mListenerRemoveStavka;
    /**
     * Null or empty means no search filter; setAdapterSubtitles and the adapter constructor test
     * it together with the tag and storage filters.
     */
    String searchText = null;
    DocFunctions docFunctions;
    /**
     * Of the storage filters, only the selected flag of the first entry is ever read.
     */
    private ArrayList<TagFilter> tagFilter;
    private ArrayList<SimpleFilter> storageFilter;
    private ActionMode mActionMode;
    private boolean multipleSelection = false;
    /**
     * Defaults to turquoise when the bundle has no ThemeId; only red and orange change the adapter
     * color.
     */
    private int themeId = R.style.Theme_Turqouise;

    /**
     * Acts only in status 1 and only when no selection is active. Returning true in every case
     * consumes the long press, so no ordinary click follows it.
     */
    private AdapterView.OnItemLongClickListener articleLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

            if (status == 1 && !multipleSelection) {
                multipleSelection = true;
                adapter.multipleSelect(true);
                // The pressed row becomes the first selected item before the action mode opens.
                adapter.selectOne(i);
                adapter.notifyDataSetChanged();

                mActionMode = getActivity().startActionMode(new ActionModeMultipleSelection());
            }

            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.article_list, container, false);
        // The title area of the shared article_list layout is hidden for this list.
        ViewHelper.setVisibility(rootView, R.id.layoutTitle, View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //read and hold values in memory

        created = false;
        // created is reset before reading the bundle so the onResume that follows this creation
        // does not load the data a second time.
        getBundleData();

        // Without a document id, neither docFunctions nor mDokument is set here. A stored document
        // is opened by id; if none exists one is created, except in status 4, where mDokument may
        // stay null.
        if (!StringUtil.isNullOrEmpty(dokumentId)) {
            docFunctions = new DocFunctions(dokumentId, lokacijaId, cjenikId, vrstaTransakcije, mLokacijaDiskontId);
            mDokument = DocFunctions.openDocument(dokumentId);
            if (mDokument == null && status != 4) {
                mDokument = docFunctions.createDocument();
            }
        }

        //create or load data and bind adapter
        getListView().setEmptyView(getView().findViewById(android.R.id.empty));
        // Data is loaded before the adapter is built so the adapter starts with the filled list.
        loadData();

        // The final adapter argument is true when any filter is active: non-empty search text, a
        // selected first storage filter, or at least one tag. setAdapterSubtitles applies the same
        // test after later changes.
        if (StringUtil.isNullOrEmpty(searchText) &&
                (storageFilter == null || storageFilter.size() <= 0 || !storageFilter.get(0).selected) &&
                (tagFilter == null || tagFilter.size() <= 0))
            adapter = new ArticleAdapter(getActivity(), status != 4 ? R.layout.article_row : R.layout.article_row_assortment, data, docFunctions, status, this, false);
        else
            adapter = new ArticleAdapter(getActivity(), status != 4 ? R.layout.article_row : R.layout.article_row_assortment, data, docFunctions, status, this, true);

        // Storage information is enabled only in the editing modes, based on the transaction type.
        if (status == 0 || status == 1) {
            adapter.setHasStorage(ConfigHelper.getStorageTransactions(vrstaTransakcije));
        }

        // Only the red and orange themes set a color on the adapter; every other theme leaves the
        // adapter's own color.
        if (themeId == R.style.Theme_Red)
            adapter.setThemeColorId(R.color.red);
        else if (themeId == R.style.Theme_Orange)
            adapter.setThemeColorId(R.color.orange);

        setListAdapter(adapter);

        //on screen rotation, load last selected item
        if (savedInstanceState != null) {
            // Restores the first visible row written by onSaveInstanceState, e.g. row 25 scrolls
            // back to the top of the list after rotation.
            if (savedInstanceState.containsKey("itemSelected"))
                getListView().setSelectionFromTop(savedInstanceState.getInt("itemSelected"), 0);

        }

        // Any touch on the list hides the soft keyboard; returning false lets the list still
        // scroll and handle clicks.
        getListView().setOnTouchListener(new AdapterView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ArticleListFragment.this.getView().getWindowToken(), 0);
                return false;
            }
        });

        // Long press selection is wired only for status 1, matching the check inside
        // articleLongClick.
        if (status == 1) {
            getListView().setOnItemLongClickListener(articleLongClick);
        }

        // isScrolling makes the adding controls close once per gesture. The first touch scroll or
        // fling after idle calls hideAddingMenu, with true for a finger drag and false for a
        // fling, and the flag resets only when the list goes idle.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean isScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_TOUCH_SCROLL && !isScrolling) {
                    isScrolling = true;
                    hideAddingMenu(true);
                }
                if (i == SCROLL_STATE_FLING && !isScrolling) {
                    isScrolling = true;
                    hideAddingMenu(false);
                } else if (i == SCROLL_STATE_IDLE) {
                    isScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });

        // Lets the host recompute totals once the document and list are ready.
        mListener.onSumChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement a listener leaves it null instead of failing on attach.
        try {
            mListener = (ArticleDataListener) activity;
        } catch (ClassCastException e) {
            mListener = null;
        }

        try {
            mListenerRemoveStavka = (IDokumentStavkeChangedListener) activity;
        } catch (ClassCastException e) {
            mListenerRemoveStavka = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //write values
        outState.putString("LokacijaId", lokacijaId);
        outState.putString("LokacijaDiskontId", mLokacijaDiskontId);
        if (vrstaTransakcije != null)
            outState.putString("VrstaTransakcije", vrstaTransakcije.name());
        outState.putString("CjenikId", cjenikId);
        outState.putString("MergeCjenikId", mergeCjenikId);
        outState.putString("Grupa", grupa);
        outState.putString("DokumentId", dokumentId);
        outState.putInt("Status", status);
        outState.putString("SearchText", searchText);
        // getListView throws IllegalStateException before the content view exists; the
        // itemSelected key then stays absent, and onActivityCreated checks containsKey before
        // restoring it.
        try {
            outState.putInt("itemSelected", getListView().getFirstVisiblePosition());
        } catch (IllegalStateException exc) {
            // list view not created yet
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen persists the document, or deletes it if it has no items, through
        // saveStavka.
        saveStavka();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (created) {
            // The bundle is re-read on every resume after the first, so filters or ids the host
            // changed meanwhile take effect.
            getBundleData();

            // docFunctions is built here if it was never built, e.g. when onActivityCreated found
            // no document id.
            if (docFunctions == null) {
                docFunctions = new DocFunctions(dokumentId, lokacijaId, cjenikId, vrstaTransakcije, mLokacijaDiskontId);
            }
            //can be modified from article details, add changes to list here

            loadData();
            setAdapterSubtitles();
            adapter.notifyDataSetChanged();
            mListener.onSumChanged();
        }
        created = true;
    }

    /**
     * Does nothing without a listener or bundle, leaving earlier values. Absent keys keep the old
     * values of VrstaTransakcije, MergeCjenikId and Status, while Grupa becomes an empty string
     * and the getString fields become null.
     */
    private void getBundleData() {
        if (mListener != null) {
            Bundle b = mListener.getArticleData();
            if (b != null) {
                //read values from there
                lokacijaId = b.getString("LokacijaId");
                mLokacijaDiskontId = b.getString("LokacijaDiskontId");
                if (b.containsKey("VrstaTransakcije"))
                    vrstaTransakcije = VrstaTransakcijeEnum.fromCode(b.getString("VrstaTransakcije"));
                cjenikId = b.getString("CjenikId");
                if (b.containsKey("MergeCjenikId"))
                    mergeCjenikId = b.getString("MergeCjenikId");
                searchText = b.getString("SearchText") == null ? null : b.getString("SearchText");
                if (b.containsKey("Grupa"))
                    grupa = b.getString("Grupa");
                else
                    grupa = "";

                dokumentId = b.getString("DokumentId");
                if (b.containsKey("Status"))
                    status = b.getInt("Status", 0);

                // The bundle needs the app's class loader to unparcel the TagFilter and
                // SimpleFilter lists.
                b.setClassLoader(this.getClass().getClassLoader());
                tagFilter = b.getParcelableArrayList("tagFilter");
                storageFilter = b.getParcelableArrayList("storageFilter");
                themeId = b.getInt("ThemeId", R.style.Theme_Turqouise);
            }
        }
    }

    //initialize array
    private void loadData() {
        // Tag names joined with ", ", e.g. tags A and B give "A, B". It stays null when there are
        // no tags, which the queries and the empty-folder check read as no tag filter.
        String tagovi = null;
        if (tagFilter != null && tagFilter.size() > 0) {
            StringBuilder out = new StringBuilder();
            for (TagFilter tf : tagFilter) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(tf.naziv);
            }
            tagovi = out.toString();
        }

        // Only a selected first storage filter restricts the query to stocked articles.
        boolean onlyStorage = false;

        if (storageFilter != null && storageFilter.size() > 0) {
            SimpleFilter sf = storageFilter.get(0);
            if (sf.selected)
                onlyStorage = true;
        }

        // Each call starts from an empty list, so results never pile up across reloads.
        SpDbHelper dbHandler = Application.getDbHandler();
        if (data == null)
            data = new ArrayList<ArtiklListView>();
        else
            data.clear();

        //if doc is closed load all items
        if (status != 0 && status != 4) {
            //load only items which exist in doc
            ArrayList<ArtiklListView> articles = docFunctions.dokumentStavkaToArtiklListView(mDokument.stavke);

            // A second price list overrides the price, shown discount and discount of matching
            // rows. Here group discounts are read for cjenikId, whereas the open-list branch reads
            // them for mergeCjenikId.
            if (!StringUtil.isNullOrEmpty(mergeCjenikId)) {
                ArrayList<ArtiklListView> mergeData = dbHandler.getArtiklListView(mergeCjenikId, grupa, dokumentId, searchText, docFunctions.maloprodaja, tagovi, false);
                ArrayList<CjenikGrupaRabat> grupaRabat = dbHandler.getCjenikGrupaRabat(cjenikId, null);
                mergeArtikli(articles, mergeData, grupaRabat);
            }

            data.addAll(articles);
        } else if (StringUtil.isNullOrEmpty(grupa) && StringUtil.isNullOrEmpty(searchText) && tagovi == null && !onlyStorage) { //otherwise folder is empty
            // Returning leaves data empty, so the list shows its empty view until a group, search,
            // tag or storage filter is set.
            return;
        } else {
            if (status != 4) {
                // The document id is passed so the query can relate rows to the open document.
                data.addAll(dbHandler.getArtiklListView(cjenikId, grupa, dokumentId, searchText, docFunctions.maloprodaja, tagovi, onlyStorage));

                if (!StringUtil.isNullOrEmpty(mergeCjenikId)) {
                    ArrayList<ArtiklListView> mergeData = dbHandler.getArtiklListView(mergeCjenikId, grupa, dokumentId, searchText, docFunctions.maloprodaja, tagovi, onlyStorage);
                    ArrayList<CjenikGrupaRabat> grupaRabat = dbHandler.getCjenikGrupaRabat(mergeCjenikId, null);
                    mergeArtikli(data, mergeData, grupaRabat);
                }
            } else {
                // The assortment mode passes an empty document id and 0 in place of
                // docFunctions.maloprodaja, because no document is involved.
                data.addAll(dbHandler.getArtiklListView(cjenikId, grupa, "", searchText, 0, tagovi, onlyStorage));
            }
        }
    }

    //show item details
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        //dont click items in closed doc
        if ((status == 0 || status == 1 || status == 4) && !multipleSelection) {
            // If the row's minus control is visible, the click only switches the row's adding
            // controls: 2 when the article already has a quantity, 1 otherwise. Any other click
            // opens the article details.
            ArticleAdapter.ViewHolder holder = (ArticleAdapter.ViewHolder) v.getTag();

            if (holder != null && holder.minus.getVisibility() == View.VISIBLE) {
                if (data.get(position).kolicina > 0)
                    adapter.setAddingVisibility(holder, 2, true);
                else
                    adapter.setAddingVisibility(holder, 1, true);
            } else {
                // The details screen is started by action name. Its bundle uses the lower-case key
                // "status", unlike "Status" elsewhere, and the clicked article id under
                // "cjenikSifra".
                Intent i = new Intent("com.brabetix.android.ARTICLE_TAB");
                Bundle b = new Bundle();
                b.putString("LokacijaId", lokacijaId);
                if (vrstaTransakcije != null)
                    b.putString("VrstaTransakcije", vrstaTransakcije.name());
                b.putString("CjenikId", cjenikId);
                b.putString("MergeCjenikId", mergeCjenikId);
                b.putString("cjenikSifra", data.get(position).id);
                b.putString("DokumentId", dokumentId);
                b.putInt("status", status);

                i.putExtras(b);

                // A failure to start, such as no activity handling the action, goes to the app
                // exception handler instead of crashing.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Application.getExceptionHandler().handle(e);
                }
            }
        }

        // In multiple selection a click never opens details; the clicked row is passed to
        // adapter.updateHolder instead.
        if (multipleSelection)
            adapter.updateHolder(v);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Acts only in editing modes 0 and 1. A document with items is saved only while its status is
     * 0; one without items is deleted with all its items when its status is 0 or 3. Other statuses
     * are left unchanged.
     */
    private void saveStavka() {
        if (status == 0 || status == 1) {
            if (mDokument.stavke.size() > 0 && mDokument.status == 0) {
                mDokument.save(Application.getDbHandler());
            } else if (mDokument.stavke.size() <= 0 && (mDokument.status == 0 || mDokument.status == 3)) {
                //delete document and all items, has no items
                DocFunctions.deleteDokument(dokumentId);
            }
        }
    }

    /**
     * Raises the article's quantity by one unit or one package, recomputes the amount, saves the
     * whole document and returns a row holding only the new quantity and packaging for the
     * adapter. Codes match case-insensitively, and the first match is the one changed.
     */
    @Override
    public ArtiklListView ArticleAdded(String dokumentId1, String sifra) {
        ArtiklListView promjena = new ArtiklListView();

        // firstStavka is true when the document had no items before this call, including when its
        // item list was null.
        boolean firstStavka = true;
        boolean exists = false;

        if (mDokument.stavke == null)
            mDokument.stavke = new ArrayList<DokumentStavka>();
        else if (mDokument.stavke.size() > 0)
            firstStavka = false;

        //find existing doc item and increase amount
        //doc in memory, dont create new
        DokumentStavka ds;
        for (Iterator<DokumentStavka> iterator = mDokument.stavke.iterator(); iterator.hasNext(); ) {
            ds = iterator.next();
            if (ds.sifra.equalsIgnoreCase(sifra)) {
                exists = true;
                if (ds.pakiranje != null) {
                    ds.pakiranje.kolicinaPakiranja++;
                    // With packaging the quantity is package count times conversion: 2 packages of
                    // 6 become 3, giving 18.
                    ds.kolicina = ds.pakiranje.kolicinaPakiranja * ds.pakiranje.pretvorba;
                } else
                    ds.kolicina++;
                // Amount is quantity times unit price, e.g. 18 × 2.50 = 45.
                ds.iznos = ds.kolicina * ds.cijena;
                promjena.kolicina = ds.kolicina;
                promjena.pakiranje = ds.pakiranje;

                break;
            }
        }
        if (!exists) {
            //create new doc item
            ds = docFunctions.createDokumentStavka(sifra, cjenikId, mergeCjenikId);
            if (ds.pakiranje != null) {
                ds.pakiranje.kolicinaPakiranja++;
                ds.kolicina = ds.pakiranje.kolicinaPakiranja * ds.pakiranje.pretvorba;
            } else
                ds.kolicina++;
            ds.iznos = ds.kolicina * ds.cijena;
            mDokument.stavke.add(ds);
            promjena.kolicina = ds.kolicina;
            promjena.pakiranje = ds.pakiranje;
        }

        mListener.onSumChanged();

        // When this is the document's first item, its status is set to 0 and the activity rebuilds
        // its options menu.
        if (firstStavka) {
            mDokument.status = 0;
            getActivity().invalidateOptionsMenu();
        }
        mDokument.save(Application.getDbHandler());

        return promjena;
    }

    /**
     * Reloads with the new text; subtitles are set before notifying so rows redraw in the matching
     * search mode.
     */
    public void onSearchTextChanged(String text) {
        searchText = text;
        loadData();
        setAdapterSubtitles();
        adapter.notifyDataSetChanged();

    }

    /**
     * Replaces both filter lists and reloads; a null list counts as no filter.
     */
    public void onTagsChanged(ArrayList<TagFilter> tagList, ArrayList<SimpleFilter> storageList) {
        tagFilter = tagList;
        storageFilter = storageList;
        loadData();

        setAdapterSubtitles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Search mode is off only when the search text is empty, there are no tags and the first
     * storage filter is not selected.
     */
    private void setAdapterSubtitles() {
        if (StringUtil.isNullOrEmpty(searchText) && (tagFilter == null || tagFilter.isEmpty())
                && (storageFilter == null || storageFilter.isEmpty() || !storageFilter.get(0).selected))
            adapter.setSearch(false);
        else
            adapter.setSearch(true);
    }

    /**
     * Writes the cleared filters back through setArticleData so later getBundleData calls, such as
     * the one in onResume, read the same group with no filters.
     */
    @Override
    public void ShowAllGroupClicked(String grupa) {
        //show all articles in folder, clear other filters
        this.grupa = grupa;
        searchText = "";
        tagFilter = new ArrayList<>();
        storageFilter = new ArrayList<>();

        Bundle bundle = new Bundle();
        bundle.putString("Grupa", grupa);
        bundle.putString("SearchText", "");
        bundle.putParcelableArrayList("tagFilter", tagFilter);
        bundle.putParcelableArrayList("storageFilter", storageFilter);

        if (mListener != null) {
            mListener.setArticleData(bundle);
            mListener.clearSearch(true);
        }

        // The document is saved or removed before the list is rebuilt for the new group.
        saveStavka();

        loadData();

        adapter.setSearch(false);
        adapter.notifyDataSetChanged();

        mListener.onSumChanged();
    }

    /**
     * Acts only when the fragment's document id equals the one DocFunctions was built for, and
     * only on selected codes, which are compared exactly.
     */
    public void setSelectedDiscount(double value, boolean clearDiscount) {
        ArrayList<String> sifre = adapter.getSelectedSifre();

        if (dokumentId.equals(docFunctions.dokumentId)) {
            for (DokumentStavka ds : mDokument.stavke) {
                if (sifre.contains(ds.sifra)) {
                    if (clearDiscount)
                        ds.rabatDodatniPostotak = 0;
                    else
                        ds.rabatDodatniPostotak = 100 * (1 - (1 - ds.rabatDodatniPostotak / 100) * (1 - value / 100));
                }
            }

            // Totals are recomputed before saving so the stored document and the rows copied below
            // agree.
            mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
            mDokument.save(Application.getDbHandler());

            // Each selected row takes its total and discount from the matching recomputed item, so
            // the list shows the new values without a reload.
            for (ArtiklListView alv : data) {

                if (sifre.contains(alv.id)) {
                    for (DokumentStavka dsList : mDokument.stavke) {
                        if (alv.id.equals(dsList.sifra)) {
                            alv.cijenaUkupno = dsList.ukupnoIznosBezZaglavlja;
                            alv.rabat = dsList.rabatPostotakBezZaglavlja;
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();

            mListenerRemoveStavka.changedStavka(sifre);

            mListener.onSumChanged();
        }
    }

    /**
     * Setting this fragment as target lets the dialog call back into it after it has been shown.
     */
    private void showDialog(int type) {
        DialogFragment newFragment = MyDialogFragment.newInstance(type);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "dialog");
    }

    public static class MyDialogFragment extends DialogFragment {

        public static final int TYPE_SET_DISCOUNT = 0;
        public static final int TYPE_REMOVE_DISCOUNT = 1;
        public static final int TYPE_DELETE_ITEMS = 2;

        int mType;

        /**
         * The type is also stored in the arguments, which survive recreation; the field alone
         * would be lost.
         */
        static MyDialogFragment newInstance(int type) {
            MyDialogFragment f = new MyDialogFragment();

            f.mType = type;
            Bundle args = new Bundle();
            args.putInt("type", type);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments take precedence; mType serves only as the default when the key is absent.
            if (getArguments() != null)
                mType = getArguments().getInt("type", mType);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            if (mType == TYPE_SET_DISCOUNT) {
                alert.setTitle(R.string.article_discount_dialog_title);
                alert.setMessage(R.string.article_discount_dialog_message);

                final EditText input = new EditText(getActivity());
                input.setFilters(new InputFilter[]{new InputFilterMax(100.0)});
                // Signed decimal input lets a negative value be typed, and the filter is built
                // with a maximum of 100.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                alert.setView(input);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // Text that does not parse as a number is ignored, and the dialog still
                        // closes without changing any discount.
                        try {
                            Double discount = Double.parseDouble(value);
                            ((ArticleListFragment) getTargetFragment()).setSelectedDiscount(discount, false);
                        } catch (NumberFormatException e) {
                        }

                        getDialog().dismiss();
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getDialog().dismiss();
                    }
                });
            } else if (mType == TYPE_REMOVE_DISCOUNT) {
                alert.setTitle(R.string.article_discount_dialog_title);
                alert.setMessage(R.string.article_discount_remove_dialog_message);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((ArticleListFragment) getTargetFragment()).setSelectedDiscount(0, true);

                        getDialog().dismiss();
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getDialog().dismiss();
                    }
                });
            } else if (mType == TYPE_DELETE_ITEMS) {
                alert.setTitle(R.string.article_delete_dialog_title);
                alert.setMessage(R.string.article_delete_items_dialog_message);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((ArticleListFragment) getTargetFragment()).deleteItems();

                        getDialog().dismiss();
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getDialog().dismiss();
                    }
                });
            }

            // For an unknown type the dialog has no title, message or buttons.
            return alert.create();
        }
    }

    /**
     * Removes the selected codes from the shown rows and from the document, deleting each removed
     * item from the database, then recomputes and saves the document. Iterator removal avoids
     * ConcurrentModificationException while the lists are traversed.
     */
    public void deleteItems() {
        ArrayList<String> sifre = adapter.getSelectedSifre();

        if (dokumentId.equals(docFunctions.dokumentId)) {
            for (Iterator<ArtiklListView> it = data.iterator(); it.hasNext(); ) {
                ArtiklListView alv = it.next();
                if (sifre.contains(alv.id))
                    it.remove();
            }

            for (Iterator<DokumentStavka> it = mDokument.stavke.iterator(); it.hasNext(); ) {
                DokumentStavka ds = it.next();
                if (sifre.contains(ds.sifra)) {
                    ds.delete(Application.getDbHandler(), null);
                    it.remove();
                }
            }

            mDokument.izracunajSve(ConfigHelper.isAmountsRounded());
            mDokument.save(Application.getDbHandler());

            // The adapter is told the size changed before redrawing, then both listeners learn of
            // the new sum and the removed codes.
            adapter.dataSizeChanged();
            adapter.notifyDataSetChanged();
            mListener.onSumChanged();
            mListenerRemoveStavka.removedStavka(sifre);
        }
    }

    /**
     * Item ids 1 to 5 added here are the ids onActionItemClicked dispatches on.
     */
    private final class ActionModeMultipleSelection implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.article_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, 2, Menu.NONE, R.string.article_select_none).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
            // The discount items appear only when the discount policy is SVE or STAVKE and either
            // the defaults enable discounts or the transaction type is SNI or SNISTO.
            if ((docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.STAVKE) &&
                    (def.imaRabat == 1 || vrstaTransakcije == VrstaTransakcijeEnum.SNI || vrstaTransakcije == VrstaTransakcijeEnum.SNISTO)) {
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.article_select_set_discount).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                menu.add(Menu.NONE, 4, Menu.NONE, R.string.article_select_remove_discount).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            menu.add(Menu.NONE, 5, Menu.NONE, R.string.article_select_delete_items).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            return true;
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == 1) {
                adapter.selectAll();
                adapter.notifyDataSetChanged();
            } else if (menuItem.getItemId() == 2) {
                //deselect all
                multipleSelection = false;
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                actionMode.finish();
            } else if (menuItem.getItemId() == 3) {
                showDialog(MyDialogFragment.TYPE_SET_DISCOUNT);
            } else if (menuItem.getItemId() == 4) {
                showDialog(MyDialogFragment.TYPE_REMOVE_DISCOUNT);
            } else if (menuItem.getItemId() == 5) {
                showDialog(MyDialogFragment.TYPE_DELETE_ITEMS);
            }

            return true;
        }

        /**
         * Runs however the mode ends, including back, so the selection state is always reset here.
         */
        public void onDestroyActionMode(ActionMode actionMode) {
            multipleSelection = false;
            adapter.clearSelection();
            adapter.multipleSelect(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the loaded document only when asked to and when one is loaded.
     */
    public void dokumentDeleted(boolean delete) {
        if (delete) {
            if (mDokument != null) {
                mDokument.delete(Application.getDbHandler());
            }
        }
    }

    public boolean hasStavke() {
        // A null item list counts as empty.
        return mDokument.stavke != null && mDokument.stavke.size() > 0;
    }

    /**
     * Implemented by the host activity: getArticleData supplies the bundle read by getBundleData,
     * setArticleData stores new values, and onSumChanged follows each quantity, discount or
     * deletion change.
     */
    public interface ArticleDataListener {

        public Bundle getArticleData();

        public void setArticleData(Bundle data);

        public void clearSearch(boolean clear);

        public void onSumChanged();
    }

    /**
     * Changes the given list in place and returns it. Each row first takes the discount of every
     * matching group entry, so the last match wins, and then the price, shown discount and
     * discount of any toMerge row with the same id, so a merge match overrides the group discount.
     */
    private ArrayList<ArtiklListView> mergeArtikli(ArrayList<ArtiklListView> data, ArrayList<ArtiklListView> toMerge, ArrayList<CjenikGrupaRabat> grupaRabat) {

        for (ArtiklListView item : data) {
            for (CjenikGrupaRabat rabat : grupaRabat) {
                if (rabat.grupaProizvodaId.equals(item.grupaProizvodaId))
                    item.rabat = rabat.rabat;
            }

            ArrayList<ArtiklListView> toAdd = new ArrayList<>();
            for (ArtiklListView replacement : toMerge) {
                if (replacement.id.equals(item.id)) {
                    item.cijena = replacement.cijena;
                    item.prikazRabat = replacement.prikazRabat;
                    item.rabat = replacement.rabat;
                }

            }

            if (toAdd.size() > 0) {
                data.addAll(toAdd);
            }
        }

        return data;
    }

    /**
     * Lowers the quantity by one package or one unit, never below zero. The document is not saved
     * here; saveStavka in onPause persists it.
     */
    @Override
    public ArtiklListView ArticleRemoved(String dokumentId, String sifra) {
        ArtiklListView promjena = new ArtiklListView();

        if (mDokument.stavke == null)
            mDokument.stavke = new ArrayList<DokumentStavka>();

        //find doc item and decrease amount, if last, delete it
        DokumentStavka ds;
        for (Iterator<DokumentStavka> iter = mDokument.stavke.iterator(); iter.hasNext(); ) {
            ds = iter.next();
            if (ds.sifra.equalsIgnoreCase(sifra)) {
                if (ds.pakiranje != null && ds.pakiranje.kolicinaPakiranja > 0) {
                    ds.pakiranje.kolicinaPakiranja--;
                    // E.g. 3 packages of 6 (18) become 2 packages, giving 12.
                    ds.kolicina = ds.pakiranje.kolicinaPakiranja * ds.pakiranje.pretvorba;
                } else if (ds.kolicina > 0)
                    ds.kolicina--;

                // At zero the item is deleted from the database and from the document list, and
                // the returned row has no quantity set.
                if (ds.kolicina == 0) {
                    docFunctions.deleteDokumentStavka(ds.id);
                    //also remove from doc list
                    iter.remove();
                } else {
                    ds.iznos = ds.kolicina * ds.cijena;
                    promjena.kolicina = ds.kolicina;
                    promjena.pakiranje = ds.pakiranje;
                }
                break;
            }
        }

        mListener.onSumChanged();

        //doc empty
        if (mDokument.stavke.size() == 0) {
            // Once the last item is gone, status returns to 0 and the options menu is rebuilt.
            mDokument.status = 0;
            getActivity().invalidateOptionsMenu();
        }

        return promjena;
    }

    /**
     * scrolling is true for a finger drag and false for a fling, as set by the scroll listener.
     */
    private void hideAddingMenu(boolean scrolling) {
        adapter.closeAllViews(scrolling);
    }
}
