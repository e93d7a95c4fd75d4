/*
 * Holds an id, a name and a selected flag, and implements Parcelable so it can be passed between
 * Android components. A parcel is written and read back field by field in the same order.
 */
package com.brabetix.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleFilter implements Parcelable {

    public String id;
    public String naziv;
    public boolean selected;

    public SimpleFilter() {
    }

    public SimpleFilter(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<SimpleFilter> CREATOR = new Creator<SimpleFilter>() {

        @Override
        public SimpleFilter createFromParcel(Parcel source) {
            return new SimpleFilter(source);
        }

        @Override
        public SimpleFilter[] newArray(int size) {
            return new SimpleFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(naziv);
        // The boolean is written as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * The reads must follow the order used in writeToParcel, or the fields get the wrong values. A
     * byte other than 1 is read as false.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.naziv = in.readString();
        this.selected = in.readByte() == 1;
    }

}
