/*
 * Models one document line built from a Cjenik entry and computes its amounts. The constructor
 * copies the retail or wholesale price, item discount and tax rate according to the chosen
 * policies, runs izracunajSve, then picks a Pakiranje. izracunajSve and izracunajSveZaokruzeno
 * derive iznos, combined discount percentages and amounts, then base, tax and total; each helper
 * reads fields set by an earlier step, so their order matters. save and delete write or remove the
 * line and its slijednost entries through SpDbHelper.
 */
package com.brabetix.android.core.entity.extended;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.PoreznaPolitikaEnum;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.MathUtil;

import java.util.ArrayList;

public class DokumentStavka {
    public String id;
    public String dokumentId;
    public String sifra;
    public String naziv;
    public RabatnaPolitikaEnum rabatnaPolitika = RabatnaPolitikaEnum.SVE;
    public PoreznaPolitikaEnum poreznaPolitika = PoreznaPolitikaEnum.PDV;
    public int kolicina = 0;
    public double cijena;
    public double rabatRedovniPostotak;
    public String prikazRabat;
    public double rabatDodatniPostotak;
    /**
     * Compounded percentage of item and header discounts, set by zbrojiRabat during izracunajSve.
     */
    public double rabatPostotak;
    public double rabatPostotakBezZaglavlja;
    public double rabatIznos;
    public double rabatIznosBezZaglavlja;
    public double ukupnoIznosBezZaglavlja;
    /**
     * -1 means no tax rate applies; izracunajOsnovicuMP and izracunajPorezVP then leave tax at
     * zero.
     */
    public double porezPostotak;
    public double iznos;
    public double osnovicaIznos;
    public double porezIznos;
    public double ukupnoIznos;

    /**
     * Selects which price the line uses and whether totals treat tax as included (1) or added on
     * top (0).
     */
    public int maloprodaja = 1;//0-veleprodaja 1-maloprodaja

    /**
     * May be null; save and getDokumentStavkaSlijednost check for that before iterating.
     */
    public ArrayList<DokumentStavkaSlijednost> slijednost;
    public String sort;
    public String napomena;
    public String tags;
    public String grupaProizvodaId;
    public Pakiranje pakiranje;

    public DokumentStavka() {
    }

    /**
     * defaultPorez is used only under POREZ_NA_PROMET and lokacijaRabat only under SVE or
     * ZAGLAVLJE, and each takes effect only when positive.
     */
    public DokumentStavka(Cjenik cjenikStavka, int _maloprodaja, PoreznaPolitikaEnum poreznaPol, RabatnaPolitikaEnum rabatnaPol,
                          double defaultPorez, double lokacijaRabat) {
        maloprodaja = _maloprodaja;
        poreznaPolitika = poreznaPol;
        rabatnaPolitika = rabatnaPol;

        // Retail lines take cijenaMP, wholesale lines take cijena.
        if (maloprodaja == 1)
            cijena = cjenikStavka.cijenaMP;
        else
            cijena = cjenikStavka.cijena;

        //porezi i rabati
        if (rabatnaPolitika == RabatnaPolitikaEnum.SVE || rabatnaPolitika == RabatnaPolitikaEnum.STAVKE) {
            rabatRedovniPostotak = cjenikStavka.rabatPostotak;
            prikazRabat = cjenikStavka.prikazRabat;
        }
        else
        {
            // Item discount does not apply under this policy; prikazRabat stays null on a new
            // line.
            rabatRedovniPostotak = 0;
        }

        // Item rate under PDV; defaultPorez under POREZ_NA_PROMET when positive; otherwise -1.
        if (poreznaPolitika == PoreznaPolitikaEnum.PDV)
            porezPostotak = cjenikStavka.porezPostotak;
        else if (poreznaPolitika == PoreznaPolitikaEnum.POREZ_NA_PROMET && defaultPorez > 0)
            porezPostotak = defaultPorez;
        else
            porezPostotak = -1;

        // Each constructed line gets a fresh id.
        id = GuidUtil.newId();
        naziv = cjenikStavka.naziv;
        sifra = cjenikStavka.sifra;

        sort = cjenikStavka.sort;
        napomena = cjenikStavka.napomena;
        tags = cjenikStavka.tags;
        grupaProizvodaId = cjenikStavka.grupaProizvodaId;

        //Iznosi i rabati
        if ((rabatnaPolitika == RabatnaPolitikaEnum.SVE || rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE) && lokacijaRabat > 0)
            izracunajSve(lokacijaRabat, 0);
        else
            izracunajSve(0, 0);

        //uvijek stavi zadano kao odabrano pakiranje
        if (cjenikStavka.pakiranja != null) {
            // Starts from the first packaging and switches to the first one with zadano == 1; an
            // empty array throws ArrayIndexOutOfBoundsException. izracunajSve has already run with
            // pakiranje null and kolicina 0, so amounts stay zero until it is called again.
            pakiranje = cjenikStavka.pakiranja[0];
            for (Pakiranje p : cjenikStavka.pakiranja) {
                if (p.zadano == 1) {
                    pakiranje = p;
                    // Leaves the constructor at the first default match; no later steps follow.
                    return;
                }
            }
        }
    }

    /**
     * Same as the constructor but also ties the line to dokumentId.
     */
    public static DokumentStavka createDokumentStavka(Cjenik cjenikStavka, String dokumentId, int maloprodaja, PoreznaPolitikaEnum poreznaPol,
                                                      RabatnaPolitikaEnum rabatnaPol, double defaultPorez, double lokacijaRabat) {
        DokumentStavka result = new DokumentStavka(cjenikStavka, maloprodaja, poreznaPol, rabatnaPol, defaultPorez, lokacijaRabat);
        result.dokumentId = dokumentId;
        return result;
    }

    /**
     * Sets kolicina without recomputing amounts; when pakiranje is set, the next izracunajSve
     * overwrites it with the packaging quantity.
     */
    public void init() {
        kolicina = 1;
    }

    /**
     * Header discounts are percentages; call this after any change to price, quantity, packaging
     * or discounts so the derived fields match.
     */
    public void izracunajSve(double rabatZaglavljaRedovniPostotak, double rabatZaglavljaDodatniPostotak) {
        // With a packaging, quantity is packages times conversion, e.g. 3 packages with pretvorba
        // 12 give kolicina 36; without one, kolicina keeps its value.
        if (pakiranje != null)
            kolicina = pakiranje.kolicinaPakiranja * pakiranje.pretvorba;

        // Must run first because every discount and total helper reads iznos.
        iznos();
        rabatPostotak = zbrojiRabat(rabatZaglavljaRedovniPostotak, rabatZaglavljaDodatniPostotak);
        rabatPostotakBezZaglavlja = zbrojiRabatBezZaglavlja();

        // izracunajRabatIznos reads the rabatPostotak just stored, so it must follow zbrojiRabat.
        rabatIznosBezZaglavlja = izracunajRabatIznosBezZaglavlja();
        rabatIznos = izracunajRabatIznos();

        // Retail backs tax out of the total: iznos 125 with a 20% discount gives ukupno 100, and
        // at 25% tax osnovica 80 and porez 20. Wholesale adds tax to the base: iznos 100 with 10%
        // discount gives osnovica 90, porez 22.5 and ukupno 112.5.
        if (maloprodaja == 1) {
            ukupnoIznos = izracunajUkupnoMP();
            osnovicaIznos = izracunajOsnovicuMP();
            porezIznos = izracunajPorezMP();

            ukupnoIznosBezZaglavlja = izracunajUkupnoBezZaglavljaMP();
        } else {
            osnovicaIznos = izracunajOsnovicuVP();
            porezIznos = izracunajPorezVP();
            ukupnoIznos = izracunajUkupnoVP();

            ukupnoIznosBezZaglavlja = izracunajUkupnoBezZaglavljaVP();
        }
    }

    /**
     * Same steps as izracunajSve, but the discount amounts and the tax are rounded to the
     * configured decimals, so later totals use the rounded discount, e.g. 3.333 becomes 3.33 with
     * 2 decimals.
     */
    public void izracunajSveZaokruzeno(double rabatZaglavljaRedovniPostotak, double rabatZaglavljaDodatniPostotak) {
        int zaokruzivanjeDecimale = Application.getAppConfig().getRoundingDecimals();
        if (pakiranje != null)
            kolicina = pakiranje.kolicinaPakiranja * pakiranje.pretvorba;

        iznos();
        rabatPostotak = zbrojiRabat(rabatZaglavljaRedovniPostotak, rabatZaglavljaDodatniPostotak);
        rabatPostotakBezZaglavlja = zbrojiRabatBezZaglavlja();

        rabatIznosBezZaglavlja = MathUtil.round(izracunajRabatIznosBezZaglavlja(), zaokruzivanjeDecimale);
        rabatIznos = MathUtil.round(izracunajRabatIznos(), zaokruzivanjeDecimale);

        if (maloprodaja == 1) {
            ukupnoIznos = izracunajUkupnoMP();
            osnovicaIznos = izracunajOsnovicuMP();
            porezIznos = MathUtil.round(izracunajPorezMP(), zaokruzivanjeDecimale);

            ukupnoIznosBezZaglavlja = izracunajUkupnoBezZaglavljaMP();
        } else {
            osnovicaIznos = izracunajOsnovicuVP();
            porezIznos = MathUtil.round(izracunajPorezVP(), zaokruzivanjeDecimale);
            ukupnoIznos = izracunajUkupnoVP();

            ukupnoIznosBezZaglavlja = izracunajUkupnoBezZaglavljaVP();
        }
    }

    /**
     * Gross amount is price times quantity; stores it in iznos and returns it.
     */
    public double iznos() {
        iznos = cijena * kolicina;
        return iznos;
    }

    //Formula: svi iznosstavke*(1- (1-redoviIRF)*(1-dodatniIRF)*(1-dodatniZaglavlja)*(1-redoviZaglavlja)
    private double zbrojiRabat(double rabatZaglavljaRedovniPostotak, double rabatZaglavljaDodatniPostotak) {
        // Discounts compound rather than add: item 10, additional 5, header 20 and header
        // additional 0 give 1 - 0.9 * 0.95 * 0.8 * 1 = 0.316, i.e. 31.6%, not 35%.
        return (1 - (1 - rabatRedovniPostotak / 100) * (1 - rabatDodatniPostotak / 100) * (1 - rabatZaglavljaDodatniPostotak / 100) *
                (1 - rabatZaglavljaRedovniPostotak / 100)) * 100;
    }

    //Formula: svi iznosstavke*(1- (1-redoviIRF)*(1-dodatniIRF)*)
    private double zbrojiRabatBezZaglavlja() {
        // Item discounts alone: 10 and 5 give 1 - 0.9 * 0.95 = 14.5%.
        return (1 - (1 - rabatRedovniPostotak / 100) * (1 - rabatDodatniPostotak / 100)) * 100;
    }

    private double izracunajUkupnoBezZaglavljaMP() {
        // Total after item discounts only, recomputing the percentage rather than reading
        // rabatPostotakBezZaglavlja, and left unrounded.
        return iznos - (zbrojiRabatBezZaglavlja() / 100 * iznos);
    }

    private double izracunajRabatIznos() {
        // Uses the stored rabatPostotak, so zbrojiRabat must have run first.
        return rabatPostotak / 100 * iznos;
    }

    private double izracunajRabatIznosBezZaglavlja() {
        return (zbrojiRabatBezZaglavlja() / 100 * iznos);
    }

    private double izracunajUkupnoMP() {
        // Retail total is gross minus discount, rounded to the configured decimals; base and tax
        // are derived from it.
        return MathUtil.round(iznos - rabatIznos, Application.getAppConfig().getRoundingDecimals());
    }

    private double izracunajOsnovicuMP() {
        // Removes tax from the total, e.g. 125 at 25% gives 100; a zero or -1 rate leaves the
        // total as the base.
        return porezPostotak > 0 ? ukupnoIznos / (1 + porezPostotak / 100) : ukupnoIznos;
    }

    private double izracunajPorezMP() {
        // Tax is whatever remains between the total and the base, so it needs both set first.
        return ukupnoIznos - osnovicaIznos;
    }

    private double izracunajOsnovicuVP() {
        // Wholesale base is gross minus discount, rounded to the configured decimals.
        return MathUtil.round(iznos - rabatIznos, Application.getAppConfig().getRoundingDecimals());
    }

    private double izracunajPorezVP() {
        // Any non-negative rate is applied to the base; -1 yields zero tax.
        return porezPostotak >= 0 ? porezPostotak / 100 * osnovicaIznos : 0;
    }

    private double izracunajUkupnoVP() {
        return osnovicaIznos + porezIznos;
    }

    private double izracunajUkupnoBezZaglavljaVP() {
        return iznos - (zbrojiRabatBezZaglavlja() / 100 * iznos);
    }

    /**
     * Refreshes price and item discount from another Cjenik without recomputing amounts, so run
     * izracunajSve afterwards; tax rate and packaging are left unchanged. Unlike the constructor,
     * it also clears prikazRabat when item discounts don't apply.
     */
    public void mergeCjenik(Cjenik mergeCjenik) {
        if (maloprodaja == 1)
            cijena = mergeCjenik.cijenaMP;
        else
            cijena = mergeCjenik.cijena;

        //porezi i rabati
        if (rabatnaPolitika == RabatnaPolitikaEnum.SVE || rabatnaPolitika == RabatnaPolitikaEnum.STAVKE) {
            rabatRedovniPostotak = mergeCjenik.rabatPostotak;
            prikazRabat = mergeCjenik.prikazRabat;
        } else {
            rabatRedovniPostotak = 0;
            prikazRabat = null;
        }
    }

    /**
     * Returns the first entry whose id matches ignoring case, or null when the list is null or
     * nothing matches; the loop variable shadows the field, hence this.slijednost.
     */
    public DokumentStavkaSlijednost getDokumentStavkaSlijednost(String dokumentStavkaSlijednostId) {
        if (slijednost != null)
            for (DokumentStavkaSlijednost slijednost : this.slijednost) {
                if (slijednost.id.equalsIgnoreCase(dokumentStavkaSlijednostId))
                    return slijednost;
            }
        return null;
    }

    /**
     * A null db falls back to the helper's database; the line is saved before its slijednost
     * entries.
     */
    public void save(SpDbHelper dbHelper, SQLiteDatabase db) {
        if (db == null)
            db = dbHelper.getDatabase();
        dbHelper.saveDokumentStavka(db, this);

        if (slijednost != null) {
            for (DokumentStavkaSlijednost dss : slijednost)
                dbHelper.saveDokumentStavkaSlijednost(db, dss);
        }
    }

    /**
     * Removes the line by id and then its slijednost rows by the line id; the in-memory list is
     * not touched.
     */
    public void delete(SpDbHelper dbHelper, SQLiteDatabase db) {
        if (db == null)
            db = dbHelper.getDatabase();
        dbHelper.deleteDokumentStavkaId(db, id);
        dbHelper.deleteDokumentStavkaSlijednostByDokumentStavkaId(db, id);
    }
}
