/*
 * Sets the pull-to-refresh list's last-updated label from the stored last sync time, and shows a
 * fuller stamp when that sync happened before today.
 */
package com.brabetix.android.ui.util;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.BrabetixApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PullToRefreshHelper {
    public static void updateRefresh(Context context, PullToRefreshListView listView) {
        if (context == null) {
            // With no context no label is set; the problem is only reported through
            // CommonFunctions.
            CommonFunctions.sendSplunkException(new Exception("Context null. Fix this!"));
        } else {
            Calendar c = Calendar.getInstance();
            // Builds midnight at the start of today from the year, month and day fields, so the
            // comparison ignores the current time of day. Example: a sync yesterday at 23:50 is
            // before it and gets the df1 part plus the sdf2 part, while a sync today at 08:00 gets
            // only the sdf2 part.
            Date date = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime();
            Date lastRefresh = CommonFunctions.getLastSync(BrabetixApplication.getDateFormats().getSdfDTF());
            if (lastRefresh != null) {
                if (lastRefresh.before(date)) {
                    DateFormat df1 = BrabetixApplication.getDateFormats().getDf1();
                    SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf2();
                    listView.getLoadingLayoutProxy().setLastUpdatedLabel(context.getString(R.string.main_sync) + " " + df1.format(lastRefresh) + ", " + sdf1.format(lastRefresh));
                } else {
                    SimpleDateFormat sdf1 = BrabetixApplication.getDateFormats().getSdf2();
                    listView.getLoadingLayoutProxy().setLastUpdatedLabel(context.getString(R.string.main_sync) + " " + sdf1.format(lastRefresh));
                }
            } else {
                // When no sync is recorded, the label is cleared.
                listView.getLoadingLayoutProxy().setLastUpdatedLabel("");
            }
        }
    }
}
