package com.brabetix.android.core.entity;

/**
 * CjenikStavka
 * 
 */
public class CjenikStavka {

	/** Id of current record */
	public String id;

	/** Price list id */
	public String cjenikId;

	/** Product id */
	public String proizvodId;

	/** Price */
	public double ukupnaCijena;

	/**
	 * Price kept beside ukupnaCijena. Nothing here keeps the two consistent with porezPostotak.
	 */
	public double osnovicaCijena;

	/** Tax id */
	public String porezId;

	/** Tax percent */
	public double porezPostotak;

	/** rabat */
	public double rabat;

	/** active flag */
	public int aktivan;

	/** sort order of within same level */
	public String sort;

	/** sort order of group */
	public String sortGrupa;
}
