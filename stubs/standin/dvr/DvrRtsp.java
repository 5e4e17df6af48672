/*
 * Part of the DVR stand-in (see DvrStandIn): the RTSP server. OPTIONS, DESCRIBE (SDP with
 * a=control per track), SETUP (Session, interleaved transport), PLAY, PAUSE, TEARDOWN and
 * GET_PARAMETER over TCP, Digest on DESCRIBE and SETUP, a session served on whichever connection
 * names it; after PLAY it sends interleaved RTP ('$', channel 0, PT 96, marker on a frame's last
 * packet) carrying ITX frames, live or from the recordings at Pb_start_time, in the asked
 * direction and speed.
 */
package standin.dvr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

class DvrRtsp {
	private static final int RTP_CHUNK = 1388;	// frame bytes per RTP packet (1400 with the RTP header)

	private final DvrState st;
	private final ServerSocket server;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	/** Sessions given out, by id: the connection serving each now (a session outlives its connection). */
	private final Map<String, Conn> sessions = new ConcurrentHashMap<>();
	private volatile boolean running = true;

	DvrRtsp(DvrState st) throws IOException {
		this.st = st;
		server = new ServerSocket(st.s.rtspPort, 50, InetAddress.getLoopbackAddress());
		st.rtspPort = server.getLocalPort();
		Thread t = new Thread(this::accept, "dvr-rtsp");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ignore) {
		}
		for (Conn c : conns) c.close();
	}

	private void accept() {
		while (running) {
			try {
				Conn c = new Conn(server.accept());
				conns.add(c);
				Thread t = new Thread(c::serve, "dvr-rtsp-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!running) return;
			}
		}
	}

	/** What a PLAY asked for. */
	private static class Play {
		boolean playback, forward = true, iOnly;
		int vmask = 1, amask, speed = 1, stream = 2;
		long start, end;
	}

	private class Conn {
		final Socket sock;
		final InputStream in;
		final OutputStream out;
		final Object lock = new Object();
		final int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
		String session, user, area = "0";
		boolean playing, open = true;
		Play play = new Play();
		int generation, rtpSeq = 1 + (int) (Math.random() * 30000);
		Thread streamer;

		Conn(Socket sock) throws IOException {
			this.sock = sock;
			in = new BufferedInputStream(sock.getInputStream());
			out = new BufferedOutputStream(sock.getOutputStream(), 65536);
		}

		void close() {
			synchronized (lock) {
				if (!open) return;
				open = false;
				lock.notifyAll();
			}
			try {
				sock.close();
			} catch (IOException ignore) {
			}
			conns.remove(this);
			if (user != null) st.event(System.currentTimeMillis() / 1000, "11.0." + area + "." + user);
		}

		void serve() {
			try {
				while (open) {
					Map<String, String> h = new LinkedHashMap<>();
					String line = readRequest(h);
					if (line == null) break;
					String[] r = line.split(" ");
					if (r.length < 2) continue;
					if (!handle(r[0], r[1], h)) break;
				}
			} catch (IOException | RuntimeException e) {
				// the client went away
			}
			close();
		}

		/** Reads one request (request line and headers, body skipped), skipping interleaved data; null at the end. */
		String readRequest(Map<String, String> headers) throws IOException {
			int b;
			while ((b = in.read()) == '$') {
				in.read();
				int len = in.read() << 8 | in.read();
				in.skipNBytes(len);
			}
			if (b < 0) return null;
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			line.write(b);
			String first = null;
			while (true) {
				while ((b = in.read()) >= 0 && b != '\n') line.write(b);
				if (b < 0) return null;
				String s = line.toString(StandardCharsets.ISO_8859_1).trim();
				line.reset();
				if (first == null) {
					if (s.isEmpty()) continue;
					first = s;
				} else if (s.isEmpty()) {
					break;
				} else if (s.indexOf(':') > 0) {
					headers.put(s.substring(0, s.indexOf(':')).trim().toLowerCase(), s.substring(s.indexOf(':') + 1).trim());
				}
			}
			if (headers.containsKey("content-length")) in.skipNBytes(Integer.parseInt(headers.get("content-length")));
			return first;
		}

		/** Answers one request; false when the connection is to end. */
		boolean handle(String method, String uri, Map<String, String> h) throws IOException {
			String cseq = h.getOrDefault("cseq", "0");
			String auth = h.get("authorization");
			String who = auth == null ? null : auth.startsWith("Digest") ? st.checkDigest(auth, method) : null;
			st.log("RTSP " + method + " " + uri + " user=" + (who != null ? who : user != null ? user : "-")
					+ " auth=" + (auth == null ? "none" : who == null ? "bad" : "Digest") + " session=" + h.getOrDefault("session", "-"));
			Map<String, String> rh = new LinkedHashMap<>();
			switch (method) {
			case "OPTIONS":
				rh.put("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER");
				if (st.s.seed) rh.put("Security-Type", "SEED_128/video1");
				return respond(cseq, 200, "OK", rh, null);
			case "DESCRIBE":
			case "SETUP":
				if (who == null && (auth != null || method.equals("DESCRIBE") || user == null)) {
					if (auth != null && auth.contains("username=\""))
						st.event(System.currentTimeMillis() / 1000, "28." + auth.replaceAll(".*username=\"([^\"]*)\".*", "$1") + ".20.SYSTEM");
					rh.put("WWW-Authenticate", "Digest realm=\"" + DvrState.REALM + "\", nonce=\"" + st.nonce + "\"");
					return respond(cseq, 401, "Unauthorized", rh, null);
				}
				if (user == null) {
					user = who;
					area = uri.contains("/playback") ? "1" : "0";
					st.event(System.currentTimeMillis() / 1000, "10.0." + area + "." + user);
				}
				if (method.equals("DESCRIBE")) {
					rh.put("Content-Type", "application/sdp");
					rh.put("Content-Base", uri + "/");
					return respond(cseq, 200, "OK", rh, sdp());
				}
				if (session == null) sessions.put(session = Integer.toString(10000000 + (int) (Math.random() * 89999999)), this);
				String tr = h.getOrDefault("transport", "");
				rh.put("Session", session);
				rh.put("Transport", "RTP/AVP/TCP;unicast;" + (tr.contains("interleaved=") ? tr.replaceAll(".*(interleaved=[0-9-]+).*", "$1") : "interleaved=0-1"));
				return respond(cseq, 200, "OK", rh, null);
			case "PLAY":
			case "PAUSE":
			case "TEARDOWN":
			case "GET_PARAMETER":
				String sid = h.getOrDefault("session", "").split(";")[0].trim();
				Conn owner = sessions.get(sid);
				if (owner == null) {
					return respond(cseq, 454, "Session Not Found", rh, null);
				}
				if (owner != this) take(owner);
				rh.put("Session", session);
				if (method.equals("GET_PARAMETER")) {
					rh.put("time_zone", Integer.toString(st.s.tzIdx));
					rh.put("dst_onoff", "0");
					return respond(cseq, 200, "OK", rh, null);
				}
				if (method.equals("PLAY")) {
					rh.put("Range", "npt=0.000-");
					boolean ok = respond(cseq, 200, "OK", rh, null);
					play(uri);
					return ok;
				}
				synchronized (lock) {	// no frame follows a PAUSE or TEARDOWN answer
					playing = false;
					respond(cseq, 200, "OK", rh, null);
				}
				if (method.equals("TEARDOWN")) sessions.remove(session);
				return method.equals("PAUSE");
			default:
				return respond(cseq, 501, "Not Implemented", rh, null);
			}
		}

		/** Serves another connection's session from here on: its media stop there and follow a PLAY here. */
		void take(Conn o) {
			if (session != null) sessions.remove(session);	// one session a connection
			synchronized (o.lock) {
				o.playing = false;
				session = o.session;
				o.session = null;
				play = o.play;
			}
			if (user == null) {
				user = o.user;
				area = o.area;
				st.event(System.currentTimeMillis() / 1000, "10.0." + area + "." + user);
			}
			sessions.put(session, this);
		}

		String sdp() {
			return "v=0\r\no=- " + st.started + " 1 IN IP4 127.0.0.1\r\ns=" + st.s.model + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
					+ "a=control:*\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track0\r\n"
					+ "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 PCMU/8000\r\na=control:track1\r\n";
		}

		boolean respond(String cseq, int code, String reason, Map<String, String> headers, String body) throws IOException {
			StringBuilder sb = new StringBuilder("RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\nServer: DVR stand-in\r\n");
			for (Map.Entry<String, String> e : headers.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			if (body != null) sb.append("Content-Length: ").append(b.length).append("\r\n");
			sb.append("\r\n");
			synchronized (lock) {
				out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
				out.write(b);
				out.flush();
			}
			return true;
		}

		/** Takes the PLAY query (Live_... or Pb_... keys as DvrRtspClient builds them) and starts sending. */
		void play(String uri) {
			Play p = new Play();
			int q = uri.indexOf('?');
			if (q < 0) {
				p = play;	// a plain PLAY resumes what was asked last
			} else {
				Map<String, String> m = new HashMap<>();
				for (String kv : uri.substring(q + 1).split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1).replaceAll("/+$", ""));
				}
				p.playback = m.keySet().stream().anyMatch(k -> k.startsWith("Pb_"));
				String pre = p.playback ? "Pb_" : "Live_";
				p.vmask = (int) Long.decode(m.getOrDefault(pre + "video_channel_mask", "0x1")).longValue();
				p.amask = (int) Long.decode(m.getOrDefault(pre + "audio_channel_mask", "0x0")).longValue();
				p.iOnly = "1".equals(m.get("Iframe_only"));
				p.stream = Integer.parseInt(m.getOrDefault("Stream_index", "2"));
				p.start = Long.parseLong(m.getOrDefault("Pb_start_time", "0"));
				p.end = Long.parseLong(m.getOrDefault("Pb_end_time", "0"));
				String d = m.getOrDefault("Pb_direction", "Forward");
				p.forward = d.equalsIgnoreCase("Forward") || d.equals("1");
				p.speed = Math.max(1, Integer.parseInt(m.getOrDefault("Pb_speed", "1")));
			}
			synchronized (lock) {
				play = p;
				generation++;
				playing = true;
				lock.notifyAll();
				if (streamer == null) {
					streamer = new Thread(this::stream, "dvr-rtsp-stream");
					streamer.setDaemon(true);
					streamer.start();
				}
			}
		}

		/** Sends frames while playing: each masked channel at fps / (number of channels), at least 1 a second. */
		void stream() {
			Map<Integer, DvrVideo.Channel> enc = new HashMap<>();
			int gen = -1;
			long mediaMs = 0, next = System.currentTimeMillis();
			try {
				while (running) {
					Play p;
					int g;
					synchronized (lock) {
						while (open && !playing) lock.wait(500);
						if (!open) return;
						p = play;
						g = generation;
					}
					int mask = p.vmask & ((1 << st.s.channels) - 1), n = Integer.bitCount(mask);
					int fps = Math.max(1, st.s.fps / Math.max(1, n));
					long period = 1000 / fps, now = System.currentTimeMillis();
					if (g != gen) {
						gen = g;
						enc.clear();
						mediaMs = p.playback ? (p.forward ? p.start : p.end) * 1000 : now;
						next = now;
					}
					List<byte[]> frames = new ArrayList<>();
					boolean ended = false;
					if (!p.playback) {
						mediaMs = now;
						for (int ch = 0; ch < st.s.channels; ch++)
							if ((mask & 1 << ch) != 0 && !st.s.videoLoss.contains(ch + 1))
								frames.add(channel(enc, ch, p, fps).frame(now, st.s.tzOffsetMinutes, false, 1, st.ptz(ch), fps));
					} else {
						long t = Math.floorDiv(mediaMs, 1000);
						boolean any = false;
						for (int ch = 0; ch < st.s.channels; ch++)
							any |= (mask & 1 << ch) != 0 && st.recorded(ch, t);
						if (!any) {	// a gap: on to the nearest recording in the direction asked
							long r = st.nextRecorded(mask, t, p.forward);
							if (r >= 0) mediaMs = r * 1000 + (p.forward ? 0 : 999);
							t = r;
						}
						if (t < 0 || (p.forward && p.end > 0 && t > p.end) || (!p.forward && p.start > 0 && t < p.start)) {
							ended = true;
							frames.add(DvrVideo.header(Integer.numberOfTrailingZeros(mask | 1 << 31), DvrVideo.CODEC_H264, DvrVideo.FRAME_END, 0, mediaMs, DvrVideo.RES_NTSC_CIF, fps, 0));
						} else {
							for (int ch = 0; ch < st.s.channels; ch++)
								if ((mask & 1 << ch) != 0 && st.recorded(ch, t))
									frames.add(channel(enc, ch, p, fps).frame(mediaMs, st.s.tzOffsetMinutes, true, p.speed, null, fps));
						}
					}
					for (int ch = 0; ch < st.s.channels && !ended && (p.forward && p.speed == 1); ch++)
						if ((p.amask & 1 << ch) != 0 && (!p.playback || st.recorded(ch, mediaMs / 1000)))
							frames.add(DvrVideo.audio(ch, mediaMs, (int) period));
					synchronized (lock) {
						if (!playing || generation != gen) continue;
						for (byte[] f : frames) writeFrame(st.s.seed && f[8] != DvrVideo.FRAME_AUDIO ? seed(f) : f, mediaMs);
						out.flush();
						if (ended) playing = false;
					}
					if (p.playback) mediaMs += (p.forward ? 1 : -1) * period * p.speed;
					next += period;
					long wait = next - System.currentTimeMillis();
					if (wait > 0) Thread.sleep(wait);
					else next = System.currentTimeMillis();
				}
			} catch (InterruptedException | IOException e) {
				close();
			}
		}

		DvrVideo.Channel channel(Map<Integer, DvrVideo.Channel> enc, int ch, Play p, int fps) {
			return enc.computeIfAbsent(ch, c -> new DvrVideo.Channel(c, p.iOnly ? 1 : fps));
		}

		/**
		 * SEED-128 over the first 128 bytes (whole blocks) after the ITX header. The key is password
		 * + user, its first 16 bytes, or filled up with the MAC's bytes and zeros when shorter.
		 */
		byte[] seed(byte[] f) {
			byte[] key = new byte[16], pu = (st.password(user) + user).getBytes(StandardCharsets.ISO_8859_1);
			byte[] mac = new byte[st.s.mac.length() / 2];
			for (int i = 0; i < mac.length; i++) mac[i] = (byte) Integer.parseInt(st.s.mac.substring(2 * i, 2 * i + 2), 16);
			System.arraycopy(pu, 0, key, 0, Math.min(16, pu.length));
			if (pu.length < 16) System.arraycopy(mac, 0, key, pu.length, Math.min(mac.length, 16 - pu.length));
			SEEDEngine engine = new SEEDEngine();
			engine.init(true, new KeyParameter(key));
			for (int off = 24; off + 16 <= Math.min(f.length, 24 + 128); off += 16)
				engine.processBlock(f, off, f, off);
			return f;
		}

		/** One frame as interleaved RTP packets: '$', channel 0, length, RTP header (PT 96, marker on the last). */
		void writeFrame(byte[] f, long ms) throws IOException {
			int ts = (int) (ms * 90);
			for (int off = 0; off < f.length; off += RTP_CHUNK) {
				int len = Math.min(RTP_CHUNK, f.length - off);
				boolean last = off + len >= f.length;
				byte[] h = { '$', 0, (byte) ((12 + len) >> 8), (byte) (12 + len), (byte) 0x80, (byte) ((last ? 0x80 : 0) | 96),
						(byte) (rtpSeq >> 8), (byte) rtpSeq, (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts,
						(byte) (ssrc >> 24), (byte) (ssrc >> 16), (byte) (ssrc >> 8), (byte) ssrc };
				rtpSeq = (rtpSeq + 1) & 0xffff;
				out.write(h);
				out.write(f, off, len);
			}
		}
	}
}
