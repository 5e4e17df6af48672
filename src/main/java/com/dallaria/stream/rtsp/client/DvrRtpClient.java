/*
 * Handles RTP payloads whose frames begin with an ITX codec header. appendFrameData adds each
 * packet's payload to payloadBufManager and returns 0 when the marker bit is set, 1 otherwise.
 * notifyRTPListener takes a whole frame, splits off the header, maps its frame type, decrypts
 * video when the mask and codec call for it, and hands frame and header to clientListener. A
 * separate reader parses '$'-framed interleaved packets straight from a MessageBuffer.
 */
package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.IncompleteMessageException;
import com.dallaria.stream.rtsp.MessageBuffer;
import com.dallaria.util.ByteUtils;
import com.dallaria.util.HexUtils;
import com.dallaria.util.ITX_SEED;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class DvrRtpClient extends ItxRtpClient {
	/**
	 * Header of the most recent frame; every parsing method overwrites it.
	 */
	private ITXCodecHeader itxheader;

	/**
	 * Reused scratch array that each notifyRTPListener call overwrites with the frame's header
	 * bytes.
	 */
	final byte[] iHeader = new byte[ITXCodecHeader.LENGTH];

	/**
	 * 이전에 사용했었던 인터리브 메소드
	 * 
	 * @param messageBuffer
	 * @param encryptionMask
	 *            1.parsing its headers. 2.extracting the RTP payload
	 */
	public boolean __NOT_USE_interleavedPacketReceived2(MessageBuffer messageBuffer,
			int encryptionMask) throws IOException {
		boolean used = false;
		ByteArrayInputStream instr = new ByteArrayInputStream(
				messageBuffer.getData(), messageBuffer.getOffset(),
				messageBuffer.getLength());

		int alived = instr.available();
		byte[] tmp = messageBuffer.getData();
		int b = instr.read();
		// Only a leading '$' starts an interleaved packet; any other first byte returns false and
		// consumes nothing.
		if (b == '$') {
			byte[] rtspH;
			// Create a buffer to hold rtsp packet header
			rtspH = new byte[4];
			// reset goes back to the stream's initial mark, which is the offset given to the
			// constructor. The 4-byte header read therefore includes the '$', so rtspH[1] is the
			// channel and bytes 2 and 3 are the payload length.
			instr.reset();
			instr.read(rtspH);

			int rtspPayloadLen = ByteUtils.toShort(rtspH, 2);
			byte rtspChId = rtspH[1];
			if (rtspPayloadLen < 0) {
				used = false;
			} else {
				// Create a byte array with the data from the buffer
				byte[] rtspPayload = new byte[rtspPayloadLen];
				int cnt = instr.read(rtspPayload);
				if (cnt < rtspPayloadLen) {
					// The MessageBuffer is untouched before this throw, so the same bytes can be
					// parsed again once more data has been appended.
					instr.reset();
					throw new IncompleteMessageException();
				}
				// Channel 0 carries RTP; any other channel is treated as RTCP and only logged.
				if (rtspChId == 0) {
					RtpPacket rtp = makeRTPPacket(rtspPayload, 0,
							rtspPayloadLen);
					// RtpHeader
					// 0 1 2
					// 0 1 2 3
					// -----------------------------------------------
					// |x |xxx |xxxxxxxxxxxxxxxxxxxxxxxxxxxx|
					// | V | P | X | CC | M | PT | Sequence Number |
					// -----------------------------------------------
					// ---------------------------------------------
					// | Timestamp |
					// ---------------------------------------------
					// --------------------------------------------
					// | Synchronization source (SSRC) identifier |
					// --------------------------------------------
					// -------------------------------------------
					// | Contributing source (CSRC) identifiers |
					// | .... |
					// -------------------------------------------
					if (rtp.getRtpHeader().getM() == 1
							&& rtp.getPayloadLength() >= ITXCodecHeader.LENGTH) {
						ByteBuffer bb = ByteBuffer.wrap(rtp.getPayload(), 0,
								ITXCodecHeader.LENGTH);
						itxheader = ITXCodecHeader
								.getITXHeader(bb.array());
						int rtpFrameLen = rtp.getPayloadLength() - ITXCodecHeader.LENGTH;
						byte[] rtpFrame = new byte[rtpFrameLen];
						System.arraycopy(rtp.getPayload(), ITXCodecHeader.LENGTH, rtpFrame, 0,
								rtpFrameLen);
					} else {
						ByteBuffer bb = ByteBuffer.wrap(rtp.getPayload());

						byte[] rtpPayload = rtp.getPayload();
						int rtpPayloadLength = rtp.getPayloadLength();

					}
				} else {
					// RTCP처리
					logger.debug("RTCP");
				}
				// Return a 'packet received'
				used = true;
				// Example: a 16-byte payload gives setused(20), so discardData moves the offset
				// past both the header and the payload.
				messageBuffer.setused(cnt + 4);
				messageBuffer.discardData();
			}
		}
		return used;

	}

	protected void __NOT_USE_notifyRTPListener(RtpPacket rtp, int rtpPayloadLen,
			int encryptionMask) {
			// Shorter payloads are ignored. Otherwise the header bytes go to itxheader and the
			// rest to frame.
			if (rtpPayloadLen < ITXCodecHeader.LENGTH) {
				return;
			}
			byte[] frame = new byte[rtpPayloadLen - ITXCodecHeader.LENGTH];
			System.arraycopy(payloadBufManager.get(), ITXCodecHeader.LENGTH, frame, 0,
					rtpPayloadLen - ITXCodecHeader.LENGTH);
			byte[] iHeader = new byte[ITXCodecHeader.LENGTH];
			System.arraycopy(payloadBufManager.get(), 0, iHeader, 0, ITXCodecHeader.LENGTH);
			itxheader = ITXCodecHeader.getITXHeader(iHeader);
	}

	@Override
	protected void notifyRTPListener(List<RtpPacket> rtp,
			byte[] rtpFrame, int rtpFrameLen, int encryptionMask, ITX_SEED itx_seed) {
		
		// The length comes from the array itself, so the whole of rtpFrame is split whatever
		// rtpFrameLen says.
		int frameLen = rtpFrame.length;
		
		if (frameLen < ITXCodecHeader.LENGTH) {
			logger.info("frame shorter than ITX codec header : " + frameLen);
			return;
		}

		// the first 24 bytes are the ITX codec header, the rest is the video frame
		byte[] frame = new byte[frameLen - ITXCodecHeader.LENGTH];
		System.arraycopy(rtpFrame, ITXCodecHeader.LENGTH, frame, 0, frameLen - ITXCodecHeader.LENGTH);
		System.arraycopy(rtpFrame, 0, iHeader, 0, ITXCodecHeader.LENGTH);
		itxheader = ITXCodecHeader.getITXHeader(iHeader);

		int newFrameType;
		if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_I
				|| itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_RI) {
			newFrameType = H264_NAL_I_FRAME; // IFrame
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P) {
			newFrameType = H264_NAL_P_FRAME;
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_AUDIO) {
			newFrameType = ITXCodecHeader.NF_FRAME_TYPE_AUDIO;
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_END
				|| itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_ENDDATA) {
			newFrameType = itxheader.getFrameType();
		} else {
			logger.info("frame type is not 015 : "
					+ itxheader.getFrameType());
			return;
		}
		if (logger.isTraceEnabled()) {

			byte[] sztmp = itxheader.getFrame_Size();
			logger.trace(
					"notifyRTPListener: ch:{} seq:{} buf4:{} type:{} size:{}({})",
					itxheader.getChannelId(),
					rtp.get(rtp.size() - 1).getRtpHeader().getSN(),
					HexUtils.toHexString(
							frame,
							frame.length > 16 ? 16
									: 0,
							frame.length > 32 ? 16
									: 0),
					itxheader.getFrameType(),
					itxheader.getFrameSize(),
					String.format(
							"0x%02x%02x%02x%02x",
							sztmp[0],
							sztmp[1],
							sztmp[2],
							sztmp[3]));

		}

		// Decryption needs a non-audio frame, a seed, a positive mask, codec type 1, 2, 6, 7 or
		// 10, and bit 0x0100. DvrRtspClient.setEncryption sets that bit for a cipher name
		// containing video1.
		if ((encryptionMask > 0) && ( itx_seed != null ) && ( itxheader.getFrameType() != ITXCodecHeader.NF_FRAME_TYPE_AUDIO )) {
			switch (itxheader.getCodecType()) {
			case 1:
			case 2:
			case 6:
			case 7:
			case 10:
				if ((encryptionMask & 0x0100) != 0) {
					try {
						frame = itx_seed.decrypt(frame, 128, 256);
						if (logger.isTraceEnabled()) {
							logger.trace("key1 {}", HexUtils.toHexString(frame,frame.length));
						}
					} catch (ITX_SEED.UnableDecryptSeedException e) {
						e.printStackTrace();
					}
				}

				break;
			default:
				break;
			}

		}
		// Exceptions from the listener are caught and logged, so they do not propagate to the
		// caller.
		try {
			clientListener.RTPPacketReceived(this, rtp, frame, newFrameType,
					itxheader, encryptionMask, itx_seed);
		} catch (Exception e) {
			logger.warn("dataPacket Received");
			e.printStackTrace();
		}
	}

	@Override
	protected int appendFrameData(RtpPacket rtp, int encryptionMask, ITX_SEED itx_seed) {
		int rtpPayloadLen = rtp.getPayloadLength();

		byte[] payload = rtp.getPayload();
		payloadBufManager.arraycopy(payload, 0, rtpPayloadLen);
		// 0 means the marker bit closed the frame; 1 means more packets belong to it.
		return rtp.getRtpHeader().getM() == 1 ? 0 : 1;
	}

	@Override
	protected int appendFrameData(RtpPacket rtp, ByteBuffer rtpPayloadBuffer,
			int encryptionMask, ITX_SEED itx_seed) {
		payloadBufManager.read(rtpPayloadBuffer);
		// Same return rule as the array overload.
		return rtp.getRtpHeader().getM() == 1 ? 0 : 1;
	}
}
