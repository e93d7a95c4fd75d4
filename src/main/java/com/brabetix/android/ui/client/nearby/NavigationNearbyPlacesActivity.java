/*
 * Hosts the nearby-places flow, starting with NearbyPlacesFragment as a list. When a place's
 * details arrive, it swaps in NearbyPlacesMapFragment on the back stack. When a place is finally
 * picked, it returns that place to the caller with RESULT_OK. The launching extras survive
 * recreation through the saved state, and the title-bar spinner follows the set of page ids that
 * fragments report as loading.
 */
package com.brabetix.android.ui.client.nearby;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.interfaces.IPageLoading;
import com.brabetix.android.ui.SingleFragmentActivity;

import java.util.HashSet;
import java.util.Iterator;

public class NavigationNearbyPlacesActivity extends SingleFragmentActivity implements IPageLoading, NearbyPlacesFragment.INearbyPlaceDetailListener, NearbyPlacesMapFragment.INearbyPlaceSelectedListener {

	private static final String TAG_MAP = "map";
	private static final String TAG_PLACES = "places";
	
	/**
	 * Launching extras, or their saved copy after recreation; null when the activity was started
	 * with no extras.
	 */
	private Bundle navigationData = null;
	private final HashSet<Integer> dataLoaders1 = new HashSet<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The saved bundle contains navigationData because onSaveInstanceState merged it in,
			// so cloning it restores the original extras.
			navigationData = (Bundle) savedInstanceState.clone();
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				navigationData = b;
			}
		}

		addListFragmentToView(NearbyPlacesFragment.class, TAG_PLACES, navigationData);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (navigationData != null) {
			// The extras are merged into outState before super, so the next onCreate can read them
			// back from savedInstanceState.
			outState.putAll(navigationData);
		}
		super.onSaveInstanceState(outState);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up first pops the map fragment back to the list, and only closes the activity once
			// nothing is left on the back stack.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
	            getFragmentManager().popBackStack();
	        } else {
				finish();	
	        }
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void dataLoaded(boolean noNewDataLoaded) {
		
	}
	
	@Override
	public boolean getLoadNewData() {
		return false;
	}

	/**
	 * Removes the finished id and hides the spinner once no ids remain. For example, with pages 0
	 * and 1 loading, finishing 1 keeps the spinner until 0 also finishes.
	 */
	@Override
	public void onPageFinished(int loadingPageId) {
		
		// remove page from load pages
		Iterator<Integer> iterator = dataLoaders1.iterator();
		while (iterator.hasNext()) {
			Integer element = iterator.next();
			if (element.intValue() == loadingPageId) {
				iterator.remove();
			}
		}
		
		// show load data
		if (dataLoaders1.size() <= 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onPageStarted(int loadingPageId) {
		
		// add page to loading data
		dataLoaders1.add(loadingPageId);
		
		if (dataLoaders1.size() > 0) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void nearbyPlaceDetailSelected(NearbyPlaces place) {
		NearbyPlacesMapFragment f = new NearbyPlacesMapFragment();
		Bundle b = new Bundle();
		b.putParcelable("result", place);
		f.setArguments(b);
		
		// commitAllowingStateLoss lets the swap happen even after state has been saved, for
		// example when a detail task finishes while the activity is in the background.
		getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f, TAG_MAP).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void nearbyPlaceSelected(NearbyPlaces place) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", place);
		// The chosen place goes back to the caller as a parcelable extra under "result".
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
