package com.brabetix.android.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public abstract class SpDbHelper extends SQLiteOpenHelper {
	
	public ArrayList<DogadjajListView> getDogadjajByDate(Date datum) {
		// Statuses 1 and 2 are the default set when the caller gives none.
		return this.getDogadjajByDate(datum, new int[] { 1, 2 });
	}

	// load all events by date (posjeta, anketa, orders, fotografije...)
	public ArrayList<DogadjajListView> getDogadjajByDate(Date datum, int[] status) {
		String datumStr = DateTimeUtil.toISODate(datum);
		
		String statusWherePart = "(1,2)";
		if (status.length > 0) {
			// Arrays.toString turns {1, 2} into "[1, 2]" and the brackets are swapped for "(1,
			// 2)", which is the form SQL IN expects. An empty array keeps the "(1,2)" default.
			statusWherePart = Arrays.toString(status).replace("[", "(").replace("]", ")");
		}
		
		Cursor c = null;
		SQLiteDatabase db = this.getDatabase();
		ArrayList<DogadjajListView> items = new ArrayList<DogadjajListView>();
		
		//dogadjaji
		String sql = "select Dogadjaj.id as id, datumVrijeme, tip, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Dogadjaj.lokacijaId as lokacijaId, Dogadjaj.extra as extra from Dogadjaj left outer join Lokacija on Dogadjaj.lokacijaId = Lokacija.id where Dogadjaj.status in " + statusWherePart + " and (Dogadjaj.putnikId is null or Dogadjaj.putnikId = ?) and datumVrijeme between ? and Date( ? , '+1 day') and dogadjaj.tip <> 'porukaProcitana' order by datumVrijeme desc";
		try {
			// Rows whose putnikId is null match for every user. The date is bound twice, as the
			// lower bound and as the base for the next day's upper bound.
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			// moveToFirst returns false on an empty result, so the loop body never runs.
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(c.getColumnIndex("datumVrijeme"));
				// valueOf throws IllegalArgumentException for a tip that is not an enum constant
				// name. The finally block still closes the cursor.
				data.tip = DogadjajTypeEnum.valueOf(c.getString(c.getColumnIndex("tip")));
				if (data.tip == DogadjajTypeEnum.foto) {
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.poruka && !StringUtil.isNullOrEmpty(c.getString(c.getColumnIndex("lokacijaId")) ) ) {
					data.id = c.getString(c.getColumnIndex("id"));
					data.tip = DogadjajTypeEnum.porukaKlijent;
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
					data.sifra = c.getString(c.getColumnIndex("lokacijaNaziv"));
				} else if (data.tip == DogadjajTypeEnum.radnoVrijemePocetak || data.tip == DogadjajTypeEnum.radnoVrijemeKraj) {
					data.id = c.getString(c.getColumnIndex("id"));
					data.tekst = c.getString(c.getColumnIndex("extra"));
				} else if (data.tip == DogadjajTypeEnum.posjeta || data.tip == DogadjajTypeEnum.noviKupac || data.tip == DogadjajTypeEnum.updateKupac) {
					data.tekst = c.getString(c.getColumnIndex("lokacijaNaziv"));
					data.id = c.getString(c.getColumnIndex("lokacijaId"));
				} else if (data.tip == DogadjajTypeEnum.poruka || data.tip == DogadjajTypeEnum.porukaOdgovor) { 
					data.porukaType = 1;
					data.sifra = data.vrijeme;
				}
				
				// Work-time, message, read-message and posjeta rows from Dogadjaj are left out
				// here. Work-time entries come from DnevnikRada and visit start and end entries
				// from Obilazak further down.
				if (data.tip != DogadjajTypeEnum.radnoVrijemePocetak && data.tip != DogadjajTypeEnum.radnoVrijemeKraj
					&& data.tip != DogadjajTypeEnum.poruka && data.tip != DogadjajTypeEnum.porukaOdgovor && data.tip != DogadjajTypeEnum.porukaProcitana && data.tip != DogadjajTypeEnum.posjeta)
				{
					items.add(data);
				}
				
			}
		} finally {
			// The cursor variable is reused by every block below, so each block closes its own
			// cursor before the next query runs.
			if (c != null) c.close();
		}
		
		// documenti
		sql = "select datumVrijemeUnosa, Dokument.id, vrstaTransakcijeSifra, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Dokument.lokacijaId as lokacijaId from Dokument inner join Lokacija on Dokument.lokacijaId = Lokacija.id where (Dokument.putnikId is null or Dokument.putnikId = ?) and  Dokument.status in " + statusWherePart + " and datumVrijemeUnosa between ? and Date( ? , '+1 day') order by datumVrijemeUnosa desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				// Positional indices follow the select list: 0 datumVrijemeUnosa, 1 id, 2
				// vrstaTransakcijeSifra, 3 lokacijaNaziv. Reordering the columns changes these
				// fields.
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.sifra = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.dokument;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// ankete
		sql = "select datumVrijeme, Anketa.id, Anketa.naziv, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Anketa.lokacijaId as lokacijaId from Anketa inner join Lokacija on Anketa.lokacijaId = Lokacija.id where (Anketa.putnikId is null or Anketa.putnikId = ?) and Anketa.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				// Indices follow the select list: 0 datumVrijeme, 1 id, 2 Anketa.naziv, 3
				// lokacijaNaziv.
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.anketa;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// fotografije
		sql = "select datumVrijeme, Foto.id, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, Foto.lokacijaId as lokacijaId from Foto inner join Lokacija on Foto.lokacijaId = Lokacija.id where (Foto.putnikId is null or Foto.putnikId = ?) and Foto.entryType = '"+Foto.EntryType.foto.toString()+"' and Foto.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				// Index 2 is lokacijaNaziv in this select list, so the text shows the location
				// name.
				data.tekst = c.getString(2);
				data.tip = DogadjajTypeEnum.foto;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// price scan
		sql = "select datumVrijeme, PriceScan.id, PriceScan.naziv, Lokacija.naziv as lokacijaNaziv, Lokacija.adresa1 as lokacijaAdresa, PriceScan.lokacijaId as lokacijaId from PriceScan inner join Lokacija on PriceScan.lokacijaId = Lokacija.id where (PriceScan.putnikId is null or PriceScan.putnikId = ?) and PriceScan.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { BrabetixApplication.getPutnikId(this), datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.lokacijaNaziv = c.getString(c.getColumnIndex("lokacijaNaziv"));
				data.lokacijaAdresa = c.getString(c.getColumnIndex("lokacijaAdresa"));
				data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				data.naziv = c.getString(2);
				data.tekst = c.getString(3);
				data.tip = DogadjajTypeEnum.priceScan;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		// internal order
		sql = "select datumVrijeme, InternaNarudzba.id from InternaNarudzba  where InternaNarudzba.status in " + statusWherePart + " and datumVrijeme between ? and Date( ?, '+1 day') order by datumVrijeme desc";
		try {
			c = this.getQuery(db, sql, new String[] { datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				DogadjajListView data = new DogadjajListView();
				data.vrijeme = c.getString(0);
				data.id = c.getString(1);
				// Without a name or location, the timestamp is reused as both naziv and tekst.
				data.naziv = c.getString(0);
				data.tekst = c.getString(0);
				data.tip = DogadjajTypeEnum.internaNarudzba;
				items.add(data);
			}
		} finally {
			if (c != null) c.close();
		}
		
		//radno vrijeme
		sql = "select datum, vrijemePocetka, vrijemeKraja from DnevnikRada where status in " + statusWherePart + " and (vrijemePocetka between ? and Date( ?, '+1 day') or vrijemeKraja between ? and Date( ?, '+1 day')) order by vrijemePocetka desc";
		try {
			// Four parameters are needed: the date and the base for the next day, once for each
			// time column.
			c = this.getQuery(db, sql, new String[] { datumStr, datumStr, datumStr, datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				
				// One DnevnikRada row can add a start entry, an end entry, or both, depending on
				// which times are set.
				if (!c.isNull(c.getColumnIndex("vrijemePocetka"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("datum"));
					data.vrijeme =  c.getString(c.getColumnIndex("vrijemePocetka"));
					data.tip = DogadjajTypeEnum.radnoVrijemePocetak;
					items.add(data);
				}
				
				if (!c.isNull(c.getColumnIndex("vrijemeKraja"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("datum"));
					data.vrijeme =  c.getString(c.getColumnIndex("vrijemeKraja"));
					data.tip = DogadjajTypeEnum.radnoVrijemeKraj;
					items.add(data);
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		//vrijeme ljudi u posjetama
		sql = "SELECT Obilazak.id as id, Obilazak.datumVrijemePoc AS datumVrijemePoc, Obilazak.datumVrijemeKraj AS datumVrijemeKraj, Lokacija.naziv AS naziv, Lokacija.adresa1 AS adresa, Obilazak.lokacijaId AS lokacijaId FROM Obilazak INNER JOIN Lokacija ON Obilazak.lokacijaId = Lokacija.id WHERE Obilazak.datumVrijemePoc IS NOT NULL AND Obilazak.datumVrijemePoc > ? ORDER BY datumVrijemePoc, datumVrijemeKraj";
		try {
			c = this.getQuery(db, sql, new String[] { datumStr });
			for (boolean hadRecods = c.moveToFirst(); hadRecods; hadRecods = c.moveToNext()) {
				
				if (!c.isNull(c.getColumnIndex("datumVrijemePoc"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("id"));
					data.vrijeme =  c.getString(c.getColumnIndex("datumVrijemePoc"));
					data.tip = DogadjajTypeEnum.posjetaPocetak;
					data.lokacijaNaziv = c.getString(c.getColumnIndex("naziv"));
					data.lokacijaAdresa = c.getString(c.getColumnIndex("adresa"));
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					items.add(data);
				}
				
				// A visit that has not ended yet has a null datumVrijemeKraj and adds only its
				// start entry.
				if (!c.isNull(c.getColumnIndex("datumVrijemeKraj"))) {
					DogadjajListView data = new DogadjajListView();
					data.id = c.getString(c.getColumnIndex("id"));
					data.vrijeme =  c.getString(c.getColumnIndex("datumVrijemeKraj"));
					data.tip = DogadjajTypeEnum.posjetaKraj;
					data.lokacijaNaziv = c.getString(c.getColumnIndex("naziv"));
					data.lokacijaAdresa = c.getString(c.getColumnIndex("adresa"));
					data.lokacijaId = c.getString(c.getColumnIndex("lokacijaId"));
					items.add(data);
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		// Items are grouped by source in the order queried, each group in its own SQL order. The
		// list is not sorted across sources.
		return items;
	}

}
