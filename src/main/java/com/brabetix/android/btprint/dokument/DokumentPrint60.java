/*
 * Renders a sales document (quote, order, invoice, delivery note, free-goods note or service slip)
 * as fixed-width text rows for a 64-column Bluetooth printer, with inline formatting codes chosen
 * by printer type. PrintDokument picks one print sequence from settings.vrstaTransakcijeOznaka.
 * Each sequence calls the section printers in a fixed order and ends with EndPrint. The item
 * sections total the lines into the instance fields and feed per-rate VAT groups into porezi
 * through AddPoreziStavka, which PrintPorez later reads, so the tax table must follow an item
 * list. All data comes from the shared settings object, and some sequences change its
 * ispisSvihIznosa flag before printing.
 */
package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.EscCode;
import com.brabetix.android.btprint.FormattingCodes;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.core.entity.Contact;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;
import com.zebra.sdk.comm.ConnectionException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DokumentPrint60 extends DokumentPrint {
    /**
     * VAT groups in first-seen order. The list is created on the first AddPoreziStavka call and
     * read by PrintPorez, so it stays null until an item list has been printed.
     */
    ArrayList<PdvGrupa> porezi;
    /**
     * Running totals refilled by the item printers. PrintArtikli resets and fills all four,
     * printArtikliGratis only the quantity and value, and PrintArtikliOtpremnica only the
     * quantity.
     */
    double KolicinaUkupno;
    double PorezUkupno;
    double IznosUkupno;
    double Sveukupno;

    protected String TEXT_VOZAC = "Vozač";
    protected String TEXT_PU_BROJ = "PU broj:";
    protected String TEXT_NAC_PLAC = "Nač.pla\u0107:";
    protected String TEXT_NAR_KUPC = "Nar.kupc:";
    protected String TEXT_DAT_DOSP = "Dat.dosp:";
    protected String TEXT_DAT_DOK = "Dat.dok:";
    protected String TEXT_OIB = "OIB:";
    protected String TEXT_KUPAC2 = "Kupac";
    protected String TEXT_R1_MALOPRODAJNI_RACUN = "R1 - MALOPRODAJNI RA\u010CUN";
    protected String TEXT_OTPREMA_NA_ADRESU = "Otprema na adresu:";
    protected String TEXT_NALOG_BROJ = "Nalog broj:";
    protected String TEXT_PUTNIK = "Putnik:";
    protected String TEXT_SERVISER = "Serviser:";
    protected String TEXT_DATUM_DOKUMENTA = "Datum dokumenta:";
    protected String TEXT_SVEUKUPNO2 = "SVEUKUPNO";
    protected String TEXT_NEOPOREZIVA_OSNOVICA = "Neoporeziva osnovica";
    protected String TEXT_OPOREZIVA_OSNOVICA = "Oporeziva osnovica";
    protected String TEXT_UKUPNO_RABAT = "Ukupno rabat";
    protected String TEXT_KOM = "kom";
    protected String TEXT_VRIJEDNOST = "Vrijednost";
    protected String TEXT_PAKIRANJE = "JMJ";
    protected String TEXT_PRINTING_NOT_SUPPORTED = "Nepodržana transakcija za ispis.";
    protected String TEXT_STRANICA = "Stranica:";
    protected String TEXT_ROBU_PREUZEO = "(Robu preuzeo/la)";
    protected String TEXT_JIR = "JIR:";
    protected String TEXT_ZKI = "ZKI:";
    protected String TEXT_STORNO = "STORNO";
    protected String TEXT_PREDRACUN = "PREDRA\u010CUN";
    protected String TEXT_RACUN_OTPREMNICA = "RA\u010CUN-OTPREMNICA";
    protected String TEXT_GRATIS = "GRATIS";
    protected String TEXT_R2_MALOPRODAJNI_RACUN = "R2 - MALOPRODAJNI RA\u010CUN";
    protected String TEXT_STORNO_OTPREMNICE = "STORNO OTPREMNICE";
    protected String TEXT_OTPREMNICA = "OTPREMNICA";
    protected String TEXT_OTPREMNICA_MALOPRODAJNA = "MP OTPREMNICA";
    protected String TEXT_MALOPRODAJNI_RACUN = "MALOPRODAJNI RA\u010CUN";
    protected String TEXT_VELEPRODAJNA_NARUDZBA = "VELEPRODAJNA NARUD\u017DBA";
    protected String TEXT_MALOPRODAJNA_NARUDZBA = "MALOPRODAJNA NARUD\u017DBA";
    protected String TEXT_RACUN = "RA\u010CUN";
    protected String TEXT_ROK_VAZENJA_PREDRACUNA = "Rok važenja predra\u010duna";
    protected String TEXT_DATUM_PREDRACUNA = "Datum predra\u010duna";
    protected String TEXT_MJESTO_IZDAVANJA = "Mjesto izdavanja";
    protected String TEXT_DATUM_IZDAVANJA = "Datum izdavanja";
    protected String TEXT_FAKTURIRAO2 = "Fakturirao";
    protected String TEXT_ISPORUCIO = "Isporučio";
    protected String TEXT_NAPOMENA = "napomena:";
    protected String TEXT_UKUPNO = "Ukupno";
    protected String TEXT_PDV_LABEL = "%PDV";
    protected String TEXT_RABAT = "%Rab.Osn.+Akc.";
    protected String TEXT_CIJENA = "Cijena";
    protected String TEXT_KOL = "Količ.";
    protected String TEXT_NAZIV_PROIZVODA = "Naziv artikla";
    protected String TEXT_SIFRA = "Šifra";
    protected String TEXT_PDV_IZNOS = "PDV";
    protected String TEXT_OSNOVICA = "Osnovica";
    protected String TEXT_PDV = "PDV %";
    protected String TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA = "Kod plaćanja navedite broj računa.";
    protected String TEXT_LOKACIJA = "Lokacija: ";

    /**
     * This initializer runs before the constructor body sets iPageWidth, so the constructor
     * rebuilds the rule afterwards.
     */
    String line = StringHelper.getPadding("-", iPageWidth - 1);

    int tvrtkaId;
    RacunPostavke settings = new RacunPostavke();
    /**
     * Shared date-only formatter for the issue, due and validity dates. Rows that show the time
     * build their own dd.MM.yyyy HH:mm:ss formatter instead.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    FormattingCodes codes;

    /**
     * Stores the settings, fixes the page width at 64 whatever pageWidth is passed, rebuilds the
     * rule as 63 dashes and picks the formatting codes from the printer type.
     */
    public DokumentPrint60(RacunPostavke postavke, int pageWidth) {
        settings = postavke;
        postavi(postavke, "hr");
        // Many widths below are tuned to this value: the 51-column summary labels, the 21-column
        // thirds, the 34-column customer block and the 62- and 63-column item rows.
        iPageWidth = 64;
        line = StringHelper.getPadding("-", iPageWidth - 1);

        // ESC and CPCL printers get their own code sets, and CpclCode receives the "hr" language.
        // Any other type gets an empty anonymous FormattingCodes subclass, so only the defaults of
        // FormattingCodes are emitted.
        if (postavke.printerType == PrinterType.BLUETOOTH_ESC)
            codes = new EscCode();
        else if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
            codes = new CpclCode("hr");
        } else
            codes = new FormattingCodes() {
            };
    }

    @Override
    public boolean PrintDokument() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        switch (vrstaTransakcije) {
            case 0: //predracun
                PrintPredracun();
                break;

            case 1:
            case 2:
            case 7:
            case 8:
                PrintMPRacun();
                break;

            case 3:
            case 4:
            case 11:
            case 12:
                PrintVPRacun();
                break;

            case 5:
            case 6:
            case 9:
            case 10:
                PrintVPOtpremnica();
                break;

            case 13:
            case 14:
                PrintMPR1Racun();
                break;

            case 25:
            case 26:
                printGratis();
                break;

            case 102:
                printIzdatnica();
                break;

            default:
                throw new PrintException(TEXT_PRINTING_NOT_SUPPORTED);
        }
        return true;
    }

    /**
     * Retail receipt with no customer block, only the date and salesperson lines. ispisSvihIznosa
     * is forced on first. PrintArtikli must run before PrintPorez because it fills porezi.
     */
    protected void PrintMPRacun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        settings.ispisSvihIznosa = true;
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintFakturaMPPodaci();
        PrintArtikli();
        PrintPorez();
        printFiskalizacija();
        PrintPlacanje();

        EndPrint();
    }

    /**
     * Like the retail receipt, but adds the customer and three-column header blocks, a
     * goods-received signature line and the footer. The tax-table condition always holds here,
     * because ispisSvihIznosa is set to true just above.
     */
    protected void PrintMPR1Racun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        settings.ispisSvihIznosa = true;
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintFakturaVPPodaci(vrstaTransakcije);
        PrintArtikli();
        if (settings.ispisCijene || settings.ispisSvihIznosa)
            PrintPorez();
        printFiskalizacija();
        PrintPlacanje();
        PrintRobuPreuzeo();
        PrintDnoDokumenta();

        EndPrint();
    }

    /**
     * Delivery note with quantities only and no prices or tax table. ispisSvihIznosa is switched
     * off on the shared settings before the item list and is left off afterwards.
     */
    protected void PrintVPOtpremnica() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintFakturaVPPodaci(vrstaTransakcije);
        PrintOtpremnicaPodaci();
        settings.ispisSvihIznosa = false;
        PrintArtikliOtpremnica();
        printPotpisiOtpremnica();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Same steps as PrintVPOtpremnica. The code-102 differences come from checks inside
     * PrintNazivBrojFakture, PrintFakturaVPPodaci and PrintKupacPodaci: an item-based title,
     * technician and location headers, and no due-date or payment lines.
     */
    protected void printIzdatnica() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintFakturaVPPodaci(vrstaTransakcije);
        PrintOtpremnicaPodaci();
        settings.ispisSvihIznosa = false;
        PrintArtikliOtpremnica();
        printPotpisiOtpremnica();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Wholesale invoice. Runs the full section chain, prints the tax table unconditionally and
     * adds the three-column signature block before the footer.
     */
    protected void PrintVPRacun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintFakturaVPPodaci(vrstaTransakcije);
        PrintArtikli();
        PrintPorez();
        printFiskalizacija();
        PrintPlacanje();
        printPotpisiFaktura();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Quote. Uses the quote date and validity block instead of the three-column header and prints
     * no fiscal or payment section. The tax table depends on the two price flags.
     */
    protected void PrintPredracun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintPredracunPodaci();
        PrintArtikli();
        if (settings.ispisCijene || settings.ispisSvihIznosa)
            PrintPorez();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Free-goods document. The item list shows quantities and values only, with no tax or fiscal
     * sections, so porezi is not touched.
     */
    protected void printGratis() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci(vrstaTransakcije);
        PrintFakturaVPPodaci(vrstaTransakcije);
        printArtikliGratis();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Prints an empty row, then up to five configured texts, each wrapped and with {BrojRacuna}
     * replaced. For transaction code 7 the texts are skipped and only the empty rows remain.
     */
    protected void PrintPlacanje() throws PrintException {
        String Placanje = "";

        printRow(1, Placanje);

        if (settings.vrstaTransakcijeOznaka != 7) {
            if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_1))
                printRowWrapped(1, replaceRacunText(settings.atributi.racunTxt_1, settings.vrstaTransakcijeOznaka));
            if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_2))
                printRowWrapped(1, replaceRacunText(settings.atributi.racunTxt_2, settings.vrstaTransakcijeOznaka));
            if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_3))
                printRowWrapped(1, replaceRacunText(settings.atributi.racunTxt_3, settings.vrstaTransakcijeOznaka));
            if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_4))
                printRowWrapped(1, replaceRacunText(settings.atributi.racunTxt_4, settings.vrstaTransakcijeOznaka));
            if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_5))
                printRowWrapped(1, replaceRacunText(settings.atributi.racunTxt_5, settings.vrstaTransakcijeOznaka));
        }

        skipRow();
    }

    /**
     * Replaces every {BrojRacuna} token with a number produced by a new PrintURBrojGenerator built
     * from the current document and prefix. Text without the token comes back unchanged.
     */
    private String replaceRacunText(String text, int vrstaTransakcijeId) {
        text = text.replace("{BrojRacuna}", new PrintURBrojGenerator(settings.dokument, settings.putnikPrefiks).generateUrBroj());
        return text;
    }

    /**
     * Prints one row per VAT group with a non-zero base, then a rule and a totals row. Each value
     * is padded to the length of its header cell, so the figures line up under their labels.
     */
    protected void PrintPorez() throws PrintException {
        String PDVPostotakHeader = TEXT_PDV;
        String IznosHeader = StringHelper.padLeft(TEXT_OSNOVICA, 10);
        String PDVIznosHeader = StringHelper.padLeft(TEXT_PDV_IZNOS, 10);
        String ukupnoHeader = StringHelper.padLeft(TEXT_UKUPNO, 10);

        String Header = PDVPostotakHeader + IznosHeader + PDVIznosHeader + ukupnoHeader;
        printRow(1, Header);
        printRow(1, StringHelper.getPadding("-", Header.length()));


        // The totals include every group, even those whose row is suppressed below. A zero-base
        // group that has a tax amount still counts toward the tax total.
        double OsnovicaUkupnoIznos = 0, PorezUkupnoIznos = 0, ukupnoIznos = 0;
        for (PdvGrupa porez : porezi) {
            OsnovicaUkupnoIznos += porez.osnovica;
            PorezUkupnoIznos += porez.pdvIznos;
            ukupnoIznos += porez.osnovica + porez.pdvIznos;

            // Groups with a zero base are not listed. Math.abs keeps negative bases visible.
            if (Math.abs(porez.osnovica) > 0) {
                String stavka = "";

                // A negative rate is shown as 0.
                stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.pdv < 0 ? 0 : porez.pdv), PDVPostotakHeader.length());
                stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.osnovica), IznosHeader.length());
                stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.pdvIznos), PDVIznosHeader.length());
                stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.osnovica + porez.pdvIznos), ukupnoHeader.length());

                printRow(1, stavka);
            }
        }

        // The totals row has no rate cell. The base total is padded to the width of the first two
        // header cells together, so it lands in the base column.
        if (porezi.size() > 0) {
            String stavka = StringHelper.padLeft(StringHelper.formatCurrency(OsnovicaUkupnoIznos), (PDVPostotakHeader + IznosHeader).length());
            stavka += StringHelper.padLeft(StringHelper.formatCurrency(PorezUkupnoIznos), PDVIznosHeader.length());
            stavka += StringHelper.padLeft(StringHelper.formatCurrency(ukupnoIznos), ukupnoHeader.length());

            printRow(1, StringHelper.getPadding("-", Header.length()));
            printRow(1, stavka);
        }

        skipRow();
    }

    /**
     * Adds an item's base and tax to the group with the same rate, or appends a new group. Rates
     * are compared with exact double equality, so items at 25 and 25 share one group, while 25 and
     * 13 give two groups in the order first seen.
     */
    protected void AddPoreziStavka(double porezPostotak, double porezOsnovica, double porezIznos) {
        if (porezi == null)
            porezi = new ArrayList<>();

        boolean ima = false;
        for (PdvGrupa grupa : porezi) {
            if (grupa.pdv == porezPostotak) {
                grupa.osnovica += porezOsnovica;
                grupa.pdvIznos += porezIznos;
                ima = true;
                break;
            }
        }

        if (!ima) {
            PdvGrupa novaGrupa = new PdvGrupa();
            novaGrupa.pdv = porezPostotak;
            novaGrupa.osnovica = porezOsnovica;
            novaGrupa.pdvIznos = porezIznos;

            porezi.add(novaGrupa);
        }
    }

    /**
     * Prints the priced item list as two rows per item (code and name, then the figures) and
     * accumulates the document totals. Each item is also fed into the VAT groups. Ends with a bold
     * summary block and the grand total.
     */
    private void PrintArtikli() throws PrintException {
        KolicinaUkupno = 0;
        IznosUkupno = 0;
        PorezUkupno = 0;
        double rabatUkupno = 0;
        double oporezivoUkupno = 0;
        double neoporezivoUkupno = 0;
        Sveukupno = 0;

        String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 12);
        String NazivHeader = TEXT_NAZIV_PROIZVODA;
        String KolicinaHeader = StringHelper.padLeft(TEXT_KOL, 12);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE, 4);
        String CijenaHeader = StringHelper.padLeft(TEXT_CIJENA, 10);
        String pdvHeader = StringHelper.padLeft(TEXT_PDV_LABEL, 5);
        String RabatOHeader = StringHelper.padLeft(TEXT_RABAT, 20);
        String ukupnoHeader = StringHelper.padLeft(TEXT_VRIJEDNOST, 11);

        String Header1 = SifraHeader + NazivHeader;
        // The second-row cells are 12 + 4 + 10 + 5 + 20 + 11 columns. The summary labels below are
        // padded to 51, the sum of the first five, so their amounts fall under the value column.
        String Header2 = KolicinaHeader + jedinicaHeader + CijenaHeader + pdvHeader + RabatOHeader + ukupnoHeader;

        printRow(1, line);
        printRow(1, Header1);
        printRow(1, Header2);
        printRow(1, line);

        for (DokumentStavka stav : settings.dokument.stavke) {
            String Stavka1 = "", Stavka2 = "";

            Stavka1 += StringHelper.padRight(stav.sifra, SifraHeader.length());
            String ProizvodNaziv = stav.naziv;

            Stavka1 += ProizvodNaziv;

            Stavka2 += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length());
            // The unit column always shows the fixed "kom" text, not a per-item unit.
            Stavka2 += StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length());
            Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader.length());

            Stavka2 += StringHelper.padLeft(StringHelper.formatDiscount(stav.porezPostotak < 0 ? 0 : stav.porezPostotak), pdvHeader.length());

            // Discount cell precedence: a ready-made display string first, then the percentage
            // when it is positive, otherwise a dash.
            if (!StringUtil.isNullOrEmpty(stav.prikazRabat)) {
                Stavka2 += StringHelper.padLeft(stav.prikazRabat, RabatOHeader.length());
            } else {
                if (stav.rabatPostotakBezZaglavlja > 0) {
                    Stavka2 += StringHelper.padLeft(StringHelper.formatDiscount(stav.rabatPostotakBezZaglavlja), RabatOHeader.length());
                } else {
                    Stavka2 += StringHelper.padLeft(" - ", RabatOHeader.length());
                }
            }

            // Wholesale documents (maloprodaja 0) show each line's net base, while retail
            // documents show the gross total.
            if (settings.dokument.maloprodaja == 0) {
                Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.osnovicaIznos), ukupnoHeader.length());
            } else {
                Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.ukupnoIznos), ukupnoHeader.length());
            }

            KolicinaUkupno += stav.kolicina;
            IznosUkupno += stav.iznos;
            PorezUkupno += stav.porezIznos;
            Sveukupno += stav.ukupnoIznos;
            rabatUkupno += stav.rabatIznos;
            // Only in wholesale does a zero or negative tax send the line to the untaxed base, as
            // amount minus discount; for example, iznos 100 with rabatIznos 10 adds 90. Every
            // other line adds its base to the taxable total, so in retail the untaxed total stays
            // 0.
            if (stav.porezIznos <= 0 && settings.dokument.maloprodaja == 0) {
                neoporezivoUkupno += stav.iznos - stav.rabatIznos;
            } else {
                oporezivoUkupno += stav.osnovicaIznos;
            }

            printRow(1, Stavka1);
            printRow(1, Stavka2);

            // Grouping happens per item after its rows are printed, which is what lets PrintPorez
            // run afterwards.
            AddPoreziStavka(stav.porezPostotak, stav.osnovicaIznos, stav.porezIznos);
        }
        printRow(1, line);

        // vrijednos artikala
        String Stavka1 = StringHelper.padLeft(TEXT_VRIJEDNOST, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(IznosUkupno), ukupnoHeader.length());
        // Bold is switched on here and switched off only at the end of the grand-total row, so
        // every summary row prints bold.
        printRow(1, codes.FontBold_On + Stavka1);

        // ukupno rabat
        Stavka1 = StringHelper.padLeft(TEXT_UKUPNO_RABAT, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(rabatUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        // oporeziva osnovica
        Stavka1 = StringHelper.padLeft(TEXT_OPOREZIVA_OSNOVICA, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(oporezivoUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        // neoporeziva osnovica
        Stavka1 = StringHelper.padLeft(TEXT_NEOPOREZIVA_OSNOVICA, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(neoporezivoUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        // pdv
        Stavka1 = StringHelper.padLeft(TEXT_PDV_IZNOS, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(PorezUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        // A half-page rule of 32 dashes placed before the grand total.
        printRow(iPageWidth / 2, StringHelper.getPadding("-", iPageWidth / 2));

        // sveukupno
        Stavka1 = StringHelper.padLeft(TEXT_SVEUKUPNO2, 51);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(Sveukupno), ukupnoHeader.length());
        printRow(1, Stavka1 + codes.FontBold_Off);

        skipRow();
    }

    /**
     * Two rows per item like PrintArtikli, but only quantity, unit, price and value, where the
     * value is stav.iznos. The value cell is 36 wide to cover the omitted tax and discount cells,
     * so both layouts end at column 62 (12 + 4 + 10 + 36).
     */
    private void printArtikliGratis() throws PrintException {
        KolicinaUkupno = 0;
        IznosUkupno = 0;

        String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 12);
        String NazivHeader = TEXT_NAZIV_PROIZVODA;
        String KolicinaHeader = StringHelper.padLeft(TEXT_KOL, 12);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE, 4);
        String CijenaHeader = StringHelper.padLeft(TEXT_CIJENA, 10);
        String ukupnoHeader = StringHelper.padLeft(TEXT_VRIJEDNOST, 36);

        String Header1 = SifraHeader + NazivHeader;
        String Header2 = KolicinaHeader + jedinicaHeader + CijenaHeader + ukupnoHeader;

        printRow(1, line);
        printRow(1, Header1);
        printRow(1, Header2);
        printRow(1, line);

        for (DokumentStavka stav : settings.dokument.stavke) {
            String Stavka1 = "", Stavka2 = "";

            Stavka1 += StringHelper.padRight(stav.sifra, SifraHeader.length());
            String ProizvodNaziv = stav.naziv;

            Stavka1 += ProizvodNaziv;

            Stavka2 += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length());
            Stavka2 += StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length());
            Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader.length());

            Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.iznos), ukupnoHeader.length());

            KolicinaUkupno += stav.kolicina;
            IznosUkupno += stav.iznos;

            printRow(1, Stavka1);
            printRow(1, Stavka2);
        }
        printRow(1, line);

        // vrijednos artikala
        String Stavka1 = StringHelper.padLeft(TEXT_VRIJEDNOST, iPageWidth - 13);
        // The label width of 64 - 13 = 51, plus 11 for the amount, matches the 62-column item
        // rows.
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(IznosUkupno), 11);
        printRow(1, codes.FontBold_On + Stavka1 + codes.FontBold_Off);

        skipRow();
    }

    /**
     * One row per item, 12 + 35 + 12 + 4 = 63 columns, the same width as the rule. Only quantities
     * are totalled, but each item is still added to the VAT groups.
     */
    protected void PrintArtikliOtpremnica() throws PrintException {
        KolicinaUkupno = 0;

        String sifraHeader = StringHelper.padRight(TEXT_SIFRA, 12);
        String nazivHeader = StringHelper.padRight(TEXT_NAZIV_PROIZVODA, 35);
        String KolicinaHeader = StringHelper.padLeft(TEXT_KOL, 12);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE, 4);

        String Header1 = sifraHeader + nazivHeader + KolicinaHeader + jedinicaHeader;

        printRow(1, line);
        printRow(1, Header1);
        printRow(1, line);

        for (DokumentStavka stav : settings.dokument.stavke) {
            String Stavka1 = "";

            Stavka1 += StringHelper.padRight(stav.sifra, sifraHeader.length());
            Stavka1 += StringHelper.padRight(stav.naziv, nazivHeader.length());

            Stavka1 += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length());
            Stavka1 += StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length());

            KolicinaUkupno += stav.kolicina;

            printRow(1, Stavka1);

            AddPoreziStavka(stav.porezPostotak, stav.osnovicaIznos, stav.porezIznos);
        }
        printRow(1, line);

        skipRow();
    }

    /**
     * The salesperson falls back to the configured name when the document has none. The row is
     * left out if both are null. A note block follows when the document has a note.
     */
    private void PrintFakturaMPPodaci() throws PrintException {
        String fakturirao = settings.dokument.putnikNaziv;

        if (fakturirao == null)
            fakturirao = ConfigHelper.getPutnikNaziv();

        // The document date is printed with the time to the second.
        printRow(1, TEXT_DATUM_DOKUMENTA + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(settings.dokument.datumVrijeme));
        if (fakturirao != null)
            printRow(1, TEXT_PUTNIK + " " + fakturirao);

        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            printRow(1, "");
            printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
        }
    }

    /**
     * Prints three 21-column blocks, (64 - 1) / 3: salesperson, order number and delivery address.
     * The address runs over as many rows as it needs.
     */
    protected void PrintFakturaVPPodaci(int vrstaTransakcije) throws PrintException {
        int colWidth = (iPageWidth - 1) / 3;

        String putnikHeader, nalogHeader, otpremaHeader;

        //3 kolone
        if (vrstaTransakcije == 102)
            putnikHeader = StringHelper.padRight(TEXT_SERVISER, colWidth);
        else
            putnikHeader = StringHelper.padRight(TEXT_PUTNIK, colWidth);

        nalogHeader = StringHelper.padRight(TEXT_NALOG_BROJ, colWidth);

        // For code 102 the third header shows the location code instead of the address label.
        if (vrstaTransakcije == 102)
            otpremaHeader = StringHelper.padRight(TEXT_LOKACIJA + settings.lokacija.sifra, colWidth);
        else
            otpremaHeader = StringHelper.padRight(TEXT_OTPREMA_NA_ADRESU, colWidth);

        StringBuilder header = new StringBuilder();
        header.append(putnikHeader).append(nalogHeader).append(otpremaHeader);

        printRow(1, header.toString());

        // podaci
        String fakturirao = settings.dokument.putnikNaziv;

        if (fakturirao == null)
            fakturirao = ConfigHelper.getPutnikNaziv();

        // The order column shows the document number as plain text.
        String nalog = String.valueOf(settings.dokument.brojDokumenta);

        ArrayList<String> dostavnaAdresa = new ArrayList<String>();
        // NAZIV
        {
            // Each source text is wrapped to the column width using "#" as the break marker, then
            // split back into separate lines.
            String[] naziv = wrap(settings.lokacija.naziv, colWidth, "#", true).split("#");
            for (String part : naziv)
                dostavnaAdresa.add(part);
        }

        Contact k = settings.lokacija.kontakt;

        // ADRESA
        if (k != null) {
            String[] adresa = wrap(k.streetAddress, colWidth, "#", true).split("#");

            for (String part : adresa)
                dostavnaAdresa.add(part);

            // Postcode and city share one line; for example, zip "10000" and city "Zagreb" give
            // "10000 Zagreb". A missing city leaves only the zip.
            String grad = k.zip;
            if (k.city != null)
                grad = (grad == null ? "" : (grad + " ")) + k.city;

            String[] gradWrap = wrap(grad, colWidth, "#", true).split("#");

            for (String part : gradWrap)
                dostavnaAdresa.add(part);
        } else if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
            // Each comma-separated part starts its own line before wrapping.
            String[] adresa = settings.lokacija.adresa1.split(",");
            for (String adresaItem : adresa) {
                String[] adresaWrap = wrap(adresaItem.trim(), colWidth, "#", true).split("#");

                for (String part : adresaWrap)
                    dostavnaAdresa.add(part);
            }
        }


        // delivery address continues in the third column
        String stavka = StringHelper.padRight(fakturirao, colWidth) + StringHelper.padRight(nalog, colWidth);
        // The first address line shares the row with the salesperson and order number. With no
        // address lines, the row holds only those two.
        if (dostavnaAdresa.size() > 0)
            stavka += dostavnaAdresa.get(0);
        printRow(1, stavka);

        for (int i = 1; i < dostavnaAdresa.size(); i++) {
            // Later lines are indented by two column widths (42 spaces) so they stay in the
            // address column.
            stavka = StringHelper.getPadding(" ", colWidth * 2) + dostavnaAdresa.get(i);
            printRow(1, stavka);
        }

        // Service slips (102) print no note here.
        if (vrstaTransakcije != 102) {
            if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
                printRow(1, "");
                printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
            }
        }
    }

    /**
     * Prints the issue date and place under a 35-column header. datumDVO is passed through
     * DateTimeUtil.getDate and formatted as dd.MM.yyyy. The place cell is left out when
     * mjestoRacuna is null.
     */
    protected void PrintOtpremnicaPodaci() throws PrintException {
        String DatumRacunaOtpremeHeader = StringHelper.padRight(TEXT_DATUM_IZDAVANJA, 17);
        String MjestoIzdavanjaHeader = StringHelper.padRight(TEXT_MJESTO_IZDAVANJA, 18);

        String Header = DatumRacunaOtpremeHeader + MjestoIzdavanjaHeader;
        printRow(1, Header);
        printRow(1, StringHelper.getPadding("-", Header.length()));

        String Stavka = "";
        Stavka += StringHelper.padRight((sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO))), DatumRacunaOtpremeHeader.length());
        if (settings.atributi.mjestoRacuna != null)
            Stavka += StringHelper.padRight(settings.atributi.mjestoRacuna, MjestoIzdavanjaHeader.length());

        printRow(1, Stavka);

        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            printRow(1, "");
            printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
        }

        skipRow();
    }

    /**
     * Prints the quote date, place and validity date in 18 + 18 + 24 columns. The validity date
     * comes from datumValute.
     */
    protected void PrintPredracunPodaci() throws PrintException {
        String DatumRacunaOtpremeHeader = StringHelper.padRight(TEXT_DATUM_PREDRACUNA, 18);
        String MjestoIzdavanjaHeader = StringHelper.padRight(TEXT_MJESTO_IZDAVANJA, 18);
        String DospijeceHeader = StringHelper.padRight(TEXT_ROK_VAZENJA_PREDRACUNA, 24);

        String Header = DatumRacunaOtpremeHeader + MjestoIzdavanjaHeader + DospijeceHeader;
        printRow(1, Header);
        printRow(1, StringHelper.getPadding("-", Header.length()));

        String Stavka = "";
        Stavka += StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO)), DatumRacunaOtpremeHeader.length());
        Stavka += StringHelper.padRight(settings.atributi.mjestoRacuna, MjestoIzdavanjaHeader.length());
        Stavka += StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute)), DospijeceHeader.length());


        printRow(1, Stavka);

        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            printRow(1, "");
            printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
        }

        skipRow();
    }

    /**
     * Builds the centred title from the transaction code plus the generated document number and
     * prints it in the tall font. A row switching back to the normal font follows.
     */
    private void PrintNazivBrojFakture(int vrstaTransakcijeId) throws PrintException {
        // Codes without a case keep this plain title, with no number.
        String nazivFakture = TEXT_RACUN;
        PrintURBrojGenerator brojGen = new PrintURBrojGenerator(settings.dokument, settings.putnikPrefiks);
        String urBroj = brojGen.generateUrBroj();
        boolean printR1 = false;

        switch (vrstaTransakcijeId) {
            case 0: // Predracun
                nazivFakture = TEXT_PREDRACUN + " " + urBroj;
                break;

            case 1:
            case 2:
                nazivFakture = TEXT_MALOPRODAJNA_NARUDZBA + " " + urBroj;
                break;

            case 3:
            case 4:
                nazivFakture = TEXT_VELEPRODAJNA_NARUDZBA + " " + urBroj;
                break;

            case 5:
            case 6:
                nazivFakture = TEXT_OTPREMNICA_MALOPRODAJNA + " " + urBroj;
                break;

            case 7:
            case 8:
                nazivFakture = TEXT_MALOPRODAJNI_RACUN + " " + urBroj;
                break;

            case 9:
                nazivFakture = TEXT_OTPREMNICA + " " + urBroj;
                break;

            case 10:
                nazivFakture = TEXT_STORNO_OTPREMNICE + " " + urBroj;
                break;

            case 11:
            case 12:
                nazivFakture = TEXT_RACUN_OTPREMNICA + " " + urBroj;
                printR1 = true;
                break;

            case 13:
            case 14:
                // Codes 13 and 14 print the R2 title only if the configured invoice kind contains
                // "R2"; any other value prints R1.
                if (settings.atributi.vrstaRacuna.contains("R2"))
                    nazivFakture = TEXT_R2_MALOPRODAJNI_RACUN + " " + urBroj;
                else
                    nazivFakture = TEXT_R1_MALOPRODAJNI_RACUN + " " + urBroj;
                break;

            case 25:
            case 26:
                nazivFakture = TEXT_GRATIS + " " + urBroj;
                break;

            case 102:
                // The service-slip title uses the first item's code and name, so it needs at least
                // one item.
                nazivFakture = settings.dokument.stavke.get(0).sifra + " " + settings.dokument.stavke.get(0).naziv + " " + urBroj;
                break;
        }

        // Cancelled documents get the STORNO prefix unless the title already contains it. For
        // example, code 10 already reads STORNO OTPREMNICE and is not prefixed twice.
        if (settings.dokument.getStorno() && !nazivFakture.contains(TEXT_STORNO))
            nazivFakture = TEXT_STORNO + " " + nazivFakture;

        // Codes 11 and 12 add a separate R1 marker row in the tall font before the title.
        if (printR1)
            printRow(58, codes.FontHigh_On + "R1");

        // CPCL titles are centred first, then their letters are escaped.
        if (settings.printerType == PrinterType.BLUETOOTH_CPCL)
            printRow(1, codes.FontHigh_On + zamijeniHrvSlovaCPLC(alignTextCenter(nazivFakture, iPageWidth)) + codes.FontHigh_Off);
        else
            printRow(1, codes.FontHigh_On + alignTextCenter(nazivFakture, iPageWidth) + codes.FontHigh_Off);

        // Returns the printer to the normal font for the sections that follow.
        printRow(1, codes.FontNormal_On);
    }

    /**
     * Lays out two columns over up to eight rows: customer data on the left, 34 columns wide (64 /
     * 2 + 2), and document dates and payment on the right. Only rows where either side has text
     * are printed.
     */
    private void PrintKupacPodaci(int vrstaTransakcije) throws PrintException {
        String[] kupacPodaci = new String[8], dodatniPodaci = new String[8];

        int idx = 0;
        int sirina = (iPageWidth / 2) + 2;

        // Codes 1 and 7 get no customer data, only the right-hand column.
        if (settings.vrstaTransakcijeOznaka != 1 && settings.vrstaTransakcijeOznaka != 7) {
            Contact kontakt = settings.lokacija.kontakt;

            // Without a separate customer name, the location's own code, name and contact or
            // adresa1 are used. Otherwise the customer fields are used, with adresaKupac split on
            // commas.
            if (StringUtil.isNullOrEmpty(settings.lokacija.nazivKupac)) {
                kupacPodaci[idx++] = TEXT_KUPAC2 + ": " + settings.lokacija.sifra;

                kupacPodaci[idx++] = codes.FontBold_On + StringHelper.padRight(StringUtil.safeString(settings.lokacija.naziv).trim(), sirina) + codes.FontBold_Off;

                if (kontakt != null) {
                    if (kontakt.streetAddress != null) {
                        kupacPodaci[idx++] = StringHelper.padRight(kontakt.streetAddress, sirina);
                    }

                    if (kontakt.city != null) {
                        kupacPodaci[idx++] = StringHelper.padRight((kontakt.zip == null ? "" : (kontakt.zip + " ")) + kontakt.city, sirina);
                    }
                } else if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
                    String[] adrese = settings.lokacija.adresa1.split(",");

                    // The loop also stops at the array size, so it fills at most eight left-hand
                    // rows.
                    for (int j = 0; j < adrese.length && idx < kupacPodaci.length; j++)
                        kupacPodaci[idx++] = StringHelper.padRight(adrese[j].trim(), sirina);
                }
            } else {
                kupacPodaci[idx++] = TEXT_KUPAC2 + ": " + StringUtil.safeString(settings.lokacija.sifraKupac);

                kupacPodaci[idx++] = codes.FontBold_On + StringHelper.padRight(StringUtil.safeString(settings.lokacija.nazivKupac).trim(), sirina) + codes.FontBold_Off;

                if (!StringUtil.isNullOrEmpty(settings.lokacija.adresaKupac)) {
                    String[] adrese = settings.lokacija.adresaKupac.split(",");

                    for (int j = 0; j < adrese.length && idx < kupacPodaci.length; j++)
                        kupacPodaci[idx++] = StringHelper.padRight(adrese[j].trim(), sirina);
                }
            }

            if (kontakt != null && kontakt.oib != null) {
                // The OIB comes from the location's contact in both branches.
                kupacPodaci[idx++] = StringHelper.padRight(TEXT_OIB + " " + kontakt.oib.trim(), sirina);
            }
        }

        // Row 0 on the right is empty, so the first customer row always prints on its own.
        dodatniPodaci[0] = "";

        dodatniPodaci[1] = TEXT_DAT_DOK + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(settings.dokument.datumVrijeme);
        // Service slips (102) show only the document date. Other documents add the due date, an
        // order label and the payment method.
        if (vrstaTransakcije != 102) {
            dodatniPodaci[2] = TEXT_DAT_DOSP + " " + sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute));
            dodatniPodaci[3] = TEXT_NAR_KUPC;
            dodatniPodaci[4] = TEXT_NAC_PLAC + " " + settings.nacinPlacanja;
        }

        // A row prints when either side has text, and a missing side contributes an empty string.
        for (int row = 0; row < dodatniPodaci.length; row++) {
            if (kupacPodaci[row] != null || dodatniPodaci[row] != null)
                printRow(1, (kupacPodaci[row] != null ? kupacPodaci[row] : "") + (dodatniPodaci[row] != null ? dodatniPodaci[row] : ""));
        }

        skipRow();
    }

    /**
     * Always prints the PU number. The ZKI and JIR rows appear only when those values exist.
     */
    protected void printFiskalizacija() throws PrintException {
        printRow(1, TEXT_PU_BROJ + " " + settings.dokument.URBrojDokumenta);

        if (!StringUtil.isNullOrEmpty(settings.zki))
            printRow(1, TEXT_ZKI + " " + settings.zki);

        if (!StringUtil.isNullOrEmpty(settings.dokument.JIR))
            printRow(1, TEXT_JIR + " " + settings.dokument.JIR);

        skipRow();
    }

    /**
     * Prints three signature labels at columns 0, 23 and 46 and two blank rows. Then three 19-dash
     * lines separated by 4 spaces each start under their label (19 + 4 = 23).
     */
    private void printPotpisiFaktura() throws PrintException {
        String fakturirao = StringHelper.padRight(TEXT_FAKTURIRAO2, 23);
        String vozac = StringHelper.padRight(TEXT_VOZAC, 23);
        String kupac = StringHelper.padRight(TEXT_KUPAC2, 19);

        printRow(1, fakturirao + vozac + kupac);

        skipRow(2);

        printRow(1, StringHelper.getPadding("-", 19) + StringHelper.getPadding(" ", 4) +
                StringHelper.getPadding("-", 19) + StringHelper.getPadding(" ", 4) +
                StringHelper.getPadding("-", 19));

        skipRow();
    }

    /**
     * Same layout as the invoice signatures, but with a "delivered by" label and three blank rows
     * for signing.
     */
    private void printPotpisiOtpremnica() throws PrintException {
        String isporucio = StringHelper.padRight(TEXT_ISPORUCIO, 23);
        String vozac = StringHelper.padRight(TEXT_VOZAC, 23);
        String kupac = StringHelper.padRight(TEXT_KUPAC2, 19);

        printRow(1, isporucio + vozac + kupac);

        skipRow(3);

        printRow(1, StringHelper.getPadding("-", 19) + StringHelper.getPadding(" ", 4) +
                StringHelper.getPadding("-", 19) + StringHelper.getPadding(" ", 4) +
                StringHelper.getPadding("-", 19));

        skipRow();
    }

    /**
     * Prints the company header: zag_1 in the tall font (escaped for CPCL), zag_2 in normal bold,
     * then zag_3 and zag_4 plain, a rule, and zag_5 below it. Empty header lines are skipped, but
     * the rule always prints.
     */
    protected void PrintTvrtkaZaglavlje() throws PrintException {
        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_1)) {
            if (settings.printerType == PrinterType.BLUETOOTH_CPCL) {
                printRow(1, codes.FontHigh_On + zamijeniHrvSlovaCPLC(settings.atributi.zag_1) + codes.FontHigh_Off);
            } else {
                printRow(1, codes.FontHigh_On + settings.atributi.zag_1 + codes.FontHigh_Off);

            }
        }
        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_2))
            printRow(1, codes.FontNormal_On + codes.FontBold_On + settings.atributi.zag_2 + codes.FontBold_Off);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_3))
            printRow(1, settings.atributi.zag_3);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_4))
            printRow(1, settings.atributi.zag_4);

        printRow(1, line);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_5))
            printRow(1, settings.atributi.zag_5);


        skipRow();
    }

    /**
     * Leaves three blank rows for signing, then prints a 30-character underline and the centred
     * caption. Both rows are given iPageWidth - 30 = 34 as their first argument.
     */
    protected void PrintRobuPreuzeo() throws PrintException {
        skipRow(3);

        printRow(iPageWidth - 30, StringHelper.getPadding("_", 30));
        printRow(iPageWidth - 30, alignTextCenter(TEXT_ROBU_PREUZEO, 30));

        skipRow();
    }

    /**
     * Appends the configured footer text, or just an empty line, directly to the document buffer
     * with CRLF instead of through printRow.
     */
    protected void PrintDnoDokumenta() {
        if (!StringUtil.isNullOrEmpty(settings.atributi.dnoRacuna))
            document.append(settings.atributi.dnoRacuna + "\r\n");
        else
            document.append("\r\n");
    }

    // CPCL printers need Croatian letters escaped with a backslash
    private String zamijeniHrvSlovaCPLC(String text) {

        // Each replace targets one letter, and the added backslash is never matched by a later
        // replace, so running them in sequence escapes every occurrence exactly once.
        text = text.replace("Č", "\\Č");
        text = text.replace("č", "\\č");
        text = text.replace("Ć", "\\Ć");
        text = text.replace("ć", "\\ć");
        text = text.replace("Đ", "\\Đ");
        text = text.replace("đ", "\\đ");
        text = text.replace("\u0160", "\\"
                + "\u0160");
        text = text.replace("\u0161", "\\"
                + "\u0161");


        text = text.replace("\u017d", "\\"
                + "Ž");
        text = text.replace("ž", "\\"
                + "ž");

        return text;
    }

    private void printNapomena() throws PrintException {
        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            skipRow();
            printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
        }
    }

    /**
     * One VAT bucket holding the rate, the summed base and the summed tax of all items at that
     * rate.
     */
    private class PdvGrupa {
        double pdv;
        double osnovica;
        double pdvIznos;
    }
}
