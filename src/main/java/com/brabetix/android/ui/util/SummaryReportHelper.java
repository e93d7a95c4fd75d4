/*
 * Fills report item layouts that the caller has already inflated. Each method looks up child views
 * by id inside the given layout, sets their text, icons or colours, and returns that same layout.
 * setReportItemView also wires a tap on the row to slide a content layout, supplied by the caller,
 * open or shut and to turn the expand arrow through AnimationUtil.
 */
package com.brabetix.android.ui.util;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.entity.SummaryReportData;

public class SummaryReportHelper {

	/**
	 * Method setups card view for activity report
	 * @param drawable pass resource id for header color.
	 */
	public static View setActivityCard(RelativeLayout rl, String activityHeader, String activityText, String activityAvg, int drawable) {
		// Uzimaranje podataka o kartici
		CardView cv = (CardView) rl.findViewById(R.id.card_view);
		// Turning off corner-overlap prevention stops CardView from adding inner padding for its
		// rounded corners on older platform versions.
		cv.setPreventCornerOverlap(false);

		ImageView ivCardTopColor = (ImageView) rl.findViewById(R.id.iv_card_view_top_color);

		// Assign color
		ivCardTopColor.setBackgroundResource(drawable);

		// Setup header
		TextView tvReportItemHeader = (TextView) rl.findViewById(R.id.info_text_header);
		tvReportItemHeader.setText(activityHeader);

		// Set number
		TextView tvReportNumber = (TextView) rl.findViewById(R.id.info_text_number);
		tvReportNumber.setText(activityText);

		// Set average
		TextView tvReportAvg = (TextView) rl.findViewById(R.id.info_text_avg);
		tvReportAvg.setText(activityAvg);

		return rl;
	}

	/**
	 * Only the name and the number of the row are set; the row's icon and expand arrow stay as the
	 * layout defines them.
	 */
	public static View setReportTeamEffortView(RelativeLayout rl, String headerTitle, String activityNumber) {

		// Set activity header
		TextView tvReportItemName = (TextView) rl.findViewById(R.id.tv_report_item_name);
		tvReportItemName.setText(headerTitle);

		TextView tvReportNumber = (TextView) rl.findViewById(R.id.tv_report_item_number);
		tvReportNumber.setText(activityNumber);

		return rl;
	}

	/**
	 * Works like setReportItemView without expansion: the arrow is set to GONE, so it takes no
	 * room.
	 */
	public static View setSalesItemView(RelativeLayout rl, int drawableResourceId, String headerTitle, String activityNumber) {

		// Assign icon
		rl.findViewById(R.id.iv_summary_report_item).setBackgroundResource(drawableResourceId);

		// Set activity header
		TextView tvReportItemName = (TextView) rl.findViewById(R.id.tv_report_item_name);
		tvReportItemName.setText(headerTitle);

		// Set activity number
		TextView tvReportNumber = (TextView) rl.findViewById(R.id.tv_report_item_number);
		tvReportNumber.setText(activityNumber);

		// Hide Expand
		rl.findViewById(R.id.iv_summary_report_expand).setVisibility(View.GONE);

		return rl;
	}

	public static View setReportItemView(final Context c, RelativeLayout rl, final LinearLayout ll, int drawableResourceId, String headerTitle,
			String activityNumber, boolean hideExpand) {

		// Assign icon
		rl.findViewById(R.id.iv_summary_report_item).setBackgroundResource(drawableResourceId);

		// Set activity header
		TextView tvReportItemName = (TextView) rl.findViewById(R.id.tv_report_item_name);
		tvReportItemName.setText(headerTitle);

		// Set activity number
		TextView tvReportNumber = (TextView) rl.findViewById(R.id.tv_report_item_number);
		tvReportNumber.setText(activityNumber);

		// Forms and price scans with more than 0 activities get an expand
		// onClick listener
		final ImageView ivExpand = (ImageView) rl.findViewById(R.id.iv_summary_report_expand);

		// hideExpand removes the arrow entirely (GONE); otherwise a row that cannot expand keeps
		// the arrow's space but hides it (INVISIBLE).
		if (hideExpand) {
			ivExpand.setVisibility(View.GONE);
		} else {
			// The count is parsed only when the arrow is not hidden; activityNumber must then be a
			// decimal integer, or Integer.valueOf throws NumberFormatException.
			int numberOfActivities = Integer.valueOf(activityNumber);
			// The row becomes expandable only when the count is above zero and the title equals
			// the forms or the price scans string. Example: a title equal to reports_forms with
			// "3" gets the listener; with "0", or with any other title, the arrow is made
			// invisible.
			if (numberOfActivities > 0
					&& (headerTitle.equals(c.getString(R.string.reports_forms)) || headerTitle.equals(c.getString(R.string.reports_pricescans)))) {
				rl.setOnClickListener(new View.OnClickListener() {

					// ll.isShown() is read after the toggle: once the content is hidden it is
					// false, so the arrow turns back from 180 to 360; once the content is shown it
					// turns from 0 to 180.
					@Override
					public void onClick(View view) {
						// Hide or show content
						AnimationUtil.showOrHideContent(c.getApplicationContext(), ll);
						// Rotate expand arrow
						AnimationUtil.rotateView(ivExpand, !(ll.isShown()));
					}
				});
			} else {
				ivExpand.setVisibility(View.INVISIBLE);
			}
		}
		return rl;
	}

	public static View setReportSubItemView(RelativeLayout rlReportSubItem, String nameOfActivity, String numberOfOccurrences) {

		// Set activity header
		TextView tvReportSubItemName = (TextView) rlReportSubItem.findViewById(R.id.tv_report_sub_item_name);
		tvReportSubItemName.setText(nameOfActivity);

		// Clicks on the name do nothing
		tvReportSubItemName.setOnClickListener(new View.OnClickListener() {

			// Setting any click listener makes the name view clickable, so taps on it are consumed
			// there and do not reach the parent row.
			@Override
			public void onClick(View view) {
			}
		});

		// Set activity number
		TextView tvReportSubItemNumber = (TextView) rlReportSubItem.findViewById(R.id.tv_report_sub_item_number);
		tvReportSubItemNumber.setText(numberOfOccurrences);

		return rlReportSubItem;
	}

	public static View setLegendItem(LinearLayout rl, SummaryReportData srd) {

		// Obtain elements that need to be modified
		TextView tvLegendName = (TextView) rl.findViewById(R.id.tv_summary_legend_activity_name);
		ImageView ivColor = (ImageView) rl.findViewById(R.id.iv_summary_legend_color);

		// Setup fields
		tvLegendName.setText(srd.getActivityName());
		// getColor() is passed to setBackgroundResource, so it must be a resource id, not a colour
		// value.
		ivColor.setBackgroundResource(srd.getColor());

		return rl;
	}
}
