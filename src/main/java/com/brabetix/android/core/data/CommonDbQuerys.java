/*
 * Holds SQL text constants for data access; GET_APP_DIC binds one id and returns that
 * AppDictionary row's value column.
 */
package com.brabetix.android.core.data;

public class CommonDbQuerys {

	public static final String GET_LOKACIJA_LIST = "select * from Lokacija ";

	public static final String GET_APP_DIC = "select value from AppDictionary where id=?";

	public static final String MARK_WRITE_DATA = "update ? set status = ? where id = ?";
	public static final String GET_WRITE_DATA = "select * from ? where status = 1";

	
}
