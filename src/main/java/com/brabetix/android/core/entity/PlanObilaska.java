/*
 * Plain holder for one planned visit to a location; zadanoObilazaka and posjeta are Integer and
 * may be null.
 */
package com.brabetix.android.core.entity;

public class PlanObilaska
{
	public String id;

	public int sort = 0;
	public String sortServer;
	public Integer zadanoObilazaka;
	public Integer posjeta;

	public String lokacijaId;

	public int status;

	public int datum;
	public int opravdanoNeostvareno;
	public String porukaKupcu;
	public String napomena;
	public String napomenaPutnika;
}
