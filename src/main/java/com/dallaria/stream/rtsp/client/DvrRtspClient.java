/*
 * Drives a DVR's RTSP session by choosing the query string appended to the URI of each PLAY
 * request. livePlay and playback rebuild urlparam from the channel masks, the I-frame flag and the
 * stream index, then call play. The setters must therefore run before those calls to take effect,
 * and a bare play reuses the last urlparam. teardown sends TEARDOWN on the plain URI.
 */
package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtsp.Request;

import java.io.IOException;

public class DvrRtspClient extends ItxRtspClient {

	public DvrRtspClient() {
		super();
		init();
	}
	public DvrRtspClient(String userName, String password) {
		super(userName, password);
		init();
	}
	public DvrRtspClient(String userName, String password, String macAddr) {
		super(userName, password, macAddr);
		init();
	}

	private int videoChannelMask = 1;
	private int audioChannelMask = 0;
	private boolean iFrameOnly = false;
	private int streamIDX = 2;
	private String path="live";
	private String urlparam ="test";
	/**
	 * Runs after the field initializers, so urlparam starts as
	 * ?Live_video_channel_mask=0x00000001&Live_audio_channel_mask=0x00000000&Iframe_only=0&Stream_index=2.
	 */
	private void init() {
		videoChannelMask = 1; 
		audioChannelMask = 0;
		iFrameOnly = false;
		streamIDX = 2;
		path = "live";
		urlparam = "?Live_video_channel_mask=" + String.format("0x%08x", videoChannelMask) +
				"&Live_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) +
				"&Iframe_only=" + (iFrameOnly?1:0) +
				"&Stream_index=" + streamIDX;
	}
	
	@Override
    public void play() throws IOException {
    	try {
	        // Any exception, including a bad URI, goes to generalError when a listener is set
	        // instead of being thrown.
	        ignoreFlag = false;
	        send(messageFactory.outgoingRequest(
	        			uri.toString()+urlparam, 
	                    Request.Method.PLAY,
	                    nextCSeq(),
	                    session
         		)
	        	);
    	}catch (Exception e) {
			if ( clientListener != null ) clientListener.generalError(this, e);
		}
    }
   
	@Override
	public void teardown() {
		// With no session, no request is sent.
		if ( session != null ) {
			try {
				send( messageFactory.outgoingRequest(
						uri.toString(), 
						Request.Method.TEARDOWN,
						nextCSeq(),
						session));
			}catch (Exception e) {
				if ( clientListener != null ) clientListener.generalError(this, e);
			}
		}
	}
	public void setVideoChannelMask(int videoChannelMask) {
		this.videoChannelMask = videoChannelMask;
	}
	public int getAudioChannelMask() {
		return audioChannelMask;
	}
	public void setAudioChannelMask(int audioChannelMask) {
		this.audioChannelMask = audioChannelMask;
	}
	public boolean getIFrameOnly() {
		return iFrameOnly;
	}
	public void setIFrameOnly(boolean iFrameOnly) {
		this.iFrameOnly = iFrameOnly;
	}
	public int getStreamIDX() {
		return streamIDX;
	}
	public void setStreamIDX(int streamIDX) {
		this.streamIDX = streamIDX;
	}
	
	public void livePlay() throws IOException {
		urlparam = "?Live_video_channel_mask=" + String.format("0x%08x", videoChannelMask) +
		"&Live_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) +
		"&Iframe_only=" + (iFrameOnly?1:0) +
		"&Stream_index=" + streamIDX;
		play();
		
	}
	public void playback(long pbStart, long pbEnd, int pbDirection, int pbSpeed) throws IOException {
		// pbDirection 1 selects Forward and any other value Backward. The start and end times are
		// written as decimal numbers.
		urlparam = "?Pb_video_channel_mask=" + String.format("0x%08x", videoChannelMask) +
				"&Pb_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) +
				"&Pb_start_time=" + (pbStart) +
  				"&Pb_end_time=" + (pbEnd) +
				"&Pb_direction=" + (pbDirection == 1 ? "Forward":"Backward" ) +
				"&Pb_speed=" + pbSpeed +
				"&Iframe_only=" + (iFrameOnly?1:0) +
				"&Stream_index=" + streamIDX +
				"&Pb_rate_ctl=1" + "/";
		play();
	}
	@Override
	public void setEncryption(String method, String[] ciphers) {
		int mask = 0;
		// Each cipher sets at most one bit, checked in the order video1, video2, audio. For
		// example, {"video1","audio"} gives 0x0500.
		for ( String c : ciphers ) {
			if ( c.indexOf("video1")>=0 ) mask|=0x0100;
			else if ( c.indexOf("video2")>=0 ) mask|=0x0200;
			else if ( c.indexOf("audio")>=0 ) mask|=0x0400;
		}
		encryptionMask= mask;
	}
	
	
}
