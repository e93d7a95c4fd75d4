/*
 * Checked exception that only forwards an optional message and cause to Exception and adds no
 * state of its own.
 */
package com.brabetix.android.core.exception;

public class NoDataException extends Exception {

	private static final long serialVersionUID = 8448463906539542916L;

	public NoDataException() {
	}

	public NoDataException(String detailMessage) {
		super(detailMessage);
	}

	public NoDataException(Throwable throwable) {
		super(throwable);
	}

	public NoDataException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
