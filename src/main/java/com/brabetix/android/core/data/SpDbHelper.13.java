package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.DokumentListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.KomunikacijaListView;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.TwoLineListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.json.JSONException;

/**
 * Shared read and delete routines over the local SQLite store. Most methods that take a db accept
 * null, and then open and close a connection of their own.
 */
public abstract class SpDbHelper extends SQLiteOpenHelper {

	// -------------------------------------------------------------------------
	// Dokumenti
	// -------------------------------------------------------------------------

	public ArrayList<DokumentStavka> getDokumentStavkaByDokument(SQLiteDatabase db, String dokumentId) {
		// A caller-supplied db belongs to the caller and is left open, so several calls can share
		// one connection. Only a db opened here because the argument was null is closed in the
		// finally block.
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		DokumentStavka item = null;
		ArrayList<DokumentStavka> result = new ArrayList<DokumentStavka>();
		// The left outer join keeps items that have no matching Cjenik row. Their grupa and
		// grupaSort are null, and SQLite sorts nulls first in ascending order.
		StringBuilder sql = new StringBuilder("select DokumentStavka.*");
		sql.append(" from DokumentStavka ");
		sql.append(" inner join Dokument on DokumentStavka.dokumentId = Dokument.id ");
		sql.append(" left outer join Cjenik on Dokument.cjenikId = Cjenik.cjenikId and DokumentStavka.sifra = Cjenik.sifra "); 
		sql.append(" where DokumentStavka.dokumentId = ? ");
		int sort = getSortArtikala();
		int sortGrupa = getSortGrupa();
		// A nonzero sort always starts the ORDER BY with the group clause. The ", ..."
		// continuations below depend on that. For example, sortGrupa 1 and sort 2 give "order by
		// Cjenik.grupaSort, Cjenik.grupa, DokumentStavka.sifra".
		if (sortGrupa == 1 && (sort != 0)) { // grupa sa redom sortiranja
		    sql.append(" order by Cjenik.grupaSort collate nocase, Cjenik.grupa collate nocase ");
		} else if (sort != 0) { // grupe po oznaci
		    sql.append(" order by Cjenik.grupa collate nocase ");
		}
		// Sort 0 ignores grouping entirely and orders by name, then by code as a tie-breaker.
		if (sort == 0) { // Po nazivu
		    sql.append(" order by DokumentStavka.naziv collate nocase, DokumentStavka.sifra collate nocase ");
		} else if (sort == 2) { // Po sifri
		    sql.append(" , DokumentStavka.sifra collate nocase ");
		} else { // po rednom broju unosa
		    sql.append(" , DokumentStavka.sort collate nocase, DokumentStavka.sifra collate nocase ");
		}
		try {
			c = getQuery(db, sql.toString(), new String[]{dokumentId});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item  = mapDokumentStavkaCursor(c);
				// Slijednost is fetched with a separate query for each item, so this loop runs one
				// extra lookup per row.
				item.slijednost = getDokumentStavkaSlijednostByDokumentStavka(item.id);
				result.add(item);
	    		hadRecods = c.moveToNext();
	    	}
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	protected DokumentStavka mapDokumentStavkaCursor(Cursor c) {
		DokumentStavka item = new DokumentStavka();
		item.id = c.getString(c.getColumnIndex("id"));
		item.naziv = c.getString(c.getColumnIndex("naziv"));
		item.dokumentId = c.getString(c.getColumnIndex("dokumentId"));
		item.sifra = c.getString(c.getColumnIndex("sifra"));
		item.cijena = c.getDouble(c.getColumnIndex("cijena"));
		item.kolicina = c.getInt(c.getColumnIndex("kolicina"));
		item.osnovicaIznos = c.getDouble(c.getColumnIndex("osnovicaIznos"));
		item.porezPostotak = c.getDouble(c.getColumnIndex("porezPostotak"));
		item.porezIznos = c.getDouble(c.getColumnIndex("porezIznos"));
		item.ukupnoIznos = c.getDouble(c.getColumnIndex("ukupnoIznos"));
		item.rabatIznos = c.getDouble(c.getColumnIndex("rabatIznos"));
		item.rabatPostotak = c.getDouble(c.getColumnIndex("rabatPostotak"));
		item.rabatDodatniPostotak = c.getDouble(c.getColumnIndex("rabatDodatniPostotak"));
		item.rabatRedovniPostotak = c.getDouble(c.getColumnIndex("rabatRedovniPostotak"));
		item.napomena = c.getString(c.getColumnIndex("napomena"));
		item.prikazRabat = c.getString(c.getColumnIndex("prikazRabat"));
		// Iznos is computed here, not read from a column: cijena 2.5 with kolicina 4 gives 10.0.
		item.iznos = item.cijena * item.kolicina;
		item.sort = c.getString(c.getColumnIndex("sort"));
		// Pakiranje is read only when the cursor exposes that column. Text that fails to parse as
		// JSON leaves pakiranje null instead of failing the whole mapping.
		if (c.getColumnIndex("pakiranje") > 0) {
			String pakiranje = c.getString(c.getColumnIndex("pakiranje"));
			if (!StringUtil.isNullOrEmpty(pakiranje)) {
				try {
					item.pakiranje = SPJsonReader.parsePakiranje(pakiranje);
				} catch (JSONException e) {
					item.pakiranje = null;
				}
			}
		}
		return item;
	}
	
	/**
	 * Maps one Dokument row. The sdf argument is used only to parse datumVrijemeUnosa.
	 */
	protected Dokument mapDokumentCursor(Cursor c, SimpleDateFormat sdf) {
		Dokument item = new Dokument();
		item.id = c.getString(c.getColumnIndex("id"));
		item.datum = c.getInt(c.getColumnIndex("datum"));
		item.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
		item.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		item.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
		item.nacinDostaveId = c.getString(c.getColumnIndex("nacinDostaveId"));
		item.vrstaTransakcije = VrstaTransakcijeEnum.fromCode(c.getString(c.getColumnIndex("vrstaTransakcijeSifra")));
		item.status = c.getInt(c.getColumnIndex("status"));
		item.iznos = c.getDouble(c.getColumnIndex("iznos"));
		item.ukupnoIznos = c.getDouble(c.getColumnIndex("ukupnoIznos"));
		item.rabatRedovniPostotak = c.getDouble(c.getColumnIndex("rabatRedovni"));
		item.rabatDodatniPostotak = c.getDouble(c.getColumnIndex("rabatDodatni"));
		item.brStavaka = c.getInt(c.getColumnIndex("brStavaka"));
		item.brProizvoda = c.getInt(c.getColumnIndex("brProizvoda"));
		item.napomena = c.getString(c.getColumnIndex("napomena"));
		item.rokPlacanja = c.getInt(c.getColumnIndex("rokPlacanja"));
		item.datumVrijeme = DateTimeUtil.fromISODateTime(c.getString(c.getColumnIndex("datumVrijemeUnosa")), sdf);
		item.datumIsporuke = c.getInt(c.getColumnIndex("datumIsporuke"));
		item.datumDVO = c.getInt(c.getColumnIndex("datumDVO"));
		item.datumValute = c.getInt(c.getColumnIndex("datumValute"));
		item.rabatIznos = c.getDouble(c.getColumnIndex("rabatIznos"));
		item.porezIznos = c.getDouble(c.getColumnIndex("porezIznos"));
		item.osnovicaIznos = c.getDouble(c.getColumnIndex("osnovicaIznos"));
		item.proizvodiKolicina = c.getInt(c.getColumnIndex("proizvodiKolicina"));
		item.brojDokumenta = c.getInt(c.getColumnIndex("brojDokumenta"));
		item.URBrojDokumenta = c.getString(c.getColumnIndex("URBrojDokumenta"));
		item.ZKI = c.getString(c.getColumnIndex("ZKI"));
		item.JIR = c.getString(c.getColumnIndex("JIR"));
		item.originalRowId = c.getString(c.getColumnIndex("originalRowId"));
		String gps = c.getString(c.getColumnIndex("gps"));
		// A null or unparsable gps value leaves item.gps unset. A parse error is printed and does
		// not abort the mapping.
		if (gps != null) {
			try {
				item.gps = SPJsonReader.parseGPS(gps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// getColumnIndex returns -1 for a missing column. The putnik fields are therefore
		// optional, and queries that do not select them still map.
		if (c.getColumnIndex("putnikId") >= 0) {
			item.putnikId = c.getString(c.getColumnIndex("putnikId"));
		}
		if (c.getColumnIndex("putnikNaziv") >= 0) {
			item.putnikNaziv = c.getString(c.getColumnIndex("putnikNaziv"));
		}
		return item;
	}
	
	/**
	 * Returns the combined count of deleted item rows and slijednost rows for the document.
	 */
	public int deleteDokumentStavkaByDocumentId(SQLiteDatabase db, String dokumentId) {
		int i = db.delete("DokumentStavka", "dokumentId=?", new String[] { dokumentId });
		i += db.delete("DokumentStavkaSlijednost", "dokumentId=?", new String[] { dokumentId });
		return i;
	}
	
	public int deleteDokumentStavkaId(SQLiteDatabase db, String Id) {
		return deleteData(db, "DokumentStavka", Id);
	}
	
	/**
	 * Removes the document row, then its items and slijednost rows. The count is the sum across
	 * all three tables. These are separate statements, so a caller that needs them atomic must
	 * pass a db inside its own transaction.
	 */
	public int deleteDokument(SQLiteDatabase db, String dokumentId) {
		int i = deleteData(db, "Dokument", dokumentId);
		i += deleteDokumentStavkaByDocumentId(db, dokumentId);
		return i;
	}
	
	/**
	 * Deletes all documents with the temporary status (3), together with their items.
	 */
	public void deleteTempDokument() {
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		ArrayList<String> list_deletion = new ArrayList<String>();
		String sql = "select id from Dokument where status = ?";
		try {
			// Status 3 marks a temporary document. Statuses 1 and 2 are the not-posted and posted
			// states counted elsewhere.
			c = getQuery(db, sql, new String[]{String.valueOf(3)});
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				list_deletion.add(c.getString(0));
				hadRecods = c.moveToNext();
	    	}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Ids are collected first and deleted only after the cursor is closed, so rows are never
		// removed from Dokument while that cursor is still reading it.
		for (String dokumentId : list_deletion) {
			deleteDokument(db, dokumentId);
		}
	}

	// -------------------------------------------------------------------------
	// Anketa
	// -------------------------------------------------------------------------
	
	public int deleteAnketa(SQLiteDatabase db, String id) {
		return deleteData(db, "Anketa", id);
	}
	
	// -------------------------------------------------------------------------
	// Breadcrumb
	// -------------------------------------------------------------------------

	public int deleteBreadcrumbId(SQLiteDatabase db, String Id) {
		return deleteData(db, "Breadcrumbs", Id);
	}
	
	public int deleteFoto(SQLiteDatabase db, String Id) {
		return deleteData(db, "Foto", Id);
	}

	// ---------------------------------------------------------------------------
	// Grid rows for Dokument and Anketa
	// ---------------------------------------------------------------------------
	
	public ArrayList<TwoLineListView> getAnketaForLocationDate(SQLiteDatabase db, String lokacijaId, int datum) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		ArrayList<TwoLineListView> result = new ArrayList<TwoLineListView>();
		// Only not-posted (1) and posted (2) surveys are listed. Rows with no putnikId are shown
		// to every putnik, while other rows are shown only to the current one. Tekst carries the
		// raw datumVrijeme value.
		String sql = "select id, naziv, datumVrijeme from Anketa where status in (1,2) and lokacijaId = ? and datum = " + String.valueOf(datum) + " and (putnikId is null or putnikId = ?) order by datumVrijeme desc"; 
		try {
			c = getQuery(db, sql, new String[]{String.valueOf(lokacijaId), String.valueOf(BrabetixApplication.getPutnikId(this))});
			TwoLineListView item;
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item = new TwoLineListView();
	    		item.id = c.getString(0);
	    		item.naziv = c.getString(1);
	    		item.tekst = c.getString(2);
	    		result.add(item);
	    		hadRecods = c.moveToNext();
	    	}
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	public ArrayList<DokumentListView> getDokumentForLocationDate(SQLiteDatabase db, String lokacijaId, int datum) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		Cursor c = null;
		ArrayList<DokumentListView> result = new ArrayList<DokumentListView>();
		// Same status and putnik filter as the survey list, newest entry first.
		String sql = "select id, vrstaTransakcijeSifra, datumVrijemeUnosa, ukupnoIznos, storno from Dokument where status in (1,2) and lokacijaId = ? and datum = " + String.valueOf(datum) + " and (putnikId is null or putnikId = ?) order by datumVrijemeUnosa desc"; 
		try {
			c = getQuery(db, sql, new String[]{String.valueOf(lokacijaId), String.valueOf(BrabetixApplication.getPutnikId(this))});
			DokumentListView item;
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				item = new DokumentListView();
	    		item.id = c.getString(0);
	    		item.vrstaTransakcijeSifra = c.getString(1);
	    		item.datum = c.getString(2);
	    		item.iznos = c.getString(3);
	    		// Storno is true only when the column text is exactly "1".
	    		if (c.getString(4).equals("1")) {
	    			item.storno = true;
	    		} else {
	    			item.storno = false;
	    		}
	    		result.add(item);
	    		hadRecods = c.moveToNext();
	    	}
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Get data for initial screen that displays various 'komunikacija' counters of not posted and posted events
	 * @return one counter row per event type
	 */
	public ArrayList<KomunikacijaListView> getKomunikacijaArrayList() {
		SQLiteDatabase db = getDatabase();
		ArrayList<KomunikacijaListView> result = new ArrayList<KomunikacijaListView>();
		// Documents are counted for every putnik. Most of the other counts below are limited to
		// rows with no putnikId or the current putnik.
		String sql = "select status, count(*) from Dokument group by status"; 
		KomunikacijaListView item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.dokument.toString(); 
		item.naziv = DogadjajTypeEnum.dokument.toString();
		result.add(item);
		
		sql = "select status, count(*) from Anketa where (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.anketa.toString(); 
		item.naziv = DogadjajTypeEnum.anketa.toString();
		result.add(item);

		sql = "select status, count(*) from Foto where (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.foto.toString(); 
		item.naziv = DogadjajTypeEnum.foto.toString();
		result.add(item);

		// General messages are those with no location, including replies. Client messages (below)
		// are only 'poruka' rows that have a location.
		sql = "select status, count(*) from Dogadjaj where tip in ('poruka', 'porukaOdgovor') and lokacijaId is null and (putnikId is null or putnikId = '" + BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.poruka.toString();  
		item.naziv = DogadjajTypeEnum.poruka.toString();
		result.add(item);
		
		sql = "select status, count(*) from Dogadjaj where tip = 'poruka' and lokacijaId is not null and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.porukaKlijent.toString(); 
		item.naziv = DogadjajTypeEnum.porukaKlijent.toString();
		result.add(item);
		
		// Start and end of working time are counted together under the single radnoVrijemePocetak
		// row.
		sql = "select status, count(*) from Dogadjaj where (tip = 'radnoVrijemePocetak' or tip = 'radnoVrijemeKraj') and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.radnoVrijemePocetak.toString(); 
		item.naziv = DogadjajTypeEnum.radnoVrijemePocetak.toString();
		result.add(item);
		
		sql = "select status, count(*) from Dogadjaj where tip = 'posjeta' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.posjeta.toString(); 
		item.naziv = DogadjajTypeEnum.posjeta.toString();
		result.add(item);

		sql = "select status, count(*) from PriceScan where (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.priceScan.toString();
		item.naziv = DogadjajTypeEnum.priceScan.toString();
		result.add(item);

		sql = "select status, count(*) from Dogadjaj where tip = 'noviKupac' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.noviKupac.toString(); 
		item.naziv = DogadjajTypeEnum.noviKupac.toString();
		result.add(item);

		sql = "select status, count(*) from Dogadjaj where tip = 'updateKupac' and (putnikId is null or putnikId = '" +  BrabetixApplication.getPutnikId(this) + "') group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.updateKupac.toString(); 
		item.naziv = DogadjajTypeEnum.updateKupac.toString();
		result.add(item);
// Interna narudzba:		
		sql = "select status, count(*) from InternaNarudzba group by status"; 
		item = fillKomunikacijaListView(sql, db);
		item.id = DogadjajTypeEnum.internaNarudzba.toString(); 
		item.naziv = DogadjajTypeEnum.internaNarudzba.toString();
		result.add(item);		
		
		return result;
	}
	
	/**
	 * Sums the status 1 counts into nePoslano and the status 2 counts into poslano. Any other
	 * status, such as temporary 3, is ignored. With no rows, both counters stay 0.
	 */
	protected KomunikacijaListView fillKomunikacijaListView(String sql, SQLiteDatabase db) {
		KomunikacijaListView result = new KomunikacijaListView();
		Cursor c = null;
		try {
			db.beginTransaction();
			c = getQuery(db, sql, null);
			boolean hadRecods = c.moveToFirst();
			while (hadRecods) {
				if (c.getInt(0) == 1) {
					result.nePoslano += c.getInt(1);
				} else if (c.getInt(0) == 2) {
					result.poslano += c.getInt(1);
				}
	    		hadRecods = c.moveToNext();
	    	}
			db.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
			// endTransaction runs in the finally block. If the query throws before
			// setTransactionSuccessful, the transaction is still ended, as a rollback.
			db.endTransaction();
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// Sync data
	// -------------------------------------------------------------------------
	
	public void saveSync(SQLiteDatabase db, SyncData input) {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			
			ContentValues values = new ContentValues();
			values.put("startTime", input.startTime);
			values.put("endTime", input.endTime);
			values.put("error", input.error);
			replaceData(db, "SyncLog", values);
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
		}
	}
	
	/**
	 * Returns at most one entry: the successful sync (error = 0) with the greatest startTime. The
	 * list is empty if no successful sync has been logged.
	 */
	public ArrayList<SyncData> getLastSync() {
		ArrayList<SyncData> items = new ArrayList<SyncData>();
		SQLiteDatabase db = getDatabase();
		Cursor c = null;
		db.beginTransaction();
		try {
			c = getQuery(db,
					"select id, startTime, endTime from SyncLog where error = 0 order by startTime desc limit 1", null);
			boolean hadRecods = c.moveToFirst();
			SyncData data;
			while (hadRecods) {
				data = new SyncData();
				data.id = c.getString(c.getColumnIndex("id"));
				data.startTime = c.getString(c.getColumnIndex("startTime"));
				data.endTime = c.getString(c.getColumnIndex("endTime"));
				items.add(data);
				hadRecods = c.moveToNext();
			}
			db.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// This endTransaction is outside the finally block, so it is skipped when the query
		// throws.
		db.endTransaction();
		return items;
	}
	
	// -------------------------------------------------------------------------
	// PriceScan template
	// -------------------------------------------------------------------------

	public void savePriceScanTemplate(SQLiteDatabase db, PriceScanTemplate input)  {
		boolean soloOperation = false;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		try {
			
			ContentValues values = new ContentValues();
			// input.id must be non-null, since toString is called on it.
			values.put("id", input.id.toString());
			values.put("naziv", input.naziv);
			values.put("sort", input.sort);
			values.put("aktivan", input.aktivan);
			values.put("koristiPredupis", input.koristiPredupis);
			values.put("dostupnaPolja", input.dostupnaPolja);
			values.put("pitanja", SPJsonWriter.AnketaPitanjeArrayToJson(input.pitanja));
			
			// A null stavke list leaves the stored template items untouched. A non-null list, even
			// an empty one, first deletes every stored item of this template and then writes the
			// new ones.
			if (input.stavke != null) {
				deletePriceScanStavkaTemplate(db, input.id);

				for (PriceScanStavka p : input.stavke) {
					// Each item is stamped with the owning template id before saving, so its
					// templateId column links it back to this template.
					p.templateId = input.id;
					savePriceScanStavkaTemplate(db, p);
				}
			}
			// The template row is written only after its items are saved.
			replaceData(db, "PriceScanTemplate", values);
		} finally {
			if (soloOperation) {
				safeClose(db);
			}
		}
	}
	
	/**
	 * Writes one template item keyed by templateStavkaId. input.id must be non-null.
	 */
	public void savePriceScanStavkaTemplate(SQLiteDatabase db, PriceScanStavka input)  {
		boolean soloOperation = false;
		Cursor c = null;
		if (db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		boolean okToClose = false;
		try {
			
			ContentValues values = new ContentValues();
			values.put("templateStavkaId", input.id.toString());
			values.put("proizvodSifra", input.proizvodSifra);
			values.put("proizvodNaziv", input.proizvodNaziv);
			values.put("templateId", input.templateId);
			values.put("sort", input.sort);
			values.put("napomena", input.napomena);
			replaceData(db, "PriceScanStavkaTemplate", values);
		} finally {
			if (okToClose) {
				c.close();
			}
			if (soloOperation) {
				safeClose(db);
			}
		}

	}

}
