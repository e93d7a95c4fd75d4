/*
 * Fetches a login URL from the server for the stored user and opens it in WebViewActivity.
 * CheckTheServerUrlForImpersonification shows a progress dialog, then posts the stored username
 * and password in the background, adding formrowid and lokacijaId for the two form types. A 200
 * status yields the parsed response as the URL. onPostExecute dismisses the dialog and, for a
 * non-null URL, starts the web view with a title chosen by type. The context must be an Activity,
 * because it is cast to one for the fragment manager and for posting toasts.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.helpers.view.WebViewActivity;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

public class PersonalHelper {

	private static final String NEW_FORM_KEY = "00000000-0000-0000-0000-000000000000";

	public enum ImpersonificationType
	{
		LOGIN,
		EDIT_FORM,
		NEW_FORM
	}

	/**
	 * The type picks the extra parameters and the title: LOGIN sends only the credentials and gets
	 * an empty title, EDIT_FORM sends the given formRowId, and NEW_FORM sends NEW_FORM_KEY in its
	 * place; both form types send locationId.
	 */
	public static class CheckTheServerUrlForImpersonification extends AsyncTask<String, Void, String>
	{

		private ProgressDialogFragment dialog;
		public final Context context;
		private final ImpersonificationType impersonificationType;

		private String formRowId;
		private String locationId;
    		private final String TAG_GETTING_DIALOG = "gettingLinkDialog";

		/**
		 * Leaves formRowId and locationId null; LOGIN never sends them.
		 */
		public CheckTheServerUrlForImpersonification(Context context, ImpersonificationType impersonificationType)
		{
			this.context = context;
			this.impersonificationType = impersonificationType;
		}

		public CheckTheServerUrlForImpersonification(Context context, ImpersonificationType impersonificationType, String formRowId, String locationId)
		{
			this.context = context;
			this.impersonificationType = impersonificationType;
			this.formRowId = formRowId;
			this.locationId = locationId;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogFragment.getInstance(context.getString(R.string.app_name),
                                        context.getString(R.string.personal_fetching_data), false);
			dialog.show(((Activity)context).getFragmentManager(), TAG_GETTING_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Reads the stored user at run time; a stored record must exist, since its fields are
			// read without a null check.
			UserData ud = CommonFunctions.getUserData();
			RestClient restClient = new RestClient(Application.getAppConfig(), Application.getDbHandler());
			restClient.AddParam("username", ud.username);
			restClient.AddParam("password", ud.pass);
			if (impersonificationType.equals(ImpersonificationType.NEW_FORM))
			{
				restClient.AddParam("formrowid", NEW_FORM_KEY);
				restClient.AddParam("lokacijaId", locationId);
			}
			else if (impersonificationType.equals(ImpersonificationType.EDIT_FORM))
			{
				restClient.AddParam("formrowid", formRowId);
				restClient.AddParam("lokacijaId", locationId);
			}


			try
			{
				int statusCode = restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.PERSONAL_GET_LOGIN_URL);
				// A non-200 status and an exception both end in a no-connection toast and a null
				// result, and onPostExecute then opens nothing.
				if(statusCode == 200)
				{
					return (String)restClient.getResponseParsed();
				}
				else
				{
					// Toasts must be shown from the UI thread
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.no_connection_text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Toasts must be shown from the UI thread
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.no_connection_text, Toast.LENGTH_SHORT).show();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if(result != null)
			{
				String title = "";
				if (impersonificationType.equals(ImpersonificationType.NEW_FORM))
				{
					title = context.getString(R.string.personal_adding_form_title);
				}
				else if (impersonificationType.equals(ImpersonificationType.EDIT_FORM))
				{
					title = context.getString(R.string.personal_edit_form_title);
				}

				// The URL is passed under the url extra together with the type-based title;
				// starting through the Activity context keeps the web view in the current task.
				Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
				intent.putExtra("url", result);
				intent.putExtra("title", title);
				intent.putExtra("overrideUrlLoading", true);
				context.startActivity(intent);
			}
		}

	}

}
