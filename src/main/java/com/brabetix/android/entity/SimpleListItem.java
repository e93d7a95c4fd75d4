/*
 * Holds an id and a name, and implements Parcelable so Android can rebuild it through CREATOR from
 * a parcel written by writeToParcel.
 */
package com.brabetix.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleListItem implements Parcelable {

    public String id;
    public String naziv;

    public SimpleListItem() {
    }

    public SimpleListItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<SimpleListItem> CREATOR = new Creator<SimpleListItem>() {

        @Override
        public SimpleListItem createFromParcel(Parcel source) {
            return new SimpleListItem(source);
        }

        @Override
        public SimpleListItem[] newArray(int size) {
            return new SimpleListItem[size];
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
    }

    /**
     * The two strings must be read in the order writeToParcel wrote them; if they were swapped, id
     * and naziv would trade values.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.naziv = in.readString();
    }

}
