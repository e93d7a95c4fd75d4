/*
 * Stub backend, part 2: the in-memory store and the work behind each endpoint of StubServer. It
 * stands in for the app's backend server (not available), built from the app's own callers and
 * parsers (core/comm/RestClient, SPJsonReader, SPJsonWriter, core/controller/AppController).
 * Accounts and devices (form field ssn), master data with generations for incremental reads, and
 * every row the app uploads; history, plans, stock and reports are computed from those rows.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class StubStore {

	/** A master-data row with the generation of its last change. */
	static class Item {
		long gen;
		JSONObject json;
		Item(long gen, JSONObject json) { this.gen = gen; this.json = json; }
	}

	/** One answer: HTTP status, body and content type. */
	static class Reply {
		final int status;
		final byte[] body;
		final String type;
		Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
		static Reply json(Object o) { return text(200, o.toString()); }
		static Reply text(int status, String s) {
			return new Reply(status, s.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
		/** 403 with {"status":n}: 1 unknown rep, 2 wrong credentials, 3 deactivated, 4 trial expired. */
		static Reply denied(int n) { return text(403, "{\"status\":" + n + "}"); }
	}

	/** Master sections of the READ document, in the order they are sent. */
	static final String[] SECTIONS = { "ProizvodGrupa", "Proizvod", "Lokacija", "Cjenik", "CjenikAsortimanskiRabat",
			"AnketaTemplate", "PriceScan", "PodjelaTagovi", "Poruka", "VisitSchedule", "VisitScheduleException", "SysCommand" };
	/** Uploaded tables kept as activity rows. */
	static final String[] ACTIVITY = { "Dogadjaj", "Anketa", "DnevnikRada", "Dokument", "PriceScan", "Obilazak", "InternaNarudzba" };
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	final JSONObject seed;
	final String tvrtka;
	final List<JSONObject> accounts = new ArrayList<JSONObject>();
	final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	final Map<String, LinkedHashMap<String, Item>> master = new LinkedHashMap<String, LinkedHashMap<String, Item>>();
	final Map<String, LinkedHashMap<String, JSONObject>> rows = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<JSONObject> plan = new ArrayList<JSONObject>();
	final List<JSONObject> stock = new ArrayList<JSONObject>();
	final List<JSONObject> places = new ArrayList<JSONObject>();
	final List<JSONObject> breadcrumbs = new ArrayList<JSONObject>();
	final Map<String, String> gcmIds = new HashMap<String, String>();
	final Map<String, List<JSONObject>> transfers = new HashMap<String, List<JSONObject>>();
	final List<StubServer.Email> emails = new ArrayList<StubServer.Email>();
	long generation = 1;
	int nextTransfer = 1;
	byte[] keystore;

	StubStore(JSONObject seed) throws Exception {
		this.seed = seed;
		tvrtka = seed.getString("tvrtka");
		LocalDate today = LocalDate.now();
		for (JSONObject a : list(seed.getJSONArray("accounts")))
			accounts.add(a);
		for (String s : SECTIONS)
			master.put(s, new LinkedHashMap<String, Item>());
		for (String s : SECTIONS) {
			if (!seed.has(s))
				continue;
			for (JSONObject o : list(seed.getJSONArray(s))) {
				if (o.has("dayOffset")) {
					String day = today.plusDays(o.getInt("dayOffset")).atStartOfDay().format(ISO);
					if (s.equals("VisitSchedule"))
						o.put("DateBegin", day);
					else
						o.put("datumVrijeme", today.plusDays(o.getInt("dayOffset")).atTime(9, 0).atZone(ZoneId.systemDefault())
								.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
					o.remove("dayOffset");
				}
				putMaster(s, key(o), o);
			}
		}
		// Price-list rows: each list price joined with its product, group and packagings.
		for (JSONObject c : list(seed.getJSONArray("cjenici"))) {
			JSONObject st = c.getJSONObject("stavke");
			for (Item pi : master.get("Proizvod").values()) {
				JSONObject p = pi.json;
				if (!st.has(p.getString("Sifra")))
					continue;
				JSONArray price = st.getJSONArray(p.getString("Sifra"));
				double porez = p.optDouble("porezPostotak", 25);
				JSONObject g = master.get("ProizvodGrupa").get(p.getString("ProizvodGrupaRowID")).json;
				JSONObject r = new JSONObject();
				r.put("id", c.getString("id") + "-" + p.getString("rowid"));
				r.put("cjenikID", c.getString("id")).put("cjenikNaziv", c.getString("naziv"));
				r.put("sifra", p.getString("Sifra")).put("naziv", p.getString("Naziv"));
				r.put("cijena", price.getDouble(0)).put("rabatPostotak", price.getDouble(1));
				r.put("cijenaMP", Math.round(price.getDouble(0) * (100 + porez)) / 100.0).put("porezPostotak", porez);
				r.put("aktivan", Integer.parseInt(p.getString("Aktivan"))).put("sort", p.getString("Sort"));
				r.put("grupa", g.getString("Naziv")).put("grupaSort", g.getString("Sort")).put("grupaProizvodaId", g.getString("rowid"));
				// The app searches price-list rows by sifra and this text only, so a scanned EAN must be in it.
				r.put("search", (p.getString("NazivSearch") + " " + p.optString("EAN")).trim()).put("extra", "").put("omoguciOdabir", 1);
				r.put("vaznoOznaka", false).put("defaultList", c.getString("id").equals(tvrtkaDefaults().optString("cjenikId")));
				r.put("specPonuda", price.getDouble(1) > 0).put("niskaZaliha", false);
				r.put("pakiranja", p.optJSONArray("pakiranja") == null ? new JSONArray() : p.getJSONArray("pakiranja"));
				putMaster("Cjenik", r.getString("id"), r);
			}
		}
		for (JSONObject o : list(seed.getJSONArray("PlanObilaska"))) {
			o.put("datum", toInt(today.plusDays(o.getInt("dayOffset"))));
			o.remove("dayOffset");
			plan.add(o);
		}
		String now = LocalDateTime.now().format(ISO);
		for (JSONObject o : list(seed.getJSONArray("StanjeSkladista"))) {
			o.put("datumVrijeme", now).put("proizvodNaziv", productName(o.getString("sifraProizvoda")));
			stock.add(o);
		}
		places.addAll(list(seed.getJSONArray("places")));
		for (String t : ACTIVITY)
			rows.put(t, new LinkedHashMap<String, JSONObject>());
		rows.put("Foto", new LinkedHashMap<String, JSONObject>());
	}

	// ---------------------------------------------------------------- helpers

	static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++)
			r.add(a.getJSONObject(i));
		return r;
	}

	static String key(JSONObject o) {
		return o.has("rowid") ? o.optString("rowid") : o.has("IDSysCommand") ? o.optString("IDSysCommand") : o.optString("id");
	}

	void putMaster(String section, String id, JSONObject o) {
		master.get(section).put(id, new Item(generation, o));
	}

	/** Stores a changed master row under a new generation. */
	void changeMaster(String section, String id, JSONObject o) {
		generation++;
		putMaster(section, id, o);
	}

	JSONObject tvrtkaDefaults() throws Exception {
		return seed.getJSONObject("config").getJSONObject("tvrtkaDefaults");
	}

	String productName(String sifra) {
		for (Item i : master.get("Proizvod").values())
			if (sifra.equals(i.json.optString("Sifra")))
				return i.json.optString("Naziv");
		return sifra;
	}

	static int toInt(LocalDate d) {
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	static LocalDate toDate(int d) {
		return LocalDate.of(d / 10000, d / 100 % 100, d % 100);
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Local date-time of a row as yyyy-MM-ddTHH:mm:ss: the app's offset and milliseconds are dropped. */
	static String when(JSONObject r) {
		for (String k : new String[] { "datumVrijeme", "datumVrijemePoc", "vrijemePocetka" }) {
			String s = r.optString(k, "");
			if (s.length() >= 19 && s.charAt(4) == '-')
				return s.substring(0, 19);
		}
		return null;
	}

	static int datum(JSONObject r) {
		int d = r.optInt("datum", 0);
		if (d > 19000000)
			return d;
		String w = when(r);
		return w == null ? 0 : Integer.parseInt(w.substring(0, 10).replace("-", ""));
	}

	static long minutes(String from, String to) {
		if (from == null || to == null || from.length() < 19 || to.length() < 19)
			return 0;
		return Math.max(0, ChronoUnit.MINUTES.between(LocalDateTime.parse(from.substring(0, 19)), LocalDateTime.parse(to.substring(0, 19))));
	}

	JSONObject account(String domena, String username) {
		for (JSONObject a : accounts)
			if (a.optString("domena").equalsIgnoreCase(domena == null ? "" : domena.trim())
					&& a.optString("username").equalsIgnoreCase(username == null ? "" : username.trim()))
				return a;
		return null;
	}

	/** null if the account may work, else the 403 reply the app maps to its codes. */
	static Reply check(JSONObject a) {
		if (a == null)
			return Reply.denied(1);
		if (a.optInt("active", 1) != 1)
			return Reply.denied(3);
		if (a.optInt("trialExpired", 0) != 0)
			return Reply.denied(4);
		return null;
	}

	JSONObject activation(JSONObject a) throws Exception {
		JSONObject r = new JSONObject();
		r.put("id", a.getString("id")).put("tvrtka", a.optString("tvrtka", tvrtka)).put("putnik", a.getString("putnik"));
		r.put("confirmed", 1).put("active", a.optInt("active", 1));
		if (a.optInt("freemium", 0) == 1)
			r.put("freemiumUser", true);
		return r;
	}

	List<JSONObject> all(String table) {
		return new ArrayList<JSONObject>(rows.get(table).values());
	}

	// ---------------------------------------------------------------- login (E1, E2, E4)

	Reply provisioning(Map<String, String> p, String base) throws Exception {
		JSONObject d = new JSONObject(p.containsKey("data") ? p.get("data") : "{}");
		JSONObject a = account(d.optString("domain"), d.optString("username"));
		JSONObject r = new JSONObject();
		r.put("status", a == null ? -2 : 0).put("server", base);
		r.put("aktivan", a == null ? 0 : a.optInt("active", 1)).put("trialExpired", a == null ? 0 : a.optInt("trialExpired", 0));
		r.put("domain", d.optString("domain")).put("username", d.optString("username")).put("ssn", p.get("ssn"));
		return Reply.json(r);
	}

	Reply activate(Map<String, String> p) throws Exception {
		JSONObject a = account(p.get("domena"), p.get("username"));
		if (a != null && !a.getString("password").equals(p.get("password")))
			return Reply.denied(2);
		Reply no = check(a);
		if (no != null)
			return no;
		devices.put(p.get("ssn"), a);
		return Reply.json(activation(a));
	}

	/** The deep-link rowid (sent as username and ssn) names the account it was made for. */
	Reply activateByDeepLink(Map<String, String> p) throws Exception {
		JSONObject a = null;
		for (JSONObject x : accounts)
			if (x.getString("id").equalsIgnoreCase(p.get("username")))
				a = x;
		Reply no = check(a);
		if (no != null)
			return no;
		devices.put(p.get("ssn"), a);
		return Reply.json(activation(a));
	}

	// ---------------------------------------------------------------- read (E5, E6, E7, E9, E10)

	JSONArray config(JSONObject a, String base) throws Exception {
		JSONArray r = new JSONArray();
		JSONObject cfg = seed.getJSONObject("config");
		for (Iterator<String> it = cfg.keys(); it.hasNext();) {
			String k = it.next();
			r.put(new JSONObject().put("id", k).put("data", cfg.get(k)));
		}
		JSONObject put = activation(a);
		put.remove("freemiumUser");
		String[] n = a.getString("putnik").split(" ");
		put.put("putnikPrefiks", (n[0].substring(0, 1) + n[n.length - 1].substring(0, 1)).toUpperCase(Locale.ROOT));
		put.put("avatarUrl", "avatar/" + a.getString("id"));
		put.put("karticaKupcaUrl", base + "/kartica/kupac/").put("karticaArtiklaUrl", base + "/kartica/artikl/");
		put.put("slikeTagovi", 1).put("slikeTagoviPopis", "Polica,Izlog,Promocija,Konkurencija");
		r.put(new JSONObject().put("id", "putnik").put("data", put));
		return r;
	}

	boolean visible(String section, JSONObject o, JSONObject a) {
		return !section.equals("VisitSchedule") || o.optString("mobileUserId", a.optString("id")).equalsIgnoreCase(a.optString("id"));
	}

	Reply read(JSONObject a, Map<String, String> p, String base) throws Exception {
		if ("zadnjaAnketa".equals(p.get("requestType")))
			return lastAnketa(p);
		if ("zadnjiPricescan".equals(p.get("requestType")))
			return lastPriceScan(p);
		List<JSONObject> tr = transfers.get(p.get("dataTransferID"));
		if (tr != null && p.containsKey("dataPackageItemID"))
			return Reply.json(tr.get(Math.min(tr.size() - 1, parseInt(p.get("dataPackageItemID"), 0) + 1)));
		long since = parseInt(p.get("generation"), 0);
		// A data reset ordered for this rep goes out once, in the defaults of this read.
		boolean reset = a.optInt("resetData", 0) == 1;
		a.remove("resetData");
		List<Object[]> changed = new ArrayList<Object[]>();
		for (String s : SECTIONS)
			for (Item i : master.get(s).values())
				if (i.gen > since && visible(s, i.json, a))
					changed.add(new Object[] { s, i.json });
		int size = Math.max(1, seed.optInt("packetSize", 500));
		int count = Math.max(1, (changed.size() + size - 1) / size);
		String tid = String.valueOf(nextTransfer++);
		List<JSONObject> packets = new ArrayList<JSONObject>();
		for (int k = 0; k < count; k++) {
			JSONObject doc = new JSONObject();
			JSONArray cfg = config(a, base);
			for (int c = 0; reset && c < cfg.length(); c++)
				if (cfg.getJSONObject(c).getString("id").equals("defaults"))
					cfg.getJSONObject(c).put("data", new JSONObject(cfg.getJSONObject(c).get("data").toString()).put("resetData", 1));
			JSONObject g = new JSONObject().put("generation", generation).put("isLast", k == count - 1).put("maxGeneration", generation);
			if (count > 1)
				g.put("dataPackageItemID", k).put("dataTransferID", Integer.parseInt(tid));
			cfg.put(new JSONObject().put("id", "generation").put("data", g));
			doc.put("Config", cfg).put("MaxGeneration", generation);
			for (Object[] c : changed.subList(k * size, Math.min(changed.size(), (k + 1) * size))) {
				if (!doc.has((String) c[0]))
					doc.put((String) c[0], new JSONArray());
				doc.getJSONArray((String) c[0]).put(c[1]);
			}
			packets.add(doc);
		}
		if (count > 1)
			transfers.put(tid, packets);
		return Reply.json(packets.get(0));
	}

	Reply confirmTransfer(Map<String, String> p) {
		transfers.remove(p.get("dataTransferID"));
		return Reply.json("{}");
	}

	JSONObject latest(String table, Map<String, String> p) {
		JSONObject best = null;
		for (JSONObject r : all(table))
			if (r.optString("lokacijaId").equals(p.get("lokacijaId")) && r.optString("templateId").equals(p.get("templateId"))
					&& r.optInt("storno", 0) == 0 && (best == null || String.valueOf(when(r)).compareTo(String.valueOf(when(best))) >= 0))
				best = r;
		return best;
	}

	Reply lastAnketa(Map<String, String> p) throws Exception {
		JSONObject r = latest("Anketa", p);
		JSONObject out = new JSONObject();
		Item t = master.get("AnketaTemplate").get(p.get("templateId"));
		// A client without extra information (tipAnkete 3) yet gets the template's questions with empty answers.
		if (r == null && t != null && t.json.optInt("tipAnkete") == 3)
			r = new JSONObject().put("pitanja", t.json.getJSONArray("pitanja"));
		if (r == null)
			return Reply.json(out);
		JSONArray q = new JSONArray();
		for (JSONObject x : list(r.optJSONArray("pitanja")))
			q.put(new JSONObject().put("id", x.optString("id")).put("pitanje", x.optString("pitanje"))
					.put("odgovor", x.optString("odgovor")).put("sort", x.optString("sort")));
		return Reply.json(out.put("autor", r.optString("putnikNaziv")).put("datumVrijemeAnkete", when(r)).put("pitanja", q));
	}

	Reply lastPriceScan(Map<String, String> p) throws Exception {
		JSONObject r = latest("PriceScan", p);
		JSONObject out = new JSONObject();
		if (r != null)
			out.put("PriceScan", new JSONArray().put(historyRow("PriceScan", r, null)));
		return Reply.json(out);
	}

	/** E9/E10: rows of one price list changed after the caller's generation. */
	Reply cjenik(Map<String, String> p, String section) throws Exception {
		long since = parseInt(p.get("generation"), 0);
		JSONArray r = new JSONArray();
		for (Item i : master.get(section).values())
			if (i.gen > since && i.json.optString(section.equals("Cjenik") ? "cjenikID" : "CjenikID").equals(p.get("cjenikID")))
				r.put(i.json);
		return Reply.json(new JSONObject().put("MaxGeneration", generation).put(section, r));
	}

	// ---------------------------------------------------------------- write (E3, E8, photos)

	Reply write(JSONObject a, Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject env : list(new JSONArray(p.get("data")))) {
			String table = env.optString("table");
			String id = env.optString("id");
			JSONObject d = env.optJSONObject("data");
			boolean ok = d != null && store(a, table, id, d);
			out.put(new JSONObject().put("id", id).put("table", table).put("status", ok ? 0 : 1));
		}
		return Reply.json(out);
	}

	boolean store(JSONObject a, String table, String id, JSONObject d) throws Exception {
		d.put("putnikId", a.getString("id")).put("putnikNaziv", a.getString("putnik"));
		if (table.equals("Foto") || table.equals("Potpis") || table.equals("AnketaPoljeFoto")) {
			if (d.has("data"))
				files.put(id, Base64.getMimeDecoder().decode(d.getString("data")));
			d.remove("data");
			String tip = d.optString("vezanoTip");
			d.put("entryType", table.equals("AnketaPoljeFoto") ? "anketaFoto" : table.equals("Potpis")
					? ("anketa".equals(tip) ? "signaturePoll" : "signatureDocument") : d.has("vezanoTip") ? "foto" : "attachment");
			rows.get("Foto").put(id, d);
			return true;
		}
		if (table.equals("Location")) {
			Item l = master.get("Lokacija").get(id);
			if (l == null)
				return false;
			l.json.put("gpsLatitude", String.valueOf(d.optDouble("gpsLatitude"))).put("gpsLongitude", String.valueOf(d.optDouble("gpsLongitude")));
			changeMaster("Lokacija", id, l.json);
			return true;
		}
		if (table.equals("VisitSchedule") || table.equals("VisitScheduleException")) {
			if (table.equals("VisitSchedule"))
				d.put("mobileUserId", a.getString("id"));
			d.remove("putnikId");
			d.remove("putnikNaziv");
			changeMaster(table, d.optString("rowid", id), d);
			return true;
		}
		if (!rows.containsKey(table))
			return false;
		if (table.equals("Dokument") && !rows.get(table).containsKey(id))
			takeFromStock(d);
		if (table.equals("Dogadjaj"))
			clientEvent(d);
		rows.get(table).put(id, d);
		return true;
	}

	/** noviKupac / updateKupac / statusKupca events carry the client's contact data in extra. */
	void clientEvent(JSONObject d) throws Exception {
		String tip = d.optString("tip");
		JSONObject x = d.optJSONObject("extra");
		String id = d.optString("lokacijaId", "");
		if (x == null || id.isEmpty() || !(tip.equals("noviKupac") || tip.equals("updateKupac") || tip.equals("statusKupca")))
			return;
		Item old = master.get("Lokacija").get(id);
		JSONObject l = old != null ? old.json : new JSONObject().put("id", id).put("aktivan", 1).put("blokiran", 0)
				.put("sifra", "N" + (master.get("Lokacija").size() + 1)).put("cjenikId", tvrtkaDefaults().optString("cjenikId"));
		if (x.has("name")) {
			l.put("naziv", x.getString("name")).put("sort", x.getString("name")).put("search", x.getString("name").toLowerCase(Locale.ROOT));
			// A new client's customer (the company its location belongs to) is named after it, as the back office does.
			if (old == null)
				l.put("nazivKupac", x.getString("name"));
			l.put("adresa1", (x.optString("streetAddress") + ", " + x.optString("city")).replaceAll("^, |, $", ""));
		}
		JSONObject k = l.optJSONObject("kontakt") == null ? new JSONObject() : l.getJSONObject("kontakt");
		// The app sends -1 for a discount or due days it has no answer for, and a null payment method: the stored terms stay.
		for (Iterator<String> it = x.keys(); it.hasNext();) {
			String key = it.next();
			if (!(key.matches("discount|dueDate") && x.optDouble(key) == -1 || key.equals("paymentMethodId") && x.isNull(key)))
				k.put(key.equals("dueDate") ? "dueDays" : key, x.get(key));
		}
		l.put("kontakt", k);
		if (k.has("paymentMethodId"))
			l.put("nacinPlacanjaId", k.get("paymentMethodId"));
		if (k.has("discount"))
			l.put("rabat", k.optDouble("discount", 0));
		for (String f : new String[] { "statusKupcaId", "tags", "gpsLatitude", "gpsLongitude" })
			if (x.has(f))
				l.put(f, x.getString(f));
		changeMaster("Lokacija", id, l);
	}

	/** Documents of a transaction type with "skladiste" in TransakcijaPostavke change the stock. */
	void takeFromStock(JSONObject d) throws Exception {
		String vrsta = d.optString("vrstaTransakcijeSifra");
		boolean storno = vrsta.toUpperCase(Locale.ROOT).endsWith("STO");
		String base = storno ? vrsta.substring(0, vrsta.length() - 3) : vrsta;
		String post = seed.getJSONObject("config").getJSONObject("keyValues").optString("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\TransakcijaPostavke", "[]");
		boolean skl = false;
		for (JSONObject t : list(new JSONArray(post)))
			skl |= t.optString("vrstaTransakcijeSifra").equalsIgnoreCase(base) && t.optBoolean("skladiste");
		if (!skl)
			return;
		for (JSONObject s : list(d.optJSONArray("stavke")))
			for (JSONObject st : stock)
				if (st.getString("sifraProizvoda").equals(s.optString("sifra"))) {
					JSONObject pak = s.optJSONObject("pakiranje");
					int n = (int) Math.round(s.optDouble("kolicina", 0) * (pak == null ? 1 : Math.max(1, pak.optInt("pretvorba", 1))));
					st.put("kolicina", st.getInt("kolicina") + (storno ? n : -n)).put("datumVrijeme", LocalDateTime.now().format(ISO));
				}
	}

	// ---------------------------------------------------------------- history (E11)

	/** A stored row in the shape parseHISTORY reads. */
	JSONObject historyRow(String table, JSONObject r, String base) throws Exception {
		JSONObject o = new JSONObject(r.toString());
		o.put("datum", datum(r));
		if (when(r) != null)
			o.put("datumVrijeme", when(r));
		o.put("status", 2);
		if (table.equals("Dokument")) {
			if (r.has("gotoviBrojDokumenta"))
				o.put("brojFakture", r.optInt("gotoviBrojDokumenta"));
			if (r.has("gotoviURBrojDokumenta"))
				o.put("URBrojFakture", r.optString("gotoviURBrojDokumenta"));
		} else if (table.equals("Anketa")) {
			Item t = master.get("AnketaTemplate").get(r.optString("templateId"));
			o.put("description", t == null ? "" : t.json.optString("description"));
			if (!o.has("pitanja"))
				o.put("pitanja", new JSONArray());
		} else if (table.equals("PriceScan")) {
			Item t = master.get("PriceScan").get(r.optString("templateId"));
			o.put("dostupnaPolja", t == null ? "" : t.json.optString("DostupnaPolja"));
			o.put("storno", r.optInt("storno", 0));
			for (JSONObject s : list(o.optJSONArray("stavke")))
				if (s.has("sort"))
					s.put("sortOrder", s.get("sort"));
		} else if (table.equals("Foto")) {
			o.put("url", base + "/fotoanketa/" + r.optString("id"));
		}
		return o;
	}

	/** Per-day, per-location, per-rep counters (DayLoc) computed from the uploaded rows. */
	Map<String, JSONObject> dayLocs() throws Exception {
		Map<String, JSONObject> r = new TreeMap<String, JSONObject>(Collections.reverseOrder());
		String[][] src = { { "Anketa", "anketa" }, { "Dokument", "dokument" }, { "PriceScan", "priceScan" }, { "Obilazak", "posjeta" },
				{ "Foto", "fotografija" }, { "Dogadjaj", null } };
		for (String[] s : src)
			for (JSONObject x : all(s[0])) {
				String field = s[1];
				if (s[0].equals("Foto") && !"foto".equals(x.optString("entryType")))
					field = "attachment".equals(x.optString("entryType")) ? "attachment" : null;
				if (s[0].equals("Dogadjaj"))
					field = eventField(x.optString("tip"));
				String lok = x.optString("lokacijaId", "");
				if (field == null || lok.isEmpty() || datum(x) == 0)
					continue;
				String k = datum(x) + "|" + lok + "|" + x.optString("putnikId");
				JSONObject d = r.get(k);
				if (d == null) {
					d = new JSONObject().put("datum", datum(x)).put("lokacijaId", lok).put("putnikId", x.optString("putnikId"))
							.put("putnikNaziv", x.optString("putnikNaziv")).put("iznos", 0.0);
					for (String f : new String[] { "anketa", "fotografija", "dokument", "poruka", "biljeska", "radnoVrijeme", "posjeta",
							"noviKupac", "promjenaKupca", "konverzija", "attachment", "priceScan" })
						d.put(f, 0);
					r.put(k, d);
				}
				d.put(field, d.getInt(field) + 1);
				if (s[0].equals("Dokument"))
					d.put("iznos", d.getDouble("iznos") + x.optDouble("ukupnoIznos", 0));
				String w = when(x);
				if (w != null && (!d.has("vrijeme") || w.compareTo(d.getString("vrijeme")) < 0))
					d.put("vrijeme", w);
			}
		return r;
	}

	static String eventField(String tip) {
		if (tip.startsWith("poruka") && !tip.equals("porukaProcitana"))
			return "poruka";
		if (tip.equals("lokacijaNote"))
			return "biljeska";
		if (tip.equals("noviKupac"))
			return "noviKupac";
		if (tip.equals("updateKupac") || tip.equals("statusKupca"))
			return "promjenaKupca";
		if (tip.equals("attachment"))
			return "attachment";
		return tip.startsWith("radnoVrijeme") ? "radnoVrijeme" : null;
	}

	Reply history(JSONObject a, Map<String, String> p, String base) throws Exception {
		String type = String.valueOf(p.get("historyType"));
		int date = parseInt(p.get("date"), 0);
		int to = parseInt(p.get("dateTo"), 0);
		int n = parseInt(p.get("itemCount"), 1000);
		boolean period = type.endsWith("Period");
		String lok = p.get("lokacijaId");
		String me = a.getString("id");
		JSONObject out = new JSONObject();
		if (type.startsWith("ZaDane")) {
			Map<Integer, JSONArray> days = new TreeMap<Integer, JSONArray>(Collections.reverseOrder());
			Map<Integer, JSONObject> logs = new HashMap<Integer, JSONObject>();
			for (JSONObject r : all("DnevnikRada"))
				if (r.optString("putnikId").equals(me))
					logs.put(datum(r), r);
			for (Integer d : logs.keySet())
				days.put(d, new JSONArray());
			for (JSONObject d : dayLocs().values())
				if (d.getString("putnikId").equals(me)) {
					if (!days.containsKey(d.getInt("datum")))
						days.put(d.getInt("datum"), new JSONArray());
					days.get(d.getInt("datum")).put(d);
				}
			JSONArray arr = new JSONArray();
			for (Map.Entry<Integer, JSONArray> e : days.entrySet()) {
				int d = e.getKey();
				if ((period && (d < date || d > to)) || (!period && d > date) || arr.length() >= n)
					continue;
				JSONObject day = new JSONObject().put("DnevnoIzvjesce", e.getValue());
				JSONObject log = logs.get(d);
				if (log != null) {
					JSONObject dr = new JSONObject().put("datum", d).put("kilometriPocetak", log.optInt("kilometriPocetak"))
							.put("kilometriKraj", log.optInt("kilometriKraj"));
					for (String k : new String[] { "vrijemePocetka", "vrijemeKraja" })
						if (log.optString(k).length() >= 19)
							dr.put(k, log.getString(k).substring(0, 19));
					day.put("DnevnikRada", dr);
				}
				arr.put(day);
			}
			out.put("PovijestPoDanima", arr);
		} else if (type.startsWith("ZaLokaciju")) {
			JSONArray arr = new JSONArray();
			Set<Integer> dates = new HashSet<Integer>();
			for (JSONObject d : dayLocs().values()) {
				int dt = d.getInt("datum");
				if (!d.getString("lokacijaId").equals(lok) || (period && (dt < date || dt > to)) || (!period && dt > date))
					continue;
				if (!period && !dates.contains(dt) && dates.size() >= n)
					continue;
				dates.add(dt);
				arr.put(d);
			}
			out.put("PovijestKupca", arr);
		} else if (type.equals("ListaDogadjaja")) {
			String[][] map = { { "Anketa", "Ankete" }, { "Dokument", "Dokumenti" }, { "PriceScan", "PriceScan" }, { "Dogadjaj", "Dogadjaji" }, { "Foto", "Fotke" } };
			for (String[] m : map) {
				JSONArray arr = new JSONArray();
				for (JSONObject r : all(m[0]))
					if ((lok == null || lok.equals(r.optString("lokacijaId"))) && (date == 0 || datum(r) == date) && arr.length() < n)
						arr.put(historyRow(m[0], r, base));
				out.put(m[1], arr);
			}
		} else if (type.equals("Poruke")) {
			out.put("Poruke", messages(n));
		}
		return Reply.json(out);
	}

	/** The message events reps uploaded (their own sent messages), newest first; office messages go out in the read. */
	JSONArray messages(int n) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject e : all("Dogadjaj")) {
			String tip = e.optString("tip");
			if (!"poruka".equals(eventField(tip)))
				continue;
			JSONObject x = e.optJSONObject("extra") == null ? new JSONObject() : e.getJSONObject("extra");
			JSONObject m = new JSONObject().put("id", e.optString("id")).put("vrstaPoruke", 1)
					.put("conversationId", x.optString("conversationId", e.optString("id"))).put("procitana", 1)
					.put("autor", e.optString("putnikNaziv")).put("tekst", x.optString("text", e.optString("opis")))
					.put("dogadjajVrstaID", tip.equals("porukaKlijent") ? 21 : 7).put("dogadjajRowid", e.optString("id"))
					.put("putnikId", e.optString("putnikId")).put("putnikNaziv", e.optString("putnikNaziv")).put("datumVrijeme", when(e));
			if (e.has("lokacijaId"))
				m.put("kupacLokacijaId", e.getString("lokacijaId"));
			all.add(m);
		}
		Collections.sort(all, (x, y) -> y.optString("datumVrijeme").compareTo(x.optString("datumVrijeme")));
		JSONArray r = new JSONArray();
		for (JSONObject m : all.subList(0, Math.min(n, all.size())))
			r.put(m);
		return r;
	}

	// ---------------------------------------------------------------- plan, breadcrumbs, stock, places

	int visits(String putnikId, String lokacijaId, int datum) {
		int c = 0;
		for (JSONObject o : all("Obilazak"))
			if (o.optString("putnikId").equals(putnikId) && o.optString("lokacijaId").equals(lokacijaId) && datum(o) == datum)
				c++;
		return c;
	}

	Reply getPlan(JSONObject a) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject o : plan)
			if (o.getString("putnikId").equals(a.getString("id"))) {
				JSONObject x = new JSONObject(o.toString());
				x.remove("putnikId");
				if (x.optString("lokacijaId").isEmpty())
					x.remove("lokacijaId");
				x.put("datum", toDate(o.getInt("datum")).atStartOfDay().format(ISO));
				x.put("posjeta", visits(a.getString("id"), o.getString("lokacijaId"), o.getInt("datum")));
				r.put(x);
			}
		return Reply.json(new JSONObject().put("PlanObilaska", r));
	}

	Reply setPlan(JSONObject a, Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : list(new JSONArray(p.get("data")))) {
			// The rows sent for a date are that date's whole plan (an emptied day is one row without lokacijaId).
			Set<String> sent = new HashSet<String>();
			Set<Integer> dates = new HashSet<Integer>();
			for (JSONObject d : list(t.optJSONArray("data"))) {
				sent.add(d.optInt("datum") + "/" + d.optString("lokacijaId"));
				dates.add(d.optInt("datum"));
			}
			for (Iterator<JSONObject> it = plan.iterator(); it.hasNext();) {
				JSONObject o = it.next();
				if (o.optString("putnikId").equals(a.optString("id")) && dates.contains(o.optInt("datum")) && !sent.contains(o.optInt("datum") + "/" + o.optString("lokacijaId")))
					it.remove();
			}
			for (JSONObject d : list(t.optJSONArray("data"))) {
				JSONObject row = null;
				for (JSONObject o : plan)
					if (o.getString("putnikId").equals(a.getString("id")) && o.optString("lokacijaId").equals(d.optString("lokacijaId"))
							&& o.getInt("datum") == d.optInt("datum"))
						row = o;
				if (row == null) {
					row = new JSONObject().put("id", UUID.randomUUID().toString()).put("putnikId", a.getString("id"))
							.put("lokacijaId", d.optString("lokacijaId")).put("datum", d.optInt("datum")).put("status", 0)
							.put("zadanoObilazaka", 1).put("porukaKupcu", "");
					plan.add(row);
				}
				for (String k : new String[] { "napomena", "napomenaPutnika", "opravdanoNeostvareno" })
					if (d.has(k))
						row.put(k, d.get(k));
				out.put(new JSONObject().put("id", d.optString("lokacijaId")).put("datum", d.optInt("datum")).put("table", "PlanObilaska").put("status", 0));
			}
		}
		return Reply.json(out);
	}

	Reply breadcrumb(JSONObject a, Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject b : list(new JSONArray(p.get("data")))) {
			breadcrumbs.add(b.put("putnikId", a.getString("id")));
			out.put(new JSONObject().put("id", b.optString("id")).put("status", 0));
		}
		return Reply.json(out);
	}

	/** The whole stock list, which replaces the app's table (the app's zadnjeVrijeme is "now" when its table is empty). */
	Reply stock() throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject s : stock)
			r.put(s);
		return Reply.json(new JSONObject().put("StanjeSkladista", r));
	}

	static double distance(String gps, double lat, double lng) {
		String[] g = gps.split(",");
		double la = Math.toRadians(Double.parseDouble(g[0].trim()) - lat), lo = Math.toRadians(Double.parseDouble(g[1].trim()) - lng);
		double h = Math.pow(Math.sin(la / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(g[0].trim()))) * Math.pow(Math.sin(lo / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(h));
	}

	/** Places nearest to gps first, 20 per page; pageReference is the offset of the next page. */
	Reply nearLocations(Map<String, String> p) throws Exception {
		String[] g = String.valueOf(p.get("gps")).split(",");
		final double lat = g.length == 2 ? Double.parseDouble(g[0]) : 0, lng = g.length == 2 ? Double.parseDouble(g[1]) : 0;
		List<JSONObject> l = new ArrayList<JSONObject>(places);
		Collections.sort(l, (x, y) -> Double.compare(distance(x.optString("gps"), lat, lng), distance(y.optString("gps"), lat, lng)));
		int from = parseInt(p.get("pageReference"), 0);
		JSONArray r = new JSONArray();
		for (JSONObject o : l.subList(Math.min(from, l.size()), Math.min(from + 20, l.size())))
			r.put(o);
		JSONObject out = new JSONObject().put("Lokacije", r);
		if (from + 20 < l.size())
			out.put("pageToken", String.valueOf(from + 20));
		return Reply.json(out);
	}

	Reply nearLocationDetails(Map<String, String> p) throws Exception {
		for (JSONObject o : places)
			if (o.optString("id").equals(p.get("referenceID")))
				return Reply.json(new JSONObject().put("LokacijaDetalji", o));
		return Reply.json("{}");
	}

	// ---------------------------------------------------------------- reports (E21) and e-mail (E19, E20)

	static int mdy(String s) {
		String[] x = String.valueOf(s).split("/");
		return x.length == 3 ? parseInt(x[2], 0) * 10000 + parseInt(x[0], 0) * 100 + parseInt(x[1], 0) : toInt(LocalDate.now());
	}

	JSONObject summary(JSONObject a, int from, int to) throws Exception {
		String me = a.getString("id");
		boolean hours = from == to;
		long span = ChronoUnit.DAYS.between(toDate(from), toDate(to));
		int buckets = hours ? 24 : (int) span + 1;
		int[] time = new int[buckets], visited = new int[buckets], acts = new int[buckets];
		List<Set<String>> visitedSets = new ArrayList<Set<String>>();
		for (int i = 0; i < buckets; i++)
			visitedSets.add(new HashSet<String>());
		Map<String, Integer> c = new HashMap<String, Integer>();
		Set<Integer> days = new HashSet<Integer>();
		Set<String> locations = new HashSet<String>(), visitedDays = new HashSet<String>();
		Map<String, JSONObject> forms = new LinkedHashMap<String, JSONObject>(), scans = new LinkedHashMap<String, JSONObject>();
		long visitMin = 0, workMin = 0, km = 0;
		double osnovica = 0;
		for (String t : new String[] { "Obilazak", "Anketa", "Dokument", "PriceScan", "Foto", "Dogadjaj", "DnevnikRada" })
			for (JSONObject r : all(t)) {
				int d = datum(r);
				if (!r.optString("putnikId").equals(me) || d < from || d > to)
					continue;
				days.add(d);
				String kind = t.equals("Dogadjaj") ? eventField(r.optString("tip")) : t;
				if (t.equals("DnevnikRada")) {
					workMin += minutes(r.optString("vrijemePocetka"), r.optString("vrijemeKraja"));
					km += Math.max(0, r.optLong("kilometriKraj") - r.optLong("kilometriPocetak"));
					continue;
				}
				if (t.equals("Foto") && !r.optString("entryType").matches("foto|attachment"))
					continue;
				if (kind == null || kind.equals("poruka") && !"porukaKlijent".equals(r.optString("tip")) || kind.equals("radnoVrijeme"))
					continue;
				c.put(kind, c.containsKey(kind) ? c.get(kind) + 1 : 1);
				String w = when(r);
				int b = hours ? (w == null ? 0 : Integer.parseInt(w.substring(11, 13))) : (int) ChronoUnit.DAYS.between(toDate(from), toDate(d));
				acts[b]++;
				String lok = r.optString("lokacijaId", "");
				if (!lok.isEmpty()) {
					locations.add(lok);
					visitedSets.get(b).add(lok);
				}
				if (t.equals("Obilazak")) {
					long m = minutes(r.optString("datumVrijemePoc"), r.optString("datumVrijemeKraj"));
					visitMin += m;
					time[b] += (int) m;
					visitedDays.add(d + "|" + lok);
				} else if (t.equals("Dokument")) {
					osnovica += r.optDouble("osnovicaIznos", 0);
				} else if (t.equals("Anketa") || t.equals("PriceScan")) {
					Map<String, JSONObject> g = t.equals("Anketa") ? forms : scans;
					String tid = r.optString("templateId");
					Item tpl = master.get(t.equals("Anketa") ? "AnketaTemplate" : "PriceScan").get(tid);
					if (!g.containsKey(tid))
						g.put(tid, t.equals("Anketa")
								? new JSONObject().put("Naziv", tpl == null ? r.optString("naziv") : tpl.json.optString("naziv")).put("Sifra", tid)
										.put("Description", tpl == null ? "" : tpl.json.optString("description")).put("UkAnketa", 0)
								: new JSONObject().put("ID", tid).put("Naziv", tpl == null ? r.optString("naziv") : tpl.json.optString("Naziv")).put("Count", 0));
					String f = t.equals("Anketa") ? "UkAnketa" : "Count";
					g.get(tid).put(f, g.get(tid).getInt(f) + 1);
				}
			}
		int planned = 0, byPlan = 0;
		Set<String> plannedKeys = new HashSet<String>();
		for (JSONObject o : plan)
			if (o.getString("putnikId").equals(me) && o.getInt("datum") >= from && o.getInt("datum") <= to) {
				planned++;
				plannedKeys.add(o.getInt("datum") + "|" + o.getString("lokacijaId"));
				if (visitedDays.contains(o.getInt("datum") + "|" + o.getString("lokacijaId")))
					byPlan++;
			}
		int unplanned = 0;
		for (String v : visitedDays)
			if (!plannedKeys.contains(v))
				unplanned++;
		int total = 0;
		for (int v : c.values())
			total += v;
		int workDays = Math.max(1, days.size());
		JSONObject s = new JSONObject();
		s.put("UkVrijemeKodKupcaSati", String.valueOf(visitMin / 60)).put("UkVrijemeKodKupcaMinuta", String.valueOf(visitMin % 60));
		s.put("UkObilazaka", String.valueOf(count(c, "Obilazak"))).put("UkLokacija", String.valueOf(locations.size()));
		s.put("ProsjekLokacijaPoDanu", String.valueOf(Math.round(locations.size() / (double) workDays)));
		s.put("UkupnoAktivnosti", String.valueOf(total)).put("ProsjekAktivnostiPoDanu", String.valueOf(Math.round(total / (double) workDays)));
		s.put("UkRadnihDana", String.valueOf(days.size())).put("UkRadnoVrijemeSati", String.valueOf(workMin / 60));
		s.put("UkRadnoVrijemeMinuta", String.valueOf(workMin % 60)).put("UkKilometri", String.valueOf(km));
		s.put("UkAnketa", String.valueOf(count(c, "Anketa"))).put("UkAsortimanInfo", String.valueOf(count(c, "PriceScan")));
		s.put("UkDatoteka", String.valueOf(count(c, "Foto"))).put("UkPorukaKupac", String.valueOf(count(c, "poruka") + count(c, "biljeska")));
		s.put("UkNovihKupaca", String.valueOf(count(c, "noviKupac"))).put("UkKupacPromjenaStatusa", String.valueOf(count(c, "promjenaKupca")));
		s.put("UkDokumenata", String.valueOf(count(c, "Dokument"))).put("UkPosjetaTotal", String.valueOf(visitedDays.size()));
		s.put("UkPosjetaPlanirano", String.valueOf(planned)).put("UkPosjetaPoPlanu", String.valueOf(byPlan));
		s.put("UkPosjetaNeplanirano", String.valueOf(unplanned)).put("UkPosjetaNeobavljeno", String.valueOf(planned - byPlan));
		s.put("UkOsnovica", String.format(Locale.US, "%.2f", osnovica));
		s.put("KarticaAnketa", new JSONArray(forms.values())).put("Pricescans", new JSONArray(scans.values()));
		JSONArray cat = new JSONArray();
		for (int i = 0; i < buckets; i++) {
			cat.put(hours ? String.valueOf(i) : toDate(from).plusDays(i).format(DateTimeFormatter.ofPattern("d.M.")));
			visited[i] = visitedSets.get(i).size();
		}
		JSONObject chart = new JSONObject().put("DayDifference", span).put("Categories", cat);
		chart.put("TimeAtClient", new JSONObject().put("Values", ints(time))).put("VisitedClients", new JSONObject().put("Values", ints(visited)));
		chart.put("TotalActivities", new JSONObject().put("Values", ints(acts)));
		return s.put("Chart", chart);
	}

	static int count(Map<String, Integer> c, String k) {
		return c.containsKey(k) ? c.get(k) : 0;
	}

	static JSONArray ints(int[] v) {
		JSONArray r = new JSONArray();
		for (int i : v)
			r.put(i);
		return r;
	}

	Reply repsReport(JSONObject a, Map<String, String> p) throws Exception {
		return Reply.json(new JSONObject().put("List", new JSONArray().put(summary(a, mdy(p.get("datebegin")), mdy(p.get("dateend"))))));
	}

	void mail(String kind, JSONObject a, String to, String cc, String subject, String body, String table, String id) {
		emails.add(new StubServer.Email(kind, a == null ? null : a.optString("email"), to, cc, subject, body, table, id));
	}

	Reply sendEmail(JSONObject a, Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject env : list(new JSONArray(p.get("data")))) {
			JSONObject d = env.optJSONObject("data") == null ? new JSONObject() : env.getJSONObject("data");
			String t = d.optString("ActivityTableName");
			String table = t.equals("DokumentZag") ? "Dokument" : t.equals("AnketaZag") ? "Anketa" : t.equals("AsortimanInfoZag") ? "PriceScan" : null;
			int status = 0;
			if (a.optString("email").isEmpty())
				status = -2;
			else if (table == null || !rows.get(table).containsKey(d.optString("ActivityRowID")))
				status = -4;
			else
				mail("SendEmail", a, d.optString("Recipients"), d.optString("Recipients_CC"), d.optString("Subject"), d.optString("Body"), table, d.optString("ActivityRowID"));
			out.put(new JSONObject().put("id", env.optString("id")).put("table", "SendEmail").put("status", status));
		}
		return Reply.json(out);
	}

	static int isoDay(String s, int def) {
		return s == null || s.length() < 10 ? def : parseInt(s.substring(0, 10).replace("-", ""), def);
	}

	Reply sendReport(JSONObject a, Map<String, String> p) throws Exception {
		int from = isoDay(p.get("DateBegin"), toInt(LocalDate.now()));
		int to = isoDay(p.get("DateEnd"), from);
		JSONObject s = summary(a, from, to);
		s.remove("Chart");
		mail("SendReportByEmail", a, p.get("Emails"), p.get("CC"), p.get("Subject"), p.get("Body") + "\n\n" + s.toString(2), null, null);
		return Reply.text(200, "{}");
	}

	// ---------------------------------------------------------------- personal accounts (E24-E27), push, certificate

	Reply registerPersonal(Map<String, String> p) throws Exception {
		String email = String.valueOf(p.get("email")).trim();
		for (JSONObject x : accounts)
			if (x.optString("username").equalsIgnoreCase(email) || x.optString("email").equalsIgnoreCase(email))
				return Reply.json(new JSONObject().put("MessageType", "Error").put("Message", "E-mail je već u upotrebi"));
		JSONObject a = new JSONObject().put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT)).put("domena", "")
				.put("username", email).put("password", p.get("password")).put("putnik", email).put("tvrtka", email)
				.put("email", email).put("active", 1).put("trialExpired", 0).put("freemium", 1);
		accounts.add(a);
		return Reply.json(new JSONObject().put("PutnikUsername", email).put("KorisnikDomena", ""));
	}

	Reply resetPassword(Map<String, String> p) throws Exception {
		for (JSONObject x : accounts)
			if (x.optString("email").equalsIgnoreCase(String.valueOf(p.get("email")).trim())) {
				mail("PersonalResetPassword", null, x.getString("email"), "", "Nova lozinka", "Poveznica za novu lozinku: reset/" + x.getString("id"), null, null);
				return Reply.json(new JSONObject().put("Status", 0));
			}
		return Reply.json(new JSONObject().put("Status", 300));
	}

	Reply loginLink(Map<String, String> p, String base) throws Exception {
		for (JSONObject x : accounts)
			if (x.optString("username").equalsIgnoreCase(String.valueOf(p.get("username"))) && x.optString("password").equals(p.get("password"))) {
				String q = "token=" + x.getString("id") + "&formrowid=" + StubServer.enc(p.get("formrowid")) + "&lokacijaId=" + StubServer.enc(p.get("lokacijaId"));
				return Reply.json(new JSONObject().put("LoginUrl", base + "/webLogin").put("LoginQuery", q));
			}
		return Reply.json(new JSONObject().put("message", "Unknown user"));
	}

	Reply updatePersonal(JSONObject a, Map<String, String> p) throws Exception {
		JSONObject d = new JSONObject(p.get("data"));
		if (!d.isNull("naziv"))
			a.put("putnik", d.getString("naziv"));
		if (!d.isNull("Avatar"))
			files.put("avatar:" + a.getString("id"), Base64.getMimeDecoder().decode(d.getString("Avatar")));
		return Reply.json(new JSONObject().put("message", "OK"));
	}

	Reply registerDevice(Map<String, String> p) {
		if ("true".equals(p.get("register")))
			gcmIds.put(p.get("ssn"), p.get("deviceID"));
		else
			gcmIds.remove(p.get("ssn"));
		return Reply.json("{}");
	}

	/**
	 * BKS keystore (password tvrtkaDefaults.pass, alias "FISKAL 1", key password "password"), the
	 * format the app opens key.bks in first, with an RSA key and a self-signed certificate, made
	 * once by the JDK's keytool as PKCS12 and copied into BKS; stays PKCS12 (the app's second
	 * try, key password = store password) only where no BKS provider is loaded.
	 */
	Reply cert() throws Exception {
		if (keystore == null) {
			String pass = tvrtkaDefaults().getString("pass");
			File f = File.createTempFile("stubcert", ".p12");
			f.delete();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process pr = new ProcessBuilder(keytool, "-genkeypair", "-alias", "FISKAL 1", "-keyalg", "RSA", "-keysize", "2048",
					"-sigalg", "SHA256withRSA", "-validity", "3650", "-dname", "CN=FISKAL 1, O=" + tvrtka.replace(",", " ") + ", C=HR",
					"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
			InputStream in = pr.getInputStream();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int r; (r = in.read(b)) > 0;)
				log.write(b, 0, r);
			if (pr.waitFor() != 0 || !f.exists())
				throw new IllegalStateException("keytool: " + log);
			keystore = Files.readAllBytes(f.toPath());
			f.delete();
			if (java.security.Security.getProviders("KeyStore.BKS") != null) {
				java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
				p12.load(new java.io.ByteArrayInputStream(keystore), pass.toCharArray());
				java.security.KeyStore bks = java.security.KeyStore.getInstance("BKS");
				bks.load(null, null);
				bks.setKeyEntry("FISKAL 1", p12.getKey("FISKAL 1", pass.toCharArray()), "password".toCharArray(), p12.getCertificateChain("FISKAL 1"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bks.store(out, pass.toCharArray());
				keystore = out.toByteArray();
			}
		}
		return new Reply(200, keystore, "application/octet-stream");
	}
}
