package com.brabetix.android.core.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.entity.CVrstaTransakcije;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONException;

public abstract class SpDbHelper extends SQLiteOpenHelper {

    /**
     * Builds one row per transaction type from the app dictionary, in dictionary order. Each row
     * is linked to an unfinished document for this location and flagged if a document of that type
     * was sent today.
     */
    public ArrayList<AnketaTransakcijaListView> getVrstaTransakcijeByLokacijaArrayList(String lokacijaId) {
        ArrayList<BasicListView> nedovrseniDokumenti = getNedovrseniDokumentiIdByLokacijaArrayList(lokacijaId);
        ArrayList<CVrstaTransakcije> vrsteTransakcija = getVrstaTransakcijaArrayList();
        ArrayList<BasicListView> sentDocumentsToday = getAllSentDocumentsForLocationToday(lokacijaId);
        ArrayList<AnketaTransakcijaListView> result = new ArrayList<>();
        for (CVrstaTransakcije vt : vrsteTransakcija) {
            AnketaTransakcijaListView toAdd = new AnketaTransakcijaListView();
            toAdd.id = vt.id;
            toAdd.naziv = vt.naziv;
            toAdd.spremljenoId = null;
            toAdd.type = AnketaTransakcijaListView.DataType.TRANSAKCIJA;
            // Neither loop breaks. If several unfinished documents share a type, the last one in
            // cursor order wins; any document of that type sent today marks the type as submitted.
            for (BasicListView nd : nedovrseniDokumenti)
                if (nd.naziv.equalsIgnoreCase(toAdd.id))
                    toAdd.spremljenoId = nd.id;
            for (BasicListView nd : sentDocumentsToday)
                if (nd.naziv.equalsIgnoreCase(toAdd.id)) {
                    toAdd.isSubmitted = 1;
                }
            result.add(toAdd);
        }
        return result;
    }

    public ArrayList<CVrstaTransakcije> getVrstaTransakcijaArrayList() {
        CVrstaTransakcije[] raw = (CVrstaTransakcije[]) getAppDictionary("vrsteTransakcija");
        ArrayList<CVrstaTransakcije> result = new ArrayList<>();
        // An empty dictionary array gives an empty list.
        for (CVrstaTransakcije a : raw)
            result.add(a);
        return result;
    }

//region Dokument
    public ArrayList<BasicListView> getNedovrseniDokumentiIdByLokacijaArrayList(String lokacijaId) {
        ArrayList<BasicListView> result = new ArrayList<BasicListView>();
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        try {
            // Unfinished documents are status 0 rows. Rows with no putnikId count for every user;
            // others only for the current one.
            String sql = "select id, vrstaTransakcijeSifra  from Dokument where status=0 and lokacijaId=? and (putnikId is null or putnikId = ?)";
            String[] sqlArgs = new String[]{lokacijaId, BrabetixApplication.getPutnikId(this)};
            c = getQuery(db, sql, sqlArgs);
            boolean hadRecods = c.moveToFirst();
            while (hadRecods) {
                BasicListView data = new BasicListView();
                data.id = c.getString(c.getColumnIndex("id"));
                data.naziv = c.getString(c.getColumnIndex("vrstaTransakcijeSifra"));
                result.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public ArrayList<BasicListView> getAllSentDocumentsForLocationToday(String lokacijaId) {
        ArrayList<BasicListView> result = new ArrayList<BasicListView>();
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        Calendar calendar = Calendar.getInstance();
        int datum = DateTimeUtil.getDate(calendar.getTime());
        try {
            // Only sent documents (status above 0) whose integer datum equals today's value from
            // DateTimeUtil.getDate count. Documents from earlier days do not set isSubmitted.
            String sql = "select id, vrstaTransakcijeSifra  from Dokument where status>0 and lokacijaId=? and " +
                    "(putnikId is null or putnikId = ?) and datum = " + String.valueOf(datum);
            String[] sqlArgs = new String[]{lokacijaId, BrabetixApplication.getPutnikId(this)};
            c = getQuery(db, sql, sqlArgs);
            boolean hadRecods = c.moveToFirst();
            while (hadRecods) {
                BasicListView data = new BasicListView();
                data.id = c.getString(c.getColumnIndex("id"));
                data.naziv = c.getString(c.getColumnIndex("vrstaTransakcijeSifra"));
                result.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
//endregion

//region Poruka
    public int getPorukaMaxBrojac() {
        Cursor c = null;
        int item = 0;
        String sql = "select max(brojac) from Poruka";
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, null);
            // On an empty table max() yields a single NULL row, which getInt reads as 0, so 0
            // means either no messages or a top counter of 0.
            if (c.moveToFirst()) {
                item = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    public int getPorukaMinBrojac() {
        Cursor c = null;
        int item = 0;

        String sql = "select min(brojac) from Poruka";
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, null);
            // As with the max, an empty table gives 0.
            if (c.moveToFirst()) {
                item = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    public ArrayList<Poruka> getPorukaArrayListAll(boolean onlyUnread) {
        Cursor c = null;
        // The left outer join keeps messages that have no matching Dogadjaj row; their Dogadjaj
        // columns come back NULL.
        String sql = "select Poruka.*, Dogadjaj.porukaId, Dogadjaj.datum, Dogadjaj.status, Dogadjaj.gps, " +
                "Dogadjaj.extra, Dogadjaj.putnikId, Dogadjaj.PutnikNaziv from Poruka left outer join Dogadjaj on Poruka.id = Dogadjaj.id";
        if (onlyUnread)
            sql += " where procitana = 0";
        sql += " order by brojac desc";
        ArrayList<Poruka> items = new ArrayList<Poruka>();
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, null);
            boolean hadRecods = c.moveToFirst();
            // The date formats are created once per call and reused for every row of the cursor.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", BrabetixApplication.getLocale());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", BrabetixApplication.getLocale());
            while (hadRecods) {
                Poruka data = mapPorukaCursor(c, sdf1, sdf2);
                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public int getPorukaUnreadCount() {
        Cursor c = null;
        // Counts only unread messages not bound to a location, treating NULL and empty string
        // alike.
        String sql = "select count (*) from Poruka where procitana = 0 and (lokacijaId is null or lokacijaId = '')";
        int count = 0;
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, null);
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    public ArrayList<Poruka> getPorukaArrayList(String lokacijaId, boolean onlyUnread, int offset) {
        Cursor c = null;
        String[] sqlArgs = null;
        String sql = "select Poruka.*, Dogadjaj.extra from Poruka " +
                "left outer join Dogadjaj on Poruka.id = Dogadjaj.id " +
                "where (Dogadjaj.Status is null or Dogadjaj.Status in (1,2))";
        // With a location, a wider column set including Dogadjaj.tip is selected and the location
        // is bound as a parameter. Without one, the base query's filter is extended instead.
        if (lokacijaId != null) {
            sql = "select Poruka.*, Dogadjaj.porukaId, Dogadjaj.datum, Dogadjaj.status, Dogadjaj.gps, " +
                    "Dogadjaj.extra, Dogadjaj.putnikId, Dogadjaj.PutnikNaziv, Dogadjaj.tip from Poruka " +
                    "left outer join Dogadjaj on Poruka.id = Dogadjaj.id";
            sql += " where Poruka.lokacijaId = ?";
            sqlArgs = new String[]{lokacijaId};
        }
        else
            sql += " and Poruka.lokacijaId is null or Poruka.lokacijaId = '' or Poruka.type = 0";
        if (onlyUnread) {
            sql += " and Poruka.procitana = 0";
        }
        sql += " and Dogadjaj.status in (1,2) ";
        // Pages of at most 1000 rows. For example, offset 2000 skips the 2000 highest brojac
        // values and returns up to the next 1000.
        sql += " order by Poruka.brojac desc limit " + String.valueOf(offset) + ", " + String.valueOf(1000);
        ArrayList<Poruka> items = new ArrayList<Poruka>();
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, sqlArgs);
            boolean hadRecods = c.moveToFirst();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", BrabetixApplication.getLocale());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", BrabetixApplication.getLocale());
            while (hadRecods) {
                Poruka data = mapPorukaCursor(c, sdf1, sdf2);
                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public ArrayList<BasicListView> getPorukaZapocete(String lokacijaId) {
        Cursor c = null;
        String[] sqlArgs = null;
        // The inner join drops messages without a Dogadjaj row. Only events with status 0 are
        // listed, and naziv carries the event datum.
        String sql = "select Poruka.id as id, Dogadjaj.datum as datum, Dogadjaj.status from Poruka " +
                "inner join Dogadjaj on Poruka.id = Dogadjaj.Id " +
                " where Dogadjaj.status = " + String.valueOf(0);
        if (lokacijaId != null) {
            sql += " and Dogadjaj.lokacijaId = ? ";
            sqlArgs = new String[]{lokacijaId};
        }
        else
            sql += " and Dogadjaj.lokacijaId is null ";
        sql += " order by brojac desc";
        ArrayList<BasicListView> items = new ArrayList<BasicListView>();
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, sqlArgs);
            boolean hadRecods = c.moveToFirst();
            while (hadRecods) {
                BasicListView item = new BasicListView();
                item.id = c.getString(c.getColumnIndex("id"));
                item.naziv = c.getString(c.getColumnIndex("datum"));
                items.add(item);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    public Poruka getPorukaById(String id) {
        Cursor c = null;
        // Dogadjaj.datum is aliased so the mapper's optional "datum" column check does not pick it
        // up.
        String sql = "select Poruka.*, Dogadjaj.porukaId, Dogadjaj.datum as dogadjajDatum, Dogadjaj.status, Dogadjaj.gps, " +
                "Dogadjaj.extra, Dogadjaj.putnikId, Dogadjaj.PutnikNaziv from Poruka " +
                "left outer join Dogadjaj on Poruka.id = Dogadjaj.id " +
                " where Poruka.id = ? ";
        Poruka item = null;
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, new String[]{id});
            // Returns null when no message has this id.
            if (c.moveToFirst()) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", BrabetixApplication.getLocale());
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", BrabetixApplication.getLocale());
                item = mapPorukaCursor(c, sdf1, sdf2);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    public int getPorukaMinDate(String lokacijaId, int type) {
        Cursor c = null;
        int result = 0;
        String[] sqlArgs = null;
        String sql = "select min(datumVrijeme) from Poruka";
        // A negative type disables the type filter. The location clause then has to open the WHERE
        // itself instead of appending with AND.
        if (type >= 0)
           sql += " where type = " + String.valueOf(type);
        if (lokacijaId != null) {
            if (type >= 0)
                sql += " and lokacijaId = ?";
            else
                sql += " where lokacijaId = ?";
            sqlArgs = new String[]{lokacijaId};
        }
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, sqlArgs);
            boolean hadRecods = c.moveToFirst();
            // Returns 0 when there are no matching rows or the minimum is NULL or empty.
            if (hadRecods) {
                String date = c.getString(0);
                if(! StringUtil.isNullOrEmpty(date)){
                    result = DateTimeUtil.getDate(DateTimeUtil.fromISODate(date));
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * sdf1 parses date-only values and sdf2 full timestamps with milliseconds and zone offset.
     * Both are passed in so one pair serves a whole cursor.
     */
    protected Poruka mapPorukaCursor(Cursor c, SimpleDateFormat sdf1, SimpleDateFormat sdf2) {
        Poruka item = new Poruka();
        // The columns read here without an index check must be present in every query that uses
        // this mapper.
        item.id = c.getString(c.getColumnIndex("id"));
        item.datum = DateTimeUtil.getDate(DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")), sdf1));
        item.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        item.autor = c.getString(c.getColumnIndex("autor"));
        item.conversationId = c.getString(c.getColumnIndex("conversationId"));
        item.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")), sdf2);
        item.dogadjajDatumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("dogadjajDatumVrijeme")),
                sdf1);
        item.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
        item.procitana = c.getInt(c.getColumnIndex("procitana"));
        item.tekst = c.getString(c.getColumnIndex("tekst"));
        item.vezano = c.getString(c.getColumnIndex("vezano"));
        item.vezanoDogadjajId = c.getString(c.getColumnIndex("vezanoDogadjajId"));
        item.type = c.getInt(c.getColumnIndex("type"));
        item.brojac = c.getInt(c.getColumnIndex("brojac"));
        item.avatarUrl = c.getString(c.getColumnIndex("avatarUrl"));
        if(!StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("datumVrijemeDolaska"))))
            item.datumVrijemeDolaska = DateTimeUtil.fromISODateTime(
                c.getString(c.getColumnIndex("datumVrijemeDolaska")),
                sdf2);
        // Enum valueOf throws IllegalArgumentException for a name the enum does not define, so the
        // stored text must match a DogadjajTypeEnum constant exactly.
        if (!StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("vezaniDogadjajTip"))))
            item.vezaniDogadjajTip = DogadjajTypeEnum.valueOf(c.getString(c.getColumnIndex("vezaniDogadjajTip")));
        // The three queries select different Dogadjaj columns, so each optional column is read
        // only when getColumnIndex finds it (it returns -1 when absent). A present column here
        // overrides the value already set from the Poruka row above.
        if (c.getColumnIndex("status") >= 0)
            item.status = c.getInt(c.getColumnIndex("status"));
        // When the cursor carries Dogadjaj.porukaId, it replaces the vezanoDogadjajId read from
        // the Poruka row.
        if (c.getColumnIndex("porukaId") >= 0)
            item.vezanoDogadjajId = c.getString(c.getColumnIndex("porukaId"));
        // datum was first derived from datumVrijeme; when the joined Dogadjaj.datum column exists
        // it replaces that value, so the result depends on which query built the cursor.
        if (c.getColumnIndex("datum") >= 0)
            item.datum = c.getInt(c.getColumnIndex("datum"));
        if (c.getColumnIndex("gps") >= 0) {
            String gps = c.getString(c.getColumnIndex("gps"));
            // A GPS value that fails to parse is logged and leaves gps unset, so the message is
            // still returned.
            if (gps != null) {
                try {
                    item.gps = SPJsonReader.parseGPS(gps);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (c.getColumnIndex("putnikId") >= 0)
            item.putnikId = c.getString(c.getColumnIndex("putnikId"));
        if (c.getColumnIndex("putnikNaziv") >= 0)
            item.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
        return item;
    }

    /**
     * Uses the caller's database handle, so the delete runs inside whatever transaction the caller
     * has open.
     */
    public int deletePoruka(SQLiteDatabase db, String id) {
        return deleteData(db, "Poruka", id);
    }
//endregion

//region Dogadjaj
    public Dogadjaj getDogadjaj(String id) {
        Cursor c = null;
        String sql = "select * from Dogadjaj where id = ?";
        Dogadjaj item = null;
        SQLiteDatabase db = getDatabase();
        try {
            c = getQuery(db, sql, new String[]{id});
            if (c.moveToFirst()) {
                item = mapDogadjajToCursor(c, BrabetixApplication.getDateFormats().getSdfDTF());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    private Dogadjaj mapDogadjajToCursor(Cursor c, SimpleDateFormat sdf) {
        Dogadjaj result = new Dogadjaj();
        if (c.getColumnIndex("id") >= 0)
            result.id = c.getString(c.getColumnIndex("id"));
        if (c.getColumnIndex("datum") >= 0)
            result.datum = c.getInt(c.getColumnIndex("datum"));
        if (c.getColumnIndex("lokacijaId") >= 0)
            result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        if (c.getColumnIndex("status") >= 0)
            result.status = c.getInt(c.getColumnIndex("status"));
        if (c.getColumnIndex("datumVrijeme") >= 0)
            result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")),
                    sdf);
        // gps is read without a presence check, so every cursor passed here must include a gps
        // column.
        String gps = c.getString(c.getColumnIndex("gps"));
        if (gps != null) {
            try {
                result.gps = SPJsonReader.parseGPS(gps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (c.getColumnIndex("putnikId") >= 0)
            result.putnikId = c.getString(c.getColumnIndex("putnikId"));
        if (c.getColumnIndex("putnikNaziv") >= 0)
            result.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
        // The null check keeps valueOf from receiving null, which would throw.
        if (c.getColumnIndex("tip") >= 0 && c.getString(c.getColumnIndex("tip")) != null)
            result.tip = DogadjajTypeEnum.valueOf(c.getString(c.getColumnIndex("tip")));
        if (c.getColumnIndex("opis") >= 0)
            result.opis = c.getString(c.getColumnIndex("opis"));
        if (c.getColumnIndex("porukaId") >= 0)
            result.porukaId = c.getString(c.getColumnIndex("porukaId"));
        if (c.getColumnIndex("extra") >= 0)
            result.extra = c.getString(c.getColumnIndex("extra"));
        return result;
    }
//endregion

//region Anketa
    public Anketa getAnketaById(String templateId, String lokacijaId, int status) throws NoDataException {
        Cursor c = null;
        Anketa item = null;
        // If either id is null, no query runs and null is returned without throwing.
        if ((templateId != null) && (lokacijaId != null)) {
            // Rows with no putnikId match any user. Of several matches, only the newest by
            // datumVrijeme is mapped.
            String sql = "select * from Anketa where templateId = ? and lokacijaId = ?"
                    + " and status = " + String.valueOf(status) + " and (putnikId is null or putnikId = ?)"
                    + " order by datumVrijeme desc";
            String[] sqlArgs = new String[]{templateId, lokacijaId,
                    String.valueOf(BrabetixApplication.getPutnikId(this))};
            SQLiteDatabase db = getDatabase();
            boolean hadRecods;
            try {
                c = getQuery(db, sql, sqlArgs);
                hadRecods = c.moveToFirst();
                if (hadRecods) {
                    item = mapAnketaToCursor(c);
                }
            } finally {
                if (c != null)
                    c.close();
            }
            // The exception is thrown after the cursor is closed, so an empty result never leaks
            // the cursor.
            if(!hadRecods){
                throw new NoDataException();
            }
        }
        return item;
    }

    /**
     * Unlike the overload above, this one ignores status and putnikId and returns the newest
     * survey for the template and location.
     */
    public Anketa getAnketaById(String templateId, String lokacijaId) throws NoDataException {
        Cursor c = null;
        Anketa item = null;
        if ((templateId != null) && (lokacijaId != null)) {
            String sql = "select * from Anketa " +
                    " where templateId = ?" +
                    " and lokacijaId = ? order by datumVrijeme desc";
            SQLiteDatabase db = getDatabase();
            boolean hadRecods;
            try {
                c = getQuery(db, sql, new String[]{templateId, lokacijaId});
                hadRecods = c.moveToFirst();
                if (hadRecods) {
                    item = mapAnketaToCursor(c);
                }
            } finally {
                if (c != null){
                    c.close();
                }
            }
            if(!hadRecods){
                throw new NoDataException();
            }
        }
        return item;
    }

    private Anketa mapAnketaToCursor(Cursor c) {
        Anketa result = new Anketa();
        result.id = c.getString(c.getColumnIndex("id"));
        result.naziv = c.getString(c.getColumnIndex("naziv"));
        result.datum = c.getInt(c.getColumnIndex("datum"));
        result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
        result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        result.templateId = c.getString(c.getColumnIndex("templateId"));
        result.status = c.getInt(c.getColumnIndex("status"));
        result.extra = c.getString(c.getColumnIndex("extra"));
        result.description = c.getString(c.getColumnIndex("description"));
        String gps = c.getString(c.getColumnIndex("gps"));
        if (gps != null) {
            try {
                result.gps = SPJsonReader.parseGPS(gps);
            } catch (JSONException e) {
                result.gps = null;
                e.printStackTrace();
            }
        }
        // Unparseable questions become an empty array, and an unparseable gps becomes null, so one
        // corrupt field does not make the survey unreadable.
        String pitanja = c.getString(c.getColumnIndex("pitanja"));
        if (pitanja != null) {
            try {
                result.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
            } catch (JSONException e) {
                result.pitanja = new AnketaQuestion[0];
                e.printStackTrace();
            }
        }
        if (c.getColumnIndex("putnikId") >= 0)
            result.putnikId = c.getString(c.getColumnIndex("putnikId"));
        if (c.getColumnIndex("putnikNaziv") >= 0)
            result.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
        return result;
    }
//endregion
}
