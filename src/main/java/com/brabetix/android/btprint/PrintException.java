/*
 * Checked exception for print failures, with the four usual Exception constructors: none, a
 * message, a cause, or a message with a cause.
 */
package com.brabetix.android.btprint;

public class PrintException extends Exception {

	private static final long serialVersionUID = -5984278063280226455L;


	public PrintException() {
		super();
	}

	public PrintException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PrintException(String detailMessage) {
		super(detailMessage);
	}

	public PrintException(Throwable throwable) {
		super(throwable);
	}

}
