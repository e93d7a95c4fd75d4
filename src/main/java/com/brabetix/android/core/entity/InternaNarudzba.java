/*
 * Holds an internal order with its items and saves or deletes them together, one row at a time and
 * with no shared transaction. get reads the cache first and loads items from the database when a
 * cached order has none. obrisiZapocete removes every order with status 0.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.util.GuidUtil;

import java.util.ArrayList;
import java.util.Date;

public class InternaNarudzba extends Entity
{
	public int status;
	public int storno;
	public String napomena;
	public String urBroj;
	public String cjenikId;

	public Date datumVrijeme;
	public Date datumVrijemeNarudbe;

	public ArrayList<InternaNarudzbaStavka> stavke;

	/**
	 * Each new order gets a fresh id, an empty item list and the current time for both timestamps.
	 */
	public InternaNarudzba()
	{
		super();
		this.id = GuidUtil.newId();
		stavke = new ArrayList<>();
		datumVrijeme = new Date();
		datumVrijemeNarudbe = new Date();
	}

	public static InternaNarudzba get(SpDbHelper dbHelper, String id)
	{
		// When a cached order has no item list, it is filled from the database.
		InternaNarudzba entity = _get(dbHelper, id, InternaNarudzba.class.getName());
		if (entity != null)
		{
			if (entity.stavke == null)
				entity.stavke = InternaNarudzbaStavka.getByInternaNarudzbaId(dbHelper, id);
		}
		else
		{
			entity = dbHelper.getInternaNarudzba(id);
			if (entity != null)
				entity.stavke = InternaNarudzbaStavka.getByInternaNarudzbaId(dbHelper, id);
			_save(dbHelper, InternaNarudzba.class.getName(), id, entity);
		}

		return entity;
	}

	public static void obrisiZapocete(SpDbHelper dbHelper)
	{
		dbHelper.deleteInternaNarudzbaByStatus(dbHelper.getDatabase(), 0);
	}

	public static String getInternaNarudzbaActiveId(SpDbHelper dbHelper)
	{
		return dbHelper.getInternaNarudzbaActiveId();
	}

	@Override
	public void save(SpDbHelper dbHelper)
	{
		_save(dbHelper, this.getClass().getName());

		dbHelper.saveInternaNarudzba(null, this);

		for (InternaNarudzbaStavka s : stavke)
		{
			s.save(dbHelper);
		}

	}

	@Override
	public void delete(SpDbHelper dbHelper)
	{
		// Items are deleted before the header. The list is then set to null so the object no
		// longer refers to removed rows.
		if (stavke != null)
		{
			for (InternaNarudzbaStavka ses : stavke)
			{
				ses.delete(dbHelper);
			}
		}
		stavke = null;

		_delete(dbHelper, this.getClass().getName());
		SQLiteDatabase db = dbHelper.getDatabase();

		dbHelper.deleteInternaNarudzba(db, id);
	}
}
