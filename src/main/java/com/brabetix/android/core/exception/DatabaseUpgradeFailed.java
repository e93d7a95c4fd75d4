/*
 * Checked exception whose constructors forward an optional detail message and cause to Exception,
 * so the original failure stays reachable through getCause.
 */
package com.brabetix.android.core.exception;

public class DatabaseUpgradeFailed extends Exception {

	private static final long serialVersionUID = 713178641203717850L;

	public DatabaseUpgradeFailed() {
	}

	public DatabaseUpgradeFailed(String detailMessage) {
		super(detailMessage);
	}

	public DatabaseUpgradeFailed(Throwable throwable) {
		super(throwable);
	}

	public DatabaseUpgradeFailed(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
