/*
 * Stub backend server: a small working stand-in for the app's backend (not available), for tests
 * and local runs. Built on the JDK's com.sun.net.httpserver on 127.0.0.1, it answers the form-encoded
 * POSTs of core/comm/RestClient with the JSON that SPJsonReader parses; StubStore does the work on
 * its in-memory data, seeded from stubs/stubserver/data.json (path relative to the project root).
 *
 * Routing is by the last path segment, so one base URL serves every address the app derives from
 * the system property brabetix.server (see common.Config): provisioning is <base>/provisioning, the
 * data, login and personal servers are <base> plus any service path. Start: StubServer.start(port)
 * (0 = free port), getUrl(), getEmails() (e-mails recorded instead of sent), stop(); or run main
 * with the port as argument.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubStore.Reply;

public class StubServer {

	public static final String DATA_FILE = "stubs/stubserver/data.json";

	/** One e-mail the app asked the server to send; recorded, never sent. */
	public static class Email {
		public final String kind, from, to, cc, subject, body, activityTable, activityId;

		Email(String kind, String from, String to, String cc, String subject, String body, String activityTable, String activityId) {
			this.kind = kind;
			this.from = from;
			this.to = to;
			this.cc = cc;
			this.subject = subject;
			this.body = body;
			this.activityTable = activityTable;
			this.activityId = activityId;
		}

		@Override
		public String toString() {
			return kind + " to " + to + ": " + subject;
		}
	}

	private final HttpServer server;
	private final StubStore store;

	private StubServer(HttpServer server, StubStore store) {
		this.server = server;
		this.store = store;
	}

	/** Starts on 127.0.0.1:port (0 = a free port) with a fresh store from the data file. */
	public static StubServer start(int port) throws Exception {
		File f = new File(DATA_FILE);
		byte[] data;
		if (f.exists()) {
			data = Files.readAllBytes(f.toPath());
		} else {
			InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
			if (in == null)
				throw new IllegalStateException("Missing " + f.getAbsolutePath());
			data = readAll(in);
		}
		StubStore store = new StubStore(new JSONObject(new String(data, StandardCharsets.UTF_8)));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final StubServer s = new StubServer(http, store);
		http.createContext("/", ex -> s.handle(ex));
		http.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for brabetix.server, e.g. http://127.0.0.1:8765 (no trailing slash). */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** E-mails recorded so far (SendEmail, SendReportByEmail, PersonalResetPassword). */
	public List<Email> getEmails() {
		synchronized (store) {
			return new ArrayList<Email>(store.emails);
		}
	}

	/** Rows the app has written so far into an activity table (Dogadjaj, Obilazak, ...), by id. */
	public Map<String, JSONObject> getRows(String table) {
		synchronized (store) {
			return store.rows.containsKey(table) ? new HashMap<String, JSONObject>(store.rows.get(table)) : new HashMap<String, JSONObject>();
		}
	}

	/** Master rows of a section (VisitSchedule, VisitScheduleException, Cjenik, ...) as the server holds them now, by key. */
	public Map<String, JSONObject> getMaster(String section) {
		synchronized (store) {
			Map<String, JSONObject> r = new HashMap<String, JSONObject>();
			for (Map.Entry<String, StubStore.Item> e : store.master.get(section).entrySet())
				r.put(e.getKey(), e.getValue().json);
			return r;
		}
	}

	/** The route plan (PlanObilaska) rows the server holds now; datum as yyyymmdd. */
	public List<JSONObject> getPlan() {
		synchronized (store) {
			return new ArrayList<JSONObject>(store.plan);
		}
	}

	/** A client (Lokacija) as the server holds it now, or null. */
	public JSONObject getLokacija(String id) {
		synchronized (store) {
			StubStore.Item l = store.master.get("Lokacija").get(id);
			return l == null ? null : l.json;
		}
	}

	/** Adds or replaces a client on the server (as the back office does); the next sync reads it. */
	public void putLokacija(JSONObject l) {
		synchronized (store) {
			store.changeMaster("Lokacija", l.optString("id"), l);
		}
	}

	/** The office changes one configuration key (config.keyValues); the next read of the configuration sees it. */
	public void putConfigValue(String key, String value) {
		synchronized (store) {
			try {
				store.seed.getJSONObject("config").getJSONObject("keyValues").put(key, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The office posts a message (section Poruka) or a system command (SysCommand); the next sync reads it. */
	public void postMaster(String section, JSONObject o) {
		synchronized (store) {
			store.changeMaster(section, StubStore.key(o), o);
		}
	}

	/** Push registrations (RegisterDevice): device ssn to its push id. */
	public Map<String, String> getPushIds() {
		synchronized (store) {
			return new HashMap<String, String>(store.gcmIds);
		}
	}

	/** GPS breadcrumbs uploaded so far. */
	public List<JSONObject> getBreadcrumbs() {
		synchronized (store) {
			return new ArrayList<JSONObject>(store.breadcrumbs);
		}
	}

	/**
	 * A rep's account as the server holds it; the back office changes it here: "active" 0 deactivates
	 * the rep, "trialExpired" 1 ends the trial, "resetData" 1 orders one reset of the rep's data.
	 */
	public JSONObject getAccount(String domena, String username) {
		synchronized (store) {
			return store.account(domena, username);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Stub server at " + s.getUrl());
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int r; (r = in.read(b)) > 0;)
			out.write(b, 0, r);
		in.close();
		return out.toByteArray();
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** Form fields (body and query); of repeated names the first counts. */
	static Map<String, String> form(String s) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			if (!p.containsKey(k))
				p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	private void handle(HttpExchange ex) {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			// The base the request came in on: scheme, host and the path before the last segment.
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/'));
			Map<String, String> p = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			p.putAll(form(ex.getRequestURI().getRawQuery()));
			synchronized (store) {
				r = "GET".equals(ex.getRequestMethod()) ? get(path, name, p) : post(path, name.toLowerCase(), p, base);
			}
		} catch (Exception e) {
			r = Reply.text(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
		}
		try {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			OutputStream os = ex.getResponseBody();
			os.write(r.body);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	private Reply post(String path, String name, Map<String, String> p, String base) throws Exception {
		// Calls that need no device yet.
		switch (name) {
		case "provisioning":
			return store.provisioning(p, base);
		case "activate":
			return store.activate(p);
		case "activatebydeeplinking":
			return store.activateByDeepLink(p);
		case "registerpersonalaccount":
			return store.registerPersonal(p);
		case "personalresetpassword":
			return store.resetPassword(p);
		case "personalgetloginlink":
			return store.loginLink(p, base);
		}
		// Every other call comes from an activated device, known by its ssn.
		JSONObject a = store.devices.get(p.get("ssn"));
		Reply no = StubStore.check(a);
		if (no != null)
			return no;
		switch (name) {
		case "read":
			return path.toLowerCase().contains("/repsreport/") ? store.repsReport(a, p) : store.read(a, p, base);
		case "write":
			return store.write(a, p);
		case "confirmtransfer":
			return store.confirmTransfer(p);
		case "cjenikdownload":
			return store.cjenik(p, "Cjenik");
		case "cjenikasortimanskirabat":
			return store.cjenik(p, "CjenikAsortimanskiRabat");
		case "historyver2":
			return store.history(a, p, base);
		case "getplanobilaska":
			return store.getPlan(a);
		case "setplanobilaska":
			return store.setPlan(a, p);
		case "breadcrumb":
			return store.breadcrumb(a, p);
		case "registerdevice":
			return store.registerDevice(p);
		case "stanjeskladista":
			return store.stock();
		case "nearlocations":
			return store.nearLocations(p);
		case "nearlocationdetails":
			return store.nearLocationDetails(p);
		case "sendemail":
			return store.sendEmail(a, p);
		case "sendreportbyemail":
			return store.sendReport(a, p);
		case "updatepersonalinfo":
			return store.updatePersonal(a, p);
		case "getcert":
			return store.cert();
		default:
			return Reply.text(404, "{}");
		}
	}

	/** Stored photos and avatars, and the small web pages the app opens. */
	private Reply get(String path, String name, Map<String, String> p) throws Exception {
		String id = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
		byte[] b = path.contains("/avatar/") ? store.files.get("avatar:" + id) : store.files.get(id);
		if (b != null && (path.contains("/avatar/") || path.contains("/fotoanketa/")))
			return new Reply(200, b, "image/jpeg");
		String html = null;
		if (name.equals("webLogin"))
			html = "<a id='done' href='brabetix://form?status=100&lokacijaId=" + enc(p.get("lokacijaId")) + "&formrowid="
					+ enc(p.get("formrowid")) + "'>OK</a><script>location.href=document.getElementById('done').href;</script>";
		else if (path.contains("/kartica/")) {
			StubStore.Item l = store.master.get("Lokacija").get(id);
			html = l == null ? "<p>" + id + "</p>" : "<h3>" + l.json.optString("naziv") + "</h3><p>" + l.json.optString("adresa1") + "</p>";
		}
		if (html == null)
			return Reply.text(404, "{}");
		return new Reply(200, ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
