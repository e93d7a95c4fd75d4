package com.brabetix.android.core.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaListView;
import com.brabetix.android.core.entity.extended.TwoLineListView;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import org.json.JSONException;

/**
 * Read helpers over the local tables. Every method closes its cursor in a finally block, including
 * when the query throws.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    public ArrayList<TwoLineListView> getFotoForLocationDate(SQLiteDatabase db, String lokacijaId, int datum) {
        String date = DateTimeUtil.toISODate(DateTimeUtil.getDate(datum));
        boolean soloOperation = false;
        // With a null db, the method opens its own connection and closes it in the finally block.
        // A db passed in by the caller is left open.
        if (db == null) {
            soloOperation = true;
            db = safeOpen(db);
        }

        Cursor c = null;
        ArrayList<TwoLineListView> result = new ArrayList<>();
        // datumVrijeme is compared as text. Any value on the given day, with or without a time
        // part, is at least the bare date string. On the next day, only the bare date string
        // equals the upper bound; any next-day value with a time part sorts after it and is
        // excluded. If SQLite's Date() cannot parse the bound argument, it yields NULL and BETWEEN
        // matches no rows.
        final String sql = "select Foto.id, datumVrijeme from Foto where Foto.status in (1,2)"
                + " and Foto.lokacijaId = ? and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
        try {
            c = getQuery(db, sql, new String[]{lokacijaId, date, date});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                TwoLineListView item = new TwoLineListView();
                item.id = c.getString(0);
                item.tekst = c.getString(1);
                result.add(item);
            }
        } finally {
            if (soloOperation) {
                safeClose(db);
            }

            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public Foto getFotoForDogadjaj(SQLiteDatabase db, String dogadjajId, Foto.EntryType entryType) {
        boolean soloOperation = false;
        if (db == null) {
            soloOperation = true;
            db = safeOpen(db);
        }
        Cursor c = null;
        Foto result = null;
        final String sql = "select * from Foto where Foto.vezanoDogadjajId = ? and entryType = ?";
        try {
            c = getQuery(db, sql, new String[]{dogadjajId, entryType.toString()});
            if (c.moveToFirst()) {
                result = mapFotoToCursor(c);
            }
        } finally {
            if (soloOperation) {
                safeClose(db);
            }
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public ArrayList<Foto> getFotosToWrite(SQLiteDatabase db) {
        Cursor c = null;
        ArrayList<Foto> items = new ArrayList<>();
        try {
            // Only rows with status 1 are returned, and only if they belong to the current
            // putnikId or have no putnikId at all.
            c = getQuery(db, "select * from Foto where status = 1 and (putnikId is null or putnikId = ?)", new String[]{BrabetixApplication.getPutnikId(this)});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                Foto f = mapFotoToCursor(c);
                items.add(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            items = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Returns null for a null id without querying. A missing row throws NoDataException. The id
     * matches case-insensitively.
     */
    public Lokacija getLokacijaById(String id) throws NoDataException {
        Cursor c = null;
        Lokacija item = new Lokacija();
        if (id == null) {
            return null;
        }

        String sql = "select * from " + "Lokacija" + "  where " + "id" + " = ? collate nocase";
        SQLiteDatabase db = getDatabase();
        boolean hadRecods;
        try {
            c = getQuery(db, sql, new String[]{id});
            hadRecods = c.moveToFirst();
            if (hadRecods) {
                item = mapLokacijaToCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!hadRecods) {
            throw new NoDataException();
        }

        return item;
    }

    public int getLokacijaCount() {
        Cursor c = null;
        int result = 0;
        // count(*) always yields exactly one row, so this returns 0 only for an empty table.
        String sql = "select count (*) from Lokacija";
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, null);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public ArrayList<Lokacija> getAllLocations() {
        ArrayList<Lokacija> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select * from Lokacija";

        try {
            c = getQuery(db, sql, null);
            for (boolean hadRecords = c.moveToFirst(); hadRecords; hadRecords = c.moveToNext()) {
                Lokacija data = mapLokacijaToCursor(c);
                items.add(data);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    public ArrayList<Lokacija> getLokacijaAll(int limit, int offset) {
        ArrayList<Lokacija> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select * from Lokacija";
        if (limit > 0 && offset <= 0) {
            sql += " limit " + String.valueOf(limit);
        } else if (limit > 0 && offset > 0) {
            // SQLite reads "limit a, b" as offset a, count b. For example, limit 20 with offset 40
            // gives " limit 40, 20", which returns rows 41 to 60. A limit of 0 or less ignores the
            // offset and returns every row.
            sql += " limit " + String.valueOf(offset) + ", " + String.valueOf(limit);
        }

        try {
            c = getQuery(db, sql, null);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                Lokacija data = mapLokacijaToCursor(c);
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
     * Returns null for a null id. When no row matches, NoDataException is thrown instead of
     * returning an empty Proizvod.
     */
    public Proizvod getProizvodById(String id) throws NoDataException {
        Cursor c = null;
        Proizvod item = new Proizvod();
        if (id == null) {
            item = null;
        } else {

            String sql = "select * from " + "Proizvod" + "  where " + "id" + " = ?";
            SQLiteDatabase db = getDatabase();
            boolean hadRecods;
            try {
                c = getQuery(db, sql, new String[]{id});
                hadRecods = c.moveToFirst();
                if (hadRecods) {
                    item.id = c.getString(c.getColumnIndex("id"));
                    item.grupa = c.getString(c.getColumnIndex("grupa"));
                    item.grupaSort = c.getString(c.getColumnIndex("grupaSort"));
                    item.naziv = c.getString(c.getColumnIndex("naziv"));
                    item.aktivan = c.getInt(c.getColumnIndex("aktivan"));
                    item.search = c.getString(c.getColumnIndex("search"));
                    item.sifra = c.getString(c.getColumnIndex("sifra"));
                    item.sort = c.getString(c.getColumnIndex("sort"));
                    item.sort2 = c.getString(c.getColumnIndex("sort2"));
                    item.pakiranja = c.getString(c.getColumnIndex("pakiranja"));
                    item.porezPostotak = c.getDouble(c.getColumnIndex("porezPostotak"));
                    item.rabatPostotak = c.getDouble(c.getColumnIndex("rabatPostotak"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (!hadRecods) {
                throw new NoDataException();
            }
        }
        return item;
    }

    public Cjenik getCjenikBySifraCjenikId(String sifra, String cjenikId) throws NoDataException {
        Cursor c = null;
        Cjenik item = new Cjenik();

        // COLLATE NOCASE binds to the last comparison only. cjenikId matches case-insensitively,
        // while sifra uses the column's own collation. When several rows match, only the first is
        // mapped.
        String sql = "select * from " + "Cjenik" + "  where " + "sifra" + " = ? and " + "cjenikId" + " = ? collate nocase";
        SQLiteDatabase db = getDatabase();
        boolean hadRecods;
        try {
            c = getQuery(db, sql, new String[]{sifra, cjenikId});
            hadRecods = c.moveToFirst();
            if (hadRecods) {
                item = mapCjenikToCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!hadRecods) {
            throw new NoDataException();
        }
        return item;
    }

    /**
     * Unlike the sifra/cjenikId lookup, a missing row returns null here rather than throwing.
     */
    public Cjenik getCjenik(String id) {
        Cursor c = null;
        Cjenik item = null;

        String sql = "select * from " + "Cjenik" + "  where " + "id" + " = ?";
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, new String[]{id});
            if (c.moveToFirst()) {
                item = mapCjenikToCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    /**
     * A cjenikId covers many rows. This returns an arbitrary one of them, or null when none match.
     */
    public Cjenik getCjenikByCjenikId(String cjenikId) {
        Cursor c = null;
        Cjenik item = null;

        String sql = "select * from " + "Cjenik" + " where " + "cjenikId" + " = ? collate nocase limit 1";
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, new String[]{cjenikId});
            if (c.moveToFirst()) {
                item = mapCjenikToCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    public int getCjenikCount() {
        Cursor c = null;
        int result = 0;
        String sql = "select count (*) from Cjenik";
        SQLiteDatabase db = getDatabase();

        try {
            c = getQuery(db, sql, null);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public ArrayList<Cjenik> getCjenikAll(int limit, int offset) {
        ArrayList<Cjenik> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select * from Cjenik";
        if (limit > 0 && offset <= 0) {
            sql += " limit " + String.valueOf(limit);
        } else if (limit > 0 && offset > 0) {
            // Same paging rule as getLokacijaAll: limit 20 with offset 40 returns rows 41 to 60. A
            // non-positive limit returns the whole table.
            sql += " limit " + String.valueOf(offset) + ", " + String.valueOf(limit);
        }

        try {
            c = getQuery(db, sql, null);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                Cjenik data = new Cjenik();
                data = mapCjenikToCursor(c);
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
     * Maps the current cursor row to a Cjenik. The cursor must include every column read here
     * except napomena.
     */
    private Cjenik mapCjenikToCursor(Cursor c) {
        Cjenik result = new Cjenik();
        result.id = c.getString(c.getColumnIndex("id"));
        result.sifra = c.getString(c.getColumnIndex("sifra"));
        result.naziv = c.getString(c.getColumnIndex("naziv"));
        result.cijena = c.getDouble(c.getColumnIndex("cijena"));
        result.cijenaMP = c.getDouble(c.getColumnIndex("cijenaMP"));
        result.porezPostotak = c.getDouble(c.getColumnIndex("porezPostotak"));
        result.rabatPostotak = c.getDouble(c.getColumnIndex("rabatPostotak"));
        result.aktivan = c.getInt(c.getColumnIndex("aktivan"));
        result.cjenikNaziv = c.getString(c.getColumnIndex("cjenikNaziv"));
        result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
        result.sort = c.getString(c.getColumnIndex("sort"));
        result.grupa = c.getString(c.getColumnIndex("grupa"));
        result.grupaSort = c.getString(c.getColumnIndex("grupaSort"));
        result.search = c.getString(c.getColumnIndex("search"));
        // These flags are stored as integers, and only the value 1 counts as true.
        result.vaznoOznaka = c.getInt(c.getColumnIndex("vaznoOznaka")) == 1;
        result.defaultList = c.getInt(c.getColumnIndex("defaultList")) == 1;
        result.specPonuda = c.getInt(c.getColumnIndex("specPonuda")) == 1;
        result.niskaZaliha = c.getInt(c.getColumnIndex("niskaZaliha")) == 1;
        result.tags = c.getString(c.getColumnIndex("tags"));
        result.extra = c.getString(c.getColumnIndex("extra"));

        result.zaliha = c.getString(c.getColumnIndex("zaliha"));
        result.prikazRabat = c.getString(c.getColumnIndex("prikazRabat"));

        // When generacija or vrijemeSinkronizacije is NULL, the field keeps its default value
        // instead of being read as 0 or parsed.
        if (!c.isNull(c.getColumnIndex("generacija"))) {
            result.generacija = c.getLong(c.getColumnIndex("generacija"));
        }

        if (!c.isNull(c.getColumnIndex("vrijemeSinkronizacije"))) {
            result.vrijemeSinkronizacije = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("vrijemeSinkronizacije")));
        }

        // napomena is read only when the cursor reports the column, because getColumnIndex returns
        // -1 for an absent column.
        if(c.getColumnIndex("napomena") > 0){
            result.napomena = c.getString(c.getColumnIndex("napomena"));
        }

        // An unparsable pakiranja value leaves the field null instead of failing the whole
        // mapping.
        String pakiranja = c.getString(c.getColumnIndex("pakiranja"));
        if (pakiranja != null) {
            try {
                result.pakiranja = SPJsonReader.parsePakiranjeArray(pakiranja);
            } catch (JSONException e) {
                result.pakiranja = null;
            }
        }
        result.grupaProizvodaId = c.getString(c.getColumnIndex("grupaProizvodaId"));
        return result;
    }

    /**
     * Delegates with a null omoguciOdabir.
     */
    public ArrayList<BasicListView> getCjenikList(String defaultId) {
        return getCjenikList(defaultId, null);
    }

    public ArrayList<BasicListView> getCjenikList(String defaultId, Integer omoguciOdabir) {
        ArrayList<BasicListView> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            // The returned cursor must expose the cjenikId and cjenikNaziv columns.
            c = getCursorCjenikListWithDefault(db, defaultId, omoguciOdabir);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                BasicListView data = new BasicListView();
                data.id = c.getString(c.getColumnIndex("cjenikId"));
                data.naziv = c.getString(c.getColumnIndex("cjenikNaziv"));
                items.add(data);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    public String getCjenikNaziv(String cjenikId) {
        final SQLiteDatabase db = this.getDatabase();
        String result = null;
        Cursor c = null;
        try {
            // Every row of a price list carries its name, so any single matching row is enough.
            final String sql = "select cjenikNaziv from " + "Cjenik" + " where " + "cjenikId" + " = ? collate nocase limit 1";
            c = getQuery(db, sql, new String[]{cjenikId});
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public ArrayList<CjenikGrupaListView> getCjenikGrupeByCjenik(String cjenikId) {
        ArrayList<CjenikGrupaListView> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            // The group name serves as both id and label. Only active rows count, and groups come
            // back in grupaSort order.
            c = getQuery(db, "select distinct grupa from Cjenik where cjenikId=? and aktivan = 1 order by grupaSort", new String[]{cjenikId});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                CjenikGrupaListView data = new CjenikGrupaListView();
                data.naziv = c.getString(c.getColumnIndex("grupa"));
                data.id = c.getString(c.getColumnIndex("grupa"));
                items.add(data);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    public ArrayList<CjenikGrupaListView> getCjenikArtikliByGrupe(String grupa) {
        ArrayList<CjenikGrupaListView> items = new ArrayList<>();
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            // Rows are matched by group name alone, across every cjenikId and regardless of
            // aktivan. The item code is used as the id.
            c = getQuery(db, "select naziv, sifra, napomena from Cjenik where grupa=? order by sort", new String[]{grupa});
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
                CjenikGrupaListView data = new CjenikGrupaListView();
                data.naziv = c.getString(c.getColumnIndex("naziv"));
                data.id = c.getString(c.getColumnIndex("sifra"));
                data.napomena = c.getString(c.getColumnIndex("napomena"));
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
     * Returns null for a null id. A missing row throws NoDataException.
     */
    public AnketaTemplate getAnketaTemplateById(String id) throws NoDataException {
        Cursor c = null;
        boolean hadRecods = false;
        AnketaTemplate item = new AnketaTemplate();
        if (id == null) {
            item = null;
        } else {
            String sql = "select * from " + "AnketaTemplate" + "  where " + "id" + " = ?";
            SQLiteDatabase db = getDatabase();
            try {
                c = getQuery(db, sql, new String[]{id});
                hadRecods = c.moveToFirst();
                if (hadRecods) {
                    item.id = c.getString(c.getColumnIndex("id"));
                    item.naziv = c.getString(c.getColumnIndex("naziv"));
                    item.aktivan = c.getInt(c.getColumnIndex("aktivan"));
                    item.sort = c.getString(c.getColumnIndex("sort"));
                    item.koristiPredupis = c.getInt(c.getColumnIndex("koristiPredupis"));
                    item.description = c.getString(c.getColumnIndex("description"));

                    Integer tipAnkete = (int) c.getInt(c.getColumnIndex("tipAnkete"));
                    // Stored codes 0 to 4 map to the enum. Any other value falls back to anketa,
                    // the same as 0.
                    switch (tipAnkete) {
                        case 0:
                            item.tipAnkete = AnketaTipEnum.anketa;
                            break;
                        case 1:
                            item.tipAnkete = AnketaTipEnum.radniNalogInput;
                            break;
                        case 2:
                            item.tipAnkete = AnketaTipEnum.radniNalogOutput;
                            break;
                        case 3:
                            item.tipAnkete = AnketaTipEnum.extraInfo;
                            break;
                        case 4:
                            item.tipAnkete = AnketaTipEnum.globalnaAnketa;
                            break;
                        default:
                            item.tipAnkete = AnketaTipEnum.anketa;
                            break;
                    }

                    String pitanja = c.getString(c.getColumnIndex("pitanja"));
                    if (pitanja != null) {
                        item.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                item.pitanja = new AnketaQuestion[0];
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (!hadRecods) {
                throw new NoDataException();
            }
        }
        return item;
    }

    /**
     * True when the template has no rep restriction, or when repId is among the reps listed for
     * it.
     */
    public boolean userCanAccessDocument(String templateId, String repId) {
        final SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        boolean hasPrivilage;
        boolean hasOtherRep;
        try {
            hasPrivilage = false;
            hasOtherRep = false;
            // Rows are kept when putnikRowid is non-null and non-empty, or when
            // kupacPodjelaGrupaTag is anything other than exactly ''. In SQLite, IS NOT '' is also
            // true for NULL, so a row with a NULL tag passes this filter too.
            c = getQuery(db, "select putnikRowId from Distributions where Distributions.anketaTemplateId = ? and (Distributions.putnikRowid not null and Distributions.putnikRowid is not '' " +
                    "or Distributions.kupacPodjelaGrupaTag is not '')", new String[]{templateId});
            boolean hadRecods = c.moveToFirst();
            if (!hadRecods) {
                hasPrivilage = true;
            }
            // A match anywhere in the rows grants access and stops the loop, even after other reps
            // were seen. Rows with an empty putnikRowid are skipped and change neither flag.
            // Access is denied only when at least one other rep is listed and repId never appears.
            for (; hadRecods; hadRecods = c.moveToNext()) {
                String s;
                s = c.getString(c.getColumnIndexOrThrow("putnikRowid"));
                if (StringUtil.isNullOrEmpty(s)) {
                    continue;
                }
                if (s.equals(repId)) {
                    hasPrivilage = true;
                    break;
                } else {
                    hasPrivilage = false;
                    hasOtherRep = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // This also covers rows that passed the filter only through the tag, because those rows
        // never set hasOtherRep.
        if (!hasOtherRep) {
            hasPrivilage = true; // not limited to other reps, so shown to all reps
        }

        return hasPrivilage;
    }

    /**
     * Returns null for a null id. A missing row throws NoDataException.
     */
    public Anketa getAnketaById(String id) throws NoDataException {
        Cursor c = null;
        Anketa item = null;
        if (id == null) {
            return null;
        }

        String sql = "select * from Anketa where id = ?";
        SQLiteDatabase db = getDatabase();
        boolean hadRecods;
        try {
            c = getQuery(db, sql, new String[]{id});
            hadRecods = c.moveToFirst();
            if (hadRecods) {
                item = mapAnketaToCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!hadRecods) {
            throw new NoDataException();
        }

        return item;
    }
}
