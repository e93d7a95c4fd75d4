/*
 * Holds a title and a number for one team effort entry, both as strings.
 */
package com.brabetix.android.entity;

public class SummaryTeamEffortData {
    private String teamEffortTitle;
    /**
     * Kept as a string, so it is displayed as given and never parsed here.
     */
    private String teamEffortNumber;

    public SummaryTeamEffortData(String teamEffortTitle, String teamEffortNumber) {
        this.teamEffortTitle = teamEffortTitle;
        this.teamEffortNumber = teamEffortNumber;
    }

    public String getTeamEffortTitle() {
        return teamEffortTitle;
    }

    public void setTeamEffortTitle(String teamEffortTitle) {
        this.teamEffortTitle = teamEffortTitle;
    }

    public String getTeamEffortNumber() {
        return teamEffortNumber;
    }

    public void setTeamEffortNumber(String teamEffortNumber) {
        this.teamEffortNumber = teamEffortNumber;
    }

}
