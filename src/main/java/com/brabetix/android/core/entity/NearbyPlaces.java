/*
 * Carries one nearby place between Android components as a Parcel. writeToParcel writes the twelve
 * string fields in a fixed order, the Parcel constructor reads them back in that same order, and
 * CREATOR is how the platform rebuilds single places and arrays of them.
 */
package com.brabetix.android.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place near the rep, from the nearLocations / nearLocationDetails answers. gps is
 * "latitude,longitude" (comma, unlike Lokacija's ";").
 */
public class NearbyPlaces implements Parcelable {

	public String id;
	public String name;
	public String address;
	public String street;
	public String city;
	public String country;
	public String postalCode;
	public String phone;
	public String googleUrl;
	public String website;
	public String iconUrl;
	public String gps;

	public NearbyPlaces() {}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	public NearbyPlaces(Parcel in) {
		id = in.readString();
		name = in.readString();
		address = in.readString();
		street = in.readString();
		city = in.readString();
		country = in.readString();
		postalCode = in.readString();
		phone = in.readString();
		googleUrl = in.readString();
		website = in.readString();
		iconUrl = in.readString();
		gps = in.readString();
	}

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no special contents are flagged.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A field added, removed or moved here must change the same way in the Parcel constructor;
		// otherwise each later field is read into the wrong member.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(postalCode);
		dest.writeString(phone);
		dest.writeString(googleUrl);
		dest.writeString(website);
		dest.writeString(iconUrl);
		dest.writeString(gps);
	}

	/**
	 * The platform finds this creator by the public static field name CREATOR, so the name must
	 * stay.
	 */
	public static final Parcelable.Creator<NearbyPlaces> CREATOR = new Parcelable.Creator<NearbyPlaces>() {
		@Override
		public NearbyPlaces[] newArray(int size) {
			return new NearbyPlaces[size];
		}

		@Override
		public NearbyPlaces createFromParcel(Parcel in) {
			return new NearbyPlaces(in);
		}
	};
}
