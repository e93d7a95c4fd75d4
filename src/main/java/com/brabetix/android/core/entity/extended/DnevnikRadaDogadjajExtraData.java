/*
 * Pairs a Date with a long kilometri value as event extra data.
 */
package com.brabetix.android.core.entity.extended;

import java.util.Date;

public class DnevnikRadaDogadjajExtraData {
    public Date vrijeme;
    public long kilometri;
}
