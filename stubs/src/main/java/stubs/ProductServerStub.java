package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN for a groupware product (Garoon-like) that speaks the "Cybozu API" the relay client calls.
 * Every answer is computed from a small data file (product-stub/data.properties: product settings,
 * groups, users, passwords); nothing else is canned. Paths, for the application path A (default /cgi-bin/cbgrn/grn.cgi):
 * <ul>
 * <li>POST A/cbapi/index: the API (XML-RPC style struct, every scalar a &lt;string&gt;; faults end in the client's codes).
 * The client finds it as its third candidate (accessPoint + /cbapi/index) after A and A?page=CBApi&amp;ct=1 answer HTML.</li>
 * <li>GET A?WSDL: the WSDL named by common_api_info. POST A/cbpapi/sync/api.csp: SOAP sync endpoint; a valid
 * WS-Security Username/Password (login id) or product session answers 200 with X-Cybozu-User, anything else a SOAP fault.</li>
 * <li>GET A, A/...: the product's top page. With a product session (user_auth ssid, as cookie or query parameter) it carries
 * X-Cybozu-User, without one X-CybozuLogin (the relay then shows its service login page).</li>
 * </ul>
 * Usage: ProductServerStub [port] [dataFile] (default 9180 and the bundled data file, localhost only).
 * Register the access point http://localhost:9180/cgi-bin/cbgrn/grn.cgi.
 */
public class ProductServerStub {

	static final String AUTH_KEY = "YOUR_AUTH_KEY";
	static final String API_PATH = "/cbapi/index";
	static final String SOAP_PATH = "/cbpapi/sync/api.csp";
	static final String ROOT = "root";

	record Group(String id, String name, String parent, int order) {
	}

	record User(String id, String loginId, String name, String groupId, String password, boolean admin, boolean valid) {
	}

	/** A fault answered to the client: only the last three characters of the code are read. */
	static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final Map<String, String> conf = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Set<String> apiSessions = ConcurrentHashMap.newKeySet();
	final Map<String, String> productSessions = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();
	final String app;
	final String sessionName;
	final List<String> locales;

	ProductServerStub(List<String> lines) {
		groups.put(ROOT, new Group(ROOT, ROOT, null, 0));
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (!line.isBlank() && !line.trim().startsWith("#") && eq > 0) {
				String key = line.substring(0, eq).trim();
				String[] v = line.substring(eq + 1).trim().split("\\s*,\\s*");
				if (key.equals("group.root")) {
					groups.put(ROOT, new Group(ROOT, v[0], null, 0));
				} else if (key.startsWith("group.")) {
					groups.put(key.substring(6), new Group(key.substring(6), v[0], v[1], groups.size()));
				} else if (key.startsWith("user.")) {
					List<String> flags = Arrays.asList(v).subList(4, v.length);
					users.put(key.substring(5), new User(key.substring(5), v[0], v[1], v[2], v[3],
							flags.contains("admin"), !flags.contains("invalid")));
				} else {
					conf.put(key, line.substring(eq + 1).trim());
				}
			}
		}
		app = conf.get("product.appPath");
		sessionName = conf.get("product.sessionName");
		locales = list("product.locales");
	}

	public static HttpServer start(int port) throws Exception {
		return start(port, null);
	}

	/** dataFile null: the bundled product-stub/data.properties. */
	public static HttpServer start(int port, Path dataFile) throws Exception {
		ProductServerStub stub = new ProductServerStub(List.of((dataFile == null ? resource("data.properties")
				: Files.readString(dataFile, UTF_8)).split("\\R")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9180;
		start(port, args.length > 1 ? Path.of(args[1]) : null);
		System.out.println("product stand-in on 127.0.0.1:" + port + ", access point http://localhost:" + port
				+ "/cgi-bin/cbgrn/grn.cgi (if the data file keeps that product.appPath)");
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			if (path.equals(app + SOAP_PATH)) {
				soap(ex, body);
				return;
			}
			Map<String, String> p = form(query);
			if (path.equals(app + API_PATH)) {
				p.putAll(form(body));
				api(ex, p);
			} else if (path.equals(app) && "WSDL".equalsIgnoreCase(query)) {
				String base = "http://" + ex.getRequestHeaders().getFirst("Host");
				send(ex, 200, "text/xml; charset=UTF-8", resource("service.wsdl").replace("${soap}", base + app + SOAP_PATH));
			} else if (path.equals(app) || path.startsWith(app + "/")) {
				page(ex, p);
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", "not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	// ---- Cybozu API ----

	void api(HttpExchange ex, Map<String, String> p) throws IOException {
		String id = p.getOrDefault("api_id", "");
		try {
			if (!id.equals("time") && !id.equals("auth") && !apiSessions.contains(String.valueOf(cookie(ex, "CB_API")))) {
				throw new Fault(102, "API session is missing or expired");
			}
			if (list("product.unsupported").contains(id)) {
				throw new Fault(201, "unknown api_id: " + id);
			}
			xml(ex, "<params><param>" + value(call(ex, id, p)) + "</param></params>");
		} catch (Fault f) {
			xml(ex, "<fault>" + value(map("faultCode", String.format("CB_API_%05d", f.code), "faultString", f.getMessage()))
					+ "</fault>");
		}
	}

	Map<String, Object> call(HttpExchange ex, String id, Map<String, String> p) {
		switch (id) {
		case "time":
			if (new BigDecimal(req(p, "a_ver")).compareTo(new BigDecimal(conf.get("product.apiver"))) > 0) {
				throw new Fault(107, "API version too high");
			}
			if (!locales.contains(req(p, "locale"))) {
				throw new Fault(204, "unsupported locale");
			}
			return map("offset", String.valueOf(now() - Long.parseLong(req(p, "tm"))), "apiver", conf.get("product.apiver"));
		case "auth":
			return auth(ex, URLDecoder.decode(req(p, "sig"), UTF_8));
		case "product_info":
			return map("apiver", conf.get("product.apiver"), "productname", conf.get("product.name"),
					"productver", conf.get("product.version"), "corp_name", conf.get("product.corp"), "charset", "UTF-8",
					"currentlocale", locales.contains(p.get("locale")) ? p.get("locale") : locales.get(0),
					"url_list", List.of(map("url", app, "browsertype", "1", "sessionname", sessionName,
							"appver", conf.get("product.version"), "top_page_url", app + "/portal/index")),
					"locale_list", locales, "docroot", conf.get("product.docroot"), "ext_list", list("product.extensions"));
		case "common_api_info":
			return map("common_api_version", "1.0", "wsdl", app + "?WSDL");
		case "admin_login_type":
			return map("logintype", conf.get("product.adminLoginType"));
		case "login_type":
			req(p, "typ");
			return map("logintype", conf.get("product.loginType"));
		case "admin_auth":
			return adminAuth(ex, p);
		case "user_auth":
			User u = users.get(p.get("uid"));
			if (u == null || p.get("uid").isEmpty()) {
				u = byLoginId(p.get("lid"));
			}
			if (u == null || !u.valid()) {
				throw new Fault(105, "user not found");
			}
			if (!u.password().equals(p.getOrDefault("pwd", ""))) {
				throw new Fault(106, "wrong password");
			}
			return map("result", "OK", "ssid", login(ex, u), "userid", u.id());
		case "ses_check":
			String sid = productSessions.get(req(p, "s_para"));
			return sid == null ? map() : map("userid", sid);
		case "user_info":
			User byLid = byLoginId(req(p, "lid"));
			if (byLid == null) {
				throw new Fault(105, "user not found");
			}
			return map("userid", byLid.id());
		case "user_list":
			String gid = req(p, "gid");
			group(gid);
			return map("user_list", users.values().stream().filter(x -> gid.equals(ROOT) || gid.equals(x.groupId()))
					.map(x -> userMap(x, false)).toList());
		case "group_list":
			return groupList(group(req(p, "gid")));
		case "user_search":
			String cond = req(p, "condition").toLowerCase();
			return map("user_list", users.values().stream().filter(x -> x.name().toLowerCase().contains(cond)
					|| x.loginId().toLowerCase().contains(cond)).map(x -> userMap(x, false)).toList());
		case "user_info_list":
			return map("user_list", Arrays.stream(req(p, "userids").split("\\s*,\\s*")).map(users::get)
					.filter(x -> x != null).map(x -> userMap(x, true)).toList());
		default:
			throw new Fault(201, "unknown api_id: " + id);
		}
	}

	/** sig = base64(bytes&lt;&lt;1 of "T:md5(T:AUTH_KEY):clientSig"); the answer carries "serverTime:clientSig" the same way. */
	Map<String, Object> auth(HttpExchange ex, String sig) {
		String[] parts;
		try {
			byte[] data = Base64.getDecoder().decode(sig);
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) ((data[i] & 0xff) >>> 1);
			}
			parts = new String(data, UTF_8).split(":");
		} catch (IllegalArgumentException e) {
			throw new Fault(101, "broken sig");
		}
		if (parts.length != 3 || !parts[0].matches("\\d+") || Long.parseLong(parts[0]) < now()
				|| !parts[1].equals(md5(parts[0] + ":" + AUTH_KEY))) {
			throw new Fault(101, "client authentication failed");
		}
		String token = token();
		apiSessions.add(token);
		ex.getResponseHeaders().add("Set-Cookie", "CB_API=" + token + "; path=/");
		byte[] answer = (now() + ":" + parts[2]).getBytes(UTF_8);
		for (int i = 0; i < answer.length; i++) {
			answer[i] = (byte) (answer[i] << 1);
		}
		return map("sig", URLEncoder.encode(Base64.getEncoder().encodeToString(answer), UTF_8));
	}

	/** pwd alone: the product's admin password (106). uid+pwd: a user with the admin flag (105, 106, 103). */
	Map<String, Object> adminAuth(HttpExchange ex, Map<String, String> p) {
		String pwd = p.getOrDefault("pwd", "");
		if (p.getOrDefault("uid", "").isEmpty()) {
			if (!pwd.equals(conf.get("product.adminPassword"))) {
				throw new Fault(106, "wrong admin password");
			}
			return map();
		}
		User u = users.get(p.get("uid"));
		if (u == null || !u.valid()) {
			throw new Fault(105, "user not found");
		}
		if (!u.password().equals(pwd)) {
			throw new Fault(106, "wrong password");
		}
		if (!u.admin()) {
			throw new Fault(103, "no administrator authority");
		}
		login(ex, u);
		return map();
	}

	Group group(String gid) {
		Group g = groups.get(gid);
		if (g == null) {
			throw new Fault(104, "group not found: " + gid);
		}
		return g;
	}

	/** hierarchy: the ancestors from root (h_level 0) down to the parent; empty for root itself. */
	Map<String, Object> groupList(Group g) {
		List<Object> hierarchy = new ArrayList<>();
		for (Group a = groups.get(g.parent()); a != null; a = groups.get(a.parent())) {
			hierarchy.add(0, a);
		}
		for (int i = 0; i < hierarchy.size(); i++) {
			Group a = (Group) hierarchy.get(i);
			hierarchy.set(i, map("h_level", String.valueOf(i), "h_groupid", a.id(), "h_groupname", a.name()));
		}
		List<Object> children = groups.values().stream().filter(c -> g.id().equals(c.parent()))
				.map(c -> (Object) map("groupid", c.id(), "groupname", c.name(), "order", String.valueOf(c.order()),
						"children", String.valueOf(groups.values().stream().filter(x -> c.id().equals(x.parent())).count())))
				.toList();
		return map("c_groupname", g.name(), "count", String.valueOf(children.size()), "hierarchy", hierarchy,
				"group_list", children);
	}

	Map<String, Object> userMap(User u, boolean full) {
		Map<String, Object> m = map("userid", u.id(), "username", u.name(), "groupname", groups.get(u.groupId()).name(),
				"state", u.valid() ? "1" : "2");
		if (full) {
			m.put("loginid", u.loginId());
			m.put("groupid", u.groupId());
		}
		return m;
	}

	User byLoginId(String lid) {
		return users.values().stream().filter(u -> u.loginId().equals(lid)).findFirst().orElse(null);
	}

	/** Opens a product session (the "ssid") and hands it out as the product's session cookie. */
	String login(HttpExchange ex, User u) {
		String ssid = token();
		productSessions.put(ssid, u.id());
		ex.getResponseHeaders().add("Set-Cookie", sessionName + "=" + ssid + "; path=/");
		return ssid;
	}

	// ---- pages and SOAP ----

	void page(HttpExchange ex, Map<String, String> p) throws IOException {
		String ssid = p.containsKey(sessionName) ? p.get(sessionName) : cookie(ex, sessionName);
		User u = ssid == null || productSessions.get(ssid) == null ? null : users.get(productSessions.get(ssid));
		String message;
		if (u != null) {
			ex.getResponseHeaders().add("X-Cybozu-User", URLEncoder.encode(u.id(), UTF_8));
			ex.getResponseHeaders().add("Set-Cookie", sessionName + "=" + ssid + "; path=/");
			message = "Logged in as " + u.name() + " (" + groups.get(u.groupId()).name() + ")";
		} else {
			ex.getResponseHeaders().add("X-CybozuLogin", "1");
			message = "Not logged in.";
		}
		send(ex, 200, "text/html; charset=UTF-8", resource("top.html").replace("${app}", app)
				.replace("${product}", esc(conf.get("product.name") + " " + conf.get("product.version")))
				.replace("${page}", esc(ex.getRequestURI().getPath())).replace("${message}", esc(message)));
	}

	void soap(HttpExchange ex, String body) throws IOException {
		User u = byLoginId(tag(body, "Username"));
		if (u == null || !u.valid() || !u.password().equals(tag(body, "Password"))) {
			String ssid = cookie(ex, sessionName);
			u = ssid == null || productSessions.get(ssid) == null ? null : users.get(productSessions.get(ssid));
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>%s</soap:Body></soap:Envelope>";
		if (u == null) {
			send(ex, 500, "application/soap+xml; charset=UTF-8", String.format(envelope, "<soap:Fault><soap:Code><soap:Value>"
					+ "soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">authentication failed"
					+ "</soap:Text></soap:Reason></soap:Fault>"));
			return;
		}
		ex.getResponseHeaders().add("X-Cybozu-User", URLEncoder.encode(u.id(), UTF_8));
		send(ex, 200, "application/soap+xml; charset=UTF-8", String.format(envelope, "<SyncResponse><returns><user id=\""
				+ esc(u.id()) + "\" login=\"" + esc(u.loginId()) + "\" name=\"" + esc(u.name()) + "\"/><time>" + now()
				+ "</time></returns></SyncResponse>"));
	}

	// ---- helpers ----

	List<String> list(String key) {
		String v = conf.getOrDefault(key, "").trim();
		return v.isEmpty() ? List.of() : List.of(v.split("\\s*,\\s*"));
	}

	static String req(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null) {
			throw new Fault(202, "required parameter missing: " + name);
		}
		return v;
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return m;
	}

	static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				String[] nv = c.trim().split("=", 2);
				if (nv.length == 2 && nv[0].equalsIgnoreCase(name)) {
					return nv[1];
				}
			}
		}
		return null;
	}

	static String tag(String xml, String local) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + local + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** XML-RPC value: struct, array, or a scalar typed as &lt;string&gt; (the client reads bare text as null). */
	static String value(Object o) {
		StringBuilder s = new StringBuilder("<value>");
		if (o instanceof Map<?, ?> m) {
			s.append("<struct>");
			m.forEach((k, v) -> s.append("<member><name>").append(k).append("</name>").append(value(v)).append("</member>"));
			s.append("</struct>");
		} else if (o instanceof List<?> l) {
			s.append("<array><data>");
			l.forEach(v -> s.append(value(v)));
			s.append("</data></array>");
		} else {
			s.append("<string>").append(esc(String.valueOf(o))).append("</string>");
		}
		return s.append("</value>").toString();
	}

	static void xml(HttpExchange ex, String inner) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + inner
				+ "</methodResponse>");
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(head ? new byte[0] : b);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String resource(String name) {
		try (InputStream in = ProductServerStub.class.getResourceAsStream("/product-stub/" + name)) {
			return new String(in.readAllBytes(), UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
