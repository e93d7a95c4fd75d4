/*
 * Handles incoming deep-link URIs by branching on their status query parameter. "100" starts a
 * server write, shows a progress dialog and waits for a local UPDATE broadcast before opening
 * HomeDrawerActivity with the link's lokacijaId and formrowid. "101" opens HomeDrawerActivity at
 * once without formrowid. "200" asks the user to confirm the named user, then starts a login
 * through ActivationFragment, and loginResult stores user data on a non-null server URL. "900"
 * leaves the splash screen showing; any other status, a missing status or missing data goes to
 * SplashActivity.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.login.ActivationFragment;
import com.brabetix.android.ui.login.SplashActivity;

import org.apache.commons.codec.binary.Hex;

public class DeepLinkIntentActivity extends Activity implements ILogin {
	/**
	 * Extra keys that HomeDrawerActivity receives from this activity.
	 */
	public final static String KEY_LOKACIJA = "lokacijaId";
	public final static String KEY_FORM_ID = "formrowid";
	public final static String FORM_EDITING = "formediting";
	
	/**
	 * Set in openClientForms and read later by mReceiver, once the server write reports back.
	 */
	private Uri deepLink;
	/**
	 * Kept from loginUser until loginResult builds UserData from them.
	 */
	private String user, pass;
	
	private ProgressDialogFragment progress;
	private LocalBroadcastManager mLocalBroadcastManager;	
	private static final String TAG_PROGRESS = "tag_progress"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_intent_login_activity);
        ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash);
		// dohvat parametara
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
        	// Local variable that shadows the field; the field is set only in openClientForms.
        	Uri deepLink = intent.getData();
        	
        	String status = deepLink.getQueryParameter("status");
            if(!StringUtil.isNullOrEmpty(status)) {
            	switch (status) {
				case "100":
					openClientForms(deepLink, true);
					break;
				case "101":
					openClientForms(deepLink, false);
					break;
				case "200": // povuci user id, password, pokreni ActivationFragment za loga i slicno
					// Any page or app can send this link, so the user confirms the account first.
					final Uri loginLink = deepLink;
					// The dialog shows the link's user value as its message. setCancelable(false)
					// means only the two buttons close it, leading to the login or to
					// SplashActivity.
					new AlertDialog.Builder(this).setTitle(R.string.login_personal_title).setMessage(deepLink.getQueryParameter("user"))
							.setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									loginUser(loginLink);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startSplashActivity();
								}
							}).setCancelable(false).show();
					break;
				case "900":
					break;
				default:
					toastMessageParameter(deepLink);
					startSplashActivity();
					break;
				}
            } else {
            	startSplashActivity();
            }
        } else {
        	startSplashActivity();
        }
	}
	
	private void deleteFormDraft(String templateId, String lokacijaId) {
		if (!StringUtil.isNullOrEmpty(templateId) && !StringUtil.isNullOrEmpty(lokacijaId)) {
			try {
				SpDbHelper dbHelper = Application.getDbHandler();
				Anketa a = dbHelper.getAnketaById(templateId, lokacijaId, 0); // Getting the draft
				dbHelper.deleteAnketa(dbHelper.getDatabase(), a.id); // deleting the form
			} catch (NoDataException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used for unrecognised statuses; shows the link's message parameter only when it is
	 * non-empty.
	 */
	private void toastMessageParameter(Uri deepLink) {
		String message = deepLink.getQueryParameter("message");
		if (!StringUtil.isNullOrEmpty(message)) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startSplashActivity() {
		// CLEAR_TOP together with finish() removes this activity, so Back does not return to it.
		Intent i = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
	}
	
	private void openClientForms(Uri deepLink, boolean startSync) {		
		// Both branches need lokacijaId; without it the link falls through to SplashActivity.
		if (!StringUtil.isNullOrEmpty(deepLink.getQueryParameter("lokacijaId"))) {
			this.deepLink = deepLink;
			if (startSync) {
				// CLIENT INTENT - pozovi sync
				CommonFunctions.StartServerWriteService(this);
				progress = ProgressDialogFragment.getInstance(R.string.app_name, R.string.main_busy_server_message, false);
				progress.show(this.getFragmentManager(), TAG_PROGRESS);
				
				// local broadcast za odgovor
				mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.brabetix.android.UPDATE");
				mLocalBroadcastManager.registerReceiver(mReceiver, filter);
			
			} else {			
				// CLIENT INTENT - without sync - popuni, update ili otvori novu
				Intent homeDrawerIntent = new Intent(this, HomeDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				homeDrawerIntent.putExtra(KEY_LOKACIJA, deepLink.getQueryParameter("lokacijaId"));
				homeDrawerIntent.putExtra(FORM_EDITING, true);
				startActivity(homeDrawerIntent);
				
				finish();
			}
		} else {
			startSplashActivity();
		}		
	}
		
	// RECEIVERI
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals("com.brabetix.android.UPDATE")) {
				Bundle b = intent.getExtras();
				if (b != null) {
					// A missing Bundle, or a Result other than UPDATE_SUCCESS or UPDATE_FAILED, is
					// ignored and the progress dialog stays up.
					if (b.getInt("Result") == HomeDrawerActivity.UPDATE_SUCCESS) {
						Intent homeDrawerIntent = new Intent(DeepLinkIntentActivity.this, HomeDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						homeDrawerIntent.putExtra(KEY_LOKACIJA, deepLink.getQueryParameter("lokacijaId"));
						homeDrawerIntent.putExtra(KEY_FORM_ID, deepLink.getQueryParameter("formrowid"));
						homeDrawerIntent.putExtra(FORM_EDITING, true);
						progress.dismiss();
						
						startActivity(homeDrawerIntent);
						
						finish();
					} else if(b.getInt("Result") == HomeDrawerActivity.UPDATE_FAILED) {
						startSplashActivity();
					}
				}				
			}
		}
	};
	
	// LOGIN
	private void loginUser(Uri deepLink) {		
		user = deepLink.getQueryParameter("user");
		pass = deepLink.getQueryParameter("pass");

		// Both user and pass must be non-empty; otherwise the link goes to SplashActivity and no
		// fragment is added.
		if (!StringUtil.isNullOrEmpty(user) && !StringUtil.isNullOrEmpty(pass)) {		
			ActivationFragment actFragment = new ActivationFragment();
			getFragmentManager().beginTransaction().add(actFragment, "tag_activation").commit();	
			actFragment.getProvisioningUrlAndLogin(user, pass, "");
		} else {
			startSplashActivity();
		}		
	}
	
	@Override
	public void loginResult(String serverUrl) {
		// A null serverUrl counts as a failed login and leads to a plain SplashActivity without
		// the loggedIn extra.
		if(serverUrl != null) {
			UserData data = CommonFunctions.getUserData();
			// An existing UserData is reused, so fields not set below keep their stored values.
			if (data == null) {
				data = new UserData();
			}
			
			data.username = user;
			// Stores a hex string of DigestUtils.sha(pass); the plain pass is also stored in
			// data.pass below.
			data.hash = new String(Hex.encodeHex(DigestUtils.sha(pass)));
			data.guest = "";
			data.simSerial = BrabetixApplication.getSimSerialWithGUID(Application.getDbHandler());
			data.serverUrl = serverUrl;
			data.pass = pass;
			data.userType = UserTypeEnum.PERSONAL_USER;
			
			CommonFunctions.saveUserData(data);
			CommonFunctions.addSplunkExtras();
			
			Intent i = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("loggedIn", true);
			
			// A failure to start SplashActivity is swallowed, and finish() runs either way.
			try {
				startActivity(i);
			} catch (Exception ignored) {
			}
			finish();
		} else {
			// Logiranje je bilo neuspjesno, vracam na Splash
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mLocalBroadcastManager!= null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brabetix.android.UPDATE");
			// Unregistering first keeps a single registration. After openClientForms registers in
			// onCreate, the first onResume would otherwise add a second one.
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
			mLocalBroadcastManager.registerReceiver(mReceiver, filter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
    	// While the activity is paused no receiver is registered, so an UPDATE broadcast sent in
    	// that window is not delivered here.
    	if(mLocalBroadcastManager!= null)
    		mLocalBroadcastManager.unregisterReceiver(mReceiver);	
	}
	
}//klasa Activity
