/*
 * Lists nearby places page by page, appending every fetched page into one NearbyPlacesList that is
 * kept through saved state. Each page request passes the paging token from the previous page, so
 * scrolling to the end of a list of at least 20 items with a token restarts the loader for the
 * next page. Tapping an item runs a background details request behind a progress dialog and hands
 * the result to the host activity. Loading is reported to the host through IPageLoading, with id 0
 * for list pages and 1 for details. mPageApplied keeps a page from being appended twice when a
 * loader's result is delivered again.
 */
package com.brabetix.android.ui.client.nearby;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.core.entity.NearbyPlacesList;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IPageLoading;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class NearbyPlacesFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ProgressDialogFragment.OnProgressCanceledListener {

	private static final String STATE_LIST = "list";
	private static final String STATE_PAGE_APPLIED = "page_applied";
	
	private static final String TAG_DETAIL_LOADER = "detail_loader";
	private static final String TAG_DOWNLOADING_DATA = "tag_downloading_data";
	
	/**
	 * Count of items seen at the previous onScroll, so a new page is requested only when that
	 * count grows.
	 */
	private int lastVisibleItem = 0;

	private NearbyPlacesAdapter mAdapter;
	private IPageLoading mListener;
	private INearbyPlaceDetailListener mDetailListener;
	private NearbyPlacesList mNearbyPlacesList;
	// True once the current loader's page has been added to mNearbyPlacesList.
	private boolean mPageApplied = false;

	/**
	 * Binds each place's name and address into a places_content row, reusing recycled rows through
	 * the ViewHolder tag.
	 */
	private static class NearbyPlacesAdapter extends ArrayAdapter<NearbyPlaces> {

		private final LayoutInflater mInflater;

		public NearbyPlacesAdapter(Context context, List<NearbyPlaces> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.places_content, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textClientName);
				holder.address = (TextView) convertView.findViewById(R.id.textClientAddress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(getItem(position).name);
			holder.address.setText(getItem(position).address);

			return convertView;
		}

		static class ViewHolder {
			TextView name;
			TextView address;
		}
	}

	public static interface INearbyPlaceDetailListener {
		public void nearbyPlaceDetailSelected(NearbyPlaces place);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nearby_places, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Each host interface is optional: a host that does not implement it leaves the
			// listener null, and the matching callbacks are skipped.
			mListener = (IPageLoading) activity;
		} catch (ClassCastException e) {
			mListener = null;
		}
		
		try {
			mDetailListener = (INearbyPlaceDetailListener) activity;
		} catch (ClassCastException e) {
			mDetailListener = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.nearby_places_title);
		
		// restore list data
		if (savedInstanceState != null) {
			mNearbyPlacesList = savedInstanceState.getParcelable(STATE_LIST);	
			// Restoring the flag matters because a reconnected loader may redeliver the page that
			// is already in the restored list.
			mPageApplied = savedInstanceState.getBoolean(STATE_PAGE_APPLIED);
		} else if (mNearbyPlacesList == null) {
			mNearbyPlacesList = new NearbyPlacesList();
			mNearbyPlacesList.places = new ArrayList<NearbyPlaces>();
		}
		
		if (mNearbyPlacesList != null) {
			mAdapter = new NearbyPlacesAdapter(getActivity(), mNearbyPlacesList.places);
			setListAdapter(mAdapter);
		}

		// set scroll and click listener
		getListView().setOnScrollListener(this);
		getListView().setOnItemClickListener(this);
		
		// call loader to get data
		getLoaderManager().initLoader(0, null, mNearbyPlacesListCallback);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(STATE_LIST, mNearbyPlacesList);
		outState.putBoolean(STATE_PAGE_APPLIED, mPageApplied);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// itemsSeen is the smaller of first+visible and total. For example, first 15, visible 6
		// and total 20 give 20.
		int itemsSeen = ((firstVisibleItem + visibleItemCount) < totalItemCount) ? (firstVisibleItem + visibleItemCount) : totalItemCount;
		// With 20 items, moving from 19 seen to 20 seen meets every condition and loads once.
		// Later scroll events at 20 do not repeat the load, because itemsSeen no longer exceeds
		// lastVisibleItem.
		if ((itemsSeen > lastVisibleItem) && (itemsSeen >= totalItemCount) && totalItemCount >= 20 && !StringUtil.isNullOrEmpty(mNearbyPlacesList.token)) {
			// restartLoader builds a new loader through onCreateLoader, which reads the token as
			// it stands now.
			getLoaderManager().restartLoader(0, null, mNearbyPlacesListCallback);
		}
		lastVisibleItem = itemsSeen;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// let activity know that we started loading page
		if (mListener != null) {
			mListener.onPageStarted(1);
		}

		// start detail loader
		DetailsAsync async = new DetailsAsync(getActivity());
		// The tapped place's id is passed to the task; a null id makes doInBackground return null
		// without a request.
		async.execute(mAdapter.getItem(position).id);
	}

	private class DetailsAsync extends ManagedAsyncTask<String, Void, NearbyPlaces> {

		public DetailsAsync(Activity activity) {
			super(activity, TAG_DETAIL_LOADER);			
		}

		@Override
		protected NearbyPlaces doInBackground(String... params) {
			
			// No network or no id gives a null result, which is still passed on to the detail
			// listener.
			return (isNetworkAvailable() && params[0] != null) ? AppController.ServerReadNearbyPlacesDetails(Application.getAppConfig(), Application.getDbHandler(), params[0]) : null;
		}

		private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) ? true : false;
		}

		@Override
		protected void onPostExecute(NearbyPlaces result) {

			super.onPostExecute(result);
			
			// hide progress dialog
			DialogFragment dialog = (DialogFragment) NearbyPlacesFragment.this.getFragmentManager().findFragmentByTag(NearbyPlacesFragment.TAG_DOWNLOADING_DATA);
			// The dialog is looked up by tag rather than held, so it is still found if the
			// fragment was recreated while the task ran.
			if (dialog != null) {
				dialog.dismiss();
			}

			// let activity know that we stopped loading page
			if (mListener != null) {
				mListener.onPageFinished(1);
			}
			
			// The host is told loading stopped even on cancel; only the hand-off of the result is
			// skipped.
			if (!isCancelled()) {
				// show nearbyPlaceDetail from activity
				if (mDetailListener != null) {
					mDetailListener.nearbyPlaceDetailSelected(result);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment dialog = ProgressDialogFragment.getInstance(R.string.act_clients, R.string.nearby_downloading, true);
			dialog.setTargetFragment(NearbyPlacesFragment.this, 0);
			dialog.show(NearbyPlacesFragment.this.getFragmentManager(), TAG_DOWNLOADING_DATA);
			
		}
	}
	
	private final LoaderManager.LoaderCallbacks<NearbyPlacesList> mNearbyPlacesListCallback = new LoaderManager.LoaderCallbacks<NearbyPlacesList>() {

		@Override
		public Loader<NearbyPlacesList> onCreateLoader(int arg0, Bundle arg1) {
			// show progressbar
			ViewHelper.setVisibility(getView(), R.id.textEmpty, View.GONE);
			ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
			
			// let activity know we started loading page 0
			if (mListener != null) {
				mListener.onPageStarted(0);
			}
			
			// Each new loader starts as not yet applied, so its first result is appended exactly
			// once.
			mPageApplied = false;
			// The token is null for the first page, and after that it is whatever the last applied
			// page returned.
			return new NearbyPlacesListLoader(getActivity(), mNearbyPlacesList.token);
		}

		@Override
		public void onLoadFinished(Loader<NearbyPlacesList> loader, NearbyPlacesList places) {
			
			// hide progress bar
			ViewHelper.setVisibility(getView(), R.id.textEmpty, View.VISIBLE);
			ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
			
			// let activity know we stopped loading 
			if (mListener != null) {
				mListener.onPageFinished(0);
			}
			
			// A repeated delivery is ignored, for example when the loader runs again on returning
			// to the screen after its page was added.
			if (mPageApplied) {
				// This loader's page is already in the list.
			} else if (places != null) {
				mNearbyPlacesList.token = places.token;
				mNearbyPlacesList.places.addAll(places.places);
				mPageApplied = true;
			} else {
				// A null page (no network, no location, or no server result) clears both the list
				// and the token, so scrolling cannot ask for more.
				mNearbyPlacesList.token = null;
				mNearbyPlacesList.places.clear();
			}
			
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<NearbyPlacesList> loader) {
			
			
		}
	};

	@Override
	public void onProgressCancel() {
		
	}
}
