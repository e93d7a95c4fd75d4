package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.extended.DnevnikRadaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import org.json.JSONException;

/**
 * Save and update methods here share one rule: a null db makes the method open its own handle and
 * close it in finally, while a handle passed in is left open for the caller. Passing one handle
 * lets several writes share a connection.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

    public void saveDokumentBezIzvjestaja(SQLiteDatabase db, Dokument input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            // The opened handle replaces the null argument, so every write below, including the
            // item saves, goes through it.
            db = this.safeOpen(db);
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

            // Items are written before the Dokument row. If an item save throws, no Dokument row
            // is written, but items saved before it stay stored.
            if (input.stavke != null && input.stavke.size() > 0) {
                for (DokumentStavka s : input.stavke) {
                    // An item without a document id is tied to this document. This changes the
                    // caller's item object, not only the stored row.
                    if (StringUtil.isNullOrEmpty(s.dokumentId)) {
                        s.dokumentId = input.id;
                    }

                    // Items go through the same handle, so a self-opened handle is closed only
                    // once, here in finally.
                    this.saveDokumentStavka(db, s);
                }
            }

            values.put("rokPlacanja", input.rokPlacanja);
            values.put("datumVrijemeUnosa", DateTimeUtil.toISODateTime(input.datumVrijeme));
            values.put("datumIsporuke", input.datumIsporuke);
            values.put("datumDVO", input.datumDVO);
            values.put("datumValute", input.datumValute);

            values.put("rabatIznos", input.rabatIznos);
            values.put("porezIznos", input.porezIznos);
            values.put("osnovicaIznos", input.osnovicaIznos);
            values.put("proizvodiKolicina", input.proizvodiKolicina);

            // A null gps, putnikId or putnikNaziv is left out of the values instead of being
            // written as a null value.
            if (input.gps != null) {
                values.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }

            if (input.putnikId != null) {
                values.put("putnikId", input.putnikId);
            }

            if (input.putnikNaziv != null) {
                values.put("putnikNaziv", input.putnikNaziv);
            }

            values.put("brojDokumenta", input.brojDokumenta);

            values.put("URBrojDokumenta", input.URBrojDokumenta);
            values.put("ZKI", input.ZKI);
            values.put("JIR", input.JIR);
            values.put("originalRowId", input.originalRowId);

            this.replaceData(db, "Dokument", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    public void saveDokumentStavka(SQLiteDatabase db, DokumentStavka input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("id", input.id);
            values.put("dokumentId", input.dokumentId);
            values.put("sifra", input.sifra);
            values.put("naziv", input.naziv);
            values.put("cijena", input.cijena);
            values.put("kolicina", input.kolicina);
            values.put("osnovicaIznos", input.osnovicaIznos);
            values.put("porezPostotak", input.porezPostotak);
            values.put("porezIznos", input.porezIznos);
            values.put("ukupnoIznos", input.ukupnoIznos);
            values.put("rabatIznos", input.rabatIznos);
            values.put("rabatPostotak", input.rabatPostotak);
            values.put("rabatDodatniPostotak", input.rabatDodatniPostotak);
            values.put("rabatRedovniPostotak", input.rabatRedovniPostotak);
            values.put("napomena", input.napomena);
            values.put("sort", input.sort);
            values.put("prikazRabat", input.prikazRabat);

            if (input.pakiranje != null) {
                values.put("pakiranje", SPJsonWriter.PakiranjeToJson(input.pakiranje));
            }

            this.replaceData(db, "DokumentStavka", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    public void saveDnevnoIzvjesce(SQLiteDatabase db, DnevnoIzvjesce input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("datum", input.datum);
            values.put("lokacijaId", input.lokacijaId);
            values.put("fotografija", input.fotografija);
            values.put("anketa", input.anketa);
            values.put("dokumenata", input.dokumenata);
            values.put("iznos", input.iznos);
            values.put("posjeta", input.posjeta);
            values.put("poruka", input.poruka);
            values.put("priceScan", input.priceScan);

            values.put("prvoVrijeme", DateTimeUtil.toISODateTime(input.prvoVrijeme));

            this.replaceData(db, "DnevnoIzvjesce", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    /**
     * Same columns as saveDnevnoIzvjesce plus putnikId and putnikNaziv, so history rows are kept
     * per location and per putnik.
     */
    public void savePovijestLokacija(SQLiteDatabase db, DnevnoIzvjesce input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("datum", input.datum);
            values.put("lokacijaId", input.lokacijaId);
            values.put("putnikId", input.putnikId);
            values.put("putnikNaziv", input.putnikNaziv);
            values.put("fotografija", input.fotografija);
            values.put("anketa", input.anketa);
            values.put("dokumenata", input.dokumenata);
            values.put("iznos", input.iznos);
            values.put("posjeta", input.posjeta);
            values.put("poruka", input.poruka);
            values.put("priceScan", input.priceScan);

            values.put("prvoVrijeme", DateTimeUtil.toISODateTime(input.prvoVrijeme));

            this.replaceData(db, "PovijestLokacija", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    /**
     * INSERT or REPLACE proizvod
     */
    public void saveProizvod(SQLiteDatabase db, Proizvod input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("naziv", input.naziv);
            values.put("sifra", input.sifra);
            values.put("search", input.search);
            values.put("sort", input.sort);
            values.put("sort2", input.sort2);
            values.put("grupa", input.grupa);
            values.put("grupaSort", input.grupaSort);
            values.put("aktivan", input.aktivan);
            values.put("cijena", input.cijena);
            values.put("porezPostotak", input.porezPostotak);
            values.put("rabatPostotak", input.rabatPostotak);
            // proizvodId is left out of the values when null, as are the optional fields in the
            // other save methods.
            if (input.proizvodId != null) {
                values.put("proizvodId", input.proizvodId.toString());
            }

            this.replaceData(db, "Proizvod", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    /**
     * Writes the DnevnikRada row and then a Dogadjaj event row. Every call adds a new event with a
     * fresh id, even when the DnevnikRada row is only replaced.
     */
    public void saveDnevnikRada(SQLiteDatabase db, DnevnikRada input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            // A missing id is generated and stored back on input, so the caller sees the id that
            // was saved.
            if (input.id == null) {
                input.id = GuidUtil.newId();
            }

            values.put("id", input.id.toString());
            values.put("datum", input.datum);
            values.put("status", input.status);
            if (input.vrijemePocetka != null) {
                values.put("vrijemePocetka", DateTimeUtil.toISODateTime(input.vrijemePocetka));
            }

            if (input.vrijemeKraja != null) {
                values.put("vrijemeKraja", DateTimeUtil.toISODateTime(input.vrijemeKraja));
            }

            values.put("kilometriPocetak", input.kilometriPocetak);
            values.put("kilometriKraj", input.kilometriKraj);

            this.replaceData(db, "DnevnikRada", values);
            ContentValues values1 = new ContentValues();
            values1.put("id", GuidUtil.newId());
            values1.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
            values1.put("datum", input.datum);
            values1.put("status", input.status);
            // pocetak == 1 marks a start event. Any other value, including 0 or -1, is recorded as
            // an end event.
            if (input.pocetak == 1) {
                values1.put("tip", DogadjajTypeEnum.radnoVrijemePocetak.toString());
            } else {
                values1.put("tip", DogadjajTypeEnum.radnoVrijemeKraj.toString());
            }

            values1.put("opis", "");
            if (input.gps != null) {
                values1.put("gps", SPJsonWriter.GPSToJson(input.gps));
            }

            // The event's extra JSON carries the time and kilometres of the side it records. For
            // example, a start event with vrijemePocetka 08:00 and kilometriPocetak 1200 stores
            // those two values.
            DnevnikRadaDogadjajExtraData extra = new DnevnikRadaDogadjajExtraData();
            if (input.pocetak == 1) {
                extra.vrijeme = input.vrijemePocetka;
                extra.kilometri = input.kilometriPocetak;
            } else {
                extra.vrijeme = input.vrijemeKraja;
                extra.kilometri = input.kilometriKraj;
            }

            values1.put("extra", SPJsonWriter.DnevnikRadaDogadjajExtraDataToJSONObject(extra).toString());
            this.replaceData(db, "Dogadjaj", values1);
        } catch (JSONException e) {
            BrabetixApplication.getExceptionHandler().handle(e);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    /**
     * Unlike saveDnevnikRada, no Dogadjaj event is written, and input.id must already be set.
     */
    public void updateDnevnikRada(SQLiteDatabase db, DnevnikRada input) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("id", input.id.toString());
            values.put("datum", input.datum);
            values.put("status", input.status);
            if (input.vrijemePocetka != null) {
                values.put("vrijemePocetka", DateTimeUtil.toISODateTime(input.vrijemePocetka));
            }

            if (input.vrijemeKraja != null) {
                values.put("vrijemeKraja", DateTimeUtil.toISODateTime(input.vrijemeKraja));
            }

            values.put("kilometriPocetak", input.kilometriPocetak);
            values.put("kilometriKraj", input.kilometriKraj);

            this.replaceData(db, "DnevnikRada", values);
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

    /**
     * Folds one activity delta into both the daily report and the per-putnik location history.
     */
    public void recordDnevnoIzvjesce(SQLiteDatabase db, DnevnoIzvjesce d) {
        // A datum of zero or below is replaced before either table is touched, so both rows get
        // the same date.
        if (d.datum <= 0) {
            d.datum = DateTimeUtil.getDate(null);
        }

        this.updateDnevnoIzvjesce2(db, d);
        // putnikId and putnikNaziv are set on the caller's object after the daily report is
        // updated. Only the history table is keyed by putnik.
        d.putnikId = BrabetixApplication.getPutnikId(this);
        d.putnikNaziv = BrabetixApplication.getPutnikNaziv(this);
        this.updatePovijestLokacija(db, d);
        // A visit is recorded only for a non-empty location id.
        if (!StringUtil.isNullOrEmpty(d.lokacijaId)) {
            this.evidentirajObilazak(d.lokacijaId);
        }

    }

    public void updateDnevnoIzvjesce2(SQLiteDatabase db, DnevnoIzvjesce d) {
        // The lookup does not use db, and an existing row is deleted through db directly. A
        // non-null db is needed whenever a row already exists.
        DnevnoIzvjesce staroIzvjesce = this.getDnevnoIzvjesceByDatumLokacijaId(d.datum, d.lokacijaId);
        // A null id means no stored row. The returned object is then used as the zero base.
        if (staroIzvjesce.id != null) {
            this.deleteDnevnoIzvjesce(db, d.datum, d.lokacijaId);
        }

        staroIzvjesce.datum = d.datum;
        // Counters add up across calls. For example, a stored anketa of 2 plus a delta of 1 is
        // saved as 3.
        staroIzvjesce.anketa += d.anketa;
        staroIzvjesce.biljeska += d.biljeska;
        staroIzvjesce.dokumenata += d.dokumenata;
        staroIzvjesce.fotografija += d.fotografija;
        staroIzvjesce.iznos += d.iznos;
        staroIzvjesce.poruka += d.poruka;
        staroIzvjesce.posjeta += d.posjeta;
        staroIzvjesce.priceScan += d.priceScan;
        staroIzvjesce.lokacijaId = d.lokacijaId;
        staroIzvjesce.radnoVrijeme += d.radnoVrijeme;
        // The first stored prvoVrijeme is kept. A later delta fills it only while it is still
        // null.
        if (staroIzvjesce.prvoVrijeme == null) {
            staroIzvjesce.prvoVrijeme = d.prvoVrijeme;
        }

        // Delete and re-insert are separate statements with no transaction shown, so a failure in
        // between loses the old totals.
        this.saveDnevnoIzvjesce(db, staroIzvjesce);
    }

    public void updatePovijestLokacija(SQLiteDatabase db, DnevnoIzvjesce d) {
        DnevnoIzvjesce staroIzvjesce = this.getPovijestLokacijaByDatumLokacijaIdPutnikId(d.datum, d.lokacijaId, d.putnikId);
        if (staroIzvjesce.id != null) {
            this.deletePovijestLokacijaByPutnikId(db, d.datum, d.lokacijaId, d.putnikId);
        }

        staroIzvjesce.datum = d.datum;
        staroIzvjesce.lokacijaId = d.lokacijaId;
        staroIzvjesce.putnikId = d.putnikId;
        staroIzvjesce.putnikNaziv = d.putnikNaziv;
        staroIzvjesce.anketa += d.anketa;
        staroIzvjesce.biljeska += d.biljeska;
        staroIzvjesce.dokumenata += d.dokumenata;
        staroIzvjesce.fotografija += d.fotografija;
        staroIzvjesce.iznos += d.iznos;
        staroIzvjesce.poruka += d.poruka;
        staroIzvjesce.posjeta += d.posjeta;
        staroIzvjesce.priceScan += d.priceScan;
        staroIzvjesce.radnoVrijeme += d.radnoVrijeme;
        if (staroIzvjesce.prvoVrijeme == null) {
            staroIzvjesce.prvoVrijeme = d.prvoVrijeme;
        }

        this.savePovijestLokacija(db, staroIzvjesce);
    }

    public void deleteDnevnoIzvjesce(SQLiteDatabase db, int datum, String lokacijaId) {
        // ids are bound as arguments; String.valueOf keeps a null id as the text "null"
        String sql = "DELETE FROM DnevnoIzvjesce where datum = " + String.valueOf(datum) + " and lokacijaId = ?";
        db.execSQL(sql, new Object[]{String.valueOf(lokacijaId)});
    }

    public int deletePovijestLokacija(SQLiteDatabase db, int datum, String lokacijaId, String putnikId) {
        // A null lokacijaId or putnikId never matches a row, because = with a bound text value
        // does not match NULL. Returns the number of rows deleted.
        return db.delete("PovijestLokacija", "datum = " + String.valueOf(datum) + " and lokacijaId = ? and putnikId = ?", new String[]{String.valueOf(lokacijaId), String.valueOf(putnikId)});
    }

    public int deletePovijestLokacijaByPutnikId(SQLiteDatabase db, int datum, String lokacijaId, String putnikId) {
        return db.delete("PovijestLokacija", "datum = " + String.valueOf(datum) + " and lokacijaId = ?  and putnikId = ?", new String[]{String.valueOf(lokacijaId), String.valueOf(putnikId)});
    }

    public void updateDnevnoIzvjesceDeprecated(SQLiteDatabase db, int datum) {
        boolean soloOperation = false;

        if (db == null) {
            soloOperation = true;
            db = this.safeOpen(db);
        }

        try {
            StringBuilder sql = new StringBuilder();
            // l holds the distinct (datum, lokacijaId) pairs with any activity that day. The
            // grouped subqueries span all dates and are narrowed by the join on datum. dokumenata
            // counts every document, while iznos sums ukupnoIznos only where storno = 0. Surveys
            // with tipAnkete 3 count toward posjeta along with posjeta, updateKupac and noviKupac
            // events. All other surveys count as anketa. Only the message join also pairs rows
            // whose lokacijaId is null on both sides.
            sql.append("insert into DnevnoIzvjesce(datum, lokacijaId, fotografija, anketa, dokumenata, iznos, posjeta, poruka, priceScan)").append(" select").append("   l.datum,").append("   l.lokacijaId,").append("   coalesce(f.f, 0) f,").append("   coalesce(a.a, 0) a,").append("   coalesce(d.d, 0) d,").append("   coalesce(d.iznos, 0) iznos,").append("   coalesce(v.v, 0) + coalesce(a1.a, 0) posjeta,").append("   coalesce(p.p, 0) poruka,").append("   coalesce(ps.ps, 0) ps").append(" from").append("  (select datum, lokacijaId from Anketa where status in (1,2) and datum = ?").append(" union").append("  select datum, lokacijaId from PriceScan where status in (1,2) and datum = ?").append(" union").append(" \tselect datum, lokacijaId from Foto where datum = ?").append(" union").append(" \tselect datum, lokacijaId from Dogadjaj where status in (1,2) and datum = ?").append(" union").append("\tselect datum, lokacijaId from Dokument where status in (1,2) and datum = ? ) l").append(" left outer join").append("  (select datum, lokacijaId, count(*) as d, sum(case when storno = 0 then ukupnoIznos else 0 end) as iznos from Dokument where status in (1,2) group by datum, lokacijaId").append(" ) d on d.datum = l.datum and d.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as f from Foto where status in (1,2) group by datum, lokacijaId").append(" ) f on f.datum = l.datum and f.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as a from Anketa inner join AnketaTemplate on Anketa.templateId = AnketaTemplate.id where status in (1,2) and tipAnkete not in (3) group by datum, lokacijaId").append(" ) a on a.datum = l.datum and a.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as a from Anketa inner join AnketaTemplate on Anketa.templateId = AnketaTemplate.id where status in (1,2) and tipAnkete in (3) group by datum, lokacijaId").append(" ) a1 on a1.datum = l.datum and a1.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as ps from PriceScan where status in (1,2) group by datum, lokacijaId").append(" ) ps on ps.datum = l.datum and ps.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as v from Dogadjaj where status in (1,2) and tip in ('posjeta', 'updateKupac', 'noviKupac') group by datum, lokacijaId").append(" ) v on v.datum = l.datum and v.lokacijaId = l.lokacijaId").append(" left outer join").append("  (select datum, lokacijaId, count(*) as p from Dogadjaj where status in (1,2) and tip = 'poruka' group by datum, lokacijaId").append(" ) p on p.datum = l.datum and (p.lokacijaId = l.lokacijaId or (p.lokacijaId is null and l.lokacijaId is null))");
            // The day's rows are removed first, so the insert below rebuilds that date from the
            // source tables.
            db.execSQL("delete from DnevnoIzvjesce where datum = " + datum);
            // Each of the five placeholders in the union takes datum. The argument count must
            // match if a branch is added or removed.
            db.execSQL(sql.toString(), new Object[]{datum, datum, datum, datum, datum});
            StringBuilder sql1 = new StringBuilder();
            // prvoVrijeme becomes the earliest timestamp across all sources for each pair, taken
            // from datumVrijemeUnosa for documents. A pair with no match in the subquery gets a
            // null value.
            sql1.append("update DnevnoIzvjesce").append(" set prvoVrijeme = (").append(" select min(datumVrijeme)").append(" from").append("  (select datum, lokacijaId, datumVrijeme from Anketa where status in (1,2) and datum = ?").append(" union").append(" \tselect datum, lokacijaId, datumVrijeme from Dogadjaj where status in (1,2) and datum = ?").append(" union").append(" \tselect datum, lokacijaId, datumVrijeme from Foto where datum = ?").append(" union").append("  select datum, lokacijaId, datumVrijeme from PriceScan where status in (1,2) and datum = ?").append(" union").append("\tselect datum, lokacijaId, datumVrijemeUnosa from Dokument where status in (1,2) and datum = ? ) l").append(" where DnevnoIzvjesce.datum = l.datum and DnevnoIzvjesce.lokacijaId = l.lokacijaId").append(" group by datum, lokacijaId)");
            db.execSQL(sql1.toString(), new Object[]{datum, datum, datum, datum, datum});
        } finally {
            if (soloOperation) {
                this.safeClose(db);
            }

        }

    }

}
