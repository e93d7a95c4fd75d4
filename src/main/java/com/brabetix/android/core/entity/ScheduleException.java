/*
 * Holds one date removed from a schedule entry, which it refers to by scheduleEntryId. The date is
 * kept both as an int and as a cached Date. save assigns an id if one is missing, refreshes the
 * Entity cache and writes in a transaction; delete clears the cache and then the row. Identity is
 * the id alone, which lets ScheduleEntry keep these in a HashSet.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ScheduleException - single excluded date of a Schedule Entry
 *
 */

public class ScheduleException extends Entity {
    /**
     * Tag for the warning that setIntDate logs when it is given 0.
     */
    private final static String DEBUG_TAG = "ScheduleException";

    // let's cache date
    private Date date;

    public Date getDate() {
        return date;
    }

    /**
     * New exceptions start active.
     */
    private boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Starts at 0; setStatus stores any int unchecked.
     */
    private int status = 0; // basic - 0

    public int getStatus() {
        return status;
    }

    // synth

    private int intDate;
    private String scheduleEntryId;

    public String getScheduleEntryId() {
        return scheduleEntryId;
    }

    public void setScheduleEntryId(String scheduleEntryId) {
        this.scheduleEntryId = scheduleEntryId;
    }

    public int getIntDate() {
        return intDate;
    }

    public void setIntDate(int intDate) {
        // Zero only logs a warning and leaves both date and intDate as they were. Any other value
        // goes through DateTimeUtil.getDate into a Calendar, whose time is cached as date.
        if (intDate == 0)
            Log.w(DEBUG_TAG, "ScheduleException Date being set to 0 !!!!");
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateTimeUtil.getDate(intDate));
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.date = cal.getTime();
            this.intDate = intDate;
        }
    }

    // -------------------------------------------------------------

    /**
     * Constructor. Use this only if entity will be updated.
     */
    public ScheduleException(String id) {
        this.id = id;
    }

    /**
     * Constructor. Use this only if entity will be created.
     *
     * @param scheduleEntryId
     */
    public ScheduleException(String scheduleEntryId, int intDate) {
        // Each call makes a new id, so two exceptions built for the same entry and date still
        // differ under equals and can both sit in the entry's set.
        this.id = GuidUtil.newId();
        setScheduleEntryId(scheduleEntryId);
        // Goes through the setter so the Date is cached; with 0 it stays null.
        setIntDate(intDate);
    }

    @Override
    public void save(SpDbHelper helper) {
        // A null or empty id is replaced before the cache and database writes.
        if (StringUtil.isNullOrEmpty(this.id))
            this.id = GuidUtil.newId();

        _save(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        // If saveScheduleException throws, endTransaction runs without setTransactionSuccessful
        // and the write is rolled back.
        db.beginTransaction();
        try {
            helper.saveScheduleException(db, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(SpDbHelper helper) {

        // Clears the cache first, then deletes the row without an explicit transaction.
        _delete(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        helper.deleteScheduleException(db, id);
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only; o must be a ScheduleException with a non-null id, otherwise the cast
        // or compareTo throws.
        return this.id.compareTo(((ScheduleException) o).id) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so HashSet de-duplication goes by id.
        return this.id.hashCode();
    }
}
