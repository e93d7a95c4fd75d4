/*
 * Collects domain, user name and password, passes them to an ActivationFragment kept under a tag
 * in the fragment manager, and handles the outcome in loginResult, which saves the credentials and
 * returns to SplashActivity. When that fragment is first created it is given any previously saved
 * user data, and the fields are prefilled from it. The three fields share one focus listener and
 * one touch listener, and each has its own text watcher. Together these show a clear icon on the
 * right edge while a field has text and empty the field when the icon is tapped. Proxy credentials
 * entered in a dialog shown on resume are stored on BrabetixApplication and installed as the
 * process-wide java.net Authenticator.
 */
package com.brabetix.android.ui.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.dialog.DialogProxyUserPassFragment;
import com.brabetix.android.ui.personal.PersonalRegisterActivity;
import com.brabetix.android.ui.personal.PersonalResendMailActivity;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.codec.binary.Hex;

/**
 * Implements ILogin through loginResult, and IDialogFragmentListener for the proxy dialog opened
 * in onResume.
 */
public class LoginActivity extends Activity implements ILogin, IDialogFragmentListener {
	private EditText domain;
	private EditText user;
	private EditText password;
	/**
	 * Fragment with no view container that runs activateUser; it is found again by TAG_ACTIVATION
	 * after recreation, so the same instance keeps handling a request in progress.
	 */
	private ActivationFragment actFragment;

	public static final String TAG_ACTIVATION = "tag_activation";
	private static final String TAG_PROXY = "proxy_dialog";

	public View.OnClickListener noLoginInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PersonalResendMailActivity.class);
			startActivity(intent);
		}
	};


	public View.OnClickListener accessPersonalAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PersonalRegisterActivity.class);
			startActivity(intent);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ConfigHelper.sendMixPanel(this, "Clicked Getting started button and now on log in screen", false);

		CommonFunctions.setLanguage(getBaseContext());
		
		setContentView(R.layout.login);

		// The action bar may be absent depending on the theme, so it is checked before enabling
		// the up arrow that onOptionsItemSelected handles as android.R.id.home.
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
		}

		domain = (EditText) findViewById(R.id.editDomain);
		user = (EditText) findViewById(R.id.editUser);
		password = (EditText) findViewById(R.id.editPassword);
		
        // All three fields share the same focus and touch listeners, but each gets its own watcher
        // because the watcher must know which field's icon to change.
        domain.setOnFocusChangeListener(focusChangeListener);
        user.setOnFocusChangeListener(focusChangeListener);
        password.setOnFocusChangeListener(focusChangeListener);
        domain.setOnTouchListener(touchListener);
        user.setOnTouchListener(touchListener);
        password.setOnTouchListener(touchListener);
        
        domain.addTextChangedListener(new GenericTextWatcher(domain));
        user.addTextChangedListener(new GenericTextWatcher(user));
        password.addTextChangedListener(new GenericTextWatcher(password));
		
		Button button = (Button) findViewById(R.id.buttonSubmit);
		button.setOnClickListener(mSubmitListener);
		button.setOnLongClickListener(mSubmitListenerLong);
		
		// A fragment already registered under the tag, such as after a configuration change, is
		// reused as it is; only a new one is seeded with saved data and committed.
		actFragment = (ActivationFragment)getFragmentManager().findFragmentByTag(TAG_ACTIVATION);
		if(actFragment == null){
			actFragment = new ActivationFragment();
			UserData data = CommonFunctions.getUserData();
			// Saved data is used only when userType is null, and focus moves to the password when
			// a user name is prefilled.
			if (data != null && data.userType == null){
				actFragment.setOldUser(data.domain, data.username, data.hash, data.serverUrl);
		
				if(!StringUtil.isNullOrEmpty(data.domain)){
					domain.setText(data.domain);
				}
 							
				if(!StringUtil.isNullOrEmpty(data.username)){
					user.setText(data.username);
					password.requestFocus();
				}
			}
			
			getFragmentManager().beginTransaction().add(actFragment, TAG_ACTIVATION).commit();
		}
		
		BrabetixApplication.findLocation();

		TextView tvDontKnowLoginInfo = (TextView) findViewById(R.id.tv_no_login_info);
		// The label is uppercased and wrapped in u tags so that Html.fromHtml renders it
		// underlined.
		tvDontKnowLoginInfo.setText(Html.fromHtml("<u>" + getString(R.string.login_dont_know_my_login).toUpperCase() + "</u>"));
		tvDontKnowLoginInfo.setOnClickListener(noLoginInfoListener);

		LinearLayout llAccessPersonalAccount = (LinearLayout) findViewById(R.id.linear_access_personal_account);
		llAccessPersonalAccount.setOnClickListener(accessPersonalAccountListener);

		hideKeyboard();

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		//ProxyInfo settings
		if (CommonFunctions.isProxyActive() && CommonFunctions.isNetworkAvailable(getApplication())){
			// Shown on every resume while a proxy is active and the network is up; its positive
			// click is handled in onDialogPositiveClick, which recognises it by TAG_PROXY.
			DialogProxyUserPassFragment.newInstance(R.style.Theme_Gray)
				.setTitleText("Proxy settings")
				.setCancelButtonText(getString(R.string.cancel))
				.setOkButtonText(getString(R.string.submit))
				.show(getFragmentManager(), TAG_PROXY);
		}
	}
	
	/**
	 * With no focused view there is no window token to close the keyboard with, so the window's
	 * soft-input mode is set to keep it hidden instead.
	 */
	private void hideKeyboard() {
		if (getCurrentFocus() == null) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation clears back to SplashActivity with an extra that tells it not to send the
		// user back to this screen; onBackPressed sends the same intent.
		switch (item.getItemId()) {
 		case android.R.id.home:			
			startActivity(new Intent(this, SplashActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("noMoreTransferToLoginScreen", true));
 			break;
 		default:			
 			return super.onOptionsItemSelected(item);
 		}
		return true;
	}
	
	private View.OnClickListener mSubmitListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

			String domainInput = domain.getText().toString();
			String userInput = user.getText().toString();
			String pass = password.getText().toString();
			// All three fields must be non-empty; otherwise a toast is shown and nothing is sent
			// to the fragment.
			if (StringUtil.isNullOrEmpty(domainInput) || StringUtil.isNullOrEmpty(userInput) || StringUtil.isNullOrEmpty(pass)){
				
				Toast.makeText(getApplicationContext(),getString(R.string.personal_registration_no_input), Toast.LENGTH_SHORT).show();
				
				return;
			}
	
			actFragment.activateUser(domainInput, null, userInput, pass, true);
		}
	};

	/**
	 * Skips the empty-field check of mSubmitListener. A password ending in '#' has that last
	 * character removed and is sent with exitLoading false, so "secret#" is sent as "secret"; any
	 * other password is sent unchanged with exitLoading true. Returning true consumes the long
	 * click, so the normal click does not also fire.
	 */
	private View.OnLongClickListener mSubmitListenerLong = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			
			boolean exitLoading = false;
			if(password.getText().toString().endsWith("#")){
				exitLoading = false;
				actFragment.activateUser(domain.getText().toString(), null, user.getText().toString(), password.getText().toString().substring(0, password.getText().toString().length()-1), exitLoading);
			} else {
				exitLoading = true;
				actFragment.activateUser(domain.getText().toString(), null, user.getText().toString(), password.getText().toString(), exitLoading);
			}
			
			return true;
		}
	};

	/**
	 * Updates the saved UserData, or a new one if none is stored, with the current field values.
	 * It then clears back to SplashActivity with loggedIn set and finishes this activity.
	 */
	public void loginResult(String serverUrl) {

		//save username and password
		UserData data = CommonFunctions.getUserData();
		if (data == null)
			data = new UserData();

		data.username = user.getText().toString();
		data.domain = domain.getText().toString();

		// A hex string of the password digest is stored rather than the password text;
		// Hex.encodeHex gives two lowercase hex characters per byte, so a 20-byte digest becomes
		// 40 characters.
		byte[] bytesLogin = DigestUtils.sha(ViewHelper.getText(this, R.id.editPassword));
		data.hash = new String(Hex.encodeHex(bytesLogin));

		data.guest = "";
		data.simSerial = BrabetixApplication.getSimSerialWithGUID(Application.getDbHandler());
		
		// A null serverUrl keeps whatever URL was saved before.
		if(serverUrl != null){
			data.serverUrl = serverUrl;
		}
				
		// The proxy credentials set in onDialogPositiveClick are saved together with the login.
		data.proxyUser = BrabetixApplication.proxyUser;
		data.proxyPass = BrabetixApplication.proxyPass;

		CommonFunctions.saveUserData(data);
		
		CommonFunctions.addSplunkExtras();		

		Intent intent = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("loggedIn", true);

		// Any exception from startActivity is ignored, and finish runs either way, so this screen
		// closes after every result.
		try {
			startActivity(intent);
			
		} catch (Exception ex) {
		}  
		finish();
	}	
	
	/**
	 * This class allows to listen to text changes
	 */
	private class GenericTextWatcher implements TextWatcher{
	    
		private View view;
	    private GenericTextWatcher(View view) {
	        this.view = view;
	    }

	    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

	    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { 
	        if (charSequence != null && charSequence.length() > 0) {
	        	setClearDrawable((EditText) view, true);
	        } else {
	        	setClearDrawable((EditText) view, false);
	        }
	    }

	    public void afterTextChanged(Editable editable) {
	    }
	}

	/**
	 * Handling of focus change of the domain, username and password edit texts
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText baseView = (EditText) v;
			if (!hasFocus) {
				if (!((EditText) v).getText().toString().equals(""))
					setClearDrawable(baseView, true);
			}
		}
	};

	/**
	 * Handling of touches on the clear icon of the domain, username and password edit texts
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isConsumed = false;
			EditText baseView = (EditText) v;

			if (baseView.getCompoundDrawables()[2] != null) {
				if(event.getX() > (baseView.getWidth() - baseView.getPaddingRight() - baseView.getCompoundDrawables()[2].getIntrinsicWidth())){
					isConsumed = true;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						baseView.setText("");
						setClearDrawable(baseView, false);
						baseView.requestFocus();
					}
				}
			 }
			 return isConsumed;
		}
	};
	
	/**
	 * Index 2 is the right drawable in the left, top, right, bottom array from
	 * getCompoundDrawables; the other three are passed back unchanged.
	 */
	private void setClearDrawable(EditText view, boolean show){
		Drawable[] compDrawables = view.getCompoundDrawables();
        if (show) {
        	compDrawables[2] = getResources().getDrawable(R.drawable.clear_image);
        } else {
            compDrawables[2] = null;
        }
        
        view.setCompoundDrawablesWithIntrinsicBounds(compDrawables[0], compDrawables[1], compDrawables[2], compDrawables[3]);
	}

	/**
	 * For Proxy dialog fragment
	 * Mandatory method to implement
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {

		// Stores the proxy user and password on BrabetixApplication for loginResult, and installs
		// a default Authenticator that answers every java.net authentication request in the
		// process with them.
		if (TAG_PROXY.equals(dialog.getTag())) {
			final String proxyUser = ((DialogProxyUserPassFragment)dialog).getEditTextUsername().getText().toString();
			final String proxyPass = ((DialogProxyUserPassFragment)dialog).getEditTextPassword().getText().toString();
			BrabetixApplication.proxyUser = proxyUser;
			BrabetixApplication.proxyPass = proxyPass;
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
				}
			});
		}

	}

	/**
	 * Negative and cancel take no action, so earlier proxy settings stay as they were.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		
	}

	/**
	 * Does not call super, so the back key never finishes this activity directly; instead it goes
	 * to SplashActivity exactly as up navigation does.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, SplashActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("noMoreTransferToLoginScreen", true));
	}

}
