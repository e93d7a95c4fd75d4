/*
 * Carries the printer type, device address, paper mode, printing speed, survey, location and
 * header attributes that AnketaPrint reads to build a survey printout.
 */
package com.brabetix.android.btprint.poll;

import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.core.comm.entity.CExtraAtributi;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.Lokacija;

public class AnketaPostavke {
    public PrinterType printerType;
    public String deviceMac;
    public boolean paperRoll;
    public Anketa anketa;
    public Lokacija lokacija;
    public CExtraAtributi atributi;
    public int printingSpeed;
}
