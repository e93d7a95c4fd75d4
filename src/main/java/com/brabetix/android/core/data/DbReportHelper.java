/*
 * Builds daily and interval sales reports from the Dokument table by running raw SQLite queries
 * through the SpDbHelper given to the constructor, then maps each cursor row into small holder
 * objects. Every query keeps only documents with status 1 or 2. Each query limits the day with the
 * integer Dokument.datum produced by DateTimeUtil.getDate. Each query also accepts rows whose
 * putnikId is null or equals the id from BrabetixApplication.getPutnikId. Cursors are closed in
 * finally blocks, so a failing query or a failing row mapping still releases them.
 */
package com.brabetix.android.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class DbReportHelper {

	/**
	 * Shared handler that supplies the database and runs every query in this class.
	 */
	SpDbHelper dbHandler;

	public DbReportHelper(SpDbHelper dbHandler) {
		this.dbHandler = dbHandler;
	}

	/**
	 * One grouped row: the document count and the summed base and total amounts for one payment
	 * method and transaction type pair.
	 */
	public class PrometSuma {
		public String nacinPlacanjaId;
		public VrstaTransakcijeEnum vrstaTransakcije;
		public int broj;
		public double osnovica;
		public double ukupno;
	}

	/**
	 * One document of the day report, with its location name and entry time.
	 */
	public class Promet {
		public String nacinPlacanjaId;
		public VrstaTransakcijeEnum vrstaTransakcije;
		public Date datum;
		public String brojDokumenta;
		public String lokacijaNaziv;
		public double osnovica;
		public double ukupno;

	}

	/**
	 * Read item of report grouped by payment method for the one day
	 * 
	 * @param datum
	 *            day of the report
	 * @return sums grouped by payment method and transaction type
	 */
	public ArrayList<PrometSuma> getDokumentReportOsnovicaUkupno(Date datum) {

		String putnikId = BrabetixApplication.getPutnikId(dbHandler);

		// The same integer bounds both sides of the datum range below, so only documents of
		// exactly this one day match.
		int days = DateTimeUtil.getDate(datum);

		SQLiteDatabase db = this.dbHandler.getDatabase();
		Cursor c = null;
		ArrayList<PrometSuma> items = new ArrayList<PrometSuma>();

		StringBuilder sql = new StringBuilder();

		// Grouping by payment method and transaction type makes count(*) the number of documents
		// in each pair.
		sql.append("select		nacinPlacanjaId, vrstaTransakcijeSifra, count(*) as broj, sum(osnovicaIznos) as osnovica, sum(UkupnoIznos) as ukupno ");
		sql.append("from		Dokument ");
		sql.append("where		Dokument.status in (1,2) ");
		sql.append("		and	Dokument.datum >= " + String.valueOf(days));
		sql.append("		and	Dokument.datum <= " + String.valueOf(days));
		sql.append("		and (Dokument.putnikId is null or Dokument.putnikId =  ?) ");
		sql.append("group by	Dokument.nacinPlacanjaId, Dokument.vrstaTransakcijeSifra ");
		sql.append("order by	Dokument.nacinPlacanjaId, Dokument.vrstaTransakcijeSifra ");

		try {
			// The single argument fills the only ? placeholder, the putnikId condition.
			c = dbHandler.getQuery(db, sql.toString(), new String[] { String.valueOf(putnikId) });
			boolean hadRecods = false;
			// moveToFirst returns false on an empty cursor, so no matching documents gives an
			// empty list, never null.
			for (hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {

				PrometSuma data = new PrometSuma();
				data.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
				// The stored transaction code is turned into the enum through
				// VrstaTransakcijeEnum.fromCode.
				data.vrstaTransakcije = VrstaTransakcijeEnum.fromCode(c.getString(c.getColumnIndex("vrstaTransakcijeSifra")));
				data.broj = c.getInt(c.getColumnIndex("broj"));
				data.osnovica = c.getDouble(c.getColumnIndex("osnovica"));
				data.ukupno = c.getDouble(c.getColumnIndex("ukupno"));
				items.add(data);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return items;

	}

	/**
	 * Read documents of the one day ordered by payment method and transaction type
	 * 
	 * @param datum
	 *            day of the report
	 * @return documents of the day
	 */
	public ArrayList<Promet> getDokumentReport(Date datum) {

		String putnikId = BrabetixApplication.getPutnikId(dbHandler);

		int days = DateTimeUtil.getDate(datum);

		SQLiteDatabase db = this.dbHandler.getDatabase();
		Cursor c = null;
		ArrayList<Promet> items = new ArrayList<Promet>();

		StringBuilder sql = new StringBuilder();

		// The inner join drops any document whose lokacijaId has no matching Lokacija row.
		sql.append("select 		Dokument.nacinPlacanjaId, vrstaTransakcijeSifra, osnovicaIznos as osnovica, UkupnoIznos as ukupno, Lokacija.naziv, datumVrijemeUnosa, URBrojDokumenta ");
		sql.append("from		Dokument ");
		sql.append("inner join	Lokacija ");
		sql.append("on			Dokument.lokacijaId = Lokacija.id ");
		sql.append("where		Dokument.status in (1,2) ");
		sql.append("		and	Dokument.datum >= " + String.valueOf(days));
		sql.append("		and	Dokument.datum <= " + String.valueOf(days));
		sql.append("		and (Dokument.putnikId is null or Dokument.putnikId =  ?) ");
		// Within each payment method and type group, the newest entries come first.
		sql.append("order by	Dokument.nacinPlacanjaId, Dokument.vrstaTransakcijeSifra, Dokument.datumVrijemeUnosa desc ");

		try {
			c = dbHandler.getQuery(db, sql.toString(), new String[] { String.valueOf(putnikId) });
			boolean hadRecods = false;
			for (hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {

				Promet data = new Promet();
				data.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
				data.vrstaTransakcije = VrstaTransakcijeEnum.fromCode(c.getString(c.getColumnIndex("vrstaTransakcijeSifra")));
				data.osnovica = c.getDouble(c.getColumnIndex("osnovica"));
				data.ukupno = c.getDouble(c.getColumnIndex("ukupno"));
				data.brojDokumenta = c.getString(c.getColumnIndex("URBrojDokumenta"));
				data.lokacijaNaziv = c.getString(c.getColumnIndex("naziv"));
				// The entry time is stored as text and parsed with the application's date-time
				// formatter.
				data.datum = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeUnosa")), BrabetixApplication.getDateFormats().getSdfDTF());

				items.add(data);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return items;

	}

	/**
	 * Read sums of documents for the date interval
	 * 
	 * @param datumOd
	 *            first day of the interval
	 * @param datumDo
	 *            last day of the interval
	 * @param nacinPlacanjaId
	 *            payment method filter, ignored if empty
	 * @param vrstaTransakcijeSifra
	 *            transaction type filter, ignored if empty
	 * @return rows of [osnovica, ukupno], null if there are none
	 */
	public double[][] getDokumentReportOsnovicaUkupno(Date datumOd, Date datumDo, String nacinPlacanjaId, String vrstaTransakcijeSifra) {

		String putnikId = BrabetixApplication.getPutnikId(dbHandler);

		int daysOd = DateTimeUtil.getDate(datumOd);
		int daysDo = DateTimeUtil.getDate(datumDo);

		SQLiteDatabase db = this.dbHandler.getDatabase();
		Cursor c = null;
		// result stays null unless the cursor has rows, so callers must check for null.
		double[][] result = null;

		StringBuilder sql = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();

		// This aggregate has no group by, so SQLite returns one row and the array normally has a
		// single row.
		sql.append("select		sum(osnovicaIznos) as osnovica, sum(UkupnoIznos) as ukupno ");
		sql.append("from		Dokument ");
		sql.append("where		Dokument.status in (1,2) ");
		sql.append("		and	Dokument.datum >= " + String.valueOf(daysOd));
		sql.append("		and	Dokument.datum <= " + String.valueOf(daysDo));
		// Optional filters are added only when non-empty, and each value goes into args in the
		// same order as its ? in the text.
		if (!StringUtil.isNullOrEmpty(nacinPlacanjaId)) {
			sql.append("	and	Dokument.nacinPlacanjaId = ? ");
			args.add(nacinPlacanjaId);
		}
		if (!StringUtil.isNullOrEmpty(vrstaTransakcijeSifra)) {
			sql.append("	and	Dokument.vrstaTransakcijeSifra = ? ");
			args.add(vrstaTransakcijeSifra);
		}
		// The putnikId placeholder comes last, so its argument must be added last to stay aligned.
		sql.append("	and (Dokument.putnikId is null or Dokument.putnikId =  ?) ");
		args.add(String.valueOf(putnikId));

		try {
			c = dbHandler.getQuery(db, sql.toString(), args.toArray(new String[args.size()]));
			if (c.getCount() > 0) {
				int[] dimensions = new int[] { c.getCount(), 2 };
				result = new double[dimensions[0]][dimensions[1]];
			}
			for (int i = 0; i < c.getCount(); i++) {
				// Rows are read by position, so result[i] matches cursor row i.
				c.moveToPosition(i);
				// Columns are read by index: 0 is osnovica and 1 is ukupno, in select order.
				result[i][0] = c.getDouble(0);
				result[i][1] = c.getDouble(1);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;

	}

	/**
	 * One product line of the quantity report: code, name, summed quantity, and the summed base
	 * amount stored in cijena.
	 */
	public class Kolicina {
		public String sifra;
		public String naziv;
		public int kolicina;
		public double cijena;
	}

	/**
	 * Read item of report grouped by product for the one date
	 * 
	 * @param datum
	 *            day of the report
	 * @return quantities grouped by product
	 */

	public ArrayList<Kolicina> getDokumentReportQuantity(Date datum) {

		String putnikId = BrabetixApplication.getPutnikId(dbHandler);

		int days = DateTimeUtil.getDate(datum);

		SQLiteDatabase db = this.dbHandler.getDatabase();
		Cursor c = null;
		ArrayList<Kolicina> items = new ArrayList<Kolicina>();

		StringBuilder sql = new StringBuilder();

		// max(naziv) picks a single name per product code when items with the same code carry
		// different names.
		sql.append("select 		DokumentStavka.sifra as sifra, max (DokumentStavka.naziv) as naziv , sum (DokumentStavka.kolicina) as kolicina, sum (DokumentStavka.osnovicaIznos) as osnovica ");
		sql.append("from		Dokument ");
		sql.append("inner join	DokumentStavka ");
		sql.append("on			Dokument.id = DokumentStavka.dokumentId ");
		sql.append("where		Dokument.status in (1,2) ");
		sql.append("		and	Dokument.datum >= " + String.valueOf(days));
		sql.append("		and	Dokument.datum <= " + String.valueOf(days));
		sql.append("		and (Dokument.putnikId is null or Dokument.putnikId =  ?) ");
		// Only the listed transaction codes are counted; getInParameter turns the quoted literals
		// into a list such as "('VPRAC','VPRACSTO',...)".
		sql.append("		and	Dokument.vrstaTransakcijeSifra in " + getInParameter("'VPRAC'", "'VPRACSTO'", "'MPRAC'", "'MPRACSTO'", "'MPRACR1'", "'MPRACR1STO'") + " ");
		sql.append("group by	DokumentStavka.sifra ");
		sql.append("order by	DokumentStavka.naziv ");

		try {
			c = dbHandler.getQuery(db, sql.toString(), new String[] { String.valueOf(putnikId) });
			boolean hadRecods = false;
			for (hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {

				Kolicina data = new Kolicina();
				data.sifra = c.getString(c.getColumnIndex("sifra"));
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.cijena = c.getDouble(c.getColumnIndex("osnovica"));
				items.add(data);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return items;

	}

	/**
	 * Joins the values verbatim with commas inside parentheses. For example, "'A'" and "'B'" give
	 * "('A','B')", and no values give "()". Callers must quote each value themselves.
	 */
	private String getInParameter(String... param) {

		if (param != null && param.length > 0) {

			return "(" + TextUtils.join(",", param) + ")";
		} else {

			return "()";
		}

	}

}
