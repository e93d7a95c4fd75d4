/*
 * Checked exception carrying an optional message and cause; each of the four constructors passes
 * them unchanged to Exception, and callers must catch or declare it.
 */
package com.brabetix.android.core.exception;

public class CommFailedException extends Exception {

    private static final long serialVersionUID = 8966640541695624077L;

    public CommFailedException() {
    }

    public CommFailedException(String detailMessage) {
        super(detailMessage);
    }

    public CommFailedException(Throwable throwable) {
        super(throwable);
    }

    public CommFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
