/*
 * Groups a layout, the survey data shown in it and a location id, along with flags for whether the
 * section is expanded and whether loading from the server failed.
 */
package com.brabetix.android.entity;

import android.widget.LinearLayout;

import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;

public class ExtraInfo {
    public AnketaTransakcijaListView mAnketa;
    public String mLokacijaId = null;
    public LinearLayout mLayout = null;
    /**
     * Starts expanded, and no failed load is recorded until something sets readFromServerFailed.
     */
    public boolean expandedState = true;
    public boolean readFromServerFailed = false;

    public ExtraInfo(LinearLayout layout, AnketaTransakcijaListView anketa, String location) {
        mLayout = layout;
        mAnketa = anketa;
        mLokacijaId = location;
    }
}
