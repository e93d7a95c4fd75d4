/*
 * Callbacks for a DialogFragment's cancel, negative and positive events, each passing the dialog
 * itself.
 */
package com.brabetix.android.interfaces;

import android.app.DialogFragment;

public interface IDialogFragmentListener {
	public void onDialogCancel(DialogFragment dialogFragment);

	public void onDialogNegativeClick(DialogFragment dialogFragment);

	public void onDialogPositiveClick(DialogFragment dialogFragment);
}
