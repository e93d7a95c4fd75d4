/*
 * Same shape as ServerWriteResult plus an int datum; status starts at 0.
 */
package com.brabetix.android.core.comm.entity;

public class ServerWritePlanObilaskaResult {

	public String id;
	public int status = 0;
	public String table;
    public int datum;
}
