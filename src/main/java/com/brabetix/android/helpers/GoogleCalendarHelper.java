/*
 * Opens a calendar app's new-event screen prefilled for a visit to a location. The event takes its
 * title and place from the Lokacija, a description prefixed with the visit_visit string, and the
 * contact email and phone with null replaced by empty. It is marked busy, starts now and lasts one
 * hour. On Ice Cream Sandwich and later it sends an insert intent for the Events content URI. On
 * older releases it targets the stock calendar's edit activity, then an HTC calendar component,
 * and shows a toast when neither opens.
 */
package com.brabetix.android.helpers;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.Lokacija;

import java.util.Calendar;

public class GoogleCalendarHelper {
	@SuppressLint("NewApi")
	public static void addCalendarItem(Context c, Lokacija lok) {
		// Construct event details
		Calendar cal = Calendar.getInstance();
		Intent intent;

		// End the event in one hour
		Calendar endCal = Calendar.getInstance();
		// Adding one Calendar.HOUR to now gives the end time; for example, a begin of 14:05 yields
		// an end of 15:05.
		endCal.add(Calendar.HOUR, 1);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    intent = new Intent(Intent.ACTION_INSERT)
		        .setData(Events.CONTENT_URI)
		        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
		        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCal.getTimeInMillis())
		        .putExtra(Events.TITLE, lok.naziv)
		        .putExtra(Events.DESCRIPTION, c.getString(R.string.visit_visit) + " " + lok.naziv)
		        .putExtra(Events.EVENT_LOCATION, lok.adresa1)
		        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
		        .putExtra(Intent.EXTRA_EMAIL, lok.kontakt.email == null ? "" : lok.kontakt.email)
		        .putExtra(Intent.EXTRA_PHONE_NUMBER, lok.kontakt.phone == null ? "" : lok.kontakt.phone);
		    
		    // If no app handles the insert intent, a plain toast is shown and the method returns.
		    try {
			    c.startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(c, "No calendar app", Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// Tracks whether either explicit calendar component could be started.
			boolean eventAdded = true;
			// Construct event details
			intent = new Intent(Intent.ACTION_INSERT)
					.setType("vnd.android.cursor.item/event")
			        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
			        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCal.getTimeInMillis())
			        .putExtra(Events.TITLE, lok.naziv)
			        .putExtra(Events.DESCRIPTION, c.getString(R.string.visit_visit) + " " + lok.naziv)
			        .putExtra(Events.EVENT_LOCATION, lok.adresa1)
			        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
			        .putExtra(Intent.EXTRA_EMAIL, lok.kontakt.email == null ? "" : lok.kontakt.email)
			        .putExtra(Intent.EXTRA_PHONE_NUMBER, lok.kontakt.phone == null ? "" : lok.kontakt.phone)
					.setComponent(new ComponentName("com.android.calendar","com.android.calendar.EditEvent"));

		    // Launch event creation screen
		    try {
			    // If the stock component cannot start, the code falls back to the HTC calendar
			    // editor with ACTION_EDIT and no explicit type.
			    c.startActivity(intent);
			} catch (Exception ex) {
				// Some HTC phones require specific packages for calendar
				intent = new Intent(Intent.ACTION_EDIT)
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
			        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCal.getTimeInMillis())
			        .putExtra(Events.TITLE, lok.naziv)
			        .putExtra(Events.DESCRIPTION, c.getString(R.string.visit_visit) + " " + lok.naziv)
			        .putExtra(Events.EVENT_LOCATION, lok.adresa1)
			        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
			        .putExtra(Intent.EXTRA_EMAIL, lok.kontakt.email == null ? "" : lok.kontakt.email)
			        .putExtra(Intent.EXTRA_PHONE_NUMBER, lok.kontakt.phone == null ? "" : lok.kontakt.phone)
					.setComponent(new ComponentName("com.htc.calendar","com.htc.calendar.EditEvent"));
			    
			    try {
				    c.startActivity(intent);
				} catch (Exception ex2) {					
					eventAdded = false;
				}
			}
		    
		    // Shown only when both explicit components failed to start.
		    if (!eventAdded) {
		    	Toast.makeText(c, R.string.visit_calendar_no_calendar, Toast.LENGTH_LONG).show();
		    }
		}
	}
}
