/*
 * Tracks a visit to one location with start and end times and GPS points, cached by class name and
 * id. Lookups go through the cache before the database. Saving a visit that has neither a start
 * nor an end time deletes it instead of writing it.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class Obilazak extends Entity
{
	public String id = GuidUtil.newId();
	public String lokacijaId;
	public int datum;
	public Date datumVrijemePoc;
	public Date datumVrijemeKraj;

	public GPS gpsPoc, gpsKraj;

	public int status;

	/**
	 * New visits are dated today and start with status 0.
	 */
	public Obilazak(String lokacijaId)
	{
		super();
		this.lokacijaId = lokacijaId;
		datum = DateTimeUtil.getDate(null);
		status = 0;
	}

	public static Obilazak get(SpDbHelper dbHelper, String id)
	{
		Obilazak entity = _get(dbHelper, id, Obilazak.class.getName());

		if (entity == null)
		{
			entity = dbHelper.getObilazak(id);
			_save(dbHelper, Obilazak.class.getName(), id, entity);
		}

		return entity;
	}

	/**
	 * Returns null when the database reports no active visit for the location; otherwise loads it
	 * through get, so a cached copy is preferred.
	 */
	public static Obilazak getActiveByLokacijaId(SpDbHelper dbHelper, String lokacijaId)
	{
		Obilazak entity;
		String id = dbHelper.getObilazakIdByLokacijaActive(lokacijaId);
		if (id == null)
			entity = null;
		else
			entity = Obilazak.get(dbHelper, id);

		return entity;
	}

	@Override
	public void save(SpDbHelper dbHelper)
	{
		// A visit with no start and no end time counts as not started, so its cache entry and row
		// are removed instead of written.
		if (this.datumVrijemeKraj == null && this.datumVrijemePoc == null)
		{
			this.delete(dbHelper);
		}
		else
		{
			if (StringUtil.isNullOrEmpty(id))
			{
				id = GuidUtil.newId();
			}

			_save(dbHelper, this.getClass().getName());
			dbHelper.saveObilazak(null, this);
		}
	}

	@Override
	public void delete(SpDbHelper dbHelper)
	{
		_delete(dbHelper, this.getClass().getName());
		SQLiteDatabase db = dbHelper.getDatabase();

		dbHelper.deleteObilazak(db, id);
	}

	/**
	 * Results come straight from the database, and each one is put into the cache, replacing any
	 * cached copy with the same id.
	 */
	public static ArrayList<Obilazak> getObilazakByLokacijaTime(SpDbHelper dbHelper, String lokacijaId, Date timeStart, Date timeEnd)
	{
		ArrayList<Obilazak> pos = dbHelper.getObilazakIdByLokacijaByEndTime(lokacijaId, timeStart, timeEnd);
		for (Obilazak obilazak : pos)
		{
			SpDbHelper.putEntity(obilazak.getClass().getName(), obilazak.id, obilazak);
		}
		return pos;
	}

}
