/*
 * Turns JSON text from the server, or stored as settings, into the app's entity and settings
 * objects through static methods that keep no state between calls. Most record types have a String
 * overload that builds a JSONObject or JSONArray and hands it to an object overload, plus array or
 * list forms that loop over the elements and call the single-record parser in order. Entry points
 * such as parseREAD, parseHISTORY and parsePLAN_OBILASKA look for named sections in one response
 * and pass each to its parser. On a JSONException they report it to the application's exception
 * handler and return null instead of a partial result. Optional keys are guarded with has() or
 * read through the getString/getInt helper family near the end, while keys read straight with get
 * methods are required and throw when missing.
 */
package com.brabetix.android.core.comm;

import android.util.Log;

import com.brabetix.android.common.Application;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.entity.BreadcrumbSettings;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CExtraAtributi;
import com.brabetix.android.core.comm.entity.CGeneration;
import com.brabetix.android.core.comm.entity.CLokacijaDiskontPostavke;
import com.brabetix.android.core.comm.entity.CNacinPlacanjaPostavke;
import com.brabetix.android.core.comm.entity.CNaciniDostave;
import com.brabetix.android.core.comm.entity.CNaciniPlacanja;
import com.brabetix.android.core.comm.entity.CNadogradnja;
import com.brabetix.android.core.comm.entity.CProvisioningResponse;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.CRadniNalogStatus;
import com.brabetix.android.core.comm.entity.CRokoviPlacanjaPostavke;
import com.brabetix.android.core.comm.entity.CStatusKupca;
import com.brabetix.android.core.comm.entity.CTransakcijaBrojac;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.comm.entity.CVrstaTransakcije;
import com.brabetix.android.core.comm.entity.CVrstaTransakcijePostavke;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.comm.entity.JsonConfig;
import com.brabetix.android.core.comm.entity.JsonReadMoreObject;
import com.brabetix.android.core.comm.entity.JsonReadObject;
import com.brabetix.android.core.comm.entity.JsonRegistrationObject;
import com.brabetix.android.core.comm.entity.JsonServerError;
import com.brabetix.android.core.comm.entity.ServerWritePlanObilaskaResult;
import com.brabetix.android.core.comm.entity.ServerWriteResult;
import com.brabetix.android.core.comm.entity.SkladisteRead;
import com.brabetix.android.core.comm.entity.ValidGpsMovementSettings;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.AnketaTemplate;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.Contact;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.core.entity.NearbyPlacesList;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.entity.PoreznaPolitikaEnum;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.ProductGroup;
import com.brabetix.android.core.entity.Proizvod;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.entity.SysCommand;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.AnketaPredupis;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.CjenikGrupaRabat;
import com.brabetix.android.core.entity.extended.DistributionItem;
import com.brabetix.android.core.entity.extended.DnevnikRadaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.entity.extended.JsonChartSummaryData;
import com.brabetix.android.core.entity.extended.JsonSummaryReportData;
import com.brabetix.android.core.entity.extended.Pakiranje;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.EnumUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SummaryFormReportData;
import com.brabetix.android.entity.SummaryPriceScanReportData;
import com.brabetix.android.helpers.AnketaHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parse methods and one constant, so callers never create an instance and the
 * methods can be called in any order.
 */
public class SPJsonReader {

	/**
	 * Log tag used by the visit-schedule parsers when they drop an entry that lacks its required
	 * date.
	 */
	private static final String DEBUG_TAG = "JSON Read";
	
///////////////////////////////////////////////////////////////////////////////////////////
// CONFIG table parcers
///////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Parses JSON data and returns populated JsonConfig object.
	 * @param configs 
	 * @return JSonConfig object
	 * @throws JSONException 
	 */
	public static JsonConfig parseConfig(JSONArray configs) throws JSONException {
		JsonConfig config = new JsonConfig();
		// Each element names its section in "id" and carries the payload in "data". That payload
		// is an object for generation, nadogradnja, putnik, defaults and tvrtkaDefaults, and an
		// array for the other sections. Ids are matched without regard to case. An unknown id is
		// skipped, and a repeated id replaces the field set by the earlier element. A missing "id"
		// or "data", or data of the wrong shape for its id, throws JSONException and loses the
		// whole config.
		for (int i=0; i<configs.length(); i++) {
			JSONObject c = configs.getJSONObject(i);
			String key = c.getString("id");
			if (key.equalsIgnoreCase("generation"))
			{	
				config.generation = parseConfigGeneration(c.getJSONObject("data"));
			} else if (key.equalsIgnoreCase("nadogradnja")){
				config.nadogradnja = parseConfigNadogradnja(c.getJSONObject("data"));
			} else if (key.equalsIgnoreCase("putnik")){
				config.putnik = parseConfigPutnik(c.getJSONObject("data"));
			} else if (key.equalsIgnoreCase("defaults")){
				config.defaults = parseConfigDefaults(c.getJSONObject("data"));
			} else if (key.equalsIgnoreCase("naciniPlacanja")){
				config.naciniPlacanja = parseConfigNaciniPlacanjaArray(c.getJSONArray("data"));
			} else if (key.equalsIgnoreCase("tvrtkaDefaults")){
				config.tvrtkaDefaults = parseConfigTvrtkaDefaults(c.getJSONObject("data"));
			} else if (key.equalsIgnoreCase("rokoviPlacanja")){
				config.rokoviPlacanja = parseConfigRokPlacanjaArray (c.getJSONArray("data"));
			} else if (key.equalsIgnoreCase("rabati")){
				config.rabati = parseConfigRabatArray(c.getJSONArray("data"));
			} else if (key.equalsIgnoreCase("vrsteTransakcija")){
				config.vrsteTransakcija = parseConfigVrstaTransakcijeArray(c.getJSONArray("data"));
			} else if (key.equalsIgnoreCase("radniNalogStatus")){
				config.radniNalogStatus = parseConfigRadniNalogStatusArray(c.getJSONArray("data"));
			} else if (key.equalsIgnoreCase("naciniDostave")){
				config.naciniDostave = parseConfigNaciniDostaveArray(c.getJSONArray("data"));
			}
		}
		// Sections that did not appear in the array leave their JsonConfig field at whatever
		// JsonConfig initialises it to, so a partial config array still yields an object.
		return config;
	}

   public static CGeneration parseConfigGeneration(String input) throws JSONException 		
   {
	 // The String overloads in this file only wrap the text in a JSONObject or JSONArray, so
	 // malformed text throws JSONException before any field is read.
	 return parseConfigGeneration (new JSONObject(input));
   }
	
   public static CGeneration parseConfigGeneration(JSONObject input) throws JSONException 		
   {
	 CGeneration result = new CGeneration();
	 // dataPackageItemID, dataTransferID and maxGeneration are optional and are skipped when
	 // absent or JSON null. generation and isLast are required: getInt and getBoolean throw
	 // JSONException when either is missing, which aborts the caller's config parse.
	 if (input.has("dataPackageItemID") && !input.isNull("dataPackageItemID"))
		 result.dataPackageItemID = input.getInt("dataPackageItemID");
	 if (input.has("dataTransferID") && !input.isNull("dataTransferID"))
		 result.dataTransferID = input.getInt("dataTransferID");
	 result.generation = input.getInt("generation");
	 result.isLast = input.getBoolean("isLast");
	 if (input.has("maxGeneration") && !input.isNull("maxGeneration"))
		 result.maxGeneration = input.getInt("maxGeneration");
	 return result;
   }
   
   public static CNadogradnja parseConfigNadogradnja(String input) throws JSONException 		
   {
	 return parseConfigNadogradnja (new JSONObject(input));
   }
   
   public static CNadogradnja parseConfigNadogradnja(JSONObject input) throws JSONException 		
   {
	 CNadogradnja result = new CNadogradnja();
	 // All three keys are required; a missing downloadUrl, required flag or version throws
	 // JSONException.
	 result.downloadUrl = input.getString("downloadUrl");
	 result.required = input.getBoolean("required");
	 result.version = input.getString("version");
	 return result;
   }
   
   public static CPutnik parseConfigPutnik(String input) throws JSONException 		
   {
	 return parseConfigPutnik (new JSONObject(input));
   }
   
	
   public static CPutnik parseConfigPutnik(JSONObject input) throws JSONException 		
   {
	 CPutnik result = new CPutnik();
	 // id, putnik, tvrtka, active and confirmed are read without guards and so are required. The
	 // card, board and avatar URLs and the prefix are read only when their key is present.
	 result.id= input.getString("id");
	 if (input.has("karticaArtiklaUrl"))
		 result.karticaArtiklaUrl = input.getString("karticaArtiklaUrl");
	 if (input.has("karticaKupcaUrl"))
		 result.karticaKupcaUrl = input.getString("karticaKupcaUrl");
	 if (input.has("karticaPutnikaUrl"))
		 result.karticaPutnikaUrl = input.getString("karticaPutnikaUrl");
	 if (input.has("oglasnaPlocaUrl"))
		 result.oglasnaPlocaUrl = input.getString("oglasnaPlocaUrl");
	 if (input.has("avatarUrl"))
		 result.avatarUrl  = input.getString("avatarUrl");
	 if (input.has("putnikPrefiks"))
		 result.putnikPrefiks =  input.getString("putnikPrefiks");
	 
	 result.putnik=input.getString("putnik");
	 result.tvrtka=input.getString("tvrtka");
	 result.active = input.getInt("active");
	 result.confirmed = input.getInt("confirmed");
	 if (input.has("slikeTagoviPopis"))
	 result.slikeTagoviPopis=  input.getString("slikeTagoviPopis");
	 
	 // slikeTagovi arrives as an int: 1 becomes true and any other number false. When the key is
	 // absent the field keeps its default.
	 if (input.has("slikeTagovi"))
		 result.slikeTagovi = (input.getInt("slikeTagovi")==1);
	 // Unlike the has() checks above, the getString helper also maps a JSON null to Java null, so
	 // napomena ends up null whether the key is absent or null.
	 result.napomena= SPJsonReader.getString(input,"napomena");
	 
	 return result;
   }   
   
   
   public static CExtraAtributi parseConfigExtraAtributi(String input) throws JSONException 		
   {
	 return parseConfigExtraAtributi(new JSONObject(input));
   }
   
   public static CExtraAtributi parseConfigExtraAtributi(JSONObject input) throws JSONException 		
   {
	 // The keys here are upper-case, unlike the camel-case keys elsewhere in the file. Every field
	 // is optional, and an absent key leaves the field at its default, so an empty object gives an
	 // all-default result.
	 CExtraAtributi result = new CExtraAtributi();
	 
	 if (input.has("MJESTORACUNA"))
		 result.mjestoRacuna = input.getString("MJESTORACUNA");
	 if (input.has("VRSTARACUNA"))
		 result.vrstaRacuna =input.getString("VRSTARACUNA");
	 if (input.has("DNORACUNA"))
		 result.dnoRacuna =input.getString("DNORACUNA");
	 
	 if (input.has("RACUNTXT_1"))
	 	result.racunTxt_1 = input.getString("RACUNTXT_1");
	 
	 if (input.has("RACUNTXT_2"))
	 	 result.racunTxt_2 = input.getString("RACUNTXT_2");
		 
	 if (input.has("RACUNTXT_3"))
	 	result.racunTxt_3 = input.getString("RACUNTXT_3");
	 
	 if (input.has("RACUNTXT_4"))
	 	result.racunTxt_4 = input.getString("RACUNTXT_4");
	 
	 if (input.has("RACUNTXT_5"))
	 	result.racunTxt_5 = input.getString("RACUNTXT_5");
	 
	 if (input.has("ZAG_1"))
	 	result.zag_1 = input.getString("ZAG_1");
	 
	 if (input.has("ZAG_2"))
	     result.zag_2 = input.getString("ZAG_2");
		 
	 if (input.has("ZAG_3"))
	 	result.zag_3 = input.getString("ZAG_3");
	 
	 if (input.has("ZAG_4"))
	 	result.zag_4 = input.getString("ZAG_4");
	 
	 if (input.has("ZAG_5"))
	 	result.zag_5 = input.getString("ZAG_5");
	 
	 if (input.has("ZAG_6"))
	 	result.zag_6 = input.getString("ZAG_6");
	 
	 if (input.has("ZAG_7"))
	 	result.zag_7 = input.getString("ZAG_7");
	 
	 if (input.has("OIB"))
	 	result.oib = input.getString("OIB");
	 
	 return result;
   }

   public static CDefaults parseConfigDefaults(String input) throws JSONException 		
   {
	 return parseConfigDefaults(new JSONObject(input));
   }
   
   public static CDefaults parseConfigDefaults(JSONObject input) throws JSONException 		
   {
	 CDefaults result = new CDefaults();
	 
	 // The sort, language and discount keys and imaRokPlacanja through planObilaskaFullReset are
	 // read without guards. If any of them is missing, JSONException is thrown and the whole
	 // defaults section is lost.
	 result.artikliSort = input.getString("artikliSort");
	 result.dokumentArtikliSort = input.getString("dokumentArtikliSort");
	 result.jezik = input.getString("jezik");
	 result.imaRabat = input.getInt("imaRabat");

	 if (input.has("imaRabatStavka"))
		 result.imaRabatStavka = input.getInt("imaRabatStavka");
	 
	 if (input.has("imaRabatZaglavlje"))
		 result.imaRabatZaglavlje = input.getInt("imaRabatZaglavlje");
	 
	 result.imaRokPlacanja = input.getInt("imaRokPlacanja");
	 result.imaUpisCijene = input.getInt("imaUpisCijene");
	 result.koristiPlanObilaska = input.getInt("koristiPlanObilaska");
	 result.planObilaskaFullReset = input.getInt("planObilaskaFullReset");

	 if (input.has("kupacLokacijaAddNew"))
		 result.kupacLokacijaAddNew = input.getInt("kupacLokacijaAddNew");
	 
	 if (input.has("kupacLokacijaEdit"))
		 result.kupacLokacijaEdit = input.getInt("kupacLokacijaEdit");
	 
	 // The value must exactly match a PoreznaPolitikaEnum constant name, because valueOf is
	 // case-sensitive. An unknown name falls back to PDV, and the exception goes to the
	 // application's handler instead of being thrown, so config parsing carries on.
	 if(input.has("poreznaPolitika") ) {
	 	try {
		 	result.poreznaPolitika = PoreznaPolitikaEnum.valueOf(input.getString("poreznaPolitika"));
	 	}catch (Exception ex) {
	 		result.poreznaPolitika = PoreznaPolitikaEnum.PDV;  ///Default value
	 		BrabetixApplication.getExceptionHandler().handle(ex);
	 	}
	 }
	 
	 // Same fallback as the tax policy: an unmatched name yields SVE and the exception is
	 // reported. The whole try statement is the body of the if, so nothing is assigned when the
	 // key is absent.
	 if (input.has("rabatnaPolitika"))
		 try {
			 result.rabatnaPolitika = RabatnaPolitikaEnum.valueOf(input.getString("rabatnaPolitika"));
	 	}catch (Exception ex) {
	 		result.rabatnaPolitika = RabatnaPolitikaEnum.SVE;  ///Default value
	 		BrabetixApplication.getExceptionHandler().handle(ex);
	 	}
	 
	 if(input.has("imaGeoTragove"))
		 result.imaGeoTragove =input.getInt("imaGeoTragove");
	 
	 if(input.has("geoTragFrekvencijaMinute"))
		 result.geoTragFrekvencijaMinute =input.getInt("geoTragFrekvencijaMinute");

	 if(input.has("resetData"))
		 result.resetData =input.getInt("resetData");
	 
	 if(input.has("resetMaster"))
		 result.resetMaster =input.getInt("resetMaster");	
	 
	 if(input.has("printDocument"))
		 result.printDocument =input.getInt("printDocument");

	 if(input.has("printForm"))
		 result.printForm =input.getInt("printForm");

	 if(input.has("printReport"))
		 result.printReport =input.getInt("printReport");

	 if (input.has("printSettings"))
		 result.printSettings = input.getString("printSettings");

	 if(input.has("callEvidenceFormRowId"))
		 result.callEvidenceFormRowId =input.getString("callEvidenceFormRowId");
	 
	 if(input.has("proizvodPrikazFormat"))
		 result.proizvodPrikazFormat=input.getString("proizvodPrikazFormat");

	 if(input.has("kupacLokacijaPrikazFormat"))
		 result.kupacLokacijaPrikazFormat = input.getString("kupacLokacijaPrikazFormat");
	 
	 // For these keys a present-but-null value is stored as null instead of being read, while an
	 // absent key leaves the field untouched. That keeps "sent as null" distinct from "not sent".
	 if(input.has("potpisPrikaz"))
		 result.potpisPrikaz =input.isNull("potpisPrikaz")?null:input.getString("potpisPrikaz");
	
	 if(input.has("rutiranjeTolerancijaDani"))
		 result.rutiranjeTolerancijaDani = input.isNull("rutiranjeTolerancijaDani")?null:input.getInt("rutiranjeTolerancijaDani");
	 
	 if(input.has("rutiranjeEdit"))
		 result.rutiranjeEdit =input.isNull("rutiranjeEdit")?null:input.getInt("rutiranjeEdit");

	 if(input.has("rutiranjeIspricnica"))
		 result.rutiranjeIspricnica =input.isNull("rutiranjeIspricnica")?null:input.getInt("rutiranjeIspricnica");
	 
	 if(input.has("uploadData"))
		 result.uploadData =input.isNull("uploadData")?null:input.getInt("uploadData"); 
	 
	 	// From here on the getInt and getString helpers are used, so a missing or null key reads
	 	// as 0 or null instead of throwing. Note that the keys "PovratAkcijePrikaz" and "Povrat"
	 	// feed fields with different names.
	 	result.koristiProizvode = getInt(input,"koristiProizvode");
	 	result.koristiForme = getInt(input,"koristiForme");
	 	result.koristiPhoto = getInt(input,"koristiPhoto");
	 	result.koristiPricescan = getInt(input,"koristiPricescan");
	 	result.koristiCRM = getInt(input,"koristiCRM");
	 	result.povratPrikaz = getString(input, "PovratAkcijePrikaz");
	 	result.imaPovrat = getInt(input, "Povrat");
	 	result.koristiCustomClientInfo = getInt(input,"koristiCustomClientInfo");
	 	result.koristiGooglePlaces = getInt(input,"koristiGooglePlaces");
	 	result.koristiSalesPipeline = getInt(input,"koristiSalesPipeline");
	 	result.koristiInsertKupaca = getInt(input,"koristiInsertKupaca");
	 	
	 return result;
   }
   
   public static CNaciniPlacanja parseConfigNaciniPlacanja(String input) throws JSONException 		
   {
	 return parseConfigNaciniPlacanja (new JSONObject(input));
   }

   public static CNaciniPlacanja parseConfigNaciniPlacanja(JSONObject input) throws JSONException 		
   {
	 CNaciniPlacanja result = new CNaciniPlacanja();
	 // id, naziv and sifra are all required; a missing one throws and fails the whole array that
	 // contains this element.
	 result.id= input.getString("id");
	 result.naziv=input.getString("naziv");
	 result.sifra=input.getString("sifra");
	 
	 return result;
   }
   
   public static CNaciniPlacanja[] parseConfigNaciniPlacanjaArray(String input) throws JSONException 		
   {
	 return parseConfigNaciniPlacanjaArray (new JSONArray(input));
   } 	
   
   public static CNaciniPlacanja[] parseConfigNaciniPlacanjaArray(JSONArray input) throws JSONException 		
   {
	 // The result has one slot per JSON element, in the same order, and an empty array gives an
	 // empty result. An element that is not an object, or that is malformed, throws, and no
	 // partial array is returned.
	 CNaciniPlacanja[] result = new CNaciniPlacanja[input.length()];
	 for (int i=0; i < input.length();i++) 
   	  result[i] = parseConfigNaciniPlacanja(input.getJSONObject(i));
	 
	return result;
   } 
   
   public static CNaciniDostave parseConfigNaciniDostave(String input) throws JSONException 		
   {
	 return parseConfigNaciniDostave (new JSONObject(input));
   }
   
   public static CNaciniDostave parseConfigNaciniDostave(JSONObject input) throws JSONException 		
   {
	 CNaciniDostave result = new CNaciniDostave();
	 // Both id and naziv are required.
	 result.id= input.getString("id");
	 result.naziv=input.getString("naziv");
	 
	 return result;
   }
   
   public static CNaciniDostave[] parseConfigNaciniDostaveArray(String input) throws JSONException 		
   {
	 return parseConfigNaciniDostaveArray (new JSONArray(input));
   } 	
   
   public static CNaciniDostave[] parseConfigNaciniDostaveArray(JSONArray input) throws JSONException 		
   {
	 CNaciniDostave[] result = new CNaciniDostave[input.length()];
	 // Same fixed-size, order-keeping loop as parseConfigNaciniPlacanjaArray, applied to delivery
	 // methods.
	 for (int i=0; i < input.length();i++) 
   	  result[i] = parseConfigNaciniDostave(input.getJSONObject(i));
	 
	return result;
   } 

   
   /**
    * Despite its name, this is the String overload of parseConfigTvrtkaDefaults; it only wraps the
    * text in a JSONObject.
    */
   public static CTvrtkaDefaults TvrtkaDefaults(String input) throws JSONException 		
   {
	 return parseConfigTvrtkaDefaults (new JSONObject(input));
   }
    
   
   public static CTvrtkaDefaults parseConfigTvrtkaDefaults(JSONObject input) throws JSONException 		
   {
	 CTvrtkaDefaults result = new CTvrtkaDefaults();
	 // nacinPlacanjaId, rabat and rokPlacanja are required. nacinDostaveId, kupacCjenikPolitika
	 // and valuta go through getString and become null when absent or JSON null. The remaining
	 // keys are read only when present.
	 result.nacinPlacanjaId = input.getString("nacinPlacanjaId");
	 result.nacinDostaveId = getString(input,"nacinDostaveId");
	 result.rabat = input.getDouble("rabat");
	 result.rokPlacanja=input.getInt("rokPlacanja");

	 if (input.has("cjenikId"))
		 result.cjenikId = input.getString("cjenikId");
	 if (input.has("porezPostotak"))
		 result.porezPostotak = input.getDouble("porezPostotak");

	 if(input.has( "tvrtkaZaFiskalizaciju"))
		 result.tvrtkaZaFiskalizaciju  = input.getInt("tvrtkaZaFiskalizaciju");
	
	 if(input.has( "pass"))
		 result.pass = input.getString("pass");

	 if(input.has( "naciniPlacanjaZaFiskalizaciju"))
		 result.naciniPlacanjaZaFiskalizaciju = input.getString("naciniPlacanjaZaFiskalizaciju");
	
	 result.kupacCjenikPolitika = getString(input, "kupacCjenikPolitika");
	 result.valuta = getString(input, "valuta");
	 
	 return result;
   }   

   public static int[] parseConfigRokPlacanjaArray(String input) throws JSONException 		
   {
	 return parseConfigRokPlacanjaArray (new JSONArray(input));
   } 
   public static int[] parseConfigRokPlacanjaArray(JSONArray input) throws JSONException 		
   {
	 // Each element is read as an int, keeping order, and an empty array gives an empty result. An
	 // element that getInt cannot turn into an int throws JSONException.
	 int[] result = new int[input.length()];
	 for (int i=0; i < input.length();i++) 
   	  result[i] = input.getInt(i);
	 return result;
   } 	
   
   public static int[] parseConfigRabatArray(String input) throws JSONException 		
   {
	 return parseConfigRabatArray (new JSONArray(input));
   } 
   public static int[] parseConfigRabatArray(JSONArray input) throws JSONException 		
   {
	 // Same element-wise int read as parseConfigRokPlacanjaArray, applied to the discount list.
	 int[] result = new int[input.length()];
	 for (int i=0; i < input.length();i++) 
   	  result[i] = input.getInt(i);
	 return result;
   } 	
   
   public static CVrstaTransakcije parseConfigVrstaTransakcije(String input) throws JSONException
   {
	   return parseConfigVrstaTransakcije(new JSONObject(input));
   }
   
   public static CVrstaTransakcije parseConfigVrstaTransakcije(JSONObject input) throws JSONException
   {
	   CVrstaTransakcije result = new CVrstaTransakcije();
	   // id, naziv and nacinProdaje are required; oznakaTransakcije is optional.
	   result.id = input.getString("id");
	   result.naziv = input.getString("naziv");
	   result.nacinProdaje = input.getString("nacinProdaje");
	   
	   if(input.has("oznakaTransakcije")){
		   result.oznakaTransakcije = input.getString("oznakaTransakcije");
	   }
	   return result;
   }
   
   public static CVrstaTransakcije[] parseConfigVrstaTransakcijeArray(String input) throws JSONException
   {
	   return parseConfigVrstaTransakcijeArray (new JSONArray(input));
   }
   
   public static CVrstaTransakcije[] parseConfigVrstaTransakcijeArray(JSONArray input) throws JSONException
   {
	   CVrstaTransakcije[] result = new CVrstaTransakcije[input.length()];
	   for(int i = 0; i < input.length(); i++)
		   result[i] = parseConfigVrstaTransakcije(input.getJSONObject(i));
	   
	   return result;
   }
   
   public static ArrayList<CVrstaTransakcije> parseConfigVrstaTransakcijeArrayList(JSONArray input) throws JSONException
   {
	   // Same per-element parse as the array overload, but it returns a growable list instead of a
	   // fixed array.
	   ArrayList<CVrstaTransakcije> result = new ArrayList<CVrstaTransakcije>();
	   for(int i = 0; i < input.length(); i++)
		   result.add(parseConfigVrstaTransakcije(input.getJSONObject(i)));
	   
	   return result;
   }
   
	public static CTransakcijaBrojac parseConfigTransakcijaBrojac(String input) throws JSONException {
		return parseConfigTransakcijaBrojac(new JSONObject(input));
	}

	public static CTransakcijaBrojac parseConfigTransakcijaBrojac(JSONObject input)  throws JSONException {

		// All three counter fields are optional, so an empty object yields a counter with default
		// values instead of an error.
		CTransakcijaBrojac result = new CTransakcijaBrojac();
		if (input.has("sifra"))
			result.sifra = input.getString("sifra");

		if (input.has("godina"))
			result.godina = input.getInt("godina");
		
		if (input.has("zadnjiBroj"))
			result.zadnjiBroj = input.getInt("zadnjiBroj");

		return result;
	}

	public static CTransakcijaBrojac[] parseConfigTransakcijaBrojacArray(String input) throws JSONException {
		return parseConfigTransakcijaBrojacArray(new JSONArray(input));
	}

	public static CTransakcijaBrojac[] parseConfigTransakcijaBrojacArray(JSONArray input) throws JSONException {
		CTransakcijaBrojac[] result = new CTransakcijaBrojac[input.length()];
		for (int i = 0; i < input.length(); i++)
			result[i] = parseConfigTransakcijaBrojac(input.getJSONObject(i));

		return result;
	}

	public static ArrayList<CTransakcijaBrojac> parseConfigTransakcijaBrojacArrayList(JSONArray input) throws JSONException {
		ArrayList<CTransakcijaBrojac> result = new ArrayList<CTransakcijaBrojac>();
		for (int i = 0; i < input.length(); i++)
			result.add(parseConfigTransakcijaBrojac(input.getJSONObject(i)));
		
		return result;
	}
   
   public static CRadniNalogStatus parseConfigRadniNalogStatus(String input) throws JSONException
   {
	   return parseConfigRadniNalogStatus(new JSONObject(input));
   }
   
   public static CRadniNalogStatus parseConfigRadniNalogStatus(JSONObject input) throws JSONException
   {
	   CRadniNalogStatus result = new CRadniNalogStatus();
	   // key is read as an int and value as a string; both are required.
	   result.key = input.getInt("key");
	   result.value = input.getString("value");
	   
	   return result;
   }
   
   public static CRadniNalogStatus[] parseConfigRadniNalogStatusArray(String input) throws JSONException
   {
	   return parseConfigRadniNalogStatusArray (new JSONArray(input));
   }
   
   public static CRadniNalogStatus[] parseConfigRadniNalogStatusArray(JSONArray input) throws JSONException
   {
	   CRadniNalogStatus[] result = new CRadniNalogStatus[input.length()];
	   for(int i = 0; i < input.length(); i++)
		   result[i] = parseConfigRadniNalogStatus(input.getJSONObject(i));
	   
	   return result;
   }

///////////////////////////////////////////////////////////////////////////////////////////
// LOKACIJA table parcers
///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parses JSON data and returns populated Lokacija object.
	 * @param input 
	 * @return lokacija object
	 * @throws JSONException 
	 */
	public static Lokacija parseLokacija(String input) throws JSONException {
		return parseLokacija(new JSONObject(input));
	}
	
	/**
	 * Parses JSON data and returns populated Lokacija object.
	 * @param input 
	 * @return lokacija object
	 * @throws JSONException 
	 */
	public static Lokacija parseLokacija(JSONObject input) throws JSONException {		
		
		// Every key is optional. napomena, rabat and rokPlacanja are also skipped when JSON null,
		// so their defaults survive a null from the server.
		Lokacija result = new Lokacija();
		
		if (input.has("id"))
			result.id = input.getString("id");

		if (input.has("adresa1"))
			result.adresa1 = input.getString("adresa1");
		
		if (input.has("aktivan"))
			result.aktivan = input.getInt("aktivan");
		
		if (input.has("blokiran"))
			result.blokiran = input.getInt("blokiran");

		// kontakt is a nested object, handed whole to parseContact.
		if (input.has("kontakt"))
			result.kontakt = parseContact(input.getJSONObject("kontakt"));
		
		if (input.has("nacinPlacanjaId"))
			result.nacinPlacanjaId = input.getString("nacinPlacanjaId");
		
		if (input.has("napomena") && !input.isNull("napomena"))
			result.napomena = input.getString("napomena");
		
		if (input.has("naziv"))
			result.naziv = input.getString("naziv");
		
		if (input.has("rabat") && !input.isNull("rabat"))
			result.rabat = input.getDouble("rabat");
		
		if (input.has("rokPlacanja") && !input.isNull("rokPlacanja"))
			result.rokPlacanja = input.getInt("rokPlacanja");
		
		if (input.has("search"))
			result.search = input.getString("search");
		
		if (input.has("sifra"))
			result.sifra = input.getString("sifra");
	
		if (input.has("sort"))
			result.sort = input.getString("sort");
		
		if (input.has("statusKupcaId"))
			result.statusKupcaId = input.getString("statusKupcaId");
		
		// The coordinates arrive as two separate strings but are stored as one "lat;lng" string,
		// and only when both are non-empty. For example, "45.81" and "15.97" give "45.81;15.97",
		// while a missing longitude leaves gps at its default.
		String lat = ""; String lng = "";
		if(input.has("gpsLatitude"))
			lat = input.getString("gpsLatitude");
		
		if(input.has("gpsLongitude"))
			lng =  input.getString("gpsLongitude");
		
		if(!(lat.isEmpty())&&!(lng.isEmpty()))
			result.gps = lat+";"+lng;
			
		// These go through getString, so an absent or JSON-null value is stored as null.
		result.tags = getString(input,"tags");
		result.cjenikId = getString(input,"cjenikId");
		result.nazivKupac=getString(input,"nazivKupac");
		result.sifraKupac=getString(input,"sifraKupac");
		result.adresaKupac=getString(input,"adresaKupac");
		
		return result;
	}
	
	public static ArrayList<Lokacija> parseLokacijaArrayList(JSONArray input) throws JSONException {
		// Builds one Lokacija per element, in array order. The first malformed element throws and
		// the list built so far is discarded.
		ArrayList<Lokacija> lokList = new ArrayList<Lokacija>();
		for (int i=0; i<input.length(); i++) {
			JSONObject lokacija = input.getJSONObject(i);
			lokList.add(parseLokacija(lokacija));
		}
		return lokList;
	}
	
	public static Contact parseContact(String input) throws JSONException {
		return parseContact(new JSONObject(input));
	}	
	
	public static Contact parseContact(JSONObject input) throws JSONException {		
		
		// Every key is optional. Two keys are renamed on the way: paymentMethodId becomes
		// paymentId, and website becomes webSite. paymentMethodId is also skipped when JSON null.
		Contact result = new Contact();
		
		if (input.has("person"))
			result.person = input.getString("person");

		if (input.has("email"))
			result.email = input.getString("email");
		
		if (input.has("contactName"))
			result.contactName = input.getString("contactName");

		if (input.has("contactTitle"))
			result.contactTitle = input.getString("contactTitle");
		
		if (input.has("phone"))
			result.phone = input.getString("phone");
		
		if (input.has("mobile"))
			result.mobile = input.getString("mobile");

		if (input.has("other"))
			result.other = input.getString("other");
		
		if (input.has("note"))
			result.note = input.getString("note");
		
		if (input.has("name"))
			result.name = input.getString("name");
		
		if (input.has("streetAddress"))
			result.streetAddress = input.getString("streetAddress");
		
		if (input.has("city"))
			result.city = input.getString("city");
		
		if (input.has("zip"))
			result.zip = input.getString("zip");
		
		if (input.has("zipEx"))
			result.zipEx = input.getString("zipEx");
		
		if (input.has("state"))
			result.state = input.getString("state");
		
		if (input.has("country"))
			result.country = input.getString("country");
		
		if (input.has("discount"))
			result.discount = input.getDouble("discount");
		
		if (input.has("dueDays"))
			result.dueDays = input.getInt("dueDays");
		
		if (input.has("paymentMethodId") && !input.isNull("paymentMethodId"))
			result.paymentId = input.getString("paymentMethodId");
		
		if (input.has("oib"))
			result.oib = input.getString("oib");
		
		if (input.has("website"))
			result.webSite = input.getString("website");

		return result;
	}
	
	public static GPS parseGPS(String input) throws JSONException {		
		return parseGPS(new JSONObject(input));
	}	
	
	public static GPS parseGPS(JSONObject input) throws JSONException {		
		
		// Coordinates are read as doubles, and age and precision as ints. An absent key leaves the
		// field at its default, so a missing coordinate cannot be told apart from the value GPS
		// starts with.
		GPS result = new GPS();
		
		if (input.has("longitude"))
			result.longitude = input.getDouble("longitude");

		if (input.has("latitude"))
			result.latitude = input.getDouble("latitude");

	    if(input.has("starostOcitanja"))
	    	result.starostOcitanja=input.getInt("starostOcitanja");
	    
	    if(input.has("preciznost"))
	    	result.preciznost=input.getInt("preciznost");
	          
		 
		return result;
	}
///////////////////////////////////////////////////////////////////////////////////////////
// PROIZVOD table parcers
///////////////////////////////////////////////////////////////////////////////////////////	
	public static Proizvod parseProizvod(JSONObject input) throws JSONException {
		
		// Every key is optional, so an empty object produces a Proizvod holding only defaults.
		// This parser reads camel-case keys, while parseProducts, which parseREAD uses, reads the
		// capitalised server keys.
		Proizvod result = new Proizvod();
		
		if (input.has("id"))
			result.id = input.getString("id");
		
		if (input.has("proizvodId"))
			result.proizvodId= input.getString("proizvodId");
		
		if (input.has("aktivan"))
	     	result.aktivan=input.getInt("aktivan");
		
		if (input.has("cijena"))
		     result.cijena=input.getDouble("cijena");	
		
		if (input.has("grupa"))
		     result.grupa=input.getString("grupa");	
		
		if (input.has("grupaSort"))
            result.grupaSort = input.getString("grupaSort");
			
		if (input.has("naziv"))
		     result.naziv=input.getString("naziv");	
		
		if (input.has("porezPostotak"))
		     result.porezPostotak=input.getDouble("porezPostotak");	
		
		if (input.has("rabatPostotak"))
		     result.rabatPostotak=input.getDouble("rabatPostotak");	

		if (input.has("search"))
		     result.search=input.getString("search");	
		
		if (input.has("sifra"))
		     result.sifra=input.getString("sifra");	
		
		if (input.has("sort"))
		     result.sort=input.getString("sort");	
		
		if (input.has("sort2"))
		     result.sort2=input.getString("sort2");	

		
		return result;
	}	

	///////////////////////////////////////////////////////////////////////////////////////////
	// CJENIK table parcers
	///////////////////////////////////////////////////////////////////////////////////////////	
	public static Cjenik parseCjenik(String input) throws JSONException {
		return parseCjenik(new JSONObject(input));
	}	
	
	public static Cjenik parseCjenik(JSONObject input) throws JSONException {
		
		Cjenik result = new Cjenik();
 
		// A price-list row without an id gets a fresh id from GuidUtil, so parsing the same
		// id-less JSON twice yields two different ids.
		if (input.has("id"))
			result.id = input.getString("id");
		else 
			result.id=GuidUtil.newId();
		
		if (input.has("sifra"))
			result.sifra = input.getString("sifra");
			
		if (input.has("naziv"))
		     result.naziv=input.getString("naziv");	
		
		if (input.has("cijena"))
		     result.cijena=input.getDouble("cijena");	
		
		if (input.has("cijenaMP"))
		     result.cijenaMP=input.getDouble("cijenaMP");	
		
		
		if (input.has("porezPostotak"))
		     result.porezPostotak=input.getDouble("porezPostotak");	
		
		if (input.has("rabatPostotak"))
		     result.rabatPostotak=input.getDouble("rabatPostotak");
		
		if (input.has("aktivan"))
	     	result.aktivan=input.getInt("aktivan");
		
		if (input.has("cjenikNaziv"))
	     	result.cjenikNaziv=input.getString("cjenikNaziv");
		
		if (input.has("cjenikID"))
	     	result.cjenikId=input.getString("cjenikID");
		 
		if (input.has("sort"))
		     result.sort=input.getString("sort");	
		   
		if (input.has("grupa"))
		     result.grupa=input.getString("grupa");	
		
		if (input.has("grupaSort"))
            result.grupaSort = input.getString("grupaSort");
		
		if (input.has("search"))
		     result.search=input.getString("search");	
		
		if (input.has("vaznoOznaka"))
		     result.vaznoOznaka=input.getBoolean("vaznoOznaka");	
		
		if (input.has("defaultList"))
		     result.defaultList=input.getBoolean("defaultList");	
		
		if (input.has("specPonuda"))
		     result.specPonuda=input.getBoolean("specPonuda");	
		
		if (input.has("niskaZaliha"))
		     result.niskaZaliha=input.getBoolean("niskaZaliha");	
		
		// tags and napomena are skipped when JSON null; the other string keys are read whenever
		// present.
		if (input.has("tags") && !input.isNull("tags"))
		     result.tags=input.getString("tags");
		
		if (input.has("extra"))
		     result.extra=input.getString("extra");
		
		if (input.has("zaliha"))
		     result.zaliha=input.getString("zaliha");

		if (input.has("napomena") && !input.isNull("napomena"))
		     result.napomena=input.getString("napomena");
		
		// pakiranja is an array of packaging objects, parsed by parsePakiranje into an array of
		// the same length.
		if (input.has("pakiranja"))
			result.pakiranja = parsePakiranjeArray(input.getJSONArray("pakiranja"));
		
		if(input.has("omoguciOdabir"))
			result.omoguciOdabir = input.getInt("omoguciOdabir");
		
		// Three keys can feed prikazRabat, and they are applied in this order, so the last one
		// present wins: rabatPrikaz over rabatStavPrikaz over prikazRabat. Because getString
		// returns null for a JSON null, a later key that is present but null clears an earlier
		// value.
		if (input.has("prikazRabat"))
			result.prikazRabat = getString(input, "prikazRabat");
		
		if (input.has("rabatStavPrikaz"))
			result.prikazRabat = getString(input, "rabatStavPrikaz");
		
		if (input.has("rabatPrikaz"))
			result.prikazRabat = getString(input, "rabatPrikaz");
			
		// generacija is a boxed Long that stays null when absent. vrijemeSinkronizacije is stamped
		// with the current time of the parse, so it records when the row was received, not a
		// server value.
		result.generacija = getLong(input, "generacija");
		result.vrijemeSinkronizacije = DateTimeUtil.getDateTime();
		result.grupaProizvodaId = getString(input, "grupaProizvodaId");
		return result;
	}	
	
	public static ArrayList<Cjenik> parseCjenikArrayList(JSONArray input) throws JSONException {
		ArrayList<Cjenik> cjenList = new ArrayList<Cjenik>();
		for (int i=0; i<input.length(); i++) {
			JSONObject cjenik = input.getJSONObject(i);
			cjenList.add(parseCjenik(cjenik));
		}
		return cjenList;
	}
	
	public static ArrayList<Cjenik> parseCjenikArrayList(JSONArray input, long generacija) throws JSONException {
		ArrayList<Cjenik> cjenList = new ArrayList<Cjenik>();
		// One timestamp is taken before the loop so that every row in the batch shares the same
		// sync time. The caller's generation replaces whatever generacija each row carried itself.
		Date vrijemeSink = DateTimeUtil.getDateTime();
		for (int i=0; i<input.length(); i++) {
			JSONObject cjenik = input.getJSONObject(i);
			Cjenik c = parseCjenik(cjenik);
			c.generacija = generacija;
			c.vrijemeSinkronizacije = vrijemeSink;
			cjenList.add(c);
		}
		return cjenList;
	}
 ///////////////////////////////////////////////////////////////////////////////////////////
	// Dokument table parcers
	///////////////////////////////////////////////////////////////////////////////////////////	
		
		
		public static Dokument parseDokument(JSONObject input, SimpleDateFormat sdf) throws JSONException {		
			
			Dokument result = new Dokument();
			
			// Same id fallback as price-list rows: a document without an id gets a new GuidUtil
			// id.
			if (input.has("id"))
				result.id = input.getString("id");
			else 
				result.id=GuidUtil.newId();
			
			if (input.has("cjenikId"))
				result.cjenikId =  input.getString("cjenikId");
			
			if (input.has("datum"))
			   result.datum =   input.getInt("datum");
			
			if (input.has("datumDVO"))
			   result.datumDVO =   input.getInt("datumDVO");
			
			if (input.has("datumValute"))
			  result.datumValute =  input.getInt("datumValute");
			
			// datumVrijeme is parsed with the caller's SimpleDateFormat, which
			// parseDokumentArrayList shares across the whole list. SimpleDateFormat is not
			// thread-safe, so one instance must not serve parses running in parallel.
			if (input.has("datumVrijeme"))
			   result.datumVrijeme =   DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijeme"), sdf);

			if (input.has("gps"))
			  result.gps =  parseGPS(input.getJSONObject("gps"));
			
			if (input.has("iznos"))
			  result.iznos =  input.getDouble("iznos");
			
			if (input.has("lokacijaId"))
			   result.lokacijaId =  input.getString("lokacijaId");

			if (input.has("nacinDostaveId"))
			   result.nacinDostaveId =  input.getString("nacinDostaveId");
			
			if (input.has("nacinPlacanjaId"))
			   result.nacinPlacanjaId =  input.getString("nacinPlacanjaId");
			
			if (input.has("napomena"))
			   result.napomena =  input.getString("napomena");
			
			if (input.has("osnovicaIznos"))
			  result.osnovicaIznos =   input.getDouble("osnovicaIznos");
			
			if (input.has("porezIznos"))
			  result.porezIznos =  input.getDouble("porezIznos");
			
			if (input.has("rabatDodatniPostotak"))
			  result.rabatDodatniPostotak =  input.getDouble("rabatDodatniPostotak");
			
			if (input.has("rabatIznos"))
			  result.rabatIznos =  input.getDouble("rabatIznos");
			
			if (input.has("rabatRedovniPostotak"))
			  result.rabatRedovniPostotak =  input.getDouble("rabatRedovniPostotak");
			
			if (input.has("rokPlacanja"))
			 result.rokPlacanja=   input.getInt("rokPlacanja");		
			
			// When the server omits rokPlacanja but sends both dates, the payment term is derived
			// as DateTimeUtil.daysBetween from the datumDVO day to the datumValute day, cast to
			// int. Because the condition requires rokPlacanja to be absent, an explicit value is
			// never overwritten.
			if (!input.has("rokPlacanja") && input.has("datumDVO") && input.has("datumValute"))
				result.rokPlacanja = (int)DateTimeUtil.daysBetween(DateTimeUtil.getDate(result.datumDVO), DateTimeUtil.getDate(result.datumValute));
			
			// Line items are parsed by parseDokumentStavka into a list, keeping their order.
			if (input.has("stavke"))
			    result.stavke =  parseDokumentStavkaArrayList(input.getJSONArray("stavke"));

			if (input.has("status"))
			 result.status = input.getInt("status");
			
			if (input.has("ukupnoIznos"))
			  result.ukupnoIznos =   input.getDouble("ukupnoIznos");
			
			// The transaction type arrives as a code string and is mapped by
			// VrstaTransakcijeEnum.fromCode.
			if (input.has("vrstaTransakcijeSifra"))
			  result.vrstaTransakcije =   VrstaTransakcijeEnum.fromCode(input.getString("vrstaTransakcijeSifra"));

			if (input.has("putnikId"))
			  result.putnikId =   input.getString("putnikId");
			
			if (input.has("putnikNaziv"))
				  result.putnikNaziv =   input.getString("putnikNaziv");
			
			// The invoice number keys brojFakture and URBrojFakture are stored under the general
			// brojDokumenta and URBrojDokumenta fields.
			if (input.has("brojFakture"))
				  result.brojDokumenta=   input.getInt("brojFakture");
			
			if (input.has("URBrojFakture"))
				  result.URBrojDokumenta =   input.getString("URBrojFakture");
			
			if (input.has("ZKI"))
				  result.ZKI =   input.getString("ZKI");
			
			if (input.has("JIR"))
				  result.JIR =   input.getString("JIR");
			
			if (input.has("originalRowId"))
				  result.originalRowId =   input.getString("originalRowId");
			
			// datumIsporuke reads as 0 when absent or null.
			result.datumIsporuke = getInt(input, "datumIsporuke");
			
			return result;
		}
		
		public static ArrayList<Dokument> parseDokumentArrayList(JSONArray input, SimpleDateFormat sdf) throws JSONException {
			ArrayList<Dokument> docList = new ArrayList<Dokument>();
			for (int i=0; i<input.length(); i++) {
				JSONObject dokument = input.getJSONObject(i);
				docList.add(parseDokument(dokument, sdf));
			}
			return docList;
		}
		
		public static DokumentStavka parseDokumentStavka(JSONObject input) throws JSONException {		
			
			DokumentStavka result = new DokumentStavka();
			
			// Line items use the same id fallback as documents, generating a GuidUtil id when none
			// is sent.
			if (input.has("id"))
				result.id = input.getString("id");
			else 
				result.id=GuidUtil.newId();
			
			if (input.has("cijena"))
			   result.cijena =  input.getDouble("cijena");
			
			if (input.has("iznos"))
			  result.iznos =   input.getDouble("iznos");
			
			// kolicina is read with getInt, so the quantity is held as a whole number.
			if (input.has("kolicina"))
			  result.kolicina=   input.getInt("kolicina");
			
			if (input.has("maloprodaja"))
				result.maloprodaja=   input.getInt("maloprodaja");

			if (input.has("napomena"))
			  result.napomena =   input.getString("napomena");
			
			if (input.has("naziv"))
			 result.naziv=   input.getString("naziv");
			
			if (input.has("osnovicaIznos"))
			 result.osnovicaIznos =  input.getDouble("osnovicaIznos");
			
			if (input.has("ukupnoIznos"))
			result.ukupnoIznos =  input.getDouble("ukupnoIznos");
			
			if (input.has("porezIznos"))
			 result.porezIznos =  input.getDouble("porezIznos");
			
			if (input.has("pakiranje"))
			 result.pakiranje = parsePakiranje(input.getJSONObject("pakiranje"));
			
			if (input.has("porezIznos"))
			 result.porezIznos =  input.getDouble("porezIznos");
			
			if (input.has("porezPostotak"))
			 result.porezPostotak =  input.getDouble("porezPostotak");
			
			if (input.has("rabatDodatniPostotak"))
			result.rabatDodatniPostotak =  input.getDouble("rabatDodatniPostotak");
			
			if (input.has("rabatIznos"))
			result.rabatIznos =   input.getDouble("rabatIznos");
			
			if (input.has("rabatPostotak"))
			result.rabatPostotak =   input.getDouble("rabatPostotak");
			
			if (input.has("rabatRedovniPostotak"))
			result.rabatRedovniPostotak =   input.getDouble("rabatRedovniPostotak");
			
			if (input.has("sifra"))
			 result.sifra =  input.getString("sifra");
			
			// Here rabatStavPrikaz is applied after rabatPrikaz and wins when both are present.
			// That is the reverse of parseCjenik, where rabatPrikaz has the final say.
			if (input.has("rabatPrikaz"))
				result.prikazRabat = input.getString("rabatPrikaz");
			
			if (input.has("rabatStavPrikaz"))
				result.prikazRabat = input.getString("rabatStavPrikaz");
			
			return result;
		}
		
		public static DokumentStavka[] parseDokumentStavkaArray(JSONArray input) throws JSONException {		
			
			// Fixed-array form of the line-item parse: one slot per element, in order.
			DokumentStavka[] result = new DokumentStavka[input.length()];
			for (int i=0; i < input.length();i++) 
				result[i] = parseDokumentStavka(input.getJSONObject(i));
		 
			return result;
		}	
		
		public static ArrayList<DokumentStavka> parseDokumentStavkaArrayList(JSONArray input) throws JSONException {		
			
			// List form of the line-item parse, used by parseDokument for its stavke.
			ArrayList<DokumentStavka> result = new ArrayList<DokumentStavka>();
			for (int i=0; i < input.length();i++) 
				result.add(parseDokumentStavka(input.getJSONObject(i)));
		 
			return result;
		}	
	
///////////////////////////////////////////////////////////////////////////////////////////
// ServerWriteResult  parcer
///////////////////////////////////////////////////////////////////////////////////////////	
	public static ServerWriteResult parseServerWriteResult (JSONObject input) throws JSONException {
		
		// Each entry reports a row id, a table name and an int status. All three are optional and
		// keep their defaults when absent.
		ServerWriteResult result = new ServerWriteResult();
		
		if (input.has("id"))
			result.id = input.getString("id");
	 
		if (input.has("table"))
		    result.table = input.getString("table");
		
		if (input.has("status"))
		    result.status = input.getInt("status");
		
		return result;
	}	
	
	public static ServerWriteResult[] parseServerWriteResultArray (String input) throws JSONException{
		return parseServerWriteResultArray (new JSONArray(input));
	}
	
	public static ServerWriteResult[] parseServerWriteResultArray (JSONArray input) throws JSONException {
		
		// Output matches the input's length and order; a non-object element throws.
		ServerWriteResult[] result = new ServerWriteResult[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parseServerWriteResult(input.getJSONObject(i));
		
		return result;
	}	
	
///////////////////////////////////////////////////////////////////////////////////////////
//ServerWritePlanObilaskaResult  parcer
///////////////////////////////////////////////////////////////////////////////////////////	
	public static ServerWritePlanObilaskaResult parseServerWritePlanObilaskaResult (JSONObject input) throws JSONException {
		
		// Same shape as ServerWriteResult plus an int datum. Here every key is also skipped when
		// JSON null.
		ServerWritePlanObilaskaResult result = new ServerWritePlanObilaskaResult();
		
		if (input.has("id") && !input.isNull("id"))
			result.id = input.getString("id");
		if (input.has("datum")&& !input.isNull("datum"))
			result.datum = input.getInt("datum");
		if (input.has("table")&& !input.isNull("table"))
		    result.table = input.getString("table");
		if (input.has("status")&& !input.isNull("status"))
		    result.status = input.getInt("status");
		
		return result;
	}	
	
	public static ServerWritePlanObilaskaResult[] parseServerWritePlanObilaskaResultArray (String input) throws JSONException{
		return parseServerWritePlanObilaskaResultArray (new JSONArray(input));
	}
	
	public static ServerWritePlanObilaskaResult[] parseServerWritePlanObilaskaResultArray (JSONArray input) throws JSONException {
		
		ServerWritePlanObilaskaResult[] result = new ServerWritePlanObilaskaResult[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parseServerWritePlanObilaskaResult(input.getJSONObject(i));
		
		return result;
	}	
////////////////////////////////////////////////////////////////////////////////////////////
//Anketa Template  parcer
////////////////////////////////////////////////////////////////////////////////////////////	
	public static AnketaTemplate parseAnketaTemplate (JSONObject input) throws JSONException {
		
		AnketaTemplate result = new AnketaTemplate();
		
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("naziv"))
		    result.naziv = input.getString("naziv");
		if (input.has("sort"))
		   result.sort= input.getString("sort");
		if (input.has("aktivan"))
		   result.aktivan= input.getInt("aktivan");
		if (input.has("koristiPredupis"))
		   result.koristiPredupis= input.getInt("koristiPredupis");
		if (input.has("description"))
		    result.description= input.getString("description");
		
		// tipAnkete maps a number to the template type: 1 is radniNalogInput, 2 radniNalogOutput,
		// 3 extraInfo and 4 globalnaAnketa. 0, any other number, or a missing key gives anketa.
		int tip = 0;
		if (input.has("tipAnkete")) {
			tip= input.getInt("tipAnkete");
		}
		switch (tip){
			case 1:
				result.tipAnkete = AnketaTipEnum.radniNalogInput;
				break;
			case 2:
				result.tipAnkete = AnketaTipEnum.radniNalogOutput;
				break;
			case 3:
				result.tipAnkete = AnketaTipEnum.extraInfo;
				break;
			case 4:
				result.tipAnkete = AnketaTipEnum.globalnaAnketa;
				break;
			case 0:
			default:
				result.tipAnkete = AnketaTipEnum.anketa;
		}
		// distributions and pitanja are nested arrays, parsed into fixed arrays by the
		// distribution and question parsers.
		if (input.has("distributions"))
			result.distribution = parseDistributionItemArray(input.getJSONArray("distributions"));
		if (input.has("pitanja"))
			result.pitanja = parseAnketaQuestionArray(input.getJSONArray("pitanja"));
		
		return result;
	}

	public static AnketaTemplate[] parseAnketaTemplateArray (JSONArray input) throws JSONException {
		AnketaTemplate[] result = new AnketaTemplate[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parseAnketaTemplate(input.getJSONObject(i));
		
		return result;
	}	
	
	public static ArrayList<AnketaTemplate> parseAnketaTemplateArrayList (JSONArray input) throws JSONException {
		// List form of parseAnketaTemplate, used by parseREAD for the AnketaTemplate section.
		ArrayList<AnketaTemplate> docList = new ArrayList<AnketaTemplate>();
		
		for (int i=0; i < input.length();i++) 
			docList.add(parseAnketaTemplate(input.getJSONObject(i)));
		return docList;
	}


////////////////////////////////////////////////////////////////////////////////////////////
//Anketa question  parcer
////////////////////////////////////////////////////////////////////////////////////////////	

	public static AnketaQuestion parseAnketaQuestion (JSONObject input) throws JSONException {
		
		AnketaQuestion result = new AnketaQuestion();
		if (input.has("isRequired"))
			result.isRequired = input.getInt("isRequired");
		if (input.has("pitanje"))
			result.pitanje = input.getString("pitanje");
		if (input.has("odgovor"))
			result.odgovor = input.getString("odgovor");
		if (input.has("instructions"))
			result.instructions = input.getString("instructions");
		// options must be read before type, because the select branch below inspects them. An
		// empty options array leaves options null instead of making a zero-length array.
		if (input.has("options")){
			JSONArray options = input.getJSONArray("options");
			if (options.length() > 0){
				result.options = new String [options.length()];
				for(int i = 0; i < options.length(); i++){
					result.options [i] = options.getString(i);
				}
			}
		}
			
		// Type names match the enum names without regard to case. The aliases proizvodlist
		// (productlist), foto (photo) and header are also accepted, and any other name falls back
		// to text.
		if (input.has("type")){
			String type = input.getString("type");
			if (type.equalsIgnoreCase(AnketaQuestionEnum.photo.toString()))
				result.type = AnketaQuestionEnum.photo;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.select.toString())){
				// A select with exactly three options that AnketaHelper recognises as a yes/no
				// toggle is turned into yesNo. Any other select, including one with no options,
				// stays select.
				if (result.options != null){
					if (result.options.length == 3){
						if (AnketaHelper.checkIfSelectTypeIsYesNoToggle(result.options))
							result.type = AnketaQuestionEnum.yesNo;
						else result.type = AnketaQuestionEnum.select;
					}
					else result.type = AnketaQuestionEnum.select;
				}
				else result.type = AnketaQuestionEnum.select;
			}  
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.checkbox.toString()))
				result.type = AnketaQuestionEnum.checkbox;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.yesNo.toString()))
				result.type = AnketaQuestionEnum.yesNo;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.text.toString()))
				result.type = AnketaQuestionEnum.text;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.textarea.toString()))
				result.type = AnketaQuestionEnum.textarea;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.decimal.toString()))
				result.type = AnketaQuestionEnum.decimal;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.integer.toString()))
				result.type = AnketaQuestionEnum.integer;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.productlist.toString()))
				result.type = AnketaQuestionEnum.productlist;
			else if (type.equalsIgnoreCase("proizvodlist"))
				result.type = AnketaQuestionEnum.productlist;
			else if (type.equalsIgnoreCase(AnketaQuestionEnum.date.toString()))
				result.type = AnketaQuestionEnum.date;
			else if (type.equalsIgnoreCase("foto"))
				result.type = AnketaQuestionEnum.photo;
			else if (type.equalsIgnoreCase("header"))
				result.type = AnketaQuestionEnum.header;
			else
				result.type = AnketaQuestionEnum.text;
		}else{
			// A question without a type is not rejected. An exception naming the question text,
			// when known, goes to the handler, and the question is treated as text.
			Exception ex = null;
			if (result.pitanje != null)
				ex = new Exception("Nema tipa pitanja! Pitanje: "+result.pitanje);
			else
				ex = new Exception("Nema tipa pitanja!");
			BrabetixApplication.getExceptionHandler().handle(ex);
			result.type = AnketaQuestionEnum.text;
		}
		
		// The id comes from "id", else from "key", and "poljeId" then overrides both when present.
		if (input.has("id"))
			result.id = input.getString("id");
		else if (input.has("key"))
			result.id = input.getString("key");
		
		if (input.has("poljeId"))
			result.id = input.getString("poljeId");
		
		if (input.has("sort"))
			result.sort = input.getString("sort");
			
		return result;
	}
	
	public static DistributionItem parseDistributionItem (JSONObject input) throws JSONException {
		DistributionItem result = new DistributionItem();
		
		// All three keys are optional and PascalCase, unlike the camel-case keys used by the
		// template itself.
		if (input.has("PutnikRowid"))
			result.putnikRowid = input.getString("PutnikRowid");
		if (input.has("TemplateKey"))
			result.anketaTemplateId = input.getString("TemplateKey");
		if (input.has("KupacPodjelaGrupaTag"))
			result.kupacPodjelaGrupaTag = input.getString("KupacPodjelaGrupaTag");
		
		return result;
	}
	
	public static AnketaQuestion[] parseAnketaQuestionArray(String input) throws JSONException {		
		 return parseAnketaQuestionArray (new JSONArray(input));
	}
		
	public static AnketaQuestion[] parseAnketaQuestionArray(JSONArray input) throws JSONException {	
		
		AnketaQuestion[] result = new AnketaQuestion[input.length()];
		for (int i=0; i<input.length(); i++) 
			result[i] = parseAnketaQuestion(input.getJSONObject(i));
		 
		return result;
	}
		
	public static DistributionItem[] parseDistributionItemArray(JSONArray input) throws JSONException {	
			
		DistributionItem[] result = new DistributionItem[input.length()];
		for (int i=0; i<input.length(); i++) 
			result[i] = parseDistributionItem(input.getJSONObject(i));
			 
		return result;
	}
																														
////////////////////////////////////////////////////////////////////////////////////////////
//Anketa predupis  parcer
////////////////////////////////////////////////////////////////////////////////////////////	
	
    public static AnketaPredupis parseAnketaPredupis(String input) throws JSONException {
	// Wraps the text; parseREADMORE passes its whole response here, so pitanja are read from the
	// top level.
	return parseAnketaPredupis(new JSONObject(input));
    }
	
	public static AnketaPredupis parseAnketaPredupis (JSONObject input) throws JSONException {
		
		AnketaPredupis result = new AnketaPredupis();
		
		// autor is skipped when JSON null.
		if (input.has("autor") && !input.isNull("autor"))
			result.autor = input.getString("autor");
			
		// The timestamp is read only when present, not null and not empty, and it is parsed
		// without a caller format. Otherwise datumVrijeme is the current time, so a pre-fill is
		// never left without a date.
		if (input.has("datumVrijemeAnkete")&&!input.isNull("datumVrijemeAnkete")&&!input.getString("datumVrijemeAnkete").equals(""))
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijemeAnkete"));
		else{
			result.datumVrijeme = new Date();			
		}
		 
		
		if (input.has("pitanja"))
			result.pitanja = parseAnketaQuestionPredupisArray(input.getJSONArray("pitanja"));
		
		return result;
	}

	public static AnketaQuestion parseAnketaQuestionPredupis(JSONObject input) throws JSONException {
		
		// Pre-fill questions carry only text, answer, id and sort; type and options stay at their
		// defaults.
		AnketaQuestion result = new AnketaQuestion();
		
		if (input.has("pitanje"))
			result.pitanje = input.getString("pitanje");
		if (input.has("odgovor"))
			result.odgovor = input.getString("odgovor");
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("sort"))
			result.sort = input.getString("sort");
		
		return result;
	}
	
	public static AnketaQuestion[] parseAnketaQuestionPredupisArray(JSONArray input) throws JSONException {	
		
		AnketaQuestion[] result = new AnketaQuestion[input.length()];
		for (int i=0; i<input.length(); i++) 
			result[i] = parseAnketaQuestionPredupis(input.getJSONObject(i));
		 
		return result;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////
//Anketa parcer
////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static Anketa parseAnketa (JSONObject input,SimpleDateFormat sdf) throws JSONException {
		
		Anketa result = new Anketa();
		
		if (input.has("id"))
			result.id = input.getString("id");
		
		if (input.has("naziv"))
			result.naziv = input.getString("naziv");
		// datum defaults to 0 when absent. If datumVrijeme is present and datum is still 0, the
		// day is derived from the timestamp with DateTimeUtil.getDate. An explicit non-zero datum
		// is kept even if it disagrees with the timestamp.
		if (input.has("datum"))
			result.datum = input.getInt("datum");
		else
			result.datum = 0;
		if (input.has("datumVrijeme")){
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijeme"),sdf);
			if (result.datum == 0)
				result.datum = DateTimeUtil.getDate(result.datumVrijeme);
		}
		
		if (input.has("templateId"))
			result.templateId = input.getString("templateId");
		if (input.has("status"))
			result.status = input.getInt("status");
		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("extra"))
			result.extra = input.getString("extra");
		if (input.has("description"))
			result.description = input.getString("description");
		
		
		if (input.has("pitanja"))
			result.pitanja = parseAnketaQuestionArray(input.getJSONArray("pitanja"));

		if (input.has("gps"))
			result.gps = parseGPS(input.getJSONObject("gps"));
		
		return result;
	}
	
	public static ArrayList<Anketa> parseAnketaArrayList (JSONArray input,SimpleDateFormat sdf) throws JSONException {
		ArrayList<Anketa> anketaList = new ArrayList<Anketa>();
		for (int i=0; i<input.length(); i++) {
			JSONObject anketa = input.getJSONObject(i);
			anketaList.add(parseAnketa(anketa,sdf));
		}
		return anketaList;
	}	
////////////////////////////////////////////////////////////////////////////////////////////
//Poruka parcer
////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static Poruka parsePoruka (JSONObject input,SimpleDateFormat sdf) throws JSONException {
		
		Poruka result = new Poruka();
		result.type = 0;
		
		if (input.has("id"))
			result.id = input.getString("id");
		// type is a two-way flag: vrstaPoruke of 0, or no vrstaPoruke at all, gives 0, and any
		// other value gives 1 (for example, 2 becomes 1).
		if (input.has("vrstaPoruke")){
			if(input.getInt("vrstaPoruke") == 0)
				result.type = 0;
			else
				result.type = 1;
		}else
			result.type = 0;
		if (input.has("conversationId"))
			result.conversationId = input.getString("conversationId");
		if (input.has("procitana"))
			result.procitana = input.getInt("procitana");
		if (input.has("autor"))
			result.autor = input.getString("autor");
		if (input.has("tekst"))
			result.tekst = input.getString("tekst");
		// opis, when present, overwrites tekst.
		if (input.has("opis"))
			result.tekst = input.getString("opis");
		if (input.has("procitana"))
			result.procitana = input.getInt("procitana");
		
		// -1 means no linked event. The type id is read only when present, not JSON null and not
		// the text "null". Only positive values are turned into a type through
		// EnumUtil.getDogadjajType.
		int tip = -1;
		if (input.has("dogadjajVrstaID")&&!input.isNull("dogadjajVrstaID")&& !input.getString("dogadjajVrstaID").equals("null"))
			tip = input.getInt("dogadjajVrstaID");
		if (tip>0)
			result.vezaniDogadjajTip = EnumUtil.getDogadjajType(tip);
		
		if (input.has("dogadjajRowid"))
			result.vezanoDogadjajId = input.getString("dogadjajRowid");
		// lokacijaId overrides kupacLokacijaId when both keys are sent.
		if (input.has("kupacLokacijaId"))
			result.lokacijaId = input.getString("kupacLokacijaId");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("kupacNaziv"))
			result.lokacijaNaziv = input.getString("kupacNaziv");
		 
		// datumVrijeme seeds both timestamps. porukaDatumVrijeme then replaces the message time
		// and dogadjajDatumVrijeme the event time, so the more specific keys win. Parsing uses
		// fromServerISODateTime with the caller's format.
		if (input.has("datumVrijeme")) {
			result.dogadjajDatumVrijeme = DateTimeUtil.fromServerISODateTime(input.getString("datumVrijeme"), sdf);
		    result.datumVrijeme = DateTimeUtil.fromServerISODateTime(input.getString("datumVrijeme"), sdf);
		}
		if(input.has("porukaDatumVrijeme"))
			 result.datumVrijeme = DateTimeUtil.fromServerISODateTime(input.getString("porukaDatumVrijeme"), sdf);
		if (input.has("dogadjajDatumVrijeme"))
			result.dogadjajDatumVrijeme = DateTimeUtil.fromServerISODateTime(input.getString("dogadjajDatumVrijeme"), sdf);
		
		if (input.has("vezano"))
			result.vezano = input.getString("vezano");
		if (input.has("avatarUrl"))
			result.avatarUrl = input.getString("avatarUrl");
		 
		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");
		
		return result;
	
	}
	public static Poruka parsePoruka2(JSONObject input, SimpleDateFormat sdf) throws JSONException {

		Poruka result = new Poruka();
		result.type = 0;

		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("vrstaPoruke")) {
			if (input.getInt("vrstaPoruke") == 0)
				result.type = 0;
			else
				result.type = 1;
		} else
			result.type = 0;
		if (input.has("conversationId"))
			result.conversationId = input.getString("conversationId");
		if (input.has("procitana"))
			result.procitana = input.getInt("procitana");
		if (input.has("autor"))
			result.autor = input.getString("autor");
		if (input.has("tekst"))
			result.tekst = input.getString("tekst");
		if (input.has("opis"))
			result.tekst = input.getString("opis");
		if (input.has("procitana"))
			result.procitana = input.getInt("procitana");

		// Here the type id is read whenever present and not JSON null; the text "null" is not
		// filtered as in parsePoruka.
		int tip = -1;
		if (input.has("dogadjajVrstaID") && !input.isNull("dogadjajVrstaID"))
			tip = input.getInt("dogadjajVrstaID");
		if (tip > 0)
			result.vezaniDogadjajTip = EnumUtil.getDogadjajType(tip);

		if (input.has("dogadjajRowid"))
			result.vezanoDogadjajId = input.getString("dogadjajRowid");
		if (input.has("kupacLokacijaId"))
			result.lokacijaId = input.getString("kupacLokacijaId");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("kupacNaziv"))
			result.lokacijaNaziv = input.getString("kupacNaziv");

		// Unlike parsePoruka, both timestamps start at the current time so they are never left
		// unset, and parsing uses fromServerISODateTime2.
		result.dogadjajDatumVrijeme = new Date();
		result.datumVrijeme = new Date();
		if (input.has("datumVrijeme")){
			result.dogadjajDatumVrijeme = DateTimeUtil.fromServerISODateTime2(
					input.getString("datumVrijeme"), sdf);
			result.datumVrijeme = DateTimeUtil
					.fromServerISODateTime2(input.getString("datumVrijeme"), sdf);
		}
		// porukaDatumVrijeme is ignored when null or empty, so the message time falls back to
		// datumVrijeme or the current time.
		if (input.has("porukaDatumVrijeme")&&!input.isNull("porukaDatumVrijeme")&&!input.getString("porukaDatumVrijeme").equals(""))
			result.datumVrijeme = DateTimeUtil
					.fromServerISODateTime2(input.getString("porukaDatumVrijeme"), sdf);
		if (input.has("dogadjajDatumVrijeme"))
			result.dogadjajDatumVrijeme = DateTimeUtil.fromServerISODateTime2(
					input.getString("dogadjajDatumVrijeme"), sdf);

		if (input.has("vezano"))
			result.vezano = input.getString("vezano");
		if (input.has("avatarUrl"))
			result.avatarUrl = input.getString("avatarUrl");

		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");

		return result;

	}
	public static ArrayList<Poruka> parsePorukaArrayList(JSONArray input) throws JSONException {
		
		ArrayList<Poruka> porukaList = new ArrayList<Poruka>();
		// The pattern expects a numeric zone offset after the seconds (Z, such as +0100), and
		// Locale.US keeps parsing independent of the device language. A new instance per call
		// means no format object is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US);

		for (int i=0; i<input.length(); i++) {
			JSONObject poruka = input.getJSONObject(i);
			porukaList.add(parsePoruka(poruka,sdf));
		}
		return porukaList;
	}	
	
	public static ArrayList<Poruka> parsePorukaArrayList2(JSONArray input,SimpleDateFormat sdf) throws JSONException {
		// Uses the caller's format; parseHISTORY passes a pattern without a zone offset.
		ArrayList<Poruka> porukaList = new ArrayList<Poruka>();
		for (int i=0; i<input.length(); i++) {
			JSONObject poruka = input.getJSONObject(i);
			porukaList.add(parsePoruka2(poruka,sdf));
		}
		return porukaList;
	}	
	
///////////////////////////////////////////////////////////////////////////////////////////
// read parcer
///////////////////////////////////////////////////////////////////////////////////////////	

	public static JsonReadObject parseREAD(String read) {
		JsonReadObject jrObject = new JsonReadObject();
		
		try {
				// Every section is optional and independent; a missing key leaves its field as
				// JsonReadObject initialises it. A JSONException in any section discards the whole
				// object: the exception goes to the handler and null is returned.
				JSONObject json = new JSONObject(read);
				if (json.has("Config")) {
					jrObject.config = SPJsonReader.parseConfig(json.getJSONArray("Config"));
					// rawConfig keeps the Config value in text form alongside the parsed
					// JsonConfig.
					jrObject.rawConfig = json.getString("Config");
				}
				// Products and groups go through parseProducts and parseProductGroups. Those
				// methods catch their own exceptions and return what they parsed before a failure,
				// so a bad product row does not null the whole read.
				if (json.has("Proizvod"))
					jrObject.proizvodList = parseProducts(json.getJSONArray("Proizvod"));
				if (json.has("ProizvodGrupa"))
					jrObject.productGroupList = parseProductGroups(json.getJSONArray("ProizvodGrupa"));
				if (json.has("Lokacija"))
					jrObject.lokacijaList = SPJsonReader.parseLokacijaArrayList(json.getJSONArray("Lokacija"));
				if (json.has("Cjenik")) {
					// When the response carries a non-null MaxGeneration, every price-list row is
					// stamped with it and with one shared sync time. Otherwise each row keeps its
					// own generacija.
					if(json.has("MaxGeneration") && !json.isNull("MaxGeneration"))
						jrObject.cjenikList = SPJsonReader.parseCjenikArrayList(json.getJSONArray("Cjenik"), json.getLong("MaxGeneration"));
					else
						jrObject.cjenikList = SPJsonReader.parseCjenikArrayList(json.getJSONArray("Cjenik"));
				}
				if (json.has("AnketaTemplate"))
					jrObject.anketaTemplateList = SPJsonReader.parseAnketaTemplateArrayList(json.getJSONArray("AnketaTemplate"));
				if (json.has("Poruka"))
					jrObject.porukaList = SPJsonReader.parsePorukaArrayList(json.getJSONArray("Poruka"));
				if (json.has("pitanja"))
					jrObject.pitanja = SPJsonReader.parseAnketaQuestionArray(json.getJSONArray("pitanja"));
				if (json.has("PriceScan"))
					jrObject.priceScanTemplateList =  SPJsonReader.parsePriceScanTemplateArrayList(json.getJSONArray("PriceScan"));
				if (json.has("PodjelaTagovi"))
					jrObject.tagovi =  SPJsonReader.parseTagoviArrayList(json.getJSONArray("PodjelaTagovi"));
				// Group discounts also need a non-null MaxGeneration, which is stamped on each
				// row; without it the section is skipped entirely.
				if (json.has("CjenikAsortimanskiRabat") && json.has("MaxGeneration") && !json.isNull("MaxGeneration"))
					jrObject.cjenikGrupaRabati = SPJsonReader.parseCjenikGrupaRabatList(json.getJSONArray("CjenikAsortimanskiRabat"),json.getLong("MaxGeneration"));
				if (json.has("VisitSchedule"))
					jrObject.scheduleEntry = parseVisitScheduleArray(json.getJSONArray("VisitSchedule"));
				if (json.has("VisitScheduleException"))
					jrObject.scheduleException = parseVisitScheduleExceptionArray(json.getJSONArray("VisitScheduleException"));
				if (json.has("SysCommand"))
					jrObject.sysCommands = parseSysCommandArray(json.getJSONArray("SysCommand"));
				if (json.has("SysCommand"))
					jrObject.sysCommands =parseSysCommandArray(json.getJSONArray("SysCommand"));
				// Only the first element of List is used. An empty List array makes
				// getJSONObject(0) throw, which nulls the whole result.
				if (json.has("List"))
					jrObject.jsonSummaryReportData = parseSummaryReportData(json.getJSONArray("List"));
				
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;		
		}		
		
		return jrObject;
	}

	public static JsonReadObject parsePLAN_OBILASKA(String read) {
		JsonReadObject jrObject = new JsonReadObject();
		
		try {
			JSONObject json = new JSONObject(read);
			// Only the PlanObilaska section is read; its dates use the zone-less format built in
			// parsePlanObilaskaArrayList.
			if (json.has("PlanObilaska"))
				jrObject.planObilaska = parsePlanObilaskaArrayList(json.getJSONArray("PlanObilaska"));
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;		
		}			
		
		return jrObject;
	}
	
	/**
	 * Parses JSON data and returns populated JsonReadMoreObject object.
	 * @param readMore
	 * @return JsonReadMoreObject object
	 */
	public static JsonReadMoreObject parseREADMORE(String readMore) {		
		JsonReadMoreObject jrObject = new JsonReadMoreObject();
		
		try {
			JSONObject json = new JSONObject(readMore);			
			
			// The presence check uses the parsed object, but parseAnketaPredupis parses the
			// original text again, so the pre-fill is read from the top level of this response.
			if (json.has("pitanja"))
				jrObject.predupisAnkete = SPJsonReader.parseAnketaPredupis(readMore);
		
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;		
		}		
		
		return jrObject;
	}
	
	/**
	 * Parses JSON data and returns populated ServerWriteResult[] object.
	 * @param write 
	 * @return ServerWriteResult[] object
	 */
	public static ServerWriteResult[] parseWRITE(String write) {		
		try {
		// Returns null after reporting when the text is not a JSON array or when an element is
		// malformed.
		return SPJsonReader.parseServerWriteResultArray (write);
	} catch (JSONException e) {
		BrabetixApplication.getExceptionHandler().handle(e);
		return null;		
	}	
	}
	
	public static int parseSendSummaryReportByEmail(String write) {		
		// Success is recognised by exact text: only "{}" followed by a newline returns 0. Any
		// other response, including "{}" without the newline, returns 5. write must not be null,
		// since equals is called on it.
		if(write.equals("{}\n"))
			return 0;
		else
			return 5;
	}
	
	/**
	 * Parses JSON data and returns populated ServerWritePlanObilaskaResult[] object.
	 * @param write 
	 * @return ServerWritePlanObilaskaResult[] object
	 */
	public static ServerWritePlanObilaskaResult[] parseWritePlanObilaska(String write) {		
		try {
			// Same contract as parseWRITE: a parsed array, or null after the handler is told of
			// the error.
			return SPJsonReader.parseServerWritePlanObilaskaResultArray (write);
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;		
		}	
	}

	/**
	 * Parses JSON data and dynamic rules for GPS movement validation.
	 */
	public static ValidGpsMovementSettings parseGpsMovementSettings(String settings) {
		ValidGpsMovementSettings movementsSettings = null;
		
		// Null or empty settings give null. Otherwise the object is created before parsing, so
		// malformed JSON yields a settings object holding whatever was read before the error, and
		// the JSONException is swallowed without being reported.
		if (!StringUtil.isNullOrEmpty(settings)) {
			try {
				movementsSettings = new ValidGpsMovementSettings();
				JSONObject jsonSettings = new JSONObject(settings);
				if (jsonSettings.has("enabled"))
					movementsSettings.enabled = jsonSettings.getString("enabled");
							
	    		if (jsonSettings.has("valid_movements")) {
	    			JSONArray movementsArray = jsonSettings.getJSONArray("valid_movements");
	    			for (int i=0; i<movementsArray.length(); i++) {
		    			// Each rule sends distance_km and time_minutes as strings. For example,
		    			// "2.5" and "10" add the pair (2.5, 10.0). A non-numeric string throws
		    			// NumberFormatException, which this method does not catch.
		    			String distance = movementsArray.getJSONObject(i).getString("distance_km");
		    			String time = movementsArray.getJSONObject(i).getString("time_minutes");
		    			double distance_km = Double.parseDouble(distance);
		    			double time_minutes = Double.parseDouble(time);
		    			movementsSettings.addMovement(distance_km, time_minutes);    											
		    		}
	    		}
			} catch (JSONException ex) { }
		}
		
		return movementsSettings; 
	}

	/**
     * Parses JSON data and dynamic breadcrumb settings (geo tracing settings).
     */
    public static BreadcrumbSettings parseBreadcrumbSettings(String settings) {
      BreadcrumbSettings bSettings = null;
      
      // Same contract as parseGpsMovementSettings: null for empty input, and otherwise an object
      // filled up to the first JSON error.
      if (!StringUtil.isNullOrEmpty(settings)) {
	      try {
	    	bSettings = new BreadcrumbSettings();
	    	JSONObject jSettings = new JSONObject(settings);
	    	
	    	// min_distance is read as a string and parsed as a float ("25" gives 25.0f), while the
	    	// other three settings are read as ints.
	    	if (jSettings.has("min_distance"))
	    		bSettings.minDistance = Float.parseFloat(jSettings.getString("min_distance"));
	    	
	    	if (jSettings.has("min_seconds"))
	    		bSettings.minSeconds = jSettings.getInt("min_seconds");
	    	
	    	if (jSettings.has("min_precision"))
	    		bSettings.minFilterPrecision = jSettings.getInt("min_precision");
	    	
	    	if (jSettings.has("sync_intervals"))
	    		bSettings.syncIntervals = jSettings.getInt("sync_intervals");    	    	    	    	
	      } catch (JSONException ex) {}  
      }
      
      return bSettings; 
    }

	public static JsonActivateObject parseActivate(String activate){
		JsonActivateObject result = null;

		try {
			JSONObject json = new JSONObject(activate);

			result = new JsonActivateObject();

			// "id" is preferred and "putnikId" is the fallback. If neither exists, or tvrtka,
			// putnik, confirmed or active is missing, the error is reported and null is returned.
			if (json.has("id"))
				result.putnikId = json.getString("id");
			else
				result.putnikId = json.getString("putnikId");

			result.tvrtka=json.getString("tvrtka");

			result.putnik= json.getString("putnik");
			result.confirmed= json.getInt("confirmed");
			result.active= json.getInt("active");

			// Only the presence of freemiumUser counts, whatever its value: present means a
			// personal user, absent means a company user.
			if(json.has("freemiumUser")){
				result.userType = UserTypeEnum.PERSONAL_USER;
			}else{
				result.userType = UserTypeEnum.BRABETIX_USER;
			}

		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;
		}

		return result;
	}

	
	public static Object parseConfirmTransfer(String write) {		
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// DnevnikRada table parcers
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parses JSON data and returns populated DnevnikRadaDogadjajExtraData object.
	 * @param input 
	 * @return DnevnikRadaDogadjajExtraData object
	 * @throws JSONException 
	 */
	public static DnevnikRadaDogadjajExtraData parseDnevnikRadaDogadjajExtraData(String input) throws JSONException {
		return parseDnevnikRadaDogadjajExtraData(new JSONObject(input));
	}
	
	/**
	 * Parses JSON data and returns populated DnevnikRadaDogadjajExtraData object.
	 * @param input
	 * @return DnevnikRadaDogadjajExtraData object
	 * @throws JSONException 
	 */
	public static DnevnikRadaDogadjajExtraData parseDnevnikRadaDogadjajExtraData(JSONObject input) throws JSONException {
		
		DnevnikRadaDogadjajExtraData result = new DnevnikRadaDogadjajExtraData();
		
		// Both keys are required. vrijeme is parsed with fromISODateTime, not the server variants
		// used elsewhere.
		result.kilometri = input.getInt("kilometri");
		result.vrijeme = DateTimeUtil.fromISODateTime(input.getString("vrijeme"));
		
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// PriceScanTemplate table parcers
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parses JSON data and returns populated PriceScanTemplate object.
	 * @param input 
	 * @return PriceScanTemplate object
	 * @throws JSONException 
	 */
	public static PriceScanTemplate parsePriceScanTemplate(String input) throws JSONException {
		return parsePriceScanTemplate(new JSONObject(input));
	}
		
	/**
	 * Parses JSON data and returns populated PriceScanTemplate object.
	 * @param input
	 * @return PriceScanTemplate object
	 * @throws JSONException 
	 */
	public static PriceScanTemplate parsePriceScanTemplate(JSONObject input) throws JSONException {
		
		PriceScanTemplate result = new PriceScanTemplate();
		
		// Template keys are capitalised (Naziv, SortOrder, Aktivan, KoristiPredupis, Napomena,
		// DostupnaPolja). The nested pitanja, distributions and stavke reuse the question,
		// distribution and price-scan item parsers.
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("Naziv"))
			result.naziv = input.getString("Naziv");
		if (input.has("SortOrder"))
			result.sort = input.getString("SortOrder");
		if (input.has("Aktivan"))
			result.aktivan = input.getInt("Aktivan");
		if (input.has("KoristiPredupis"))
			result.koristiPredupis = input.getInt("KoristiPredupis");
		if (input.has("Napomena"))
			result.napomena= input.getString("Napomena");
		if (input.has("DostupnaPolja"))
			result.dostupnaPolja = input.getString("DostupnaPolja");
		if (input.has("pitanja"))
			result.pitanja = parseAnketaQuestionArray(input.getJSONArray("pitanja"));
		if (input.has("distributions"))
			result.distribution = parseDistributionItemArray(input.getJSONArray("distributions"));
		if (input.has("stavke"))
			result.stavke = parsePriceScanStavkeArrayList(input.getJSONArray("stavke"));
		
		return result;
	}

	public static PriceScanTemplate[] parsePriceScanTemplateArray(String input) throws JSONException {		
		return parsePriceScanTemplateArray (new JSONArray(input)); 
	}
	
	public static PriceScanTemplate[] parsePriceScanTemplateArray(JSONArray input) throws JSONException {		
					
		PriceScanTemplate[] result = new PriceScanTemplate[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parsePriceScanTemplate(input.getJSONObject(i));
		 
			return result;
	}

	public static ArrayList<PriceScanTemplate> parsePriceScanTemplateArrayList(JSONArray input) throws JSONException {
		// List form, used by parseREAD for the PriceScan section.
		ArrayList<PriceScanTemplate> templateList = new ArrayList<PriceScanTemplate>();
		
		for (int i=0; i < input.length();i++) 
			templateList.add(parsePriceScanTemplate(input.getJSONObject(i)));
		 
		return templateList;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	// PriceScanStavka table parcers
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parses JSON data and returns populated PriceScanStavka object.
	 * @param input 
	 * @return PriceScanStavka object
	 * @throws JSONException 
	 */
	public static PriceScanStavka parsePriceScanStavka(String input) throws JSONException {
		return parsePriceScanStavka(new JSONObject(input));
	}
		
	/**
	 * Parses JSON data and returns populated PriceScanStavka object.
	 * @param input
	 * @return PriceScanStavka object
	 * @throws JSONException 
	 */
	public static PriceScanStavka parsePriceScanStavka(JSONObject input) throws JSONException {
		
		PriceScanStavka result = new PriceScanStavka();
		
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("proizvodSifra"))
			result.proizvodSifra = input.getString("proizvodSifra");
		if (input.has("proizvodNaziv"))
			result.proizvodNaziv = input.getString("proizvodNaziv");
		if (input.has("sortOrder"))
			result.sort = input.getString("sortOrder");
		// A JSON null napomena is kept as null. promocija is skipped when null, leaving its
		// default.
		if (input.has("napomena"))
			result.napomena= input.isNull("napomena") ?null :input.getString("napomena");
		if (input.has("prisutan"))
			result.prisutan = input.getInt("prisutan");
		if (input.has("cijena"))
			result.cijena = input.getDouble("cijena");
		if (input.has("promocija") && !input.isNull("promocija"))
			result.promocija = input.getInt("promocija");
		if (input.has("zaliha"))
			result.zaliha = input.getDouble("zaliha");
		// rasprodan is true only when the value is 1; absent, null or any other number gives
		// false. The two shelf-share values are boxed and stay null when absent.
		result.rasprodan = getInt(input, "rasprodan") == 1;
		result.udioNaPolici = getInteger(input, "udioNaPolici");
		result.udioNaPoliciPostotak = getInteger(input, "udioNaPoliciPostotak");
		
		if (input.has("pitanja"))
			result.pitanja = parseAnketaQuestionArray(input.getJSONArray("pitanja"));
		return result;
	}
	
	public static ArrayList<PriceScanStavka> parsePriceScanStavkaArray(String input) throws JSONException {
		// Despite the name, this returns a list, built by parsePriceScanStavkeArrayList.
		return parsePriceScanStavkeArrayList(new JSONArray(input));
	}
	
	public static ArrayList<PriceScanStavka> parsePriceScanStavkeArrayList(JSONArray input) throws JSONException {
					
		ArrayList<PriceScanStavka> result = new ArrayList<PriceScanStavka>();
		for (int i=0; i < input.length();i++) 
			result.add(parsePriceScanStavka(input.getJSONObject(i)));
		 
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// PriceScan table parcers
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Parses JSON data and returns populated PriceScan object.
	 * @param input 
	 * @return PriceScan object
	 * @throws JSONException 
	 */
	public static PriceScan parsePriceScan(String input,SimpleDateFormat sdf) throws JSONException {
		return parsePriceScan(new JSONObject(input),sdf);
	}
	
	/**
	 * Parses JSON data and returns populated PriceScan object.
	 * @param input
	 * @return PriceScan object
	 * @throws JSONException 
	 */
	public static PriceScan parsePriceScan(JSONObject input, SimpleDateFormat sdf) throws JSONException {
		
		PriceScan result = new PriceScan();
		
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("naziv"))
			result.naziv = input.getString("naziv");
		if (input.has("templateId"))
			result.templateId = input.getString("templateId");		
		if (input.has("storno"))
			result.storno = input.getInt("storno");
		if (input.has("status"))
			result.status = input.getInt("status");
		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("extra"))
			result.extra = input.getString("extra");
		if (input.has("dostupnaPolja"))
			result.dostupnaPolja = input.getString("dostupnaPolja");
		if (input.has("datum"))
			result.datum = input.getInt("datum");
		// datumVrijeme is parsed with the caller's format, and datum is kept as sent; the day is
		// not derived from the timestamp here, unlike in parseAnketa.
		if (input.has("datumVrijeme"))
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijeme"),sdf);
		if (input.has("stavke"))
			result.stavke = parsePriceScanStavkeArrayList(input.getJSONArray("stavke"));
		if (input.has("gps"))
			result.gps = parseGPS(input.getJSONObject("gps"));

		return result;
	}
	
	public static ArrayList<PriceScan> parsePriceScanArrayList(JSONArray input, SimpleDateFormat sdf) throws JSONException {
		ArrayList<PriceScan> priceScanList = new ArrayList<PriceScan>();
		
		for (int i=0; i < input.length();i++) 
			priceScanList.add(parsePriceScan(input.getJSONObject(i),sdf));
		 
		return priceScanList;
	}
////////////////////////////////////////////////////////////////////////////////////////////
//Tagovi parcer
////////////////////////////////////////////////////////////////////////////////////////////
	
	public static String [] parseConfigTagsArray(String input) throws JSONException {		
		return parseConfigTagsArray (new JSONArray(input)); 
	}
	
	public static String [] parseConfigTagsArray(JSONArray input) throws JSONException {		
		// Each element is taken as a plain string, keeping order; an empty array gives an empty
		// result.
		String [] tags = new String[input.length()];
		for(int i = 0; i < input.length(); i++){
			tags[i] = input.getString(i);
		}
		return tags;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// UserData parcer
/////////////////////////////////////////////////////////////////////////////////////////// 
	public static UserData parseUserData(String input) throws JSONException {
		return parseUserData(new JSONObject(input));
	}

	/**
	 * Parses JSON data and returns populated UserData object.
	 * 
	 * @param input
	 * @return UserData object
	 * @throws JSONException
	 */

	public static UserData parseUserData(JSONObject input) throws JSONException {

		UserData result = new UserData();

		// Every key is optional, and a JSON null becomes Java null rather than being read.
		if (input.has("username"))
			result.username = input.isNull("username") ? null : input.getString("username");

		if (input.has("domain"))
			result.domain = input.isNull("domain") ? null : input.getString("domain");

		if (input.has("guest"))
			result.guest = input.isNull("guest") ? null : input.getString("guest");

		if (input.has("simSerial"))
			result.simSerial = input.isNull("simSerial") ? null : input.getString("simSerial");

		if (input.has("gcmRegId"))
			result.gcmRegId = input.isNull("gcmRegId") ? null : input.getString("gcmRegId");
		
		if (input.has("hash"))
			result.hash = input.isNull("hash") ? null: input.getString("hash");
		
		if (input.has("serverUrl"))
			result.serverUrl = input.isNull("serverUrl") ? null : input.getString("serverUrl");
		
		// userType is not decoded from the value. Any non-null value yields PERSONAL_USER, a JSON
		// null gives null, and an absent key leaves the default.
		if (input.has("userType"))
			result.userType = input.isNull("userType") ? null : UserTypeEnum.PERSONAL_USER;
		
		if(input.has("pass"))
			result.pass = input.isNull("pass") ? null : input.getString("pass");
		
		if (input.has("proxyUser"))
			result.proxyUser = input.isNull("proxyUser") ? null : input.getString("proxyUser");
		
		if (input.has("proxyPass"))
			result.proxyPass = input.isNull("proxyPass") ? null : input.getString("proxyPass");
		
		return result;
	}

///////////////////////////////////////////////////////////////////////////////////////////
// CStatusKupca table parcers
/////////////////////////////////////////////////////////////////////////////////////////// 
	public static CStatusKupca parseConfigStatusKupca(String input) throws JSONException {

		return parseConfigStatusKupca(new JSONObject(input));
	}

	/**
	 * Parses JSON data and returns populated CStatusKupca object.
	 * 
	 * @param input
	 * @return CStausKupca object
	 * @throws JSONException
	 */

	public static CStatusKupca parseConfigStatusKupca(JSONObject input)
			throws JSONException {

		CStatusKupca result = new CStatusKupca();

		// The status id is read from the key kupacStatusId; both it and naziv are required.
		result.id = input.getString("kupacStatusId");
		result.naziv = input.getString("naziv");

		return result;
	}

	public static CStatusKupca[] parseConfigStatusKupcaArray(String input)
			throws JSONException {
		return parseConfigStatusKupcaArray(new JSONArray(input));
	}

	public static CStatusKupca[] parseConfigStatusKupcaArray(JSONArray input)
			throws JSONException {
		CStatusKupca[] result = new CStatusKupca[input.length()];
		for (int i = 0; i < input.length(); i++)
			result[i] = parseConfigStatusKupca(input.getJSONObject(i));

		return result;
	} 
///////////////////////////////////////////////////////////////////////////////////////////
// Pakiranje table parcers
///////////////////////////////////////////////////////////////////////////////////////////
	
	public static Pakiranje parsePakiranje(String input) throws JSONException {
		return parsePakiranje(new JSONObject(input));
	}
	
	public static Pakiranje parsePakiranje(JSONObject input) throws JSONException {
		
		Pakiranje result = new Pakiranje();
		
		// Two spellings are accepted for two fields: pakiranjeId overrides id, and zadano
		// overrides default, when both spellings appear.
		if (input.has("id"))
			result.pakiranjeId = input.getString("id");
		if(input.has("pakiranjeId"))
			result.pakiranjeId = input.getString("pakiranjeId");
		if(input.has("sifra"))
			result.sifra = input.getString("sifra");
		if(input.has("naziv"))
			result.naziv = input.getString("naziv");
		if(input.has("pretvorba"))
			result.pretvorba = input.getInt("pretvorba");
		// zadano and kolicinaPakiranja are read as ints, as is pretvorba above.
		if(input.has("default"))
			result.zadano = input.getInt("default");
		if(input.has("zadano"))
			result.zadano = input.getInt("zadano");
		if(input.has("kolicinaPakiranja"))
			result.kolicinaPakiranja =  input.getInt("kolicinaPakiranja");
		
		return result;
	}	
	
	public static Pakiranje[] parsePakiranjeArray(String input) throws JSONException {		
		return parsePakiranjeArray (new JSONArray(input)); 
	}
	
	public static Pakiranje[] parsePakiranjeArray(JSONArray input) throws JSONException {		
					
		Pakiranje[] result = new Pakiranje[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parsePakiranje(input.getJSONObject(i));
		 
			return result;
	}
///////////////////////////////////////////////////////////////////////////////////////////
// AnketaQuestionProduct parcer
///////////////////////////////////////////////////////////////////////////////////////////
	
	public static BasicListView parseAnketaQuestionProduct(String input) throws JSONException {
		return parseAnketaQuestionProduct(new JSONObject(input));
	}
	
	/**
	 * Parses JSON data and returns populated BasicListView object.
	 *  
	 * @param input
	 * @return BasicListView
	 * @throws JSONException 
	 */
	public static BasicListView parseAnketaQuestionProduct(JSONObject input) throws JSONException {
		
		BasicListView result = new BasicListView();
		
		// The product code sifra is stored as the list entry's id.
		if (input.has("sifra"))
			result.id = input.getString("sifra");
		
		if (input.has("naziv"))
			result.naziv = input.getString("naziv");
		
		return result;
	}
	
	public static BasicListView[] parseAnketaQuestionProductArray(String input) throws JSONException {
		return parseAnketaQuestionProductArray(new JSONArray(input));
	}
	
	public static BasicListView[] parseAnketaQuestionProductArray(JSONArray input) throws JSONException {
		BasicListView[] result = new BasicListView[input.length()];
		
		for (int i = 0; i < input.length(); i++)
			result[i] = parseAnketaQuestionProduct(input.getJSONObject(i));
		
		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// PLAN OBILASKA parcers
	///////////////////////////////////////////////////////////////////////////////////////////		
		public static PlanObilaska parsePlanObilaska(JSONObject input,SimpleDateFormat sdf) throws JSONException {		
			
			PlanObilaska result = new PlanObilaska();
			
			if (input.has("id"))
				result.id= input.getString("id");		
		
			// datum arrives as a timestamp string. It is parsed with the caller's format and then
			// reduced to the day int by DateTimeUtil.getDate.
			if (input.has("datum"))
				result.datum = DateTimeUtil.getDate(DateTimeUtil.fromServerISODateTime(input.getString("datum"), sdf));
			
			if (input.has("lokacijaId"))
			  result.lokacijaId = input.getString("lokacijaId");
			
			if (input.has("napomena") && !input.isNull("napomena"))
			  result.napomena = input.getString("napomena");
			
			if (input.has("porukaKupcu"))
			   result.porukaKupcu = input.getString("porukaKupcu");
			
			if (input.has("status"))
			    result.status =  input.getInt("status");
			
			if (input.has("napomenaPutnika") && !input.isNull("napomenaPutnika"))			
				result.napomenaPutnika = input.getString("napomenaPutnika");
			
			if (input.has("opravdanoNeostvareno") && !input.isNull("opravdanoNeostvareno"))
				result.opravdanoNeostvareno = input.getInt("opravdanoNeostvareno");

			// zadanoObilazaka and posjeta are boxed and stay null when absent; the server's "sort"
			// is stored as sortServer.
			result.zadanoObilazaka = getInteger(input, "zadanoObilazaka");
			result.posjeta = getInteger(input, "posjeta");
			result.sortServer = getString(input, "sort");
			
			return result;
		}
		
		public static ArrayList<PlanObilaska> parsePlanObilaskaArrayList(JSONArray input) throws JSONException {
			ArrayList<PlanObilaska> planObilaskaList = new ArrayList<PlanObilaska>();
			// The pattern has no zone, so timestamps are read in the format's default time zone,
			// which is the device's.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);			
			for (int i=0; i<input.length(); i++) {
				JSONObject plan= input.getJSONObject(i);
				planObilaskaList.add(parsePlanObilaska(plan,sdf));
			}
			return planObilaskaList;
		}					
 
////////////////////////////////////////////////////////////////////////////////////////////
 //HISTORY parcer
 ////////////////////////////////////////////////////////////////////////////////////////////	
 	
 	public static JsonReadObject parseHISTORY(String history) {
 		JsonReadObject jrObject = new JsonReadObject();
 		// One zone-less format is shared by every history section parsed below.
 		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
 		try {
 				JSONObject json = new JSONObject(history);
 				// Per-day history has its own try block. A failure there is reported, clears both
 				// day lists and lets the remaining sections parse. A failure in a later section
 				// still nulls the whole result.
 				if (json.has("PovijestPoDanima")){
 					try{
 					JSONArray jsonArray = json.getJSONArray("PovijestPoDanima");
 					for(int i = 0; i < jsonArray.length(); i++){
 						JSONObject jsonHistory = jsonArray.getJSONObject(i);
 						if (jsonHistory.has("DnevnikRada")){
 							// The lists are created on first use, so they stay null when no day
 							// carried that key. Each day adds one DnevnikRada object but a whole
 							// array of DnevnoIzvjesce entries.
 							if (jrObject.dnevnikRada == null)
 								jrObject.dnevnikRada = new ArrayList<DnevnikRada>();
 							jrObject.dnevnikRada.add(SPJsonReader.parseDnevnikRada(jsonHistory.getJSONObject("DnevnikRada"),sdf));
 						}
 						if (jsonHistory.has("DnevnoIzvjesce")){	
 							if (jrObject.dnevnoIzvjesce == null)
 								jrObject.dnevnoIzvjesce =  new ArrayList<DnevnoIzvjesce>();
 							jrObject.dnevnoIzvjesce.addAll(SPJsonReader.parseDnevnoIzvjesceArrayList(jsonHistory.getJSONArray("DnevnoIzvjesce"),sdf));
 						}
 					}
 					}catch(JSONException ex){
 						BrabetixApplication.getExceptionHandler().handle(ex);
 						jrObject.dnevnikRada = null;
 						jrObject.dnevnoIzvjesce = null;
 					}
 				}
 				
 				// PovijestKupca has the same shape as a day's reports and reuses
 				// parseDnevnoIzvjesceArrayList.
 				if (json.has("PovijestKupca"))
 					jrObject.povijestLokacija  = SPJsonReader.parseDnevnoIzvjesceArrayList(json.getJSONArray("PovijestKupca"),sdf);
 				if (json.has("Ankete"))
 					jrObject.anketaHistory  = SPJsonReader.parseAnketaArrayList(json.getJSONArray("Ankete"),sdf);
 				if (json.has("Dokumenti"))
 					jrObject.dokumentHistory  = SPJsonReader.parseDokumentArrayList(json.getJSONArray("Dokumenti"),sdf);
 				if (json.has("PriceScan"))
 					jrObject.priceScanHistory  = SPJsonReader.parsePriceScanArrayList(json.getJSONArray("PriceScan"),sdf);
 				if (json.has("Dogadjaji"))
 					jrObject.dogadjajHistory  = SPJsonReader.parseDogadjajArrayList(json.getJSONArray("Dogadjaji"),sdf);
 				if (json.has("Fotke"))
 					jrObject.fotoHistory  = SPJsonReader.parseFotoArrayList(json.getJSONArray("Fotke"),sdf);
 				// Poruke and Poruka both go through parsePorukaArrayList2 with the shared format,
 				// but into different fields.
 				if (json.has("Poruke"))
 					jrObject.porukaHistory  = SPJsonReader.parsePorukaArrayList2(json.getJSONArray("Poruke"),sdf);
 				if (json.has("Poruka"))
 					jrObject.porukaListHistory  = SPJsonReader.parsePorukaArrayList2(json.getJSONArray("Poruka"),sdf);

 		} catch (JSONException e) {
 			BrabetixApplication.getExceptionHandler().handle(e);
 			return null;		
 		}		
 		
 		return jrObject;
 	}	
 	

	public static ArrayList<DnevnoIzvjesce> parseDnevnoIzvjesceArrayList(
			JSONArray jsonArray,SimpleDateFormat sdf) throws JSONException {
		ArrayList<DnevnoIzvjesce> dnevnoIzvjesceList = new ArrayList<DnevnoIzvjesce>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject dnevnoIzvjesce = jsonArray.getJSONObject(i);
			dnevnoIzvjesceList.add(parseDnevnoIzvjesce(dnevnoIzvjesce,sdf));
		}
		return dnevnoIzvjesceList;
	}

	public static DnevnoIzvjesce parseDnevnoIzvjesce(JSONObject jsonObject,SimpleDateFormat sdf)
			throws JSONException {
		DnevnoIzvjesce result = new DnevnoIzvjesce();
		
		if(jsonObject.has("datum"))
			result.datum= jsonObject.getInt("datum");
		
		if(jsonObject.has("lokacijaId"))
			result.lokacijaId= jsonObject.getString("lokacijaId");
		
		if(jsonObject.has("putnikId"))
			result.putnikId= jsonObject.getString("putnikId");
		
		if(jsonObject.has("putnikNaziv"))
			result.putnikNaziv = jsonObject.getString("putnikNaziv");
		
		if(jsonObject.has("anketa"))
			result.anketa= jsonObject.getInt("anketa");
		
		if(jsonObject.has("fotografija"))
			result.fotografija = jsonObject.getInt("fotografija");
	
		// The key dokument feeds the field dokumenata.
		if(jsonObject.has("dokument"))
			result.dokumenata = jsonObject.getInt("dokument");
		
		if(jsonObject.has("poruka"))
			result.poruka= jsonObject.getInt("poruka");
		
		if(jsonObject.has("biljeska"))
			result.biljeska = jsonObject.getInt("biljeska");
		
		if(jsonObject.has("radnoVrijeme"))
			result.radnoVrijeme =  jsonObject.getInt("radnoVrijeme");
		
		// posjeta adds up five counters onto the field's initial value: posjeta, noviKupac,
		// promjenaKupca, konverzija and attachment. Starting from 0, values of 3, 1, 0, 2 and 0
		// give 6.
		if(jsonObject.has("posjeta"))
			result.posjeta += jsonObject.getInt("posjeta");
		
		if(jsonObject.has("noviKupac"))
			result.posjeta += jsonObject.getInt("noviKupac");
		
		if(jsonObject.has("promjenaKupca"))
			result.posjeta += jsonObject.getInt("promjenaKupca");
		
		if(jsonObject.has("konverzija"))
			result.posjeta += jsonObject.getInt("konverzija");
		
		if(jsonObject.has("attachment"))
			result.posjeta += jsonObject.getInt("attachment");
		if(jsonObject.has("priceScan"))
			result.priceScan = jsonObject.getInt("priceScan");

		// vrijeme becomes prvoVrijeme, parsed with the caller's format.
		if(jsonObject.has("vrijeme"))
			result.prvoVrijeme = DateTimeUtil.fromServerISODateTime2(jsonObject.getString("vrijeme"),sdf);
		
		if(jsonObject.has("iznos"))
			result.iznos = jsonObject.getDouble("iznos");
				
		return result;
		
	}


	public static DnevnikRada parseDnevnikRada(JSONObject jsonObject,SimpleDateFormat sdf)
			throws JSONException {
		DnevnikRada result = new DnevnikRada();
		// The day int is read and then turned into datumVrijeme with DateTimeUtil.getDate; both
		// happen only when datum is present.
		if(jsonObject.has("datum"))
			result.datum = jsonObject.getInt("datum");
		
		if(jsonObject.has("datum"))
			result.datumVrijeme = DateTimeUtil.getDate(result.datum);

		// Start and end times use fromServerISODateTime with the caller's format; kilometre
		// readings are ints.
		if(jsonObject.has("vrijemePocetka"))
			result.vrijemePocetka = DateTimeUtil.fromServerISODateTime(jsonObject.getString("vrijemePocetka"),sdf);
		
		if(jsonObject.has("vrijemeKraja"))
			result.vrijemeKraja = DateTimeUtil.fromServerISODateTime(jsonObject.getString("vrijemeKraja"),sdf);
		
		if(jsonObject.has("kilometriPocetak"))
			result.kilometriPocetak = jsonObject.getInt("kilometriPocetak");
		
		if(jsonObject.has("kilometriKraj"))
			result.kilometriKraj = jsonObject.getInt("kilometriKraj");
		
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Dogadjaj table parcers
	////////////////////////////////////////////////////////////////////////////////////////////
	public static Dogadjaj parseDogadjaj(String input, SimpleDateFormat sdf) throws JSONException {
		return parseDogadjaj(new JSONObject(input),sdf);
	}
	
	public static Dogadjaj parseDogadjaj(JSONObject input,SimpleDateFormat sdf) throws JSONException {
		
		Dogadjaj result = new Dogadjaj();
		
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("datum"))
			result.datum = input.getInt("datum");	
		if (input.has("datumVrijeme"))
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijeme"),sdf);
		
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");
		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("porukaId"))
			result.porukaId = input.getString("porukaId");
		if (input.has("opis"))
			result.opis = input.getString("opis");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("extra"))
			result.extra = input.getString("extra");
		if (input.has("status"))
			result.status = input.getInt("status");
		if (input.has("gps"))
			result.gps = parseGPS(input.getJSONObject("gps"));
		// tip must exactly match a DogadjajTypeEnum name. Otherwise the exception is reported, tip
		// keeps its default, and parsing continues.
		if (input.has("tip")) {
			try {
				result.tip = DogadjajTypeEnum.valueOf(input.getString("tip"));
			}catch (Exception ex) {
		 		BrabetixApplication.getExceptionHandler().handle(ex);
		 	}
		}
		return result;
	}	

	public static ArrayList<Dogadjaj> parseDogadjajArrayList(JSONArray input, SimpleDateFormat sdf) throws JSONException {
		ArrayList<Dogadjaj> dogList = new ArrayList<Dogadjaj>();
		for (int i=0; i < input.length();i++) 
			dogList.add(parseDogadjaj(input.getJSONObject(i),sdf));
		 
		return dogList;
	}
	////////////////////////////////////////////////////////////////////////////////////////////
				// Foto table parcer
	//////////////////////////////////////////////////////////////////////////////////////////
	public static Foto parseFoto (JSONObject input,SimpleDateFormat sdf) throws JSONException {
					
		Foto result = new Foto();
					
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("datum"))
			result.datum = input.getInt("datum");	
		if (input.has("datumVrijeme"))
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(input.getString("datumVrijeme"),sdf);		
		if (input.has("putnikId"))
			result.putnikId = input.getString("putnikId");
		if (input.has("putnikNaziv"))
			result.putnikNaziv = input.getString("putnikNaziv");
		if (input.has("lokacijaId"))
			result.lokacijaId = input.getString("lokacijaId");
		if (input.has("status"))
			result.status = input.getInt("status");
		if (input.has("filePath"))
			result.filePath = input.getString("filePath");
		if (input.has("url"))
			result.fileUrl = input.getString("url");
		if (input.has("napomena"))
			result.napomena = input.getString("napomena");
		// data is copied only when the stored value is already a byte[]. Values parsed from JSON
		// text are strings, numbers, booleans, nulls, objects or arrays, so this branch applies
		// only to JSONObjects filled in code.
		if (input.has("data") && input.get("data") instanceof byte[])
			result.data = (byte[]) input.get("data");
		if (input.has("gps"))
			result.gps = parseGPS(input.getJSONObject("gps"));
		// entryType must name a Foto.EntryType constant. An unknown name throws
		// IllegalArgumentException, which is not a JSONException and is not caught here. An absent
		// key gives foto.
		if(input.has("entryType"))
			result.entryType = Foto.EntryType.valueOf(input.getString("entryType"));
		else
			result.entryType =  Foto.EntryType.foto ;

		result.tags = getString(input, "tags");

		
		// vezanoTip, when present, overrides entryType: dokument gives signatureDocument, anketa
		// gives signaturePoll, anketa_pitanje or anketaPolje give anketaFoto, and anything else
		// gives foto.
		if(input.has("vezanoTip")){
			if("dokument".equals(input.getString("vezanoTip"))){
				result.entryType =  Foto.EntryType.signatureDocument;
			}else if("anketa".equals(input.getString("vezanoTip"))){
				result.entryType =  Foto.EntryType.signaturePoll;
			}else if("anketa_pitanje".equals(input.getString("vezanoTip"))){
				result.entryType =  Foto.EntryType.anketaFoto;
			}else if("anketaPolje".equals(input.getString("vezanoTip"))){
				result.entryType =  Foto.EntryType.anketaFoto;
			}else{
				result.entryType =  Foto.EntryType.foto ;  
			}
		}

		if(input.has("vezanoDogadjajId"))
			result.vezanoDogadjajId = input.getString("vezanoDogadjajId");
		
		// dataType is set to foto for every parsed entry, whatever entryType ended up as.
		result.dataType = Foto.DataType.foto;
					
		return result;
	}				
					
	public static ArrayList<Foto> parseFotoArrayList(JSONArray input,SimpleDateFormat sdf) throws JSONException {
		ArrayList<Foto> fotList = new ArrayList<Foto>();
		for (int i=0; i < input.length();i++) 
			fotList.add(parseFoto(input.getJSONObject(i),sdf));
					 
		return fotList;
	}	
	
////////////////////////////////////////////////////////////////////////////////////////////
// Tagovi
////////////////////////////////////////////////////////////////////////////////////////////	
	public static Tagovi[] parseTagoviArray(String input) throws JSONException {		
		return SPJsonReader.parseTagoviArray (new JSONArray(input)); 
	}
	
	public static Tagovi[] parseTagoviArray(JSONArray input) throws JSONException {		
					
		// Fixed-array form of parseTagovi: one group per element, in order.
		Tagovi[] result = new Tagovi[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parseTagovi(input.getJSONObject(i));
		 
	   return result;
	}
	
	public static ArrayList<Tagovi> parseTagoviArrayList(JSONArray input) throws JSONException {		
			
		ArrayList<Tagovi> result= new ArrayList<Tagovi>();
		for (int i=0; i < input.length();i++) 
			result.add(parseTagovi(input.getJSONObject(i)));
				 
	   return result;
	}

	public static Tagovi parseTagovi (String input) throws JSONException {
		return parseTagovi(new JSONObject(input));
	}
	
	public static Tagovi parseTagovi (JSONObject input) throws JSONException {
		
		Tagovi result = new Tagovi();
				
		if (input.has("id"))
			result.id = input.getString("id");
		if (input.has("naziv"))
			result.naziv = input.getString("naziv");
		// tagovi is an array of objects whose naziv values become the group's string array.
		if (input.has("tagovi"))
			result.tagoviList = SPJsonReader.parseTagArray(input.getJSONArray("tagovi"));
		return result;
	}
	
	public static String parseTag (String input) throws JSONException{
		return parseTag(new JSONObject (input));
	}
	
	public static String parseTag(JSONObject input) throws JSONException {
		
		// An object without naziv yields an empty string.
		String result = new String();
				
		if (input.has("naziv"))
			result = input.getString("naziv");
		
		return result;
	}
	
	public static String [] parseTagArray(String input) throws JSONException {		
		return SPJsonReader.parseTagArray (new JSONArray(input)); 
	}
	
	public static String [] parseTagArray(JSONArray input) throws JSONException {		
					
		String[] result = new String[input.length()];
		for (int i=0; i < input.length();i++) 
			result[i] = parseTag(input.getJSONObject(i));
		 
	   return result;
	}
	public static String parseJIR (String input){
		// Returns null both when the text is malformed, which is reported, and when the Jir key is
		// absent, which is not.
		String jir = null;
		try {
			jir = parseJIR( new JSONObject(input));
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;
		}
		return jir;
	}
	
	public static String parseJIR(JSONObject input) throws JSONException{
		String result = null;
		if (input.has("Jir"))
			result = input.getString("Jir");
		return result;
	}  
	
	public static NearbyPlacesList parseNearbyPlacesList(String input){
		NearbyPlacesList output; 
		 try {
			// Malformed text, or a missing Lokacije array, is reported and gives null.
			output = parseNearbyPlacesList(new JSONObject(input));
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;
		}
		
		return output;
	}

	/**
	 * Parses key "pageToken" for getting next page of results
	 * 
	 * @param input json object
	 * @return NearbyPlaces list and token for getting next page
	 * @throws JSONException
	 */
	public static NearbyPlacesList parseNearbyPlacesList(JSONObject input) throws JSONException {
		NearbyPlacesList output = new NearbyPlacesList();
		if(input.has("pageToken"))
			output.token = input.getString("pageToken");

		// Lokacije is required. pageToken is optional; when absent, the token field stays at its
		// default.
		output.places = parseNearbyPlacesArray(input.getJSONArray("Lokacije"));
		
		return output;
	} 
	
	public static ArrayList<NearbyPlaces> parseNearbyPlacesArray(String input) throws JSONException{
		ArrayList<NearbyPlaces> result;
		result = parseNearbyPlacesArray(new JSONArray(input));
		
		return result;
	}
	
	public static ArrayList<NearbyPlaces> parseNearbyPlacesArray(JSONArray input) throws JSONException{
		ArrayList<NearbyPlaces> result = new ArrayList<NearbyPlaces>();
		for(int i = 0; i < input.length(); i++){
			result.add(parseNearbyPlaces(input.getJSONObject(i)));
		}
		
		return result;
	}
	
	public static NearbyPlaces parseNearbyPlaces(String input){
		NearbyPlaces result = null;
		try {
			// The details response wraps the place in LokacijaDetalji. Without that key the result
			// is null silently; malformed text is reported and also gives null.
			JSONObject response = new JSONObject(input);
			if(response.has("LokacijaDetalji"))
				result = parseNearbyPlaces(response.getJSONObject("LokacijaDetalji"));
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		}
		
		return result;
	}
	
	public static NearbyPlaces parseNearbyPlaces(JSONObject input) throws JSONException{
		NearbyPlaces result = new NearbyPlaces();
		
		// Every field goes through getString, so any missing key is null. gps is kept as one
		// string, as sent.
		result.id = getString(input, "id");
		result.name = getString(input, "naziv");
		result.address = getString(input, "adresa");
		result.street = getString(input, "street");
		result.city = getString(input, "city");
		result.country = getString(input, "country");
		result.postalCode = getString(input, "postalCode");
		result.phone = getString(input, "phoneNumber");
		result.googleUrl = getString(input, "url");
		result.website = getString(input, "website");
		result.iconUrl = getString(input, "icon");
		
		result.gps = getString(input, "gps");		
		
		return result;
	}
	
	public static String getString(JSONObject json, String name) throws JSONException{
		// The helpers share one rule: a key that is absent or JSON null yields a fallback instead
		// of an exception. The fallback is null for getString, getInteger, getLong and getBoolean,
		// 0 for getInt and getDouble, and false for getBool. A present value that cannot be read
		// as the asked type still throws JSONException.
		if(json.has(name) && !json.isNull(name)){
			return json.getString(name);
		}

		return null;
	}

	public static int getInt(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getInt(name);
		}
		
		return 0;
	}

	/**
	 * Boxed variant of getInt, for fields where 0 is a real value and absence must stay null.
	 */
	public static Integer getInteger(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getInt(name);
		}

		return null;
	}

	public static Long getLong(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getLong(name);
		}

		return null;
	}
	public static double getDouble(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getDouble(name);
		}
		
		return 0;
	}
	
	/**
	 * getBool gives false when the key is absent or null, while getBoolean below gives null for
	 * the same case.
	 */
	public static boolean getBool(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getBoolean(name);
		}
		
		return false;
	}

	public static Boolean getBoolean(JSONObject json, String name) throws JSONException{
		if(json.has(name) && !json.isNull(name)){
			return json.getBoolean(name);
		}

		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	public static DokumentStavkaSlijednost parseDokumentStavkaSlijednost(String input) throws JSONException {
		// The String overload passes no date format, so the two dates are parsed without one.
		return parseDokumentStavkaSlijednost(new JSONObject(input), null);
	}
	
	/**
	 * Parses JSON data and returns populated DokumentStavkaSlijednost object.
	 * @param input
	 * @return DokumentStavkaSlijednost object
	 * @throws JSONException 
	 */
	public static DokumentStavkaSlijednost parseDokumentStavkaSlijednost(JSONObject input, SimpleDateFormat sdf) throws JSONException {		

		DokumentStavkaSlijednost result = new DokumentStavkaSlijednost();

		result.id = getString(input, "id");
		result.dokumentId = getString(input, "dokumentId");
		result.dokumentStavkaId = getString(input, "dokumentStavkaId");
		result.kolicina = getInt(input, "kolicina");
		// Both dates are read with getString and are required, unlike the other fields, which fall
		// back to null or 0.
		result.datumProizvodnje = DateTimeUtil.fromServerISODateTime2(input.getString("datumProizvodnje"), sdf);
		result.datumIsteka = DateTimeUtil.fromServerISODateTime2(input.getString("datumIsteka"), sdf);
		result.opis = getString(input, "opis");
		result.akcija = getString(input, "akcija");
		
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	public static HashMap<String, String> parseConfigKeyValues(String input) throws JSONException {
		return parseConfigKeyValues(new JSONObject(input));
	}
	
	public static HashMap<String, String> parseConfigKeyValues(JSONObject input) throws JSONException {
		HashMap<String, String> result = new HashMap<String, String>();

		// Every top-level key is copied with its value read by getString. HashMap keeps no key
		// order, so the result does not reflect the JSON order.
		Iterator<String> i = input.keys();
		while (i.hasNext()){
			String keyOne = i.next();

			result.put(keyOne, input.getString(keyOne));
		}
		
		return result;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// SkladisteRead parcer
///////////////////////////////////////////////////////////////////////////////////////////	
	public static SkladisteRead parseSkladisteRead (String read){
		SkladisteRead result = new SkladisteRead();
		try {
			JSONObject json = new JSONObject(read);
			// A response without StanjeSkladista gives an empty SkladisteRead rather than null;
			// only malformed JSON is reported and gives null.
			if (json.has("StanjeSkladista")) {
				result.skladisteList = SPJsonReader.parseSkladisteList(json.getJSONArray("StanjeSkladista"));
			}
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
			return null;		
		}		
		
		return result;
	}

	private static ArrayList<Skladiste> parseSkladisteList(
			JSONArray jsonArray) throws JSONException {
		ArrayList<Skladiste> skladisteList = new ArrayList<Skladiste>();
		// Zone-less pattern, shared by every row in this stock list.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);		
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject skladiste = jsonArray.getJSONObject(i);
			skladisteList.add(parseSkladiste(skladiste,sdf));
		}
		return skladisteList;
	}

	private static Skladiste parseSkladiste(JSONObject jsonObject,SimpleDateFormat sdf)
			throws JSONException {
		Skladiste result = new Skladiste();
		
		if(jsonObject.has("datumVrijeme"))
			result.datumVrijeme = DateTimeUtil.fromServerISODateTime2(jsonObject.getString("datumVrijeme"),sdf);
		
		// Starting and current quantity both come from the same "kolicina" value, so a freshly
		// parsed row has the two equal; both are null when absent.
		result.kolicinaPocetno= getInteger(jsonObject,"kolicina");
		result.kolicina= getInteger(jsonObject,"kolicina");
		result.naziv= getString(jsonObject,"proizvodNaziv");
		result.sifra= getString(jsonObject,"sifraProizvoda");
		// Server keys are renamed here: URBroj becomes urBroj, sifraProizvoda becomes sifra, and
		// proizvodNaziv becomes naziv.
		result.urBroj = getString(jsonObject,"URBroj");
		result.sort= getString(jsonObject,"sort");
				
		return result;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// Postavke parcers
///////////////////////////////////////////////////////////////////////////////////////////
  public static ArrayList<CNacinPlacanjaPostavke> parseNacinPlacanjaPostavkeArray(String input) throws JSONException {
		JSONArray array = new JSONArray(input);
		ArrayList<CNacinPlacanjaPostavke> result =  new ArrayList<CNacinPlacanjaPostavke>();
		for(int i = 0; i < array.length(); i++)
			result.add(parseNacinPlacanjaPostavke(array.getJSONObject(i)));
		return result;	  
  }
  
  public static CNacinPlacanjaPostavke parseNacinPlacanjaPostavke(JSONObject input) throws JSONException{
	  CNacinPlacanjaPostavke result = new CNacinPlacanjaPostavke();
	  result.vrstaTransakcijeSifra = getString(input,"vrstaTransakcije");
	  // nacinPlacanja is a pipe-separated code list. split takes a regex, so the pipe is escaped:
	  // "G|K" gives {"G","K"}. A missing value leaves the array at its default.
	  String NPS = getString(input,"nacinPlacanja");	
	  
	  if(NPS != null)
		  result.nacinPlacanjaSifra = NPS.split("\\|");

	  return result;
  }
  
  public static ArrayList<CRokoviPlacanjaPostavke> parseRokoviPlacanjaPostavkeArray(String input) throws JSONException {
		JSONArray array = new JSONArray(input);
		ArrayList<CRokoviPlacanjaPostavke> result =  new ArrayList<CRokoviPlacanjaPostavke>();
		for(int i = 0; i < array.length(); i++)
			result.add(parseRokoviPlacanjaPostavke(array.getJSONObject(i)));
		return result;	  
  }

  public static CRokoviPlacanjaPostavke parseRokoviPlacanjaPostavke(JSONObject input) throws JSONException{
	  CRokoviPlacanjaPostavke result = new CRokoviPlacanjaPostavke();
	  result.nacinPlacanjaSifra = getString(input,"nacinPlacanja");
	  // rokoviPlacanja is a pipe-separated list of integers: "0|15|30" gives {0, 15, 30}. If any
	  // piece is not an integer, as in "0|x", the whole entry is returned as null, and the list
	  // method adds that null as it is.
	  String RokoviPlacanja = getString(input,"rokoviPlacanja");
	  if(RokoviPlacanja != null){
		  String [] rPS = RokoviPlacanja.split("\\|");
		 
		  result.rokoviPlacanja = new Integer[rPS.length];
		  for(int i = 0; i < rPS.length; i++){
			  try{
				  result.rokoviPlacanja[i] = Integer.valueOf(rPS[i]);
			  }catch(NumberFormatException ex){
				  return null;
			  }
		  }
	  }
	  return result;
  }
  
  public static CLokacijaDiskontPostavke parseLokacijaDiskontPostavke(String input) throws JSONException{
	  return parseLokacijaDiskontPostavke(new JSONObject(input));
  }
  
  public static CLokacijaDiskontPostavke parseLokacijaDiskontPostavke(JSONObject input) throws JSONException{
	  CLokacijaDiskontPostavke result = new CLokacijaDiskontPostavke();
	  result.vrstaTransakcijeSifra = getString(input,"vrstaTransakcije");
	  result.lokacijaDiskontId = getString(input,"lokacijaDiskontId");
	  
	  return result;
  }
  
  public static ArrayList<CVrstaTransakcijePostavke> parseVrstaTransakcijePostavkeArray(String input) throws JSONException{
	JSONArray array = new JSONArray(input);
	ArrayList<CVrstaTransakcijePostavke> result =  new ArrayList<CVrstaTransakcijePostavke>();
	for(int i = 0; i < array.length(); i++)
		result.add(parseVrstaTransakcijePostavke(array.getJSONObject(i)));
	return result;	 
  }
  
  public static CVrstaTransakcijePostavke parseVrstaTransakcijePostavke(JSONObject input) throws JSONException
  {
	  CVrstaTransakcijePostavke result = new CVrstaTransakcijePostavke();
	  result.vrstaTransakcijeSifra = getString(input,"vrstaTransakcijeSifra");
	  // cjenikId is a comma-separated list: "a,b" gives {"a","b"}, and an absent value gives null.
	  result.cjenikId = getString(input,"cjenikId") != null ? getString(input,"cjenikId").split(",") : null;
	  result.lokacijaDiskontId = getString(input,"lokacijaDiskontId");
	  result.nacinPlacanja = getString(input,"nacinPlacanja");
	  result.ponasanje = getString(input,"ponasanje");
	  // The three flags use getBool, so an absent or null flag reads as false.
	  result.skladiste = getBool(input,"skladiste");
	  result.povrat = getBool(input,"povrat");
	  result.skladisteFilter = getBool(input,"skladisteFilter");
	  result.storno = getString(input,"storno");
	  result.brojTemplate = getString(input,"brojTemplate");
	  return result;
  }
  
  public static ArrayList<CjenikGrupaRabat> parseCjenikGrupaRabatList(JSONArray input,long generation) throws JSONException{
  	ArrayList<CjenikGrupaRabat> result = new ArrayList<CjenikGrupaRabat>();
  	// The caller's generation replaces the Generacija each row carries itself.
  	for(int i =0; i < input.length(); i++){
  		CjenikGrupaRabat cgr = parseCjenikGrupaRabat(input.getJSONObject(i));
  		cgr.generacija = generation;
  		result.add(cgr);
  	}
  	
  	return result;
  }
  
  public static CjenikGrupaRabat parseCjenikGrupaRabat(JSONObject input) throws JSONException{
  	CjenikGrupaRabat result = new CjenikGrupaRabat();
  	// id is boxed and stays null when absent; Rabat reads as 0 and Aktivan as 0 when missing.
  	result.id = getInteger(input,"id");
  	result.cjenikId = getString(input,"CjenikID");
  	result.grupaProizvodaId = getString(input,"ProizvodGrupaID");
  	result.rabat = getDouble(input,"Rabat");
  	result.rabatPrikaz = getString(input,"RabatPrikaz");
  	result.generacija = getLong(input,"Generacija");
  	result.aktivan = getInt(input,"Aktivan");
  	
  	return result;
  }
  
  public static CProvisioningResponse parseProvisioningResponse(String provisioningDataJson) {
		CProvisioningResponse result = null;
		// Malformed text, or a missing server key, gives null without any report to the handler.
		try {			
			result = parseProvisioningResponse(new JSONObject(provisioningDataJson));
		} catch (JSONException e) {
		}
		return result;
  }
  
	public static JsonRegistrationObject parseRegistrationData(String regisrationDataJson) {
		
		JsonRegistrationObject result = null;
		
		try {
				JSONObject json = new JSONObject(regisrationDataJson);
				result = new JsonRegistrationObject();
				
				if (json.has("PutnikUsername"))
					result.putnikUsername = json.getString("PutnikUsername");
				
				if (json.has("KorisnikDomena"))
					result.domain = json.getString("KorisnikDomena");
				
				// Presence of MessageType sets errorCode 77 while keeping any username and domain
				// already read.
				if(json.has("MessageType"))
					result.errorCode = 77;
				
		} catch (JSONException e) {

			BrabetixApplication.getExceptionHandler().handle(e);
			// On a parse failure, errorCode becomes 3, and the object is created first when the
			// text could not be parsed at all, so the caller always gets a non-null result.
			if (result == null)
				result = new JsonRegistrationObject();
			result.errorCode = 3;
		}
		
		return result;
	}
	
  public static CProvisioningResponse parseProvisioningResponse(JSONObject provisioningData) throws JSONException {
		CProvisioningResponse response = new CProvisioningResponse();
		response.domain = getString(provisioningData,"domain"); 
		response.username = getString(provisioningData,"username");
		response.ssn = getString(provisioningData,"ssn");
		// server is required, unlike the other fields, which fall back to null or 0.
		response.server = provisioningData.getString("server");
		
		// strip a trailing slash from the server address
		if(response.server != null && response.server.length() > 0){ 
			// Only one trailing slash is removed: "abc/" gives "abc", while "abc//" gives "abc/".
			if(response.server.endsWith("/"))
				response.server = response.server.substring(0, response.server.length()-1);
		}
		
		// aktivan, trialExpired and status read as 0 when absent or null.
		response.aktivan = getInt(provisioningData, "aktivan");
		response.trialExpired = getInt(provisioningData, "trialExpired");
		
		response.status = getInt(provisioningData, "status"); 
		
		return response;
	}	  

  public static JsonServerError parseServerError(String input) throws JSONException 		
  {
	return parseServerError(new JSONObject(input));
  } 

  public static JsonServerError parseServerError(JSONObject input) throws JSONException
  {
	JsonServerError result = new JsonServerError();
	// status reads as 0 when absent or null.
	result.status = getInt(input,"status");
	
	return result;
  }
  
  private static ArrayList<ScheduleEntry> parseVisitScheduleArray(JSONArray jsonArray) throws JSONException {
		ArrayList<ScheduleEntry> result= new ArrayList<ScheduleEntry>();
		
		// parseVisitSchedule returns null for entries without DateBegin, and those nulls are added
		// to the list as they are.
		for(int i = 0; i < jsonArray.length(); i++) 
			result.add(parseVisitSchedule(jsonArray.getJSONObject(i)));
		
		return result;
  }

  private static ScheduleEntry parseVisitSchedule(JSONObject input) throws JSONException {
	ScheduleEntry result= new ScheduleEntry(getString(input, "rowid"));
	
	// When the entry names no user, it is assigned to the current user, whose id is looked up
	// through the application's database handler, so this parse reads the local database.
	if(input.has("mobileUserId") && !input.isNull("mobileUserId"))
		result.setMobileUserId(input.getString("mobileUserId"));
	else
		result.setMobileUserId(BrabetixApplication.getPutnikId(Application.getDbHandler()));
	result.setLocationId(getString(input,"KupacLokacijaRowID"));
	
	if(input.has("DateBegin")&& !input.isNull("DateBegin")){
		// The begin date is cut back to midnight: HOUR 0 with AM_PM 0 means 12 AM, and minutes
		// through milliseconds are zeroed. DateTimeUtil.getDate then turns the result into the day
		// int. Parsing uses fromServerISODateTime2 without a caller format.
		Date date = DateTimeUtil.fromServerISODateTime2(input.getString("DateBegin"));
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.AM_PM, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		result.setIntDateBegin(DateTimeUtil.getDate(c.getTime()));

		// DateEnd gets the same midnight treatment; when it is absent or null, the end day is set
		// to 0.
		if(input.has("DateEnd") && !input.isNull("DateEnd")){
			date = DateTimeUtil.fromServerISODateTime2(input.getString("DateEnd"));
			c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.AM_PM, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			result.setIntDateEnd(DateTimeUtil.getDate(c.getTime()));
		}else{
			result.setIntDateEnd(0);
		}
		
		
		// A positive interval means a weekly recurrence with that step (2 gives period week,
		// interval 2). Zero, a negative number, null or an absent key give period none and
		// interval 0.
		if(input.has("WeeklyRecurringInterval") && !input.isNull("WeeklyRecurringInterval")){
			int interval = input.getInt("WeeklyRecurringInterval");
			
			if(interval > 0){ 
				result.setRecurringPeriod(ScheduleEntry.RecurringPeriod.week);
				result.setRecurringInterval(interval);
			}
			else{
				result.setRecurringPeriod(ScheduleEntry.RecurringPeriod.none);
				result.setRecurringInterval(0);
			}
		}
		else{
			result.setRecurringPeriod(ScheduleEntry.RecurringPeriod.none);
			result.setRecurringInterval(0);
		}
		
		//-----VisitTime-----
		if(input.has("VisitTime") && !input.isNull("VisitTime"))
			result.setTime(DateTimeUtil.fromServerISODateTime2(input.getString("VisitTime")));
		
		//-----VisitNote-----
		if(input.has("VisitNote") && !input.isNull("VisitNote"))
			result.setNote(input.getString("VisitNote"));
		
		//-----IsDeleted-----
		if(input.has("IsDeleted") && !input.isNull("IsDeleted"))
			result.setActive(input.getInt("IsDeleted") == 0 ? true : false);

		
	}
	else{
		// An entry without a begin date is logged and returned as null instead of being
		// half-filled.
		Log.w(DEBUG_TAG, "Schedule entry without required DateBegin id = " + result.id);
		result = null;
	}
	
	
	return result;
  }
  
  private static ArrayList<ScheduleException> parseVisitScheduleExceptionArray(JSONArray jsonArray) throws JSONException {
		ArrayList<ScheduleException> result= new ArrayList<ScheduleException>();
		
		for(int i = 0; i < jsonArray.length(); i++) 
			result.add(parseVisitScheduleException(jsonArray.getJSONObject(i)));
		
		return result;
  }

  private static ScheduleException parseVisitScheduleException(JSONObject input) throws JSONException {
		// rowid may be null here, since getString is used.
		ScheduleException result= new ScheduleException(getString(input, "rowid"));
		
		result.setScheduleEntryId(getString(input,"VisitScheduleRowID"));
		
		// ScheduledDate is cut back to midnight like the schedule dates, here through HOUR_OF_DAY,
		// and stored as a day int.
		if(input.has("ScheduledDate") && !input.isNull("ScheduledDate")){
			Date date = DateTimeUtil.fromServerISODateTime2(input.getString("ScheduledDate"));
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.AM_PM, 0);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			result.setIntDate(DateTimeUtil.getDate(c.getTime()));

			//-----IsDeleted-----
			if(input.has("IsDeleted") && !input.isNull("IsDeleted"))
				result.setActive(input.getInt("IsDeleted") == 0 ? true : false);
		}
		else{
			// An exception without a date is logged and returned as null, and the array method
			// adds that null to its list.
			Log.w(DEBUG_TAG, "Schedule exception without required date. id = " + result.id);
			result = null;
		}
		
		return result;
  }
  
  private static ArrayList<SysCommand> parseSysCommandArray(JSONArray jsonArray) throws JSONException {
	  ArrayList<SysCommand> result = new ArrayList<SysCommand>();
	  for(int i = 0; i < jsonArray.length(); i++){
		  result.add(parseSysCommand(jsonArray.getJSONObject(i)));
	  }
	  
	  return result;
  }
  
  private static SysCommand parseSysCommand(JSONObject input) throws JSONException{
	  SysCommand result = new SysCommand();
	  
	  if(input.has("IDSysCommand"))
		  result.idSysCommand = getString(input,"IDSysCommand");
	  
	  if(input.has("CommandType"))
		  result.commandType= getString(input,"CommandType");
		  
	  if(input.has("NotificationText"))
		  result.notificationText= getString(input,"NotificationText");
	  
	  if(input.has("FullText"))
		  result.fullText= getString(input,"FullText");
	  
	  // Every parsed command starts unread, whatever the server sends.
	  result.isRead = 0;
	  
	  return result;
  }
  
  private static JsonSummaryReportData parseSummaryReportData(JSONArray input) throws JSONException{
	 // Only the first element of the List array is parsed; an empty array throws JSONException to
	 // the caller.
	 JsonSummaryReportData jsrd = parseJsonSummaryReportData(input.getJSONObject(0));
	 
	 return jsrd;
  }

	private static JsonChartSummaryData parseChartSummaryData(
			JSONObject input) throws JSONException {
		JsonChartSummaryData jcsd = new JsonChartSummaryData();

		// DayDifference is read with getInt. Categories and the three series go through
		// getListOfStrings, each series from the Values key of its own sub-object.
		if (input.has("DayDifference")) {
			jcsd.setChartDayDifference(getInt(input, "DayDifference"));
		}
		if (input.has("Categories")) {
			jcsd.setChartXAxisValues(getListOfStrings(input, "Categories"));
		}
		if (input.has("TimeAtClient")) {
			jcsd.setChartTimeAtClientValues(getListOfStrings(input.getJSONObject("TimeAtClient"), "Values"));
		}
		if (input.has("VisitedClients")) {
			jcsd.setChartVisitedClientsValues(getListOfStrings(input.getJSONObject("VisitedClients"), "Values"));
		}
		if (input.has("TotalActivities")) {
			jcsd.setChartTotalActivitiesValues(getListOfStrings(input.getJSONObject("TotalActivities"), "Values"));
		}
		return jcsd;
	}

	public static String[] getListOfStrings(JSONObject obj, String field) throws JSONException {
		// An absent field gives an empty array.
		String[] list = {};
		
		if (obj.has(field)) {
			// The value's text has every double quote and square bracket removed and is then split
			// on commas, so the text ["Mon","Tue"] gives {"Mon","Tue"}. An item that contains a
			// comma is split in two, and empty text gives one empty string.
			list = getString(obj, field).replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").split(",");
		}
		
		return list;
	}
	
  
  private static JsonSummaryReportData parseJsonSummaryReportData(JSONObject input) throws JSONException{
	  // Every summary figure is kept as the string the server sent; nothing is converted to a
	  // number here.
	  JsonSummaryReportData result = new JsonSummaryReportData();
	  if(input.has("Chart"))
		  result.chartData = parseChartSummaryData(input.getJSONObject("Chart"));
	  if(input.has("UkVrijemeKodKupcaSati"))
		  result.timeAtClientHours = getString(input,"UkVrijemeKodKupcaSati");
	  if(input.has("UkVrijemeKodKupcaMinuta"))
		  result.timeAtClientMinutes = getString(input,"UkVrijemeKodKupcaMinuta");
	  if(input.has("UkObilazaka"))
		  result.numberOfClientVisits = getString(input,"UkObilazaka");
	  if(input.has("ProsjekLokacijaPoDanu"))
		  result.numberOfClientVisitsAvg = getString(input,"ProsjekLokacijaPoDanu");
	  if(input.has("UkupnoAktivnosti"))
		  result.numberOfActivities = getString(input,"UkupnoAktivnosti");
	  if(input.has("ProsjekAktivnostiPoDanu"))
		  result.numberOfActivitiesAvg = getString(input,"ProsjekAktivnostiPoDanu");
	  if(input.has("UkRadnihDana"))
		  result.daysActive = getString(input,"UkRadnihDana");
	  if(input.has("UkRadnoVrijemeSati"))
		  result.workingTimeHours = getString(input,"UkRadnoVrijemeSati");
	  if(input.has("UkRadnoVrijemeMinuta"))
		  result.workingTimeMin = getString(input,"UkRadnoVrijemeMinuta");
	  if(input.has("UkKilometri"))
		  result.totalMileage = getString(input,"UkKilometri");
	  if(input.has("UkLokacija"))
		  result.visitedClients = getString(input,"UkLokacija");
	  if(input.has("UkAnketa"))
		  result.numberOfForms = getString(input,"UkAnketa");
	  if(input.has("UkAsortimanInfo"))
		  result.numberOfPriceScans = getString(input,"UkAsortimanInfo");
	  if(input.has("UkDatoteka"))
		  result.numberOfPhotos = getString(input,"UkDatoteka");
	  if(input.has("UkPorukaKupac"))
		  result.numberOfClientNotes = getString(input,"UkPorukaKupac");
	  if(input.has("UkNovihKupaca"))
		  result.numberOfNewClients = getString(input,"UkNovihKupaca");
	  if(input.has("UkKupacPromjenaStatusa"))
		  result.numberOfStatusChanged = getString(input,"UkKupacPromjenaStatusa");
	  if(input.has("UkDokumenata"))
		  result.numberOfOrders = getString(input,"UkDokumenata");
	  if(input.has("UkPosjetaTotal"))
		  result.numberOfTotalVisitsDone = getString(input,"UkPosjetaTotal");
	  if(input.has("UkPosjetaPlanirano"))
		  result.numberOfScheduled = getString(input,"UkPosjetaPlanirano");
	  if(input.has("UkPosjetaPoPlanu"))
		  result.numberOfScheduledVisited = getString(input,"UkPosjetaPoPlanu");
	  if(input.has("UkPosjetaNeplanirano"))
		  result.numberOfUnscheduledVisited = getString(input,"UkPosjetaNeplanirano");
	  if(input.has("UkPosjetaNeobavljeno"))
		  result.numberOfMissedVisits = getString(input,"UkPosjetaNeobavljeno");
	  // KarticaAnketa and Pricescans are arrays parsed into per-form and per-scan summary lists.
	  if(input.has("KarticaAnketa"))
		  result.formReportDataList = parseFormReportDataList(input.getJSONArray("KarticaAnketa"));
	  if(input.has("Pricescans"))
		  result.priceScanReportDataList = parsePriceScanReportDataList(input.getJSONArray("Pricescans"));
	  // UkOsnovica is stored as the total sales figure, also as a string.
	  if(input.has("UkOsnovica"))
		  result.totalSalesCurrency = getString(input,"UkOsnovica");
	  
	  return result;
  }
  
  private static ArrayList<SummaryFormReportData> parseFormReportDataList(JSONArray input) throws JSONException{
	  ArrayList<SummaryFormReportData> result = new ArrayList<SummaryFormReportData>();
	  for(int i = 0; i < input.length(); i++){
		  result.add(parseFormReportData(input.getJSONObject(i)));
	  }
	  
	  return result;
  }
  
  private static SummaryFormReportData parseFormReportData(JSONObject input) throws JSONException{
	  SummaryFormReportData result = new SummaryFormReportData();
	  
	  // Each form row maps Naziv, Sifra, Description and UkAnketa; absent keys leave the field at
	  // its default.
	  if(input.has("Naziv"))
		  result.formName = getString(input,"Naziv");
	  if(input.has("Sifra"))
		  result.id = getString(input,"Sifra");
	  if(input.has("Description"))
		  result.description = getString(input,"Description");
	  if(input.has("UkAnketa"))
		  result.numberOfOccurrences = getString(input,"UkAnketa");
	  
	  return result;
  }
  
  private static ArrayList<SummaryPriceScanReportData> parsePriceScanReportDataList(JSONArray input) throws JSONException{
	  ArrayList<SummaryPriceScanReportData> result = new ArrayList<SummaryPriceScanReportData>();
	  for(int i = 0; i < input.length(); i++){
		  result.add(parsePriceScanReportData(input.getJSONObject(i)));
	  }
	  
	  return result;
  }
  
  private static SummaryPriceScanReportData parsePriceScanReportData(JSONObject input) throws JSONException{
	  SummaryPriceScanReportData result = new SummaryPriceScanReportData();
	  
	  // Each price-scan row maps ID, Naziv and Count; absent keys leave the field at its default.
	  if(input.has("ID"))
		  result.id = getString(input,"ID");
	  if(input.has("Naziv"))
		  result.priceScanName = getString(input,"Naziv");
	  if(input.has("Count"))
		  result.numberOfOccurrences = getString(input,"Count");
	  
	  return result;
  }

    public static ArrayList<Proizvod> parseProducts(JSONArray products) {
        ArrayList<Proizvod> result = new ArrayList<Proizvod>();
        try {
            // Reads the capitalised product keys. Any exception, including NumberFormatException
            // from Aktivan, ends the loop without a report. The rows parsed before it are
            // returned, and the failing row and all later rows are lost.
            for (int i = 0; i < products.length(); ++i) {
                JSONObject product = products.getJSONObject(i);
                Proizvod item = new Proizvod();
                if (product.has("rowid"))
                     item.id = product.getString("rowid");
                if (product.has("Aktivan"))
                     item.aktivan = Integer.parseInt(product.getString("Aktivan"));
                if (product.has("Naziv"))
                     item.naziv = product.getString("Naziv");
                // The group row id ProizvodGrupaRowID is stored in proizvodId.
                if (product.has("ProizvodGrupaRowID"))
                     item.proizvodId = product.getString("ProizvodGrupaRowID");
                if (product.has("Napomena"))
                     item.note = product.getString("Napomena");
                if (product.has("Sort"))
                     item.sort = product.getString("Sort");
                if (product.has("Sifra"))
                     item.sifra = product.getString("Sifra");
                if (product.has("NazivSearch"))
                     item.search = product.getString("NazivSearch");
  
                  // EAN falls back to "0" when the key is absent.
                  if (product.has("EAN"))
                      item.ean = product.getString("EAN");
                  else 
                      item.ean = "0";

                result.add(item);
               }
        } catch(Exception e) { 
        }
        return result;

   }
    
    public static ArrayList<ProductGroup> parseProductGroups(JSONArray productGroups) {
        ArrayList<ProductGroup> result = new ArrayList<ProductGroup>();
        try {
            for (int i = 0; i < productGroups.length(); ++i) {
                JSONObject productGroup = productGroups.getJSONObject(i);
                // All six keys are required for each group. A missing key, or a non-numeric
                // Aktivan, is reported and the groups parsed so far are returned.
                String rowId = productGroup.getString("rowid");
                String active = productGroup.getString("Aktivan");
                String title = productGroup.getString("Naziv");
                String key = productGroup.getString("Sifra");
                String sort = productGroup.getString("Sort");
                String titleSearch = productGroup.getString("NazivSearch");

                ProductGroup group = new ProductGroup();
                group.id = rowId;
                group.active = Integer.parseInt(active);
                group.title = title;
                group.key = key;
                group.sort = sort;
                group.titleSearch = titleSearch;
                result.add(group);
            }
        } catch(Exception e) { 
            BrabetixApplication.getExceptionHandler().handle(e);
        }
        return result;
   }
///////////////////////////////////////////////////////////////////////////////////////////
// Personal account 
/////////////////////////////////////////////////////////////////////////////////////////// 
	public static int parsePersonalForgotPasswordResponse(String responseJson){
		// Gives -1 when Status is absent or the text is malformed, and 0 when Status is JSON null.
		int result = -1;
		try {
			JSONObject json = new JSONObject(responseJson);
			 
			 if (json.has("Status"))
				 result = SPJsonReader.getInt(json, "Status");
			
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		}
		return result;
	}
	
	public static String parsePersonalGetLoginUrl(String responseJson){
		String result = null;
		try {
			JSONObject json = new JSONObject(responseJson);
			 
			 // The URL is built as LoginUrl, "?", then LoginQuery: "x" and "a=1" give "x?a=1". If
			 // either key is absent, the result is null.
			 if (json.has("LoginUrl") && json.has("LoginQuery"))
				 result = SPJsonReader.getString(json, "LoginUrl") +"?"+ SPJsonReader.getString(json, "LoginQuery");
			
		} catch (JSONException e) {
			BrabetixApplication.getExceptionHandler().handle(e);
		}
		return result;
	}
	
	public static String parsePersonalAccountUpdate(String result){
		// Returns the server's message, or null when there is no message key or the text is
		// malformed. A parse error is printed with printStackTrace instead of going to the
		// application's handler.
		String errorMsg = null;
		try {
			JSONObject jsonResult = new JSONObject(result);
			if(jsonResult.has("message")){
				errorMsg = SPJsonReader.getString(jsonResult, "message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorMsg;
	}
}
