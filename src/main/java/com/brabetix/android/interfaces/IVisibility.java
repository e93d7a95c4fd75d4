/*
 * Single callback passing a new visibility state as a boolean.
 */
package com.brabetix.android.interfaces;

public interface IVisibility {
	public void visibilityChange(boolean v);

}
