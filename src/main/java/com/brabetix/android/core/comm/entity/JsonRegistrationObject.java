/*
 * Holds two Strings and an errorCode that starts at 0.
 */
package com.brabetix.android.core.comm.entity;

public class JsonRegistrationObject {

	public String putnikUsername;
	public String domain;

	public int errorCode = 0;
}
