/*
 * Holds a survey based on a template: its name, description, questions and extra data, on top of
 * the id, status, dates and GPS from BasicActionData.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;

/**
 * Anketa
 * 
 */
public class Anketa extends BasicActionData {

	/** Id of anketa template */
	public String templateId;
	
	/** Naziv */
	public String naziv;

	/** Description */
	public String description;

	/** questions */
	public AnketaQuestion[] pitanja;

	/** extra data */
	public String extra;

	/**
	 * Each constructor gives a fresh id from GuidUtil; the superclass constructor has already set
	 * datum and datumVrijeme.
	 */
	public Anketa() {
		id = GuidUtil.newId();
	}

	public Anketa(String templateId) {
		id = GuidUtil.newId();
		this.templateId = templateId;
	}

	@Override
	public void init() {
		// Resets the survey with a new id, status 0 and the current date and time. templateId and
		// the questions keep their values.
		id = GuidUtil.newId();
		status = 0;
		datum = DateTimeUtil.getDate(null);
		datumVrijeme = DateTimeUtil.getDateTime();
	}
}
