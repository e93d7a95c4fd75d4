/*
 * Checked exception that EscEngine's constructor throws when the address is null, empty or shorter
 * than 16 characters; it also offers message and cause constructors.
 */
package com.brabetix.android.btprint;

public class WrongMacAddressException extends Exception {

	private static final long serialVersionUID = 4854417422819045334L;


	public WrongMacAddressException() {
		super();
	}

	public WrongMacAddressException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WrongMacAddressException(String detailMessage) {
		super(detailMessage);
	}

	public WrongMacAddressException(Throwable throwable) {
		super(throwable);
	}

}
