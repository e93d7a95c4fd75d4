/*
 * Manual database checks that write rows into PlanObilaska and log what comes back. testArguments
 * and testArguments2 insert a row with numeric values and query it back with a string-bound
 * argument, logging whether a row matched. testPlanObilaska clears the table, fills it from
 * Lokacija for three dates, logs the contents and then runs testPlanObilaska2. testPlanObilaska2
 * saves one plan entry twice through SpDbHelper and logs the row after each save.
 */
package com.brabetix.android.test;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PlanObilaska;

public class DatabaseTests {

	public static void testArguments() {
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		
		ContentValues v = new ContentValues();
		v.put("id", 1010101);
		
		// insert returns the new rowid, or -1 on failure, and that value is what gets logged.
		long inserts = db.insert("PlanObilaska", null, v);
		
		Log.d("insert test 1", "Insertano: " + String.valueOf(inserts) + " redova");
		
		
		// The id was stored as the integer 1010101 but is bound here as the string "1010101".
		// Whether SQLite matches the two depends on the column's type affinity.
		Cursor c = db.rawQuery("select * from PlanObilaska where id = ?", new String[]{"1010101"});
		c.moveToFirst();
		
		boolean hasNext = c.moveToFirst();
		
		if (hasNext) {
			Log.d("select test 1", "Zapis postoji: " + c.getString(0));
		}
		else {
			Log.d("select test 1", "Zapis ne postoji!");
		}
		c.close();
	}

	
	
/**
 * Same check as testArguments, but it matches on the datum column using the bound string "1234".
 */
public static void testArguments2() {
	SpDbHelper dbHandler = Application.getDbHandler();
	SQLiteDatabase db = dbHandler.getDatabase();
	
	ContentValues v = new ContentValues();
	v.put("id", 1010102);
	v.put("datum", 1234);
	
	long inserts = db.insert("PlanObilaska", null, v);
	
	Log.d("insert test", "Insertano: " + String.valueOf(inserts) + " redova");
	
	
	Cursor c = db.rawQuery("select * from PlanObilaska where datum = ?", new String[]{"1234"});
	c.moveToFirst();
	
	boolean hasNext = c.moveToFirst();
	
	if (hasNext) {
		Log.d("select test 2", "Zapis postoji: " + c.getString(0));
	}
	else {
		Log.d("select test 2", "Zapis ne postoji!");
	}
	c.close();
}
	
	
	
	/**
	 * Rebuilds PlanObilaska from Lokacija and logs the first three columns of every resulting row.
	 */
	public static void testPlanObilaska() {
		SpDbHelper dbHandler = Application.getDbHandler();
		
		
		SQLiteDatabase db = dbHandler.getDatabase();
		
		
		// Every existing plan row is removed first, so the inserts below do not collide with
		// earlier ids.
		db.execSQL("delete from\t\tPlanObilaska");
		
		
		// Each insert reuses the Lokacija rowid as the plan id, its id as lokacijaId and its sort,
		// with status 0. LIMIT offset, count takes rows 0-4, 5-9 and 10-14 in turn, so each date
		// gets its own five locations. There is no ORDER BY, so which rows fall in each slice
		// follows SQLite's scan order.
		db.execSQL("insert into PlanObilaska (id, datum, lokacijaId, status, porukaKupcu, napomena, sort)" +
				"select rowid, 20130227, id, 0, null, 'provjeri prvu policu', sort from Lokacija limit 5");

		db.execSQL("insert into PlanObilaska (id, datum, lokacijaId, status, porukaKupcu, napomena, sort)" +
				"select rowid, 20130228, id, 0, null, 'baci sve tudje u smece', sort from Lokacija limit 5, 5");
				
		db.execSQL("insert into PlanObilaska (id, datum, lokacijaId, status, porukaKupcu, napomena, sort)" +
				"select rowid, 20130301, id, 0, null, 'zapali ducan ako nema nasih proizvoda', sort from Lokacija limit 10, 5");

		
		// getCount is the whole table: 15 rows when Lokacija has at least 15, fewer otherwise.
		Cursor c = db.rawQuery("select * from PlanObilaska", null);
		c.moveToFirst();
		
		boolean hasNext = c.moveToFirst();
		
		if (hasNext) {
			Log.d("select test", "U planu obilaska: " + String.valueOf(c.getCount()) + " zapisa");
			
			while (hasNext) {
				Log.d("select test", "Zapis: " + c.getString(0) + ",  " + c.getString(1) + ",  " + c.getString(2));
				hasNext = c.moveToNext();
			}
		}
		else {
			Log.d("select test", "Zapisi ne postoje!");
		}
		c.close();
		// The save test runs only after the table has been rebuilt.
		DatabaseTests.testPlanObilaska2();
	}

	
	
	
	/**
	 * Saves the entry with id "1000" twice via savePlanObilaska, the second time with
	 * napomenaPutnika and opravdanoNeostvareno changed. After each save it logs columns 0-8 of the
	 * rows with that id, so the two states can be compared.
	 */
	public static void testPlanObilaska2() {
		SpDbHelper dbHelper = Application.getDbHandler();
		
		PlanObilaska pl = new PlanObilaska();
		
		pl.id = "1000";
		pl.datum = 20130218;
		pl.lokacijaId = "a0030fca-bcdb-4ad3-ab8a-72f30a637db6";
		pl.napomena = null;
		pl.porukaKupcu = null;
		pl.status = 0;
		pl.sort = 100;
		pl.napomenaPutnika = null;
		pl.opravdanoNeostvareno = 0; 
		
		dbHelper.savePlanObilaska(null, pl);	

		Cursor c = dbHelper.getDatabase().rawQuery("select * from PlanObilaska where id = ?", new String[] { pl.id });
		c.moveToFirst();
		boolean hasNext = c.moveToFirst();
		
		while (hasNext) {
			// getString is called for nine columns, so PlanObilaska needs at least nine for this
			// log line.
			Log.d("select test", "Zapis: " + c.getString(0) + ",  " + c.getString(1) + ",  " + c.getString(2) + ",  " + c.getString(3) + ",  " + c.getString(4) + ",  " + c.getString(5) + ",  " + c.getString(6) + ",  " + c.getString(7) + ",  " + c.getString(8));
			hasNext = c.moveToNext();
		}		
		
		pl.id = "1000";
		pl.datum = 20130218;
		pl.lokacijaId = "a0030fca-bcdb-4ad3-ab8a-72f30a637db6";
		pl.napomena = null;
		pl.porukaKupcu = null;
		pl.status = 0;
		pl.sort = 100;
		pl.napomenaPutnika = "neka napomena";
		pl.opravdanoNeostvareno = 1; 
		
		dbHelper.savePlanObilaska(null, pl);	

		// The first cursor stays open across the second save and is closed only here, before the
		// same query runs again.
		c.close();
		c = dbHelper.getDatabase().rawQuery("select * from PlanObilaska where id = ?", new String[] { pl.id });
		c.moveToFirst();
		hasNext = c.moveToFirst();
		
		while (hasNext) {
			Log.d("select test", "Zapis: " + c.getString(0) + ",  " + c.getString(1) + ",  " + c.getString(2) + ",  " + c.getString(3) + ",  " + c.getString(4) + ",  " + c.getString(5) + ",  " + c.getString(6) + ",  " + c.getString(7) + ",  " + c.getString(8));
			hasNext = c.moveToNext();
		}		
		c.close();
	}
}
