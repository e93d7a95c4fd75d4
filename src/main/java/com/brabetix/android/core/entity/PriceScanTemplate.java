/*
 * Plain public-field holder with no methods. stavke is an ArrayList of PriceScanStavka, as in
 * PriceScan, while pitanja and distribution are arrays.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.DistributionItem;
import com.brabetix.android.core.entity.extended.PriceScanStavka;

import java.util.ArrayList;

public class PriceScanTemplate {

    public String id;
    public String naziv;
    public AnketaQuestion[] pitanja;
    public DistributionItem[] distribution;
    public String napomena;
    public int aktivan;
    public String sort;
    public String dostupnaPolja;
    public int koristiPredupis;
    public ArrayList<PriceScanStavka> stavke;
}
