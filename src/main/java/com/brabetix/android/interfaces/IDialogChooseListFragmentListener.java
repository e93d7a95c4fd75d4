/*
 * Single callback receiving the string id chosen on a positive click.
 */
package com.brabetix.android.interfaces;

public interface IDialogChooseListFragmentListener {
	public void onDialogPositiveClick(String id);
}
