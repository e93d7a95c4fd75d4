/*
 * Robolectric test that walks every entry of the home drawer and records what each one shows. An
 * entry can start another activity, which is recorded by its action. It can show a pager, recorded
 * as the first tab's fragment class, or a single fragment, recorded as the content frame's
 * fragment class. The first eight entries must match a fixed order, and every entry must show
 * something. screenOf works out the shown screen after each choice, first answering the price list
 * chooser if that dialog opens.
 */
package com.brabetix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeDrawerActivityTest {

    @Test
    public void eachEntryTheConfigSwitchesOnOpensItsScreen() {
        AppRun.loginAndFirstRead();
        // Logging in leaves the home screen's intent as the next started activity; it is checked
        // and then used to build the drawer's activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeDrawerActivity.class.getName(), intent.getComponent().getClassName());
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class, intent).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.left_drawer);

        List<String> screens = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Clears started activities before each entry, so screenOf sees only what the current
            // entry started.
            shadowOf(home).clearNextStartedActivities();
            AppRun.chooseDrawerEntry(home, i);
            // Runs main-thread work due within one second, so delayed screen changes have happened
            // before screenOf looks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screens.add(screenOf(home));
        }
        // Only the first eight entries have a fixed expectation; the loop below needs every entry,
        // including later ones, to give a non-null screen.
        assertEquals(Arrays.asList("TodayFragment", "ClientsFragment", "MessageStreamFragment", "DailyReportFragment",
                "com.brabetix.android.ARTICLE_PORTFOLIO_TAB", "StorageListFragment", "RoutePlanFragment", "AccountFragment"),
                screens.subList(0, 8));
        for (String screen : screens) {
            assertNotNull(screen);
        }
    }

    /** What the entry just chosen shows: its fragment, its first tab, or the screen it started. */
    private static String screenOf(HomeDrawerActivity home) {
        // If the entry opened the price list chooser, the first list is picked so the entry goes
        // on to its screen, and the looper runs what the pick posted.
        DialogFragment chooser = (DialogFragment) home.getFragmentManager().findFragmentByTag("tag_pricelist");
        if (chooser != null && chooser.getDialog() != null && chooser.getDialog().isShowing()) {
            ListView lists = (ListView) chooser.getDialog().findViewById(R.id.list);
            lists.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        if (started != null) {
            return started.getAction();
        }
        // When the pager is visible, its first tab is found by the tag that FragmentPagerAdapter
        // gives its pages, "android:switcher:" + pager id + ":0". Otherwise, the fragment in the
        // content frame is used.
        Fragment shown = home.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                ? home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                : home.getFragmentManager().findFragmentById(R.id.content_frame);
        return shown == null ? null : shown.getClass().getSimpleName();
    }
}
