package com.dallaria.stream.rtsp;

import com.dallaria.stream.rtsp.header.CSeqHeader;
import com.dallaria.stream.rtsp.header.Header;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP request or response: start line, headers and an optional body. toString() is the
 * wire text.
 */
public abstract class Message {
	private final List<Header> headers = new ArrayList<Header>();
	private Content content;

	protected abstract String getLine();

	/**
	 * A header of the same name is replaced. Names compare without case, as RTSP wants.
	 */
	public void addHeader(Header header) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
				headers.set(i, header);
				return;
			}
		}
		headers.add(header);
	}

	public Header getHeader(String name) throws MissingHeaderException {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		throw new MissingHeaderException(name);
	}

	public CSeqHeader getCSeq() throws MissingHeaderException {
		return (CSeqHeader) getHeader(CSeqHeader.NAME);
	}

	/**
	 * Sets the body together with its Content-Type and Content-Length headers.
	 */
	public void setContent(Content content) {
		this.content = content;
		if (content.getType() != null) {
			addHeader(new Header("Content-Type", content.getType()));
		}
		addHeader(new Header("Content-Length", String.valueOf(content.getBytes().length)));
	}

	public Content getContent() {
		return content;
	}

	private String getHead() {
		StringBuilder sb = new StringBuilder(getLine()).append("\r\n");
		for (Header header : headers) {
			sb.append(header).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}

	/**
	 * The bytes to send. A message without CSeq cannot be paired with its answer, so it is refused.
	 */
	public byte[] getBytes() throws MissingHeaderException {
		getCSeq();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(getHead().getBytes(StandardCharsets.ISO_8859_1));
		if (content != null) {
			out.writeBytes(content.getBytes());
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return getHead() + (content != null ? content.toString() : "");
	}
}
