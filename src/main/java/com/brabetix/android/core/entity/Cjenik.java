package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.Pakiranje;

import java.util.Date;

/**
 * Cjenik
 * 
 */
public class Cjenik {

	/** Id of current record */
	public String id;

	/** Code and Name */
	public String sifra;
	/**
	 * Name paired with the code in sifra.
	 */
	public String naziv;

	/** Group code */
	public String grupa;
	/** sort order of group */
	public String grupaSort;
	/**
	 * Group id, kept beside the group code in grupa.
	 */
	public String grupaProizvodaId;

	/** Short description */
	public String napomena;

	/** active product */
	public int aktivan;

	/** Price list */
	public String cjenikId;

	/** Info about tax and discount */
	public String prikazRabat;

	/*** prices */
	public double cijena;
	/**
	 * Second price kept beside cijena. Neither price nor either percentage below is checked or
	 * rounded here.
	 */
	public double cijenaMP;
	public double porezPostotak;
	public double rabatPostotak;

	/** size attributes */
	public Pakiranje[] pakiranja;

	/** availability info */
	public String zaliha;

	/** sort order of within same level */
	public String sort;

	/** synchronization time */
	public Date vrijemeSinkronizacije;

	/** generation */
	public Long generacija;

	/** product tags */
	public String tags;

	/** search field */
	public String search;

	/** Cjenik name */
	public String cjenikNaziv;

	/** important flag */
	public boolean vaznoOznaka = false;

	/** default list flag */
	public boolean defaultList = false;

	/** special offer flag */
	public boolean specPonuda = false;

	/** low stock flag */
	public boolean niskaZaliha = false;
	
	/** extra */
	public String extra;

	/** omoguciOdabir */
	public int omoguciOdabir;
}
