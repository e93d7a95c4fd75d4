/*
 * Kinds of event a DogadjajListView can carry, including undefined; declaration order sets each
 * ordinal, so inserting a constant shifts every later one.
 */
package com.brabetix.android.core.entity.extended;

public enum DogadjajTypeEnum {
    anketa,
    posjeta,
    posjetaPocetak,
    posjetaKraj,
    foto,
    dokument,
    lokacijaNote,
    poruka,
    porukaKlijent,
    porukaOdgovor,
    radnoVrijemePocetak,
    radnoVrijemeKraj,
    attachment,
    priceScan,
    undefined,
    mobileConnected,
    noviKupac,
    updateKupac,
    statusKupca,
    porukaProcitana,
    internaNarudzba
}
