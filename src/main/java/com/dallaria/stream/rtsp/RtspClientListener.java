/*
 * Callbacks through which an RtspClient reports responses, end of stream, failed requests, the
 * media description and general errors.
 */
package com.dallaria.stream.rtsp;

public interface RtspClientListener {
	void response(RtspClient me, Request request, Response response);

	void EOFreceived(RtspClient me, String unparsed); // 스트림 연결이 종료(fin 수신)

	void requestFailed(RtspClient rtspClient, Request request,
			Throwable exception);

	void mediaDescriptor(RtspClient rtspClient, String s);

	void generalError(RtspClient rtspClient, Throwable exception);
}
