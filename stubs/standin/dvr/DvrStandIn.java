/*
 * Stand-in for the DVR device (a device, not a served package): the HTTP API, the info .js, the
 * webra2 login, the setup pages and the RTSP server with interleaved RTP that the app, the RTSP
 * demo and the RTSP tools talk to on this machine. Its answers come from its own state (users,
 * channels, video loss, recordings, event log, PTZ positions); the video is drawn and encoded
 * here with jcodec.
 */
package standin.dvr;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Starts the DVR stand-in: <code>new DvrStandIn(settings).start()</code>, then {@link #httpPort()},
 * {@link #rtspPort()}, {@link #requests()} and {@link #stop()}.
 */
public class DvrStandIn {

	/** What the device is; every field has a default, {@link #parse(String[])} reads the command line. */
	public static class Settings {
		public int httpPort = 8080;			// 0 = a free port
		public int rtspPort = 8554;			// 0 = a free port
		public String user = "admin";		// the ADMIN account
		public String password = "1234";
		/** Further accounts: name -> {password, group (ADMIN, MANAGER or USER)}. */
		public Map<String, String[]> accounts = new LinkedHashMap<>();
		/** Authority table, keys as usrauthority answers them (remoteusr, ptzman, ...), 1 = allowed. */
		public Map<String, Integer> authority = new LinkedHashMap<>();
		public int channels = 4;
		public String model = "ANF_1604";
		public String swver = "1.0.0.57";	// firmware; e.g. 3901.0.0.57 gives the app's continuous PTZ (joystick)
		public boolean webra2 = true;
		public boolean basicAuth = true;	// false: Basic is refused, only Digest is taken
		public boolean https = false;		// true: the HTTP port speaks HTTPS (a self-signed certificate)
		public boolean seed = false;		// true: OPTIONS announces SEED_128/video1 and video frames are encrypted
		public TreeSet<Integer> videoLoss = new TreeSet<>();	// 1-based channels
		/** 1-based channel -> {start, end} epoch seconds; end Long.MAX_VALUE = still recording. */
		public Map<Integer, List<long[]>> recordings = new TreeMap<>();
		/** Initial event log entries: {epoch seconds, log code "type.param1.param2.who"}. */
		public List<Object[]> events = new ArrayList<>();
		public String tzName = "KST";
		public int tzOffsetMinutes = 540;
		public int tzIdx = 0;
		public String mac = "020000000001";
		public String ddns = null;			// HOST:PORT system.manage reports as its DDNS address; null = itself
		public int fps = 10;
		public int runSeconds = 3600;		// main() only: the process ends after this

		public Settings() {
			for (String a : new String[] { "remote", "arch", "ptz", "search", "setup" }) {
				authority.put(a + "man", 1);
				authority.put(a + "usr", a.equals("remote") || a.equals("search") ? 1 : 0);
			}
		}

		/**
		 * --http N --rtsp N --user U --password P --account name:pw:GROUP --authority ptzusr=1,...
		 * --channels N --model M --swver V --webra2 on|off --basic on|off --https on|off --seed on|off --vloss 2,3
		 * --rec CH=FROM..TO[,FROM..TO] (TO empty: still recording) --event CODE@TIME
		 * --tz NAME+HH:MM --tz-idx N --mac HEX --ddns HOST:PORT --fps N --for SECONDS.
		 * A TIME is epoch seconds, now, now-2h / now+30m / now-90s, or 2026-12-17T08:00[:00] in the DVR's zone.
		 */
		public static Settings parse(String[] args) {
			Settings s = new Settings();
			boolean recGiven = false;
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; i + 1 < args.length; i += 2) {
				String k = args[i], v = args[i + 1];
				switch (k) {
				case "--http": s.httpPort = Integer.parseInt(v); break;
				case "--rtsp": s.rtspPort = Integer.parseInt(v); break;
				case "--user": s.user = v; break;
				case "--password": s.password = v; break;
				case "--account": {
					String[] p = v.split(":", 3);
					s.accounts.put(p[0], new String[] { p[1], p.length > 2 ? p[2] : "USER" });
					break;
				}
				case "--authority":
					for (String kv : v.split(",")) {
						String[] p = kv.split("=");
						s.authority.put(p[0].trim(), Integer.parseInt(p[1].trim()));
					}
					break;
				case "--channels": s.channels = Integer.parseInt(v); break;
				case "--model": s.model = v; break;
				case "--swver": s.swver = v; break;
				case "--webra2": s.webra2 = on(v); break;
				case "--basic": s.basicAuth = on(v); break;
				case "--https": s.https = on(v); break;
				case "--seed": s.seed = on(v); break;
				case "--vloss":
					for (String c : v.split(","))
						if (!c.isEmpty()) s.videoLoss.add(Integer.parseInt(c.trim()));
					break;
				case "--rec": {
					recGiven = true;
					String[] p = v.split("=", 2);
					List<long[]> l = s.recordings.computeIfAbsent(Integer.parseInt(p[0].trim()), c -> new ArrayList<>());
					for (String r : p[1].split(",")) {
						String[] fromTo = r.split("\\.\\.", -1);
						l.add(new long[] { s.time(fromTo[0], now),
								fromTo.length < 2 || fromTo[1].isEmpty() ? Long.MAX_VALUE : s.time(fromTo[1], now) });
					}
					break;
				}
				case "--event": {
					int at = v.lastIndexOf('@');
					s.events.add(new Object[] { at < 0 ? now : s.time(v.substring(at + 1), now), at < 0 ? v : v.substring(0, at) });
					break;
				}
				case "--tz": {
					int sign = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
					s.tzName = v.substring(0, sign);
					String[] hm = v.substring(sign + 1).split(":");
					s.tzOffsetMinutes = (v.charAt(sign) == '-' ? -1 : 1)
							* (Integer.parseInt(hm[0]) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1]) : 0));
					break;
				}
				case "--tz-idx": s.tzIdx = Integer.parseInt(v); break;
				case "--mac": s.mac = v; break;
				case "--ddns": s.ddns = v; break;
				case "--fps": s.fps = Integer.parseInt(v); break;
				case "--for": s.runSeconds = Integer.parseInt(v); break;
				default: throw new IllegalArgumentException("unknown setting " + k);
				}
			}
			if (!recGiven)
				s.recordSinceHoursAgo(6, now);
			return s;
		}

		/** Every channel recorded from the given hours ago on, still recording (the default of parse). */
		public Settings recordSinceHoursAgo(int hours, long now) {
			for (int ch = 1; ch <= channels; ch++)
				recordings.computeIfAbsent(ch, c -> new ArrayList<>()).add(new long[] { now - hours * 3600L, Long.MAX_VALUE });
			return this;
		}

		private static boolean on(String v) {
			return v.equals("on") || v.equals("1") || v.equals("true");
		}

		/** Epoch seconds of a TIME as parse() describes it. */
		public long time(String t, long now) {
			t = t.trim();
			if (t.matches("\\d+"))
				return Long.parseLong(t);
			if (t.startsWith("now")) {
				if (t.length() == 3)
					return now;
				long n = Long.parseLong(t.substring(4, t.length() - 1));
				char unit = t.charAt(t.length() - 1);
				n *= unit == 'h' ? 3600 : unit == 'm' ? 60 : 1;
				return t.charAt(3) == '-' ? now - n : now + n;
			}
			return LocalDateTime.parse(t).toEpochSecond(ZoneOffset.ofTotalSeconds(tzOffsetMinutes * 60));
		}
	}

	private final DvrState state;
	private DvrHttp http;
	private DvrRtsp rtsp;

	public DvrStandIn(Settings settings) {
		state = new DvrState(settings);
	}

	public void start() throws IOException {
		http = new DvrHttp(state);
		rtsp = new DvrRtsp(state);
	}

	public int httpPort() {
		return http.port();
	}

	public int rtspPort() {
		return rtsp.port();
	}

	/** Stops both servers and every streaming thread. */
	public void stop() {
		if (rtsp != null) rtsp.stop();
		if (http != null) http.stop();
	}

	/** Requests received, oldest first, one line each: protocol, method, URI, user, auth and cookie. */
	public List<String> requests() {
		return state.requests();
	}

	/** PTZ position of a channel (0-based, as the API numbers them): {pan, tilt, zoom, focus, iris}. */
	public int[] ptz(int ch) {
		return state.ptz(ch);
	}

	/** Settings from the arguments, or (with none) from the system property dvr.args, split at blanks. */
	public static void main(String[] args) throws Exception {
		if (args.length == 0 && System.getProperty("dvr.args") != null)
			args = System.getProperty("dvr.args").trim().split("\\s+");
		Settings s = Settings.parse(args);
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		System.out.println("DVR stand-in " + s.model + ": http " + dvr.httpPort() + ", rtsp " + dvr.rtspPort()
				+ ", " + s.channels + " channels, user " + s.user + ", for " + s.runSeconds + " s");
		Thread.sleep(s.runSeconds * 1000L);
		dvr.stop();
	}
}
