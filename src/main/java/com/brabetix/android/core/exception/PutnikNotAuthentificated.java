/*
 * Checked exception with the standard message and cause constructors, all delegating to Exception;
 * thrown instances must be caught or declared by callers.
 */
package com.brabetix.android.core.exception;

public class PutnikNotAuthentificated extends Exception {

	private static final long serialVersionUID = -341599089785338387L;

	public PutnikNotAuthentificated() {
	}

	public PutnikNotAuthentificated(String detailMessage) {
		super(detailMessage);
	}

	public PutnikNotAuthentificated(Throwable throwable) {
		super(throwable);
	}

	public PutnikNotAuthentificated(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
