package com.brabetix.android.btprint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;

import com.brabetix.android.common.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/**
 * The printer side of the print tests: a paired Bluetooth printer (Robolectric's Bluetooth
 * shadows), what an ESC print sent over its socket, what a CPCL print wrote through the Zebra
 * stand-in, and the server config that names the printer.
 */
public class PrintRun {

    public static final String MAC = "AA:BB:CC:DD:EE:01";

    /** Bluetooth on, one paired printer; the Zebra stand-in writes to a fresh folder. */
    public static void pairPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        System.setProperty("brabetix.printer.dir", Files.createTempDirectory("printer").toString());
    }

    public static void savePrinter() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE)
                .edit().putString("printer_bt_mac", MAC).putString("printer_bt_name", "Printer").commit();
    }

    /** Collects what the next ESC print sends over the printer's RFCOMM socket. */
    public static class EscSink extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public EscSink() throws Exception {
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            in = shadowOf(socket).getOutputStreamSink();
            start();
        }

        public void run() {
            try {
                int b;
                while ((b = in.read()) >= 0)
                    bytes.write(b);
            } catch (Exception e) {
                // the printer hung up
            }
        }

        /** The text sent, once the print job closed the socket. */
        public String text(String charset) throws Exception {
            join(20000);
            return new String(bytes.toByteArray(), charset);
        }
    }

    /** What CPCL prints went through the Zebra stand-in to the printer ("" if none). */
    public static String zebraText() throws Exception {
        File f = new File(System.getProperty("brabetix.printer.dir"), "printer-" + MAC.replace(":", "") + ".txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "windows-1250") : "";
    }

    public static void deleteZebraText() {
        new File(System.getProperty("brabetix.printer.dir"), "printer-" + MAC.replace(":", "") + ".txt").delete();
    }

    /** Sets one value of a server config dictionary (keyValues, defaults) in the app's database. */
    public static void setConfig(String dictionary, String key, String value) throws Exception {
        Cursor c = Application.getDbHandler().getDatabase().rawQuery("select value from AppDictionary where id=?",
                new String[] { dictionary });
        c.moveToFirst();
        JSONObject o = new JSONObject(c.getString(0));
        c.close();
        o.put(key, value);
        Application.getDbHandler().setAppDictionary(null, dictionary, o.toString());
    }

    public static void setPrinter(String jezik, String sirina) throws Exception {
        setConfig("keyValues", "CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterJezik", jezik);
        setConfig("keyValues", "CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterSirinaPapira", sirina);
    }
}
