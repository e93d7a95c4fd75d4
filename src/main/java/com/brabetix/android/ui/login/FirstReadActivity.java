/*
 * Keeps a screen-on waiting screen while a retained work fragment runs, then either moves to the
 * home screen or reports the error and logs out. The activity gives the fragment its Handler and
 * the success and failure runnables. A recreated activity reuses the fragment found by tag,
 * finishes if that fragment is marked finished, and starts new work only if no fragment exists.
 */
package com.brabetix.android.ui.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.helpers.GCMHelper;
import com.brabetix.android.ui.HomeDrawerActivity;

public class FirstReadActivity extends Activity {

	private static final String TAG_WORK = "work";
	private RetainedFragment mWorkFragment;	
	
	private final Handler mHandler = new Handler();
	/**
	 * Success path: applies the locale and language settings, starts GCM registration only if the
	 * task is still PENDING, since an AsyncTask can be executed only once, then opens the home
	 * activity and closes this one. Exceptions from startActivity are swallowed so finish still
	 * runs.
	 */
	public final Runnable mUpdateResults = new Runnable() {
        public void run() {
            BrabetixApplication.setLocale(null);
            CommonFunctions.setLanguage(getBaseContext());   
            CommonFunctions.addSplunkExtras();            

            AsyncTask<Void, Void, Void> task = GCMHelper.googleCloudMessagingRegistration(FirstReadActivity.this);
            if (task != null && task.getStatus() == AsyncTask.Status.PENDING)
            	task.execute();
            
			Intent i = new Intent(FirstReadActivity.this, HomeDrawerActivity.class);
			try {
				startActivity(i);
			} catch (Exception e) {}				                   
            finish();
        }
    };

	/**
	 * Shows the out-of-memory message when that flag is set, resetting it so a later failure is
	 * not reported the same way; otherwise shows a no-connection message. Either way it posts
	 * mLogout to run 3000 ms later.
	 */
	public final Runnable mFirstReadFailed = new Runnable() {
        public void run() {
        	if (BrabetixApplication.isOutOfMemoryException){ 
        		Toast.makeText(getApplicationContext(), R.string.out_of_memory_message, Toast.LENGTH_LONG).show();
        		BrabetixApplication.isOutOfMemoryException = false;
        	}
        	else
        		Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();

        	mHandler.postDelayed(mLogout, 3000);
        }
    };

    private final Runnable mLogout = new Runnable() {    	
        public void run() {        	
        	// Logout and finish run on the UI thread and send the user back to SplashActivity.
        	runOnUiThread(new Runnable() {        		
				@Override
				public void run() {
		        	CommonFunctions.logOut((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE), FirstReadActivity.this, SplashActivity.class);		    	
		        	finish();
				}
			});
        }
    };    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_read_activity);
		
		if (savedInstanceState == null) {
			startFirstReadWrite();
		} else {
			mWorkFragment = (RetainedFragment)getFragmentManager().findFragmentByTag(TAG_WORK);
			if (mWorkFragment != null && mWorkFragment.finished)
				finish();
			if (mWorkFragment == null)
				startFirstReadWrite();
		}		
	}
	
	/**
	 * Back presses are ignored while the work runs.
	 */
	@Override
	public void onBackPressed() { }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate only checks that a saved bundle exists; when one does, it looks up the existing
		// fragment instead of starting new work.
		outState.putBoolean("started", true);
		super.onSaveInstanceState(outState);
	}
	
	private void startFirstReadWrite() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		FragmentManager fm = getFragmentManager();
		mWorkFragment = (RetainedFragment)fm.findFragmentByTag(TAG_WORK);
		// A fragment already registered under TAG_WORK is reused rather than adding a second one.
		if (mWorkFragment == null) {
			mWorkFragment = RetainedFragment.getInstance(mHandler, mUpdateResults, mFirstReadFailed);
			fm.beginTransaction()
				.add(mWorkFragment, TAG_WORK)
				.commit();			
		}					
 	}			
}
