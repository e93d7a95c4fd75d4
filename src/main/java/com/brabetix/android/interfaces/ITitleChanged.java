/*
 * Single callback passing a new title string.
 */
package com.brabetix.android.interfaces;

public interface ITitleChanged {
	void titleChanged(String title);

}
