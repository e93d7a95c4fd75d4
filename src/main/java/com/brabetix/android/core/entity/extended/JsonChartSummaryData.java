/*
 * Holds chart inputs for a summary report: a day difference plus string arrays for x-axis labels
 * and three data series, reached through getters and setters. getNumberOfXDots derives the count
 * of x-axis points from the day difference.
 */
package com.brabetix.android.core.entity.extended;

public class JsonChartSummaryData {
    private int chartDayDifference;
    /**
     * The setters store the arrays and getters return them without copying, so callers share the
     * same arrays.
     */
    private String[] chartXAxisValues;
    private String[] chartTimeAtClientValues;
    private String[] chartVisitedClientsValues;
    private String[] chartTotalActivitiesValues;

    public int getChartDayDifference() {
        return chartDayDifference;
    }

    /**
     * A zero difference gives 24 points; otherwise difference plus one, e.g. 6 gives 7, and a
     * negative value such as -1 gives 0.
     */
    public int getNumberOfXDots() {
        if (chartDayDifference == 0) return 24;
        return chartDayDifference + 1;
    }

    public void setChartDayDifference(int chartDayDifference) {
        this.chartDayDifference = chartDayDifference;
    }

    public String[] getChartXAxisValues() {
        return chartXAxisValues;
    }

    public void setChartXAxisValues(String[] chartXAxisValues) {
        this.chartXAxisValues = chartXAxisValues;
    }

    public String[] getChartTimeAtClientValues() {
        return chartTimeAtClientValues;
    }

    public void setChartTimeAtClientValues(String[] chartTimeAtClientValues) {
        this.chartTimeAtClientValues = chartTimeAtClientValues;
    }

    public String[] getChartVisitedClientsValues() {
        return chartVisitedClientsValues;
    }

    public void setChartVisitedClientsValues(String[] chartVisitedClientsValues) {
        this.chartVisitedClientsValues = chartVisitedClientsValues;
    }

    public String[] getChartTotalActivitiesValues() {
        return chartTotalActivitiesValues;
    }

    public void setChartTotalActivitiesValues(String[] chartTotalActivitiesValues) {
        this.chartTotalActivitiesValues = chartTotalActivitiesValues;
    }
}
