/*
 * Single no-argument callback fired when help is clicked.
 */
package com.brabetix.android.interfaces;

public interface IHelpListener {
	public void helpClicked();

}
