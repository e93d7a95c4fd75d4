/*
 * Opens the dialog on initialDate and then pulls any picked day outside the optional bounds back
 * to the nearest bound. A null minDate or maxDate leaves that side open.
 */
package com.brabetix.android.helpers.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * DatePickerDialog that keeps the selected date between optional min and max dates.
 */
public class DatePickerLimitDialog extends DatePickerDialog {
    /**
     * Null means no lower bound; maxDate likewise for the upper bound.
     */
    Calendar minDate;
    Calendar maxDate;
    String mTitle;

    public DatePickerLimitDialog(Context context, OnDateSetListener callBack, Date initialDate, Date maxDate, Date minDate, String title) {
        // initialDate must not be null, because getDatePart passes it to Calendar.setTime.
        super(context, callBack, getDatePart(initialDate, Calendar.YEAR), getDatePart(initialDate, Calendar.MONTH), getDatePart(initialDate, Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            this.minDate = Calendar.getInstance();
            this.minDate.setTime(minDate);
        }
        if (maxDate != null) {
            this.maxDate = Calendar.getInstance();
            this.maxDate.setTime(maxDate);
        }
        mTitle = title;
        setTitle(mTitle);
    }

    /**
     * Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog expects.
     */
    private static int getDatePart(Date date, int FieldPart) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(FieldPart);
    }

    public void onDateChanged(DatePicker view, int year, int month, int day) {
        Calendar newDate = Calendar.getInstance();
        // newDate keeps the current time of day, so a bound on the same calendar day is also
        // compared by time.
        newDate.set(year, month, day);
        // maxDate is checked first. Out of range, the picker is reset to the bound and super is
        // not called for the rejected date.
        if (maxDate != null && newDate.after(maxDate))
            view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
        else if (minDate != null && newDate.before(minDate))
            view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        else
            super.onDateChanged(view, year, month, day);
        // The fixed title is reapplied after every change, clamped or not.
        setTitle(mTitle);
    }
}
