package com.brabetix.android.ui.message;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Poruka;

import java.util.ArrayList;

/**
 * Loads messages for mLokacijaId, or all of them when it is null, off the main thread.
 */
public class PorukaLoader extends AsyncTaskLoader<ArrayList<Poruka>> {
    ArrayList<Poruka> mData;
    boolean working;
    int mSize = 0;
    String mLokacijaId;

    public PorukaLoader(Context context, int size, String lokacijaId) {
        super(context);
        mSize = size;
        mLokacijaId = lokacijaId;
    }

    /**
     * Engage getting data on start
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Skips a new load while loadInBackground is still running.
        if (!working) {
            forceLoad();
        }
    }

    /**
     * Load data here
     */
    @Override
    public ArrayList<Poruka> loadInBackground() {
        SpDbHelper dbHandler = Application.getDbHandler();

        working = true;

        // On a reload the size becomes the previous result's count, so the constructor value
        // applies only to the first load.
        if (mData != null) {
            mSize = mData.size();
        }

        if (mData == null) {
            mData = dbHandler.getPorukaArrayList(mLokacijaId, false, mSize);
        } else {
            // The same list instance is refilled and returned, so a caller holding an earlier
            // result sees its contents replaced.
            mData.clear();
            mData.addAll(dbHandler.getPorukaArrayList(mLokacijaId, false, mSize));
        }

        working = false;

        return mData;
    }
}
