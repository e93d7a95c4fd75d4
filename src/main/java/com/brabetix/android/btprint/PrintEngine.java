/*
 * Abstract printer base; the constructor ignores both arguments and keeps no state.
 */
package com.brabetix.android.btprint;

public abstract class PrintEngine {
	
	public PrintEngine(String deviceMac, String lang) {
	}

	public abstract void print(String msg);
}
