package com.brabetix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.services.ServerWriteReadService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TodayFragmentTest {

    @Test
    public void todaysEventsPullToSyncTapToOpen() {
        AppRun.loginAndFirstRead();
        Dogadjaj d = new Dogadjaj();
        d.init();
        d.tip = DogadjajTypeEnum.updateKupac;
        d.lokacijaId = "L-0001";
        d.status = 1;
        Application.getDbHandler().saveDogadjaj(null, d);

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeDrawerActivity drawer = Robolectric.buildActivity(HomeDrawerActivity.class, home).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) drawer.findViewById(R.id.listViewDiary);
        final ListView rows = list.getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount();
            }
        });

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertEquals(ServerWriteReadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        shadowOf(drawer).clearNextStartedActivities();
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(null, first, rows.getItemIdAtPosition(first));
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals("com.brabetix.android.VISIT_TAB", open.getAction());
        assertEquals("L-0001", open.getStringExtra("LokacijaId"));
    }
}
