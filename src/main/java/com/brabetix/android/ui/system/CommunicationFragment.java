/*
 * Loads today's event rows from the local database, rewrites their display fields, adds
 * per-location visit durations and shows them in a pull-to-refresh list. onActivityCreated builds
 * the list and adapter. onResume registers a local broadcast receiver and, on every resume after
 * the first, reloads unless the activity intent carries Reset=true. onPause unregisters the
 * receiver. Reloads clear and refill the same data list that was handed to the adapter, then
 * notify the adapter. A pull only starts a sync; the list itself is reloaded when the UPDATE
 * broadcast arrives.
 */
package com.brabetix.android.ui.system;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.adapter.DogadjajAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.Config;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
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
import com.brabetix.android.ui.util.PullToRefreshHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Lists the events returned by getDogadjajByDate for today, with status filter 1, in a
 * pull-to-refresh list. It reloads when a local "com.brabetix.android.UPDATE" broadcast arrives
 * while the fragment is resumed.
 */
public class CommunicationFragment extends Fragment implements AdapterView.OnItemClickListener {

    private PullToRefreshListView listView;
    private DogadjajAdapter adapter;
    private ArrayList<DogadjajListView> data;
    private View rootView;
    /**
     * Stays false until the first onResume finishes, so that resume skips a reload right after
     * onActivityCreated has already loaded the rows.
     */
    private boolean created = false;
    /**
     * Checked by refreshStream so that a reload requested while paused leaves the list untouched.
     */
    private boolean fragmentResumed = false;
    /**
     * A new receiver is created and registered on each onResume and unregistered in onPause, so
     * these two fields must stay paired across those calls.
     */
    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.communication_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset on each new activity so that the next onResume counts as the first one.
        created = false;

        final Calendar calendar = Calendar.getInstance();
        // Midnight of the current day: at 15:40 the query date is 00:00 of that same day.
        final Date date = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).getTime();

        final SpDbHelper dbHandler = Application.getDbHandler();
        final int[] status = new int[]{ 1 };
        data = dbHandler.getDogadjajByDate(date, status);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);

        // Must run before the adapter is built, because it rewrites the rows in place and may
        // empty the list.
        prepareData(data);

        adapter = new DogadjajAdapter(getActivity(), R.layout.dogadjaj_content, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The listener does not reload anything itself; refreshStream later ends the spinner
        // through onRefreshComplete.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startSync();
            }
        });

        final View emptyView = rootView.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        // Scrolls the list back to its first row.
        listView.getRefreshableView().setSelectionFromTop(0, 0);
        PullToRefreshHelper.updateRefresh(this.getActivity(), listView);
    }

    private void startSync() {
        final ServiceStarter starter = new ServiceStarter(getActivity());
        starter.startStandardSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        fragmentResumed = true;

        if (this.created) {
            // Missing extras, a missing "Reset" key or a false value all lead to a reload; only
            // Reset=true suppresses it.
            if (this.getActivity().getIntent().getExtras() == null ||
                    !this.getActivity().getIntent().getExtras().containsKey("Reset") ||
                    !this.getActivity().getIntent().getExtras().getBoolean("Reset")) {
                this.refreshStream();
            }
        }

        this.created = true;

        // Registered on every resume; because onPause unregisters it, at most one receiver is
        // active while the fragment is resumed.
        setUpBrodcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentResumed = false;
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final DogadjajListView dogadjajItem = (DogadjajListView) parent.getItemAtPosition(position);
        // The DataLink carries the row's id and tip, the current activity intent as a URI string,
        // and the theme that the opened screen uses.
        final DataLink dataLink = new DataLink(dogadjajItem.id, dogadjajItem.tip, this.getActivity().getIntent().toUri(0), R.style.Theme_Red);

        DogadjajOpenerHelper.openDogadjaj(dataLink, this.getActivity());
    }

    /**
     * Rewrites each row's display fields and sorts the rows. It then gives the first row of each
     * run of same-named locations its visit totals. At the end it empties the list when every row
     * is an incoming message. An empty input leaves the flag true, and the final clear does
     * nothing.
     */
    private void prepareData(ArrayList<DogadjajListView> items) {
        // Stays true only if every row has tip poruka and porukaType 0.
        boolean sveporukeUlazne = true;
        final SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf1();
        final SimpleDateFormat sdf2 = BrabetixApplication.getDateFormats().getSdf2();
        final SimpleDateFormat sdfB = BrabetixApplication.getDateFormats().getSdfDTF();

        for (DogadjajListView newsItem : items) {

            final Calendar calendar = Calendar.getInstance();

            // The raw vrijeme must be parsed here, before the next step overwrites it with a
            // formatted display string.
            newsItem.datumVrijeme = DateTimeUtil.fromISODateTime(newsItem.vrijeme, sdfB);
            // Today's midnight, rebuilt for each row; it splits earlier days from today in the
            // checks below.
            Date date = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).getTime();
            newsItem.vrijeme = StringHelper.formatDateTimeShort(DateTimeUtil.fromISODateTime(newsItem.vrijeme, sdfB), this.getActivity());

            if (newsItem.tip == DogadjajTypeEnum.dokument) {
                newsItem.naziv = ConfigHelper.getVrstaTransakcijeNaziv(this.getActivity(), VrstaTransakcijeEnum.fromCode(newsItem.naziv));

            } else if (newsItem.tip == DogadjajTypeEnum.foto) {
                newsItem.naziv = this.getString(R.string.act_photo);

            } else if (newsItem.tip == DogadjajTypeEnum.poruka ||
                    newsItem.tip == DogadjajTypeEnum.porukaOdgovor) {

                // sifra holds an ISO timestamp here. Before today it becomes a locale date,
                // otherwise sdf2 formats it, so only the older entries show a date.
                if (DateTimeUtil.fromISODateTime(newsItem.sifra, sdfB).before(date)) {
                    newsItem.sifra = DateFormat.getDateFormat(this.getActivity().getApplicationContext()).format(DateTimeUtil.fromISODateTime(newsItem.sifra, sdfB));
                } else {
                    newsItem.sifra = sdf2.format(DateTimeUtil.fromISODateTime(newsItem.sifra, sdfB));
                }

                if (newsItem.porukaType == 0) {
                    //0 INCOMING
                    newsItem.naziv = this.getString(R.string.messages_message_incoming);
                } else {
                    //1 OUTGOING
                    newsItem.naziv = this.getString(R.string.messages_message_outgoing);
                }

            } else if (newsItem.tip == DogadjajTypeEnum.porukaKlijent) {
                newsItem.naziv = this.getString(R.string.act_note);

            } else if (newsItem.tip == DogadjajTypeEnum.radnoVrijemePocetak) {
                newsItem.naziv = this.getString(R.string.work_start);

            } else if (newsItem.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
                newsItem.naziv = this.getString(R.string.work_end);

            } else if (newsItem.tip == DogadjajTypeEnum.posjeta) {
                newsItem.naziv = this.getString(R.string.visit_visit);

            } else if (newsItem.tip == DogadjajTypeEnum.posjetaPocetak) {
                newsItem.naziv = this.getString(R.string.visit_visit_start);

            } else if (newsItem.tip == DogadjajTypeEnum.posjetaKraj) {
                newsItem.naziv = this.getString(R.string.visit_visit_end);
            } else if (newsItem.tip == DogadjajTypeEnum.noviKupac) {
                newsItem.naziv = this.getString(R.string.system_communication_client_new);
            } else if (newsItem.tip == DogadjajTypeEnum.updateKupac) {
                newsItem.naziv = this.getString(R.string.system_communication_client_edit);
            } else if (newsItem.tip == DogadjajTypeEnum.internaNarudzba) {
                newsItem.naziv = this.getString(R.string.system_communication_internal_order);
                // Internal-order rows show no text.
                newsItem.tekst = "";
            } else {
                newsItem.naziv = this.getString(R.string.client_event);
            }

            // For work start and end rows the text is the event time: sdf1 formats it if it falls
            // before today, sdf2 if it falls on today or later.
            if (newsItem.tip == DogadjajTypeEnum.radnoVrijemePocetak || newsItem.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
                if (newsItem.datumVrijeme.before(date)) {
                    newsItem.tekst = sdf1.format(newsItem.datumVrijeme);
                } else {
                    newsItem.tekst = sdf2.format(newsItem.datumVrijeme);
                }
            }

            if (newsItem.tip != DogadjajTypeEnum.poruka || newsItem.porukaType != 0) {
                sveporukeUlazne = false;
            }
        }

        // The run loop below treats each run's last row as periodStart and its first row as
        // periodEnd, so it depends on this reversed order.
        Collections.sort(items, Collections.reverseOrder());

        /* racunanje vremena na lokaciji */
        for (int i = 0; i < items.size(); i++) {

            // A run starts at a row with a non-empty location name that is either the first row or
            // differs in name from the row before it.
            if ((i == 0 && !StringUtil.isNullOrEmpty(items.get(i).lokacijaNaziv)) ||
                    (!StringUtil.isNullOrEmpty(items.get(i).lokacijaNaziv) && i > 0 && !items.get(i).lokacijaNaziv.equals(items.get(i - 1).lokacijaNaziv))) {
                Obilazak obilazak = null;
                Date periodStart = null;
                Date periodEnd = null;
                // Defaults to the last row for a run that reaches the end of the list.
                int upIndex = items.size() - 1;

                // Finds the end of the run: for names A, A, B with i=0, j=2 differs first, so
                // upIndex=1.
                for (int j = i + 1; j < items.size(); j++) {
                    if (!items.get(i).lokacijaNaziv.equals(items.get(j).lokacijaNaziv)) {
                        upIndex = j - 1;
                        break;
                    }
                }

                periodStart = items.get(upIndex).datumVrijeme;
                periodEnd = items.get(i).datumVrijeme;

                // Queries visits by the lokacijaId of the run's first row, within the time span
                // the run covers.
                ArrayList<Obilazak> obilasci = Obilazak.getObilazakByLokacijaTime(Application.getDbHandler(), items.get(i).lokacijaId, periodStart, periodEnd);

                long duration = 0;
                for (Obilazak item : obilasci) {
                    // Sums each visit's length in milliseconds: visits of 10 and 20 minutes give
                    // 1,800,000.
                    duration += (item.datumVrijemeKraj.getTime() - item.datumVrijemePoc.getTime());
                }

                obilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), items.get(i).lokacijaId);
                // An active visit counts only if it began no later than the run's newest row; its
                // start time is stored in epoch milliseconds.
                if (obilazak != null && obilazak.datumVrijemePoc.compareTo(periodEnd) <= 0) {
                    items.get(i).activeVisitMilisec = obilazak.datumVrijemePoc.getTime();
                }

                // Only the first row of a run receives the totals.
                items.get(i).visitMilisec = duration;

                // Skips the rest of the run; the loop's increment then moves to the row after
                // upIndex, e.g. from 1 to 2.
                i = upIndex;
            }
        }

        if (sveporukeUlazne) {
            items.clear();
        }
    }

    /**
     * Re-runs the same query and preparation as onActivityCreated. It does nothing before the list
     * and adapter exist, or while the fragment is paused.
     */
    private void refreshStream() {
        if (data == null || adapter == null) {
            return;
        }

        if (!fragmentResumed) {
            return;
        }

        if (listView != null) {
            // Ends a pull-to-refresh spinner that a sync may have started.
            listView.onRefreshComplete();
        }

        final Calendar calendar = Calendar.getInstance();
        final Date date = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).getTime();
        final SpDbHelper dbHandler = Application.getDbHandler();

        // Refills the list object in place rather than replacing it, then notifies the adapter.
        data.clear();

        final int[] status = new int[]{ 1 };
        data.addAll(dbHandler.getDogadjajByDate(date, status));
        prepareData(data);
        adapter.notifyDataSetChanged();
        PullToRefreshHelper.updateRefresh(this.getActivity(), listView);
        // Scrolls back to the top only while the list is on screen.
        if (this.rootView.findViewById(R.id.list).isShown()) {
            PullToRefreshListView.class.cast(this.rootView.findViewById(R.id.list)).getRefreshableView().setSelectionFromTop(0, 0);
        }
    }



    /**
     * Listens only for the UPDATE action through the process-local LocalBroadcastManager.
     */
    private void setUpBrodcastReceivers() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brabetix.android.UPDATE");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals("com.brabetix.android.UPDATE")) {

                    Bundle bundle = intent.getExtras();

                    // Before reloading, stores the broadcast's "Result" int as sync_status in the
                    // shared preferences file named by Config. A missing key stores 0, the default
                    // of Bundle.getInt.
                    SharedPreferences settings = getActivity().getSharedPreferences(new Config().getPrefs(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("sync_status", bundle.getInt("Result"));
                    editor.apply();

                    refreshStream();
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }
}
