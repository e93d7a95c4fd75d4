/*
 * Clones the first Dokument row as a new document for load testing. It loads the document and its
 * items, then gives the document a new GUID, status 1 and the current date and time. The document
 * and every item, pointed at the new id, are saved in one transaction. Nothing happens when
 * Dokument has no rows.
 */
package com.brabetix.android.test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;

import java.util.Date;

public class ServerStressTest {
	
	
	public static void createNewDocument() {
		SpDbHelper dbHelper = Application.getDbHandler();
		SQLiteDatabase db = dbHelper.getDatabase();
		
		Cursor c = db.rawQuery("select id from Dokument limit 1", null);
		boolean found = c.moveToFirst();
		String firstId = found ? c.getString(0) : null;
		c.close();

		if (found) {
			Dokument d = dbHelper.getDokument(firstId);
			// Items are fetched while d.id still holds the original id, before it is replaced
			// below.
			d.stavke = dbHelper.getDokumentStavkaByDokument(null, d.id);
			d.id = GuidUtil.newId();
			d.status = 1;
			d.datum = DateTimeUtil.getDate(null);
			d.datumVrijeme = new Date();
			
			try {
				db.beginTransaction();
				
				dbHelper.saveDokument(db, d);
				
				for (DokumentStavka ds : d.stavke) {
					ds.dokumentId = d.id;
					dbHelper.saveDokumentStavka(db, ds);
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}	
		
	}
	
}
