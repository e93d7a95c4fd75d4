/*
 * Integer codes 0 to 3 for a data row's status.
 */
package com.brabetix.android.core.data;

public class DataStatus {
	public static final int STATUS_CACHE = 0;
	public static final int STATUS_READY = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_DELETE = 3;
	
}
