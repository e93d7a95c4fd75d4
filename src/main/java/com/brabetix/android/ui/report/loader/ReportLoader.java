/*
 * Loads the daily report list for all locations from the local database. On an empty result, if
 * downloads are allowed, it fetches history from the server with mode 0 and reads the database
 * again. onStartLoading forces a load unless one is already marked as running.
 */
package com.brabetix.android.ui.report.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;

import java.util.ArrayList;

public class ReportLoader extends AsyncTaskLoader<ArrayList<DnevnoIzvjesce>>{
    private ArrayList<DnevnoIzvjesce> mData;
    private int mSize = 0;
    private boolean working;
    private final boolean mAllowDownload;

    public ReportLoader(Context c, int size, boolean allowDownload) {
        super(c);
        mSize = size;
        mAllowDownload = allowDownload;
    }

    @Override
    public ArrayList<DnevnoIzvjesce> loadInBackground() {
        SpDbHelper dbHandler = Application.getDbHandler();
        working = true;
        // On a reload, the row count asked for becomes the size of the list last returned. A list
        // of 30 rows means the next load asks for 30 again.
        if (mData != null)
            mSize = mData.size();

        if (mData == null)
            mData = dbHandler.getDnevnoIzvjesceDatumArrayList(mSize);
        else {
            mData = new ArrayList<DnevnoIzvjesce>(dbHandler.getDnevnoIzvjesceDatumArrayList(mSize));
        }

        // da se pri prvom loadanju odma povuce sync
        if (mData.size() == 0 && mAllowDownload) {
            // The download starts from the oldest stored report date, or from today when that is
            // 0.
            int datum = dbHandler.getDnevnoIzvjesveMinDatum();

            if (datum == 0)
                datum = DateTimeUtil.getDate(null);

            int result = AppController.ServerReadHistory(datum, 0,
                    null, Application.getAppConfig(), Application.getDbHandler(), 0);

            // The list is refilled only on result 0. Any other result leaves the empty list to be
            // returned.
            if (result == 0) {
                mData.clear();
                mData.addAll(dbHandler.getDnevnoIzvjesceDatumArrayList(mSize));
            }
        }
        working = false;
        return mData;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if(!working)
            forceLoad();
    }
}
