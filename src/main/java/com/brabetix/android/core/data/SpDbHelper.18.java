package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.entity.SavedEmails;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleEntry.RecurringPeriod;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.util.DateTimeUtil;
import java.util.ArrayList;

/**
 * Shared table helpers. Reads use getDatabase and getQuery; writes use replaceData, either on a
 * handle the caller passes or on one opened for the call.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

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
