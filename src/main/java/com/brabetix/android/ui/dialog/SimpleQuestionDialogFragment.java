/*
 * Shows a standard AlertDialog with a message and one of three button sets: OK; OK and Cancel; or
 * Yes, No and Cancel. Every public getInstance resolves its inputs to strings and ends in the
 * private overload, which stores Message, Title and numberOfButtons in the arguments. onAttach
 * requires the target fragment or the activity to implement IDialogFragmentListener and throws
 * otherwise, so the button and cancel handlers call the listener without a null check. AlertDialog
 * buttons close the dialog themselves after their handler runs.
 */
package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brabetix.android.R;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.util.view.TextViewLato;

public class SimpleQuestionDialogFragment extends DialogFragment {

	private IDialogFragmentListener mListener;

	public static SimpleQuestionDialogFragment getInstance(String message,
			String title, Fragment targetFragment) {
		// Without a button count the dialog gets two buttons, OK and Cancel.
		return getInstance(message, title, targetFragment, 2);
	}

	public static SimpleQuestionDialogFragment getInstance(Integer messageId,
			Integer titleId, Fragment targetFragment, int numberOfButtons) {
		// The ids are resolved through targetFragment, so it must be non-null whenever an id is
		// given.
		return getInstance(
				messageId != null ? targetFragment.getString(messageId) : null,
				titleId != null ? targetFragment.getString(titleId) : null,
				targetFragment, numberOfButtons);
	}

	public static SimpleQuestionDialogFragment getInstance(String message,
			String title, Fragment targetFragment, int numberOfButtons) {
		SimpleQuestionDialogFragment f = new SimpleQuestionDialogFragment();
		// The target is set before the arguments are filled, so onAttach will pick this fragment
		// as the listener instead of the activity.
		f.setTargetFragment(targetFragment, 0);
		return getInstance(message, title, f, numberOfButtons);
	}

	public static SimpleQuestionDialogFragment getInstance(Integer messageId,
			Integer titleId, Activity activity, int numberOfButtons) {
		return getInstance(
				messageId != null ? activity.getString(messageId) : null,
				titleId != null ? activity.getString(titleId) : null,
				numberOfButtons);
	}

	public static SimpleQuestionDialogFragment getInstance(String message,
			String title, int numberOfButtons) {
		SimpleQuestionDialogFragment f = new SimpleQuestionDialogFragment();
		// With no target fragment, onAttach falls back to the host activity as the listener.
		return getInstance(message, title, f, numberOfButtons);
	}

	private static SimpleQuestionDialogFragment getInstance(String message,
			String title, SimpleQuestionDialogFragment fragment,
			int numberOfButtons) {
		Bundle args = new Bundle();
		if (message != null)
			args.putString("Message", message);
		if (title != null)
			args.putString("Title", title);
		args.putInt("numberOfButtons", numberOfButtons);
		fragment.setArguments(args);
		// Always cancelable, so the back key reaches onCancel and onDialogCancel.
		fragment.setCancelable(true);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// first check if fragment is attached to another fragment
		if (getTargetFragment() != null) {
			try {
				// Unlike the other dialogs here, the listener is mandatory: a host that does not
				// implement it makes attaching fail with a ClassCastException.
				mListener = (IDialogFragmentListener) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getTargetFragment().toString()
						+ " must implement IDialogFragmentListener");
			}
		} else { // if it's not, check if it's attached to Activity
			try {
				mListener = (IDialogFragmentListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement IDialogFragmentListener");
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// mListener is non-null here because onAttach either set it or threw.
		super.onCancel(dialog);
		// Send the cancel event back to the host activity
		mListener.onDialogCancel(SimpleQuestionDialogFragment.this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The custom title is a TextViewLato with no text set here.
		builder.setCustomTitle(new TextViewLato(getActivity()));
		
		// Each matching key calls setMessage, and every call replaces the previous one, so the
		// last key present wins: with both Title and Message stored the dialog shows Message, and
		// with only Title the title string becomes the message.
		if (getArguments().containsKey("TitleId"))
			builder.setMessage(getArguments().getInt("TitleId"));

		if (getArguments().containsKey("MessageId"))
			builder.setMessage(getArguments().getInt("MessageId"));

		if (getArguments().containsKey("Title"))
			builder.setMessage(getArguments().getString("Title"));

		if (getArguments().containsKey("Message"))
			builder.setMessage(getArguments().getString("Message"));

		// get the number of buttons, based on the number of buttons show
		// different buttons with different behavior and texts
		int numberOfButtons = getArguments().getInt("numberOfButtons");

		// With 1 the dialog shows OK, with 2 OK and Cancel, and with any value above 2 Yes, No and
		// Cancel; 0 or a negative count adds no buttons, leaving back as the only way out.
		if (numberOfButtons == 1) {
			// just OK
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Send the positive button event back to the host
							// activity
							mListener
									.onDialogPositiveClick(SimpleQuestionDialogFragment.this);
						}
					});
		} else if (numberOfButtons == 2) {
			// OK and cancel
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Send the positive button event back to the host
							// activity
							mListener
									.onDialogPositiveClick(SimpleQuestionDialogFragment.this);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							mListener
									.onDialogNegativeClick(SimpleQuestionDialogFragment.this);
						}
					});
		} else if (numberOfButtons > 2) {
			// Yes no and cancel
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Send the positive button event back to the host
							// activity
							mListener
									.onDialogPositiveClick(SimpleQuestionDialogFragment.this);
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User answered no
							mListener
									.onDialogNegativeClick(SimpleQuestionDialogFragment.this);
						}
					});
			// The neutral Cancel reports onDialogNegativeClick, the same callback as No.
			builder.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User cancelled the dialog
							mListener
									.onDialogNegativeClick(SimpleQuestionDialogFragment.this);
						}
					});
		}

		// The builder's buttons dismiss the dialog after their handlers run, so no handler calls
		// dismiss.
		return builder.create();
	}

}
