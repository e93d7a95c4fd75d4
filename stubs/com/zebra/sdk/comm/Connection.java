/*
 * Stand-in for Connection of the Zebra printer SDK (com.zebra.sdk.comm, "zsdk"), which no Maven
 * registry serves. A printer is a device, so this is a plain stand-in; see BluetoothConnection for
 * where the written bytes go. Members are the ones ZebraEngine calls.
 */
package com.zebra.sdk.comm;

public interface Connection {

    boolean isConnected();

    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    /** Writes length bytes of data starting at offset. */
    void write(byte[] data, int offset, int length) throws ConnectionException;

    void close() throws ConnectionException;
}
