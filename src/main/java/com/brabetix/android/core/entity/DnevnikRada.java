package com.brabetix.android.core.entity;

import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;

import java.util.Date;

/**
 * DnevnikRada
 * 
 */
public class DnevnikRada extends BasicActionData {

	/** vrijeme pocetka rada */
	public Date vrijemePocetka;

	/** vrijeme kraja rada */
	public Date vrijemeKraja;

	/** brojcanik km pocetak ture */
	public long kilometriPocetak;

	/** brojcanik km kraj ture */
	public long kilometriKraj;

	public int pocetak;

	/**
	 * Besides the common fields, vrijemePocetka is set to now. vrijemeKraja stays null here.
	 */
	@Override
	public void init() {
		id = GuidUtil.newId();
		status = 0;
		datum = DateTimeUtil.getDate(null);
		datumVrijeme = DateTimeUtil.getDateTime();
		
		this.vrijemePocetka = DateTimeUtil.getDateTime();
	}

}
