package com.brabetix.android.core.exception;

/**
 * Exception handler that ignores every exception it receives.
 * 
 */
public class DefaultExceptionHandler implements IExceptionHandler {

	/**
	 * A null argument is harmless here because it is never read.
	 */
	@Override
	public void handle(final Throwable e) {

	}
}
