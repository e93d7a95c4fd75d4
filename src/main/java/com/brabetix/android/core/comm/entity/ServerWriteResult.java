/*
 * Holds an id, a table String and a status starting at 0.
 */
package com.brabetix.android.core.comm.entity;

public class ServerWriteResult {

	public String id;
	public int status = 0;
	public String table;
}
