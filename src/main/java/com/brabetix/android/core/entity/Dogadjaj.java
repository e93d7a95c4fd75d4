/*
 * Event record with a text, type, extra data and an optional message id to answer, on top of
 * BasicActionData.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;

/**
 * Dogadjaj
 * 
 */
public class Dogadjaj extends BasicActionData {

	/** Id of message for answer */
	public String porukaId;
	
	/** text */
	public String opis;

	/** tip of event */
	public DogadjajTypeEnum tip;
	
	/** extra data */
	public String extra;

	public void setText(String value){
		this.opis = value;
	}
	
	@Override
	public void init() {
		id = GuidUtil.newId();
		datum = DateTimeUtil.getDate(null);
		datumVrijeme = DateTimeUtil.getDateTime();
		// After init, gps is never null and holds zero coordinates; status is not touched here.
		gps = new GPS();
		gps.longitude = 0;
		gps.latitude = 0;
	}


}
