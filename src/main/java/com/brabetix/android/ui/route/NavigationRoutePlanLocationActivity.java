/*
 * Hosts RoutePlanLocationFragment as a list fragment with no arguments, tagged
 * "route_list_location_fragment". The Home (Up) button finishes the activity, and other menu items
 * go to the default handling.
 */
package com.brabetix.android.ui.route;

import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.ui.SingleFragmentActivity;

public class NavigationRoutePlanLocationActivity extends SingleFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The indeterminate progress spinner starts hidden.
        setProgressBarIndeterminateVisibility(false);

        addListFragmentToView(RoutePlanLocationFragment.class,
                "route_list_location_fragment", null);

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean sel = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                finish();
                break;
            default:
                sel = super.onOptionsItemSelected(item);
        }

        return sel;

	}
}
