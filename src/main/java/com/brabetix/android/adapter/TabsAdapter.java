package com.brabetix.android.adapter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

/**
 * Ties the activity's action bar tabs to a pager of framework fragments: picking a tab shows its
 * page, and paging selects the tab and tells the listener the new position.
 */
public class TabsAdapter extends TabsAdapterSimple implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    public interface TabSelectedListener {
        void onTabSelected(int position);
    }

    private final ActionBar mActionBar;
    private final TabSelectedListener mListener;

    public TabsAdapter(Activity activity, ViewPager pager) {
        this(activity, pager, null);
    }

    public TabsAdapter(Activity activity, ViewPager pager, TabSelectedListener listener) {
        super(activity.getFragmentManager(), pager, activity);
        mActionBar = activity.getActionBar();
        mListener = listener;
        pager.addOnPageChangeListener(this);
    }

    /**
     * The page is added before the tab, because the action bar selects its first tab at once and
     * that moves the pager to it.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        addTab(clss, args, tab.getText() == null ? null : tab.getText().toString());
        tab.setTabListener(this);
        mActionBar.addTab(tab);
    }

    public void addListTab(ActionBar.Tab tab, Class<? extends ListFragment> clss, Bundle args) {
        addTab(tab, clss, args);
    }

    /**
     * The fragment of a page the pager holds now, or null.
     */
    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mActionBar.setSelectedNavigationItem(position);
        if (mListener != null)
            mListener.onTabSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
