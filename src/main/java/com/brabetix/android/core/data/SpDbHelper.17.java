package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;

public abstract class SpDbHelper extends SQLiteOpenHelper {

	private Obilazak mapObilazakToCursor(Cursor c) {
		Obilazak result = new Obilazak(null);
		result.id = c.getString(c.getColumnIndex("id"));
		result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
		result.datum = c.getInt(c.getColumnIndex("datum"));
		if (!c.isNull(c.getColumnIndex("datumVrijemeKraj")))
			result.datumVrijemeKraj = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeKraj")));
		if (!c.isNull(c.getColumnIndex("datumVrijemePoc")))
			result.datumVrijemePoc = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemePoc")));
		result.status = c.getInt(c.getColumnIndex("status"));
		// A GPS value that fails to parse is logged and its field left null; the row is still
		// returned.
		String gps = c.getString(c.getColumnIndex("gpsPoc"));
		if (gps != null)
			try {
				result.gpsPoc = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		gps = c.getString(c.getColumnIndex("gpsKraj"));
		if (gps != null)
			try {
				result.gpsKraj = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * With a null db this method opens its own database and closes it in finally. A db passed in
	 * is left open for the caller. input.id must not be null.
	 */
	public void saveObilazak(SQLiteDatabase db, Obilazak input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = new ContentValues();
			values.put("id", input.id.toString());
			values.put("datum", input.datum);
			values.put("lokacijaId", input.lokacijaId);
			// Null start and end times and GPS values are not put into the values.
			if (input.datumVrijemePoc != null)
				values.put("datumVrijemePoc", DateTimeUtil.toISODateTime(input.datumVrijemePoc));
			if (input.datumVrijemeKraj != null)
				values.put("datumVrijemeKraj", DateTimeUtil.toISODateTime(input.datumVrijemeKraj));
			values.put("status", input.status);
			if (input.gpsPoc != null)
				values.put("gpsPoc", SPJsonWriter.GPSToJson(input.gpsPoc));
			if (input.gpsKraj != null)
				values.put("gpsKraj", SPJsonWriter.GPSToJson(input.gpsKraj));

			replaceData(db, "Obilazak", values);

		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	/**
	 * db must not be null here, unlike the save methods.
	 */
	public int deleteObilazak(SQLiteDatabase db, String id) {
		return db.delete("Obilazak", "id=?", new String[] { id });
	}

	/**
	 * Returns only the rows sharing the newest datumVrijeme, ordered by sort. On an empty table
	 * the list is empty.
	 */
	public ArrayList<Skladiste> getSkladisteZadnje() {
		Cursor c = null;
		String sql = "select * from Skladiste where datumVrijeme = (select datumVrijeme from Skladiste order by datumVrijeme desc limit 1) order by sort";
		ArrayList<Skladiste> items = new ArrayList<Skladiste>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);

			// looping through all rows and adding to list
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				Skladiste item = mapSkladisteToCursor(c);
				items.add(item);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	public Skladiste getSkladiste(int id) {
		Cursor c = null;
		String sql = "select * from Skladiste where id = ?";
		Skladiste item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapSkladisteToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Gives the id of the newest row with this sifra, or null when there is none.
	 */
	public Integer getSkladisteId(String sifra) {
		Cursor c = null;
		String sql = "select id from Skladiste where sifra = ? order by datumVrijeme desc limit 1";
		Integer item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { sifra });
			if (c.moveToFirst()) {
				item = c.getInt(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Returns null when Skladiste is empty.
	 */
	public Date getSkladisteZadnjeVrijeme() {
		Cursor c = null;
		String sql = "select datumVrijeme from Skladiste order by datumVrijeme desc limit 1";
		Date item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);
			if (c.moveToFirst()) {
				item = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	private Skladiste mapSkladisteToCursor(Cursor c) {
		Skladiste result = new Skladiste();
		result.id = c.getInt(c.getColumnIndex("id"));
		result.kolicinaPocetno = getInteger(c, "kolicinaPocetno");
		result.kolicina = getInteger(c, "kolicina");
		result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.urBroj = c.getString(c.getColumnIndex("urbroj"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		return result;
	}

	/**
	 * Same db ownership as saveObilazak. updateInsert is keyed by input.id, which is not among the
	 * values.
	 */
	public void saveSkladiste(SQLiteDatabase db, Skladiste input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToSkladiste(input);
			updateInsert(db, "Skladiste", values, input.id);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToSkladiste(Skladiste input) {
		ContentValues values = new ContentValues();
		values.put("kolicinaPocetno", input.kolicinaPocetno);
		values.put("kolicina", input.kolicina);
		values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
		values.put("sifra", input.sifra);
		values.put("naziv", input.naziv);
		values.put("urBroj", input.urBroj);
		values.put("sort", input.sort);
		return values;
	}

	/**
	 * The first row with status 0 is taken, or null when none exists.
	 */
	public String getInternaNarudzbaActiveId() {
		Cursor c = null;
		String sql = "select id from InternaNarudzba where status = 0";
		String item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);
			if (c.moveToFirst()) {
				item = c.getString(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public InternaNarudzba getInternaNarudzba(String id) {
		Cursor c = null;
		String sql = "select * from InternaNarudzba where id = ?";
		InternaNarudzba item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapInternaNarudzbaToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public InternaNarudzbaStavka getInternaNarudzbaStavka(String id) {
		Cursor c = null;
		String sql = "select * from InternaNarudzbaStavka where id = ?";
		InternaNarudzbaStavka item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapInternaNarudzbaStavkaToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Returns an empty list when the order has no lines.
	 */
	public ArrayList<String> getInternaNarudzbaStavkaIdByNarudbaId(String internaNarudzbaId) {
		Cursor c = null;
		String sql = "select id from InternaNarudzbaStavka where internaNarudzbaId = ?";
		ArrayList<String> items = new ArrayList<String>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(internaNarudzbaId) });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				String item = c.getString(0);
				items.add(item);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	private InternaNarudzba mapInternaNarudzbaToCursor(Cursor c) {
		InternaNarudzba result = new InternaNarudzba();
		result.id = c.getString(c.getColumnIndex("id"));
		result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
		result.datumVrijemeNarudbe = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeNarudbe")));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		result.status = c.getInt(c.getColumnIndex("status"));
		result.storno = c.getInt(c.getColumnIndex("storno"));
		result.urBroj = c.getString(c.getColumnIndex("urBroj"));
		result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		return result;
	}

	private InternaNarudzbaStavka mapInternaNarudzbaStavkaToCursor(Cursor c) {
		InternaNarudzbaStavka result = new InternaNarudzbaStavka();
		result.id = c.getString(c.getColumnIndex("id"));
		result.internaNarudzbaId = c.getString(c.getColumnIndex("internaNarudzbaId"));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.kolicina = c.getDouble(c.getColumnIndex("kolicina"));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		return result;
	}

	/**
	 * Same db ownership as saveObilazak.
	 */
	public void saveInternaNarudzba(SQLiteDatabase db, InternaNarudzba input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToInternaNarudzba(input);
			replaceData(db, "InternaNarudzba", values);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	/**
	 * Same db ownership as saveObilazak.
	 */
	public void saveInternaNarudzbaStavka(SQLiteDatabase db, InternaNarudzbaStavka input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToInternaNarudzbaStavka(input);
			replaceData(db, "InternaNarudzbaStavka", values);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToInternaNarudzba(InternaNarudzba input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
		values.put("datumVrijemeNarudbe", DateTimeUtil.toISODateTime(input.datumVrijemeNarudbe));
		values.put("napomena", input.napomena);
		values.put("status", input.status);
		values.put("storno", input.storno);
		values.put("urBroj", input.urBroj);
		values.put("cjenikId", input.cjenikId);
		return values;
	}

	private ContentValues mapContentValuesToInternaNarudzbaStavka(InternaNarudzbaStavka input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("internaNarudzbaId", input.internaNarudzbaId);
		values.put("sifra", input.sifra);
		values.put("naziv", input.naziv);
		values.put("kolicina", input.kolicina);
		values.put("napomena", input.napomena);
		return values;
	}

	/**
	 * Only InternaNarudzba rows are removed here; their InternaNarudzbaStavka rows are deleted
	 * separately.
	 */
	public int deleteInternaNarudzbaByStatus(SQLiteDatabase db, int status) {
		return db.delete("InternaNarudzba", "status=?", new String[] { String.valueOf(status) });
	}

	public int deleteInternaNarudzba(SQLiteDatabase db, String id) {
		return deleteData(db, "InternaNarudzba", id);
	}

	public int deleteInternaNarudzbaStavka(SQLiteDatabase db, String id) {
		return deleteData(db, "InternaNarudzbaStavka", id);
	}

	/**
	 * Uses no tag filter and does not limit the list to items in storage.
	 */
	public ArrayList<ArtiklListView> getArtiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search) {
		return artiklInternaListView(cjenikId, grupa, internaNarudzbaId, search, null, false);
	}

	public ArrayList<ArtiklListView> getArtiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search, String tagovi, boolean onlyStorage) {
		return artiklInternaListView(cjenikId, grupa, internaNarudzbaId, search, tagovi, onlyStorage);
	}

	private ArrayList<ArtiklListView> artiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search, String tagovi, boolean onlyStorage) {
		ArrayList<ArtiklListView> items = new ArrayList<ArtiklListView>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		// search must not be null, or trim() throws. Single quotes become spaces before the term
		// is passed to searchArtiklWherePart.
		String s = search.trim().replace("'", " ");
		StringBuilder sb = new StringBuilder();
		sb.append("select \t");
		sb.append("Cjenik.naziv as naziv, Cjenik.sifra as sifra, ");
		// Items not yet on this order still appear, with kolicina 0.
		sb.append("\t\t\tifnull (InternaNarudzbaStavka.kolicina, 0) as kolicina, ");
		sb.append("\t\t\tCjenik.grupa as grupa, Cjenik.napomena as napomena, 2 as exact, ");
		sb.append(" \t\tCjenik.sort as sort, Cjenik.grupaSort as grupaSort, Cjenik.search as search, Cjenik.tags as tags, ");
		sb.append("\t\t\tSkladiste.kolicina as skladisteKolicina ");
		sb.append("from ");
		sb.append("\tCjenik left outer join InternaNarudzbaStavka ");
		sb.append("on \t\tCjenik.sifra = InternaNarudzbaStavka.sifra and InternaNarudzbaStavka.internaNarudzbaId = ? ");
		// With onlyStorage only items having a Skladiste row with kolicina above 0 are kept;
		// otherwise items without a Skladiste row still appear, with a null skladisteKolicina.
		if (onlyStorage)
			sb.append("inner join Skladiste on Cjenik.sifra = Skladiste.sifra and Skladiste.kolicina > 0 ");
		else
			sb.append("left outer join Skladiste on Cjenik.sifra = Skladiste.sifra ");
		// The grupa filter is only added when there is no search term; with a search term grupa is
		// ignored and no grupa argument is bound.
		if (StringUtil.isNullOrEmpty(s)) {
			sb.append("where");
			sb.append("\t\tCjenik.cjenikId = ? collate nocase and");
			sb.append(" Cjenik.aktivan = 1 and");
			sb.append(" Cjenik.id is not null ");
			if (!StringUtil.isNullOrEmpty(grupa)) {
				sb.append(" and Cjenik.grupa = ? ");
			}
			sb.append(tagsLokacijaWherePart(tagovi));
		} else {
			sb.append("where ");
			sb.append("\t\tCjenik.cjenikId = ? collate nocase and");
			sb.append("\tCjenik.aktivan = 1 and");
			sb.append(" Cjenik.id is not null ");
			sb.append(tagsLokacijaWherePart(tagovi));
			// the search unions reuse the base query with a lower "exact" rank
			String union1 = sb.toString();
			union1 = union1.replace("2 as exact", "1 as exact");
			String union2 = sb.toString();
			union2 = union2.replace("2 as exact", "0 as exact");
			// Rows from the base query rank 2, the first union 1 and the second 0; the "order by
			// exact desc" below lists them in that order.
			sb.append(searchArtiklWherePart(s, union1, union2));
		}
		sb.append(" order by exact desc");
		// Article sort 0 orders by naziv then sifra, 2 by sifra only, and any other value by sort
		// then sifra. Group sort 1 puts grupaSort before grupa.
		int sort = getSortArtikala();// sort artikala
		if (getSortGrupa() == 1) // sort grupa
			sb.append(" , Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		else
			sb.append(" , Cjenik.grupa collate nocase ");
		if (sort == 0) // sort artikala
			sb.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2) // sort artikala
			sb.append(" , Cjenik.sifra collate nocase ");
		else
			sb.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");

		try {
			// looping through all rows and adding to list
			if (StringUtil.isNullOrEmpty(s) && !StringUtil.isNullOrEmpty(grupa)) {
				// Arguments must follow placeholder order: the join's internaNarudzbaId first,
				// then cjenikId, then grupa.
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId, grupa });
			} else if (StringUtil.isNullOrEmpty(s) && StringUtil.isNullOrEmpty(grupa)) {
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId });
			} else {
				// Each of the three queries (the base and both unions) carries its own
				// internaNarudzbaId and cjenikId placeholders, so the pair is bound three times in
				// that order, six arguments in all.
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId, internaNarudzbaId, cjenikId, internaNarudzbaId, cjenikId });
			}
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));
				// When the item has no Skladiste row the column is null and skladisteKolicina
				// keeps its default.
				if (!c.isNull(c.getColumnIndex("skladisteKolicina"))) {
					data.skladisteKolicina = c.getInt(c.getColumnIndex("skladisteKolicina"));
				}
				items.add(data);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	/**
	 * Gives one row per group of active Cjenik entries. artikalaUkupno counts all entries in the
	 * group, artikala counts entries joined to lines of this order, and komada sums their
	 * kolicina, 0 when the group has none.
	 */
	public ArrayList<ArtiklGrupaListView> getArtiklInternaGrupaListView(String cjenikId, String internaNarudzbaId) {
		ArrayList<ArtiklGrupaListView> items = new ArrayList<ArtiklGrupaListView>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		String sql = "select ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\tcount(Cjenik.sifra) as artikalaUkupno, ";
		sql = sql + "\t\t\tArtikl.artikala as artikala, ";
		sql = sql + "\t\t\tifnull (Komad.komada, 0) as komada ";
		sql = sql + "from ";
		sql = sql + "\t\tCjenik left outer join ( ";
		sql = sql + "\t\tselect  ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\t\t\tcount(Cjenik.sifra) as artikala ";
		sql = sql + "\t\tfrom";
		sql = sql + "\t\tCjenik  ";
		sql = sql + "\t\tinner join ";
		sql = sql + "\tInternaNarudzbaStavka ";
		sql = sql + "\t\ton";
		sql = sql + "\t\t\tInternaNarudzbaStavka.internaNarudzbaId = ?";
		sql = sql + "\t\t\tand";
		sql = sql + "\t\tCjenik.sifra = InternaNarudzbaStavka.sifra ";
		sql = sql + "\t\tgroup by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "\t\t) Artikl on";
		sql = sql + "\t\tCjenik.grupa = Artikl.grupa ";
		sql = sql + "left outer join ( ";
		sql = sql + "\t\tselect  ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\t\t\tsum (InternaNarudzbaStavka.kolicina) as komada ";
		sql = sql + "\t\tfrom";
		sql = sql + "\t\tCjenik ";
		sql = sql + "\t\tinner join ";
		sql = sql + "\tInternaNarudzbaStavka ";
		sql = sql + "\ton Cjenik.sifra = InternaNarudzbaStavka.sifra ";
		sql = sql + "\t\t\tand";
		sql = sql + "\t\tInternaNarudzbaStavka.internaNarudzbaId = ? group by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "\t\t) Komad on";
		sql = sql + "\t\tCjenik.grupa = Komad.grupa ";
		sql = sql + "where ";
		sql = sql + "\t\tCjenik.cjenikId = ? collate nocase ";
		sql = sql + "\t\tand Cjenik.aktivan = 1 group by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "order by ";
		sql = sql + "\tCjenik.grupaSort collate nocase, Cjenik.sort collate nocase "; // sort grupa
		try {
			// looping through all rows and adding to list
			c = getQuery(db, sql, new String[] { internaNarudzbaId, internaNarudzbaId, cjenikId });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				ArtiklGrupaListView data = new ArtiklGrupaListView();
				data.naziv = c.getString(c.getColumnIndex("grupa"));
				data.id = c.getString(c.getColumnIndex("grupa"));
				data.komada = c.getInt(c.getColumnIndex("komada"));
				data.artikala = c.getInt(c.getColumnIndex("artikala"));
				data.artikalaUkupno = c.getInt(c.getColumnIndex("artikalaUkupno"));
				items.add(data);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	/**
	 * Same db ownership as saveObilazak. updateInsert is keyed by input.id, which is not among the
	 * values.
	 */
	public void saveCjenikGrupaRabat(SQLiteDatabase db, CjenikGrupaRabat input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToCjenikGrupaRabat(input);
			updateInsert(db, "CjenikGrupaRabat", values, input.id);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToCjenikGrupaRabat(CjenikGrupaRabat input) {
		ContentValues values = new ContentValues();
		values.put("cjenikId", input.cjenikId);
		values.put("grupaProizvodaId", input.grupaProizvodaId);
		values.put("rabat", input.rabat);
		values.put("rabatPrikaz", input.rabatPrikaz);
		values.put("generacija", input.generacija);
		values.put("aktivan", input.aktivan);
		return values;
	}

}
