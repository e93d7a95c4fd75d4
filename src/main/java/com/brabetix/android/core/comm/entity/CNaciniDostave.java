/*
 * Holds id and naziv; toString yields naziv alone, ignoring id.
 */
package com.brabetix.android.core.comm.entity;

public class CNaciniDostave {

	public String id;
	public String naziv;

	@Override
	public String toString() {
		return naziv;
	}
}
