/*
 * Drives a live-then-playback exchange on top of the base class's OPTIONS/DESCRIBE/SETUP chain.
 * Once every resource is set up, sessionSet starts live play on a DVR client (plain PLAY
 * otherwise) and attaches an RTP client that reports frames back here. The first 200 answer to
 * PLAY leads to PAUSE after one second. The PAUSE answer leads to a playback request after two
 * seconds, and the next PLAY answer leads to TEARDOWN after five, which the base class turns into
 * a disconnect. Received frames are logged with their sequence numbers, tracked in
 * lastSequenceNum.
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

import java.io.IOException;
import java.util.List;

/**
 * 실시간 스트림 생성
 */

public class PBTest extends SETUPandTEARDOWNTest implements RtpClientListener{

	/**
	 * Sequence number of the last packet of the most recently kept frame, shared by all channels;
	 * it is 0 until a frame is kept.
	 */
	private int lastSequenceNum;

	/**
	 * Set only when sessionSet receives a DvrRtspClient; the PAUSE branch of response requests
	 * playback through it.
	 */
	DvrRtspClient dvrClient  = null;

	protected PBTest(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) throws Throwable {
		new PBTest(args).waitForEnd();
	}


	/**
	 * "RtspClientListener" Interface
	 */
	@Override
	public void response(RtspClient client, Request request, Response response) {
		try {
			// Base handling runs first, so 401 retries, SETUP chaining and the TEARDOWN disconnect
			// still happen before the test steps below.
			super.response(client, request, response);

			if (request.getMethod() == Request.Method.PLAY && response.getStatusCode() == 200) {
				logger.info("----------------PLAY : "+isFirst);
				if( isFirst ) {
					isFirst = false;

					Thread.sleep(1000);
					logger.info("----------------PAUSE");
					client.pause();
				}
				else {
					Thread.sleep(5000);
					logger.info("--------------TearDown");
					client.teardown();
				}
			}
			else if( request.getMethod() == Request.Method.PAUSE ) {
				// This branch runs for any status code of a PAUSE answer, not only 200.
				Thread.sleep(2000);
				logger.info("--------PLAYBACK -------");
				dvrClient.playback(0,0,1,1 );
			}
			else {
				logger.info("-------ELSE------- : "+request.getMethod());
			}
		} catch (Throwable t) {
			generalError(client, t);
		}
	}
	// PLAY 를 최초 2번 호출하고 두번호 대기시간이 5초 나머진 1초 ( 테스트 위한씀)
	// 1번째 호출에서 PAUSE , 2번째 호출에서 TEARDOWN 호출
	private boolean isFirst = true;
	@Override
	protected void sessionSet(RtspClient client) throws IOException {
		if( client instanceof DvrRtspClient) {
			dvrClient = (DvrRtspClient)client;
			dvrClient.setVideoChannelMask( 0x0F );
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
		// Only idrType 1 frames face the sequence check; every other type falls through and
		// updates lastSequenceNum.
		if( idrType == 1) {
			logger.info("P Sequence Number {} {}", lastSequenceNum, rtps.get(0).getRtpHeader().getSN());
			// only P frames that break the sequence are processed further
			if (lastSequenceNum == 0 || rtps.get(0).getRtpHeader().getSN() == lastSequenceNum + 1) {
				return;
			}
		}
		// The last packet's number is stored, since a frame may span several packets and the next
		// frame continues from that one.
		RtpPacket lastRtp = rtps.get(rtps.size() - 1);
		lastSequenceNum = lastRtp.getRtpHeader().getSN();

		if(extra !=null && extra instanceof ITXCodecHeader) {
			logger.debug("Codec Header : {}", ((ITXCodecHeader)extra).toString() );
		}

		logger.debug("Packet Sequence1 : seq: {} time: {} packet: {}", rtps.get(0).getRtpHeader().getSN(), rtps.get(0).getRtpHeader().getTS(), ByteUtils.toHexString(rtpFrame));
	}

	@Override
	public void RTPExtensionReceived(RtpClient client, byte[] extension_header) {

	}

}
