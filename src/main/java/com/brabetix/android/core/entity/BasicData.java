package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.DateTimeUtil;

import java.util.Date;

/**
 * BasicData class is super class for entities with common attributes
 * 
 */
public abstract class BasicData extends Entity {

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
	 * Subclasses reset their own fields here. BasicData itself declares no id.
	 */
	public abstract void init();

	/**
	 * Field initializers run first, so the 20110101 default is always replaced. status stays -1.
	 */
	public BasicData() {
		this.datum = DateTimeUtil.getDate(null);
		this.datumVrijeme = DateTimeUtil.getDateTime();
	}

}
