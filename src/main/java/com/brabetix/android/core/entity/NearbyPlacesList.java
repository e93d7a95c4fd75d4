/*
 * Carries a list of nearby places and a paging token between Android components as a Parcelable.
 */
package com.brabetix.android.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NearbyPlacesList implements Parcelable
{
	public ArrayList<NearbyPlaces> places = null;

	public String token;

	public NearbyPlacesList() {}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, token first and then the list;
	 * changing one order without the other corrupts the data.
	 */
	public NearbyPlacesList(Parcel in)
	{
		token = in.readString();

		places = new ArrayList<>();
		in.readTypedList(places, NearbyPlaces.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(token);
		dest.writeTypedList(places);
	}

	/**
	 * Android uses this to rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<NearbyPlacesList> CREATOR = new Parcelable.Creator<NearbyPlacesList>()
	{
		@Override
		public NearbyPlacesList[] newArray(int size)
		{
			return new NearbyPlacesList[size];
		}

		@Override
		public NearbyPlacesList createFromParcel(Parcel in)
		{
			return new NearbyPlacesList(in);
		}
	};
}
