/*
 * Prices, saves, copies and cancels sales documents and their items in the app's SQLite database.
 * An instance holds one document's id, location, price list and transaction type. Its constructor
 * derives the retail flag, tax and discount policies and traveller id, which the item calls
 * (create, calculate, save) then share. Static helpers work on whole documents: they find
 * unfinished documents, build copies and negated cancellations, apply discount and tax policies,
 * and issue the next counter and formatted UR number. Multi-row saves nest one transaction inside
 * another on the handler's database.
 */
package com.brabetix.android.helpers;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.R;
import com.brabetix.android.btprint.dokument.PrintURBrojGenerator;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.CTransakcijaBrojac;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.comm.entity.CVrstaTransakcijePostavke;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PoreznaPolitikaEnum;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.entity.extended.Pakiranje;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class DocFunctions {
	/**
	 * Public and reassigned by the instance openDocument() when a matching stored document is
	 * found, so later instance calls work on that document.
	 */
	public String dokumentId;

	private String mLokacijaId;
	private String mCjenikId;
	public VrstaTransakcijeEnum vrstaTransakcije;
	/**
	 * When non-null, createDocument and getLokacijaRabat read the discount from this location
	 * instead of mLokacijaId.
	 */
	private String mLokacijaDiskontId;
	/**
	 * 1 for retail and 0 otherwise, as computed by getMaloprodaja. It is copied onto items and
	 * headers before each recalculation.
	 */
	public int maloprodaja;
	private String mPutnikId;
	/**
	 * Both initial values are overwritten in each constructor by the configured policies.
	 */
	public PoreznaPolitikaEnum poreznaPolitika = PoreznaPolitikaEnum.PDV;
	public RabatnaPolitikaEnum rabatnaPolitika = RabatnaPolitikaEnum.SVE;

	public DocFunctions(Dokument dokument, String lokacijaDiskontId) {
		dokumentId = dokument.id;
		mLokacijaId = dokument.lokacijaId;
		mCjenikId = dokument.cjenikId;
		vrstaTransakcije = dokument.vrstaTransakcije;
		mLokacijaDiskontId = lokacijaDiskontId;
		// The derived values depend on vrstaTransakcije, so they are computed after it is
		// assigned. getPutnikId opens the document by dokumentId, so it must stay after dokumentId
		// is set.
		maloprodaja = getMaloprodaja(vrstaTransakcije);
		poreznaPolitika = getPoreznaPolitika();
		rabatnaPolitika = getRabatnaPolitika(vrstaTransakcije);
		mPutnikId = getPutnikId();
	}

	public DocFunctions(String dokumentId, String lokacijaId, String cjenikId,
			VrstaTransakcijeEnum vrstaTransakcije, String lokacijaDiskontId) {
		this.dokumentId = dokumentId;
		mLokacijaId = lokacijaId;
		mCjenikId = cjenikId;
		this.vrstaTransakcije = vrstaTransakcije;
		mLokacijaDiskontId = lokacijaDiskontId;
		// Same derivation order as the other constructor: getPutnikId reads this.dokumentId, which
		// is assigned first.
		maloprodaja = getMaloprodaja(vrstaTransakcije);
		poreznaPolitika = getPoreznaPolitika();
		rabatnaPolitika = getRabatnaPolitika(vrstaTransakcije);
		mPutnikId = getPutnikId();
	}

	/**
	 * Maps the transaction code through the configured sales-mode dictionary: "MP" gives 1 and
	 * "VP" gives 0. A null type gives 0.
	 */
	public static int getMaloprodaja(VrstaTransakcijeEnum vt) {
		int maloprodaja = 0;
		if (vt == null)
			return 0;
		if (ConfigHelper.getNacinProdajeTransakcijeFromDictionaryByCode(
				vt.name()).equals("MP")) {
			maloprodaja = 1;
		} else if (ConfigHelper.getNacinProdajeTransakcijeFromDictionaryByCode(
				vt.name()).equals("VP")) {
			maloprodaja = 0;
		} else if (vt != VrstaTransakcijeEnum.VPOTKSTO
				&& vt.name().contains("STO")) {
			if (ConfigHelper.getNacinProdajeTransakcijeFromDictionaryByCode(
					vt.name().replace("STO", "")).equals("VP"))
				maloprodaja = 0;
			else
				maloprodaja = 1;
		} else
			maloprodaja = 0;
		return maloprodaja;
	}

	/**
	 * The item row and its sequence rows are deleted through the same database handle.
	 */
	public void deleteDokumentStavka(String dokumentStavkaId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		dbHandler.deleteDokumentStavkaId(db, dokumentStavkaId);
		deleteSlijednostForStavka(db, dokumentStavkaId);
	}

	/**
	 * Recalculates each item with the header's discount percentages and saves it, then reloads all
	 * items of dokumentId and recomputes and saves the header totals. Returns false for an empty
	 * list, a missing location or any handled exception.
	 */
	public boolean saveDokumentStavka(ArrayList<DokumentStavka> stavka,
			int index) {
		SpDbHelper dbHandler = Application.getDbHandler();
		if (stavka.size() < 1)
			return false;
		// Every item in the list is assumed to belong to the document of the first item.
		Dokument dokument = dbHandler.getDokument(stavka.get(0).dokumentId);

		// Dokument postoji samo za ovu stavku... i ne postoji u bazi napravi ga
		if (dokument == null) {
			Lokacija lokacija = Lokacija.get(Application.getDbHandler(),
					mLokacijaId);
			// Without a location, nothing is saved and false is returned.
			if (lokacija == null)
				return false;
			// createDocument returns the stored header for dokumentId if it exists; otherwise it
			// builds a new header and saves it before returning.
			dokument = createDocument(); // napravi novi dokument i upisi u bazu
			dokument.vrstaTransakcije = this.vrstaTransakcije;
			// The header takes the first item's document id, so the saveDokument call below writes
			// it under that id.
			dokument.id = stavka.get(0).dokumentId;
		}

		boolean saved = true;
		if (dokument != null) {
			SQLiteDatabase db = dbHandler.getDatabase();
			dokument.maloprodaja = this.maloprodaja;

			// Items and the document header are saved in one outer transaction. With Android's
			// nested transactions, an item save failure caught below leaves the inner level
			// unmarked, so the final endTransaction rolls back everything, the header included,
			// even though setTransactionSuccessful is called. The method then returns false.
			try {
				db.beginTransaction();
				try {
					db.beginTransaction();
					for (DokumentStavka ds : stavka) {
						// The retail flag is set before izracunajSve so that each item is computed
						// in the header's mode.
						ds.maloprodaja = dokument.maloprodaja;
						ds.izracunajSve(dokument.rabatRedovniPostotak,
								dokument.rabatDodatniPostotak);
						dbHandler.saveDokumentStavka(db, ds);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					saved = false;
					Application.getExceptionHandler().handle(e);
				} finally {
					db.endTransaction();
				}
				// Reloading from the database makes the header totals cover every stored item of
				// the document, not only the ones passed in.
				dokument.stavke = dbHandler
						.getDokumentStavkaByDokument(db, dokumentId);
				// dokument atribute -> sumirat sve atribute sa stavki
				dokument.izracunajSve(ConfigHelper.isAmountsRounded());

				dbHandler.saveDokument(db, dokument);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				saved = false;
				Application.getExceptionHandler().handle(e);
			} finally {
				db.endTransaction();
			}

		}
		return saved;
	}

	/**
	 * Saves the given items as they are, without recalculating them, and then saves the header. A
	 * null document writes nothing and returns true.
	 */
	public static boolean saveDokumentSaStavkama(Dokument dokument) {
		SpDbHelper dbHandler = Application.getDbHandler();
		boolean saved = true;
		if (dokument != null) {
			SQLiteDatabase db = dbHandler.getDatabase();
			try {
				db.beginTransaction();
				try {
					// As in saveDokumentStavka, a failed item save unmarks the inner level, so the
					// outer commit rolls back the header too. Exceptions are handled here and false
					// is then returned.
					db.beginTransaction();
					for (DokumentStavka ds : dokument.stavke) {
						dbHandler.saveDokumentStavka(db, ds);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					saved = false;
					Application.getExceptionHandler().handle(e);
				} finally {
					db.endTransaction();
				}

				dbHandler.saveDokument(db, dokument);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				saved = false;
				Application.getExceptionHandler().handle(e);
			} finally {
				db.endTransaction();
			}
		}

		return saved;
	}

	/**
	 * Builds a new item from the price-list entry for sifra in cjenikId. Returns null if the
	 * lookup throws NoDataException or finds nothing.
	 */
	public DokumentStavka createDokumentStavka(String sifra, String cjenikId,
			String mergedCjenikId) {
		DokumentStavka ds = null;

		SpDbHelper dbHandler = Application.getDbHandler();
		Cjenik cjenik = null;
		try {
			cjenik = dbHandler.getCjenikBySifraCjenikId(sifra, cjenikId);
		} catch (NoDataException e1) {
			Application.getExceptionHandler().handle(e1);
			return ds;
		}

		if (cjenik != null) {
			// getLokacijaRabat uses the company default when the location stores -1. It returns 0
			// under policies other than SVE and ZAGLAVLJE.
			double lokacijaRabat = 0;
			if (mLokacijaId != null)
				lokacijaRabat = getLokacijaRabat(mLokacijaId, mLokacijaDiskontId,
						rabatnaPolitika);

			ds = DokumentStavka.createDokumentStavka(cjenik, dokumentId,
					this.maloprodaja, poreznaPolitika, rabatnaPolitika,
					getDefaultPorez(), lokacijaRabat);

			// With a merged price list, the item first takes the group discount and merged entry
			// before the totals are computed.
			if(!StringUtil.isNullOrEmpty(mergedCjenikId)){
				ds = setStavkaMergedCjenik(ds, mergedCjenikId, cjenikId);
			}

			// posebni slučajevi
			if (((this.rabatnaPolitika == RabatnaPolitikaEnum.SVE) || (this.rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE))
					&& (lokacijaRabat > 0)) {
				// The location discount is passed as the header percentage. Example: location
				// rabat 5 under policy SVE calls izracunajSve(5, 0). Otherwise the item is
				// computed with no header discount.
				ds.izracunajSve(lokacijaRabat, 0);
			} else {
				ds.izracunajSve(0, 0);
			}
		}
		return ds;
	}

	/**
	 * With a null document, createDocument opens the stored header or creates and saves a new one.
	 * Calling this can therefore insert a header row as a side effect.
	 */
	public DokumentStavka calculateDokumentStavka(DokumentStavka stavka,
			Dokument dokument) {
		if (dokument == null) {
			dokument = createDocument();
		}

		stavka.maloprodaja = dokument.maloprodaja;
		stavka.izracunajSve(dokument.rabatRedovniPostotak,
				dokument.rabatDodatniPostotak);

		return stavka;
	}

	public static void deleteDokument(String dokumentId) {

		// Missing documents are ignored. Otherwise status 3 is set on the loaded instance before
		// delete is called on it.
		Dokument doc = Dokument.get(Application.getDbHandler(), dokumentId);
		if (doc != null) {
			doc.status = 3;
			doc.delete(Application.getDbHandler());
		}
	}

	public DokumentStavka openDokumentStavka(String sifra) {
		DokumentStavka stavka = null;
		SpDbHelper dbHandler = Application.getDbHandler();

		// Finds this document's item by article code. The instance's retail flag is applied so
		// that later calculations use the current mode.
		stavka = dbHandler.getDokumentStavka(dokumentId, sifra);

		if (stavka != null)
			stavka.maloprodaja = this.maloprodaja;

		return stavka;
	}

	public ArrayList<DokumentStavka> openDokumentStavkaForDokument() {
		ArrayList<DokumentStavka> stavke = null;

		// An empty or null dokumentId returns null rather than an empty list.
		if (!StringUtil.isNullOrEmpty(dokumentId)) {
			SpDbHelper dbHandler = Application.getDbHandler();
			SQLiteDatabase db = dbHandler.getDatabase();
			stavke = dbHandler.getDokumentStavkaByDokument(db, dokumentId);
			for (DokumentStavka ds : stavke) {
				ds.maloprodaja = this.maloprodaja;
			}
		}

		return stavke;
	}

	/**
	 * Loads the full item list just to test whether it is empty. An empty or null id gives false
	 * without a query.
	 */
	public static boolean hasDokumentStavke(String dokId) {
		boolean result = false;
		ArrayList<DokumentStavka> stavke = null;

		if (!StringUtil.isNullOrEmpty(dokId)) {
			SpDbHelper dbHandler = Application.getDbHandler();
			SQLiteDatabase db = dbHandler.getDatabase();
			stavke = dbHandler.getDokumentStavkaByDokument(db, dokId);
			if (stavke.size() > 0)
				result = true;
		}

		return result;
	}

	/**
	 * An empty or null id returns 0 without touching the database.
	 */
	public static int countDokumentStavke(String dokId) {
		ArrayList<DokumentStavka> stavke = null;
		int result = 0;
		if (StringUtil.isNullOrEmpty(dokId)) {
			return result;
		}
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		stavke = dbHandler.getDokumentStavkaByDokument(db, dokId);
		result = stavke.size();
		return result;
	}

	public static Cjenik openCjenikItem(String cjenikId, String sifraProizvoda) {
		// Gives cjenik item, not dokumentstavka (which represents one product
		// line in document)
		SpDbHelper dbHandler = Application.getDbHandler();
		Cjenik result = null;
		try {
			result = dbHandler.getCjenikBySifraCjenikId(sifraProizvoda,
					cjenikId);
		} catch (NoDataException e) {
			// A missing entry is only printed, and the method returns null.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sums item quantities from the in-memory doc.stavke, which must already be loaded. Nothing is
	 * read from the database.
	 */
	public int countArticlesFromDokument(Dokument doc) {
		int result = 0;
		for (DokumentStavka s : doc.stavke) {
			result += s.kolicina;
		}
		return result;
	}

	public Dokument openDocument() {
		SpDbHelper dbHandler = Application.getDbHandler();
		Dokument dokument = null;
		// Finds the document by location, price list, transaction type name and traveller.
		// vrstaTransakcije must be non-null here.
		dokument = dbHandler.getDokument(mLokacijaId, mCjenikId,
				vrstaTransakcije.name(), mPutnikId);

		if (dokument != null) {
			dokumentId = dokument.id;
			// Unlike getMaloprodaja, this mapping has no STO fallback: only "MP" gives 1, and
			// every other result gives 0.
			if (ConfigHelper.getNacinProdajeTransakcijeFromDictionaryByCode(
					dokument.vrstaTransakcije.name()).equals("MP")) {
				dokument.maloprodaja = 1;
			} else if (ConfigHelper.getNacinProdajeTransakcijeFromDictionaryByCode(
					dokument.vrstaTransakcije.name()).equals("VP")) {
				dokument.maloprodaja = 0;
			} else {
				dokument.maloprodaja = 0;
			}
		}

		return dokument;
	}

	/**
	 * Returns null when no unfinished document of that type exists for the location.
	 */
	public static Dokument getNedovrseniDocument(String lokacijaId,
			String vrstaTransakcije) {
		String documentId = getNedovrseniDocumentId(lokacijaId,
				vrstaTransakcije);
		Dokument dokument = null;
		if (!StringUtil.isNullOrEmpty(documentId)) {
			dokument = openDocument(documentId);
			if (dokument != null) {
				// This replaces the flag that the static openDocument set through getMaloprodaja.
				// A STO type resolved only through its stripped name therefore ends as 0 here.
				if (ConfigHelper
						.getNacinProdajeTransakcijeFromDictionaryByCode(
								dokument.vrstaTransakcije.name()).equals("MP")) {
					dokument.maloprodaja = 1;
				} else if (ConfigHelper
						.getNacinProdajeTransakcijeFromDictionaryByCode(
								dokument.vrstaTransakcije.name()).equals("VP")) {
					dokument.maloprodaja = 0;
				} else
					dokument.maloprodaja = 0;
			}
			return dokument;
		} else
			return null;
	}

	/**
	 * Scans the location's unfinished documents and returns the id of the first whose naziv equals
	 * the type code, ignoring case. Returns null if none match.
	 */
	public static String getNedovrseniDocumentId(String lokacijaId,
			String vrstaTransakcijeCode) {
		SpDbHelper dbHandler = Application.getDbHandler();
		ArrayList<BasicListView> bl = dbHandler
				.getNedovrseniDokumentiIdByLokacijaArrayList(lokacijaId);
		for (BasicListView b : bl) {
			if (b.naziv.equalsIgnoreCase(vrstaTransakcijeCode))
				return b.id;
		}
		return null;
	}

	/**
	 * Loads by id and sets the retail flag through getMaloprodaja, STO fallback included.
	 */
	public static Dokument openDocument(String dokumentIdStatic) {
		Dokument dokument = Dokument.get(Application.getDbHandler(),
				dokumentIdStatic);

		if (dokument != null) {
			dokument.setMaloprodaja(getMaloprodaja(dokument.vrstaTransakcije));
		}
		return dokument;
	}

	/**
	 * An existing stored document is returned unchanged. A new header gets status 0, the current
	 * date and time, this instance's price list, type and retail flag, and defaults from the
	 * location. It is saved before it is returned.
	 */
	public Dokument createDocument() {
		Dokument result = openDocument(this.dokumentId);

		if (result == null) {
			result = new Dokument();
			result.id = dokumentId;
			result.status = 0;
			result.datum = DateTimeUtil.getDate(null);
			result.datumVrijeme = DateTimeUtil.getDateTime();
			result.datumDVO = DateTimeUtil.getDate(null);
			result.cjenikId = this.mCjenikId;
			result.maloprodaja = maloprodaja;
			result.vrstaTransakcije = vrstaTransakcije;
			CTvrtkaDefaults def = (CTvrtkaDefaults) Application.getDbHandler()
					.getAppDictionary("tvrtkaDefaults");
			Lokacija lokacija = null;
			// Discount and payment values come from the discount location when one is set, while
			// lokacijaId below is always the instance's own location.
			if (mLokacijaDiskontId != null) {
				lokacija = Lokacija.get(Application.getDbHandler(),
						mLokacijaDiskontId);
			} else {
				lokacija = Lokacija.get(Application.getDbHandler(), mLokacijaId);
			}

			// Moze se paralelno primijeniti i rabat na zaglavlje i na stavke
			// dokumenta
			if ((rabatnaPolitika == RabatnaPolitikaEnum.SVE)
					|| (rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)) {
				// A value of -1 on the location means the company default from tvrtkaDefaults is
				// used. The same rule applies to rokPlacanja below.
				if (lokacija.rabat == -1) {
					result.rabatRedovniPostotak = def.rabat;
				} else {
					result.rabatRedovniPostotak = lokacija.rabat;
				}
			} else {
				result.rabatRedovniPostotak = 0;
			}

			if (lokacija.rokPlacanja == -1) {
				result.rokPlacanja = def.rokPlacanja;
			} else {
				result.rokPlacanja = lokacija.rokPlacanja;
			}
			result.lokacijaId = mLokacijaId;
			Calendar calendar = Calendar.getInstance();
			// The due date is rokPlacanja days after datumDVO. Example: rokPlacanja 30 puts
			// datumValute 30 days after today's date.
			calendar.setTime(DateTimeUtil.getDate(result.datumDVO));
			calendar.add(Calendar.DATE, result.rokPlacanja);
			result.datumValute = DateTimeUtil.getDate(calendar.getTime());
			result.nacinPlacanjaId = lokacija.nacinPlacanjaId;
			if (StringUtil.isNullOrEmpty(result.nacinPlacanjaId))
				result.nacinPlacanjaId = def.nacinPlacanjaId;
			// Falls back to the company delivery method when the new header has none.
			if (StringUtil.isNullOrEmpty(result.nacinDostaveId))
				result.nacinDostaveId = def.nacinDostaveId;
			result.save(Application.getDbHandler());
		}

		return result;
	}

	/**
	 * Converts items into list rows. Each item takes the instance's policies and is recalculated
	 * with the stored header's discounts, so a header for dokumentId must exist.
	 */
	public ArrayList<ArtiklListView> dokumentStavkaToArtiklListView(
			ArrayList<DokumentStavka> stavke) {
		ArrayList<ArtiklListView> result = new ArrayList<ArtiklListView>();
		boolean hasStorage = false;
		// Stock quantities are looked up only when storage is enabled and the transaction type is
		// configured to track it.
		if (ConfigHelper.hasStorage()
				&& ConfigHelper.getStorageTransactions(this.vrstaTransakcije)) {
			hasStorage = true;
		}

		Dokument d = openDocument(this.dokumentId);
		for (DokumentStavka s : stavke) {
			ArtiklListView a = new ArtiklListView();
			s.poreznaPolitika = poreznaPolitika;
			s.rabatnaPolitika = rabatnaPolitika;
			s.izracunajSve(d.rabatRedovniPostotak, d.rabatDodatniPostotak);
			a.id = s.sifra;
			a.naziv = s.naziv;
			a.cijena = s.cijena;
			a.cijenaUkupno = s.ukupnoIznosBezZaglavlja;
			a.kolicina = s.kolicina;
			// Packaging is shown only when one package converts to more than one unit.
			if (s.pakiranje != null && s.pakiranje.pretvorba > 1) {
				a.pakiranje = s.pakiranje;
			}
			a.rabat = s.rabatPostotakBezZaglavlja;
			if (hasStorage) {
				Skladiste skladiste = Skladiste.get(
						Application.getDbHandler(), s.sifra);
				if (skladiste != null)
					a.skladisteKolicina = skladiste.kolicina;
			}

			result.add(a);
		}

		return result;
	}

	/**
	 * Builds an unsaved copy with a new id. The items are reloaded from the database, get new ids
	 * and point to the copy. Dates, due date, location fix and status are reset, and the current
	 * policies are reapplied.
	 */
	public static Dokument copyDokument(Dokument d) {
		Dokument result = new Dokument();
		result.id = GuidUtil.newId();

		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		ArrayList<DokumentStavka> stavke = dbHandler.getDokumentStavkaByDokument(
				db, d.id);
		for (DokumentStavka ds : stavke) {
			ds.maloprodaja = d.maloprodaja;
			ds.id = GuidUtil.newId();
			ds.dokumentId = result.id;
		}
		result.stavke = stavke;

		result.vrstaTransakcije = d.vrstaTransakcije;
		result.brProizvoda = d.brProizvoda;
		result.brStavaka = d.brStavaka;
		result.cjenikId = d.cjenikId;
		result.datum = DateTimeUtil.getDate(null);
		result.datumDVO = DateTimeUtil.getDate(null);
		result.rokPlacanja = d.rokPlacanja;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateTimeUtil.getDate(result.datumDVO));
		// Calendar.add carries over month and year for DAY_OF_YEAR in the same way as for DATE, so
		// this matches the due-date rule in createDocument.
		calendar.add(Calendar.DAY_OF_YEAR, result.rokPlacanja);
		result.datumValute = DateTimeUtil.getDate(calendar.getTime());

		result.datumVrijeme = DateTimeUtil.getDateTime();
		result.gps = BrabetixApplication.getLocation();
		result.iznos = d.iznos;
		result.lokacijaId = d.lokacijaId;
		result.maloprodaja = d.maloprodaja;

		result.nacinDostaveId = d.nacinDostaveId;
		result.nacinPlacanjaId = d.nacinPlacanjaId;
		result.napomena = d.napomena;
		result.osnovicaIznos = d.osnovicaIznos;
		result.porezIznos = d.porezIznos;
		result.proizvodiKolicina = d.proizvodiKolicina;
		result.rabatDodatniPostotak = d.rabatDodatniPostotak;
		result.rabatIznos = d.rabatIznos;
		result.rabatRedovniPostotak = d.rabatRedovniPostotak;
		// Status 0 makes setDokumentRabatPorez recompute discounts and taxes for the copy.
		result.status = 0;
		result.ukupnoIznos = d.ukupnoIznos;

		return setDokumentRabatPorez(result,
				getRabatnaPolitika(result.vrstaTransakcije),
				getPoreznaPolitika());
	}

	/**
	 * Builds an unsaved cancellation of d. It uses the opposite transaction type and links back
	 * through originalRowId. Item quantities, package counts and header amounts are negated, while
	 * discount percentages are kept.
	 */
	public static Dokument cancelDokument(Dokument d) {
		Dokument result = new Dokument();
		result.id = GuidUtil.newId();

		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		ArrayList<DokumentStavka> stavke = dbHandler.getDokumentStavkaByDokument(
				db, d.id);
		for (DokumentStavka ds : stavke) {
			ds.id = GuidUtil.newId();
			ds.dokumentId = result.id;
			ds.kolicina = -ds.kolicina;
			if (ds.pakiranje != null)
				ds.pakiranje.kolicinaPakiranja = -ds.pakiranje.kolicinaPakiranja;
		}
		result.stavke = stavke;

		result.vrstaTransakcije = d.vrstaTransakcije.getOpposite();
		result.originalRowId = d.id;

		result.brProizvoda = d.brProizvoda;
		result.brStavaka = d.brStavaka;
		result.cjenikId = d.cjenikId;
		result.datum = DateTimeUtil.getDate(null);
		result.datumDVO = DateTimeUtil.getDate(null);
		result.rokPlacanja = 0;

		// A cancellation is due at once: rokPlacanja is 0 and datumValute equals today's date.
		result.datumValute = result.datum;

		result.datumVrijeme = DateTimeUtil.getDateTime();
		result.gps = BrabetixApplication.getLocation();
		result.iznos = -d.iznos;
		result.lokacijaId = d.lokacijaId;
		result.maloprodaja = d.maloprodaja;

		result.nacinDostaveId = d.nacinDostaveId;
		result.nacinPlacanjaId = d.nacinPlacanjaId;

		CPutnik putnik = (CPutnik) dbHandler.getAppDictionary("putnik");
		// The note ends with the original document's UR number, generated from d and not from
		// result.
		PrintURBrojGenerator brojGen = new PrintURBrojGenerator(d,
				putnik.putnikPrefiks);
		result.napomena = Application.getInstance().getString(
				R.string.document_cancellation_note)
				+ " " + brojGen.generateUrBroj();

		result.osnovicaIznos = -d.osnovicaIznos;
		result.porezIznos = -d.porezIznos;
		result.proizvodiKolicina = -d.proizvodiKolicina;
		result.rabatDodatniPostotak = d.rabatDodatniPostotak;
		result.rabatIznos = -d.rabatIznos;
		result.rabatRedovniPostotak = d.rabatRedovniPostotak;
		result.status = 1;
		// The counter is taken for the opposite type and for today's year. getURBroj then receives
		// a positive counter, so it does not draw another one.
		result.brojDokumenta = getBrojac(result);
		result.URBrojDokumenta = DocFunctions.getURBroj(result,
				result.brojDokumenta);
		result.ukupnoIznos = -d.ukupnoIznos;
		// Recomputes the header totals from the negated items.
		result.izracunajSve(ConfigHelper.isAmountsRounded());

		return result;
	}

	public static Lokacija getLokacijaById(String lokacijaId) {
		Lokacija lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
		return lokacija;
	}

	public static PoreznaPolitikaEnum getPoreznaPolitika() {
		CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary(
				"defaults");
		return def.poreznaPolitika;
	}

	/**
	 * SNI and SNISTO always use item-level discounts; every other type uses the configured default
	 * policy.
	 */
	public static RabatnaPolitikaEnum getRabatnaPolitika(
			VrstaTransakcijeEnum vrstaTransakcije) {
		RabatnaPolitikaEnum rabatnaPolitika;
		if (vrstaTransakcije == VrstaTransakcijeEnum.SNI
				|| vrstaTransakcije == VrstaTransakcijeEnum.SNISTO)
			rabatnaPolitika = RabatnaPolitikaEnum.STAVKE;
		else {
			CDefaults def = (CDefaults) Application.getDbHandler()
					.getAppDictionary("defaults");
			rabatnaPolitika = def.rabatnaPolitika;
		}
		return rabatnaPolitika;
	}

	/**
	 * The company tax percent is used for new items and, under POREZ_NA_PROMET, for items whose
	 * percent is negative.
	 */
	public static double getDefaultPorez() {
		CTvrtkaDefaults def = (CTvrtkaDefaults) Application.getDbHandler()
				.getAppDictionary("tvrtkaDefaults");
		return def.porezPostotak;
	}

	/**
	 * The discount location is preferred whenever its id is non-null. Example: a location rabat of
	 * -1 with a company default of 10 gives 10. A missing location, or a policy other than
	 * ZAGLAVLJE or SVE, gives 0.
	 */
	private static double getLokacijaRabat(String lokacijaId, String lokacijaDiskontId, RabatnaPolitikaEnum rabatnaPolitika) {
		double rabat = 0;
		Lokacija lokacija;
		SpDbHelper dbHandler = Application.getDbHandler();
		if (lokacijaDiskontId != null) {
			lokacija = Lokacija.get(Application.getDbHandler(),
					lokacijaDiskontId);
		} else {
			lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
		}

		if (lokacija != null) {
			if ((rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)
					|| (rabatnaPolitika == RabatnaPolitikaEnum.SVE)) {
				if (lokacija.rabat == -1) {
					CTvrtkaDefaults def = (CTvrtkaDefaults) dbHandler
							.getAppDictionary("tvrtkaDefaults");
					rabat = def.rabat;
				} else {
					rabat = lokacija.rabat;
				}
			}
		}
		return rabat;
	}

	/**
	 * Sets only the header's regular discount. Unlike getLokacijaRabat, it falls back to the own
	 * location whenever the discount location is not found, not only when its id is null.
	 */
	private static Dokument setDokumentRabat(Dokument dokument,
			String lokacijaId, String lokacijaDiskontId,
			RabatnaPolitikaEnum rabatnaPolitika) {
		CTvrtkaDefaults def = (CTvrtkaDefaults) Application.getDbHandler()
				.getAppDictionary("tvrtkaDefaults");
		Lokacija lokacija = getLokacija(lokacijaDiskontId);
		if (lokacija == null)
			lokacija = getLokacija(lokacijaId);

		if ((rabatnaPolitika == RabatnaPolitikaEnum.SVE)
				|| (rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE)) {
			if (lokacija.rabat == -1) {
				dokument.rabatRedovniPostotak = def.rabat;
			} else {
				dokument.rabatRedovniPostotak = lokacija.rabat;
			}
		} else {
			dokument.rabatRedovniPostotak = 0;
		}
		return dokument;
	}

	/**
	 * A null id returns null without querying.
	 */
	private static Lokacija getLokacija(String lokacijaId) {
		Lokacija lokacija = null;
		if (lokacijaId != null)
			lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
		return lokacija;
	}

	/**
	 * Only documents with status 0 have their discounts and taxes rewritten, but every document
	 * gets its totals recomputed at the end.
	 */
	public static Dokument setDokumentRabatPorez(Dokument d,
			RabatnaPolitikaEnum rabatnaPolitika,
			PoreznaPolitikaEnum poreznaPolitika) {

		// provjera dal je ispravan rabat default je za tog kupca trenutni rabat
		// iz lokacije
		if (d.status == 0) { // ako je novi dokument.

			CVrstaTransakcijePostavke vrstaTransakcijePostavke = ConfigHelper
					.getVrstaTransakcijePostavke(d.vrstaTransakcije);

			// ZAGLAVLJE clears the item discounts and puts the location discount on the header.
			// SVE sets item discounts from the price list and also sets the header discount.
			if (rabatnaPolitika == RabatnaPolitikaEnum.ZAGLAVLJE) {
				for (DokumentStavka s : d.stavke) {
					s.rabatRedovniPostotak = 0;
					s.rabatDodatniPostotak = 0;
					s.rabatnaPolitika = RabatnaPolitikaEnum.ZAGLAVLJE;
				}
				d = setDokumentRabat(d, d.lokacijaId,
						vrstaTransakcijePostavke.lokacijaDiskontId,
						rabatnaPolitika);
			} else if (rabatnaPolitika == RabatnaPolitikaEnum.SVE) {
				d.stavke = stavkeRazniUvjeti(d.stavke, d.lokacijaId,
						vrstaTransakcijePostavke, rabatnaPolitika, d.cjenikId);
				d = setDokumentRabat(d, d.lokacijaId,
						vrstaTransakcijePostavke.lokacijaDiskontId,
						rabatnaPolitika);
			} else if (rabatnaPolitika == RabatnaPolitikaEnum.NISTA) {
				for (DokumentStavka s : d.stavke) {
					s.rabatRedovniPostotak = 0;
					s.rabatDodatniPostotak = 0;
					s.rabatnaPolitika = RabatnaPolitikaEnum.NISTA;
				}
				d.rabatRedovniPostotak = 0;
				d.rabatDodatniPostotak = 0;
			} else if (rabatnaPolitika == RabatnaPolitikaEnum.STAVKE) {

				d.stavke = stavkeRazniUvjeti(d.stavke, d.lokacijaId,
						vrstaTransakcijePostavke, rabatnaPolitika, d.cjenikId);
				// Only the regular header discount is cleared here; rabatDodatniPostotak is left
				// as it was.
				d.rabatRedovniPostotak = 0;
			}

			// Primijeni porezne postotke
			if (poreznaPolitika == PoreznaPolitikaEnum.PDV) {
				SpDbHelper dbHandler = Application.getDbHandler();
				for (DokumentStavka s : d.stavke) {

					Cjenik c = null;
					try {
						c = dbHandler.getCjenikBySifraCjenikId(s.sifra,
								d.cjenikId);
					} catch (NoDataException e) {
						// ok, artikl ne postoji na cjeniku
					}
					if (c != null) {
						s.porezPostotak = c.porezPostotak;
					} else {
						s.porezPostotak = 0;
					}

					s.poreznaPolitika = PoreznaPolitikaEnum.PDV;
				}
			} else if (poreznaPolitika == PoreznaPolitikaEnum.POREZ_NA_PROMET) {
				for (DokumentStavka s : d.stavke) {
					// A negative percent is treated as unset and replaced by the company default.
					if (s.porezPostotak < 0)
						s.porezPostotak = getDefaultPorez();
					s.poreznaPolitika = PoreznaPolitikaEnum.POREZ_NA_PROMET;
				}
			} else if (poreznaPolitika == PoreznaPolitikaEnum.NISTA) {
				for (DokumentStavka s : d.stavke) {
					s.porezPostotak = 0;
					s.poreznaPolitika = PoreznaPolitikaEnum.NISTA;
				}
			}
		}
		d.izracunajSve(ConfigHelper.isAmountsRounded());
		return d;
	}

	/**
	 * Returns null when the article is not on the price list.
	 */
	public static Pakiranje[] getPakiranjaFromCjenik(String cjenikId,
			String sifraArtikla) {
		Pakiranje[] pakiranjes = null;
		SpDbHelper dbHandler = Application.getDbHandler();
		Cjenik cjenikBySifraCjenikId;
		try {
			cjenikBySifraCjenikId = dbHandler.getCjenikBySifraCjenikId(
					sifraArtikla, cjenikId);
		} catch (NoDataException e) {
			return pakiranjes;
		}
		pakiranjes = cjenikBySifraCjenikId.pakiranja;
		return pakiranjes;
	}

	/**
	 * Uses the document's traveller when the document exists and has one. Otherwise it uses the
	 * logged-in traveller from BrabetixApplication.
	 */
	private String getPutnikId() {
		String putnikId;

		if (StringUtil.isNullOrEmpty(dokumentId)) {
			// ako nemamo id dokumentata uzimamo id ulogiranog putnika
			putnikId = BrabetixApplication.getPutnikId(Application.getDbHandler());
		} else {
			// ako imamo id uzimamo id putnika iz dokumenta
			Dokument d = openDocument(dokumentId);
			if (d != null && !StringUtil.isNullOrEmpty(d.putnikId))
				putnikId = d.putnikId;
			else
				putnikId = BrabetixApplication.getPutnikId(Application
						.getDbHandler());

		}
		return putnikId;
	}

	/**
	 * With fiscalization this delegates to getBrojac. Otherwise the next number is the larger of
	 * the database counter and the dictionary's zadnjiBroj for the same type and year, plus one.
	 * Example: database 41 and dictionary 45 give 46.
	 */
	public static int getBrojacStari(Dokument d) {
		int brojac;
		if (ConfigHelper.hasFiskalizacija()) {
			brojac = getBrojac(d);
		} else {
			SpDbHelper dbHandler = Application.getDbHandler();

			// datumDVO is compared as an integer in yyyyMMdd form, so dividing by 10000 leaves the
			// four-digit year.
			brojac = dbHandler.getDokumentBrojac(d.vrstaTransakcije.name(),
					d.datumDVO / 10000);
			CTransakcijaBrojac br[] = (CTransakcijaBrojac[]) dbHandler
					.getAppDictionary("brojaci");
			if ((br != null) && (br.length > 0))
				for (CTransakcijaBrojac br2 : br) {
					if ((br2.sifra.equalsIgnoreCase(d.vrstaTransakcije.name()))
							&& (br2.godina == d.datumDVO / 10000)) {
						if (br2.zadnjiBroj > brojac) {
							brojac = br2.zadnjiBroj;
						}
					}
				}
			// A result that is still not positive after incrementing becomes 1, so numbering
			// starts at 1.
			if (++brojac <= 0)
				brojac = 1;
		}
		return brojac;
	}

	public static int getBrojac(Dokument d) {
		SpDbHelper dbHandler = Application.getDbHandler();
		int brojac;
		VrstaTransakcijeEnum vrstaTransakcije = d.vrstaTransakcije;
		// All six fiscal invoice types draw from one shared sequence per year. Their dictionary
		// overrides are matched under the code BRRAC instead of the document's own code.
		if (isVrstaTransakcijeFiskalibilan(vrstaTransakcije)) {
			brojac = dbHandler.getDokumentBrojacFisk(getVrsteTransakcijeFiskal(),
					d.datumDVO / 10000);
			vrstaTransakcije = VrstaTransakcijeEnum.BRRAC;
		} else {
			brojac = dbHandler.getDokumentBrojac(d.vrstaTransakcije.name(),
					d.datumDVO / 10000);
		}

		CTransakcijaBrojac br[] = (CTransakcijaBrojac[]) dbHandler
				.getAppDictionary("brojaci");
		if ((br != null) && (br.length > 0))
			for (CTransakcijaBrojac br2 : br) {
				if ((br2.sifra.equalsIgnoreCase(vrstaTransakcije.name()))
						&& (br2.godina == d.datumDVO / 10000)) {
					if (br2.zadnjiBroj > brojac) {
						brojac = br2.zadnjiBroj;
					}
				}
			}
		if (++brojac <= 0)
			brojac = 1;
		return brojac;
	}

	public static boolean isVrstaTransakcijeFiskalibilan(
			VrstaTransakcijeEnum vrstaTransakcije) {
		// True only when fiscalization is enabled and the type is one of the six invoice types
		// also listed in getVrsteTransakcijeFiskal.
		return ConfigHelper.hasFiskalizacija()
				&& (vrstaTransakcije == VrstaTransakcijeEnum.VPRAC
						|| vrstaTransakcije == VrstaTransakcijeEnum.VPRACSTO || vrstaTransakcije == VrstaTransakcijeEnum.MPRAC
						|| vrstaTransakcije == VrstaTransakcijeEnum.MPRACSTO
						|| vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1 || vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1STO);
	}

	public static String[] getVrsteTransakcijeFiskal() {
		return new String[] { "VPRAC", "VPRACSTO", "MPRAC", "MPRACSTO",
				"MPRACR1", "MPRACR1STO" };
	}

	/**
	 * Format is prefix, two-digit type id, six-digit counter and the year modulo 100, joined by
	 * dashes. Example: prefix P1, type id 5 and counter 42 give P1-05-000042- followed by that
	 * year value. The year value is not zero-padded.
	 */
	private static String getURBrojNarudbe(Dokument d, int brojac) {

		if (brojac <= 0)
			brojac = getBrojac(d);

		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary(
				"putnik");

		return putnik.putnikPrefiks + "-"
				+ String.format("%02d", d.vrstaTransakcije.getId()) + "-"
				+ String.format("%06d", brojac) + "-"
				+ String.valueOf(d.datumDVO / 10000 % 100);
	}

	/**
	 * Format is the six-digit counter, then either business premises code and prefix, or prefix
	 * and 1, joined by slashes. Example: counter 7 and prefix P1 give 000007/PP1/P1 with premises
	 * code PP1, or 000007/P1/1 without one.
	 */
	private static String getURBrojFakture(Dokument d, int brojac) {

		if (brojac <= 0)
			brojac = getBrojac(d);

		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary(
				"putnik");

		StringBuilder urBroj = new StringBuilder();
		
		urBroj.append(String.format("%06d", brojac));
		
		urBroj.append("/");
		
		if(StringUtil.isNullOrEmpty(ConfigHelper.getSifraPoslovniProstor()))
		{
			urBroj.append(putnik.putnikPrefiks);
			urBroj.append("/");
			urBroj.append("1");
		}
		else
		{
			urBroj.append(ConfigHelper.getSifraPoslovniProstor());
			urBroj.append("/");
			urBroj.append(putnik.putnikPrefiks);
		}
			
		return urBroj.toString();
	}

	public static String getURBroj(Dokument d, int brojac) {

		// The same six invoice types use the invoice format regardless of whether fiscalization is
		// enabled; every other type uses the order format.
		if (d.vrstaTransakcije == VrstaTransakcijeEnum.VPRAC
				|| d.vrstaTransakcije == VrstaTransakcijeEnum.VPRACSTO
				|| d.vrstaTransakcije == VrstaTransakcijeEnum.MPRAC
				|| d.vrstaTransakcije == VrstaTransakcijeEnum.MPRACSTO
				|| d.vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1
				|| d.vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1STO)
			return getURBrojFakture(d, brojac);
		else
			return getURBrojNarudbe(d, brojac);
	}

	public static boolean dokumentFiskalibilan(Dokument d) {
		boolean fiskalibilan = false;
		// Fiscalization must be on, datumDVO must be above the fixed threshold and the type must
		// be fiscal. The payment method code must also appear, ignoring case, in the company's
		// comma-separated list of fiscal payment methods.
		if (ConfigHelper.hasFiskalizacija() && d.datumDVO > 20121231
				&& isVrstaTransakcijeFiskalibilan(d.vrstaTransakcije)) {

			CTvrtkaDefaults td = (CTvrtkaDefaults) Application.getDbHandler()
					.getAppDictionary("tvrtkaDefaults");
			String nacini[] = td.naciniPlacanjaZaFiskalizaciju.split(",");
			String nacinPlacanjaSifra = ConfigHelper.getNacinPlacanjaSifraById(d.nacinPlacanjaId);
			
			for(String p: nacini){
				if(p.equalsIgnoreCase(nacinPlacanjaSifra)){
					fiskalibilan = true;
					break;
				}
			}			
		}

		return fiskalibilan;
	}

	public static ArrayList<DokumentStavkaSlijednost> getSlijednost(
			String dokumentStavkaId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		ArrayList<DokumentStavkaSlijednost> arrayList = dbHandler
				.getDokumentStavkaSlijednostByDokumentStavka(dokumentStavkaId);
		return arrayList;
	}

	/**
	 * A null handle falls back to the handler's database, so deleteDokumentStavka can pass its own
	 * handle instead.
	 */
	public void deleteSlijednostForStavka(SQLiteDatabase db,
			String dokumentStavkaId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		dbHandler.deleteDokumentStavkaSlijednostByDokumentStavkaId(
				(db == null ? dbHandler.getDatabase() : db), dokumentStavkaId);
	}

	public void deleteSlijednost(String dokumentStavkaSlijednostId) {
		SpDbHelper dbHandler = Application.getDbHandler();
		SQLiteDatabase db = dbHandler.getDatabase();
		dbHandler.deleteDokumentStavkaSlijednost(db, dokumentStavkaSlijednostId);
	}

	public void saveSlijednost(DokumentStavkaSlijednost item) {
		Application.getDbHandler().saveDokumentStavkaSlijednost(null, item);
	}

	/**
	 * Sets item discounts according to the transaction type's price-list settings. If the location
	 * is not found, the items are returned unchanged.
	 */
	private static ArrayList<DokumentStavka> stavkeRazniUvjeti(
			ArrayList<DokumentStavka> stavke, String lokacijaId,
			CVrstaTransakcijePostavke vrstaTransakcijePostavke,
			RabatnaPolitikaEnum rabatnaPolitika, String cjenikId) {

		String defaultCjenikId = null;
		SpDbHelper dbHandler = Application.getDbHandler();

		Lokacija lokacija = Lokacija
				.get(Application.getDbHandler(), lokacijaId);
		if (lokacija != null) {
			Lokacija lokacijaDiskont = null;

			// Check dali je definiran popust
			if (!StringUtil
					.isNullOrEmpty(vrstaTransakcijePostavke.lokacijaDiskontId))
				lokacijaDiskont = Lokacija.get(Application.getDbHandler(),
						vrstaTransakcijePostavke.lokacijaDiskontId);

			// Ne postoji diskont lokacija tako da primijeni logiku za
			// zamjenu cjenika
			// ili
			// Ne postoji diskont lokacija tako da primijeni logiku merge
			// cjenika
			if (((StringUtil.isNullOrEmpty(lokacija.cjenikId)) || ((!ConfigHelper
					.isCjenikReplaced(vrstaTransakcijePostavke)) && !ConfigHelper
					.isCjenikMerged(vrstaTransakcijePostavke)))
					|| (lokacijaDiskont != null)) {
				// All three calls are identical: items take discounts from the document's own
				// price list, with no merge.
				if (lokacijaDiskont != null) {
					setStavkaArrayRabat(stavke, cjenikId, null, rabatnaPolitika);
				} else if ((vrstaTransakcijePostavke.cjenikId != null)
						&& (vrstaTransakcijePostavke.cjenikId.length > 0))
					setStavkaArrayRabat(stavke, cjenikId, null, rabatnaPolitika);
				else
					setStavkaArrayRabat(stavke, cjenikId, null, rabatnaPolitika);
			} else if (ConfigHelper.isCjenikReplaced(vrstaTransakcijePostavke)) {
				setStavkaArrayRabat(stavke, cjenikId, null, rabatnaPolitika);
			} else if (ConfigHelper.isCjenikMerged(vrstaTransakcijePostavke)) {
				// For merging, the base list is the first price list configured for the
				// transaction type, or the company default when none is set. The location's price
				// list is merged on top of it.
				if (vrstaTransakcijePostavke.cjenikId != null && vrstaTransakcijePostavke.cjenikId.length > 0)
					defaultCjenikId = vrstaTransakcijePostavke.cjenikId[0];
				if (StringUtil.isNullOrEmpty(defaultCjenikId)) {
					defaultCjenikId = CTvrtkaDefaults.class
							.cast(dbHandler.getAppDictionary("tvrtkaDefaults")).cjenikId;
				}
				setStavkaArrayRabat(stavke, defaultCjenikId, lokacija.cjenikId,
						rabatnaPolitika);
			}

		}

		return stavke;

	}

	/**
	 * Updates the items in place and returns the same list.
	 */
	private static ArrayList<DokumentStavka> setStavkaArrayRabat(
			ArrayList<DokumentStavka> stavke, String cjenikId,
			String mergedCjenikId, RabatnaPolitikaEnum rabatnaPolitika) {

		for (DokumentStavka stavka : stavke) {
			setStavkaRabat(stavka, cjenikId, rabatnaPolitika);
			if (!StringUtil.isNullOrEmpty(mergedCjenikId))
				setStavkaMergedCjenik(stavka, mergedCjenikId, cjenikId);
		}
		return stavke;
	}

	/**
	 * A missing product group is first filled from the base price list. The item then takes the
	 * first group discount defined in the merged list, and finally mergeCjenik is applied with the
	 * merged list's entry when the article is on it.
	 */
	private static DokumentStavka setStavkaMergedCjenik(DokumentStavka stavka,
			String mergedCjenikId, String cjenikId) {
		if (!StringUtil.isNullOrEmpty(mergedCjenikId)) {

			// ukoliko nemamo groupu probaj naci u cijeniku
			if (stavka.grupaProizvodaId == null && cjenikId != null) {
				try {
					Cjenik proizvod = Application.getDbHandler()
							.getCjenikBySifraCjenikId(stavka.sifra, cjenikId);
					if (proizvod != null)
						stavka.grupaProizvodaId = proizvod.grupaProizvodaId;
				} catch (NoDataException e) {
					// ok
				}
			}
			// ukoliko imamo grupu dohvati rabat za grupu
			if (stavka.grupaProizvodaId != null) {
				ArrayList<CjenikGrupaRabat> grupaRabat = Application
						.getDbHandler().getCjenikGrupaRabat(mergedCjenikId,
								stavka.grupaProizvodaId);
				if (grupaRabat != null && grupaRabat.size() > 0) {
					stavka.rabatRedovniPostotak = grupaRabat.get(0).rabat;
					stavka.prikazRabat = grupaRabat.get(0).rabatPrikaz;
				}
			}

			Cjenik cjenik = null;
			try {
				cjenik = Application.getDbHandler()
						.getCjenikBySifraCjenikId(stavka.sifra, mergedCjenikId);
			} catch (NoDataException e) {
			}

			if (cjenik != null) {
				stavka.mergeCjenik(cjenik);

			}
		}
		return stavka;
	}

	/**
	 * Sets the item's regular discount to its price-list rabatPostotak, or 0 when the article is
	 * not on the list, and records the policy that was used.
	 */
	private static DokumentStavka setStavkaRabat(DokumentStavka stavka,
			String cjenikId, RabatnaPolitikaEnum rabatnaPolitika) {
		// dohvati cjenik
		Cjenik c = null;
		try {
			c = Application.getDbHandler().getCjenikBySifraCjenikId(
					stavka.sifra, cjenikId);
		} catch (NoDataException e) {
			// ok, artikl ne postoji na cjeniku
		}
		if (c != null)
			stavka.rabatRedovniPostotak = c.rabatPostotak;
		else
			stavka.rabatRedovniPostotak = 0;

		stavka.rabatnaPolitika = rabatnaPolitika;
		return stavka;
	}

	public static void deleteTempDocuments() {
		SpDbHelper dbHandler = Application.getDbHandler();
		dbHandler.deleteTempDokument();
	}
}
