/*
 * Summary report container whose figures are all held as strings, together with lists of price
 * scan and form report entries and nested chart data.
 */
package com.brabetix.android.core.entity.extended;

import com.brabetix.android.entity.SummaryFormReportData;
import com.brabetix.android.entity.SummaryPriceScanReportData;

import java.util.ArrayList;

public class JsonSummaryReportData {
    /**
     * Every count and duration here is a String, so arithmetic needs parsing first, and any of
     * them may be null until assigned.
     */
    public String daysActive;
    public String workingTimeHours;
    public String workingTimeMin;
    public String timeAtClientHours;
    public String timeAtClientMinutes;
    public String visitedClients;
    public String numberOfClientVisits;
    public String numberOfClientVisitsAvg;
    public String numberOfClientNotes;
    public String numberOfPhotos;
    public String numberOfActivities;
    public String numberOfActivitiesAvg;
    public String totalSalesCurrency;
    public String numberOfOrders;
    public String numberOfNewClients;
    public String numberOfScheduled;
    public String numberOfScheduledVisited;
    public String numberOfMissedVisits;
    public String numberOfUnscheduledVisited;
    public String numberOfStatusChanged;
    public String totalMileage;
    public String numberOfTotalVisitsDone;
    public String numberOfPriceScans;
    public String numberOfForms;
    /**
     * Both lists start null and must be assigned before they are iterated.
     */
    public ArrayList<SummaryPriceScanReportData> priceScanReportDataList;
    public ArrayList<SummaryFormReportData> formReportDataList;

    /**
     * Starts null; the chart points come from getNumberOfXDots and the arrays inside it.
     */
    public JsonChartSummaryData chartData;
}
