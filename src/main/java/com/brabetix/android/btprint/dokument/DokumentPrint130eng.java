/*
 * Configures the receipt printer document for English. After the parent constructor runs, it calls
 * postavi with "en" and picks the printer code set from the configured printer type. It then
 * replaces the inherited label texts with English strings and sets a month-first US date format.
 * Only construction is handled here; the layout and printing logic lives in DokumentPrint130.
 */
package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.EscCode;
import com.brabetix.android.btprint.FileCode;
import com.brabetix.android.btprint.PrinterType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DokumentPrint130eng extends DokumentPrint130 {

    public DokumentPrint130eng(RacunPostavke postavke, int paperChar) {
        super(postavke, paperChar);
        postavi(postavke, "en");

        // BLUETOOTH_ESC is checked first and BLUETOOTH_CPCL second; any other printer type falls
        // through to FileCode. Only the CPCL set receives the language code.
        if( postavke.printerType == PrinterType.BLUETOOTH_ESC) {
            codes = new EscCode();
        } else if(postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
            codes = new CpclCode("en");
        } else {
            codes = new FileCode();
        }
        // Runs after super and postavi, so its English texts overwrite whatever values the
        // inherited TEXT_ fields held at that point.
        setLanguage();
        // Dates print as month, day and four-digit year separated by dots, with US locale rules.
        sdf = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    }

    /**
     * Only assigns inherited label fields. Some labels share text: TEXT_RACUN and
     * TEXT_MALOPRODAJNI_RACUN are both "RECEIPT", and TEXT_DATUM_RACUNA and TEXT_DATUM_PREDRACUNA
     * are both "Date of invoice".
     */
    private void setLanguage() {
        // <editor-fold defaultstate="collapsed" desc="Postavke ">
        TEXT_NEPODRZANA_TRANSAKCIJA_ZA_ISPIS = "Printing not supported for this transaction.";
        TEXT_STRANICA = "Page:";
        TEXT_ROBU_PREUZEO = "(Received by)";
        TEXT_JIR = "JIR:";
        TEXT_ZKI = "ZKI:";
        // The trailing colon is part of each label that has one, so the caller appends the value
        // directly.
        TEXT_NACIN_PLACANJA = "Method of payment:";
        TEXT_OZN_OPERATERA = "Operator:";
        TEXT_OZN_NAPLATNOG_UREDJAJA = "Billing unit:";
        TEXT_OZN_POSL_PROSTORA = "Offices unit:";
        TEXT_UR_BROJ = "Doc. number:";
        TEXT_DATUM_I_VRIJEME = "Date and Time:";
        TEXT_DODATNI_PODACI = "ADDITIONAL INFORMATION";
        TEXT_PDV_ID_OIB = "TAX ID / VAT:";
        TEXT_KUPAC = "BUYER";
        TEXT_DOSTAVA = "DELIVER TO";
        TEXT_STORNO = "CANCELLATION";
        TEXT_PREDRACUN = "QUOTE";
        TEXT_RACUN_OTPREMNICA = "BILL OF LANDING - INVOICE";
        TEXT_R2_MALOPRODAJNI_RACUN = "R2 - RETAIL ACCOUNT";
        TEXT_STORNO_OTPREMNICE = "BILL OF LANDING CANCELLATION";
        TEXT_OTPREMNICA = "BILL OF LANDING";
        TEXT_MALOPRODAJNI_RACUN = "RECEIPT";

        TEXT_VELEPRODAJNA_NARUDZBA = "PURCHASE ORDER";
        TEXT_MALOPRODAJNA_NARUDZBA = "RETAIL ORDER";

        TEXT_RACUN = "RECEIPT";
        TEXT_ROK_VAZENJA_PREDRACUNA = "Quote expiry date";
        TEXT_DATUM_PREDRACUNA = "Date of invoice";
        TEXT_MJESTO_IZDAVANJA = "Place of issue";
        TEXT_DATUM_IZDAVANJA = "Date of issue";
        TEXT_FAKTURIRAO2 = "Invoiced by";
        TEXT_DOSPIJECE_RACUNA = "Due date";
        TEXT_DATUM_ISPORUKE = "Delivery date";
        TEXT_NAPOMENA = "note:";
        TEXT_DATUM_RACUNA = "Date of invoice";
        TEXT_ARTIKLI = "ITEMS:";
        TEXT_UKUPNO = "Total";
        TEXT_PDV_LABEL = "Tax (%)";
        TEXT_RABAT = "Rebate (%)";
        TEXT_IZNOS = "Amount";
        TEXT_CIJENA = "Price";
        TEXT_KOL = "Qty";
        TEXT_NAZIV_PROIZVODA = "Product name";
        TEXT_SIFRA = "Code";
        TEXT_RBR2 = "Num";
        TEXT_PDV_IZNOS = "Tax amount";
        TEXT_OSNOVICA = "Subtotal";
        TEXT_PDV = "Tax %";

        TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA = "When paying please specify account number.";
        // </editor-fold>
        TEXT_OBRACUN_PREMA_NAPLACENOJ_NAKNADI = "Calculation made by paid compensation.";
    }
}
