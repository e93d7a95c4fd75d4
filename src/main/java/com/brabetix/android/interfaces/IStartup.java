/*
 * Callback on user activation, flagging whether no network was available.
 */
package com.brabetix.android.interfaces;

public interface IStartup {
	public void userActivated(boolean noNetwork);
}
