package com.brabetix.android.core.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads locally changed rows and turns them into JSON for sending. Subclasses supply getQuery,
 * getDatabase and the item lookups.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper
{
    /**
     * Returns one JSON string per pending row, shaped as {"table", "id", "data"}. Tables come in a
     * fixed order: Dogadjaj, Anketa, DnevnikRada, Dokument, PriceScan, Obilazak, InternaNarudzba,
     * VisitSchedule, VisitScheduleException, Location. Row order within a table is whatever the
     * query returns, since no ORDER BY is given.
     */
    public Object[] getDataToWrite(SQLiteDatabase db)
    {
        Cursor c = null;
        ArrayList<String> changeDataList = new ArrayList<String>();
        try
        {
            // Dogadjaji
            c = getQuery(db, "select * from Dogadjaj where status = 1 and (putnikId is null or putnikId = ?)", new String[]{BrabetixApplication.getPutnikId(this)});
            // Only rows with status 1 are read. Dogadjaj, Anketa and PriceScan also skip rows that
            // belong to another putnikId, but keep rows whose putnikId is null. If the cursor is
            // empty, moveToFirst is false and the loop body never runs.
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();
				// Column 0 is taken as the row id here, while the data below reads "id" by name.
				// Both must point at the same column.
				String idTemp = c.getString(0);

                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("tip", c.getString(c.getColumnIndex("tip")));
                data.add("lokacijaId", c.getString(c.getColumnIndex("lokacijaId")));
                // Any failure in any table, such as malformed gps JSON or a missing column, throws
                // away everything collected so far. The caller gets null, not a partial array, and
                // nothing from that pass is sent.
                data.add("status", c.getInt(c.getColumnIndex("status")));
                data.add("opis", c.getString(c.getColumnIndex("opis")));
                data.add("datumVrijeme", c.getString(c.getColumnIndex("datumVrijeme")));
                // gps is optional. When the column is null, the key is left out of data entirely.
                if (c.getString(c.getColumnIndex("gps")) != null)
                    data.add("gps", new JSONObject(c.getString(c.getColumnIndex("gps"))));
                if (c.getString(c.getColumnIndex("extra")) != null)
                    data.add("extra", new JSONObject(c.getString(c.getColumnIndex("extra"))));
                data.add("porukaId", c.getString(c.getColumnIndex("porukaId")));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "Dogadjaj");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // Ankete
            c = getQuery(db, "select * from Anketa where status = 1 and (putnikId is null or putnikId = ?)", new String[]{BrabetixApplication.getPutnikId(this)});
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

				// Anketa is read by column position, not by name, so this mapping depends on the
				// table's column order. Inserting or reordering a column in Anketa silently shifts
				// every field below.
				String idTemp = c.getString(0);
                data.add("id", c.getString(0));
                data.add("datum", c.getString(1));
                data.add("lokacijaId", c.getString(2));
                data.add("templateId", c.getString(3));
                data.add("status", c.getString(4));
                data.add("naziv", c.getString(5));
                if (c.getString(6) != null)
                    data.add("pitanja", new JSONArray(c.getString(6)));
                data.add("datumVrijeme", c.getString(7));
                if (c.getString(8) != null)
                    data.add("gps", new JSONObject(c.getString(8)));
                if (c.getString(9) != null)
                    data.add("extra", new JSONObject(c.getString(9)));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "Anketa");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // DnevnikRada
            c = getQuery(db, "select * from DnevnikRada where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

				String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("datum", c.getString(c.getColumnIndex("datum")));
                data.add("status", c.getString(c.getColumnIndex("status")));
                data.add("vrijemePocetka", c.getString(c.getColumnIndex("vrijemePocetka")));
                data.add("kilometriPocetak", c.getLong(c.getColumnIndex("kilometriPocetak")));
                data.add("vrijemeKraja", c.getString(c.getColumnIndex("vrijemeKraja")));
                data.add("kilometriKraj", c.getLong(c.getColumnIndex("kilometriKraj")));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "DnevnikRada");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // Dokumenti
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            c = getQuery(db, "select * from Dokument where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

				String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("datum", c.getInt(c.getColumnIndex("datum")));
                data.add("lokacijaId", c.getString(c.getColumnIndex("lokacijaId")));
                data.add("cjenikId", c.getString(c.getColumnIndex("cjenikId")));
                data.add("nacinPlacanjaId", c.getString(c.getColumnIndex("nacinPlacanjaId")));
                data.add("nacinDostaveId", c.getString(c.getColumnIndex("nacinDostaveId")));
                data.add("vrstaTransakcijeSifra", c.getString(c.getColumnIndex("vrstaTransakcijeSifra")));
                data.add("status", c.getInt(c.getColumnIndex("status")));
                data.add("iznos", c.getDouble(c.getColumnIndex("iznos")));
                data.add("ukupnoIznos", c.getDouble(c.getColumnIndex("ukupnoIznos")));
                // Local column names and sent keys differ here and below, for example rabatRedovni
                // is sent as rabatRedovniPostotak and datumVrijemeUnosa as datumVrijeme. Rename
                // one side only together with the other.
                data.add("rabatRedovniPostotak", c.getDouble(c.getColumnIndex("rabatRedovni")));
                data.add("rabatDodatniPostotak", c.getDouble(c.getColumnIndex("rabatDodatni")));
                data.add("brStavaka", c.getInt(c.getColumnIndex("brStavaka")));
                data.add("brProizvoda", c.getInt(c.getColumnIndex("brProizvoda")));
                data.add("napomena", c.getString(c.getColumnIndex("napomena")));
                data.add("rokPlacanja", c.getInt(c.getColumnIndex("rokPlacanja")));
                data.add("datumVrijeme", c.getString(c.getColumnIndex("datumVrijemeUnosa")));
                data.add("datumDVO", c.getInt(c.getColumnIndex("datumDVO")));
                data.add("datumValute", c.getInt(c.getColumnIndex("datumValute")));
                data.add("rabatIznos", c.getDouble(c.getColumnIndex("rabatIznos")));
                data.add("porezIznos", c.getDouble(c.getColumnIndex("porezIznos")));
                data.add("osnovicaIznos", c.getDouble(c.getColumnIndex("osnovicaIznos")));
                data.add("proizvodiKolicina", c.getInt(c.getColumnIndex("proizvodiKolicina")));
                if (c.getString(c.getColumnIndex("gps")) != null)
                    data.add("gps", new JSONObject(c.getString(c.getColumnIndex("gps"))));
                // Items are loaded with a second query on the same db while this cursor is still
                // open.
                data.add("stavke", SPJsonWriter.DokumentStavkaArrayToJsonArray(getDokumentStavkaByDokument(db, idTemp)));

                data.add("gotoviBrojDokumenta", c.getInt(c.getColumnIndex("brojDokumenta")));
                data.add("gotoviURBrojDokumenta", c.getString(c.getColumnIndex("URBrojDokumenta")));
                data.add("ZKI", c.getString(c.getColumnIndex("ZKI")));
                data.add("JIR", c.getString(c.getColumnIndex("JIR")));
                data.add("originalRowId", c.getString(c.getColumnIndex("originalRowId")));
                data.add("datumIsporuke", c.getInt(c.getColumnIndex("datumIsporuke")));

                // Always sent as 1 for every Dokument row.
                data.add("vecIzracunato",1);

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "Dokument");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // PriceScan
            c = getQuery(db, "select * from PriceScan where status = 1 and (putnikId is null or putnikId = ?)", new String[]{BrabetixApplication.getPutnikId(this)});
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

				String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("datum", c.getInt(c.getColumnIndex("datum")));
                data.add("lokacijaId", c.getString(c.getColumnIndex("lokacijaId")));
                data.add("templateId", c.getString(c.getColumnIndex("templateId")));
                data.add("naziv", c.getString(c.getColumnIndex("naziv")));

                if (c.getInt(c.getColumnIndex("storno")) == 1) {
                    // A storno row does not send its stored datumVrijeme. The value comes from
                    // DateTimeUtil.toISODateTime called with a null date and the formatter created
                    // above.
                    data.add("datumVrijeme", DateTimeUtil.toISODateTime(null, dateFormat));
                } else {
                    data.add("datumVrijeme", c.getString(c.getColumnIndex("datumVrijeme")));
                }
                data.add("storno", c.getString(c.getColumnIndex("storno")));

                if (c.getString(c.getColumnIndex("gps")) != null)
                    data.add("gps", new JSONObject(c.getString(c.getColumnIndex("gps"))));
                data.add("stavke", SPJsonWriter.PriceScanStavkaArrayToJsonArray(getPriceScanStavkaByPriceScan(db, idTemp)));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "PriceScan");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // Obilazak
            c = getQuery(db, "select * from Obilazak where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

                String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("lokacijaId", c.getString(c.getColumnIndex("lokacijaId")));
                data.add("datumVrijemePoc", c.getString(c.getColumnIndex("datumVrijemePoc")));
                data.add("datumVrijemeKraj", c.getString(c.getColumnIndex("datumVrijemeKraj")));
                // Always sent as 1, whatever is stored in the row.
                data.add("fizickiObilazak", 1);
                if (c.getString(c.getColumnIndex("gpsPoc")) != null)
                    data.add("gpsPoc", new JSONObject(c.getString(c.getColumnIndex("gpsPoc"))));
                if (c.getString(c.getColumnIndex("gpsKraj")) != null)
                    data.add("gpsKraj", new JSONObject(c.getString(c.getColumnIndex("gpsKraj"))));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "Obilazak");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // InternaNarudzba
            c = getQuery(db, "select * from InternaNarudzba where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

                String idTemp = c.getString(c.getColumnIndex("id"));

                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("datumVrijeme", c.getString(c.getColumnIndex("datumVrijeme")));
                data.add("datumDVO", c.getString(c.getColumnIndex("datumVrijeme")));
                data.add("datumIsporuke", c.getString(c.getColumnIndex("datumVrijemeNarudbe")));
                data.add("napomena", c.getString(c.getColumnIndex("napomena")));
                data.add("urBroj", c.getString(c.getColumnIndex("urBroj")));
                data.add("cjenikId", c.getString(c.getColumnIndex("cjenikId")));
                data.add("status", c.getInt(c.getColumnIndex("status")));

                // Items are looked up through this helper, not through the db argument used by the
                // other tables.
                data.add("stavke", SPJsonWriter.internaNarudzbaStavkaArrayToJsonArray(InternaNarudzbaStavka.getByInternaNarudzbaId(this, idTemp)));

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "InternaNarudzba");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // ScheduleEntry - VisitSchedule
            c = getQuery(db, "select * from scheduleentry where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

                String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("rowid", c.getString(c.getColumnIndex("id")));
                data.add("KupacLokacijaRowID", c.getString(c.getColumnIndex("locationId")));
                data.add("DateBegin", c.getString(c.getColumnIndex("dateBegin")));
                // JSONObject.NULL keeps the key present with an explicit JSON null instead of
                // dropping it.
                if (c.isNull(c.getColumnIndex("dateEnd"))) {
                    data.add("DateEnd", JSONObject.NULL);
                } else {
                    data.add("DateEnd", c.getString(c.getColumnIndex("dateEnd")));
                }
                data.add("WeeklyRecurringInterval", c.getInt(c.getColumnIndex("recurringInterval")));
                if (c.isNull(c.getColumnIndex("time"))) {
                    data.add("VisitTime", JSONObject.NULL);
                } else {
                    data.add("VisitTime", c.getString(c.getColumnIndex("time")));
                }
                if (c.isNull(c.getColumnIndex("note"))) {
                    data.add("VisitNote", JSONObject.NULL);
                } else {
                    data.add("VisitNote", c.getString(c.getColumnIndex("note")));
                }
                // pazi, u bazi je active, a kad se šalje IsDeleted=not active
                data.add("IsDeleted", (c.getInt(c.getColumnIndex("active")) == 1) ? 0 : 1);

                SPJsonWriter jo = new SPJsonWriter();
                // The sent table name is VisitSchedule, not the local scheduleentry.
                jo.add("table", "VisitSchedule");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // ScheduleException - VisitScheduleException
            c = getQuery(db, "select * from scheduleexception where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

                String idTemp = c.getString(c.getColumnIndex("id"));
                data.add("rowid", c.getString(c.getColumnIndex("id")));
                data.add("VisitScheduleRowID", c.getString(c.getColumnIndex("scheduleEntryId")));
                data.add("ScheduledDate", c.getString(c.getColumnIndex("date")));
                // pazi, u bazi je active, a kad se šalje IsDeleted=not active
                data.add("IsDeleted", (c.getInt(c.getColumnIndex("active")) == 1) ? 0 : 1);

                SPJsonWriter jo = new SPJsonWriter();
                jo.add("table", "VisitScheduleException");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            // Lokacija
            c = getQuery(db, "select * from Lokacija where status = 1", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
            {
                SPJsonWriter data = new SPJsonWriter();

                String idTemp = c.getString(c.getColumnIndex("id"));
                // A Lokacija row sends only its id and the coordinates split out of the stored gps
                // string. No other column is sent.
                String gpsTemp = c.getString(c.getColumnIndex("gps"));

                data.add("id", idTemp);
                data.add("gpsLatitude", StringUtil.getLatitude(gpsTemp));
                data.add("gpsLongitude", StringUtil.getLongitude(gpsTemp));

                SPJsonWriter jo = new SPJsonWriter();
                // The sent table name is Location, not the local Lokacija.
                jo.add("table", "Location");
                jo.add("id", idTemp);
                jo.add("data", data.json);
                changeDataList.add(jo.toString());
            }
            c.close();


            Object[] objectArray = changeDataList.toArray();
            return objectArray;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            // Covers the exception path, where the per-table close above was skipped.
            if (c != null)
                c.close();
        }
    }

    /**
     * Sends every breadcrumb row, with no status filter, oldest datumVrijeme first. Each element
     * is the bare data object, without the table/id wrapper used by getDataToWrite. Returns null
     * on any failure.
     */
    public Object[] getBreadcrumbsToWrite(SQLiteDatabase db)
    {
		Cursor c = null;
		ArrayList<String> list = new ArrayList<String>();
		try
		{
            c = getQuery(db, "select * from Breadcrumbs order by datumVrijeme asc", null);
            for (boolean hasRecords = c.moveToFirst(); hasRecords; hasRecords = c.moveToNext())
			{
                SPJsonWriter data = new SPJsonWriter();
                data.add("id", c.getString(c.getColumnIndex("id")));
                data.add("datumVrijeme", c.getString(c.getColumnIndex("datumVrijeme")));
                data.add("datumVrijemeUTC", c.getString(c.getColumnIndex("datumVrijemeUTC")));
                // akcija is always "default" for breadcrumbs.
                data.add("akcija", "default");
                if (c.getString(c.getColumnIndex("gps")) != null)
                    data.add("gps", new JSONObject(c.getString(c.getColumnIndex("gps"))));
                // isCharging and batteryLevel are sent as strings, whatever their column type.
                data.add("isCharging", c.getString(c.getColumnIndex("isCharging")));
                data.add("batteryLevel", c.getString(c.getColumnIndex("batteryLevel")));
                list.add(data.toString());
			}
			c.close();
            return list.toArray();
		}
		catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
        finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Builds a Foto from the current cursor row. Enum.valueOf throws for a null or unknown
     * dataType or entryType, so such a row makes getFoto return null.
     */
    private Foto mapFotoToCursor(Cursor c)
    {
        Foto foto = new Foto();
        foto.id = c.getString(c.getColumnIndex("id"));
        foto.dataType = Foto.DataType.valueOf(c.getString(c.getColumnIndex("dataType")));
        foto.datum = c.getInt(c.getColumnIndex("datum"));
        foto.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
        foto.entryType = Foto.EntryType.valueOf(c.getString(c.getColumnIndex("entryType")));
        foto.filePath = c.getString(c.getColumnIndex("filePath"));
        foto.fileUrl = c.getString(c.getColumnIndex("fileUrl"));
        foto.vezanoDogadjajId = c.getString(c.getColumnIndex("vezanoDogadjajId"));
        foto.tags = c.getString(c.getColumnIndex("tags"));

        String gps = c.getString(c.getColumnIndex("gps"));
        // A gps string that fails to parse leaves foto.gps unset, and the Foto is still returned.
        if (gps != null) {
            try {
                foto.gps = SPJsonReader.parseGPS(gps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        foto.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
        foto.napomena = c.getString(c.getColumnIndex("napomena"));
        foto.status = c.getInt(c.getColumnIndex("status"));
        // getColumnIndex returns -1 when the query did not select the column, so cursors without
        // putnikId or putnikNaziv map without error.
        if (c.getColumnIndex("putnikId") >= 0)
            foto.putnikId = c.getString(c.getColumnIndex("putnikId"));
        if (c.getColumnIndex("putnikNaziv") >= 0)
            foto.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));

        return foto;
    }

    /**
     * Returns null when no Foto has this id or the read fails. getQuery runs outside the try, so
     * an exception from it reaches the caller.
     */
    public String getFotoPath(SQLiteDatabase database, String id)
    {
        String path = null;
        Cursor c = getQuery(database, "select filePath from Foto where id = ?", new String[]{id});
        try {
            if (c.moveToFirst())
                path = c.getString(0);
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return path;
    }

    public Foto getFoto (SQLiteDatabase database, String id) {
        Foto foto = null;
        // A null database falls back to getDatabase().
        if (database == null) {
            database = getDatabase();
        }
        String query = "select * from Foto where id = ?";
        Cursor c = getQuery(database, query, new String[]{id});
        try {
            if (c.moveToFirst()) {
                foto = mapFotoToCursor(c);
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        // Null when no row matches or mapping threw.
        return foto;
    }

}
