/*
 * Background loader that runs for a set number of seconds. Each pass clones a document through
 * ServerStressTest, starts ServerWriteReadService and sleeps two seconds. Progress goes to the
 * Handler as message 2 with the duration, then message 1 with the seconds elapsed. onStopLoading
 * sets isCanceled, which the loop reads after each sleep.
 */
package com.brabetix.android.test;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.services.ServerWriteReadService;

public class StressLoader extends AsyncTaskLoader<Integer>{

	/**
	 * Static, so each constructor call replaces the duration for every instance.
	 */
	private static int TIME_TO_TEST = 60; // given in seconds for a test duration
	private boolean isCanceled = false;
	private Handler mHandler;
	
	public StressLoader(Context context, Handler h, int timeToTest) {
		super(context);
		mHandler = h;
		TIME_TO_TEST = timeToTest;
	}

	@Override
	public Integer loadInBackground() {
		long timeNow = System.currentTimeMillis();
		// For example, timeToTest 60 puts the end 60000 ms after the start.
		long timeEnd = System.currentTimeMillis() + TIME_TO_TEST*1000;
		
		sendMessage(2, TIME_TO_TEST);
		
		while (System.currentTimeMillis() < timeEnd) {
			ServerStressTest.createNewDocument();
			Intent msgIntent = new Intent(getContext().getApplicationContext(), ServerWriteReadService.class);
	        getContext().startService(msgIntent);
				
	        // Whole seconds elapsed since the start; a pass at 4.5 s reports 4.
	        sendMessage(1, (int)(System.currentTimeMillis() - timeNow)/1000);
	        try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        // Cancellation is seen only after the sleep, so a stop can wait up to one more
	        // two-second pause.
	        if (isCanceled) {
	        	break;
	        }
		}
		
		// Returns the configured duration, not the time actually spent.
		return TIME_TO_TEST;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
	}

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
