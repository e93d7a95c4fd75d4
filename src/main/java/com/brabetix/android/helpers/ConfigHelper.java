/*
 * Turns the app's stored configuration into typed answers for the rest of the app: feature flags,
 * printer settings, payment-method and transaction-type lookups, and per-transaction-type
 * settings. The data comes from several entries read through
 * Application.getDbHandler().getAppDictionary on each call. These are the "defaults" and
 * "tvrtkaDefaults" objects, whose integer flags count as enabled only when equal to 1; the
 * "keyValues" string map, keyed by backslash-separated paths; and the code lists such as
 * "naciniPlacanja" and "vrsteTransakcija". The per-transaction settings are JSON stored under one
 * keyValues entry and parsed again by every method that needs them. Missing configuration falls
 * back to false, null, an empty value or a fixed default, as each method shows. The class has no
 * fields; the only state it touches is BrabetixApplication.mixpanelFTUser, set in sendMixPanel.
 */
package com.brabetix.android.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.brabetix.android.R;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CExtraAtributi;
import com.brabetix.android.core.comm.entity.CNaciniDostave;
import com.brabetix.android.core.comm.entity.CNaciniPlacanja;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.CRokoviPlacanjaPostavke;
import com.brabetix.android.core.comm.entity.CStatusKupca;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.comm.entity.CVrstaTransakcije;
import com.brabetix.android.core.comm.entity.CVrstaTransakcijePostavke;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHelper {

	/**
	 * Sends an analytics event through MixpanelAPI, with properties built by getProps from the
	 * current user data.
	 */
	public static void sendMixPanel(Context context, String track, boolean isLogged) {
		UserData userData = CommonFunctions.getUserData();
		// A logged-in caller always sends the event. A caller that is not logged in sends it only
		// when there is no user data, and first sets mixpanelFTUser. Not logged in with user data
		// present sends nothing.
		if (isLogged) {
			MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
			mixpanelAPI.track(track, getProps(userData));
		} else if (userData == null) {
			BrabetixApplication.mixpanelFTUser = true;
			MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
			mixpanelAPI.track(track, getProps(userData));
		}
	}

	/**
	 * Builds the event properties: the "App source" is always "Android", while "Type" and "Domain"
	 * stay empty strings when userData is null. A JSONException is only printed, and whatever was
	 * put before it is still returned.
	 */
	private static JSONObject getProps(UserData userData) {
		JSONObject props = new JSONObject();
		try {
			props.put("App source", "Android");
			String type = "";
			String domain = "";
			if (userData != null) {
				domain = userData.domain;
				// Any userType other than PERSONAL_USER is reported as "Paid".
				type = (userData.userType == UserTypeEnum.PERSONAL_USER) ? "Personal" : "Paid";
			}

			props.put("Type", type);
			props.put("Domain", domain);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Maps each transaction type listed below to its localized string resource. Any other non-null
	 * type is looked up in the "vrsteTransakcija" dictionary by its enum name, and a null type
	 * gives "-".
	 */
	public static String getVrstaTransakcijeNaziv(Context context, VrstaTransakcijeEnum vrstaTransakcije) {
		String vrstaTransakcijeNaziv = null;

		if (vrstaTransakcije == VrstaTransakcijeEnum.GRA) {
			vrstaTransakcijeNaziv = context.getString(R.string.gra);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.GRASTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.grasto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPNAR) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpnar);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPNARSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpnarsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPOTK) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpotk);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPOTKSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpotksto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPRAC) {
			vrstaTransakcijeNaziv = context.getString(R.string.mprac);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpracr1);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPRACR1STO) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpracr1sto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPRACSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpracsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPWEBNAR) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpwebnar);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.MPWEBNARSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.mpwebnarsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.PRC) {
			vrstaTransakcijeNaziv = context.getString(R.string.prc);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.PRED) {
			vrstaTransakcijeNaziv = context.getString(R.string.pred);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.PREDSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.predsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.SNI) {
			vrstaTransakcijeNaziv = context.getString(R.string.sni);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.SNISTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.snisto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.TRANNAR) {
			vrstaTransakcijeNaziv = context.getString(R.string.trannar);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.TRANNARSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.trannarsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPNAR) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpnar);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPNARSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpnarsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPOTK) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpotk);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPOTKSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpotksto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPRAC) {
			vrstaTransakcijeNaziv = context.getString(R.string.vprac);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPRACSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpracsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPWEBNAR) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpwebnar);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.VPWEBNARSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.vpwebnarsto);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.ZAK) {
			vrstaTransakcijeNaziv = context.getString(R.string.zak);
		} else if (vrstaTransakcije == VrstaTransakcijeEnum.ZAKSTO) {
			vrstaTransakcijeNaziv = context.getString(R.string.zaksto);
		} else if (vrstaTransakcije != null) {
			// Falls back to the dictionary for enum values without a dedicated string resource;
			// this yields "" when the dictionary has no matching id.
			vrstaTransakcijeNaziv = ConfigHelper.getVrstaTransakcijeNazivFromDictionaryByCode(vrstaTransakcije.name());
		} else {
			vrstaTransakcijeNaziv = "-";
		}

		return vrstaTransakcijeNaziv;
	}

	/**
	 * Scans every "vrsteTransakcija" entry, comparing id to the code without regard to case. The
	 * loop does not stop at a match, so if several entries match, the last one's naziv is
	 * returned; no match gives "".
	 */
	public static String getVrstaTransakcijeNazivFromDictionaryByCode(String vrstaTransakcijeCode) {

		String vrstaTransakcijeNaziv = "";

		CVrstaTransakcije[] vrstaTransakcija = (CVrstaTransakcije[]) Application.getDbHandler()
				.getAppDictionary("vrsteTransakcija");

		for (CVrstaTransakcije vt : vrstaTransakcija) {
			if (vt.id.equalsIgnoreCase(vrstaTransakcijeCode)) {
				vrstaTransakcijeNaziv = vt.naziv;
			}
		}

		return vrstaTransakcijeNaziv;
	}

	/**
	 * Same scan as getVrstaTransakcijeNazivFromDictionaryByCode, but it returns nacinProdaje. The
	 * last match wins, and no match gives "".
	 */
	public static String getNacinProdajeTransakcijeFromDictionaryByCode(String vrstaTransakcijeId) {

		String nacinProdajeTransakcije = "";

		CVrstaTransakcije[] vrstaTransakcija = (CVrstaTransakcije[]) Application.getDbHandler()
				.getAppDictionary("vrsteTransakcija");

		for (CVrstaTransakcije vt : vrstaTransakcija) {
			if (vt.id.equalsIgnoreCase(vrstaTransakcijeId)) {
				nacinProdajeTransakcije = vt.nacinProdaje;
			}
		}

		return nacinProdajeTransakcije;
	}

	/**
	 * Finds the payment method by exact id and picks its display name. For the "hr" language of
	 * Application.getLocale() it uses the stored naziv. Otherwise it uses string resources for the
	 * codes got, vir and kar (compared in lower case) and naziv for any other code. An unknown id
	 * gives null.
	 */
	public static String getNacinPlacanjaNameById(Context context, String nacinPlacanjaId) {
		String nacinPlacanjaNaziv = null;

		String lang = Application.getLocale().getLanguage();

		CNaciniPlacanja[] naciniPlacanja = (CNaciniPlacanja[]) Application.getDbHandler().getAppDictionary("naciniPlacanja");
		for (CNaciniPlacanja n : naciniPlacanja) {
			if (n.id.equals(nacinPlacanjaId)) {
				if (lang.equals("hr")) {
					nacinPlacanjaNaziv = n.naziv;
				} else {
					if (n.sifra.toLowerCase().equals("got")) {
						nacinPlacanjaNaziv = context.getString(R.string.got);
					} else if (n.sifra.toLowerCase().equals("vir")) {
						nacinPlacanjaNaziv = context.getString(R.string.vir);
					} else if (n.sifra.toLowerCase().equals("kar")) {
						nacinPlacanjaNaziv = context.getString(R.string.kar);

					} else {
						nacinPlacanjaNaziv = n.naziv;
					}
				}
				// Only the first entry with a matching id is used.
				break;
			}
		}

		return nacinPlacanjaNaziv;
	}

	/**
	 * Returns the code of the first payment method whose id equals the argument exactly, or null
	 * if none does.
	 */
	public static String getNacinPlacanjaSifraById(String nacinPlacanjaId) {
		String sifraNacinaPlacanja = null;

		CNaciniPlacanja[] naciniPlacanja = (CNaciniPlacanja[]) Application.getDbHandler().getAppDictionary("naciniPlacanja");
		for (CNaciniPlacanja n : naciniPlacanja) {
			if (n.id.equals(nacinPlacanjaId)) {
				sifraNacinaPlacanja = n.sifra;
				break;
			}
		}
		return sifraNacinaPlacanja;
	}

	/**
	 * Compares the code case-sensitively and returns the first match or null.
	 * getNaciniPlacanjaForVrstaTransakcije relies on this to turn configured codes into entries.
	 */
	public static CNaciniPlacanja getNacinPlacanjaBySifra(String nacinPlacanjaSifra) {
		CNaciniPlacanja[] naciniPlacanja = (CNaciniPlacanja[]) Application.getDbHandler().getAppDictionary("naciniPlacanja");
		for (CNaciniPlacanja nacPlac : naciniPlacanja) {
			if (nacPlac.sifra.equals(nacinPlacanjaSifra)) {
				return nacPlac;
			}
		}

		return null;
	}

	// Vraca oznaku statusa kupca iz sifrarnik pomocu proslijedjenog id-a
	public static String getStatusKupcaById(String statusKupcaId, CStatusKupca[] statusKupca) {
		// A null or empty id returns null without reading anything. A null array is replaced by
		// the "kupacStatusi" dictionary. Every entry is checked, so the last one with an equal id
		// decides the name.
		String statusKupcaNaziv = null;

		if (!StringUtil.isNullOrEmpty(statusKupcaId)) {
			if (statusKupca == null) {
				statusKupca = ConfigHelper.getStatusKupca();
			}

			if (statusKupca != null) {
				for (CStatusKupca s : statusKupca) {
					if (s.id.equals(statusKupcaId)) {
						statusKupcaNaziv = s.naziv;
					}
				}
			}
		}

		return statusKupcaNaziv;
	}

	public static CStatusKupca[] getStatusKupca() {
		CStatusKupca[] statusKupca = (CStatusKupca[]) Application.getDbHandler()
				.getAppDictionary("kupacStatusi");
		return statusKupca;
	}

	/**
	 * Returns the transaction types as a list straight from the database helper, unlike the array
	 * lookups above.
	 */
	public static ArrayList<CVrstaTransakcije> getVrstaTransakcija() {
		SpDbHelper dbHandler = Application.getDbHandler();
		return dbHandler.getVrstaTransakcijaArrayList();
	}

	/**
	 * Accepts either an entry's id or that id with "STO" appended, both without regard to case.
	 * For example, "mpracsto" matches an entry with id "MPRAC", and also one with id "MPRACSTO";
	 * whichever comes first in the dictionary is returned. No match gives null.
	 */
	public static CVrstaTransakcije getVrstaTransakcija(String vrstaTransakcijeSifra) {
		CVrstaTransakcije[] vrstaTransakcija = (CVrstaTransakcije[]) Application.getDbHandler()
				.getAppDictionary("vrsteTransakcija");

		for (CVrstaTransakcije vt : vrstaTransakcija) {
			if (vt.id.equalsIgnoreCase(vrstaTransakcijeSifra) ||
					(vt.id + "STO").equalsIgnoreCase(vrstaTransakcijeSifra)) {
				return vt;
			}
		}

		return null;
	}

	// Vraca array sa nacinima placanja
	public static CNaciniPlacanja[] getNaciniPlacanja() {
		CNaciniPlacanja[] result = (CNaciniPlacanja[]) Application.getDbHandler().getAppDictionary("naciniPlacanja");
		return result;
	}

	// Vraca array sa nacinima placanja i prevodi ih
	public static CNaciniPlacanja[] getNaciniPlacanjaTranslated(Context context) {
		// Goes through translateNaciniPlacanja, so outside "hr" the naziv of got, vir and kar
		// entries is overwritten on the returned objects.
		CNaciniPlacanja[] result = (CNaciniPlacanja[]) Application.getDbHandler().getAppDictionary("naciniPlacanja");
		return translateNaciniPlacanja(result, context);
	}

	// Prevodi nazive poznatih nacina placanja ako jezik nije hrvatski
	private static CNaciniPlacanja[] translateNaciniPlacanja(CNaciniPlacanja[] naciniPlacanja, Context context) {

		// Uses Locale.getDefault() to decide on translation. It changes naziv on the objects
		// passed in and returns the same array, so nothing is copied here. A null array is
		// returned unchanged.
		if (naciniPlacanja != null && !Locale.getDefault().getLanguage().equals("hr")) {
			for (CNaciniPlacanja n : naciniPlacanja) {
				if (n.sifra.toLowerCase().equals("got")) {
					n.naziv = context.getString(R.string.got);
				} else if (n.sifra.toLowerCase().equals("vir")) {
					n.naziv = context.getString(R.string.vir);
				} else if (n.sifra.toLowerCase().equals("kar")) {
					n.naziv = context.getString(R.string.kar);
				}
			}
		}

		return naciniPlacanja;
	}

	/**
	 * List version of the array overload above, with the same in-place rewrite of naziv for got,
	 * vir and kar when the language is not "hr"; used by getNaciniPlacanjaForVrstaTransakcije.
	 */
	private static ArrayList<CNaciniPlacanja> translateNaciniPlacanja(ArrayList<CNaciniPlacanja> naciniPlacanja, Context context) {

		if (naciniPlacanja != null && !Locale.getDefault().getLanguage().equals("hr")) {
			for (CNaciniPlacanja n : naciniPlacanja) {
				if (n.sifra.toLowerCase().equals("got")) {
					n.naziv = context.getString(R.string.got);
				} else if (n.sifra.toLowerCase().equals("vir")) {
					n.naziv = context.getString(R.string.vir);
				} else if (n.sifra.toLowerCase().equals("kar")) {
					n.naziv = context.getString(R.string.kar);
				}
			}
		}

		return naciniPlacanja;
	}

	/**
	 * Like the other "defaults" flags below, this is true only when the "defaults" entry exists
	 * and the field equals 1; any other number or a missing entry means false.
	 */
	public static boolean hasPlanObilaska() {
		CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

		return def != null && def.koristiPlanObilaska == 1;
	}

	public static boolean hasGooglePlaces() {
		CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

		return def != null && def.koristiGooglePlaces == 1;
	}

	public static CExtraAtributi getExtraAtributi() {
		CExtraAtributi result = (CExtraAtributi) Application.getDbHandler().getAppDictionary("extraAtributi");
		return result;
	}

	/**
	 * Reads from "tvrtkaDefaults", not "defaults"; true only when tvrtkaZaFiskalizaciju is 1.
	 */
	public static boolean hasFiskalizacija() {
		CTvrtkaDefaults td = (CTvrtkaDefaults) Application.getDbHandler().getAppDictionary("tvrtkaDefaults");

		return td != null && td.tvrtkaZaFiskalizaciju == 1;
	}

	public static boolean hasPrintingDocuments() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.printDocument == 1 : false;
	}

	public static boolean hasPrintingForms() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.printForm == 1 : false;
	}

	public static boolean hasPrintingReport() {
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		// The keyValues value is compared to "true" without regard to case, so "True" and "TRUE"
		// both enable it. A missing map or key gives false.
		return keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\PrintIzvjesce") ?
				keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\PrintIzvjesce").equalsIgnoreCase("true") : false;
	}

	public static String getTelefonskaAnketaId() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		// The getters below return the raw "defaults" field, or null when "defaults" is missing.
		return defaults == null ? null : defaults.callEvidenceFormRowId;
	}

	public static String getProizvodPrikazFormat() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults == null ? null : defaults.proizvodPrikazFormat;
	}

	public static String getKupacLokacijaPrikazFormat() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults == null ? null : defaults.kupacLokacijaPrikazFormat;
	}

	public static String getPotpis() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults == null ? null : defaults.potpisPrikaz;
	}

	public static boolean isPlanObilaskaExcuse() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null && defaults.rutiranjeIspricnica == 1;
	}

	/**
	 * This, and the reschedule, insert-empty, move and delete checks below, all return
	 * isPlanObilaskaEdit(), so the single rutiranjeEdit flag controls all five.
	 */
	public static boolean isPlanObilaskaNewVisit() {
		return isPlanObilaskaEdit();
	}

	public static boolean isPlanObilaskaReschedule() {
		return isPlanObilaskaEdit();
	}

	public static boolean isPlanObilaskaInsertEmpty() {
		return isPlanObilaskaEdit();
	}

	public static boolean isPlanObilaskaMove() {
		return isPlanObilaskaEdit();
	}

	public static boolean isPlanObilaskaDelete() {
		return isPlanObilaskaEdit();
	}

	public static boolean isPlanObilaskaEdit() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null && defaults.rutiranjeEdit == 1;
	}

	public static int getPlanObilaskaTolerancijaDani() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		// Returns 0 days when "defaults" is missing.
		return defaults == null ? 0 : defaults.rutiranjeTolerancijaDani;
	}

	public static String getPutnikNaziv() {
		// Returns the stored putnik name, or null when the "putnik" entry is missing; getPutnikID
		// does the same for the id, which getStornoForTransakcije compares against.
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");

		return putnik != null ? putnik.putnik : null;
	}

	public static String getPutnikID(){
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");

		return putnik != null ? putnik.id : null;
	}

	/**
	 * Fixed result that no configuration value changes; the same holds for isPredupisAnketa,
	 * isNacinPlacanjaEmpty and isProductCard.
	 */
	public static boolean isWorkTimeMandatory() {
		return true;
	}

	public static boolean isPredupisAnketa() {
		return true;
	}

	public static boolean isProductsAvailable() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.koristiProizvode == 1 : false;
	}

	public static boolean isFormsAvailable() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.koristiForme == 1 : false;
	}

	public static boolean isPricescanAvailable() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.koristiPricescan == 1 : false;
	}

	public static boolean isPhotoAvailable() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.koristiPhoto == 1 : false;
	}

	private static boolean isCjenikReplaced() {
		CTvrtkaDefaults td = (CTvrtkaDefaults) Application.getDbHandler().getAppDictionary("tvrtkaDefaults");
		return td != null && td.kupacCjenikPolitika != null ? td.kupacCjenikPolitika.equalsIgnoreCase("replace") : false;
	}

	/**
	 * The constant-first equalsIgnoreCase tolerates a null ponasanje (giving false), but the
	 * settings object itself must not be null.
	 */
	public static boolean isCjenikReplaced(CVrstaTransakcijePostavke vrstaTransakcijePostavke) {
		return "replace".equalsIgnoreCase(vrstaTransakcijePostavke.ponasanje);
	}

	private static boolean isCjenikMerged() {
		CTvrtkaDefaults td = (CTvrtkaDefaults) Application.getDbHandler().getAppDictionary("tvrtkaDefaults");
		return td != null && td.kupacCjenikPolitika != null ? td.kupacCjenikPolitika.equalsIgnoreCase("merge") : false;
	}

	/**
	 * Same as the replace check, but for "merge" without regard to case; a null ponasanje gives
	 * false.
	 */
	public static boolean isCjenikMerged(CVrstaTransakcijePostavke vrstaTransakcijePostavke) {
		return "merge".equalsIgnoreCase(vrstaTransakcijePostavke.ponasanje);
	}

	/**
	 * Returns the printer paper width from the configuration
	 */
	public static int getPrintWidth() {
		// Snaps the configured paper width down to a supported value: 130 or more gives 130, 60 to
		// 129 gives 64, and anything below 60 gives 46. For example, 80 becomes 64, 48 becomes 46
		// and 30 becomes 46. A missing key gives 130, while a non-numeric value throws
		// NumberFormatException out of this method.
		int width;
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterSirinaPapira")) {
			int tmpWidth = Integer.parseInt(keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterSirinaPapira"));
			if (tmpWidth >= 130) {
				width = 130;
			} else if (tmpWidth >= 60) {
				width = 64;
			} else if (tmpWidth >= 40) {
				width = 46;
			} else {
				width = 46;
			}
		} else {
			width = 130;
		}
		return width;
	}

	public static PrinterType getPrinterType() {
		PrinterType printerType;
		// The printer language "CPCL" (exact case) selects BLUETOOTH_CPCL. "ESC", any other value
		// or a missing key selects BLUETOOTH_ESC.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterJezik")) {
			if (keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterJezik").equals("ESC")) {
				printerType = PrinterType.BLUETOOTH_ESC;
			} else if (keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PrinterJezik").equals("CPCL")) {
				printerType = PrinterType.BLUETOOTH_CPCL;
			} else {
				printerType = PrinterType.BLUETOOTH_ESC;
			}

		} else {
			printerType = PrinterType.BLUETOOTH_ESC;
		}

		return printerType;
	}

	public static boolean hasVisitPlans() {
		boolean hasVisitPlans;
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\CalendarVisitPlans\\Enabled")) {
			// Only the exact string "True" enables this, unlike getBooleanHashMap, which ignores
			// case; "true" here gives false.
			if (keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\CalendarVisitPlans\\Enabled").equals("True")) {
				hasVisitPlans = true;
			} else {
				hasVisitPlans = false;
			}

		} else {
			hasVisitPlans = false;
		}

		return hasVisitPlans;
	}

	public static boolean isRepsCanEdit() {
		boolean isRepsCanEdit;
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\CalendarVisitPlans\\RepsCanEdit")) {
			// Same exact "True" match as hasVisitPlans, under the RepsCanEdit key.
			if (keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\CalendarVisitPlans\\RepsCanEdit").equals("True")) {
				isRepsCanEdit = true;
			} else {
				isRepsCanEdit = false;
			}

		} else {
			isRepsCanEdit = false;
		}

		return isRepsCanEdit;
	}

	public static boolean isBardcodeScannerAvailable() {
		// Reads an AUTHORIZATION key rather than a CLIENT_SYSTEM_CONFIGURATION one; only the exact
		// string "True" enables it.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("AUTHORIZATION\\BarcodeScanner")) {
			return keyValues.get("AUTHORIZATION\\BarcodeScanner").equals("True");
		}
		return false;
	}

	public static boolean isEmailingEnabled() {
		// True only for the exact value "True"; a missing map or key gives false.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\SendEmail\\Enabled")) {
			return keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\SendEmail\\Enabled").equals("True");
		}
		return false;
	}

	public static boolean isGpsFusedProviderEnabled() {
		// The default is reversed here: with no key the result is true, and when the key is
		// present only the exact value "Default" gives true.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\GpsAlgorithmNew")) {
			return keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\GpsAlgorithmNew").equals("Default");
		}
		return true; //default value is true
	}

	public static boolean isCustomEmailsEnabled() {
		// Any non-empty recipient setting counts as enabled; the setting's content is not checked.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\SendEmail\\ValidRecipients")) {
			return !keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\SendEmail\\ValidRecipients").equals("");
		}
		return false;
	}

	public static float getPhotoMegaPixelsSize() {
		// An empty value or missing key gives 0f; any other text goes through Float.parseFloat,
		// which throws NumberFormatException for non-numeric input.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PhotoResizeMegapixels")) {
			return !keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PhotoResizeMegapixels").equals("")
					? Float.parseFloat(keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PhotoResizeMegapixels"))
					: 0f;
		}
		return 0f;
	}

	/**
	 * General switch for article tracking (imaPovrat equals 1), which hasTrackingByTransaction
	 * checks before looking at per-transaction settings.
	 */
	private static boolean hasArticleTracking() {
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		return defaults != null ? defaults.imaPovrat == 1 : false;
	}

	/**
	 * delimiter is |
	 */
	public static ArrayList<BasicListView> getTrackingAction() {
		// Splits povratPrikaz on "|" and reads the parts as id, name pairs. For example,
		// "1|One|2|Two|3" gives (1, One) and (2, Two). A missing value gives an empty list, never
		// null.
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

		ArrayList<BasicListView> result = new ArrayList<BasicListView>();
		if (defaults != null && defaults.povratPrikaz != null) {
			String[] actionList= defaults.povratPrikaz.split("\\|");
			BasicListView v;
			// The i + 1 bound makes sure a pair is complete, so an odd trailing element is dropped
			// instead of indexing past the end.
			for(int i = 0; i + 1 < actionList.length; i+=2){
				v = new BasicListView();
				v.id = actionList[i];
				v.naziv = actionList[i+1];

				result.add(v);
			}
		}

		return result;
	}

	public static boolean hasFotoTags() {
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
		// Returns the putnik's slikeTagovi, or false when there is no "putnik" entry.
		return putnik == null ? false : putnik.slikeTagovi;
	}

	public static boolean hasObilazak() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\PracenjeObilazaka");
	}

	public static String getPeriodPlaniranja() {
		// Returns the raw PeriodPlaniranja value, or "DAN" when the key is missing.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PeriodPlaniranja"))
			return keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PeriodPlaniranja");
		else
			return "DAN";
	}

	public static boolean hasStorage() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\Skladiste");
	}

	private static String getStorageTransactions() {
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SkladisteTransakcija"))
			return keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SkladisteTransakcija");
		else
			return "";
	}

	/**
	 * Reads skladiste from the settings for this transaction type. Because
	 * getVrstaTransakcijePostavke never returns null, an unconfigured type gets the field's value
	 * on a fresh CVrstaTransakcijePostavke.
	 */
	public static boolean getStorageTransactions(VrstaTransakcijeEnum vrstaTransakcije) {
		CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
		return vrstaTransakcijePostavke.skladiste;
	}

	public static boolean getStorageFilterTransactions(VrstaTransakcijeEnum vrstaTransakcije) {
		CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
		return vrstaTransakcijePostavke.skladisteFilter;
	}

	/**
	 * Builds the payment methods allowed for a transaction type from its nacinPlacanja setting, a
	 * "|"-separated list of codes. For example, "GOT|VIR" resolves each code through
	 * getNacinPlacanjaBySifra and then translates the names.
	 */
	public static ArrayList<CNaciniPlacanja> getNaciniPlacanjaForVrstaTransakcije(VrstaTransakcijeEnum vrstaTransakcije, Context context) {
		CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
		if (!StringUtil.isNullOrEmpty(vrstaTransakcijePostavke.nacinPlacanja)) {
			String[] nacinPlacanjaSifra = vrstaTransakcijePostavke.nacinPlacanja.split("\\|");

			ArrayList<CNaciniPlacanja> result = new ArrayList<CNaciniPlacanja>();

			CNaciniPlacanja np;
			for (String s : nacinPlacanjaSifra) {
				np = getNacinPlacanjaBySifra(s);
				// Codes not found in the dictionary (compared case-sensitively) are left out, so
				// the list can be shorter than the setting or even empty.
				if (np != null) {
					result.add(np);
				}

			}

			ArrayList<CNaciniPlacanja> result2 = translateNaciniPlacanja(result, context);
			return result2;
		}

		// Null here means the type has no payment-method list of its own;
		// isBlokiranaTransakcijaByNacinPlacanja then falls back to all payment methods.
		return null;
	}

	public static ArrayList<Integer> getDaniOdgodeForNacinPlacanjaSifra(String nacinPlacanjaSifra) {
		SpDbHelper dbHandler = Application.getDbHandler();
		ArrayList<Integer> result = null;
		// Parses the PlacanjeOdgoda JSON into delay settings per payment-method code and returns
		// the day list of the first entry whose code matches without regard to case. A missing key
		// or no match gives null.
		HashMap<String, String> keyValues = (HashMap<String, String>) dbHandler.getAppDictionary("keyValues");

		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PlacanjeOdgoda")) {
			String jsonString = keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PlacanjeOdgoda");

			ArrayList<CRokoviPlacanjaPostavke> resultRokoviPlacanja = null;
			try {
				resultRokoviPlacanja = SPJsonReader.parseRokoviPlacanjaPostavkeArray(jsonString);
			} catch (JSONException e) {
			}

			// A JSONException is swallowed above, leaving this null, so bad JSON also makes the
			// method return null.
			if (resultRokoviPlacanja != null) {
				for (CRokoviPlacanjaPostavke cr : resultRokoviPlacanja) {
					if (cr.nacinPlacanjaSifra.equalsIgnoreCase(nacinPlacanjaSifra)) {

						// Copies the days into a new list, so callers can change the result
						// without touching the parsed entry.
						result = new ArrayList<Integer>();
						for (Integer i : cr.rokoviPlacanja) {
							result.add(i);
						}

						break;
					}
				}
			}
		}

		return result;
	}

	public static ArrayList<Integer> getDaniOdgode() {
		// Boxes the stored int[] into a new list; a missing "rokoviPlacanja" entry gives null, not
		// an empty list.
		int[] data = (int[]) Application.getDbHandler().getAppDictionary("rokoviPlacanja");
		if (data == null) {
			return null;
		}
		ArrayList<Integer> result = new ArrayList<>();
		for (int val : data) {
			result.add(val);
		}
		return result;
	}

	public static String getLokacijaDiskontIdForVrstaTransakcije(VrstaTransakcijeEnum vrstaTransakcije) {
		CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
		return vrstaTransakcijePostavke.lokacijaDiskontId;
	}

	public static boolean hasCopyTagsFromLocation() {
		return ConfigHelper.getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\KopirajTagoveLokacijaSlika");
	}

	public static boolean hasRokoviPlacanjaDatepicker() {
		return ConfigHelper.getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\PlacanjeOdgodaDatum");
	}

	public static String[] getInternaNarudbaCjenikId() {
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		// Trims the value, then splits on commas with any surrounding whitespace. For example, "
		// 12 , 34,56 " gives ["12","34","56"], while an empty value gives one empty string. A
		// missing key gives null.
		String[] cjenikId = null;
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\InternaNarudbaCjenikId")) {
			String id = keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\InternaNarudbaCjenikId");
			id = id.trim();
			cjenikId = id.split("\\s*,\\s*");
		}
		return cjenikId;
	}

	public static boolean hasUnosDatumaDokumenta() {
		return ConfigHelper.getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\UnosDatumDokumenta");
	}

	/**
	 * Shared helper for the keyValues flags. It is true only when the key exists and its value
	 * equals "true" without regard to case, so "TRUE" counts; a missing map or key gives false.
	 */
	private static boolean getBooleanHashMap(String key) {
		boolean result = false;
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey(key)) {
			result = keyValues.get(key).equalsIgnoreCase("true");
		}

		return result;
	}

	public static boolean hasInternaNarudzba() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\InternaNarudba");
	}

	/**
	 * Needs three conditions: general article tracking, tracking turned on for this transaction
	 * type, and the PovratNaArtiklu feature key.
	 */
	public static boolean hasTrackingInArticle(VrstaTransakcijeEnum vrstaTransakcije) {
		return hasTrackingByTransaction(vrstaTransakcije) && getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\PovratNaArtiklu");
	}

	/**
	 * The transaction settings are read only when imaPovrat is 1; otherwise the result is false
	 * without parsing the JSON.
	 */
	public static boolean hasTrackingByTransaction(VrstaTransakcijeEnum vrstaTransakcije) {
		boolean result = false;
		if (hasArticleTracking()) {
			CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
			result = vrstaTransakcijePostavke.povrat;
		}
		return result;
	}

	public static boolean hasDownloadCjenikKupac() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\CjenikKupacDownload");
	}

	public static ArrayList<CVrstaTransakcijePostavke> getVrstaTransakcijePostavke() {
		SpDbHelper dbHandler = Application.getDbHandler();
		// Parses the TransakcijaPostavke JSON on every call, without caching. A missing key gives
		// an empty list. A parse error is passed to the application's exception handler, and the
		// empty list is returned.
		ArrayList<CVrstaTransakcijePostavke> result = new ArrayList<CVrstaTransakcijePostavke>();
		HashMap<String, String> keyValues = (HashMap<String, String>) dbHandler.getAppDictionary("keyValues");

		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\TransakcijaPostavke")) {
			String jsonString = keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\TransakcijaPostavke");

			try {
				result = SPJsonReader.parseVrstaTransakcijePostavkeArray(jsonString);
			} catch (JSONException e) {
				Application.getExceptionHandler().handle(e);
			}
		}

		return result;
	}

	public static CVrstaTransakcijePostavke getVrstaTransakcijePostavke(VrstaTransakcijeEnum vrstaTransakcije) {
		// Returns the first settings entry whose code equals the enum name without regard to case.
		// When none matches, it returns a new CVrstaTransakcijePostavke instead of null, which
		// lets the callers here read fields without a null check. The argument must be non-null,
		// since name() is called on it.
		ArrayList<CVrstaTransakcijePostavke> vtp = getVrstaTransakcijePostavke();

		for (CVrstaTransakcijePostavke v : vtp) {
			if (vrstaTransakcije.name().equalsIgnoreCase(v.vrstaTransakcijeSifra)) {
				return v;
			}
		}

		return new CVrstaTransakcijePostavke();
	}

	public static String getDefaultCjenikId(VrstaTransakcijeEnum vrstaTransakcije) {
		CTvrtkaDefaults tvrtkaDefaults = CTvrtkaDefaults.class.cast(Application.getDbHandler().getAppDictionary("tvrtkaDefaults"));
		return tvrtkaDefaults != null ? tvrtkaDefaults.cjenikId : null;
	}

	public static String getDefaultCjenikId(CVrstaTransakcijePostavke vrstaTransakcijePostavke) {
		CTvrtkaDefaults tvrtkaDefaults = CTvrtkaDefaults.class.cast(Application.getDbHandler().getAppDictionary("tvrtkaDefaults"));
		return tvrtkaDefaults != null ? tvrtkaDefaults.cjenikId : null;
	}

	public static String getSifraPoslovniProstor() {
		// Returns "" rather than null when the key is missing.
		String result = "";
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraPoslovniProstor")) {
			result = keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraPoslovniProstor");
		}
		return result;
	}

	public static boolean isDeliveryDate() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\UnosDatumVrijemeDostave");
	}

	public static boolean isExpiryDateMandatory() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\DatumIstekaObavezan");
	}

	public static boolean getStornoForTransakcije(VrstaTransakcijeEnum vrstaTransakcije, String transactionPlaninerId) {
		// Decides whether cancelling is allowed. Because && binds tighter than ||, the setting
		// "ne" always gives false. The setting "putnik" gives false only when
		// transactionPlaninerId is non-null and differs from getPutnikID(), compared without
		// regard to case. Every other case, including a null type or an empty setting, gives true.
		if (vrstaTransakcije != null) {
			CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
			if (vrstaTransakcijePostavke != null && !StringUtil.isNullOrEmpty(vrstaTransakcijePostavke.storno)) {
				if ("ne".equalsIgnoreCase(vrstaTransakcijePostavke.storno)
						|| "putnik".equalsIgnoreCase(vrstaTransakcijePostavke.storno)
						&& transactionPlaninerId != null && !transactionPlaninerId.equalsIgnoreCase(getPutnikID()))
					return false;
			}
		}
		return true;
	}

	public static boolean isNacinPlacanjaEmpty() {
		return false;
	}

	/**
	 * True when the transaction type's settings carry a non-empty brojTemplate.
	 */
	public static boolean isSpecialBrojRacuna(VrstaTransakcijeEnum vrstaTransakcije) {
		return !StringUtil.isNullOrEmpty(getBrojTemplate(vrstaTransakcije));
	}

	public static String getBrojTemplate(VrstaTransakcijeEnum vrstaTransakcije) {
		CVrstaTransakcijePostavke vrstaTransakcijePostavke = getVrstaTransakcijePostavke(vrstaTransakcije);
		// Returns the brojTemplate of the type's settings, or null when it is missing.
		return vrstaTransakcijePostavke != null && vrstaTransakcijePostavke.brojTemplate != null ? vrstaTransakcijePostavke.brojTemplate : null;
	}

	public static boolean isDozvoljenVirmanski() {
		// True whenever an allowed payment-method code is configured with a non-empty value.
		return !StringUtil.isNullOrEmpty(getSifraNacinPlacanjaDozvoljen());
	}

	public static boolean isBlokiranaTransakcijaByNacinPlacanja(VrstaTransakcijeEnum vrstaTransakcije, Context context) {
		// Uses the transaction type's own payment methods, or else every payment method in the
		// dictionary. No methods at all means blocked (true).
		ArrayList<CNaciniPlacanja> np = ConfigHelper.getNaciniPlacanjaForVrstaTransakcije(vrstaTransakcije, context);
		if (np == null) {
			CNaciniPlacanja[] arrSifreNip = ConfigHelper.getNaciniPlacanja();
			np = arrSifreNip == null ? null : new ArrayList<CNaciniPlacanja>(Arrays.asList(arrSifreNip));
		}
		if (np == null || np.size() <= 0) {
			return true;
		} else {
			for (CNaciniPlacanja nnp : np) {
				// The transaction stays allowed when any of its methods has the configured allowed
				// code, compared without regard to case. If that code is not configured,
				// equalsIgnoreCase(null) is false for every entry, so the result is true.
				if (nnp.sifra.equalsIgnoreCase(getSifraNacinPlacanjaDozvoljen())) return false;
			}
			return true;
		}
	}


	public static String getSifraNacinPlacanjaDozvoljen() {
		// Returns the raw configured code, or null when the key or map is missing.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraNacinPlacanjaDozvoljen")) {
			return keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraNacinPlacanjaDozvoljen");
		}

		return null;
	}

	public static boolean isProductFromStorageMandatory() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\ProzvodSkladisteObavezno");
	}

	public static boolean isAmountsRounded() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\DokumentZaokruzivanje");
	}

	public static int getRoundingDecimals() {
		SpDbHelper dbHandler = Application.getDbHandler();
		// Defaults to 2 decimals; a missing key or a value that Integer.parseInt rejects keeps 2.
		int result = 2;
		HashMap<String, String> keyValues = (HashMap<String, String>) dbHandler.getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ZaokruzivanjeDecimale")) {
			try {
				result = Integer.parseInt(keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\ZaokruzivanjeDecimale"));
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	public static CNaciniDostave[] getNaciniDostave() {
		CNaciniDostave[] result = (CNaciniDostave[]) Application.getDbHandler().getAppDictionary("naciniDostave");
		return result;
	}

	public static boolean isBlokiranaTransakcijaByOIB(VrstaTransakcijeEnum vrstaTransakcije) {
		// A missing or empty block list means no transaction type is blocked; otherwise the type
		// must be in the list. getBlokiraneTransakcijeByOIB is called again for each check, so the
		// configuration is read up to three times.
		if (getBlokiraneTransakcijeByOIB() == null || getBlokiraneTransakcijeByOIB().size() <= 0)
			return false;
		else {
			for (VrstaTransakcijeEnum vt : getBlokiraneTransakcijeByOIB()) {
				if (vt == vrstaTransakcije) return true;
			}
			return false;
		}
	}

	public static ArrayList<VrstaTransakcijeEnum> getBlokiraneTransakcijeByOIB() {
		// Splits the configured value on "|" with TextUtils.split and turns each code into an enum
		// with VrstaTransakcijeEnum.fromCode. Codes that give null are dropped. A missing key or
		// an empty value returns null, not an empty list.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraVrstaTransakcijeBlokiranOIB")) {
			String vrsteTransakcije = keyValues.get("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\SifraVrstaTransakcijeBlokiranOIB");
			if (!StringUtil.isNullOrEmpty(vrsteTransakcije)) {
				ArrayList<VrstaTransakcijeEnum> listaTransakcija = new ArrayList<VrstaTransakcijeEnum>();
				String[] vrstaTransakcije = TextUtils.split(vrsteTransakcije, "\\|");
				for (String vt : vrstaTransakcije) {
					VrstaTransakcijeEnum e = VrstaTransakcijeEnum.fromCode(vt);
					if (e != null) {
						listaTransakcija.add(e);
					}
				}

				return listaTransakcija;
			}
		}

		return null;
	}

	public static boolean isKupacEditOIB() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\KupacEditOIB");
	}

	public static boolean isCreateNewPhotoTag() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\FotoTagsNew");
	}

	public static boolean isClientCard() {
		return getBooleanHashMap("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\KarticaKupacLokacija");
	}

	public static boolean isProductCard() {
		return false;
	}

	public static String getCurrency() {
		// Falls back to "$" unless tvrtkaDefaults has a non-empty valuta.
		String curency = "$";
		CTvrtkaDefaults td = (CTvrtkaDefaults) Application.getDbHandler().getAppDictionary("tvrtkaDefaults");

		if (td != null && !StringUtil.isNullOrEmpty(td.valuta)) {
			curency = td.valuta;
		}
		return curency;
	}

	public static boolean isWorkdayStartEndEnabled(){
		// Same exact "True" match as the other AUTHORIZATION key in isBardcodeScannerAvailable.
		HashMap<String, String> keyValues = (HashMap<String, String>) Application.getDbHandler().getAppDictionary("keyValues");
		if (keyValues != null && keyValues.containsKey("AUTHORIZATION\\WorkdayTracking")) {
			return keyValues.get("AUTHORIZATION\\WorkdayTracking").equals("True");
		}
		return false;
	}
}
