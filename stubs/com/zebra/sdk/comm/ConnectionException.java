/*
 * Stand-in for ConnectionException of the Zebra printer SDK (com.zebra.sdk.comm), which no Maven
 * registry serves: the checked exception that the connection stand-ins throw.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
