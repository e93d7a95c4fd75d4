/*
 * Signs a user in from a login screen, which is either the target fragment or the host activity
 * and must implement ILogin. Three entry points (getProvisioningUrlAndLogin, activateUser,
 * activateByDeepLink) each start an AsyncTask that posts REST requests off the UI thread and turns
 * HTTP status codes and server error codes into a LoginResult status. On the UI thread a success
 * may wipe local data when the returned putnikId differs from the stored "putnik" record, keeping
 * the sim serial. It then signs in through AppController, may post a mobileConnected event through
 * AsyncWelcome, and reports a server name to loginScreen. Failures dismiss the progress dialog and
 * show a toast. The tasks share the Application database handler, the sim serial and the temporary
 * server URL in Config, and setOldUser must run before activateUser for the offline and
 * cached-server paths to apply.
 */
package com.brabetix.android.ui.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.Config;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.comm.entity.CProvisioningResponse;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained, UI-less fragment that owns the running login tasks and the progress dialog, so they
 * survive activity recreation.
 */
public class ActivationFragment extends Fragment implements
		ProgressDialogFragment.OnProgressCanceledListener {
	
	/**
	 * The same tag is used to add the dialog and to find it again, so dismissProgressDialog
	 * removes the one showProgressDialog added.
	 */
	private static final String TAG_PROGRESS = "tag_progress";
	/**
	 * Values stored in LoginResult.resultStatus. Zero is success, and each failure code selects
	 * its own toast string in the onPostExecute branches.
	 */
	private static final int LOGIN_RESULT_FAIL = 1;
	private static final int LOGIN_RESULT_FAIL_DEACTIVATED = 2;
	private static final int LOGIN_RESULT_FAIL_UNKNOWN_USER = 3;
	private static final int LOGIN_RESULT_FAIL_TRIAL_END = 4;
	private static final int LOGIN_RESULT_SUCCESS = 0;
	/**
	 * The four old* fields are written only by setOldUser and read by activateUser. oldHash is
	 * compared with getMD5Hash(password), so it must be in the same hex form.
	 */
	private String oldDomain;
	private String oldUser;
	private String oldHash;
	private String oldServerUrl;
	/**
	 * Kept so onProgressCancel can cancel the task started by activateUser.
	 */
	private AsyncActivation activationTask = null;
	/**
	 * Recomputed at the start of every activateUser call from the old* fields.
	 */
	private boolean sameUser = false;
	/**
	 * Set in onAttach and cleared in onDetach, so it is null while no host is attached.
	 */
	private ILogin loginScreen = null;
	private AsyncActivationWithDeepLink activationTaskDeepLink = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the running tasks and the old* fields across configuration
		// changes. onAttach then points loginScreen at the new host.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A target fragment takes precedence over the host activity. Either one must implement
		// ILogin, or the cast fails and is rethrown with the offending object's name.
		if (getTargetFragment() != null) {
			try {
				loginScreen = (ILogin) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getTargetFragment().toString()
						+ " must implement ILogin");
			}
		} else {
			try {
				loginScreen = (ILogin) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement ILogin");
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Callbacks that check loginScreen for null skip reporting while the fragment is detached.
		loginScreen = null;
	}

	/**
	 * Stores a fresh GUID as the sim serial, then starts GetProvisioningAndStartLoginProcess. That
	 * task builds its own activation request from username and password against the login server.
	 */
	public void getProvisioningUrlAndLogin(String username, String password,
			String domain) {
		Application.setSimSerial(GuidUtil.newId(), true,
				Application.getDbHandler());

		RestClient restClient = new RestClient(
				Application.getAppConfig(), Application.getDbHandler());

		JSONObject obj = new JSONObject();

		try {
			obj.put("domain", domain);
			obj.put("username", username);
		} catch (JSONException e) {
		}
		restClient.AddParam("data", obj.toString());

		new GetProvisioningAndStartLoginProcess(username, password)
				.execute(restClient);
	}

	public void activateUser(String domain, String ccode, String user,
			String password, boolean welcome) {
		// same user only when both domain and user match the previously stored ones
		if (oldDomain != null && oldUser != null) {
			if (!StringUtil.isNullOrEmpty(domain)
					&& domain.equals(oldDomain)
					&& !StringUtil.isNullOrEmpty(user)
					&& user.equals(oldUser)) {
				sameUser = true;
			} else {
				sameUser = false;
			}
		} else {
			sameUser = false;
		}

		// Checked once here, and only the offline shortcut below depends on it.
		boolean isNetworkAvailable = ServiceStarter
				.isNetworkAvailable(getActivity());

		// ... if not NETWORK && same user && same password == just login!
		if (!isNetworkAvailable && sameUser
				&& !StringUtil.isNullOrEmpty(password)
				&& getMD5Hash(password).equals(oldHash)
				&& !StringUtil.isNullOrEmpty(oldServerUrl)) {
			JsonActivateObject act = (JsonActivateObject) Application
					.getDbHandler().getAppDictionary(
							"activationRetention");

			if (act != null && !StringUtil.isNullOrEmpty(act.putnikId)
					&& act.active != 0) {
				// Signs in from the cached record and reports a null server name, without any
				// request or progress dialog.
				AppController.signIn(act, Application.getDbHandler());

				if (loginScreen != null) {
					loginScreen.loginResult(null);
				}
				return;
			}
		}

		// Created first but executed only after its request parameters are built below.
		activationTask = new AsyncActivation(welcome);

		// a new sim serial is only issued when the user differs from the old one
		if (!sameUser) {
			Application.setSimSerial(GuidUtil.newId(), true,
					Application.getDbHandler());
		}

		RestClient restClient = new RestClient(
				Application.getAppConfig(), Application.getDbHandler());

		restClient.AddParam("domena", domain);
		restClient.AddParam("username", user);
		restClient.AddParam("password", password);

		// Reduces to "different user, or no remembered server". In that case the provisioning
		// request goes in as the second parameter, so doInBackground looks up the server URL
		// before activating.
		if (!sameUser
				|| (sameUser && StringUtil.isNullOrEmpty(oldServerUrl))) {

			RestClient getProvisioning = new RestClient(
					Application.getAppConfig(), Application.getDbHandler());

			JSONObject obj = new JSONObject();

			try {
				obj.put("domain", domain);
				obj.put("username", user);
			} catch (JSONException e) {
			}
			getProvisioning.AddParam("data", obj.toString());

			activationTask.execute(restClient, getProvisioning);
		} else {

			// Without a second parameter doInBackground skips provisioning, so the remembered
			// server is placed in Config before the task starts.
			Config.setTempServerUrl(oldServerUrl);
			activationTask.execute(restClient);
		}
	}

	/**
	 * The device serial serves both as the stored sim serial and as the "username" parameter. A
	 * success in this flow always wipes local data and posts the welcome event.
	 */
	public void activateByDeepLink(String deviceSerial) {
		Application.setSimSerial(deviceSerial, true, Application.getDbHandler());
		activationTaskDeepLink = new AsyncActivationWithDeepLink(false);
		RestClient restClient = new RestClient(Application.getAppConfig(), Application.getDbHandler());
		restClient.AddParam("username",deviceSerial);
		activationTaskDeepLink.execute(restClient);
	}

	// hex encoded SHA-1 digest of the input
	private String getMD5Hash(String input) {
		return new String(Hex.encodeHex(DigestUtils.sha(input)));
	}

	/**
	 * The dialog targets this fragment so that cancelling it reaches onProgressCancel, and the
	 * final true argument is passed to getInstance.
	 */
	private void showProgressDialog() {
		ProgressDialogFragment fragment = ProgressDialogFragment.getInstance(
				R.string.login_login, R.string.login_login_message, true);

		fragment.setTargetFragment(ActivationFragment.this, 0);
		fragment.show(getFragmentManager(), TAG_PROGRESS);
	}

	/**
	 * dismissAllowingStateLoss lets task callbacks close the dialog even after the host has saved
	 * its state. It does nothing when no dialog with the tag exists.
	 */
	private void dismissProgressDialog() {

		DialogFragment df = (DialogFragment) getFragmentManager()
				.findFragmentByTag(TAG_PROGRESS);

		if (df != null) {
			df.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onProgressCancel() {
		if (activationTask != null) {
			activationTask.cancel(true);
		}
	}

	/**
	 * Parameter 0 is the activation request. The optional parameter 1 is the provisioning request
	 * that resolves the server URL first.
	 */
	private class AsyncActivation extends
			AsyncTask<RestClient, Void, LoginResult> {

		/**
		 * When true, signing in as a user different from the stored one also posts the welcome
		 * event before loginScreen is told.
		 */
		private boolean mWelcome = true;

		protected AsyncActivation(boolean welcomeEnabled) {
			mWelcome = welcomeEnabled;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(LoginResult resultObj) {
			super.onPostExecute(resultObj);
			if (isCancelled()) {
				return;
			}

			if (resultObj != null && resultObj.resultStatus == LOGIN_RESULT_SUCCESS) {

				// False when no "putnik" record is stored or its id differs. In that case all
				// local data is cleared, and the sim serial is read before clearing and written
				// back afterwards.
				boolean comparePutnik = checkIfSameUser(resultObj.activation.putnikId);

				if (!comparePutnik) {
					String sim = BrabetixApplication
							.getSimSerial(Application.getDbHandler());
					// do clean database
					BrabetixApplication.getInstance().clearApplicationData(
							Application.getAppConfig());

					// The handler may be gone after clearing, so a new one is built. If
					// construction throws, the raw database is opened only to read its version,
					// and the handler is built with that version and marked FailedUpdate.
					if (Application.getDbHandler() == null) {
						try {

							DbHandler dbHandler = new DbHandler(
									Application.getInstance(),
									Application.getAppConfig());
							BrabetixApplication.setDbHandler(dbHandler);

							dbHandler.dbState =DbHandler.DbState.StatusQuo ;

						} catch (Exception e) {
							SQLiteDatabase sdb = Application
									.getInstance()
									.openOrCreateDatabase(
											Application.getAppConfig()
													.getDbName(),
											SQLiteDatabase.OPEN_READWRITE, null);

							DbHandler dbHandler = new DbHandler(
									Application.getInstance(),
									sdb.getVersion(),
									Application.getAppConfig());

							dbHandler.dbState = DbHandler.DbState.FailedUpdate;
							BrabetixApplication.setDbHandler(dbHandler);

						}

					} else {
						((DbHandler) Application.getDbHandler()).dbState = DbHandler.DbState.StatusQuo;
					}

					BrabetixApplication.setSimSerial(sim, true,
							Application.getDbHandler());
					// clear the stored scheduled day after the data was cleared
					resetScheduledDayForToday(Application.getInstance());
				} else {
					// For the same user the dialog closes here. For a new user it stays open until
					// AsyncWelcome's onPostExecute dismisses it.
					dismissProgressDialog();
				}

				// Runs after any reset, so the activation is written through the newly installed
				// handler.
				AppController.signIn(resultObj.activation, Application.getDbHandler());

				// A welcome event is sent only for a changed user with mWelcome set. Otherwise the
				// provisioned or configured server name goes straight to the login screen.
				if (!comparePutnik && mWelcome) {
					AsyncWelcome as = new AsyncWelcome();
					as.execute(getWelcomeObject());
				} else if (loginScreen != null) {
					loginScreen.loginResult(resultObj.serverName);
				}
			} else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_DEACTIVATED) {
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_deactivated),
						Toast.LENGTH_SHORT).show();
			}
			else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_TRIAL_END) {
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_trial_expired),
						Toast.LENGTH_SHORT).show();
			} else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_UNKNOWN_USER) {
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_unknown),
						Toast.LENGTH_SHORT).show();
			} else {
				// Covers a null result and LOGIN_RESULT_FAIL.
				dismissProgressDialog();
				Toast.makeText(Application.getInstance(),
						Application.getInstance().getString(R.string.login_login_failed),
						Toast.LENGTH_SHORT).show();

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected LoginResult doInBackground(RestClient... arg0) {
			RestClient obj = arg0[0];

			RestClient getProvisioning = null;

			LoginResult result = new LoginResult();

			// A missing or null second parameter means the server URL is not looked up.
			if (arg0.length > 1 && arg0[1] != null) {
				getProvisioning = arg0[1];
			}

			try {
				// GET PROVISIONING:
				String serverUrl = null;
				if (getProvisioning != null) {

					// Provisioning succeeds only with HTTP 200 and a parsed response with status 0
					// and a non-empty server. For example status 0, aktivan 1, trialExpired 0 and
					// server "s" gives serverUrl "s", which is stored as the temporary server URL.
					int responseCode = getProvisioning.Execute(RestClient.RequestMethod.POST,
							ServerActionEnum.READ_SERVER_URL);
					if (responseCode == 200) {
						CProvisioningResponse response = (CProvisioningResponse) getProvisioning
								.getResponseParsed();
						if (response != null && response.status == 0
								&& !StringUtil.isNullOrEmpty(response.server)) {
							if (response.aktivan != 1) {
								// user deactivated
								result.resultStatus = LOGIN_RESULT_FAIL_DEACTIVATED;
								return result;
							}
							
							if (response.trialExpired != 0) {
								// trial expired
								result.resultStatus = LOGIN_RESULT_FAIL_TRIAL_END;
								return result;
							}
							serverUrl = response.server;

							Config.setTempServerUrl(serverUrl);
						} else {
							// Status -2 means unknown user. Any other non-zero status, a null
							// response or an empty server gives a generic failure.
							if (response!= null && response.status == -2) {
								// user not found in provisioning server
								result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
								return result;
							} 

							result.resultStatus = LOGIN_RESULT_FAIL;
							return result;
						}
					} else {
						result.resultStatus = LOGIN_RESULT_FAIL;
						return result;
					}
				} else {
					// Without provisioning, the reported server name comes from
					// Config.getServerOnly().
					serverUrl = Config.getServerOnly();
				}

				// :END PROVISIONING
				// from now on activate, will point to provisioned server:
				obj.serverUrl = Application.getAppConfig().getServerUrl();

				int responseCode = obj.Execute(RestClient.RequestMethod.POST,
						ServerActionEnum.ACTIVATE);

				if (responseCode == 403) {
					// map the server error code to a login result
					int brabetixResponseCode = AppController.checkResponse(responseCode,
									obj);

					// A 403 is decoded by AppController.checkResponse: 44 means trial ended, 41
					// and 42 unknown user, 43 deactivated, and any other code a generic failure.
					// Any other non-200 status also fails.
					if (brabetixResponseCode == 44) {
						result.resultStatus = LOGIN_RESULT_FAIL_TRIAL_END;
						return result;
					} else if (brabetixResponseCode == 41) {
						result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
						return result;
					} else if (brabetixResponseCode == 43) {
						result.resultStatus = LOGIN_RESULT_FAIL_DEACTIVATED;
						return result;
					} else if (brabetixResponseCode == 42) {
						result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
						return result;
					}
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				} else if (responseCode != 200) {
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				}

				JsonActivateObject obj_put = (JsonActivateObject) obj.getResponseParsed();

				// Success requires a parsed JsonActivateObject with a non-null putnikId. Its
				// active flag is not checked in this task.
				if (obj_put == null || obj_put.putnikId == null) {
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				}

				result.activation = obj_put;
				result.serverName = serverUrl;
				result.resultStatus = LOGIN_RESULT_SUCCESS;

			} catch (Exception e) {
				// Any exception is passed to the application exception handler and reported as a
				// generic failure.
				Application.getExceptionHandler().handle(e);

				result.resultStatus = LOGIN_RESULT_FAIL;
				return result;
			}

			return result;
		}
	}
	
	/**
	 * Deep-link activation goes to the login server with no provisioning step. On success it
	 * always resets local data and passes the server name to AsyncWelcome as the URL for the
	 * event.
	 */
	private class AsyncActivationWithDeepLink extends
			AsyncTask<RestClient, Void, LoginResult> {

		private boolean mWelcome = true;

		AsyncActivationWithDeepLink(boolean welcomeEnabled) {
			mWelcome = welcomeEnabled;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(LoginResult resultObj) {
			super.onPostExecute(resultObj);
			if (isCancelled()) {
				return;
			}

			if (resultObj != null && resultObj.resultStatus == LOGIN_RESULT_SUCCESS) {
				String sim = BrabetixApplication
						.getSimSerial(Application.getDbHandler());
				// do clean database
				BrabetixApplication.getInstance().clearApplicationData(
						Application.getAppConfig());

				if (Application.getDbHandler() == null) {
					try {
						DbHandler dbHandler = new DbHandler(
								Application.getInstance(),
								Application.getAppConfig());
						BrabetixApplication.setDbHandler(dbHandler);
						dbHandler.dbState = DbHandler.DbState.StatusQuo;
					} catch (Exception e) {
						SQLiteDatabase sdb = Application
								.getInstance()
								.openOrCreateDatabase(
										Application.getAppConfig()
												.getDbName(),
										SQLiteDatabase.OPEN_READWRITE, null);
						DbHandler dbHandler = new DbHandler(
								Application.getInstance(),
								sdb.getVersion(),
								Application.getAppConfig());
						dbHandler.dbState = DbHandler.DbState.FailedUpdate;
						BrabetixApplication.setDbHandler(dbHandler);
					}
				} else {
					((DbHandler) Application.getDbHandler()).dbState = DbHandler.DbState.StatusQuo;
				}
				BrabetixApplication.setSimSerial(sim, true,
						Application.getDbHandler());
				// clear the stored scheduled day after the data was cleared
				resetScheduledDayForToday(Application.getInstance());
				AppController.signIn(resultObj.activation,
						Application.getDbHandler());

				AsyncWelcome as = new AsyncWelcome(resultObj.serverName);

				as.execute(getWelcomeObject());
			} else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_DEACTIVATED) {
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_deactivated),
						Toast.LENGTH_SHORT).show();
			}
			else if (resultObj != null
					&&
					 resultObj.resultStatus == LOGIN_RESULT_FAIL_TRIAL_END) {
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_trial_expired),
						Toast.LENGTH_SHORT).show();
			}
			else if (resultObj != null && resultObj.resultStatus == LOGIN_RESULT_FAIL_UNKNOWN_USER) {
				dismissProgressDialog();
				Toast.makeText(Application.getInstance(),
						Application.getInstance().getString(R.string.login_login_failed_unknown),
						Toast.LENGTH_SHORT).show();
			}
			else {
				dismissProgressDialog();
				Toast.makeText(Application.getInstance(),
						Application.getInstance().getString(R.string.login_login_failed),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected LoginResult doInBackground(RestClient... arg0) {
			RestClient obj = arg0[0];

			LoginResult result = new LoginResult();


			try {

				// The URL chosen here is also returned as serverName on success.
				obj.serverUrl = Config.getLoginServerWithService();

				int responseCode = obj.Execute(RestClient.RequestMethod.POST,
						ServerActionEnum.ACTIVATE_BY_DEEP_LINK);

				if (responseCode == 403) {
					// map the server error code to a login result
					int brabetixResponseCode = AppController.checkResponse(responseCode,
									obj);

					if (brabetixResponseCode == 44) {
						result.resultStatus = LOGIN_RESULT_FAIL_TRIAL_END;
						return result;
					} else if (brabetixResponseCode == 41) {
						result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
						return result;
					} else if (brabetixResponseCode == 43) {
						result.resultStatus = LOGIN_RESULT_FAIL_DEACTIVATED;
						return result;
					} else if (brabetixResponseCode == 42) {
						result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
						return result;
					}
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				} else if (responseCode != 200) {
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				}

				JsonActivateObject obj_put = (JsonActivateObject) obj.getResponseParsed();

				if (obj_put == null || obj_put.putnikId == null) {
					result.resultStatus = LOGIN_RESULT_FAIL;
					return result;
				}

				result.activation = obj_put;
				result.serverName = obj.serverUrl;
				result.resultStatus = LOGIN_RESULT_SUCCESS;

			} catch (Exception e) {
				Application.getExceptionHandler().handle(e);

				result.resultStatus = LOGIN_RESULT_FAIL;
				return result;
			}

			return result;
		}
	}

	/**
	 * Carries the outcome from doInBackground to onPostExecute. activation and serverName are
	 * filled only on success.
	 */
	private class LoginResult {
		public int resultStatus;
		public JsonActivateObject activation;
		public String serverName;
	}

	/**
	 * Posts an empty "domena" with username and password to the login server's ACTIVATE action.
	 * Unlike AsyncActivation, it performs the data reset and the sign-in inside doInBackground.
	 */
	private class GetProvisioningAndStartLoginProcess extends
			AsyncTask<RestClient, Void, LoginResult> {
		String username;
		String password;

		private GetProvisioningAndStartLoginProcess(String username,
				String password) {
			super();
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected LoginResult doInBackground(RestClient... params) {
			LoginResult result = new LoginResult();

			RestClient obj = params[0];

			try {
				RestClient obj_get = new RestClient(
						Application.getAppConfig(), Application.getDbHandler());

				obj_get.AddParam("domena", "");
				obj_get.AddParam("username", this.username);
				obj_get.AddParam("password", this.password);

				// The request goes to the login server directly, with no provisioning step.
				obj_get.serverUrl = Config.getLoginServerWithService();

				try {
					int responseCode = obj_get.Execute(RestClient.RequestMethod.POST,
							ServerActionEnum.ACTIVATE);

					if (responseCode == 403) {
						// map the server error code to a login result
						int brabetixResponseCode = AppController.checkResponse(responseCode,
								obj_get);

						if (brabetixResponseCode == 44) {
							result.resultStatus = LOGIN_RESULT_FAIL_TRIAL_END;
							return result;
						} else if (brabetixResponseCode == 41) {
							result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
							return result;
						} else if (brabetixResponseCode == 43) {
							result.resultStatus = LOGIN_RESULT_FAIL_DEACTIVATED;
							return result;
						} else if (brabetixResponseCode == 42) {
							result.resultStatus = LOGIN_RESULT_FAIL_UNKNOWN_USER;
							return result;
						}

						result.resultStatus = LOGIN_RESULT_FAIL;
						return result;
					} else if (responseCode != 200) {
						result.resultStatus = LOGIN_RESULT_FAIL;
						return result;
						
					}
					
					JsonActivateObject jao = (JsonActivateObject) obj_get.getResponseParsed();
					
					
					// Requires a parsed object with a putnikId and active equal to 1; anything
					// else is a generic failure.
					if (jao != null && jao.putnikId != null && jao.active == 1 ) {
						// Compared before signIn, so this sees the previously signed-in putnik.
						boolean comparePutnik = checkIfSameUser(jao.putnikId);
						if (!comparePutnik) {
							String sim = BrabetixApplication.getSimSerial(Application.getDbHandler());
							// do clean database
							BrabetixApplication.getInstance().clearApplicationData(
									Application.getAppConfig());
		
							if (Application.getDbHandler() == null) {
								try {
		
									DbHandler dbHandler = new DbHandler(
											Application.getInstance(),
											Application.getAppConfig());
									BrabetixApplication.setDbHandler(dbHandler);
		
									dbHandler.dbState =DbHandler.DbState.StatusQuo ;
		
								} catch (Exception e) {
									SQLiteDatabase sdb = Application
											.getInstance()
											.openOrCreateDatabase(
													Application.getAppConfig()
															.getDbName(),
													SQLiteDatabase.OPEN_READWRITE, null);
		
									DbHandler dbHandler = new DbHandler(
											Application.getInstance(),
											sdb.getVersion(),
											Application.getAppConfig());
		
									dbHandler.dbState = DbHandler.DbState.FailedUpdate;
									BrabetixApplication.setDbHandler(dbHandler);
		
								}
		
							} else {
								((DbHandler) Application.getDbHandler()).dbState = DbHandler.DbState.StatusQuo;
							}
		
							BrabetixApplication.setSimSerial(sim, true,
									Application.getDbHandler());
						    } 
						// The user type is forced to PERSONAL_USER before signIn stores it. The
						// reported server is Config.getLoginServer().
						jao.userType = UserTypeEnum.PERSONAL_USER;
						result.activation = jao;
						result.serverName = Config.getLoginServer();
						result.resultStatus = LOGIN_RESULT_SUCCESS;
						AppController.signIn(jao, Application.getDbHandler());
						((DbHandler) Application.getDbHandler()).dbState = DbHandler.DbState.StatusQuo;

					} else {
						result.resultStatus = LOGIN_RESULT_FAIL;
						return result;
					}
					
				} catch (Exception exc) {
					// Any failure in the request or reset returns null. onPostExecute then takes
					// its final branch and shows the generic failure toast.
					loginScreen.loginResult(null);
					exc.printStackTrace();
					return null;
				}

			} catch (Exception e) {

				// Only the RestClient construction is left to fail here, and it also yields null.
				e.printStackTrace();
				return null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(LoginResult resultObj) {
			super.onPostExecute(resultObj);
			
			if (resultObj != null && resultObj.resultStatus == LOGIN_RESULT_SUCCESS) {

				// Applied on the UI thread, before the welcome event is built.
				Config.setTempServerUrl(resultObj.serverName);
				

				// AppController.signIn has already run in doInBackground. This comparison
				// therefore reads the stored "putnik" record as it stands after sign-in.
				boolean comparePutnik = checkIfSameUser(resultObj.activation.putnikId);
				

				if (!comparePutnik) {
					AsyncWelcome as = new AsyncWelcome();
					as.execute(getWelcomeObject());
				}
				else {
					loginScreen.loginResult(resultObj.serverName);
				}
			} else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_DEACTIVATED) {
				// Unlike AsyncActivation, every failure branch here also reports a null server
				// name to loginScreen.
				loginScreen.loginResult(null);
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_deactivated),
						Toast.LENGTH_SHORT).show();
			}
			else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_TRIAL_END) {
				loginScreen.loginResult(null);
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_trial_expired),
						Toast.LENGTH_SHORT).show();
			}
			else if (resultObj != null
					&& resultObj.resultStatus == LOGIN_RESULT_FAIL_UNKNOWN_USER) {
				loginScreen.loginResult(null);
				dismissProgressDialog();
				Toast.makeText(
						Application.getInstance(),
						Application.getInstance().getString(
								R.string.login_login_failed_unknown),
						Toast.LENGTH_SHORT).show();
			} else {
				loginScreen.loginResult(null);
				dismissProgressDialog();
				Toast.makeText(Application.getInstance(),
						Application.getInstance().getString(R.string.login_login_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns false when no "putnik" record is stored. Ids are compared ignoring case, so a stored
	 * "AB12" matches a returned "ab12".
	 */
	private boolean checkIfSameUser(String putnikId) {
		CPutnik pu = (CPutnik) Application.getDbHandler().getAppDictionary(
				"putnik");

		return pu!=null && pu.id.equalsIgnoreCase(putnikId);
	}

	/**
	 * Posts the welcome event and hands back the same WelcomeObject. The dialog is dismissed and
	 * loginScreen is told even when the post threw.
	 */
	private class AsyncWelcome extends
			AsyncTask<WelcomeObject, Void, WelcomeObject> {

		/**
		 * An empty string means the event goes to the configured server URL.
		 */
		String serverUrl = "";

		public AsyncWelcome() {
		}

		public AsyncWelcome(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		@Override
		protected void onPostExecute(WelcomeObject resultObj) {
			super.onPostExecute(resultObj);
			if (loginScreen != null && !isCancelled()) {
				loginScreen.loginResult(resultObj.serverUrl);
			}

			dismissProgressDialog();
		}

		@Override
		protected WelcomeObject doInBackground(WelcomeObject... arg0) {
			WelcomeObject obj = arg0[0];

			RestClient rest = new RestClient(Application.getAppConfig(),
					Application.getDbHandler());
			// The single record is wrapped in brackets so it is sent as a one-element JSON array.
			rest.AddParam("data", "[" + obj.writer.toString() + "]");

			try {
				if (!StringUtil.isNullOrEmpty(serverUrl)) {
					rest.serverUrl = serverUrl;
				} else {
					rest.serverUrl = Application.getAppConfig().getServerUrl();
				}
				rest.Execute(RestClient.RequestMethod.POST, ServerActionEnum.WRITE);

			} catch (Exception e) {
				// Failure is only handed to the exception handler, and the login still completes
				// in onPostExecute.
				Application.getExceptionHandler().handle(e);
			}

			return obj;
		}
	}

	/**
	 * Builds a mobileConnected event whose GUID is used both as the event id and as the record id.
	 * The event is then wrapped as table "Dogadjaj" with that id and the event data.
	 */
	private WelcomeObject getWelcomeObject() {
		WelcomeObject obj = new WelcomeObject();

		SPJsonWriter ret = new SPJsonWriter();

		String id = GuidUtil.newId();

		try {
			SPJsonWriter json = new SPJsonWriter();
			json.add("id", id);
			json.add("tip", DogadjajTypeEnum.mobileConnected.toString());
			json.add("lokacijaId", null);
			json.add("status", 1);
			json.add("opis", null);
			json.add("datumVrijeme", DateTimeUtil.toISODateTime(null));

			GPS gps = BrabetixApplication.getLocation();

			// When no location is known, a default GPS instance is sent in its place.
			if (gps == null) {
				gps = new GPS();
			}
			JSONObject jgps = new JSONObject();

			jgps.put("latitude", gps.latitude);
			jgps.put("longitude", gps.longitude);
			jgps.put("starostOcitanja", String.valueOf(gps.starostOcitanja));

			json.add("gps", jgps);
			json.add("porukaId", null);

			ret.add("table", "Dogadjaj");
			ret.add("id", id);
			ret.add("data", json.json);

		} catch (Exception e) {
			Application.getExceptionHandler().handle(e);
		}

		obj.writer = ret;
		// This URL is what AsyncWelcome reports to loginScreen, not where the event is posted.
		obj.serverUrl = Config.getServerOnly();

		return obj;
	}

	/**
	 * Pairs the event payload with the server name later reported to the login screen.
	 */
	private class WelcomeObject {
		SPJsonWriter writer;
		String serverUrl;
	}

	/**
	 * Must be called before activateUser. hash should be the lowercase hex output of getMD5Hash
	 * for the stored password, because the offline path compares it with String.equals.
	 */
	protected void setOldUser(String domain, String user, String hash, String oldServer) {
		oldDomain = domain;
		oldUser = user;
		oldHash = hash;
		oldServerUrl = oldServer;
	}
	
	/**
	 * Writes an empty "today_scheduled" value into the preferences file named by the app config.
	 * It runs after local data is cleared, and commit writes synchronously and returns whether the
	 * write succeeded.
	 */
	public boolean resetScheduledDayForToday(BrabetixApplication app) {
		SharedPreferences settings = app.getSharedPreferences(
				Application.getAppConfig().getPrefs(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = settings.edit();
		
		String day = "";

		edt.putString("today_scheduled", day);
		
		return edt.commit();
	}
}
