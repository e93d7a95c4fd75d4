/*
 * Callback delivering the picked hour and minute with the picking dialog.
 */
package com.brabetix.android.interfaces;

import android.app.DialogFragment;

public interface ITimepickerFragmentListener {
	void onTimeSelected(DialogFragment dialog, int hour, int minute);
}
