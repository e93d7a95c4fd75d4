package com.brabetix.android.btprint;

/**
 * Bluetooth failure: no adapter, or the socket or its stream cannot be opened, written or closed.
 */
public class BluetoothException extends Exception {

	private static final long serialVersionUID = -2361874960428317522L;


	public BluetoothException() {
		super();
	}

	public BluetoothException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BluetoothException(String detailMessage) {
		super(detailMessage);
	}

	public BluetoothException(Throwable throwable) {
		super(throwable);
	}

}
