/*
 * Builds a 130-column text document for an invoice, pro forma invoice, order or delivery note, and
 * sends it to print through the base class. PrintDokument picks one of five layouts from
 * settings.vrstaTransakcijeOznaka, and each layout calls the section printers in a fixed order:
 * company header, title, customer block, dates, items, VAT summary, payment text, signature and
 * footer. It then closes the last page and calls EndPrint. PrintArtikli fills the shared porezi
 * list that PrintPorez later reads, so items must print before the VAT summary. The overridden
 * printRow counts rows in iCurrentRow and closes a page with a rule and page number before a row
 * would pass iPageHeight - 3.
 */
package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.EscCode;
import com.brabetix.android.btprint.FileCode;
import com.brabetix.android.btprint.FormattingCodes;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.zebra.sdk.comm.ConnectionException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DokumentPrint130 extends DokumentPrint {
	/**
	 * Printed labels are protected and non-final, so code that can reach them may reassign them
	 * before printing to change the wording.
	 */
	protected String TEXT_NEPODRZANA_TRANSAKCIJA_ZA_ISPIS = "Nepodržana transakcija za ispis.";
	protected String TEXT_STRANICA = "Stranica:";
	protected String TEXT_ROBU_PREUZEO = "(Robu preuzeo/la)";
	protected String TEXT_JIR = "JIR:";
	protected String TEXT_ZKI = "ZKI:";
	protected String TEXT_NACIN_PLACANJA = "Način plaćanja:";
	protected String TEXT_OZN_OPERATERA = "Ozn. operatera:";
	protected String TEXT_OZN_NAPLATNOG_UREDJAJA = "Ozn. naplatnog uredjaja:";
	protected String TEXT_OZN_POSL_PROSTORA = "Ozn. posl. prostora:";
	protected String TEXT_UR_BROJ = "UR broj:";
	protected String TEXT_DATUM_I_VRIJEME = "Datum i vrijeme:";
	protected String TEXT_DODATNI_PODACI = "DODATNI PODACI"; 
	protected String TEXT_PDV_ID_OIB = "PDV ID/OIB:";
	protected String TEXT_KUPAC = "KUPAC";
	protected String TEXT_DOSTAVA = "DOSTAVA";
	protected String TEXT_STORNO = "STORNO";
	protected String TEXT_PREDRACUN = "PREDRAČUN";
	protected String TEXT_RACUN_OTPREMNICA = "RAČUN-OTPREMNICA";
	protected String TEXT_R2_MALOPRODAJNI_RACUN = "R2 - MALOPRODAJNI RAČUN";
	protected String TEXT_STORNO_OTPREMNICE = "STORNO OTPREMNICE";
	protected String TEXT_OTPREMNICA = "OTPREMNICA";
	protected String TEXT_MALOPRODAJNI_RACUN = "MALOPRODAJNI RAČUN";
	protected String TEXT_VELEPRODAJNA_NARUDZBA = "VELEPRODAJNA NARUDŽBA";
	protected String TEXT_MALOPRODAJNA_NARUDZBA = "MALOPRODAJNA NARUDŽBA";
	protected String TEXT_RACUN = "RAČUN";
	protected String TEXT_ROK_VAZENJA_PREDRACUNA = "Rok važenja predračuna";
	protected String TEXT_DATUM_PREDRACUNA = "Datum predračuna";
	protected String TEXT_MJESTO_IZDAVANJA = "Mjesto izdavanja";
	protected String TEXT_DATUM_IZDAVANJA = "Datum izdavanja";
	protected String TEXT_FAKTURIRAO2 = "Fakturirao";
	protected String TEXT_DOSPIJECE_RACUNA = "Dospijeće računa";
	protected String TEXT_DATUM_ISPORUKE = "Datum isporuke";
	protected String TEXT_NAPOMENA = "napomena:";
	protected String TEXT_DATUM_RACUNA = "Datum računa"; 
	protected String TEXT_ARTIKLI = "ARTIKLI:"; 
	protected String TEXT_UKUPNO = "Ukupno"; 
	protected String TEXT_PDV_LABEL = "PDV (%)";
	protected String TEXT_RABAT = "  Rabat (%)";
	protected String TEXT_IZNOS = "Iznos";
	protected String TEXT_CIJENA = "Cijena";
	protected String TEXT_KOL = "Kol";
	protected String TEXT_NAZIV_PROIZVODA = "Naziv proizvoda";
	protected String TEXT_SIFRA = "Šifra";
	protected String TEXT_RBR2 = "Rbr";
	protected String TEXT_PDV_IZNOS = "PDV iznos";
	protected String TEXT_OSNOVICA = "Osnovica";
	protected String TEXT_PDV = "PDV %";
	protected String TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA = "Kod plaćanja navedite broj računa.";
	protected String TEXT_OBRACUN_PREMA_NAPLACENOJ_NAKNADI = "Obračun prema naplaćenoj naknadi.";

	/**
	 * Running totals that PrintArtikli resets and accumulates. IznosUkupno and KolicinaUkupno go
	 * into its totals row.
	 */
	double Sveukupno;
	double PorezUkupno;
	double IznosUkupno;
	double KolicinaUkupno;
	/**
	 * One PdvGrupa per distinct VAT rate, in order of first appearance. AddPoreziStavka fills it
	 * and PrintPorez reads it.
	 */
	ArrayList<PdvGrupa> porezi = new ArrayList<PdvGrupa>();
	/**
	 * Recomputed in the constructor once iPageWidth is set to 130, because this initializer runs
	 * before the constructor body.
	 */
	String Line = StringHelper.getPadding("-", iPageWidth - 1);

	int tvrtkaId;
	/**
	 * Counts only rows written through this class's printRow, plus the jumps made by the bottom
	 * and page-end methods. Blank lines from skipRowSuper are not counted.
	 */
	int iCurrentRow = 1;
	int iCurrentPage = 1;
	int iPageHeight = 60;

	RacunPostavke settings = new RacunPostavke();
	/**
	 * Formats dates only as day.month.year; the US locale fixes the digits used, whatever the
	 * device language is.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	/**
	 * Supplies the printer-specific on/off sequences for wide and tall text used by the document
	 * title.
	 */
	FormattingCodes codes;
	
	public DokumentPrint130(RacunPostavke postavke, int pageWidth) {
		this.settings = postavke;  
		postavi(postavke, "hr");
		// The width is always 130 here, whatever pageWidth was passed.
		this.iPageWidth = 130;
		this.Line = StringHelper.getPadding("-", iPageWidth - 1);
		// ESC codes for ESC Bluetooth printers, CPCL codes in Croatian for CPCL printers, and file
		// codes for any other printer type.
		if (postavke.printerType == PrinterType.BLUETOOTH_ESC) {
			this.codes = new EscCode();
		} else if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
			this.codes = new CpclCode("hr");
		} else {
			this.codes = new FileCode();
		}	
	}

	@Override
	public boolean PrintDokument() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException 
	{
		// Codes 5, 6 and anything above 14 reach the default and throw, so nothing is printed for
		// them.
		switch (settings.vrstaTransakcijeOznaka)
		{
		case 0: //predračun
			PrintPredracun();
			break;
		case 1: //računa malopr.nar.
		case 2:
		case 7:
		case 8:
			PrintMPRacun();
			break;
		case 3: //računa veleprod.nar.
		case 4:
		case 11:
		case 12:
			PrintVPRacun();
			break;
		case 9: //otpremnica
		case 10:
			PrintVPOtpremnica();
			break;
		case 13: //r1 račun
		case 14:	
			PrintMPR1Racun();
			break;
		default:
			throw new PrintException(TEXT_NEPODRZANA_TRANSAKCIJA_ZA_ISPIS);
		}		
		return true;
	}
	
	private void PrintMPRacun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
		// Mutates the shared settings object, which forces the full set of amount columns and
		// makes the VAT summary print for every retail invoice.
		settings.ispisSvihIznosa = true;
		int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

		PrintTvrtkaZaglavlje();
		PrintNazivBrojFakture(vrstaTransakcije);
		PrintKupacPodaci();
		PrintFakturaMPPodaci();
		PrintArtikli();
		if (settings.ispisCijene || settings.ispisSvihIznosa)
			PrintPorez();
		PrintPlacanje();
		PrintKrajStranice(true);
		EndPrint();
	}
	
	private void PrintMPR1Racun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
		// Same as the retail invoice, but it uses the wholesale date block and adds the fixed
		// "obračun prema naplaćenoj naknadi" line, the signature line and the footer.
		settings.ispisSvihIznosa = true;
		int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

		PrintTvrtkaZaglavlje();
		PrintNazivBrojFakture(vrstaTransakcije);
		PrintKupacPodaci();
		PrintFakturaVPPodaci();
		PrintArtikli();
		if (settings.ispisCijene || settings.ispisSvihIznosa)
			PrintPorez();
		PrintPlacanje();
		PrintPlacanjeR2();
		PrintRobuPreuzeo();
		PrintDnoDokumenta();
		PrintKrajStranice(true);
		EndPrint();
	}

	private void PrintVPOtpremnica() throws PrintException,
			WrongMacAddressException, ConnectionException, BluetoothException {
		int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

		PrintTvrtkaZaglavlje();
		PrintNazivBrojFakture(vrstaTransakcije);
		PrintKupacPodaci();
		PrintOtpremnicaPodaci();
		// Cleared before PrintArtikli, so the delivery note never shows the extended amount
		// columns; prices still appear if ispisCijene is set.
		settings.ispisSvihIznosa = false;
		PrintArtikli();
		// Only codes 9 and 10 reach this method, so this test always passes and the signature line
		// always prints.
		if (vrstaTransakcije >= 5)
			PrintRobuPreuzeo();
		PrintDnoDokumenta();
		PrintKrajStranice(true);
		EndPrint();
	}
	
	private void PrintVPRacun() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException {
		int vrstaTransakcije = settings.vrstaTransakcijeOznaka;
		
		PrintTvrtkaZaglavlje();
		PrintNazivBrojFakture(vrstaTransakcije);
		PrintKupacPodaci();
		PrintFakturaVPPodaci();
		PrintArtikli();
		if (settings.ispisCijene || settings.ispisSvihIznosa)
			PrintPorez();
		PrintPlacanje();
		// Of the codes routed here (3, 4, 11, 12), only 11 and 12 pass this test and get a
		// signature line.
		if (vrstaTransakcije >= 5)
			PrintRobuPreuzeo();
		PrintDnoDokumenta();
		PrintKrajStranice(true);
		EndPrint();
	}
	
	private void PrintPredracun() throws PrintException,
			WrongMacAddressException, ConnectionException, BluetoothException {
		int vrstaTransakcije = settings.vrstaTransakcijeOznaka;

		PrintTvrtkaZaglavlje();
		PrintNazivBrojFakture(vrstaTransakcije);
		PrintKupacPodaci();
		PrintPredracunPodaci();
		PrintArtikli();
		if (settings.ispisCijene || settings.ispisSvihIznosa)
			PrintPorez();
		PrintDnoDokumenta();
		PrintKrajStranice(true);
		EndPrint();
	}
	
	private void PrintPlacanjeR2() throws PrintException {
		// Printed for both codes 13 and 14, whether or not the title says R2.
		printRow(1, TEXT_OBRACUN_PREMA_NAPLACENOJ_NAKNADI);
	}
	
	private void PrintPlacanje() throws PrintException {
		String Placanje = "";		
		// The payment method is looked up by id and compared case-insensitively with "vir"; only
		// then is the "quote the invoice number" notice added.
		String nacinPlacanja = ConfigHelper.getNacinPlacanjaSifraById(settings.dokument.nacinPlacanjaId);
		if(nacinPlacanja.equalsIgnoreCase("vir")) {
			Placanje += TEXT_KOD_PLACANJA_NAVEDITE_BROJ_RACUNA;
		}
		// Printed even when Placanje is empty, which leaves a blank counted row.
		printRow(1, Placanje);
		
		// Code 7 skips the five configurable invoice texts; each of the others prints only its
		// non-empty ones.
		if(settings.vrstaTransakcijeOznaka!=7){
			if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_1)) printRow(1, settings.atributi.racunTxt_1);
			if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_2)) printRow(1, settings.atributi.racunTxt_2);
			if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_3)) printRow(1, settings.atributi.racunTxt_3);
			if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_4)) printRow(1, settings.atributi.racunTxt_4);
			if (!StringUtil.isNullOrEmpty(settings.atributi.racunTxt_5)) printRow(1, settings.atributi.racunTxt_5);
		}
		
		skipRow();
	}
	
	private void PrintPorez() throws PrintException {
		// Column widths come from the header strings: the rate column is as wide as "PDV %", and
		// the next two are padded to 15.
		String PDVPostotakHeader = TEXT_PDV;
		String IznosHeader = StringHelper.padLeft(TEXT_OSNOVICA, 15);
		String PDVIznosHeader = StringHelper.padLeft(TEXT_PDV_IZNOS, 15);		
		String Stavka = "";
		String Header = PDVPostotakHeader + IznosHeader + PDVIznosHeader;
		printRow(1, Header);
		printRow(1, StringHelper.getPadding("-", Header.length()));
		
		double OsnovicaUkupnoIznos = 0;
		double PorezUkupnoIznos = 0;
		// porezi is filled by AddPoreziStavka during PrintArtikli. This must therefore run after
		// PrintArtikli, or the list is still empty.
		for (PdvGrupa porez : porezi) {
			OsnovicaUkupnoIznos += porez.osnovica;
			PorezUkupnoIznos += porez.pdvIznos;
			if (porez.osnovica > 0){
				Stavka = "";
				// A negative rate is shown as 0.
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.pdv < 0 ? 0 : porez.pdv), PDVPostotakHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.osnovica), IznosHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(porez.pdvIznos), PDVIznosHeader.length());
				printRow(1, Stavka);
			}
		}
		
		// The totals row appears only with two or more groups. The base total is padded to the
		// rate and base widths together, so it ends under the Osnovica column.
		if (porezi.size() > 1) {
			Stavka = StringHelper.padLeft(StringHelper.formatCurrency(OsnovicaUkupnoIznos), 
					(PDVPostotakHeader + IznosHeader).length());
			Stavka += StringHelper.padLeft(StringHelper.formatCurrency(PorezUkupnoIznos),
					PDVIznosHeader.length());
			printRow(1, StringHelper.getPadding("-", Header.length()));
			printRow(1, Stavka);
		}

		skipRow();		
	}
	
	/**
	 * Groups by exact double equality on the rate and adds to the first match. Example: items (25,
	 * 100, 25), (25, 40, 10) and (13, 50, 6.5) give two groups, 25 → 140/35 and 13 → 50/6.5.
	 */
	private void AddPoreziStavka(double porezPostotak, double porezOsnovica, double porezIznos) {
		// Recreates the list if it was set to null, so adding never fails on a missing list.
		if (porezi == null)
			porezi = new ArrayList<PdvGrupa>();
		boolean ima = false;
		for (PdvGrupa p : porezi) {
			if (p.pdv == porezPostotak) {
				p.osnovica = p.osnovica + porezOsnovica;
				p.pdvIznos = p.pdvIznos + porezIznos;
				ima = true;
				break;
			}
		}
		if (!ima) {
			PdvGrupa pg = new PdvGrupa();
			pg.pdv = porezPostotak;
			pg.osnovica = porezOsnovica;
			pg.pdvIznos = porezIznos;
			porezi.add(pg);
		}
	}
	
	private void PrintArtikli() throws PrintException {
		// The totals are reset here, so each call sums its items from zero.
		int Rbr = 0;
		KolicinaUkupno = 0;
		IznosUkupno = 0;
		PorezUkupno = 0;
		Sveukupno = 0;
		
		// Each column's width is the length of its padded header, and the item rows and totals row
		// reuse those lengths so values line up under their labels.
		String RbrHeader = StringHelper.padRight(TEXT_RBR2, 5);
		String SifraHeader = StringHelper.padRight(TEXT_SIFRA, 21);
		String NazivHeader = StringHelper.padRight(TEXT_NAZIV_PROIZVODA, 31);
		String KolicinaHeader = StringHelper.padLeft(TEXT_KOL, 7);
		String CijenaHeader = StringHelper.padLeft(TEXT_CIJENA, 8);
		String IznosHeader = StringHelper.padLeft(TEXT_IZNOS, 10);
		String RabatHeader = TEXT_RABAT;
		String osnovicaHeader = StringHelper.padLeft(TEXT_OSNOVICA, 10);
		String pdvHeader = StringHelper.padLeft(TEXT_PDV_LABEL, 10);
		String ukupnoHeader = StringHelper.padLeft(TEXT_UKUPNO, 10);

		String Stavka = "";
		String Header = RbrHeader + SifraHeader + NazivHeader;
		Header += KolicinaHeader;
		// Cijena and Iznos can appear twice if both ispisCijene and ispisSvihIznosa are set, since
		// each flag adds its own columns.
		if (settings.ispisCijene)
			Header += CijenaHeader + IznosHeader;	
		if (settings.ispisSvihIznosa) {
			Header += CijenaHeader + IznosHeader + RabatHeader + osnovicaHeader + pdvHeader + ukupnoHeader;	
		}
		
		
		printRow(1, TEXT_ARTIKLI);
		printRow(1, StringHelper.getPadding("-", Header.length()));
		printRow(1, Header);
		printRow(1, StringHelper.getPadding("-", Header.length()));

		for (DokumentStavka stav : settings.dokument.stavke) {
			Stavka = "";
			Rbr++;
			String ProizvodNaziv = stav.naziv;
			// Names longer than the name column are cut to its width, so the columns after it stay
			// aligned.
			if (ProizvodNaziv.length() > NazivHeader.length())
				ProizvodNaziv = ProizvodNaziv.substring(0, NazivHeader.length());

			// The row number is right-aligned in three characters and followed by ". ", filling
			// the five-character Rbr column.
			Stavka += StringHelper.padLeft(String.valueOf(Rbr), RbrHeader.length() - 2) + ". ";
			Stavka += StringHelper.padRight(stav.sifra, SifraHeader.length());
			Stavka += StringHelper.padRight(ProizvodNaziv, NazivHeader.length());
			Stavka += StringHelper.padLeft(String.valueOf(stav.kolicina), KolicinaHeader.length());			
			if (settings.ispisCijene)
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader.length()) +
					StringHelper.padLeft(StringHelper.formatCurrency(stav.iznos), IznosHeader.length());
			if (settings.ispisSvihIznosa) {
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(stav.cijena), CijenaHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(stav.iznos), IznosHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatDiscount(stav.rabatPostotak), RabatHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(stav.osnovicaIznos), osnovicaHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatDiscount(stav.porezPostotak), pdvHeader.length());
				Stavka += StringHelper.padLeft(StringHelper.formatCurrency(stav.ukupnoIznos), ukupnoHeader.length());
			}			
			KolicinaUkupno += stav.kolicina;
			IznosUkupno += stav.iznos;
			PorezUkupno += stav.porezIznos;
			Sveukupno += stav.ukupnoIznos;
			printRow(1, Stavka);
			// Called after the row is printed. It adds this item's rate, base and tax into porezi
			// for PrintPorez.
			AddPoreziStavka(stav.porezPostotak, stav.osnovicaIznos, stav.porezIznos);
		}
		
		printRow(1, StringHelper.getPadding("-", Header.length()));
		Stavka = "";
		// Blank across the first three columns, so the summed quantity sits under Kol.
		Stavka += StringHelper.padRight(" ", RbrHeader.length() + SifraHeader.length() + NazivHeader.length());
		Stavka += StringHelper.padLeft(String.valueOf(KolicinaUkupno), KolicinaHeader.length());	
		if (settings.ispisCijene){
			Stavka += StringHelper.padRight(" ", CijenaHeader.length());
			Stavka += StringHelper.padLeft(StringHelper.formatCurrency(IznosUkupno), IznosHeader.length());
		}
		if (settings.ispisSvihIznosa) {
			// Blanks keep the Cijena, Iznos and Rabat columns empty. The Iznos gap uses the
			// Osnovica width, which is the same 10 characters.
			Stavka += StringHelper.padLeft(" ", CijenaHeader.length());
			Stavka += StringHelper.padLeft(" ", osnovicaHeader.length());
			Stavka += StringHelper.padLeft(" ", RabatHeader.length());
			// In full-amount mode the base and grand totals come from the document itself, not
			// from the sums taken in the loop.
			Stavka += StringHelper.padLeft(StringHelper.formatCurrency(settings.dokument.osnovicaIznos), osnovicaHeader.length());
			Stavka += StringHelper.padLeft(" ", pdvHeader.length());
			Stavka += StringHelper.padLeft(StringHelper.formatCurrency(settings.dokument.ukupnoIznos), osnovicaHeader.length());
		}
		printRow(1, Stavka);
		skipRow();
	}
	
	private void PrintFakturaMPPodaci() throws PrintException {
		// Retail invoices show only the document date, plus the note when one is set.
		printRow(1, TEXT_DATUM_RACUNA + ": " + sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO)));
		if(!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
			printRow(1, "");
			printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
		}
		skipRow();
	}
	
	private void PrintFakturaVPPodaci() throws PrintException {
		String fakturirao = settings.dokument.putnikNaziv;
		// Falls back to the configured sales rep name; the Fakturirao column is left out only if
		// both are null.
		if (fakturirao == null) {
			fakturirao = ConfigHelper.getPutnikNaziv();
		}
		String DatumRacunaOtpremeHeader = TEXT_DATUM_RACUNA + "  ";
		String datumIsporuke = TEXT_DATUM_ISPORUKE + " ";
		String DospijeceHeader = TEXT_DOSPIJECE_RACUNA + "  ";
		String fakturiraoHeader = TEXT_FAKTURIRAO2 + "          ";

		StringBuffer header = new StringBuffer();
		header.append(DatumRacunaOtpremeHeader).append(datumIsporuke).append(DospijeceHeader);
		if (fakturirao != null)
			header.append(fakturiraoHeader);
		
		printRow(1, header.toString());

		printRow(1, StringHelper.getPadding("-", header.length()));

		StringBuffer stavka = new StringBuffer();
		// Each value is padded to its label's length, so it starts under that label.
		stavka.append(StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO)), DatumRacunaOtpremeHeader.length()));
		stavka.append(StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumIsporuke)), datumIsporuke.length()));
		stavka.append(StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute)), DospijeceHeader.length()));
		if (fakturirao != null)
			stavka.append(StringHelper.padRight(fakturirao, fakturirao.length()));
		printRow(1, stavka.toString());

		if(!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
			printRow(1, "");
			printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
		}
		skipRow();
	}
	
	private void PrintOtpremnicaPodaci() throws PrintException {
		String DatumRacunaOtpremeHeader = TEXT_DATUM_IZDAVANJA + "  ";
		String MjestoIzdavanjaHeader = TEXT_MJESTO_IZDAVANJA + "  ";

		String Header = DatumRacunaOtpremeHeader + MjestoIzdavanjaHeader;
		printRow(1, Header);
		printRow(1, StringHelper.getPadding("-", Header.length()));
		
		String Stavka = "";
		// A delivery note shows the issue date and the configured place of issue.
		Stavka += StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO)), DatumRacunaOtpremeHeader.length());
		Stavka += StringHelper.padRight(settings.atributi.mjestoRacuna, MjestoIzdavanjaHeader.length());
		printRow(1, Stavka);

		if (!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
			printRow(1, "");
			printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
		}
		skipRow();
	}
	
	private void PrintPredracunPodaci() throws PrintException {
		String DatumRacunaOtpremeHeader = TEXT_DATUM_PREDRACUNA + "  ";
		String MjestoIzdavanjaHeader = TEXT_MJESTO_IZDAVANJA + "  ";
		String DospijeceHeader = TEXT_ROK_VAZENJA_PREDRACUNA + "  ";

		String Header = DatumRacunaOtpremeHeader + MjestoIzdavanjaHeader + DospijeceHeader;
		printRow(1, Header);
		printRow(1, StringHelper.getPadding("-", Header.length()));
		
		String Stavka = "";
		Stavka += StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumDVO)), DatumRacunaOtpremeHeader.length());
		Stavka += StringHelper.padRight(settings.atributi.mjestoRacuna, MjestoIzdavanjaHeader.length());
		// The validity date of a pro forma invoice is taken from datumValute, the same field the
		// wholesale invoice shows as due date.
		Stavka += StringHelper.padRight(sdf.format(DateTimeUtil.getDate(settings.dokument.datumValute)), DospijeceHeader.length());
		printRow(1, Stavka);

		if(!StringUtil.isNullOrEmpty(settings.dokument.napomena)) {
			printRow(1, "");
			printRow(1, TEXT_NAPOMENA + " " + settings.dokument.napomena);
		}
		skipRow();
	}
	
	private void PrintNazivBrojFakture(int vrstaTransakcijeId) throws PrintException {
		String NazivFakture = TEXT_RACUN;
		
		// The UR number is built from the document and the operator prefix and appended to each
		// title below.
		PrintURBrojGenerator brojGen = new PrintURBrojGenerator(settings.dokument, settings.putnikPrefiks);
		String urBroj = brojGen.generateUrBroj();
		
		// Unlisted codes keep the bare RAČUN title without a number.
		switch (vrstaTransakcijeId) {
		case 0:
			NazivFakture = TEXT_PREDRACUN + " " + urBroj;
			break;
		case 1:
		case 2:
			NazivFakture = TEXT_MALOPRODAJNA_NARUDZBA + " " + urBroj;
			break;
		case 3:
		case 4:
			NazivFakture = TEXT_VELEPRODAJNA_NARUDZBA + " " + urBroj;
			break;
		case 7:
		case 8:
			NazivFakture = TEXT_MALOPRODAJNI_RACUN + " " + urBroj;
			break;
		case 9:
			NazivFakture = TEXT_OTPREMNICA + " " + urBroj;
			break;
		case 10:
			NazivFakture = TEXT_STORNO_OTPREMNICE + " " + urBroj;
			break;
		case 11:
		case 12:
			NazivFakture = TEXT_RACUN_OTPREMNICA + " " + urBroj;
			break;
		case 13:
		case 14:
			// For codes 13 and 14 the title depends on whether the invoice type contains "R2".
			if(settings.atributi.vrstaRacuna.contains("R2")) {
				NazivFakture = TEXT_R2_MALOPRODAJNI_RACUN + " " + urBroj;
			} else {
				NazivFakture = TEXT_MALOPRODAJNI_RACUN + " " + urBroj;
			}
			break;
		default:
			break;
		}

		// The contains check stops a double prefix. Code 10's title already starts with STORNO, so
		// it is not prefixed again.
		if (settings.dokument.getStorno() && !NazivFakture.contains(TEXT_STORNO))
			NazivFakture = TEXT_STORNO + " " + NazivFakture;
		// The title starts at column 37, wrapped in wide and tall text codes that are switched off
		// again at the end.
		printRow(37, codes.FontWide_On + codes.FontHigh_On + NazivFakture + codes.FontWide_Off + codes.FontHigh_Off);
		skipRow();
	}
	
	private void PrintKupacPodaci() throws PrintException {
		// Eight slots per column match the eight rows of dodatniPodaci printed below. Header,
		// rule, name, up to three address lines and OIB use at most seven.
		String[] kupacPodaci = new String[8];
		String[] lokacijaPodaci = null;
		String[] dodatniPodaci = new String[8];
		
		int kupacIdx = 0;
		int lokIdx = 0;
		// Codes 1 and 7 get no customer block, so only the additional-data column prints.
		if (settings.vrstaTransakcijeOznaka != 1 && settings.vrstaTransakcijeOznaka != 7) {
			// A separate delivery column appears when the customer name or address is set and
			// differs from the location's.
			if ((settings.lokacija.nazivKupac != null && !settings.lokacija.nazivKupac.equals(settings.lokacija.naziv))
					|| (settings.lokacija.adresaKupac != null && !settings.lokacija.adresaKupac.equals(settings.lokacija.adresa1))) { // ima dostava								
				kupacPodaci[kupacIdx++] = TEXT_KUPAC;
				kupacPodaci[kupacIdx++] = StringHelper.getPadding("-", 45);
				kupacPodaci[kupacIdx++] = StringUtil.safeString(settings.lokacija.nazivKupac).trim();
				
				lokacijaPodaci = new String[8];
				lokacijaPodaci[lokIdx++] = TEXT_DOSTAVA;
				lokacijaPodaci[lokIdx++] = StringHelper.getPadding("-", 45);
				lokacijaPodaci[lokIdx++] = StringUtil.safeString(settings.lokacija.naziv).trim();
				
				//INFO: u kupac kolonu stavljam i kupac adresu i kupac PDV/OIB
				String[] adrese = null;
				if(!StringUtil.isNullOrEmpty(settings.lokacija.adresaKupac)) {
					// Address parts split on commas. The first three get their own lines, and any
					// further parts join the third line. Example: "A, B, C, D" gives lines A, B
					// and "C, D".
					adrese = settings.lokacija.adresaKupac.split(",");
					for (int j=0; j<adrese.length; j++){
						if (j < 3){
							kupacPodaci[kupacIdx++] = adrese[j].trim();
						} else {
							kupacPodaci[kupacIdx-1] += ", " + adrese[j].trim();
						}
					}
				}
				
				if(!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
					adrese = settings.lokacija.adresa1.split(",");
					for (int j=0; j<adrese.length; j++){
						if (j < 3){
							lokacijaPodaci[lokIdx++] = adrese[j].trim();
						} else {
							lokacijaPodaci[lokIdx-1] += ", " + adrese[j].trim();
						}
					}
				}
				
				if(settings.lokacija.kontakt.oib!=null) {					
					kupacPodaci[kupacIdx++] = TEXT_PDV_ID_OIB + " " + settings.lokacija.kontakt.oib.trim();
				}
				while(lokIdx < lokacijaPodaci.length) lokacijaPodaci[lokIdx++] = "";
			} else { // nema dostave
				kupacPodaci[kupacIdx++] = TEXT_KUPAC;
				kupacPodaci[kupacIdx++] = StringHelper.getPadding("-", 50);
				// Without a delivery column, the customer line joins the location name and
				// customer name with a space.
				kupacPodaci[kupacIdx++] = StringUtil.safeString(StringHelper.concatString(" ", false, settings.lokacija.naziv, settings.lokacija.nazivKupac)).trim();

				if(!StringUtil.isNullOrEmpty(settings.lokacija.adresa1)) {
					String[] adrese = settings.lokacija.adresa1.split(",");
					for (int j=0; j<adrese.length; j++){
						if (j < 3){
							kupacPodaci[kupacIdx++] = adrese[j].trim();
						} else {
							kupacPodaci[kupacIdx-1] += ", " + adrese[j].trim();
						}
					}
				}
				
				if(settings.lokacija.kontakt.oib!=null) {					
					kupacPodaci[kupacIdx++] = TEXT_PDV_ID_OIB + " " + settings.lokacija.kontakt.oib.trim();
				}								
			}			
		}
		while(kupacIdx < kupacPodaci.length) kupacPodaci[kupacIdx++] = "";
		dodatniPodaci[0] = TEXT_DODATNI_PODACI;
		dodatniPodaci[1] = StringHelper.getPadding("-", 38);
		// Uses the device default locale, unlike sdf, and adds the time to the second.
		dodatniPodaci[2] = TEXT_DATUM_I_VRIJEME + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(settings.dokument.datumVrijeme);
		dodatniPodaci[3] = TEXT_UR_BROJ + " " + settings.dokument.URBrojDokumenta;		
		dodatniPodaci[4] = TEXT_OZN_POSL_PROSTORA + " " + settings.oznakaPoslovnogProstora; 
		dodatniPodaci[5] = TEXT_OZN_NAPLATNOG_UREDJAJA + " " + settings.oznakaNaplatnogUredjaja;
		dodatniPodaci[6] = TEXT_OZN_OPERATERA + " " + settings.putnikPrefiks;
		dodatniPodaci[7] = TEXT_NACIN_PLACANJA + " " + settings.nacinPlacanja;
		
		// With a delivery column the layout is 40 characters of additional data, 46 of customer
		// and then delivery. Otherwise the customer text follows the first 40 characters.
		for (int row = 0; row < dodatniPodaci.length; row++) {
			if (lokacijaPodaci != null)
				printRow(1, 
						StringHelper.padRight(dodatniPodaci[row], 40) + 
						StringHelper.padRight(kupacPodaci[row], 46) +
						lokacijaPodaci[row]);
			else
				printRow(1, 
						StringHelper.padRight(dodatniPodaci[row], 40) + 
						kupacPodaci[row]);
		}
		
		// The ZKI line prints only for codes 7, 8 and 11 to 14, and only when the document is
		// fiscalizable. JIR follows only when the document has one.
		if ((settings.vrstaTransakcijeOznaka == 7 || 
				settings.vrstaTransakcijeOznaka == 8 || 
				settings.vrstaTransakcijeOznaka == 11 || 
				settings.vrstaTransakcijeOznaka == 12 || 
				settings.vrstaTransakcijeOznaka == 13 ||
				settings.vrstaTransakcijeOznaka == 14) && 
				DocFunctions.dokumentFiskalibilan(settings.dokument)) {
			printRow(1, TEXT_ZKI + " " + settings.zki);
			if(settings.dokument.JIR != null)
				printRow(1, TEXT_JIR + " " + settings.dokument.JIR);			
		}
		
		skipRow();
	}
	
	private void PrintTvrtkaZaglavlje() throws PrintException {		
		// Up to seven company header lines are printed at column 80, and empty ones are skipped.
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_1)) printRow(80, settings.atributi.zag_1);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_2)) printRow(80, settings.atributi.zag_2);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_3)) printRow(80, settings.atributi.zag_3);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_4)) printRow(80, settings.atributi.zag_4);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_5)) printRow(80, settings.atributi.zag_5);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_6)) printRow(80, settings.atributi.zag_6);
		if (!StringUtil.isNullOrEmpty(settings.atributi.zag_7)) printRow(80, settings.atributi.zag_7);
		skipRow();
	}
	
	private void PrintRobuPreuzeo() throws PrintException	{
		skipRow();
		// A 30-character signature line and its centred caption start 40 characters from the right
		// edge, at column 90.
		printRow(iPageWidth - 40, StringHelper.getPadding("_", 30));
		printRow(iPageWidth - 40, alignTextCenter(TEXT_ROBU_PREUZEO, 30));
		skipRow();
	}
	
	private void PrintDnoDokumenta() {
		// Pushes the footer to the bottom of the page. Example: at row 40, 18 uncounted blank
		// lines are written and the counter jumps to 58.
		if (iCurrentRow < iPageHeight - 2) {
			skipRowSuper(iPageHeight - iCurrentRow - 2);
			iCurrentRow = iPageHeight - 2;
		}
		
		if(!StringUtil.isNullOrEmpty(settings.atributi.dnoRacuna)) {
			// Written through the base class so no page break is checked here. The counter then
			// becomes 59, which leaves PrintKrajStranice nothing to pad.
			super.printRow(1, settings.atributi.dnoRacuna);
			iCurrentRow = iPageHeight - 1;
		}
	}
	
	private void PrintKrajStranice(boolean kraj) {		
		// Pads the page with blank lines so the rule and page number land at rows 59 and 60.
		if (iCurrentRow < iPageHeight - 1)
			skipRowSuper(iPageHeight - iCurrentRow - 1);
		// Uses the base printRow on purpose. The override would see the row limit still exceeded
		// and call this method again without end.
		super.printRow(1, Line);
		super.printRow(1, TEXT_STRANICA + " " + String.valueOf(iCurrentPage++));
		
		// The final page gets no page break. The counter restarts at 2 either way.
		if (!kraj) {
			super.newPage();
		}
		iCurrentRow = 2;
	}
	
	@Override
	protected void printRow(int Column, String Text) {
		// The page is closed before the row is written. Rows are written while the counter is 1 to
		// 57, so the 58th row starts a new page.
		if (iCurrentRow > iPageHeight - 3) {
			PrintKrajStranice(false);
		}
		
		super.printRow(Column, Text);
		iCurrentRow++;		
	}
	
	private void skipRowSuper() {
		skipRowSuper(1);
	}
	
	protected void skipRowSuper(int n){
		for (int i = 0; i < n; i++) {
			// Appends bare line breaks straight to the document, leaving iCurrentRow unchanged;
			// callers set the counter themselves.
			document.append("\r\n");
		}
	}
	
	/**
	 * One VAT-rate bucket: the rate in pdv, the summed base in osnovica and the summed tax in
	 * pdvIznos.
	 */
	private class PdvGrupa {
		double osnovica;
		double pdv;
		double pdvIznos;
	}
}
