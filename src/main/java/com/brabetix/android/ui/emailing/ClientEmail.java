package com.brabetix.android.ui.emailing;

import java.io.Serializable;

/**
 * A recipient token of the e-mail fields. Serializable so TokenCompleteTextView keeps the tokens
 * across a configuration change; the adapter shows toString.
 */
public class ClientEmail implements Serializable {

    private final String email;

    public ClientEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return email;
    }
}
