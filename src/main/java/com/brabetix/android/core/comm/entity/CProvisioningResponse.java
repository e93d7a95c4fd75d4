/*
 * Holds status, aktivan and trialExpired ints plus four String fields, without logic.
 */
package com.brabetix.android.core.comm.entity;

public class CProvisioningResponse {

	public int status;
	public String ssn;
	public String domain;
	public String server;
	public String username;
	public int aktivan;
	public int trialExpired;
}
