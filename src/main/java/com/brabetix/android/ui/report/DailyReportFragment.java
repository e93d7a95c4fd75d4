/*
 * Shows a scrollable, pull-to-refresh list of DnevnoIzvjesce records in one of two modes, chosen
 * by whether a non-empty "LokacijaId" argument is present: by day, using ReportLoader, or per
 * client for one location, using HistoryReportLoader. Each loader result is appended to the
 * adapter. When the list comes to rest at its end, a placeholder row is added and the same loader
 * is restarted to fetch more. onResume restarts the loader and registers a local broadcast
 * receiver, which onPause unregisters. Pull-to-refresh starts a sync service, and an UPDATE
 * broadcast ends the refresh indicator. The scroll position is captured in onPause,
 * onSaveInstanceState and when paging, and reapplied after each load.
 */
package com.brabetix.android.ui.report;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IHelpListener;
import com.brabetix.android.ui.report.loader.HistoryReportLoader;
import com.brabetix.android.ui.report.loader.ReportLoader;
import com.brabetix.android.ui.util.PullToRefreshHelper;

import java.util.ArrayList;

public class DailyReportFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<ArrayList<DnevnoIzvjesce>>, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/**
	 * Loader ids; which one is used depends only on whether lokacijaId is empty.
	 */
	private static final int REPORT_DAY = 0;
	private static final int REPORT_LOCATION = 1;
	private DailyReportAdapter adapter;
	private PullToRefreshListView listView;

	/**
	 * Null or empty selects the by-day mode everywhere: layout, adapter, loader and click target.
	 */
	private String lokacijaId = null;
	private boolean openDetailSolo = false;
	/**
	 * Set by onScroll and consumed by onScrollStateChanged to trigger paging.
	 */
	private boolean scrollEndreached = false;
	/**
	 * Passed negated to HistoryReportLoader; becomes true after any load and is reset to false
	 * before a scroll-triggered location load.
	 */
	private boolean dataDownloaded = false;
	/**
	 * First visible position and the pixel top of its row, reapplied in onLoadFinished.
	 */
	private int visibleItem = 0;
	private int visibleTop = 0;
	/**
	 * Set true when the network is up and a load returned nothing; passed negated to both loaders.
	 */
	private boolean noNewData = false;
	/**
	 * True from onCreateLoader until onLoadFinished, so scrolling cannot start a second load while
	 * one is running.
	 */
	private boolean loading = false;
	/** Management of the callbacks */
	private IHelpListener mListener = null;
	/**
	 * Assigned in setUpBroadcastReceivers during onResume, which runs before the onPause that
	 * unregisters through it.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// The second layout is used only when the key exists and its value is non-empty; a missing
		// key or an empty value falls back to the by-day layout.
		if (getArguments() != null && getArguments().containsKey("LokacijaId")) {
			if (!StringUtil.isNullOrEmpty(getArguments().getString("LokacijaId"))) {
				v = inflater.inflate(R.layout.daily_report_fragment2, container,
						false);
			} else {
				v = inflater.inflate(R.layout.daily_report_fragment, container,
						false);
			}
		} else {
			// koristim situaciju kada idete na izvjesca po danima
			v = inflater.inflate(R.layout.daily_report_fragment, container,
					false);
		}
		// The empty view forwards clicks to the host's help listener, if the host implements
		// IHelpListener.
		ViewHelper.setClick(v, R.id.emptyNoItems, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.helpClicked();
			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// register listener
		try {
			// A host that does not implement IHelpListener leaves mListener null, so help clicks
			// do nothing.
			mListener = (IHelpListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonFunctions.addSplunkExtras();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first creation the mode comes from the arguments; after recreation it comes from the
		// saved state, along with the scroll position and dataDownloaded.
		if (savedInstanceState == null) {
			Bundle b = getArguments();
			// parametar lokacijaId je popunjen ako se koristi drugi XML
			if (b != null) {
				lokacijaId = getArguments().getString("LokacijaId");
				openDetailSolo = getArguments().getBoolean("OpenDetailSolo");
			}
		} else {
			lokacijaId = savedInstanceState.getString("LokacijaId");
			openDetailSolo = savedInstanceState.getBoolean("OpenDetailSolo");
			dataDownloaded = savedInstanceState.getBoolean("dataDownloaded");
			visibleItem = savedInstanceState.getInt("visibleItem");
			visibleTop = savedInstanceState.getInt("visibleTop");
		}
		if (getView() == null) {
			getActivity().finish();
		}
		listView = (PullToRefreshListView) getView().findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(getView().findViewById(R.id.emptyNoItems));
		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				startSync();
			}
		});
		// Ako je lokacijaId popunjena tada ce XML biti drugaciji
		if (StringUtil.isNullOrEmpty(lokacijaId)) {

			// Both adapters start from an empty list and are filled only by onLoadFinished.
			adapter = new DailyReportAdapter(getActivity(),
					R.layout.daily_report_content,
					R.layout.daily_report_content_linear,
					new ArrayList<DnevnoIzvjesce>(), DailyReportAdapter.DailyReportEnum.byDay);
		} else {
			adapter = new DailyReportAdapter(getActivity(),
					R.layout.client_report_content,
					R.layout.client_report_content_linear,
					new ArrayList<DnevnoIzvjesce>(), DailyReportAdapter.DailyReportEnum.byDayPerClient);
		}
		listView.setAdapter(adapter);
		listView.getRefreshableView().setOnScrollListener(this);

		// Provjeri da li je lokacijaId popunjena, koristim tu
		// varijablu da odredim koji loader cu koristiti
		if (StringUtil.isNullOrEmpty(lokacijaId)) {
			Bundle bc = new Bundle();
			// initLoader reuses an existing loader with this id; onResume then restarts it anyway.
			getLoaderManager().initLoader(REPORT_DAY, bc, this);
		} else {
			Bundle bc = new Bundle();
			getLoaderManager().initLoader(REPORT_LOCATION, bc, this);
		}

		PullToRefreshHelper.updateRefresh(getActivity(), listView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("LokacijaId", lokacijaId);
		outState.putBoolean("OpenDetailSolo", openDetailSolo);
		outState.putBoolean("dataDownloaded", dataDownloaded);
		// getChildAt(0) is null when the list has no rows, so the top offset defaults to 0.
		outState.putInt("visibleItem", listView.getRefreshableView()
				.getFirstVisiblePosition());
		View v = listView.getRefreshableView().getChildAt(0);
		outState.putInt("visibleTop", (v == null) ? 0 : v.getTop());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The progress indicator is shown until onLoadFinished hides it.
		ViewHelper.setVisibility(getView(), R.id.empty_image, View.INVISIBLE);
		ViewHelper.setVisibility(getView(), R.id.emptyTextClient, View.INVISIBLE);
		ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
		// restartam loader da učita novi set podataka
		if (StringUtil.isNullOrEmpty(lokacijaId)) {
			// restartLoader, unlike initLoader, always creates a new loader, so the list reloads
			// each time the fragment resumes.
			adapter.setData(null);
			Bundle b = new Bundle();
			getLoaderManager().restartLoader(REPORT_DAY, b, this);
		} else {
			adapter.setData(null);
			Bundle b = new Bundle();
			getLoaderManager().restartLoader(REPORT_LOCATION, b, this);
		}
		// Registered on every resume and unregistered in onPause, so registrations stay paired.
		setUpBroadcastReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Captured here so that the restart in the next onResume can restore the list to the same
		// place.
		visibleItem = listView.getRefreshableView().getFirstVisiblePosition();
		View v = listView.getRefreshableView().getChildAt(0);
		visibleTop = (v == null) ? 0 : v.getTop();
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public Loader<ArrayList<DnevnoIzvjesce>> onCreateLoader(int id, Bundle args) {
		// Runs for every restart, so each load hides the empty views and shows progress.
		ViewHelper.setVisibility(getView(), R.id.emptyNoItems, View.INVISIBLE);
		ViewHelper.setVisibility(getView(), R.id.empty_image, View.INVISIBLE);
		ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);

		AsyncTaskLoader<ArrayList<DnevnoIzvjesce>> loader = null;
		switch (id) {
		case REPORT_DAY:
			loading = true;
			setRefreshWarningReport();
			// The loader receives the adapter's current item count and whether more data is still
			// expected.
			loader = new ReportLoader(getActivity(), adapter.getCount(),
					!noNewData);
			break;
		case REPORT_LOCATION:
			loading = true;
			// dataDownloaded sam upisao eksplicitno, kada skrlam vrati sve na
			// false
			setRefreshWarningHistory();
			// Same as ReportLoader, plus the location id and the negated dataDownloaded flag.
			loader = new HistoryReportLoader(getActivity(), this.lokacijaId,
					!dataDownloaded, adapter.getCount(),
					noNewData ? false : true);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<DnevnoIzvjesce>> loader,
			ArrayList<DnevnoIzvjesce> data) {
		loading = false;
		boolean netAvailable = false;
		// A trailing row with a negative datum is the paging placeholder added in
		// onScrollStateChanged; it is removed before the new data is appended.
		if (adapter.getCount() > 0) {
			if (adapter.getItem(adapter.getCount() - 1).datum < 0) {
				adapter.remove(adapter.getItem(adapter.getCount() - 1));
			}
		}
		// Network availability is checked per loader type; a detached view counts as available.
		if (loader instanceof ReportLoader) {
			netAvailable = setRefreshWarningReport();
		}
		if (loader instanceof HistoryReportLoader) {
			netAvailable = setRefreshWarningHistory();
		}
		// Online with rows already shown and 5 new rows gives noNewData false; online with 0 new
		// rows gives true; online with an empty adapter and new rows leaves it unchanged; offline
		// always resets it to false.
		if (netAvailable) {
			if (adapter.getCount() > 0 && data.size() > 0) {
				noNewData = false;
			} else if (data.size() == 0) {
				noNewData = true;
			}
		} else {
			noNewData = false;
		}
		// Results are appended, not replaced, so paged results accumulate.
		adapter.addData(data);
		dataDownloaded = true;

		ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
		// provjera empty list, ako je pokazi poruku za empty
		if (data.size() < 1 && adapter.getCount() < 1) {
			setEmptyMessages();
		}
		// The position is reapplied only if it exists; with visibleItem 25 and 20 rows, no
		// selection is set.
		if (adapter.getCount() > visibleItem) {
			listView.getRefreshableView().setSelectionFromTop(visibleItem,
					visibleTop);
		}
		// The adapter is never null at this point, so only the count matters.
		if (adapter != null && adapter.getCount() > 0) {
			ViewHelper.setVisibility(getView(), R.id.emptyNoItems, View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<DnevnoIzvjesce>> loader) {
	}

	// empty list
	private void setEmptyMessages() {
		ViewHelper.setVisibility(getView(), R.id.emptyNoItems, View.VISIBLE);
		ViewHelper.setVisibility(getView(), R.id.empty_image, View.VISIBLE);
		ViewHelper.setVisibility(getView(), R.id.emptyTextClient, View.VISIBLE);
		ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// oznacava da je lista skrolana do kraja
		scrollEndreached = (firstVisibleItem + visibleItemCount >= totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only when scrolling has stopped, the end was reached and no load is
		// running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& scrollEndreached && !this.loading) {
			// This local shadows the loading field; a datum of -1 marks it as the placeholder for
			// onLoadFinished.
			DnevnoIzvjesce loading = new DnevnoIzvjesce();
			loading.datum = -1;// LOADING OFFSET OBJEKT
			adapter.add(loading);
			// The list jumps to the placeholder, and that position is saved so the load restores
			// the list there.
			listView.getRefreshableView().setSelectionFromTop(
					adapter.getCount() - 1, 0);
			visibleItem = listView.getRefreshableView().getFirstVisiblePosition();
			View v = listView.getRefreshableView().getChildAt(0);
			visibleTop = (v == null) ? 0 : v.getTop();
			// Provjeri da li je lokacijaId popunjena, koristim tu
			// varijablu da odredim koji loader cu koristiti
			if (StringUtil.isNullOrEmpty(lokacijaId)) {

				getLoaderManager().restartLoader(REPORT_DAY, null, this);
			} else {
				// Clearing the flag makes HistoryReportLoader receive true for its download
				// argument on this page load.
				dataDownloaded = false;
				getLoaderManager().restartLoader(REPORT_LOCATION, null, this);
			}
			// Reset so that a new scroll must reach the end again before the next page is loaded.
			scrollEndreached = false;
		}
	}

	/**
	 * Despite its name, it only returns network availability, and true when the view is gone;
	 * setRefreshWarningReport is identical.
	 */
	private boolean setRefreshWarningHistory() {
		if (getView() != null)
			return CommonFunctions.isNetworkAvailable(getActivity());
		else
			return true;
	}

	private boolean setRefreshWarningReport() {
		if (getView() != null)
			return CommonFunctions.isNetworkAvailable(getActivity());
		else
			return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DnevnoIzvjesce item = (DnevnoIzvjesce) parent
				.getItemAtPosition(position);

		// By-day rows open the client report for that datum; client rows open the detail report
		// with location, client and theme.
		if (StringUtil.isNullOrEmpty(lokacijaId))
		// dail report
		{
			Intent i = new Intent("com.brabetix.android.CLIENT_REPORT");
			Bundle b = new Bundle();
			b.putInt("Datum", item.datum);
			i.putExtras(b);
			// Failures from startActivity, such as an unhandled action, are swallowed and the
			// click has no effect.
			try {
				startActivity(i);
			} catch (Exception e) {
			}
		} else
		// client report
		{
			Intent i = new Intent("com.brabetix.android.DETAIL_REPORT");
			Bundle b = new Bundle();
			b.putString("LokacijaId", lokacijaId);
			b.putInt("Datum", item.datum);
			b.putBoolean("OpenDetailSolo", openDetailSolo);
			b.putString("putnikId", item.putnikId);
			b.putString("putnikNaziv", item.putnikNaziv);
			b.putInt("ThemeId", R.style.Theme_Turqouise);
			i.putExtras(b);
			try {
				startActivity(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The pull-to-refresh spinner stays visible until an UPDATE broadcast reaches refresh().
	 */
	private void startSync() {
		ServiceStarter s = new ServiceStarter(getActivity());
		s.startStandardSync();
	}

	/**
	 * Refresh the last update time.
	 */
	private void refresh() {
		// The guard skips the update when the list or view is not available.
		if (listView != null && getView() != null) {
			PullToRefreshHelper.updateRefresh(getActivity(), listView);
			listView.onRefreshComplete();
		}
	}

	/**
	 * Listening for the response of the sync service.
	 */
	private void setUpBroadcastReceivers() {
		// A new receiver is created and registered on every resume.
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brabetix.android.UPDATE");
		// BroadcastReceiver refreshes the list when an update arrives
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.brabetix.android.UPDATE")) {
					refresh();
				}
			}
		};
		// Register the receiver
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}
}
