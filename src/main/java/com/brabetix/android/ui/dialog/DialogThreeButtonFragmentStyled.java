/*
 * Shows a dialog with an optional title, a scrollable message and up to three buttons with
 * caller-chosen texts, and maps them to the positive, negative and cancel callbacks of an optional
 * IDialogFragmentListener. Callers create it with newInstance, set texts through the chained
 * setters, then show it. onAttach resolves the listener from the target fragment or the activity,
 * and onCreateDialog reveals only the title, message, buttons and divider lines that match the
 * texts that were set. Each button reports to the listener and then dismisses.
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
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;

public class DialogThreeButtonFragmentStyled extends DialogFragment {
	private IDialogFragmentListener mListener = null;
	/**
	 * All five texts live only in fields read by onCreateDialog, so they must be set before
	 * showing; a null text means onCreateDialog never makes that view visible.
	 */
	private String mGenericButton1Text = null, mGenericButton2Text = null, mGenericButton3Text=null, mTitle=null, mMessage=null;

	/**
	 * Creates new {@link DialogThreeButtonFragmentStyled} with specified style.
	 * 
	 * @param style A style to be applied to Dialog.
	 * @return new {@link DialogThreeButtonFragmentStyled} instance.
	 */
	public static DialogThreeButtonFragmentStyled newInstance(int style) {
		DialogThreeButtonFragmentStyled f = new DialogThreeButtonFragmentStyled();
		// STYLE_NO_TITLE drops the framework title bar because the title is part of the inflated
		// layout.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, style);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// first check if fragment is attached to another fragment
		if (getTargetFragment() != null) {
			try {
				// A target fragment takes precedence over the activity; a host that does not
				// implement the listener leaves mListener null, and the buttons then only dismiss.
				mListener = (IDialogFragmentListener) getTargetFragment();
			} catch (ClassCastException e) {
				// listener is optional
			}
		} else { // if it's not, check if it's attached to Activity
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

		final View dialogLayout = View.inflate(getActivity(), R.layout.dialog_three_buttons, null);
		
		Button genericButton1 = (Button) dialogLayout.findViewById(R.id.genericButton1);
		Button genericButton2 = (Button) dialogLayout.findViewById(R.id.genericButton2);
		Button genericButton3 = (Button) dialogLayout.findViewById(R.id.genericButton3);
		TextView title = (TextView) dialogLayout.findViewById(R.id.title);
		TextView message = (TextView) dialogLayout.findViewById(R.id.message);

		genericButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Send the positive button event back to the host activity
				if (mListener != null)
					mListener.onDialogPositiveClick(DialogThreeButtonFragmentStyled.this);
				// The callback runs before dismiss, so the listener sees the dialog still
				// attached.
				DialogThreeButtonFragmentStyled.this.dismiss();
			}
		});

		genericButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Send the negative button event back to the host activity
				if (mListener != null)
					mListener.onDialogNegativeClick(DialogThreeButtonFragmentStyled.this);
				DialogThreeButtonFragmentStyled.this.dismiss();
			}
		});

		genericButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Send the cancel button event back to the host activity
				if (mListener != null)
					mListener.onDialogCancel(DialogThreeButtonFragmentStyled.this);
				// The third button dismisses rather than cancels, so onCancel below does not fire
				// a second onDialogCancel.
				DialogThreeButtonFragmentStyled.this.dismiss();
			}
		});

		if (mTitle != null) {
			title.setVisibility(View.VISIBLE);
			// The top divider line appears only together with the title.
			ViewHelper.setVisibility(dialogLayout, R.id.topLine,
					View.VISIBLE);
			title.setText(mTitle);
		}

		if (mMessage != null) {
			message.setVisibility(View.VISIBLE);
			message.setText(mMessage);
			message.setMovementMethod(new ScrollingMovementMethod());
		}

		if (mGenericButton1Text != null) {
			genericButton1.setVisibility(View.VISIBLE);
			
			// The bottom line appears only when a message and at least one button are both set;
			// with buttons and no message it keeps its layout visibility.
			if (mMessage != null)
				ViewHelper.setVisibility(dialogLayout, R.id.bottomLine,
						View.VISIBLE);
			
			genericButton1.setText(mGenericButton1Text);
			
			// dividerVertical2 follows button 1 and appears when button 2 or button 3 is also set;
			// for example, buttons 1 and 3 set gives dividerVertical2 but not dividerVertical1.
			if (mGenericButton2Text != null || mGenericButton3Text != null)
				ViewHelper.setVisibility(dialogLayout, R.id.dividerVertical2,
						View.VISIBLE);
		}

		if (mGenericButton2Text != null) {
			genericButton2.setVisibility(View.VISIBLE);
			
			if (mMessage != null)
				ViewHelper.setVisibility(dialogLayout, R.id.bottomLine,
						View.VISIBLE);
			
			genericButton2.setText(mGenericButton2Text);
		}

		if (mGenericButton3Text != null) {
			genericButton3.setVisibility(View.VISIBLE);
			
			if (mMessage != null)
				ViewHelper.setVisibility(dialogLayout, R.id.bottomLine,
						View.VISIBLE);
			
			genericButton3.setText(mGenericButton3Text);
			
			// dividerVertical1 separates buttons 3 and 2, so it needs both texts.
			if (mGenericButton2Text != null)
				ViewHelper.setVisibility(dialogLayout, R.id.dividerVertical1,
						View.VISIBLE);
		}


		builder.setView(dialogLayout);

		return builder.create();
	}

	/**
	 * Button 1 always reports onDialogPositiveClick, whatever text it shows.
	 */
	public DialogThreeButtonFragmentStyled setGenericButton1Text(String text) {
		mGenericButton1Text = text;
		return this;
	}

	public DialogThreeButtonFragmentStyled setGenericButton2Text(String text) {
		mGenericButton2Text = text;
		return this;
	}

	public DialogThreeButtonFragmentStyled setGenericButton3Text(String text) {
		mGenericButton3Text = text;
		return this;
	}

	public DialogThreeButtonFragmentStyled setTitleText(String text) {
		mTitle = text;
		return this;
	}

	public DialogThreeButtonFragmentStyled setMessageText(String text) {
		mMessage = text;
		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached on a real cancel such as the back key, and reports the same onDialogCancel as
		// button 3.
		super.onCancel(dialog);
		// Send the cancel button event back to the host activity
		if (mListener != null)
			mListener.onDialogCancel(DialogThreeButtonFragmentStyled.this);
	}
}
