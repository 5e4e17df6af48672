/*
 * Sends the app's request classes through RequestManager's Volley queue, with NfOkHttpStack as the
 * HTTP stack, to a local DvrStandIn server. It then runs the app's parsing and checks the parsed
 * maps and the ITX globals they fill. start binds the server to free ports and points
 * RequestManager at the stack. send adds one request and pumps the main looper until a listener
 * stores an answer in result. Tests that need other server settings stop the server started by
 * setUp and start another one, which changes port.
 */
package com.dallaria.httpapi.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.dvr.DvrStandIn;

/** The DVR api requests as the app sends them (through RequestManager, NfOkHttpStack) against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NfApiRequestTest {

	private DvrStandIn dvr;
	private String host = "127.0.0.1";
	private int port;
	/**
	 * Holds the last answer, either a String or a VolleyError; send resets it to null, so a
	 * non-null value means this request was answered.
	 */
	private final AtomicReference<Object> result = new AtomicReference<Object>();
	private final Response.Listener<String> listener = r -> result.set(r);
	private final Response.ErrorListener errorListener = e -> result.set(e);

	private void start(DvrStandIn.Settings s) throws Exception {
		// Port 0 lets the OS choose free ports; httpPort() reads the port actually bound.
		s.httpPort = 0;
		s.rtspPort = 0;
		dvr = new DvrStandIn(s);
		dvr.start();
		port = dvr.httpPort();
		// Runs on every start, so each new server gets a RequestManager with NfOkHttpStack set.
		RequestManager.init(RuntimeEnvironment.getApplication());
		RequestManager.getInstance().setHttpStack(new NfOkHttpStack());
	}

	@Before
	public void setUp() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		// Video loss on key 2; the live status test reads it at index 1 of ITX.actVloss.
		s.videoLoss.add(2);
		s.model = "IPX_0804";
		start(s);
	}

	@After
	public void tearDown() {
		dvr.stop();
	}

	/** Adds the request as the app does and runs the main looper until Volley delivers. */
	private Object send(Request<?> r, String user, String pw) {
		((NfApiStringRequest) r).setUserNamePassword(user, pw);
		result.set(null);
		RequestManager.getInstance().getRequestQueue().add(r);
		// Up to 1500 rounds of 10 ms, about 15 s in total; Volley delivers on the main looper,
		// which Robolectric runs only when idled.
		for (int i = 0; i < 1500 && result.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		return result.get();
	}

	private Map<String, String> sendOk(Request<?> r) {
		// admin/1234 is the account the default settings accept; wrongPasswordEndsInAuthFailure
		// shows another password failing.
		Object o = send(r, "admin", "1234");
		assertTrue("answer: " + o, o instanceof String);
		return NfApiStringRequest.parseString((String) o);
	}

	@Test
	public void liveStatusFillsVideoLossAndDvrTime() throws Exception {
		Map<String, String> map = sendOk(new NfApiLiveStatusRequest(Request.Method.GET, "http", host, port, listener, errorListener));
		int resultChkConn = NfApiStringRequest.checkResponse(map);
		NfApiLiveStatusRequest.procLiveStatus(map, resultChkConn);

		assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, resultChkConn);
		assertEquals("0", ITX.actVloss[0]);
		assertEquals("1", ITX.actVloss[1]);
		// The DVR time reported is the current time, within five seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ITX.curr_gmttime) < 5);
	}

	@Test
	public void infoJsSetsModelAndAsksHandlerForCameraAuthority() throws Exception {
		final List<Integer> whats = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		Map<String, String> map = NfApiInfoJsRequest.parseInfoJs((String) send(
				new NfApiInfoJsRequest(Request.Method.GET, "http", host, port, listener, errorListener, handler), "admin", "1234"));
		NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);
		// Idles the looper so the messages the request posted to the handler reach whats.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("IPX_0804", map.get("model"));
		assertEquals("IPX_0804", ITX.infoModel);
		assertEquals(4, ITX.infoDVRChannel);
		assertTrue(ITX.infoSupportWebra2);
		// The handler receives exactly one message, with what -80.
		assertEquals("[-80]", whats.toString());
	}

	@Test
	public void timezoneAnswerBuildsTheDvrZone() throws Exception {
		Map<String, String> map = sendOk(new NfApiTimezoneRequest(Request.Method.GET, "http", host, port, listener, errorListener));
		MyTimeZoneManager tz = NfApiTimezoneRequest.procTimeZone(map);

		// The DVR zone's raw offset is nine hours in milliseconds.
		assertEquals(9 * 3600 * 1000, tz.getTimezone(System.currentTimeMillis()).getRawOffset());
	}

	@Test
	public void timelineMarksRecordedSlotsPerChannel() throws Exception {
		dvr.stop();
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		// Rounds down to a multiple of 86400, the start of a UTC day.
		long day = 1_700_000_000L - 1_700_000_000L % 86400;
		s.recordings.put(1, new ArrayList<long[]>(List.of(new long[] { day + 3600, day + 7200 })));
		start(s);

		Map<String, String> map = sendOk(new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", host, port,
				NfApiSearchByTimeLineRequest.makeParam(day, 600, 144, 1), listener, errorListener));
		String rt = map.get("RTRes");

		// One 144-character row per channel of the four-channel default model, joined into one
		// string.
		assertEquals(4 * 144, rt.length());
		// The recording from day+3600 to day+7200 fills slots 3600/600 = 6 up to 7200/600 = 12
		// exclusive: six 0s, then six 1s.
		assertEquals("000000111111000", rt.substring(0, 15));
		assertTrue(rt.substring(144).matches("0*"));

		NfApiSearchTimelineRequest tl = new NfApiSearchTimelineRequest(Request.Method.POST, "http", host, port, null, errorListener);
		tl.setParams(day, 600, 144, true);
		// makeJSON splits the joined string into one 144-character row per channel.
		JsonArray rows = tl.makeJSON("RTRes=" + rt).getAsJsonArray("RTRes");	// one row per channel
		assertEquals(4, rows.size());
		assertEquals(rt.substring(0, 144), rows.get(0).getAsString());
	}

	/** Each request sends its own parameters (also one built without a scheme, and when another is built before it
	 * goes out); a Digest nonce with '=' padding is answered whole; a camera-model answer is read to its last line. */
	@Test
	public void requestsKeepTheirPartsWhole() throws Exception {
		NfApiStringRequest info = new NfApiStringRequest(Request.Method.POST, host, port, "/cgi-bin/webra_fcgi.fcgi",
				NfApiSystemInfoRequest.makeParam(), listener, errorListener);
		// Built but never sent, so the info request's parameters must stay intact when another
		// request is built before it goes out.
		new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", host, port, NfApiSearchByTimeLineRequest.makeParam(0, 600, 144, 1),
				listener, errorListener);
		assertEquals("IPX_0804", sendOk(info).get("model"));

		Map<String, String> challenge = new HashMap<String, String>();
		challenge.put("WWW-Authenticate", "Digest realm=\"SmartView\", nonce=\"MTIzNA==\", qop=\"auth\"");
		info.setChallengeHeader(challenge);
		// The nonce, with its '=' padding, must appear unchanged inside the Authorization header.
		assertTrue(info.getHeaders().get("Authorization").contains("nonce=\"MTIzNA==\""));

		NfApiCameraNameRequest.parseCameraName("model0=A\r\nmodel1=B");
		// The last line has no trailing CRLF, yet its model is still stored.
		assertEquals("B", ITX.CAMERA_MODEL[1]);
	}

	@Test
	public void ptzAndFocusMoveTheCamera() throws Exception {
		NfApiPtzRequest ptz = new NfApiPtzRequest(Request.Method.POST, "http", host, port, listener, errorListener);
		NfApiFocusRequest focus = new NfApiFocusRequest(Request.Method.POST, "http", host, port, listener, errorListener);
		// Built but never sent, as in requestsKeepTheirPartsWhole.
		new NfApiCameraNameRequest(Request.Method.POST, "http", host, port, listener, errorListener);
		int zoom = dvr.ptz(1)[2];
		ptz.setPtz(1, 5, 3, 0, 0, 0);	// zoom tele, as LiveViewActivity sends it
		sendOk(ptz);
		focus.setChannel(1);
		focus.setCmd("image_focus_one_push");
		Map<String, String> map = sendOk(focus);

		assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, NfApiStringRequest.checkResponse(map));
		assertEquals(zoom + 3, dvr.ptz(1)[2]);
		// Index 2 of the server's PTZ state moves by the zoom step of 3, and index 3 ends at ten
		// times that zoom after the one-push focus.
		assertEquals((zoom + 3) * 10, dvr.ptz(1)[3]);
	}

	@Test
	public void returnCodeMapsToTheAppsResult() throws Exception {
		NfApiPtzRequest ptz = new NfApiPtzRequest(Request.Method.POST, "http", host, port, listener, errorListener);
		// Channel 9 does not exist, so the server's return code maps to REQ_PARAMETER_ERR.
		ptz.setPtz(9, 1, 1, 0, 0, 0);	// no such channel
		assertEquals(NfApiStringRequest.REQ_PARAMETER_ERR, NfApiStringRequest.checkResponse(sendOk(ptz)));

		dvr.stop();
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.accounts.put("guest", new String[] { "pw", "USER" });
		start(s);
		ptz = new NfApiPtzRequest(Request.Method.POST, "http", host, port, listener, errorListener);
		ptz.setPtz(0, 1, 1, 0, 0, 0);
		// The guest USER login passes HTTP authentication, so the PTZ refusal arrives in the
		// response body and maps to AUTHENTICATION_ERR.
		Map<String, String> map = NfApiStringRequest.parseString((String) send(ptz, "guest", "pw"));
		assertEquals(NfApiStringRequest.AUTHENTICATION_ERR, NfApiStringRequest.checkResponse(map));
	}

	@Test
	public void digestAnswersTheChallengeWhenBasicIsRefused() throws Exception {
		dvr.stop();
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.basicAuth = false;
		start(s);

		Map<String, String> map = sendOk(new NfApiLiveStatusRequest(Request.Method.GET, "http", host, port, listener, errorListener));

		assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, NfApiStringRequest.checkResponse(map));
		// The server's request log shows the first try refused and the retry carrying a Digest
		// Authorization.
		assertTrue(dvr.requests().toString(), dvr.requests().get(0).contains("auth=bad"));
		assertTrue(dvr.requests().toString(), dvr.requests().get(1).contains("auth=Digest"));
	}

	@Test
	public void wrongPasswordEndsInAuthFailure() throws Exception {
		Object o = send(new NfApiLiveStatusRequest(Request.Method.GET, "http", host, port, listener, errorListener), "admin", "nope");

		// A wrong password ends in AuthFailureError, delivered through errorListener rather than
		// as an answer.
		assertTrue("answer: " + o, o instanceof AuthFailureError);
	}

	@Test
	public void httpsDvrFailsOverHttpThenAnswersOverHttps() throws Exception {
		File ks = File.createTempFile("dvr", ".p12");
		// Deleted first so that keytool can create the keystore at a path where no file exists
		// yet.
		ks.delete();
		// The JDK's keytool generates a self-signed RSA key pair into a PKCS12 file.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dvr", "-keyalg", "RSA",
				"-dname", "CN=dvr", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
				.inheritIO().start().waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, "secret".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "secret".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		// Server-side TLS context with that key; the null trust managers and null random fall back
		// to the defaults.
		sc.init(kmf.getKeyManagers(), null, null);
		final int plain = port;
		// The DVR behind TLS with its own certificate: each connection is relayed to the stand-in's http port.
		try (final ServerSocket tls = sc.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						// Each accepted TLS connection gets a plain connection to the server's
						// http port, with a pipe in each direction.
						Socket c = tls.accept(), d = new Socket(host, plain);
						pipe(c.getInputStream(), d.getOutputStream(), d);
						pipe(d.getInputStream(), c.getOutputStream(), c);
					}
				} catch (Exception e) {
					// closed
				}
			});
			accept.setDaemon(true);
			accept.start();

			// Plain http sent to the TLS port gets no usable answer and fails as
			// NoConnectionError.
			Object o = send(new NfApiLiveStatusRequest(Request.Method.GET, "http", host, tls.getLocalPort(), listener, errorListener), "admin", "1234");
			assertTrue("answer: " + o, o instanceof NoConnectionError);
			port = tls.getLocalPort();
			// The same port answers over https, so the request succeeds with the self-signed
			// certificate.
			Map<String, String> map = sendOk(new NfApiLiveStatusRequest(Request.Method.GET, "https", host, port, listener, errorListener));
			assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, NfApiStringRequest.checkResponse(map));
		}
	}

	private static void pipe(final InputStream in, final OutputStream out, final Socket to) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				// read returns -1 at end of stream, which ends the loop; a 4096-byte buffer never
				// makes it return 0.
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			} catch (Exception e) {
				// closed
			}
			try {
				// Closing the other socket ends the read in the opposite pipe, so both threads
				// finish.
				to.close();
			} catch (Exception e) {
				// closed
			}
		});
		// Daemon threads do not keep the JVM alive if a socket never closes.
		t.setDaemon(true);
		t.start();
	}
}
