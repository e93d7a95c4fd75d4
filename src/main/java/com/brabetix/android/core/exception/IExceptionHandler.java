package com.brabetix.android.core.exception;

/**
 * Handles exceptions passed to it by the application.
 * 
 */
public interface IExceptionHandler {
	/**
	 * Implementations may receive any Throwable, including Errors and unchecked exceptions.
	 */
	public void handle(final Throwable e);
}
