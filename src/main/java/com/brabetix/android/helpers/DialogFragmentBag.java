/*
 * Holds a DialogFragment together with its tag string in two public fields.
 */
package com.brabetix.android.helpers;

import android.app.DialogFragment;

public class DialogFragmentBag {
	public DialogFragment dialog;
	public String tag;
	
	public DialogFragmentBag(DialogFragment dialog, String tag) {
		this.dialog = dialog;
		this.tag = tag;
	}
	
}
