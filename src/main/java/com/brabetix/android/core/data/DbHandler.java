/*
 * Opens the app's SQLite database, builds its schema on first open and rebuilds it when the
 * version rises, and offers lookups plus file-level access to the database. Table and index SQL
 * come from DbInitializator. On upgrade, every table except AppDictionary is dropped and
 * recreated, then the stored generation entry is reset to 0. dbState records which path the last
 * open took. The static helpers work on the database file path from CommonConfig without opening
 * it.
 */
package com.brabetix.android.core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.entity.CGeneration;
import com.brabetix.android.core.config.CommonConfig;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.exception.DatabaseUpgradeFailed;
import com.brabetix.android.core.exception.NoDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class DbHandler extends SpDbHelper {
	private CommonConfig mConfig;
	/**
	 * Set to StatusQuo in each constructor before the first open, then changed by onCreate or
	 * onUpgrade during that open.
	 */
	public DbState dbState;

	public enum DbState {
		StatusQuo, Created, UpdatedVersion, FailedUpdate
	}

	public DbHandler(Context context, CommonConfig config) {
		// Schema version 45; a stored database with a lower version makes the open below run
		// onUpgrade.
		super(context, config.getDbName(), 45);
		mConfig = config;

		dbState = DbState.StatusQuo;

		// Opening once here makes the helper run onCreate or onUpgrade right away, so dbState is
		// final when the constructor returns.
		getReadableDatabase();
		close();
	}

	public DbHandler(Context context, int version, CommonConfig config) {
		super(context, config.getDbName(), version);
		mConfig = config;

		dbState = DbState.StatusQuo;

		getReadableDatabase();
		close();
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DbInitializator dbinit = new DbInitializator();
		dbinit.initTableNames();
		dbinit.initTableDefinition();
		dbinit.initIndexDefinition();

		// Tables are created before indexes, since each index statement needs its table to exist.
		db.beginTransaction();

		for (DbTableDefinition tableDef : dbinit.tableDefinitions.values()) {
			db.execSQL(tableDef.toCreateSql());
		}

		for (String index : dbinit.indexDefinitions) {
			db.execSQL(index);
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		dbState = DbState.Created;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A failed rebuild sets FailedUpdate and is rethrown unchecked, so the open in the
		// constructor fails too.
		if (oldVersion < newVersion) {
			try {
				upgradeToLatest(db);
				dbState = DbState.UpdatedVersion;
			} catch (DatabaseUpgradeFailed e) {
				dbState = DbState.FailedUpdate;
				throw new RuntimeException("Database upgrade failed", e);
			}
		}
	}

	@Override
	public synchronized void close() {
		// getDatabase opens a writable connection if none is open, so this works even after an
		// earlier close.
		SQLiteDatabase db = getDatabase();
		db.close();
		super.close();
	}

	/**
	 * Returns a CGeneration parsed from JSON for 'generation' and the raw string for
	 * 'maxGeneration'. Any other id, a missing row or bad JSON gives null. Bad JSON is also passed
	 * to the application's exception handler.
	 */
	public Object getAppDictionary(SQLiteDatabase db, String id) {
		Cursor c = null;
		try {
			c = getDataById(db, CommonDbQuerys.GET_APP_DIC, id);
			String temp = c.getString(0);
			c.close();
			if (id.compareTo("generation") == 0) {
				return SPJsonReader.parseConfigGeneration(temp);
			}
			if (id.compareTo("maxGeneration") == 0) {
				return temp;
			}

		} catch (NoDataException e) {

		} catch (JSONException e1) {
			BrabetixApplication.getExceptionHandler().handle(e1);
		} finally {

			if (c != null)
				c.close();

		}
		return null;
	}

	/**
	 * True when sqlite_master has any entry whose tbl_name matches, which includes the table's own
	 * row and its indexes.
	 */
	public boolean isTableExists(String table, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
				new String[] { String.valueOf(table) });
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	private void upgradeToLatest(SQLiteDatabase db) throws DatabaseUpgradeFailed {
		DbInitializator dbInit = new DbInitializator();
		dbInit.initTableNames();

		db.beginTransaction();
		// first drop the tables, except AppDictionary
		for (String strSql : dbInit.GetDropTableSqls()) {
			// Matched on the SQL text, so AppDictionary keeps its rows, which are read again
			// below.
			if (!strSql.contains("AppDictionary")) {
				try {
					db.execSQL(strSql);
				} catch (SQLException ex) {
					// a table in the list may not exist
					ex.printStackTrace();
				}
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		// second, recreate the tables and indexes
		dbInit.initTableNames();
		dbInit.initTableDefinition();
		dbInit.initIndexDefinition();

		db.beginTransaction();
		try {
			for (DbTableDefinition def : dbInit.tableDefinitions.values()) {
				// AppDictionary survived the drop above, so creating it again is skipped.
				if (!def.toCreateSql().contains("AppDictionary")) {
					db.execSQL(def.toCreateSql());
				}

			}

			for (String index : dbInit.indexDefinitions) {
				db.execSQL(index);
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new DatabaseUpgradeFailed("upgradeToLatest failed", ex);
		} finally {
			db.endTransaction();
		}

		// then reset AppDictionary 'generation' and 'maxGeneration' to 0 so the data is regenerated
		CGeneration gen = (CGeneration) this.getAppDictionary(db, "generation");
		// With no stored generation there is nothing to reset, and AppDictionary is left
		// unchanged.
		if (gen != null) {
			gen.generation = 0;
			gen.maxGeneration = 0;
			JSONObject result = new JSONObject();
			try {
				result.put("dataPackageItemID", gen.dataPackageItemID);
				result.put("dataTransferID", gen.dataTransferID);
				result.put("generation", gen.generation);
				result.put("isLast", gen.isLast);
				result.put("maxGeneration", gen.maxGeneration);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new DatabaseUpgradeFailed("upgradeToLatest failed", e);
			}

			// The rows are deleted and then inserted rather than updated, so both exist afterwards
			// even if maxGeneration was missing before.
			db.execSQL("delete from AppDictionary where id = 'generation' or id = 'maxGeneration'");
			db.execSQL("insert into AppDictionary select 'generation' id, ? value", new Object[] { result.toString() });
			db.execSQL("insert into AppDictionary select 'maxGeneration' id, 0 value");
		}
	}

	/**
	 * Copies the database file into a folder named after the app on external storage. It returns
	 * the copy's path, or 'DB not found', 'Can't write to SD' or the text of any exception.
	 */
	public static String copyDbToSdcard(Context c, CommonConfig config) {
		String ret = "";
		try {
			File sd = new File(Environment.getExternalStorageDirectory(), BrabetixApplication.getAppName());
			sd.mkdirs();
			if (sd.canWrite()) {
				String currentDBPath = c.getDatabasePath(config.getDbName()).getAbsolutePath();
				String backupDBPath = config.getDbName();
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = null;
					try {
						dst = new FileOutputStream(backupDB).getChannel();
						dst.transferFrom(src, 0, src.size());
					} finally {
						try {
							src.close();
						} finally {
							if (dst != null)
								dst.close();
						}
					}
					ret = backupDB.toString();
				} else {
					ret = "DB not found";
				}
			} else {
				ret = "Can't write to SD";
			}
		} catch (Exception e) {
			ret = e.toString();
		}
		return ret;
	}

	/**
	 * Returns the file only if it exists; otherwise, or on any exception, it returns null.
	 */
	public static File getDBFile(Context c, CommonConfig config) {
		try {
			String currentDBPath = c.getDatabasePath(config.getDbName()).getAbsolutePath();
			File currentDB = new File(currentDBPath);

			if (currentDB.exists()) {
				return currentDB;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public CommonConfig getConfig() {
		return mConfig;
	}
}
