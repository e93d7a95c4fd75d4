/*
 * Gets the MAC address of the chosen Bluetooth printer, or starts the system or app screen that
 * must come first. Two overloads follow the same steps and differ only in whether the Fragment or
 * the Activity receives the result. The steps run in a fixed order: check the adapter, ask to turn
 * Bluetooth on, then read the stored address, and ask for a device if none is stored. After a
 * request screen returns, the caller must call again to reach the next step.
 */
package com.brabetix.android.btprint;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;

public class BluetoothPrint {
	/**
	 * Request codes that onActivityResult receives; EscEngine defines the same values 1 and 2, so
	 * a result handler cannot tell which class started the request.
	 */
	public static final int REQUEST_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Returns null both when a request activity was started and when the printer type is not
	 * Bluetooth. The results of both requests go to the fragment.
	 */
	public static String getDeviceMacOrStartActivityForResult(Fragment f) throws BluetoothException {

		String deviceMac = null;

		Activity activity = f.getActivity();

		// Only the two Bluetooth printer types need a device, so FILE skips every step and the
		// initial null is returned.
		if ((ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_ESC) || (ConfigHelper.getPrinterType() == PrinterType.BLUETOOTH_CPCL)) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				throw new BluetoothException("Bluetooth adapter is null");
			}
			// Turning Bluetooth on comes before reading the address, so on a fresh install two
			// requests happen one after the other across two calls.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				f.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				return null;
			}

			// The address is read from the shared preferences file named by the app config, under
			// the key "printer_bt_mac".
			deviceMac = activity.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE).getString("printer_bt_mac", null);

			// An empty stored string counts as missing, so it opens the device chooser the same
			// way null does.
			if (StringUtil.isNullOrEmpty(deviceMac)) {
				f.startActivityForResult(new Intent(activity, DeviceChooser.class), BluetoothPrint.REQUEST_DEVICE);
				return null;
			}
		}
		return deviceMac;
	}

	/**
	 * Same flow as the Fragment overload, but the Activity starts both requests and receives their
	 * results.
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
				activity.startActivityForResult(new Intent(activity, DeviceChooser.class), BluetoothPrint.REQUEST_DEVICE);
				return null;
			}
		}
		return deviceMac;
	}
}
