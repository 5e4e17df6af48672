/*
 * Contract for an RTP client bound to a URI: it holds a Transport, reports to an
 * RtpClientListener, supplies an RTSP interleave listener and builds RtpPackets from arrays or
 * buffers.
 */
package com.dallaria.stream.rtp;

import com.dallaria.stream.net.Transport;
import com.dallaria.stream.rtsp.client.RTSPInterleaveListener;

import java.net.URI;
import java.nio.ByteBuffer;

public interface RtpClient {
	public URI getURI();
	   
	   public void setTransport( Transport transport );
	   
	   public Transport getTransport();
	   
	   public void setClientListener( RtpClientListener listener );
	   
	   public RTSPInterleaveListener	getInterleaveListener();
	   
	   public RtpPacket makeRTPPacket(byte[] pb, int offset, int length );
	   
	   public RtpPacket makeRTPPacket(ByteBuffer buf);
}
