/*
 * Static helpers that build or fill title rows and warning strips for screens. getTitle and
 * getTitleEdit inflate layouts without attaching them, so the caller adds the returned view.
 * setCommWarning picks the text for a communication banner from the stored sync status, the last
 * sync record and today's events in the database. When events are waiting, it also makes the
 * banner open the communication screen. The class keeps no state of its own.
 */
package com.brabetix.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.system.NavigationCommunicationActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TitleHelper {

    // TITLES
    public static View getTitle(Activity act, String title, ViewGroup layout, int textColor) {
        View view = act.getLayoutInflater().inflate(R.layout.title_component1, layout, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(title);
        text.setTextColor(act.getResources().getColor(textColor));
        return view;
    }

    /**
     * Also makes layoutTitle visible, so a hidden placeholder can be reused. textColor here is an
     * already resolved color, not a resource id.
     */
    public static void setTitleText(View layoutTitle, String title, int textColor) {
        layoutTitle.setVisibility(View.VISIBLE);
        TextView text = (TextView) layoutTitle.findViewById(R.id.text);
        text.setText(title);
        text.setTextColor(textColor);
    }

    /**
     * view must contain ivSwitchToChart; otherwise findViewById returns null and setting the
     * listener throws.
     */
    public static void setSwitchOnClickListener(View view, View.OnClickListener clickListener) {
        ImageView iv = (ImageView) view.findViewById(R.id.ivSwitchToChart);
        iv.setOnClickListener(clickListener);
    }

    /**
     * The edit label shows only when refreshButton is true and otherwise takes no space. The
     * listener and tag are set only when non-null, so a null keeps what the layout defines.
     * progress is applied through ViewHelper with the activity and the progressBar id.
     */
    public static View getTitleEdit(Activity act, String title, ViewGroup layout, int textColor, boolean refreshButton, boolean progress, View.OnClickListener clickListener, Object tagOnEdit) {
        View view = act.getLayoutInflater().inflate(R.layout.title_component_edit, layout, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(title);
        text.setTextColor(act.getResources().getColor(textColor));

        TextView edit = (TextView) view.findViewById(R.id.edit);
        int visibility = View.GONE;
        if (refreshButton) visibility = View.VISIBLE;
        edit.setVisibility(visibility);
        edit.setTextColor(act.getResources().getColor(textColor));

        if (clickListener != null) {
            edit.setOnClickListener(clickListener);
        }

        if (tagOnEdit != null) {
            edit.setTag(tagOnEdit);
        }
        ViewHelper.setVisibility(act, R.id.progressBar, (progress) ? View.VISIBLE : View.GONE);
        return view;
    }

    public static View getWarningBar(Activity act, String warningMessage, ViewGroup layout) {
        View view = act.getLayoutInflater().inflate(R.layout.warning_label, layout, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(getWarningLabel(warningMessage, act));
        return view;
    }

    public static Spanned getWarningLabel(String message, Context ctx) {
        // message is appended unescaped after the bold upper-cased title, so Html.fromHtml also
        // parses any markup it holds.
        return Html.fromHtml("<font color=#dd310c><b>" + ctx.getString(R.string.info_line_warning_title).toUpperCase() + "</b></font> " + message);
    }

    /**
     * Returns true when the banner is shown, and false when it is hidden or view is null; view is
     * cast to TextView. A missing sync_status key reads as 0, and any value other than
     * UPDATE_SUCCESS shows the banner.
     */
    public static boolean setCommWarning(View view, Context mContext) {
        if (view == null) return false;

        TextView commWarning = (TextView) view;
        SharedPreferences settings = mContext.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
        int result = settings.getInt("sync_status", 0);

        if (result != HomeDrawerActivity.UPDATE_SUCCESS) {
            commWarning.setVisibility(View.VISIBLE);

            // The out-of-memory text takes priority and its flag is cleared, so it appears once. A
            // later call falls through to the sync text if the status is still unsuccessful.
            if (BrabetixApplication.isOutOfMemoryException) {
                commWarning.setText(mContext.getString(R.string.out_of_memory_message));
                BrabetixApplication.isOutOfMemoryException = false;
            } else {

                // determine last sync timestamp
                ArrayList<SyncData> syncData = Application.getDbHandler().getLastSync();
                long hours = 0;
                long minutes = 0;
                Calendar rightNow = Calendar.getInstance();
                // Building the calendar from year, month and day drops the time of day, giving
                // midnight today in the default time zone.
                Calendar c = new GregorianCalendar(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH));
                Date currentTime = c.getTime(); // start of today
                // Loading list of Dogadjaji from database
                int[] statuses = {1};
                ArrayList<DogadjajListView> data = Application.getDbHandler().getDogadjajByDate(currentTime, statuses);

                // With no sync record both counts stay 0, so the text reports 0 minutes.
                // minutesBetween also receives hours.
                if (syncData != null && syncData.size() > 0) {
                    Date now = Calendar.getInstance().getTime();
                    hours = DateTimeUtil.hoursBetween(DateTimeUtil.fromISODateTime(syncData.get(0).endTime), now);
                    minutes = DateTimeUtil.minutesBetween(DateTimeUtil.fromISODateTime(syncData.get(0).endTime), now, hours);
                }

                // Today's events choose the unsent text and a clickable banner; no events choose
                // the server error text and clear any earlier listener. A nonzero hour count is
                // shown in hours, otherwise minutes: a last sync 3 hours back gives 3 with
                // hour_short.
                if (data.size() > 0) {
                    if (hours > 0) {
                        commWarning.setText(mContext.getString(R.string.warning_unsent, hours, mContext.getString(R.string.hour_short)));
                    } else {
                        commWarning.setText(mContext.getString(R.string.warning_unsent, minutes, mContext.getString(R.string.minute_medium)));
                    }
                    setCommunicationClick(commWarning);
                } else {
                    if (hours > 0) {
                        commWarning.setText(mContext.getString(R.string.warning_server_error, hours, mContext.getString(R.string.hour_short)));
                    } else {
                        commWarning.setText(mContext.getString(R.string.warning_server_error, minutes, mContext.getString(R.string.minute_medium)));
                    }
                    commWarning.setOnClickListener(null);
                }
            }

            return true;
        } else {
            commWarning.setVisibility(View.GONE);
            return false;
        }
    }

    private static void setCommunicationClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), NavigationCommunicationActivity.class);
                // NO_HISTORY drops the opened screen from the back stack once left, and
                // EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                v.getContext().startActivity(i);
            }
        });
    }
}
