/*
 * Aggregates the entity arrays and objects of this package into one configuration holder; the
 * empty constructor leaves every field null.
 */
package com.brabetix.android.core.comm.entity;

public class JsonConfig {

	/**
	 * Plain int arrays here, whereas CRokoviPlacanjaPostavke uses boxed Integer arrays.
	 */
	public int[] rabati;
    public int[] rokoviPlacanja;
	public CNaciniPlacanja[] naciniPlacanja;
	public CNaciniDostave[] naciniDostave;
	public CTvrtkaDefaults tvrtkaDefaults;
	public CVrstaTransakcije[] vrsteTransakcija;
	public CDefaults defaults;
	public CPutnik putnik;
	public CGeneration generation;
    public CRadniNalogStatus[] radniNalogStatus;

    public CNadogradnja nadogradnja;

	public JsonConfig() {
	}
}
