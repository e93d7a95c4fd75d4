/*
 * Hosts MessageFragment for writing a message and hands it a bundle taken from the intent extras
 * on first creation, or from the saved state after recreation. onSaveInstanceState writes that
 * bundle back so the fragment gets the same data again, and the home item closes the activity.
 */
package com.brabetix.android.ui.message;

import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.ui.SingleFragmentActivity;

public class NavigationMessageNewActivity extends SingleFragmentActivity {
    Bundle navigationData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read data from navigation
        if (savedInstanceState != null) {
            // After recreation, the clone holds the entries put back in onSaveInstanceState along
            // with the framework's own saved keys.
            navigationData = (Bundle) savedInstanceState.clone();
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // The extras, such as PorukaId or reply data from the message list, are used
                // without copying. Without extras navigationData stays null.
                navigationData = b;
            }
        }

        // Create message system fragment
        addFragmentToView(MessageFragment.class, "MessageNew", navigationData);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (navigationData != null) {
            outState.putAll(navigationData);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes this activity rather than navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
