package com.brabetix.android.core.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import org.json.JSONException;

public abstract class SpDbHelper extends SQLiteOpenHelper {

	public ArrayList<ArtiklGrupaListView> getArtiklGrupaListView(String cjenikId, String dokumentId) {
		ArrayList<ArtiklGrupaListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		String sql;

		// The two discounts compound rather than add. For 10% and 20%, the total is
		// cijena*kolicina*0.9*0.8, i.e. a 28% discount. The dokumentId test sits in the join
		// condition so items with no document line still count in artikalaUkupno. artikala and
		// komada count only the matched lines.
		sql = "select grupa as grupa, count (Cjenik.id) as artikalaUkupno, " +
				"count (DokumentStavka.id) as artikala, " +
				"ifnull(sum (DokumentStavka.kolicina),0) as komada, " +

				// Oduzimaj rabat od ukupne cijene
				"ifnull (sum (DokumentStavka.cijena * DokumentStavka.kolicina * (1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))), 0) as cijena " +

				"from" +
				"\t\tCjenik left outer join DokumentStavka on" +
				"\t\t\tCjenik.sifra = DokumentStavka.sifra and" +
				"\tDokumentStavka.dokumentId = ? " +
				"where" +
				"\t\tCjenik.cjenikId = ? collate nocase and Cjenik.aktivan = 1 ";

		sql = sql + "group by " +
				"	grupa ";

		// A value of 1 orders groups by grupaSort first, with the group name as tie-break.
		if (getSortGrupa() == 1)
			sql = sql + "order by " +
					"	Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ";
		else
			sql = sql + "order by " +
					"	Cjenik.grupa collate nocase ";

		try {
			// The order follows the placeholders: the join's dokumentId comes before the where
			// clause's cjenikId.
			c = getQuery(db, sql, new String[]{dokumentId, cjenikId});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklGrupaListView data = new ArtiklGrupaListView();
				data.naziv = c.getString(c.getColumnIndex("grupa"));
				data.id = c.getString(c.getColumnIndex("grupa"));
				data.komada = c.getInt(c.getColumnIndex("komada"));
				data.artikala = c.getInt(c.getColumnIndex("artikala"));
				data.artikalaUkupno = c.getInt(c.getColumnIndex("artikalaUkupno"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				items.add(data);
				hadRecods = c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	public ArrayList<ArtiklListView> getArtiklListViewFromTags(String cjenikId, String tag, String dokumentId, String search, int maloprodaja) {
		ArrayList<ArtiklListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		StringBuilder sql = new StringBuilder();

		sql.append("select " +
				"	Cjenik.naziv, Cjenik.sifra, ");
		if (maloprodaja == 1)
			sql.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijenaMP) as cijena, ");
		else
			sql.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijena) as cijena, ");

		sql.append(
				"			ifnull (" +
						"				DokumentStavka.cijena * DokumentStavka.kolicina * " +
						"				(1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))" +
						"				,0) as cijenaUkupno, " +
						"ifnull (DokumentStavka.kolicina, 0) as kolicina, " +
						"			100 *  (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)) as rabat, " +
						"			Cjenik.grupa as grupa, Cjenik.napomena, Cjenik.tags, Cjenik.prikazRabat ");

		sql.append(
				"from " +
						"Cjenik left outer join Dokument on " +
						"		Cjenik.cjenikId = Dokument.cjenikId " +
						"	and " +
						"		Dokument.id = ? left outer join DokumentStavka on " +
						"Cjenik.sifra = DokumentStavka.sifra " +
						"	and " +
						"		DokumentStavka.dokumentId = Dokument.id " +
						""
		);
		if (search != null && !"".equals(search)) {
			search = StringUtil.sqlEscapeString(search);
			sql.append("where Cjenik.cjenikId = ? collate nocase and	Cjenik.aktivan = 1 ");

			StringBuilder whereParts = new StringBuilder();
			String delimiter = "";
			// Every term must appear somewhere in search. A doubled space yields an empty term,
			// which becomes '%%' and matches every row.
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(Cjenik.search like '%").append(part)
						.append("%')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql.append(" and (").append(whereParts.toString()).append(")");

		} else {
			// Tags are space-separated. The four patterns match the tag as the whole value, as the
			// last word, as the first word, or as a middle word.
			sql.append("where " +
					"		( Cjenik.tags like ? or Cjenik.tags like ? or Cjenik.tags like ? or Cjenik.tags like ? ) " +
					"	and" +
					"	Cjenik.cjenikId = ? collate nocase and" +
					"	Cjenik.aktivan = 1");
		}

		int sort = getSortArtikala();
		int sortGrupa = getSortGrupa();

		if (sortGrupa == 1)
			sql.append(" order by Cjenik.grupaSort collate nocase, grupa collate nocase ");
		else
			sql.append(" order by grupa collate nocase ");

		// 0 sorts by name then code, 2 by code only, and any other value by the sort column then
		// code.
		if (sort == 0)
			sql.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2)
			sql.append(" , Cjenik.sifra collate nocase ");
		else
			sql.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");

		try {
			if (search != null && !"".equals(search)) {
				c = getQuery(db, sql.toString(), new String[]{dokumentId, cjenikId});
			} else {
				// The values are in placeholder order: dokumentId from the join, the four tag
				// patterns, then cjenikId.
				c = getQuery(db, sql.toString(),
						new String[]{
								dokumentId,
								tag,
								"% " + tag,
								tag + " %",
								"% " + tag + " %",
								cjenikId
						});
			}

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.cijenaUkupno = c.getDouble(c.getColumnIndex("cijenaUkupno"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.rabat = c.getDouble(c.getColumnIndex("rabat"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));
				data.prikazRabat = c.getString(c.getColumnIndex("prikazRabat"));

				items.add(data);
				hadRecods = c.moveToNext();
			}

		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	public ArrayList<ArtiklListView> getArtiklListView(String cjenikId, String grupa, String dokumentId,
													   String search, int maloprodaja) {
		return artiklListView(cjenikId, grupa, dokumentId, search, maloprodaja, null, false);
	}

	public ArrayList<ArtiklListView> getArtiklListView(String cjenikId, String grupa, String dokumentId,
													   String search, int maloprodaja, String tagovi, boolean onlyStorage) {
		return artiklListView(cjenikId, grupa, dokumentId, search, maloprodaja, tagovi, onlyStorage);
	}

	/**
	 * Lists active items of the price list with this document's quantities, prices and stock. With
	 * a search, results are ranked by the exact tier; without one, they are only filtered by grupa
	 * and tags.
	 */
	private ArrayList<ArtiklListView> artiklListView(String cjenikId, String grupa, String dokumentId,
													 String search, int maloprodaja, String tagovi, boolean onlyStorage) {
		ArrayList<ArtiklListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;

		if (search != null) {
			// Quotes are turned into spaces before the terms are inlined into the SQL text.
			search = search.trim().replace("'", " ");
		}

		StringBuilder sb = new StringBuilder();

		sb.append("select " +
				"	Cjenik.naziv as naziv, Cjenik.sifra as sifra, ");
		if (maloprodaja == 1)
			sb.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijenaMP) as cijena, ");
		else
			sb.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijena) as cijena, ");

		sb.append(
				"			ifnull (" +
						"				DokumentStavka.cijena * DokumentStavka.kolicina * " +
						"				(1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))" +
						"				,0) as cijenaUkupno, " +
						"ifnull (DokumentStavka.kolicina, 0) as kolicina, " +
						"			DokumentStavka.pakiranje as pakiranje, " +
						"			100 *  (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)) as rabat, " +
						"			Cjenik.grupa as grupa, Cjenik.napomena as napomena, 2 as exact,  " +
						"		Cjenik.sort as sort, Cjenik.grupaSort as grupaSort, Cjenik.search as search, Cjenik.tags as tags, " +
						"			Skladiste.kolicina as skladisteKolicina," +
						"			Cjenik.grupaProizvodaId as grupaProizvodaId ");

		sb.append("from " +
				"	Cjenik left outer join DokumentStavka on " +
				"		Cjenik.sifra = DokumentStavka.sifra and" +
				"	DokumentStavka.dokumentId = ? "
		);
		// With onlyStorage, the inner join drops items that have no stock row or a quantity of
		// zero or less. Otherwise skladisteKolicina is null for such items.
		if (onlyStorage)
			sb.append("inner join Skladiste on " +
					"Cjenik.sifra = Skladiste.sifra and Skladiste.kolicina > 0 ");
		else
			sb.append("left outer join Skladiste on " +
					"Cjenik.sifra = Skladiste.sifra ");

		if (StringUtil.isNullOrEmpty(search)) {
			sb.append(
					"where" +
							"		Cjenik.cjenikId = ? collate nocase and Cjenik.aktivan = 1 ");

			if (!StringUtil.isNullOrEmpty(grupa))
				sb.append(" and Cjenik.grupa = ? ");

			sb.append(tagsLokacijaWherePart(tagovi));

		} else {
			sb.append("where " +
					"		Cjenik.cjenikId = ? collate nocase and" +
					"	Cjenik.aktivan = 1 ");

			if (!StringUtil.isNullOrEmpty(grupa))
				sb.append(" and Cjenik.grupa = ? ");

			sb.append(tagsLokacijaWherePart(tagovi));

			// Both copies are taken before the search conditions are appended, so each union
			// branch starts with the same filters. This only works while the literal "2 as exact"
			// appears exactly once in the query text.
			String union1 = sb.toString().replace("2 as exact", "1 as exact");
			String union2 = sb.toString().replace("2 as exact", "0 as exact");

			sb.append(searchArtiklWherePart(search, union1, union2));
		}

		// The ORDER BY of a compound select can only name result columns. That is why sort,
		// grupaSort and the others are selected under plain aliases and sorted by alias here.
		// exact desc puts sifra hits first.
		sb.append(" order by exact desc");

		int sort = getSortArtikala();
		if (getSortGrupa() == 1)
			sb.append(" , grupaSort collate nocase, grupa collate nocase ");
		else
			sb.append(" , grupa collate nocase ");

		if (sort == 0)
			sb.append(" , naziv collate nocase, sifra collate nocase ");
		else if (sort == 2)
			sb.append(" , sifra collate nocase ");
		else
			sb.append(" , sort collate nocase, sifra collate nocase ");

		try {
			// Each union branch repeats the base placeholders, so the search cases pass the same
			// values three times. The grupa placeholder exists only when grupa is not empty.
			if (StringUtil.isNullOrEmpty(search)
					&& !StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, grupa});
			else if (StringUtil.isNullOrEmpty(search)
					&& StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId});
			else if (!StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, grupa,
						dokumentId, cjenikId, grupa, dokumentId, cjenikId, grupa});
			else
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, dokumentId,
						cjenikId, dokumentId, cjenikId});

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.cijenaUkupno = c.getDouble(c.getColumnIndex("cijenaUkupno"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.rabat = c.getDouble(c.getColumnIndex("rabat"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));

				// A null stock quantity leaves skladisteKolicina at its default instead of reading
				// 0.
				if (!c.isNull(c.getColumnIndex("skladisteKolicina")))
					data.skladisteKolicina = c.getInt(c.getColumnIndex("skladisteKolicina"));

				String pakiranje = c.getString(c.getColumnIndex("pakiranje"));
				if (pakiranje != null) {
					// Packaging that cannot be parsed is left null rather than failing the whole
					// list.
					try {
						data.pakiranje = SPJsonReader.parsePakiranje(pakiranje);
					} catch (JSONException e) {
						data.pakiranje = null;
					}
				}
				data.grupaProizvodaId = c.getString(c.getColumnIndex("grupaProizvodaId"));
				items.add(data);

				hadRecods = c.moveToNext();
			}

		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	/**
	 * Builds the ranked search tail that artiklListView appends. Every space-separated term must
	 * match (terms are joined with "and"). The rows come in three tiers. First, the base query
	 * (exact 2) keeps rows where every term is a whole word of the padded sifra. Then union1
	 * (exact 1) keeps rows where every term is a whole word of search, but not the sifra matches.
	 * Then union2 (exact 0) keeps rows where every term starts a word of search, excluding both
	 * earlier tiers. The "and not" clauses keep each row in one tier only.
	 */
	private String searchArtiklWherePart(String search, String union1, String union2) {
		String sql = "";
		if (!StringUtil.isNullOrEmpty(search)) {
			search = StringUtil.sqlEscapeString(search);
			StringBuilder whereParts = new StringBuilder();
			String delimiter = "";
			for (String part : search.split(" ")) {
				// The sifra is padded with a space on each side so that "% part %" matches whole
				// words only, including the first and last word.
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";
			// union1 already holds its own where clause, so the text after it filters the second
			// select, not the first.
			sql += " union " + union1 + " ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || \"search\" || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";
			sql += " union " + union2 + " ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				// There is no trailing pad or space here, so a term only has to start a word. For
				// example, "kav" matches "crna kava".
				whereParts.append(delimiter)
						.append("(' ' || \"search\" like '% ").append(part)
						.append("%')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || \"search\" || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";
		}
		return sql;
	}

	/**
	 * Returns distinct code/name pairs of active items across all price lists.
	 */
	public ArrayList<BasicListView> getArtiklAll() {
		ArrayList<BasicListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;

		StringBuilder sql = new StringBuilder(
				"select " +
						"	distinct Cjenik.sifra, Cjenik.naziv " +
						"from " +
						"		Cjenik " +
						"where " +
						"		Cjenik.aktivan = 1 "
		);

		int sort = getSortArtikala();
		if (getSortGrupa() == 1)
			sql.append(" order by Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		else
			sql.append(" order by Cjenik.grupa collate nocase ");

		if (sort == 0)
			sql.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2)
			sql.append(" , Cjenik.sifra collate nocase ");
		else
			sql.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");
		try {
			c = getQuery(db, sql.toString(), null);

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				BasicListView data = new BasicListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				items.add(data);

				hadRecods = c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	public Dokument getDokument(String dokumentId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		Dokument item = null;

		String sql = "select * from Dokument where id = ?";
		try {
			c = getQuery(db, sql, new String[]{dokumentId});
			if (c.moveToFirst()) {
				item = mapDokumentCursor(c, BrabetixApplication.getDateFormats().getSdfDTF());
				item.stavke = getDokumentStavkaByDokument(db, dokumentId);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public Dokument getDokument(String lokacijaId, String cjenikId, String vrstaTransakcijeCode, String putnikId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		Dokument item = null;

		// A document with no putnikId is matched as if it belonged to the current user, so it is
		// found only when putnikId equals that user. Only the first matching row is returned.
		String sql = "select * from Dokument where lokacijaId = ? and cjenikId= ? and vrstaTransakcijeSifra= ? collate nocase  and coalesce(putnikId, ?) = ?";
		try {
			c = getQuery(db, sql, new String[]{lokacijaId, cjenikId, vrstaTransakcijeCode, BrabetixApplication.getPutnikId(this), putnikId});
			if (c.moveToFirst()) {
				item = mapDokumentCursor(c, BrabetixApplication.getDateFormats().getSdfDTF());
				item.stavke = getDokumentStavkaByDokument(db, item.id);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public DokumentStavka getDokumentStavka(String dokumentStavkaId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		DokumentStavka item = null;

		// Only the first row is used, so with duplicates the lowest sort wins.
		String sql = "select * from DokumentStavka where id = ? order by sort";
		try {
			c = getQuery(db, sql, new String[]{dokumentStavkaId});
			if (c.moveToFirst()) {
				item = mapDokumentStavkaCursor(c);
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(dokumentStavkaId);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public DokumentStavka getDokumentStavka(String dokumentId, String sifra) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		DokumentStavka item = null;

		String sql = "select * from DokumentStavka where dokumentId = ? and sifra = ? order by sort";
		try {
			c = getQuery(db, sql, new String[]{dokumentId, sifra});
			if (c.moveToFirst()) {
				item = mapDokumentStavkaCursor(c);
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(item.id);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}
}
