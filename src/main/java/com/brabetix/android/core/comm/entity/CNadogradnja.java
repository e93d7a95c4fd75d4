/*
 * Holds a download URL string, a version string and a required flag.
 */
package com.brabetix.android.core.comm.entity;

public class CNadogradnja {
	public String downloadUrl;
	public String version;
	public boolean required;
}
