/*
 * Test helper that assigns the price list named 'podskup probne' to the first location in sort
 * order, sets that list's price to 105, and returns that location's name.
 */
package com.brabetix.android.test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;

public class CjenikTester {

	public static boolean switcher = false;
	
	public static String putSpecialCjenikToLokacija() {
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		
		String sqlLokacija =  	"select naziv " +
				  				"from   Lokacija " +
				  				"order by sort limit 1";
		
		String sql =  	"update Lokacija " +
		  				"set cjenikId = (select cjenikId from Cjenik where cjenikNaziv = 'podskup probne') " +
		  				"where id = (select id from Lokacija order by sort limit 1)";
		
		db.execSQL(sql);

		sql =  	"update Cjenik " +
  				"set cijena = 105 " +
  				"where cjenikNaziv = 'podskup probne'";

		db.execSQL(sql);
	
		// The name is read after both updates with the same order by sort limit 1 as the update's
		// subquery. It is null when Lokacija has no rows.
		Cursor c = db.rawQuery(sqlLokacija, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
		
	}
	
}
