/*
 * Plays a live stream, appends every kept frame to /tmp/rtsp_tmp and decodes video-analytics data
 * found in it. After the base class has set up all resources, sessionSet starts play and attaches
 * an RTP client; the non-DVR client also receives the parameter sets from the SDP and the session.
 * TEARDOWN follows seven seconds after the first 200 answer to PLAY. Frames arrive in
 * RTPPacketReceived, which keeps per-channel sequence numbers, parses SEI user data into VAMeta
 * and writes the frame. RTP header extensions go to RTPExtensionReceived, which builds VAEvent
 * objects.
 */
package com.dallaria.stream.rtsp.test;

import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.client.DvrRtpClient;
import com.dallaria.stream.rtsp.client.DvrRtspClient;
import com.dallaria.stream.rtsp.client.ItxRtpClient;
import com.dallaria.util.ByteUtils;
import com.dallaria.util.ITX_SEED;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dallaria.vca.VAEvent;
import com.dallaria.vca.VAMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 실시간 스트림 생성
 */

public class PLAYTest extends SETUPandTEARDOWNTest implements RtpClientListener{
	VAEvent vaEvent;
	VAMeta vaMeta;

	/**
	 * Last kept sequence number per channel id, in sixteen slots indexed by the codec header's
	 * channel id; 0 means nothing has been kept yet for that channel.
	 */
	private int[] lastSequenceNum = new int[16];
	FileOutputStream fo;

	protected PLAYTest(String[] args) throws Exception {
		super(args);
		// Opened once for the whole run; this FileOutputStream constructor truncates an existing
		// file, and each kept frame is appended in arrival order.
		fo = new FileOutputStream( new File("/tmp/rtsp_tmp" ) );
	}

	public static void main(String[] args) throws Throwable {
		new PLAYTest(args).waitForEnd();
	}


	/**
	 * "RtspClientListener" Interface
	 */
	@Override
	public void response(RtspClient client, Request request, Response response) {
		try {
			super.response(client, request, response);

			if (request.getMethod() == Request.Method.PLAY && response.getStatusCode() == 200) {
				// Seven seconds of streaming before TEARDOWN; the base class disconnects on the
				// 200 answer to it.
				Thread.sleep(7000);
				client.teardown();
			}
		} catch (Throwable t) {
			generalError(client, t);
		}
	}

	@Override
	protected void sessionSet(RtspClient client) throws IOException {
		if( client instanceof DvrRtspClient) {
			DvrRtspClient dvrClient = (DvrRtspClient)client;
			dvrClient.setVideoChannelMask( 0xFF );
			dvrClient.setStreamIDX(2);
			dvrClient.setIFrameOnly(true);

			dvrClient.livePlay();
		} else {
			client.play();
		}

		if (isDVR) {
			DvrRtpClient rtpClient = new DvrRtpClient();
			client.setInterleaveListener(rtpClient);
			rtpClient.setClientListener(this);
		} else {
			ItxRtpClient rtpClient = new ItxRtpClient();
			// Both the SDP-supplied and the session's parameter sets are handed over before the
			// listener is attached.
			rtpClient.setSpsPps_b(client.getSDPsps(), client.getSDPpps());
			rtpClient.setSpsPps(client.getSequenceParameterSet(), client.getPictureParameterSet());
			client.setInterleaveListener(rtpClient);
			rtpClient.setClientListener(this);
		}
	}

	@Override
	public void generalError(RtpClient client, Throwable error) {
	}

	@Override
	public void RTPPacketReceived(RtpClient client, List<RtpPacket> rtps, byte[] rtpFrame, int idrType, Object extra,
			int encryptionMask, ITX_SEED itx_seed) {
		ITXCodecHeader icodec = null;
		if(extra !=null && extra instanceof ITXCodecHeader) {
			logger.debug("Codec Header : {}", ((ITXCodecHeader)extra).toString() );
			icodec = (ITXCodecHeader)extra;
		}

		// Frames without a codec header all count as channel 0.
		int ch = 0;
		if( icodec != null ) {
			ch = icodec.getChannelId();
		}
		logger.info("Sequence Number {}/{} {} {}", ch, idrType, lastSequenceNum[ch], rtps.get(0).getRtpHeader().getSN());
		// For example, with 40 stored for channel 2, a P frame starting at 41 continues and one
		// starting at 43 returns; that channel keeps 40 until a frame is accepted.
		if( idrType == 1) {
			// P frames are kept only when they directly follow the channel's previous packet
			if (lastSequenceNum[ch] == 0 || rtps.get(0).getRtpHeader().getSN() != lastSequenceNum[ch] + 1) {
				return;
			}
		}
		RtpPacket lastRtp = rtps.get(rtps.size() - 1);
		lastSequenceNum[ch] = lastRtp.getRtpHeader().getSN();

		logger.debug("Packet Sequence1 : seq: {} time: {} packet: {}", 
				rtps.get(0).getRtpHeader().getSN(), rtps.get(0).getRtpHeader().getTS(), 
				ByteUtils.toHexString(rtpFrame, 0, 32 )
				);

		try {
			// Bytes 4 and 5 are checked after four leading bytes: 0x06 is the H.264 SEI NAL type
			// and 0x05 the user-data-unregistered payload type, so byte 6 begins the payload size.
			if( rtpFrame.length > 6 && rtpFrame[4] == 0x06 && rtpFrame[5] == 0x05 ) {
				// SEI user data message: size, 16 byte UUID, VA metadata
				byte[] uuid = new byte[16];
				int vaMetaLen = 0;
				int idx = 6;
				while( true ) {
					// the size is coded as 0xFF bytes (255 each) up to a last byte below 0xFF
					vaMetaLen += rtpFrame[idx] & 0xFF;
					idx++;
					// The loop also stops at the end of the array, so a run of 0xFF bytes ends the
					// size there instead of reading past it.
					if( idx < rtpFrame.length && (rtpFrame[idx - 1] & 0xFF) == 0xFF ) {

					}
					else {
						break;
					}
				}
				// The size includes the 16-byte UUID, so 16 is subtracted, and metadata is read
				// only when bytes remain and fit; for example, size 526 with idx 9 needs 9+16+510
				// = 535 bytes.
				if( uuid.length+idx <= rtpFrame.length ) {
					System.arraycopy( rtpFrame, idx, uuid, 0, uuid.length );
					idx += uuid.length;
					vaMetaLen -= uuid.length;
					if( vaMetaLen > 0 && idx+vaMetaLen <= rtpFrame.length ) {
						byte[] vaMetaBytes = new byte[vaMetaLen];
						System.arraycopy( rtpFrame, idx, vaMetaBytes, 0, vaMetaLen );
						vaMeta = new VAMeta( vaMetaBytes );
						logger.info( "VA Meta : {}", vaMeta );
					}
				}
			}
			// The frame is written whether or not it carried metadata.
			fo.write( rtpFrame );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void RTPExtensionReceived(RtpClient client, byte[] extension_header) {
		// Walks the extension in 4-byte words; a word whose first byte is 0x16 starts a VA event,
		// with its length read from bytes 2 and 3.
		byte[] buf = new byte[4];
		for(int idx = 0; idx + buf.length <= extension_header.length; idx+=4 ) {
			System.arraycopy( extension_header, idx, buf, 0, buf.length );
			if( buf[0] == 0x16 ) {
				int va_len = ByteUtils.toShort( buf, 2 );
				if( va_len > 0 ) {
					// The copy starts at the header word itself, so the length counts it; a length
					// past the end of the extension is only logged. The loop then continues by 4
					// bytes, so words inside an event are also checked for 0x16.
					if( va_len <= extension_header.length - idx ) {
						byte[] vaStream = new byte[ va_len ];
						System.arraycopy( extension_header, idx, vaStream, 0, vaStream.length );
						vaEvent = new VAEvent( vaStream );
						logger.info( "VA Event {}", vaEvent );
					}
					else {
						logger.warn( "VA Event length {} exceeds extension header", va_len );
					}
				}
				else {
					logger.info( "VA Event just Header" );
				}
			}
		}
	}

}
