/*
 * Shows a progress dialog with an optional title and message, built from a custom layout. The
 * title, message and cancelable flag are stored in the fragment's arguments by getInstance, so
 * onAttach and onCreateDialog read them from there. When the dialog is cancelable, the host must
 * implement OnProgressCanceledListener and is told when the user cancels. setMessage changes the
 * text of a dialog that is already showing.
 */
package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.helpers.ViewHelper;

public class ProgressDialogFragment extends DialogFragment {

	/**
	 * Keys in the arguments Bundle; a title or message is stored only when it is non-null, so
	 * containsKey doubles as the "was it given" test.
	 */
	private static final String STATE_TITLE = "title";
	private static final String STATE_MSG = "msg";
	private static final String STATE_CANCELABLE = "cancelable";
	
	public interface OnProgressCanceledListener {
		public void onProgressCancel();
	}
	
	private OnProgressCanceledListener mListener;
	
	public static ProgressDialogFragment getInstance(Integer title, Integer msg, boolean cancelable) {
		// Resource ids are resolved through the application context; a null id stays null, so no
		// key is stored for it.
		return getInstance(title!=null ? Application.getInstance().getString(title) : null, msg!=null ? Application.getInstance().getString(msg) : null, cancelable);
	}
	
	public static ProgressDialogFragment getInstance(String title, String msg, boolean cancelable) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle b = new Bundle();
		if(title!=null) b.putString(STATE_TITLE, title);
		if(msg!=null) b.putString(STATE_MSG, msg);
		b.putBoolean(STATE_CANCELABLE, cancelable);
		f.setArguments(b);
		// The flag is applied to the fragment and also stored, since onAttach and onCreateDialog
		// read the stored value.
		f.setCancelable(cancelable);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The listener is required only for a cancelable dialog: here the host replaces any
		// listener given through setListener, or a ClassCastException is thrown. A non-cancelable
		// dialog keeps whatever setListener supplied.
		if (getArguments()!=null && getArguments().getBoolean(STATE_CANCELABLE)==true) {
			
			//first check if fragment is attached to another fragment
			if (getTargetFragment() != null) {
				try {
					mListener = (OnProgressCanceledListener) getTargetFragment();
				} catch (ClassCastException e) {
					throw new ClassCastException(getTargetFragment().toString()
							+ " must implement onProgressCanceledListener");
				}
			} else {	//if it's not, check if it's attached to Activity
				try {
					mListener = (OnProgressCanceledListener) activity;
				} catch (ClassCastException e) {
					throw new ClassCastException(activity.toString()
							+ " must implement onProgressCanceledListener");
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dlgLayout = View.inflate(getActivity(), R.layout.dialog_progress, null);
		TextView title = (TextView) dlgLayout.findViewById(R.id.title);
		TextView message = (TextView) dlgLayout.findViewById(R.id.message);
		
		// getArguments is assumed non-null, which holds only for instances built through
		// getInstance.
		if (getArguments().containsKey(STATE_TITLE)) {
			title.setVisibility(View.VISIBLE);
			ViewHelper.setVisibility(dlgLayout, R.id.topLine, View.VISIBLE);
			title.setText(getArguments().getString(STATE_TITLE));
		}
		
		if (getArguments().containsKey(STATE_MSG)) {
			message.setVisibility(View.VISIBLE);
			message.setText(getArguments().getString(STATE_MSG));
		}
		
		// Passed to the builder as well, so the dialog itself follows the same cancel rule as the
		// fragment.
		builder.setCancelable(getArguments().getBoolean(STATE_CANCELABLE));	

		builder.setView(dlgLayout);

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Notify the listener that the progress was cancelled
		if(mListener!=null) 
			mListener.onProgressCancel();
	}
	
	public void setMessage(String msg) {
		// The dialog is built from a custom layout, so update its message view
		Dialog dialog = getDialog();
		// Does nothing before the dialog exists; the new text is put only on the view and not in
		// the arguments.
		if (dialog == null)
			return;
		TextView message = (TextView) dialog.findViewById(R.id.message);
		if (message != null) {
			message.setVisibility(View.VISIBLE);
			message.setText(msg);
		}
	}
	
	public void setListener(OnProgressCanceledListener l) {
		mListener = l;
	}
}
