/*
 * Runs one price scan read through AppController on a background thread and tells the hosting
 * activity, through IAsyncTaskController, before the work starts and after it ends. The same
 * controller instance is used by doInBackground and by the cancel path, so abortRequest is sent to
 * the controller that is doing the read.
 */
package com.brabetix.android.ui.pricescan;

import android.app.Activity;

import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IAsyncTaskController;

public class AsyncDownloadPricescan extends ManagedAsyncTask<String, Void, Void>{
	
	AppController controller = new AppController();
	public AsyncDownloadPricescan(Activity activity, String tag) {
		super(activity, tag);
		try {
            // The cast only checks the activity's type here, so a wrong host fails when the task
            // is built, not later in the callbacks.
            IAsyncTaskController controller = (IAsyncTaskController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IAsyncTaskController");
        }
	}
	@Override
	protected Void doInBackground(String... params) {
		// The read uses the first two params and runs only when the first one is non-null.
		if(  (params != null) &&  (params[0] != null)){
			controller.ServerReadMorePricescan(params[0], params[1], com.brabetix.android.common.Application.getAppConfig(), com.brabetix.android.common.Application.getDbHandler());			
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		((IAsyncTaskController)getActivity()).preExecute();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		((IAsyncTaskController)getActivity()).postExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// abortRequest runs on a new thread, not on the thread that delivers onCancelled.
		Thread abort = new Thread(new Runnable() {

			@Override
			public void run() {
				controller.abortRequest();
			}
		});
		abort.start();
	}

}
