/*
 * Asks the server to send a password reset for an email address. The button listener validates the
 * field and runs a new SendNewPasswordRequest. That task shows a cancelable progress dialog and
 * posts the email on a background thread, turning the outcome into a result code. 0 opens the
 * reset-sent screen and finishes this activity, 300 reports an unknown email, and -1 reports an
 * unknown response. Cancelling the dialog reaches onProgressCancel, which cancels the running
 * task.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.Config;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

public class PersonalForgotPasswordActivity extends Activity implements ProgressDialogFragment.OnProgressCanceledListener {

	/**
	 * Holds the most recent task so that onProgressCancel can cancel it; each tap builds a new
	 * task because an AsyncTask can run only once.
	 */
	private SendNewPasswordRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_forgot_password);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		etEmail = (EditText)findViewById(R.id.et_personal_email);
		ViewHelper.setClick(this, R.id.btn_personal_forgot_password, mResendPasswordListener);

		// Pre-fills the email only for a stored personal user with a non-empty username.
		UserData user = CommonFunctions.getUserData();
		if(user != null && user.userType == UserTypeEnum.PERSONAL_USER && !StringUtil.isNullOrEmpty(user.username)) {
			etEmail.setText(user.username);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private EditText etEmail;
	private final View.OnClickListener mResendPasswordListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The field is checked for emptiness first and for email format second; only a valid
			// address starts a request.
			if (etEmail.getText().toString().isEmpty())
				Toast.makeText(PersonalForgotPasswordActivity.this, R.string.personal_forgot_password_no_email,
								Toast.LENGTH_SHORT).show();
			else if(!StringUtil.checkIfValidEmail(etEmail.getText().toString()))
				Toast.makeText(PersonalForgotPasswordActivity.this,
						R.string.personal_forgot_password_email_not_valid, Toast.LENGTH_SHORT).show();
			else {
				request = new SendNewPasswordRequest();
				request.execute(etEmail.getText().toString());
			}
		}
	};

	private class SendNewPasswordRequest extends AsyncTask<String, Void, Integer> {

	        public static final String TAG_PROGRESS = "tag_progress";
		ProgressDialogFragment progressDialogFragment;

		@Override
		protected void onPreExecute() {
			progressDialogFragment = ProgressDialogFragment.getInstance(R.string.app_name,
										R.string.personal_waiting_for_response, true);
			progressDialogFragment.show(getFragmentManager(), TAG_PROGRESS);
			// Registering the activity as listener is what routes a cancel of the dialog to
			// onProgressCancel.
			progressDialogFragment.setListener(PersonalForgotPasswordActivity.this);
		}

		@Override
		protected Integer doInBackground(String... params) {
			RestClient client = new RestClient(Application.getAppConfig(), Application.getDbHandler());
			client.AddParam("email", params[0]);
			client.serverUrl = Config.getLoginServerWithService();
			try
			{
				// Only a 200 status returns the parsed response as the result code; any other
				// status or any exception falls through to -1.
				if(client.Execute(RestClient.RequestMethod.POST, ServerActionEnum.PERSONAL_RESET_PASSWORD) == 200)
				{
					return (int)client.getResponseParsed();
				}
				else
				{
					// Toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PersonalForgotPasswordActivity.this, R.string.no_connection_text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			progressDialogFragment.dismiss();
			// Result codes: 0 means the reset was sent, 300 an unknown email, -1 no usable
			// response; any other value just closes the dialog with no message.
			if (result == 0) {
				Intent i = new Intent(PersonalForgotPasswordActivity.this,
						PersonalPasswordResetSent.class);
				startActivity(i);
				finish();
			} else if (result == 300)
				Toast.makeText(PersonalForgotPasswordActivity.this, R.string.personal_email_not_found, Toast.LENGTH_SHORT).show();
			else if (result == -1)
				Toast.makeText(PersonalForgotPasswordActivity.this, R.string.email_server_response_unknown, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onProgressCancel() {
		request.cancel(true);
	}
}
