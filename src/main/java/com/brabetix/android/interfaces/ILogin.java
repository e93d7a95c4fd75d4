/*
 * Login result callback; the outcome arrives as an error string.
 */
package com.brabetix.android.interfaces;

public interface ILogin {
	public void loginResult(String error);
}
