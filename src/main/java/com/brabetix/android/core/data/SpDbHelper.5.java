package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Breadcrumb;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.ProductGroup;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.PorukaDogadjajExtraData;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONException;

/**
 * Save methods take an optional db. When it is null they open their own and close it in finally. A
 * db passed in is left open, so callers can batch several saves in one transaction.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {
	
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
}
