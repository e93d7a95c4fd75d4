/*
 * Message event extra data with four strings; the constructor sets each to null, the same as the
 * field defaults.
 */
package com.brabetix.android.core.entity.extended;

public class PorukaDogadjajExtraData {
    public String porukaId;
    public String originId;
    public String conversationId;
    public String text;

    public PorukaDogadjajExtraData() {
        porukaId = null;
        originId = null;
        conversationId = null;
        text = null;
    }
}
