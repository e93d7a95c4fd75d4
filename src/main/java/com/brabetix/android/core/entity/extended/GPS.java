/*
 * Location fix whose longitude, latitude and precision default to 0 and whose datumVrijeme is set
 * to the current time on construction.
 */
package com.brabetix.android.core.entity.extended;

import java.util.Date;

public class GPS {
    public double longitude = 0;
    public double latitude = 0;
    public Date datumVrijeme = null;
    public int starostOcitanja = 0;
    public double preciznost = 0;

    public GPS() {
        datumVrijeme = new Date(System.currentTimeMillis());
    }

}
