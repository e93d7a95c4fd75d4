/*
 * Shows the work time screen as a single WorkTimeSettingFragment, passing it the launch extras or,
 * after recreation, the saved copy of them. The activity finishes straight away when it has no
 * data to pass on.
 */
package com.brabetix.android.ui.worktime;

import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.ui.SingleFragmentActivity;

public class NavigationWorkTimeSettingActivity extends SingleFragmentActivity {

	private Bundle navigationData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate so that the views are built with it.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ThemeId")) {
			setTheme(getIntent().getExtras().getInt("ThemeId"));
		}
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// This state holds the bundle that onSaveInstanceState wrote from navigationData, so
			// the fragment gets the same arguments again.
			navigationData = (Bundle) savedInstanceState.clone();
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				navigationData = extras;
			}
		}

		if (navigationData != null) {
			this.addFragmentToView(WorkTimeSettingFragment.class, "Work Time", navigationData);
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The navigation bundle is copied into the saved state so that onCreate can rebuild the
		// fragment from it.
		outState.putAll(navigationData);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button in the action bar closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
