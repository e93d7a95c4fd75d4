/*
 * Holds one line of an internal order, linked to it by internaNarudzbaId, and keeps the entity
 * cache in step with its single-row saves and deletes.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.util.GuidUtil;

import java.util.ArrayList;

public class InternaNarudzbaStavka extends Entity
{

	public String sifra;
	public String naziv;
	public double kolicina;
	public String napomena;
	public String internaNarudzbaId;

	/**
	 * A fresh id is assigned on construction, so save does not check for a missing id.
	 */
	public InternaNarudzbaStavka()
	{
		super();
		id = GuidUtil.newId();
	}

	public static InternaNarudzbaStavka get(SpDbHelper dbHelper, String id)
	{
		InternaNarudzbaStavka entity = _get(dbHelper, id, InternaNarudzbaStavka.class.getName());

		if (entity == null)
		{
			entity = dbHelper.getInternaNarudzbaStavka(id);
			_save(dbHelper, InternaNarudzbaStavka.class.getName(), id, entity);
		}

		return entity;
	}

	/**
	 * Fetches the item ids for one order and resolves each through get, so cached copies are
	 * reused. Ids that resolve to null are skipped, and a null id list yields an empty list rather
	 * than null.
	 */
	public static ArrayList<InternaNarudzbaStavka> getByInternaNarudzbaId(SpDbHelper dbHelper, String internaNarudzbaId)
	{
		ArrayList<InternaNarudzbaStavka> list = new ArrayList<>();

		ArrayList<String> locIds = dbHelper.getInternaNarudzbaStavkaIdByNarudbaId(internaNarudzbaId);

		if (locIds != null)
			for (String locId : locIds)
			{
				InternaNarudzbaStavka loc = get(dbHelper, locId);
				if (loc != null)
				{
					list.add(loc);
				}
			}

		return list;
	}

	@Override
	public void save(SpDbHelper dbHelper)
	{
		_save(dbHelper, this.getClass().getName());
		dbHelper.saveInternaNarudzbaStavka(null, this);
	}

	@Override
	public void delete(SpDbHelper dbHelper)
	{
		_delete(dbHelper, this.getClass().getName());
		SQLiteDatabase db = dbHelper.getDatabase();

		dbHelper.deleteInternaNarudzbaStavka(db, id);
	}

}
