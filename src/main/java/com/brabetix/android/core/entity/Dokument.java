/*
 * Holds a sales document header with its list of items, recomputes header totals from the items
 * and saves both. Callers set maloprodaja and the discount percentages, then call izracunajSve. It
 * copies maloprodaja into each item, lets each item compute itself and sums the item amounts into
 * the header fields. get reads through the shared entity cache before the database. save writes
 * the cache, then replaces all item rows inside one transaction.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.MathUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class Dokument extends BasicData
{
	public String URBrojDokumenta;
	public int brojDokumenta;
	public int datumDVO;
	public int datumValute;
	public int datumIsporuke;

	public int maloprodaja;
	public String nacinPlacanjaId;
	public String nacinDostaveId;
	public String napomena;

	public double osnovicaIznos;
	public double porezIznos;
	public double ukupnoIznosBezZaglavlja;
	public int proizvodiKolicina;

	public VrstaTransakcijeEnum vrstaTransakcije;
	public String originalRowId;
	public int storno;
	public String JIR;
	public String ZKI;

	public String cjenikId;

	public double iznos = 0;
	public double ukupnoIznos = 0;
	public double rabatRedovniPostotak = 0;
	public double rabatDodatniPostotak = 0;
	public double rabatIznos;
	public int brStavaka = 0;
	public int brProizvoda = 0;
	public int rokPlacanja = 0;

	/**
	 * All header totals are computed from this list, and izracunajSve overwrites them, so item
	 * edits show in the header only after a recompute.
	 */
	public ArrayList<DokumentStavka> stavke = new ArrayList<>();

	public Dokument()
	{
		super();

		// New documents default to maloprodaja 1; setMaloprodaja or izracunajSve later copies the
		// value to each item.
		maloprodaja = 1;
		datumIsporuke = DateTimeUtil.getDate(null);
	}

	/**
	 * Requires vrstaTransakcije to be set; returns true for any enum constant whose name ends in
	 * "STO", independent of the storno int field.
	 */
	public boolean getStorno()
	{
		return vrstaTransakcije.name().endsWith("STO");
	}

	@Override
	public void init()
	{
		id = GuidUtil.newId();
		status = 0;
		datum = DateTimeUtil.getDate(null);
		datumVrijeme = DateTimeUtil.getDateTime();
		datumDVO = DateTimeUtil.getDate(null);
	}

	/**
	 * Both passes reset every total before summing, so repeated calls do not accumulate.
	 */
	public void izracunajSve(boolean zaokruzenoRacunanje)
	{
		if (zaokruzenoRacunanje) {
			izracunajSveZaokruzeno();
		} else {
			izracunajSve();
		}
	}

	private void izracunajSve()
	{
		iznos = 0;
		// brStavaka counts item rows while brProizvoda sums item quantities, e.g. two items of 3
		// and 5 give 2 and 8.
		brStavaka = stavke.size();
		brProizvoda = 0;
		rabatIznos = 0.;
		osnovicaIznos = 0.;
		porezIznos = 0.;
		ukupnoIznos = 0.;
		ukupnoIznosBezZaglavlja = 0.;

		for (DokumentStavka stavka : stavke)
		{
			// Copied before each item computes, so the item uses the header's value even when the
			// field was set directly instead of through setMaloprodaja.
			stavka.maloprodaja = maloprodaja;
			stavka.izracunajSve(rabatRedovniPostotak, rabatDodatniPostotak);
			iznos += stavka.iznos();
			brProizvoda += stavka.kolicina;

			rabatIznos += stavka.rabatIznos;
			osnovicaIznos += stavka.osnovicaIznos;
			porezIznos += stavka.porezIznos;
			ukupnoIznos += stavka.ukupnoIznos;
			ukupnoIznosBezZaglavlja += stavka.ukupnoIznosBezZaglavlja;
		}
	}

	private void izracunajSveZaokruzeno()
	{
		int zaokruzivanjeDecimale = Application.getAppConfig().getRoundingDecimals();
		TreeSet<Double> poreznaStopa = new TreeSet<>();

		iznos = 0;
		brStavaka = stavke.size();
		brProizvoda = 0;
		rabatIznos = 0.;
		osnovicaIznos = 0.;
		porezIznos = 0.;
		ukupnoIznos = 0.;
		ukupnoIznosBezZaglavlja = 0.;

		for (DokumentStavka stavka : stavke)
		{
			stavka.maloprodaja = maloprodaja;
			stavka.izracunajSveZaokruzeno(rabatRedovniPostotak, rabatDodatniPostotak);
			iznos += stavka.iznos();
			brProizvoda += stavka.kolicina;

			rabatIznos += stavka.rabatIznos;
			osnovicaIznos += stavka.osnovicaIznos;
			porezIznos += stavka.porezIznos;
			ukupnoIznos += stavka.ukupnoIznos;
			ukupnoIznosBezZaglavlja += stavka.ukupnoIznosBezZaglavlja;

			// The TreeSet drops duplicate rates and yields them in ascending order for the
			// correction pass below.
			poreznaStopa.add(stavka.porezPostotak);
		}

		// Per tax rate, add any rounding difference to the tax of the largest item
		boolean ispravak = false;
		for (Double stopa : poreznaStopa)
		{
			if (stopa != null && stopa > 0)
			{
				double osnovicaSuma = 0.0;
				double ukupnoZaokruzeno = 0.0;
				DokumentStavka najvecaStavka = null;

				for (DokumentStavka stavka : stavke)
				{
					if (stopa.equals(stavka.porezPostotak))
					{
						ukupnoZaokruzeno += stavka.ukupnoIznos;
						osnovicaSuma += stavka.osnovicaIznos;

						// On a tie the first item found is kept, since only a strictly larger
						// ukupnoIznos replaces it.
						if (najvecaStavka == null || najvecaStavka.ukupnoIznos < stavka.ukupnoIznos)
							najvecaStavka = stavka;
					}
				}
				// This compares the rounded total divided by the rate with the rounded sum of
				// bases. A correction is added only when the difference reaches one unit of the
				// last configured decimal, e.g. 0.01 for 2 decimals. Negative differences are
				// never applied.
				double roundIzracun = MathUtil.round(ukupnoZaokruzeno / stopa, zaokruzivanjeDecimale) - MathUtil.round(osnovicaSuma, zaokruzivanjeDecimale);
				// The threshold is half a unit of the last decimal, e.g. 0.005 for 2 decimals;
				// both terms are already rounded to 0.01, so any positive gap of 0.01 or more
				// passes. Example with rate 1.25, item totals 10.00 and bases 7.99: 10.00 / 1.25 =
				// 8.00, and 8.00 - 7.99 = 0.01, so 0.01 is added to the largest item's porezIznos.
				if (roundIzracun >= 0.5 / Math.pow(10, zaokruzivanjeDecimale)) {
					najvecaStavka.porezIznos += MathUtil.round(ukupnoZaokruzeno / stopa, zaokruzivanjeDecimale) - MathUtil.round(osnovicaSuma, zaokruzivanjeDecimale);
					ispravak = true;
				}
			}
		}

		// Only the tax total is rebuilt from the items; osnovicaIznos and ukupnoIznos keep the
		// sums from the first loop.
		if (ispravak) {
			porezIznos = 0.0;
			for (DokumentStavka stavka : stavke)
			{
				porezIznos += stavka.porezIznos;
			}
		}
	}


	/**
	 * Looks in the entity cache first. On a miss it loads from the database and caches only a
	 * non-null result, so an unknown id is looked up again on every call.
	 */
	public static Dokument get(SpDbHelper dbHelper, String id)
	{
		Dokument entity = _get(dbHelper, id, Dokument.class.getName());

		if (entity == null)
		{
			entity = dbHelper.getDokument(id);

			if (entity != null)
			{
				_save(dbHelper, Dokument.class.getName(), id, entity);
			}
		}

		return entity;
	}

	@Override
	public void save(SpDbHelper dbHelper)
	{
		// The id is the cache key and the key used to delete old item rows, so it must exist
		// before either step.
		if (StringUtil.isNullOrEmpty(id))
		{
			id = GuidUtil.newId();
		}

		_save(dbHelper, this.getClass().getName());

		SQLiteDatabase db = dbHelper.getDatabase();

		// Old item and sequence rows are deleted before the header and current items are written,
		// so items dropped from the list also leave the database. If any step throws,
		// endTransaction runs without setTransactionSuccessful and rolls all of it back.
		db.beginTransaction();
		try
		{

			dbHelper.deleteDokumentStavkaByDocumentId(db, id);
			dbHelper.deleteDokumentStavkaSlijednostByDokumentId(db, id);

			dbHelper.saveDokument(db, this);
			if (stavke != null)
			{
				for (DokumentStavka ds : stavke)
				{
					// Each item writes through the open db handle, so it joins this transaction.
					ds.save(dbHelper, db);
				}
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void delete(SpDbHelper dbHelper)
	{
		// Removes the cache entry and the header row only; item rows are not deleted here.
		_delete(dbHelper, this.getClass().getName());
		SQLiteDatabase db = dbHelper.getDatabase();

		dbHelper.deleteDokument(db, id);
	}

	public DokumentStavka getDokumentStavka(String dokumentStavkaId)
	{
		if (stavke != null)
		{
			for (DokumentStavka stavka : stavke)
			{
				// Ids match ignoring case, and the first match is returned.
				if (stavka.id.equalsIgnoreCase(dokumentStavkaId))
				{
					return stavka;
				}
			}
		}
		return null;
	}

	public void deleteDokumentStavka(SpDbHelper dbHelper, String dokumentStavkaId)
	{
		DokumentStavka findedStavka = null;

		if (stavke != null)
		{
			for (DokumentStavka stavka : stavke)
			{
				if (stavka.id.equalsIgnoreCase(dokumentStavkaId))
				{
					// Every matching item is deleted from storage, but only the last match is kept
					// for removal from the list.
					stavka.delete(dbHelper, null);
					findedStavka = stavka;
				}
			}
		}

		// Removal happens after the loop because removing during a for-each over the ArrayList
		// would throw ConcurrentModificationException.
		if(findedStavka!=null)
			stavke.remove(findedStavka);
	}

	public void setMaloprodaja(int maloprodaja)
	{
		this.maloprodaja = maloprodaja;
		for (DokumentStavka stavka : stavke)
		{
			stavka.maloprodaja = maloprodaja;
		}
	}
}
