/*
 * Stand-in for the cloud account service (a sign-in service the app reaches through
 * com.dallaria.httpapi.proc.IpexApiRequest; not to be had here): a small HTTP server on 127.0.0.1
 * that keeps accounts, sign-in tokens, push tokens, cameras and push messages in memory and answers
 * the endpoints the app calls. Every answer is HTTP 200 with JSON {"code": ..., "data": ...}; the
 * app reads "code" (200 ok, 400 bad parameter or taken ID, 401 bad or missing X-AUTH-TOKEN or wrong
 * login, 501 bad or taken MAC). An unknown path is HTTP 404.
 * Start: see the README ("Stand-ins"); tests: CloudStandIn.start(0), then point
 * IpexApiRequest.HOST at url().
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudStandIn {

	private static class Account {
		String id, password, email, contractNo;
	}

	private static class Camera {
		int idx;
		String owner, name, mac, url, advanced;
		int httpPort, rtspPort;
	}

	private static class Push {
		int idx, camIdx, channel;
		String owner, type, body;
		long time;
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** X-AUTH-TOKEN -> account ID */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** push token index -> account ID */
	private final Map<Integer, String> pushTokens = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Camera> cameras = new LinkedHashMap<Integer, Camera>();
	private final List<Push> pushes = new ArrayList<Push>();
	private int nextCamIdx = 1, nextTokenIdx = 1, nextMsgIdx = 1;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	/** Starts a stand-in with no state on 127.0.0.1; port 0 takes a free one. */
	public static CloudStandIn start(int port) throws IOException {
		final CloudStandIn cloud = new CloudStandIn();
		cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		cloud.server.createContext("/", exchange -> cloud.handle(exchange));
		cloud.server.start();
		return cloud;
	}

	/** The value for IpexApiRequest.HOST (or -Dipex.host), e.g. "http://127.0.0.1:8090". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String id, String password, String email) {
		addAccount(id, password, email, null);
	}

	/** contractNo: the relay contract the account's cameras get, or null for none. */
	public synchronized void addAccount(String id, String password, String email, String contractNo) {
		Account a = new Account();
		a.id = id;
		a.password = password;
		a.email = email;
		a.contractNo = contractNo;
		accounts.put(id, a);
	}

	/** Registers a camera on an account as the app's add screen does; returns its camIdx, -1 if refused. */
	public synchronized int addCamera(String owner, String mac, String name, String url, int httpPort, int rtspPort) {
		JsonObject in = new JsonObject();
		in.addProperty("camMacAddress", mac);
		in.addProperty("camName", name);
		in.addProperty("url", url);
		in.addProperty("httpPort", httpPort);
		in.addProperty("rtspPort", rtspPort);
		JsonObject out = new JsonObject();
		return saveCamera(owner, in, out, null) == 200 ? out.getAsJsonObject("data").get("camIdx").getAsInt() : -1;
	}

	/** The MACs of the cameras on an account, in the order they were added. */
	public synchronized List<String> cameraMacs(String owner) {
		List<String> macs = new ArrayList<String>();
		for (Camera c : cameras.values())
			if (c.owner.equals(owner))
				macs.add(c.mac);
		return macs;
	}

	/**
	 * An event from the device with this MAC: a push message for every account the camera is on.
	 * type: the event's log type, also the loc-key the app looks up ("log14.." alarm, "log15.." motion,
	 * "log16.." video loss, others system); channel 0-based; unixTime in seconds.
	 * @return the msgIdx of the last message added, -1 when no account has the camera
	 */
	public synchronized int addPush(String mac, String type, int channel, long unixTime, String body) {
		int idx = -1;
		for (Camera c : cameras.values()) {
			if (!sameMac(c.mac, mac))
				continue;
			Push p = new Push();
			p.idx = idx = nextMsgIdx++;
			p.camIdx = c.idx;
			p.owner = c.owner;
			p.type = type;
			p.channel = channel;
			p.time = unixTime;
			p.body = body == null ? type : body;
			pushes.add(p);
		}
		return idx;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code;
		JsonObject out = new JsonObject();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JsonObject in = body.length() == 0 ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			code = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), in, ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"), out);
		} catch (RuntimeException e) {
			// unreadable JSON or a parameter of the wrong kind
			code = 400;
		}
		byte[] bytes = new byte[0];
		if (code != 404) {
			JsonObject answer = new JsonObject();
			answer.addProperty("code", code);
			for (Map.Entry<String, JsonElement> e : out.entrySet())
				answer.add(e.getKey(), e.getValue());
			bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		ex.sendResponseHeaders(code == 404 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private int answer(String method, String path, JsonObject in, String token, JsonObject out) {
		String user = token == null ? null : tokens.get(token);
		JsonObject data = new JsonObject();
		if (path.equals("/j_spring_security_check")) {
			Account a = accounts.get(str(in, "j_username"));
			if (a == null || !a.password.equals(str(in, "j_password")))
				return 401;
			String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			tokens.put(t, a.id);
			if (!pushTokens.containsValue(a.id))
				pushTokens.put(nextTokenIdx++, a.id);
			data.addProperty("X-AUTH-TOKEN", t);
			out.add("data", data);
			return 200;
		} else if (path.equals("/service/user/info") && method.equals("POST")) {
			// sign-up
			String id = str(in, "userId"), pw = str(in, "userPwd"), email = str(in, "email");
			if (id.length() == 0 || pw.length() == 0 || email.length() == 0 || accounts.containsKey(id))
				return 400;
			addAccount(id, pw, email);
			return 200;
		} else if (path.equals("/service/user/find/password")) {
			Account a = accounts.get(str(in, "userId"));
			if (a == null)
				return 400;
			data.addProperty("email", a.email);
			out.add("data", data);
			return 200;
		} else if (path.equals("/service/push/send")) {
			// an event from a device (the DVR stand-in), no sign-in
			int ch = in.has("channel") ? in.get("channel").getAsInt() : 0;
			long time = in.has("unixtimestamp") ? in.get("unixtimestamp").getAsLong() : System.currentTimeMillis() / 1000;
			int idx = addPush(str(in, "camMacAddress"), str(in, "type"), ch, time, in.has("body") ? str(in, "body") : null);
			return idx < 0 ? 501 : 200;
		} else if (path.equals("/j_spring_security_logout")) {
			// like any sign-out, it succeeds with a spent or missing token too
			if (token != null)
				tokens.remove(token);
			return 200;
		} else if (!path.startsWith("/service/user/token/info")
				&& !path.equals("/service/ucg/info") && !path.equals("/service/v2/push/list")) {
			return 404;
		} else if (user == null) {
			return 401;
		} else if (path.equals("/service/user/token/infos")) {
			JsonArray list = new JsonArray();
			for (Map.Entry<Integer, String> e : pushTokens.entrySet()) {
				if (e.getValue().equals(user)) {
					JsonObject t = new JsonObject();
					t.addProperty("tokenIdx", e.getKey());
					t.addProperty("userId", user);
					list.add(t);
				}
			}
			out.add("data", list);
			return 200;
		} else if (path.startsWith("/service/user/token/info/") && method.equals("DELETE")) {
			Integer idx = Integer.valueOf(path.substring(path.lastIndexOf('/') + 1));
			if (!user.equals(pushTokens.get(idx)))
				return 400;
			pushTokens.remove(idx);
			return 200;
		} else if (path.equals("/service/ucg/info") && method.equals("GET")) {
			JsonArray list = new JsonArray();
			for (Camera c : cameras.values())
				if (c.owner.equals(user))
					list.add(json(c));
			out.add("data", list);
			return 200;
		} else if (path.equals("/service/ucg/info")) {
			return saveCamera(user, in, out, method.equals("PUT") ? in.get("camIdx").getAsInt() : null);
		} else if (path.equals("/service/v2/push/list")) {
			JsonArray list = new JsonArray();
			int page = in.has("pageNo") ? in.get("pageNo").getAsInt() : 0;
			int size = in.has("pageSize") ? in.get("pageSize").getAsInt() : 100;
			int n = 0;
			// newest first
			for (int i = pushes.size() - 1; i >= 0; i--) {
				Push p = pushes.get(i);
				if (!p.owner.equals(user) || !cameras.containsKey(p.camIdx))
					continue;
				if (in.has("msgIdx") ? p.idx == in.get("msgIdx").getAsInt() : n++ >= page * size && list.size() < size)
					list.add(json(p));
			}
			out.add("data", list);
			return 200;
		}
		return 404;
	}

	/** Adds (camIdx null) or updates a camera of the account from the app's request fields. */
	private int saveCamera(String owner, JsonObject in, JsonObject out, Integer camIdx) {
		Account a = accounts.get(owner);
		String mac = str(in, "camMacAddress");
		if (a == null || camIdx != null && (!cameras.containsKey(camIdx) || !cameras.get(camIdx).owner.equals(owner)))
			return 400;
		if (mac.replaceAll("[:\\-]", "").length() != 12 || !mac.replaceAll("[:\\-]", "").matches("[0-9A-Fa-f]+"))
			return 501;
		for (Camera c : cameras.values())
			if (c.owner.equals(owner) && sameMac(c.mac, mac) && (camIdx == null || c.idx != camIdx))
				return 501;
		Camera c = camIdx == null ? new Camera() : cameras.get(camIdx);
		if (camIdx == null) {
			c.idx = nextCamIdx++;
			c.owner = owner;
			cameras.put(c.idx, c);
		}
		c.mac = mac;
		c.name = str(in, "camName");
		c.url = str(in, "url");
		c.httpPort = in.has("httpPort") ? in.get("httpPort").getAsInt() : 0;
		c.rtspPort = in.has("rtspPort") ? in.get("rtspPort").getAsInt() : 0;
		c.advanced = in.has("advanced") ? str(in, "advanced") : "a";
		out.add("data", json(c));
		return 200;
	}

	private JsonObject json(Camera c) {
		JsonObject o = new JsonObject();
		String contractNo = accounts.get(c.owner).contractNo;
		o.addProperty("camIdx", c.idx);
		o.addProperty("camName", c.name);
		o.addProperty("camMacAddress", c.mac);
		o.addProperty("url", c.url);
		o.addProperty("httpPort", c.httpPort);
		o.addProperty("rtspPort", c.rtspPort);
		o.addProperty("localHttpPort", c.httpPort);
		o.addProperty("localRtspPort", c.rtspPort);
		o.addProperty("https", false);
		o.add("contractNo", contractNo == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(contractNo));
		o.addProperty("advanced", c.advanced);
		return o;
	}

	private JsonObject json(Push p) {
		Camera c = cameras.get(p.camIdx);
		JsonObject message = new JsonObject();
		message.addProperty("type", p.type);
		JsonArray params = new JsonArray();
		params.add(p.channel);
		message.add("params", params);
		message.addProperty("datestr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.time * 1000)));
		message.addProperty("unixtimestamp", p.time);
		JsonObject alert = new JsonObject();
		alert.addProperty("loc-key", p.type);
		alert.addProperty("body", p.body);
		JsonObject o = new JsonObject();
		o.addProperty("msgIdx", p.idx);
		o.addProperty("camIdx", c.idx);
		o.addProperty("camName", c.name);
		o.addProperty("camMacAddress", c.mac);
		o.addProperty("camUrl", c.url);
		o.addProperty("camHttpPort", c.httpPort);
		o.addProperty("camRtspPort", c.rtspPort);
		o.addProperty("camAdvanced", c.advanced);
		o.addProperty("message", message.toString());
		o.addProperty("alert", alert.toString());
		return o;
	}

	private static String str(JsonObject in, String name) {
		return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : "";
	}

	private static boolean sameMac(String a, String b) {
		return a.replaceAll("[:\\-]", "").equalsIgnoreCase(b.replaceAll("[:\\-]", ""));
	}

	/**
	 * Settings (system properties): cloud.port (8090); cloud.accounts "id:password:email[:contractNo];...";
	 * cloud.cameras "ownerId:MAC:name:url:httpPort:rtspPort;..."; cloud.push
	 * "MAC:type:channel:unixtime[:body];..." (MACs as 12 hex digits, channel 0-based); cloud.seconds,
	 * how long it runs (3600).
	 */
	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = start(Integer.getInteger("cloud.port", 8090));
		for (String s : System.getProperty("cloud.accounts", "").split(";")) {
			String[] f = s.split(":", 4);
			if (f.length >= 3)
				cloud.addAccount(f[0], f[1], f[2], f.length > 3 ? f[3] : null);
		}
		for (String s : System.getProperty("cloud.cameras", "").split(";")) {
			String[] f = s.split(":");
			if (f.length == 6)
				cloud.addCamera(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]));
		}
		for (String s : System.getProperty("cloud.push", "").split(";")) {
			String[] f = s.split(":", 5);
			if (f.length >= 4)
				cloud.addPush(f[0], f[1], Integer.parseInt(f[2]), Long.parseLong(f[3]), f.length > 4 ? f[4] : null);
		}
		System.out.println("cloud stand-in on " + cloud.url() + ", accounts " + cloud.accounts.keySet());
		Thread.sleep(Long.getLong("cloud.seconds", 3600) * 1000);
		cloud.stop();
	}
}
