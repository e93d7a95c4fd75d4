/*
 * Groups many int switches with String formats and two enum policies, with no logic of its own;
 * other code reads the values. Each field is public and mutable, and unset ints stay 0, Strings
 * stay null and both enum fields stay null.
 */
package com.brabetix.android.core.comm.entity;

import com.brabetix.android.core.entity.PoreznaPolitikaEnum;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;

public class CDefaults {
	public int imaGeoTragove;
	public int geoTragFrekvencijaMinute;

	public int imaPovrat;
    public int imaRokPlacanja;
	public String povratPrikaz;
	public int imaUpisCijene;
	public RabatnaPolitikaEnum rabatnaPolitika;
	public PoreznaPolitikaEnum poreznaPolitika;
	public String jezik;
	public String proizvodPrikazFormat;
    public String artikliSort;
    public String dokumentArtikliSort;
	public String kupacLokacijaPrikazFormat;
	public int kupacLokacijaEdit;
	public int kupacLokacijaAddNew;
	public int koristiPhoto;
	public int koristiPricescan;
	public int koristiForme;
    public int koristiGooglePlaces;
    public int koristiProizvode;
    public int koristiCRM;
    public int koristiPlanObilaska;
    public int planObilaskaFullReset;

	public int koristiCustomClientInfo;

	public int koristiInsertKupaca;

    public int koristiSalesPipeline;

	/**
	 * These three rabat fields start at 1, unlike every other int here, so an instance that is
	 * never assigned has them on and the rest off.
	 */
	public int imaRabat = 1;
	public int imaRabatStavka = 1;
	public int imaRabatZaglavlje = 1;

    public int resetData;
    public int resetMaster;

    public int uploadData;

    public int printForm;
    public int printReport;
    public int printDocument;
    public String printSettings;

    public int rutiranjeEdit;
    public int rutiranjeIspricnica;
    public int rutiranjeTolerancijaDani;

    public String callEvidenceFormRowId;

    public String potpisPrikaz;
}
