package com.brabetix.android.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.entity.BreadcrumbSettings;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.ValidGpsMovementSettings;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.entity.extended.TwoLineListView;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;

public abstract class SpDbHelper extends SQLiteOpenHelper{

public ArrayList<PriceScanStavkeListView> getPriceScanStavkeArrayList(String priceScanId){
        
        ArrayList<PriceScanStavkeListView> items = new ArrayList<PriceScanStavkeListView>();
        
        SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
		String sql = "select "
				+ "		PriceScanStavka.id, PriceScanStavka.proizvodNaziv, "
				+ " 			PriceScanStavka.proizvodSifra, PriceScanStavka.prisutan, "
				+ " 			PriceScanStavka.cijena, PriceScanStavka.napomena, PriceScanStavka.rasprodan, PriceScanStavka.promocija "
				+ "from "
				+ "		PriceScanStavka "
				+ "where "
				+ " 		PriceScanStavka.priceScanId = ? "
				+ "order by "
				+ " 	PriceScanStavka.sort";
		
		db.beginTransaction();
		try{
		
			c = getQuery(db, sql, new String[]{priceScanId});
			
			// moveToFirst is false on an empty cursor, so no rows gives an empty list.
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				PriceScanStavkeListView data = new PriceScanStavkeListView();
				
				data.id = c.getString(c.getColumnIndex("id"));
				data.naziv = c.getString(c.getColumnIndex("proizvodNaziv"));
				data.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
				data.prisutan = c.getInt(c.getColumnIndex("prisutan"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				if(!c.isNull(c.getColumnIndex("promocija")))
					data.promocija = c.getInt(c.getColumnIndex("promocija"));
				
				
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				
				if(!c.isNull(c.getColumnIndex("rasprodan")))
					data.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
				
				// 1 marks a row backed by a stored scan entry; template-only rows get 0.
				data.imaPodataka = 1;
				
				items.add(data);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
        return items;
    }
    
    public ArrayList<PriceScanStavkeListView> getPriceScanStavkeTemplateNeprisutniArrayList(String templateId, String priceScanId){
        
        ArrayList<PriceScanStavkeListView> items = new ArrayList<PriceScanStavkeListView>();
        
        SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
		// Template items that have no entry yet in the given price scan.
		String sql = "select "
				+ "		PriceScanStavkaTemplate.id, PriceScanStavkaTemplate.proizvodNaziv, "
				+ " 			PriceScanStavkaTemplate.proizvodSifra, "
				+ " 			ifnull (PriceScanStavka.prisutan, 0) as prisutan, "
				+ " 			PriceScanStavka.cijena, PriceScanStavka.napomena, PriceScanStavka.rasprodan "
				+ "from "
				+ "		PriceScanStavkaTemplate "
				+ " left outer join PriceScanStavka on "
				+ "			PriceScanStavkaTemplate.proizvodSifra = PriceScanStavka.proizvodSifra "
				+ "	and "
				+  "		PriceScanStavka.priceScanId = ? "
				+ "where "
				+ " 		PriceScanStavkaTemplate.templateId = ? "
				+ "		and 	PriceScanStavka.priceScanId is null "
				+ "order by "
				+ " 	PriceScanStavkaTemplate.sort";
		
		db.beginTransaction();
		try{
		
			// Bind order follows the placeholders: the join condition's priceScanId comes before
			// the where clause's templateId.
			c = getQuery(db, sql, new String[]{priceScanId, templateId});
			
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				PriceScanStavkeListView data = new PriceScanStavkeListView();
				
				data.id = c.getString(c.getColumnIndex("id"));
				data.naziv = c.getString(c.getColumnIndex("proizvodNaziv"));
				data.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
				data.prisutan = c.getInt(c.getColumnIndex("prisutan"));
				data.cijena = c.getDouble(c.getColumnIndex("cijena"));
				data.napomena = c.getString(c.getColumnIndex("napomena"));
				
				if(!c.isNull(c.getColumnIndex("rasprodan")))
					data.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
				
				// 0 marks a template-only row with no stored scan entry; the scan-backed list sets
				// 1.
				data.imaPodataka = 0;
				
				items.add(data);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
        return items;
    }
    
    public PriceScanStavka getPriceScanStavka(String priceScanId, String proizvodSifra ){
        
		PriceScanStavka item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	* from PriceScanStavka where priceScanId = ? and proizvodSifra = ?";
		
		db.beginTransaction();
		try{
			
			c = getQuery(db, sql, new String[]{priceScanId, proizvodSifra});
			
			// Only the first match is used; null is returned when nothing matches.
			if(c.moveToFirst())
				item = mapPriceScanStavkaToCursor(c);
			
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return item;
	}
    
    public PriceScanStavka getPriceScanStavkaTemplate(String templateId, String proizvodSifra ){
        
		PriceScanStavka item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	* from PriceScanStavkaTemplate where templateId = ? and proizvodSifra = ?";
		
		db.beginTransaction();
		try{
			
			c = getQuery(db, sql, new String[]{templateId, proizvodSifra});
			
			if(c.moveToFirst()) {
				item = mapPriceScanStavkaTemplateToCursor(c);
				// Questions come from the parent PriceScanTemplate, not from the template item
				// row.
				item.pitanja = getPriceScanTemplatePitanja(templateId);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return item;
	}
	
	/**
	 * Returns null when the template is missing, its pitanja is null, or the JSON cannot be
	 * parsed.
	 */
	public AnketaQuestion[] getPriceScanTemplatePitanja(String templateId){
        
		AnketaQuestion[] item = null;
		
		SQLiteDatabase db = this.getDatabase();
		
		Cursor c = null;
		String sql = "select	pitanja from PriceScanTemplate where id = ? ";
		
		try{
			
			c = getQuery(db, sql, new String[]{templateId});
			
			if(c.moveToFirst()) {
				
				String pitanja = c.getString(c.getColumnIndex("pitanja"));
				
				if(pitanja != null) {
					try {
						
						item = SPJsonReader.parseAnketaQuestionArray(pitanja);
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
				}
			}
			
		}
		finally{
			if(c != null) {
				c.close();
			}
		}
		
		return item;
	}
    
    public ArrayList<PriceScanStavka> getPriceScanStavkaByPriceScan(SQLiteDatabase db, String priceScanId) {
		
		// With a caller-supplied db the caller keeps ownership and it is left open; a null db is
		// opened here and closed in finally.
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		
		Cursor c = null;
		ArrayList<PriceScanStavka> result = new ArrayList<PriceScanStavka>();
		
		String sql = "select * from PriceScanStavka where priceScanId = ? order by sort";
		
		try{
			
			c = getQuery(db, sql, new String[]{priceScanId});
			
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				
				result.add(mapPriceScanStavkaToCursor(c));
			}
		}
		finally{
			if(soloOperation) {
				safeClose(db);
			}
			if(c != null) {
				c.close();
			}
		}
		
		return result;
	}
    
    public int[] getPriceScanStavkaSelectedUnselected(String priceScanId,String templateId){
        
		int[] items = {0,0}; // #Selected Unselected
		
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		
	
		String sql = "";
		
		if(templateId != null) {
			
			// union all rather than union: with equal counts (say 3 and 3) union would merge them
			// into one row and the template count would be lost. The scan count is read from the
			// first row and the template count from the second.
			sql = "select count (*) from PriceScanStavka where priceScanId = ? "
					+ "union all "
					+ "select count (*) from PriceScanStavkaTemplate where templateId = ?";
		} else {
			
			sql = "select count (*) from PriceScanStavka where priceScanId = ? ";
		}
		
		db.beginTransaction();
		try{
		
			if(templateId != null) {
				c = getQuery(db, sql, new String[]{priceScanId, templateId});
			} else {
				
				c = getQuery(db, sql, new String[]{priceScanId});
			}
			if(c.moveToFirst()){
			
				items[0] = c.getInt(0);
				// Without a template there is no second row, so both slots hold the scan count.
				items[1] = c.getInt(0);
				if(c.moveToNext()) {
					
					items[1] = c.getInt(0);
				}
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return items;
	}
    
    public ArrayList<PriceScanStavka> getPriceScanStavka(String priceScanId){
        
		ArrayList<PriceScanStavka> items = new ArrayList<PriceScanStavka>();
		
		SQLiteDatabase db = this.getDatabase();
		Cursor c = null;
		String sql = "select	* from PriceScanStavka where priceScanId = ?";
		
		db.beginTransaction();
		try{
		
			c = getQuery(db, sql, new String[]{priceScanId});
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
			
				PriceScanStavka item = mapPriceScanStavkaToCursor(c);				
				items.add(item);
			}
			
			db.setTransactionSuccessful();
		}
		finally{
			if(c != null) {
				c.close();
			}
		}

		db.endTransaction();
		
		return items;
	}
    
    private PriceScanStavka mapPriceScanStavkaToCursor(Cursor c){
		
		
		PriceScanStavka result = new PriceScanStavka();
		
		result.id = c.getString(c.getColumnIndex("id"));
		result.proizvodNaziv = c.getString(c.getColumnIndex("proizvodNaziv"));
		result.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		
		
		// getColumnIndex returns -1 for a column the query did not select, so these fields are
		// filled only when present. A column at index 0 is skipped as well.
		if(c.getColumnIndex("prisutan") > 0)
			result.prisutan = c.getInt(c.getColumnIndex("prisutan"));
		
		if(c.getColumnIndex("cijena") > 0)
			result.cijena = c.getDouble(c.getColumnIndex("cijena"));
		
		if(c.getColumnIndex("napomena") > 0)
			result.napomena = c.getString(c.getColumnIndex("napomena"));
		
		if(c.getColumnIndex("priceScanId") > 0)
			result.priceScanId = c.getString(c.getColumnIndex("priceScanId"));
		
		if(c.getColumnIndex("promocija") > 0)
			result.promocija = c.getInt(c.getColumnIndex("promocija"));
		
		if(c.getColumnIndex("zaliha") > 0)
			result.zaliha = c.getDouble(c.getColumnIndex("zaliha"));
		
		// A null rasprodan leaves the field at its default instead of reading it as false.
		if(c.getColumnIndex("rasprodan") > 0) {
			if(!c.isNull(c.getColumnIndex("rasprodan"))) {
				result.rasprodan =c.getInt(c.getColumnIndex("rasprodan")) == 1;
			}
		}
		
		if(c.getColumnIndex("udioNaPolici") > 0)
			result.udioNaPolici = c.getInt(c.getColumnIndex("udioNaPolici"));

        if(c.getColumnIndex("udioNaPoliciPostotak") > 0)
            result.udioNaPoliciPostotak = c.getInt(c.getColumnIndex("udioNaPoliciPostotak"));

        String pitanja = null;
		
		if(c.getColumnIndex("pitanja") > 0)
			pitanja = c.getString(c.getColumnIndex("pitanja"));
		
		// Malformed question JSON is logged and leaves pitanja unset; the rest of the item is
		// still returned.
		if(pitanja != null) {
			try {
				
				result.pitanja = SPJsonReader.parseAnketaQuestionArray(pitanja);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
		}
		
		return result;
	}

    private PriceScanStavka mapPriceScanStavkaTemplateToCursor(Cursor c){


        PriceScanStavka result = new PriceScanStavka();

        // The template row's id is not copied; every call returns a new generated id.
        result.id = GuidUtil.newId();
        result.proizvodNaziv = c.getString(c.getColumnIndex("proizvodNaziv"));
        result.proizvodSifra = c.getString(c.getColumnIndex("proizvodSifra"));
        result.sort = c.getString(c.getColumnIndex("sort"));


        if(c.getColumnIndex("prisutan") > 0)
            result.prisutan = c.getInt(c.getColumnIndex("prisutan"));

        if(c.getColumnIndex("cijena") > 0)
            result.cijena = c.getDouble(c.getColumnIndex("cijena"));

        if(c.getColumnIndex("napomena") > 0)
            result.napomena = c.getString(c.getColumnIndex("napomena"));

        if(c.getColumnIndex("priceScanId") > 0)
            result.priceScanId = c.getString(c.getColumnIndex("priceScanId"));

        return result;
    }
    
    public ArrayList<TwoLineListView> getPriceScanForLocationDate(SQLiteDatabase db, String lokacijaId, int datum, String putnikId){
        
		boolean soloOperation = false;
		if(db == null) {
			soloOperation = true;
			db = safeOpen(db);
		}
		
		Cursor c = null;
		ArrayList<TwoLineListView> result = new ArrayList<TwoLineListView>();
	    
	    // Quotes in the values are doubled so they stay inside the SQL string literals.
	    String sql = "select id, naziv, datumVrijeme from PriceScan "
	    		+ "where status in (1,2) and lokacijaId = '" + String.valueOf(lokacijaId).replace("'", "''") + "' and datum = " 
	    		+ String.valueOf(datum) + " and "
	    		+ "coalesce(putnikId, '" + String.valueOf(BrabetixApplication.getPutnikId(this)).replace("'", "''") + "') = '"
	    		+ String.valueOf(putnikId).replace("'", "''")
	    		+ "' order by datumVrijeme desc";
		
		try{
			
			c = getQuery(db, sql, null);
			for(boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()){
				TwoLineListView item = new TwoLineListView();
				
				// Columns are read by position and must follow the select order: id, naziv,
				// datumVrijeme.
				item.id = c.getString(0);
				item.naziv = c.getString(1);
				item.tekst = c.getString(2);
				result.add(item);
			}
		}
		finally{
            if(soloOperation) {
                safeClose(db);
            }
			if(c != null) {
				c.close();
			}
		}
		
		return result;
    }

	private Lokacija mapLokacijaToCursor(Cursor c) {


		Lokacija result = new Lokacija();

		result.id = c.getString(c.getColumnIndex("id"));
		result.naziv = c.getString(c.getColumnIndex("naziv"));
		result.nazivKupac = c.getString(c.getColumnIndex("nazivKupac"));
		result.adresa1 = c.getString(c.getColumnIndex("adresa1"));
		result.aktivan = c.getInt(c.getColumnIndex("aktivan"));
		result.blokiran = c.getInt(c.getColumnIndex("blokiran"));
		result.nacinPlacanjaId = c.getString(c.getColumnIndex("nacinPlacanjaId"));
		result.napomena = c.getString(c.getColumnIndex("napomena"));
		result.rabat = c.getDouble(c.getColumnIndex("rabat"));
		result.rokPlacanja = c.getInt(c.getColumnIndex("rokPlacanja"));
		result.search = c.getString(c.getColumnIndex("search"));
		result.sifra = c.getString(c.getColumnIndex("sifra"));
		result.sifraKupac = c.getString(c.getColumnIndex("sifraKupac"));
		result.sort = c.getString(c.getColumnIndex("sort"));
		result.tags = c.getString(c.getColumnIndex("tags"));
		result.cjenikId = c.getString(c.getColumnIndex("cjenikId"));
		result.adresaKupac = c.getString(c.getColumnIndex("adresaKupac"));
		result.gps = c.getString(c.getColumnIndex("gps"));
        String kontakt = c.getString(c.getColumnIndex("kontakt"));

        // An empty or null kontakt leaves the contact null, and so does JSON that cannot be
        // parsed.
        if(kontakt != null && !"".equals(kontakt)) {
            try {
                result.kontakt = SPJsonReader.parseContact(kontakt);
            } catch (JSONException e) {
                result.kontakt = null;
            }
        }

        result.statusKupcaId =  c.getString(c.getColumnIndex("statusKupcaId"));

		return result;
	}

    /**
     * Returns 2 for sifra, 0 for naziv or none, and 1 for sort, an empty value or anything else.
     * All comparisons ignore case.
     */
    private int getSortArtikala() {

        int result = 1;

        CDefaults defaults = (CDefaults) getAppDictionary("defaults");

        if(!StringUtil.isNullOrEmpty(defaults.artikliSort) && !defaults.artikliSort.equalsIgnoreCase("sort")) {

            if(defaults.artikliSort.equalsIgnoreCase("sifra")) {

                result = 2;

            } else if(defaults.artikliSort.equalsIgnoreCase("naziv") || defaults.artikliSort.equalsIgnoreCase("none")) {

                result = 0;
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
	private int getSortGrupa() {

        int result = 0;

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder")) {

                if("sort".equalsIgnoreCase(map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder"))) {

                    return 1;

                } else if("naziv".equalsIgnoreCase(map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ProizvodGrupaSortOrder"))) {

                    return 0;
                }
            }
        }

        return result;
    }

	@SuppressWarnings("unchecked")
	public ValidGpsMovementSettings getValidGpsMovementSettings() {

        // An empty string is passed to the parser when the map or the option is missing.
        String validGpsMovementSettings = "";

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ValidGpsMovementSettings")) {

				validGpsMovementSettings = map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ValidGpsMovementSettings");
            }
        }
		return SPJsonReader.parseGpsMovementSettings(validGpsMovementSettings);
    }

	@SuppressWarnings("unchecked")
	public BreadcrumbSettings getBreadcrumbSettings() {

		// An empty string is passed to the parser when the map or the option is missing.
		String breadcrumbSettings = "";

        HashMap<String,String> map = (HashMap<String,String>) getAppDictionary("keyValues");

        if(map != null) {

            if(map.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\BreadcrumbSettings")) {

				breadcrumbSettings = map.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\BreadcrumbSettings");

            }
        }

		return SPJsonReader.parseBreadcrumbSettings(breadcrumbSettings);
    }

	public int deleteEntireTable(SQLiteDatabase db, String tableName) {

		// A null where clause removes every row; the return value is the number of rows deleted.
		return db.delete(tableName, null, null);
	}

    public void savePlanObilaska(SQLiteDatabase db, PlanObilaska pl){

        boolean soloOperation = false;
        if (db == null) {
            soloOperation = true;
            db = safeOpen(db);
        }

        try {
            // CONFLICT_REPLACE deletes a row that clashes on a unique key and inserts this one, so
            // saving the same plan twice keeps one row.
            db.insertWithOnConflict("PlanObilaska", null, getPlanObilaskaContentValues(pl), SQLiteDatabase.CONFLICT_REPLACE);

        } finally {

            if (soloOperation) {
                safeClose(db);
            }
        }
    }

    /**
     * Column names here must match the PlanObilaska table, since the row is written through
     * insertWithOnConflict.
     */
    private ContentValues getPlanObilaskaContentValues(PlanObilaska item){

        ContentValues result = new ContentValues();

        result.put("id", item.id);
        result.put("datum", item.datum);
        result.put("lokacijaId", item.lokacijaId);
        result.put("napomena", item.napomena);
        result.put("porukaKupcu", item.porukaKupcu);
        result.put("status", item.status);
        result.put("sort", item.sort);
        result.put("napomenaPutnika", item.napomenaPutnika);
        result.put("opravdanoNeostvareno", item.opravdanoNeostvareno);
        result.put("zadanoObilazaka", item.zadanoObilazaka);
        result.put("posjeta", item.posjeta);
        result.put("sortServer",item.sortServer);

        return result;
    }

}
