package com.brabetix.android.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class SpDbHelper extends SQLiteOpenHelper {

	/**
	 * Builds one location's activity list for a single day from seven tables. Each table's rows
	 * are appended as a block in that block's own order, so the whole list is not sorted by time.
	 * An empty day yields an empty list.
	 */
	public ArrayList<DogadjajListView>  getDogadjajByDateLokacija(Date date, String lokacijaId, String putnikId)
	{
		String datum = DateTimeUtil.toISODate(date);

		Cursor c = null;
		SQLiteDatabase db = getDatabase();
		ArrayList<DogadjajListView> items = new ArrayList<>();

		// The window runs from the date through Date(date, '+1 day'), the next day as a bare date.
		// With text timestamps, BETWEEN includes a value equal to that bare date but not later
		// times on the next day.
		String sql = "select Dogadjaj.id as id, " +
                "datumVrijeme, " +
                "tip, " +
                "Lokacija.naziv as lokacijaNaziv, " +
                "Dogadjaj.lokacijaId as lokacijaId, " +
                "Dogadjaj.extra as extra, " +
                "Dogadjaj.opis as opis " +
                "from Dogadjaj " +
                "left outer join Lokacija on Dogadjaj.lokacijaId = Lokacija.id " +
                "where Dogadjaj.status in (1,2) and " +
                "datumVrijeme between ? and Date( ? , '+1 day') and Dogadjaj.lokacijaId = ? ";

        if (putnikId != null) {
            // Rows with a NULL putnikId fall back to the current user's id, so they match only
            // when the filter equals the current user. The first placeholder is that fallback and
            // the second is the filter, which is why the parameter arrays put getPutnikId(this)
            // before putnikId.
            sql += "and (coalesce (putnikId, ?) = ?) ";
        }

        sql += "order by datumVrijeme desc";

        String[] qParams = null;

        try
        {
            if (putnikId != null) {
                qParams = new String[] { datum, datum, lokacijaId, BrabetixApplication.getPutnikId(this), putnikId };
            }
            else {
                qParams = new String[] { datum, datum, lokacijaId };
            }

            c = getQuery(db, sql, qParams);

            // moveToFirst returns false on an empty cursor, so the loop body never runs for an
            // empty result.
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
                DogadjajListView data = new DogadjajListView();
                data.vrijeme = c.getString(c.getColumnIndex("datumVrijeme"));
                // valueOf throws if tip is null or names no constant. The finally block still
                // closes the cursor, but rows gathered so far are lost.
                data.tip = DogadjajTypeEnum.valueOf(c.getString(c.getColumnIndex("tip")));

				// Each branch fills only the fields its type needs. Types not listed keep just
				// vrijeme and tip, and foto rows here get no id.
				if (data.tip == DogadjajTypeEnum.foto)
				{
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.poruka && !StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("lokacijaId"))))
				{
					data.id = c.getString(c.getColumnIndex("id"));
					data.tip = DogadjajTypeEnum.porukaKlijent;
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
                    data.tekst = c.getString(c.getColumnIndex("opis"));
					data.sifra = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.radnoVrijemePocetak || data.tip == DogadjajTypeEnum.radnoVrijemeKraj)
				{
					data.id = c.getString(c.getColumnIndex("id"));
					data.tekst = c.getString(c.getColumnIndex("extra"));
				} else if (data.tip == DogadjajTypeEnum.posjeta || data.tip == DogadjajTypeEnum.noviKupac || data.tip == DogadjajTypeEnum.updateKupac)
				{
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
                    // For visits and customer events, id holds the location id, not the event id.
                    data.id = c.getString(c.getColumnIndex("lokacijaId"));
				}

                items.add(data);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        // Replies are dated by arrival time when it is set, otherwise by datumVrijeme. Column 1
        // keeps the raw datumVrijeme for sifra. This block is not filtered by putnikId and is
        // ordered by brojac, not by time.
        sql  = "select coalesce(datumVrijemeDolaska, datumVrijeme) as datumVrijeme, datumVrijeme as datumVrijeme2, type, Lokacija.naziv, Poruka.lokacijaId, Poruka.id, Poruka.tekst from Poruka " +
                "left outer join Lokacija on Poruka.lokacijaId = Lokacija.id " +
                "where Poruka.type = 0 and " +
                "coalesce(datumVrijemeDolaska, datumVrijeme) between ? and Date( ? , '+1 day') and Poruka.lokacijaId = ? order by brojac desc";
        try
        {
            c = getQuery(db, sql, new String[] { datum, datum, lokacijaId });

            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
                DogadjajListView data = new DogadjajListView();

                data.vrijeme = c.getString(0);
				data.tip = DogadjajTypeEnum.porukaOdgovor;
				data.sifra = c.getString(1);
				data.id = c.getString(4);
				data.tekst = c.getString(c.getColumnIndex("tekst"));
				items.add(data);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        // The inner join drops documents whose location row is missing. The transaction type code
        // goes into both naziv and sifra, and tekst gets the location name.
        sql = "select datumVrijemeUnosa, Dokument.id, vrstaTransakcijeSifra, Lokacija.naziv, Dokument.storno from Dokument " +
                "inner join Lokacija on Dokument.lokacijaId = Lokacija.id " +
                "where Dokument.status in (1,2) and " +
                "datumVrijemeUnosa between ? and Date( ? , '+1 day') and Dokument.lokacijaId = ? ";

        if (putnikId != null) {
            sql +=  "and (coalesce (putnikId, ?) = ?) ";
        }

        sql += "order by datumVrijemeUnosa desc";

        try
        {
            if (putnikId != null) {
                qParams = new String[] { datum, datum, lokacijaId, BrabetixApplication.getPutnikId(this), putnikId };
            }
            else {
                qParams = new String[] { datum, datum, lokacijaId };
            }

            c = getQuery(db, sql, qParams);

            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
                DogadjajListView data = new DogadjajListView();

                data.vrijeme = c.getString(0);
                data.id = c.getString(1);
                data.naziv = c.getString(2);
                data.sifra = c.getString(2);
                data.tekst = c.getString(3);
                // Only a stored value of exactly 1 marks the document as reversed.
                if (c.getInt(4) == 1)
                {
                    data.storno = true;
                }
                else
                {
                    data.storno = false;
                }
                data.tip = DogadjajTypeEnum.dokument;
                items.add(data);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }


        sql = "select datumVrijeme, Anketa.id, Anketa.naziv, Lokacija.naziv from Anketa " +
                "inner join Lokacija on Anketa.lokacijaId = Lokacija.id " +
                "where Anketa.status in (1,2) and " +
                "datumVrijeme between ? and Date( ?, '+1 day') and Anketa.lokacijaId = ? ";

        if (putnikId != null) {
            sql += "and (coalesce (putnikId, ?) = ?) ";
        }

        sql += "order by datumVrijeme desc";

        try
        {
            if (putnikId != null) {
                qParams = new String[] { datum, datum, lokacijaId, BrabetixApplication.getPutnikId(this), putnikId };
            }
            else {
                qParams = new String[] { datum, datum, lokacijaId };
            }

            c = getQuery(db, sql, qParams);

            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
                DogadjajListView data = new DogadjajListView();

                data.vrijeme = c.getString(0);
                data.id = c.getString(1);
                data.naziv = c.getString(2);
                data.tekst = c.getString(3);
                data.tip = DogadjajTypeEnum.anketa;
                items.add(data);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }


        // Only photos of the foto entry type are listed. The type is inlined as a literal, so only
        // lokacijaId and the dates are bound.
        sql = "select datumVrijeme, Foto.id, Lokacija.naziv, Foto.napomena from Foto " +
                "inner join Lokacija on Foto.lokacijaId = Lokacija.id " +
                "where Foto.status in (1,2) and " +
                "datumVrijeme between ? and Date( ?, '+1 day') and Foto.entryType = '"+ Foto.EntryType.foto.toString() +"' and Foto.lokacijaId = ? ";

        if (putnikId != null) {
            sql += "and (coalesce (putnikId, ?) = ?) ";
        }

        sql += "order by datumVrijeme desc";

        try
        {
            if (putnikId != null) {
                qParams = new String[] { datum, datum, lokacijaId, BrabetixApplication.getPutnikId(this), putnikId };
            }
            else {
                qParams = new String[] { datum, datum, lokacijaId };
            }

            c = getQuery(db, sql, qParams);

            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
                DogadjajListView data = new DogadjajListView();

                data.vrijeme = c.getString(0);
                data.id = c.getString(1);
                data.tekst = c.getString(c.getColumnIndex("napomena"));
                data.tip = DogadjajTypeEnum.foto;
                items.add(data);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

		sql = "select datumVrijeme, PriceScan.id, PriceScan.naziv, Lokacija.naziv, PriceScan.storno from PriceScan " +
				"inner join Lokacija on PriceScan.lokacijaId = Lokacija.id " +
                "where PriceScan.status in (1,2) and " +
                "datumVrijeme between ? and Date( ?, '+1 day') and PriceScan.lokacijaId = ? ";

        if (putnikId != null) {
            sql += "and (coalesce (putnikId, ?) = ?) ";
        }

		sql += "order by datumVrijeme desc";

		try
		{
            if (putnikId != null) {
                qParams = new String[] { datum, datum, lokacijaId, BrabetixApplication.getPutnikId(this), putnikId };
            }
            else {
                qParams = new String[] { datum, datum, lokacijaId };
            }

			c = getQuery(db, sql, qParams);
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
			{
				DogadjajListView data = new DogadjajListView();
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.tekst = c.getString(3);
				if (c.getInt(4) == 1)
				{
					data.storno = true;
				} else
				{
					data.storno = false;
				}
				data.tip = DogadjajTypeEnum.priceScan;
				items.add(data);
			}
		} finally
		{
			if (c != null)
			{
				c.close();
			}
		}
        // Internal orders are filtered by date only, with no location or putnikId condition, so
        // every such order of the day is added to any location's list. naziv and tekst both
        // receive the timestamp.
        sql = "select datumVrijeme, InternaNarudzba.id, InternaNarudzba.storno from InternaNarudzba  " +
                "where InternaNarudzba.status in (1,2) and " +
                "datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try
		{
            qParams = new String[] { datum, datum };

			c = getQuery(db, sql, qParams);
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
			{
				DogadjajListView data = new DogadjajListView();
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(0);
				data.tekst = c.getString(0);

				if (c.getInt(2) == 1)
				{
					data.storno = true;
				} else
				{
					data.storno = false;
				}
				data.tip = DogadjajTypeEnum.internaNarudzba;
				items.add(data);
			}
		} finally
		{
			if (c != null)
			{
				c.close();
			}
		}

        // Blocks come in fixed order: Dogadjaj, message replies, Dokument, Anketa, Foto,
        // PriceScan, InternaNarudzba. A caller needing one timeline must sort by vrijeme.
        return items;
    }

	/**
	 * Reports whether today's daily report for the location has photos and messages, each true
	 * when its count is above 0. The map is empty when there is no report row, and only the first
	 * row is read.
	 */
	public HashMap<String, Boolean> getLocationVisitDataForToday (String locationId) {


		HashMap<String, Boolean> map = new HashMap<>();

		Calendar calendar = Calendar.getInstance();
		int datum = DateTimeUtil.getDate(calendar.getTime());
		// Today's date comes from DateTimeUtil.getDate as an int and is inlined as a number. Only
		// the location id is bound.
		String sql = "select fotografija, poruka from DnevnoIzvjesce where lokacijaId = ? and datum = " + String.valueOf(datum);
		Cursor c = null;
		SQLiteDatabase db = getDatabase();

		try
		{
			// String.valueOf on a null String returns "null", so a null locationId is bound as
			// that text instead of failing. The same applies to the other lookups that wrap ids
			// this way.
			c = getQuery(db, sql, new String[] { String.valueOf(locationId) });
			if (c.moveToFirst()) {
                if (c.getInt(c.getColumnIndex("fotografija")) > 0) {
                    map.put("fotografija", true);
                }
                else {
                    map.put("fotografija", false);
                }

                if (c.getInt(c.getColumnIndex("poruka")) > 0) {
                    map.put("poruka", true);
                }
                else {
                    map.put("poruka", false);
                }
            }
		} finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return map;

	}


    /**
     * Returns an empty DnevnoIzvjesce, never null, when no row has this id.
     */
    public DnevnoIzvjesce getDnevnoIzvjesceById(String id)
    {
        Cursor c = null;

		DnevnoIzvjesce item = new DnevnoIzvjesce();

        String sql = "select * from DnevnoIzvjesce where id = ?";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { id });

            if (c.moveToFirst())
            {
                item = mapDnevnoIzvjesceToCursor(c, null);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return item;

    }

    /**
     * Returns an empty DnevnoIzvjesce, never null, when no report exists for that date and
     * location.
     */
    public DnevnoIzvjesce getDnevnoIzvjesceByDatumLokacijaId(int datum, String lokacijaId)
    {
        Cursor c = null;

        DnevnoIzvjesce item = new DnevnoIzvjesce();

        String sql = "select * from DnevnoIzvjesce where datum = "+ String.valueOf(datum) + " and lokacijaId = ?";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { String.valueOf(lokacijaId) });

            if (c.moveToFirst())
            {
                item = mapDnevnoIzvjesceToCursor(c, null);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return item;

    }

    /**
     * Reads PovijestLokacija into a DnevnoIzvjesce. The mapper also fills putnikId and putnikNaziv
     * when the table has those columns. No match returns an empty object.
     */
    public DnevnoIzvjesce getPovijestLokacijaByDatumLokacijaIdPutnikId(int datum, String lokacijaId, String putnikId)
    {
        Cursor c = null;

        DnevnoIzvjesce item = new DnevnoIzvjesce();

        String sql = "select * from PovijestLokacija where datum = "+ String.valueOf(datum) + " and lokacijaId = ? and putnikId = ? " ;

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { String.valueOf(lokacijaId), String.valueOf(putnikId) });

            if (c.moveToFirst())
            {
                item = mapDnevnoIzvjesceToCursor(c, null);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return item;

    }

    /**
     * The date range is half-open, so datumEnd is excluded. GROUP BY lokacijaId yields at most one
     * row. If nothing matches, an empty DnevnoIzvjesce is returned, never null.
     */
    public DnevnoIzvjesce getDnevnoIzvjesceSumByDatumLokacijaId(int datumStart, int datumEnd, String lokacijaId)
    {
        Cursor c = null;

        DnevnoIzvjesce item = new DnevnoIzvjesce();

        // The aliases keep the result column names equal to the names mapDnevnoIzvjesceToCursor
        // looks up. Without them SQLite would name the columns after the expressions, and the
        // mapper would skip every sum.
        String sql = "select sum(anketa) as anketa, sum(fotografija) as fotografija, sum(dokumenata) as dokumenata, sum(poruka) as poruka, sum(biljeska) as biljeska, sum(radnoVrijeme) as radnoVrijeme, sum(posjeta) as posjeta , sum(iznos) as iznos, sum(priceScan) as priceScan, lokacijaId from DnevnoIzvjesce where datum >= "+ String.valueOf(datumStart) + " and datum < " + String.valueOf(datumEnd) + " and lokacijaId = ? group by lokacijaId" ;

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { String.valueOf(lokacijaId) });

            if (c.moveToFirst())
            {
                item = mapDnevnoIzvjesceToCursor(c, null);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return item;
    }


	/**
	 * Unlike the sum query, both ends of the range are included. The inner join keeps only reports
	 * whose location exists and has aktivan = 1.
	 */
	public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceByDatumRange(int datumStart, int datumEnd) {
        Cursor c = null;

		DnevnoIzvjesce item = new DnevnoIzvjesce();

		String sql = "select DnevnoIzvjesce.datum as datum , DnevnoIzvjesce.prvoVrijeme as prvoVrijeme, DnevnoIzvjesce.anketa as anketa, DnevnoIzvjesce.fotografija as fotografija, DnevnoIzvjesce.dokumenata as dokumenata, DnevnoIzvjesce.poruka as poruka, DnevnoIzvjesce.biljeska as biljeska, DnevnoIzvjesce.radnoVrijeme as radnoVrijeme, DnevnoIzvjesce.posjeta as posjeta , DnevnoIzvjesce.iznos as iznos, DnevnoIzvjesce.priceScan as priceScan, DnevnoIzvjesce.lokacijaId as lokacijaId, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Lokacija.napomena as lokacijaNapomena from DnevnoIzvjesce inner join Lokacija on DnevnoIzvjesce.lokacijaId = lokacija.id and lokacija.aktivan = 1  where datum >= " + String.valueOf(datumStart) + " and datum <= " + String.valueOf(datumEnd);

        ArrayList<DnevnoIzvjesce> items = new ArrayList<>();

		SQLiteDatabase db = getDatabase();

        try
        {
			c = getQuery(db, sql, null);

			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext())
            {
				item = mapDnevnoIzvjesceToCursor(c, null);

				// Null location fields are left at the object's defaults instead of being set to
				// null.
				if (!c.isNull(c.getColumnIndex("lokacijaNaziv")))
				{
					item.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				}
				if (!c.isNull(c.getColumnIndex("lokacijaAdresa")))
				{
					item.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				}
				if (!c.isNull(c.getColumnIndex("lokacijaNapomena")))
				{
					item.lokacijaNapomena = c.getString(c.getColumnIndex("lokacijaNapomena"));
				}
				items.add(item);
			}
        }
        finally
        {
            if (c != null)
            {
				c.close();
            }
        }

        return items;
    }


    /**
     * Returns 0 only when the cursor has no row. An aggregate without GROUP BY still returns one
     * row when nothing matches, so the value is then read from a NULL.
     */
    public int getPovijestLokacijaMinDatum(String lokacijaId) {
        int result = 0;
        Cursor c = null;

        String sql = "select min(datum) from PovijestLokacija where lokacijaId = ?;";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { lokacijaId });

            if (c.moveToFirst())
            {
                result = c.getInt(0);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;

    }
    public int getPovijestLokacijaMaxDatum(String lokacijaId) {
        int result = 0;
        Cursor c = null;

        String sql = "select max(datum) from PovijestLokacija where lokacijaId = ?;";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, new String[] { lokacijaId });

            if (c.moveToFirst())
            {
                result = c.getInt(0);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;

    }

    /**
     * Covers all daily reports regardless of location.
     */
    public int getDnevnoIzvjesveMinDatum() {
        int result = 0;
        Cursor c = null;

        String sql = "select min(datum) from DnevnoIzvjesce;";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, null);

            if (c.moveToFirst())
            {
                result = c.getInt(0);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;

    }
    public int getDnevnoIzvjesveMaxDatum() {
        int result = 0;
        Cursor c = null;

        String sql = "select max(datum) from DnevnoIzvjesce;";

        SQLiteDatabase db = getDatabase();

        try
        {
            c = getQuery(db, sql, null);

            if (c.moveToFirst())
            {
                result = c.getInt(0);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;

    }

    // Fills only the fields whose columns are present in the cursor.
    private DnevnoIzvjesce mapDnevnoIzvjesceToCursor(Cursor c, SimpleDateFormat sdf)
    {
        // sdf is passed straight to DateTimeUtil.fromISODateTime for prvoVrijeme. Every caller
        // here passes null.
        DnevnoIzvjesce result = new DnevnoIzvjesce();

		if (c.getColumnIndex("id") >= 0)
        {
			result.id = c.getString(c.getColumnIndex("id"));
        }

		if (c.getColumnIndex("datum") >= 0)
        {
			result.datum = c.getInt(c.getColumnIndex("datum"));
        }

		if (c.getColumnIndex("prvoVrijeme") >= 0)
        {
			result.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("prvoVrijeme")), sdf);
        }

        if (c.getColumnIndex("lokacijaId") >= 0)
        {
            result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        }

		if (c.getColumnIndex("anketa") >= 0)
        {
			result.anketa = c.getInt(c.getColumnIndex("anketa"));
        }

		if (c.getColumnIndex("fotografija") >= 0)
        {
			result.fotografija = c.getInt(c.getColumnIndex("fotografija"));
        }

		if (c.getColumnIndex("dokumenata") >= 0)
        {
			result.dokumenata = c.getInt(c.getColumnIndex("dokumenata"));
        }

		if (c.getColumnIndex("poruka") >= 0)
		{
			result.poruka = c.getInt(c.getColumnIndex("poruka"));
		}

		if (c.getColumnIndex("biljeska") >= 0)
        {
			result.biljeska = c.getInt(c.getColumnIndex("biljeska"));
        }

		if (c.getColumnIndex("radnoVrijeme") >= 0)
        {
			result.radnoVrijeme = c.getInt(c.getColumnIndex("radnoVrijeme"));
        }

		if (c.getColumnIndex("posjeta") >= 0)
        {
			result.posjeta = c.getInt(c.getColumnIndex("posjeta"));
        }

		if (c.getColumnIndex("iznos") >= 0)
        {
			result.iznos = c.getDouble(c.getColumnIndex("iznos"));
        }

		if (c.getColumnIndex("priceScan") >= 0)
        {
			result.priceScan = c.getInt(c.getColumnIndex("priceScan"));
        }

        if (c.getColumnIndex("putnikId") >= 0)
        {
            result.putnikId = c.getString(c.getColumnIndex("putnikId"));
        }

        if (c.getColumnIndex("putnikNaziv") >= 0)
        {
            result.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
        }


        return result;
    }
}
