/*
 * Converts the app's domain entities (contacts, document lines, surveys, price-scan items, user
 * data, visits, photos, emails) into org.json objects or JSON text for the communication layer,
 * and parses one server config array into a map. Most entities get a pair of static methods: the
 * XToJSONObject method builds the object, and the XToJson method calls toString on it. Array
 * helpers either collect objects into a JSONArray or join strings with commas inside brackets.
 * Larger entities reuse smaller converters: surveys and price-scan items reuse the question
 * converter, and document lines reuse the packaging and batch converters. The instance form wraps
 * one JSONObject and is used to build table/id/data envelopes for photos, emails and account info.
 */
package com.brabetix.android.core.comm;

import android.content.Context;
import android.util.Base64;

import com.brabetix.android.common.Application;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.BasicActionData;
import com.brabetix.android.core.entity.Contact;
import com.brabetix.android.core.entity.Email;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DnevnikRadaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.entity.extended.Pakiranje;
import com.brabetix.android.core.entity.extended.PorukaDogadjajExtraData;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPJsonWriter
{
    /**
     * Public so envelope builders can nest one writer's object inside another (rowData.add("data",
     * row.json)) as a real JSON object rather than as escaped text.
     */
    public JSONObject json;

    public SPJsonWriter()
    {
        this.json = new JSONObject();
    }

    /**
     * JSONException is rethrown as a plain Exception with the cause attached, so the envelope
     * builders that call this declare throws Exception. In org.json a null value removes the key
     * rather than writing null; callers pass JSONObject.NULL when an explicit null is needed.
     */
    public void add(String key, Object value) throws Exception
    {
        try
        {
            this.json.put(key, value);
        }
        catch (JSONException e)
        {
            throw new Exception("SPJsonWriter error", e);
        }
    }

    @Override
    public String toString()
    {
        return this.json.toString();
    }

    /**
     * Returns null instead of throwing when any put fails, so callers must handle a null payload.
     * putnikId is written under the key id.
     */
    public static String ActivationToJson(JsonActivateObject data)
    {
        String result = null;
        try
        {
            JSONObject json = new JSONObject();
            json.put("id", data.putnikId);
            json.put("tvrtka", data.tvrtka);
            json.put("putnik", data.putnik);
            json.put("confirmed", data.confirmed);
            json.put("active", data.active);

            // freemiumUser is only ever written as true; for any other user type, or a null type,
            // the key is absent rather than false.
            if (data.userType != null)
                if (data.userType == UserTypeEnum.PERSONAL_USER)
                    json.put("freemiumUser", true);

            result = json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static String ContactToJson(Contact data)
    {
        return ContactToJSONObject(data).toString();
    }

    /**
     * Field names and JSON keys differ in places: dueDays goes out as dueDate, latitude/longitude
     * as gpsLatitude/gpsLongitude, and webSite as website. Any JSONException, such as a non-finite
     * discount or coordinate, makes the whole result null.
     */
    public static JSONObject ContactToJSONObject(Contact data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("person", data.person);
            json.put("email", data.email);
            json.put("contactName", data.contactName);
            json.put("contactTitle", data.contactTitle);
            json.put("phone", data.phone);
            json.put("mobile", data.mobile);
            json.put("other", data.other);
            json.put("note", data.note);
            json.put("name", data.name);
            json.put("streetAddress", data.streetAddress);
            json.put("city", data.city);
            json.put("zip", data.zip);
            json.put("zipEx", data.zipEx);
            json.put("state", data.state);
            json.put("country", data.country);
            json.put("discount", data.discount);
            json.put("dueDate", data.dueDays);
            json.put("gpsLatitude", data.latitude);
            json.put("gpsLongitude", data.longitude);
            // The literal text null is treated like a missing id. For example, paymentId "null"
            // and paymentId null both produce "paymentMethodId": null, while "7" is sent as the
            // string "7".
            if (StringUtil.isNullOrEmpty(data.paymentId) || data.paymentId.equals("null"))
                json.put("paymentMethodId", JSONObject.NULL);
            else
                json.put("paymentMethodId", data.paymentId);
            json.put("oib", data.oib);
            json.put("website", data.webSite);
            
            // Java picks the jsonNull overload from the static type of statusKupcaId, so the
            // empty-string rule applies only if that field is declared as a String.
            json.put("statusKupcaId", jsonNull(data.statusKupcaId));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * Null input gives a null result. Every nullable string field is written as explicit JSON
     * null, so the receiver always sees each key.
     */
    public static JSONObject PutnikToJSONObject(CPutnik data)
    {
        JSONObject json = new JSONObject();
        if (data == null)
            json = null;
        else
            try
            {
                json.put("id", data.id == null ? JSONObject.NULL : data.id);
                json.put("karticaArtiklaUrl", data.karticaArtiklaUrl == null ? JSONObject.NULL : data.karticaArtiklaUrl);
                json.put("karticaKupcaUrl", data.karticaKupcaUrl == null ? JSONObject.NULL : data.karticaKupcaUrl);
                json.put("karticaPutnikaUrl", data.karticaPutnikaUrl == null ? JSONObject.NULL : data.karticaPutnikaUrl);
                json.put("oglasnaPlocaUrl", data.oglasnaPlocaUrl == null ? JSONObject.NULL : data.oglasnaPlocaUrl);
                json.put("avatarUrl", data.avatarUrl == null ? JSONObject.NULL : data.avatarUrl);
                json.put("putnikPrefiks", data.putnikPrefiks == null ? JSONObject.NULL : data.putnikPrefiks);
                json.put("putnik", data.putnik == null ? JSONObject.NULL : data.putnik);
                json.put("tvrtka", data.tvrtka == null ? JSONObject.NULL : data.tvrtka);
                json.put("active", data.active);
                json.put("confirmed", data.confirmed);

                json.put("slikeTagoviPopis", data.slikeTagoviPopis == null ? JSONObject.NULL : data.slikeTagoviPopis);
                // The boolean flag is sent as the number 1 or 0, unlike active and confirmed,
                // which stay JSON booleans.
                json.put("slikeTagovi", data.slikeTagovi ? 1 : 0);
                
                json.put("napomena", data.napomena == null ? JSONObject.NULL : data.napomena);

            }
            catch (JSONException e)
            {
                // Unlike the other converters, a failure here goes to the application exception
                // handler and the partly filled object is still returned, not null.
                Application.getExceptionHandler().handle(e);
            }

        return json;
    }
    
    // ++ DokumentStavka
    public static String DokumentStavkaToJson(DokumentStavka data)
    {
        return DokumentStavkaToJSONObject(data).toString();
    }
    
    /**
     * Returns null on any JSONException, for example a NaN price or amount, because the numeric
     * puts reject non-finite doubles.
     */
    public static JSONObject DokumentStavkaToJSONObject(DokumentStavka data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("id", data.id);
            json.put("naziv", data.naziv);
            json.put("sifra", data.sifra);
            json.put("cijena", data.cijena);
            json.put("porezPostotak", data.porezPostotak);
            json.put("porezIznos", data.porezIznos);
            json.put("rabatPostotak", data.rabatPostotak);
            json.put("rabatRedovniPostotak", data.rabatRedovniPostotak);
            json.put("rabatDodatniPostotak", data.rabatDodatniPostotak);
            json.put("rabatIznos", data.rabatIznos);
            json.put("kolicina", data.kolicina);
            json.put("iznos", data.iznos);
            json.put("osnovicaIznos", data.osnovicaIznos);
            json.put("ukupnoIznos", data.ukupnoIznos);
            json.put("napomena", data.napomena);
            json.put("maloprodaja", data.maloprodaja);
            // Both discount-display keys are filled from the same prikazRabat field, so they
            // always carry equal values.
            json.put("rabatStavPrikaz", data.prikazRabat);
            json.put("rabatPrikaz", data.prikazRabat);
            // Packaging is nested as a JSON object here, while GPS in the action and visit
            // converters is nested as JSON text.
            if (data.pakiranje != null)
            {
                JSONObject pakiranjeJSON = PakiranjeToJSONObject(data.pakiranje);
                json.put("pakiranje", pakiranjeJSON);
            }
            // The slijednost key is left out entirely for a null or empty list, so the receiver
            // must treat a missing key as no batch rows.
            if (data.slijednost != null && data.slijednost.size()>0)
            {
                json.put("slijednost", DokumentStavkaSlijednostArrayToJsonArray(data.slijednost));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * Builds the array by joining each line's JSON text. For lines a, b and c the output is
     * "[a,b,c]", and an empty list gives "[]". The prefix becomes a comma after the first element
     * so that no comma leads or trails.
     */
    public static String DokumentStavkaArrayToJson(ArrayList<DokumentStavka> stavke)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String prefix = "";
        for (DokumentStavka stavka : stavke)
        {
            sb.append(prefix).append(DokumentStavkaToJson(stavka));
            prefix = ",";
        }
        sb.append("]");

        return sb.toString();
    }
    
    /**
     * Object-based counterpart of the string join. A line whose conversion failed goes into the
     * array as its null result.
     */
    public static JSONArray DokumentStavkaArrayToJsonArray(ArrayList<DokumentStavka> stavke)
    {
        JSONArray jsonArray = new JSONArray();
        for (DokumentStavka stavka : stavke)
        {
            jsonArray.put(DokumentStavkaToJSONObject(stavka));
        }
        
        return jsonArray;
    }
    // -- DokumentStavka

    // ++ GPS
    public static String GPSToJson(GPS data)
    {
        return GPSToJSONObject(data).toString();
    }
    
    /**
     * Full position including age of reading and precision. A NaN or infinite coordinate makes put
     * throw, and the result becomes null.
     */
    public static JSONObject GPSToJSONObject(GPS data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("latitude", data.latitude);
            json.put("longitude", data.longitude);
            json.put("starostOcitanja", data.starostOcitanja);
            json.put("preciznost", data.preciznost);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    
    /**
     * Latitude and longitude only. The email payload uses this so it sends no reading age or
     * precision.
     */
    public static JSONObject GPSLatLongToJSONObject(GPS data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("latitude", data.latitude);
            json.put("longitude", data.longitude);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    // -- GPS
    
    
    
    // ++ Anketa
    public static String AnketaPitanjeToJson(AnketaQuestion pitanje)
    {
        return AnketaPitanjeToJSONObject(pitanje).toString();
    }
    
    /**
     * The question's enum type is not sent as-is for four values. The mapping below translates
     * them to the names the server expects.
     */
    public static JSONObject AnketaPitanjeToJSONObject(AnketaQuestion pitanje)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("id", pitanje.id);
            json.put("sort", pitanje.sort);
            json.put("isRequired", pitanje.isRequired);
            // Mapping traced: productlist becomes "proizvodlist", photo becomes "foto", checkbox
            // is sent as the text of the yesNo constant, yesNo becomes "select", and every other
            // type is sent as its own enum text.
            if (pitanje.type == AnketaQuestionEnum.productlist)
                json.put("type", "proizvodlist");
            else if (pitanje.type == AnketaQuestionEnum.photo)
                json.put("type", "foto");
            else if (pitanje.type == AnketaQuestionEnum.checkbox)
                json.put("type", AnketaQuestionEnum.yesNo.toString());
            else if (pitanje.type == AnketaQuestionEnum.yesNo)
                json.put("type", "select");
            else
                json.put("type", pitanje.type.toString());
            json.put("pitanje", pitanje.pitanje);
            json.put("odgovor", pitanje.odgovor);
            json.put("instructions", pitanje.instructions);
            // Options go out as an array of strings, and only when there is at least one option.
            // Otherwise the options key is absent.
            if (pitanje.options != null && pitanje.options.length > 0)
            {
                JSONArray optionArrJSON = new JSONArray();
                for (String optionStr : pitanje.options)
                {
                    optionArrJSON.put(optionStr);
                }
                json.put("options", optionArrJSON);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    
    public static String AnketaToJson(Anketa data)
    {
        return AnketaToJSONObject(data).toString();
    }
    
    /**
     * Starts from the shared action fields (id, date, status, timestamp, location, GPS), then adds
     * the questions and survey metadata. Anketa is passed where BasicActionData is expected.
     */
    public static JSONObject AnketaToJSONObject(Anketa data)
    {
        JSONObject json = null;
        try
        {
            json = BasicActionDatatoJSONObject(data);
            
            // Questions are converted one by one through AnketaPitanjeToJSONObject, and the
            // pitanja key is written only when the array is non-empty.
            if (data.pitanja != null && data.pitanja.length > 0)
            {
                JSONArray pitanjaArr = new JSONArray();
                for (AnketaQuestion pitanje : data.pitanja)
                {
                    JSONObject pitanjeJSON = AnketaPitanjeToJSONObject(pitanje);
                    pitanjaArr.put(pitanjeJSON);
                }
                json.put("pitanja",pitanjaArr);
            }

            json.put("templateId", data.templateId);
            json.put("naziv", data.naziv);
            json.put("extra", data.extra);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    
    /**
     * Joins question JSON text inside brackets. The comma prefix is set once after the first
     * element, so two questions give "[q1,q2]".
     */
    public static String AnketaPitanjeArrayToJson(final AnketaQuestion[] pitanja)
    {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (AnketaQuestion pitanje : pitanja)
        {
            sb.append(prefix).append(AnketaPitanjeToJson(pitanje));
            if (prefix.equalsIgnoreCase(""))
                prefix = ",";
        }
        
        return "[" + sb.toString() + "]";
    }
    // -- Anketa
    
    // ++ Config
    public static HashMap<String, String> ConfigToDictionary(String configJSON)
    {
        HashMap<String, String> config = new HashMap<String, String>();
        try
        {
            JSONArray jsonArray = new JSONArray(configJSON);
            JSONObject jsonObject;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                jsonObject = (JSONObject) jsonArray.get(i);
                // getString on id throws when the key is missing, which ends parsing at that
                // element.
                config.put(jsonObject.getString("id"), SPJsonReader.getString(jsonObject, "data"));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return config;
    }
    // -- Config
    
    public static JSONObject BasicActionDatatoJSONObject(BasicActionData data) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", data.id);
        json.put("datum", data.datum);
        json.put("status", data.status);
        
        // The timestamp goes out as ISO text, while datum is written as whatever value the field
        // holds.
        json.put("datumVrijeme", DateTimeUtil.toISODateTime(data.datumVrijeme));
        
        json.put("lokacijaId", data.lokacijaId);
        
        if (data.gps != null)
        {
            // GPS is embedded as a JSON string produced by GPSToJson, not as a nested object, so
            // the receiver must parse it a second time.
            json.put("gps", GPSToJson(data.gps));
        }
        
        return json;
    }
    
    /**
     * Plain four-key object for message-event extra data, and any JSONException reaches the
     * caller.
     */
    public static JSONObject PorukaDogadjajExtraDataToJSONObject(PorukaDogadjajExtraData data) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("porukaId", data.porukaId);
        json.put("originId", data.originId);
        json.put("conversationId", data.conversationId);
        json.put("text", data.text);
        
        return json;
    }
    
    /**
     * Work-log extra data: the time is converted to ISO text and the kilometre value is written
     * unchanged.
     */
    public static JSONObject DnevnikRadaDogadjajExtraDataToJSONObject(DnevnikRadaDogadjajExtraData data) throws JSONException
    {
        JSONObject json = new JSONObject();
        
        json.put("vrijeme", DateTimeUtil.toISODateTime(data.vrijeme));
        json.put("kilometri", data.kilometri);
        
        return json;
    }
    
    /**
     * Collects each price-scan item's object into a JSONArray, and items whose conversion failed
     * appear as their null result.
     */
    public static JSONArray PriceScanStavkaArrayToJsonArray(ArrayList<PriceScanStavka> stavke)
    {
        JSONArray jsonArray = new JSONArray();
        for (PriceScanStavka stavka : stavke)
        {
            jsonArray.put(PriceScanStavkaToJSONObject(stavka));
        }
        
        return jsonArray;
    }
    
    // ++PriceScanStavka
    public static String PriceScanStavkaArrayToJson(final PriceScanStavka[] stavke)
    {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (PriceScanStavka stavka : stavke)
        {
            sb.append(prefix).append(PriceScanStavkaToJson(stavka));
            if (prefix.equalsIgnoreCase(""))
                prefix = ",";
        }
        
        return "[" + sb.toString() + "]";
    }
    
    public static String PriceScanStavkaToJson(PriceScanStavka data)
    {
        return PriceScanStavkaToJSONObject(data).toString();
    }
    
    /**
     * Returns null on any JSONException, such as a non-finite price. The optional fields below are
     * written as explicit nulls rather than omitted.
     */
    public static JSONObject PriceScanStavkaToJSONObject(PriceScanStavka data)
    {
        JSONObject json = null;
        
        try
        {
            json = new JSONObject();
            
            json.put("id", data.id);
            json.put("proizvodSifra", data.proizvodSifra);
            json.put("proizvodNaziv", data.proizvodNaziv);
            json.put("sort", data.sort);
            json.put("napomena", data.napomena);
            json.put("prisutan", data.prisutan);
            json.put("cijena", data.cijena);
            json.put("promocija", data.promocija);
            json.put("zaliha", data.zaliha);
            
            // These go through jsonNull, so each key is present even when the value is missing. If
            // a value is declared as a Boolean, true/false becomes 1/0.
            json.put("rasprodan", jsonNull(data.rasprodan));
            json.put("udioNaPolici", jsonNull(data.udioNaPolici));
            json.put("udioNaPoliciPostotak", jsonNull(data.udioNaPoliciPostotak));
            // Per-item questions reuse the survey question converter, so the type renaming there
            // applies here too.
            if (data.pitanja != null && data.pitanja.length > 0)
            {
                JSONArray pitanjaArr = new JSONArray();
                for (AnketaQuestion pitanje : data.pitanja)
                {
                    JSONObject pitanjeJSON = AnketaPitanjeToJSONObject(pitanje);
                    pitanjaArr.put(pitanjeJSON);
                }
                json.put("pitanja",pitanjaArr);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
        
        return json;
    }
    // --PriceScanStavka
    
    
    
    // ++ UserData
    public static String UserDataToJson(UserData user)
    {
        return UserDataToJSONObject(user).toString();
    }
    
    /**
     * Every field except serverUrl is written only when non-null, so absent keys mean unset. The
     * ternaries inside the guards can only take their non-null branch.
     */
    public static JSONObject UserDataToJSONObject(UserData data)
    {
        JSONObject userInfo = null;
        try
        {
            userInfo = new JSONObject();

            if (data.username != null)
                userInfo.put("username", data.username == null ? JSONObject.NULL : data.username);
            
            if (data.domain != null)
                userInfo.put("domain", data.domain == null ? JSONObject.NULL : data.domain);
            
            if (data.guest != null)
                userInfo.put("guest", data.guest == null ? JSONObject.NULL : data.guest);
            
            if (data.simSerial != null)
                userInfo.put("simSerial", data.simSerial == null ? JSONObject.NULL : data.simSerial);
            
            if (data.gcmRegId != null)
                userInfo.put("gcmRegId", data.gcmRegId == null ? JSONObject.NULL : data.gcmRegId);
            
            if (data.hash != null)
                userInfo.put("hash", data.hash == null ? JSONObject.NULL : data.hash);
            
            if (data.userType != null)
                userInfo.put("userType", data.userType);
            
            if (data.pass != null)
                userInfo.put("pass", data.pass == null ? JSONObject.NULL : data.pass);
            
            if (data.proxyUser != null)
                userInfo.put("proxyUser", data.proxyUser == null ? JSONObject.NULL : data.proxyUser);
            
            if (data.proxyPass != null)
                userInfo.put("proxyPass", data.proxyPass == null ? JSONObject.NULL : data.proxyPass);
            
            // serverUrl is always present, as explicit null when unset, unlike the other keys.
            userInfo.put("serverUrl", data.serverUrl == null ? JSONObject.NULL : data.serverUrl);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            userInfo = null;
        }
        
        return userInfo;
    }
    // -- UserData
    
    // ++ Pakiranje
    public static String PakiranjeArrayToJson(Pakiranje[] stavke)
    {
        if (stavke == null)
            return null;

        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (Pakiranje stavka : stavke)
        {
            sb.append(prefix).append(PakiranjeToJson(stavka));
            if (prefix.equalsIgnoreCase(""))
                prefix = ",";
        }
        
        return "[" + sb.toString() + "]";
    }
    
    public static String PakiranjeToJson(Pakiranje data)
    {
        return PakiranjeToJSONObject(data).toString();
    }
    
    /**
     * Field names and keys differ: pakiranjeId is sent as id and zadano as default. Returns null
     * on any JSONException.
     */
    public static JSONObject PakiranjeToJSONObject(Pakiranje data)
    {
        JSONObject json = null;
        
        try
        {
            json = new JSONObject();
            
            json.put("id", data.pakiranjeId);
            json.put("sifra", data.sifra);
            json.put("naziv", data.naziv);
            json.put("pretvorba", data.pretvorba);
            json.put("default", data.zadano);
            json.put("kolicinaPakiranja", data.kolicinaPakiranja);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
        
        return json;
    }
    // -- Pakiranje
    
    // ++BasicListView[]
    public static String AnketaQuestionProductArrayToJson(BasicListView[] stavke)
    {
        if (stavke == null)
            return null;

        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (BasicListView stavka : stavke)
        {
            sb.append(prefix).append(AnketaQuestionProductToJson(stavka));
            if (prefix.equalsIgnoreCase(""))
                prefix = ",";
        }
        
        return "[" + sb.toString() + "]";
    }
    
    /**
     * Same join as the array overload, for an ArrayList input.
     */
    public static String AnketaQuestionProductArrayToJson(ArrayList<BasicListView> stavke)
    {
        if (stavke == null)
            return null;

        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (BasicListView stavka : stavke)
        {
            sb.append(prefix).append(AnketaQuestionProductToJson(stavka));
            if (prefix.equalsIgnoreCase(""))
                prefix = ",";
        }
        
        return "[" + sb.toString() + "]";
    }
    
    public static String AnketaQuestionProductToJson(BasicListView data)
    {
        return AnketaQuestionProductToJSONObject(data).toString();
    }
    
    /**
     * The item's id is sent under the key sifra, which matches the product code key used
     * elsewhere.
     */
    public static JSONObject AnketaQuestionProductToJSONObject(BasicListView data)
    {
        JSONObject json = null;
        
        try
        {
            json = new JSONObject();
            
            json.put("sifra", data.id);
            json.put("naziv", data.naziv);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
        
        return json;
    }
    // --BasicListView[]
    
    public static JSONArray DokumentStavkaSlijednostArrayToJsonArray(ArrayList<DokumentStavkaSlijednost> stavke)
    {
        if (stavke == null)
            return null;
        
        JSONArray array = new JSONArray();
        for (DokumentStavkaSlijednost stavka : stavke)
        {
            array.put(DokumentStavkaSlijednostToJSONObject(stavka));
        }
        
        return array;
    }
    
    /**
     * Batch/lot row of a document line. Dates are ISO text or explicit null, and text fields use
     * the jsonNull rules, so every key is always present.
     */
    public static JSONObject DokumentStavkaSlijednostToJSONObject(DokumentStavkaSlijednost data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();

            json.put("id", data.id);
            json.put("dokumentStavkaId", data.dokumentStavkaId);
            json.put("dokumentId", data.dokumentId);
            
            json.put("kolicina", data.kolicina);
            json.put("datumProizvodnje", data.datumProizvodnje == null ? JSONObject.NULL : DateTimeUtil.toISODateTime(data.datumProizvodnje));
            json.put("datumIsteka", data.datumIsteka == null ? JSONObject.NULL : DateTimeUtil.toISODateTime(data.datumIsteka));
            // The LOT field goes out under the lowercase key lot.
            json.put("lot", jsonNull(data.LOT));
            json.put("akcija", jsonNull(data.akcija));
            json.put("opis", jsonNull(data.opis));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    
    /**
     * Null, empty, or the literal text null all become JSON null. For example "null" becomes NULL
     * and "A1" stays "A1".
     */
    private static Object jsonNull(String value)
    {
        return StringUtil.isNullOrEmpty(value) || value.equals("null") ? JSONObject.NULL : value;
    }
    
    /**
     * Encodes a tri-state flag as a number: null becomes NULL, true becomes 1 and false becomes 0.
     */
    private static Object jsonNull(Boolean value)
    {
        return value == null ? JSONObject.NULL : value ? 1 : 0;
    }
    
    /**
     * Fallback for any other type: only null is replaced, and other values are kept unchanged.
     */
    private static Object jsonNull(Object value)
    {
        return value == null ? JSONObject.NULL : value;
    }
    
    // ++ Obilazak
    public static String ObilazakToJson(Obilazak data)
    {
        return ObilazakToJSONObject(data).toString();
    }
    
    /**
     * Visit record with start and end timestamps as ISO text. Returns null on any JSONException.
     */
    public static JSONObject ObilazakToJSONObject(Obilazak data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("id", data.id);
            json.put("datum", data.datum);
            json.put("lokacijaId", data.lokacijaId);
            
            json.put("datumVrijemePoc", DateTimeUtil.toISODateTime(data.datumVrijemePoc));
            json.put("datumVrijemeKraj", DateTimeUtil.toISODateTime(data.datumVrijemeKraj));
            
            // Each GPS end is embedded as JSON text and only when present, so a visit without a
            // start or end fix has no gpsPoc or gpsKraj key.
            if (data.gpsPoc != null)
            {
                json.put("gpsPoc", GPSToJson(data.gpsPoc));
            }
            if (data.gpsKraj != null)
            {
                json.put("gpsKraj", GPSToJson(data.gpsKraj));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    // -- Obilazak
    
    // ++ InternaNarudzbaStavka
    public static JSONArray internaNarudzbaStavkaArrayToJsonArray(ArrayList<InternaNarudzbaStavka> stavke)
    {
        JSONArray jsonArray = new JSONArray();
        for (InternaNarudzbaStavka stavka : stavke)
        {
            jsonArray.put(internaNarudzbaStavkaToJSONObject(stavka));
        }
        
        return jsonArray;
    }
    
    public static JSONObject internaNarudzbaStavkaToJSONObject(InternaNarudzbaStavka data)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            
            json.put("id", data.id);
            json.put("sifra", data.sifra);
            json.put("kolicina", data.kolicina);
            json.put("napomena", data.napomena);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
    // -- InternaNarudzbaStavka
    
    
    public static String fotoToJson(Context context, Foto data) throws IOException, Exception
    {
        SPJsonWriter rowData = new SPJsonWriter();
        SPJsonWriter row = new SPJsonWriter();
        
        row.add("id", data.id);
        row.add("datum", data.datum);
        row.add("lokacijaId", data.lokacijaId);
        row.add("status", data.status);
        row.add("napomena", data.napomena);
        row.add("vezanoDogadjajId", data.vezanoDogadjajId);
        row.add("tags", data.tags);
        
        row.add("datumVrijeme", DateTimeUtil.toISODateTime(data.datumVrijeme));
                
        if (data.gps != null)
        {
            row.add("gps", GPSToJSONObject(data.gps));
        }
        
        BrabetixApplication.getFileManager(context);
        // The file at filePath is read whole and passed through Foto.encode, so the request holds
        // the entire file in memory.
        row.add("data", Foto.encode(SpFileManager.readFileFromPath(data.filePath)));
        // Entry type selects the link type and the target table: foto goes to Foto, both signature
        // kinds go to Potpis with dokument or anketa as the link, and anketaFoto goes to
        // AnketaPoljeFoto. Any other type goes to Foto with no vezanoTip.
        if (data.entryType.equals(Foto.EntryType.foto))
        {
            row.add("vezanoTip", "foto");
            rowData.add("table", "Foto");
        }
        else if (data.entryType.equals(Foto.EntryType.signatureDocument))
        {
            row.add("vezanoTip", "dokument");
            rowData.add("table", "Potpis");
        }
        else if (data.entryType.equals(Foto.EntryType.signaturePoll))
        {
            row.add("vezanoTip", "anketa");
            rowData.add("table", "Potpis");
        }
        else if (data.entryType.equals(Foto.EntryType.anketaFoto))
        {
            row.add("vezanoTip", "anketaPolje");
            rowData.add("table", "AnketaPoljeFoto");
        }
        else 
        {
            rowData.add("table", "Foto");
        }
        
        // The envelope repeats the row id beside the table name. The row is nested as an object
        // through its public json field.
        rowData.add("id", data.id);
        rowData.add("data", row.json);
        
        return rowData.toString();
    }
    
    /**
     * Sends the display name and avatar image as Base64, and missing values become explicit nulls.
     * jezik and AvatarId are always sent as null.
     */
    public static String accountInfoToJson(String avatar, String naziv) throws Exception
    {

        SPJsonWriter accountInfoData = new SPJsonWriter();
        
        if (!StringUtil.isNullOrEmpty(naziv))
            accountInfoData.add("naziv", naziv);
        else
            accountInfoData.add("naziv", JSONObject.NULL);
        
        accountInfoData.add("jezik", JSONObject.NULL);
        accountInfoData.add("AvatarId", JSONObject.NULL);
        
        if (!StringUtil.isNullOrEmpty(avatar))
        {
            // Base64.DEFAULT inserts line breaks into long output, so the Avatar string contains
            // newlines.
            String tmp = Base64.encodeToString(SpFileManager.readFileFromPath(avatar), android.util.Base64.DEFAULT);
            accountInfoData.add("Avatar", tmp);
        }
        else
            accountInfoData.add("Avatar", JSONObject.NULL);

        return accountInfoData.toString();
    }

    /**
     * Builds a {id, table, data} envelope for an email. The fields inside data depend on whether
     * this is a summary report or an email tied to an activity.
     */
    public static String emailToJson(Context context, Email data) throws IOException, Exception
    {
        SPJsonWriter rowData = new SPJsonWriter();
        SPJsonWriter row = new SPJsonWriter();
        
        // Summary reports carry a date range and recipient lists under different key names
        // (Emails, CC) than activity emails (Recipients, Recipients_CC).
        if (data.activityType == Email.ActivityType.summaryReport)
        {
            row.add("DateBegin", data.fromDate);
            row.add("DateEnd", data.toDate);
            
            row.add("Emails", data.choosenEmails);
            row.add("Subject", data.subject);
            row.add("CC", data.choosenCcEmails);
            row.add("Body", data.body);
        }
        else
        {
            if (data.gps != null)
                row.add("gps", GPSLatLongToJSONObject(data.gps));
            row.add("putnikNaziv", data.putnikNaziv);
            row.add("status", data.status);
            row.add("datumVrijeme", data.datumVrijeme);
            row.add("putnikId", data.putnikId);
            row.add("Recipients", data.choosenEmails);
            row.add("Recipients_CC", data.choosenCcEmails);
            row.add("Subject", data.subject);
            row.add("Body", data.body);
            row.add("ActivityRowID", data.activityRowID);
            
            // Activity type chooses the referenced table: order goes to DokumentZag, form to
            // AnketaZag and priceScan to AsortimanInfoZag. Any other type sends no
            // ActivityTableName.
            if (data.activityType == Email.ActivityType.order)
            {
                row.add("ActivityTableName", "DokumentZag");
            }
            else if (data.activityType == Email.ActivityType.form)
            {
                row.add("ActivityTableName", "AnketaZag");
            }
            else if (data.activityType == Email.ActivityType.priceScan)
            {
                row.add("ActivityTableName", "AsortimanInfoZag");
            }
        }
        // The table comes from the email record itself, not from the activity type mapping above.
        rowData.add("id", data.id);
        rowData.add("table", data.table);        
        rowData.add("data", row.json);
        
        
        return rowData.toString();
    }
}
