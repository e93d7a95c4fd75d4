/*
 * Splits the quantity of one document line (DokumentStavka) into tracking entries
 * (DokumentStavkaSlijednost), showing each entry as a pager page with a circle indicator. The
 * document and line are loaded by the ids in the intent extras or saved state, and there is always
 * at least one entry when the screen opens. Menu item 1 adds an entry that takes the remaining
 * quantity, and item 2 deletes the current page. Back and home compare the line quantity with the
 * sum of the entries: an exact match finishes, otherwise a warning is shown and the user stays.
 * onDestroy drops entries whose quantity is not positive, then saves the whole document.
 */
package com.brabetix.android.ui.order.tracking;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

public class ArticleTrackingActivity extends SingleFragmentActivity implements ViewPager.OnPageChangeListener, IDialogFragmentListener {

    private static final String TAG_WARNING = "tag_warning";

    private int mCurrentItem = 0;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private TrackingFragmentAdapter mAdapter;
    private DokumentStavka mStavka;
    private Dokument mDokument;

    /**
     * Holds DokumentId and DokumentStavkaId; the pager adapter clones it for each page and adds
     * that page's entry id.
     */
    private Bundle navigationData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            navigationData = (Bundle) savedInstanceState.clone();
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                navigationData = extras;
            }
        }

        mDokument = Dokument.get(Application.getDbHandler(), navigationData.getString("DokumentId"));
        mStavka = mDokument.getDokumentStavka(navigationData.getString("DokumentStavkaId"));
        // Guarantees a list with at least one page. Because the sum is 0 at this point, the first
        // entry takes the whole line quantity; for a line of 10 it gets 10.
        if (mStavka.slijednost == null) {
            mStavka.slijednost = new ArrayList<>();
        }
        if (mStavka.slijednost.size() <= 0) {
            mStavka.slijednost.add(createNewItem());
        }

        mAdapter = new TrackingFragmentAdapter(getFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Shows the indicator and hides the single-fragment container of the base layout, so only
        // the pager is visible.
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Page changes arrive through the indicator, which keeps mCurrentItem in step with the
        // visible page.
        mIndicator.setOnPageChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (navigationData != null) {
            // Only the navigation ids are saved; the entries themselves are stored through
            // saveData when the activity is destroyed.
            outState.putAll(navigationData);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids 1 and 2 given here are the cases matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, 1, R.string.article_tracking_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, 2, R.string.article_tracking_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int i;
        switch (item.getItemId()) {
            case 1:
                // Add new item
                if (noMoreItems()) {
                    SimpleQuestionDialogFragment fragment = SimpleQuestionDialogFragment.getInstance(R.string.article_tracking_limit_warning, R.string.app_name, this, 1);
                    fragment.show(getFragmentManager(), TAG_WARNING);
                } else {
                    mStavka.slijednost.add(createNewItem());
                    mAdapter.notifyDataSetChanged();
                    mIndicator.notifyDataSetChanged();
                    // Moves to the new entry, which is the last page.
                    mIndicator.setCurrentItem(mAdapter.getCount() - 1);
                }
                break;
            case 2:
                // Delete current item
                i = mCurrentItem;
                if (mStavka.slijednost.size() > mCurrentItem) {
                    mStavka.slijednost.remove(mCurrentItem);
                }
                // getCount reads the list size, so deleting the only entry closes the activity,
                // and onDestroy then saves the empty list.
                if (mAdapter.getCount() <= 0) {
                    finish();
                } else {
                    // A fresh adapter is set so the pager rebuilds every page from the shortened
                    // list instead of reusing pages held for old positions.
                    mAdapter = new TrackingFragmentAdapter(getFragmentManager());
                    mPager.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mIndicator.notifyDataSetChanged();
                    // Steps back one page when the last page was deleted; with 3 entries and index
                    // 2 deleted, the count becomes 2, which is not above 2, so index 1 is shown.
                    if (mAdapter.getCount() <= i) {
                        i--;
                    }
                    mCurrentItem = i;
                    mIndicator.setCurrentItem(mCurrentItem);
                }
                break;
            case android.R.id.home:
                exitWithCheck();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithCheck();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after finish from exitWithCheck or after the last entry
        // is deleted.
        saveData();
    }

    private void saveData() {
        // Save only required items
        for (Iterator<DokumentStavkaSlijednost> iterator = mStavka.slijednost.iterator(); iterator.hasNext(); ) {
            DokumentStavkaSlijednost item = iterator.next();
            // Entries with a quantity of 0 or less are removed before saving, such as those
            // created when nothing remained.
            if (item.kolicina <= 0) {
                iterator.remove();
            }
        }
        mDokument.save(Application.getDbHandler());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int id) {
        mCurrentItem = id;
    }

    /**
     * True once the entries sum to at least the line quantity; for a line of 10 with entries 4 and
     * 6, the sum is 10 and no more entries can be added.
     */
    private boolean noMoreItems() {
        int ukupno = 0;
        if (mStavka.slijednost != null) {
            for (DokumentStavkaSlijednost dss : mStavka.slijednost) {
                ukupno += dss.kolicina;
            }
        }
        return mStavka.kolicina <= ukupno;
    }

    private void exitWithCheck() {
        // Each branch calls limitCheck again, and nothing changes between the calls, so exactly
        // one branch runs. A positive value means under-assigned and a negative value means
        // over-assigned.
        if (limitCheck() == 0) {
            finish();
        } else if (limitCheck() > 0) {
            SimpleQuestionDialogFragment fragment = SimpleQuestionDialogFragment.getInstance(R.string.article_tracking_limit_warning_under, R.string.app_name, this, 1);
            fragment.show(getFragmentManager(), TAG_WARNING);
        } else if (limitCheck() < 0) {
            SimpleQuestionDialogFragment fragment = SimpleQuestionDialogFragment.getInstance(R.string.article_tracking_limit_warning_over, R.string.app_name, this, 1);
            fragment.show(getFragmentManager(), TAG_WARNING);
        }
    }

    /**
     * Returns the line quantity minus the sum of the entries; for 10 with entries 4 and 3 it
     * returns 3, which leads to the under-assigned warning.
     */
    private int limitCheck() {
        int ukupno = 0;
        if (mStavka.slijednost != null) {
            for (DokumentStavkaSlijednost dss : mStavka.slijednost) {
                ukupno += dss.kolicina;
            }
        }
        return mStavka.kolicina - ukupno;
    }

    /**
     * Creates an entry with a new id that is linked to this document and line. It takes the first
     * configured tracking action, so that list must not be empty.
     */
    private DokumentStavkaSlijednost createNewItem() {
        DokumentStavkaSlijednost item = new DokumentStavkaSlijednost();
        item.id = GuidUtil.newId();
        item.dokumentId = mStavka.dokumentId;
        item.dokumentStavkaId = mStavka.id;

        ArrayList<BasicListView> actions = ConfigHelper.getTrackingAction();
        item.akcija = actions.get(0).id;

        int ukupno = 0;
        for (DokumentStavkaSlijednost dss : mStavka.slijednost) {
            ukupno += dss.kolicina;
        }

        // Takes what is left of the line quantity and clamps it at 0; for a line of 10 with
        // entries 4 and 3 it gets 3, and with entries summing to 12 it gets 0.
        item.kolicina = mStavka.kolicina - ukupno;
        if (item.kolicina <= 0) {
            item.kolicina = 0;
        }

        return item;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Do nothing
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Do nothing
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        // Do nothing
    }

    /**
     * Class representing Fragment adapter
     */
    private class TrackingFragmentAdapter extends FragmentStatePagerAdapter {

        public TrackingFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets its own copy of the navigation bundle, extended with the id of the entry
         * at that position.
         */
        @Override
        public Fragment getItem(int id) {
            Bundle b = (Bundle) navigationData.clone();
            b.putString("DokumentStavkaSlijednostId", mStavka.slijednost.get(id).id);
            Fragment f = ArticleTrackingFragment.getInstance(b);
            return f;
        }

        @Override
        public int getCount() {
            return mStavka.slijednost.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so the
            // pages follow the list after an add.
            return POSITION_NONE;
        }
    }
}
