/*
 * Holds a color and three display strings for one summary row, set in the constructor and changed
 * through plain getters and setters.
 */
package com.brabetix.android.entity;

public class SummaryActivitiesData {
    /**
     * A plain int color value; the class does no checking or conversion on it.
     */
    private int color;
    private String headerText;
    private String textNumber;
    private String textAvg;

    public SummaryActivitiesData(int color, String headerText, String textNumber, String textAvg) {
        this.color = color;
        this.headerText = headerText;
        this.textNumber = textNumber;
        this.textAvg = textAvg;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getTextNumber() {
        return textNumber;
    }

    public void setTextNumber(String textNumber) {
        this.textNumber = textNumber;
    }

    public String getTextAvg() {
        return textAvg;
    }

    public void setTextAvg(String textAvg) {
        this.textAvg = textAvg;
    }

}
