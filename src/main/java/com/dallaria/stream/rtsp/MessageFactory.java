package com.dallaria.stream.rtsp;

import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.rtsp.header.Header;

import java.net.URISyntaxException;

/**
 * The Message factory parses <b>incoming messages</b> and creates <b>outgoing
 * messages</b> (i.e. Request and Response)
 */
public interface MessageFactory {
	/**
	 * Parses the bytes extracted from the stream.
	 * 
	 * <b>The response should not be considered complete until
	 * Content-Length bytes of content have been appended to it.</b>
	 * 
	 * @param buffer
	 *            - the stream contents (will be modified).
	 * 
	 * @throws InvalidMessageException
	 * @throws IncompleteMessageException
	 */
	void incomingMessage(StreamBuffer buffer)
			throws InvalidMessageException, IncompleteMessageException;

	/**
	 * Creates a request into which you can insert headers and a body.
	 * 
	 * If you need to add a body then you should call setContent on the result.
	 * 
	 * @return the request.
	 * @param extensionHeaders
	 *            - extension headers specific to this request.
	 * 
	 * @throws URISyntaxException
	 */
	Request outgoingRequest(String aUri, Request.Method method, int cseq,
			Header... extensionHeaders) throws URISyntaxException;

	/**
	 * Creates a response into which you can insert headers and a body.
	 * 
	 * @param aStatusCode
	 * @param aResponseReason
	 * @param cseq
	 * @param extensionHeaders
	 *            - extra headers specific to this response.
	 * @return the response.
	 */
	Response outgoingResponse(int aStatusCode, String aResponseReason,
			int cseq, Header... extensionHeaders);

	/**
	 * Creates a request with a body.
	 * 
	 * @return the request.
	 * @param extensionHeaders
	 *            - the extension headers for this request.
	 * 
	 * @param body
	 * 
	 * @throws URISyntaxException
	 */
	Request outgoingRequest(Content body, String aUri, Request.Method method,
			int cseq, Header... extensionHeaders) throws URISyntaxException;

	/**
	 * Creates a response with a body.
	 * 
	 * @param extensionHeaders
	 *            - extension headers.
	 * @param body
	 * @param aStatusCode
	 * @param aResponseReason
	 * @param cseq
	 * @return the response.
	 */
	Response outgoingResponse(Content body, int aStatusCode,
			String aResponseReason, int cseq, Header... extensionHeaders);

}
