/*
 * Syncs the device's local SQLite store with the server through RestClient and SpDbHelper, and
 * reports each outcome as an int status code. Read paths (full sync, history, visit plan, price
 * lists, storage, extra price scans) fetch a parsed JsonReadObject and hand it to saveRead inside
 * one database transaction. saveRead upserts each category and stamps many server rows with status
 * 2. Write paths collect pending local rows, post them as one JSON array, and then mark or delete
 * rows according to the per-item results the server returns. Most requests pass through
 * checkResponse, which turns the HTTP code and any 403 error body into the COMM_ values these
 * methods return.
 */
package com.brabetix.android.core.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Config;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.comm.entity.JsonReadMoreObject;
import com.brabetix.android.core.comm.entity.JsonReadObject;
import com.brabetix.android.core.comm.entity.JsonRegistrationObject;
import com.brabetix.android.core.comm.entity.JsonServerError;
import com.brabetix.android.core.comm.entity.ServerWritePlanObilaskaResult;
import com.brabetix.android.core.comm.entity.ServerWriteResult;
import com.brabetix.android.core.comm.entity.SkladisteRead;
import com.brabetix.android.core.config.CommonConfig;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Email;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.core.entity.NearbyPlacesList;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.ProductGroup;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.RegUserData;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.extended.AnketaPredupis;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DistributionItem;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.exception.CommFailedException;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.ArrayUtil;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All results are plain ints from the constants below, and 0 means success for both the COMM_ and
 * the SEND_EMAIL_ sets. SEND_EMAIL_UNKNOWN_ERROR and COMM_RESET_DATA are both -1, so a result can
 * only be read against the method that returned it.
 */
public class AppController {
	/**
	 * Vraca poruku da je sve u redu, podaci procitani i spremni za koristenje.
	 */
	public final static int COMM_NO_ERROR_DATA = 0;
	
	/**
	 * Vraca poruku da je sve u redu, no nema novih podataka za koristenje.
	 */
	public final static int COMM_NO_ERROR_NODATA = 1;

    /**
     * Vraca poruku da nema konekcije na hosting.
     */
    public final static int COMM_ERROR_NO_NETWORK = 2;

	/**
	 * Vraca poruku da je u komunikaciji dosglo do internog web poziva.
	 */
	public final static int COMM_ERROR_WEB = 3;

	/**
	 * Vraca poruku da je dosglo do gresaka na serveru.
	 */
	public final static int COMM_ERROR_SERVER = 4;

	/**
	 * Vraca poruku da je u razmjeni podataka sa serverom doslo do greske u strukturi podataka, a sama komunikacija je uspjela.
	 */
	public final static int COMM_ERROR_DATA_ERROR = 5;

    public final static int COMM_ERROR_NO_REPORT = 6;

    /**
     * Vraca poruku da je doslo do neke interne greske.
     */
    public final static int COMM_ERROR_INTERNAL = 7;

	public final static int COMM_RESET_DATA = -1;

	/**
	 * ServerRead returns this after clearApplicationData has run, so the caller learns that local
	 * data was wiped and nothing from that response was stored.
	 */
	public final static int COMM_RESET_MASTER = -2;

    public final static int COM_ERROR_EMAIL_IN_USE = 77;

    /**
     * checkResponse sets these from the status field of a 403 error body: status 1 gives 41, 2
     * gives 42, 3 gives 43 and 4 gives 44.
     */
    public final static int COMM_ERROR_SERVER_REP_UNKNOWN = 41;
    public final static int COMM_ERROR_SERVER_REP_WRONG_CREDENTIALS = 42;
    public final static int COMM_ERROR_SERVER_REP_DEACTIVATED = 43;
    public final static int COMM_ERROR_SERVER_TRIAL_EXPIRED = 44;

    /**
     * ServerSendEmail maps a result status of 0, -1, -2, -3 or -4 onto these same numbers; any
     * other status becomes COMM_ERROR_SERVER.
     */
    public final static int SEND_EMAIL_SUCCESS = 0;
    public final static int SEND_EMAIL_UNKNOWN_ERROR = -1;
    public final static int SEND_EMAIL_REP_NO_EMAIL = -2;
    public final static int SEND_EMAIL_TEMPLATE_ERROR = -3;
    public final static int SEND_EMAIL_ACTIVITY_NOT_ON_SERVER = -4;
    public final static int SEND_EMAIL_ACTIVITY_UNKNOWN_AC_TABLE = -5;
	
	/**
	 * Holds the client of the last request started through this instance, by ServerReadCjenik,
	 * ServerReadCjenikGrupaRabat or ServerReadMorePricescan, so that abortRequest can cancel it.
	 * The field is null until one of those calls runs.
	 */
	private RestClient restClient = null;
	
	/**
	 * Selects the request shape in ServerReadHistory. The two PERIOD types send a start date and
	 * an end date; the others send a single date and an item count.
	 */
	public static final int HISTORY_TYPE_DANI = 0;
	public static final int HISTORY_TYPE_LOKACIJA = 1;
	public static final int HISTORY_TYPE_DATA = 2;
	public static final int HISTORY_TYPE_PORUKE = 3;
	public static final int HISTORY_TYPE_LOKACIJA_PERIOD = 4;
	public static final int HISTORY_TYPE_DANI_PERIOD = 5;

	
	/**
	 * Only stores the activation locally; no request is made here.
	 */
	public static void signIn(JsonActivateObject activation, SpDbHelper dbHandler) {
		dbHandler.setActivation(activation);
	}

	public static void signOut(SpDbHelper dbHandler) {
		dbHandler.delActivation();
	}

	/**
	 * The generation is reset to -1 before the database is deactivated, and the cached config is
	 * cleared last. After that, BrabetixApplication no longer holds a config from before the
	 * deactivation.
	 */
	public static void deactivate(SpDbHelper dbHandler) {
		BrabetixApplication.setGeneration(-1, true);
		dbHandler.deactivate();
		BrabetixApplication.setConfig(null);
	}

    /**
     * Collapses an HTTP result into a COMM_ code. A negative response code gives
     * COMM_ERROR_INTERNAL, 200 gives COMM_NO_ERROR_DATA, and 403 is refined from the parsed body.
     * Any other code, such as 500, stays COMM_ERROR_SERVER (4). Example: 403 with body status 3
     * gives 43 (COMM_ERROR_SERVER_REP_DEACTIVATED).
     */
    public static int checkResponse(int responseCode, RestClient restClient)
            throws IllegalStateException, IOException {
        int errorCode = AppController.COMM_ERROR_SERVER;
        if (responseCode < 0) {
            errorCode = AppController.COMM_ERROR_INTERNAL;
        } else if (responseCode == 403) {
            // The parsed response is cast to JsonServerError only on 403. A body status outside 1
            // to 4 leaves errorCode at COMM_ERROR_SERVER.
            JsonServerError serverError = (JsonServerError) restClient.getResponseParsed();

            //return specific server error
            switch (serverError.status) {
                case 1:
                    errorCode = AppController.COMM_ERROR_SERVER_REP_UNKNOWN;
                    break;
                case 2:
                    errorCode = AppController.COMM_ERROR_SERVER_REP_WRONG_CREDENTIALS;
                    break;
                case 3:
                    errorCode = AppController.COMM_ERROR_SERVER_REP_DEACTIVATED;
                    break;
                case 4:
                    errorCode = AppController.COMM_ERROR_SERVER_TRIAL_EXPIRED;
                    break;
            }
        } else if (responseCode == 200) {
            errorCode = AppController.COMM_NO_ERROR_DATA;
        }
        return errorCode;
    }

    /**
     * Runs a full sync. It first reads one package, honours the server's upload, master-reset and
     * data-reset flags, and then saves that package and any follow-up packages in a single
     * transaction. A multi-package transfer is confirmed only after the commit. The method returns
     * COMM_NO_ERROR_DATA on success and COMM_RESET_MASTER after a master reset. Any exception is
     * logged through the application's exception handler and returns COMM_ERROR_WEB.
     */
    public static int ServerRead(CommonConfig config, SpDbHelper dbHandler) {

        SyncData sd = new SyncData();
        sd.startTime = DateTimeUtil.toISODateTime(null);

        RestClient restClient = new RestClient(config, dbHandler);
        boolean endTransaction = false;
        SQLiteDatabase db = null;
        try {
            int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ), restClient);
            if (errorCode != AppController.COMM_NO_ERROR_DATA)
                return errorCode;

            JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
            if (read == null)
                return AppController.COMM_ERROR_WEB;

            // When the first package is not the last, the generation to store is maxGeneration,
            // the end of the whole transfer, rather than the generation of this package.
            // isPacketTrafic records that a CONFIRM_TRANSFER call is needed after the commit.
            boolean isPacketTrafic = false;
            long nextGeneration = 0;

            if (read.config.generation.isLast == false) {
                nextGeneration = read.config.generation.maxGeneration;
                isPacketTrafic = true;
            } else {
                nextGeneration = read.config.generation.generation;
            }

            // The upload flag is applied before the reset checks, so a response that also requests
            // a reset still turns uploading on.
            if (read.config.defaults.uploadData == 1) {
                BrabetixApplication.getInstance().setUploadData(true);
            }

            // A master reset wipes application data and returns at once, before any database
            // transaction has started.
            if (read.config.defaults.resetMaster == 1) {
                BrabetixApplication.getInstance().clearApplicationData(config);
                return AppController.COMM_RESET_MASTER;
            }

            // resetData empties the store and writes generation 0. The recursive ServerRead is
            // therefore a fresh request against the emptied store, and its result becomes this
            // call's result.
            if (read.config.defaults.resetData == 1) {
                // Pozivamo reset podataka
                resetData(dbHandler, read.rawConfig);

                // Zovemo ServerRead da bi dohvatili nove podatke...
                return ServerRead(config, dbHandler);
            }


            // One transaction covers every package of the transfer. The last flag lets only the
            // final package write the server config into AppDictionary.
            db = dbHandler.getDatabase();
            db.beginTransaction();
            endTransaction = true;
            saveRead(dbHandler, db, read, read.config.generation.isLast);
            // Ako paket nije zadnji generacijski..
            while (read.config.generation.isLast == false) {
                restClient = new RestClient(config, dbHandler);
                restClient.AddParam("dataPackageItemID", "" + read.config.generation.dataPackageItemID);
                restClient.AddParam("dataTransferID", "" + read.config.generation.dataTransferID);

                errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ), restClient);
                if (errorCode != AppController.COMM_NO_ERROR_DATA)
                    return errorCode;

                read = (JsonReadObject) restClient.getResponseParsed();
                saveRead(dbHandler, db, read, read.config.generation.isLast);
            }
            // The new generation is written through db, inside the open transaction, so it is
            // committed or rolled back together with the data. The cached config is taken from the
            // final package.
            BrabetixApplication.setGeneration(db, nextGeneration);
            BrabetixApplication.setConfig(read.config);
            db.setTransactionSuccessful();
            db.endTransaction();
            endTransaction = false;

            // Confirmation runs only after the commit and only for multi-package transfers. Its
            // response code is not checked, so it cannot change the returned result.
            if (isPacketTrafic) {
                restClient = new RestClient(config, dbHandler);
                restClient.AddParam("dataTransferID", "" + read.config.generation.dataTransferID);
                restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.CONFIRM_TRANSFER);
            }

            return AppController.COMM_NO_ERROR_DATA;
        } catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            return AppController.COMM_ERROR_WEB;
        } finally {
            if (endTransaction && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
	
	/**
	 * Applies every non-null list in a read response to the store through db. The caller owns the
	 * transaction. The method returns true when any category that sets newDataExists had at least
	 * one item. Schedule entries, schedule exceptions and system commands are saved but do not set
	 * newDataExists, and a response holding only those returns false.
	 */
	protected static boolean saveRead(SpDbHelper dbHandler, SQLiteDatabase db, JsonReadObject read, boolean last) {
		boolean newDataExists = false;
		
		// After each template is saved, its distribution rows are replaced. A null or empty
		// distribution deletes the rows keyed by the template's own id. A non-empty one deletes
		// the rows keyed by the first item's anketaTemplateId and then saves every item.
		if (read.anketaTemplateList != null) {
			for (AnketaTemplate a : read.anketaTemplateList)
			{
				dbHandler.saveAnketaTemplate(db, a);
				if(a.distribution != null) {
					if(a.distribution.length == 0) {
						dbHandler.deleteDistributionWithAnketaTemplateKey(db, a.id);
					}
					
					if(a.distribution.length > 0) {
						dbHandler.deleteDistributionWithAnketaTemplateKey(db, a.distribution[0].anketaTemplateId);
						for (DistributionItem distribution : a.distribution) {
							dbHandler.saveDistribution(db, distribution);
						}
					}
				} else {
					dbHandler.deleteDistributionWithAnketaTemplateKey(db, a.id);
				}
				newDataExists = true;
			}
		}
		
		// Locations, products, product groups and price lists are saved one by one with no delete
		// step, so the helper's save methods decide whether an existing row is overwritten.
		if (read.lokacijaList != null) {
			for (Lokacija a : read.lokacijaList)
			{
				dbHandler.saveLokacija(db, a);
				newDataExists = true;
			}
		}
		
		if (read.proizvodList != null) {
			for (Proizvod a : read.proizvodList) 
			{
				dbHandler.saveProduct(db, a);
				newDataExists = true;
			}
		}
		
		if (read.productGroupList != null) {
			for (ProductGroup a : read.productGroupList) 
			{
				dbHandler.saveProductGroup(db, a);
				newDataExists = true;
			}
		}

		if (read.cjenikList != null) {
			for (Cjenik a: read.cjenikList)
			{
				dbHandler.saveCjenik(db, a);
				newDataExists = true;
			}
		}

		// Incoming messages and most history records are saved with status 2. The write paths
		// later mark local rows as sent through markDataSent.
		if (read.porukaList != null) {
			for (Poruka a: read.porukaList)
			{
				a.status = 2;
				dbHandler.savePoruka(db, a);
				newDataExists = true;
			}
		}

		// Same replacement rule as for survey templates: a null or empty list deletes by this
		// template's id, and a non-empty list deletes by the first item's anketaTemplateId. Both
		// cases go through deleteDistributionWithPriceScanTemplateKey.
		if (read.priceScanTemplateList != null) {
			for (PriceScanTemplate a : read.priceScanTemplateList)
			{
				dbHandler.savePriceScanTemplate(db, a);
				if(a.distribution != null) {
					if(a.distribution.length == 0) {
						dbHandler.deleteDistributionWithPriceScanTemplateKey(db, a.id);
					}
					
					if(a.distribution.length > 0) {
						dbHandler.deleteDistributionWithPriceScanTemplateKey(db, a.distribution[0].anketaTemplateId);
						for (DistributionItem distribution : a.distribution) {
							dbHandler.saveDistribution(db, distribution);
						}
					}
				} else {
					dbHandler.deleteDistributionWithPriceScanTemplateKey(db, a.id);
				}
				newDataExists = true;
			}
		}

		// A non-null list, even an empty one, clears the whole PlanObilaska table first, so the
		// server's list fully replaces the local plan.
		if (read.planObilaska != null) {
			dbHandler.deleteEntireTable(db, "PlanObilaska");
			for (PlanObilaska a: read.planObilaska)
			{
				a.status = 2;
				dbHandler.savePlanObilaska(db, a);
				newDataExists = true;
			}
		}
		
		// Merges each server work-log day with the local record for the same datum. The local id
		// is kept, and zero kilometre values or null times from the server are filled from the
		// local record. Example: the server sends kilometriKraj 0 and the local record has 1520,
		// so 1520 is kept and the row is updated.
		if (read.dnevnikRada != null) {
			for (DnevnikRada a: read.dnevnikRada)
			{
				a.status = 2;
				DnevnikRada oldDnevnik = dbHandler.getDnevnikRada(a.datum);
				if (oldDnevnik != null) {
					a.id = oldDnevnik.id;
					if (a.kilometriKraj == 0)
						a.kilometriKraj = oldDnevnik.kilometriKraj;
					if (a.kilometriPocetak == 0)
						a.kilometriPocetak = oldDnevnik.kilometriPocetak;
					if (a.vrijemeKraja == null)
						a.vrijemeKraja = oldDnevnik.vrijemeKraja;
					if (a.vrijemePocetka == null)
						a.vrijemePocetka = oldDnevnik.vrijemePocetka;
					dbHandler.updateDnevnikRada(db, a);
					newDataExists = true;
				} else {
					// Without a local record for that day, one row is saved per time that is
					// present: pocetak 1 for a start time and pocetak 0 for an end time. A day
					// with both times gives two rows, and a day with neither gives none.
					if (a.vrijemePocetka != null) {
						a.pocetak = 1;
						dbHandler.saveDnevnikRada(db, a);
						newDataExists = true;
					}
					if (a.vrijemeKraja != null) {
						a.pocetak = 0;
						dbHandler.saveDnevnikRada(db, a);
						newDataExists = true;
					}
				}
			}
		}
		
		// Each daily report replaces any stored report for the same datum and lokacijaId.
		if (read.dnevnoIzvjesce != null) {
			for (DnevnoIzvjesce a: read.dnevnoIzvjesce)
			{
				dbHandler.deleteDnevnoIzvjesce(db, a.datum, a.lokacijaId);
				dbHandler.saveDnevnoIzvjesce(db, a);
				newDataExists = true;
			}
		}
		
		// Tags are replaced by naziv, so a server tag with an existing name overwrites the local
		// one.
		if (read.tagovi != null) {
			for (Tagovi a: read.tagovi) {
				dbHandler.deleteTagoviByNaziv(db, a.naziv);
				dbHandler.saveTagovi(db, a);
				newDataExists = true;
			}
		}
		
		if (read.cjenikGrupaRabati != null) {
			for (CjenikGrupaRabat a: read.cjenikGrupaRabati)
			{
				dbHandler.saveCjenikGrupaRabat(db, a);
				newDataExists = true;
			}
		}
		
		// Location history is keyed by datum, lokacijaId and putnikId. When the helper reports no
		// rows deleted, the same delete is issued again directly, with datum inlined and the ids
		// bound as strings. The rawQuery cursor is closed at once, and the new row is saved in
		// either case.
		if (read.povijestLokacija != null) {
			for (DnevnoIzvjesce a: read.povijestLokacija)
			{				
				int rows = dbHandler.deletePovijestLokacija(db, a.datum, a.lokacijaId, a.putnikId);
				if (rows <= 0) {
					db.execSQL("delete from PovijestLokacija where datum = " + String.valueOf(a.datum) + " and lokacijaId = ? and putnikId = ?", new Object[] { String.valueOf(a.lokacijaId), String.valueOf(a.putnikId) });
					db.rawQuery("delete from PovijestLokacija where datum = " + String.valueOf(a.datum) + " and lokacijaId = ? and putnikId = ?", new String[] { String.valueOf(a.lokacijaId), String.valueOf(a.putnikId) }).close();
				}
				dbHandler.savePovijestLokacija(db, a);
				newDataExists = true;
			}
		}
		
		// Document line items are deleted by document id before the document is saved, so the
		// server's line set replaces the local one.
		if (read.dokumentHistory != null) {
			for (Dokument a: read.dokumentHistory)
			{				
				a.status = 2;
				dbHandler.deleteDokumentStavkaByDocumentId(db, a.id);
				dbHandler.saveDokumentBezIzvjestaja(db, a);
				newDataExists = true;
			}
		}
		
		// A survey from history is skipped when a local copy with status 0 or 1 exists, so a local
		// survey in those states is never overwritten. A NoDataException from the lookup means no
		// local copy exists, and the survey is saved.
		if (read.anketaHistory != null) {
			for (Anketa a: read.anketaHistory)
			{				
				boolean save = true;
				Anketa aa = null;
				try { 
					aa = dbHandler.getAnketaById(a.id);
				} 
				catch (NoDataException e) {}

				if (aa != null && (aa.status == 1 || aa.status == 0)) {
					save = false;
				}
				if (save) {
					a.status = 2;
					dbHandler.saveAnketaBezIzvjestaja(db, a);
					newDataExists = true;
				}
			}
		}

		// Like documents, price-scan line items are removed by pricescan id before the scan is
		// saved again.
		if (read.priceScanHistory != null) {
			for (PriceScan a: read.priceScanHistory)
			{
                a.status = 2;
				dbHandler.deletePriceScanStavkaByPricescanId(db, a.id);
				dbHandler.savePriceScanBezIzvjestaja(db, a);
				newDataExists = true;
			}
		}

		if (read.dogadjajHistory != null) {
			for (Dogadjaj a: read.dogadjajHistory)
			{
				a.status = 2;
				dbHandler.saveDogadjajBezIzvjestaja(db, a);
				newDataExists = true;
			}
		}
		
		// Photos follow the survey rule: a local photo with status 0 or 1 keeps priority over the
		// server copy.
		if (read.fotoHistory != null) {
			for (Foto a: read.fotoHistory)
			{
				boolean save = true;
				Foto b = dbHandler.getFoto(db, a.id);
				if (b != null && (b.status == 1 || b.status == 0)) {
					save = false;
				}
				if (save) {
					a.status = 2;
					dbHandler.saveFotoBezIzvjestaja(db, a);
					newDataExists = true;
				}
			}
		}
		
		// Messages from history get counters below every existing one. The counter starts at the
		// lowest stored brojac, capped at 0, and is decremented before each save. Example: a
		// stored minimum of 5 gives -1, -2, -3, while a stored minimum of -4 gives -5, -6.
		int minPorukaBrojac = dbHandler.getPorukaMinBrojac();
		if (minPorukaBrojac > 0) {
			minPorukaBrojac = 0;
		}
		if (read.porukaHistory != null) {
			for (Poruka a: read.porukaHistory)
			{
				minPorukaBrojac--;
				a.status = 2;
				a.brojac = minPorukaBrojac;
				a.procitana = 1;
                a.type = 1;
                a.datumVrijemeDolaska = a.datumVrijeme;
				dbHandler.savePoruka(db, a);
				newDataExists = true;
			}
		}

		// The message list history continues from the counter left by porukaHistory, so both lists
		// share one descending sequence. Unlike porukaHistory, it does not force type to 1.
		if (read.porukaListHistory != null) {
			if (minPorukaBrojac > 0) {
				minPorukaBrojac = 0;
			}
			for (Poruka a : read.porukaListHistory) 
			{
				minPorukaBrojac--;
				a.status = 2;
				a.brojac = minPorukaBrojac;
				a.procitana = 1;
                a.datumVrijemeDolaska = a.datumVrijeme;
				dbHandler.savePoruka(db, a);
				newDataExists = true;
			}
		}

		if (read.scheduleEntry != null) {
			for (ScheduleEntry a: read.scheduleEntry)
			{
				a.setStatus(2);
				dbHandler.saveScheduleEntry(db, a);
			}
		}

		if (read.scheduleException != null) {
			for (ScheduleException a: read.scheduleException)
			{
				a.setStatus(2);
				dbHandler.saveScheduleException(db, a);
			}
		}
		if(read.sysCommands != null) {
			for (SysCommand a : read.sysCommands) {
				dbHandler.saveSysCommand(db, a);
			}
		}
		
		// Only the final package of a transfer stores the raw server config. Each key/value pair
		// is written to AppDictionary through db, inside the caller's transaction.
		if(last) {
			HashMap<String, String> map = SPJsonWriter.ConfigToDictionary(read.rawConfig);
			for (String key : map.keySet()) {
				dbHandler.setAppDictionary(db, key, map.get(key));
			}
		}
		
		return newDataExists;
	}
	
	/**
	 * Posts all pending local rows as one JSON array. The items come from getDataToWrite, already
	 * serialized, and are joined with commas. Each result with status 0 marks its table row as
	 * sent. Any other status makes the method return COMM_ERROR_SERVER, but the remaining results
	 * are still marked and the transaction is still committed. A null list of pending rows returns
	 * COMM_ERROR_DATA_ERROR, and an empty list returns success with no request.
	 */
	public static int ServerWrite(CommonConfig config, SpDbHelper dbHandler) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Object[] objs = dbHandler.getDataToWrite(db);
		if (objs == null)
			return AppController.COMM_ERROR_DATA_ERROR;

		if (objs.length == 0)
			return AppController.COMM_NO_ERROR_DATA;
		
		String data = "[" + ArrayUtil.join(objs, ",") + "]";

		int returnValue = AppController.COMM_NO_ERROR_DATA;
		RestClient postClient = new RestClient(config, dbHandler);
		postClient.AddParam("data", data);
		try {
			int errorCode = checkResponse(postClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.WRITE), postClient);
			if (errorCode == AppController.COMM_NO_ERROR_DATA) {
				ServerWriteResult[] result = (ServerWriteResult[]) postClient.getResponseParsed();
				if (result != null) {
					db = dbHandler.getWritableDatabase();
					db.beginTransaction();
					
					for (ServerWriteResult a: result)
					{
						if (a.status == 0) { 
							dbHandler.markDataSent(db, a.table, a.id);
						} else {
							returnValue = AppController.COMM_ERROR_SERVER;
						}
					}
					
					db.setTransactionSuccessful();
					db.endTransaction();		
				} else {
					returnValue = AppController.COMM_ERROR_SERVER;
				}
				
			} else {
				returnValue = errorCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = AppController.COMM_ERROR_WEB;
		} finally {
			// db is either the readable handle from the start or the writable one opened for
			// marking. The finally block ends a transaction that an exception left open, rolling
			// back the marks made so far.
			if (db.inTransaction()) {
	    		db.endTransaction();
			}
		}
		return returnValue;
	}
	
	/**
	 * Sends one email as a single-element JSON array and translates the first result status into a
	 * SEND_EMAIL_ or COMM_ code. A null email or a failure while serializing it returns
	 * COMM_ERROR_DATA_ERROR without any request.
	 */
	public static int ServerSendEmail(Context ctx, CommonConfig config, SpDbHelper dbHandler, Email email) {
		
		if (email == null)
			return AppController.COMM_ERROR_DATA_ERROR;
		
		int returnValue = AppController.COMM_NO_ERROR_DATA;
		RestClient postClient = new RestClient(config, dbHandler);
		try
		{
			String emailJson = SPJsonWriter.emailToJson(ctx, email);
			StringBuilder dataBuilder = new StringBuilder("[");
			dataBuilder.append(emailJson);
			dataBuilder.append("]");
			postClient.AddParam("data", dataBuilder.toString());
		} catch (IOException e1)
		{
			BrabetixApplication.getExceptionHandler().handle(e1);
			return AppController.COMM_ERROR_DATA_ERROR;
		}
		catch (Exception e1) {
			BrabetixApplication.getExceptionHandler().handle(e1);
			return AppController.COMM_ERROR_DATA_ERROR;
		}
		catch (OutOfMemoryError e1)
		{
			BrabetixApplication.getExceptionHandler().handle(e1);
			postClient.clearParameters(dbHandler);
			System.gc();
		}
		
		try {
			int errorCode = checkResponse(postClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.SEND_EMAIL), postClient);
			if (errorCode == AppController.COMM_NO_ERROR_DATA) {
				ServerWriteResult[] result = (ServerWriteResult[]) postClient.getResponseParsed();
				if (result != null) {
					// only the first result decides the outcome
					for (ServerWriteResult a: result)
					{
						if (a.status == 0) {
							returnValue = AppController.COMM_NO_ERROR_DATA;
						} else if (a.status == -1) {
							returnValue = AppController.SEND_EMAIL_UNKNOWN_ERROR;
						} else if (a.status == -2) {
							returnValue = AppController.SEND_EMAIL_REP_NO_EMAIL;
						} else if (a.status == -3) {
							returnValue = AppController.SEND_EMAIL_TEMPLATE_ERROR;
						} else if (a.status == -4) {
							returnValue = AppController.SEND_EMAIL_ACTIVITY_NOT_ON_SERVER;
						} else {
							returnValue = AppController.COMM_ERROR_SERVER;
						}
						break;
					}
				} else {
					returnValue = AppController.COMM_ERROR_SERVER;
				}
				
			} else {
				returnValue = errorCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = AppController.COMM_ERROR_WEB;
		}
		return returnValue;
	}
	

	      /**
	       * Requests a summary report email for a date range. Failures while adding the parameters
	       * are only logged, and the request is still sent. On success the parsed response, an
	       * Integer, is returned as is, so the result may be any value the server sends.
	       */
	      public static int serverSendSummaryReport(Context ctx,CommonConfig config, SpDbHelper dbHandler, Email email) {

		if (email == null)
			return AppController.COMM_ERROR_DATA_ERROR;
		int returnValue = AppController.COMM_NO_ERROR_DATA;
		RestClient restClient = new RestClient(config, dbHandler);
		try
		{
			restClient.AddParam("DateBegin", email.fromDate);
			restClient.AddParam("DateEnd", email.toDate);
			restClient.AddParam("Emails", email.choosenEmails);
			restClient.AddParam("Subject", email.subject);
			restClient.AddParam("CC", email.choosenCcEmails);
			restClient.AddParam("Body", email.body);
			
		}catch (Exception e1) {
			BrabetixApplication.getExceptionHandler().handle(e1);
		}
		catch (OutOfMemoryError e1)
		{
			BrabetixApplication.getExceptionHandler().handle(e1);
			restClient.clearParameters(dbHandler);
			System.gc();
		}		
		
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.SEND_SUMMARY_EMAIL), restClient);
			if (errorCode == AppController.COMM_NO_ERROR_DATA) {
				
				returnValue = (Integer)restClient.getResponseParsed();

			} else {
				returnValue = errorCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = AppController.COMM_ERROR_WEB;
		}
		return returnValue;
	}

    /**
     * Posts the free-registration details to the personal server URL rather than the configured
     * sync server. On success the parsed JsonRegistrationObject is returned. Any non-200 outcome
     * returns a fresh object with errorCode COMM_ERROR_WEB, and an exception returns null, so
     * callers must handle both.
     */
    public static JsonRegistrationObject serverSendFreeRegistrationData(Context ctx,CommonConfig config, SpDbHelper dbHandler, RegUserData regUserData) {

        RestClient restClient = new RestClient(config, dbHandler, true);

        restClient.serverUrl = Config.getPersonalServerUrl();

        try
        {

            restClient.AddParam("email", regUserData.username);
            restClient.AddParam("password", regUserData.password);
            // The zone and DST offsets are in milliseconds. Their sum is divided by 60000 and
            // negated to give minutes. Example: ZONE_OFFSET 3600000 plus DST_OFFSET 3600000 gives
            // 7200000 / 60000 = 120, sent as -120.
            restClient.AddParam("timeZoneOffset", String.valueOf(0- ((Calendar.getInstance().get(Calendar.ZONE_OFFSET)) + (Calendar.getInstance().get(Calendar.DST_OFFSET))) / 60000));

        }catch (Exception e1) {
            BrabetixApplication.getExceptionHandler().handle(e1);
        } catch (OutOfMemoryError e1) {
            BrabetixApplication.getExceptionHandler().handle(e1);
            restClient.clearParameters(dbHandler);
            System.gc();
        }


        JsonRegistrationObject returnResponse = new JsonRegistrationObject();

        try {
            int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.SEND_REGISTRATION_DATA), restClient);
            if (errorCode == AppController.COMM_NO_ERROR_DATA) {

                returnResponse = (JsonRegistrationObject)restClient.getResponseParsed();

            } else {
                returnResponse.errorCode = AppController.COMM_ERROR_WEB;
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnResponse.errorCode = AppController.COMM_ERROR_WEB;
            returnResponse = null;
        }
        return returnResponse;
    }

    /**
     * Uploads pending photos one request at a time with a single client whose parameters are
     * cleared after every attempt. A photo whose file no longer exists is deleted locally and
     * skipped. Serialization and transport errors record the first error code and move on. A
     * non-200 response or a null result list returns immediately, and the remaining photos wait
     * for the next run.
     */
    public static int ServerWritePhoto(Context ctx, CommonConfig config, SpDbHelper dbHandler) {
		int returnValue = AppController.COMM_NO_ERROR_DATA;
		String emailJson = null;
		SQLiteDatabase db = dbHandler.getDatabase();
		ArrayList<Foto> dataToSync = dbHandler.getFotosToWrite(db);
		if (dataToSync == null)
			return AppController.COMM_ERROR_DATA_ERROR;

		if (dataToSync.size() <= 0)
			return AppController.COMM_NO_ERROR_DATA;

		RestClient postClient = new RestClient(config, dbHandler);
		for (Foto a: dataToSync) {
			if (!isFileAvailable(a.filePath)) {
				dbHandler.deleteFoto(db, a.id);
				continue;
			}
			
			// Each photo is serialized separately and wrapped in a one-element array, which keeps
			// each request body to a single image.
			try {
				emailJson = SPJsonWriter.fotoToJson(ctx, a);
				StringBuilder dataBuilder = new StringBuilder("[");
				dataBuilder.append(emailJson);
				dataBuilder.append("]");
				postClient.AddParam("data", dataBuilder.toString());
			} catch (IOException e1) {
				BrabetixApplication.getExceptionHandler().handle(e1);
				if (returnValue == AppController.COMM_NO_ERROR_DATA) {
					returnValue = AppController.COMM_ERROR_DATA_ERROR; 
				}
			} catch (Exception e1) {
				BrabetixApplication.getExceptionHandler().handle(e1);
				if (returnValue == AppController.COMM_NO_ERROR_DATA) {
					returnValue = AppController.COMM_ERROR_DATA_ERROR; 
				}
			} catch (OutOfMemoryError e1) {
				BrabetixApplication.getExceptionHandler().handle(e1);
				postClient.clearParameters(dbHandler);
				System.gc();
				if (returnValue == AppController.COMM_NO_ERROR_DATA) {
					returnValue = AppController.COMM_ERROR_DATA_ERROR; 
				}
				continue;
			}

			// errorCode starts at COMM_ERROR_SERVER and is replaced by checkResponse. Inside the
			// result loop, a non-zero status sets it back to that value so the check after the
			// commit can raise returnValue.
			int errorCode = AppController.COMM_ERROR_SERVER;
			try {
				errorCode = checkResponse(postClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.WRITE), postClient);
				if (errorCode == AppController.COMM_NO_ERROR_DATA) 
				{
					ServerWriteResult[] result = (ServerWriteResult[]) postClient.getResponseParsed();
					if (result != null) 
					{
						// All results of this photo's response are marked as Foto in one
						// transaction. That transaction is committed even when some statuses are
						// non-zero.
						db.beginTransaction();
						
						for (ServerWriteResult b: result)
						{
							if (b.status == 0) { 
								dbHandler.markDataSent(db, "Foto", b.id);
							} 
							else 
							{
								errorCode = AppController.COMM_ERROR_SERVER;
							}
						}
						
						db.setTransactionSuccessful();
						db.endTransaction();
						if (errorCode != AppController.COMM_NO_ERROR_DATA) {
							returnValue = AppController.COMM_ERROR_SERVER;
						}
					} 
					else 
					{
						returnValue = AppController.COMM_ERROR_SERVER;
						return returnValue;
					}
					
				} else {
					returnValue = errorCode;
					return returnValue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (returnValue == AppController.COMM_NO_ERROR_DATA) {
					returnValue = AppController.COMM_ERROR_WEB; 
				}
			} finally {
				// Clearing the parameters here keeps one photo's data from being posted with the
				// next. Ending an open transaction rolls back marks left by an exception.
				postClient.clearParameters(dbHandler);
				if (db.inTransaction()) {
					db.endTransaction();
				}
				System.gc();
			}
		}
		return returnValue;
	}
	
	/**
	 * Fetches the last filled-in survey for a location and template, used for prefilling. A
	 * non-200 status returns null. A transport or parse failure, a null answer, or an answer with
	 * no questions throws CommFailedException instead.
	 */
	public static AnketaPredupis ServerReadMore(String lokacijaId, String templateId, CommonConfig config, SpDbHelper dbHandler) throws CommFailedException {
		
		RestClient restClient = new RestClient(config, dbHandler);
		restClient.AddParam("requestType", "zadnjaAnketa");
		restClient.AddParam("lokacijaId", lokacijaId);
		restClient.AddParam("templateId", templateId);
		
		JsonReadMoreObject read;
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ_MORE), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return null;
			
			read = (JsonReadMoreObject) restClient.getResponseParsed();
		} catch (Exception e) {
			throw new CommFailedException(e);
		}		
		
		if (read == null || read.predupisAnkete == null || read.predupisAnkete.pitanja == null || read.predupisAnkete.pitanja.length <= 0)
			throw new CommFailedException("Empty result returned.");
		
		return read.predupisAnkete;
	}

	/**
	 * Reads the visit plan and applies it through saveRead with last false, so the config
	 * dictionary is untouched. A non-null plan list replaces the whole PlanObilaska table.
	 */
	public static int ServerReadPlanObilaska(CommonConfig config, SpDbHelper dbHandler) {
		RestClient restClient = new RestClient(config, dbHandler);
		SQLiteDatabase db = null;
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.PLAN_OBILASKA), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return errorCode;
			
			JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
			if (read == null)
				return AppController.COMM_ERROR_WEB;
			
			db = dbHandler.getDatabase();
			db.beginTransaction();
			saveRead(dbHandler, db, read, false);
			db.setTransactionSuccessful();
			db.endTransaction();
			return AppController.COMM_NO_ERROR_DATA;
		} catch (Exception e) {
			e.printStackTrace();
			return AppController.COMM_ERROR_WEB;
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	/**
	 * Loads one page of history into the store. For the period types, date is lastStartDate and
	 * dateTo is lastHistoryDate; every other type sends lastHistoryDate as date. Example: type
	 * HISTORY_TYPE_LOKACIJA_PERIOD with lastStartDate 100 and lastHistoryDate 130 sends date=100
	 * and dateTo=130. lokacijaId is added only when non-null.
	 */
	public static int ServerReadHistory(int lastHistoryDate, int serverHistoryType, String lokacijaId, CommonConfig config, SpDbHelper dbHandler, int lastStartDate) {
		RestClient restClient = new RestClient(config, dbHandler);
		switch (serverHistoryType) {
		case HISTORY_TYPE_LOKACIJA_PERIOD:
		case HISTORY_TYPE_DANI_PERIOD:
			restClient.AddParam("date", String.valueOf(lastStartDate));
			break;
		default:
			restClient.AddParam("date", String.valueOf(lastHistoryDate));
			break;
		}
		
		if (lokacijaId != null) {
			restClient.AddParam("lokacijaId", lokacijaId);
		}
		
		boolean endTransaction = false;
		SQLiteDatabase db = null;
		try {
			boolean newDataExists = false;
			
			// Item counts are 20 for the day and location views, 25 for messages and 1000 for the
			// event list; the period types send no count. An unknown type falls back to the day
			// view with 20 items.
			switch (serverHistoryType) {
			case HISTORY_TYPE_DANI:
				restClient.AddParam("itemCount", "20");
				restClient.AddParam("historyType", "ZaDane");
				break;
			case HISTORY_TYPE_LOKACIJA:
				restClient.AddParam("itemCount", "20");
				restClient.AddParam("historyType", "ZaLokaciju");
				break;
			case HISTORY_TYPE_LOKACIJA_PERIOD:
				restClient.AddParam("historyType", "ZaLokacijuPeriod");
				restClient.AddParam("dateTo", String.valueOf(lastHistoryDate));
				break;
			case HISTORY_TYPE_DANI_PERIOD:
				restClient.AddParam("historyType", "ZaDanePeriod");
				restClient.AddParam("dateTo", String.valueOf(lastHistoryDate));
				break;
			case HISTORY_TYPE_PORUKE:
				restClient.AddParam("itemCount", "25");
				restClient.AddParam("historyType", "Poruke");
				break;
			case HISTORY_TYPE_DATA:
				restClient.AddParam("itemCount", "1000");
				restClient.AddParam("historyType", "ListaDogadjaja");
				break;
			default:
				restClient.AddParam("itemCount", "20");
				restClient.AddParam("historyType", "ZaDane");
				break;
			}
			
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.HISTORY), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return errorCode;
			
			JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
			if (read == null)
				return AppController.COMM_ERROR_WEB;
			
			db = dbHandler.getDatabase();
			endTransaction = true;
			db.beginTransaction();
			newDataExists = saveRead(dbHandler, db, read, false);
			db.setTransactionSuccessful();
			db.endTransaction();
			endTransaction = false;
			
			// COMM_NO_ERROR_NODATA tells the caller that the page held nothing that saveRead
			// counts as new, which a paging loop can use to stop.
			if (newDataExists)
				return AppController.COMM_NO_ERROR_DATA;
			else
				return AppController.COMM_NO_ERROR_NODATA;
		} catch (Exception e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return AppController.COMM_ERROR_WEB;
		} finally {
			if (endTransaction && db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Registers or unregisters the push registration id, sending register as the string true or
	 * false. Only the response code matters, and the body is not read.
	 */
	public static int ServerRegisterGCM(String regId, boolean register, 
            CommonConfig config, SpDbHelper dbHandler) {
		RestClient restClient = new RestClient(config, dbHandler);

        restClient.AddParam("register", String.valueOf(register));
        restClient.AddParam("deviceID", regId);

		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.REGISTER_GCM), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return errorCode;

			return AppController.COMM_NO_ERROR_DATA;
		} catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
			return AppController.COMM_ERROR_WEB;
		}
	}
	
	/**
	 * Posts pending breadcrumbs and deletes every id the server returns, whatever its status.
	 * Success then also requires getDataToWrite to return an empty array: a null or non-empty
	 * result from it gives COMM_ERROR_SERVER even when the breadcrumbs went through.
	 */
	public static int ServerWriteBreadcrumb(CommonConfig config, SpDbHelper dbHandler) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Object[] dataCheck = dbHandler.getBreadcrumbsToWrite(db);
		if (dataCheck == null)
			return AppController.COMM_ERROR_DATA_ERROR;
		
		if (dataCheck.length == 0)
			return AppController.COMM_NO_ERROR_DATA;
		
		// The payload comes from a second call to getBreadcrumbsToWrite, so it reflects the rows
		// present at that moment rather than the dataCheck array.
		String data = "[" + ArrayUtil.join(dbHandler.getBreadcrumbsToWrite(db), ",") + "]";
		
		RestClient postClient = new RestClient(config, dbHandler);
		postClient.AddParam("data", data);
		
		try {
			int errorCode = checkResponse(postClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.BREADCRUMB), postClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA) 
			{
				return errorCode;
			}
			
			ServerWriteResult[] result = (ServerWriteResult[]) postClient.getResponseParsed();
			if (result != null)
			{
				boolean markError = false;
				db = dbHandler.getWritableDatabase();
				db.beginTransaction();
				for (ServerWriteResult a: result) {
					dbHandler.deleteBreadcrumbId(db, a.id);
				}
				db.setTransactionSuccessful();
				db.endTransaction();		
				
				if (markError)
					return AppController.COMM_ERROR_SERVER;
			}
				
			dataCheck = dbHandler.getDataToWrite(db);
			if (dataCheck == null)
				return AppController.COMM_ERROR_SERVER;
			if (dataCheck.length != 0)
				return AppController.COMM_ERROR_SERVER;
			
			return AppController.COMM_NO_ERROR_DATA;
		} catch (Exception e) {
			e.printStackTrace();
			return AppController.COMM_ERROR_WEB;
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Posts pending visit-plan rows. Each status-0 result is matched to its local row by location
	 * id and date, and that row's own id is marked as sent. Any non-zero status gives
	 * COMM_ERROR_SERVER after the commit. As in ServerWriteBreadcrumb, rows still pending in
	 * getDataToWrite also make the result COMM_ERROR_SERVER.
	 */
	public static int ServerWritePlanObilaska(CommonConfig config, SpDbHelper dbHandler) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Object[] dataCheck = dbHandler.getPlanObilaskaToWrite(db);
		if (dataCheck == null)
			return AppController.COMM_ERROR_DATA_ERROR;
		
		if (dataCheck.length == 0)
			return AppController.COMM_NO_ERROR_DATA;
		
		String data = "[" + ArrayUtil.join(dbHandler.getPlanObilaskaToWrite(db), ",") + "]";
		
		RestClient postClient = new RestClient(config, dbHandler);
		postClient.AddParam("data", data);
		
		try {
			int errorCode = checkResponse(postClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.WRITE_PLAN_OBILASKA), postClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA) 
			{
				return errorCode;
			}
			
			ServerWritePlanObilaskaResult[] result = (ServerWritePlanObilaskaResult[]) postClient.getResponseParsed();
			if (result != null)
			{
				boolean markError = false;
				db = dbHandler.getWritableDatabase();
				db.beginTransaction();
				for (ServerWritePlanObilaskaResult a: result) {
					if (a.status == 0) {
						// An empty id is turned into null before the lookup, so results without a
						// location are matched by date alone through the helper's null handling.
						if (a.id != null && a.id.length() <= 0) {
							a.id = null;
						}
						PlanObilaska po = dbHandler.getPlanObilaskaFromLokacijaId(a.id, a.datum);
						dbHandler.markDataSent(db, a.table, po.id);
					} else {
						markError = true;
					}
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();		
				
				if (markError)
					return AppController.COMM_ERROR_SERVER;
			}
				
			dataCheck = dbHandler.getDataToWrite(db);
			if (dataCheck == null)
				return AppController.COMM_ERROR_SERVER;
			if (dataCheck.length != 0)
				return AppController.COMM_ERROR_SERVER;
			
			return AppController.COMM_NO_ERROR_DATA;
		} catch (Exception e) {
			e.printStackTrace();
			return AppController.COMM_ERROR_WEB;
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Empties the data tables, rewrites the server config into AppDictionary, and then replaces
	 * the generation entries. The next ServerRead therefore starts from generation 0 with isLast
	 * true and no transfer in progress.
	 */
	private static void resetData(SpDbHelper dbHandler, String rawConfig) {
		dbHandler.resetData();
		
		HashMap<String, String> map = SPJsonWriter.ConfigToDictionary(rawConfig);
		for (String key : map.keySet()) {
			dbHandler.setAppDictionary(dbHandler.getDatabase(), key, map.get(key));
		}
		
		// The generation entry is stored as JSON text of this shape, with every counter at 0 and
		// isLast true. A JSONException here is only printed, which would leave the object partly
		// filled.
		JSONObject empty = new JSONObject();
		try {
			empty.put("dataPackageItemID", 0);
			empty.put("dataTransferID", 0);
			empty.put("generation", 0);
			empty.put("isLast", true);
			empty.put("maxGeneration", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The old rows are deleted first, so each insert creates the only row for its id. The
		// statements run outside any transaction and take effect immediately.
		dbHandler.getDatabase().execSQL("delete from AppDictionary where id = 'generation' or id = 'maxGeneration'");
		dbHandler.getDatabase().execSQL("insert into AppDictionary select 'generation' id, '" + empty.toString() + "' value");
		dbHandler.getDatabase().execSQL("insert into AppDictionary select 'maxGeneration' id, 0 value");
	}

	/**
	 * Downloads the certificate store from the configured server URL plus /getCert and writes it
	 * to key.bks in app-private storage (mode 0). The body is copied in 8192-byte chunks until
	 * read returns -1. Both streams are closed even when copying fails. A null stream or any
	 * exception gives COMM_ERROR_WEB.
	 */
	public static int getZKPCert(CommonConfig config, SpDbHelper dbHandler) {

		RestClient restClient = new RestClient(config, dbHandler);
		try {
			int errorCode = checkResponse(restClient.ExecuteRaw(RestClient.RequestMethod.POST, config.getServerUrl() + "/getCert"), restClient);
			if (errorCode == AppController.COMM_NO_ERROR_DATA) {
				InputStream is = restClient.getResponseInputStream();
				if (is == null) {
					return AppController.COMM_ERROR_WEB;
				}
				
				FileOutputStream os = BrabetixApplication.getInstance().openFileOutput("key.bks", 0);
				try {
					byte[] b = new byte[8192];
					int read;
					while ((read = is.read(b, 0, b.length)) >= 0) {
						os.write(b, 0, read);
					}
				} finally {
					os.close();
					is.close();
				}
				return COMM_NO_ERROR_DATA;
			}
			return errorCode;
		} catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
		}
		return COMM_ERROR_WEB;
	}
	
	/**
	 * Asks the server for the string tied to the given id. Null is returned for a non-200 result
	 * or any failure, so null is the only error signal.
	 */
	public static String getJIR(CommonConfig config, SpDbHelper dbHandler, String id) {
		RestClient restClient = new RestClient(config, dbHandler);
		try {
			restClient.AddParam("id", id);		
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.JIR), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA) {
                return null;
			}
			return (String) restClient.getResponseParsed();
		} catch (Exception e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		}
		
		return null;
	}
	
	/**
	 * Searches for establishments within 500 around the given position, sent as
	 * latitude,longitude. Passing the previous page's token in nextPageToken adds pageReference to
	 * fetch the next page. position must be non-null; any failed request returns null.
	 */
	public static NearbyPlacesList ServerReadNearbyPlaces(CommonConfig config, SpDbHelper dbHandler, String nextPageToken, GPS position) {
		NearbyPlacesList returnValue = null;
		RestClient restClient = new RestClient(config, dbHandler);
		if (nextPageToken != null) {
			restClient.AddParam("pageReference", nextPageToken);
		}
		restClient.AddParam("radius", "500");
		restClient.AddParam("gps", (String.valueOf(position.latitude) + "," + String.valueOf(position.longitude)));
		restClient.AddParam("types", "establishment");
		
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.NEARBY_PLACES), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return null;
			
			returnValue = (NearbyPlacesList) restClient.getResponseParsed();
		} catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
		}
		
		return returnValue;
	}
	
	/**
	 * Fetches details for one place by its reference id and returns null on any failure.
	 */
	public static NearbyPlaces ServerReadNearbyPlacesDetails(CommonConfig config, SpDbHelper dbHandler, String id) {
		NearbyPlaces returnValue = null;
		RestClient restClient = new RestClient(config, dbHandler);
		restClient.AddParam("referenceID", id);
		
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.NEARBY_PLACES_DETAILS), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return null;
			
			returnValue = (NearbyPlaces) restClient.getResponseParsed();
		} catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
		}
		
		return returnValue;
	}
	
	/**
	 * Sends the last known storage timestamp and, when the answer has at least one entry, replaces
	 * the whole Skladiste table in one transaction. An empty or null answer leaves the table as it
	 * is and still returns success. Any exception returns -1 without logging, and the finally
	 * block rolls back a partial replace.
	 */
	public static int ServerReadSkladiste(CommonConfig config, SpDbHelper dbHandler) {
		
		RestClient restClient = new RestClient(config, dbHandler);
		
		String zadnjeVrijeme = DateTimeUtil.toISODateTime(dbHandler.getSkladisteZadnjeVrijeme());

		restClient.AddParam("zadnjeVrijeme", zadnjeVrijeme);
		SQLiteDatabase db = dbHandler.getDatabase();
		try {
			int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.STORAGE), restClient);
			if (errorCode != AppController.COMM_NO_ERROR_DATA)
				return errorCode;
			
			SkladisteRead read = (SkladisteRead) restClient.getResponseParsed();
			if (read == null || read.skladisteList == null || read.skladisteList.size() <= 0) {
				return AppController.COMM_NO_ERROR_DATA;
			}
			
			db.beginTransaction();
			dbHandler.deleteEntireTable(db, "Skladiste");
			for (Skladiste s: read.skladisteList)
			{
				dbHandler.saveSkladiste(db, s);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			return AppController.COMM_NO_ERROR_DATA;
		} catch (Exception e) {
			return -1;
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

    /**
     * Reads one customer price list for the given generation and saves it through saveRead. When
     * controller is non-null, its restClient field is set to this client, so abortRequest on that
     * instance can cancel the request from elsewhere. A null parse result or any swallowed
     * exception returns COMM_ERROR_WEB.
     */
    public static int ServerReadCjenik(CommonConfig config, SpDbHelper dbHandler, String cjenikID, long generation, AppController controller) {

        RestClient restClient = new RestClient(config, dbHandler, generation);
        if (controller != null) {
            controller.restClient = restClient;
        }

        restClient.AddParam("cjenikID", cjenikID);

        try {

            int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ_CJENIK_KUPAC), restClient);
            if (errorCode == AppController.COMM_NO_ERROR_DATA) {
                JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
                if (read != null) {
                    SQLiteDatabase db = dbHandler.getDatabase();
                    db.beginTransaction();
                    try {
                        saveRead(dbHandler, db, read, false);
                        db.setTransactionSuccessful();
                    } finally {
                        // endTransaction runs in the inner finally, so a failing save rolls back
                        // before the exception reaches the outer catch.
                        db.endTransaction();
                    }

                    return COMM_NO_ERROR_DATA;
                }
            } else {
                return errorCode;
            }
        } catch (Exception e) {}

        return AppController.COMM_ERROR_WEB;
    }

    /**
     * Same flow as ServerReadCjenik for the group discounts of one price list; saveRead stores
     * them through saveCjenikGrupaRabat.
     */
    public static int ServerReadCjenikGrupaRabat(CommonConfig config, SpDbHelper dbHandler, String cjenikID, long generation, AppController controller) {

        RestClient restClient = new RestClient(config, dbHandler, generation);
        if (controller != null) {
            controller.restClient = restClient;
        }


        restClient.AddParam("cjenikID", cjenikID);

        try {

            int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ_CJENIK_GRUPA_RABAT), restClient);
            if (errorCode == AppController.COMM_NO_ERROR_DATA) {
                JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
                if (read != null) {
                    SQLiteDatabase db = dbHandler.getDatabase();
                    db.beginTransaction();
                    try {
                        saveRead(dbHandler, db, read, false);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    return COMM_NO_ERROR_DATA;
                }
            } else {
                return errorCode;
            }
        } catch (Exception e) {}

        return AppController.COMM_ERROR_WEB;
    }

    /**
     * Cancels only the request whose client was last stored in this instance. Before any such call
     * it does nothing.
     */
    public void abortRequest() {
        if (restClient != null) {
            restClient.abortRequest();
        }
    }

    /**
     * Returns false for a null or empty path, for a missing file and for any exception while
     * checking, so ServerWritePhoto treats all three as a missing file.
     */
    private static boolean isFileAvailable(String filePath) {
        try
        {
            if (!StringUtil.isNullOrEmpty(filePath))
            {
                File f = new File(filePath);
                return f.exists();
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * Instance method that keeps its client in the restClient field, so abortRequest can cancel
     * it. It reads the latest price scan for a location and template, saves it with last false,
     * and returns COMM_NO_ERROR_NODATA when saveRead found nothing new.
     */
    public int ServerReadMorePricescan(String lokacijaId, String templateId, CommonConfig config, SpDbHelper dbHandler) {
        restClient = new RestClient(config, dbHandler);
        restClient.AddParam("requestType", "zadnjiPricescan");
        restClient.AddParam("lokacijaId", lokacijaId);
        restClient.AddParam("templateId", templateId);

        boolean endTransaction = false;
        SQLiteDatabase db = null;
        try {
            boolean newDataExists = false;
            int errorCode = checkResponse(restClient.Execute(RestClient.RequestMethod.POST, ServerActionEnum.READ_MORE_PRICESCAN), restClient);
            if (errorCode != AppController.COMM_NO_ERROR_DATA)
                return errorCode;

            JsonReadObject read = (JsonReadObject) restClient.getResponseParsed();
            if (read == null)
                return AppController.COMM_ERROR_WEB;

            db = dbHandler.getDatabase();
            endTransaction = true;
            db.beginTransaction();
            newDataExists = saveRead(dbHandler, db, read, false);
            db.setTransactionSuccessful();
            db.endTransaction();
            endTransaction = false;

            if (newDataExists)
                return AppController.COMM_NO_ERROR_DATA;
            else
                return AppController.COMM_NO_ERROR_NODATA;
        } catch (Exception e) {
            BrabetixApplication.getExceptionHandler().handle(e);
            return AppController.COMM_ERROR_WEB;
        } finally {
            if (endTransaction && db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
}
