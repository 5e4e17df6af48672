/*
 * Part of the DVR stand-in (see DvrStandIn): the HTTP side. /cgi-bin/webra_fcgi.fcgi?api=...
 * (key=value lines with return_code, Basic or Digest checked, 401 with a Digest challenge
 * otherwise), the info .js (any path ending in info.js), /cgi-bin/webra.fcgi?login (webra2 JSON
 * session) and the setup pages (/ and /html/setup_cam_*.htm), each request logged with its
 * credentials or session cookie.
 */
package standin.dvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class DvrHttp {
	static final String OK = "0x00000000", PARAM_ERR = "0x00000003", AUTH_ERR = "0x00000004";

	private final DvrState st;
	private final HttpServer server;	// plain HTTP, or HTTPS with the setting https
	private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "dvr-http");
		t.setDaemon(true);
		return t;
	});

	DvrHttp(DvrState st) throws IOException {
		this.st = st;
		InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), st.s.httpPort);
		if (st.s.https) {
			HttpsServer hs = HttpsServer.create(at, 50);
			hs.setHttpsConfigurator(new HttpsConfigurator(tls()));
			server = hs;
		} else {
			server = HttpServer.create(at, 50);
		}
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** A TLS context with a self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
	private static SSLContext tls() throws IOException {
		try {
			File ks = File.createTempFile("dvr", ".p12");
			ks.delete();
			char[] pw = "standin".toCharArray();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dvr", "-keyalg", "RSA",
					"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-dname", "CN=127.0.0.1", "-validity", "3650")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			p.waitFor();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(ks)) {
				store.load(in, pw);
			}
			ks.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String cookie = ex.getRequestHeaders().getFirst("Cookie"), auth = ex.getRequestHeaders().getFirst("Authorization");
			String user = user(ex.getRequestMethod(), auth, cookie);
			st.log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " user=" + (user == null ? "-" : user)
					+ " auth=" + (auth == null ? "none" : user == null ? "bad" : auth.split(" ")[0]) + " cookie=" + (cookie == null ? "-" : cookie));
			if (path.equals("/cgi-bin/webra.fcgi") && "login".equals(query)) {
				login(ex, body);
				return;
			}
			if (user == null) {
				if (auth != null && (auth.startsWith("Digest ") || !basicRight(auth)))
					st.event(System.currentTimeMillis() / 1000, "28." + authName(auth) + ".20.SYSTEM");
				ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + DvrState.REALM + "\", nonce=\"" + st.nonce + "\", qop=\"auth\"");
				send(ex, 401, "text/plain", "return_code=" + AUTH_ERR + "\r\nreturn_message=WEBSVR_ERR_RET_AUTH\r\n");
			} else if (path.endsWith("info.js")) {
				send(ex, 200, "application/javascript", infoJs());
			} else if (path.equals("/cgi-bin/webra_fcgi.fcgi")) {
				Map<String, String> p = params(body);
				p.putAll(params(query));	// the api of the URL comes before a stale one in the body
				if (p.get("api") == null) p.putAll(params(body));
				send(ex, 200, "text/plain", api(p, user));
			} else if (path.equals("/") && st.s.webra2 || path.startsWith("/html/setup_cam_")) {
				boolean may = st.allowed(user, "setup");
				send(ex, may ? 200 : 403, "text/html", page(path, may));
			} else {
				send(ex, 404, "text/plain", "not found\r\n");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", "return_code=0x00000002\r\n");
		}
	}

	/** The user proven by a webra2 session cookie, Basic (when taken) or Digest; null otherwise. */
	private String user(String method, String auth, String cookie) {
		if (cookie != null)
			for (String c : cookie.split(";"))
				if (c.trim().startsWith("ISESSIONID=") && st.sessionUser(c.trim().substring(11)) != null)
					return st.sessionUser(c.trim().substring(11));
		if (auth == null) return null;
		if (auth.startsWith("Digest ")) return st.checkDigest(auth, method);
		return auth.startsWith("Basic ") && st.s.basicAuth && basicRight(auth) ? authName(auth) : null;
	}

	private boolean basicRight(String auth) {
		if (!auth.startsWith("Basic ")) return false;
		String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return up.length == 2 && up[1].equals(st.password(up[0]));
	}

	private static String authName(String auth) {
		if (auth.startsWith("Basic "))
			return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
		return auth.replaceAll(".*username=\"([^\"]*)\".*", "$1");
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static String enc(String v) {
		return URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private String infoJs() {
		long now = System.currentTimeMillis() / 1000;
		return "return_code=\"" + OK + "\";\r\nmodel=\"" + st.s.model + "\";\r\nmodel_name=\"" + st.s.model + "\";\r\nchannel=\"" + st.s.channels
				+ "\";\r\nwebra2=\"" + (st.s.webra2 ? 1 : 0) + "\";\r\ntime_zone=\"" + st.s.tzIdx + "\";\r\ndst_onoff=\"0\";\r\ncurr_gmttime=\"" + now
				+ "\";\r\nswver=\"" + st.s.swver + "\";\r\nmacaddr=\"" + st.s.mac + "\";\r\n";
	}

	/** One api call; the answer is key=value lines starting with return_code. */
	private String api(Map<String, String> p, String user) {
		String api = p.getOrDefault("api", "");
		long now = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder();
		int n = st.s.channels;
		switch (api) {
		case "get_live.live.status": {
			StringBuilder vloss = new StringBuilder(), rec = new StringBuilder(), zero = new StringBuilder();
			for (int ch = 0; ch < 16; ch++) {
				vloss.append(st.s.videoLoss.contains(ch + 1) ? '1' : '0');
				rec.append(ch < n && st.recorded(ch, now) ? "C" : " ");
				zero.append('0');
			}
			kv(sb, "act_alarm", zero, "act_alarm_dvr", zero, "act_motion", zero, "act_vloss", vloss, "act_alarm_out", zero,
					"act_alarm_out_dvr", zero, "act_recording", enc(rec.toString()), "disk_used", 1000, "disk_total", 1000000,
					"disk_full", 0, "disk_smart", 0, "fs_online", 1, "dvr_status", 1, "sysdb_cam_title", st.started,
					"sysdb_covert", st.started, "sysdb_ptz", st.started, "sysdb_tformat", st.started, "sysdb_tzone", st.started,
					"curr_gmttime", now, "covert", 0, "covert_disp", 0, "login_user", user, "login_group", st.group(user));
			authority(sb, user);
			break;
		}
		case "get_setup.usr.usrauthority":
			kv(sb, "login_usr", user, "login_group", st.group(user));
			authority(sb, user);
			break;
		case "get_setup.usr.usrmanage": {
			List<String> users = new java.util.ArrayList<>(List.of(st.s.user));
			users.addAll(st.s.accounts.keySet());
			for (int i = 0; i < 8; i++)
				kv(sb, "usrid" + i, i < users.size() ? users.get(i) : "", "usrgrp" + i, i < users.size() ? st.group(users.get(i)) : "",
						"covert" + i, i < users.size() ? "0".repeat(n) : "");
			break;
		}
		case "get_setup.system.manage":
			kv(sb, "model", st.s.model, "swver", st.s.swver, "macaddr", st.s.mac, "ddnsdomain", st.s.ddns == null ? "127.0.0.1" : st.s.ddns.split(":")[0],
					"webservport", st.s.ddns == null ? port() : st.s.ddns.split(":")[1], "netclntport", st.rtspPort);
			break;
		case "get_setup.system.timezone":
		case "get_setup.system.datetime": {
			int m = Math.abs(st.s.tzOffsetMinutes), year = Instant.ofEpochSecond(now).atOffset(ZoneOffset.UTC).getYear();
			String name = st.s.tzName + (st.s.tzOffsetMinutes >= 0 ? "-" : "+") + String.format("%02d:%02d:00", m / 60, m % 60);
			kv(sb, "tz_idx", st.s.tzIdx, "tz_name", st.s.tzName, "count", 3, "curr_gmttime", now);
			for (int i = 0; i < 3; i++)
				kv(sb, "data" + i, enc((year - 1 + i) + "," + name));
			break;
		}
		case "search.timeline": {
			if (!st.allowed(user, "search")) return "return_code=" + AUTH_ERR + "\r\n";
			long start = Long.parseLong(p.getOrDefault("start_time", "0"));
			int res = Integer.parseInt(p.getOrDefault("resolution", "600")), count = Integer.parseInt(p.getOrDefault("count", "144"));
			boolean split = !"0".equals(p.get("split_channel"));
			StringBuilder rt = new StringBuilder();
			for (int ch = 0; ch < (split ? n : 1); ch++)
				for (int i = 0; i < count; i++) {
					boolean r = false;
					for (int c = split ? ch : 0; c < (split ? ch + 1 : n) && !r; c++)
						r = st.recorded(c, start + (long) i * res, start + (long) (i + 1) * res);
					rt.append(r ? '1' : '0');
				}
			kv(sb, "tl_count", count, "RTRes", rt);
			break;
		}
		case "search.eventlog": {
			if (!st.allowed(user, "search")) return "return_code=" + AUTH_ERR + "\r\n";
			List<Object[]> l = st.events(Long.parseLong(p.getOrDefault("start_time", "0")), Long.parseLong(p.getOrDefault("end_time", "0")),
					type -> on(p, "alarmevent", type == 14 || type == 18) || on(p, "motionevent", type == 15)
							|| on(p, "recordevent", type == 23 || type == 24) || on(p, "setupevent", type == 12 || type == 13)
							|| on(p, "smartevent", type >= 19 && type <= 22) || on(p, "vlossevent", type == 16 || type == 17)
							|| on(p, "systemevent", type <= 11 || type >= 25),
					"1".equals(p.get("logsort")));
			kv(sb, "result_count", l.size());
			for (int i = 0; i < l.size(); i++)
				kv(sb, "date" + i, l.get(i)[0], "log" + i, l.get(i)[1]);
			break;
		}
		case "set_live.live.ptz": {
			if (!st.allowed(user, "ptz")) return "return_code=" + AUTH_ERR + "\r\n";
			int ch = Integer.parseInt(p.getOrDefault("channel", p.getOrDefault("ch", "-1")));
			String[] p1 = p.getOrDefault("param1", "1,0,0").split(",");
			if (ch < 0 || ch >= n || !st.ptzCommand(ch, Integer.parseInt(p.getOrDefault("cmd", "-1")), Integer.parseInt(p1[0].trim()),
					p1.length > 1 ? Integer.parseInt(p1[1].trim()) : 0))
				return "return_code=" + PARAM_ERR + "\r\n";
			ptz(sb, ch);
			break;
		}
		case "set_setup.camera.compatibility_button_cmd": {
			if (!st.allowed(user, "ptz")) return "return_code=" + AUTH_ERR + "\r\n";
			int ch = Integer.parseInt(p.getOrDefault("ch", "-1"));
			if (ch < 0 || ch >= n || !st.focusCommand(ch, p.get("cmd"))) return "return_code=" + PARAM_ERR + "\r\n";
			ptz(sb, ch);
			break;
		}
		case "get_setup.camera.compatibility_copy_setting_info":
			for (int ch = 0; ch < n; ch++)
				kv(sb, "model" + ch, st.s.model + "_CAM" + (ch + 1));
			break;
		default:
			return "return_code=" + PARAM_ERR + "\r\nreturn_message=WEBSVR_ERR_RET_PARAM\r\n";
		}
		return "return_code=" + OK + "\r\nreturn_message=WEBSVR_ERR_RET_SUCCESS\r\n" + sb;
	}

	/** A filter flag of search.eventlog: absent counts as asked for. */
	private static boolean on(Map<String, String> p, String key, boolean matches) {
		return matches && !"0".equals(p.get(key));
	}

	private void authority(StringBuilder sb, String user) {
		String g = st.group(user);
		for (Map.Entry<String, Integer> e : st.s.authority.entrySet())
			kv(sb, e.getKey(), g.equals("ADMIN") ? 1 : e.getValue());
	}

	private void ptz(StringBuilder sb, int ch) {
		int[] q = st.ptz(ch);
		kv(sb, "channel", ch, "pan", q[0], "tilt", q[1], "zoom", q[2], "focus", q[3], "iris", q[4], "moving", q[5]);
	}

	private static void kv(StringBuilder sb, Object... kv) {
		for (int i = 0; i < kv.length; i += 2)
			sb.append(kv[i]).append('=').append(kv[i + 1]).append("\r\n");
	}

	/** webra2 login: JSON {"login":{"userid","passwd","maxage"}} -> data._session, and the session cookie. */
	private void login(HttpExchange ex, String body) throws IOException {
		String uid = null, pw = null;
		try {
			JsonObject o = JsonParser.parseString(body).getAsJsonObject();
			JsonObject l = o.has("login") ? o.getAsJsonObject("login") : o;
			uid = l.get("userid").getAsString();
			pw = l.get("passwd").getAsString();
		} catch (RuntimeException e) {
			// no credentials
		}
		if (!st.s.webra2 || uid == null || pw == null || !pw.equals(st.password(uid))) {
			if (uid != null) st.event(System.currentTimeMillis() / 1000, "28." + uid + ".20.SYSTEM");
			send(ex, st.s.webra2 ? 401 : 404, "application/json", "{\"return_code\":\"" + AUTH_ERR + "\"}");
			return;
		}
		String id = st.newSession(uid), g = st.group(uid);
		int perm = 0, bit = 0;
		for (String a : new String[] { "remote", "arch", "ptz", "search", "setup" })
			perm |= (st.allowed(uid, a) ? 1 : 0) << bit++;
		st.event(System.currentTimeMillis() / 1000, "10.0.3." + uid);
		ex.getResponseHeaders().add("Set-Cookie", "ISESSIONID=" + id + "; Path=/");
		send(ex, 200, "application/json", "{\"return_code\":\"" + OK + "\",\"data\":{\"_session\":{\"userid\":\"" + uid + "\",\"grpid\":\""
				+ (g.equals("ADMIN") ? 2 : g.equals("MANAGER") ? 1 : 0) + "\",\"ISESSIONID\":\"" + id + "\",\"permission\":\"" + perm + "\"}}}");
	}

	/** The setup pages as plain HTML, from the channels' state; a user without setup authority is refused. */
	private String page(String path, boolean may) {
		StringBuilder sb = new StringBuilder("<html><head><title>" + st.s.model + " setup</title></head><body>\n");
		if (!may) return sb.append("<p>No permission</p></body></html>\n").toString();
		sb.append("<h1>").append(path.equals("/") ? "Camera title" : path.substring(path.lastIndexOf('/') + 1)).append("</h1>\n<table>\n");
		for (int ch = 0; ch < st.s.channels; ch++) {
			int[] q = st.ptz(ch);
			sb.append("<tr><td>CAM").append(ch + 1).append("</td><td>").append(st.s.videoLoss.contains(ch + 1) ? "video loss" : "video")
					.append("</td><td>pan ").append(q[0]).append(" tilt ").append(q[1]).append(" zoom ").append(q[2]).append("</td></tr>\n");
		}
		return sb.append("</table></body></html>\n").toString();
	}
}
