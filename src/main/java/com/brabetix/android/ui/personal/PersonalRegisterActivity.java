/*
 * Runs the personal sign-up screen. It checks an email and password on the device, then sends them
 * to the server from a background AsyncTask. On success it passes the email, the password and the
 * domain from the reply to a headless ActivationFragment. Each request is bracketed by a progress
 * dialog found by TAG_PROGRESS_DIALOG and by a disabled register button; every failure turns the
 * button back on. loginResult, the ILogin callback, either re-enables the form on a null URL or
 * saves the account and restarts at SplashActivity. The email field shows a clear icon while it
 * has text, and two link-styled labels open fixed HTML texts in a WebView dialog.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.entity.JsonRegistrationObject;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.RegUserData;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.login.ActivationFragment;
import com.brabetix.android.ui.login.LoginActivity;
import com.brabetix.android.ui.login.SplashActivity;
import com.brabetix.android.ui.util.view.EditTextShowHideLato;
import com.brabetix.android.ui.util.view.TextViewLatoLight;

import org.apache.commons.codec.binary.Hex;

/**
 * Implementing ILogin makes loginResult the point where a server URL, or null, comes back to this
 * screen. There the flow either ends or the form is made usable again.
 */
public class PersonalRegisterActivity extends Activity implements ILogin {

	/**
	 * Used both to look up a restored ActivationFragment and to add a new one. The two uses must
	 * keep the same value or a second fragment would be added on each recreation.
	 */
	private final static String TAG_ACTIVATION = "tag_activation";
	/**
	 * Headless fragment that is found or created in onCreate. onPostExecute calls it on errorCode
	 * 0, so it must be assigned before any RegisterFreeUserAsync delivers its result.
	 */
	private ActivationFragment actFragment;
	/**
	 * Shared key between onPreExecute, which shows the progress dialog under it, and
	 * onPostExecute, which finds the dialog by it to remove it. Changing one without the other
	 * would leave the dialog on screen.
	 */
	private static final String TAG_PROGRESS_DIALOG = "tag_progress_dialog";
	/**
	 * Email input. The register listener reads it for validation, and loginResult reads it again
	 * to become the saved username.
	 */
	private EditText etRegMail;
	/**
	 * Password input of the custom show/hide view. Its text is read through getEditTextValue in
	 * both the register listener and loginResult.
	 */
	private EditTextShowHideLato etShowHidePassword;
	/**
	 * Submit button. It is disabled for the whole time a request and its follow-up are pending,
	 * and enabled again on every failure path.
	 */
	private Button btnRegister;

	/**
	 * Inflates the layout, wires the listeners and link styling, hides the keyboard and makes sure
	 * exactly one ActivationFragment is attached. All findViewById calls depend on setContentView
	 * having run first, otherwise they return null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view looked up below must exist in this layout; a missing id gives null and a
		// NullPointerException at the listener call.
		setContentView(R.layout.personal_register_layout);

		// Together with the next line this shows the up arrow. A tap on it arrives in
		// onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The title is taken from resources, so it follows the device language.
		getActionBar().setTitle(getString(R.string.login_personal_register_title));
		getActionBar().setDisplayShowTitleEnabled(true);

		// The whole relative layout is the click target, so a tap anywhere in it, not only on its
		// label text, starts PersonalActivity.
		RelativeLayout rlSignIn = (RelativeLayout) findViewById(R.id.relative_label_sign_in);
		rlSignIn.setOnClickListener(signInListener);

		// The view with this id is used as the register button. Its listener runs the form checks
		// and starts the background request.
		btnRegister = (Button) findViewById(R.id.btn_personal_sign_in);
		btnRegister.setOnClickListener(registerListener);

		etRegMail = (EditText) findViewById(R.id.et_personal_email);
		// The touch listener reacts only to touches over the right-hand clear icon. It returns
		// false elsewhere, so normal editing is not affected.
		etRegMail.setOnTouchListener(touchListener);
		// The watcher adds the clear icon while the field holds text and removes it when the field
		// is empty. Only the email field gets this watcher and the touch listener, so the password
		// field never shows a clear icon.
		etRegMail.addTextChangedListener(new GenericTextWatcher(etRegMail));
		// Cast to the custom type so that getEditTextValue is available to the register listener
		// and to loginResult.
		etShowHidePassword = (EditTextShowHideLato)  findViewById(R.id.et_personal_password);
		TextViewLatoLight tvTermsOfService = (TextViewLatoLight) findViewById(R.id.tv_terms_of_service);
		TextViewLatoLight tvPrivacyPolicy = (TextViewLatoLight) findViewById(R.id.tv_privacy_policy);
		// Both labels get a link span over their current text. The text from the layout must
		// already be set when this runs, and later setText calls would drop the styling.
		makeTextViewHyperlink(tvTermsOfService);
		makeTextViewHyperlink(tvPrivacyPolicy);
		// The span only changes how the labels look. These click listeners do the work, each
		// building an HTML string and showing it in a WebView dialog.
		tvTermsOfService.setOnClickListener(TermsOfServiceListener);
		tvPrivacyPolicy.setOnClickListener(PrivacyPolicyListener);
		// Runs after all views are wired, so the focus check inside sees the screen's initial
		// focus state.
		hideKeyboard();
		
		// After a configuration change the FragmentManager restores the earlier fragment under
		// this tag. Looking it up first avoids adding a duplicate instance.
		actFragment = (ActivationFragment)
		        getFragmentManager().findFragmentByTag(TAG_ACTIVATION);
		    // Null only when no fragment with this tag exists yet, as on first creation.
		    if (actFragment == null) {
		        actFragment = new ActivationFragment();
		        // Added with a tag but no container, so the fragment has no view. commit schedules
		        // the transaction, but actFragment already holds the instance for later calls.
		        getFragmentManager().beginTransaction().add(actFragment, TAG_ACTIVATION).commit();
		    }
	}
	
	/**
	 * Hides the soft keyboard in one of two ways. With no focused view it sets the window's soft
	 * input mode to always hidden. Otherwise it asks InputMethodManager to hide input for the
	 * focused view's window token.
	 */
	private void hideKeyboard(){
		// This check must come first, because the other branch needs a focused view and would
		// throw a NullPointerException on null.
		if (getCurrentFocus() == null) {
			// The window flag affects how the keyboard is treated when the window gains focus; it
			// does not target a specific view.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// The system service is fetched from the activity and cast to InputMethodManager.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Flags 0 hides the keyboard without the HIDE_IMPLICIT_ONLY or HIDE_NOT_ALWAYS
			// conditions.
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}		
	}

	/**
	 * Handles only the up arrow in the action bar. Every other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP finishes every activity above an existing LoginActivity in the task, this
			// one included. If there is none, a new LoginActivity starts on top. This screen does
			// not call finish itself.
			Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Returning true marks the item as handled, so the default up handling does not run as
			// well.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows or removes the clear icon in the right-hand compound drawable slot and leaves the
	 * other three slots as they were. Example: show set to true puts clear_image at index 2 and
	 * applies the left, top, right and bottom drawables again.
	 */
	private void setClearDrawable(EditText edit, boolean show) {
		// The array order is left, top, right, bottom. Index 2 is the right edge that the touch
		// listener tests.
		Drawable[] compDrawables = edit.getCompoundDrawables();
		if (show) {
			// The drawable is fetched on every call, including while typing, because the watcher
			// calls this on each text change.
			compDrawables[2] = ContextCompat.getDrawable(this, R.drawable.clear_image);
		} else {
			// A null slot makes the touch listener's first condition false, so touches no longer
			// clear the field.
			compDrawables[2] = null;
		}
		// Editing the array does not update the view; this call does. Intrinsic bounds give each
		// drawable its natural size, which the touch listener relies on when it reads
		// getIntrinsicWidth.
		edit.setCompoundDrawablesWithIntrinsicBounds(compDrawables[0], compDrawables[1], compDrawables[2], compDrawables[3]);

	}
	
	/**
	 * Starts PersonalActivity without finishing this screen, so Back from there comes back here.
	 */
	private final OnClickListener signInListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PersonalActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Runs one registration request. The progress UI is set up on the main thread, the request
	 * runs on a worker thread, and the result is handled on the main thread. Params are the email,
	 * then the password. Each instance can be executed only once.
	 */
	private class RegisterFreeUserAsync extends AsyncTask<String, Void, JsonRegistrationObject>{
		
		/**
		 * Set in doInBackground and read in onPostExecute to call the activation fragment.
		 * AsyncTask makes values written in doInBackground visible to onPostExecute.
		 */
		private String userEmail;
		private String password;
		
		/**
		 * Runs on the main thread before the background work starts, so the dialog and the
		 * disabled button are in place before any request goes out.
		 */
		@Override
		protected void onPreExecute(){
			// Built through the fragment's getInstance factory with no title and the in-progress
			// message from resources.
			ProgressDialogFragment pd = ProgressDialogFragment.getInstance(null, getString(R.string.personal_registration_in_progress), false);
			// Shown under TAG_PROGRESS_DIALOG so that onPostExecute can find it by tag instead of
			// keeping a reference.
			pd.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
			// Disabling blocks a second submit while this task runs. Each failure branch in
			// onPostExecute enables the button again; success leaves it disabled.
			btnRegister.setEnabled(false);
			super.onPreExecute();
		}

		/**
		 * Runs on a worker thread. It wraps the credentials in a RegUserData and sends them only
		 * when a network is available, otherwise it returns a freshly built result object.
		 */
		@Override
		protected JsonRegistrationObject doInBackground(String... params) {
			// Index 0 is the email and index 1 the password, matching the order of the execute
			// call in registerListener. Fewer than two params would throw
			// ArrayIndexOutOfBoundsException.
			userEmail = params[0];
			password = params[1];		
			RegUserData userData = new RegUserData(userEmail,password);
			// This default is what is returned when no network is available. Its errorCode then
			// picks the branch in onPostExecute like any server reply would.
			JsonRegistrationObject regObject = new JsonRegistrationObject();
			// The network check comes first, so no request is attempted while offline.
			if(ServiceStarter.isNetworkAvailable(getApplicationContext())){
				// The server call blocks this worker thread until it returns. It gets the app
				// config and database handler, and its returned object replaces the default.
				regObject = AppController.serverSendFreeRegistrationData(getApplicationContext(), Application.getAppConfig(), Application.getDbHandler(), userData);
			} 

			return regObject;
		}

		/**
		 * Runs on the main thread with the object from doInBackground. It removes the progress
		 * dialog first, then branches on errorCode.
		 */
		@Override
		protected void onPostExecute(JsonRegistrationObject response){
			super.onPostExecute(response);
			// Looked up by the tag used in onPreExecute. If the dialog is already gone, the
			// removal is skipped.
			DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
        	// commitAllowingStateLoss avoids the IllegalStateException that commit throws after
        	// the activity has saved its state. That can happen when the task finishes while the
        	// screen is in the background.
        	if (f != null)
        		getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			JsonRegistrationObject regObject = response;
							
            // errorCode 0 means success. The button stays disabled, and loginResult enables it
            // again only when it receives a null server URL.
            if(regObject.errorCode==0){
            	 // Passes the credentials from this task's fields and the domain from the reply to
            	 // the fragment created in onCreate.
            	 actFragment.getProvisioningUrlAndLogin(userEmail, password, regObject.domain);
            } else if(regObject.errorCode==77){
            	// Code 77 gets the email-in-use message from resources. The user can then change
            	// the address and submit again.
            	Toast.makeText(getApplicationContext(), getString(R.string.personal_registration_email_in_use), Toast.LENGTH_SHORT).show();
            	btnRegister.setEnabled(true);
            }else {
            	// Any other code, negatives included, shows a long toast with the raw code at the
            	// end. Example: errorCode 5 produces text ending in "response: 5".
            	Toast.makeText(getApplicationContext(), "Server error! Report this to the Examplecorp support and say while registering -> response: " + response.errorCode, Toast.LENGTH_LONG).show();
            	// Enabled again so that the user can retry after a server error.
            	btnRegister.setEnabled(true);
            }

		}
		
	}
	
	/**
	 * Checks the form before starting a task, in this order: both fields non-empty, then a valid
	 * email by StringUtil.checkIfValidEmail, then a password of at least 5 characters. Each
	 * failure shows one short toast and starts nothing.
	 */
	private final OnClickListener registerListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Read once here for the checks. The execute call below reads both fields again on the
			// same main thread, so it sends the same strings.
			String email = etRegMail.getText().toString();
			String password = etShowHidePassword.getEditTextValue();
			// Both fields must be non-empty. An empty email with any password, or the reverse,
			// shows the no-input toast and skips the later checks.
			if(!StringUtil.isNullOrEmpty(email)&&!StringUtil.isNullOrEmpty(password)){
				if(StringUtil.checkIfValidEmail(email)){
					// Only the length is checked. Example: "abcd" (4 characters) is rejected and
					// "abcde" (5) passes, whatever characters they contain.
					if(password.length()<5){
						Toast.makeText(getApplicationContext(), getString(R.string.personal_registration_password_no_good), Toast.LENGTH_SHORT).show();
					} else{
						// A new task is created on each click because an AsyncTask instance can
						// run only once. The button disabled in onPreExecute stops overlapping
						// submits.
						new RegisterFreeUserAsync().execute(etRegMail.getText().toString(), etShowHidePassword.getEditTextValue());
					}
				} else{
					// Reached only when both fields are filled but the email fails the format
					// check.
					Toast.makeText(getApplicationContext(), getString(R.string.personal_registration_email_not_valid), Toast.LENGTH_SHORT).show();
				}
			} else{
				Toast.makeText(getApplicationContext(), getString(R.string.personal_registration_no_input), Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	/**
	 * Turns a touch on the right-hand clear icon into clearing the field. All other touches go to
	 * the EditText as usual.
	 */
	private final OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The cast holds because this listener is attached only to etRegMail.
			EditText edit = (EditText) v;
			// Touch on the clear drawable at the right edge clears the field
			if (edit.getCompoundDrawables()[2] != null && event.getX() > edit.getWidth() - edit.getPaddingRight() - edit.getCompoundDrawables()[2].getIntrinsicWidth()) {
				// The field is cleared only on ACTION_UP, so the action happens when the finger
				// lifts. Down and move events over the icon are still consumed below.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Setting empty text also triggers the text watcher with length 0, which
					// removes the icon too.
					edit.setText("");
					setClearDrawable(edit, false);
					// Focus goes back to the field so that the user can type a new address at
					// once.
					edit.requestFocus();
				}
				// Returning true for every event over the icon stops the EditText's own touch
				// handling, so the cursor does not jump there. Example: width 600, right padding
				// 20 and icon width 48 give a threshold of 532, so a touch at x 540 is consumed
				// and one at x 500 is not.
				return true;
			}
			// false lets the EditText handle touches outside the icon area normally.
			return false;
		}
	};
	
	/**
	 * TextWatcher bound to a single view. Only onTextChanged does any work, switching that view's
	 * clear icon on or off.
	 */
	private class GenericTextWatcher implements TextWatcher {
		/**
		 * The watched view, cast back to EditText on each change. It must therefore be an
		 * EditText.
		 */
		private final View view;

		private GenericTextWatcher(View view) {
			this.view = view;
		}

		/**
		 * No action is needed after the edit; the icon is already updated in onTextChanged.
		 */
		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		/**
		 * Called with the new text after each change. Any length above zero shows the icon and
		 * zero hides it. Example: deleting the last character gives length 0 and removes the icon.
		 */
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Null is treated the same as empty, so the icon is hidden.
			if (charSequence != null && charSequence.length() > 0) {
				PersonalRegisterActivity.this.setClearDrawable((EditText) view, true);
			} else {
				PersonalRegisterActivity.this.setClearDrawable((EditText) view, false);
			}
		}
	}

	/**
	 * Shows the terms text in the dialog built by openWebView. The HTML is a literal inside the
	 * click handler.
	 */
	private final OnClickListener TermsOfServiceListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// HTML fragment without html or body tags, which the WebView renders as a page body.
			// Non-ASCII punctuation is written as Java Unicode escapes, so the source file's
			// encoding does not change it.
			String data = "<p>\n"+
					"    Examplecorp Mobile App Terms and Conditions\n"+
					"</p>\n"+
					"<p>\n"+
					"    <strong>ACCEPTANCE OF TERMS</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    We are Examplecorp, Inc., a Delaware corporation. We offer access to our App and our Service (defined below) to you on a trial, no-cost basis, subject to these\n"+
					"    Terms of Use, which we may revise occasionally with notice to you. Use of the Service constitutes your acknowledgement and acceptance of these Terms of Use\n"+
					"    and the accompanying <strong>Privacy Policy</strong>. You may not use Service in a way that is not specifically permitted by these Terms of Use. Any\n"+
					"    unauthorized use of the Service will terminate the permission granted by these Terms of Use and may violate copyright, trademark, and other laws.\n"+
					"</p>\n"+
					"<p>\n"+
					"    In these Terms and Conditions, we refer to ourselves as \u201cExamplecorp,\u201d \u201cwe,\u201d \u201cus,\u201d \u201cour,\u201d etc. Also, throughout these Terms of Use,\n"+
					"</p>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        the \u201c<strong>App</strong>\u201d refers to the iPhone, iPad or Android-based mobile or tablet application through which a User can perform field data\n"+
					"        collection, fill out purchase orders, capture electronic signatures, track expenses and communicate with others;\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        \u201c<strong>Content</strong>\u201d means all of the text, pictures, files, links, geolocation data, reports and other information or material posted,\n"+
					"        transmitted or stored though the Service;\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        the \u201c<strong>Service</strong>\u201d means the full suite of technologies and services that Examplecorp offers through the App;\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        \u201c<strong>Users</strong>\u201d means people who use the Service through the App; depending on the context, a User could be you or another User; and\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        \u201c<strong>you</strong>\u201d (including \u201cyour\u201d and \u201cyours\u201d) means an authorized User of the Service and the business entity that employs the User or asks the\n"+
					"        User to use the Service, including Users of the App, depending on the context.\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<p>\n"+
					"    Later in these Terms of Use, other words are capitalized (and shown in <strong>bold</strong> the first time they appear) to define terms with specific\n"+
					"    meanings when they are used again.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: These are the legal terms that you agree to. If you don\u2019t agree to them, you can\u2019t use the Examplecorp service. We also set some definitions\n"+
					"        that we use later.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>YOUR RESPONSIBILITY FOR YOUR ACTIVITIES AND YOUR CONTENT</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that Examplecorp does not allow any illegal activities. You warrant that you will abide by all applicable local, state, national, and\n"+
					"    international laws and regulations and are solely responsible for all acts or omissions that occur under your account or password, including the Content of\n"+
					"    your transmissions through the Service.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You agree to not use the Service to:\n"+
					"</p>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        Upload, link to, post, email, or otherwise transmit any Content that is unlawful, harmful, threatening, abusive, harassing, tortuous, pornographic,\n"+
					"        defamatory, vulgar, obscene, fraudulent, indecent, lewd, libelous, invasive of privacy or publicity rights, hateful, or racially, ethnically or\n"+
					"        otherwise objectionable;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Upload, link to, distribute or otherwise publish through the Service any Content that would constitute, assist or encourage a criminal offense or harm\n"+
					"        minors in any way;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Impersonate any person or entity or falsely misrepresent your affiliation with any person or entity;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Upload, link to, post, email or otherwise transmit any Content that you do not have a right to transmit under any law or under contractual or fiduciary\n"+
					"        relationships (such as inside information, proprietary and confidential information learned or disclosed as part of employment relationships or under\n"+
					"        nondisclosure agreements);\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Upload, link to, post, email or otherwise transmit any Content that infringes any patent, trademark, trade secret, copyright or other proprietary\n"+
					"        rights of any party;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Interfere with or disrupt the Service, or disobey any requirements, procedures, policies or regulations of networks connected to the Service;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Upload, link to, post, email or otherwise transmit any material that contains software viruses, Trojan horses, worms, time bombs, cancelbots or any\n"+
					"        other computer code, files or programs designed to interrupt, destroy or limit the functionality of any computer software or hardware or\n"+
					"        telecommunications equipment or intercept or expropriate any system, data or personal information;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Distribute or publish unsolicited promotions, advertising or solicitations for funds, goods or services, including junk mail and spam;\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Stalk or harass any other individuals; or\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Collect or store personal data about other Users, other than what the Users have made publicly available.\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<p>\n"+
					"    You acknowledge and agree that it is your responsibility to comply with all applicable laws regarding the transmission of technical data exported from the\n"+
					"    United States or the country in which you reside.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that all information, data, text, software, music, sound, photographs, graphics, video, messages or other materials, whether\n"+
					"    publicly posted or privately transmitted, are the sole responsibility of the person from which such Content was originated. This means that you, not\n"+
					"    Examplecorp, are entirely responsible for all Content that you upload, post, email or otherwise transmit via this Service. Examplecorp does not control the Content\n"+
					"    posted via the Service, and as such, does not guarantee the accuracy, integrity, or quality of such Content. Each time you provide Content, you represent\n"+
					"    and warrant that you own or otherwise control the rights or have the necessary consents to do so, and you grant every other User who is authorized by you\n"+
					"    or your employer to use the Service the right to download and use such Content. You understand that by using the Service, you may be exposed to Content\n"+
					"    that is offensive, objectionable, or indecent. Under no circumstances will Examplecorp be liable in any way for any Content, including, but not limited to, for\n"+
					"    any errors or omissions in any Content, or for any loss or damage of any kind incurred as a result of the use of any Content posted, emailed or otherwise\n"+
					"    transmitted via the Service. Examplecorp takes no responsibility and assumes no liability for any Content posted or uploaded by any User or third-party, or for\n"+
					"    any mistakes, defamation, slander, libel, omissions, falsehoods, obscenity, pornography, or profanity you may encounter. As a provider of interactive\n"+
					"    services, Examplecorp is not liable for any statements, representations or Content provided by its Users in any messages, advertisements or any other\n"+
					"    interactive areas of your mobile device\u2019s screen. Examplecorp cannot and does not edit, modify, or even proofread any Content originating from Users.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You agree to indemnify and hold Examplecorp, and its subsidiaries, affiliates, directors, officers, agents, or other partners and employees harmless from any\n"+
					"    claim or demand, including reasonable attorneys\u2019 fees, made by any third party due to or arising out of Content that you transmit through the Service, your\n"+
					"    use of the Service, your connection to the Service, your violation of the Terms of Use, or your violation of any rights of another. In the event that you\n"+
					"    have a dispute with one or more other Users, you release Examplecorp (and our officers, directors, agents, subsidiaries, and employees) from claims, demands and\n"+
					"    damages (actual and consequential) of every kind and nature, known and unknown, suspected and unsuspected, disclosed and undisclosed, arising out of or in\n"+
					"    an way connected with such disputes.\n"+
					"</p>\n"+
					"<p>\n"+
					"    EXAMPLECORP ACCEPTS NO RESPONSIBILITY WHATSOEVER FOR SUCH CONTENT, INCLUDING WITHOUT LIMITATION, THE QUALITY OR ACURACY OF ANY CONTENT AVAILABLE THROUGH THE\n"+
					"    SERVICE.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: You agree to follow the law and behave responsibly while using our mobile app. You are responsible for your own content. You will repair\n"+
					"        any harm caused to others, including Examplecorp, by your content or misbehavior.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>EXAMPLECORP\u2019S RIGHTS TO REMOVE AND DISCLOSE CONTENT</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp has the right, but not the obligation, to monitor the activity and Content associated with messages, advertisements and any other areas on the App.\n"+
					"    Although Examplecorp has no obligation to do so, Examplecorp may investigate any violation of its policies pursuant to a complaint, or based upon its own discovery,\n"+
					"    and may take any action that it deems appropriate. Such action may include, but is not limited to, issuing warnings, suspension or termination of service,\n"+
					"    and/or removal of posted Content. Examplecorp reserves the right and has absolute discretion, to remove, screen, or edit any Content that violates its terms or\n"+
					"    is otherwise objectionable. Examplecorp also reserves the right to report any activity that it suspects violates any law or regulation to appropriate law\n"+
					"    enforcement officials, regulators, or other third parties.\n"+
					"</p>\n"+
					"<p>\n"+
					"    To report any violation of Examplecorp\u2019s Terms of Use or its services, please contact us at the listed email address below.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that Examplecorp maintains the right to preserve Content and may also disclose Content if required by law or in good faith belief that\n"+
					"    such preservation or disclosure is reasonably necessary to comply with legal process, enforce the Terms of Use, respond to claims that any Content violates\n"+
					"    the rights of third-parties, or protects the rights, property, or personal safety of Examplecorp or its Users.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em> PLAIN ENGLISH: We can protect the integrity of our platform by removing harmful content. Please tell us if you see any.</em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>REGISTRATION OBLIGATIONS</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that Examplecorp may ask you to register for various reasons. It is expected that you will provide complete and accurate information.\n"+
					"    If your information is found to be untrue, or incomplete, Examplecorp has the right to suspend or terminate you from service. Examplecorp reserves the right to\n"+
					"    terminate any person, group, or company at any time, for any reason.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp strictly prohibits the sharing of account passwords for the purpose of writing Content. Only those individuals who have registered and have accepted\n"+
					"    and agreed to these Terms of Use and Privacy Policy may post Content. Therefore, you acknowledge and agree that you will not share your account password\n"+
					"    with any other individuals or allow any other individuals to write any Content using your account. You also understand and agree that if you do share your\n"+
					"    account password or allow others to use your account, your account will become eligible for termination.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp is concerned about the safety and privacy of all of its Users, especially children. For this reason, children (under the age of 18) are not\n"+
					"    permitted to use this service, without the supervision of an adult or legal guardian.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that Examplecorp will not be held responsible or liable for any communications that you send or receive through the Service and the\n"+
					"    App.\n"+
					"</p>\n"+
					"<p>\n"+
					"    YOU AGREE BY REGISTERING THAT YOU ARE LEGALLY ABLE TO ENTER INTO THIS AGREEMENT. AMONG OTHER THINGS, THIS MEANS (1) IF YOU ARE REGISTERING FOR AN\n"+
					"    INDIVIDUAL LICENSE ACCOUNT, YOU MUST BE AN INDIVIDUAL OF AT LEAST EIGHTEEN (18) YEARS OF AGE ENROLLING UNDER YOUR OWN NAME AND (2) IF YOU ARE A DESIGNATED\n"+
					"    USER REGISTERING FOR A BUSINESS LICENSE/ACCOUNT, YOU MUST BE A BONA FIDE EMPLOYEE OR INDEPENDENT CONTRACTOR OF THE BUSINESS ENTITY IN WHOSE NAME THE\n"+
					"    LICENSE/ACCOUNT IS HELD, AND YOU MUST BE AUTHORIZED TO BIND THE BUSINESS ENTITY AND BE AUTHORIZED TO REGISTER UNDER THE NAME OF THE BUSINESS ENTITY.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: We require you to register to use the Examplecorp service, and you must be 18 or older. You are responsible for protecting your password so\n"+
					"        others can\u2019t use it maliciously.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>MODIFICATIONS TO SERVICE; TERMINATION</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    The Service may be temporarily unavailable for scheduled maintenance or for unscheduled emergency maintenance, or because of other causes beyond Examplecorp\u2019s\n"+
					"    reasonable control, but Examplecorp will use reasonable efforts to provide advance notice in writing or by e-mail of any scheduled unavailability of the\n"+
					"    Service. Notwithstanding anything else in the Agreement or otherwise, Examplecorp may monitor your use of the Service and use your Content in an aggregate and\n"+
					"    anonymous manner, compile statistical and performance information related to the provision and operation of the Service, and may make such information\n"+
					"    publicly available, provided that such information does not incorporate your Content or identify your confidential information. Examplecorp retains all\n"+
					"    intellectual property rights in such aggregated information.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that Examplecorp, in its sole discretion, may terminate your password, account (or any part thereof) or use of the Service, block or\n"+
					"    prevent future access to the Service, and remove and discard any Content within the Service at any time for lack of use or if you have violated or acted\n"+
					"    inconsistently with the nature of these Terms of Use. You agree that any such termination can be effected without any prior or written notice to you and\n"+
					"    that Examplecorp will not be held liable to you or any third-party for any termination of access to the Service.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You can terminate the Service at any time. Just log in and click on \u2018Close Account\u2019 in the \u2018Manage Subscriptions\u2019 section of the App.\n"+
					"</p>\n"+
					"<p>\n"+
					"    If any provisions of these Terms of Use is determined to be unlawful, void, or for any reason unenforceable, then that provision shall be deemed severable\n"+
					"    from these Terms of Use and shall not affect the validity and enforceability of the remaining provisions.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: You can quit anytime. We can terminate your account, stop providing the service generally or make changes to the service, all at our\n"+
					"        discretion.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>DEALINGS WITH ADVERTISERS; LINKS TO THIRD PARTY SITES</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that any correspondence or business dealings with, or participation in promotions of, advertisers found on or through the App,\n"+
					"    including payment and delivery of related goods or services, and any other terms, conditions, warranties or representations associated with such dealings,\n"+
					"    are solely between you and the advertiser. You agree that Examplecorp will not be responsible or liable for any loss or damage of any sort incurred as the\n"+
					"    result of any such dealings or as the result of the presence of such advertisers on the Service.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that the Service may provide, or third parties may provide, links to other websites or resources. Because Examplecorp has no control\n"+
					"    over such sites and resources, you acknowledge and agree that Examplecorp is not responsible for the availability of such external sites or resources, and does\n"+
					"    not endorse and is not responsible or liable for any Content, advertising, products, or other materials on or available from such sites or resources or for\n"+
					"    the sites that these sites may link to, including any changes or updates to such sites. You also agree that Examplecorp will not be held responsible or liable,\n"+
					"    directly or indirectly, for any damage or loss caused or alleged to be caused by or in connection with use of or reliance on any such Content, goods or\n"+
					"    services available on or through any such site or resource. Examplecorp allows these links as a convenience to the User, and the inclusion of any link does not\n"+
					"    imply endorsement by Examplecorp of the linked website or any association with its operators.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: We may tell you about unrelated websites and services as a favor to you. We are not responsible for what happens between you and them.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>RESPECT OF COPYRIGHT AND OTHER PROPRIETARY RIGHTS</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that the App and the Service and any necessary software used in connection with the Service contain proprietary and confidential\n"+
					"    information that may or may not be protected by applicable intellectual property rights and other laws. Some of the information provided to you through the\n"+
					"    Service, by advertisers and other parties, may be protected by copyrights, trademarks, patents, service marks, or other proprietary rights and laws. You\n"+
					"    agree not to (or allow any third party to) copy, modify, create any derivative works of, reverse engineer or otherwise attempt to discover any source code,\n"+
					"    sell, assign, sublicense, grant a security interest in or otherwise transfer any right in the Service or the software that operates the App and the Service\n"+
					"    (the \u201c<strong>Software</strong>\u201d), in whole or in part. You may not copy any portion of the App for the purpose of developing any similar websites.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp does not own any Content. Examplecorp will not be responsible or liable for the deletion, correction, destruction, damage, loss or failure to store any\n"+
					"    Content. Examplecorp reserves the right to withhold, remove and/or discard Content without notice.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that you will have no recourse against Examplecorp for any alleged or actual infringement or misappropriation of any proprietary right\n"+
					"    in any Content you submit to us.\n"+
					"</p>\n"+
					"<p>\n"+
					"    If you believe that any Content on the Service infringes on your copyright, or otherwise violates Examplecorp\u2019s Terms of Use, please contact us to report\n"+
					"    irregularities with the following information:\n"+
					"</p>\n"+
					"<ol start=\"1\" type=\"1\">\n"+
					"    <li>\n"+
					"        An electronic or physical signature of the person authorized to act on behalf of the owner of the copyright interest.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        A description of the copyrighted work that you claim has been infringed.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        A description of where the material that you claim is infringing is located on the App.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Your address, telephone number and email address.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        A statement by you that you have a good faith belief that the disputed use is not authorized by the copyright owner, its agent or the law.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        A statement by you, made under penalty of perjury, that the above information in your notice is accurate and that you are the copyright owner or\n"+
					"        authorized to act on the copyright owner\u2019s behalf.\n"+
					"    </li>\n"+
					"</ol>\n"+
					"<p>\n"+
					"    Send notice of claims of copyright infringement by registered mail to:\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp\n"+
					"</p>\n"+
					"<p>\n"+
					"    Attn: Webmaster\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp, Inc.\n"+
					"</p>\n"+
					"<p>\n"+
					"    100 Example Street \u2013 2<sup>nd</sup> Floor\n"+
					"</p>\n"+
					"<p>\n"+
					"    Exampletown, EX 00000\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: We own our website and its content, and you own your content. This section also tells you how to ask us to take down content supplied by\n"+
					"        someone else, if you believe you are the rightful owner.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>DISCLAIMER OF WARRANTIES AND LIMITATION OF LIABILITY</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    By using the Service, you expressly understand and agree that:\n"+
					"</p>\n"+
					"<ul type=\"disc\">\n"+
					"    <li>\n"+
					"        Your use of the Service is at your sole risk. The Service is provided on an AS IS and AS AVAILABLE basis to the fullest extent permissible pursuant to\n"+
					"        applicable law. Examplecorp EXPRESSLY DISCLAIMS ALL WARRANTIES OF ANY KIND, WHETHER EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO THE IMPLIED WARRANTIES\n"+
					"        OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NON-INFRINGEMENT.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Examplecorp makes no warranties, including that (1) the Service will meet your needs, (2) the Service will be uninterrupted, timely, secure, or error-free,\n"+
					"        (3) the results that may be obtained from the use of the Service will be accurate or reliable, (4) the quality of any products, services, information,\n"+
					"        or other material purchased or obtained by you through the Service will meet your expectations, or (5) any errors in the Software will be fixed.\n"+
					"    </li>\n"+
					"    <li>\n"+
					"        Any material downloaded or otherwise obtained through the use of the Service is done at your own discretion and risk and that you will be solely\n"+
					"        responsible for any damage to your computer system or loss of data that results from the download of any such material.\n"+
					"    </li>\n"+
					"</ul>\n"+
					"<p>\n"+
					"    YOU EXPRESSLY UNDERSTAND AND AGREE THAT EXAMPLECORP SHALL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL OR EXEMPLARY DAMAGES,\n"+
					"    INCLUDING, BUT NOT LIMITED TO, DAMAGES FOR LOSS OF PROFITS, GOODWILL, USE, CONTENT OR OTHER INTANGIBLE LOSSES (EVEN IF EXAMPLECORP HAS BEEN ADVISED OF THE\n"+
					"    POSSIBILITY OF SUCH DAMAGES), RESULTING FROM: (1) THE USE OR THE INABILITY OF USE OF THE SERVICE OR CONTENT; (2) THE COST OF PROCUREMENT OF SUBSTITUTE\n"+
					"    SERVICES RESULTING FROM ANY CONTENT, INFORMATION OR SERVICES PURCHASED OR OBTAINED OR MESSAGES RECEIVED OR TRANSACTIONS ENTERED INTO OR FROM THE SERVICE;\n"+
					"    (3) UNAUTHORIZED ACCESS TO OR ALTERATION OF YOUR TRANSMISSIONS OF CONTENT; (4) STATEMENTS OF CONDUCT OF ANY THIRD PARTY ON THE SERVICE; OR (5) ANY OTHER\n"+
					"    MATTER RELATING TO THE SERVICE.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp will not be held liable for the consequences of any interruptions, errors, or loss of any data.\n"+
					"</p>\n"+
					"<p>\n"+
					"    You acknowledge and agree that Examplecorp will not be held responsible or liable for any unlawful or otherwise improper acts performed by any third parties.\n"+
					"    This includes, but is not limited to, acts of hacking or any other means of disrupting data or preventing access to Service, transmitting viruses, deleting\n"+
					"    files, obtaining or misusing personally identifiable data or corrupting data.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Some jurisdictions do not allow the exclusion of certain warranties, or the limitation or exclusion of liability for incidental, or consequential damages,\n"+
					"    accordingly, some of the above limitations of the sections above may not apply to you.\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <em>\n"+
					"        PLAIN ENGLISH: We don\u2019t give a warranty about our service or your ability to use it. If you don\u2019t think our service does what you need, no problem:\n"+
					"        quitting is easy.\n"+
					"    </em>\n"+
					"</p>\n"+
					"<div align=\"center\">\n"+
					"    <hr size=\"2\" width=\"100%\" align=\"center\"/>\n"+
					"</div>\n"+
					"<p>\n"+
					"    <strong>NOTICES</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    Except as explicitly stated otherwise, any notices should be sent to us by postal mail to:\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp, Inc.\n"+
					"</p>\n"+
					"<p>\n"+
					"    100 Example Street \u2013 2<sup>nd</sup> Floor\n"+
					"</p>\n"+
					"<p>\n"+
					"    Exampletown, EX 00000\n"+
					"</p>\n"+
					"<p>\n"+
					"    We will send our notices by email to the email address you specified during registration. Notice will be deemed given 24 hours after sent, unless we are\n"+
					"    notified that the email was returned to us \u201cundeliverable.\u201d Alternatively, we may give notice by certified mail, to the mailing address you provided during\n"+
					"    registration. In such cases, notice will be deemed given 3 days after the date of mailing.\n"+
					"</p>\n"+
					"<p>\n"+
					"    <strong>MISCELLANEOUS</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    You understand and agree that these Terms of Use and the Privacy Policy constitute the entire agreement between you and Examplecorp. The Terms of Use and the\n"+
					"    relationship between you and Examplecorp will be governed by the laws of the Commonwealth of Massachusetts without regard to its conflict of law provisions. The\n"+
					"    failure of Examplecorp to exercise or enforce any right or provision of the Terms of Use will not constitute a waiver of such right or provision. If any\n"+
					"    provision of the Terms of Use are found by a court of competent jurisdiction to be invalid, the parties nevertheless agree that the court should endeavor\n"+
					"    to give effect to the parties\u2019 intentions as reflected in the provision, and that the other provisions of the Terms of Use remain in full force and effect.\n"+
					"    You agree that regardless of any statute or law to the contrary, any claim or cause of action arising out of or related to use of the Service or the Terms\n"+
					"    of Use must be filed within one (1) year after such claim or cause of action arose or be forever barred.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp may assign its rights and duties under this Agreement to any party at any time without notice to you. You acknowledge that the provisions,\n"+
					"    disclosures and disclaimers set forth above are fair and reasonable and your agreement to follow and be bound by them is not the result of fraud, duress or\n"+
					"    undue influence exercised upon you by any person or entity. Both parties agree that there are no representations, promises, warranties or undertakings by\n"+
					"    you or Examplecorp contrary to those set above.\n"+
					"</p>\n"+
					"<p>\n"+
					"    <strong>PRIVACY POLICY</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    Please review our <strong>Privacy Policy</strong>.\n"+
					"</p>\n"+
					"<p>\n"+
					"    <strong>QUESTIONS?</strong>\n"+
					"</p>\n"+
					"<p>\n"+
					"    If you have any questions about these Terms of Use, please email us at support@examplecorp.example.\n"+
					"</p>\n"+
					"<p>\n"+
					"    Or, you can write us at:\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp\n"+
					"</p>\n"+
					"<p>\n"+
					"    Webmaster\n"+
					"</p>\n"+
					"<p>\n"+
					"    Examplecorp, Inc.\n"+
					"</p>\n"+
					"<p>\n"+
					"    100 Example Street \u2013 2<sup>nd</sup> Floor\n"+
					"</p>\n"+
					"<p>\n"+
					"    Exampletown, EX 00000\n"+
					"</p>";
			
			// Only the dialog title comes from resources. The body is the fixed English text
			// above, whatever the device language.
			openWebView(getString(R.string.terms_of_service), data);
		}
	};

	/**
	 * Shows the privacy text in the same kind of WebView dialog as the terms.
	 */
	private final OnClickListener PrivacyPolicyListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Full HTML document with head and body. The head is empty and links no stylesheet, so
			// the class, id and data attributes add no styling, and the content renders with
			// WebView defaults.
			String privacyPolicy = "<html lang=\"hr\"><head></head><body><div class=\"span12 widget-span widget-type-cell maxwidth-600\" style=\"\" data-widget-type=\"cell\" data-x=\"0\" data-w=\"12\">"+
							"\n\n                        <div class=\"row-fluid-wrapper row-depth-2 row-number-1 \">\n"+
							"                        <div class=\"row-fluid \">\n"+
							"                            <div class=\"span12 widget-span widget-type-header about-page-header\" style=\"\" data-widget-type=\"header\" data-x=\"0\" data-w=\"12\">\n"+
							"                                <div class=\"cell-wrapper layout-widget-wrapper\">\n"+
							"                                    <span id=\"hs_cos_wrapper_module_14044618447691872\" class=\"hs_cos_wrapper hs_cos_wrapper_widget hs_cos_wrapper_type_header\" style=\"\" data-hs-cos-general-type=\"widget\" data-hs-cos-type=\"header\"><h1>Examplecorp privacy policy</h1></span>\n"+
							"                                </div><!--end layout-widget-wrapper -->\n"+
							"                            </div><!--end widget-span -->\n"+
							"                        </div><!--end row-->\n"+
							"                        </div><!--end row-wrapper -->\n"+
							"                        <div class=\"row-fluid-wrapper row-depth-2 row-number-2 \">\n"+
							"                        <div class=\"row-fluid \">\n"+
							"                            <div class=\"span12 widget-span widget-type-rich_text \" style=\"\" data-widget-type=\"rich_text\" data-x=\"0\" data-w=\"12\">\n"+
							"                                <div class=\"cell-wrapper layout-widget-wrapper\">\n"+
							"                                    <span id=\"hs_cos_wrapper_module_14044618350241641\" class=\"hs_cos_wrapper hs_cos_wrapper_widget hs_cos_wrapper_type_rich_text\" style=\"\" data-hs-cos-general-type=\"widget\" data-hs-cos-type=\"rich_text\"><p>Your use of Examplecorp\u2019s website (the \u201cSite\u201d), Examplecorp\u2019s proprietary application (the \u201cApp\u201d) and its related portal and service (the \u201cService\u201d) is voluntary. By using the Site, the Service and/or the App, you consent to this Privacy Policy.<span>&nbsp; </span></p>\n"+
							"<p><strong>What information do we collect?</strong></p>\n"+
							"<p>You may electronically submit data or information to the Service (\u201cContent\u201d). The Service may obtain, store, manipulate, modify and/or distribute Content, including personal information about you (such as geolocation information and any personal details contained in images you transmit through the App), which is the normal and intended purpose of the App. By using the App or requesting that we provide the App to you, you are agreeing to disclose certain of your personal information to the Service, and you are authorizing us to use and disclose your personal information pursuant to the provisions of this Privacy Policy.</p>\n"+
							"<p>We collect information from you:</p>\n"+
							"<ul>\n"+
							"<li>When you register or request additional information on the Site;</li>\n"+
							"<li>When you download Examplecorp\u2019s App or purchase the Service;</li>\n"+
							"<li>When you transmit information through the App to the Service, and vice-versa;</li>\n"+
							"<li>When you register for or attend corporate events.</li>\n"+
							"</ul>\n"+
							"<p>When ordering or registering on our Site, as appropriate, you may be asked to enter your name, e-mail address, mailing address, phone number or credit card information. You may, however, visit our site anonymously.<span>&nbsp; </span>The App may request that you enter into the App, and transmit to the Service, certain personal information about yourself, including some or all of your: (i) first name and last name; (ii) e-mail address; (iii) mailing address; (iv) telephone numbers; and (v) credit card number.<span>&nbsp; </span>We use third-party services to process your credit card payments, and we do not process or store your credit card information.</p>\n"+
							"<p>The Service may also record information about your use of the App, such as the times and dates at which you use the App, the particular portions of the App you use, and the details of transactions you conduct using the App.</p>\n"+
							"<p><strong>HOW do we use your information?</strong></p>\n"+
							"<p>Any of the information we collect from you may be used in one of the following ways:</p>\n"+
							"<ul>\n"+
							"<li>To provide you with the Service;</li>\n"+
							"<li>To provide you with additional information about the Service and Examplecorp\u2019s partners, promotions, and events;</li>\n"+
							"<li>To improve the Site, the App and Service;</li>\n"+
							"</ul>\n"+
							"<ul>\n"+
							"<li>To personalize your experience (your information helps us to better respond to your individual needs);</li>\n"+
							"<li>To send periodic e-mails; and</li>\n"+
							"<li>To improve customer service (your information helps us to more effectively respond to your customer service requests and support needs).</li>\n"+
							"</ul>\n"+
							"<p>Examplecorp will not review, share, distribute, or reference any of your Content except as provided in the <strong>Terms of Use</strong>, or as may be required by law. In accordance with Examplecorp\u2019s Terms of Use, Examplecorp may access Content only for the purposes of providing the Service, preventing or addressing Service or technical problems, at a Customer\u2019s request in connection with customer support matters, or as may be required by law.</p>\n"+
							"<p>Your information and Content, whether public or private, will not be sold, exchanged, transferred, or given to any other company for any reason whatsoever, without your consent, other than for the express purpose of delivering the Service.</p>\n"+
							"<p><strong>Note:</strong> If at any time you would like to unsubscribe from receiving future emails, we include detailed unsubscribe instructions at the bottom of each email.</p>\n"+
							"<p><strong>How do we protect your information?</strong></p>\n"+
							"<p>We implement a variety of security measures to maintain the safety of your personal information when you place an order or enter, submit, or access your Content. We offer the use of a secure server. All supplied sensitive/credit information is transmitted via Secure Socket Layer (SSL) technology and then encrypted into our Payment gateway providers database only to be accessible by those authorized with special access rights to such systems, and are required to keep the information confidential. After a transaction, your private information (credit cards, social security numbers, financials, etc.) will not be stored on our servers.</p>\n"+
							"<p><strong>Do we use cookies?</strong></p>\n"+
							"<p>Examplecorp may use browser cookies on this website to keep track of your visit. A \u201ccookie\u201d is a small amount of data that is sent from a Web server to your browser and stored on your computer\u2019s hard drive. Use of cookies may allow Examplecorp to provide a higher quality, more relevant, customer experience. We may also use cookies to track which areas of our website are most popular with our users. With most Internet Browsers, however, you can erase cookies from your computer hard drive, block all cookies, or receive a warning before a cookie is stored on your computer. Please refer to your browser instructions or a help screen to learn more about these functions and how to use them. Please be advised that certain sections or functionalities of our website may be inaccessible to you if your browser does not accept cookies.</p>\n"+
							"<p><strong>Do we disclose any information to outside parties?</strong></p>\n"+
							"<p>We do not sell, trade, or otherwise transfer to outside parties your personally identifiable information. This does not include trusted third parties who assist us in operating our Site or Service, conducting our business, or servicing you, so long as those parties agree to keep this information confidential. We may also release your information when we believe release is appropriate to comply with the law, enforce our site policies, or protect ours or others rights, property, or safety.</p>\n"+
							"<p><strong>WHERE IS YOUR INFORMATION STORED? </strong></p>\n"+
							"<p>We store your information on our servers located in Washington DC, USA. We may also store your information on servers located in Ireland, EU. You hereby consent to your information being transferred to, and stored in, such territories.</p>\n"+
							"<p><strong>TRANSFER OF INFORMATION TO OTHER COUNTRIES</strong></p>\n"+
							"<ul>\n"+
							"<li>We may transfer your information to the following countries</li>\n"+
							"<li>United States of America</li>\n"+
							"<li>Ireland</li>\n"+
							"</ul>\n"+
							"<p>for the following reasons:</p>\n"+
							"<ul>\n"+
							"<li>To store your information</li>\n"+
							"<li>To provide you with our services</li>\n"+
							"<li>To process transactions</li>\n"+
							"<li>To communicate with you</li>\n"+
							"</ul>\n"+
							"<p>You hereby consent to the trans-border transfer of your information as set out above.</p>\n"+
							"<p><strong>California Online Privacy Protection Act Compliance</strong></p>\n"+
							"<p>Because we value your privacy we have taken the necessary precautions to be in compliance with the California Online Privacy Protection Act. We therefore will not distribute your personal information to outside parties without your consent.</p>\n"+
							"<p><strong>Children\u2019s Online Privacy Protection Act Compliance</strong></p>\n"+
							"<p>We are in compliance with the requirements of the Children\u2019s Online Privacy Protection Act, and we do not collect any information from anyone under 13 years of age. Our Site and the Service are all directed to people who are at least 13 years old or older. By using the App, you represent and warrant that you are at least 13 years old, or have the permission of your parent or guardian, and otherwise have the right, authority and capacity to accept these Terms and abide by all of the terms and conditions set forth herein.</p>\n"+
							"<p><strong>Online Privacy Policy Only</strong></p>\n"+
							"<p>This online privacy policy applies only to information collected through our Site and the Service, and not to information collected offline.</p>\n"+
							"<p><strong>Terms of use</strong></p>\n"+
							"<p>Please also visit our Terms of Use webpage establishing the use, disclaimers, and limitations of liability and other conditions governing the use of our Site at: www.examplecorp.example/terms .</p>\n"+
							"<p><strong>YOUR CONSENT</strong></p>\n"+
							"<p>By using our site, you consent to our web site privacy policy.<br><br></p>\n"+
							"<p><strong>Changes to our Privacy Policy</strong></p>\n"+
							"<p>Examplecorp reserves the right to change this Privacy Policy. Examplecorp will provide notification of the material changes to this Privacy Policy through the Site.</p>\n"+
							"<p>This policy was last modified on November 3<sup>rd</sup>, 2014.</p></span>\n"+
							"                                </div><!--end layout-widget-wrapper -->\n"+
							"                            </div><!--end widget-span -->\n"+
							"                        </div><!--end row-->\n"+
							"                        </div><!--end row-wrapper -->\n"+
							"                    </div></body></html>";
			
			// Title from the privacy_policy resource, with the literal HTML above as the body.
			openWebView(getString(R.string.privacy_policy), privacyPolicy);
		}
	};

	/**
	 * ILogin callback. A null serverUrl stores nothing and makes the form usable again. Any other
	 * value is stored with the credentials as a personal user, after which the app restarts at
	 * SplashActivity and this screen finishes.
	 */
	@Override
	public void loginResult(String serverUrl) {

		// Null is the only failure signal checked, so an empty string is stored as a URL.
		if(serverUrl==null){
			// Undoes the disable from onPreExecute, which errorCode 0 left in place.
			btnRegister.setEnabled(true);
		} else{
			// Existing user data is reused when present, so any fields not set below keep their
			// earlier values. Otherwise a fresh UserData is filled in.
			UserData userData = CommonFunctions.getUserData();
			if(userData == null)
				userData = new UserData();
			// Values are read from the form fields when this callback runs, not from the copies
			// held by the finished task.
			userData.username = etRegMail.getText().toString();
			// Domain is stored as an empty string here, even though the registration reply's
			// domain was handed to the activation fragment.
			userData.domain = "";
			// The hash is the DigestUtils.sha digest of the password, turned into lowercase hex by
			// Commons Codec Hex with two characters per byte. For instance, a 20-byte digest
			// becomes a 40-character string.
			userData.hash = new String(Hex.encodeHex(DigestUtils.sha(etShowHidePassword.getEditTextValue())));
			userData.guest = "";
			// The plain password value from the field is stored next to the hash.
			userData.pass = etShowHidePassword.getEditTextValue();
			userData.simSerial = BrabetixApplication.getSimSerialWithGUID(Application.getDbHandler());
			// The URL handed to this callback becomes the user's server address.
			userData.serverUrl = serverUrl;

			// Set just before saving, so the saved record carries PERSONAL_USER even when the
			// reused data held another type.
			userData.userType = UserTypeEnum.PERSONAL_USER;

			// Saved before SplashActivity starts, so the stored record is in place when that
			// screen runs.
			CommonFunctions.saveUserData(userData);
			CommonFunctions.addSplunkExtras();
			// CLEAR_TOP removes activities above an existing SplashActivity in the task. The
			// loggedIn extra set to true goes with the intent.
			Intent intent = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loggedIn", true);
			// Any exception from startActivity is caught and ignored. finish still runs, so this
			// screen closes either way.
			try {
				startActivity(intent);
			} catch (Exception ex) {
			}
			finish();
		}
	}

	/**
	 * Styles a TextView's current text as a link by spanning one URLSpan over all of it. Example:
	 * a 16-character label gets a span from 0 to 16. It is static because it uses only the given
	 * view.
	 */
	private static void makeTextViewHyperlink(TextView tv) {
	    SpannableStringBuilder ssb = new SpannableStringBuilder();

	    // Copies the existing text, along with any spans it already has, into a builder that can
	    // take new spans.
	    ssb.append(tv.getText());
	    // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either end outside the span. No code
	    // here opens the "#" target.
	    ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	    // The SPANNABLE buffer type keeps the span attached once the text is set.
	    tv.setText(ssb, TextView.BufferType.SPANNABLE);
	  }
	
	/**
	 * Builds and shows an AlertDialog whose body is a new WebView loaded with the given HTML and
	 * whose only button closes it. Each call creates a new dialog and a new WebView.
	 */
	private void openWebView(String header, String data) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(header);

		// Created with the activity context, so the WebView belongs to this screen's dialog.
		WebView webview = new WebView(this);
		String mime = "text/html";
		String encoding = "UTF-8";
		// loadDataWithBaseURL takes the HTML as it is, while loadData needs characters such as #
		// and % encoded. The empty base and history URLs leave relative links nothing to resolve
		// against.
		webview.loadDataWithBaseURL("", data, mime, encoding, "");

		// The WebView is the dialog's whole content, so long texts scroll inside it.
		alert.setView(webview);

		// The only button is the negative one, labelled from R.string.close.
		alert.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing closes the dialog. The WebView is not kept anywhere else.
						dialog.dismiss();
					}
				});
		// show creates and displays the dialog in one step.
		alert.show();
	}

	/**
	 * Does not call super, so the default finish is replaced by the same CLEAR_TOP jump to
	 * LoginActivity that the up arrow uses.
	 */
	@Override
	public void onBackPressed() {
		// If no LoginActivity is in the task, a new one starts on top and this screen stays
		// beneath it.
		Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
