package com.brabetix.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryHelper {

	/**
	 * Charge in percent, 0 to 100; -1 when it is not known.
	 */
	public static float getBatteryLevel(Context context) {
		Intent battery = getBatteryIntent(context);
		if (battery == null) {
			return -1f;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) {
			return -1f;
		}
		return level * 100f / scale;
	}

	/**
	 * True while charging or full on a charger.
	 */
	public static boolean isDeviceCharging(Context context) {
		Intent battery = getBatteryIntent(context);
		if (battery == null) {
			return false;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	private static Intent getBatteryIntent(Context context) {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
