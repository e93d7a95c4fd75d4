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
}
