/*
 * Shows a dialog with an optional title, a scrollable message, username and password fields and up
 * to three buttons, and reports clicks to an optional IDialogFragmentListener. Callers create it
 * with newInstance, set texts through the chained setters, then show it. onAttach picks the
 * listener, and onCreateDialog inflates the layout and makes visible only the parts whose text was
 * set. After a click the listener can read what was typed through getEditTextUsername and
 * getEditTextPassword, which return the views found in the last onCreateDialog call.
 */
package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;

public class DialogProxyUserPassFragment extends DialogFragment {
	private IDialogFragmentListener mListener = null;
	/**
	 * These texts are read only in onCreateDialog, so they must be set before the dialog is shown;
	 * a text left null means onCreateDialog never makes its view visible.
	 */
	private String mOkButtonText = null, mNoButtonText = null, mCancelButtonText=null, mTitle=null, mMessage=null;
	private EditText editTextUsername;
	private EditText editTextPassword;

	public static DialogProxyUserPassFragment newInstance(int style) {
		DialogProxyUserPassFragment f = new DialogProxyUserPassFragment();
		// STYLE_NO_TITLE removes the framework title bar because the title comes from the inflated
		// layout; the caller's style is used as the theme.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, style);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		//first check if fragment is attached to another fragment
		if (getTargetFragment() != null) {
			try {
				// A target fragment takes precedence over the activity; if the chosen host does
				// not implement the listener, mListener stays null and the buttons only dismiss.
				mListener = (IDialogFragmentListener) getTargetFragment();
			} catch (ClassCastException e) {
				// listener is optional
			}
		} else {	//if it's not, check if it's attached to Activity
			try {
				mListener = (IDialogFragmentListener) activity;
			} catch (ClassCastException e) {
				// listener is optional
			}
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final View dialogLayout = View.inflate(getActivity(), R.layout.proxy_dialog, null);
		
		Button buttonOk = (Button) dialogLayout.findViewById(R.id.buttonOk);
		Button buttonNo = (Button) dialogLayout.findViewById(R.id.buttonNo);
		Button buttonCancel = (Button) dialogLayout.findViewById(R.id.buttonCancel);
		TextView title = (TextView) dialogLayout.findViewById(R.id.title);
		TextView message = (TextView) dialogLayout.findViewById(R.id.message);

		
		editTextUsername = (EditText) dialogLayout.findViewById(R.id.et_proxy_username);
		editTextPassword = (EditText) dialogLayout.findViewById(R.id.et_proxy_password);
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Send the positive button event back to the host activity
				if (mListener!=null) mListener.onDialogPositiveClick(DialogProxyUserPassFragment.this);
				// The listener is called before dismiss, so it runs while the dialog and its
				// fields are still showing.
				DialogProxyUserPassFragment.this.dismiss();
			}
		});
		
		buttonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Send the negative button event back to the host activity
				if (mListener!=null) mListener.onDialogNegativeClick(DialogProxyUserPassFragment.this);
				DialogProxyUserPassFragment.this.dismiss();
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Send the cancel button event back to the host activity
				if (mListener!=null) mListener.onDialogCancel(DialogProxyUserPassFragment.this);
				DialogProxyUserPassFragment.this.dismiss();
			}
		});
		
		if (mTitle!=null) {
			title.setVisibility(View.VISIBLE);
			// The top divider line appears only together with the title.
			ViewHelper.setVisibility(dialogLayout, R.id.topLine, View.VISIBLE);
			title.setText(mTitle);
		}
		
		if (mMessage!=null) {
			message.setVisibility(View.VISIBLE);
			message.setText(mMessage);
			message.setMovementMethod(new ScrollingMovementMethod());
		}
		
		if (mOkButtonText!=null) {
			buttonOk.setVisibility(View.VISIBLE);
			// dividerVertical2 separates Ok from the other buttons and appears when Ok and either
			// No or Cancel are set; for example, with only Ok and Cancel set, dividerVertical2
			// shows and dividerVertical1 does not.
			if (mMessage!=null) ViewHelper.setVisibility(dialogLayout, R.id.bottomLine, View.VISIBLE);
			buttonOk.setText(mOkButtonText);
			if (mNoButtonText!=null || mCancelButtonText!=null) ViewHelper.setVisibility(dialogLayout, R.id.dividerVertical2, View.VISIBLE);
		}
		
		if (mNoButtonText!=null) {
			buttonNo.setVisibility(View.VISIBLE);
			if (mMessage!=null) ViewHelper.setVisibility(dialogLayout, R.id.bottomLine, View.VISIBLE);
			buttonNo.setText(mNoButtonText);
		}
		
		if (mCancelButtonText!=null) {
			buttonCancel.setVisibility(View.VISIBLE);
			if (mMessage!=null) ViewHelper.setVisibility(dialogLayout, R.id.bottomLine, View.VISIBLE);
			buttonCancel.setText(mCancelButtonText);
			// dividerVertical1 sits between Cancel and No, so it needs both texts.
			if (mNoButtonText!=null) ViewHelper.setVisibility(dialogLayout, R.id.dividerVertical1, View.VISIBLE);
		}
		
		// This call runs whatever texts were set, so the bottom line ends up visible in every
		// case, even with no message and no buttons.
		ViewHelper.setVisibility(dialogLayout, R.id.bottomLine, View.VISIBLE);
		
		builder.setView(dialogLayout);

		return builder.create();
	}
	
	public DialogProxyUserPassFragment setOkButtonText(String text) {
		mOkButtonText=text;
		return this;
	}
	
	public DialogProxyUserPassFragment setNoButtonText(String text) {
		mNoButtonText=text;
		return this;
	}
	
	public DialogProxyUserPassFragment setCancelButtonText(String text) {
		mCancelButtonText=text;
		return this;
	}
	
	public DialogProxyUserPassFragment setTitleText(String text) {
		mTitle=text;
		return this;
	}
	
	public DialogProxyUserPassFragment setMessageText(String text) {
		mMessage=text;
		return this;
	}

	
	
	/**
	 * Returns null until onCreateDialog has run.
	 */
	public EditText getEditTextUsername() {
		return editTextUsername;
	}

	public EditText getEditTextPassword() {
		return editTextPassword;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Send the cancel button event back to the host activity
		if (mListener!=null) mListener.onDialogCancel(DialogProxyUserPassFragment.this);
	}

}
