/*
 * Shows the user's messages from the local database in a pull-to-refresh list, marks them read
 * when the screen is left, and opens the new-message or reply screens. onActivityCreated reads the
 * location id from the arguments or the saved state, builds an empty adapter and sets up the list
 * and the floating button. onResume empties the adapter, restarts loader 0 and registers a local
 * receiver whose UPDATE action runs refresh(), which does the same reload. onLoadFinished appends
 * the loaded rows and restores the remembered scroll position. onPause unregisters the receiver,
 * saves the position and writes a read event for each unread row in one transaction.
 */
package com.brabetix.android.ui.message;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.helpers.DogadjajOpenerHelper;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.util.PullToRefreshHelper;

import java.util.ArrayList;

/**
 * The fragment is its own listener for adapter row actions, loader callbacks, list scrolling and
 * the button click, so each of these callbacks reads and writes the fields below.
 */
public class MessageStreamFragment extends Fragment implements
        MessageStreamAdapter.OnMessageClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Poruka>>, AbsListView.OnScrollListener,
        View.OnClickListener {

    /*
     * Fragments, Adapters and Loaders
     */
    private MessageStreamAdapter adapter = null;
    private PullToRefreshListView listView;
    private FloatingActionButton fab;

    /*
     * UI Helpers
     */
    private String lokacijaId = null;
    /**
     * First visible row index and that row's pixel top offset. They are filled from saved state or
     * in onPause, and applied in onLoadFinished through setSelectionFromTop.
     */
    int visibleItem = 0;
    int visibleTop = 0;

    /*
     * Broadcast helpers
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * A new receiver is created and registered in every onResume and unregistered in onPause, so
     * registrations never pile up across resumes.
     */
    private BroadcastReceiver mReceiver;

    /*
     * Scroll helpers
     */
    private int mPreviousVisibleItem;
    /**
     * True while the last row is on screen, as computed in onScroll; it is cleared when scrolling
     * goes idle.
     */
    private boolean scrollEndreached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_stream, container, false);
        // Tapping the empty view starts a new message in the same way as the floating button.
        ViewHelper.setClick(v, R.id.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewMessage();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Setup retained data
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                lokacijaId = b.getString("LokacijaId");
            }
        } else {
            // After recreation, the location id and the list position come from the keys written
            // in onSaveInstanceState.
            lokacijaId = savedInstanceState.getString("LokacijaId");
            // List position
            visibleItem = savedInstanceState.getInt("visibleItem");
            visibleTop = savedInstanceState.getInt("visibleTop");
        }

        // If user does not have putnik finish Notes
        if (getPutnik() == null) {
            getActivity().finish();
        }

        // Setup listview
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        // The list shows this view instead of rows while the adapter holds nothing.
        listView.setEmptyView(getView().findViewById(R.id.empty));
        fab = (FloatingActionButton) getView().findViewById(R.id.fabNewMsg);
        fab.setOnClickListener(this);

        if(getActivity() != null){
            fab.setShowAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom));
            fab.setHideAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom));
        }

        // The button stays hidden until onLoadFinished receives at least one message with no
        // location id; the show and hide animations set above play from then on.
        fab.setVisibility(View.INVISIBLE);
        // The adapter starts empty and gets its rows only through addData in onLoadFinished.
        adapter = new MessageStreamAdapter(getActivity(), R.layout.message_stream_content,
                new ArrayList<Poruka>(), this, getPutnik());
        listView.setAdapter(adapter);

        // setup total refresh
        if (!StringUtil.isNullOrEmpty(lokacijaId)) {
            getActivity().getActionBar().setTitle(R.string.act_notes);
            // With a location id the screen is titled as notes, pulling is disabled and no scroll
            // listener is set, so the button never reacts to scrolling here.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull only starts a sync; the pull animation ends in refresh(), which runs
                    // when an UPDATE broadcast arrives.
                    startSync();
                }
            });

            listView.getRefreshableView().setOnScrollListener(this);
        }

        // Cancel any possible notification
        NotificationManager notificationManager =
                (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // The message notification is cleared because its messages are now on screen.
        notificationManager.cancel(NotificationHelper.NOTIFICATION_MESSAGE);

        // Setup refresh 
        PullToRefreshHelper.updateRefresh(getActivity(), listView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("LokacijaId", lokacijaId);

        // List position
        outState.putInt("visibleItem", listView.getRefreshableView().getFirstVisiblePosition());
        View v = listView.getRefreshableView().getChildAt(0);
        // There is no child when the list has no rows, and the offset is then saved as 0.
        outState.putInt("visibleTop", (v == null) ? 0 : v.getTop());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start loader
        adapter.setData(null);
        // The adapter was emptied first, so onCreateLoader passes a size of 0 to the new loader.
        getLoaderManager().restartLoader(0, null, this);

        // Mark as shown
        NotificationHelper.writeMessagePreferences(getActivity(), false);

        // Setup intent receivers
        setUpBrodcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop sync status receiver
        mLocalBroadcastManager.unregisterReceiver(mReceiver);

        // Save list position
        visibleItem = listView.getRefreshableView()
                .getFirstVisiblePosition();
        View v = listView.getRefreshableView().getChildAt(0);
        // The position is kept in fields so the reload started by the next onResume can restore it
        // without saved state.
        visibleTop = (v == null) ? 0 : v.getTop();

        // Mark adapter items as seen
        boolean hasUnread = false;
        SpDbHelper dbHandler = Application.getDbHandler();
        SQLiteDatabase db = dbHandler.getDatabase();
        // All read updates are written in one transaction and committed after the loop.
        db.beginTransaction();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A procitana value of 0 marks an unread message. Setting it to 1 on the in-memory
            // item as well stops a later pause from writing a second event for it.
            if (adapter.getItem(i).procitana == 0) {
                adapter.getItem(i).procitana = 1;

                // Each newly read message gets a porukaProcitana event with a fresh id, the
                // current date and time, the location and the putnik, and updatePorukaProcitano
                // saves it with flag 1.
                Dogadjaj d = new Dogadjaj();
                d.id = GuidUtil.newId();
                d.porukaId = adapter.getItem(i).id;
                d.datum = DateTimeUtil.getDate(null);
                d.datumVrijeme = DateTimeUtil.getDateTime();
                d.status = 1;
                d.tip = DogadjajTypeEnum.porukaProcitana;
                d.gps = BrabetixApplication.getLocation();
                d.putnikId = BrabetixApplication.getPutnikId(Application.getDbHandler());
                d.putnikNaziv = BrabetixApplication.getPutnikNaziv(Application.getDbHandler());

                dbHandler.updatePorukaProcitano(db, d, 1);
                hasUnread = true;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        if (hasUnread) {
            // A write sync starts only when at least one row changed. For example, five rows with
            // one unread give one event and a sync, while five read rows start nothing.
            ServiceStarter s = new ServiceStarter(getActivity());
            s.startWriteSync();
        }
    }

    private void openNewMessage() {
        // Start new message activity
        Intent intent = new Intent("com.brabetix.android.MESSAGE_NEW");
        Bundle b = new Bundle();
        if (getArguments() != null) {
            // The fragment's arguments, such as LokacijaId, are copied so the new-message screen
            // receives the same context.
            b.putAll((Bundle)getArguments().clone());
        }

        // Continue the first started message, if any
        ArrayList<BasicListView> messages = Application.getDbHandler().getPorukaZapocete(null);
        if (messages != null && messages.size() > 0) {
            // Only the first started message is passed on; when there is none, no PorukaId key is
            // set.
            b.putString("PorukaId", messages.get(0).id);
        }

        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onMessageLink(DataLink l) {
        // The current activity intent, as a URI, becomes the link's back link. It is opened in the
        // blue theme with newTask set to true.
        l.backLink = getActivity().getIntent().toUri(0);
        Bundle b = new Bundle();
        b.putBoolean("newTask", true);
        l.themeId = R.style.Theme_Blue;
        DogadjajOpenerHelper.openDogadjaj(l, getActivity(), b);
    }

    @Override
    public void onMessageReply(String id, String conversationId) {
        // Start reply message activity
        Intent intent = new Intent("com.brabetix.android.MESSAGE_NEW");
        Bundle b = new Bundle();
        // The reply is tied to this message by its id and the poruka type, and it keeps the
        // conversation id.
        b.putString("VezanoDogadjajId", id);
        b.putString("ConversationId", conversationId);
        b.putString("VezaniDogadjajTip", DogadjajTypeEnum.poruka.toString());
        b.putString("Title", getString(R.string.act_messages_reply));
        intent.putExtras(b);
        startActivity(intent);
    }

    private String getPutnik() {
        String putnik = null;
        // The putnik comes from the stored "activation" entry and is null when that entry is
        // missing.
        JsonActivateObject act = (JsonActivateObject) Application.getDbHandler().getAppDictionary(
                "activation");
        if (act != null) {
            putnik = act.putnik;
        }

        return putnik;
    }

    @Override
    public Loader<ArrayList<Poruka>> onCreateLoader(int id, Bundle bundle) {
        // On load make progress bar visible and empty view invisible
        ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
        ViewHelper.setVisibility(getView(), R.id.emptyText, View.GONE);
        ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.GONE);

        PorukaLoader loader = null;
        // Only id 0 is used, by onResume and refresh(); any other id returns a null loader.
        switch (id) {
            case 0: {
                loader = new PorukaLoader(getActivity(), adapter.getCount(), lokacijaId);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Poruka>> loader, ArrayList<Poruka> data) {
        ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);

        // Remove trailing row with a negative date
        if (adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1).datum < 0) {
            adapter.remove(adapter.getItem(adapter.getCount() - 1));
        }

        // Swap
        adapter.addData(data);

        // Restore position
        if (adapter.getCount() > visibleItem) {
            // The position is restored only when that many rows exist. For example, a saved index
            // 12 with 10 rows leaves the list where it is.
            listView.getRefreshableView().setSelectionFromTop(visibleItem, visibleTop);
        }

        // Animate add intent
        if (data.size() > 0 && lokacijaId == null) {
            // The button appears only when messages were loaded and there is no location id. With
            // no messages the empty text and image are shown instead; with a location id neither
            // happens.
            fab.setVisibility(View.VISIBLE);
            fab.show(true);
        } else if (data.size() < 1 && lokacijaId == null) { // Else show empty view
            ViewHelper.setVisibility(getView(), R.id.emptyText, View.VISIBLE);
            ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.VISIBLE);
        }

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Poruka>> arg0) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Hack to be sure end is reached
        scrollEndreached = (firstVisibleItem + visibleItemCount >= totalItemCount) ? true : false;

        // Show/hide intent button according to last scrolled position
        if (firstVisibleItem > mPreviousVisibleItem) {
            // Scrolling down (a larger first index) hides the button and scrolling up shows it; an
            // unchanged index leaves it as it is.
            fab.hide(true);
        } else if (firstVisibleItem < mPreviousVisibleItem) {
            fab.show(true);
        }
        mPreviousVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Reset the end flag once scrolling stops
            if (scrollEndreached) {
                scrollEndreached = false;
            }
        }
    }

    /*
     * Sync trigger
     */
    private void startSync() {
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startStandardSync();
    }

    /*
     * Sync status
     */
    public void refresh() {
        // The refresh indicator is updated and the pull animation ended only while the view
        // exists.
        if (listView != null && getView() != null) {
            PullToRefreshHelper.updateRefresh(getActivity(), listView);
            listView.onRefreshComplete();
        }

        // Reload items
        adapter.setData(null);
        getLoaderManager().restartLoader(0, null, this);

        // Mark as shown
        NotificationHelper.writeMessagePreferences(getActivity(), false);
    }

    private void setUpBrodcastReceivers() {
        // The receiver goes through the app-local broadcast manager and listens only for the
        // UPDATE action.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brabetix.android.UPDATE");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Register UI update on period end
                if (intent.getAction().equals("com.brabetix.android.UPDATE")) {
                    refresh();
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        // Only the floating button's id is handled.
        switch (view.getId()) {
            case R.id.fabNewMsg:
                openNewMessage();
                break;
            default:
                break;
        }
    }
}
