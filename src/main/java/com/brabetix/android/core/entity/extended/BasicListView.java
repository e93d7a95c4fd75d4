/*
 * Base list row with an id and naziv; toString returns naziv, or null when naziv is null.
 */
package com.brabetix.android.core.entity.extended;

public class BasicListView {
    public String id;
    public String naziv;

    @Override
    public String toString() {
        return naziv != null ? naziv.toString() : null;
    }
}
