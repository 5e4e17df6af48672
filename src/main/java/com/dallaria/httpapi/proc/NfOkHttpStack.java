/*
 * Makes Volley send its requests through OkHttp and converts each OkHttp reply into the Apache
 * HttpResponse that Volley's HttpStack must return. The constructor builds one OkHttpClient. Each
 * performRequest derives a client from it that uses the request's timeout, copies the headers and
 * chooses the method and body. It then wraps the status, body stream and headers.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley HttpStack on OkHttp. Over https it accepts the DVR's own (self-signed) certificate and any
 * host name, as CHttpUtil does.
 */
public class NfOkHttpStack implements HttpStack {

	private static final X509TrustManager TRUST_DVR = new X509TrustManager() {
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}
	};

	/** Indexed by Volley's Request.Method values. */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

	private final OkHttpClient mClient;

	public NfOkHttpStack() {
		OkHttpClient.Builder b = new OkHttpClient.Builder();
		// If setting up the TLS context throws, the exception is printed and the client is built
		// with OkHttp's defaults.
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { TRUST_DVR }, new SecureRandom());
			b.sslSocketFactory(sc.getSocketFactory(), TRUST_DVR);
			b.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClient = b.build();
	}

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		int timeout = request.getTimeoutMs();
		// newBuilder shares the base client's pool and settings, and the Volley request's timeout
		// is applied to connect, read and write alike.
		OkHttpClient client = mClient.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();

		okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(request.getUrl());
		for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
			rb.header(h.getKey(), h.getValue());
		}
		// header() replaces any earlier value, so an additional header overrides the request's own
		// header of the same name.
		for (Map.Entry<String, String> h : additionalHeaders.entrySet()) {
			rb.header(h.getKey(), h.getValue());
		}
		// A negative method is Volley's old "GET or POST" mode. It becomes POST when a post body
		// exists and GET otherwise, and any other value indexes METHODS.
		String method = request.getMethod() < 0 ? (request.getPostBody() != null ? "POST" : "GET")
				: METHODS[request.getMethod()];
		if (!method.equals("GET") && !method.equals("HEAD")) {
			byte[] body = request.getMethod() < 0 ? request.getPostBody() : request.getBody();
			// OkHttp rejects a null body for POST, PUT and PATCH, so a missing body is sent as
			// zero bytes.
			rb.method(method, RequestBody.create(MediaType.parse(request.getBodyContentType()),
					body != null ? body : new byte[0]));
		} else {
			// OkHttp requires GET and HEAD to carry no body.
			rb.method(method, null);
		}

		Response r = client.newCall(rb.build()).execute();
		// The status line always says HTTP/1.1, whatever protocol OkHttp actually used.
		ProtocolVersion pv = new ProtocolVersion("HTTP", 1, 1);
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(pv, r.code(), r.message()));
		ResponseBody rbody = r.body();
		BasicHttpEntity entity = new BasicHttpEntity();
		if (rbody != null) {
			// The body is handed on as an open stream and is not read here; Volley reads it later.
			// contentLength is -1 when the length is unknown.
			entity.setContent(rbody.byteStream());
			entity.setContentLength(rbody.contentLength());
			if (rbody.contentType() != null) {
				entity.setContentType(rbody.contentType().toString());
			}
		}
		entity.setContentEncoding(r.header("Content-Encoding"));
		response.setEntity(entity);
		// Every header is copied by position, so a name that appears more than once keeps all of
		// its values.
		for (int i = 0; i < r.headers().size(); i++) {
			response.addHeader(r.headers().name(i), r.headers().value(i));
		}
		return response;
	}
}
