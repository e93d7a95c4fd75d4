package com.brabetix.android.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over framework fragments, one page per added tab, with the tab title as the page
 * title. The constructor sets itself as the pager's adapter. Each page's fragment is kept in the
 * fragment manager under a tag made of the pager id and the position, so after a recreation the
 * restored fragment is found again instead of a second one being made.
 */
public class TabsAdapterSimple extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final Context mContext;
    protected final ViewPager mViewPager;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    /**
     * Fragments of the pages the pager holds now, by position. A page the pager destroys leaves
     * this array.
     */
    protected final SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    private static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private final String title;

        TabInfo(Class<?> clss, Bundle args, String title) {
            this.clss = clss;
            this.args = args;
            this.title = title;
        }
    }

    public TabsAdapterSimple(FragmentManager fm, ViewPager pager, Context context) {
        mFragmentManager = fm;
        mViewPager = pager;
        mContext = context;
        mViewPager.setAdapter(this);
    }

    public void addTab(Class<?> clss, Bundle args, String title) {
        mTabs.add(new TabInfo(clss, args, title));
        notifyDataSetChanged();
    }

    /**
     * Drops every tab and removes their fragments from the fragment manager, so tabs added
     * afterwards at the same positions get new fragments.
     */
    public void removeAllItems() {
        int count = mTabs.size();
        mTabs.clear();
        // The pager now destroys the pages it holds; getItemPosition reports them gone, so
        // destroyItem removes their fragments.
        notifyDataSetChanged();

        // Pages the pager had already let go are still in the manager, detached, under their tags.
        FragmentTransaction ft = null;
        for (int i = 0; i < count; i++) {
            Fragment f = mFragmentManager.findFragmentByTag(makeFragmentName(mViewPager.getId(), i));
            if (f != null) {
                if (ft == null)
                    ft = mFragmentManager.beginTransaction();
                ft.remove(f);
            }
        }
        if (ft != null) {
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
        mRegisteredFragments.clear();
        mCurrentPrimaryItem = null;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = mRegisteredFragments.indexOfValue((Fragment) object);
        if (index >= 0 && mRegisteredFragments.keyAt(index) < getCount())
            return POSITION_UNCHANGED;
        return POSITION_NONE;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Returns the fragment of the page at position: the one the pager holds, else the one the
     * manager keeps under the page's tag, else a new one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null)
            mCurTransaction = mFragmentManager.beginTransaction();

        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = mRegisteredFragments.get(position);
        if (fragment == null)
            fragment = mFragmentManager.findFragmentByTag(name);

        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            TabInfo info = mTabs.get(position);
            fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * A page that still has a tab is only detached and comes back by its tag; a page whose tab
     * is gone is removed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null)
            mCurTransaction = mFragmentManager.beginTransaction();

        Fragment fragment = (Fragment) object;
        if (mRegisteredFragments.get(position) == fragment)
            mRegisteredFragments.remove(position);
        if (fragment == mCurrentPrimaryItem)
            mCurrentPrimaryItem = null;

        if (position < getCount())
            mCurTransaction.detach(fragment);
        else
            mCurTransaction.remove(fragment);
    }

    /**
     * Only the shown page's fragment contributes to the options menu.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeFragmentName(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
