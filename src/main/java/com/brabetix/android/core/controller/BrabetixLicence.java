/*
 * Feature checks for forms, messages and Dokuments; each returns true unconditionally.
 */
package com.brabetix.android.core.controller;

public class BrabetixLicence {

	public boolean usesForms() {
		return true;
	}

	public boolean usesMessages() {
		return true;
	}

	public boolean usesDokuments() {
		return true;
	}
}
