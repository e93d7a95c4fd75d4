/*
 * Holds a tag name with selected and new-item flags, and implements Parcelable. toString returns
 * the name, so code that shows objects through toString shows the tag name.
 */
package com.brabetix.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TagFilter implements Parcelable {

    public String naziv;
    public boolean selected;
    public boolean newItem;

    public TagFilter() {
    }

    /**
     * Both flags start false.
     */
    public TagFilter(String naziv) {
        super();
        this.naziv = naziv;
    }

    public TagFilter(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<TagFilter> CREATOR = new Creator<TagFilter>() {

        @Override
        public TagFilter createFromParcel(Parcel source) {
            return new TagFilter(source);
        }

        @Override
        public TagFilter[] newArray(int size) {
            return new TagFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(naziv);
        dest.writeByte((byte) (selected ? 1 : 0));
        // Each flag is written as one byte, after the name, in a fixed order that readFromParcel
        // repeats.
        dest.writeByte((byte) (newItem ? 1 : 0));
    }

    /**
     * Only a byte equal to 1 is read as true, so the flags come back as they were written.
     */
    private void readFromParcel(Parcel in) {
        this.naziv = in.readString();
        this.selected = in.readByte() == 1;
        this.newItem = in.readByte() == 1;
    }

    /**
     * Returns null when no name was set.
     */
    @Override
    public String toString() {
        return naziv;
    }

}
