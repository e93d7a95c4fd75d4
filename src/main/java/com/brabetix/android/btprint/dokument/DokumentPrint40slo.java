/*
 * Prints sales documents on a 40-column receipt printer with Slovene labels, choosing one layout
 * from the numeric transaction type in the shared settings. The constructor picks the control-code
 * set for the printer type, replaces the inherited label fields with Slovene text and fixes the
 * page width. PrintDokument then sends control to one print sequence, which writes header, title,
 * customer block, document data, items, totals and footer in a fixed order, and closes with
 * EndPrint. The running totals (KolicinaUkupno, IznosUkupno, PorezUkupno, Sveukupno) are fields
 * shared with the superclass: the item printers reset them and then fill them. Type 27 uses its
 * own layout, with no prices and with a note for each line.
 */
package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.EscCode;
import com.brabetix.android.btprint.FormattingCodes;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Contact;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;
import com.zebra.sdk.comm.ConnectionException;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Overrides the 60-column parent's layouts and label texts so that documents fit a 40-character
 * line.
 */
public class DokumentPrint40slo extends DokumentPrint60 {

    /**
     * Labels used only by the type-27 layout. TEXT_ZAKLJUCNICA is its title; the other two head
     * the packaging and quantity columns in printArtikliZakljucnica.
     */
    private final String TEXT_PAKIRANJE2 = "KART";
    private final String TEXT_ZAKLJUCNICA = "PRIPOROČILO NAROČILA";
    private final String TEXT_KOL2 = "KOM";

    public DokumentPrint40slo(RacunPostavke postavke, int width) {
        super(postavke, width);
        postavi(postavke, "sl");

        // Picks the control codes for the printer type. Any type other than ESC or CPCL gets an
        // empty anonymous FormattingCodes subclass, which supplies only the base class's codes.
        if (postavke.printerType == PrinterType.BLUETOOTH_ESC) {
            codes = new EscCode();
        } else if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
            codes = new CpclCode("sl");
        } else {
            codes = new FormattingCodes() {
            };
        }

        // Overwrites the inherited label fields. Every print method below reads these fields, so
        // they must be set before any printing starts.
        setLanguage();

        // Forces the width to 40 whatever width was passed to super. The separator is built only
        // after this, so it is 39 dashes (40 - 1).
        iPageWidth = 40;
        line = StringHelper.getPadding("-", this.iPageWidth - 1);
    }

    /**
     * Assigns Slovene text to each inherited label field used by the layouts. These assignments
     * are the only place where the document's language changes.
     */
    private void setLanguage() {
        TEXT_VOZAC = "Voznik";
        TEXT_PU_BROJ = "PU število:";
        TEXT_NAC_PLAC = "Nač.plač:";
        TEXT_NAR_KUPC = "Nar.stra:";
        TEXT_DAT_DOSP = "Dat.zap:";
        TEXT_DAT_DOK = "Dat.dok:";
        TEXT_OIB = "OIB:";
        TEXT_KUPAC2 = "Stranka";
        TEXT_R1_MALOPRODAJNI_RACUN = "R1 - MALOPRODAJNI RAČUN";
        TEXT_OTPREMA_NA_ADRESU = "Odpremo na naslov:";
        TEXT_NALOG_BROJ = "Račun številka:";
        TEXT_PUTNIK = "Potnik:";
        TEXT_DATUM_DOKUMENTA = "Datum dokumenta:";
        TEXT_SVEUKUPNO2 = "SKUPAJ";
        TEXT_NEOPOREZIVA_OSNOVICA = "Osnova";
        TEXT_OPOREZIVA_OSNOVICA = "Davek osnova";
        TEXT_UKUPNO_RABAT = "Rabat znesek";
        TEXT_KOM = "kom";
        TEXT_VRIJEDNOST = "Cena";
        TEXT_PAKIRANJE = "JMJ";
        TEXT_PRINTING_NOT_SUPPORTED = "Nepodprte transakcije za tiskanje.";
        TEXT_STRANICA = "Stranica:";
        TEXT_ROBU_PREUZEO = "(Robu preuzeo/la)";
        TEXT_JIR = "JIR:";
        TEXT_ZKI = "ZKI:";
        TEXT_STORNO = "STORNO";
        TEXT_PREDRACUN = "PREDRAČUN";
        TEXT_RACUN_OTPREMNICA = "RAČUN-DOBAVNICA";
        TEXT_R2_MALOPRODAJNI_RACUN = "R2 - MALOPRODAJNI RAČUN";
        TEXT_STORNO_OTPREMNICE = "STORNO DOBAVNICA";
        TEXT_OTPREMNICA = "DOBAVNICA";
        TEXT_MALOPRODAJNI_RACUN = "MALOPRODAJNI RAČUN";
        TEXT_VELEPRODAJNA_NARUDZBA = "VELEPRODAJNA NARUDŽBA";
        TEXT_MALOPRODAJNA_NARUDZBA = "MALOPRODAJNA NARUDŽBA";
        TEXT_RACUN = "RAČUN";
        TEXT_ROK_VAZENJA_PREDRACUNA = "Rok važenja predračuna";
        TEXT_DATUM_PREDRACUNA = "Datum predračuna";
        TEXT_MJESTO_IZDAVANJA = "Mesto izdavanja";
        TEXT_DATUM_IZDAVANJA = "Datum izdavanja";
        TEXT_FAKTURIRAO2 = "Fakturirao";
        TEXT_NAPOMENA = "Opomba:";
        TEXT_UKUPNO = "Skupaj";
        TEXT_PDV_LABEL = "%DDV";
        TEXT_RABAT = "%Rab.";
        TEXT_CIJENA = "Cena";
        TEXT_KOL = "Količ.";
        TEXT_NAZIV_PROIZVODA = "Naziv artikla";
        TEXT_SIFRA = "Šifra";
        TEXT_PDV_IZNOS = "DDV";
        TEXT_OSNOVICA = "Osnovica";
        TEXT_PDV = "DDV %";
        TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA = "Ko se plačujejo številko računa.";
    }

    @Override
    public boolean PrintDokument() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {

        // Type codes map to layouts: 0 is a pro-forma; 1, 2, 7 and 8 are retail; 3, 4, 11 and 12
        // are wholesale invoices; 9 and 10 are delivery notes; 13 and 14 are R1/R2 retail; 27 is
        // the summary order. Any other code throws, so nothing is printed for it.
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        switch (vrstaTransakcije) {
            case 0:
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
            case 9:
            case 10:
                PrintVPOtpremnica();
                break;
            case 13:
            case 14:
                PrintMPR1Racun();
                break;
            case 27:
                PrintZakljucnica();
                break;
            default: {
                throw new PrintException(TEXT_PRINTING_NOT_SUPPORTED);
            }
        }

        // True is returned only after a layout completes. Layout failures propagate as exceptions
        // rather than as false.
        return true;
    }

    @Override
    protected void PrintVPOtpremnica() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {

        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;
        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        PrintOtpremnicaPodaci();
        // Clears the shared flag before the item list. It is not restored afterwards, so it stays
        // false for any later use of the same settings.
        settings.ispisSvihIznosa = false;
        PrintArtikliOtpremnica();

        // The "goods received" signature block is added only for type codes of 5 or above.
        if (vrstaTransakcije >= 5) {
            PrintRobuPreuzeo();
        }
        PrintDnoDokumenta();
        EndPrint();
    }

    @Override
    protected void PrintVPRacun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {

        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        // PrintArtikli below feeds the base and tax for each line into AddPoreziStavka, so
        // PrintPorez must run after it.
        PrintFakturaVPPodaci(vrstaTransakcije);
        PrintArtikli();
        PrintPorez();
        printFiskalizacija();
        PrintPlacanje();
        printPotpisi();
        PrintDnoDokumenta();

        EndPrint();
    }

    /**
     * Layout for type 27: customer block without due date or payment, the salesperson and number,
     * then items with notes instead of prices. It has no tax or payment section.
     */
    private void PrintZakljucnica() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;
        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        printKupacPodaciZakljucnica();
        printZakljucnicaPodaci();
        printArtikliZakljucnica();
        printNapomenaPutnika();
        PrintDnoDokumenta();
        EndPrint();
    }

    @Override
    protected void PrintPlacanje() throws PrintException {
        // For payment methods whose code is "vir" in any letter case, prints the reminder to quote
        // the invoice number. It comes before the inherited payment block.
        if (ConfigHelper.getNacinPlacanjaSifraById(settings.dokument.nacinPlacanjaId).equalsIgnoreCase("vir")) {
            printRow(1, TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA);
        }

        super.PrintPlacanje();
    }


    /**
     * Prints each item as two rows, code plus name and then quantity, unit, price, VAT %, discount
     * and value. It accumulates the totals and prints the summary block. It also resets the shared
     * totals first, so calling it twice does not double them.
     */
    private void PrintArtikli() throws PrintException {

        KolicinaUkupno = 0.0;
        IznosUkupno = 0.0;
        PorezUkupno = 0.0;
        double RabatUkupno = 0.0;
        double oporezivoUkupno = 0.0;
        double neoporezivoUkupno = 0.0;
        Sveukupno = 0.0;
        String Stavka1;
        String Stavka2;
        String Header1;
        String Header2;

        // Column widths are 14 for the code, and 7, 4, 10, 5, 8 and 11 on the second row. Each
        // item cell below is padded to its header's length, so values line up under the headings.
        String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 14);
        String NazivHeader = TEXT_NAZIV_PROIZVODA;
        String KolicinaHeader = StringHelper.padRight(TEXT_KOL, 7);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE, 4);
        String CijenaHeader = StringHelper.padLeft(TEXT_CIJENA, 10);
        String pdvHeader = StringHelper.padLeft(TEXT_PDV_LABEL, 5);
        String RabatOHeader = StringHelper.padLeft(TEXT_RABAT, 8);
        String ukupnoHeader = StringHelper.padLeft(TEXT_VRIJEDNOST, 11);

        Header1 = SifraHeader + NazivHeader;
        Header2 = KolicinaHeader + jedinicaHeader + CijenaHeader + pdvHeader + RabatOHeader + ukupnoHeader;

        printRow(1, line);
        printRow(1, Header1);
        printRow(1, Header2);
        printRow(1, line);

        for (DokumentStavka stav : settings.dokument.stavke) {
            Stavka1 = "";
            Stavka2 = "";

            Stavka1 += StringHelper.padRight(stav.sifra, SifraHeader.length()); // Sifra

            String ProizvodNaziv = stav.naziv;
            Stavka1 += ProizvodNaziv; // Naziv

            // When the packaging conversion differs from 1, the quantity cell shows the package
            // count and conversion joined by "x" instead of the plain quantity.
            if (stav.pakiranje != null && stav.pakiranje.pretvorba != 1)
                Stavka2 += StringHelper.padLeft(String.valueOf(stav.pakiranje.kolicinaPakiranja) + "x" + String.valueOf(stav.pakiranje.pretvorba), KolicinaHeader.length()); // Kolicina
            else
                Stavka2 += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length()); // Kolicina

            Stavka2 += StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length()); // Jedinica
            Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader.length()); // Cijena
            // A negative tax percentage is shown as 0.
            Stavka2 += StringHelper.padLeft(StringHelper.formatDiscount(stav.porezPostotak < 0 ? 0 : stav.porezPostotak), pdvHeader.length());
            // Lines with no display discount show " - " in the discount column.
            Stavka2 += StringHelper.padLeft(stav.prikazRabat == null ? " - " : stav.prikazRabat, RabatOHeader.length()); // Rabat%
            Stavka2 += StringHelper.padLeft(StringHelper.formatCurrency(stav.ukupnoIznos), ukupnoHeader.length()); // Vrijednost

            KolicinaUkupno += stav.kolicina;
            IznosUkupno += stav.iznos;
            PorezUkupno += stav.porezIznos;
            Sveukupno += stav.ukupnoIznos;
            RabatUkupno += stav.rabatIznos;
            // Splits the net amount between tax bases by whether tax was charged. For example,
            // iznos 100 with rabatIznos 10 and porezIznos 0 adds 90 to the untaxed base; the same
            // line with porezIznos 22 adds 90 to the taxed base instead.
            if (stav.porezIznos <= 0)
                neoporezivoUkupno += (stav.iznos - stav.rabatIznos);
            else
                oporezivoUkupno += (stav.iznos - stav.rabatIznos);

            printRow(1, Stavka1);
            printRow(1, Stavka2);

            // Registers this line's rate, base and tax so that the per-rate summary can be printed
            // later by PrintPorez.
            AddPoreziStavka(stav.porezPostotak, stav.osnovicaIznos, stav.porezIznos);
        }

        printRow(1, line);

        // Each summary label is padded to 27 (40 - 13) and the amount to the 11-wide value column,
        // so the amounts end at column 38 beside the 39-dash separator.
        Stavka1 = StringHelper.padLeft(TEXT_VRIJEDNOST, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(IznosUkupno), ukupnoHeader.length());
        // Bold is switched on here and only switched off after the grand total, so the whole
        // summary block prints bold.
        printRow(1, codes.FontBold_On + Stavka1);

        Stavka1 = StringHelper.padLeft(TEXT_UKUPNO_RABAT, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(RabatUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        Stavka1 = StringHelper.padLeft(TEXT_OPOREZIVA_OSNOVICA, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(oporezivoUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        Stavka1 = StringHelper.padLeft(TEXT_NEOPOREZIVA_OSNOVICA, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(neoporezivoUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        Stavka1 = StringHelper.padLeft(TEXT_PDV_IZNOS, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(PorezUkupno), ukupnoHeader.length());
        printRow(1, Stavka1);

        // A 20-dash rule (half of 40) is drawn above the grand total.
        printRow(iPageWidth / 2, StringHelper.getPadding("-", iPageWidth / 2));

        Stavka1 = StringHelper.padLeft(TEXT_SVEUKUPNO2, iPageWidth - 13);
        Stavka1 += StringHelper.padLeft(StringHelper.formatCurrency(Sveukupno), ukupnoHeader.length());
        printRow(1, Stavka1 + codes.FontBold_Off);

        skipRow();
    }

    /**
     * Item list for type 27, with no prices. Each item prints its code and name, then its
     * quantity, its packaging or unit, and a note. Only the quantity total is accumulated.
     */
    private void printArtikliZakljucnica() throws PrintException {
        KolicinaUkupno = 0.0;
        String stavka1;
        String stavka2;
        String header1;
        String header2;

        String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 15);
        String NazivHeader = TEXT_NAZIV_PROIZVODA;
        String KolicinaHeader = StringHelper.padRight(TEXT_KOL2, 7);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE2, 6);
        String napomenaHeader = StringHelper.padLeft(TEXT_NAPOMENA, 32);

        header1 = SifraHeader + NazivHeader;
        header2 = KolicinaHeader + jedinicaHeader + napomenaHeader;

        printRow(1, line);
        printRow(1, header1);
        printRow(1, header2);
        printRow(1, line);

        for (DokumentStavka stav : settings.dokument.stavke) {
            stavka1 = "";
            stavka2 = "";

            stavka1 += StringHelper.padRight(stav.sifra, SifraHeader.length()); // Sifra

            String ProizvodNaziv = stav.naziv;
            stavka1 += ProizvodNaziv; // Naziv

            // The quantity always goes first here; packaging then takes the unit column. This
            // differs from PrintArtikli, where packaging replaces the quantity.
            stavka2 += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length()); // Kolicina
            if (stav.pakiranje != null && stav.pakiranje.pretvorba != 1)
                stavka2 += StringHelper.padLeft(String.valueOf(stav.pakiranje.kolicinaPakiranja) + "x" + String.valueOf(stav.pakiranje.pretvorba), jedinicaHeader.length()); // Kolicina
            else
                stavka2 += StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length()); // Jedinica

            // The line's own note wins. Otherwise the note is looked up in the price list by item
            // code and the document's price list id.
            if (!StringUtil.isNullOrEmpty(stav.napomena)) {
                stavka2 += StringHelper.padLeft(stav.napomena, napomenaHeader.length()); // Napomena
            } else {
                String napomena = null;
                try {
                    napomena = Application.getDbHandler().getCjenikBySifraCjenikId(stav.sifra, settings.dokument.cjenikId).napomena;
                } catch (NoDataException ignored) {
                }

                if (napomena != null) {
                    stavka2 += StringHelper.padLeft(napomena, napomenaHeader.length()); // Napomena
                }
            }

            KolicinaUkupno += stav.kolicina;

            printRow(1, stavka1);
            printRow(1, stavka2);
        }

        printRow(1, line);
        skipRow();
    }


    /**
     * Prints the salesperson and the document number in two 19-character columns ((40 - 1) / 2),
     * then the delivery address under its own heading.
     */
    @Override
    protected void PrintFakturaVPPodaci(int vrstaTransakcije) throws PrintException {
        int colWidth = (iPageWidth - 1) / 2;
        String putniktHeader = StringHelper.padRight(TEXT_PUTNIK, colWidth);
        String nalogHeader = StringHelper.padRight(TEXT_NALOG_BROJ, colWidth);
        String otpremaHeader = StringHelper.padRight(TEXT_OTPREMA_NA_ADRESU, colWidth);
        StringBuffer header = new StringBuffer();
        header.append(putniktHeader);
        header.append(nalogHeader);

        printRow(1, header.toString());

        String fakturirao = settings.dokument.putnikNaziv;
        // Falls back to the configured salesperson name when the document has none.
        if (fakturirao == null)
            fakturirao = ConfigHelper.getPutnikNaziv();
        String nalog = String.valueOf(settings.dokument.brojDokumenta);
        String[] otprema = null;
        String stavka;

        Contact k = settings.lokacija.kontakt;

        if (k != null) {
            // With a contact, the address parts are name, street, and "zip city". The city is
            // appended after a space, or stands alone when there is no zip.
            otprema = new String[]{settings.lokacija.naziv, k.streetAddress, k.zip};
            if (k.city != null)
                otprema[2] = (otprema[2] == null ? "" : otprema[2] + " ") + k.city;
        } else if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
            // Without a contact, the comma-separated address string is used as is; its parts are
            // not trimmed here.
            otprema = settings.lokacija.adresa1.split(",");
        }

        stavka = StringHelper.padRight(fakturirao, colWidth) + StringHelper.padRight(nalog, colWidth);
        printRow(1, stavka);

        printRow(1, "");
        printRow(1, otpremaHeader.toString());
        if (otprema != null) {
            // Starts at index 1, so the first part (the location name, or the first
            // comma-separated piece) is not printed. Null parts, such as a missing street, are
            // skipped.
            for (int i = 1; i < otprema.length; i++) {
                if (otprema[i] != null) printRow(1, otprema[i]);
            }
        }

    }

    /**
     * Same two-column salesperson and number header as the wholesale layout, followed by the
     * document note wrapped across lines when one is present.
     */
    private void printZakljucnicaPodaci() throws PrintException {
        int colWidth = (iPageWidth - 1) / 2;
        String putniktHeader = StringHelper.padRight(TEXT_PUTNIK, colWidth);
        String nalogHeader = StringHelper.padRight(TEXT_NALOG_BROJ, colWidth);
        StringBuffer header = new StringBuffer();
        header.append(putniktHeader);
        header.append(nalogHeader);

        printRow(1, header.toString());

        String fakturirao = settings.dokument.putnikNaziv;
        if (fakturirao == null)
            fakturirao = ConfigHelper.getPutnikNaziv();
        String nalog = String.valueOf(settings.dokument.brojDokumenta);
        String stavka;

        stavka = StringHelper.padRight(fakturirao, colWidth) + StringHelper.padRight(nalog, colWidth);
        printRow(1, stavka);

        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            printRow(1, "");
            printRowWrapped(1, TEXT_NAPOMENA + ": " + settings.dokument.napomena);
        }

        printRow(1, "");

    }

    /**
     * Builds the title from the transaction type and the generated document number. It prints the
     * title enlarged and centred, then returns to normal font. Type codes not listed keep the
     * plain "RAČUN" title with no number.
     */
    private void PrintNazivBrojFakture(int vrstaTransakcijeId) throws PrintException {

        // Format fakture
        String nazivFakture = TEXT_RACUN;
        final PrintURBrojGenerator brojGen = new PrintURBrojGenerator(settings.dokument, settings.putnikPrefiks);
        final String urBroj = brojGen.generateUrBroj();
        boolean printR1 = false;

        switch (vrstaTransakcijeId) {
            case 0: {
                nazivFakture = TEXT_PREDRACUN + " " + urBroj;
                break;
            }
            case 1:
            case 2: {
                nazivFakture = TEXT_MALOPRODAJNA_NARUDZBA + " " + urBroj;
                break;
            }
            case 3:
            case 4: {
                nazivFakture = TEXT_VELEPRODAJNA_NARUDZBA + " " + urBroj;
                break;
            }
            case 7:
            case 8: {
                nazivFakture = TEXT_MALOPRODAJNI_RACUN + " " + urBroj;
                break;
            }
            case 9: {
                nazivFakture = TEXT_OTPREMNICA + " " + urBroj;
                break;
            }
            case 10: {
                nazivFakture = TEXT_STORNO_OTPREMNICE + " " + urBroj;
                break;
            }
            case 11:
            case 12: {
                nazivFakture = TEXT_RACUN_OTPREMNICA + " " + urBroj;
                printR1 = true;
                break;
            }
            case 13:
            case 14: {
                // For 13 and 14 the invoice kind attribute decides the title: any value containing
                // "R2" gives the R2 title, and anything else gives R1.
                if (settings.atributi.vrstaRacuna.contains("R2"))
                    nazivFakture = TEXT_R2_MALOPRODAJNI_RACUN + " " + urBroj;
                else
                    nazivFakture = TEXT_R1_MALOPRODAJNI_RACUN + " " + urBroj;
                break;
            }
            case 27:
            case 28: {
                nazivFakture = TEXT_ZAKLJUCNICA + " " + urBroj;
                break;
            }


        }

        // Reversed documents get the storno prefix, unless the title already contains it. Type 10,
        // for example, keeps "STORNO DOBAVNICA" without gaining a second prefix.
        if (settings.dokument.getStorno() && !nazivFakture.contains(TEXT_STORNO)) {
            nazivFakture = TEXT_STORNO + " " + nazivFakture;
        }

        // Types 11 and 12 also print a tall "R1" mark at position 34 (40 - 6).
        if (printR1) printRow(iPageWidth - 6, codes.FontHigh_On + "R1");

        // CPCL printers centre the text with the printer's own CENTER command and need the special
        // letters escaped. Alignment must be set back to LEFT afterwards, or every later row would
        // also be centred.
        if (settings.printerType == PrinterType.BLUETOOTH_CPCL) {
            printCommand("! U1 CENTER\r\n");
            printCommand(codes.FontHigh_On);
            printRowWrapped(1, zamijeniHrvSlovaCPLC(nazivFakture), true);
            printCommand(codes.FontHigh_Off);
            printCommand("! U1 LEFT\r\n");
        } else {
            // Other printers are centred by padding the title text to the 40-column width.
            printRow(1, codes.FontHigh_On + alignTextCenter(nazivFakture, iPageWidth) + codes.FontHigh_Off);
        }

        printRow(1, codes.FontNormal_On);
    }

    /**
     * Prints the customer block and then the date, due date, order and payment lines. Unused slots
     * in both 8-slot arrays stay null and are skipped, so they take no rows.
     */
    private void PrintKupacPodaci() throws PrintException {
        String[] kupacPodaci = new String[8];
        String[] dodatniPodaci = new String[8];

        int pos = 0;
        int sirina = iPageWidth;

        // Types 1 and 7 print no customer details, only the date and payment lines.
        if (settings.vrstaTransakcijeOznaka != 1 && settings.vrstaTransakcijeOznaka != 7) {
            kupacPodaci[pos++] = TEXT_KUPAC2 + ": " + settings.lokacija.sifra;
            kupacPodaci[pos++] = codes.FontBold_On + StringHelper.padRight(StringUtil.safeString(settings.lokacija.naziv).trim(), sirina) + codes.FontBold_Off;

            Contact k = settings.lokacija.kontakt;

            if (k != null) {

                if (k.streetAddress != null) {
                    kupacPodaci[pos++] = StringHelper.padRight(k.streetAddress, sirina);
                }

                if (k.city != null) {
                    kupacPodaci[pos++] = StringHelper.padRight((k.zip == null ? "" : k.zip + " ") + k.city, sirina);
                }
            } else {

                if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
                    String[] adrese = settings.lokacija.adresa1.split(",");
                    // Address parts beyond the free slots are dropped rather than overrunning the
                    // array.
                    for (int i = 0; i < adrese.length && pos < kupacPodaci.length; i++) {
                        kupacPodaci[pos++] = StringHelper.padRight(adrese[i].trim(), sirina);
                    }
                }
            }

            if (k != null && k.oib != null)
                kupacPodaci[pos++] = StringHelper.padRight(TEXT_OIB + " " + k.oib.trim(), sirina);
        }
        // The empty string in slot 0 is not null, so it still prints as a blank separator row.
        dodatniPodaci[0] = "";
        // Locale.US keeps the timestamp digits in ASCII form whatever the device locale is.
        dodatniPodaci[1] = TEXT_DAT_DOK + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(settings.dokument.datumVrijeme);
        dodatniPodaci[2] = TEXT_DAT_DOSP + " " + sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute));
        // Only the label is printed; no value follows it.
        dodatniPodaci[3] = TEXT_NAR_KUPC;
        dodatniPodaci[4] = TEXT_NAC_PLAC + " " + settings.nacinPlacanja;

        //Ispis
        for (int row = 0; row < kupacPodaci.length; row++) {
            if (kupacPodaci[row] != null)
                printRow(1, kupacPodaci[row]);
        }

        printRow(0, "");
        for (int row = 0; row < dodatniPodaci.length; row++) {
            if (dodatniPodaci[row] != null)
                printRow(1, dodatniPodaci[row]);
        }
        skipRow();
    }

    /**
     * Same customer block as PrintKupacPodaci, but the extra section holds only the document
     * timestamp.
     */
    private void printKupacPodaciZakljucnica() throws PrintException {
        String[] kupacPodaci = new String[8];
        String[] dodatniPodaci = new String[8];

        int pos = 0;
        int sirina = iPageWidth;

        if (settings.vrstaTransakcijeOznaka != 1 && settings.vrstaTransakcijeOznaka != 7) {
            kupacPodaci[pos++] = TEXT_KUPAC2 + ": " + settings.lokacija.sifra;
            kupacPodaci[pos++] = codes.FontBold_On + StringHelper.padRight(StringUtil.safeString(settings.lokacija.naziv).trim(), sirina) + codes.FontBold_Off;

            Contact k = settings.lokacija.kontakt;

            if (k != null) {

                if (k.streetAddress != null) {
                    kupacPodaci[pos++] = StringHelper.padRight(k.streetAddress, sirina);
                }

                if (k.city != null) {
                    kupacPodaci[pos++] = StringHelper.padRight((k.zip == null ? "" : k.zip + " ") + k.city, sirina);
                }
            } else {

                if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
                    String[] adrese = settings.lokacija.adresa1.split(",");
                    for (int i = 0; i < adrese.length && pos < kupacPodaci.length; i++) {
                        kupacPodaci[pos++] = StringHelper.padRight(adrese[i].trim(), sirina);
                    }
                }
            }

            if (k != null && k.oib != null)
                kupacPodaci[pos++] = StringHelper.padRight(TEXT_OIB + " " + k.oib.trim(), sirina);
        }
        dodatniPodaci[0] = TEXT_DAT_DOK + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(settings.dokument.datumVrijeme);

        //Ispis
        for (int row = 0; row < kupacPodaci.length; row++) {
            if (kupacPodaci[row] != null)
                printRow(1, kupacPodaci[row]);
        }

        printRow(0, "");
        for (int row = 0; row < dodatniPodaci.length; row++) {
            if (dodatniPodaci[row] != null)
                printRow(1, dodatniPodaci[row]);
        }
        skipRow();
    }

    /**
     * Prints labelled signature lines for the invoicer and driver side by side, then one for the
     * customer below. Labels are padded to 23 columns, and the second dash line starts at 19 + 4 =
     * 23, under its label.
     */
    private void printPotpisi() throws PrintException {
        String fakturirao = StringHelper.padRight(TEXT_FAKTURIRAO2, 23);
        String vozac = StringHelper.padRight(TEXT_VOZAC, 23);
        String kupac = StringHelper.padRight(TEXT_KUPAC2, 19);

        printRow(1, fakturirao + vozac);
        skipRow(2);
        printRow(1, StringHelper.getPadding("-", 19) + StringHelper.getPadding(" ", 4) + StringHelper.getPadding("-", 19));
        printRow(1, kupac);
        skipRow(2);
        printRow(1, StringHelper.getPadding("-", 19));
        skipRow();
    }

    private void printNapomenaPutnika() {
        if (!StringUtil.isNullOrEmpty(settings.putnikNapomena)) {
            skipRow();
            // The look-behind leaves existing \r\n pairs alone, so they do not become \r\r\n.
            printRow(1, settings.putnikNapomena.replaceAll("(?<!\r)\n", "\r\n")); // samostalni \n pretvara u \r\n
        }
    }

    /**
     * Three blank rows leave room to sign. The 25-character line starts at position 15 (40 - 25),
     * and the caption is centred within those 25 characters.
     */
    @Override
    protected void PrintRobuPreuzeo() throws PrintException {
        skipRow(3);
        printRow(iPageWidth - 25, StringHelper.getPadding("_", 25));
        printRow(iPageWidth - 25, alignTextCenter(TEXT_ROBU_PREUZEO, 25));
        skipRow();
    }

    /**
     * Puts a backslash before each of the listed accented capitals and lower-case letters, so
     * "RAČUN" becomes "RA\ČUN". Only the CPCL title path calls it.
     */
    private String zamijeniHrvSlovaCPLC(String text) {
        return text.replace("Č", "\\Č")
                .replace("č", "\\č")
                .replace("Ć", "\\Ć")
                .replace("ć", "\\ć")
                .replace("Đ", "\\Đ")
                .replace("đ", "\\đ")
                .replace("Š", "\\Š")
                .replace("š", "\\š")
                .replace("Ž", "\\Ž")
                .replace("ž", "\\ž");
    }


}
