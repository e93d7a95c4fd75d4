package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;

/**
 * Data access for price scans, their items and templates. Read methods open their own transaction
 * around each query.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    public void savePriceScan(SQLiteDatabase db, PriceScan input) {

        // When db is null the method opens and closes its own database. A database passed in by
        // the caller is never closed here.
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
            values.put("templateId", input.templateId);
            values.put("status", input.status);
            values.put("naziv", input.naziv);
            values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
            values.put("dostupnaPolja", input.dostupnaPolja);
            values.put("storno", input.storno);
            if (input.gps != null)
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            values.put("putnikId", input.putnikId);
            values.put("putnikNaziv", input.putnikNaziv);

            // Items keep the priceScanId they already carry. Unlike savePriceScanBezIzvjestaja,
            // this path does not copy input.id into them.
            if (input.stavke != null && input.stavke.size() > 0)
                savePriceScanStavka(db, input.stavke);

            if (input.status == 1) {
                // getLastStatus reads the stored row before replaceData at the end overwrites it.
                // The daily report is therefore recorded only when a scan moves from a stored
                // status 0 to status 1. If the header were saved first, the lookup would return 1
                // and the report would be skipped.
                int lastStatus = getLastStatus(db, "PriceScan", input.id);

                // A null or empty putnikId counts as the current user's scan.
                boolean same_user = StringUtil.isNullOrEmpty(input.putnikId) || input.putnikId.equals(BrabetixApplication.getPutnikId(this));
                if (lastStatus == 0 && same_user) {

                    DnevnoIzvjesce di = new DnevnoIzvjesce();
                    di.priceScan = 1;
                    di.lokacijaId = input.lokacijaId;
                    di.prvoVrijeme = input.datumVrijeme;
                    di.datum = input.datum;
                    di.putnikId = input.putnikId;
                    di.putnikNaziv = input.putnikNaziv;

                    recordDnevnoIzvjesce(db, di);
                }
            }

            replaceData(db, "PriceScan", values);

        } finally {
            if (soloOperation)
                safeClose(db);
        }
    }

    public void savePriceScanBezIzvjestaja(SQLiteDatabase db, PriceScan input) {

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
            values.put("templateId", input.templateId);
            values.put("status", input.status);
            values.put("naziv", input.naziv);
            values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
            values.put("dostupnaPolja", input.dostupnaPolja);
            values.put("storno", input.storno);
            if (input.gps != null)
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            values.put("putnikId", input.putnikId);
            values.put("putnikNaziv", input.putnikNaziv);

            // Here the header is saved before the items, each item is tied to input.id, and no
            // daily report is recorded.
            replaceData(db, "PriceScan", values);

            if (input.stavke != null && input.stavke.size() > 0) {
                for (PriceScanStavka p : input.stavke) {
                    p.priceScanId = input.id;

                    savePriceScanStavka(db, p);
                }
            }

        } finally {
            if (soloOperation)
                safeClose(db);
        }
    }

    /**
     * A null list throws. With a null db, each item opens and closes its own database.
     */
    public void savePriceScanStavka(SQLiteDatabase db, ArrayList<PriceScanStavka> input) {
        for (PriceScanStavka p : input)
            savePriceScanStavka(db, p);
    }

    public void savePriceScanStavka(SQLiteDatabase db, PriceScanStavka input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("priceScanId", input.priceScanId);
            values.put("proizvodSifra", input.proizvodSifra);
            values.put("proizvodNaziv", input.proizvodNaziv);
            values.put("sort", input.sort);
            values.put("napomena", input.napomena);
            values.put("prisutan", input.prisutan);
            values.put("cijena", input.cijena);
            values.put("promocija", input.promocija);
            values.put("zaliha", input.zaliha);
            values.put("rasprodan", input.rasprodan);
            values.put("udioNaPolici", input.udioNaPolici);
            values.put("udioNaPoliciPostotak", input.udioNaPoliciPostotak);

            // pitanja is written only when there is at least one question.
            if (input.pitanja != null && input.pitanja.length > 0)
                values.put("pitanja", SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja));

            replaceData(db, "PriceScanStavka", values);
        } finally {
            if (soloOperation)
                safeClose(db);
        }
    }

    /**
     * db must not be null here. The result counts header and item rows together, e.g. 1 header
     * with 4 items returns 5.
     */
    public int deletePriceScan(SQLiteDatabase db, String id) {

        int res = deleteData(db, "PriceScan", id);
        res += db.delete("PriceScanStavka", "priceScanId=?", new String[]{id});

        return res;
    }

    public int deletePriceScanStavka(SQLiteDatabase db, String id) {
        return deleteData(db, "PriceScanStavka", id);
    }

    public int deletePriceScanStavka(SQLiteDatabase db, String priceScanId, String proizvodSifra) {
        return db.delete("PriceScanStavka", "priceScanId=? and proizvodSifra=?", new String[]{priceScanId, proizvodSifra});
    }

    public int deletePriceScanStavkaByPricescanId(SQLiteDatabase db, String priceScanId) {
        return db.delete("PriceScanStavka", "priceScanId=?", new String[]{priceScanId});
    }

    /**
     * Returns templates and item templates deleted together.
     */
    public int deletePriceScanTemplateAll(SQLiteDatabase db) {
        int res = db.delete("PriceScanTemplate", null, null);
        res += db.delete("PriceScanStavkaTemplate", null, null);
        return res;
    }

    public ArrayList<AnketaTransakcijaListView> getPriceScanTemplateArrayList(String lokacijaId) {

        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        Cursor c = null;

        // Stays empty when no location is given.
        String[] sqlStringForGrupaTag = new String[0];

        if (!StringUtil.isNullOrEmpty(lokacijaId))
            sqlStringForGrupaTag = getTagsFromLocation(c, db, lokacijaId);

        // Placeholders in order: lokacijaId for the draft subquery, lokacijaId for today's scans,
        // lokacijaId in the outer join, then putnikId. The date is written into the SQL text, not
        // bound.
        String sql = "select " +
                "PriceScanTemplate.id, " +
                "PriceScanTemplate.naziv, " +
                "a.anketaId, " +
                "a.hasDraft, " +
                "a.isSubmitted " +
                "from PriceScanTemplate " +
                "left outer join (select anketaId as anketaId, PriceScan.naziv, PriceScan.lokacijaId, PriceScan.status, PriceScan.putnikId, PriceScan.templateId, hasDraft, count(*) as isSubmitted " +
                " from PriceScan left join (select id as anketaId, naziv, lokacijaId, status, putnikId, templateId, count(*) as hasDraft from PriceScan where lokacijaId = ?" + " and status = 0 group by templateId) b on PriceScan.templateId = b.templateId" +
                " where PriceScan.datum = " + DateTimeUtil.getDate(new Date()) + " and  PriceScan.lokacijaId = ?" + " group by PriceScan.templateId) a on PriceScanTemplate.id = a.templateId and a.lokacijaId = ?" + " and a.status in (0,1,2) and (a.putnikId is null or a.putnikId = ?" + ")" +
                "  where PriceScanTemplate.aktivan = 1 ";

        // null ids are bound as the text "null"
        String[] args = new String[]{String.valueOf(lokacijaId), String.valueOf(lokacijaId), String.valueOf(lokacijaId),
                String.valueOf(BrabetixApplication.getPutnikId(this))};

        try {
            c = getQuery(db, sql, args);
            if (c.moveToFirst()) {
                do {
                    // With an empty lokacijaId the query still runs, but no row is added, so the
                    // result is an empty list.
                    if (!StringUtil.isNullOrEmpty(lokacijaId)) {
                        checkTagging(0,
                                sqlStringForGrupaTag,
                                c.getString(c.getColumnIndex("id")),
                                c,
                                db,
                                items,
                                AnketaTransakcijaListView.DataType.PRICE_SCAN, "anketaId");
                    }
                } while (c.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return items;
    }


    public ArrayList<BasicListView> getPriceScanStartedList(String lokacijaId, String templateId) {

        ArrayList<BasicListView> items = new ArrayList<BasicListView>();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        Cursor c = null;
        // Only status 0, non-cancelled scans of the current user or of no user are returned.
        String sql = "select " +
                "		PriceScanTemplate.naziv, PriceScan.id, PriceScan.datumVrijeme " +
                "from " +
                "		PriceScanTemplate inner join PriceScan on" +
                "			PriceScanTemplate.id = PriceScan.templateId " +
                "	and" +
                "		PriceScan.status = 0 " +
                "	and" +
                "		PriceScan.storno = 0 " +
                "	and" +
                "		(PriceScan.putnikId is null or PriceScan.putnikId = ?) " +
                "where" +
                "		PriceScan.lokacijaId = ? and PriceScanTemplate.id = ? " +
                "order by " +
                "	PriceScanTemplate.sort";

        try {
            // Arguments follow the placeholders: putnikId in the join, then lokacijaId and
            // templateId in the where clause.
            c = getQuery(db, sql, new String[]{BrabetixApplication.getPutnikId(this), lokacijaId, templateId});
            if (c.moveToFirst()) {
                do {
                    BasicListView data = new BasicListView();
                    data.id = c.getString(c.getColumnIndex("id"));
                    // The list label is the scan's start time, not the template name.
                    data.naziv = c.getString(c.getColumnIndex("datumVrijeme"));
                    items.add(data);

                } while (c.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return items;
    }

    public PriceScan getPriceScan(String id) {
        PriceScan item = null;
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        String sql =
                "select " +
                        "	* " +
                        "from " +
                        "PriceScan " +
                        "where " +
                        "Id = ?";

        db.beginTransaction();
        try {
            c = getQuery(db, sql, new String[]{id});
            // Returns null when no row has this id.
            if (c.moveToFirst()) {
                item = mapPriceScanToCursor(c);
                ArrayList<PriceScanStavka> pss = getPriceScanStavka(id);
                // stavke is assigned only when at least one item exists. Otherwise it keeps what
                // mapPriceScanToCursor left.
                if (pss.size() > 0)
                    item.stavke = pss;
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return item;
    }

    public PriceScan getPriceScanBezStavki(String id) {
        PriceScan item = null;
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        String sql =
                "select " +
                        "	* " +
                        "from " +
                        "PriceScan " +
                        "where " +
                        "Id = ?";

        db.beginTransaction();
        try {
            c = getQuery(db, sql, new String[]{id});
            if (c.moveToFirst()) {
                item = mapPriceScanToCursor(c);
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return item;
    }

    public PriceScanTemplate getPriceScanTemplate(String id) {
        PriceScanTemplate item = null;
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        String sql =
                "select " +
                        "	* " +
                        "from " +
                        "PriceScanTemplate " +
                        "where " +
                        "Id = ?";

        db.beginTransaction();
        try {
            c = getQuery(db, sql, new String[]{id});
            if (c.moveToFirst()) {
                item = new PriceScanTemplate();
                item.id = c.getString(c.getColumnIndex("id"));
                item.naziv = c.getString(c.getColumnIndex("naziv"));
                item.sort = c.getString(c.getColumnIndex("sort"));
                item.aktivan = c.getInt(c.getColumnIndex("aktivan"));
                item.koristiPredupis = c.getInt(c.getColumnIndex("koristiPredupis"));
                item.dostupnaPolja = c.getString(c.getColumnIndex("dostupnaPolja"));
                String pitanja = c.getString(c.getColumnIndex("pitanja"));
                if (pitanja != null) {
                    // Malformed JSON leaves pitanja unset; the rest of the template is still
                    // returned.
                    try {
                        item.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return item;
    }

    private PriceScan mapPriceScanToCursor(Cursor c) {
        PriceScan result = new PriceScan();

        result.id = c.getString(c.getColumnIndex("id"));
        result.naziv = c.getString(c.getColumnIndex("naziv"));
        result.datum = c.getInt(c.getColumnIndex("datum"));
        result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
        result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        result.status = c.getInt(c.getColumnIndex("status"));
        result.templateId = c.getString(c.getColumnIndex("templateId"));
        // extra repeats naziv.
        result.extra = c.getString(c.getColumnIndex("naziv"));
        result.dostupnaPolja = c.getString(c.getColumnIndex("dostupnaPolja"));
        result.storno = c.getInt(c.getColumnIndex("storno"));

        String gps = c.getString(c.getColumnIndex("gps"));
        // Malformed GPS JSON leaves gps unset instead of failing the read.
        if (gps != null)
            try {
                result.gps = SPJsonReader.parseGPS(gps);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // getColumnIndex returns -1 for an absent column. This guard lets cursors without these
        // columns map, leaving the fields unset.
        if (c.getColumnIndex("putnikId") >= 0)
            result.putnikId = c.getString(c.getColumnIndex("putnikId"));
        if (c.getColumnIndex("putnikNaziv") >= 0)
            result.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));

        return result;
    }

    public void deleteTempPriceScan() {
        SQLiteDatabase db = getDatabase();

        // status 3 marks the temporary copies made by copyTempPriceScan
        String sql = "delete from PriceScanStavka where priceScanId in (select id from PriceScan where status = '" +
                String.valueOf(3) + "') ";

        try {
            // Items go first because the subquery finds them through the status 3 headers.
            // Deleting the headers first would leave those items unreachable.
            db.beginTransaction();
            db.execSQL(sql);
            db.delete("PriceScan", "status=?", new String[]{String.valueOf(3)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On failure the transaction is still open and is ended without success, so both
            // deletes roll back.
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    public String getLastPricescanId(String templateId, String lokacijaId) {
        SQLiteDatabase db = getDatabase();
        String priceScanId = null;
        // Returns the newest status 1 or 2 scan by datumVrijeme, or null when none exists. ISO
        // text sorts chronologically only while every value uses the same format.
        String sql = "select id from PriceScan where templateId = ? and lokacijaId = ? and status in (" + String.valueOf(2) + "," + String.valueOf(1) + ") order by datumVrijeme desc limit 1";

        Cursor c = null;
        try {
            c = getQuery(db, sql, new String[]{templateId, lokacijaId});
            if (c.moveToFirst()) {
                priceScanId = c.getString(0);
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return priceScanId;
    }

    /**
     * Copies a finished scan and its items into a temporary status 3 scan under newPricescanId,
     * which deleteTempPriceScan later removes.
     */
    public void copyTempPriceScan(String oldPricescanId, String newPricescanId, String lokacijaId, String templateId) {
        SQLiteDatabase db = getDatabase();
        boolean cursor = false;
        Cursor c = null;
        try {
            // A null or empty old id makes the call do nothing.
            if (!StringUtil.isNullOrEmpty(oldPricescanId)) {

                // The header copy gets status 3 and storno 0. It is made only while its template
                // row exists, because of the inner join. gps, putnikId and putnikNaziv are not
                // copied. Items are copied only for products still listed in the template of the
                // same templateId. proizvodNaziv and sort come from the template, not the old
                // item, and rasprodan and the udioNaPolici columns are not copied. SQLite matches
                // table names case-insensitively, so Pricescan and PriceScan are the same table.
                String sql1 = "insert into PriceScan (id, datum, lokacijaId, templateId, status, naziv, stavke, datumVrijeme, dostupnaPolja, storno) " +
                        "select ?," +
                        " '" + String.valueOf(DateTimeUtil.getDate(null)) + "'," +
                        " PriceScan.lokacijaId," +
                        " PriceScan.templateId," +
                        " '" + String.valueOf(3) + "'," +
                        " PriceScan.naziv, PriceScan.stavke, '" + DateTimeUtil.toISODateTime(null) + "'," +
                        " PriceScan.dostupnaPolja, 0" +
                        " from PriceScan inner join PricescanTemplate on Pricescan.templateId = PricescanTemplate.id" +
                        " where PriceScan.id = ? ";

                // the first column builds a random version 4 UUID for each copied row
                String sql2 =
                        "insert into PriceScanStavka (id, priceScanId, proizvodSifra, proizvodNaziv, sort, napomena, prisutan, cijena, pitanja, promocija, zaliha) " +
                                "select lower (hex( randomblob(4)) || '-' || hex( randomblob(2)) || '-' || '4' || " +
                                "substr( hex( randomblob(2)), 2) || '-' || substr('AB89', 1 + (abs(random()) % 4) , 1)  ||" +
                                "substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6))), " +
                                "?," +
                                " PriceScanStavka.proizvodSifra," +
                                " PricescanStavkaTemplate.proizvodNaziv," +
                                " PricescanStavkaTemplate.sort," +
                                " PriceScanStavka.napomena," +
                                " PriceScanStavka.prisutan," +
                                " PriceScanStavka.cijena," +
                                " PriceScanStavka.pitanja," +
                                " PriceScanStavka.promocija," +
                                " PriceScanStavka.zaliha from PriceScanStavka inner join Pricescan on PriceScanStavka.pricescanId = Pricescan.id" +
                                " inner join PricescanStavkaTemplate on Pricescan.templateId = PricescanStavkaTemplate.templateId and PricescanStavka.proizvodSifra = PricescanStavkaTemplate.proizvodSifra" +
                                " where PriceScanStavka.priceScanId = ? ";

                // Both statements have exactly two placeholders, new id first and old id second,
                // so one array serves both.
                Object[] args = new Object[]{String.valueOf(newPricescanId), oldPricescanId};

                // If either insert throws, setTransactionSuccessful is skipped and the finally
                // block rolls both back, so no half copy remains. The exception is only printed.
                db.beginTransaction();

                db.execSQL(sql1, args);
                db.execSQL(sql2, args);


                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor)
                c.close();
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    public ArrayList<PriceScanStavkeListView> getPriceScanStavkeTemplateArrayList(String templateId, String priceScanId, String search, String lokacijaId) {

        ArrayList<PriceScanStavkeListView> items = new ArrayList<PriceScanStavkeListView>();
        SQLiteDatabase db = getDatabase();
        Cursor c = null;

        // distinct collapses repeated rows that the Cjenik and ProductGroups joins can produce for
        // one template item.
        String sql =
                "select	" +
                        "distinct	PriceScanStavkaTemplate.id, PriceScanStavkaTemplate.proizvodNaziv, " +
                        "			PriceScanStavkaTemplate.proizvodSifra, " +
                        "			ifnull (PriceScanStavka.prisutan, 0) as prisutan, " +
                        "			PriceScanStavka.cijena, PriceScanStavka.napomena, PriceScanStavka.rasprodan, PriceScanStavka.promocija as promocija, " +
                        "			case when PriceScanStavka.id is null then 0 else 1 end as imaPodataka from " +
                        "		PriceScanStavkaTemplate ";

        sql += "left outer join Products on PriceScanStavkaTemplate.proizvodSifra = Products.key ";
        sql += "left outer join Cjenik on Cjenik.sifra = Products.key ";

        // This placeholder precedes the templateId one, so priceScanId must come first in the
        // arguments.
        if (!StringUtil.isNullOrEmpty(priceScanId))
            sql +=
                    "left outer join PriceScanStavka on" +
                            "			PriceScanStavkaTemplate.proizvodSifra = PriceScanStavka.proizvodSifra " +
                            "	and" +
                            "		PriceScanStavka.priceScanId = ? ";

        sql += "left outer join ProductGroups on ProductGroups.id = Products.productGroupRowId ";
        sql +=
                "where " +
                        "		PriceScanStavkaTemplate.templateId = ? ";

        // Although the joins are outer, this condition drops template items whose product or
        // product group is missing or inactive.
        sql += "and Products.active = 1 and ProductGroups.active = 1";

        if (StringUtil.isNullOrEmpty(search)) {
            sql += " order by PriceScanStavkaTemplate.sort ";
        } else {
            String s = StringUtil.sqlEscapeString(search);
            StringBuilder whereParts = new StringBuilder();
            String delimiter = "";

            // Each space-separated word must appear in the name, or the whole text in
            // Cjenik.search. "cola zero" becomes name like %cola% and name like %zero%. A double
            // space yields an empty word whose like '%%' matches every name.
            for (String part : s.split(" ")) {
                whereParts.append(delimiter).append("(PriceScanStavkaTemplate.proizvodNaziv like '%").append(part).append("%')");
                if (delimiter.equals("")) {
                    delimiter = " and ";
                }
            }

            sql += " and (" + whereParts.toString() + " or Cjenik.search like '%" + s + "%') order by PriceScanStavkaTemplate.sort";
        }


        db.beginTransaction();
        try {
            if (!StringUtil.isNullOrEmpty(priceScanId))
                c = getQuery(db, sql, new String[]{priceScanId, templateId});
            else
                c = getQuery(db, sql, new String[]{templateId});
            if (c.moveToFirst()) {
                do {
                    PriceScanStavkeListView data = new PriceScanStavkeListView();
                    data.id = c.getString(c.getColumnIndex("id"));
                    data.naziv = c.getString(c.getColumnIndex("proizvodNaziv"));
                    data.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
                    // prisutan reads 0 when there is no stored item, through ifnull in the select.
                    data.prisutan = c.getInt(c.getColumnIndex("prisutan"));
                    data.cijena = c.getDouble(c.getColumnIndex("cijena"));
                    if (!c.isNull(c.getColumnIndex("promocija")))
                        data.promocija = c.getInt(c.getColumnIndex("promocija"));

                    data.napomena = c.getString(c.getColumnIndex("napomena"));
                    data.imaPodataka = c.getInt(c.getColumnIndex("imaPodataka"));

                    // rasprodan is true only for a stored 1. Null leaves the default.
                    if (!c.isNull(c.getColumnIndex("rasprodan"))) {
                        int rasprodan = c.getInt(c.getColumnIndex("rasprodan"));
                        data.rasprodan = rasprodan == 1;
                    }

                    items.add(data);

                } while (c.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null)
                c.close();
        }
        db.endTransaction();
        return items;
    }

}
