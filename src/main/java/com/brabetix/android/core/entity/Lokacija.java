/*
 * Holds a customer location with its terms and GPS position, saved to the database in its own
 * transaction and mirrored in the entity cache. It can be read two ways: get uses the cache first,
 * and get2 always reads the database and then refreshes the cache. Deleting through this class is
 * refused.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

public class Lokacija extends Entity
{
	public String id;
	public String gps;
	public String search;
	public String sort;
	public String tags;

	public String naziv;
	public String sifra;
	public String adresa1;
	public String statusKupcaId;
	public String cjenikId;
	public double rabat;
	public String nacinPlacanjaId;
	public int rokPlacanja;
	public String napomena;
	public int status = 0;

	public String sifraKupac;
	public String nazivKupac;
	public String adresaKupac;

	public int aktivan;
	public int blokiran;

	public Contact kontakt;

	/**
	 * Only the value 1 counts as active; any other value, 0 included, is inactive.
	 */
	public boolean isAktivan()
	{
		return aktivan == 1;
	}

	public boolean isBlokiran()
	{
		return blokiran == 1;
	}

	@Override
	public void save(SpDbHelper dbHelper)
	{
		if (StringUtil.isNullOrEmpty(id))
		{
			id = GuidUtil.newId();
		}

		_save(dbHelper, this.getClass().getName());
		SQLiteDatabase db = dbHelper.getDatabase();

		// If saveLokacija throws, endTransaction runs without setTransactionSuccessful and the
		// write is rolled back.
		db.beginTransaction();
		try
		{

			dbHelper.saveLokacija(db, this);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Stores both coordinates as one string joined by a semicolon, e.g. 45.8 and 15.97 become
	 * "45.8;15.97".
	 */
	public void setLocation(double latitude, double longitude)
	{
		this.gps = String.valueOf(latitude) + ";" + String.valueOf(longitude);
	}

	public void resetLocation()
	{
		this.gps = "";
	}

	@Override
	public void delete(SpDbHelper dbHelper)
	{
		throw new RuntimeException("Cannot delete location");
	}

	/**
	 * A null id returns null before any lookup. A NoDataException from the database counts as not
	 * found, and only a found location is cached.
	 */
	public static Lokacija get(SpDbHelper dbHelper, String id)
	{
		if (id == null)
			return null;

		Lokacija entity = _get(dbHelper, id, Lokacija.class.getName());

		if (entity == null)
		{
			entity = null;
			try
			{
				entity = dbHelper.getLokacijaById(id);
			}
			catch (NoDataException e)
			{

			}

			if (entity != null)
				_save(dbHelper, Lokacija.class.getName(), id, entity);
		}

		return entity;
	}

	public static Lokacija get2(SpDbHelper dbHelper, String id)
	{
		if (id == null)
			return null;

		Lokacija entity = null;
		try
		{
			entity = dbHelper.getLokacijaById(id);
			if (entity != null)
				_save(dbHelper, Lokacija.class.getName(), id, entity);
		}
		catch (NoDataException e)
		{

		}


		return entity;
	}
}
