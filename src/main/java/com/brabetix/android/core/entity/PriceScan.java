/*
 * Holds one price scan with its header fields and its list of stavke, and moves it between the
 * _get/_save cache and the database. get tries the cache first, then the helper, and caches any
 * scan it finds. save replaces the stored scan: it deletes and re-saves the scan under the same id
 * in one transaction. delete clears the cache entry first and then the rows.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;

public class PriceScan extends BasicData {

    public String templateId;
    public String naziv;
    public String dostupnaPolja;
    public String extra;
    public int storno;

    public ArrayList<PriceScanStavka> stavke;

    public PriceScan() {
    }

    public PriceScan(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public void init() {
        // Gives a new instance a fresh id and status 0, and stamps both date fields through
        // DateTimeUtil.
        id = GuidUtil.newId();
        status = 0;
        datum = DateTimeUtil.getDate(null);
        datumVrijeme = DateTimeUtil.getDateTime();
    }

    @Override
    public void save(SpDbHelper helper) {
        // A null or empty id is replaced first, so the delete and save below work on a non-empty
        // id.
        if (StringUtil.isNullOrEmpty(id))
            id = GuidUtil.newId();

        // The cache entry is written first, outside the database transaction.
        _save(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        db.beginTransaction();
        try {
            // The delete and the save run in one transaction, so if savePriceScan throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the delete too,
            // leaving the old rows in place.
            helper.deletePriceScan(db, id);
            helper.savePriceScan(db, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(SpDbHelper helper) {
        _delete(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        helper.deletePriceScan(db, id);
    }

    public static PriceScan get(SpDbHelper helper, String id) {
        PriceScan retVal = (PriceScan) _get(helper, id, PriceScan.class.getName());
        if (retVal == null) {
            // A null result from the helper is returned as it is and is not cached.
            retVal = helper.getPriceScan(id);
            if (retVal != null)
                _save(helper, PriceScan.class.getName(), id, retVal);
        }
        return retVal;
    }
}
