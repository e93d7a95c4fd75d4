/*
 * Stand-in for BluetoothConnection of the Zebra printer SDK (com.zebra.sdk.comm), which no Maven
 * registry serves. A printer is a device, so this is a plain stand-in: instead of going to the
 * printer over Bluetooth, the bytes written to an open connection are appended to a file, one file
 * per printer MAC address (printer-<MAC without separators>.txt), so print jobs can be read and
 * checked. The folder is the Java system property "brabetix.printer.dir" (default: java.io.tmpdir).
 */
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnection implements Connection {

    public static final String PRINTER_DIR_PROPERTY = "brabetix.printer.dir";

    private final String macAddress;
    private OutputStream out;

    /** The MAC address may be written with or without separators. */
    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }

    @Override
    public void open() throws ConnectionException {
        if (out != null) {
            return;
        }
        String dir = System.getProperty(PRINTER_DIR_PROPERTY, System.getProperty("java.io.tmpdir"));
        String name = macAddress == null ? "" : macAddress.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
        try {
            File folder = new File(dir);
            folder.mkdirs();
            out = new FileOutputStream(new File(folder, "printer-" + name + ".txt"), true);
        } catch (IOException e) {
            throw new ConnectionException("Cannot open printer " + macAddress + ": " + e.getMessage());
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("Connection to printer " + macAddress + " is not open");
        }
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException("Cannot write to printer " + macAddress + ": " + e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new ConnectionException("Cannot close printer " + macAddress + ": " + e.getMessage());
        } finally {
            out = null;
        }
    }
}
