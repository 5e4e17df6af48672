/*
 * Receiver that passes its host and RTSP port straight to StreamReceiver.
 */
package com.dallaria.stream;

public class LiveReceiver extends StreamReceiver {

	public LiveReceiver(String host,int rtspPort) {
		super(host, rtspPort);
	}
	
}
