/*
 * Static helpers for price-scan data: emptiness tests for a scan item and its list-view row, plus
 * pass-through reads and a conditional delete against the app's SpDbHelper. The mode and
 * visibility constants are shared names for other callers.
 */
package com.brabetix.android.helpers;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;

public class PriceScanFunctions {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SENT = 1;
    public static final int MODE_COPY = 2;
    public static final int MODE_CANCEL = 3;

    public static final String VISIBILITY_PRISUTAN = "PRISUTAN";
    public static final String VISIBILITY_CIJENA = "CIJENA";
    public static final String VISIBILITY_NAPOMENA = "NAPOMENA";
    public static final String VISIBILITY_ZALIHA = "ZALIHA";
    public static final String VISIBILITY_PROMOCIJA = "PROMOCIJA";
    public static final String VISIBILITY_RASPRODAN = "RASPRODAN";
    public static final String VISIBILITY_UDIO_NA_POLICI = "UDIO_NA_POLICI";
    public static final String VISIBILITY_UDIO_NA_POLICI_POSTOTAK = "UDIO_NA_POLICI_POSTOTAK";

    /**
     * An item counts as empty only when every captured value is unset. The numeric fields
     * prisutan, cijena, zaliha and promocija must be zero, napomena null or empty, rasprodan null
     * or false, and both shelf-share fields null or zero. The attached questionnaire pitanja must
     * also be empty according to AnketaHelper.checkFormIsEmpty.
     */
    public static boolean checkPriceScanStavkaEmpty(PriceScanStavka ps) {


        return (ps.prisutan == 0 && ps.cijena == 0 && StringUtil.isNullOrEmpty(ps.napomena)
                && ps.zaliha == 0 && ps.promocija == 0 && (ps.rasprodan == null || !ps.rasprodan)
                && (ps.udioNaPolici == null || ps.udioNaPolici == 0) && (ps.udioNaPoliciPostotak == null || ps.udioNaPoliciPostotak == 0)
                && AnketaHelper.checkFormIsEmpty(ps.pitanja));
    }

    /**
     * The list-view row carries fewer fields, so only prisutan, cijena and napomena are tested
     * here.
     */
    public static boolean checkPriceScanStavkeListViewEmpty(PriceScanStavkeListView ps) {


        return (ps.prisutan == 0 && ps.cijena == 0 && StringUtil.isNullOrEmpty(ps.napomena));
    }


    public static ArrayList<AnketaTransakcijaListView> getPriceScanArrayList(String lokacijaId) {
        SpDbHelper db = Application.getDbHandler();


        return db.getPriceScanTemplateArrayList(lokacijaId);
    }

    public static PriceScanTemplate getPriceScanTemplate(String aFormTemplateId) {
        SpDbHelper db = Application.getDbHandler();

        return db.getPriceScanTemplate(aFormTemplateId);
    }

    /**
     * Deletes the scan only when it has no items left. The delete runs directly on the database
     * without an explicit transaction.
     */
    public static void deletePriceScanIfEmpty(String aPriceScanId) {
        SpDbHelper db = Application.getDbHandler();

        ArrayList<PriceScanStavkeListView> aPriceScanStavke = db.getPriceScanStavkeArrayList(aPriceScanId);

        if (aPriceScanStavke.size() <= 0) {
            SQLiteDatabase dbErase = db.getDatabase();
            db.deletePriceScan(dbErase, aPriceScanId);
        }
    }

    public static PriceScan getPriceScanBezStavki(String aPriceScanId) {
        SpDbHelper db = Application.getDbHandler();

        return db.getPriceScanBezStavki(aPriceScanId);
    }

}
