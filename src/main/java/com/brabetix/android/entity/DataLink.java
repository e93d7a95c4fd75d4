/*
 * Holds a link to one item: its id and event type, plus either a back link with an optional theme
 * id or a client-note flag, depending on which constructor is used.
 */
package com.brabetix.android.entity;

import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;

public class DataLink {

    public String itemId;
    public DogadjajTypeEnum dogadjajType;
    public String backLink;
    public Integer themeId;
    public boolean isClientNote;

    public DataLink(String itemId, DogadjajTypeEnum dogadjajType, String backLink) {
        this.itemId = itemId;
        this.dogadjajType = dogadjajType;
        this.backLink = backLink;
        this.themeId = null;
    }

    public DataLink(String itemId, DogadjajTypeEnum dogadjajType, String backLink, Integer themeId) {
        this.itemId = itemId;
        this.dogadjajType = dogadjajType;
        this.backLink = backLink;
        this.themeId = themeId;
    }

    /**
     * This constructor leaves backLink and themeId null, and the other two leave isClientNote
     * false.
     */
    public DataLink(String itemId, DogadjajTypeEnum dogadjajType, boolean isClientNote) {
        this.itemId = itemId;
        this.dogadjajType = dogadjajType;
        this.isClientNote = isClientNote;
    }

}
