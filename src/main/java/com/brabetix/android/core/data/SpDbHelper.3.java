package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.entity.CGeneration;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.extended.DistributionItem;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.ProizvodListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The save methods here accept a null db. In that case they open a connection and close it when
 * they finish, while a connection passed in stays open for the caller.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    /**
     * The cursor is closed even if reading fails. A query with no rows gives an empty list.
     */
    public ArrayList<ProizvodListView> getSimpleProizvodArrayList(
            String search) {

        ArrayList<ProizvodListView> items = new ArrayList<>();

        SQLiteDatabase db = getDatabase();

        Cursor c = null;
        try {
            c = getCursorSimpleProizvod(db, search);

            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c
                    .moveToNext()) {
                items.add(cursorToSimpleProizvod(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;

    }

    /**
     * Each space-separated word of the search must appear in the search column. For example, "ab
     * cd" becomes (search like '%ab%') and (search like '%cd%'). With a search, limit is ignored.
     * With a null or empty search, the first limit rows by sort are returned.
     */
    public ArrayList<Lokacija> getLokacijaArrayList(String search, int limit) {

        Cursor c = null;
        String sql = "select * from Lokacija ";

        ArrayList<Lokacija> items = new ArrayList<>();

        if (search != null && !"".equals(search)) {

            // The text is escaped before it is placed into the SQL string.
            search = StringUtil.sqlEscapeString(search);

            // Consecutive spaces give empty words, and an empty word becomes like '%%', which
            // matches any non-null search value.
            String[] keys = search.split(" ");
            String sep = "";
            StringBuilder where = new StringBuilder();

            // every word of the search must match
            for (String key : keys) {

                where.append(sep).append("(search like '%").append(key)
                        .append("%')");

                // The first condition gets no separator, and every later one is joined with " and
                // ".
                if (sep.equals("")) {
                    sep = " and ";
                }
            }

            sql += "where (" + where.toString() + ") order by sort";
        } else {
            sql += "order by sort limit " + limit;
        }

        SQLiteDatabase db = getDatabase();

        try {
            c = getQuery(db, sql, null);
            for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c
                    .moveToNext()) {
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
     * The connection is owned by the caller when db is given and is then left open. When db is
     * null, a connection is opened here and closed again after the write.
     */
    public void setAppDictionary(SQLiteDatabase db, String id, String value) {

        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("value", value);

        boolean needToClose = false;

        if (db == null) {
            db = safeOpen(db);
            needToClose = true;
        }

        replaceData(db, "AppDictionary", values);

        if (needToClose) {
            safeClose(db);
        }
    }

    /**
     * This opens its own connection, closes it even if the delete throws, and returns what
     * deleteData returns.
     */
    public int delAppDictionary(String id) {

        SQLiteDatabase db = safeOpen(null);

        try {
            return deleteData(db, "AppDictionary", id);
        } finally {
            safeClose(db);
        }
    }

    public JsonActivateObject getActivation() {

        return (JsonActivateObject) getAppDictionary("activation");
    }

    public void setActivation(JsonActivateObject activation) {

        setActivation(SPJsonWriter.ActivationToJson(activation));
    }

    /**
     * The connection is opened here and passed on, so setAppDictionary does not close it itself.
     */
    public void setActivation(String activation) {

        SQLiteDatabase db = safeOpen(null);

        try {
            setAppDictionary(db, "activation", activation);
        } finally {
            safeClose(db);
        }
    }

    public void delActivation() {

        delAppDictionary("activation");
    }

    /**
     * Runs every deactivate statement inside one transaction, so they are committed together.
     * Unlike resetData, AppDictionary statements are not filtered out here, so they run too.
     */
    public void deactivate() {

        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        DbInitializator dbInit = new DbInitializator();
        dbInit.initTableNames();

        for (String sql : dbInit.GetDeactivateSqls()) {
            db.execSQL(sql);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears the working data while keeping the activation. When a generation record exists, its
     * counters are rewritten to 0, so the next sync starts from generation 0.
     */
    public void resetData() {

        SQLiteDatabase db = getDatabase();

        CGeneration gen = (CGeneration) getAppDictionary("generation");

        db.beginTransaction();

        // With no stored generation, the generation rows are left alone and only the tables are
        // cleared.
        if (gen != null) {

            gen.generation = 0;
            gen.maxGeneration = 0;

            BrabetixApplication.setGeneration(0L);

            // This is rebuilt in the same field layout as the stored generation record, with
            // generation and maxGeneration already set to 0. A JSONException is only printed, so
            // the record may then be written with fewer fields.
            JSONObject result = new JSONObject();

            try {
                result.put("dataPackageItemID", gen.dataPackageItemID);
                result.put("dataTransferID", gen.dataTransferID);
                result.put("generation", gen.generation);
                result.put("isLast", gen.isLast);
                result.put("maxGeneration", gen.maxGeneration);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both rows are deleted first so the two inserts cannot collide with existing ids.
            // "generation" stores the JSON object, while "maxGeneration" stores a plain 0.
            db.execSQL("delete from AppDictionary where id = 'generation' or id = 'maxGeneration'");
            db.execSQL("insert into AppDictionary select 'generation' id, ? value",
                    new Object[]{result.toString()});
            db.execSQL("insert into AppDictionary select 'maxGeneration' id, 0 value");
        }

        DbInitializator dbInit = new DbInitializator();
        dbInit.initTableNames();

        // the app dictionary (activation, generation) is kept
        for (String sql : dbInit.GetDeactivateSqls()) {
            // The activation and the freshly reset generation live in AppDictionary, so any
            // statement that mentions that table is skipped.
            if (!sql.contains("AppDictionary")) {
                db.execSQL(sql);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * When db is null, this method opens its own connection and closes it in finally. A connection
     * passed in by the caller stays open.
     */
    public void saveLokacija(SQLiteDatabase db, Lokacija l) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            ContentValues values = new ContentValues();
            values.put("id", l.id.toString());
            values.put("adresa1", l.adresa1);
            values.put("nacinPlacanjaId", l.nacinPlacanjaId);
            if (!"null".equals(l.napomena)) {
                values.put("napomena", l.napomena);
            }
            values.put("naziv", l.naziv);
            values.put("nazivKupac", l.nazivKupac);
            values.put("search", l.search);
            values.put("sifra", l.sifra);
            values.put("sifraKupac", l.sifraKupac);
            values.put("sort", l.sort);
            values.put("aktivan", l.aktivan);
            values.put("blokiran", l.blokiran);
            values.put("rabat", l.rabat);
            values.put("rokPlacanja", l.rokPlacanja);
            values.put("statusKupcaId", (l.statusKupcaId == null) ? null : l.statusKupcaId);
            values.put("tags", l.tags);
            values.put("cjenikId", l.cjenikId);
            values.put("adresaKupac", l.adresaKupac);
            values.put("status", l.status);
            // gps is set only when it is non-empty. Otherwise the column is left out of the
            // values.
            if (!StringUtil.isNullOrEmpty(l.gps)) {
                values.put("gps", l.gps);
            }
            if (l.kontakt != null) {
                values.put("kontakt", SPJsonWriter.ContactToJson(l.kontakt));
            }
            if (l.napomena != null) {
                values.put("napomena", l.napomena);
            }

            replaceData(db, "Lokacija", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    public void saveAnketaTemplate(SQLiteDatabase db, AnketaTemplate input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("naziv", input.naziv);
            values.put("description", input.description);
            values.put("sort", input.sort);
            values.put("aktivan", input.aktivan);
            values.put("koristiPredupis", input.koristiPredupis);
            // These are the numbers that get stored, so reordering the enum does not change them.
            // A type not listed here leaves tipAnkete out of the values.
            switch (input.tipAnkete) {
                case anketa:
                    values.put("tipAnkete", 0);
                    break;
                case radniNalogInput:
                    values.put("tipAnkete", 1);
                    break;
                case radniNalogOutput:
                    values.put("tipAnkete", 2);
                    break;
                case extraInfo:
                    values.put("tipAnkete", 3);
                    break;
                case globalnaAnketa:
                    values.put("tipAnkete", 4);
                    break;
            }

            String json = SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja);

            values.put("pitanja", json);

            replaceData(db, "AnketaTemplate", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    public void saveDistribution(SQLiteDatabase db, DistributionItem input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            ContentValues values = new ContentValues();
            // Every call generates a new id, so saving the same item twice cannot collide on id.
            values.put("id", GuidUtil.newId());
            values.put("anketaTemplateId", input.anketaTemplateId);
            values.put("putnikRowid", input.putnikRowid);
            values.put("kupacPodjelaGrupaTag", input.kupacPodjelaGrupaTag);

            replaceData(db, "Distributions", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    public int deleteDistributionWithAnketaTemplateKey(SQLiteDatabase db, String id) {
        return db.delete("Distributions", "anketaTemplateId=?", new String[]{id});
    }

    /**
     * This matches rows on the anketaTemplateId column, the same column as the method above.
     */
    public int deleteDistributionWithPriceScanTemplateKey(SQLiteDatabase db, String id) {
        return db.delete("Distributions", "anketaTemplateId=?", new String[]{id});
    }

    /**
     * Saves a survey and, on its first change to status 1, adds one survey to the daily report.
     * The variants below store the same columns without touching the report.
     */
    public void saveAnketa(SQLiteDatabase db, Anketa input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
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
            values.put("description", input.description);
            String json = SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja);
            values.put("pitanja", json);
            values.put("datumVrijeme",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            values.put("extra", input.extra);

            // counted in the daily report only when it first changes to status 1
            if (input.status == 1 && (getLastStatus(db, "Anketa", input.id) == 0)
                    && (StringUtil.isNullOrEmpty(input.putnikId) || input.putnikId.equals(BrabetixApplication.getPutnikId(SpDbHelper.this)))) {

                DnevnoIzvjesce di = new DnevnoIzvjesce();
                di.anketa = 1;
                di.lokacijaId = input.lokacijaId;
                di.prvoVrijeme = input.datumVrijeme;
                di.datum = input.datum;
                di.putnikId = input.putnikId;
                di.putnikNaziv = input.putnikNaziv;
                this.recordDnevnoIzvjesce(db, di);
            }

            // The row is written only after the report check, because getLastStatus must see the
            // status stored before this save. Moving the write earlier would make the status look
            // unchanged, and the report would never be recorded.
            replaceData(db, "Anketa", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    /**
     * This stores the same columns as saveAnketa but never records a daily report entry.
     */
    public void saveAnketaBezIzvjestaja(SQLiteDatabase db, Anketa input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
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
            values.put("description", input.description);
            String json = SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja);
            values.put("pitanja", json);
            values.put("datumVrijeme",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            values.put("extra", input.extra);

            replaceData(db, "Anketa", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    /**
     * This stores the same columns as saveAnketa and also records no daily report entry.
     */
    public void saveAnketaPredupis(SQLiteDatabase db, Anketa input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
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
            values.put("description", input.description);
            String json = SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja);
            values.put("pitanja", json);
            values.put("datumVrijeme",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            values.put("extra", input.extra);

            replaceData(db, "Anketa", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    /**
     * entryType and dataType must be non-null, because their toString() is stored. Unlike the
     * other entities, id is stored as given.
     */
    public void saveFoto(SQLiteDatabase db, Foto input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            ContentValues values = new ContentValues();
            values.put("id", input.id);
            values.put("datum", input.datum);
            values.put("lokacijaId", input.lokacijaId);
            values.put("status", input.status);
            values.put("napomena", input.napomena);

            values.put("datumVrijeme",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            values.put("filePath", input.filePath);
            values.put("entryType", input.entryType.toString());
            values.put("dataType", input.dataType.toString());
            values.put("fileUrl", input.fileUrl);
            values.put("vezanoDogadjajId", input.vezanoDogadjajId);
            values.put("tags", input.tags);
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }

            // Only entries of type foto are counted in the daily report. Other entry types are
            // stored without a report, even when their status is 1.
            if (input.status == 1 && input.entryType == Foto.EntryType.foto && (getLastStatus(db, "Foto", input.id) == 0)
                    && (StringUtil.isNullOrEmpty(input.putnikId) || input.putnikId.equals(BrabetixApplication.getPutnikId(SpDbHelper.this)))) {

                DnevnoIzvjesce di = new DnevnoIzvjesce();
                di.fotografija = 1;
                di.lokacijaId = input.lokacijaId;
                di.prvoVrijeme = input.datumVrijeme;
                di.datum = input.datum;
                di.putnikId = input.putnikId;
                di.putnikNaziv = input.putnikNaziv;
                this.recordDnevnoIzvjesce(db, di);
            }

            // This is written after the report check, for the same reason as in saveAnketa.
            replaceData(db, "Foto", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    /**
     * This stores the same columns as saveFoto without a daily report entry. It keeps the
     * previously stored file path when the input has none.
     */
    public void saveFotoBezIzvjestaja(SQLiteDatabase db, Foto input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            // The stored path is read before the row is replaced, because after replaceData the
            // old value could no longer be read back.
            String filePath = this.getFotoPath(db, input.id);

            ContentValues values = new ContentValues();
            values.put("id", input.id);
            values.put("datum", input.datum);
            values.put("lokacijaId", input.lokacijaId);
            values.put("status", input.status);
            values.put("napomena", input.napomena);

            values.put("datumVrijeme",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            // keep the stored file path when the input has none
            if (StringUtil.isNullOrEmpty(input.filePath)) {
                values.put("filePath", filePath);
            } else {
                values.put("filePath", input.filePath);
            }
            values.put("fileUrl", input.fileUrl);
            values.put("entryType", input.entryType.toString());
            values.put("dataType", input.dataType.toString());
            values.put("vezanoDogadjajId", input.vezanoDogadjajId);
            values.put("tags", input.tags);
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }

            replaceData(db, "Foto", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }

    /**
     * vrstaTransakcije must be non-null, because its name() is stored as the transaction type
     * code.
     */
    public void saveDokument(SQLiteDatabase db, Dokument input) {
        boolean needToClose = false;

        if (db == null) {
            needToClose = true;
            db = safeOpen(db);
        }

        try {

            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("datum", input.datum);
            values.put("lokacijaId", input.lokacijaId);
            values.put("nacinPlacanjaId", input.nacinPlacanjaId);
            values.put("nacinDostaveId", input.nacinDostaveId);
            values.put("vrstaTransakcijeSifra", input.vrstaTransakcije.name());
            values.put("cjenikId", input.cjenikId);
            values.put("status", input.status);
            values.put("iznos", input.iznos);
            values.put("ukupnoIznos", input.ukupnoIznos);
            values.put("rabatRedovni", input.rabatRedovniPostotak);
            values.put("rabatDodatni", input.rabatDodatniPostotak);
            values.put("brStavaka", input.brStavaka);
            values.put("brProizvoda", input.brProizvoda);
            values.put("napomena", input.napomena);
            if (input.stavke != null) {
            }
            values.put("rokPlacanja", input.rokPlacanja);
            values.put("datumVrijemeUnosa",
                    DateTimeUtil.toISODateTime(input.datumVrijeme));
            values.put("datumIsporuke", input.datumIsporuke);
            values.put("datumDVO", input.datumDVO);
            values.put("datumValute", input.datumValute);
            values.put("rabatIznos", input.rabatIznos);
            values.put("porezIznos", input.porezIznos);
            values.put("osnovicaIznos", input.osnovicaIznos);
            values.put("proizvodiKolicina", input.proizvodiKolicina);
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }
            values.put("brojDokumenta", input.brojDokumenta);
            values.put("URBrojDokumenta", input.URBrojDokumenta);
            values.put("ZKI", input.ZKI);
            values.put("JIR", input.JIR);
            values.put("originalRowId", input.originalRowId);
            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }
            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }

            // Each document is counted once, when its status first moves from 0 to 1. It is
            // counted only if it has no putnik or belongs to the current putnik.
            if (input.status == 1 && getLastStatus(db, "Dokument", input.id) == 0
                    && (StringUtil.isNullOrEmpty(input.putnikId) || input.putnikId.equals(BrabetixApplication.getPutnikId(SpDbHelper.this)))) {

                DnevnoIzvjesce di = new DnevnoIzvjesce();
                di.dokumenata = 1;
                di.lokacijaId = input.lokacijaId;
                di.prvoVrijeme = input.datumVrijeme;
                di.datum = input.datum;
                di.putnikId = input.putnikId;
                di.putnikNaziv = input.putnikNaziv;

                // storno documents add no amount
                if (!input.getStorno()) {
                    di.iznos = input.ukupnoIznos;
                }

                this.recordDnevnoIzvjesce(db, di);
            }

            // This is written after the report check, so getLastStatus still returns the
            // previously stored status.
            replaceData(db, "Dokument", values);

        } finally {
            if (needToClose) {
                safeClose(db);
            }
        }

    }
}
