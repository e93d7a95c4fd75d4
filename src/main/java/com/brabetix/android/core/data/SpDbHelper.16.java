package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dates are int values bound as strings and mostly compared through cast(datum as text). Read
 * methods use getDatabase(); save methods accept a null db and then open and close their own,
 * while delete methods need the caller's db.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    public void evidentirajObilazak(String lokacijaId) {
        DnevnoIzvjesce izv = getDnevnoIzvjesceSumByDatumLokacijaId(DateTimeUtil.getDate(null), DateTimeUtil.getDate(null) + 1, lokacijaId);
        // provjeri da li je bilo aktivnosti prije nego se automatski evidentira obilazak //
        if (izv == null || (izv.anketa <= 0 && izv.biljeska <= 0 && izv.dokumenata <= 0 && izv.fotografija <= 0 && izv.poruka <= 0 && izv.posjeta <= 0 && izv.priceScan <= 0)) {
            String period = null;
            // An unset or empty period means daily planning, and "TJEDAN" and "MJESEC" widen the
            // search to the current week or month. Any other value leaves items empty, so no visit
            // is counted.
            HashMap<String, String> map = (HashMap<String, String>) this.getAppDictionary("keyValues");
            if (map != null && map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PeriodPlaniranja")) {
                period = map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PeriodPlaniranja");
            }
            ArrayList<PlanObilaska> items = new ArrayList<>();
            if (StringUtil.isNullOrEmpty(period) || "DAN".equals(period)) {
                PlanObilaska plan = getPlanObilaskaFromLokacijaId(lokacijaId, DateTimeUtil.getDate(null));
                if (plan != null)
                    items.add(plan);
            } else if ("TJEDAN".equals(period)) {
                items = getPlanObilaskaFromLokacijaId(lokacijaId, DateTimeUtil.getFirstDayOfWeek(DateTimeUtil.getDate(null)), DateTimeUtil.getLastDayOfWeek(DateTimeUtil.getDate(null)));
            } else if ("MJESEC".equals(period)) {
                items = getPlanObilaskaFromLokacijaId(lokacijaId, DateTimeUtil.getFirstDayOfMonth(DateTimeUtil.getDate(null)), DateTimeUtil.getLastDayOfMonth(DateTimeUtil.getDate(null)));
            }
            // Each plan found has its visit counter raised by one and is saved. A null counter
            // starts from 0, so the first automatic visit stores 1.
            for (PlanObilaska pl : items) {
                if (pl != null) {
                    if (pl.posjeta == null)
                        pl.posjeta = 0;
                    Integer posjeta = pl.posjeta;
                    pl.posjeta++;

                    // The maximum is taken over today's rows for every location and re-read for
                    // each item. Each updated plan therefore sorts after everything already
                    // planned for today. Plans dated on other days of the week or month also get
                    // today's maximum plus one.
                    pl.sort = getPlanObilaskaMaxSort(null) + 1;

                    savePlanObilaska(null, pl);
                }
            }
        }
    }

    public int deletePlanObilaska(SQLiteDatabase db, int datum) {
        // Casting to text makes both sides strings, so the string argument matches whatever the
        // column's declared type. Every plan on the date is removed, for all locations including
        // rows without one.
        return db.delete("PlanObilaska", "cast (datum as text) = ?", new String[]{String.valueOf(datum)});
    }

    public int deletePlanObilaska(SQLiteDatabase db, int datum, String lokacijaId) {
        int result;
        if (lokacijaId == null) {
            // "= ?" never matches NULL in SQL, so rows without a location need "is null".
            result = db.delete("PlanObilaska", "lokacijaId is null and cast (datum as text) = ?", new String[]{String.valueOf(datum)});
        } else {
            result = db.delete("PlanObilaska", "lokacijaId = ? and cast (datum as text) = ?", new String[]{lokacijaId, String.valueOf(datum)});
        }
        return result;
    }

    public PlanObilaska getPlanObilaskaFromLokacijaId(String lokacijaId, int datum) {
        Cursor c = null;
        String sql = null;
        if (lokacijaId == null) {
            sql = "select * from PlanObilaska where lokacijaId is null and cast (datum as text) = ?";
        } else {
            sql = "select * from PlanObilaska where lokacijaId = ? and " +
                    "cast (datum as text) = ?";
        }

        PlanObilaska item = null;
        SQLiteDatabase db = this.getDatabase();

        try {
            if (lokacijaId == null) {
                c = getQuery(db, sql, new String[]{String.valueOf(datum)});
            } else {
                c = getQuery(db, sql, new String[]{lokacijaId, String.valueOf(datum)});
            }
            // Only the first matching row is used; null is returned when there is none.
            if (c.moveToFirst()) {
                item = mapPlanObilaskaToCursor(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public ArrayList<PlanObilaska> getPlanObilaskaFromLokacijaId(String lokacijaId, int datumStart, int datumEnd) {
        Cursor c = null;
        String sql = "select * from PlanObilaska where lokacijaId = ? and " +
                "cast (datum as text) >= ? and cast (datum as text) < ?";

        ArrayList<PlanObilaska> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();

        try {
            c = getQuery(db, sql, new String[]{lokacijaId, String.valueOf(datumStart), String.valueOf(datumEnd)});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                PlanObilaska item = mapPlanObilaskaToCursor(c);
                items.add(item);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public PlanObilaska getFirstPlanObilaskaFromLokacijaId(String lokacijaId, int datum) {
        Cursor c = null;
        String sql = "select * from PlanObilaska where lokacijaId = ? and " +
                "cast (datum as text) >= ? order by cast (datum as text) asc";

        PlanObilaska item = null;
        SQLiteDatabase db = this.getDatabase();
        try {
            c = getQuery(db, sql, new String[]{lokacijaId, String.valueOf(datum)});
            if (c.moveToFirst()) {
                item = mapPlanObilaskaToCursor(c);
            }

        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public int getPlanObilaskaMaxSort(String lokacijaId) {
        Cursor c = null;
        String sql = null;
        if (StringUtil.isNullOrEmpty(lokacijaId)) {
            // An aggregate without GROUP BY always returns one row. With no plans today max(sort)
            // is NULL, which getInt reads as 0 on SQLite cursors, so the first plan of the day
            // gets sort 1. An empty lokacijaId is treated like null and covers all locations.
            sql = "select max(sort) from PlanObilaska where datum = " + String.valueOf(DateTimeUtil.getDate(null));
        } else {
            sql = "select max(sort) from PlanObilaska where datum = " + String.valueOf(DateTimeUtil.getDate(null)) + " and lokacijaId = ?";
        }

        int item = 0;
        SQLiteDatabase db = this.getDatabase();

        try {
            if (StringUtil.isNullOrEmpty(lokacijaId)) {
                c = getQuery(db, sql, null);
            } else {
                c = getQuery(db, sql, new String[]{lokacijaId});
            }
            if (c.moveToFirst()) {
                item = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    private int getLastStatus(SQLiteDatabase db, String table, String id) {
        // The table name is concatenated into the SQL, so only fixed table names belong here. An
        // id with no row returns 0.
        Cursor c = getQuery(db, "select status from " + table + " where id = ?", new String[]{id});
        int i = 0;
        try {
            if (c.moveToFirst()) {
                i = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return i;
    }

    public void saveTagovi(SQLiteDatabase db, Tagovi input) {
        // A null db means this call opens and closes its own connection. A db passed in belongs to
        // the caller and stays open after the write.
        boolean soloOperation = false;
        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }
        try {
            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("naziv", input.naziv);
            // Tags are joined with commas and getTagovi splits on commas, so a tag must not itself
            // contain a comma. id and tagoviList must be non-null here.
            values.put("tagovi", TextUtils.join(",", input.tagoviList));

            replaceData(db, "Tagovi", values);
        } finally {
            if (soloOperation) {
                safeClose(db);
            }
        }
    }

    public int deleteTagoviByNaziv(SQLiteDatabase db, String naziv) {
        return db.delete("Tagovi", "naziv=?", new String[]{naziv});
    }

    public Tagovi getTagovi(String tip) {
        Cursor c = null;
        String sql = "select * from Tagovi where naziv = ?";

        Tagovi item = null;
        SQLiteDatabase db = this.getDatabase();
        try {
            c = getQuery(db, sql, new String[]{tip});
            if (c.moveToFirst()) {
                item = new Tagovi();

                item.id = c.getString(c.getColumnIndex("id"));
                item.naziv = c.getString(c.getColumnIndex("naziv"));

                if (!StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("tagovi")))) {
                    // String.split drops trailing empty strings, so "a,b," reads back as two tags.
                    // A null or empty column leaves tagoviList unset.
                    item.tagoviList = c.getString(c.getColumnIndex("tagovi")).split(",");
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public int getDokumentBrojac(String vrstaTransakcijeSifra, int godina) {
        Cursor c = null;
        // Only documents with status 1 or 2 in the given year count. Integer division by 10000 of
        // a datumDVO laid out as the year followed by four digits, such as yyyyMMdd, leaves the
        // year. Rows with NULL or empty putnikId count for every putnik. With no match max is NULL
        // and the result is 0, not -1.
        String sql = "select max(brojDokumenta) from Dokument where vrstaTransakcijeSifra = ? and status in (1, 2) and " +
                "(datumDVO / 10000) = " + String.valueOf(godina) + " and " +
                "(coalesce (putnikId, '') = '' or putnikId = ?) ";

        int brojac = -1;
        SQLiteDatabase db = this.getDatabase();
        try {
            c = getQuery(db, sql, new String[]{String.valueOf(vrstaTransakcijeSifra), String.valueOf(BrabetixApplication.getPutnikId(this))});

            if (c.moveToFirst()) {
                brojac = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return brojac;
    }

    public int getDokumentBrojacFisk(String[] vrstaTransakcijeSifra, int godina) {
        Cursor c = null;
        ArrayList<String> args = new ArrayList<>();
        // One placeholder is appended per code, so three codes give "in (?,?,?)". The putnik
        // argument goes into args first because its placeholder comes before the list, and the two
        // must stay in this order. An empty array yields "in ()", which SQLite accepts and which
        // matches nothing, giving 0.
        String sql = "select max(brojDokumenta) from Dokument where (datumDVO / 10000) = " + String.valueOf(godina) + " and status in (1, 2)  " +
                "and (coalesce (putnikId, '') = '' or putnikId = ?) " +
                "and vrstaTransakcijeSifra in (";
                args.add(String.valueOf(BrabetixApplication.getPutnikId(this)));
                for (int i = 0; i < vrstaTransakcijeSifra.length; i++) {
                    sql = sql + "?";
                    args.add(String.valueOf(vrstaTransakcijeSifra[i]));
                    if (i < vrstaTransakcijeSifra.length - 1) {
                        sql = sql + ",";
                    }
                }
                sql = sql + ")";

        int brojac = -1;
        SQLiteDatabase db = this.getDatabase();
        try {
            c = getQuery(db, sql, args.toArray(new String[0]));
            if (c.moveToFirst()) {
                brojac = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return brojac;
    }

    public ArrayList<Integer> getPlanObilaskaDatumi(int pocetniDatum) {
        ArrayList<Integer> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            // pocetniDatum is inlined as a quoted string to match the text cast. Distinct dates
            // come back as text and getInt turns them into numbers; rows without a location are
            // left out.
            String sql = "select distinct cast (datum as text) from PlanObilaska where cast(datum as text) >= '" + String.valueOf(pocetniDatum) + "' and lokacijaId is not null order by cast(datum as text) asc";
            c = getQuery(db, sql, null);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                items.add(c.getInt(0));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public Object[] getPlanObilaskaToWrite(SQLiteDatabase db) {
        Object[] os = null;
        Cursor c = null;
        ArrayList<String> result = new ArrayList<>();

        JSONArray items = new JSONArray();
        try {
            c = getQuery(db, "select * from PlanObilaska where cast (status as text) = '1'", null);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                JSONObject data = new JSONObject();

                data.put("datum", c.getInt(c.getColumnIndex("datum")));
                data.put("lokacijaId", c.getString(c.getColumnIndex("lokacijaId")));
                data.put("napomena", c.getString(c.getColumnIndex("napomena")));
                data.put("napomenaPutnika", c.getString(c.getColumnIndex("napomenaPutnika")));
                data.put("opravdanoNeostvareno", c.getInt(c.getColumnIndex("opravdanoNeostvareno")));

                items.put(data);
            }

            if (items != null && items.length() > 0) {
                JSONObject item = new JSONObject();
                item.put("table", "PlanObilaska");
                item.put("data", items);

                result.add(item.toString());
            }
            // The result is an empty array when no row has status 1, otherwise one JSON string
            // {"table":"PlanObilaska","data":[...]}. Any exception, such as a JSONException,
            // leaves os null, so callers must handle null.
            os = result.toArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return os;
    }

    public ArrayList<PlanObilaska> getPlanoviObilskaForDate(int datum) {
        ArrayList<PlanObilaska> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            String sql = "select * from PlanObilaska where cast(datum as text) = ? order by sort";
            c = getQuery(db, sql, new String[]{String.valueOf(datum)});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                items.add(mapPlanObilaskaToCursor(c));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

	// Property mapper - start //
    private PlanObilaska mapPlanObilaskaToCursor(Cursor c) {
        PlanObilaska result = new PlanObilaska();

        result.id = c.getString(c.getColumnIndex("id"));
        result.datum = c.getInt(c.getColumnIndex("datum"));
        result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        result.napomena = c.getString(c.getColumnIndex("napomena"));
        result.napomenaPutnika = c.getString(c.getColumnIndex("napomenaPutnika"));
        result.porukaKupcu = c.getString(c.getColumnIndex("porukaKupcu"));
        result.opravdanoNeostvareno = c.getInt(c.getColumnIndex("opravdanoNeostvareno"));
        result.sort = c.getInt(c.getColumnIndex("sort"));
        result.status = c.getInt(c.getColumnIndex("status"));
        // getColumnIndex returns -1 when the cursor has no such column, and getInt(-1) throws.
        // Only this field is guarded: it keeps its default, while any other missing column throws.
        try {
            result.zadanoObilazaka = c.getInt(c.getColumnIndex("zadanoObilazaka"));
        } catch (Exception ignored) {}

        result.posjeta = c.getInt(c.getColumnIndex("posjeta"));
        result.sortServer = c.getString(c.getColumnIndex("sortServer"));

        return result;
    }

    private DokumentStavkaSlijednost mapDokumentStavkaSlijednostToCursor(Cursor c) {
        DokumentStavkaSlijednost result = new DokumentStavkaSlijednost();

        result.id = c.getString(c.getColumnIndex("id"));
        result.kolicina = c.getInt(c.getColumnIndex("kolicina"));
        result.dokumentId = c.getString(c.getColumnIndex("dokumentId"));
        result.dokumentStavkaId = c.getString(c.getColumnIndex("dokumentStavkaId"));

        // Dates are stored as ISO date-time text; a NULL column leaves the field unset.
        if (!c.isNull(c.getColumnIndex("datumProizvodnje"))) {
            result.datumProizvodnje = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumProizvodnje")));
        }
        if (!c.isNull(c.getColumnIndex("datumIsteka"))) {
            result.datumIsteka = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumIsteka")));
        }

        result.LOT = c.getString(c.getColumnIndex("lot"));
        result.opis = c.getString(c.getColumnIndex("opis"));
        result.akcija = c.getString(c.getColumnIndex("akcija"));

        return result;
    }

    private ContentValues mapContentValuesToDokumentStavkaSlijednost(DokumentStavkaSlijednost input) {
        ContentValues values = new ContentValues();

        values.put("id", input.id);
        values.put("kolicina", Integer.valueOf(input.kolicina));
        values.put("dokumentId", input.dokumentId);
        values.put("dokumentStavkaId", input.dokumentStavkaId);

        if (input.datumProizvodnje != null) {
            values.put("datumProizvodnje", DateTimeUtil.toISODateTime(input.datumProizvodnje));
        }
        if (input.datumIsteka != null) {
            values.put("datumIsteka", DateTimeUtil.toISODateTime(input.datumIsteka));
        }

        values.put("lot", input.LOT);
        values.put("opis", input.opis);
        values.put("akcija", input.akcija);

        return values;
    }
	// Property mapper - end //

    public ArrayList<DokumentStavkaSlijednost> getDokumentStavkaSlijednostByDokument(String dokumentId) {
        ArrayList<DokumentStavkaSlijednost> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getQuery(db, "select * from DokumentStavkaSlijednost where dokumentId = ? order by dokumentId, dokumentStavkaId", new String[] { dokumentId });
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                DokumentStavkaSlijednost data = mapDokumentStavkaSlijednostToCursor(c);
                items.add(data);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public ArrayList<DokumentStavkaSlijednost> getDokumentStavkaSlijednostByDokumentStavka(String dokumentStavkaId) {
        ArrayList<DokumentStavkaSlijednost> items = new ArrayList<>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getQuery(db, "select * from DokumentStavkaSlijednost where dokumentStavkaId = ? order by dokumentStavkaId", new String[] { dokumentStavkaId });
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                DokumentStavkaSlijednost data = mapDokumentStavkaSlijednostToCursor(c);
                items.add(data);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public void saveDokumentStavkaSlijednost(SQLiteDatabase db, DokumentStavkaSlijednost input) {
        boolean soloOperation = false;
        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }
        try {
            ContentValues values = mapContentValuesToDokumentStavkaSlijednost(input);
            replaceData(db, "DokumentStavkaSlijednost", values);
        } finally {
            if (soloOperation) {
                safeClose(db);
            }
        }
    }

    public int deleteDokumentStavkaSlijednost(SQLiteDatabase db, String dokumentStavkaSlijednostId) {
        return db.delete("DokumentStavkaSlijednost", "id=?", new String[]{dokumentStavkaSlijednostId});
    }

    public int deleteDokumentStavkaSlijednostByDokumentId(SQLiteDatabase db, String dokumentId) {
        return db.delete("DokumentStavkaSlijednost", "dokumentId=?", new String[]{dokumentId});
    }

    public int deleteDokumentStavkaSlijednostByDokumentStavkaId(SQLiteDatabase db, String dokumentStavkaId) {
        return db.delete("DokumentStavkaSlijednost", "dokumentStavkaId=?", new String[]{dokumentStavkaId});
    }

    public Obilazak getObilazak(String id) {
        Obilazak item = null;
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getQuery(db, "select * from Obilazak where id = ?", new String[] { id });
            if (c.moveToFirst()) {
                item = mapObilazakToCursor(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public String getUnfinishedVisit() {
        String s = null;
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            // Without ORDER BY, which open visit is returned when several exist is not defined.
            c = getQuery(db, "select * from Obilazak where datumVrijemeKraj is null", null);
            if (c.moveToFirst()) {
                s = c.getString(c.getColumnIndex("lokacijaId"));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return s;
    }

    public String getObilazakIdByLokacijaActive(String lokacijaId) {
        String item = null;
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select id from Obilazak where datumVrijemeKraj is null and lokacijaId = ?";
        // When several visits at the location are still open, the one with the latest datum is
        // returned.
        sql += " order by datum desc";
        try {
            c = getQuery(db, sql, new String[] { lokacijaId });
            if (c.moveToFirst()) {
                item = c.getString(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public ArrayList<Obilazak> getObilazakIdByLokacijaByEndTime(String lokacijaId, Date timeStart, Date timeEnd) {
        String start = DateTimeUtil.toISODateTime(timeStart);
        String end = DateTimeUtil.toISODateTime(timeEnd);

        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;

        ArrayList<Obilazak> items = new ArrayList<>();
        // ISO date-time strings are compared as text. between includes both ends, and it follows
        // chronological order only while all stored values use the same toISODateTime format.
        String sql = "select * from Obilazak where datumVrijemeKraj is not null and datumVrijemeKraj between ? and ? and lokacijaId = ? order by datumVrijemeKraj desc";
        try {
            c = getQuery(db, sql, new String[] { start, end, lokacijaId });
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext()) {
                Obilazak item = mapObilazakToCursor(c);
                items.add(item);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }
}
