/*
 * Printer kinds; only the two Bluetooth ones trigger the device lookup.
 */
package com.brabetix.android.btprint;

public enum PrinterType {

	BLUETOOTH_ESC,
	BLUETOOTH_CPCL,
	FILE
	
}
