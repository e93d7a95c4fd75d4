package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.DateTimeUtil;

import java.util.Date;

/**
 * BasicActionData class is super class for action entities with identifier and common attributes
 * 
 */
public abstract class BasicActionData {

	/** Id of object (Guid type) */
	public String id;

	/** Id of 'SalesRep' or Id of 'Representative' of Online version */
	public String putnikId;

	/** Id of Location */
	public String lokacijaId;

	/** Name of 'SalesRep' */
	public String putnikNaziv;

	/** date (integer representation of date: 20041220 (yyyyMMdd) */
	public int datum = 20110101;

	/** Status of entity */
	public int status = -1;

	/** Date and time (java.util.Date type) of entity */
	public Date datumVrijeme = null;

	/** GPS coordinates */
	public GPS gps = null;

	/**
	 * Subclasses reset the id, date and time here.
	 */
	public abstract void init();

	/**
	 * Field initializers run first, so the 20110101 default is always replaced by
	 * DateTimeUtil.getDate(null).
	 */
	public BasicActionData() {
		this.datum = DateTimeUtil.getDate(null);
		this.datumVrijeme = DateTimeUtil.getDateTime();
	}

}
