/*
 * Part of the DVR stand-in (see DvrStandIn): the device's own state. Accounts and their groups,
 * the authority table, recordings, the event log it keeps, PTZ positions, webra2 sessions, the
 * Digest nonce and the log of requests received.
 */
package standin.dvr;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DvrState {
	static final String REALM = "SmartView";
	private static final SecureRandom RANDOM = new SecureRandom();

	final DvrStandIn.Settings s;
	final long started = System.currentTimeMillis() / 1000;
	final String nonce = randomHex(16);
	volatile int rtspPort;
	private final List<String> requests = new ArrayList<>();
	private final List<Object[]> events = new ArrayList<>();	// {Long epoch s, String code}
	private final Map<String, String> sessions = new HashMap<>();	// ISESSIONID -> user
	/** Per channel: pan, tilt, zoom, focus, iris, then the running continuous command, its speed and start ms. */
	private final long[][] ptz;
	private final Map<String, int[]> presets = new HashMap<>();	// "ch.no" -> position

	DvrState(DvrStandIn.Settings s) {
		this.s = s;
		ptz = new long[s.channels][8];
		for (long[] p : ptz) p[2] = 1;	// zoom x1
		event(started, "0.0.0.SYSTEM");
		for (int ch : s.videoLoss)
			event(started, "16." + (ch - 1) + ".0.SYSTEM");
		for (Map.Entry<Integer, List<long[]>> e : s.recordings.entrySet())
			for (long[] r : e.getValue()) {
				event(r[0], "23." + (e.getKey() - 1) + ".0.SYSTEM");
				if (r[1] <= started) event(r[1], "24." + (e.getKey() - 1) + ".0.SYSTEM");
			}
		for (Object[] e : s.events)
			event((Long) e[0], (String) e[1]);
	}

	// ---- accounts and authority

	/** The password of a user, or null for an unknown one. */
	String password(String user) {
		if (s.user.equals(user)) return s.password;
		String[] a = s.accounts.get(user);
		return a == null ? null : a[0];
	}

	String group(String user) {
		if (s.user.equals(user)) return "ADMIN";
		String[] a = s.accounts.get(user);
		return a == null ? null : a[1];
	}

	/** Whether a user may use an authority (remote, arch, ptz, search, setup): ADMIN always, else the table. */
	boolean allowed(String user, String authority) {
		String g = group(user);
		if (g == null) return false;
		if (g.equals("ADMIN")) return true;
		Integer v = s.authority.get(authority + (g.equals("MANAGER") ? "man" : "usr"));
		return v != null && v == 1;
	}

	String newSession(String user) {
		String id = randomHex(16);
		synchronized (sessions) {
			sessions.put(id, user);
		}
		return id;
	}

	String sessionUser(String id) {
		synchronized (sessions) {
			return sessions.get(id);
		}
	}

	// ---- Digest (RFC 2617, qop auth or none) and MD5

	/** The user a Digest Authorization header proves, or null. */
	String checkDigest(String authorization, String method) {
		Map<String, String> p = new HashMap<>();
		for (String part : authorization.substring(authorization.indexOf(' ') + 1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			int eq = part.indexOf('=');
			if (eq > 0) p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
		}
		String user = p.get("username"), pw = password(user);
		if (pw == null || !nonce.equals(p.get("nonce")) || p.get("response") == null) return null;
		String ha1 = md5(user + ":" + p.get("realm") + ":" + pw), ha2 = md5(method + ":" + p.get("uri"));
		String expected = p.get("qop") == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return expected.equalsIgnoreCase(p.get("response")) && REALM.equals(p.get("realm")) ? user : null;
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
	}

	// ---- request log and event log

	void log(String line) {
		synchronized (requests) {
			if (requests.size() >= 2000) requests.remove(0);
			requests.add(line);
		}
	}

	List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	void event(long t, String code) {
		synchronized (events) {
			events.add(new Object[] { t, code });
		}
	}

	/** Events from..to (epoch s, to 0 = no end) whose type passes the filter, oldest first (or newest first). */
	List<Object[]> events(long from, long to, java.util.function.IntPredicate type, boolean newestFirst) {
		List<Object[]> l = new ArrayList<>();
		synchronized (events) {
			for (Object[] e : events) {
				long t = (Long) e[0];
				if (t >= from && (to == 0 || t <= to) && t <= System.currentTimeMillis() / 1000
						&& type.test(Integer.parseInt(((String) e[1]).split("\\.")[0])))
					l.add(e);
			}
		}
		l.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		if (newestFirst) java.util.Collections.reverse(l);	// the later of two in one second comes first
		return l;
	}

	// ---- recordings

	boolean recorded(int ch0, long t) {
		return recorded(ch0, t, t + 1);
	}

	/** Whether the channel (0-based) recorded anything in from..to (epoch s, to excluded) up to now. */
	boolean recorded(int ch0, long from, long to) {
		long now = System.currentTimeMillis() / 1000 + 1;
		for (long[] r : s.recordings.getOrDefault(ch0 + 1, List.of()))
			if (from < Math.min(r[1], now) && to > r[0]) return true;
		return false;
	}

	/** The nearest recorded second of the channels in the mask from t on (forward) or back (backward), or -1. */
	long nextRecorded(int mask, long t, boolean forward) {
		long best = -1, now = System.currentTimeMillis() / 1000;
		for (int ch = 0; ch < s.channels; ch++) {
			if ((mask & (1 << ch)) == 0) continue;
			for (long[] r : s.recordings.getOrDefault(ch + 1, List.of())) {
				long end = Math.min(r[1], now);	// last recorded second is end - 1
				long c = forward ? (t < r[0] ? r[0] : t < end ? t : -1) : (t >= end ? end - 1 : t >= r[0] ? t : -1);
				if (c >= r[0] && c < end && (best < 0 || (forward ? c < best : c > best))) best = c;
			}
		}
		return best;
	}

	// ---- PTZ

	/** Runs a PTZ command on a channel (0-based); false for an unknown command. */
	synchronized boolean ptzCommand(int ch, int cmd, int speed, int preset) {
		long[] p = ptz[ch];
		fold(p);
		int sp = Math.max(1, speed);
		int[][] dir = { { -1, 0 }, { 1, 0 }, { 0, 1 }, { 0, -1 } };	// left, right, up, down
		if (cmd >= 0 && cmd <= 3) {
			move(p, dir[cmd][0] * sp, dir[cmd][1] * sp, 0);
		} else if (cmd == 4 || cmd == 5) {
			move(p, 0, 0, cmd == 4 ? -sp : sp);
		} else if (cmd >= 6 && cmd <= 9) {	// left-up, left-down, right-up, right-down
			move(p, cmd < 8 ? -sp : sp, cmd % 2 == 0 ? sp : -sp, 0);
		} else if (cmd >= 10 && cmd <= 13) {	// iris open/close, focus near/far
			p[cmd < 12 ? 4 : 3] += (cmd % 2 == 0 ? sp : -sp) * (cmd < 12 ? 1 : -1);
		} else if (cmd == 14) {
			p[5] = 0;
		} else if (cmd == 15) {
			presets.put(ch + "." + preset, new int[] { (int) p[0], (int) p[1], (int) p[2] });
		} else if (cmd == 16) {
			presets.remove(ch + "." + preset);
		} else if (cmd == 17) {
			int[] q = presets.get(ch + "." + preset);
			if (q == null) return false;
			p[0] = q[0]; p[1] = q[1]; p[2] = q[2];
		} else if (cmd >= 24 && cmd <= 33 || cmd == 36 || cmd == 37) {	// continuous (36/37 focus near/far): runs until STOP
			if (p[5] != cmd) p[7] = System.currentTimeMillis();	// the same command resent keeps its start
			p[5] = cmd;
			p[6] = sp;
		} else {
			return false;
		}
		return true;
	}

	/** Focus buttons of the camera: one-push focus sets the focus from the zoom, home sets it back to 0. */
	synchronized boolean focusCommand(int ch, String cmd) {
		if ("image_focus_one_push".equals(cmd)) ptz[ch][3] = ptz[ch][2] * 10;
		else if ("image_focus_home".equals(cmd)) ptz[ch][3] = 0;
		else return false;
		return true;
	}

	synchronized int[] ptz(int ch) {
		long[] p = ptz[ch];
		fold(p);
		return new int[] { (int) p[0], (int) p[1], (int) p[2], (int) p[3], (int) p[4], (int) p[5] };
	}

	/** Adds the movement of a running continuous command up to now: speed units per second. */
	private static void fold(long[] p) {
		if (p[5] == 0) return;
		long now = System.currentTimeMillis(), units = (now - p[7]) * p[6] / 1000;
		if (units == 0) return;
		int c = (int) p[5];
		int dx = c == 24 || c == 30 || c == 31 ? -1 : c == 25 || c == 32 || c == 33 ? 1 : 0;
		int dy = c == 26 || c == 30 || c == 32 ? 1 : c == 27 || c == 31 || c == 33 ? -1 : 0;
		int dz = c == 29 ? 1 : c == 28 ? -1 : 0;
		move(p, dx * units, dy * units, dz * units);
		p[3] += (c == 37 ? 1 : c == 36 ? -1 : 0) * units;
		p[7] += units * 1000 / p[6];
	}

	/** Pan wraps at +-180, tilt stops at +-90, zoom stays within 1..32. */
	private static void move(long[] p, long pan, long tilt, long zoom) {
		p[0] = Math.floorMod(p[0] + pan + 180, 360) - 180;
		p[1] = Math.max(-90, Math.min(90, p[1] + tilt));
		p[2] = Math.max(1, Math.min(32, p[2] + zoom));
	}
}
