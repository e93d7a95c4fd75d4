package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.core.comm.entity.CExtraAtributi;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;

public class RacunPostavke {
    /**
     * Key strings matching the names of the three print flags below.
     */
    public static final String CONFIG_SVI_IZNOSI = "IspisSvihIznosa";
    public static final String CONFIG_CIJENA = "IspisCijene";
    public static final String CONFIG_EAN = "IspisEAN";

    public Dokument dokument;
    public CExtraAtributi atributi;
    public Lokacija lokacija;
    /**
     * Oznaka naplatnog uredjaja
     */
    public String oznakaNaplatnogUredjaja;
    /**
     * Oznaka poslovnog prostora
     */
    public String oznakaPoslovnogProstora;
    /**
     * ZKI - zastitni kod izdavatelja
     */
    public String zki;
    /**
     * Status ispisa svih cijena na dokumentima
     */
    public boolean ispisSvihIznosa = true;
    /**
     * Status ispisa cijena pored svakog artikla
     */
    public boolean ispisCijene = false;
    /**
     * Status ispisa EAN-a pored svakog atikla
     */
    public boolean ispisEAN = false;
    /**
     * Napomena putnika
     */
    public String putnikNapomena;
    /**
     * Vrsta transakcije
     */
    public int vrstaTransakcijeOznaka;
    /**
     * Selects the control codes DokumentPrint60eng builds: ESC, CPCL or an empty FormattingCodes.
     */
    public PrinterType printerType;

    /**
     * Faktor brzine ispisa
     */
    public int printingSpeed;
    /**
     * Fills the P slots of a special document number.
     */
    public String putnikPrefiks;
    /**
     * Oznaka nacina placanja dokumenta
     */
    public String nacinPlacanja;
    /**
     * MAC adresa uredjaja za printanje
     */
    public String deviceMac;

    /**
     * Konstruktor postavlja defaultnu brzinu ispisa
     */
    public RacunPostavke() {
        // Applies when the caller does not set a speed.
        printingSpeed = 5; // set defaultnu vrijednost
    }
}
