/*
 * Supplies a month grid of CalendarDay cells to an AdapterView, coloring each cell by where it
 * sits in the grid and marking days that carry visits. A caller first builds the day list and the
 * two boundary positions and hands them over with setNewCalendarValues, which replaces the data
 * and triggers a redraw. getView then reads those values together with the today date given at
 * construction. Cells before the first boundary, or at and after the second, are drawn gray, and
 * only the cells between them get today and selection highlighting.
 */
package com.brabetix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.ui.visit_plans.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {

	private Context context;
	private final LayoutInflater inflater;
	private ArrayList<CalendarDay> days;
	/**
	 * Grid positions below this value belong to the previous month, so with 3 the first three
	 * cells are drawn gray.
	 */
	private int offsetDaysForPreviousMonth;
	/**
	 * First grid position of the following month; cells at this index or later are drawn gray, so
	 * with 33 every position from 33 onward is gray.
	 */
	private int offsetDaysFromNextMonth;
	private Date todayDate;
	private Date selectedDateAtCalendarView;

	public CalendarAdapter(Context context, Calendar calendar, Date todayDate) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		days = new ArrayList<CalendarDay>();
		this.todayDate = todayDate;
	}

	public void setNewCalendarValues(ArrayList<CalendarDay> ArrDays,
			int offsetDaysForPreviousMonth, int offsetDaysFromNextMonth,
			Date selectedDateAtCalendarView) {
		// The list is kept by reference, so clearAdapterData later empties this same list object
		// that the caller passed in.
		days = ArrDays;
		this.offsetDaysForPreviousMonth = offsetDaysForPreviousMonth;
		this.offsetDaysFromNextMonth = offsetDaysFromNextMonth;
		this.selectedDateAtCalendarView = selectedDateAtCalendarView;
		notifyDataSetChanged();
	}

	public void clearAdapterData() {
		days.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public CalendarDay getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_item, null);
		}
		TextView dayView = (TextView) convertView.findViewById(R.id.date);
		ImageView dayHasEvents = (ImageView) convertView
				.findViewById(R.id.ivHasEvents);
		RelativeLayout rlScheduleItem = (RelativeLayout) convertView
				.findViewById(R.id.rl_schedule_item);

		CalendarDay currentDay = days.get(position);
		// The day of month is zero-padded to two digits, so 7 is shown as "07" and 12 as "12".
		if (currentDay.date.getDate() < 10)
			dayView.setText("0" + String.valueOf(currentDay.date.getDate()));
		else
			dayView.setText(String.valueOf(currentDay.date.getDate()));

		if (position < offsetDaysForPreviousMonth) {
			dayView.setTextColor(context.getResources().getColor(R.color.gray1));
			rlScheduleItem.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
		} else if (position >= offsetDaysFromNextMonth) {
			dayView.setTextColor(context.getResources().getColor(R.color.gray1));
			rlScheduleItem.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
		} else {
			if (currentDay.date.equals(todayDate)) {
				dayView.setTextColor(context.getResources().getColor(R.color.red));
				rlScheduleItem.setBackgroundColor(context.getResources().getColor(
						R.color.transparent));
			} else {
				dayView.setTextColor(context.getResources().getColor(R.color.black));
				rlScheduleItem.setBackgroundColor(context.getResources().getColor(
						R.color.transparent));
			}
			// Only the day of month is compared, so any in-month cell numbered like the selected
			// date is tinted. selectedDateAtCalendarView is set only by setNewCalendarValues,
			// which must run before cells are drawn.
			if (currentDay.date.getDate() == selectedDateAtCalendarView.getDate())
				rlScheduleItem.setBackgroundColor(context.getResources()
						.getColor(R.color.turqouise_light));
		}

		// Days up to today show a red dot when visits were scheduled but none are recorded, and a
		// gray dot once visits exist; later days show a gray dot only when visits are scheduled.
		if (!currentDay.date.after(todayDate)) {
			if (currentDay.hasScheduledVisits()
					&& currentDay.getVisits() == null) {
				dayHasEvents.setVisibility(View.VISIBLE);
				dayHasEvents.setBackgroundResource(R.drawable.red_dot);
			} else if (currentDay.getVisits() != null) {
				dayHasEvents.setBackgroundResource(R.drawable.gray_dot);
				dayHasEvents.setVisibility(View.VISIBLE);
			} else
				dayHasEvents.setVisibility(View.INVISIBLE);
		} else {
			if (currentDay.hasScheduledVisits()) {
				dayHasEvents.setVisibility(View.VISIBLE);
				dayHasEvents.setBackgroundResource(R.drawable.gray_dot);
			} else
				dayHasEvents.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
