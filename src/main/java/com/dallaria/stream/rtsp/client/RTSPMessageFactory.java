/*
 * Parses messages from the connection's StreamBuffer and builds outgoing requests and responses.
 * incomingMessage scans the filled region, index 0 up to the buffer position, for CRLF markers. It
 * stores and discards a message only once the whole message is present, so after
 * IncompleteMessageException the caller can call again when more bytes arrive. The outgoing
 * builders share addHeaders, and the body variants call setContent afterwards.
 */
package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.rtsp.Content;
import com.dallaria.stream.rtsp.IncompleteMessageException;
import com.dallaria.stream.rtsp.InvalidMessageException;
import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MessageFactory;
import com.dallaria.stream.rtsp.MissingHeaderException;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.header.CSeqHeader;
import com.dallaria.stream.rtsp.header.Header;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the client's requests and parses the messages the server sends.
 */
public class RTSPMessageFactory implements MessageFactory {
	/**
	 * The reason phrase is optional: "RTSP/1.0 200" leaves group 2 null, which becomes an empty
	 * reason.
	 */
	private static final Pattern STATUS_LINE = Pattern.compile("RTSP/\\d\\.\\d (\\d{3})(?: (.*))?");
	/**
	 * A method name not in Request.Method makes valueOf throw IllegalArgumentException, which is
	 * reported as an invalid message.
	 */
	private static final Pattern REQUEST_LINE = Pattern.compile("([A-Z_]+) (\\S+) RTSP/\\d\\.\\d");

	/**
	 * Takes one message from the front of the buffer, stores it with setMessage and discards its
	 * bytes. Until the headers and Content-Length bytes of body are all in, nothing is taken. A
	 * first line that is no RTSP start line, or a broken header block, is discarded and reported.
	 */
	@Override
	public void incomingMessage(StreamBuffer buffer) throws InvalidMessageException, IncompleteMessageException {
		ByteBuffer data = buffer.getData();
		// The position counts the bytes written so far. Only absolute gets are used, so the
		// position is not moved here.
		int held = data.position();
		int lineEnd = indexOf(data, held, "\r\n");
		if (lineEnd < 0) {
			throw new IncompleteMessageException();
		}
		Message message;
		try {
			message = startLine(text(data, 0, lineEnd));
		} catch (IllegalArgumentException e) {
			// Only the bad first line and its CRLF are dropped, so the next call starts at the
			// following line.
			buffer.discardData(lineEnd + 2);
			throw new InvalidMessageException(e);
		}
		// Nothing is kept between calls, so the start line is parsed again on each call until the
		// blank line has arrived.
		int headEnd = indexOf(data, held, "\r\n\r\n");
		if (headEnd < 0) {
			throw new IncompleteMessageException();
		}
		int length = 0;
		try {
			// When the blank line follows the start line at once, headEnd equals lineEnd. Math.max
			// then yields an empty string, whose single empty piece is skipped.
			for (String line : text(data, lineEnd + 2, Math.max(lineEnd + 2, headEnd)).split("\r\n")) {
				int colon = line.indexOf(':');
				if (line.isEmpty()) {
					continue;
				}
				// A colon at 0 (empty name) or a missing colon (-1) is rejected.
				if (colon < 1) {
					throw new IllegalArgumentException("Bad header line: " + line);
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase(CSeqHeader.NAME)) {
					// A non-numeric CSeq or Content-Length throws NumberFormatException, an
					// IllegalArgumentException, so it is caught below.
					message.addHeader(new CSeqHeader(Integer.parseInt(value)));
				} else {
					message.addHeader(new Header(name, value));
				}
				if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
			}
			// A message without CSeq cannot be matched to its request, so the whole head is
			// discarded.
			message.getCSeq();
		} catch (IllegalArgumentException | MissingHeaderException e) {
			buffer.discardData(headEnd + 4);
			throw new InvalidMessageException(e);
		}
		int bodyStart = headEnd + 4;
		// Example: headEnd 60 and length 100 give bodyStart 64, so at least 164 bytes must be
		// held.
		if (held < bodyStart + length) {
			throw new IncompleteMessageException();
		}
		if (length > 0) {
			byte[] body = new byte[length];
			for (int i = 0; i < length; i++) {
				body[i] = data.get(bodyStart + i);
			}
			String type = null;
			try {
				type = message.getHeader("Content-Type").getRawValue();
			} catch (MissingHeaderException ignore) {
			}
			message.setContent(new Content(type, body));
		}
		buffer.setMessage(message);
		// Only this message's bytes are removed; bytes of a following message stay for the next
		// call.
		buffer.discardData(bodyStart + length);
	}

	private static Message startLine(String line) {
		Matcher m = STATUS_LINE.matcher(line);
		if (m.matches()) {
			return new Response(Integer.parseInt(m.group(1)), m.group(2) == null ? "" : m.group(2));
		}
		m = REQUEST_LINE.matcher(line);
		if (m.matches()) {
			return new RTSPRequest(Request.Method.valueOf(m.group(1)), m.group(2));
		}
		throw new IllegalArgumentException("Not an RTSP start line: " + line);
	}

	private static int indexOf(ByteBuffer data, int held, String what) {
		// Bytes are compared with chars, which matches because the markers are ASCII.
		for (int i = 0; i + what.length() <= held; i++) {
			int j = 0;
			while (j < what.length() && data.get(i + j) == what.charAt(j)) {
				j++;
			}
			if (j == what.length()) {
				return i;
			}
		}
		return -1;
	}

	private static String text(ByteBuffer data, int from, int to) {
		byte[] bytes = new byte[to - from];
		for (int i = from; i < to; i++) {
			bytes[i - from] = data.get(i);
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/**
	 * OPTIONS, DESCRIBE and SETUP get their own classes, which handle their responses; CSeq comes
	 * first, then the given headers, skipping null ones.
	 */
	@Override
	public Request outgoingRequest(String aUri, Request.Method method, int cseq, Header... extensionHeaders)
			throws URISyntaxException {
		// The URI is parsed only so that a malformed string throws URISyntaxException; the request
		// keeps the string.
		new URI(aUri);
		Request request;
		switch (method) {
		case OPTIONS:
			request = new RTSPOptionsRequest(aUri);
			break;
		case DESCRIBE:
			request = new RTSPDescribeRequest(aUri);
			break;
		case SETUP:
			request = new RTSPSetupRequest(aUri);
			break;
		default:
			request = new RTSPRequest(method, aUri);
			break;
		}
		addHeaders(request, cseq, extensionHeaders);
		return request;
	}

	@Override
	public Response outgoingResponse(int aStatusCode, String aResponseReason, int cseq, Header... extensionHeaders) {
		Response response = new Response(aStatusCode, aResponseReason);
		addHeaders(response, cseq, extensionHeaders);
		return response;
	}

	@Override
	public Request outgoingRequest(Content body, String aUri, Request.Method method, int cseq,
			Header... extensionHeaders) throws URISyntaxException {
		Request request = outgoingRequest(aUri, method, cseq, extensionHeaders);
		// Content-Type and Content-Length are added after CSeq and the given headers. A same-named
		// header passed in is replaced in its place.
		request.setContent(body);
		return request;
	}

	@Override
	public Response outgoingResponse(Content body, int aStatusCode, String aResponseReason, int cseq,
			Header... extensionHeaders) {
		Response response = outgoingResponse(aStatusCode, aResponseReason, cseq, extensionHeaders);
		response.setContent(body);
		return response;
	}

	private static void addHeaders(Message message, int cseq, Header... headers) {
		// addHeader replaces by name, so a CSeqHeader among the given headers would override cseq.
		message.addHeader(new CSeqHeader(cseq));
		for (Header header : headers) {
			if (header != null) {
				message.addHeader(header);
			}
		}
	}
}
