/*
 * Fetches a text page from a device with HTTP Basic authentication, trying plain http first and,
 * if that cannot connect, once more over https. A single shared instance, built lazily by the
 * holder class, keeps the connection, the http/https choice and the last response code and message
 * in fields. DownloadHtml is synchronized because every call rewrites those fields, and the two
 * getters report what the latest call saw. For https, trustDvrCertificate and
 * DVR_HOSTNAME_VERIFIER pass a self-issued certificate and hand any other to the platform's
 * default checks.
 */
package com.dallaria.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CHttpUtil {
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	/** The DVR's own self-signed certificate names no host to check; any other certificate must name this host. */
	static final HostnameVerifier DVR_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			try {
				X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
				// Self-issued is judged only by equal issuer and subject names on the leaf
				// certificate at index 0; when they differ, the platform's default verifier
				// matches the host.
				return cert.getIssuerDN().equals(cert.getSubjectDN())
						|| HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			} catch (Exception e) {
				// getPeerCertificates throws when the peer was not authenticated; that, a
				// non-X.509 certificate, or any other failure rejects the host.
				return false;
			}
		}
	};

	static final int RETRY = 3;
	private int retry_count = RETRY;
	static final int CONNECTION_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 15000;
	private int mLastResponseCode = 0;
	private String mLastResponseMessage;
	private boolean useSSL = false;
	private HttpURLConnection conn = null;
	private CHttpUtil() {
		init();
	}

	/**
	 * The holder class loads on the first call, so the instance is built once and lazily, with no
	 * explicit locking.
	 */
	public static CHttpUtil getInstance() {
		return CHttpUtilHolder.cHttpUtil;
	}

	private static final class CHttpUtilHolder{
		private static final CHttpUtil cHttpUtil = new CHttpUtil();
	}

	/**
	 * Puts the instance back to plain http with response code 0 and an empty message, which is the
	 * state DownloadHtml starts from.
	 */
	public void init() {
		useSSL = false;
		mLastResponseCode = 0;
		mLastResponseMessage = new String();
	}
	
	/**
	 * Calls commons-codec's static Base64.encodeBase64 by reflection, so invoke ignores its
	 * receiver; any failure, such as the class being absent, is printed and yields null.
	 */
	private static String encodeBase64under8(byte[] binaryData)
	{
		String ret = null;
		try {
			Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class<?>[] parameterTypes = {byte[].class};
			Method encodeBase64 = Base64.getMethod("encodeBase64", parameterTypes);
			byte[] buf = (byte[])encodeBase64.invoke(Base64, binaryData);
			ret = new String(buf);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the body of a 200 response, or null for any other status, a timeout or a connection
	 * failure. The loop runs at most twice: a refused connection or other I/O failure over http
	 * sets useSSL and retries over https on the same port, where the same failure ends the call. A
	 * 401 reply returns null at once, with getLastResponseCode() giving 401 and no https attempt.
	 */
	@TargetApi(8)
	public synchronized String DownloadHtml(final String addr, final int port, final String path,
			final String username, final String password) {
		StringBuilder html = null;
		init();	// each call starts over http, with no response code left from an earlier one
		while (true) {
			boolean isTrying = false;
			// Cleared each pass so that, if opening fails, the finally block doesn't disconnect
			// the previous attempt's connection again.
			conn = null;
			URL url = null;
			try {
				if (useSSL == false) {
					logger.debug("Using http");
					url = new URL("http", addr, port, path);
					conn = (HttpURLConnection) url.openConnection();
				} else {
					logger.debug("Using https");
					url = new URL("https", addr, port, path);
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					// The socket factory and hostname verifier must be set before getResponseCode
					// below, since that call opens the connection.
					trustDvrCertificate(https);
					https.setHostnameVerifier(DVR_HOSTNAME_VERIFIER);
					conn = https;
				}

				// For example, admin and 1234 become admin:1234, which encodes to
				// YWRtaW46MTIzNA==.
				String userPassword = username + ":" + password;
				String encoding;
				// NO_WRAP keeps the value on one header line; API level 8 and below use the
				// reflective encoder instead.
				if (Build.VERSION.SDK_INT > 8) {
					encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
				} else {
					encoding = encodeBase64under8(userPassword.getBytes());
				}

				if (conn != null) {
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setUseCaches(false);
					conn.setRequestProperty("Authorization", "Basic " + encoding);

					// getResponseCode sends the request and waits up to the two timeouts; a -1,
					// meaning the reply isn't valid HTTP, is handled like a refused connection.
					mLastResponseCode = conn.getResponseCode();
					mLastResponseMessage = conn.getResponseMessage();
					if (mLastResponseCode == 200) {
						html = new StringBuilder();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						while (true) {
							String line = br.readLine();
							if (line == null)
								break;
							// readLine strips line terminators, so every line, the last included,
							// gets '\n' back and CRLF becomes LF.
							html.append(line + '\n');
						}
						br.close();
					} else if (mLastResponseCode == -1) { // Error
						throw new ConnectException();
					}
				}
				// Any non-200 code other than -1 leaves html null, so callers must check
				// getLastResponseCode to learn why.
				return html != null ? html.toString() : null;
			} catch (java.net.ConnectException e) {
				if (!useSSL) {
					logger.info("Switching from http to https");
					useSSL = true;
					isTrying = true;
				} else {
					logger.warn("Connection Error: " + url.toString());
					return null;
				}
			} catch (java.net.SocketTimeoutException e) {
				// A timeout or other socket error ends the call without an https attempt.
				logger.warn("Connection Error: " + url.toString());
				return null;
			} catch (java.net.SocketException e) {
				logger.warn("Connection Error: " + url.toString());
				return null;
			} catch (java.io.IOException e) {
				// Any other I/O failure over http also triggers the single https attempt; over
				// https it ends the call.
				if (!useSSL) {
					logger.info("Switching from http to https");
					useSSL = true;
					isTrying = true;
				} else {
					logger.warn("Connection Error: " + url.toString());
					return null;
				}
			} finally {
				// Runs after every pass, including those that return, so each attempt's connection
				// is released.
				if (conn != null)
					conn.disconnect();
			}

			if (isTrying)
				continue;
			else
				break;
		}
		return null;
	}

	/**
	 * Called for each https attempt before the connection opens. If building the context fails,
	 * the error is only printed, and the connection keeps its default socket factory and the
	 * platform's normal checks.
	 */
	private void trustDvrCertificate(HttpsURLConnection https) {
		// A trust manager that takes the DVR's own self-signed certificate; any other must chain to a trusted authority
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				// A chain whose chain[0] has equal issuer and subject names returns here with no
				// further check.
				if(!chain[0].getIssuerDN().equals(chain[0].getSubjectDN())) {
					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						// A null KeyStore makes the factory use the platform's default trusted
						// authorities; its first manager is taken as the X.509 one.
						tmf.init((KeyStore) null);
						((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
					} catch (GeneralSecurityException e) {
						// The cause is kept while the exception type matches what the interface
						// declares.
						throw new CertificateException("This is neither a self-signed certificate nor one a trusted authority signed", e);
					}
				}
			}
		} };

		// Install the trust manager on this connection alone
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// No key managers are given, so this side offers no client certificate.
			sc.init(null, trustManagers, new SecureRandom());
			https.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by DownloadHtml from getResponseCode; stays 0 if init ran and no attempt reached a
	 * response.
	 */
	public int getLastResponseCode() {
		return mLastResponseCode;
	}

	public String getLastResponseMessage() {
		return mLastResponseMessage;
	}
}
