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

        // A reload reads from the same offset as the first load.
        if (mData == null) {
            mData = dbHandler.getPorukaArrayList(mLokacijaId, false, mSize);
        } else {
            // A new list, so the earlier result that the screen may still hold stays unchanged.
            mData = new ArrayList<Poruka>();
            mData.addAll(dbHandler.getPorukaArrayList(mLokacijaId, false, mSize));
        }

        working = false;

        return mData;
    }
}
