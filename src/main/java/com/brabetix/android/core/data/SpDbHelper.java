package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.DbKey;
import com.brabetix.android.core.entity.Entity;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.core.entity.extended.ProizvodListView;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.core.util.WeakValueHashMap;
import android.text.TextUtils;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.entity.BreadcrumbSettings;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CGeneration;
import com.brabetix.android.core.comm.entity.CVrstaTransakcije;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.comm.entity.ValidGpsMovementSettings;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Breadcrumb;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.ProductGroup;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.SavedEmails;
import com.brabetix.android.core.entity.ScheduleEntry.RecurringPeriod;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DistributionItem;
import com.brabetix.android.core.entity.extended.DnevnikRadaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.DokumentListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.entity.extended.KomunikacijaListView;
import com.brabetix.android.core.entity.extended.PorukaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.entity.extended.TwoLineListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SpDbHelper extends SQLiteOpenHelper {
    public static final String KEY_NOTE = "poruka";
    public static final String KEY_PHOTO = "fotografija";

	/**
	 * Values are held weakly, so an entry can vanish once nothing else references the entity. A
	 * get may then return null.
	 */
	private static WeakValueHashMap<DbKey, Entity> mIdentityMap;
	
	private static final String sql_uuid = "lower (hex( randomblob(4)) || '-' || hex( randomblob(2))" +
			" || '-' || '4' || substr( hex( randomblob(2)), 2) || '-' || " +
			"substr('AB89', 1 + (abs(random()) % 4) , 1) " +
			" ||substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)))";
	
    public SpDbHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
	}

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
	
	private static void checkIdentityMap() {
		if(mIdentityMap == null) 
			mIdentityMap = new WeakValueHashMap<DbKey, Entity>();
	}
	
	public static <E extends Entity> E getEntity(String tableName, String id) {
		checkIdentityMap();
		
		synchronized(mIdentityMap) {
			// The cast is unchecked, so the caller's E must match the type stored under this table
			// and id. A mismatch fails where the result is used.
			return (E)mIdentityMap.get(new DbKey(tableName, id));
		}
	}
	
	public static <E extends Entity> void putEntity(String tableName, String id, E entity) {
		checkIdentityMap();
		
		synchronized(mIdentityMap) {
			mIdentityMap.put(new DbKey(tableName, id), entity);	
		}
	}
	
	public static void removeEntity(String tableName, String id) {
		checkIdentityMap();
		
		synchronized(mIdentityMap) {
			mIdentityMap.remove(new DbKey(tableName, id));	
		}
	}
	
	protected Cursor getQuery(SQLiteDatabase db, String sql, String[] values) {
		// Below API 16 the query waits in 50 ms steps while another thread holds the lock. An
		// interrupt is passed to the handler and the wait goes on.
		if (Build.VERSION.SDK_INT < 16)
			while(db.isDbLockedByOtherThreads())
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					BrabetixApplication.getExceptionHandler().handle(e);
				}		
		return db.rawQuery(sql, values);
	}


    // region Dohvati liste

    public Cursor getCursorSimpleLokacija(SQLiteDatabase db, String search, int max, int from) {
        String sql = "select id, naziv, adresa1, sort, sifra, nazivKupac, sifraKupac, gps, napomena, 1 as exact from Lokacija where aktivan = 1 ";
        if (StringUtil.isNullOrEmpty(search)) {
            // SQLite reads "limit from,max" as offset, then count.
            sql += "order by sort collate nocase limit " + from + "," + max;
        } else {
            sql += searchLokacijaWherePart(search, null);
            // "exact desc" puts whole-word matches first. The fixed limit of 100 replaces from/max
            // paging whenever a search is given.
            sql += " order by exact desc, sort collate nocase limit 100"; // ovdje mora imati add order by i limit jer je u pitanju unija
        }
        return getQuery(db, sql, null);
    }

    public Cursor getCursorSimpleLokacija(SQLiteDatabase db, String search, int max, int from, String tags, String statusi) {
        if (StringUtil.isNullOrEmpty(tags) && StringUtil.isNullOrEmpty(statusi))
            return getCursorSimpleLokacija(db, search, max, from);
        else {
            String sql = "select id, naziv, adresa1, sort, sifra, nazivKupac, sifraKupac, gps, napomena, 1 as exact from Lokacija where aktivan = 1 ";
            // Tags and status are appended before the search part to filter the exact select, and
            // again after it to filter the union select.
            sql += tagsLokacijaWherePart(tags);
            sql += statusLokacijaWherePart(statusi);
            if (StringUtil.isNullOrEmpty(search)) {
                sql += "order by sort collate nocase limit " + from + "," + max;
            } else {
                sql += searchLokacijaWherePart(search, null);
                sql += tagsLokacijaWherePart(tags);
                sql += statusLokacijaWherePart(statusi);
                sql += " order by exact desc, sort collate nocase limit 100"; // ovdje mora imati add order by i limit jer je u pitanju unija
            }
            return getQuery(db, sql, null);
        }
    }

    public Cursor getCursorSimpleLokacijaSaPlanom(SQLiteDatabase db, String search, int max, int from, String tags,
                                                  String statusi, Integer[] datumiObilaska) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i< datumiObilaska.length; i++) {
            // Dates are quoted because the join compares them against PlanObilaska.datum cast to
            // text.
            builder.append("'").append(datumiObilaska[i].toString()).append("'");
            if (i < datumiObilaska.length - 1) {
                builder.append(",");
            }
        }
        String datumi = builder.toString();

        String sql = "select Lokacija.id as id, Lokacija.naziv as naziv, Lokacija.adresa1 as adresa1, Lokacija.sifra as sifra, Lokacija.nazivKupac as nazivKupac,  Lokacija.sifraKupac as sifraKupac,"+
                " Lokacija.napomena as napomena, PlanObilaska.napomena as napomenaPlanObilaska,  Lokacija.sort as sort, 1 as exact, PlanObilaska.napomenaPutnika as napomenaPlanaObilaskaPutnik,"+
                " PlanObilaska.datum as datumPlanaObilaska, PlanObilaska.zadanoObilazaka as zadanoObilazaka, PlanObilaska.posjeta as posjeta"+
                " from Lokacija inner join PlanObilaska on Lokacija.id = PlanObilaska.lokacijaId and cast (PlanObilaska.datum as text) in ("+datumi+")"+
                " where Lokacija.aktivan = 1 ";

        sql += tagsLokacijaWherePart(tags);
        sql += statusLokacijaWherePart(statusi);

        if (StringUtil.isNullOrEmpty(search)) {
            sql += "order by PlanObilaska.sortServer, PlanObilaska.sort collate nocase, Lokacija.sort collate nocase ";
        } else {
            // The same plan query, marked as a non-exact match, is used as the second part of the union
            String union = sql.replace("1 as exact", "0 as exact");
            sql += searchLokacijaWherePart(search, union);
            sql += tagsLokacijaWherePart(tags);
            sql += statusLokacijaWherePart(statusi);
            // Plain column aliases are used here because the order by applies to the whole union
            // result.
            sql += " order by exact desc, sort collate nocase ";
        }

        return getQuery(db, sql, null);
    }

    private String tagsLokacijaWherePart(String tags) {
        String sql = "";
        if (!StringUtil.isNullOrEmpty(tags)) {
            String pretvoreniTagovi = StringUtil.sqlEscapeString(tags);

            StringBuilder sb1 = new StringBuilder();
            String and1 = "";
            for (String word : pretvoreniTagovi.split(", "))	{
                // Wrapping tags in commas makes only whole tags match, and every requested tag is
                // required. Example: "a, b" needs both ",a," and ",b,". The split is on ", "
                // exactly, so "a,b" stays one tag.
                sb1.append(and1).append("(',' || tags || ',' like '%,").append(word).append(",%')");
                if (and1.equals(""))
                    and1 = " and ";
            }
            if (sb1.toString().length() > 0)
                sql += "and (" + sb1.toString() + ") ";
        }
        return sql;
    }

    private String statusLokacijaWherePart(String statusi) {
        String sql = "";
        if (!StringUtil.isNullOrEmpty(statusi)) {
            String pretvoreniStatusi = StringUtil.sqlEscapeString(statusi);

            StringBuilder sb1 = new StringBuilder();
            String and1 = "";
            for (String word : pretvoreniStatusi.split(", "))	{
                // Joined with "or", so any one of the listed statuses is enough.
                sb1.append(and1).append("(statusKupcaId = '").append(word).append("')");
                if (and1.equals(""))
                    and1 = " or ";
            }
            if (sb1.toString().length() > 0)
                sql += "and (" + sb1.toString() + ") ";
        }
        return sql;
    }

    /**
     * Builds a two-part union over Lokacija. The first part keeps rows where every search word is
     * a whole word of "search". The union part keeps rows where every word only starts a word
     * there, and excludes the first part's rows. Example: "ab cd" gives like '% ab %' and like '%
     * cd %', then like '% ab%' and like '% cd%' with "and not" of the first. The result ends
     * inside the union select, so anything appended after it filters only the union part.
     */
    private String searchLokacijaWherePart(String search, String unionSelect) {
        String sql = "";
        if (!StringUtil.isNullOrEmpty(search)) {
            String pretvoreniSearch = StringUtil.sqlEscapeString(search);

            // SUFFIX
            StringBuilder sb1 = new StringBuilder();
            String and1 = "";
            for (String word : pretvoreniSearch.split(" "))	{
                sb1.append(and1).append("(' ' || \"search\" || ' ' like '% ").append(word).append(" %')");
                if (and1.equals(""))
                    and1 = " and ";
            }
            if (sb1.toString().length() > 0)
                sql += "and (" + sb1.toString() + ") ";

            sql += " union ";
            if (StringUtil.isNullOrEmpty(unionSelect))
                sql += "select id, naziv, adresa1, sort, sifra, nazivKupac, sifraKupac, gps, napomena, 0 as exact from Lokacija where aktivan = 1 ";
            else
                sql += " " + unionSelect + " ";

            // Sve osim suffixa
            StringBuilder sb3 = new StringBuilder();
            String and3 = "";
            for (String word : pretvoreniSearch.split(" "))	{
                sb3.append(and3).append("(' ' || \"search\" like '% ").append(word).append("%')");
                if (and3.equals(""))
                    and3 = " and ";
            }
            if (sb3.toString().length() > 0)
                sql += "and (" + sb3.toString() + ") ";

            // Union part excludes rows already matched by the exact suffix condition
            StringBuilder sb2 = new StringBuilder();
            String and2 = "";
            for (String word : pretvoreniSearch.split(" "))	{
                sb2.append(and2).append("(' ' || \"search\" || ' ' like '% ").append(word).append(" %')");
                if (and2.equals(""))
                    and2 = " and ";
            }
            if (sb2.toString().length() > 0)
                sql += "and not (" + sb2.toString() + ") ";
        }
        return sql;
    }

    public Cursor getCursorSimpleProizvod(SQLiteDatabase db, String search) {
        String sql = "select id, naziv, grupa, cijena from Proizvod ";

        if (search == null || "".equals(search))
            sql += "order by sort";
        else {
            String pretvoreniSearch = StringUtil.sqlEscapeString(search);
            StringBuilder sb3 = new StringBuilder();
            String and3 = "";
            for (String word : pretvoreniSearch.split(" "))	{
                // Each word may match anywhere in search, and all words must match.
                sb3.append(and3).append("(search like '%").append(word).append("%')");
                if (and3.equals(""))
                    and3 = " and ";
            }

            sql += "where (" + sb3.toString() + ") order by sort";
        }

        return getQuery(db, sql, null);
    }

    public Cursor getCursorCjenikListWithDefault(SQLiteDatabase db, String cjenikId, Integer omoguciOdabir) {
        String sql;
        if (cjenikId == null && omoguciOdabir != null) {
            sql = "select cjenikNaziv, cjenikId from Cjenik where aktivan = 1 and omoguciOdabir = " + omoguciOdabir + " group by cjenikid order by cjenikNaziv collate nocase";
            return getQuery(db, sql, null);
        }
        else if (cjenikId != null && omoguciOdabir != null) {
            // The given cjenikId sorts first (1), the rest by name. The comparison ignores case.
            // Group by keeps one row per cjenikId.
            sql = "select cjenikNaziv, cjenikId, case when cjenikId = ? collate nocase then 1 else 2 end as sort from Cjenik" +
                    " where aktivan = 1 and omoguciOdabir = " + omoguciOdabir + " group by cjenikId order by 3, 1 collate nocase, 2";
            return getQuery(db, sql, new String[] { cjenikId } );
        }
        else if (cjenikId != null && omoguciOdabir == null) {
            sql = "select cjenikNaziv, cjenikId, case when cjenikId = ? collate nocase then 1 else 2 end as sort from Cjenik" +
                    " where aktivan = 1 group by cjenikId order by 3, 1 collate nocase, 2";
            return getQuery(db, sql, new String[] { cjenikId } );
        }
        else {
            sql = "select cjenikNaziv, cjenikId from Cjenik where aktivan = 1 group by cjenikid order by cjenikNaziv collate nocase";
            return getQuery(db, sql, null);
        }
    }

    // endregion

    // region Dohvati jedan entity iz liste

    protected Cursor getDataById(SQLiteDatabase db, String sql, String id) throws NoDataException {
        String[] args = { id };
        // On success the cursor is already on its first row, and the caller must close it. With no
        // rows it is closed here and NoDataException is thrown.
        Cursor c = getQuery(db, sql, args);
        if(!c.moveToFirst()) {
            c.close();

            throw new NoDataException();
        }
        return c;
    }

    // endregion

    // region Pretvori u objekt

    public LokacijaListView cursorToSimpleLokacija(Cursor c) {
        LokacijaListView data = new LokacijaListView();

        data.id = c.getString(c.getColumnIndex("id"));
        data.naziv = c.getString(c.getColumnIndex("naziv"));
        data.adresa = c.getString(c.getColumnIndex("adresa1"));
        data.sifra = c.getString(c.getColumnIndex("sifra"));
        // Plan columns exist only in the plan query, and gps only in the plain one. Optional
        // columns are therefore checked for presence (index >= 0) and for null.
        if (c.getColumnIndex("napomena") >= 0 && !c.isNull(c.getColumnIndex("napomena")))
            data.napomena = c.getString(c.getColumnIndex("napomena"));
        if (c.getColumnIndex("napomenaPlanObilaska") >= 0 && !c.isNull(c.getColumnIndex("napomenaPlanObilaska")))
            data.napomenaPlanaObilaska = c.getString(c.getColumnIndex("napomenaPlanObilaska"));
        if (c.getColumnIndex("napomenaPlanaObilaskaPutnik") >= 0 && !c.isNull(c.getColumnIndex("napomenaPlanaObilaskaPutnik")))
            data.napomenaPlanaObilaskaPutnik = c.getString(c.getColumnIndex("napomenaPlanaObilaskaPutnik"));
        if (c.getColumnIndex("datumPlanaObilaska") >= 0 && !c.isNull(c.getColumnIndex("datumPlanaObilaska")))
            data.datumPlanaObilaska = c.getInt(c.getColumnIndex("datumPlanaObilaska"));
        data.nazivKupac = c.getString(c.getColumnIndex("nazivKupac"));
        data.sifraKupac = c.getString(c.getColumnIndex("sifraKupac"));
        data.zadanoObilazaka = getInteger(c, "zadanoObilazaka");
        data.posjeta = getInteger(c, "posjeta");
        if (c.getColumnIndex("gps") >= 0 && !c.isNull(c.getColumnIndex("gps")))
            data.gps = c.getString(c.getColumnIndex("gps"));

        return data;
    }

    public ProizvodListView cursorToSimpleProizvod(Cursor c) {
        ProizvodListView data = new ProizvodListView();

        data.id = c.getString(c.getColumnIndex("id"));
        data.naziv = c.getString(c.getColumnIndex("naziv"));
        data.grupa = c.getString(c.getColumnIndex("grupa"));
        data.cijena = c.getDouble(c.getColumnIndex("cijena"));

        return data;
    }

    // endregion

    // region Spremi u bazu

    protected long replaceData(SQLiteDatabase db, String tableName, ContentValues cv) {
        // Replace deletes any row that conflicts on a unique key and inserts cv. It returns the
        // new row id, or -1 on failure.
        return db.replace(tableName, null, cv);
    }

    // endregion

    // region Obriši iz baze

    protected int deleteData(SQLiteDatabase db, String tableName, String id) { return db.delete(tableName, "id=?", new String[] { id }); }

    /**
     * Removes every row with this templateId, not a single row by id.
     */
    protected int deletePriceScanStavkaTemplate(SQLiteDatabase db, String priceScanStavkaId) { return db.delete("PriceScanStavkaTemplate", "templateId=?", new String[] { priceScanStavkaId }); }

    // endregion

    // region Lock/unlock bazu

    protected SQLiteDatabase safeOpen(SQLiteDatabase db) {
        // A transaction is begun only when this method opens the database. A database passed in is
        // returned untouched.
        if (db == null) {
            db = getDatabase();
            db.beginTransaction();
        }
        return db;
    }

    protected void safeClose(SQLiteDatabase db) {
        // Commits whatever transaction is open on db, including one the caller began, and always
        // marks it successful.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    // endregion

    /**
     * Query helpers for the local database. Each public method closes the cursors it opens before
     * returning.
     */
    /**
     * Returns null for an unknown id, when NoDataException is thrown, or when parsing fails. Only
     * a JSONException is reported to the exception handler.
     */
    public Object getAppDictionary(String id) {
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
	
		try {
			String query = "select value from AppDictionary where id=?";
			c = getDataById(db, query, id);
			String val = c.getString(0);

                // maxGeneration is the only key returned as the raw stored string; every other key
                // is parsed from JSON.
                if (id.compareTo("maxGeneration") == 0) {
                    return val;
                }
                else if (id.compareTo("activation") == 0) {
                    return SPJsonReader.parseActivate(val);
                }
                else if (id.compareTo("putnik") == 0) {
                    return SPJsonReader.parseConfigPutnik(val);
                }
                else if (id.compareTo("vrsteTransakcija") == 0) {
                    return SPJsonReader.parseConfigVrstaTransakcijeArray(val);
                }
                else if (id.compareTo("defaults") == 0) {
                    return SPJsonReader.parseConfigDefaults(val);
                }
                else if (id.compareTo("naciniPlacanja") == 0) {
                    return SPJsonReader.parseConfigNaciniPlacanjaArray(val);
                }
                else if (id.compareTo("rokoviPlacanja") == 0) {
                    return SPJsonReader.parseConfigRokPlacanjaArray(val);
                }
                else if (id.compareTo("tvrtkaDefaults") == 0) {
                    return SPJsonReader.TvrtkaDefaults(val);
                }
                else if (id.compareTo("radniNalogStatus") == 0) {
                    return SPJsonReader.parseConfigRadniNalogStatusArray(val);
                }
                else if (id.compareTo("nadogradnja") == 0) {
                    return SPJsonReader.parseConfigNadogradnja(val);
                }
                else if (id.compareTo("rabati") == 0) {
                    return SPJsonReader.parseConfigRabatArray(val);
                }
                else if (id.compareTo("generation") == 0) {
                    return SPJsonReader.parseConfigGeneration(val);
                }
                else if (id.compareTo("tags") == 0) {
                    return SPJsonReader.parseConfigTagsArray(val);
                }
                else if (id.compareTo("userData") == 0) {
                    return SPJsonReader.parseUserData(val);
                }
                else if (id.compareTo("kupacStatusi") == 0) {
                    return SPJsonReader.parseConfigStatusKupcaArray(val);
                }
                else if (id.compareTo("extraAtributi") == 0) {
                    return SPJsonReader.parseConfigExtraAtributi(val);
                }
                else if (id.compareTo("brojaci") == 0) {
                    return SPJsonReader.parseConfigTransakcijaBrojacArray(val);
                }
                else if (id.compareTo("keyValues") == 0) {
                    return SPJsonReader.parseConfigKeyValues(val);
                }
                else if (id.compareTo("activationRetention") == 0) {
                    // Uses the same parser as "activation".
                    return SPJsonReader.parseActivate(val);
                }
                else if (id.compareTo("naciniDostave") == 0) {
                    return SPJsonReader.parseConfigNaciniDostaveArray(val);
                }
		} catch (NoDataException e1) {
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		} finally {
			// Runs on every path, including the early returns inside the try.
			if (c != null) c.close();
		}
		
		return null;
    }


    /**
     * Because of the outer join, an active tipAnkete 0 template yields a row even without a saved
     * Anketa; anketaId is then null.
     */
    public AnketaTransakcijaListView getFormFromClient(String locationId, String formId) {
        AnketaTransakcijaListView record = new AnketaTransakcijaListView();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        String sql = "select AnketaTemplate.id, AnketaTemplate.naziv, Anketa.id as anketaId " +
                "from AnketaTemplate left outer join Anketa on AnketaTemplate.id = Anketa.templateId " +
                "\tand Anketa.lokacijaId = ? " +
                "\tand Anketa.status = 0 " +
                "\tand (Anketa.putnikId is null or Anketa.putnikId = ?) " +
                "where AnketaTemplate.aktivan = 1 " +
                "\tand AnketaTemplate.tipAnkete = 0 and AnketaTemplate.id = ?";
        try {
            // The order must match the placeholders: location, user, then form id.
            c = getQuery(db, sql, new String[] {locationId, BrabetixApplication.getPutnikId(this), formId});

            boolean hadRecods = c.moveToFirst();

            // Every row overwrites record, so the last row wins.
            while (hadRecods) {
                record = mapColumnDataToAnketaTransakcijaListView(c, AnketaTransakcijaListView.DataType.ANKETA);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        // Never null: with no rows this is the empty object created at the start.
        return record;
    }

    /**
     * Returns active templates of the given type in sort order. Each one carries today's draft and
     * submission info for the location, and is filtered by user and tag distribution through
     * checkTagging.
     */
    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateArrayList(String lokacijaId, AnketaTipEnum tip) {
        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;

        String type = "0";

        // Any tip without a case keeps "0", the same code as anketa. The value is concatenated
        // into the SQL as a number, not bound.
        switch (tip) {
            case anketa:
                type = "0";
                break;
            case radniNalogInput:
                type = "1";
                break;
            case radniNalogOutput:
                type = "2";
                break;
            case extraInfo:
                type = "3";
                break;
            case globalnaAnketa:
                type = "4";
                break;
            default:
                break;
        }

        // c is still null here. Reassigning it inside getTagsFromLocation does not change this
        // variable, and that method closes its own cursor.
        String[] sqlStringForGrupaTag = getTagsFromLocation(c, db, lokacijaId);

        c = null;
        String sqlAnketeTemplate = "select AnketaTemplate.id, AnketaTemplate.naziv, a.anketaId,a.hasDraft, a.isSubmitted from " +
                "AnketaTemplate left outer join " +
                "(select anketaId as anketaId, Anketa.naziv, Anketa.lokacijaId, Anketa.status, Anketa.putnikId, Anketa.templateId, hasDraft, count(*) as isSubmitted " +
                " from Anketa " +
                "left join" +
                " (select id as anketaId, naziv, lokacijaId, status, putnikId, templateId, count(*) as hasDraft " +
                "from Anketa where lokacijaId = ? and status = 0 group by templateId ) b on Anketa.templateId = b.templateId where Anketa.datum = " + DateTimeUtil.getDate(new Date()) + " and " +
                " Anketa.lokacijaId = ? group by Anketa.templateId ) a on AnketaTemplate.id = a.templateId and a.lokacijaId = ? and a.status in (0,1,2) " +
                "and (a.putnikId is null or a.putnikId = ?) " +
                " where AnketaTemplate.aktivan = 1 and AnketaTemplate.tipAnkete = " + type + " order by AnketaTemplate.sort";
        // values are bound as text, as the quoted literals were before
        String lokacijaParam = String.valueOf(lokacijaId);
        // The binding order must match the placeholders: three location ids, then the user id
        // last.
        String[] sqlParameters = new String[] {lokacijaParam, lokacijaParam, lokacijaParam,
                String.valueOf(BrabetixApplication.getPutnikId(this))};
        try {
            c = getQuery(db, sqlAnketeTemplate, sqlParameters);
            boolean hadRecods = c.moveToFirst();
            while (hadRecods) {

                checkTagging(0, sqlStringForGrupaTag, c.getString(c.getColumnIndex("id")), c, db, items, AnketaTransakcijaListView.DataType.ANKETA, "anketaId");

                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }
    /**
     * Includes inactive templates; their aktivan value is copied into active. Only tipAnkete 0 is
     * read.
     */
    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateForPersonal() {
        ArrayList<AnketaTransakcijaListView> ankete = new ArrayList<>();

        String sql = "select id, naziv, aktivan from AnketaTemplate where tipAnkete = 0";

        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getQuery(db, sql, null);

            boolean hasRecords = c.moveToFirst();

            while (hasRecords) {
                AnketaTransakcijaListView anketa = new AnketaTransakcijaListView();

                anketa.id = c.getString(c.getColumnIndex("id"));
                anketa.naziv = c.getString(c.getColumnIndex("naziv"));
                anketa.active = c.getInt(c.getColumnIndex("aktivan"));

                ankete.add(anketa);
                hasRecords = c.moveToNext();
            }
        }finally {
            if (c != null) c.close();
        }

        return ankete;
    }

    /**
     * Returns the location's comma-separated tags, or an empty array when the tags value is null
     * or empty. The cursor parameter is only used as a local variable.
     */
    public String[] getTagsFromLocation(Cursor c, SQLiteDatabase db, String lokacijaId) {
        String[] lokacije = new String[0];
        String sqlQuery = "select tags from Lokacija where id=?";
        c = getQuery(db, sqlQuery, new String[] {String.valueOf(lokacijaId)});
        if (c != null) {
            c.moveToFirst();
            String lokacijaTags = c.getString(c.getColumnIndex("tags"));
            c.close();
            if (!StringUtil.isNullOrEmpty(lokacijaTags)) {
                lokacije = lokacijaTags.split(",");
            }
        }
        return lokacije;
    }

    /**
     * Runs stage 0 (distribution by user), then recurses once with stage 1 (distribution by group
     * tag). Matching rows are appended to items; nothing is returned.
     */
    public void checkTagging(int sqlType, String[] sqlStringForGrupaTag, String anketaTemplateId, Cursor c, SQLiteDatabase db, ArrayList<AnketaTransakcijaListView> items, AnketaTransakcijaListView.DataType dataType, String dataId) {

        Cursor c2 = null;
        Cursor c3 = null;

        String sqlQuery;

        // The sort "b.id2 is null" puts matched rows first, so the first row pairs id with id2
        // whenever any user distribution for this template matches the current user. No row at all
        // means the template has no user distributions, and that also passes.
        if (sqlType == 0) {
            sqlQuery = "select * from (select Distributions.id as id from Distributions where Distributions.putnikRowid != '' and Distributions.anketaTemplateId=?)" +
                    " a left join (select Distributions.id as id2 from Distributions where Distributions.putnikRowid = ? and Distributions.anketaTemplateId=?)" +
                    " b on a.id=b.id2 order by b.id2 is null";

            c2 = getQuery(db, sqlQuery, new String[]{anketaTemplateId, BrabetixApplication.getPutnikId(this), anketaTemplateId});
            // Stage 0 only decides whether to go on to the tag stage. A template distributed to
            // other users but not this one is dropped here and never added.
            if (!c2.moveToFirst())
                checkTagging(1, sqlStringForGrupaTag, anketaTemplateId, c, db, items, dataType, dataId);
            else if (c2.getString(c2.getColumnIndex("id")).equals(c2.getString(c2.getColumnIndex("id2"))))
                checkTagging(1, sqlStringForGrupaTag, anketaTemplateId, c, db, items, dataType, dataId);
        } else {
            sqlQuery = "select * from (select Distributions.id as id from Distributions where Distributions.kupacPodjelaGrupaTag != '' and Distributions.anketaTemplateId=?) " +
                    "a left join (select Distributions.id as id2 from Distributions where Distributions.kupacPodjelaGrupaTag in (" + StringUtil.makePlaceholders(sqlStringForGrupaTag) + ") and Distributions.anketaTemplateId=?) " +
                    "b on a.id=b.id2 order by b.id2 is null";

            // Parameters follow the placeholders in order: template id, each tag, then template id
            // again. For tags {"A","B"} this gives [tid, "A", "B", tid], length 4.
            String[] sqlParameters = new String[sqlStringForGrupaTag.length + 2];
            sqlParameters[0] = anketaTemplateId;
            for (int i = 1, k = 0; i < sqlStringForGrupaTag.length + 1; i++) {
                sqlParameters[i] = sqlStringForGrupaTag[k++];
            }
            sqlParameters[sqlStringForGrupaTag.length + 1] = anketaTemplateId;

            c3 = getQuery(db, sqlQuery, sqlParameters);
            // Stage 1 adds the outer cursor's current row when the template has no tag
            // distributions or one of them matches a location tag. The outer cursor must stay on
            // that row until this returns.
            if (!c3.moveToFirst())
                items.add(mapColumnDataToAnketaTransakcijaListView(c, dataType));
            else if (c3.getString(c3.getColumnIndex("id")).equals(c3.getString(c3.getColumnIndex("id2"))))
                items.add(mapColumnDataToAnketaTransakcijaListView(c, dataType));
        }
        if (c2 != null) c2.close();
        if (c3 != null) c3.close();
    }

    /**
     * anketaId and spremljenoId are set only when anketaId is non-empty. The columns that are read
     * must exist on the cursor, except hasDraft and isSubmitted.
     */
    public AnketaTransakcijaListView mapColumnDataToAnketaTransakcijaListView(Cursor c, AnketaTransakcijaListView.DataType type) {
        AnketaTransakcijaListView data = new AnketaTransakcijaListView();

        data.id = c.getString(c.getColumnIndex("id"));

        if (!StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("anketaId")))) {
            data.anketaId = c.getString(c.getColumnIndex("anketaId"));
            data.spremljenoId = c.getString(c.getColumnIndex("anketaId"));
        }
        data.naziv = c.getString(c.getColumnIndex("naziv"));
        data.type = type;

        // Queries without hasDraft, such as the one in getFormFromClient, get 0. isSubmitted is
        // left at the object's default instead.
        if (c.getColumnIndex("hasDraft") != -1) {
            data.hasDraft = c.getInt(c.getColumnIndex("hasDraft"));
        } else {
            data.hasDraft = 0;
        }
        if (c.getColumnIndex("isSubmitted") != -1)
            data.isSubmitted = c.getInt(c.getColumnIndex("isSubmitted"));

        return data;
    }

    public ArrayList<AnketaTransakcijaListView> getAnketaTemplateArrayList2(String lokacijaId, AnketaTipEnum tip) {
        ArrayList<AnketaTransakcijaListView> items = new ArrayList<AnketaTransakcijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;

        String type = "0";

        switch (tip) {
            case anketa:
                type = "0";
                break;
            case radniNalogInput:
                type = "1";
                break;
            case radniNalogOutput:
                type = "2";
                break;
            case extraInfo:
                type = "3";
                break;
            case globalnaAnketa:
                type = "4";
                break;
            default:
                break;
        }

        // Joins only the Anketa with the latest datumVrijeme for each template at this location.
        // Equal timestamps produce one row per tied Anketa.
        String sql = "select " +
                "\t\tAnketaTemplate.id, AnketaTemplate.naziv, Anketa.id as anketaId, AnketaTemplate.pitanja as pitanja1, Anketa.pitanja as pitanja2 from " +
                "\t\tAnketaTemplate left outer join Anketa on" +
                "\t\t\tAnketaTemplate.id = Anketa.templateId " +
                "\tand " +
                "\tAnketa.lokacijaId = ? " +
                "\tand" +
                "\t\tAnketa.datumVrijeme = " +
                "(select max(datumVrijeme) from Anketa where AnketaTemplate.id = Anketa.templateId and Anketa.lokacijaId = ?) " +
                "where " +
                "\t\tAnketaTemplate.aktivan = 1 " +
                "\t\tand" +
                "\tAnketaTemplate.tipAnkete = " + type + " " +
                "order by " +
                "\tsort";
        try {
            // The location id is bound twice: once for the join and once for the max subquery.
            c = getQuery(db, sql, new String[]{lokacijaId, lokacijaId});

            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {

                AnketaTransakcijaListView data = new AnketaTransakcijaListView();

                data.id = c.getString(c.getColumnIndex("id"));
                data.naziv = c.getString(c.getColumnIndex("naziv"));
                data.type = AnketaTransakcijaListView.DataType.ANKETA;

                data.spremljenoId = c.getString(c.getColumnIndex("anketaId"));
                try {
                    // pitanja1 holds the template's questions and pitanja2 the saved Anketa's
                    // questions. Each is parsed only when non-empty.
                    String pitanja = c.getString(c.getColumnIndex("pitanja1"));
                    if (!StringUtil.isNullOrEmpty(pitanja)) {
                        data.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    }
                    pitanja = c.getString(c.getColumnIndex("pitanja2"));
                    if (!StringUtil.isNullOrEmpty(pitanja)) {
                        data.pitanja2 = SPJsonReader.parseAnketaQuestionArray(pitanja);
                    }

                } catch (JSONException e) {
                    // A parse failure still adds the item. pitanja may already be set while
                    // pitanja2 is not.
                    e.printStackTrace();
                }
                items.add(data);
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }


    public ArrayList<LokacijaListView> getSimpleLokacijaArrayList(String search, int limit, int offset) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacija(db, search, limit, offset);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }

    public ArrayList<LokacijaListView> getSimpleLokacijaArrayList(String search, int limit, int offset, String tagovi, String statusi) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacija(db, search, limit, offset, tagovi, statusi);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
    }


    public ArrayList<LokacijaListView> getSimpleLokacijaArrayListSaPlanom(String search, int limit, int offset, String tagovi, String statusi, Integer[] planObilaska) {
        ArrayList<LokacijaListView> items = new ArrayList<LokacijaListView>();
        SQLiteDatabase db = this.getDatabase();
        Cursor c = null;
        try {
            c = getCursorSimpleLokacijaSaPlanom(db, search, limit, offset, tagovi, statusi, planObilaska);
            boolean hadRecods = c.moveToFirst();

            while (hadRecods) {
                items.add(cursorToSimpleLokacija(c));
                hadRecods = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        return items;
	}

    /**
     * The save methods here accept a null db. In that case they open a connection and close it when
     * they finish, while a connection passed in stays open for the caller.
     */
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

    /**
     * Save and update methods here share one rule: a null db makes the method open its own handle and
     * close it in finally, while a handle passed in is left open for the caller. Passing one handle
     * lets several writes share a connection.
     */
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

    /**
     * Save methods take an optional db. When it is null they open their own and close it in finally. A
     * db passed in is left open, so callers can batch several saves in one transaction.
     */
	
	public void saveProduct(SQLiteDatabase db, Proizvod input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = new ContentValues();
			values.put("id", input.id);
			values.put("active", input.aktivan);
			values.put("title", input.naziv);
			values.put("productGroupRowId", input.proizvodId);
			values.put("note", input.note);
			values.put("sort", input.sort);
			values.put("key", input.sifra);
			values.put("titleSearch", input.search);
			values.put("ean", input.ean);
			
			replaceData(db, "Products", values);
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}
	}
	public void saveProductGroup(SQLiteDatabase db, ProductGroup input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = new ContentValues();
			values.put("id", input.id);
			values.put("active", input.active);
			values.put("title", input.title);
			values.put("key", input.key);
			values.put("sort", input.sort);
			values.put("titleSearch", input.titleSearch);
			replaceData(db, "ProductGroups", values);
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}
	}
	/**
	 * Returns the ean of the first product with this key, or "" when none matches or the query
	 * fails. A db obtained here is not closed.
	 */
	public String getEanFromProduct(SQLiteDatabase db, String sifra)
	{
		if(db == null) {
			db = getDatabase();
		}
		String sql = "select ean from Products where key = ?";
		Cursor c = getQuery(db,sql,new String[]{sifra});
		try {
			if( c.moveToFirst()) {
				String ean = c.getString(c.getColumnIndex("ean"));
				return ean;
			}
			c.close();
		}
		
		catch (Exception e) 
		{
			e.printStackTrace();
			if(c != null)
				c.close();
			return "";
		}
		finally { 
			if(c != null)
				c.close();
		}
		return "";
	}
	
	public void saveCjenik(SQLiteDatabase db, Cjenik input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = new ContentValues();
			values.put("id", input.id);
			values.put("naziv", input.naziv);
			values.put("sifra", input.sifra);
			values.put("cijena", input.cijena);
			values.put("cijenaMP", input.cijenaMP);
			values.put("porezPostotak", input.porezPostotak);
			values.put("rabatPostotak", input.rabatPostotak);
			values.put("aktivan", input.aktivan);
			values.put("cjenikId", input.cjenikId);
			values.put("cjenikNaziv", input.cjenikNaziv);
			values.put("sort", input.sort);
			values.put("grupa", input.grupa);
			values.put("grupaSort", input.grupaSort);
			values.put("search", input.search);
			values.put("vaznoOznaka", input.vaznoOznaka);
			values.put("defaultList", input.defaultList);
			values.put("specPonuda", input.specPonuda);
			values.put("niskaZaliha", input.niskaZaliha);
			values.put("tags", input.tags);
			values.put("extra", input.extra);
			values.put("zaliha", input.zaliha);
			values.put("napomena", input.napomena);
			// Packagings are stored as one JSON text column.
			values.put("pakiranja", SPJsonWriter.PakiranjeArrayToJson(input.pakiranja));
			values.put("omoguciOdabir", input.omoguciOdabir);
			values.put("prikazRabat", input.prikazRabat);
			values.put("generacija", input.generacija);
			// Left out when null, so toISODateTime never receives null here.
			if (input.vrijemeSinkronizacije != null) {
				values.put("vrijemeSinkronizacije", DateTimeUtil.toISODateTime(input.vrijemeSinkronizacije));
			}
			values.put("grupaProizvodaId", input.grupaProizvodaId);
			
			replaceData(db, "Cjenik", values);
			
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}		
	}
	
	public void saveNapomena(Dogadjaj input) {		
		SQLiteDatabase db = getDatabase();
		// The location note update and the event insert commit together or not at all. The open db
		// is passed on, so saveDogadjaj does not close it mid-transaction.
		db.beginTransaction();
		Cursor c = null;
		try {
			ContentValues values = new ContentValues();
			values.put("napomena", input.opis);
			
			// update only sets the columns present, so a null traveller keeps the stored one.
			if(input.putnikId != null) {
				values.put("putnikId", input.putnikId);
			}
			if(input.putnikNaziv != null) {
				values.put("putnikNaziv", input.putnikNaziv);
	        }
			
			db.update("Lokacija", values, "id=?", new String[] {input.lokacijaId});
					
			saveDogadjaj(db, input);
			
			db.setTransactionSuccessful();
		} finally {
			if(c != null) {
				c.close();
			}
			
			db.endTransaction();
		}
	}

	public void savePoruka(SQLiteDatabase db, Poruka input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		// Locale.US keeps digits ASCII. Z writes the offset as, for example, +0200.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.US);
		try {
			ContentValues values = new ContentValues();
			values.put("id", input.id);
			values.put("conversationId", input.conversationId);
			values.put("autor", input.autor);
			values.put("lokacijaId", input.lokacijaId);
			values.put("tekst", input.tekst);
			values.put("vezano", input.vezano);
			values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme,sdf));
			values.put("type", input.type);
			values.put("procitana", input.procitana);
			values.put("avatarUrl", input.avatarUrl);
			values.put("datumVrijemeDolaska", DateTimeUtil.toISODateTime(input.datumVrijemeDolaska,sdf));
			
			// A brojac of 0 means no counter is assigned yet. The message gets the current maximum
			// plus one and writes it back to input.
			if (input.brojac == 0) {
				int brojac = this.getPorukaMaxBrojac();
				input.brojac = brojac + 1;
			}
			values.put("brojac", input.brojac);
			
			values.put("vezanoDogadjajId", input.vezanoDogadjajId);
			values.put("vezaniDogadjajTip", input.vezaniDogadjajTip.toString());
			
			if(input.type == 0) {
				values.put("lokacijaNaziv", input.lokacijaNaziv);
				values.put("dogadjajDatumVrijeme", DateTimeUtil.toISODateTime(input.dogadjajDatumVrijeme,sdf));
			}
			
			replaceData(db, "Poruka", values);
			
			// A type 1 message also stores a Dogadjaj row with the same id. A JSONException from
			// the extra data is handled below, after the Poruka row has already been written.
			if(input.type == 1) {
				ContentValues values1 = new ContentValues();
				values1.put("id", input.id);
				values1.put("porukaId", input.vezanoDogadjajId);
				values1.put("lokacijaId", input.lokacijaId);
				values1.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme,sdf));
				values1.put("datum", input.datum);
				values1.put("status", input.status);
				
				// Messages in a conversation are stored as replies, others as new messages.
				if(input.conversationId != null) {
					values1.put("tip", DogadjajTypeEnum.porukaOdgovor.toString());
				} else {
					values1.put("tip", DogadjajTypeEnum.poruka.toString());
				}
				
				values1.put("opis", input.tekst);
				
				if(input.gps != null) {
					values1.put("gps", SPJsonWriter.GPSToJson(input.gps));
				}
				
				PorukaDogadjajExtraData p = new PorukaDogadjajExtraData();
				p.porukaId = input.vezanoDogadjajId;
				p.conversationId = input.conversationId;
				values1.put("extra", SPJsonWriter.PorukaDogadjajExtraDataToJSONObject(p).toString());
				
				if(input.putnikId != null) {
					values1.put("putnikId", input.putnikId);
				}
				if(input.putnikNaziv != null) {
					values1.put("putnikNaziv", input.putnikNaziv);
		        }
				
				// Same status 0 to 1 check as in saveDogadjaj. It reads the stored Dogadjaj row
				// before the replace further down overwrites it.
				if (input.status == 1 && this.getLastStatus(db,"Dogadjaj",input.id) == 0)
				{
					if(!StringUtil.isNullOrEmpty(input.lokacijaId))
					{

						if(StringUtil.isNullOrEmpty(input.putnikId) || (input.putnikId.equals(BrabetixApplication.getPutnikId(this))))
						{
							DnevnoIzvjesce di = new DnevnoIzvjesce();
							di.poruka = 1;
							di.lokacijaId = input.lokacijaId;
							di.prvoVrijeme = input.datumVrijeme;
							di.datum = input.datum;
							di.putnikId = input.putnikId;
							di.putnikNaziv = input.putnikNaziv;
							recordDnevnoIzvjesce(db,di);
						}

					}
				}
				replaceData(db, "Dogadjaj", values1);
			}
			
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}		
	}

	public void updatePorukaProcitano(SQLiteDatabase db, Dogadjaj input, int procitana) {
		
		// Returns before opening a database, so nothing is written without a message id.
		if(input.porukaId == null) {
			return;
		}
		
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			
			ContentValues values = new ContentValues();
			values.put("procitana", procitana);
			int brojPoruka = db.update("Poruka", values, "id=?", new String[] {input.porukaId});
			
			// An event is recorded only if a Poruka row with that id was updated.
			if(brojPoruka > 0) {
				ContentValues values1 = new ContentValues();
				
				// A generated id is written back to input so the caller can refer to the stored
				// row.
				if(StringUtil.isNullOrEmpty(input.id)) { 
					input.id = GuidUtil.newId();
				}
				
				values1.put("id", input.id);
				values1.put("porukaId", input.porukaId);
				values1.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme, null));
				values1.put("datum", input.datum);
				values1.put("status", input.status);
				values1.put("tip", input.tip.toString());

				values1.put("putnikId", input.putnikId);
				values1.put("putnikNaziv", input.putnikNaziv);

				if(input.gps != null) {
					values1.put("gps", SPJsonWriter.GPSToJson(input.gps));
				}
				
				replaceData(db, "Dogadjaj", values1);
			}			
			
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}		
	}

	public void saveDogadjaj(SQLiteDatabase db, Dogadjaj input) {
		boolean soloOperation = false; 
		if(db == null) {
			soloOperation = true;
		    db = safeOpen(db);		     
		}
		try {
		    ContentValues values = getDogadjajBaseContentValues(input);
			values.put("porukaId", input.porukaId);
						
			if(input.status == 1) {
                // getLastStatus must run before the replace below, while the table still holds the
                // previous row. A daily report is recorded only when an event first reaches status
                // 1 from a stored status of 0. Saving the same event again does not count it
                // twice.
                if (this.getLastStatus(db,"Dogadjaj",input.id) == 0)
				{

	            // record the daily report only for events without a user or for the logged-in user
	            if((StringUtil.isNullOrEmpty(input.putnikId) || (input.putnikId.equals(BrabetixApplication.getPutnikId(this)))))
	            {	                
	                DnevnoIzvjesce di = new DnevnoIzvjesce();

	                // lokacijaNote counts as a note. New customer, visit, customer update and
	                // customer status count as a visit. Any other type records the report with no
	                // counter set.
	                if (input.tip == DogadjajTypeEnum.lokacijaNote) {
	                    di.biljeska = 1;
	                }
	                else if (input.tip == DogadjajTypeEnum.noviKupac) {
	                    di.posjeta = 1;
	                }
	                else if (input.tip == DogadjajTypeEnum.posjeta) {
	                    di.posjeta = 1;
	                }
	                else if (input.tip == DogadjajTypeEnum.updateKupac) {
	                    di.posjeta = 1;
	                }
	                else if (input.tip == DogadjajTypeEnum.statusKupca) {
	                    di.posjeta = 1;
	                }

					di.lokacijaId = input.lokacijaId;
					di.prvoVrijeme = input.datumVrijeme;
					di.datum = input.datum;
					di.putnikId = input.putnikId;
                    di.putnikNaziv = input.putnikNaziv;
                    
					recordDnevnoIzvjesce(db,di);

	            }
			}
			replaceData(db, "Dogadjaj", values);
			}
		} finally {		
			if(soloOperation) {
				this.safeClose(db);
			}
		}
	}
	
	/**
	 * Writes the same row as saveDogadjaj but never records a daily report, whatever the status.
	 */
	public void saveDogadjajBezIzvjestaja(SQLiteDatabase db, Dogadjaj input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = getDogadjajBaseContentValues(input);
			
			values.put("porukaId", input.porukaId);			
			replaceData(db, "Dogadjaj", values);			
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}
	}

	/**
	 * tip must be non-null. Optional columns are left out of the values when their field is null.
	 */
	protected ContentValues getDogadjajBaseContentValues(Dogadjaj input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("tip", input.tip.toString());
		values.put("lokacijaId", input.lokacijaId);
		values.put("status", input.status);			
		values.put("opis", input.opis);
		values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
		values.put("datum", input.datum);	
		if(input.gps != null) {
			values.put("gps", SPJsonWriter.GPSToJson(input.gps));
		}			
		// Already serialized text, stored as is.
		if(input.extra != null) {
			values.put("extra", input.extra);
		}
		if(input.putnikId != null) {
			values.put("putnikId", input.putnikId);
		}
		if(input.putnikNaziv != null) {
			values.put("putnikNaziv", input.putnikNaziv);
		}
		return values;
	}


	public void saveBreadcrumb(SQLiteDatabase db, Breadcrumb input) {
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = new ContentValues();
			// A missing id is generated and written back to input.
			if(StringUtil.isNullOrEmpty(input.id)) {
				input.id = GuidUtil.newId();
			}
			values.put("id", input.id);
			values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
			//for utc time
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The formatter runs in GMT and has no zone field, so Z is appended. For example,
			// 14:30:00.000 local at UTC+2 is stored as 2:30 in GMT: "T12:30:00.000Z".
			values.put("datumVrijemeUTC", DateTimeUtil.toISODateTime(input.datumVrijeme, sdf) + "Z");
			if(input.gps != null) {
				values.put("gps", SPJsonWriter.GPSToJson(input.gps));
			}
			values.put("isCharging", input.isCharging);
			values.put("batteryLevel", input.batteryLevel);
			replaceData(db, "Breadcrumbs", values);			
		} finally {
			if(soloOperation) {
				safeClose(db);
			}
		}
	}
	
	/**
	 * Status 2 marks the row as sent. Sync names are mapped to local table names, and other names
	 * are used unchanged.
	 */
	public void markDataSent(SQLiteDatabase db, String table, String id) {
        ContentValues args = new ContentValues();
        args.put("status", 2);
        String database_table = table;
        if (table.compareTo("VisitSchedule") == 0) {
            database_table = "ScheduleEntry";
        } else if (table.compareTo("VisitScheduleException") == 0) {
            database_table = "ScheduleException";
        } else if (table.compareTo("Location") == 0) {
            database_table = "Lokacija";
        }
        
        db.update(database_table, args, "id=?", new String[]{ id });
    }
    
    public void markDataCorrupt(SQLiteDatabase db, String table, String id) {
        // a table name cannot be a bound parameter, so it is quoted as an identifier
        db.execSQL("update \"" + table.replace("\"", "\"\"") + "\" set status = ? where id = ?", new Object[]{3, id});
    }

    /**
     * Reads locally changed rows and turns them into JSON for sending. Subclasses supply getQuery,
     * getDatabase and the item lookups.
     */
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
                data.add("storno", c.getInt(c.getColumnIndex("storno")));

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

    /**
     * Read helpers over the local tables. Every method closes its cursor in a finally block, including
     * when the query throws.
     */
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

                    Integer tipAnkete = c.getInt(c.getColumnIndex("tipAnkete"));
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

	
	public ArrayList<DogadjajListView> getDogadjajByDate(Date datum) {
		// Statuses 1 and 2 are the default set when the caller gives none.
		return this.getDogadjajByDate(datum, new int[] { 1, 2 });
	}

	// load all events by date (posjeta, anketa, orders, fotografije...)
	public ArrayList<DogadjajListView> getDogadjajByDate(Date datum, int[] status) {
		String datumStr = DateTimeUtil.toISODate(datum);
		
		String statusWherePart = "(1,2)";
		if (status.length > 0) {
			// Arrays.toString turns {1, 2} into "[1, 2]" and the brackets are swapped for "(1,
			// 2)", which is the form SQL IN expects. An empty array keeps the "(1,2)" default.
			statusWherePart = Arrays.toString(status).replace("[", "(").replace("]", ")");
		}
		
		Cursor c = null;
		SQLiteDatabase db = this.getDatabase();
		ArrayList<DogadjajListView> items = new ArrayList<DogadjajListView>();
		
		//dogadjaji
		String sql = "select Dogadjaj.id as id, datumVrijeme, tip, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Dogadjaj.lokacijaId as lokacijaId, Dogadjaj.extra as extra from Dogadjaj left outer join Lokacija on Dogadjaj.lokacijaId = Lokacija.id where Dogadjaj.status in " + statusWherePart + " and (Dogadjaj.putnikId is null or Dogadjaj.putnikId = ?) and datumVrijeme between ? and Date( ? , '+1 day') and dogadjaj.tip <> 'porukaProcitana' order by datumVrijeme desc";
		try {
			// Rows whose putnikId is null match for every user. The date is bound twice, as the
			// lower bound and as the base for the next day's upper bound.
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			// moveToFirst returns false on an empty result, so the loop body never runs.
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(c.getColumnIndex("datumVrijeme"));
				// valueOf throws IllegalArgumentException for a tip that is not an enum constant
				// name. The finally block still closes the cursor.
				data.tip = DogadjajTypeEnum.valueOf(c.getString(c.getColumnIndex("tip")));
				if (data.tip == DogadjajTypeEnum.foto) {
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.poruka && !StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("lokacijaId")) ) ) {
					data.id = c.getString(c.getColumnIndex("id"));
					data.tip = DogadjajTypeEnum.porukaKlijent;
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
					data.sifra = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.radnoVrijemePocetak || data.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
					data.id = c.getString(c.getColumnIndex("id"));
					data.tekst = c.getString(c.getColumnIndex("extra"));
				} else if (data.tip == DogadjajTypeEnum.posjeta || data.tip == DogadjajTypeEnum.noviKupac || data.tip == DogadjajTypeEnum.updateKupac) {
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
					data.id = c.getString(c.getColumnIndex("lokacijaId"));
				} else if (data.tip == DogadjajTypeEnum.poruka || data.tip == DogadjajTypeEnum.porukaOdgovor) { 
					data.porukaType = 1;
					data.sifra = data.vrijeme;
				}
				
				// Work-time, message, read-message and posjeta rows from Dogadjaj are left out
				// here. Work-time entries come from DnevnikRada and visit start and end entries
				// from Obilazak further down.
				if (data.tip != DogadjajTypeEnum.radnoVrijemePocetak && data.tip != DogadjajTypeEnum.radnoVrijemeKraj
					&& data.tip != DogadjajTypeEnum.poruka && data.tip != DogadjajTypeEnum.porukaOdgovor && data.tip != DogadjajTypeEnum.porukaProcitana && data.tip != DogadjajTypeEnum.posjeta)
				{
					items.add(data);
				}
				
			}
		} finally {
			// The cursor variable is reused by every block below, so each block closes its own
			// cursor before the next query runs.
			if (c != null) c.close();
		}
		
		// documenti
		sql = "select datumVrijemeUnosa, Dokument.id, vrstaTransakcijeSifra, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Dokument.lokacijaId as lokacijaId from Dokument inner join Lokacija on Dokument.lokacijaId = Lokacija.id where (Dokument.putnikId is null or Dokument.putnikId = ?) and  Dokument.status in " + statusWherePart + " and datumVrijemeUnosa between ? and Date( ? , '+1 day') order by datumVrijemeUnosa desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				// Positional indices follow the select list: 0 datumVrijemeUnosa, 1 id, 2
				// vrstaTransakcijeSifra, 3 lokacijaNaziv. Reordering the columns changes these
				// fields.
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.sifra = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.dokument;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// ankete
		sql = "select datumVrijeme, Anketa.id, Anketa.naziv, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Anketa.lokacijaId as lokacijaId from Anketa inner join Lokacija on Anketa.lokacijaId = Lokacija.id where (Anketa.putnikId is null or Anketa.putnikId = ?) and Anketa.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				// Indices follow the select list: 0 datumVrijeme, 1 id, 2 Anketa.naziv, 3
				// lokacijaNaziv.
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.anketa;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// fotografije
		sql = "select datumVrijeme, Foto.id, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Foto.lokacijaId as lokacijaId from Foto inner join Lokacija on Foto.lokacijaId = Lokacija.id where (Foto.putnikId is null or Foto.putnikId = ?) and Foto.entryType = '"+Foto.EntryType.foto.toString()+"' and Foto.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				// Index 2 is lokacijaNaziv in this select list, so the text shows the location
				// name.
				data.tekst = c.getString(2);
				data.tip = DogadjajTypeEnum.foto;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// price scan
		sql = "select datumVrijeme, PriceScan.id, PriceScan.naziv, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, PriceScan.lokacijaId as lokacijaId from PriceScan inner join Lokacija on PriceScan.lokacijaId = Lokacija.id where (PriceScan.putnikId is null or PriceScan.putnikId = ?) and PriceScan.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.priceScan;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// internal order
		sql = "select datumVrijeme, InternaNarudzba.id from InternaNarudzba  where InternaNarudzba.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				// Without a name or location, the timestamp is reused as both naziv and tekst.
				data.naziv = c.getString(0);
				data.tekst = c.getString(0);
				data.tip = DogadjajTypeEnum.internaNarudzba;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		//radno vrijeme
		sql = "select datum, vrijemePocetka, vrijemeKraja from DnevnikRada where status in " + statusWherePart + " and (vrijemePocetka between ? and Date( ?, '+1 day') or vrijemeKraja between ? and Date( ?, '+1 day')) order by vrijemePocetka desc";
		try {
			// Four parameters are needed: the date and the base for the next day, once for each
			// time column.
			c = this.getQuery(db, sql, new String[] { datumStr, datumStr, datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				
				// One DnevnikRada row can add a start entry, an end entry, or both, depending on
				// which times are set.
				if (!c.isNull(c.getColumnIndex("vrijemePocetka"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("datum"));
					data.vrijeme =  c.getString(c.getColumnIndex("vrijemePocetka"));
					data.tip = DogadjajTypeEnum.radnoVrijemePocetak;
					items.add(data);
				}
				
				if (!c.isNull(c.getColumnIndex("vrijemeKraja"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("datum"));
					data.vrijeme =  c.getString(c.getColumnIndex("vrijemeKraja"));
					data.tip = DogadjajTypeEnum.radnoVrijemeKraj;
					items.add(data);
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		//vrijeme ljudi u posjetama
		sql = "SELECT Obilazak.id as id, Obilazak.datumVrijemePoc AS datumVrijemePoc, Obilazak.datumVrijemeKraj AS datumVrijemeKraj, Lokacija.naziv AS naziv, Lokacija.adresa1 AS adresa, Obilazak.lokacijaId AS lokacijaId FROM Obilazak INNER JOIN Lokacija ON Obilazak.lokacijaId = Lokacija.id WHERE Obilazak.datumVrijemePoc IS NOT NULL AND Obilazak.datumVrijemePoc > ? ORDER BY datumVrijemePoc, datumVrijemeKraj";
		try {
			c = this.getQuery(db, sql, new String[] { datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				
				if (!c.isNull(c.getColumnIndex("datumVrijemePoc"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("id"));
					data.vrijeme =  c.getString(c.getColumnIndex("datumVrijemePoc"));
					data.tip = DogadjajTypeEnum.posjetaPocetak;
					data.lokacijaNaziv = c.getString(c.getColumnIndex("naziv"));
					data.lokacijaAdresa = c.getString(c.getColumnIndex("adresa"));
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					items.add(data);
				}
				
				// A visit that has not ended yet has a null datumVrijemeKraj and adds only its
				// start entry.
				if (!c.isNull(c.getColumnIndex("datumVrijemeKraj"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("id"));
					data.vrijeme =  c.getString(c.getColumnIndex("datumVrijemeKraj"));
					data.tip = DogadjajTypeEnum.posjetaKraj;
					data.lokacijaNaziv = c.getString(c.getColumnIndex("naziv"));
					data.lokacijaAdresa = c.getString(c.getColumnIndex("adresa"));
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					items.add(data);
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		// Items are grouped by source in the order queried, each group in its own SQL order. The
		// list is not sorted across sources.
		return items;
	}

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

	public ArrayList<ArtiklGrupaListView> getArtiklGrupaListView(String cjenikId, String dokumentId) {
		ArrayList<ArtiklGrupaListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		String sql;

		// The two discounts compound rather than add. For 10% and 20%, the total is
		// cijena*kolicina*0.9*0.8, i.e. a 28% discount. The dokumentId test sits in the join
		// condition so items with no document line still count in artikalaUkupno. artikala and
		// komada count only the matched lines.
		sql = "select grupa as grupa, count (Cjenik.id) as artikalaUkupno, " +
				"count (DokumentStavka.id) as artikala, " +
				"ifnull(sum (DokumentStavka.kolicina),0) as komada, " +

				// Oduzimaj rabat od ukupne cijene
				"ifnull (sum (DokumentStavka.cijena * DokumentStavka.kolicina * (1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))), 0) as cijena " +

				"from" +
				"\t\tCjenik left outer join DokumentStavka on" +
				"\t\t\tCjenik.sifra = DokumentStavka.sifra and" +
				"\tDokumentStavka.dokumentId = ? " +
				"where" +
				"\t\tCjenik.cjenikId = ? collate nocase and Cjenik.aktivan = 1 ";

		sql = sql + "group by " +
				"	grupa ";

		// A value of 1 orders groups by grupaSort first, with the group name as tie-break.
		if (getSortGrupa() == 1)
			sql = sql + "order by " +
					"	Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ";
		else
			sql = sql + "order by " +
					"	Cjenik.grupa collate nocase ";

		try {
			// The order follows the placeholders: the join's dokumentId comes before the where
			// clause's cjenikId.
			c = getQuery(db, sql, new String[]{dokumentId, cjenikId});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklGrupaListView data = new ArtiklGrupaListView();
				data.naziv = c.getString(c.getColumnIndex("grupa"));
				data.id = c.getString(c.getColumnIndex("grupa"));
				data.komada = c.getInt(c.getColumnIndex("komada"));
				data.artikala = c.getInt(c.getColumnIndex("artikala"));
				data.artikalaUkupno = c.getInt(c.getColumnIndex("artikalaUkupno"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				items.add(data);
				hadRecods = c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	public ArrayList<ArtiklListView> getArtiklListViewFromTags(String cjenikId, String tag, String dokumentId, String search, int maloprodaja) {
		ArrayList<ArtiklListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		StringBuilder sql = new StringBuilder();

		sql.append("select " +
				"	Cjenik.naziv, Cjenik.sifra, ");
		if (maloprodaja == 1)
			sql.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijenaMP) as cijena, ");
		else
			sql.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijena) as cijena, ");

		sql.append(
				"			ifnull (" +
						"				DokumentStavka.cijena * DokumentStavka.kolicina * " +
						"				(1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))" +
						"				,0) as cijenaUkupno, " +
						"ifnull (DokumentStavka.kolicina, 0) as kolicina, " +
						"			100 *  (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)) as rabat, " +
						"			Cjenik.grupa as grupa, Cjenik.napomena, Cjenik.tags, Cjenik.prikazRabat ");

		sql.append(
				"from " +
						"Cjenik left outer join Dokument on " +
						"		Cjenik.cjenikId = Dokument.cjenikId " +
						"	and " +
						"		Dokument.id = ? left outer join DokumentStavka on " +
						"Cjenik.sifra = DokumentStavka.sifra " +
						"	and " +
						"		DokumentStavka.dokumentId = Dokument.id " +
						""
		);
		if (search != null && !"".equals(search)) {
			search = StringUtil.sqlEscapeString(search);
			sql.append("where Cjenik.cjenikId = ? collate nocase and	Cjenik.aktivan = 1 ");

			StringBuilder whereParts = new StringBuilder();
			String delimiter = "";
			// Every term must appear somewhere in search. A doubled space yields an empty term,
			// which becomes '%%' and matches every row.
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(Cjenik.search like '%").append(part)
						.append("%')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql.append(" and (").append(whereParts.toString()).append(")");

		} else {
			// Tags are space-separated. The four patterns match the tag as the whole value, as the
			// last word, as the first word, or as a middle word.
			sql.append("where " +
					"		( Cjenik.tags like ? or Cjenik.tags like ? or Cjenik.tags like ? or Cjenik.tags like ? ) " +
					"	and" +
					"	Cjenik.cjenikId = ? collate nocase and" +
					"	Cjenik.aktivan = 1");
		}

		int sort = getSortArtikala();
		int sortGrupa = getSortGrupa();

		if (sortGrupa == 1)
			sql.append(" order by Cjenik.grupaSort collate nocase, grupa collate nocase ");
		else
			sql.append(" order by grupa collate nocase ");

		// 0 sorts by name then code, 2 by code only, and any other value by the sort column then
		// code.
		if (sort == 0)
			sql.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2)
			sql.append(" , Cjenik.sifra collate nocase ");
		else
			sql.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");

		try {
			if (search != null && !"".equals(search)) {
				c = getQuery(db, sql.toString(), new String[]{dokumentId, cjenikId});
			} else {
				// The values are in placeholder order: dokumentId from the join, the four tag
				// patterns, then cjenikId.
				c = getQuery(db, sql.toString(),
						new String[]{
								dokumentId,
								tag,
								"% " + tag,
								tag + " %",
								"% " + tag + " %",
								cjenikId
						});
			}

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.cijenaUkupno = c.getDouble(c.getColumnIndex("cijenaUkupno"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.rabat = c.getDouble(c.getColumnIndex("rabat"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));
				data.prikazRabat = c.getString(c.getColumnIndex("prikazRabat"));

				items.add(data);
				hadRecods = c.moveToNext();
			}

		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	public ArrayList<ArtiklListView> getArtiklListView(String cjenikId, String grupa, String dokumentId,
													   String search, int maloprodaja) {
		return artiklListView(cjenikId, grupa, dokumentId, search, maloprodaja, null, false);
	}

	public ArrayList<ArtiklListView> getArtiklListView(String cjenikId, String grupa, String dokumentId,
													   String search, int maloprodaja, String tagovi, boolean onlyStorage) {
		return artiklListView(cjenikId, grupa, dokumentId, search, maloprodaja, tagovi, onlyStorage);
	}

	/**
	 * Lists active items of the price list with this document's quantities, prices and stock. With
	 * a search, results are ranked by the exact tier; without one, they are only filtered by grupa
	 * and tags.
	 */
	private ArrayList<ArtiklListView> artiklListView(String cjenikId, String grupa, String dokumentId,
													 String search, int maloprodaja, String tagovi, boolean onlyStorage) {
		ArrayList<ArtiklListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;

		if (search != null) {
			// Quotes are turned into spaces before the terms are inlined into the SQL text.
			search = search.trim().replace("'", " ");
		}

		StringBuilder sb = new StringBuilder();

		sb.append("select " +
				"	Cjenik.naziv as naziv, Cjenik.sifra as sifra, ");
		if (maloprodaja == 1)
			sb.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijenaMP) as cijena, ");
		else
			sb.append(
					"			ifnull (DokumentStavka.cijena, Cjenik.cijena) as cijena, ");

		sb.append(
				"			ifnull (" +
						"				DokumentStavka.cijena * DokumentStavka.kolicina * " +
						"				(1 - (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)))" +
						"				,0) as cijenaUkupno, " +
						"ifnull (DokumentStavka.kolicina, 0) as kolicina, " +
						"			DokumentStavka.pakiranje as pakiranje, " +
						"			100 *  (1 - (1 - ifnull(DokumentStavka.rabatDodatniPostotak , 0)/100) * (1 - ifnull(Cjenik.rabatPostotak, 0)/100)) as rabat, " +
						"			Cjenik.grupa as grupa, Cjenik.napomena as napomena, 2 as exact,  " +
						"		Cjenik.sort as sort, Cjenik.grupaSort as grupaSort, Cjenik.search as search, Cjenik.tags as tags, " +
						"			Skladiste.kolicina as skladisteKolicina," +
						"			Cjenik.grupaProizvodaId as grupaProizvodaId ");

		sb.append("from " +
				"	Cjenik left outer join DokumentStavka on " +
				"		Cjenik.sifra = DokumentStavka.sifra and" +
				"	DokumentStavka.dokumentId = ? "
		);
		// With onlyStorage, the inner join drops items that have no stock row or a quantity of
		// zero or less. Otherwise skladisteKolicina is null for such items.
		if (onlyStorage)
			sb.append("inner join Skladiste on " +
					"Cjenik.sifra = Skladiste.sifra and Skladiste.kolicina > 0 ");
		else
			sb.append("left outer join Skladiste on " +
					"Cjenik.sifra = Skladiste.sifra ");

		if (StringUtil.isNullOrEmpty(search)) {
			sb.append(
					"where" +
							"		Cjenik.cjenikId = ? collate nocase and Cjenik.aktivan = 1 ");

			if (!StringUtil.isNullOrEmpty(grupa))
				sb.append(" and Cjenik.grupa = ? ");

			sb.append(tagsLokacijaWherePart(tagovi));

		} else {
			sb.append("where " +
					"		Cjenik.cjenikId = ? collate nocase and" +
					"	Cjenik.aktivan = 1 ");

			if (!StringUtil.isNullOrEmpty(grupa))
				sb.append(" and Cjenik.grupa = ? ");

			sb.append(tagsLokacijaWherePart(tagovi));

			// Both copies are taken before the search conditions are appended, so each union
			// branch starts with the same filters. This only works while the literal "2 as exact"
			// appears exactly once in the query text.
			String union1 = sb.toString().replace("2 as exact", "1 as exact");
			String union2 = sb.toString().replace("2 as exact", "0 as exact");

			sb.append(searchArtiklWherePart(search, union1, union2));
		}

		// The ORDER BY of a compound select can only name result columns. That is why sort,
		// grupaSort and the others are selected under plain aliases and sorted by alias here.
		// exact desc puts sifra hits first.
		sb.append(" order by exact desc");

		int sort = getSortArtikala();
		if (getSortGrupa() == 1)
			sb.append(" , grupaSort collate nocase, grupa collate nocase ");
		else
			sb.append(" , grupa collate nocase ");

		if (sort == 0)
			sb.append(" , naziv collate nocase, sifra collate nocase ");
		else if (sort == 2)
			sb.append(" , sifra collate nocase ");
		else
			sb.append(" , sort collate nocase, sifra collate nocase ");

		try {
			// Each union branch repeats the base placeholders, so the search cases pass the same
			// values three times. The grupa placeholder exists only when grupa is not empty.
			if (StringUtil.isNullOrEmpty(search)
					&& !StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, grupa});
			else if (StringUtil.isNullOrEmpty(search)
					&& StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId});
			else if (!StringUtil.isNullOrEmpty(grupa))
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, grupa,
						dokumentId, cjenikId, grupa, dokumentId, cjenikId, grupa});
			else
				c = getQuery(db, sb.toString(), new String[]{dokumentId, cjenikId, dokumentId,
						cjenikId, dokumentId, cjenikId});

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.cijenaUkupno = c.getDouble(c.getColumnIndex("cijenaUkupno"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.rabat = c.getDouble(c.getColumnIndex("rabat"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));

				// A null stock quantity leaves skladisteKolicina at its default instead of reading
				// 0.
				if (!c.isNull(c.getColumnIndex("skladisteKolicina")))
					data.skladisteKolicina = c.getInt(c.getColumnIndex("skladisteKolicina"));

				String pakiranje = c.getString(c.getColumnIndex("pakiranje"));
				if (pakiranje != null) {
					// Packaging that cannot be parsed is left null rather than failing the whole
					// list.
					try {
						data.pakiranje = SPJsonReader.parsePakiranje(pakiranje);
					} catch (JSONException e) {
						data.pakiranje = null;
					}
				}
				data.grupaProizvodaId = c.getString(c.getColumnIndex("grupaProizvodaId"));
				items.add(data);

				hadRecods = c.moveToNext();
			}

		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	/**
	 * Builds the ranked search tail that artiklListView appends. Every space-separated term must
	 * match (terms are joined with "and"). The rows come in three tiers. First, the base query
	 * (exact 2) keeps rows where every term is a whole word of the padded sifra. Then union1
	 * (exact 1) keeps rows where every term is a whole word of search, but not the sifra matches.
	 * Then union2 (exact 0) keeps rows where every term starts a word of search, excluding both
	 * earlier tiers. The "and not" clauses keep each row in one tier only.
	 */
	private String searchArtiklWherePart(String search, String union1, String union2) {
		String sql = "";
		if (!StringUtil.isNullOrEmpty(search)) {
			search = StringUtil.sqlEscapeString(search);
			StringBuilder whereParts = new StringBuilder();
			String delimiter = "";
			for (String part : search.split(" ")) {
				// The sifra is padded with a space on each side so that "% part %" matches whole
				// words only, including the first and last word.
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";
			// union1 already holds its own where clause, so the text after it filters the second
			// select, not the first.
			sql += " union " + union1 + " ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || \"search\" || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";
			sql += " union " + union2 + " ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				// There is no trailing pad or space here, so a term only has to start a word. For
				// example, "kav" matches "crna kava".
				whereParts.append(delimiter)
						.append("(' ' || \"search\" like '% ").append(part)
						.append("%')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += "and (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || Cjenik.sifra || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}
			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";

			whereParts = new StringBuilder();
			delimiter = "";
			for (String part : search.split(" ")) {
				whereParts.append(delimiter)
						.append("(' ' || \"search\" || ' ' like '% ").append(part)
						.append(" %')");
				if (delimiter.equals(""))
					delimiter = " and ";
			}

			if (whereParts.toString().length() > 0)
				sql += " and not (" + whereParts.toString()
						+ ") ";
		}
		return sql;
	}

	/**
	 * Returns distinct code/name pairs of active items across all price lists.
	 */
	public ArrayList<BasicListView> getArtiklAll() {
		ArrayList<BasicListView> items = new ArrayList<>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;

		StringBuilder sql = new StringBuilder(
				"select " +
						"	distinct Cjenik.sifra, Cjenik.naziv " +
						"from " +
						"		Cjenik " +
						"where " +
						"		Cjenik.aktivan = 1 "
		);

		int sort = getSortArtikala();
		if (getSortGrupa() == 1)
			sql.append(" order by Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		else
			sql.append(" order by Cjenik.grupa collate nocase ");

		if (sort == 0)
			sql.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2)
			sql.append(" , Cjenik.sifra collate nocase ");
		else
			sql.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");
		try {
			c = getQuery(db, sql.toString(), null);

			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				BasicListView data = new BasicListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				items.add(data);

				hadRecods = c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
		}

		return items;
	}

	public Dokument getDokument(String dokumentId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		Dokument item = null;

		String sql = "select * from Dokument where id = ?";
		try {
			c = getQuery(db, sql, new String[]{dokumentId});
			if (c.moveToFirst()) {
				item = mapDokumentCursor(c, BrabetixApplication.getDateFormats().getSdfDTF());
				item.stavke = getDokumentStavkaByDokument(db, dokumentId);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public Dokument getDokument(String lokacijaId, String cjenikId, String vrstaTransakcijeCode, String putnikId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		Dokument item = null;

		// A document with no putnikId is matched as if it belonged to the current user, so it is
		// found only when putnikId equals that user. Only the first matching row is returned.
		String sql = "select * from Dokument where lokacijaId = ? and cjenikId= ? and vrstaTransakcijeSifra= ? collate nocase  and coalesce(putnikId, ?) = ?";
		try {
			c = getQuery(db, sql, new String[]{lokacijaId, cjenikId, vrstaTransakcijeCode, BrabetixApplication.getPutnikId(this), putnikId});
			if (c.moveToFirst()) {
				item = mapDokumentCursor(c, BrabetixApplication.getDateFormats().getSdfDTF());
				item.stavke = getDokumentStavkaByDokument(db, item.id);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public DokumentStavka getDokumentStavka(String dokumentStavkaId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		DokumentStavka item = null;

		// Only the first row is used, so with duplicates the lowest sort wins.
		String sql = "select * from DokumentStavka where id = ? order by sort";
		try {
			c = getQuery(db, sql, new String[]{dokumentStavkaId});
			if (c.moveToFirst()) {
				item = mapDokumentStavkaCursor(c);
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(dokumentStavkaId);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public DokumentStavka getDokumentStavka(String dokumentId, String sifra) {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		DokumentStavka item = null;

		String sql = "select * from DokumentStavka where dokumentId = ? and sifra = ? order by sort";
		try {
			c = getQuery(db, sql, new String[]{dokumentId, sifra});
			if (c.moveToFirst()) {
				item = mapDokumentStavkaCursor(c);
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(item.id);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

    /**
     * Shared read and delete routines over the local SQLite store. Most methods that take a db accept
     * null, and then open and close a connection of their own.
     */
	// -------------------------------------------------------------------------
	// Dokumenti
	// -------------------------------------------------------------------------

	public ArrayList<DokumentStavka> getDokumentStavkaByDokument(SQLiteDatabase db, String dokumentId) {
		// A caller-supplied db belongs to the caller and is left open, so several calls can share
		// one connection. Only a db opened here because the argument was null is closed in the
		// finally block.
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		DokumentStavka item = null;
		ArrayList<DokumentStavka> result = new ArrayList<DokumentStavka>();
		// The left outer join keeps items that have no matching Cjenik row. Their grupa and
		// grupaSort are null, and SQLite sorts nulls first in ascending order.
		StringBuilder sql = new StringBuilder("select DokumentStavka.*");
		sql.append(" from DokumentStavka ");
		sql.append(" inner join Dokument on DokumentStavka.dokumentId = Dokument.id ");
		sql.append(" left outer join Cjenik on Dokument.cjenikId = Cjenik.cjenikId and DokumentStavka.sifra = Cjenik.sifra "); 
		sql.append(" where DokumentStavka.dokumentId = ? ");
		int sort = getSortArtikala();
		int sortGrupa = getSortGrupa();
		// A nonzero sort always starts the ORDER BY with the group clause. The ", ..."
		// continuations below depend on that. For example, sortGrupa 1 and sort 2 give "order by
		// Cjenik.grupaSort, Cjenik.grupa, DokumentStavka.sifra".
		if (sortGrupa == 1 && (sort != 0)) { // grupa sa redom sortiranja
		    sql.append(" order by Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		} else if (sort != 0) { // grupe po oznaci
		    sql.append(" order by Cjenik.grupa collate nocase ");
		}
		// Sort 0 ignores grouping entirely and orders by name, then by code as a tie-breaker.
		if (sort == 0) { // Po nazivu
		    sql.append(" order by DokumentStavka.naziv collate nocase, DokumentStavka.sifra collate nocase ");
		} else if (sort == 2) { // Po sifri
		    sql.append(" , DokumentStavka.sifra collate nocase ");
		} else { // po rednom broju unosa
		    sql.append(" , DokumentStavka.sort collate nocase, DokumentStavka.sifra collate nocase ");
		}
		try {
			c = getQuery(db, sql.toString(), new String[]{dokumentId});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item  = mapDokumentStavkaCursor(c);
				// Slijednost is fetched with a separate query for each item, so this loop runs one
				// extra lookup per row.
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(item.id);
				result.add(item);
	    		hadRecods = c.moveToNext();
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
	
	protected DokumentStavka mapDokumentStavkaCursor(Cursor c) {
		DokumentStavka item = new DokumentStavka();
		item.id = c.getString(c.getColumnIndex("id"));
		item.naziv = c.getString(c.getColumnIndex("naziv"));
		item.dokumentId = c.getString(c.getColumnIndex("dokumentId"));
		item.sifra = c.getString(c.getColumnIndex("sifra"));
		item.cijena = c.getDouble(c.getColumnIndex("cijena"));
		item.kolicina = c.getInt(c.getColumnIndex("kolicina"));
		item.osnovicaIznos = c.getDouble(c.getColumnIndex("osnovicaIznos"));
		item.porezPostotak = c.getDouble(c.getColumnIndex("porezPostotak"));
		item.porezIznos = c.getDouble(c.getColumnIndex("porezIznos"));
		item.ukupnoIznos = c.getDouble(c.getColumnIndex("ukupnoIznos"));
		item.rabatIznos = c.getDouble(c.getColumnIndex("rabatIznos"));
		item.rabatPostotak = c.getDouble(c.getColumnIndex("rabatPostotak"));
		item.rabatDodatniPostotak = c.getDouble(c.getColumnIndex("rabatDodatniPostotak"));
		item.rabatRedovniPostotak = c.getDouble(c.getColumnIndex("rabatRedovniPostotak"));
		item.napomena = c.getString(c.getColumnIndex("napomena"));
		item.prikazRabat = c.getString(c.getColumnIndex("prikazRabat"));
		// Iznos is computed here, not read from a column: cijena 2.5 with kolicina 4 gives 10.0.
		item.iznos = item.cijena * item.kolicina;
		item.sort = c.getString(c.getColumnIndex("sort"));
		// Pakiranje is read only when the cursor exposes that column. Text that fails to parse as
		// JSON leaves pakiranje null instead of failing the whole mapping.
		if (c.getColumnIndex("pakiranje") > 0) {
			String pakiranje = c.getString(c.getColumnIndex("pakiranje"));
			if (!StringUtil.isNullOrEmpty(pakiranje)) {
				try {
					item.pakiranje = SPJsonReader.parsePakiranje(pakiranje);
				} catch (JSONException e) {
					item.pakiranje = null;
				}
			}
		}
		return item;
	}
	
	/**
	 * Maps one Dokument row. The sdf argument is used only to parse datumVrijemeUnosa.
	 */
	protected Dokument mapDokumentCursor(Cursor c, SimpleDateFormat sdf) {
		Dokument item = new Dokument();
		item.id = c.getString(c.getColumnIndex("id"));
		item.datum = c.getInt(c.getColumnIndex("datum"));
		item.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
		item.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		item.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
		item.nacinDostaveId = c.getString(c.getColumnIndex("nacinDostaveId"));
		item.vrstaTransakcije = VrstaTransakcijeEnum.fromCode(c.getString(c.getColumnIndex("vrstaTransakcijeSifra")));
		item.status = c.getInt(c.getColumnIndex("status"));
		item.iznos = c.getDouble(c.getColumnIndex("iznos"));
		item.ukupnoIznos = c.getDouble(c.getColumnIndex("ukupnoIznos"));
		item.rabatRedovniPostotak = c.getDouble(c.getColumnIndex("rabatRedovni"));
		item.rabatDodatniPostotak = c.getDouble(c.getColumnIndex("rabatDodatni"));
		item.brStavaka = c.getInt(c.getColumnIndex("brStavaka"));
		item.brProizvoda = c.getInt(c.getColumnIndex("brProizvoda"));
		item.napomena = c.getString(c.getColumnIndex("napomena"));
		item.rokPlacanja = c.getInt(c.getColumnIndex("rokPlacanja"));
		item.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeUnosa")), sdf);
		item.datumIsporuke = c.getInt(c.getColumnIndex("datumIsporuke"));
		item.datumDVO = c.getInt(c.getColumnIndex("datumDVO"));
		item.datumValute = c.getInt(c.getColumnIndex("datumValute"));
		item.rabatIznos = c.getDouble(c.getColumnIndex("rabatIznos"));
		item.porezIznos = c.getDouble(c.getColumnIndex("porezIznos"));
		item.osnovicaIznos = c.getDouble(c.getColumnIndex("osnovicaIznos"));
		item.proizvodiKolicina = c.getInt(c.getColumnIndex("proizvodiKolicina"));
		item.brojDokumenta = c.getInt(c.getColumnIndex("brojDokumenta"));
		item.URBrojDokumenta = c.getString(c.getColumnIndex("URBrojDokumenta"));
		item.ZKI = c.getString(c.getColumnIndex("ZKI"));
		item.JIR = c.getString(c.getColumnIndex("JIR"));
		item.originalRowId = c.getString(c.getColumnIndex("originalRowId"));
		String gps = c.getString(c.getColumnIndex("gps"));
		// A null or unparsable gps value leaves item.gps unset. A parse error is printed and does
		// not abort the mapping.
		if (gps != null) {
			try {
				item.gps = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// getColumnIndex returns -1 for a missing column. The putnik fields are therefore
		// optional, and queries that do not select them still map.
		if (c.getColumnIndex("putnikId") >= 0) {
			item.putnikId = c.getString(c.getColumnIndex("putnikId"));
		}
		if (c.getColumnIndex("putnikNaziv") >= 0) {
			item.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
		}
		return item;
	}
	
	/**
	 * Returns the combined count of deleted item rows and slijednost rows for the document.
	 */
	public int deleteDokumentStavkaByDocumentId(SQLiteDatabase db, String dokumentId) {
		int i = db.delete("DokumentStavka", "dokumentId=?", new String[] { dokumentId });
		i += db.delete("DokumentStavkaSlijednost", "dokumentId=?", new String[] { dokumentId });
		return i;
	}
	
	public int deleteDokumentStavkaId(SQLiteDatabase db, String Id) {
		return deleteData(db, "DokumentStavka", Id);
	}
	
	/**
	 * Removes the document row, then its items and slijednost rows. The count is the sum across
	 * all three tables. These are separate statements, so a caller that needs them atomic must
	 * pass a db inside its own transaction.
	 */
	public int deleteDokument(SQLiteDatabase db, String dokumentId) {
		int i = deleteData(db, "Dokument", dokumentId);
		i += deleteDokumentStavkaByDocumentId(db, dokumentId);
		return i;
	}
	
	/**
	 * Deletes all documents with the temporary status (3), together with their items.
	 */
	public void deleteTempDokument() {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		ArrayList<String> list_deletion = new ArrayList<String>();
		String sql = "select id from Dokument where status = ?";
		try {
			// Status 3 marks a temporary document. Statuses 1 and 2 are the not-posted and posted
			// states counted elsewhere.
			c = getQuery(db, sql, new String[]{String.valueOf(3)});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				list_deletion.add(c.getString(0));
				hadRecods = c.moveToNext();
	    	}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Ids are collected first and deleted only after the cursor is closed, so rows are never
		// removed from Dokument while that cursor is still reading it.
		for (String dokumentId : list_deletion) {
			deleteDokument(db, dokumentId);
		}
	}

	// -------------------------------------------------------------------------
	// Anketa
	// -------------------------------------------------------------------------
	
	public int deleteAnketa(SQLiteDatabase db, String id) {
		return deleteData(db, "Anketa", id);
	}
	
	// -------------------------------------------------------------------------
	// Breadcrumb
	// -------------------------------------------------------------------------

	public int deleteBreadcrumbId(SQLiteDatabase db, String Id) {
		return deleteData(db, "Breadcrumbs", Id);
	}
	
	public int deleteFoto(SQLiteDatabase db, String Id) {
		return deleteData(db, "Foto", Id);
	}

	// ---------------------------------------------------------------------------
	// Grid rows for Dokument and Anketa
	// ---------------------------------------------------------------------------
	
	public ArrayList<TwoLineListView> getAnketaForLocationDate(SQLiteDatabase db, String lokacijaId, int datum) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		ArrayList<TwoLineListView> result = new ArrayList<TwoLineListView>();
		// Only not-posted (1) and posted (2) surveys are listed. Rows with no putnikId are shown
		// to every putnik, while other rows are shown only to the current one. Tekst carries the
		// raw datumVrijeme value.
		String sql = "select id, naziv, datumVrijeme from Anketa where status in (1,2) and lokacijaId = ? and datum = " + String.valueOf(datum) + " and (putnikId is null or putnikId = ?) order by datumVrijeme desc"; 
		try {
			c = getQuery(db, sql, new String[]{String.valueOf(lokacijaId), String.valueOf(BrabetixApplication.getPutnikId(this))});
			TwoLineListView item;
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item = new TwoLineListView();
	    		item.id = c.getString(0);
	    		item.naziv = c.getString(1);
	    		item.tekst = c.getString(2);
	    		result.add(item);
	    		hadRecods = c.moveToNext();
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
	
	public ArrayList<DokumentListView> getDokumentForLocationDate(SQLiteDatabase db, String lokacijaId, int datum) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		ArrayList<DokumentListView> result = new ArrayList<DokumentListView>();
		// Same status and putnik filter as the survey list, newest entry first.
		String sql = "select id, vrstaTransakcijeSifra, datumVrijemeUnosa, ukupnoIznos, storno from Dokument where status in (1,2) and lokacijaId = ? and datum = " + String.valueOf(datum) + " and (putnikId is null or putnikId = ?) order by datumVrijemeUnosa desc"; 
		try {
			c = getQuery(db, sql, new String[]{String.valueOf(lokacijaId), String.valueOf(BrabetixApplication.getPutnikId(this))});
			DokumentListView item;
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item = new DokumentListView();
	    		item.id = c.getString(0);
	    		item.vrstaTransakcijeSifra = c.getString(1);
	    		item.datum = c.getString(2);
	    		item.iznos = c.getString(3);
	    		// Storno is true only when the column text is exactly "1".
	    		if (c.getString(4).equals("1")) {
	    			item.storno = true;
	    		} else {
	    			item.storno = false;
	    		}
	    		result.add(item);
	    		hadRecods = c.moveToNext();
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

	/**
	 * Get data for initial screen that displays various 'komunikacija' counters of not posted and posted events
	 * @return one counter row per event type
	 */
	public ArrayList<KomunikacijaListView> getKomunikacijaArrayList() {
		SQLiteDatabase db = getDatabase();
		ArrayList<KomunikacijaListView> result = new ArrayList<KomunikacijaListView>();
		// Documents are counted for every putnik. Most of the other counts below are limited to
		// rows with no putnikId or the current putnik.
		String sql = "select status, count(*) from Dokument group by status"; 
		KomunikacijaListView item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.dokument.toString(); 
		item.naziv = DogadjajTypeEnum.dokument.toString();
		result.add(item);
		
		sql = "select status, count(*) from Anketa where (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.anketa.toString(); 
		item.naziv = DogadjajTypeEnum.anketa.toString();
		result.add(item);

		sql = "select status, count(*) from Foto where (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.foto.toString(); 
		item.naziv = DogadjajTypeEnum.foto.toString();
		result.add(item);

		// General messages are those with no location, including replies. Client messages (below)
		// are only 'poruka' rows that have a location.
		sql = "select status, count(*) from Dogadjaj where tip in ('poruka', 'porukaOdgovor') and lokacijaId is null and (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.poruka.toString();  
		item.naziv = DogadjajTypeEnum.poruka.toString();
		result.add(item);
		
		sql = "select status, count(*) from Dogadjaj where tip = 'poruka' and lokacijaId is not null and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.porukaKlijent.toString(); 
		item.naziv = DogadjajTypeEnum.porukaKlijent.toString();
		result.add(item);
		
		// Start and end of working time are counted together under the single radnoVrijemePocetak
		// row.
		sql = "select status, count(*) from Dogadjaj where (tip = 'radnoVrijemePocetak' or tip = 'radnoVrijemeKraj') and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.radnoVrijemePocetak.toString(); 
		item.naziv = DogadjajTypeEnum.radnoVrijemePocetak.toString();
		result.add(item);
		
		sql = "select status, count(*) from Dogadjaj where tip = 'posjeta' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.posjeta.toString(); 
		item.naziv = DogadjajTypeEnum.posjeta.toString();
		result.add(item);

		sql = "select status, count(*) from PriceScan where (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.priceScan.toString();
		item.naziv = DogadjajTypeEnum.priceScan.toString();
		result.add(item);

		sql = "select status, count(*) from Dogadjaj where tip = 'noviKupac' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.noviKupac.toString(); 
		item.naziv = DogadjajTypeEnum.noviKupac.toString();
		result.add(item);

		sql = "select status, count(*) from Dogadjaj where tip = 'updateKupac' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.updateKupac.toString(); 
		item.naziv = DogadjajTypeEnum.updateKupac.toString();
		result.add(item);
// Interna narudzba:		
		sql = "select status, count(*) from InternaNarudzba group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.internaNarudzba.toString(); 
		item.naziv = DogadjajTypeEnum.internaNarudzba.toString();
		result.add(item);		
		
		return result;
	}
	
	/**
	 * Sums the status 1 counts into nePoslano and the status 2 counts into poslano. Any other
	 * status, such as temporary 3, is ignored. With no rows, both counters stay 0.
	 */
	protected KomunikacijaListView fillKomunikacijaListView(String sql, SQLiteDatabase db) {
		KomunikacijaListView result = new KomunikacijaListView();
		Cursor c = null;
		try {
			db.beginTransaction();
			c = getQuery(db, sql, null);
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				if (c.getInt(0) == 1) {
					result.nePoslano += c.getInt(1);
				} else if (c.getInt(0) == 2) {
					result.poslano += c.getInt(1);
				}
	    		hadRecods = c.moveToNext();
	    	}
			db.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
			// endTransaction runs in the finally block. If the query throws before
			// setTransactionSuccessful, the transaction is still ended, as a rollback.
			db.endTransaction();
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// Sync data
	// -------------------------------------------------------------------------
	
	public void saveSync(SQLiteDatabase db, SyncData input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			
			ContentValues values = new ContentValues();
			values.put("startTime", input.startTime);
			values.put("endTime", input.endTime);
			values.put("error", input.error);
			replaceData(db, "SyncLog", values);
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
		}
	}
	
	/**
	 * Returns at most one entry: the successful sync (error = 0) with the greatest startTime. The
	 * list is empty if no successful sync has been logged.
	 */
	public ArrayList<SyncData> getLastSync() {
		ArrayList<SyncData> items = new ArrayList<SyncData>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		db.beginTransaction();
		try {
			c = getQuery(db,
					"select id, startTime, endTime from SyncLog where error = 0 order by startTime desc limit 1", null);
			boolean hadRecods = c.moveToFirst();
			SyncData data;
			while (hadRecods) {
				data = new SyncData();
				data.id = c.getString(c.getColumnIndex("id"));
				data.startTime = c.getString(c.getColumnIndex("startTime"));
				data.endTime = c.getString(c.getColumnIndex("endTime"));
				items.add(data);
				hadRecods = c.moveToNext();
			}
			db.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// This endTransaction is outside the finally block, so it is skipped when the query
		// throws.
		db.endTransaction();
		return items;
	}
	
	// -------------------------------------------------------------------------
	// PriceScan template
	// -------------------------------------------------------------------------

	public void savePriceScanTemplate(SQLiteDatabase db, PriceScanTemplate input)  {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			
			ContentValues values = new ContentValues();
			// input.id must be non-null, since toString is called on it.
			values.put("id", input.id.toString());
			values.put("naziv", input.naziv);
			values.put("sort", input.sort);
			values.put("aktivan", input.aktivan);
			values.put("koristiPredupis", input.koristiPredupis);
			values.put("dostupnaPolja", input.dostupnaPolja);
			values.put("pitanja", SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja));
			
			// A null stavke list leaves the stored template items untouched. A non-null list, even
			// an empty one, first deletes every stored item of this template and then writes the
			// new ones.
			if (input.stavke != null) {
				deletePriceScanStavkaTemplate(db, input.id);

				for (PriceScanStavka p : input.stavke) {
					// Each item is stamped with the owning template id before saving, so its
					// templateId column links it back to this template.
					p.templateId = input.id;
					savePriceScanStavkaTemplate(db, p);
				}
			}
			// The template row is written only after its items are saved.
			replaceData(db, "PriceScanTemplate", values);
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
		}
	}
	
	/**
	 * Writes one template item keyed by templateStavkaId. input.id must be non-null.
	 */
	public void savePriceScanStavkaTemplate(SQLiteDatabase db, PriceScanStavka input)  {
		boolean soloOperation = false;
		Cursor c = null;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		boolean okToClose = false;
		try {
			
			ContentValues values = new ContentValues();
			values.put("templateStavkaId", input.id.toString());
			values.put("proizvodSifra", input.proizvodSifra);
			values.put("proizvodNaziv", input.proizvodNaziv);
			values.put("templateId", input.templateId);
			values.put("sort", input.sort);
			values.put("napomena", input.napomena);
			replaceData(db, "PriceScanStavkaTemplate", values);
		} finally {
			if (okToClose) {
				c.close();
			}
			if (soloOperation) {
				safeClose(db);
			}
		}

	}

    /**
     * Data access for price scans, their items and templates. Read methods open their own transaction
     * around each query.
     */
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

public ArrayList<PriceScanStavkeListView> getPriceScanStavkeArrayList(String priceScanId){
        
        ArrayList<PriceScanStavkeListView> items = new ArrayList<PriceScanStavkeListView>();
        
        SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
		String sql = "select "
				+ "		PriceScanStavka.id, PriceScanStavka.proizvodNaziv, "
				+ " 			PriceScanStavka.proizvodSifra, PriceScanStavka.prisutan, "
				+ " 			PriceScanStavka.cijena, PriceScanStavka.napomena, PriceScanStavka.rasprodan, PriceScanStavka.promocija "
				+ "from "
				+ "		PriceScanStavka "
				+ "where "
				+ " 		PriceScanStavka.priceScanId = ? "
				+ "order by "
				+ " 	PriceScanStavka.sort";
		
		db.beginTransaction();
		try{
		
			c = getQuery(db, sql, new String[]{priceScanId});
			
			// moveToFirst is false on an empty cursor, so no rows gives an empty list.
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				PriceScanStavkeListView data = new PriceScanStavkeListView();
				
				data.id = c.getString(c.getColumnIndex("id"));
				data.naziv = c.getString(c.getColumnIndex("proizvodNaziv"));
				data.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
				data.prisutan = c.getInt(c.getColumnIndex("prisutan"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				if(!c.isNull(c.getColumnIndex("promocija")))
					data.promocija = c.getInt(c.getColumnIndex("promocija"));
				
				
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				
				if(!c.isNull(c.getColumnIndex("rasprodan")))
					data.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
				
				// 1 marks a row backed by a stored scan entry; template-only rows get 0.
				data.imaPodataka = 1;
				
				items.add(data);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
        return items;
    }
    
    public ArrayList<PriceScanStavkeListView> getPriceScanStavkeTemplateNeprisutniArrayList(String templateId, String priceScanId){
        
        ArrayList<PriceScanStavkeListView> items = new ArrayList<PriceScanStavkeListView>();
        
        SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
		// Template items that have no entry yet in the given price scan.
		String sql = "select "
				+ "		PriceScanStavkaTemplate.id, PriceScanStavkaTemplate.proizvodNaziv, "
				+ " 			PriceScanStavkaTemplate.proizvodSifra, "
				+ " 			ifnull (PriceScanStavka.prisutan, 0) as prisutan, "
				+ " 			PriceScanStavka.cijena, PriceScanStavka.napomena, PriceScanStavka.rasprodan "
				+ "from "
				+ "		PriceScanStavkaTemplate "
				+ " left outer join PriceScanStavka on "
				+ "			PriceScanStavkaTemplate.proizvodSifra = PriceScanStavka.proizvodSifra "
				+ "	and "
				+  "		PriceScanStavka.priceScanId = ? "
				+ "where "
				+ " 		PriceScanStavkaTemplate.templateId = ? "
				+ "		and 	PriceScanStavka.priceScanId is null "
				+ "order by "
				+ " 	PriceScanStavkaTemplate.sort";
		
		db.beginTransaction();
		try{
		
			// Bind order follows the placeholders: the join condition's priceScanId comes before
			// the where clause's templateId.
			c = getQuery(db, sql, new String[]{priceScanId, templateId});
			
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				PriceScanStavkeListView data = new PriceScanStavkeListView();
				
				data.id = c.getString(c.getColumnIndex("id"));
				data.naziv = c.getString(c.getColumnIndex("proizvodNaziv"));
				data.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
				data.prisutan = c.getInt(c.getColumnIndex("prisutan"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				
				if(!c.isNull(c.getColumnIndex("rasprodan")))
					data.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
				
				// 0 marks a template-only row with no stored scan entry; the scan-backed list sets
				// 1.
				data.imaPodataka = 0;
				
				items.add(data);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
        return items;
    }
    
    public PriceScanStavka getPriceScanStavka(String priceScanId, String proizvodSifra ){
        
		PriceScanStavka item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	* from PriceScanStavka where priceScanId = ? and proizvodSifra = ?";
		
		db.beginTransaction();
		try{
			
			c = getQuery(db, sql, new String[]{priceScanId, proizvodSifra});
			
			// Only the first match is used; null is returned when nothing matches.
			if(c.moveToFirst())
				item = mapPriceScanStavkaToCursor(c);
			
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return item;
	}
    
    public PriceScanStavka getPriceScanStavkaTemplate(String templateId, String proizvodSifra ){
        
		PriceScanStavka item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	* from PriceScanStavkaTemplate where templateId = ? and proizvodSifra = ?";
		
		db.beginTransaction();
		try{
			
			c = getQuery(db, sql, new String[]{templateId, proizvodSifra});
			
			if(c.moveToFirst()) {
				item = mapPriceScanStavkaTemplateToCursor(c);
				// Questions come from the parent PriceScanTemplate, not from the template item
				// row.
				item.pitanja = getPriceScanTemplatePitanja(templateId);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return item;
	}
	
	/**
	 * Returns null when the template is missing, its pitanja is null, or the JSON cannot be
	 * parsed.
	 */
	public AnketaQuestion[] getPriceScanTemplatePitanja(String templateId){
        
		AnketaQuestion[] item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	pitanja from PriceScanTemplate where id = ? ";
		
		try{
			
			c = getQuery(db, sql, new String[]{templateId});
			
			if(c.moveToFirst()) {
				
				String pitanja = c.getString(c.getColumnIndex("pitanja"));
				
				if(pitanja != null) {
					try {
						
						item = SPJsonReader.parseAnketaQuestionArray(pitanja);
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
				}
			}
			
		}
		finally{
			if(c != null) {
				c.close();
			}
		}
		
		return item;
	}
    
    public ArrayList<PriceScanStavka> getPriceScanStavkaByPriceScan(SQLiteDatabase db, String priceScanId) {
		
		// With a caller-supplied db the caller keeps ownership and it is left open; a null db is
		// opened here and closed in finally.
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		
		Cursor c = null;
		ArrayList<PriceScanStavka> result = new ArrayList<PriceScanStavka>();
		
		String sql = "select * from PriceScanStavka where priceScanId = ? order by sort";
		
		try{
			
			c = getQuery(db, sql, new String[]{priceScanId});
			
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				
				result.add(mapPriceScanStavkaToCursor(c));
			}
		}
		finally{
			if(soloOperation) {
				safeClose(db);
			}
			if(c != null) {
				c.close();
			}
		}
		
		return result;
	}
    
    public int[] getPriceScanStavkaSelectedUnselected(String priceScanId,String templateId){
        
		int[] items = {0,0}; // #Selected Unselected
		
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
	
		String sql = "";
		
		if(templateId != null) {
			
			// union all rather than union: with equal counts (say 3 and 3) union would merge them
			// into one row and the template count would be lost. The scan count is read from the
			// first row and the template count from the second.
			sql = "select count (*) from PriceScanStavka where priceScanId = ? "
					+ "union all "
					+ "select count (*) from PriceScanStavkaTemplate where templateId = ?";
		} else {
			
			sql = "select count (*) from PriceScanStavka where priceScanId = ? ";
		}
		
		db.beginTransaction();
		try{
		
			if(templateId != null) {
				c = getQuery(db, sql, new String[]{priceScanId, templateId});
			} else {
				
				c = getQuery(db, sql, new String[]{priceScanId});
			}
			if(c.moveToFirst()){
			
				items[0] = c.getInt(0);
				// Without a template there is no second row, so both slots hold the scan count.
				items[1] = c.getInt(0);
				if(c.moveToNext()) {
					
					items[1] = c.getInt(0);
				}
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return items;
	}
    
    public ArrayList<PriceScanStavka> getPriceScanStavka(String priceScanId){
        
		ArrayList<PriceScanStavka> items = new ArrayList<PriceScanStavka>();
		
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		String sql = "select	* from PriceScanStavka where priceScanId = ?";
		
		db.beginTransaction();
		try{
		
			c = getQuery(db, sql, new String[]{priceScanId});
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
			
				PriceScanStavka item = mapPriceScanStavkaToCursor(c);				
				items.add(item);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return items;
	}
    
    private PriceScanStavka mapPriceScanStavkaToCursor(Cursor c){
		
		
		PriceScanStavka result = new PriceScanStavka();
		
		result.id = c.getString(c.getColumnIndex("id"));
		result.proizvodNaziv = c.getString(c.getColumnIndex("proizvodNaziv"));
		result.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		
		
		// getColumnIndex returns -1 for a column the query did not select, so these fields are
		// filled only when present. A column at index 0 is skipped as well.
		if(c.getColumnIndex("prisutan") > 0)
			result.prisutan = c.getInt(c.getColumnIndex("prisutan"));
		
		if(c.getColumnIndex("cijena") > 0)
			result.cijena = c.getDouble(c.getColumnIndex("cijena"));
		
		if(c.getColumnIndex("napomena") > 0)
			result.napomena = c.getString(c.getColumnIndex("napomena"));
		
		if(c.getColumnIndex("priceScanId") > 0)
			result.priceScanId = c.getString(c.getColumnIndex("priceScanId"));
		
		if(c.getColumnIndex("promocija") > 0)
			result.promocija = c.getInt(c.getColumnIndex("promocija"));
		
		if(c.getColumnIndex("zaliha") > 0)
			result.zaliha = c.getDouble(c.getColumnIndex("zaliha"));
		
		// A null rasprodan leaves the field at its default instead of reading it as false.
		if(c.getColumnIndex("rasprodan") > 0) {
			if(!c.isNull(c.getColumnIndex("rasprodan"))) {
				result.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
			}
		}
		
		if(c.getColumnIndex("udioNaPolici") > 0)
			result.udioNaPolici = c.getInt(c.getColumnIndex("udioNaPolici"));

        if(c.getColumnIndex("udioNaPoliciPostotak") > 0)
            result.udioNaPoliciPostotak = c.getInt(c.getColumnIndex("udioNaPoliciPostotak"));

        String pitanja = null;
		
		if(c.getColumnIndex("pitanja") > 0)
			pitanja = c.getString(c.getColumnIndex("pitanja"));
		
		// Malformed question JSON is logged and leaves pitanja unset; the rest of the item is
		// still returned.
		if(pitanja != null) {
			try {
				
				result.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
		}
		
		return result;
	}

    private PriceScanStavka mapPriceScanStavkaTemplateToCursor(Cursor c){


        PriceScanStavka result = new PriceScanStavka();

        // The template row's id is not copied; every call returns a new generated id.
        result.id = GuidUtil.newId();
        result.proizvodNaziv = c.getString(c.getColumnIndex("proizvodNaziv"));
        result.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
        result.sort = c.getString(c.getColumnIndex("sort"));


        if(c.getColumnIndex("prisutan") > 0)
            result.prisutan = c.getInt(c.getColumnIndex("prisutan"));

        if(c.getColumnIndex("cijena") > 0)
            result.cijena = c.getDouble(c.getColumnIndex("cijena"));

        if(c.getColumnIndex("napomena") > 0)
            result.napomena = c.getString(c.getColumnIndex("napomena"));

        if(c.getColumnIndex("priceScanId") > 0)
            result.priceScanId = c.getString(c.getColumnIndex("priceScanId"));

        return result;
    }
    
    public ArrayList<TwoLineListView> getPriceScanForLocationDate(SQLiteDatabase db, String lokacijaId, int datum, String putnikId){
        
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		
		Cursor c = null;
		ArrayList<TwoLineListView> result = new ArrayList<TwoLineListView>();
	    
	    // Quotes in the values are doubled so they stay inside the SQL string literals.
	    String sql = "select id, naziv, datumVrijeme from PriceScan "
	    		+ "where status in (1,2) and lokacijaId = '" + String.valueOf(lokacijaId).replace("'", "''") + "' and datum = " 
	    		+ String.valueOf(datum) + " and "
	    		+ "coalesce(putnikId, '" + String.valueOf(BrabetixApplication.getPutnikId(this)).replace("'", "''") + "') = '"
	    		+ String.valueOf(putnikId).replace("'", "''")
	    		+ "' order by datumVrijeme desc";
		
		try{
			
			c = getQuery(db, sql, null);
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				TwoLineListView item = new TwoLineListView();
				
				// Columns are read by position and must follow the select order: id, naziv,
				// datumVrijeme.
				item.id = c.getString(0);
				item.naziv = c.getString(1);
				item.tekst = c.getString(2);
				result.add(item);
			}
		}
		finally{
            if(soloOperation) {
                safeClose(db);
            }
			if(c != null) {
				c.close();
			}
		}
		
		return result;
    }

	private Lokacija mapLokacijaToCursor(Cursor c) {


		Lokacija result = new Lokacija();

		result.id = c.getString(c.getColumnIndex("id"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.nazivKupac = c.getString(c.getColumnIndex("nazivKupac"));
		result.adresa1 = c.getString(c.getColumnIndex("adresa1"));
		result.aktivan = c.getInt(c.getColumnIndex("aktivan"));
		result.blokiran = c.getInt(c.getColumnIndex("blokiran"));
		result.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		result.rabat = c.getDouble(c.getColumnIndex("rabat"));
		result.rokPlacanja = c.getInt(c.getColumnIndex("rokPlacanja"));
		result.search = c.getString(c.getColumnIndex("search"));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.sifraKupac = c.getString(c.getColumnIndex("sifraKupac"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		result.tags = c.getString(c.getColumnIndex("tags"));
		result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		result.adresaKupac = c.getString(c.getColumnIndex("adresaKupac"));
		result.gps = c.getString(c.getColumnIndex("gps"));
        String kontakt = c.getString(c.getColumnIndex("kontakt"));

        // An empty or null kontakt leaves the contact null, and so does JSON that cannot be
        // parsed.
        if(kontakt != null && !"".equals(kontakt)) {
            try {
                result.kontakt = SPJsonReader.parseContact(kontakt);
            } catch (JSONException e) {
                result.kontakt = null;
            }
        }

        result.statusKupcaId =  c.getString(c.getColumnIndex("statusKupcaId"));

		return result;
	}

    /**
     * Returns 2 for sifra, 0 for naziv or none, and 1 for sort, an empty value or anything else.
     * All comparisons ignore case.
     */
    private int getSortArtikala() {

        int result = 1;

        CDefaults defaults = (CDefaults) getAppDictionary("defaults");

        if(!StringUtil.isNullOrEmpty(defaults.artikliSort) && !defaults.artikliSort.equalsIgnoreCase("sort")) {

            if(defaults.artikliSort.equalsIgnoreCase("sifra")) {

                result = 2;

            } else if(defaults.artikliSort.equalsIgnoreCase("naziv") || defaults.artikliSort.equalsIgnoreCase("none")) {

                result = 0;
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
	private int getSortGrupa() {

        int result = 0;

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder")) {

                if("sort".equalsIgnoreCase(map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder"))) {

                    return 1;

                } else if("naziv".equalsIgnoreCase(map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder"))) {

                    return 0;
                }
            }
        }

        return result;
    }

	@SuppressWarnings("unchecked")
	public ValidGpsMovementSettings getValidGpsMovementSettings() {

        // An empty string is passed to the parser when the map or the option is missing.
        String validGpsMovementSettings = "";

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ValidGpsMovementSettings")) {

				validGpsMovementSettings = map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ValidGpsMovementSettings");
            }
        }
		return SPJsonReader.parseGpsMovementSettings(validGpsMovementSettings);
    }

	@SuppressWarnings("unchecked")
	public BreadcrumbSettings getBreadcrumbSettings() {

		// An empty string is passed to the parser when the map or the option is missing.
		String breadcrumbSettings = "";

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\BreadcrumbSettings")) {

				breadcrumbSettings = map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\BreadcrumbSettings");

            }
        }

		return SPJsonReader.parseBreadcrumbSettings(breadcrumbSettings);
    }

	public int deleteEntireTable(SQLiteDatabase db, String tableName) {

		// A null where clause removes every row; the return value is the number of rows deleted.
		return db.delete(tableName, null, null);
	}

    public void savePlanObilaska(SQLiteDatabase db, PlanObilaska pl){

        boolean soloOperation = false;
        if (db == null) {
            soloOperation = true;
            db = safeOpen(db);
        }

        try {
            // CONFLICT_REPLACE deletes a row that clashes on a unique key and inserts this one, so
            // saving the same plan twice keeps one row.
            db.insertWithOnConflict("PlanObilaska", null, getPlanObilaskaContentValues(pl), SQLiteDatabase.CONFLICT_REPLACE);

        } finally {

            if (soloOperation) {
                safeClose(db);
            }
        }
    }

    /**
     * Column names here must match the PlanObilaska table, since the row is written through
     * insertWithOnConflict.
     */
    private ContentValues getPlanObilaskaContentValues(PlanObilaska item){

        ContentValues result = new ContentValues();

        result.put("id", item.id);
        result.put("datum", item.datum);
        result.put("lokacijaId", item.lokacijaId);
        result.put("napomena", item.napomena);
        result.put("porukaKupcu", item.porukaKupcu);
        result.put("status", item.status);
        result.put("sort", item.sort);
        result.put("napomenaPutnika", item.napomenaPutnika);
        result.put("opravdanoNeostvareno", item.opravdanoNeostvareno);
        result.put("zadanoObilazaka", item.zadanoObilazaka);
        result.put("posjeta", item.posjeta);
        result.put("sortServer",item.sortServer);

        return result;
    }

    /**
     * Dates are int values bound as strings and mostly compared through cast(datum as text). Read
     * methods use getDatabase(); save methods accept a null db and then open and close their own,
     * while delete methods need the caller's db.
     */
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

	private Obilazak mapObilazakToCursor(Cursor c) {
		Obilazak result = new Obilazak(null);
		result.id = c.getString(c.getColumnIndex("id"));
		result.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
		result.datum = c.getInt(c.getColumnIndex("datum"));
		if (!c.isNull(c.getColumnIndex("datumVrijemeKraj")))
			result.datumVrijemeKraj = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeKraj")));
		if (!c.isNull(c.getColumnIndex("datumVrijemePoc")))
			result.datumVrijemePoc = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemePoc")));
		result.status = c.getInt(c.getColumnIndex("status"));
		// A GPS value that fails to parse is logged and its field left null; the row is still
		// returned.
		String gps = c.getString(c.getColumnIndex("gpsPoc"));
		if (gps != null)
			try {
				result.gpsPoc = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		gps = c.getString(c.getColumnIndex("gpsKraj"));
		if (gps != null)
			try {
				result.gpsKraj = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * With a null db this method opens its own database and closes it in finally. A db passed in
	 * is left open for the caller. input.id must not be null.
	 */
	public void saveObilazak(SQLiteDatabase db, Obilazak input) {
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
			// Null start and end times and GPS values are not put into the values.
			if (input.datumVrijemePoc != null)
				values.put("datumVrijemePoc", DateTimeUtil.toISODateTime(input.datumVrijemePoc));
			if (input.datumVrijemeKraj != null)
				values.put("datumVrijemeKraj", DateTimeUtil.toISODateTime(input.datumVrijemeKraj));
			values.put("status", input.status);
			if (input.gpsPoc != null)
				values.put("gpsPoc", SPJsonWriter.GPSToJson(input.gpsPoc));
			if (input.gpsKraj != null)
				values.put("gpsKraj", SPJsonWriter.GPSToJson(input.gpsKraj));

			replaceData(db, "Obilazak", values);

		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	/**
	 * db must not be null here, unlike the save methods.
	 */
	public int deleteObilazak(SQLiteDatabase db, String id) {
		return db.delete("Obilazak", "id=?", new String[] { id });
	}

	/**
	 * Returns only the rows sharing the newest datumVrijeme, ordered by sort. On an empty table
	 * the list is empty.
	 */
	public ArrayList<Skladiste> getSkladisteZadnje() {
		Cursor c = null;
		String sql = "select * from Skladiste where datumVrijeme = (select datumVrijeme from Skladiste order by datumVrijeme desc limit 1) order by sort";
		ArrayList<Skladiste> items = new ArrayList<Skladiste>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);

			// looping through all rows and adding to list
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				Skladiste item = mapSkladisteToCursor(c);
				items.add(item);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	public Skladiste getSkladiste(int id) {
		Cursor c = null;
		String sql = "select * from Skladiste where id = ?";
		Skladiste item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapSkladisteToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Gives the id of the newest row with this sifra, or null when there is none.
	 */
	public Integer getSkladisteId(String sifra) {
		Cursor c = null;
		String sql = "select id from Skladiste where sifra = ? order by datumVrijeme desc limit 1";
		Integer item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { sifra });
			if (c.moveToFirst()) {
				item = c.getInt(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Returns null when Skladiste is empty.
	 */
	public Date getSkladisteZadnjeVrijeme() {
		Cursor c = null;
		String sql = "select datumVrijeme from Skladiste order by datumVrijeme desc limit 1";
		Date item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);
			if (c.moveToFirst()) {
				item = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	private Skladiste mapSkladisteToCursor(Cursor c) {
		Skladiste result = new Skladiste();
		result.id = c.getInt(c.getColumnIndex("id"));
		result.kolicinaPocetno = getInteger(c, "kolicinaPocetno");
		result.kolicina = getInteger(c, "kolicina");
		result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.urBroj = c.getString(c.getColumnIndex("urbroj"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		return result;
	}

	/**
	 * Same db ownership as saveObilazak. updateInsert is keyed by input.id, which is not among the
	 * values.
	 */
	public void saveSkladiste(SQLiteDatabase db, Skladiste input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToSkladiste(input);
			updateInsert(db, "Skladiste", values, input.id);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToSkladiste(Skladiste input) {
		ContentValues values = new ContentValues();
		values.put("kolicinaPocetno", input.kolicinaPocetno);
		values.put("kolicina", input.kolicina);
		values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
		values.put("sifra", input.sifra);
		values.put("naziv", input.naziv);
		values.put("urBroj", input.urBroj);
		values.put("sort", input.sort);
		return values;
	}

	/**
	 * The first row with status 0 is taken, or null when none exists.
	 */
	public String getInternaNarudzbaActiveId() {
		Cursor c = null;
		String sql = "select id from InternaNarudzba where status = 0";
		String item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, null);
			if (c.moveToFirst()) {
				item = c.getString(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public InternaNarudzba getInternaNarudzba(String id) {
		Cursor c = null;
		String sql = "select * from InternaNarudzba where id = ?";
		InternaNarudzba item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapInternaNarudzbaToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	public InternaNarudzbaStavka getInternaNarudzbaStavka(String id) {
		Cursor c = null;
		String sql = "select * from InternaNarudzbaStavka where id = ?";
		InternaNarudzbaStavka item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				item = mapInternaNarudzbaStavkaToCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}

	/**
	 * Returns an empty list when the order has no lines.
	 */
	public ArrayList<String> getInternaNarudzbaStavkaIdByNarudbaId(String internaNarudzbaId) {
		Cursor c = null;
		String sql = "select id from InternaNarudzbaStavka where internaNarudzbaId = ?";
		ArrayList<String> items = new ArrayList<String>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(internaNarudzbaId) });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				String item = c.getString(0);
				items.add(item);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	private InternaNarudzba mapInternaNarudzbaToCursor(Cursor c) {
		InternaNarudzba result = new InternaNarudzba();
		result.id = c.getString(c.getColumnIndex("id"));
		result.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijeme")));
		result.datumVrijemeNarudbe = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeNarudbe")));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		result.status = c.getInt(c.getColumnIndex("status"));
		result.storno = c.getInt(c.getColumnIndex("storno"));
		result.urBroj = c.getString(c.getColumnIndex("urBroj"));
		result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		return result;
	}

	private InternaNarudzbaStavka mapInternaNarudzbaStavkaToCursor(Cursor c) {
		InternaNarudzbaStavka result = new InternaNarudzbaStavka();
		result.id = c.getString(c.getColumnIndex("id"));
		result.internaNarudzbaId = c.getString(c.getColumnIndex("internaNarudzbaId"));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.kolicina = c.getDouble(c.getColumnIndex("kolicina"));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		return result;
	}

	/**
	 * Same db ownership as saveObilazak.
	 */
	public void saveInternaNarudzba(SQLiteDatabase db, InternaNarudzba input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToInternaNarudzba(input);
			replaceData(db, "InternaNarudzba", values);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	/**
	 * Same db ownership as saveObilazak.
	 */
	public void saveInternaNarudzbaStavka(SQLiteDatabase db, InternaNarudzbaStavka input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToInternaNarudzbaStavka(input);
			replaceData(db, "InternaNarudzbaStavka", values);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToInternaNarudzba(InternaNarudzba input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("datumVrijeme", DateTimeUtil.toISODateTime(input.datumVrijeme));
		values.put("datumVrijemeNarudbe", DateTimeUtil.toISODateTime(input.datumVrijemeNarudbe));
		values.put("napomena", input.napomena);
		values.put("status", input.status);
		values.put("storno", input.storno);
		values.put("urBroj", input.urBroj);
		values.put("cjenikId", input.cjenikId);
		return values;
	}

	private ContentValues mapContentValuesToInternaNarudzbaStavka(InternaNarudzbaStavka input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("internaNarudzbaId", input.internaNarudzbaId);
		values.put("sifra", input.sifra);
		values.put("naziv", input.naziv);
		values.put("kolicina", input.kolicina);
		values.put("napomena", input.napomena);
		return values;
	}

	/**
	 * Only InternaNarudzba rows are removed here; their InternaNarudzbaStavka rows are deleted
	 * separately.
	 */
	public int deleteInternaNarudzbaByStatus(SQLiteDatabase db, int status) {
		return db.delete("InternaNarudzba", "status=?", new String[] { String.valueOf(status) });
	}

	public int deleteInternaNarudzba(SQLiteDatabase db, String id) {
		return deleteData(db, "InternaNarudzba", id);
	}

	public int deleteInternaNarudzbaStavka(SQLiteDatabase db, String id) {
		return deleteData(db, "InternaNarudzbaStavka", id);
	}

	/**
	 * Uses no tag filter and does not limit the list to items in storage.
	 */
	public ArrayList<ArtiklListView> getArtiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search) {
		return artiklInternaListView(cjenikId, grupa, internaNarudzbaId, search, null, false);
	}

	public ArrayList<ArtiklListView> getArtiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search, String tagovi, boolean onlyStorage) {
		return artiklInternaListView(cjenikId, grupa, internaNarudzbaId, search, tagovi, onlyStorage);
	}

	private ArrayList<ArtiklListView> artiklInternaListView(String cjenikId, String grupa, String internaNarudzbaId, String search, String tagovi, boolean onlyStorage) {
		ArrayList<ArtiklListView> items = new ArrayList<ArtiklListView>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		// search must not be null, or trim() throws. Single quotes become spaces before the term
		// is passed to searchArtiklWherePart.
		String s = search.trim().replace("'", " ");
		StringBuilder sb = new StringBuilder();
		sb.append("select \t");
		sb.append("Cjenik.naziv as naziv, Cjenik.sifra as sifra, ");
		// Items not yet on this order still appear, with kolicina 0.
		sb.append("\t\t\tifnull (InternaNarudzbaStavka.kolicina, 0) as kolicina, ");
		sb.append("\t\t\tCjenik.grupa as grupa, Cjenik.napomena as napomena, 2 as exact, ");
		sb.append(" \t\tCjenik.sort as sort, Cjenik.grupaSort as grupaSort, Cjenik.search as search, Cjenik.tags as tags, ");
		sb.append("\t\t\tSkladiste.kolicina as skladisteKolicina ");
		sb.append("from ");
		sb.append("\tCjenik left outer join InternaNarudzbaStavka ");
		sb.append("on \t\tCjenik.sifra = InternaNarudzbaStavka.sifra and InternaNarudzbaStavka.internaNarudzbaId = ? ");
		// With onlyStorage only items having a Skladiste row with kolicina above 0 are kept;
		// otherwise items without a Skladiste row still appear, with a null skladisteKolicina.
		if (onlyStorage)
			sb.append("inner join Skladiste on Cjenik.sifra = Skladiste.sifra and Skladiste.kolicina > 0 ");
		else
			sb.append("left outer join Skladiste on Cjenik.sifra = Skladiste.sifra ");
		// The grupa filter is only added when there is no search term; with a search term grupa is
		// ignored and no grupa argument is bound.
		if (StringUtil.isNullOrEmpty(s)) {
			sb.append("where");
			sb.append("\t\tCjenik.cjenikId = ? collate nocase and");
			sb.append(" Cjenik.aktivan = 1 and");
			sb.append(" Cjenik.id is not null ");
			if (!StringUtil.isNullOrEmpty(grupa)) {
				sb.append(" and Cjenik.grupa = ? ");
			}
			sb.append(tagsLokacijaWherePart(tagovi));
		} else {
			sb.append("where ");
			sb.append("\t\tCjenik.cjenikId = ? collate nocase and");
			sb.append("\tCjenik.aktivan = 1 and");
			sb.append(" Cjenik.id is not null ");
			sb.append(tagsLokacijaWherePart(tagovi));
			// the search unions reuse the base query with a lower "exact" rank
			String union1 = sb.toString();
			union1 = union1.replace("2 as exact", "1 as exact");
			String union2 = sb.toString();
			union2 = union2.replace("2 as exact", "0 as exact");
			// Rows from the base query rank 2, the first union 1 and the second 0; the "order by
			// exact desc" below lists them in that order.
			sb.append(searchArtiklWherePart(s, union1, union2));
		}
		sb.append(" order by exact desc");
		// Article sort 0 orders by naziv then sifra, 2 by sifra only, and any other value by sort
		// then sifra. Group sort 1 puts grupaSort before grupa.
		int sort = getSortArtikala();// sort artikala
		if (getSortGrupa() == 1) // sort grupa
			sb.append(" , Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		else
			sb.append(" , Cjenik.grupa collate nocase ");
		if (sort == 0) // sort artikala
			sb.append(" , Cjenik.naziv collate nocase, Cjenik.sifra collate nocase ");
		else if (sort == 2) // sort artikala
			sb.append(" , Cjenik.sifra collate nocase ");
		else
			sb.append(" , Cjenik.sort collate nocase, Cjenik.sifra collate nocase ");

		try {
			// looping through all rows and adding to list
			if (StringUtil.isNullOrEmpty(s) && !StringUtil.isNullOrEmpty(grupa)) {
				// Arguments must follow placeholder order: the join's internaNarudzbaId first,
				// then cjenikId, then grupa.
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId, grupa });
			} else if (StringUtil.isNullOrEmpty(s) && StringUtil.isNullOrEmpty(grupa)) {
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId });
			} else {
				// Each of the three queries (the base and both unions) carries its own
				// internaNarudzbaId and cjenikId placeholders, so the pair is bound three times in
				// that order, six arguments in all.
				c = getQuery(db, sb.toString(), new String[] { internaNarudzbaId, cjenikId, internaNarudzbaId, cjenikId, internaNarudzbaId, cjenikId });
			}
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				ArtiklListView data = new ArtiklListView();
				data.naziv = c.getString(c.getColumnIndex("naziv"));
				data.id = c.getString(c.getColumnIndex("sifra"));
				data.kolicina = c.getInt(c.getColumnIndex("kolicina"));
				data.grupa = c.getString(c.getColumnIndex("grupa"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				data.tags = c.getString(c.getColumnIndex("tags"));
				// When the item has no Skladiste row the column is null and skladisteKolicina
				// keeps its default.
				if (!c.isNull(c.getColumnIndex("skladisteKolicina"))) {
					data.skladisteKolicina = c.getInt(c.getColumnIndex("skladisteKolicina"));
				}
				items.add(data);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	/**
	 * Gives one row per group of active Cjenik entries. artikalaUkupno counts all entries in the
	 * group, artikala counts entries joined to lines of this order, and komada sums their
	 * kolicina, 0 when the group has none.
	 */
	public ArrayList<ArtiklGrupaListView> getArtiklInternaGrupaListView(String cjenikId, String internaNarudzbaId) {
		ArrayList<ArtiklGrupaListView> items = new ArrayList<ArtiklGrupaListView>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		String sql = "select ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\tcount(Cjenik.sifra) as artikalaUkupno, ";
		sql = sql + "\t\t\tArtikl.artikala as artikala, ";
		sql = sql + "\t\t\tifnull (Komad.komada, 0) as komada ";
		sql = sql + "from ";
		sql = sql + "\t\tCjenik left outer join ( ";
		sql = sql + "\t\tselect  ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\t\t\tcount(Cjenik.sifra) as artikala ";
		sql = sql + "\t\tfrom";
		sql = sql + "\t\tCjenik  ";
		sql = sql + "\t\tinner join ";
		sql = sql + "\tInternaNarudzbaStavka ";
		sql = sql + "\t\ton";
		sql = sql + "\t\t\tInternaNarudzbaStavka.internaNarudzbaId = ?";
		sql = sql + "\t\t\tand";
		sql = sql + "\t\tCjenik.sifra = InternaNarudzbaStavka.sifra ";
		sql = sql + "\t\tgroup by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "\t\t) Artikl on";
		sql = sql + "\t\tCjenik.grupa = Artikl.grupa ";
		sql = sql + "left outer join ( ";
		sql = sql + "\t\tselect  ";
		sql = sql + "\tCjenik.grupa as grupa, ";
		sql = sql + "\t\t\t\t\tsum (InternaNarudzbaStavka.kolicina) as komada ";
		sql = sql + "\t\tfrom";
		sql = sql + "\t\tCjenik ";
		sql = sql + "\t\tinner join ";
		sql = sql + "\tInternaNarudzbaStavka ";
		sql = sql + "\ton Cjenik.sifra = InternaNarudzbaStavka.sifra ";
		sql = sql + "\t\t\tand";
		sql = sql + "\t\tInternaNarudzbaStavka.internaNarudzbaId = ? group by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "\t\t) Komad on";
		sql = sql + "\t\tCjenik.grupa = Komad.grupa ";
		sql = sql + "where ";
		sql = sql + "\t\tCjenik.cjenikId = ? collate nocase ";
		sql = sql + "\t\tand Cjenik.aktivan = 1 group by";
		sql = sql + "\tCjenik.grupa ";
		sql = sql + "order by ";
		sql = sql + "\tCjenik.grupaSort collate nocase, Cjenik.sort collate nocase "; // sort grupa
		try {
			// looping through all rows and adding to list
			c = getQuery(db, sql, new String[] { internaNarudzbaId, internaNarudzbaId, cjenikId });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				ArtiklGrupaListView data = new ArtiklGrupaListView();
				data.naziv = c.getString(c.getColumnIndex("grupa"));
				data.id = c.getString(c.getColumnIndex("grupa"));
				data.komada = c.getInt(c.getColumnIndex("komada"));
				data.artikala = c.getInt(c.getColumnIndex("artikala"));
				data.artikalaUkupno = c.getInt(c.getColumnIndex("artikalaUkupno"));
				items.add(data);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}

	/**
	 * Same db ownership as saveObilazak. updateInsert is keyed by input.id, which is not among the
	 * values.
	 */
	public void saveCjenikGrupaRabat(SQLiteDatabase db, CjenikGrupaRabat input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapContentValuesToCjenikGrupaRabat(input);
			updateInsert(db, "CjenikGrupaRabat", values, input.id);
		} finally {
			if (soloOperation)
				safeClose(db);
		}
	}

	private ContentValues mapContentValuesToCjenikGrupaRabat(CjenikGrupaRabat input) {
		ContentValues values = new ContentValues();
		values.put("cjenikId", input.cjenikId);
		values.put("grupaProizvodaId", input.grupaProizvodaId);
		values.put("rabat", input.rabat);
		values.put("rabatPrikaz", input.rabatPrikaz);
		values.put("generacija", input.generacija);
		values.put("aktivan", input.aktivan);
		return values;
	}

    /**
     * Shared table helpers. Reads use getDatabase and getQuery; writes use replaceData, either on a
     * handle the caller passes or on one opened for the call.
     */
	// region table query
	
	public CjenikGrupaRabat getCjenikGrupaRabatById(int id) {
		// The cursor is closed in finally even if mapping throws. The handle from getDatabase is
		// not closed here.
		Cursor c = null;
		CjenikGrupaRabat item = null;
		String sql = "select * from CjenikGrupaRabat where id = ?";
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) } );
			if (c.moveToFirst()) {
				item = mapCjenikGrupaRabatToCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return item;
	}
	
	public ArrayList<CjenikGrupaRabat> getCjenikGrupaRabat(String cjenikId, String grupaProizvodaId) {
		ArrayList<CjenikGrupaRabat> items = new ArrayList<CjenikGrupaRabat>(); 
		
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		try {
			if (grupaProizvodaId != null) {
				// Only rows of the highest generacija for this cjenikId and grupaProizvodaId are
				// returned. The subquery repeats both filters, so the maximum is taken within the
				// same group, and each argument is bound twice in placeholder order. cjenikId is
				// compared case-insensitively, grupaProizvodaId exactly.
				c = getQuery(db, "select * from CjenikGrupaRabat where cjenikId = ? collate nocase and grupaProizvodaId = ? and generacija = (select max(generacija) from CjenikGrupaRabat where cjenikId = ? collate nocase and grupaProizvodaId = ?)", 
					new String[] { cjenikId, grupaProizvodaId, cjenikId, grupaProizvodaId } );
			} else {
				// With no grupaProizvodaId, all groups of the cjenik are returned, but only those
				// of the single highest generacija across the whole cjenik. A group whose latest
				// rows carry a lower generacija is left out.
				c = getQuery(db, "select * from CjenikGrupaRabat where cjenikId = ? collate nocase and generacija = (select max(generacija) from CjenikGrupaRabat where cjenikId = ? collate nocase)", new String[] { cjenikId, cjenikId } );
			}
			
			// moveToFirst is false on an empty result, so no rows gives an empty list, never null.
			for( boolean hadRecods = c.moveToFirst(); hadRecods;  hadRecods = c.moveToNext()) {					
				CjenikGrupaRabat data = mapCjenikGrupaRabatToCursor(c);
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
	 * Returns 0 when no row matches. An aggregate over no rows still yields one row whose value is
	 * NULL, and getLong reads a NULL column as 0. So 0 means both "no rows" and "highest
	 * generacija is 0".
	 */
	public long getCjenikGrupaRabatMaxGeneration(String cjenikId, String grupaProizvodaId) {
		long item = 0;
		
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		try {
			if (grupaProizvodaId != null) {
				c = getQuery(db, "select max(generacija) from CjenikGrupaRabat where cjenikId = ? collate nocase and grupaProizvodaId = ?", 
					new String[] { cjenikId, grupaProizvodaId } );
			} else {
				c = getQuery(db, "select max(generacija) from CjenikGrupaRabat where cjenikId = ? collate nocase", new String[] { cjenikId } );
			}
			
			if( c.moveToFirst() ) {					
				item = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
						
        return item;
	}
	
	
	
	private CjenikGrupaRabat mapCjenikGrupaRabatToCursor(Cursor c) {		
		
		CjenikGrupaRabat result = new CjenikGrupaRabat();
		
		result.id = c.getInt(c.getColumnIndex("id"));
		result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));		
		result.grupaProizvodaId = c.getString(c.getColumnIndex("grupaProizvodaId"));
		result.rabat = c.getDouble(c.getColumnIndex("rabat"));
		result.rabatPrikaz = c.getString(c.getColumnIndex("rabatPrikaz"));	
		result.generacija = c.getLong(c.getColumnIndex("generacija"));
		result.aktivan = c.getInt(c.getColumnIndex("aktivan"));
 
        return result;
	}

	//endregion
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//region table scheduleentry___________________________________________________________________________
	public ScheduleEntry getScheduleEntry(String id) {
		Cursor c = null;
		String sql = "select * from scheduleentry where id = ?";
		ScheduleEntry item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) } );
			if (c.moveToFirst()) {
				item = mapScheduleEntryFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return item;
	}
	
    /**
     * The caller owns a passed-in db and it is left open, so many saves can share one handle. When
     * db is null, a handle is opened here and always closed in finally, even if the write throws.
     */
    public void saveScheduleEntry(SQLiteDatabase db, ScheduleEntry input) {
    	boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapScheduleEntryToContentValues(input);
	        replaceData(db, "ScheduleEntry", values);
		} finally {
    		if (soloOperation) {
    			safeClose(db);
    		}
		}
    }
	
    public int deleteScheduleEntry(SQLiteDatabase db, String id){
    	return deleteData(db, "ScheduleEntry", id);
    }
	
	private ContentValues mapScheduleEntryToContentValues(ScheduleEntry input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("mobileUserId", input.getMobileUserId());
		values.put("locationId", input.getLocationId());
		if (input.getDateBegin() != null) {
			values.put("dateBegin", DateTimeUtil.toServerDateTime2(input.getDateBegin()));
		}
		values.put("intDateBegin", input.getIntDateBegin());
		if (input.getTime() != null) {
			values.put("time", DateTimeUtil.toServerDateTime2(input.getTime()));
		}
		if (input.getDateEnd() != null) {
			values.put("dateEnd", DateTimeUtil.toServerDateTime2(input.getDateEnd()));
		} else {
			values.putNull("dateEnd");
		}
		values.put("intDateEnd", input.getIntDateEnd());
		values.put("recurringPeriod", input.getRecurringPeriod().toString());
		values.put("recurringInterval", input.getRecurringInterval());
		values.put("note", input.getNote());
		// Stored as the text "1"/"0". The queries filter with active = '1', and the mapper reads
		// it with getInt == 1, so the two must stay consistent.
		values.put("active", input.isActive() ? "1" : "0");
		values.put("status", input.getStatus());
		return values;
	}
	
	private ScheduleEntry mapScheduleEntryFromCursor(Cursor c) {
		// Days are restored from intDateBegin and intDateEnd only. The dateBegin, dateEnd and
		// status columns are not read back.
		ScheduleEntry result = new ScheduleEntry(c.getString(c.getColumnIndex("id")));
		result.setMobileUserId(c.getString(c.getColumnIndex("mobileUserId")));
		result.setLocationId(c.getString(c.getColumnIndex("locationId")));
		result.setIntDateBegin(c.getInt(c.getColumnIndex("intDateBegin")));
		if (!c.isNull(c.getColumnIndex("time")))
			result.setTime(DateTimeUtil.fromServerISODateTime2(c.getString(c.getColumnIndex("time"))));		
		result.setIntDateEnd(c.getInt(c.getColumnIndex("intDateEnd")));			
		// valueOf throws IllegalArgumentException for a stored text that is not a RecurringPeriod
		// constant name. The round trip relies on the toString written when saving.
		result.setRecurringPeriod(RecurringPeriod.valueOf(c.getString(c.getColumnIndex("recurringPeriod"))));
		result.setRecurringInterval(c.getInt(c.getColumnIndex("recurringInterval")));
		result.setNote(c.getString(c.getColumnIndex("note")));		
		result.setActive(c.getInt(c.getColumnIndex("active")) == 1 ? true: false);
		// additional mapping
		if (c.getColumnIndex("locationName") != -1 && !c.isNull(c.getColumnIndex("locationName")))
			result.setLocationName(c.getString(c.getColumnIndex("locationName")));
		if (c.getColumnIndex("locationAddress") != -1 && !c.isNull(c.getColumnIndex("locationAddress")))
			result.setLocationAddress(c.getString(c.getColumnIndex("locationAddress")));
		if (c.getColumnIndex("locationComment") != -1 && !c.isNull(c.getColumnIndex("locationComment")))
			result.setLocationComment(c.getString(c.getColumnIndex("locationComment")));
		
		return result;
	}

	/**
	 * Returns active entries of one location that touch the inclusive day range from..to. A
	 * one-off entry (none) must begin inside the range. A weekly entry must begin on or before to,
	 * and either have no end (intDateEnd 0) or end on or after from. For example, with from=100
	 * and to=106, a one-off at 103 matches, and a weekly entry begun at 40 with end 0 matches. A
	 * weekly entry that ended at 99 does not. Entries with any other period are never returned.
	 * from and to are ints, so they are concatenated into the SQL directly.
	 */
	public ArrayList<ScheduleEntry> getScheduleEntriesByLocationIdAndPeriod(String locationId, int from, int to) {
		Cursor c = null;
		String sql = 
			"SELECT scheduleentry.id as id, scheduleentry.mobileUserId as mobileUserId, scheduleentry.locationId as locationId " + 
			", scheduleentry.dateBegin as dateBegin, scheduleentry.intDateBegin as intDateBegin  " + 
			", scheduleentry.time as time, scheduleentry.dateEnd as dateEnd, scheduleentry.intDateEnd as intDateEnd" + 
			", scheduleentry.recurringPeriod as recurringPeriod, scheduleentry.recurringInterval as recurringInterval" +
			",  scheduleentry.note as note, scheduleentry.active as active, scheduleentry.status as status " +
			"FROM scheduleentry " +
			"WHERE locationId = ? AND active = '1' AND ((intDateBegin >= "+ String.valueOf(from) + " AND intDateBegin <= " + String.valueOf(to) + " AND recurringPeriod = ? ) " +
			" OR (recurringPeriod = ? AND intDateBegin <= " + String.valueOf(to) + " AND (intDateEnd = 0 OR intDateEnd >= " + String.valueOf(from) + " )))";

		ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
		SQLiteDatabase db = getDatabase();
		try {
			// Argument order must follow the placeholders: the id first, then none, then week.
			c = getQuery(db, sql, new String[] {String.valueOf(locationId), RecurringPeriod.none.toString(), RecurringPeriod.week.toString()} );
			for( boolean hadRecords = c.moveToFirst(); hadRecords;  hadRecords = c.moveToNext()) {
				ScheduleEntry data = mapScheduleEntryFromCursor(c);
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
	 * Same window rules as the location query, but per mobile user. The inner join drops entries
	 * whose location is missing or has aktivan other than 1. It also supplies the location name,
	 * address and comment columns that the mapper picks up.
	 */
	public ArrayList<ScheduleEntry> getScheduleEntriesByMobileUserAndPeriod(String mobileUserId, int from, int to) {
		Cursor c = null;
		String sql = 
			"SELECT scheduleentry.id as id, scheduleentry.mobileUserId as mobileUserId, scheduleentry.locationId as locationId " +
			", scheduleentry.dateBegin as dateBegin , scheduleentry.intDateBegin as intDateBegin" + 
			",  scheduleentry.time as time, scheduleentry.dateEnd as dateEnd, scheduleentry.intDateEnd as intDateEnd " +
			", scheduleentry.recurringPeriod as recurringPeriod, scheduleentry.recurringInterval as recurringInterval" + 
			",  scheduleentry.note as note, scheduleentry.active as active, scheduleentry.status as status" +
			", lokacija.naziv as locationName, lokacija.adresa1 as locationAddress, lokacija.napomena as locationComment " +
			"FROM scheduleentry " + 
			" inner join lokacija on scheduleentry.locationId = lokacija.id AND lokacija.aktivan = 1 " +
			"WHERE mobileUserId = ? AND active = '1' AND ((intDateBegin >= "+ String.valueOf(from) + " AND intDateBegin <= " + String.valueOf(to) + " AND recurringPeriod = ? ) " + 
			" OR (recurringPeriod = ? AND intDateBegin <= " + String.valueOf(to) + " AND (intDateEnd = 0 OR intDateEnd >= " + String.valueOf(from) + ")))";

		ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] {String.valueOf(mobileUserId), RecurringPeriod.none.toString(), RecurringPeriod.week.toString()} );
			for( boolean hadRecords = c.moveToFirst(); hadRecords;  hadRecords = c.moveToNext()) {
				ScheduleEntry data = mapScheduleEntryFromCursor(c);
				items.add(data);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
        return items;
	}
	//endregion
	///////////////////////////////////////////////////////////////////////////////
	
	//region table scheduleexception______________________________________________________________________________
	public ScheduleException getScheduleException(String id) {
		Cursor c = null;
		String sql = "select * from scheduleexception where id = ?";
		ScheduleException item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] { String.valueOf(id) } );
			if (c.moveToFirst()) {
				item = mapScheduleExceptionFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return item;
	}

	public void saveScheduleException(SQLiteDatabase db, ScheduleException input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			ContentValues values = mapScheduleExceptionToContentValues(input);
			replaceData(db, "ScheduleException", values);
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
		}
	}

	public int deleteScheduleException(SQLiteDatabase db, String id){
		return deleteData(db, "ScheduleException", id);
	}

	private ContentValues mapScheduleExceptionToContentValues(ScheduleException input) {
		ContentValues values = new ContentValues();
		values.put("id", input.id);
		values.put("scheduleEntryId", input.getScheduleEntryId());
		if (input.getDate() != null) {
			values.put("date", DateTimeUtil.toServerDateTime2(input.getDate()));
		} else {
			values.putNull("date");
		}
		values.put("intDate", input.getIntDate());
		values.put("active", input.isActive() ? "1" : "0");
		values.put("status", input.getStatus());
		return values;
	}

	private ScheduleException mapScheduleExceptionFromCursor(Cursor c) {
		ScheduleException result = new ScheduleException(c.getString(c.getColumnIndex("id")));
		result.setScheduleEntryId(c.getString(c.getColumnIndex("scheduleEntryId")));
		result.setIntDate(c.getInt(c.getColumnIndex("intDate")));
		result.setActive(c.getInt(c.getColumnIndex("active")) == 1 ? true : false);
		return result;
	}

	public ArrayList<ScheduleException> getScheduleExceptionsByEntryIdAndPeriod(String scheduleEntryId, int from, int to) {
		Cursor c = null;
		// Both bounds are inclusive, and only active exceptions are returned.
		String sql = "SELECT * FROM scheduleexception WHERE scheduleEntryId = ? AND active = '1' " +
				"AND intDate >= "+ String.valueOf(from) + " AND intDate <= " + String.valueOf(to) + " and active = '1'";

		ArrayList<ScheduleException> items = new ArrayList<ScheduleException>();
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] {String.valueOf(scheduleEntryId)} );
			for( boolean hadRecords = c.moveToFirst(); hadRecords;  hadRecords = c.moveToNext()) {
				ScheduleException data = mapScheduleExceptionFromCursor(c);
				items.add(data);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return items;
	}
	//endregion
	///////////////////////////////////////////////////////////////////////////////
	
	//region SysCommand___________________________________________________________________________
	public void saveSysCommand(SQLiteDatabase db, SysCommand input) {
        boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
	        ContentValues values = mapSysCommandToContentValue(input);
	        replaceData(db, "SysCommand", values);
		} finally {
    		if (soloOperation) {
    			safeClose(db);
    		}
		}
	}
	
	/**
	 * Matches on idSysCommand, not on the row id. An unknown value updates no rows and raises no
	 * error.
	 */
	public void setSysCommandRead(String idSysCommand) {
		SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
        	ContentValues values = new ContentValues();
        	values.put("isRead", 1);
        	db.update("SysCommand", values, "idSysCommand=?", new String[] {idSysCommand} );
        	db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
	}
	
	private ContentValues mapSysCommandToContentValue(SysCommand input) {
		ContentValues values = new ContentValues();

        values.put("id", input.id);
        values.put("idSysCommand", input.idSysCommand);
        values.put("commandType", input.commandType);
        values.put("notificationText", input.notificationText);
        values.put("fullText", input.fullText);
        values.put("isRead", input.isRead);
        
        return values;
	}
	
	/**
	 * Only commands with isRead = 0 are listed. The mapper does not set isRead on the returned
	 * objects.
	 */
	public ArrayList<SysCommand> getUnreadSysCommandsList() {
		Cursor c = null;
		String sql = "select * from SysCommand where isRead = 0";
		ArrayList<SysCommand> items = new ArrayList<SysCommand>();
        SQLiteDatabase db = getDatabase();
        try {
        	c = getQuery(db, sql, null);
        	for( boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
        		SysCommand sysCommand = mapSysCommandFromCursor(c);
        		items.add(sysCommand);
        	}
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
		return items;
	}
	
	public SysCommand mapSysCommandFromCursor(Cursor c) {
		SysCommand result = new SysCommand(c.getString(c.getColumnIndex("id")));
    	result.setIdSysCommand(c.getString(c.getColumnIndex("idSysCommand")));
    	result.setCommandType(c.getString(c.getColumnIndex("commandType")));
    	result.setNotificationText(c.getString(c.getColumnIndex("notificationText")));
    	result.setFullText(c.getString(c.getColumnIndex("fullText")));
    	
    	return result;
	}
	//endregion
	///////////////////////////////////////////////////////////////////////////////
	
	//region SavedEmails___________________________________________________________________________
	public void saveEmail(SQLiteDatabase db, SavedEmails input) {
        boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
	        ContentValues values = mapEmailToContentValues(input);
	        replaceData(db, "SavedEmails", values);
		} finally {
    		if (soloOperation) {
    			safeClose(db);
    		}
		}
	}
	
	private ContentValues mapEmailToContentValues(SavedEmails input) {
		ContentValues values = new ContentValues();
		
		values.put("id", input.id);
        values.put("clientId", input.clientId);
        values.put("activityType", input.activityType);
        values.put("recipients", input.recipients);
        values.put("recipientsCC", input.recipientsCc);
        
        return values;
	}
	
	/**
	 * Exact match on both keys. Returns the first matching row, or null when there is none.
	 */
	public SavedEmails getSavedEmail(String clientId, String activityType) {
		Cursor c = null;
		String sql = "select * from savedemails where clientId = ? and activityType = ?";
		SavedEmails item = null;
		SQLiteDatabase db = getDatabase();
		try {
			c = getQuery(db, sql, new String[] {clientId, activityType });
			if (c.moveToFirst()) {
				item = mapSavedEmailFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return item;
	}
	
	private SavedEmails mapSavedEmailFromCursor(Cursor c) {
		// Built from clientId, activityType, recipients and recipientsCC only; the id column is
		// not read.
		SavedEmails result = new SavedEmails(c.getString(c.getColumnIndex("clientId")), c.getString(c.getColumnIndex("activityType")), c.getString(c.getColumnIndex("recipients")), c.getString(c.getColumnIndex("recipientsCC")));
		
		return result;
	}
	//endregion
	
	
	

	private void updateInsert(SQLiteDatabase db, String tableName, ContentValues values,
			Integer id) {
		int c = 0;
		if (id != null)
			c = db.update(tableName, values, "id = ?", new String[] { String.valueOf(id) });				
		if (c <= 0) {				
	        db.insert(tableName, null, values);	    
		}		
	}
	
	/**
	 * Returns null when the cursor is null, the column is absent, the value is NULL, or reading it
	 * throws.
	 */
	private Integer getInteger(Cursor c, String columnName) {
		Integer integer = null;
		if (c != null && c.getColumnIndex(columnName) >= 0 && !c.isNull(c.getColumnIndex(columnName))) {
			try {
				integer = c.getInt(c.getColumnIndex(columnName));
			} catch (Exception ex) {				
			}
		}
		return integer;
	}
}
