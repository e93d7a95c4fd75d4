/*
 * Test screen that switches the action bar to tab mode and adds one tab, through TabsAdapter bound
 * to the pager view, hosting TestFragment. The fragment adds one always-shown menu item and shows
 * a toast with a counter each time it is tapped.
 */
package com.brabetix.android.test;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.ui.SingleFragmentActivity;

public class TestActivity extends SingleFragmentActivity implements TabsAdapter.TabSelectedListener {
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        addAllTabs();
    }

    private void addAllTabs() {
		final ActionBar bar = getActionBar();
		
		mViewPager = (ViewPager)findViewById(R.id.pager);
		// The activity passes itself as the selection listener; onTabSelected ignores the index it
		// receives.
		mTabsAdapter = new TabsAdapter(this, mViewPager, this);
		
		mTabsAdapter.addTab(bar.newTab().setText("test bla"),
				TestFragment.class,
				new Bundle());
	}

	@Override
    public void onTabSelected(int tabSelected) {
    }

    
    public static class TestFragment extends Fragment {
    	/**
    	 * Tap counter held by the fragment instance, so a recreated fragment starts again at 0.
    	 */
    	int i = 0;
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		setHasOptionsMenu(true);
    	}
    	
    	@Override
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    		super.onCreateOptionsMenu(menu, inflater);
    		
    		// Menu.FIRST serves as the item id so onOptionsItemSelected can recognise this item.
    		MenuItem m = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, R.string.tab_article_tracking);
    		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean processed = true;
			
			if (item.getItemId() == Menu.FIRST) {
				// i++ shows the current value and then increments it, so the first tap shows 0.
				Toast.makeText(getActivity(), "povrat: " + i++ + "!", Toast.LENGTH_SHORT).show();
			}
			else {
				// Any other item falls back to the default handling, and its result is returned.
				processed = super.onOptionsItemSelected(item);
			}
			
			return processed;
		}

    };

}
