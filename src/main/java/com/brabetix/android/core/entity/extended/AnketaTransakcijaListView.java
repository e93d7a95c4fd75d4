/*
 * List row for a survey, transaction or price scan, told apart by the nested DataType, carrying
 * two question arrays and several status flags; toString shows naziv.
 */
package com.brabetix.android.core.entity.extended;

public class AnketaTransakcijaListView extends BasicListView {

    public DataType type;
    public int isSubmitted;
    public int active;
    public AnketaQuestion[] pitanja;
    public AnketaQuestion[] pitanja2;
    public String anketaId;
    public int hasDraft;
    public String spremljenoId;
    public boolean notSaved;

    @Override
    public String toString() {
        return naziv;
    }

    public enum DataType {
        ANKETA,
        TRANSAKCIJA,
        PRICE_SCAN;

    }
}
