/*
 * Holds one calendar day: its date, an int form of that date and three lists of schedule entries,
 * visits and unplanned visits. Each list is created on its first add, so its getter returns null
 * until then.
 */
package com.brabetix.android.ui.visit_plans;

import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;

import java.util.ArrayList;
import java.util.Date;

public class CalendarDay {

    public final Date date;
    /**
     * Not set by the constructor; CalendarManager fills it with DateTimeUtil's int form of date
     * right after constructing the day.
     */
    public int intDate;
    private ArrayList<ScheduleEntry> scheduleEntries;
    private ArrayList<DnevnoIzvjesce> visits;
    private ArrayList<DnevnoIzvjesce> unplannedVisits;

    public ArrayList<ScheduleEntry> getScheduleEntries(){
        return scheduleEntries;
    }

    public ArrayList<DnevnoIzvjesce> getVisits(){
        return visits;
    }

    public ArrayList<DnevnoIzvjesce> getUnplannedVisits(){
        return unplannedVisits;
    }
    /**
     * False both when no entry was ever added and when the list exists but is empty, for example
     * after CalendarManager removed matched entries from it.
     */
    public boolean hasScheduledVisits() {
        return (scheduleEntries != null && scheduleEntries.size() > 0);
    }

    public CalendarDay(Date newDate) {
        date = newDate;
    }

    /**
     * The list is created on the first call only, so days with no entries keep a null list.
     */
    public void addScheduleEntry(ScheduleEntry sEntry) {
        if (scheduleEntries == null) {
            scheduleEntries = new ArrayList<>();
        }

        scheduleEntries.add(sEntry);
    }

    public void addVisit(DnevnoIzvjesce visit) {
        if (visits == null) {
            visits = new ArrayList<>();
        }

        visits.add(visit);
    }

    public void addUnplannedVisit(DnevnoIzvjesce visit) {
        if (unplannedVisits == null) {
            unplannedVisits = new ArrayList<>();
        }

        unplannedVisits.add(visit);
    }
}
