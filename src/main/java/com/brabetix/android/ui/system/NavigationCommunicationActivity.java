/*
 * Hosts CommunicationFragment as its single fragment and hands it a bundle that survives
 * recreation. On first creation the bundle is the launch extras; after recreation it is the saved
 * state.
 */
package com.brabetix.android.ui.system;

import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.ui.SingleFragmentActivity;

public class NavigationCommunicationActivity extends SingleFragmentActivity {

    private Bundle navigationData = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the saved state, which onSaveInstanceState filled with navigationData,
            // takes the place of the intent extras. A clone is passed rather than the framework's
            // bundle itself.
            navigationData = (Bundle) savedInstanceState.clone();
        } else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                navigationData = extras;
            }
        }

        addFragmentToView(CommunicationFragment.class, "Communication", navigationData);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (navigationData != null) {
            // Written before super so that the saved state carries the navigation extras back to
            // onCreate.
            outState.putAll(navigationData);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button closes this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
