/*
 * Checked exception whose four constructors forward an optional message and cause to Exception; it
 * adds no fields beyond its serialization id.
 */
package com.brabetix.android.core.exception;

public class PutnikIsBlockedException extends Exception {

	private static final long serialVersionUID = 5886181004507805762L;

	public PutnikIsBlockedException() {
	}

	public PutnikIsBlockedException(String detailMessage) {
		super(detailMessage);
	}

	public PutnikIsBlockedException(Throwable throwable) {
		super(throwable);
	}

	public PutnikIsBlockedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
