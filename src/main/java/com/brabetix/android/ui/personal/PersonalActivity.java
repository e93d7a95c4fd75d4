/*
 * Sign-in screen for personal users, which hands the entered email and password to a headless
 * ActivationFragment and acts on the URL it reports back through loginResult. Each field shows a
 * clear icon while it holds text: the text watcher adds or removes the icon, and the touch
 * listener empties the field when the icon is tapped. A null URL only re-enables the sign-in
 * button. Any other URL fills and saves the stored user record, starts the splash screen and
 * finishes this activity. Up and Back both lead to the registration screen.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.login.ActivationFragment;
import com.brabetix.android.ui.login.SplashActivity;

import org.apache.commons.codec.binary.Hex;

public class PersonalActivity extends Activity implements ILogin {

	/**
	 * Tag under which the activation fragment is added, so that an activity recreated after a
	 * configuration change finds the fragment already there instead of adding a second one.
	 */
	private static final String TAG_ACTIVATION = "tag_activation";
	private ActivationFragment actFragment;

	private EditText etEmail;
	private EditText etPassword;
	private Button btnSignIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_layout);

		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.login_personal_title));
		getActionBar().setDisplayShowTitleEnabled(true);

		ConfigHelper.sendMixPanel(this, "Personal log in screen", false);

		TextView tvForgotPassword = (TextView)findViewById(R.id.tv_forgot_your_email);
		tvForgotPassword.setText(Html.fromHtml("<u>" + getString(R.string.login_personal_forgot_password).toUpperCase() + "</u>"));
		tvForgotPassword.setOnClickListener(forgotPasswordListener);
		btnSignIn = (Button)findViewById(R.id.btn_personal_sign_in);
		btnSignIn.setOnClickListener(signInListener);
		etEmail = (EditText)findViewById(R.id.et_personal_email);
		etPassword = (EditText)findViewById(R.id.et_personal_password);
		etEmail.setOnTouchListener(touchListener);
    	etEmail.addTextChangedListener(new GenericTextWatcher(etEmail));
		etPassword.setOnTouchListener(touchListener);
		etPassword.addTextChangedListener(new GenericTextWatcher(etPassword));

		// The fragment manager restores an already added fragment on recreation, so a new fragment
		// is created, the form pre-filled and the fragment added only on first creation.
		actFragment = (ActivationFragment)getFragmentManager().findFragmentByTag(TAG_ACTIVATION);
		if (actFragment == null) {
			actFragment = new ActivationFragment();
			UserData user = CommonFunctions.getUserData();
			// Pre-fills only for a stored personal user with a non-empty username, and moves focus
			// to the password field so that only the password is left to type.
			if(user != null && user.userType == UserTypeEnum.PERSONAL_USER && !StringUtil.isNullOrEmpty(user.username)) {
				etEmail.setText(user.username);
				etPassword.requestFocus();
			}
			getFragmentManager().beginTransaction().add(actFragment, TAG_ACTIVATION).commit();
		}
		hideKeyboard();
	}

	/**
	 * With no focused view, the window's soft input mode is set to always hidden; otherwise the
	 * input method manager closes the keyboard attached to the focused view's window token.
	 */
	private void hideKeyboard() {
		if(this.getCurrentFocus() == null ) {
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}else {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(
					PersonalActivity.this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// FLAG_ACTIVITY_CLEAR_TOP brings an instance of the registration screen already in the
			// back stack forward and clears the activities above it.
			case android.R.id.home:
				startActivity(new Intent(this, PersonalRegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private final View.OnClickListener signInListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String email = etEmail.getText().toString();
			String password = etPassword.getText().toString();

			// Empty fields are checked first and the email format second; only input that passes
			// both reaches the fragment.
			if(StringUtil.isNullOrEmpty(email) || StringUtil.isNullOrEmpty(password)) {
				Toast.makeText(getApplicationContext(), PersonalActivity.this
						.getString(R.string.personal_registration_no_input), Toast.LENGTH_SHORT).show();
			} else {
				if(!StringUtil.checkIfValidEmail(email)) {
					Toast.makeText(getApplicationContext(), PersonalActivity.this
							.getString(R.string.personal_registration_email_not_valid), Toast.LENGTH_SHORT).show();
				} else {
					// The button stays disabled until loginResult gets a null URL, so repeated
					// taps cannot start a second request while one is running.
					actFragment.getProvisioningUrlAndLogin(email, password, "");
					view.setEnabled(false);
				}
			}

		}
	};

	private final View.OnClickListener forgotPasswordListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalActivity.this,
                                PersonalForgotPasswordActivity.class);
			startActivity(intent);
		}
	};

	// Clears the field when the clear icon at its right edge is tapped
	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
    	@Override
    	public boolean onTouch(View v, MotionEvent event)
    	{
    		boolean result = false;

    		final EditText edit = ((EditText)v);

    		// Index 2 of getCompoundDrawables is the right-hand drawable; when no clear icon is
    		// shown, every touch falls through to the field's normal handling.
    		if(edit.getCompoundDrawables()[2] != null)
    		{
    			// Hit area is the strip holding the icon, left of the right padding; for example,
    			// with width 400, right padding 16 and an icon 48 wide, only touches with x above
    			// 336 count.
    			if (event.getX() > edit.getWidth() - edit.getPaddingRight()
    	                            - edit.getCompoundDrawables()[2].getIntrinsicWidth())
    			{
            		// Only ACTION_UP clears the field, but down and move events inside the icon
            		// area are consumed too, so the field itself never handles that gesture.
            		if (event.getAction() == MotionEvent.ACTION_UP)
            		{
            			edit.setText("");
                    	setClearDrawable(edit, false);
                    	edit.requestFocus();
            		}
        			result = true;
    			}
    		}
    		return result;
    	}
    };

    /**
     * Keeps the clear icon in step with the content: shown while the text is non-empty, removed
     * once it is empty.
     */
    private class GenericTextWatcher implements TextWatcher
    {

    	private final View view;

    	private GenericTextWatcher(View view)
        {
        	this.view = view;
        }

		@Override
	    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	    }

		@Override
	    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			if(charSequence != null && charSequence.length() > 0)
			{
				setClearDrawable((EditText) view, true);
			}
			else
			{
				setClearDrawable((EditText) view, false);
			}
	    }

		@Override
	    public void afterTextChanged(Editable text) {

	    }

    }

	/**
	 * Replaces only the right-hand drawable and passes the left, top and bottom ones back
	 * unchanged; setCompoundDrawablesWithIntrinsicBounds sizes each to its intrinsic dimensions.
	 */
	private void setClearDrawable(EditText edit, boolean show)
    {
        Drawable[] drawables = edit.getCompoundDrawables();
        if(show)
        {
            drawables[2] = ContextCompat.getDrawable(this, R.drawable.clear_image);
        }
        else
        {
            drawables[2] = null;
        }
        edit.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

	@Override
	public void loginResult(String serverUrl) {
		// A null URL is treated as a failed attempt and only re-enables the sign-in button so the
		// user can try again.
		if(serverUrl == null)
		{
			btnSignIn.setEnabled(true);
		}
		else
		{
			// Reuses the stored record, so fields not set here keep their values; a new record is
			// made only when none is stored.
			UserData userData = CommonFunctions.getUserData();
			if(userData == null)
			{
				userData = new UserData();
			}
			userData.username = etEmail.getText().toString();
			userData.domain = "";
			// The hash is the hex encoding, in lowercase, of the bytes returned by DigestUtils.sha
			// for the password.
			userData.hash = new String(Hex.encodeHex(DigestUtils.sha(etPassword.getText().toString())));
			userData.guest = "";
			userData.pass = etPassword.getText().toString();
			userData.simSerial = BrabetixApplication.getSimSerialWithGUID(Application.getDbHandler());
			userData.serverUrl = serverUrl;
			userData.userType = UserTypeEnum.PERSONAL_USER;
			CommonFunctions.saveUserData(userData);
			CommonFunctions.addSplunkExtras();
            // The splash screen gets the loggedIn extra, and this activity finishes whether or not
            // starting it threw.
            Intent intent = new Intent(this, SplashActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("loggedIn", true);
            try {
                startActivity(intent);
            } catch (Exception ex) {

            }
			finish();
		}
	}

	@Override
	public void onBackPressed(){
		startActivity(new Intent(this, PersonalRegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
