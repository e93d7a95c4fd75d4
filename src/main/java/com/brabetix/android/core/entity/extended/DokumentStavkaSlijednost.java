/*
 * An entry tied to a document and a document line by id, with production and expiry Dates, LOT,
 * description, quantity and an action string. save writes it through SpDbHelper, using the
 * helper's database when db is null.
 */
package com.brabetix.android.core.entity.extended;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;

import java.util.Date;

public class DokumentStavkaSlijednost {
    public String id;
    public String dokumentId;
    public String dokumentStavkaId;
    public Date datumProizvodnje;
    public Date datumIsteka;
    public String LOT;
    public String opis;
    public int kolicina;
    public String akcija;

    public DokumentStavkaSlijednost() {
    }

    @Override
    public String toString() {
        // Quantity, a space, then the action, e.g. 5 and "a" give "5 a"; a null akcija prints
        // "null".
        return String.valueOf(kolicina) + " " + akcija;
    }

    public void save(SpDbHelper dbHelper, SQLiteDatabase db) {
        if (db == null)
            db = dbHelper.getDatabase();

        dbHelper.saveDokumentStavkaSlijednost(db, this);
    }
}
