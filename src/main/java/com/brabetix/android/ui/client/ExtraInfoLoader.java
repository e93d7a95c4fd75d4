/*
 * Loads extra Anketa data for one location in the background. When the network is up, it reads the
 * server copy, merges its answers into the held ExtraInfo's questions and stores the merged Anketa
 * in the local db. The loader holds a single ExtraInfo, changes it in place and returns it. It
 * sets readFromServerFailed when there is no network or the server call fails. onStartLoading
 * delivers that object once a load has finished, and starts a load only when none has run and none
 * is running.
 */
package com.brabetix.android.ui.client;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.extended.AnketaPredupis;
import com.brabetix.android.core.exception.CommFailedException;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.entity.ExtraInfo;
import com.brabetix.android.helpers.AnketaHelper;

public class ExtraInfoLoader extends AsyncTaskLoader<ExtraInfo> {
	/**
	 * Supplied by the caller and changed in place; every load returns this same instance.
	 */
	private final ExtraInfo mExtraInfo;	
	/**
	 * True once a load has finished, whether or not the server read worked. Passing true to the
	 * constructor makes onStartLoading deliver mExtraInfo without loading.
	 */
	private boolean mDataLoaded = false;
	private boolean mDataLoading = false;
	
	public ExtraInfoLoader(Context context, ExtraInfo ex, boolean dataLoaded) {
		super(context);
		mExtraInfo = ex;
		mDataLoaded = dataLoaded;
	}
	
	@Override
	public ExtraInfo loadInBackground() {
		mDataLoading = true;
		AnketaPredupis aqp = null;
		
		if (CommonFunctions.isNetworkAvailable(getContext()))
		{
			try
			{
				aqp = AppController.ServerReadMore(mExtraInfo.mLokacijaId, mExtraInfo.mAnketa.id, Application.getAppConfig(), Application.getDbHandler()); 
			}
			catch (CommFailedException e)
			{
				Application.getExceptionHandler().handle(e);  
				aqp = null; 
				mExtraInfo.readFromServerFailed = true;
			}
		} else {
			mExtraInfo.readFromServerFailed = true;
		}
		
		// Only a successful server read replaces the questions and writes to the db; otherwise
		// mExtraInfo comes back unchanged apart from the failure flag.
		if (aqp != null) {
			mExtraInfo.mAnketa.pitanja = AnketaHelper.copyAnketaAnswersById(aqp.pitanja, mExtraInfo.mAnketa.pitanja); 
			saveData(mExtraInfo, aqp);
		}
		mDataLoaded = true;
		mDataLoading = false;
		return mExtraInfo;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		// There are three cases. If a load has finished, the held result is delivered. If a load
		// is running, nothing happens and the running load delivers. If neither, a new load is
		// started.
		if(mDataLoaded || mDataLoading)
		{
			if(!mDataLoading)
			{
				deliverResult(mExtraInfo);
			}
		}
		else
		{
			forceLoad();
		}
	}
	
	/**
	 * Reuses the stored Anketa for this template id and location when one is found, otherwise
	 * creates one with a new id. It then copies in the merged questions and naziv, sets status 0
	 * and saves it.
	 */
	private void saveData(ExtraInfo ex, AnketaPredupis aqp) {
		SpDbHelper dbHandler = Application.getDbHandler();
    	
    	Anketa anketa = null;
    	try {
    		anketa = dbHandler.getAnketaById(ex.mAnketa.id, ex.mLokacijaId, 0);
    	} catch (NoDataException e) {
    		// Data not found
    	}
    	if(anketa == null) {
    		anketa = new Anketa();
    		anketa.id = GuidUtil.newId();
    	}
    	if(aqp==null) {
    		anketa.datum = DateTimeUtil.getDate(null);
    		anketa.datumVrijeme = DateTimeUtil.getDateTime();
    	} else {
    		// The date and timestamp are taken from the server's datumVrijeme.
    		anketa.datum = DateTimeUtil.getDate(aqp.datumVrijeme);
    		anketa.datumVrijeme = aqp.datumVrijeme;
    	}
    	anketa.status = 0;
    	anketa.lokacijaId = ex.mLokacijaId;
    	anketa.templateId = ex.mAnketa.id;
    	anketa.pitanja = ex.mAnketa.pitanja;
    	anketa.naziv = ex.mAnketa.naziv;
    	dbHandler.saveAnketaPredupis(null, anketa);
	}
}
