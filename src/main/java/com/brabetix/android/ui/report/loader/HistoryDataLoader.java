/*
 * Background loader that downloads history from the server for one location and date through
 * AppController.ServerReadHistory with mode 2. It returns no data, so only the finished load
 * matters to callers. The working flag stops onStartLoading from forcing another load while
 * loadInBackground is running.
 */
package com.brabetix.android.ui.report.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;

public class HistoryDataLoader extends AsyncTaskLoader<Void>{
    private final String mLokacijaId;
    private final int mDatum;
    private boolean working;

    public HistoryDataLoader(Context c, String lokacijaId, int datum) {
        super(c);
        mLokacijaId = lokacijaId;
        mDatum = datum;
    }

    @Override
    public Void loadInBackground() {
        working = true;
        AppController.ServerReadHistory(mDatum, 2, mLokacijaId, Application
                .getAppConfig(), Application.getDbHandler(), 0);

        working = false;
        return null;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if(!working)
            forceLoad();
    }
}
