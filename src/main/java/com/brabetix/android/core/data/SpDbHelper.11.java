package com.brabetix.android.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.comm.entity.CVrstaTransakcije;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class SpDbHelper extends SQLiteOpenHelper {

    //DnevnoIzvjesce
    public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceDatumArrayList() {
        Cursor c = null;

        // Three disjoint branches make each date appear once: dates in both tables, dates with
        // report rows only, and dates with only a work-log row. UNION ALL is enough because the
        // NOT EXISTS filters keep the branches from overlapping.
        String sql = "select * from ( ";
        sql += "select " +
                "DnevnoIzvjesce.datum, " +
                "sum (anketa), " +
                "sum (fotografija), " +
                "sum (dokumenata), " +
                "sum (iznos), " +
                "min (prvoVrijeme), " +
                "sum (posjeta), " +
                "sum (poruka), " +
                "sum (priceScan), " +
                "count (lokacijaId) " +
                "from DnevnoIzvjesce " +
                "inner join DnevnikRada on DnevnoIzvjesce.datum = DnevnikRada.datum " +
                "group by DnevnoIzvjesce.datum ";

        sql += "union all ";

        sql += "select " +
                "DnevnoIzvjesce.datum, " +
                "sum (anketa), " +
                "sum (fotografija), " +
                "sum (dokumenata), " +
                "sum (iznos), " +
                "min (prvoVrijeme), " +
                "sum (posjeta), " +
                "sum (poruka), " +
                "sum (priceScan), " +
                "count (lokacijaId) " +
                "from DnevnoIzvjesce " +
                "where not exists (select * from DnevnikRada where DnevnoIzvjesce.datum = DnevnikRada.datum) " +
                "group by DnevnoIzvjesce.datum ";

        sql += "union all ";

        // Work-log-only dates carry NULL for every aggregate. The nine NULLs keep the column count
        // equal to the other branches, which UNION requires.
        sql += "select " +
                "DnevnikRada.datum, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null " +
                "from DnevnikRada " +
                "where not exists (select * from DnevnoIzvjesce where DnevnikRada.datum = DnevnoIzvjesce.datum) " +
                "group by DnevnikRada.datum ";

        sql += ") order by 1 desc";

        ArrayList<DnevnoIzvjesce> items = new ArrayList<DnevnoIzvjesce>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, null);
            // An empty result skips the loop and returns an empty list.
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            // SimpleDateFormat keeps state between calls, so each call builds its own. Locale.US
            // keeps the digits and the numeric zone offset (Z, such as +0100) independent of the
            // device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                // Positional indexes must follow the select order above, from 0 for datum to 9 for
                // the location count.
                data.datum = c.getInt(0);
                data.anketa = c.getInt(1);
                data.fotografija = c.getInt(2);
                data.dokumenata = c.getInt(3);
                data.iznos = c.getDouble(4);
                // prvi sto se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(5), sdf);
                data.posjeta = c.getInt(6);
                data.poruka = c.getInt(7);
                data.priceScan = c.getInt(8);
                data.brojLokacija = c.getInt(9);

                items.add(data);

                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceDatumArrayList(int offset) {

        Cursor c = null;


        // UNION without ALL is needed here. A date present in both tables comes out of both
        // branches with identical values, and UNION drops the duplicate. The first branch covers
        // every report date and the second covers every work-log date. Grouping also by
        // vrijemePocetka and vrijemeKraja means one date can give several rows if its work-log
        // rows differ in those times. LIMIT offset, 100 returns a page of at most 100 rows; an
        // offset of 200 gives rows 201 to 300.
        String sql = "SELECT " +
                "DnevnoIzvjesce.datum AS datum, " +
                "SUM (anketa) AS anketa, " +
                "SUM (fotografija) AS fotografija, " +
                "SUM (dokumenata) AS dokumenata, " +
                "SUM (iznos) AS iznos, " +
                "MIN (prvoVrijeme) AS prvoVrijeme, " +
                "SUM (posjeta) AS posjeta, " +
                "SUM (poruka) AS poruka, " +
                "SUM (priceScan) AS priceScan, " +
                "COUNT (lokacijaId) AS brojLokacija, " +
                "DnevnikRada.vrijemePocetka as vrijemePocetka, " +
                "DnevnikRada.vrijemeKraja as vrijemeKraja " +
                "FROM DnevnoIzvjesce " +
                "LEFT JOIN DnevnikRada ON DnevnoIzvjesce.datum = DnevnikRada.datum " +
                "GROUP BY DnevnoIzvjesce.datum, DnevnikRada.vrijemePocetka, DnevnikRada.vrijemeKraja " +
                "UNION " +
                "SELECT " +
                "DnevnikRada.datum AS datum, " +
                "SUM (anketa) AS anketa, " +
                "SUM (fotografija) AS fotografija, " +
                "SUM (dokumenata) AS dokumenata, " +
                "SUM (iznos) AS iznos, " +
                "MIN (prvoVrijeme) AS prvoVrijeme, " +
                "SUM (posjeta) AS posjeta, " +
                "SUM (poruka) AS poruka, " +
                "SUM (priceScan) AS priceScan, " +
                "COUNT (lokacijaId) AS brojLokacija, " +
                "DnevnikRada.vrijemePocetka as vrijemePocetka, " +
                "DnevnikRada.vrijemeKraja as vrijemeKraja " +
                "FROM DnevnikRada " +
                "LEFT JOIN DnevnoIzvjesce ON DnevnoIzvjesce.datum = DnevnikRada.datum " +
                "GROUP BY DnevnoIzvjesce.datum, DnevnikRada.vrijemePocetka, DnevnikRada.vrijemeKraja " +
                "ORDER BY 1 DESC" +
                " LIMIT " + String.valueOf(offset) + ", 100";


        ArrayList<DnevnoIzvjesce> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, null);
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                // Columns are read by alias, so reordering the select list does not break the
                // mapping, but renaming an alias does.
                data.datum = c.getInt(c.getColumnIndex("datum"));
                data.anketa = c.getInt(c.getColumnIndex("anketa"));
                data.fotografija = c.getInt(c.getColumnIndex("fotografija"));
                data.dokumenata = c.getInt(c.getColumnIndex("dokumenata"));
                data.iznos = c.getDouble(c.getColumnIndex("iznos"));

                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("prvoVrijeme")), sdf);
                data.posjeta = c.getInt(c.getColumnIndex("posjeta"));
                data.poruka = c.getInt(c.getColumnIndex("poruka"));
                data.priceScan = c.getInt(c.getColumnIndex("priceScan"));
                data.brojLokacija = c.getInt(c.getColumnIndex("brojLokacija"));

                // A report date with no work-log row gives NULL times here, and the fields then
                // keep their default.
                if (!c.isNull(c.getColumnIndex("vrijemePocetka"))) {
                    data.workStart = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("vrijemePocetka")), sdf);
                }
                if (!c.isNull(c.getColumnIndex("vrijemeKraja"))) {
                    data.workEnd = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("vrijemeKraja")), sdf);
                }

                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return items;
    }


    /**
     * Same three disjoint branches as the list query, each limited to one date, so the cursor
     * holds at most one row. Returns null when the date is in neither table.
     */
    public DnevnoIzvjesce getDnevnoIzvjesceDatum(int datum) {
        Cursor c = null;

        String sql = "select * from ( ";
        sql += "select " +
                "DnevnoIzvjesce.datum, " +
                "sum (anketa), " +
                "sum (fotografija), " +
                "sum (dokumenata), " +
                "sum (iznos), " +
                "min (prvoVrijeme), " +
                "sum (posjeta), " +
                "sum (poruka), " +
                "sum (priceScan), " +
                "count (lokacijaId) " +
                "from DnevnoIzvjesce " +
                "inner join DnevnikRada on DnevnoIzvjesce.datum = DnevnikRada.datum " +
                " where DnevnoIzvjesce.datum = " + String.valueOf(datum) +
                " group by DnevnoIzvjesce.datum ";

        sql += "union all ";

        sql += "select " +
                "DnevnoIzvjesce.datum, " +
                "sum (anketa), " +
                "sum (fotografija), " +
                "sum (dokumenata), " +
                "sum (iznos), " +
                "min (prvoVrijeme), " +
                "sum (posjeta), " +
                "sum (poruka), " +
                "sum (priceScan), " +
                "count (lokacijaId) " +
                "from DnevnoIzvjesce " +
                "where not exists (select * from DnevnikRada where DnevnoIzvjesce.datum = DnevnikRada.datum) " +
                " and DnevnoIzvjesce.datum = " + String.valueOf(datum) +
                " group by DnevnoIzvjesce.datum ";

        sql += "union all ";

        sql += "select " +
                "DnevnikRada.datum, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null, " +
                "null " +
                "from DnevnikRada " +
                "where not exists (select * from DnevnoIzvjesce where DnevnikRada.datum = DnevnoIzvjesce.datum) " +
                " and DnevnikRada.datum = " + String.valueOf(datum) +
                " group by DnevnikRada.datum ";

        sql += ") order by 1 desc ";

        SQLiteDatabase db = this.getDatabase();
        DnevnoIzvjesce item = null;
        try {
            c = this.getQuery(db, sql, null);
            DnevnoIzvjesce data;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            if (c.moveToFirst()) {
                data = new DnevnoIzvjesce();
                data.datum = c.getInt(0);
                data.anketa = c.getInt(1);
                data.fotografija = c.getInt(2);
                data.dokumenata = c.getInt(3);
                data.iznos = c.getDouble(4);
                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(5), sdf);
                data.posjeta = c.getInt(6);
                data.poruka = c.getInt(7);
                data.priceScan = c.getInt(8);
                data.brojLokacija = c.getInt(9);
                item = data;
                // prvi records je max datum
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceLokacijaArrayList(int datum) {
        return this.getDnevnoIzvjesceLokacijaArrayList(datum, null);
    }

    /**
     * INNER JOIN on Lokacija drops report rows for unknown locations. LEFT OUTER JOIN on Obilazak
     * keeps locations without a visit that day and leaves obilazakStart and obilazakEnd NULL. Name
     * and address go through max() because they are outside the GROUP BY. lokacijaId is bound as a
     * parameter; a null lokacijaId returns every location for the date.
     */
    public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceLokacijaArrayList(int datum, String lokacijaId) {
        Cursor c = null;

        String sql = "SELECT " +
                "DnevnoIzvjesce.lokacijaId, " +
                "max(Lokacija.naziv), " +
                "SUM (anketa), " +
                "SUM (fotografija), " +
                "SUM (dokumenata), " +
                "SUM (iznos), " +
                "MIN (prvoVrijeme), " +
                "SUM (posjeta), " +
                "SUM (poruka), " +
                "SUM (priceScan), " +
                "MIN (Obilazak.datumVrijemePoc) AS obilazakStart, " +
                "MAX (Obilazak.datumVrijemeKraj) AS obilazakEnd, " +
                "max(Lokacija.adresa1) as adresa " +
                "FROM DnevnoIzvjesce " +
                "INNER JOIN Lokacija ON DnevnoIzvjesce.lokacijaId = Lokacija.id " +
                "LEFT OUTER JOIN Obilazak ON DnevnoIzvjesce.lokacijaId = Obilazak.lokacijaId AND DnevnoIzvjesce.datum = Obilazak.datum";

        sql += " where DnevnoIzvjesce.datum = " + datum;
        String[] queryArgs = null;
        if (lokacijaId != null) {
            sql += " and DnevnoIzvjesce.lokacijaId = ?";
            queryArgs = new String[]{lokacijaId};
        }
        // The latest first activity comes first, and locations with the same first time fall back
        // to Lokacija.sort.
        sql += " group by DnevnoIzvjesce.lokacijaId order by min (prvoVrijeme) desc, max (Lokacija.sort)";

        ArrayList<DnevnoIzvjesce> items = new ArrayList<DnevnoIzvjesce>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, queryArgs);
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                // datum is not in the select list, so it is copied from the argument.
                data.datum = datum;
                data.lokacijaId = c.getString(0);
                data.lokacijaNaziv = c.getString(1);
                data.anketa = c.getInt(2);
                data.fotografija = c.getInt(3);
                data.dokumenata = c.getInt(4);
                data.iznos = c.getDouble(5);
                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(6), sdf);
                data.posjeta = c.getInt(7);
                data.poruka = c.getInt(8);
                data.priceScan = c.getInt(9);

                // obilazakStart and obilazakEnd stay unset when the location had no visit that
                // day.
                if (!c.isNull(c.getColumnIndex("obilazakStart"))) {
                    data.obilazakStart = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("obilazakStart")), sdf);
                }

                if (!c.isNull(c.getColumnIndex("obilazakEnd"))) {
                    data.obilazakEnd = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("obilazakEnd")), sdf);
                }

                data.lokacijaAdresa = c.getString(c.getColumnIndex("adresa"));

                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    // check for report entries whose location is missing from the Lokacija table
    public ArrayList<String> getDnevnoIzvjesceUnknownLocations(int date) {
        Cursor c = null;
        String sql = "SELECT DnevnoIzvjesce.lokacijaId " +
                " FROM DnevnoIzvjesce " +
                " LEFT OUTER JOIN Lokacija ON DnevnoIzvjesce.lokacijaId = Lokacija.id " +
                " WHERE Lokacija.id IS NULL " +
                "  AND DnevnoIzvjesce.datum = " + String.valueOf(date);


        ArrayList<String> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, null);
            boolean hadRecods = c.moveToFirst();
            String item;
            while (hadRecods) {

                item = c.getString(0);

                items.add(item);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    public ArrayList<DnevnoIzvjesce> getDnevnoIzvjesceLokacijaByLokacijaIdArrayList(String lokacijaId) {
        Cursor c = null;

        // No join and no ORDER BY on the rep, so this sums every report row for the location per
        // date, newest date first.
        String sql = "select datum, sum (anketa), sum (fotografija), sum (dokumenata), sum (iznos), min (prvoVrijeme), sum (posjeta), " +
                "sum (poruka), sum (priceScan) from DnevnoIzvjesce where lokacijaId = ? group by datum order by datum desc";

        ArrayList<DnevnoIzvjesce> items = new ArrayList<DnevnoIzvjesce>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, new String[]{lokacijaId});
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                data.datum = c.getInt(0);
                data.anketa = c.getInt(1);
                data.fotografija = c.getInt(2);
                data.dokumenata = c.getInt(3);
                data.iznos = c.getDouble(4);
                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(5));
                data.posjeta = c.getInt(6);
                data.poruka = c.getInt(7);
                data.priceScan = c.getInt(8);

                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    public ArrayList<DnevnoIzvjesce> getPovijestLokacijaDatumArrayList(String lokacijaId, int offset) {
        Cursor c = null;

        // The "+" after limit is a unary plus, so an offset of 200 gives "limit + 200, 10000":
        // skip 200 rows, then return at most 10000. Grouping also by putnikId and putnikNaziv
        // gives one row per date per rep, not one per date.
        String sql = "select datum, sum (anketa), sum (fotografija), sum (dokumenata), sum (iznos), min (prvoVrijeme), sum (posjeta), "
                + "sum (poruka), sum (priceScan), putnikId, putnikNaziv from PovijestLokacija where lokacijaId = ?"
                + " group by datum, putnikId, putnikNaziv order by datum desc limit + " + String.valueOf(offset) + ", 10000; ";


        ArrayList<DnevnoIzvjesce> items = new ArrayList<DnevnoIzvjesce>();
        SQLiteDatabase db = this.getDatabase();
        try {
            // String.valueOf with a null String resolves to the Object overload and binds the text
            // "null", so a null lokacijaId matches only rows whose id is that text.
            c = this.getQuery(db, sql, new String[]{String.valueOf(lokacijaId)});
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                data.datum = c.getInt(0);
                data.anketa = c.getInt(1);
                data.fotografija = c.getInt(2);
                data.dokumenata = c.getInt(3);
                data.iznos = c.getDouble(4);
                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                if (!c.isNull(5)) {
                    data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(5));
                }
                data.posjeta = c.getInt(6);
                data.poruka = c.getInt(7);
                data.priceScan = c.getInt(8);
                data.putnikId = c.getString(9);
                data.putnikNaziv = c.getString(10);

                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return items;
    }

    /**
     * Rows are not grouped, so each PovijestLokacija row is returned as is. Both bounds are
     * inclusive, and a location that is missing or not active yields an empty list. With no ORDER
     * BY, the row order is unspecified.
     */
    public ArrayList<DnevnoIzvjesce> getPovijestLokacijaDatumRangeArrayList(String lokacijaId, int datumFrom, int datumTo) {

        // Join s tablicom Lokacija radi se isključivo zbog provjere aktivnosti lokacije
        Cursor c = null;

        String sql = "select PovijestLokacija.datum as datum, PovijestLokacija.anketa as anketa, " +
                "PovijestLokacija.fotografija as fotografija, PovijestLokacija.dokumenata as dokumenata, " +
                "PovijestLokacija.iznos, PovijestLokacija.prvoVrijeme as prvoVrijeme, " +
                "PovijestLokacija.posjeta as posjeta, PovijestLokacija.poruka as poruka, " +
                "PovijestLokacija.priceScan as priceScan, PovijestLokacija.putnikId as putnikId, " +
                "PovijestLokacija.putnikNaziv as putnikNaziv " +
                "from PovijestLokacija " +
                "inner join Lokacija on Lokacija.id = PovijestLokacija.lokacijaId and Lokacija.aktivan = 1 " +
                "where lokacijaId = ? and datum >= " + String.valueOf(datumFrom) +
                " and datum <= " + String.valueOf(datumTo);


        ArrayList<DnevnoIzvjesce> items = new ArrayList<DnevnoIzvjesce>();
        SQLiteDatabase db = this.getDatabase();
        try {
            c = this.getQuery(db, sql, new String[]{String.valueOf(lokacijaId)});
            boolean hadRecods = c.moveToFirst();
            DnevnoIzvjesce data;

            while (hadRecods) {

                data = new DnevnoIzvjesce();
                data.datum = c.getInt(0);
                data.anketa = c.getInt(1);
                data.fotografija = c.getInt(2);
                data.dokumenata = c.getInt(3);
                data.iznos = c.getDouble(4);
                // prvi st se sprema je pocetak vremena u SP
                // prvo vrijeme je min
                if (!c.isNull(5)) {
                    data.prvoVrijeme = DateTimeUtil.fromISODateTime(c.getString(5));
                }
                data.posjeta = c.getInt(6);
                data.poruka = c.getInt(7);
                data.priceScan = c.getInt(8);
                data.putnikId = c.getString(9);
                data.putnikNaziv = c.getString(10);

                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return items;
    }

    /**
     * Takes the first row for the date, or null if there is none. With no ORDER BY, which row
     * comes first is unspecified if a date has several. Start and end times are parsed only when
     * stored.
     */
    public DnevnikRada getDnevnikRada(int datum) {
        Cursor c = null;
        SQLiteDatabase db = this.getDatabase();

        DnevnikRada item;

        String sql = "select id, datum, status, vrijemePocetka, kilometriPocetak, vrijemeKraja, kilometriKraj from DnevnikRada";

        sql += " where datum = " + String.valueOf(datum);

        item = null;
        try {
            c = this.getQuery(db, sql, null);
            DnevnikRada data;
            //get first
            if (c.moveToFirst()) {

                data = new DnevnikRada();
                data.id = c.getString(0);
                data.datum = c.getInt(1);
                data.status = c.getInt(2);
                if (c.getString(3) != null)// pocetka rada
                {
                    data.vrijemePocetka = DateTimeUtil.fromISODateTime(c.getString(3));

                }
                data.kilometriPocetak = c.getLong(4);
                if (c.getString(5) != null)// kraja rada
                {
                    data.vrijemeKraja = DateTimeUtil.fromISODateTime(c.getString(5));
                }
                data.kilometriKraj = c.getLong(6);

                item = data;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    private String getNezavrseniDokument(String vrstaTransakcije, String lokacijaId) {
        Cursor c = null;
        SQLiteDatabase db = this.getDatabase();
        String dokumentId = null;

        // Both extra parameters are the current rep id, so a document matches when it belongs to
        // that rep or has no putnikId at all. If the rep id is null, the comparison is NULL and
        // nothing matches. With no ORDER BY, which of several matching documents is returned is
        // unspecified.
        String sql = "select id from Dokument where vrstaTransakcijeSifra = ? and lokacijaId = ? and coalesce(putnikId, ?) = ?";
        try {
            c = this.getQuery(db, sql, new String[]{vrstaTransakcije, lokacijaId, BrabetixApplication.getPutnikId(this), BrabetixApplication.getPutnikId(this)});
            boolean hasRecords = c.moveToFirst();
            if (hasRecords) {
                dokumentId = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return dokumentId;
    }

    public ArrayList<AnketaTransakcijaListView> getTransakcijaList(String lokacijaId) {

        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();

        AnketaTransakcijaListView anketa;

        // One list entry per transaction type, in dictionary order. Each entry costs one query,
        // and spremljenoId stays null when no unfinished document exists.
        CVrstaTransakcije[] vrstaTransakcije = (CVrstaTransakcije[]) this.getAppDictionary("vrsteTransakcija");
        for (int i = 0; i < vrstaTransakcije.length; i++) {
            anketa = new AnketaTransakcijaListView();
            anketa.id = vrstaTransakcije[i].id;
            anketa.naziv = vrstaTransakcije[i].naziv;
            anketa.type = AnketaTransakcijaListView.DataType.TRANSAKCIJA;
            anketa.spremljenoId = getNezavrseniDokument(vrstaTransakcije[i].id, lokacijaId);
            items.add(anketa);
        }
        return items;
    }
}
