/*
 * Holds one activity's name, count, icon resource id and color, plus optional lists of form and
 * price scan entries. The list getters never return null, but when no list has been set they
 * return a new empty list each time.
 */
package com.brabetix.android.entity;

import java.util.ArrayList;

public class SummaryReportData {
    private String activityName;
    private String numberOfActivities;
    private int activityIconResourceId;
    private int color;
    private ArrayList<SummaryFormReportData> listOfFormsSubItems;
    private ArrayList<SummaryPriceScanReportData> listOfPriceScanSubItems;

    /**
     * This constructor leaves both lists null; their getters then return empty lists.
     */
    public SummaryReportData(String activityName, String numberOfActivities, int activityIconResourceId, int color) {
        this.activityName = activityName;
        this.numberOfActivities = numberOfActivities;
        this.activityIconResourceId = activityIconResourceId;
        this.color = color;
    }

    /**
     * The lists are stored as given, so later changes the caller makes to them also show up here.
     */
    public SummaryReportData(String activityName, String numberOfActivities, int activityIconResourceId, int color,
                             ArrayList<SummaryFormReportData> listOfFormsSubItems, ArrayList<SummaryPriceScanReportData> listOfPriceScanSubItems) {
        this.activityName = activityName;
        this.numberOfActivities = numberOfActivities;
        this.activityIconResourceId = activityIconResourceId;
        this.color = color;
        this.listOfFormsSubItems = listOfFormsSubItems;
        this.listOfPriceScanSubItems = listOfPriceScanSubItems;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getNumberOfActivities() {
        return numberOfActivities;
    }

    public void setNumberOfActivities(String numberOfActivities) {
        this.numberOfActivities = numberOfActivities;
    }

    public int getActivityIconResourceId() {
        return activityIconResourceId;
    }

    public void setActivityIconResourceId(int activityIconResourceId) {
        this.activityIconResourceId = activityIconResourceId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * When no list is set, this returns a new list that is not stored, so items added to it are
     * lost; use setListOfFormsSubItems to attach a list.
     */
    public ArrayList<SummaryFormReportData> getListOfFormsSubItems() {
        return listOfFormsSubItems != null ? listOfFormsSubItems : new ArrayList<SummaryFormReportData>();
    }

    public void setListOfFormsSubItems(ArrayList<SummaryFormReportData> listOfFormsSubItems) {
        this.listOfFormsSubItems = listOfFormsSubItems;
    }

    /**
     * Same rule as the forms getter: when no list is set, the returned empty list is a new object
     * each call, and changes to it are not kept.
     */
    public ArrayList<SummaryPriceScanReportData> getListOfPriceScanSubItems() {
        return listOfPriceScanSubItems != null ? listOfPriceScanSubItems : new ArrayList<SummaryPriceScanReportData>();
    }

    public void setListOfPriceScanSubItems(ArrayList<SummaryPriceScanReportData> listOfPriceScanSubItems) {
        this.listOfPriceScanSubItems = listOfPriceScanSubItems;
    }
}
