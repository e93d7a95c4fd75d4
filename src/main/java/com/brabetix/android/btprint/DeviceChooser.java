package com.brabetix.android.btprint;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices. The picked printer's address and name are saved to the app
 * prefs (printer_bt_mac, printer_bt_name), where BluetoothPrint and the settings read them; the
 * result is RESULT_OK, or RESULT_CANCELED on back.
 */
public class DeviceChooser extends ListActivity {

	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bt_choose_device);
		setResult(RESULT_CANCELED);

		ArrayList<String> nazivi = new ArrayList<String>();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
				devices.add(device);
				nazivi.add(device.getName() + "\n" + device.getAddress());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nazivi));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = devices.get(position);
		getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE).edit()
				.putString("printer_bt_mac", device.getAddress())
				.putString("printer_bt_name", device.getName())
				.commit();
		setResult(RESULT_OK);
		finish();
	}
}
