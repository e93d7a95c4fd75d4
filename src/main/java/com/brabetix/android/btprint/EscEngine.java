/*
 * Sends text to a Bluetooth printer over an RFCOMM serial socket. A session opens lazily: the
 * first print connects, sends the PCL setup sequence, then writes the text. The connection state
 * lives in four fields that isConnected checks together. endPrintSession closes the stream and the
 * socket and clears both, so the next print connects again. The static methods find the printer
 * address, or start the screens needed to get one.
 */
package com.brabetix.android.btprint;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

public class EscEngine {

	public static final int REQUEST_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;

	// Serial Port Profile UUID
	private static final UUID UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Connection state shared by connect, isConnected and endPrintSession. A session counts as
	 * open only when all four fields are non-null.
	 */
	OutputStream mOutStream = null;
	BluetoothSocket socket = null;
	BluetoothAdapter mBluetoothAdapter = null;
	BluetoothDevice device = null;

	private String deviceMac;
	private String lang;

	/**
	 * Rejects null, empty or short addresses. A colon-separated address of six byte pairs is 17
	 * characters long, so it passes; a value of 15 characters throws.
	 */
	public EscEngine(String deviceMac, String lang) throws WrongMacAddressException {
		if (StringUtil.isNullOrEmpty(deviceMac) || (deviceMac.length() < 16)) {
			throw new WrongMacAddressException();
		}

		this.deviceMac = deviceMac;
		this.lang = lang;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * Each step runs only if its field is missing, so repeated calls reuse whatever already
	 * exists. A new device lookup clears the socket so a fresh one is opened for it.
	 */
	private void connect() throws BluetoothException {

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (device == null) {
			device = mBluetoothAdapter.getRemoteDevice(deviceMac);
			socket = null;
		}

		if (socket == null) {
			try {
				mOutStream = null;
				socket = device.createRfcommSocketToServiceRecord(UUID_SECURE);

				socket.connect();
			} catch (IOException e) {
				// A failed connect leaves socket null, so the next call tries again instead of
				// reusing a half-open socket.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException closeException) {
						// ignore, the socket is discarded anyway
					}
				}
				socket = null;
				throw new BluetoothException("Cannot create socket.", e);
			}
		}

		// Clearing mOutStream before a new socket is made forces a stream from that socket here,
		// not a stale one.
		if (mOutStream == null) {
			try {
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				throw new BluetoothException("Cannot create output stream.", e);
			}
		}

		if (mOutStream == null) {
			throw new BluetoothException("Cannot create output stream.");
		}
		
	}

	private boolean isConnected() {
		return ((mBluetoothAdapter != null) && (device != null) && (socket != null) && (mOutStream != null));
	}

	/**
	 * Connects if needed and then always sends the full setup, even on an existing connection.
	 */
	private void initESC() throws BluetoothException {
		if (!isConnected()) {
			connect();
		}

		// Order matters: earlier jobs are cancelled, then the symbol set is chosen, then each font
		// attribute is set.
		try {
			mOutStream.write(EscCode.CANCEL_ALL_JOBS);
			mOutStream.write(EscCode.ISO_8859_2);
			mOutStream.write(EscCode.FontSpacing_Fixed);
			mOutStream.write(EscCode.FontPitch_16_66cpi);
			mOutStream.write(EscCode.FontHeight_8_5point);
			mOutStream.write(EscCode.FontStyle_Upright);
			mOutStream.write(EscCode.FontStrokeWeight_Medium);
			mOutStream.write(EscCode.FontTypeface_LinePrinter);
		} catch (IOException e) {
			throw new BluetoothException("Error initializing printer.", e);
		}
	}

	/**
	 * Runs setup only when the session is not open, so the setup bytes go out once per session,
	 * not once per message.
	 */
	public void print(String msg) throws BluetoothException {
		if (!isConnected()) {
			initESC();
		}

		String s = replaceSpecial(msg);

		byte[] byteMessage;

		// Language matching ignores case, so "HR" also uses ISO-8859-2. Other languages, or a
		// runtime without that charset, use the platform default encoding.
		if ((("hr".equalsIgnoreCase(lang)) || ("sl".equalsIgnoreCase(lang))) && (Charset.isSupported("ISO-8859-2"))) {
			try {
				byteMessage = s.getBytes("ISO-8859-2");
			} catch (UnsupportedEncodingException e) {
				byteMessage = s.getBytes();
			}
		} else {
			byteMessage = s.getBytes();
		}

		try {
			mOutStream.write(byteMessage);
		} catch (IOException e) {
			throw new BluetoothException("Error sending text to printer.", e);
		}
	}

	// currently returns the text unchanged
	private String replaceSpecial(String msg) {
		return msg;
	}

	/**
	 * With no open session, it first connects and sends the setup, then ends the session straight
	 * away. If the stream close throws, the socket close is never reached.
	 */
	public void endPrintSession() throws BluetoothException {
		if (!isConnected()) {
			initESC();
		}

		try {
			mOutStream.write(EscCode.CANCEL_ALL_JOBS);
		} catch (IOException e) {
			throw new BluetoothException("Error sending text to printer.", e);
		}

		try {
			mOutStream.close();
		} catch (IOException e) {
			throw new BluetoothException("Error closing stream.", e);
		}
		// Clearing the stream and the socket makes isConnected false. The adapter and device are
		// kept, so the next print only opens a new socket.
		mOutStream = null;

		try {
			socket.close();
		} catch (IOException e) {
			throw new BluetoothException("Error closing socket.", e);
		}
		socket = null;
	}

	@SuppressWarnings("unused")
	private String string2ISO88592String(String s) {

		return s.replace('?', '©').replace('?', '®').replace('?', '¹').replace('?', '¾').replace('?', 'Æ').replace('?', 'È').replace('?', 'Ð')
				.replace('?', 'æ').replace('?', 'è').replace('?', 'ð');
	}

	/**
	 * Writes straight to mOutStream without connecting, so a session must already be open through
	 * print. A null or unsupported charset falls back to the platform default encoding.
	 */
	public void printCmd(String cmd, String charset) throws BluetoothException {
		try {
			if ((charset == null) || (!Charset.isSupported(charset))) {
				mOutStream.write(cmd.getBytes());
			} else {
				mOutStream.write(cmd.getBytes(charset));
			}
		} catch (IOException e) {
			throw new BluetoothException("Error sending text to printer.", e);
		}
	}

	/**
	 * Same steps as BluetoothPrint's Fragment overload, returning null both when a request was
	 * started and for the FILE printer type.
	 */
	public static String getDeviceMacOrStartActivityForResult(Fragment f) throws BluetoothException {

		String deviceMac = null;

		Activity activity = f.getActivity();

		if ((ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_ESC) || (ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_CPCL)) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				throw new BluetoothException("Bluetooth adapter is null");
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				f.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				return null;
			}

			deviceMac = activity.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE).getString("printer_bt_mac", null);

			if (StringUtil.isNullOrEmpty(deviceMac)) {
				f.startActivityForResult(new Intent(activity, DeviceChooser.class), REQUEST_DEVICE);
				return null;
			}
		}
		return deviceMac;
	}

	/**
	 * Activity form of the lookup above; the Activity receives the enable and chooser results.
	 */
	public static String getDeviceMacOrStartActivityForResult(Activity activity) throws BluetoothException {
		String deviceMac = null;

		if ((ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_ESC) || (ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_CPCL)) {

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				throw new BluetoothException("Bluetooth adapter is null");
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				return null;
			}

			deviceMac = activity.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE).getString("printer_bt_mac", null);

			if (StringUtil.isNullOrEmpty(deviceMac)) {
				activity.startActivityForResult(new Intent(activity, DeviceChooser.class), REQUEST_DEVICE);
				return null;
			}
		}
		return deviceMac;
	}

}
