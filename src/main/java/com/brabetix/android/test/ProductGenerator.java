/*
 * Background loader that gives every Cjenik row a fresh GUID id. It reads price-list rows in pages
 * of 10000 and saves each page inside one transaction. Progress goes to the caller's Handler:
 * message 2 carries the total, then message 1 carries each row's running index.
 */
package com.brabetix.android.test;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.util.GuidUtil;

import java.util.ArrayList;

public class ProductGenerator extends AsyncTaskLoader<Integer>{

	private Handler mHandler;
	private boolean isCanceled = false;
	
	public ProductGenerator(Context context, Handler h) {
		super(context);
		mHandler = h;
	}

	@Override
	public Integer loadInBackground() {
		SpDbHelper dbHandler = Application.getDbHandler();
	
		int offset = 0;
		int size = 0;
												
		// The total is counted once, before the first page is read, and bounds the paging loop.
		size = getCjenikSize();
		
		sendMessage(2, size);
		
		// offset moves forward by the number of rows each page returned, so successive pages are
		// read until the counted total is covered.
		while (offset < size) {
			ArrayList<Cjenik> l = dbHandler.getCjenikAll(10000, offset);
			
			SQLiteDatabase db = dbHandler.getDatabase();
			db.beginTransaction();
			for (int i = 0; i < l.size() && !isCanceled; i ++) {
				String newId = GuidUtil.newId();
				l.get(i).id = newId;
				
				dbHandler.saveCjenik(db, l.get(i));
	
				// Index across all pages; for example, the fifth row of the third page reports
				// 20004.
				sendMessage(1, i + offset);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			offset += l.size();
		}
		
		// Returns the count taken up front, not the number of rows saved.
		return size;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
	}
	
	public static int getCjenikSize() {
		SpDbHelper dbHandler = Application.getDbHandler();
		return dbHandler.getCjenikCount();		
	}
	
	private void sendMessage(int what, int progress) {
		Message m = new Message();
		m.what = what;
		Bundle b = new Bundle();
		b.putInt("progress", progress);
		m.setData(b);
		m.setTarget(mHandler);
		m.sendToTarget();
	}

}
