/*
 * Holds the id, name, count and description for one form entry.
 */
package com.brabetix.android.entity;

public class SummaryFormReportData {

    public String id;
    public String formName;
    public String numberOfOccurrences;
    public String description;

    public SummaryFormReportData() {
    }
}
