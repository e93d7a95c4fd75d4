/*
 * Holds a single int status; the empty constructor leaves it 0.
 */
package com.brabetix.android.core.comm.entity;

public class JsonServerError {
	public int status;

	public JsonServerError() {
	}
}
