/*
 * Checked exception that the protective-code calculation throws when document data is invalid, the
 * keystore won't open, or signing fails.
 */
package com.brabetix.android.fiskalizacija;

public class ZKIException extends Exception {
	private static final long serialVersionUID = 9124719503218233245L;

	public ZKIException() {
		super();
	}

	public ZKIException(String string, Throwable e) {
		super(string, e);
	}

	public ZKIException(String string) {
		super(string);
	}

	public ZKIException(Throwable throwable) {
		super(throwable);
	}
}
