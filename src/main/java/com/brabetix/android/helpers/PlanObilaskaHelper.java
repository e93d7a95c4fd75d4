/*
 * Edits the visit plan stored through the app's SpDbHelper: swapping days, moving, inserting,
 * rescheduling, deleting and excusing visits. Each public operation opens a transaction on the
 * shared SQLiteDatabase, deletes and re-saves the affected PlanObilaska rows, and commits only if
 * every step succeeds. After an edit, every touched date is rewritten: when it still holds real
 * locations they are saved again with status 1, and otherwise a single placeholder row with no
 * lokacijaId is written so the day still exists. Records are upserted through savePlanObilaska,
 * which deletes by date and location before saving.
 */
package com.brabetix.android.helpers;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

public class PlanObilaskaHelper {

    /**
     * Both days are read before anything is deleted, then each list is rewritten under the other
     * date. A day with no rows receives a placeholder instead, so both dates keep at least one row
     * after the swap.
     */
    public static void exchangeDay(int dateFirst, int dateSecond) {
        SpDbHelper db = Application.getDbHandler();
        ArrayList<PlanObilaska> arrayFirst = db.getPlanoviObilskaForDate(dateFirst);
        ArrayList<PlanObilaska> arraySecond = db.getPlanoviObilskaForDate(dateSecond);

        SQLiteDatabase dbTransaction = db.getDatabase();
        dbTransaction.beginTransaction();
        try {
            db.deletePlanObilaska(dbTransaction, dateFirst);
            db.deletePlanObilaska(dbTransaction, dateSecond);

            if(arrayFirst != null && arrayFirst.size() > 0) {
                savePlanObilaskaArray(arrayFirst, db, dbTransaction, dateSecond);
            } else {
                saveEmptyPlanObilaska(db, dbTransaction, dateSecond);
            }
            if(arraySecond != null && arraySecond.size() > 0) {
                savePlanObilaskaArray(arraySecond, db, dbTransaction, dateFirst);
            } else {
                saveEmptyPlanObilaska(db, dbTransaction, dateFirst);
            }


            // Without this call, endTransaction() rolls back every delete and save above,
            // including after an exception.
            dbTransaction.setTransactionSuccessful();

        } finally {
            dbTransaction.endTransaction();
        }
    }

    /**
     * Deletes the given records from their old dates, saves them under newDate, then rewrites
     * every old date and newDate. A date keeps its rows when it has more than one, or one with a
     * lokacijaId. Otherwise it gets a placeholder. Example: moving a day's only visit leaves that
     * old date with nothing, so it gets a placeholder. A null or empty list changes nothing.
     */
    public static void moveLocations(ArrayList<PlanObilaska> planObilaskaArrayList, int newDate) {
        if (planObilaskaArrayList != null && planObilaskaArrayList.size() > 0) {

            // A TreeSet removes duplicate dates, so each date is rewritten once, in ascending
            // order.
            Set<Integer> datesSet = new TreeSet<Integer>();

            for(PlanObilaska pl : planObilaskaArrayList) {
                datesSet.add(pl.datum);
            }
            datesSet.add(newDate);



            ArrayList<PlanObilaska> updatePlanovi;

            SpDbHelper db = Application.getDbHandler();

            SQLiteDatabase dbTransaction = db.getDatabase();
            dbTransaction.beginTransaction();
            try {
                // update old info
                deletePlanObilaskaArray(planObilaskaArrayList, db, dbTransaction);

                // save into NEW
                savePlanObilaskaArray(planObilaskaArrayList, db, dbTransaction, newDate);

                // As precaution save also other locations on same dates

                for(Integer iDatum : datesSet) {
                    updatePlanovi = db.getPlanoviObilskaForDate(iDatum);
                    // A single row with a null lokacijaId is itself a placeholder, so that case is
                    // treated as empty and a fresh placeholder is written.
                    if ( updatePlanovi != null && updatePlanovi.size() > 0
                            && (updatePlanovi.size() > 1 || updatePlanovi.get(0).lokacijaId != null)) {

                        savePlanObilaskaArray(updatePlanovi, db, dbTransaction, iDatum);


                    } else {
                        saveEmptyPlanObilaska(db, dbTransaction, iDatum);
                    }
                }

                dbTransaction.setTransactionSuccessful();

            } finally {
                dbTransaction.endTransaction();
            }
        }
    }

    /**
     * Moves each record to datum and marks it status 1, changing the passed objects in place
     * before upserting them.
     */
    private static void savePlanObilaskaArray(ArrayList<PlanObilaska> planoviObilska, SpDbHelper db, SQLiteDatabase dbTransaction, int datum) {
        for (PlanObilaska pl : planoviObilska) {
            pl.datum = datum;
            pl.status = 1;
            savePlanObilaska(pl, db, dbTransaction);
        }
    }

    /**
     * Same as above but keeps each record's own datum; used when only other fields change.
     */
    private static void savePlanObilaskaArray(ArrayList<PlanObilaska> planoviObilska, SpDbHelper db, SQLiteDatabase dbTransaction) {
        for (PlanObilaska pl : planoviObilska) {
            pl.status = 1;
            savePlanObilaska(pl, db, dbTransaction);
        }
    }

    /**
     * Removes each record by its own date and location, so it must run before the record's datum
     * is changed.
     */
    private static void deletePlanObilaskaArray(ArrayList<PlanObilaska> planoviObilska, SpDbHelper db, SQLiteDatabase dbTransaction) {
        for (PlanObilaska pl : planoviObilska) {
            db.deletePlanObilaska(dbTransaction, pl.datum, pl.lokacijaId);
        }
    }

    /**
     * A placeholder gets a new ID and the date, but no location.
     */
    private static void saveEmptyPlanObilaska(SpDbHelper db, SQLiteDatabase dbTransaction, int iDatum) {
        PlanObilaska pl = new PlanObilaska();

        pl.datum = iDatum;
        pl.id = GuidUtil.newId();
        pl.status = 1;
        savePlanObilaska(pl, db, dbTransaction);
    }

    /**
     * Opens a free working day at datum by shifting the following planned dates forward. Each date
     * returned by getPlanObilaskaDatumi moves by padding days, skipping weekends. A target landing
     * on Saturday goes to Monday. A target landing on Sunday goes to Tuesday and raises padding by
     * one for all later dates. Example with padding 1: Friday goes to Monday, then Saturday would
     * land on Sunday, so it goes to Tuesday and padding becomes 2. datum itself ends with a
     * placeholder.
     */
    public static void insertEmptyDay(int datum) {
        SpDbHelper db = Application.getDbHandler();

        ArrayList<Integer> lstDatumi = db.getPlanObilaskaDatumi(datum);

        if (lstDatumi != null && lstDatumi.size() > 0) {
            //there is something that needs to be updated

            Calendar cal = Calendar.getInstance();


            // each row: [source date, target date]
            int[][] updateDates = new int[lstDatumi.size()][2];

            int cntr = 0;
            int padding = 1;
            int dayNumber = 0;
            for (Integer datumIterate : lstDatumi) {
                updateDates[cntr][0] = datumIterate;

                cal.setTime(DateTimeUtil.getDate(datumIterate)); //starting date
                cal.add(Calendar.DATE, padding); // shift by the current step, skipping weekends below

                dayNumber = cal.get(Calendar.DAY_OF_WEEK);

                if (dayNumber == Calendar.SATURDAY) {
                    cal.add(Calendar.DATE, 2);
                } else if (dayNumber == Calendar.SUNDAY) {
                    cal.add(Calendar.DATE, 2);
                    padding = padding + 1;
                }

                // Encodes the target as year*10000 + month*100 + day; Calendar months start at 0,
                // hence the +1. Month 3, day 7 of year Y gives Y*10000+307.
                updateDates[cntr][1] = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
                cntr = cntr + 1;
            }


            SQLiteDatabase dbTransaction = db.getDatabase();
            dbTransaction.beginTransaction();
            try {
                // move plans from each source date to its target date, starting from the last one
                ArrayList<PlanObilaska> planoviObilska;

                // Works from the last pair backwards. When the dates are ascending, a target that
                // is also an earlier source has already had its rows moved away, so deleting the
                // target cannot drop plans that were not yet moved.
                for (int i = updateDates.length - 1; i >= 0; i--) {


                    planoviObilska = db.getPlanoviObilskaForDate(updateDates[i][0]);

                    db.deletePlanObilaska(dbTransaction, updateDates[i][0]);
                    db.deletePlanObilaska(dbTransaction, updateDates[i][1]);

                    savePlanObilaskaArray(planoviObilska, db, dbTransaction, updateDates[i][1]);
                    // The source date keeps a placeholder; a later iteration for an earlier date
                    // may then overwrite it as its own target.
                    saveEmptyPlanObilaska(db, dbTransaction, updateDates[i][0]);


                }

                saveEmptyPlanObilaska(db, dbTransaction, datum);

                dbTransaction.setTransactionSuccessful();

            } finally {
                dbTransaction.endTransaction();
            }
        }

    }

    /**
     * Upserts a new row for the location on datum with status 1. It then reads every row for that
     * date and saves them again, so the whole day carries status 1.
     */
    public static void insertNewRoute(int datum, String lokacijaId) {
        SpDbHelper db = Application.getDbHandler();
        SQLiteDatabase tm = db.getDatabase();
        PlanObilaska pl = new PlanObilaska();

        pl.datum = datum;
        pl.lokacijaId = lokacijaId;
        pl.status = 1;
        tm.beginTransaction();
        try {
            savePlanObilaska(pl, db, tm);

            ArrayList<PlanObilaska> planoviObilska = db.getPlanoviObilskaForDate(datum);
            savePlanObilaskaArray(planoviObilska, db, tm, datum);

            tm.setTransactionSuccessful();

        } finally {
            tm.endTransaction();
        }

    }

    /**
     * Looks up the record for the location on dateFrom; when none exists nothing happens.
     * Otherwise the move is the same as moveLocations with a single record.
     */
    public static void rescheduleRoute(String lokacijaId, int dateFrom, int dateTo) {
        SpDbHelper db = Application.getDbHandler();
        PlanObilaska pl = db.getPlanObilaskaFromLokacijaId(lokacijaId, dateFrom);

        if (pl != null) {
            rescheduleRoute(pl, dateTo);
        }
    }

    public static void rescheduleRoute(PlanObilaska pl, int dateTo) {
        if (pl != null) {

            ArrayList<PlanObilaska> planObilaskaArrayList =  new ArrayList<PlanObilaska>();
            planObilaskaArrayList.add(pl);

            moveLocations(planObilaskaArrayList, dateTo);
        }
    }

    /**
     * Delete-then-save keeps at most one row per date and location pair.
     */
    private static void savePlanObilaska(PlanObilaska pl, SpDbHelper db, SQLiteDatabase tm) {
        db.deletePlanObilaska(tm, pl.datum, pl.lokacijaId);
        db.savePlanObilaska(tm, pl);
    }


    /**
     * Removes one location from datum, then rewrites the rows left on that date with status 1. If
     * no rows remain, it writes a placeholder so the day stays present.
     */
    public static void deleteFromRoute(int datum ,String lokacijaId) {
        SpDbHelper db = Application.getDbHandler();
        SQLiteDatabase tm = db.getDatabase();

        tm.beginTransaction();
        try {

            db.deletePlanObilaska(tm, datum, lokacijaId);
            ArrayList<PlanObilaska> planoviObilska = db.getPlanoviObilskaForDate(datum);

            if (planoviObilska != null && planoviObilska.size() > 0) {
                savePlanObilaskaArray(planoviObilska, db, tm , datum);
            }  else {
                saveEmptyPlanObilaska(db, tm, datum);
            }

            tm.setTransactionSuccessful();

        } finally {
            tm.endTransaction();
        }
    }

    /**
     * Removes the given records, then rewrites each date they came from by the same rule as
     * moveLocations. A date left empty, or holding only a placeholder, gets a fresh placeholder.
     */
    public static void deleteFromRoute(ArrayList<PlanObilaska> planObilaskaArrayList) {
        if (planObilaskaArrayList != null && planObilaskaArrayList.size() > 0) {
            Set<Integer> datesSet = new TreeSet<Integer>();

            for(PlanObilaska pl : planObilaskaArrayList) {
                datesSet.add(pl.datum);
            }

            ArrayList<PlanObilaska> updatePlanovi;

            SpDbHelper db = Application.getDbHandler();

            SQLiteDatabase dbTransaction = db.getDatabase();
            dbTransaction.beginTransaction();
            try {
                // update old info
                deletePlanObilaskaArray(planObilaskaArrayList, db, dbTransaction);

                for(Integer iDatum: datesSet) {
                    updatePlanovi = db.getPlanoviObilskaForDate(iDatum);
                    if ( updatePlanovi != null && updatePlanovi.size() > 0
                            && (updatePlanovi.size() > 1 || updatePlanovi.get(0).lokacijaId != null)) {

                         savePlanObilaskaArray(updatePlanovi, db, dbTransaction, iDatum);
                    } else {
                        saveEmptyPlanObilaska(db, dbTransaction, iDatum);
                    }
                }

                dbTransaction.setTransactionSuccessful();

            } finally {
                dbTransaction.endTransaction();
            }
        }
    }

    /**
     * Records a note and an excused (1) or unexcused (0) flag on each selected record. Each record
     * is re-saved on its own date, and the affected dates are then rewritten as in moveLocations.
     * The flag and note are set on the passed objects before the transaction starts.
     */
    public static void excuseSelected(ArrayList<PlanObilaska> planObilaskaArrayList, String strNapomena, boolean opravdaniRazlog) {
        if (planObilaskaArrayList != null && planObilaskaArrayList.size() > 0) {

            Set<Integer> datesSet = new TreeSet<Integer>();

            for(PlanObilaska pl : planObilaskaArrayList) {
                datesSet.add(pl.datum);
                pl.opravdanoNeostvareno = opravdaniRazlog ? 1 :0 ;
                pl.napomenaPutnika = strNapomena;
            }

            ArrayList<PlanObilaska> updatePlanovi;

            SpDbHelper db = Application.getDbHandler();

            SQLiteDatabase dbTransaction = db.getDatabase();
            dbTransaction.beginTransaction();
            try {
                // update old info
                deletePlanObilaskaArray(planObilaskaArrayList, db, dbTransaction);

                // save into NEW
                savePlanObilaskaArray(planObilaskaArrayList, db, dbTransaction);

                          // As precaution save also other locations on same dates

                for(Integer iDatum : datesSet) {
                    updatePlanovi = db.getPlanoviObilskaForDate(iDatum);
                    if ( updatePlanovi != null && updatePlanovi.size() > 0
                            && (updatePlanovi.size() > 1 || updatePlanovi.get(0).lokacijaId != null)) {

                        savePlanObilaskaArray(updatePlanovi, db, dbTransaction, iDatum);


                    } else {
                        saveEmptyPlanObilaska(db, dbTransaction, iDatum);
                    }
                }

                dbTransaction.setTransactionSuccessful();

            } finally {
                dbTransaction.endTransaction();
            }
        }
    }

}
