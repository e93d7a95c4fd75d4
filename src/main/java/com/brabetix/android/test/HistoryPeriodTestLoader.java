/*
 * Background loader that refills a history table from the server one PERIOD_IN_DAYS window at a
 * time, going back numPeriods windows from today. With byLocation it clears PovijestLokacija and
 * requests history with code 4 for each location; otherwise it clears DnevnoIzvjesce and requests
 * code 5 with no location. Progress goes to the Handler as message 2 with the total, then message
 * 1 with a running counter. The result is the row count of the refilled table. onStopLoading sets
 * the volatile isCanceled flag that the loops check between requests, and onStartLoading clears
 * it.
 */
package com.brabetix.android.test;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryPeriodTestLoader extends AsyncTaskLoader<Integer>{

	private Handler mHandler;
	private volatile boolean isCanceled = false;
	private int numPeriods;
	private boolean byLocation = true;
	/**
	 * Window length in days. It is static, so every instance shares it.
	 */
	private static int PERIOD_IN_DAYS = 7;
	
	public HistoryPeriodTestLoader(Context context, Handler h, int numPeriods, boolean byLocation) {
		super(context);
		mHandler = h;
		this.numPeriods = numPeriods;
		this.byLocation = byLocation;
	}

	@Override
	public Integer loadInBackground() {
		SpDbHelper dbHandler = Application.getDbHandler();
	
		if (byLocation) {
			
			dbHandler.deleteEntireTable(dbHandler.getDatabase(), "PovijestLokacija");
			
			ArrayList<Lokacija> allLocations = dbHandler.getLokacijaAll(0, 0);
			int locationsMax = allLocations.size();
			int locationsCounter = 0;
			Calendar curCalendar;
			int dateTillWeek;
			int dateSinceWeek;
			
			sendMessage(2, locationsMax);
			for (Lokacija curLocation : allLocations) {
				if (isCanceled) break;
				Log.d("HistoryPeriodTest", "Fetching history for location: " + curLocation.naziv + " in " + String.valueOf(PERIOD_IN_DAYS) + " day intervals.");
				
				curCalendar = Calendar.getInstance();
				dateTillWeek = DateTimeUtil.getDate(curCalendar.getTime());
				
				Calendar t = (Calendar) curCalendar.clone();
				// The stop date lies numPeriods windows back; for example, numPeriods 4 gives 28
				// days before today.
				t.add(Calendar.DATE, -((PERIOD_IN_DAYS*numPeriods)));
				dateSinceWeek = DateTimeUtil.getDate(t.getTime());
				
				// The counter is sent before it is incremented, so the first location reports 0.
				sendMessage(1, locationsCounter++);
				
				// With numPeriods 2, the first pass asks for today-6 to today and moves the end to
				// today-7. The second pass asks for today-13 to today-7 and moves the end to
				// today-14, which is not after the stop date. That makes exactly numPeriods
				// requests per location, each spanning PERIOD_IN_DAYS days inclusive.
				while (dateTillWeek > dateSinceWeek && !isCanceled) {
					Calendar tmpCalendar = (Calendar) curCalendar.clone();
					tmpCalendar.add(Calendar.DATE, -PERIOD_IN_DAYS + 1);
					AppController.ServerReadHistory(dateTillWeek, 4, curLocation.id, Application.getAppConfig(), dbHandler, DateTimeUtil.getDate(tmpCalendar.getTime()));
					curCalendar.add(Calendar.DATE, -PERIOD_IN_DAYS);
					dateTillWeek = DateTimeUtil.getDate(curCalendar.getTime());
				}
			}
			
			// The table name differs in case from the one deleted above; SQLite treats table names
			// case-insensitively.
			return (int)DatabaseUtils.longForQuery(dbHandler.getDatabase(), "SELECT count(*) FROM povijestlokacija", null);
		}
		else {
			dbHandler.deleteEntireTable(dbHandler.getDatabase(), "DnevnoIzvjesce");
			Calendar curCalendar;
			int dateTillWeek;
			int dateSinceWeek;
			int counter;
			curCalendar = Calendar.getInstance();
			dateTillWeek = DateTimeUtil.getDate(curCalendar.getTime());
			Calendar t = (Calendar)curCalendar.clone();
			t.add(Calendar.DATE, -((PERIOD_IN_DAYS*numPeriods)));
			dateSinceWeek = DateTimeUtil.getDate(t.getTime());

			// The total is numPeriods, matching the number of windows the loop below requests.
			sendMessage(2, numPeriods);
			
			counter = 0;
			while (dateTillWeek > dateSinceWeek && !isCanceled) {
				sendMessage(1, counter++);

				Calendar tmpCalendar = (Calendar)curCalendar.clone();
				tmpCalendar.add(Calendar.DATE, -PERIOD_IN_DAYS + 1);
				AppController.ServerReadHistory(dateTillWeek, 5, null, Application.getAppConfig(), dbHandler, DateTimeUtil.getDate(tmpCalendar.getTime()));
				curCalendar.add(Calendar.DATE, -PERIOD_IN_DAYS);
				dateTillWeek = DateTimeUtil.getDate(curCalendar.getTime());
			}
			
			return (int)DatabaseUtils.longForQuery(dbHandler.getDatabase(), "SELECT count(*) FROM dnevnoizvjesce", null);
		}
	}
	
	/**
	 * Clears the cancel flag so a restarted load can run. A new load starts here only when a
	 * content change was flagged; otherwise the caller has to call forceLoad.
	 */
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		isCanceled = false;
		if (takeContentChanged()) forceLoad();
		
	}

	/**
	 * The running loop stops after its current server request, because isCanceled is checked
	 * before each next request.
	 */
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		isCanceled = true;
		cancelLoad();
	}
	
	public static int getLokacijaSize() {
		SpDbHelper dbHandler = Application.getDbHandler();
		return dbHandler.getLokacijaCount();		
	}
	
	private void sendMessage(int what, int progress) {
		Message m = new Message();
		m.what = what;
		Bundle b = new Bundle();
		b.putInt("progress", progress);
		m.setData(b);
		m.setTarget(mHandler);
		m.sendToTarget();
	}
}
