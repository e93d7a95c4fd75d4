/*
 * Loads the daily report list for one location from the local database. When both the download
 * request and the allow flag are set, it first pulls that location's history from the server with
 * mode 1. The working flag stops onStartLoading from forcing a reload while a load is running.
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

public class HistoryReportLoader extends AsyncTaskLoader<ArrayList<DnevnoIzvjesce>>{
    private final String mLokacijaId;
    private ArrayList<DnevnoIzvjesce> mData;
    private boolean mDownload = false;
    private int mSize = 0;
    private boolean working;
    private final boolean mAllowDownload;

    public HistoryReportLoader(Context c, String lokacijaId, boolean download, int size, boolean allowDownload) {
        super(c);
        mLokacijaId = lokacijaId;
        mDownload = download;
        mAllowDownload = allowDownload;
        mSize = size;
    }

    @Override
    public ArrayList<DnevnoIzvjesce> loadInBackground() {
        working = true;
        SpDbHelper dbHandler = Application.getDbHandler();
        // A download needs both the caller's request and the permission flag.
        if (mDownload && mAllowDownload) {
            int datum = 0;
            // A positive mSize means rows are already shown, so the download starts from the
            // oldest stored date for the location. If mSize is 0, or no date is stored, the
            // download starts from today.
            if (mSize > 0)
                datum = dbHandler.getPovijestLokacijaMinDatum(mLokacijaId);

            if (datum == 0)
                datum = DateTimeUtil.getDate(null);

            AppController.ServerReadHistory(datum, 1, mLokacijaId, Application
                    .getAppConfig(), Application.getDbHandler(), 0);
        }

        // A new list instance is built on every reload, so a list already delivered is never
        // changed.
        if (mData == null)
            mData = dbHandler.getPovijestLokacijaDatumArrayList(mLokacijaId, mSize);
        else {
            mData = new ArrayList<DnevnoIzvjesce>();
            mData.addAll(dbHandler.getPovijestLokacijaDatumArrayList(mLokacijaId, mSize));
        }

        working = false;
        return mData;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Skips forceLoad while loadInBackground is still between setting and clearing working.
        if(!working)
            forceLoad();
    }
}
