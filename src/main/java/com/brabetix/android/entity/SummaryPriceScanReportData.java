/*
 * Holds the id, name and count for one price scan entry.
 */
package com.brabetix.android.entity;

public class SummaryPriceScanReportData {

    public String id;
    public String priceScanName;
    public String numberOfOccurrences;

    public SummaryPriceScanReportData() {
    }

}
