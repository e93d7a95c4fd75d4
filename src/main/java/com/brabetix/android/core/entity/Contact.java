package com.brabetix.android.core.entity;

/**
 * Contact
 * 
 */
public class Contact {

	/** Name */
	public String name;

	public String oib;
	
	/** Person */
	public String person;
	
	/** Contact name */
	public String contactName;
	
	/** Contact title */
	public String contactTitle;


	/** Phone */
	public String phone;

	/** Mobile */
	public String mobile;

	/** Email */
	public String email;

	/** WebSite */
	public String webSite;

	/** status of lead */
	public String statusKupcaId;

	public String other;

	/** Longitude */
	public double longitude;

	/** Latitude */
	public double latitude;

	// Address
	public String streetAddress;

	/**
	 * Address parts are separate strings. All are null until set, and none is required here.
	 */
	public String city;

	public String state;

	public String country;

	public String zip;

	public String zipEx;

	/**
	 * dueDays and discount default to zero when not set.
	 */
	public int dueDays;

	public double discount;

	public String paymentId;

	public String note;
}
