/*
 * Prints English-language versions of sales documents, building on the DokumentPrint60 base class.
 * The constructor chooses formatting codes by printer type and then replaces the base-class label
 * fields with English text. Each overridden Print method writes its sections in a fixed order:
 * company header, centred title with document number, customer or date block, item table, optional
 * payment and footer sections, and finally EndPrint. All sections read the shared settings object
 * and use the base-class codes, line and iPageWidth fields. printArtikliOsnovno also resets and
 * fills the running totals.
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
import java.util.Locale;

public class DokumentPrint60eng extends DokumentPrint60 {
    /**
     * Month-first date pattern with no time part, used only for the due-date row in
     * PrintKupacPodaci.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy", Locale.US);

	public DokumentPrint60eng(RacunPostavke postavke, int pageWidth) {
        super(postavke, pageWidth);
        postavi(postavke, "en");

        // codes is assigned after super and postavi have run, so this value replaces anything
        // those calls put in it.
        if (postavke.printerType == PrinterType.BLUETOOTH_ESC) {
            codes = new EscCode();
        } else if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
            codes = new CpclCode("en");
        } else {
            // Printer types other than ESC and CPCL get an anonymous FormattingCodes with no
            // overrides, so they use that class's own code strings.
            codes = new FormattingCodes() {
            };
        }

        // This call runs last, so the English labels replace any label values set during
        // construction.
        setLanguage();
	}

    /**
     * The item columns take their widths from header strings padded from these labels, so the
     * label lengths shape the layout of every item row.
     */
    private void setLanguage() {
        TEXT_VOZAC="Driver";
        TEXT_PU_BROJ="Number:";
        TEXT_NAC_PLAC="Pay.Meth:";
        TEXT_NAR_KUPC="Cust:";
        TEXT_DAT_DOSP="Due date:";
        TEXT_DAT_DOK="Date:";
        TEXT_OIB="ID:";
        TEXT_KUPAC2="Buyer";
        TEXT_R1_MALOPRODAJNI_RACUN="R1 - RETAIL ACCOUNT";
        TEXT_OTPREMA_NA_ADRESU="Delivery address:";
        TEXT_NALOG_BROJ="Doc. number:";
        TEXT_PUTNIK="Operator:";
        TEXT_DATUM_DOKUMENTA="Date:";
        TEXT_SVEUKUPNO2="TOTAL";
        TEXT_NEOPOREZIVA_OSNOVICA="Untaxable subtotal";
        TEXT_OPOREZIVA_OSNOVICA="Taxable subtotal";
        TEXT_UKUPNO_RABAT="Total rebate";
        TEXT_KOM="pcs";
        TEXT_VRIJEDNOST="Amount";
        TEXT_PAKIRANJE="Pkg";
        TEXT_PRINTING_NOT_SUPPORTED="Printing not supported for this transaction.";
        TEXT_STRANICA="Page:";
        TEXT_ROBU_PREUZEO="(Received by)";
        TEXT_STORNO="CANCELLATION";
        TEXT_PREDRACUN="QUOTE";
        TEXT_RACUN_OTPREMNICA="BILL OF LADING - INVOICE";
        TEXT_R2_MALOPRODAJNI_RACUN="R2 - RETAIL ACCOUNT";
        TEXT_STORNO_OTPREMNICE="BILL OF LADING CANCELLATION";
        TEXT_OTPREMNICA="BILL OF LADING";
        TEXT_MALOPRODAJNI_RACUN="RECEIPT";
        TEXT_VELEPRODAJNA_NARUDZBA="PURCHASE ORDER";
        TEXT_MALOPRODAJNA_NARUDZBA="RETAIL ORDER";
        TEXT_RACUN="RECEIPT";
        TEXT_ROK_VAZENJA_PREDRACUNA="Quote expiry date";
        TEXT_DATUM_PREDRACUNA="Date of invoice";
        TEXT_MJESTO_IZDAVANJA="Place of issue";
        TEXT_DATUM_IZDAVANJA="Date of issue";
        TEXT_FAKTURIRAO2="Invoiced by";
        TEXT_NAPOMENA="note:";
        TEXT_UKUPNO="Total";
        TEXT_PDV_LABEL="%Tax";
        TEXT_RABAT="%Reb.";
        TEXT_CIJENA="Price";
        TEXT_KOL="Qty";
        TEXT_NAZIV_PROIZVODA="Product name";
        TEXT_SIFRA="Code";
        TEXT_PDV_IZNOS="Tax";
        TEXT_OSNOVICA="Subtotal";
        TEXT_PDV="Tax %";
        TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA="When paying please specify account number.";
    }

    @Override
    protected void PrintMPRacun() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        // Forces all amounts on for retail receipts. It writes to the shared settings object, so
        // the value carries over to later prints that use the same settings.
        settings.ispisSvihIznosa = true;

        // The transaction code chooses the title text in PrintNazivBrojFakture.
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintFakturaMPPodaci();
        printAdresaDostave();
        printArtikliOsnovno();
        PrintPlacanje();
        EndPrint();
    }

    @Override
    protected void PrintMPR1Racun() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        // An R1 receipt prints the customer block and PrintFakturaVPPodaci in place of the retail
        // date and operator block, and adds the document footer.
        settings.ispisSvihIznosa = true;

        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        PrintFakturaVPPodaci(vrstaTransakcije);
        printArtikliOsnovno();
        PrintPlacanje();
        PrintDnoDokumenta();
        EndPrint();
    }

    @Override
    protected void PrintVPOtpremnica() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        PrintOtpremnicaPodaci();

        // Turned off after the header blocks and before the item list. It is not restored, so
        // settings keep false after this print.
        settings.ispisSvihIznosa = false;

        PrintArtikliOtpremnica();

        // Only transaction codes 5 and above add the received-by block. For example, code 9 prints
        // it and code 4 does not.
        if (vrstaTransakcije >= 5) {
            PrintRobuPreuzeo();
        }

        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * A wholesale invoice inserts the delivery address between the customer block and the items.
     */
    @Override
    protected void PrintVPRacun() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        printAdresaDostave();
        printArtikliOsnovno();
        PrintPlacanje();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * A quote has no payment section: the items go straight to the footer.
     */
    @Override
    protected void PrintPredracun() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        PrintPredracunPodaci();
        printArtikliOsnovno();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * The free-goods document uses the same layout as the R1 receipt but leaves out the payment
     * section.
     */
    @Override
    protected void printGratis() throws PrintException, WrongMacAddressException, ConnectionException,
            BluetoothException {
        int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

        PrintTvrtkaZaglavlje();
        PrintNazivBrojFakture(vrstaTransakcije);
        PrintKupacPodaci();
        PrintFakturaVPPodaci(vrstaTransakcije);
        printArtikliOsnovno();
        PrintDnoDokumenta();
        EndPrint();
    }

    /**
     * Prints two rows per item: code and name first, then quantity, unit, price and amount
     * right-aligned under fixed headers (12+10+20+20 characters). The method then prints a total
     * row. It zeroes the totals first, so calling it again does not add to the previous sums.
     */
    private void printArtikliOsnovno() throws PrintException {
        // articles
        KolicinaUkupno = 0;
        Sveukupno = 0;

        String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 12);
        String NazivHeader = TEXT_NAZIV_PROIZVODA;
        String KolicinaHeader = StringHelper.padLeft(TEXT_KOL, 12);
        String jedinicaHeader = StringHelper.padLeft(TEXT_PAKIRANJE, 10);
        String CijenaHeader = StringHelper.padLeft(TEXT_CIJENA, 20);
        String ukupnoHeader = StringHelper.padLeft(TEXT_VRIJEDNOST, 20);

        String Header1 = SifraHeader + NazivHeader;
        String Header2 = KolicinaHeader + jedinicaHeader +
                CijenaHeader + ukupnoHeader;

        printRow(1, line);
        printRow(1, Header1);
        printRow(1, Header2);
        printRow(1, line);

        // Each item adds to the totals and prints its own pair of rows. An empty item list prints
        // only the headers, separators and a total of zero.
        for (DokumentStavka stav : settings.dokument.stavke) {

            String Stavka1 = "";
            String Stavka2 = "";

            // Sifra
            Stavka1 = Stavka1 + StringHelper.padRight(stav.sifra, SifraHeader.length());
            //
            // Naziv
            String ProizvodNaziv = stav.naziv;
            //
            Stavka1 = Stavka1 + ProizvodNaziv;

            // The quantity is printed raw through String.valueOf, with no number formatting.
            Stavka2 = Stavka2 + StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length());

            // jedinica
            if (stav.pakiranje != null && stav.pakiranje.pretvorba != 1) {
                Stavka2 = Stavka2 + StringHelper.padLeft(
                        String.valueOf(stav.pakiranje.kolicinaPakiranja) + "x" +
                                String.valueOf(stav.pakiranje.pretvorba), jedinicaHeader.length());
            } else {
                Stavka2 = Stavka2 + StringHelper.padLeft(TEXT_KOM, jedinicaHeader.length());
            }

            // Cijena
            Stavka2 = Stavka2 + StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader
                    .length());

            // Iznos
            Stavka2 = Stavka2
                    + StringHelper.padLeft(StringHelper.formatCurrency(stav.ukupnoIznos), ukupnoHeader.length());

            // KolicinaUkupno is summed here but this method never prints it. Only Sveukupno
            // appears in the total row.
            KolicinaUkupno += stav.kolicina;
            Sveukupno += stav.ukupnoIznos;

            printRow(1, Stavka1);
            printRow(1, Stavka2);
        }

        printRow(1, line);

        // Total Row
        String Stavka1 = StringHelper.padLeft(TEXT_SVEUKUPNO2, iPageWidth - ukupnoHeader.length() - 2);
        // The label is padded to iPageWidth minus the amount width minus 2. With width 64 the
        // label fills 42 characters, the amount 20 more, so the amount ends two columns before the
        // page edge.
        Stavka1 = Stavka1 + StringHelper.padLeft(StringHelper.formatCurrency(Sveukupno), ukupnoHeader.length());
        printRow(1, Stavka1 + codes.FontBold_Off);

        skipRow();
    }

    /**
     * Retail data block: the document date and time, then the operator, then an optional note set
     * off by a blank row.
     */
    private void PrintFakturaMPPodaci()
            throws PrintException {

        // putnik
        String fakturirao = settings.dokument.putnikNaziv;
        // The operator name falls back to the configured one when the document has none. The
        // operator row is skipped only when both are null.
        if (fakturirao == null)
            fakturirao = ConfigHelper.getPutnikNaziv();

        SimpleDateFormat usSdf = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss", Locale.US); // US format za print

        printRow(1, TEXT_DATUM_DOKUMENTA + " "
                + usSdf.format(settings.dokument.datumVrijeme));
        if (fakturirao != null) {
            printRow(1, TEXT_PUTNIK + " " + fakturirao);
        }

        // note
        if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
            printRow(1, "");
            printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
        }
    }

    /**
     * The heading row is printed even when no address lines follow. With a contact, up to three
     * lines print: location name, street, and zip plus city, with null entries skipped. Without
     * one, adresa1 is split on commas and each part is printed untrimmed.
     */
    private void printAdresaDostave() throws PrintException {
        printRow(1, TEXT_OTPREMA_NA_ADRESU);

        String[] otprema = null;
        Contact k = settings.lokacija.kontakt;
        if (k != null) {
            otprema = new String[]{
                    settings.lokacija.naziv,
                    k.streetAddress,
                    k.zip
            };

            if (k.city != null) {
                // The city is appended to the zip after a space, for example "10000" and "Town"
                // give "10000 Town". A null zip leaves just "Town".
                otprema[2] = (otprema[2] == null ? "" : otprema[2] + " ") + k.city;
            }
        } else if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
            // Parts keep their leading spaces, so "Main St 1, 10000 Town" prints " 10000 Town" as
            // its second line.
            otprema = settings.lokacija.adresa1.split(",");
        }

        // no contact and no address string: nothing to print
        if (otprema == null)
            return;

        for (int i = 0; i < otprema.length; i++) {
            if (otprema[i] != null)
                printRow(1, otprema[i]);
        }
    }

    /**
     * Builds the centred title from the transaction code and the number from PrintURBrojGenerator.
     * Codes that match no case, such as 5 and 6, print the plain receipt label without a number.
     */
    private void PrintNazivBrojFakture(int vrstaTransakcijeId)
            throws PrintException {

        String nazivFakture = TEXT_RACUN;

        // broj racuna
        PrintURBrojGenerator brojGen = new PrintURBrojGenerator(settings.dokument, settings.putnikPrefiks);
        String urBroj = brojGen.generateUrBroj();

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
                break;
            }
            case 13:
            case 14: {
                // Codes 13 and 14 choose R2 whenever the account type contains "R2" anywhere, and
                // R1 otherwise.
                if (settings.atributi.vrstaRacuna.contains("R2")) {
                    nazivFakture = TEXT_R2_MALOPRODAJNI_RACUN
                            + " " + urBroj;
                } else {
                    nazivFakture = TEXT_R1_MALOPRODAJNI_RACUN
                            + " " + urBroj;
                }

                break;
            }
            default:
                break;
        }

        // A cancelled document gets the cancellation prefix unless the title already contains that
        // word. Code 10's title already does, so it is not doubled.
        if (settings.dokument.getStorno() && !nazivFakture.contains(TEXT_STORNO)) {
            nazivFakture = TEXT_STORNO + " " + nazivFakture;
        }

        if (settings.printerType == PrinterType.BLUETOOTH_CPCL) {
            printRow(1, codes.FontHigh_On +
                    alignTextCenter(nazivFakture, iPageWidth) + codes.FontHigh_Off);
        } else {
            printRow(1, codes.FontHigh_On +
                    alignTextCenter(nazivFakture, iPageWidth) + codes.FontHigh_Off);
        }

        // The normal-font code is sent as a row of its own, so later rows start from normal size.
        printRow(1, codes.FontNormal_On);
    }

    private void PrintKupacPodaci() throws PrintException {
        // Two columns of up to eight rows each; row i prints kupacPodaci[i] followed by
        // dodatniPodaci[i]. The adresa1 branch fills two rows plus one per comma part, up to
        // the array end; parts beyond six are not printed.
        String[] kupacPodaci = new String[8];

        String[] dodatniPodaci = new String[8];

        int pos = 0;

        // Width of the left column. For example, a page width of 64 gives 34, and the date text
        // follows directly after those 34 characters.
        int sirina = (iPageWidth / 2) + 2;

        // For codes 1 and 7 the left column stays empty, so only the date rows print.
        if ((settings.vrstaTransakcijeOznaka == 1) || (settings.vrstaTransakcijeOznaka == 7 /* fiskal */)) {
            // если фискал, ничего не нужно показывать(сами)
        } else {
            kupacPodaci[pos++] = StringHelper.padRight(TEXT_KUPAC2 +
                    ": " + settings.lokacija.sifra, sirina);
            // The bold codes wrap the padded cell, so their characters are not counted in the
            // column width.
            kupacPodaci[pos++] = codes.FontBold_On +
                    StringHelper.padRight(
                            StringUtil.safeString(settings.lokacija.naziv).trim(), sirina)
                    + codes.FontBold_Off;

            Contact k = settings.lokacija.kontakt;

            if (k != null) {
                // адрес
                if (k.streetAddress != null) {
                    kupacPodaci[pos++] = StringHelper.padRight(k.streetAddress, sirina);
                }

                // grad
                if (k.city != null) {
                    kupacPodaci[pos++] = StringHelper.padRight(
                            (k.zip == null ? "" : k.zip + " ") + k.city, sirina);
                }
            } else {
                // iz stringa splitaj adrese
                if (!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
                    String[] adrese = settings.lokacija.adresa1.split(",");

                    for (int j = 0; j < adrese.length && pos < kupacPodaci.length; j++) {
                        kupacPodaci[pos++] = StringHelper.padRight(adrese[j].trim(), sirina);

                    }
                }
            }

            // oib
            if (k != null && k.oib != null) {
                kupacPodaci[pos++] = StringHelper.padRight(TEXT_OIB + " " + k.oib.trim(), sirina);
            }
        }

        // datum racuna i datum dospijeca
        dodatniPodaci[0] = "";
        // The document date includes the time, while the due date on row 2 uses the date-only
        // formatter.
        dodatniPodaci[0] = TEXT_DAT_DOK
                + " "
                + new SimpleDateFormat("MM.dd.yyyy HH:mm:ss", Locale.US).format(settings.dokument
                .datumVrijeme);

        dodatniPodaci[2] = TEXT_DAT_DOSP + " " + sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute));


        // A row is printed when either column has text, so row 1 still prints the customer name
        // even though it has no right-column text.
        for (int row = 0; row < dodatniPodaci.length; row++) {
            if ((kupacPodaci[row] != null) || (dodatniPodaci[row] != null)) {
                printRow(1, (kupacPodaci[row] != null ? kupacPodaci[row] : "")
                        + (dodatniPodaci[row] != null ? dodatniPodaci[row] : ""));
            }
        }

        skipRow();
    }

    /**
     * Prints header lines zag_1 to zag_5, each only when it is non-empty. The separator line is
     * always printed between zag_4 and zag_5.
     */
    @Override
    protected void PrintTvrtkaZaglavlje() throws PrintException {
        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_1))
            if (settings.printerType == PrinterType.BLUETOOTH_CPCL)
                printRow(1, codes.FontHigh_On + settings.atributi.zag_1 + codes.FontHigh_Off);
            else
                printRow(1, codes.FontHigh_On + settings.atributi.zag_1 + codes.FontHigh_Off);


        // zag_2 first resets to normal font after the high-font first line, then prints in bold.
        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_2))
            printRow(1, codes.FontNormal_On +
                    codes.FontBold_On + settings.atributi.zag_2 + codes.FontBold_Off);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_3))
            printRow(1, settings.atributi.zag_3);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_4))
            printRow(1, settings.atributi.zag_4);

        printRow(1, line);

        if (!StringUtil.isNullOrEmpty(settings.atributi.zag_5))
            printRow(1, settings.atributi.zag_5);
    }
}
