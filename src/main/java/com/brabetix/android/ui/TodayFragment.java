/*
 * Shows today's events in a pull-to-refresh list and offers a work-time button in the action bar.
 * A loader reads today's events from the database off the main thread, and onLoadFinished passes
 * each new list once through prepareData before copying it into the adapter's list. prepareData
 * fills in display fields, sorts the items and groups runs of items with the same location name,
 * adding up visit durations. The work-time icon depends on today's work diary record, and
 * launching the work-time screen sets a flag so the menu is rebuilt on the next resume.
 * refreshStream restarts the loader, but only while the fragment is resumed.
 */
package com.brabetix.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.adapter.DogadjajAdapter;
import com.brabetix.android.breadcrumbs.BreadcrumbService;
import com.brabetix.android.breadcrumbs.LocationAlarmReceiver;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DogadjajOpenerHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IHelpListener;
import com.brabetix.android.ui.util.PullToRefreshHelper;
import com.brabetix.android.ui.util.view.TextViewLato;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Uses loader id 0 both for the first load in onActivityCreated and for every restart in
 * refreshStream.
 */
public class TodayFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<DogadjajListView>> {
    /**
     * Bundle key that keeps mRefreshWorktimeButton across recreation, so a pending menu rebuild is
     * not lost.
     */
    private static final String STATE_REFRESH_BUTTON = "state_refresh_button";

    /**
     * onLoadFinished clears and refills this same data instance rather than replacing it, so the
     * adapter keeps pointing at the list it was built with.
     */
    DogadjajAdapter adapter;
    ArrayList<DogadjajListView> data;
    /**
     * Codes returned by getWorkingTimeState; START and END are also sent as the "Mode" extra to
     * the work-time activity.
     */
    private static final int WORKTIME_START = 0;
    private static final int WORKTIME_END = 1;
    private static final int WORKTIME_FULL = 2;
    /**
     * Set when the work-time activity is launched; the next onResume rebuilds the options menu and
     * clears the flag.
     */
    private boolean mRefreshWorktimeButton = false;
    private PullToRefreshListView listView;

    private String[] quotes;

    private TextViewLato emptyTextWork;

    /**
     * Stays unset when the host activity does not implement IHelpListener, and clicks on the empty
     * view are then ignored.
     */
    private IHelpListener mListener;

    /**
     * created stays false until the first onResume ends, so that resume does not restart the
     * loader that onActivityCreated just started; fragmentResumed lets refreshStream run only
     * between onResume and onPause.
     */
    boolean created = false;
    boolean fragmentResumed = false;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.today_fragment, container, false);

        // layoutMsg is also the list's empty view, so tapping the empty screen asks the host for
        // help.
        ViewHelper.setClick(v, R.id.layoutMsg, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.helpClicked();
                }
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is swallowed on purpose, leaving the fragment usable without help
            // support.
            mListener = (IHelpListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the work-time button never
        // appears.
        setHasOptionsMenu(true);

        // Reset here so the resume that follows creation counts as the first one again.
        created = false;

        // The adapter must be bound before initLoader, because onLoadFinished fills data and
        // notifies this adapter.
        data = new ArrayList<DogadjajListView>();
        listView = (PullToRefreshListView) getView().findViewById(R.id.listViewDiary);
        adapter = new DogadjajAdapter(getActivity(), R.layout.dogadjaj_content, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startSync();
            }
        });

        emptyTextWork = (TextViewLato) getView().findViewById(R.id.emptyTextWork);
        View emptyView = getView().findViewById(R.id.layoutMsg);
        listView.setEmptyView(emptyView);
        listView.getRefreshableView().setSelectionFromTop(0, 0);
        PullToRefreshHelper.updateRefresh(getActivity(), listView);

        // The progress view stays visible until onLoadFinished hides it. If a loader with id 0
        // already exists, initLoader reuses it and hands back its last result.
        setProgress(true);
        getLoaderManager().initLoader(0, null, this);

        CDefaults defaults = (CDefaults) com.brabetix.android.common.Application.getDbHandler()
                .getAppDictionary("defaults");

        // A started but unfinished work day (WORKTIME_END) with the imaGeoTragove default equal to
        // 1 switches the location alarm on, unless BreadcrumbService reports it is already
        // working.
        if (getWorkingTimeState() == WORKTIME_END) {
            if (defaults.imaGeoTragove == 1) {

                if (!BreadcrumbService.serviceWorking) {
                    LocationAlarmReceiver.toggleLocationAlarm(true, getActivity());
                }
            }
        }
    }

    private void setUpQuote() {
        // get the quotes array
        quotes = getResources().getStringArray(R.array.quotes);
        // seed the rand with the day, so that the quote stays the same for the
        // whole day
        Random rand = new Random();
        // The remainder can be negative, so it is made positive; for example, nextInt -7 with five
        // quotes gives -2, which becomes index 2.
        rand.setSeed(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // get the quotes array length
        int max = quotes.length;
        // and set the quote
        emptyTextWork.setText(quotes[Math.abs(rand.nextInt() % max)]);
    }

    /**
     * The pull indicator is not cleared here; refreshStream clears it with onRefreshComplete.
     */
    private void startSync() {
        ServiceStarter serviceStarter = new ServiceStarter(getActivity());
        serviceStarter.startStandardSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentResumed = true;
        // The list refreshes on every resume after the first unless the activity intent has a
        // "Reset" extra set to true; with no extras, or with Reset missing or false, it refreshes.
        if (created
                && (getActivity().getIntent().getExtras() == null
                        || !getActivity().getIntent().getExtras().containsKey("Reset") || !getActivity()
                        .getIntent().getExtras().getBoolean("Reset"))) {
            refreshStream();
        }

        if (mRefreshWorktimeButton) {
            getActivity().invalidateOptionsMenu(); // update action bar
                                                   // worktime button
                                                   // (start/end/off)
            mRefreshWorktimeButton = false;
        }

        // Set after the check, so the first resume never refreshes.
        created = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns the action bar to a plain title, dropping any custom view left there earlier.
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        getActivity().getActionBar().setCustomView(null);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_REFRESH_BUTTON))
            mRefreshWorktimeButton = savedInstanceState.getBoolean(STATE_REFRESH_BUTTON);

        // A result of 0 (ConnectionResult.SUCCESS) means Play services are usable; either outcome
        // is reported as custom dimension 1.
        int hasGplay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

        if (hasGplay == 0) {
            CommonFunctions.sendCustomDimensionToGoogleAnalytics(1, "HasGplay");
        } else {
            CommonFunctions.sendCustomDimensionToGoogleAnalytics(1, "NoGplay");
        }

        CommonFunctions.addSplunkExtras();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending menu-rebuild flag so onCreate can restore it.
        outState.putBoolean(STATE_REFRESH_BUTTON, mRefreshWorktimeButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next resume, refreshStream does nothing.
        fragmentResumed = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The button needs both the feature switch and a paid user. In the WORKTIME_FULL state,
        // where the day is already started and ended, no item is added. Item id 1 is matched in
        // onOptionsItemSelected.
        if (ConfigHelper.isWorkdayStartEndEnabled() && CommonFunctions.isPaidUser()) {
            switch (getWorkingTimeState()) {
                case WORKTIME_START:
                    menu.add(0, 1, 1, R.string.act_work_time)
                            .setIcon(R.drawable.ic_working_time_start)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;
                case WORKTIME_END:
                    menu.add(0, 1, 1, R.string.act_work_time)
                            .setIcon(R.drawable.ic_working_time_end)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Id 1 is the work-time item added in onCreateOptionsMenu.
            case 1:
                workTimeClicked();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void workTimeClicked() {
        mRefreshWorktimeButton = true;
        // Implicit action intent. "Back" carries the current activity's intent action. A day not
        // yet started opens in START mode, and any other state opens in END mode.
        Intent intent = new Intent("com.brabetix.android.WORK_TIME_SET");
        Bundle bundle = new Bundle();
        bundle.putString("Back", getActivity().getIntent().getAction());
        if (getWorkingTimeState() == WORKTIME_START) {
            bundle.putInt("Mode", WORKTIME_START);
        } else {
            bundle.putInt("Mode", WORKTIME_END);
        }
        bundle.putInt("ThemeId", R.style.Theme_Red);
        intent.putExtras(bundle);
        // Errors such as ActivityNotFoundException, raised when no activity handles the action, go
        // to the app's exception handler and do not crash the screen.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            com.brabetix.android.common.Application.getExceptionHandler().handle(ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        DogadjajListView dogadjaj = (DogadjajListView) parent.getItemAtPosition(position);
        // DataLink carries the event id and tip, the current intent as a URI to return to, and the
        // red theme.
        DataLink dataLink = new DataLink(dogadjaj.id, dogadjaj.tip, getActivity().getIntent()
                .toUri(0), R.style.Theme_Red);

        DogadjajOpenerHelper.openDogadjaj(dataLink, getActivity());
    }

    /**
     * Rewrites the items in place, then sorts them in reverse natural order, fills visit totals
     * per location run, and finally empties the list if it holds only incoming messages.
     */
    private void prepareData(ArrayList<DogadjajListView> d) {
        boolean onlyIncomingMsg = true;
        SimpleDateFormat sdf = BrabetixApplication.getDateFormats().getSdf1();
        SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf2();
        SimpleDateFormat sdfB = BrabetixApplication.getDateFormats().getSdfDTF();

        for (DogadjajListView dg : d) {
            // date is today's midnight; it decides whether earlier-day formats or today's formats
            // are used below.
            Calendar c = Calendar.getInstance();
            // Must parse before the next statement, which replaces vrijeme with display text that
            // can no longer be parsed.
            dg.datumVrijeme = DateTimeUtil.fromISODateTime(dg.vrijeme, sdfB);
            Date date = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                    .get(Calendar.DAY_OF_MONTH)).getTime();

            dg.vrijeme = StringHelper.formatDateTimeShort(DateTimeUtil.fromISODateTime(dg.vrijeme,
                    sdfB), getActivity());

            if (dg.tip == DogadjajTypeEnum.dokument) {
                // An unknown transaction code is logged through Mint, but the label lookup still
                // runs with the lookup result.
                if (VrstaTransakcijeEnum.fromCode(dg.naziv) == null)
                    Mint.logExceptionMessage("Document without transaction", "Transaction:"
                            + dg.naziv, new Exception("Unknown transaction: " + dg.naziv));
                dg.naziv = ConfigHelper.getVrstaTransakcijeNaziv(getActivity(),
                        VrstaTransakcijeEnum.fromCode(dg.naziv));
            } else if (dg.tip == DogadjajTypeEnum.foto) {
                dg.naziv = getString(R.string.act_photo);
            } else if (dg.tip == DogadjajTypeEnum.poruka || dg.tip == DogadjajTypeEnum.porukaOdgovor) {
                // A message from before today shows the locale date format; one from today uses
                // sdf1.
                if (DateTimeUtil.fromISODateTime(dg.sifra, sdfB).before(date)) {
                    dg.sifra = DateFormat.getDateFormat(getActivity().getApplicationContext())
                            .format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
                } else {
                    dg.sifra = sdf1.format(DateTimeUtil.fromISODateTime(dg.sifra, sdfB));
                }
                // A porukaType of 0 marks an incoming message; the check at the end of the loop
                // uses the same test.
                if (dg.porukaType == 0) {
                    dg.naziv = getString(R.string.messages_message_incoming);
                } else {
                    dg.naziv = getString(R.string.messages_message_outgoing);
                }
            } else if (dg.tip == DogadjajTypeEnum.porukaKlijent) {
                dg.naziv = getString(R.string.act_note);
            } else if (dg.tip == DogadjajTypeEnum.radnoVrijemePocetak) {
                dg.naziv = getString(R.string.work_start);
            } else if (dg.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
                dg.naziv = getString(R.string.work_end);
            } else if (dg.tip == DogadjajTypeEnum.posjeta) {
                dg.naziv = getString(R.string.visit_visit);
            } else if (dg.tip == DogadjajTypeEnum.posjetaPocetak) {
                dg.naziv = getString(R.string.today_visit_start);
                // id is replaced by lokacijaId for visit start and end, so opening the item
                // targets the location.
                dg.id = dg.lokacijaId;
            } else if (dg.tip == DogadjajTypeEnum.posjetaKraj) {
                dg.naziv = getString(R.string.today_visit_end);
                dg.id = dg.lokacijaId;
            } else if (dg.tip == DogadjajTypeEnum.noviKupac) {
                dg.naziv = getString(R.string.system_communication_client_new);
            } else if (dg.tip == DogadjajTypeEnum.updateKupac) {
                dg.naziv = getString(R.string.system_communication_client_edit);
            } else if (dg.tip == DogadjajTypeEnum.anketa || dg.tip == DogadjajTypeEnum.priceScan) {
                // surveys and price scans keep their own name
            } else if (dg.tip == DogadjajTypeEnum.internaNarudzba) {
                dg.naziv = getString(R.string.system_communication_internal_order);
                dg.tekst = "";
            } else {
                dg.naziv = getString(R.string.client_event);
            }

            // Work start and end rows show their time in tekst, using sdf for earlier days and
            // sdf1 for today.
            if (dg.tip == DogadjajTypeEnum.radnoVrijemePocetak
                    || dg.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
                if (dg.datumVrijeme.before(date)) {
                    dg.tekst = sdf.format(dg.datumVrijeme);
                } else {
                    dg.tekst = sdf1.format(dg.datumVrijeme);
                }
            }

            // Any item that is not an incoming poruka clears the flag. An empty list keeps it
            // true, but clearing an empty list changes nothing.
            if (!(dg.tip == DogadjajTypeEnum.poruka && dg.porukaType == 0)) {
                onlyIncomingMsg = false;
            }
        }

        // The grouping below takes the first item of a run as the end of the period and the last
        // item as its start, so it depends on this order.
        Collections.sort(d, Collections.reverseOrder());

        for (int i = 0; i < d.size(); i++) {
            // A run begins at index 0 with a location name, or wherever the name differs from the
            // previous one. For names [A, A, B, null, B], runs start at 0 (ending at 1), at 2
            // (ending at 2) and at 4, and index 3 is skipped.
            if ((i == 0 && !StringUtil.isNullOrEmpty(d.get(i).lokacijaNaziv))
                    || (!StringUtil.isNullOrEmpty(d.get(i).lokacijaNaziv) && i > 0 && !d.get(i).lokacijaNaziv
                            .equals(d.get(i - 1).lokacijaNaziv))) {
                int lastInLine = i;

                // Extends the run while names match; if it reaches the end of the list, lastInLine
                // is the last index.
                for (int j = i + 1; j < d.size(); j++) {
                    if (d.get(i).lokacijaNaziv.equals(d.get(j).lokacijaNaziv)) {
                        lastInLine = j;
                    } else {
                        lastInLine = j - 1;
                        break;
                    }
                }

                Date periodStart = d.get(lastInLine).datumVrijeme;
                Date periodEnd = d.get(i).datumVrijeme;
                // Completed visits to this location within the run's time span are summed; for
                // example, visits of 10:00–10:30 and 11:00–11:15 give 2,700,000 ms.
                ArrayList<Obilazak> obilasci = Obilazak.getObilazakByLokacijaTime(
                        Application.getDbHandler(), d.get(i).lokacijaId, periodStart, periodEnd);

                long visitTime = 0L;

                for (Obilazak item : obilasci) {
                    visitTime += item.datumVrijemeKraj.getTime() - item.datumVrijemePoc.getTime();
                }

                Obilazak visitStarted = Obilazak.getActiveByLokacijaId(
                        Application.getDbHandler(), d.get(i).lokacijaId);

                // An open visit that began no later than the run's newest item stores its start
                // time in epoch milliseconds, so the adapter can show time that is still running.
                if (visitStarted != null && visitStarted.datumVrijemePoc.compareTo(periodEnd) <= 0) {
                    d.get(i).activeVisitMilisec = visitStarted.datumVrijemePoc.getTime();
                }

                // Totals go only on the run's first item. Jumping i to lastInLine lets the loop
                // increment continue after the run.
                d.get(i).visitMilisec = visitTime;
                i = lastInLine;
            }

        }

        if (onlyIncomingMsg) {
            d.clear();
        }
    }

    public void refreshStream() {
        // Does nothing before the views and list exist, or while paused.
        if (data == null || adapter == null || !fragmentResumed)
            return;

        if (listView != null)
            listView.onRefreshComplete();

        // A restarted loader starts with a null preparedData, so its result always goes through
        // prepareData.
        getLoaderManager().restartLoader(0, null, this);

        PullToRefreshHelper.updateRefresh(getActivity(), listView);

        // Scrolls back to the top only when the list is actually on screen.
        if (getView().findViewById(R.id.listViewDiary).isShown()) {
            PullToRefreshListView.class.cast(getView().findViewById(R.id.listViewDiary))
                    .getRefreshableView().setSelectionFromTop(0, 0);
        }
    }

    /**
     * Reads today's work diary record. No record or no start time gives START, a start without an
     * end gives END, and both give FULL.
     */
    private int getWorkingTimeState() {
        DnevnikRada dnevnik = com.brabetix.android.common.Application.getDbHandler()
                .getDnevnikRada(DateTimeUtil.getDate(null));
        if (dnevnik != null && dnevnik.vrijemePocetka != null) {
            if (dnevnik.vrijemeKraja == null) {
                return WORKTIME_END;
            } else {
                return WORKTIME_FULL;
            }
        } else {
            return WORKTIME_START;
        }
    }

    @Override
    public Loader<ArrayList<DogadjajListView>> onCreateLoader(int id, Bundle args) {
        return new DogadjajLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<DogadjajListView>> loader,
            ArrayList<DogadjajListView> data) {
        setProgress(false);
        DogadjajLoader dogadjajLoader = (DogadjajLoader) loader;
        // The same list can be delivered again, for example after initLoader reuses the loader.
        // Running prepareData on it twice would try to parse vrijeme again after it had become
        // display text, and would regroup the list.
        if (dogadjajLoader.preparedData != data) {
            prepareData(data);
            dogadjajLoader.preparedData = data;
        }
        this.data.clear();
        this.data.addAll(data);
        adapter.notifyDataSetChanged();
        // Rebuilds the menu so the work-time icon matches the diary after each load.
        getActivity().invalidateOptionsMenu();
        setUpQuote();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<DogadjajListView>> loader) {
    }

    /**
     * Shows either the progress view or emptyTextClient, never both.
     */
    private void setProgress(boolean progress) {
        ViewHelper.setVisibility(getView(), R.id.emptyTextClient, progress ? View.GONE
                : View.VISIBLE);
        ViewHelper.setVisibility(getView(), R.id.progress, progress ? View.VISIBLE : View.GONE);
    }

    private static class DogadjajLoader extends AsyncTaskLoader<ArrayList<DogadjajListView>> {
        /**
         * Stops onStartLoading from forcing a second load while loadInBackground is still running.
         */
        private boolean working = false;
        // The last delivered list that prepareData has already processed.
        ArrayList<DogadjajListView> preparedData;

        public DogadjajLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<DogadjajListView> loadInBackground() {
            working = true;
            Calendar c = Calendar.getInstance();
            Date date = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                    .get(Calendar.DAY_OF_MONTH)).getTime();
            ArrayList<DogadjajListView> result = Application.getDbHandler().getDogadjajByDate(date);
            working = false;
            return result;
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh query on every start instead of delivering a cached result, unless a
            // load is already running.
            super.onStartLoading();
            if (!working)
                forceLoad();
        }
    }
}
