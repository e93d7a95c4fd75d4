/*
 * Holds one schedule entry for a location and a mobile user. It has a start date, an optional end
 * date, an optional time where null means all day, a recurrence period with an interval, and a
 * lazily created set of ScheduleException dates. Dates arrive as ints through setIntDateBegin and
 * setIntDateEnd, which also cache the converted Date objects that the getters return. get checks
 * the Entity cache before the helper, and save and delete update that cache before touching the
 * database. Equality and hashing use only id.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * ScheduleEntry - Definition of Schedule Entry (repeatable)
 *
 */

public class ScheduleEntry extends Entity {
    @SuppressWarnings("unused")
    private final static String DEBUG_TAG = "ScheduleEntry";

    /**
     * none is the starting value of recurringPeriod below.
     */
    public static enum RecurringPeriod {none, day, week, month, year}

    public String getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    // let's cache date begin
    private Date dateBegin;
    /**
     * The int forms of the dates, kept next to the cached Date objects; intDateEnd 0 means there
     * is no end date.
     */
    private int intDateBegin;
    private int intDateEnd;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * Null until it is set through the constructor or the setter.
     */
    private String locationId = null;  // business entity

    /**
     * The owner that mayEdit and mayDelete compare against; null until setMobileUserId is called.
     */
    private String mobileUserId;

    public Date getDateBegin() {
        return dateBegin;
    }

    /**
     * Null marks the entry as all day; setAllDay and isAllDay work only through this field.
     */
    private Date time = null;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    /**
     * Null when no end date has been set, or after setIntDateEnd(0).
     */
    private Date dateEnd = null;

    public void setAllDay() {
        this.time = null;
    }

    public boolean isAllDay() {
        return this.time == null;
    }

    public RecurringPeriod getRecurringPeriod() {
        return recurringPeriod;
    }

    public void setRecurringPeriod(RecurringPeriod recurringPeriod) {
        this.recurringPeriod = recurringPeriod;
    }

    public int getRecurringInterval() {
        return recurringInterval;
    }

    public void setRecurringInterval(int recurringInterval) {
        this.recurringInterval = recurringInterval;
    }

    /**
     * New entries start as not recurring, with an interval of 0.
     */
    private RecurringPeriod recurringPeriod = RecurringPeriod.none;
    private int recurringInterval;

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * New entries start active.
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
     * Starts at 0; setStatus accepts any int without checking it.
     */
    private int status = 0; // basic - 0

    public int getStatus() {
        return status;
    }

    // synth

    public int getIntDateBegin() {
        return intDateBegin;
    }

    public void setIntDateBegin(int intDateBegin) {
        // Zero is ignored and both the cached Date and the int keep their previous values, so an
        // entry built with 0 returns null from getDateBegin. Any other value goes through
        // DateTimeUtil.getDate into a Calendar, whose time is then cached.
        if (intDateBegin != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateTimeUtil.getDate(intDateBegin));
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.dateBegin = cal.getTime();
            this.intDateBegin = intDateBegin;
        }
    }

    public int getIntDateEnd() {
        return intDateEnd;
    }

    public void setIntDateEnd(int intDateEnd) {
        // Unlike the begin date, zero is stored here and clears dateEnd to null, which removes the
        // end date. Any other value is converted the same way as the begin date.
        if (intDateEnd == 0)
            this.dateEnd = null;
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateTimeUtil.getDate(intDateEnd));
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.dateEnd = cal.getTime();
        }
        this.intDateEnd = intDateEnd;
    }

    // exceptions

    private HashSet<ScheduleException> exceptions;

    public boolean addException(ScheduleException exception) {
        // The set is created on the first add, so getExceptions returns null until then.
        if (exceptions == null)
            exceptions = new HashSet<ScheduleException>();

        // ScheduleException equality uses only id, so adding a second exception with an existing
        // id leaves the set unchanged, yet the method still returns true.
        exceptions.add(exception);
        return true;
    }

    public HashSet<ScheduleException> getExceptions() {
        // Returns the live set itself, or null if no exception was ever added.
        return exceptions;
    }

    // linked

    private String locationName = null;      // via linked entity
    /**
     * Nothing in this class sets these location fields except their setters.
     */
    private String locationAddress = null;
    private String locationComment = null;

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getLocationComment() {
        return locationComment;
    }

    public void setLocationComment(String locationComment) {
        this.locationComment = locationComment;
    }

    // -------------------------------------------------------------

    /**
     * Constructor. Use this only if entity will be updated.
     */
    public ScheduleEntry(String id) {
        // Only id is set; the dates, location and owner stay unset and the recurrence stays none.
        this.id = id;
    }

    /**
     * Constructor. Use this only if entity will be created.
     *
     * @param locationId
     */
    public ScheduleEntry(String locationId, int intDateBegin) {
        // A fresh id is generated here, so save keeps it rather than assigning another.
        this.id = GuidUtil.newId();
        setLocationId(locationId);
        // Goes through the setter so that dateBegin is cached too; passing 0 leaves both unset.
        setIntDateBegin(intDateBegin);
    }

    /**
     * Get instance of ScheduleEntry
     *
     * @param helper
     * @param id
     * @return
     */
    public static ScheduleEntry get(SpDbHelper helper, String id) {

        // try cache first
        ScheduleEntry retVal = (ScheduleEntry) _get(helper, id, ScheduleEntry.class.getName());

        if (retVal == null) {   // cache miss
            // A null result from the helper is returned as it is and is not cached.
            retVal = helper.getScheduleEntry(id);

            if (retVal != null) {
                _save(helper, ScheduleEntry.class.getName(), id, retVal);
            }
        }

        return retVal;
    }

    @Override
    public void save(SpDbHelper helper) {
        // An entry with a null or empty id gets a new one before it is cached or written.
        if (StringUtil.isNullOrEmpty(this.id))
            this.id = GuidUtil.newId();

        _save(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        // If saveScheduleEntry throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back the write.
        db.beginTransaction();
        try {
            helper.saveScheduleEntry(db, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(SpDbHelper helper) {
        // Drops the cache entry first, then deletes the row without an explicit transaction.
        _delete(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        helper.deleteScheduleEntry(db, id);
    }

    public boolean mayDelete(String mobileUserId) {
        // Only the user stored in mobileUserId may delete the entry. The argument must be
        // non-null, because equals is called on it.
        return mobileUserId.equals(this.mobileUserId);
    }

    public boolean mayEdit(String mobileUserId) {
        // Uses the same owner rule as mayDelete.
        return mobileUserId.equals(this.mobileUserId);
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only. o must be a ScheduleEntry with a non-null id, otherwise the cast or
        // compareTo throws.
        return this.id.compareTo(((ScheduleEntry) o).id) == 0;
    }

    @Override
    public int hashCode() {
        // Matches equals, so two entries with the same id count as one entry in hashed sets.
        return this.id.hashCode();
    }
}
