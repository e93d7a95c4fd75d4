/*
 * Stock record whose Integer id hides the String id inherited from Entity. Lookups by number go
 * through the Entity cache, keyed by the id's decimal text, before asking the helper. Lookups by
 * sifra first resolve the number through the helper.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.data.SpDbHelper;

import java.util.Date;

public class Skladiste extends Entity {

    public Integer id;
    public String naziv;
    public String sifra;
    public String urBroj;
    public Integer kolicina;
    public Integer kolicinaPocetno;
    public Date datumVrijeme;
    public String sort;

    public static Skladiste get(SpDbHelper helper, int id) {
        // The cache key is the decimal text of the number, so id 7 is looked up as "7".
        Skladiste retVal = (Skladiste) _get(helper, String.valueOf(id), Skladiste.class.getName());

        if (retVal == null) {
            retVal = helper.getSkladiste(id);
            // Whatever the helper returns is stored under that key.
            _save(helper, Skladiste.class.getName(), String.valueOf(id), retVal);
        }

        return retVal;
    }

    public static Skladiste get(SpDbHelper helper, String sifra) {
        // Returns null when the helper finds no id for sifra; otherwise it reuses the numeric
        // lookup and its cache.
        Integer id = helper.getSkladisteId(sifra);
        if (id != null)
            return get(helper, id.intValue());
        else
            return null;
    }

    @Override
    public void save(SpDbHelper helper) {
        _save(helper, this.getClass().getName());

        // No transaction is opened here, and null is passed as the database argument.
        helper.saveSkladiste(null, this);
    }

    @Override
    public void delete(SpDbHelper helper) {
        //not implemented
    }
}
