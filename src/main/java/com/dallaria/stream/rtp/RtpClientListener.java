package com.dallaria.stream.rtp;

import com.dallaria.util.ITX_SEED;

import java.util.List;

/**
 * Callbacks from an RtpClient. Each one passes the firing client, so one listener can serve
 * several clients. In RTPPacketReceived idrType is the frame's type and encryptionMask tells which
 * streams are encrypted.
 */
public interface RtpClientListener {
	   
	   /**
	    * RTP payload was received from either a UDP or TCP connection
	    * @param cl         RTPClient that fired this event
	    * @param rtpHeaders RTP headers from a UDP or RTSP packet
	    * @param payload    payload of RTP packet
	    * @param idrType    frame type: NAL unit type 5 (IDR) or 1 (P), or the ITX type of an audio or end frame.
	    * @param context    context object passed along with the packet.
	    * @param encryptionMask the client's encryption mask (which streams are SEED encrypted).
	    * @param seed       seed associated with the packet.
	    */
	   public void RTPPacketReceived( RtpClient cl, List<RtpPacket> rtpHeaders, byte[] payload, int idrType, Object context, int encryptionMask, ITX_SEED seed);
	   
	   /**
	    * RTP header extension was received.
	    * @param cl       RTPClient that fired this event
	    * @param payload  extension bytes
	    */
	   public void RTPExtensionReceived( RtpClient cl, byte[] payload );
	   
	   /**
	    * General Error has occurred.
	    * @param client    client that received the error.
	    * @param th        throwable that caused the error.
	    */
	   public void generalError( RtpClient client, Throwable th );
	   

}
