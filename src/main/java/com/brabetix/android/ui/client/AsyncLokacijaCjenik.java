/*
 * Runs two server reads in the background: first the pricelist, then its price groups and
 * discounts. It stops at the first nonzero return code and skips any read once the task is
 * cancelled. A progress dialog is shown before the task runs and dismissed in onPostExecute, which
 * also runs after cancellation with a cancelled message. The final message reports whether the
 * pricelist with the given id now exists in the local database and when it was last synchronized.
 * That message is shown in a styled dialog at once, or added to the activity's pending dialogs
 * when the activity is not visible.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.text.format.DateFormat;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.helpers.AbortHttpHelper;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

/**
 * Performs downloading of location pricelist and price groups and discounts in background.
 * 
 */
public class AsyncLokacijaCjenik extends ManagedAsyncTask<String, Void, String> {
	/**
	 * The same instance is passed to both server reads and to the abort helper in cancel.
	 */
	private final AppController controller = new AppController();
	private static final String TAG_PROGRESS = "progress";
	public static final String TAG_CJENIK_DOWNLOADED = "cjenikDownloaded";
	/**
	 * Id used after the reads to look the pricelist up in the local database.
	 */
	private final String mCjenikId;
	/**
	 * Optional; when it is set before execute, both the progress dialog and the result dialog
	 * target this fragment.
	 */
	private Fragment mTargetFragment;

	public AsyncLokacijaCjenik(Activity activity, String fragmentTag, String cjenikId) {
		super(activity, fragmentTag);
		mCjenikId = cjenikId;
	}

	public void setTargetFragment(Fragment tf) {
		mTargetFragment = tf;
	}

	@Override
	protected String doInBackground(String... params) {
		String msg = null;
		// Returns null on success and an error string for the first failing read. Without a
		// network it returns a no-connection string and never contacts the server.
		if (ServiceStarter.isNetworkAvailable(getActivity())) {
			int returnCode;
			if (!this.isCancelled()) {
				// params[1] and params[2] must be decimal numbers for the two reads; a non-numeric
				// value throws NumberFormatException.
				returnCode = AppController.ServerReadCjenik(Application.getAppConfig(), Application.getDbHandler(), params[0], Long.parseLong(params[1]), this.controller);
				// A nonzero code ends the task before the second read runs.
				if (returnCode != 0)
					return getActivity().getString(R.string.visit_download_error);
			}
			if (!this.isCancelled()) {
				returnCode = AppController.ServerReadCjenikGrupaRabat(Application.getAppConfig(), Application.getDbHandler(), params[0], Long.parseLong(params[2]), this.controller);
				if (returnCode != 0)
					return getActivity().getString(R.string.visit_download_error);
			}
		} else {
			msg = getActivity().getString(R.string.visit_no_internet_connection);
		}
		return msg;
	}

	/**
	 * Called when asynchronous task is canceled from progress dialog. If AppController is found, method is called to abort reading data.
	 * 
	 * @see AppController
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (this.controller != null) {
			AbortHttpHelper helper = new AbortHttpHelper();
			// The abort is requested before the task itself is marked cancelled.
			helper.execute(this.controller);
		}
		return super.cancel(mayInterruptIfRunning);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ProgressDialogFragment pd = ProgressDialogFragment.getInstance(R.string.visit_pricelist_title, R.string.visit_downloading_prices, true);
		if (mTargetFragment != null) {
			pd.setTargetFragment(mTargetFragment, 0);
		}
		// Shown under TAG_PROGRESS so that onPostExecute can find it by tag.
		pd.show(getActivity().getFragmentManager(), TAG_PROGRESS);
	}
	
	@Override
	protected void onCancelled (){
		super.onCancelled();
		// Sends cancellation through the normal completion path, so the dialog is dismissed and
		// the user is told the download was cancelled.
		this.onPostExecute(getActivity().getString(R.string.visit_download_cancelled));
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		DialogFragment f = (DialogFragment) getActivity().getFragmentManager().findFragmentByTag(TAG_PROGRESS);
		if (f != null) f.dismissAllowingStateLoss();
		// A null result is reported as a completed download.
		String msg = result != null ? result : getActivity().getString(R.string.visit_download_complete);
		// The availability line reflects the database, not the result. A failed download can still
		// report prices as available if an earlier copy exists.
		Cjenik cjenik = Application.getDbHandler().getCjenikByCjenikId(mCjenikId);
		if (cjenik == null)
			msg += "\n" + getActivity().getString(R.string.visit_prices_not_available);
		else {
			msg += "\n" + getActivity().getString(R.string.visit_prices_available);
			if (cjenik.vrijemeSinkronizacije != null) {
				msg += " \n" + getActivity().getString(R.string.visit_pricelist_last_update);
				// Date and time use the device's locale formats and are appended after the
				// last-update label, separated by one space.
				String date = DateFormat.getDateFormat(getActivity()).format(cjenik.vrijemeSinkronizacije);
				String time = DateFormat.getTimeFormat(getActivity()).format(cjenik.vrijemeSinkronizacije);
				msg += date + " " + time;
			}
		}
		DialogFragmentStyled dialog;
		if (mTargetFragment != null) {
			dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, mTargetFragment);
		} else {
			dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
		}
		dialog.setMessageText(msg).setTitleText(getActivity().getString(R.string.visit_pricelist_title)).setOkButtonText(getActivity().getString(R.string.ok));

		// When the activity is not visible, the dialog and its tag are added to dialogsToShow
		// instead of being shown now.
		if (((ProtoActivity) getActivity()).isActivityVisible) {
			dialog.show(getActivity().getFragmentManager(), TAG_CJENIK_DOWNLOADED);
		} else {
			DialogFragmentBag bag = new DialogFragmentBag(dialog, TAG_CJENIK_DOWNLOADED);
			((ProtoActivity) getActivity()).dialogsToShow.add(bag);
		}
	}
}
