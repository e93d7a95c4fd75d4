/*
 * Supplies a strip of CalendarDay cells, each showing a two-digit day number, a weekday initial
 * for the locale and an optional dot. The constructor copies the given date into calendar at local
 * midnight, marks that date as the selected day, and builds seven weekday initials from the
 * default locale. setNewCalendarValues replaces the days and redraws, while setSelected and
 * setEmptyList change state without redrawing. getView tints the selected cell, paints the day
 * matching calendar red, and picks a dot color by comparing each date with todayCalendar, which
 * holds the moment the adapter was created.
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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ClientsCalendarAdapter extends BaseAdapter {

	private Context context;
	private final LayoutInflater inflater;
	private ArrayList<CalendarDay> days;
	/**
	 * Captured once, including the current time of day.
	 */
	private Calendar todayCalendar = Calendar.getInstance();
	private Calendar calendar;
	private CalendarDay selectedDay;
	private String dayNumber;
	private final Locale locale;
	private String[] daysInitialsArray;

	public ClientsCalendarAdapter(Context context, Calendar calendar) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		days = new ArrayList<CalendarDay>();
		selectedDay = new CalendarDay(calendar.getTime());

		// A fresh instance is used so the caller's Calendar is left untouched; AM with HOUR 0 and
		// zeroed minutes, seconds and milliseconds gives midnight of the given day.
		this.calendar = Calendar.getInstance();
		this.calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		this.calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		this.calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		this.calendar.set(Calendar.AM_PM, Calendar.AM);
		this.calendar.set(Calendar.HOUR, 0);
		this.calendar.set(Calendar.MINUTE, 0);
		this.calendar.set(Calendar.SECOND, 0);
		this.calendar.set(Calendar.MILLISECOND, 0);

		locale = Locale.getDefault();
		daysInitialsArray = new String[7];
		// getWeekdays is indexed from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), so index i
		// goes to slot i-1; in an English locale "Monday" at index 2 becomes "M" in slot 1.
		String[] allWeekDays = new DateFormatSymbols(locale).getWeekdays();
		for (int i = 1; i < 8; i++) {
			daysInitialsArray[i - 1] = String.valueOf(allWeekDays[i]
					.toUpperCase(locale).charAt(0));
		}
	}

	public void setNewCalendarValues(ArrayList<CalendarDay> ArrDays) {
		days = ArrDays;
		notifyDataSetChanged();
	}

	/**
	 * null means no selection, and getView then draws every cell unselected. Nothing is redrawn
	 * here, so callers must refresh the list themselves.
	 */
	public void setSelected(CalendarDay CDay) {
		if (CDay == null)
			selectedDay = null;
		else
			selectedDay = CDay;
	}

	/**
	 * Empties the list in place without notifying, so no redraw is triggered here.
	 */
	public void setEmptyList() {
		days.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CalendarDay currentDay = days.get(position);
		dayNumber = String.valueOf(currentDay.date.getDate());
		final CalendarDayHolder cdh;

		if (convertView == null) {
			cdh = new CalendarDayHolder();
			// Inflating against parent without attaching keeps the parent's layout parameters for
			// the cell.
			convertView = inflater.inflate(
					R.layout.client_calendar_item, parent, false);
			cdh.day = (TextView) convertView.findViewById(R.id.date);
			cdh.dayName = (TextView) convertView.findViewById(R.id.date_day_name);
			cdh.rlDay = (RelativeLayout) convertView
					.findViewById(R.id.rl_schedule_item);
			cdh.ivDot = (ImageView) convertView
					.findViewById(R.id.ivHasEvents);
			convertView.setTag(cdh);
		} else {
			cdh = (CalendarDayHolder) convertView.getTag();
		}

		if (selectedDay != null) {
			// Only the day of month is compared, so a 5th in any month matches a selected 5th.
			if (currentDay.date.getDate() == selectedDay.date.getDate()) {
				cdh.rlDay.setBackgroundColor(context.getResources().getColor(
						R.color.turqouise_light));
				cdh.day.setTextColor(context.getResources().getColor(
						R.color.turqouise));
			} else {
				cdh.day.setTextColor(context.getResources().getColor(
						R.color.black));
				cdh.rlDay.setBackgroundColor(context.getResources().getColor(
						R.color.transparent));
			}
		} else {
			cdh.day.setTextColor(context.getResources().getColor(
					R.color.black));
			cdh.rlDay.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
		}

		// Date.equals compares milliseconds, so only a cell dated exactly at the stored midnight
		// turns red; this overrides the text color set above but keeps the background.
		if (currentDay.date.equals(calendar.getTime()))
			cdh.day.setTextColor(context.getResources().getColor(R.color.red));

		// Zero-padded to two digits, so 7 shows as "07".
		if (currentDay.date.getDate() < 10)
			cdh.day.setText("0" + dayNumber);
		else
			cdh.day.setText(dayNumber);

		Calendar c = Calendar.getInstance();
		c.setTime(currentDay.date);
		int day = c.get(Calendar.DAY_OF_WEEK);
		String initialOfDay = getDayInitalFromCurrentDay(day);
		cdh.dayName.setText(initialOfDay);

		// Because todayCalendar carries the creation time, a day dated at midnight today counts as
		// not after it. Such days show red when visits are scheduled and gray when unplanned or
		// recorded visits exist; later days show gray only for scheduled visits.
		if (!currentDay.date.after(todayCalendar.getTime())) {
			if (currentDay.hasScheduledVisits()) {
				cdh.ivDot.setVisibility(View.VISIBLE);
				cdh.ivDot.setBackgroundResource(R.drawable.red_dot);
			} else if (!currentDay.hasScheduledVisits()
					&& (currentDay.getUnplannedVisits() != null || currentDay
							.getVisits() != null)) {
				cdh.ivDot.setBackgroundResource(R.drawable.gray_dot);
				cdh.ivDot.setVisibility(View.VISIBLE);
			} else
				cdh.ivDot.setVisibility(View.INVISIBLE);
		} else {
			if (currentDay.hasScheduledVisits()) {
				cdh.ivDot.setVisibility(View.VISIBLE);
				cdh.ivDot.setBackgroundResource(R.drawable.gray_dot);
			} else
				cdh.ivDot.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private static class CalendarDayHolder {
		public TextView day;
		public TextView dayName;
		public RelativeLayout rlDay;
		public ImageView ivDot;
	}

	/**
	 * Every branch returns daysInitialsArray[day - 1], so Calendar.MONDAY (2) gives slot 1 and
	 * Calendar.SUNDAY (1) gives slot 0.
	 */
	private String getDayInitalFromCurrentDay(int day) {
		return (day == Calendar.MONDAY) ? daysInitialsArray[day - 1]
				: (day == Calendar.TUESDAY) ? daysInitialsArray[day - 1]
						: (day == Calendar.WEDNESDAY) ? daysInitialsArray[day - 1]
								: (day == Calendar.THURSDAY) ? daysInitialsArray[day - 1]
										: (day == Calendar.FRIDAY) ? daysInitialsArray[day - 1]
												: (day == Calendar.SATURDAY) ? daysInitialsArray[day - 1]
														: daysInitialsArray[day - 1];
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
		return 0;
	}
}
