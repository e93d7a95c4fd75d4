/*
 * Builds one CalendarDay per day of a requested int date range, either for one location or for all
 * locations of the current mobile user. Schedule entries and visits are cached in sets, and the
 * loaded span is tracked by minDate and maxDate. Each getCalendarDays call first widens that cache
 * through extendManagedRange, which loads entries, exceptions and visits, downloading history
 * first when the network is up. One-off entries are then placed on their begin day, weekly entries
 * on every matching week day not excluded by an exception, and visits on their date.
 * considerNewScheduleEntry and updateScheduleEntry keep the cached entries in step with
 * single-entry changes.
 */
package com.brabetix.android.ui.visit_plans;

import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class CalendarManager {

    public static final String DEBUG_TAG = "CalendarManager";

    private SpDbHelper dbHandler;
    private String locationId;
    private String mobileUserId;
    private boolean allLocations;
    /**
     * Both bounds at 0 mean nothing is loaded yet; extendManagedRange tests for that to decide
     * between a first load and an extension.
     */
    private int maxDate = 0;
    private int minDate = 0;

    /**
     * A set, so an entry already held is not added again, as far as ScheduleEntry equality allows.
     */
    private HashSet<ScheduleEntry> scheduleEntries;
    private HashSet<DnevnoIzvjesce> visits;

    public CalendarManager() {
        dbHandler = Application.getDbHandler();
        mobileUserId = Application.getPutnikId(Application.getDbHandler());
        allLocations = true;
    }

    /**
     * Single-location mode leaves mobileUserId null; considerNewScheduleEntry never reads it in
     * this mode, because its user check short-circuits.
     */
    public CalendarManager(String locationId) {

        dbHandler = Application.getDbHandler();
        this.locationId = locationId;
        allLocations = false;

    }

    /**
     * Expects intFDate <= intTDate. Returns one day per date, both ends included, with list index
     * 0 at intFDate.
     */
    public ArrayList<CalendarDay> getCalendarDays(int intFDate, int intTDate) {

        if (!allLocations){

        }

        extendManagedRange(intFDate, intTDate);

        Calendar fCal = Calendar.getInstance();
        fCal.setTime(DateTimeUtil.getDate(intFDate));

        Calendar tCal = Calendar.getInstance();
        tCal.setTime(DateTimeUtil.getDate(intTDate));

        // The millisecond gap is divided by a day and rounded, so a daylight-saving hour does not
        // drop a day. For example, the 1st to the 7th gives 6, plus 1 for the inclusive end, so 7
        // days.
        int numOfDays = (int) Math.round((tCal.getTimeInMillis() - fCal.getTimeInMillis()) / (1000 * 60 * 60 * 24.0)) + 1;

        Calendar cal = (Calendar) fCal.clone();

        ArrayList<CalendarDay> calendarDays = new ArrayList<>();
        for (int i = 0; i < numOfDays; i++) {
            CalendarDay day = new CalendarDay(cal.getTime());
            day.intDate = DateTimeUtil.getDate(cal.getTime());
            calendarDays.add(day);
            cal.add(Calendar.DATE, 1);
        }

        for (ScheduleEntry scheduleEntry : scheduleEntries) {

            switch (scheduleEntry.getRecurringPeriod()) {

                case none: {

                    // One-off entries appear only on their begin day, and only when that day is in
                    // range. The index is its day offset from fCal.
                    if (scheduleEntry.getIntDateBegin() >= intFDate && scheduleEntry.getIntDateBegin() <= intTDate) {

                        Calendar calBegin = Calendar.getInstance();
                        calBegin.setTime(DateTimeUtil.getDate(scheduleEntry.getIntDateBegin()));

                        int diff = (int) Math.round((calBegin.getTimeInMillis() - fCal.getTimeInMillis()) / (1000 * 60 * 60 * 24.0));

                        calendarDays.get(diff).addScheduleEntry(scheduleEntry);
                    }
                    break;
                }

                case week: {

                    if (scheduleEntry.getIntDateBegin() <= intTDate) {
                        // Interval in days, for example every 2 weeks gives 14.
                        int interval = scheduleEntry.getRecurringInterval() * 7;

                        Calendar calBegin = Calendar.getInstance();
                        calBegin.setTime(DateTimeUtil.getDate(scheduleEntry.getIntDateBegin()));

                        int numDiff = (int) Math.round((tCal.getTimeInMillis() - calBegin.getTimeInMillis()) / (1000 * 60 * 60 * 24.0));
                        // numDiff % interval is how far the last day lies past the latest
                        // occurrence, so start is that occurrence's index. For example, with 10
                        // days, begin 20 days before the last day and an interval of 7: 20 % 7 =
                        // 6, so start = 10 - 1 - 6 = 3, which is 14 days after begin. A negative
                        // start means no occurrence is in range.
                        int start = numOfDays - 1 - numDiff % interval;

                        for (int i = start; i >= 0; i -= interval) {

                            boolean addEntry = true;

                            // The backward walk can go past the begin date when begin falls inside
                            // the range, so earlier days are skipped.
                            if (scheduleEntry.getIntDateBegin() > calendarDays.get(i).intDate) {
                                addEntry = false;
                            } else if (scheduleEntry.getIntDateEnd() != 0 && scheduleEntry.getIntDateEnd() < calendarDays.get(i).intDate) {
                                addEntry = false;
                            } else if (scheduleEntry.getExceptions() != null) {
                                for (ScheduleException exception : scheduleEntry.getExceptions()) {
                                    if (calendarDays.get(i).intDate == exception.getIntDate()) {
                                        addEntry = false;
                                        break;
                                    }
                                }
                            }

                            if (addEntry)
                                calendarDays.get(i).addScheduleEntry(scheduleEntry);
                        }
                    }
                    break;
                }

            }
        }

        // The cache may hold visits outside this range, so each visit is filtered again.
        for (DnevnoIzvjesce visit : visits) {

            if (visit.datum >= intFDate && visit.datum <= intTDate) {

                Calendar calVisit = Calendar.getInstance();
                calVisit.setTime(DateTimeUtil.getDate(visit.datum));
                int index = (int) Math.round((calVisit.getTimeInMillis() - fCal.getTimeInMillis()) / (1000 * 60 * 60 * 24.0));

                // In single-location mode visits are listed without being matched to entries.
                if (!allLocations) {
                    calendarDays.get(index).addVisit(visit);

                } else {

                    // Every entry on that day with the visit's location is removed from the day's
                    // list, not from the cache, so the day keeps only unmet plans. The visit
                    // counts as planned if at least one entry matched.
                    boolean isPlanned = false;
                    if (calendarDays.get(index).hasScheduledVisits()) {
                        Iterator<ScheduleEntry> it = calendarDays.get(index).getScheduleEntries().iterator();
                        while (it.hasNext()) {
                            ScheduleEntry entry = it.next();
                            if (entry.getLocationId().equals(visit.lokacijaId)) {
                                it.remove();
                                isPlanned = true;
                            }
                        }
                    }

                    if (isPlanned) {
                        calendarDays.get(index).addVisit(visit);
                    } else {
                        calendarDays.get(index).addUnplannedVisit(visit);
                    }
                }

            }
        }


        return calendarDays;
    }

    /**
     * The first call loads the whole range. Later calls load only when the request reaches past
     * the cached bounds, and they query a span that joins the request to the cache so the covered
     * range stays contiguous.
     */
    private void extendManagedRange(int intFDate, int intTDate) {

        if (maxDate == 0 && minDate == 0) {
            scheduleEntries = new HashSet<>();
            scheduleEntries.addAll(getScheduleEntriesForPeriod(intFDate, intTDate));

            maxDate = intTDate;
            minDate = intFDate;

            getExceptionsForPeriod(intFDate, intTDate, true);

            visits = new HashSet<>();
            getVisitsForPeriod(intFDate, intTDate);

        } else if (intFDate < minDate || intTDate > maxDate) {

            boolean setNewMinimum = false;
            boolean setNewMaximum = false;

            int newIntFDate;
            // The request lies wholly after the cache, so loading starts the day after maxDate and
            // fills the gap.
            if (intFDate > maxDate) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(DateTimeUtil.getDate(maxDate));
                cal.add(Calendar.DATE, 1);

                newIntFDate = DateTimeUtil.getDate(cal.getTime());

            } else if (intFDate < minDate) {
                newIntFDate = intFDate;
                setNewMinimum = true;
            } else {
                newIntFDate = minDate;
            }

            int newIntTDate;
            // The request lies wholly before the cache, so loading ends the day before minDate.
            if (intTDate < minDate) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(DateTimeUtil.getDate(minDate));
                cal.add(Calendar.DATE, -1);

                newIntTDate = DateTimeUtil.getDate(cal.getTime());

            } else if (intTDate > maxDate) {
                newIntTDate = intTDate;
                setNewMaximum = true;
            } else {
                newIntTDate = maxDate;
            }

            // Exceptions are loaded for the cached entries before new entries are added, and while
            // minDate and maxDate still hold the old bounds that getExceptionsForPeriod compares
            // against. New entries bring their own exceptions from getScheduleEntriesForPeriod.
            getExceptionsForPeriod(newIntFDate, newIntTDate, false);
            scheduleEntries.addAll(getScheduleEntriesForPeriod(newIntFDate, newIntTDate));
            getVisitsForPeriod(newIntFDate, newIntTDate);

            // The bounds move only for a side that was actually extended.
            if (setNewMinimum) {
                minDate = intFDate;
            }

            if (setNewMaximum) {
                maxDate = intTDate;
            }
        }

    }

    /**
     * Picks the location query or the mobile-user query by mode, then attaches each entry's
     * exceptions that fall within the same period.
     */
    private ArrayList<ScheduleEntry> getScheduleEntriesForPeriod(int intFDate, int intTDate) {
        ArrayList<ScheduleEntry> scheduleEntryArrayList;

        if (!allLocations) {
            scheduleEntryArrayList = dbHandler.getScheduleEntriesByLocationIdAndPeriod(locationId, intFDate, intTDate);
        } else {
            String mobileUserId = Application.getPutnikId(Application.getDbHandler());
            scheduleEntryArrayList = dbHandler.getScheduleEntriesByMobileUserAndPeriod(mobileUserId, intFDate, intTDate);
        }

        for (ScheduleEntry entry : scheduleEntryArrayList) {
            ArrayList<ScheduleException> exceptions = dbHandler.getScheduleExceptionsByEntryIdAndPeriod(entry.id, intFDate, intTDate);
            for (ScheduleException exception : exceptions) {
                entry.addException(exception);
            }
        }

        return scheduleEntryArrayList;
    }

    private void getExceptionsForPeriod(int intFDate, int intTDate, boolean allPeriod) {
        for (ScheduleEntry entry : scheduleEntries) {
            if (entry.getRecurringPeriod() != ScheduleEntry.RecurringPeriod.none) {

                // Outside a full load, only recurring entries whose span reaches beyond the old
                // cached bounds are queried: those beginning before minDate, ending after maxDate
                // or never ending.
                if (allPeriod || entry.getIntDateBegin() < minDate || entry.getIntDateEnd() == 0 || entry.getIntDateEnd() > maxDate) {

                    ArrayList<ScheduleException> exceptions = dbHandler.getScheduleExceptionsByEntryIdAndPeriod(entry.id, intFDate, intTDate);
                    for (ScheduleException exception : exceptions) {
                        entry.addException(exception);
                    }

                }
            }
        }
    }

    /**
     * When the network is up, history for a clamped span is downloaded first. Visits are then
     * always read from the local database, so stored visits still show when offline.
     */
    private void getVisitsForPeriod(int intFDate, int intTDate) {
        Calendar cal = Calendar.getInstance();
        int currentDate = DateTimeUtil.getDate(cal.getTime());

        if (CommonFunctions.isNetworkAvailable(Application.getInstance().getApplicationContext())) {

            int minimalHistoryDate;
            int maximalHistoryDate;
            int startDownloadDate = intFDate;
            int endDownloadDate = intTDate;

            if (!allLocations) {
                minimalHistoryDate = dbHandler.getPovijestLokacijaMinDatum(locationId);
                maximalHistoryDate = dbHandler.getPovijestLokacijaMaxDatum(locationId);
            } else {
                minimalHistoryDate = dbHandler.getDnevnoIzvjesveMinDatum();
                maximalHistoryDate = dbHandler.getDnevnoIzvjesveMaxDatum();
            }

            // The download span is clamped so it starts no later than the latest stored history
            // date, ends no earlier than the earliest, and never ends after today.
            if (startDownloadDate > maximalHistoryDate) {
                startDownloadDate = maximalHistoryDate;
            }

            if (endDownloadDate < minimalHistoryDate) {
                endDownloadDate = minimalHistoryDate;
            }

            if (endDownloadDate > currentDate) {
                endDownloadDate = currentDate;
            }

            if (!allLocations) {
                AppController.ServerReadHistory(endDownloadDate, 4, locationId, Application.getAppConfig(), dbHandler, startDownloadDate);
            } else {
                AppController.ServerReadHistory(endDownloadDate, 5, null, Application.getAppConfig(), dbHandler, startDownloadDate);
            }
        }

        if (!allLocations) {
            visits.addAll(dbHandler.getPovijestLokacijaDatumRangeArrayList(locationId, intFDate, intTDate));
        } else {
            visits.addAll(dbHandler.getDnevnoIzvjesceByDatumRange(intFDate, intTDate));
        }

    }

    /**
     * Adds the entry only if it is active and belongs to this manager's mobile user or location,
     * depending on mode. No exceptions are attached here. Returns whether it was added.
     */
    public boolean considerNewScheduleEntry(String entryId) {
        boolean newEntryCreated = false;

        ScheduleEntry newEntry = ScheduleEntry.get(Application.getDbHandler(), entryId);

        if (newEntry.isActive()) {
            if (!allLocations || newEntry.getMobileUserId().compareTo(mobileUserId) == 0) {
                if (allLocations || newEntry.getLocationId().compareTo(locationId) == 0) {
                    scheduleEntries.add(newEntry);
                    newEntryCreated = true;
                }
            }
        }

        return newEntryCreated;
    }

    /**
     * Replaces a cached entry with a freshly loaded copy. An inactive copy is just removed, and a
     * recurring one gets its exceptions for the whole cached span. Returns true only when the
     * entry was already cached.
     */
    public boolean updateScheduleEntry(String entryId) {
        boolean entryUpdated = false;

        ScheduleEntry updatedEntry = ScheduleEntry.get(Application.getDbHandler(), entryId);

        if (scheduleEntries.contains(updatedEntry)) {

            scheduleEntries.remove(updatedEntry);
            entryUpdated = true;

            if (updatedEntry.isActive()) {

                if (updatedEntry.getRecurringPeriod() != ScheduleEntry.RecurringPeriod.none) {
                    ArrayList<ScheduleException> exceptions = Application.getDbHandler().getScheduleExceptionsByEntryIdAndPeriod(updatedEntry.id, minDate, maxDate);
                    for (ScheduleException exception : exceptions) {
                        updatedEntry.addException(exception);
                    }
                }

                scheduleEntries.add(updatedEntry);
            }
        }

        return entryUpdated;
    }

}
