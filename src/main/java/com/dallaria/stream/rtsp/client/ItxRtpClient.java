/*
 * Reassembles H.264 frames from RTP packets carried interleaved in an RTSP stream, each framed as
 * '$', a channel byte and a two-byte length. interleavedPacketReceived cuts one such frame out of
 * the StreamBuffer, builds an RtpPacket, watches sequence numbers for gaps and hands the payload
 * to appendFrameData. appendFrameData writes Annex-B start codes and NAL data into the shared
 * PayloadBufManager, putting the known SPS and PPS before each IDR slice. When it reports a
 * complete frame, the bytes and the packets gathered since the last reset go to the
 * RtpClientListener, and both are reset. Parsing state (sps, pps, idrVal, isThisFirst, sequence
 * tracking, the frame buffer) carries over between calls and has no locks, and clientListener must
 * be set before media packets arrive.
 */
package com.dallaria.stream.rtsp.client;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.net.Transport;
import com.dallaria.stream.net.TransportListener;
import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.IncompleteMessageException;
import com.dallaria.stream.rtsp.Message;
import com.dallaria.util.ByteUtils;
import com.dallaria.util.ITX_SEED;

import java.io.IOException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItxRtpClient implements RtpClient, RTSPInterleaveListener,
		TransportListener {

	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Results of appendFrameData: only PACKET_COMPLETE makes interleavedPacketReceived deliver and
	 * reset the frame; the other two leave the buffer to keep growing.
	 */
	protected static final int PACKET_UNKNOWN = -1;
	protected static final int PACKET_COMPLETE = 0;
	protected static final int PACKET_INCOMPLETE = 1;

	/**
	 * NAL unit types as found in the low five bits of a NAL header octet, with the RTP aggregation
	 * and fragmentation types of the H.264 RTP payload format.
	 */
	static final int H264_NAL_I_FRAME = 5;
	static final int H264_NAL_P_FRAME = 1;
	static final int H264_NAL_SPS = 7;
	static final int H264_NAL_PPS = 8;
	static final int H264_NAL_SINGLE_MAX = 23;
	static final int H264_NAL_STAP_A = 24;
	static final int H264_NAL_STAP_B = 25;
	static final int H264_NAL_MTAP16 = 26;
	static final int H264_NAL_MTAP24 = 27;
	static final int H264_NAL_FU_A = 28;
	static final int H264_NAL_FU_B = 29;
	static final int H264_NAL_SEI = 6;

	/**
	 * Bits of the FU-A header: start of fragmented unit, end of it, and the type of the NAL unit
	 * being carried.
	 */
	static final int H264_MASK_NAL_FU_A_HEADER_START_BIT = 0x80;
	static final int H264_MASK_NAL_FU_A_HEADER_END_BIT = 0x40;
	static final int H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE = 0x1f;
	
	protected RtpClientListener clientListener;
	protected RTSPInterleaveListener interleavedListener;
	private Transport transport;
	private List<RtpPacket> outstanding = new ArrayList<RtpPacket>();
	/**
	 * Stays true until appendSpsPps first runs, on the first IDR slice; while true, FU-A
	 * continuation fragments are dropped, so output begins at an IDR.
	 */
	protected boolean isThisFirst = true;
	/**
	 * Zero means no earlier packet to compare with; it is set back to zero after a frame is
	 * skipped.
	 */
	protected int lastSequenceNumber = 0;
	/**
	 * Whole NAL units, header byte included, each written after a four-byte start code ahead of
	 * every IDR; sps may also be replaced by an in-band SPS, pps only through setSpsPps_b.
	 */
	protected byte[] sps, pps;
	private SeqParameterSet seqParameterSet;
	private PictureParameterSet pictureParameterSet;
	/**
	 * Set when a sequence gap is seen; the next complete frame is thrown away instead of
	 * delivered.
	 */
	protected boolean skipThisPacket = false;
	/**
	 * NAL type of the last single slice or FU-A fragment, passed on as idrType.
	 */
	private byte idrVal;
	
	/**
	 * Creates the frame buffer and packet list declared further down, which
	 * interleavedPacketReceived uses without null checks.
	 */
	public ItxRtpClient() {
		isThisFirst = true;
		payloadBufManager = new PayloadBufManager();
		rtpList = new ArrayList<RtpPacket>();
	}

	@Override
	public void connected(Transport t) throws Throwable {
	}

	@Override
	public void error(Transport t, Throwable error) {
	}

	@Override
	public void remoteDisconnection(Transport t) throws Throwable {
		synchronized (outstanding) {

		}
	}

	@Override
	public void dataSent(Transport t) throws Throwable {
	}

	@Override
	public void setTransport(Transport transport) {
		this.transport = transport;
		// Registers this object so the transport reports its events back here.
		transport.setTransportListener(this);
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	@Override
	public void setClientListener(RtpClientListener listener) {
		this.clientListener = listener;
	}

	@Override
	public URI getURI() {
		return null;
	}

	@Override
	public void error(Transport t, Message message, Throwable error) {
	}

	@Override
	public void EOFreceived(Transport t, String msg) {
	}

	@Override
	// 바이너리 변환 된 결과가 받아진다.
	public boolean interleavedPacketReceived(StreamBuffer buffer) throws IOException {
		// No encryption bits, no seed and no skipping.
		return interleavedPacketReceived(buffer, 0, null, false);
	}

	@Override
	// byte로 넘어오고 rtcp rtp를 파싱한다.
	public boolean interleavedPacketReceived(StreamBuffer buffer, int encryptionMask, ITX_SEED seed, boolean ignoreFlag)
			throws IOException {
		// A read-only view with its own position and limit, so the parsing below leaves the shared
		// buffer's indices alone; bytes are consumed only through discardData.
		ByteBuffer b = buffer.getData().asReadOnlyBuffer();
		// The buffer is still in write mode, its position counting received bytes; fewer than four
		// means the interleave header itself is not complete.
		if (b.position() < 4)
			return false;

		b.flip();
		// Returns false without consuming anything when the data does not start with '$' or the
		// channel byte is 15 or more.
		if (b.get(0) != '$' || b.get(1) >= 15) {
			// This byte[] was not an interleaved packet, so the message was
			// not read at all.
			if (logger.isTraceEnabled()) {
				logger.trace("Not interleave: bufferoffset "
						+ buffer.getData().position() + ",bufferlength"
						+ buffer.getData().remaining());
			}
			return false;
		}

		byte[] bs = new byte[4];
		byte channel = b.get(1);
		// Reads all four header bytes, leaving the position at the payload; the length comes from
		// bytes 2 and 3, and a negative result is rejected below.
		b.get(bs);
		
		int rtspPayloadLen = ByteUtils.toShort(bs, 2);
		payload_index = rtspPayloadLen;
		
		// check
		if ( rtspPayloadLen < 0 ) {
			logger.error("Packet Fail: {}", rtspPayloadLen );
			return false;
		}
		
		// Bytes still missing for this frame, kept for logging only: a declared length of 1400
		// with 1000 bytes after the header gives 400.
		payload_index  -= b.remaining();
		
		if (logger.isTraceEnabled()) {
			logger.trace("===================================================");
			logger.trace("rtsp Header {} {} buf:{}:{}:{} payloadlen:{}"
					, ByteUtils.toHexString(bs)
					, rtspPayloadLen
					, b.position()
					, b.limit()
					, b.remaining()
					, rtspPayloadLen
			);
		}
		// Leaves the buffer untouched, so the same frame can be parsed from the start again once
		// more bytes have been appended.
		if (b.remaining() < rtspPayloadLen ) {
			// Not enough bytes in this packet yet
			if (logger.isTraceEnabled()) {
				logger.trace("payload_index = " + payload_index  + ", payload = " + rtspPayloadLen );
				logger.trace("incompleteMessageException: buffer:: pos:"
						+ buffer.getData().position() + ", remain:"
						+ buffer.getData().remaining());
			}
			throw new IncompleteMessageException();
		}

		// Ends the view at this frame, so the slice holds one RTP packet even when further
		// interleaved frames follow in the buffer.
		b.limit(b.position() + rtspPayloadLen );

		if (ignoreFlag) {
			// Header plus payload are discarded unparsed.
			buffer.discardData(4 + rtspPayloadLen );
		} else {
			ByteBuffer bb = b.slice();

			RtpPacket rtp = makeRTPPacket(bb);
			// Gap check: after SN 100, SN 102 gives 101 < 102 and marks the frame for skipping,
			// while a repeated or older SN does not; after 65535 the wrap to 0 is not flagged, and
			// 0 then counts as having no earlier packet.
			if (lastSequenceNumber != 0) {
				if (!skipThisPacket && lastSequenceNumber + 1 < rtp.getRtpHeader().getSN()) {
					skipThisPacket = true;
				}
			}
			lastSequenceNumber = rtp.getRtpHeader().getSN();

			// Moves past the RTP header so the slice taken below starts at the NAL header.
			bb.position(rtp.getHeaderLength());

			// The header extension is passed to the listener before the payload is handled.
			if (rtp.getRtpHeader().getX() == 1) {
				clientListener.RTPExtensionReceived(this, rtp.getRtpHeader()
						.getExtension());
			}

			// Only channel 0 is parsed as media; every other channel is just logged.
			if (channel == 0) {
				// dynamic payload types and PT 0 (PCMU, ONVIF audio stream) are handled
				if ((rtp.getRtpHeader().getPT() < 96
						|| rtp.getRtpHeader().getPT() > 127)
						&& rtp.getRtpHeader().getPT() != 0) {
					// Payload types outside 96 to 127, other than 0, are dropped: the packet is
					// neither listed nor appended, though its bytes are still discarded below.
					rtp.getRtpHeader().getPT();
				} else {
					// Every accepted packet joins the list, including those appendFrameData
					// ignores, so the listener gets all packets since the last reset.
					rtpList.add(rtp);
					
					try {
						ByteBuffer ebb = bb.slice();
						int pcomp;
						if (logger.isTraceEnabled()) {
							logger.trace(
									"packet appending <{}> : len[{}:{}]",
									rtp.getRtpHeader().getSN(), 4,
									rtspPayloadLen);
						}
						// The slice begins at index 0 on the NAL header, which both FU-A and
						// single-unit parsing expect.
						pcomp = appendFrameData(rtp, ebb, encryptionMask, seed);
						if (pcomp == PACKET_COMPLETE) {

							if ( skipThisPacket == false ) {
								// get returns a copy or null; after an in-band SPS, which appends
								// nothing yet reports complete, it is null, nothing is delivered,
								// and the reset below still clears the packet list.
								int length = payloadBufManager.getLength();
								byte[] l = payloadBufManager.get();
								if (logger.isTraceEnabled()) {
									logger.trace(
											"packet complete <SN:{}> : len[{}:{}]",
											rtp.getRtpHeader().getSN(),
											payloadBufManager.getLength(),
											length);
								}
								if ( l != null ) {
									notifyRTPListener(rtpList, l, idrVal, encryptionMask, seed);
								}
							} else {
								// reset 
								logger.warn("skip this packet for SN");
								// Clearing the sequence number stops the next packet being
								// compared against the one before the gap.
								skipThisPacket = false;
								lastSequenceNumber = 0;
							}
							
							// frame buffer reset
							resetFrameData();
						}
						
					} catch (ITX_SEED.UnableDecryptSeedException e) {
						// On a decryption failure the frame is neither delivered nor reset, but
						// the packet's bytes are still discarded.
						e.printStackTrace();
					}
				}
			} else {
				// rtcp
				logger.info("RTCP {} ", channel);
			}

			// clear this state;
			buffer.discardData(4 + rtspPayloadLen );
			payload_index = 0;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("interleave: buffer:: pos:"
					+ buffer.getData().position() + ", remain"
					+ buffer.getData().remaining());
		}

		// True means exactly one interleaved frame was taken from the buffer.
		return true;
	}

	/**
	 * Passes the parsed SeqParameterSet object, not the raw sps bytes, along with the encryption
	 * settings.
	 */
	protected void notifyRTPListener(List<RtpPacket> rtpList, byte[] results,
			int idrType, int encryptionMask, ITX_SEED seed) {
		// notify packet arrival by client listener
		clientListener.RTPPacketReceived(this, rtpList, results, idrType,
				seqParameterSet, encryptionMask, seed);
	}

	@Override
	public void dataReceived(Transport t, byte[] data, int size)
			throws Throwable {
	}

	@Override
	public RTSPInterleaveListener getInterleaveListener() {
		return null;
	}

	@Override
	public RtpPacket makeRTPPacket(byte[] stream, int offset, int length) {
		return new RtpPacket(stream, offset, length);
	}

	@Override
	public RtpPacket makeRTPPacket(ByteBuffer payload) {
		return new RtpPacket(payload);
	}
	
	/** Before an IDR frame: the SPS and the PPS (those known), each after the start code sbuf. */
	private void appendSpsPps(byte[] sbuf) {
		if (sps != null) {
			payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
			payloadBufManager.arraycopy(sps, 0, sps.length);
		}
		if (pps != null) {
			payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
			payloadBufManager.arraycopy(pps, 0, pps.length);
		}
		// Cleared even when neither set is known, which from now on lets FU-A continuation
		// fragments through.
		isThisFirst = false;
	}

	/**
	 * Same parsing as the ByteBuffer variant below, but on the byte array from rtp.getPayload(),
	 * decrypting that array before copying from it.
	 */
	protected int appendFrameData(RtpPacket rtp, int encryptionMask, ITX_SEED seed) throws ITX_SEED.UnableDecryptSeedException {
	
		// Parse H264 Frame
        int curpos = 0;
        int raw_len = rtp.getPayloadLength();
        byte nal_unit_Type;
        byte[] raw = rtp.getPayload();
        
        if (logger.isTraceEnabled()) {
        	if(raw.length > 16) {
        		int len = raw.length;
        		logger.trace("payload-<{}>:{}...{}", len, ByteUtils.toHexString(raw, 0, 16), ByteUtils.toHexString(raw, len-16, 16));
        	} else {
        		logger.trace("payload:{}", ByteUtils.toHexString(raw));
        	}
        }
       
        // The first payload byte is the NAL header: 0x65 gives type 5, an IDR slice, and 0x7C
        // gives type 28, FU-A.
        byte nal_unit_octet = raw[curpos];
        nal_unit_Type = (byte) (nal_unit_octet & 0x1f);
        
        // Nothing is appended, yet the frame is reported complete.
        if ((nal_unit_octet & 0x80) != 0) {
            //forbidden_zero_bit can't be 1
            return PACKET_COMPLETE;
        }

        if (nal_unit_Type == H264_NAL_SPS)      //SPS
        {            	
            logger.debug("H264_NAL_SPS");        		        	
        	// save sps
        	if ((encryptionMask & 2) != 0) {
        		raw = seed.decrypt(raw, 1, raw.length, 2);
        	}
        	// Stored whole, header byte included.
        	sps = raw;
        	
        	return PACKET_COMPLETE;
        } else if (nal_unit_Type == H264_NAL_PPS)      //PPS
        {
        	// An in-band PPS is only logged and reaches the final return, reporting a complete
        	// frame with nothing appended, so pps keeps what setSpsPps_b gave.
        	logger.debug("H264_NAL_PPS");        		
        } else if (nal_unit_Type == H264_NAL_SEI)      //SEI
        {
        	logger.info("H264_NAL_SEI");        		
        	// SEI partition single frame
    		byte[] sbuf = new byte[4];
    		// sbuf becomes 00 00 00 01, the Annex-B start code.
    		sbuf[3] = 1;
    		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
    		// A single SEI unit is written whole and reported complete on its own, so it is
    		// delivered apart from the slices around it.
    		payloadBufManager.arraycopy(raw, 0, raw_len);
    		return PACKET_COMPLETE;
        } else if (nal_unit_Type == H264_NAL_FU_A)   //FU_A
        {
        	logger.debug("H264_FU_A");        		        	
            int cp = curpos;
            byte FU_indicator = raw[cp];
            byte FU_header = raw[cp + 1];
            nal_unit_Type = (byte) (FU_header & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);
            idrVal = nal_unit_Type;
            // F and NRI bits from the FU indicator joined with the carried type: indicator 0x7C
            // with header 0x85 gives type 5 and header 0x60 | 5 = 0x65.
            byte FU_nal_unit = (byte) (FU_indicator & 0xe0 | nal_unit_Type);
            int frameCopyStartIndex;
            // start
            if ((FU_header & H264_MASK_NAL_FU_A_HEADER_START_BIT) > 0) {
                //set frame header
            	// syncbuf setting
        		byte[] sbuf = new byte[4];
        		sbuf[3] = 1;
        		
        		// sps, pps append
            	if (nal_unit_Type == H264_NAL_I_FRAME) {       // FU_A IDR frame
            		appendSpsPps(sbuf);
            	} else if ( nal_unit_Type == H264_NAL_SEI) {
            		logger.info("SEI, first fragmented");
            	}
            	
        		// Copying starts at index 1, the FU header, whose slot is overwritten with the
        		// rebuilt NAL header.
        		frameCopyStartIndex = 1;
        		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
            	// decrypt
            	if ((encryptionMask & 1) != 0) {
            		// Only the start fragment goes through seed.decrypt, and only when bit 1 of
            		// the mask is set.
            		raw = seed.decrypt(raw, 2, 16, 1);
            	}
                // rebuild the original NAL header
        		raw[1] = FU_nal_unit;
            	payloadBufManager.arraycopy(raw, frameCopyStartIndex, raw_len-frameCopyStartIndex);
	        	if (logger.isTraceEnabled()) {
	        		logger.trace("copy {} {} {} {} ",raw.length, frameCopyStartIndex, payloadBufManager.get().length, raw_len);        		
	        	}
            	
            } else {
            	if (isThisFirst) {
            		logger.warn("NOT First");
            		// A continuation fragment before any IDR is dropped.
            		return PACKET_INCOMPLETE;
            	}
            	
            	// Continuation fragments carry only slice data after the FU indicator and header.
            	frameCopyStartIndex = cp + 2;            
            	payloadBufManager.arraycopy(raw, frameCopyStartIndex, raw_len-frameCopyStartIndex);
	        	logger.trace("copy {} {} {} {} ",raw.length, frameCopyStartIndex, payloadBufManager.get().length, raw_len);        		
            }

            // The RTP marker bit ends the frame, so every slice of one picture gathers in the
            // buffer until a packet with M set.
            if (rtp.getRtpHeader().getM() == 1) {
            	return PACKET_COMPLETE;
            } else {
            	return PACKET_INCOMPLETE;
            }
        } else if (nal_unit_Type == H264_NAL_STAP_A) {
        	// These three types are only logged and reach the final return, so the caller delivers
        	// whatever the buffer already holds and resets it.
        	logger.debug("H264_NAL_STAP_A");        		        		
        } else if (nal_unit_Type == H264_NAL_STAP_B) {
        	logger.debug("H264_NAL_STAP_B");        		        		
        } else if (nal_unit_Type == H264_NAL_SINGLE_MAX) {
        	logger.debug("H264_NAL_SINGLE_MAX");        		        		
        } else if (nal_unit_Type == H264_NAL_I_FRAME || nal_unit_Type == H264_NAL_P_FRAME) {
        	// a whole slice in one packet: start code (an IDR after SPS and PPS), then the NAL unit
        	idrVal = nal_unit_Type;
    		// A whole slice in one packet; each slice of a picture gets its own start code.
    		byte[] sbuf = new byte[4];
    		sbuf[3] = 1;
        	if (nal_unit_Type == H264_NAL_I_FRAME)
        		appendSpsPps(sbuf);
    		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
        	if ((encryptionMask & 1) != 0) {
        		raw = seed.decrypt(raw, 1, 16, 1);
        	}
    		payloadBufManager.arraycopy(raw, 0, raw_len);
        	return rtp.getRtpHeader().getM() == 1 ? PACKET_COMPLETE : PACKET_INCOMPLETE;
        } else {
        	logger.debug("H264_NAL_UNKNOWN {}", nal_unit_Type);        		        	
        	// Not complete, so nothing is delivered and the buffer keeps what it has; types such
        	// as 9 or 26 end here.
        	return PACKET_UNKNOWN;
        }

        return PACKET_COMPLETE;
    
	}
	
	/**
	 * Same parsing as the byte-array variant, but copying from the slice with read() and then
	 * decrypting in place inside the frame buffer, whose position in it is tracked by nalIndex.
	 */
	protected int appendFrameData(RtpPacket rtp, ByteBuffer bb, int encryptionMask, ITX_SEED seed) throws ITX_SEED.UnableDecryptSeedException {
		
		// Parse H264 Frame
        int raw_len = rtp.getPayloadLength();
        byte nal_unit_Type;
        
        if (logger.isTraceEnabled()) {
        	// The trace dump shows at most the first 18 payload bytes.
        	StringBuilder sb = new StringBuilder();
		    sb.append( "payload-len["+bb.remaining()+"]");
		    for( int i=0; i < bb.remaining(); i++ ) {
		      sb.append( ByteUtils.toHexString(bb.get(i))+" " );
		      if ( i > 16 ) {
		        break;
		      }
		    }
		    sb.append( "\n");
		    logger.trace(sb.toString());
        }
        
        byte nal_unit_octet = bb.get(0);
        nal_unit_Type = (byte) (nal_unit_octet & 0x1f);
        
        if ((nal_unit_octet & 0x80) != 0) {
            //forbidden_zero_bit can't be 1
            return PACKET_COMPLETE;
        }

        if (nal_unit_Type == H264_NAL_SPS)      //SPS
        {            	
            logger.debug("H264_NAL_SPS");        		        	
        	
            // keep the NAL header byte, as the SDP's SPS has it
            bb.position(0);
        	// The array is reused when an SPS of the same length arrives again; setting position 0
        	// beforehand keeps the header byte.
        	if (sps == null || sps.length != bb.remaining()) {
        		sps = new byte[bb.remaining()];
        	}
        	bb.get(sps);
        	if ((encryptionMask & 2) != 0) {
        		// Decryption happens after the copy, on the stored array.
        		sps = seed.decrypt(sps, 1, sps.length, 2);
        	}
        	return PACKET_COMPLETE;
        } else if (nal_unit_Type == H264_NAL_PPS)      //PPS
        {
        	logger.debug("H264_NAL_PPS");        		
        } else if (nal_unit_Type == H264_NAL_SEI)      //SEI
        {
        	logger.info("H264_NAL_SEI");        		
        	// SEI partition single frame
    		byte[] sbuf = new byte[4];
    		sbuf[3] = 1;
    		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
    		// read() takes everything from the slice's position, here 0, to its limit.
    		payloadBufManager.read(bb);
    		return PACKET_COMPLETE;
        } else if (nal_unit_Type == H264_NAL_FU_A)   //FU_A
        {
        	logger.debug("H264_FU_A");        		        	
            byte FU_indicator = bb.get(0);
            byte FU_header = bb.get(1);
            nal_unit_Type = (byte) (FU_header & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);
            idrVal = nal_unit_Type;
            byte FU_nal_unit = (byte) (FU_indicator & 0xe0 | nal_unit_Type);
            int frameCopyStartIndex;
            // start
            if ((FU_header & H264_MASK_NAL_FU_A_HEADER_START_BIT) > 0) {
                //set frame header
            	// syncbuf setting
        		byte[] sbuf = new byte[4];
        		sbuf[3] = 1;
        		
        		// sps, pps append
            	if (nal_unit_Type == H264_NAL_I_FRAME) {       // FU_A IDR frame
            		appendSpsPps(sbuf);
            	} else if ( nal_unit_Type == H264_NAL_SEI) {
            		logger.info("SEI, first fragmented");
            	}
            	
        		frameCopyStartIndex = 1;
        		
        		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
        		// the FU header lands here, after any SPS and PPS
        		int nalIndex = payloadBufManager.getLength();
           	    bb.position(frameCopyStartIndex);
           	    payloadBufManager.read(bb);

            	
            	// decrypt
            	if ((encryptionMask & 1) != 0) {
            		// Decryption begins right after the NAL header slot, before that slot is
            		// overwritten with the rebuilt header.
            		payloadBufManager.payloadFrameBuffer = seed.decrypt(payloadBufManager.payloadFrameBuffer, nalIndex + 1, 16, 1);
            	}
                // rebuild the original NAL header
        		payloadBufManager.payloadFrameBuffer[nalIndex] = FU_nal_unit;
	        	if (logger.isTraceEnabled()) {
	        		logger.trace("copy {} {} {} {} ",bb.remaining(), frameCopyStartIndex, payloadBufManager.get().length, raw_len);        		
	        	}
            	
            } else {
            	if (isThisFirst) {
            		logger.warn("NOT First");
            		return PACKET_INCOMPLETE;
            	}
            	
            	// Skips the FU indicator and header, leaving only slice data.
            	frameCopyStartIndex = 2;
           	    bb.position(frameCopyStartIndex);
           	    payloadBufManager.read(bb);
        		
	        	logger.trace("copy {} {} {} {} ",bb.remaining(), frameCopyStartIndex, payloadBufManager.get().length, raw_len);        		
            }

            if (rtp.getRtpHeader().getM() == 1) {
            	return PACKET_COMPLETE;
            } else {
            	return PACKET_INCOMPLETE;
            }
        } else if (nal_unit_Type == H264_NAL_STAP_A) {
        	logger.debug("H264_NAL_STAP_A");        		        		
        } else if (nal_unit_Type == H264_NAL_STAP_B) {
        	logger.debug("H264_NAL_STAP_B");        		        		
        } else if (nal_unit_Type == H264_NAL_SINGLE_MAX) {
        	logger.debug("H264_NAL_SINGLE_MAX");        		        		
        } else if (nal_unit_Type == H264_NAL_I_FRAME || nal_unit_Type == H264_NAL_P_FRAME) {
        	// a whole slice in one packet: start code (an IDR after SPS and PPS), then the NAL unit
        	idrVal = nal_unit_Type;
    		byte[] sbuf = new byte[4];
    		sbuf[3] = 1;
        	if (nal_unit_Type == H264_NAL_I_FRAME)
        		appendSpsPps(sbuf);
    		payloadBufManager.arraycopy(sbuf, 0, sbuf.length);
    		// Marks where the NAL header lands, so decryption can start right after it.
    		int nalIndex = payloadBufManager.getLength();
    		payloadBufManager.read(bb);
        	if ((encryptionMask & 1) != 0) {
        		payloadBufManager.payloadFrameBuffer = seed.decrypt(payloadBufManager.payloadFrameBuffer, nalIndex + 1, 16, 1);
        	}
        	return rtp.getRtpHeader().getM() == 1 ? PACKET_COMPLETE : PACKET_INCOMPLETE;
        } else {
        	logger.debug("H264_NAL_UNKNOWN {}", nal_unit_Type);        		        	
        	return PACKET_UNKNOWN;
        }

        return PACKET_COMPLETE;
    
	}
	
	/**
	 * Only the length is reset, so the array is reused; a new list is made so the list given to
	 * the listener is left as it was.
	 */
	protected void resetFrameData() {
		// frame buffer reset
		payloadBufManager.reset();
		rtpList = new ArrayList<RtpPacket>();
	}
	
	/**
	 * Stored by reference; both are written right after a start code, so they should be complete
	 * NAL units including the header byte.
	 */
	public void setSpsPps_b(byte[] sps_b, byte[] pps_b) {
		sps = sps_b;
		pps = pps_b;
	}
	
	/**
	 * Only the SPS object is forwarded to the listener; the PPS object is only stored.
	 */
	public void setSpsPps(SeqParameterSet sps_o, PictureParameterSet pps_o) {
		seqParameterSet = sps_o;
		pictureParameterSet = pps_o;
	}

	byte[] tmpJumpTest = new byte[8];
	protected PayloadBufManager payloadBufManager;
	protected List<RtpPacket> rtpList;
	int payload_index = 0;

	/**
	 * A growable byte array with a write position; offset and length always move together, so both
	 * equal the bytes written since the last reset.
	 */
	protected static class PayloadBufManager {
		final Logger logger = LoggerFactory.getLogger(getClass());

		private int	offset = 0;
		private int	length = 0;
		private byte[]		payloadFrameBuffer = null;

		/**
		 * Grows to exactly the requested size, copying the old content, and never shrinks: a
		 * 5000-byte array asked for 6400 becomes 6400 bytes.
		 */
		private void allocate(int newlen) {
			if ( payloadFrameBuffer == null) {
				logger.debug(">>> new allocate frame buffer(0) {}", newlen);
				payloadFrameBuffer = new byte[newlen];
			} else if(payloadFrameBuffer.length < newlen) {
				logger.debug(">>> more allocate frame buffer(1) [{} => {}]",payloadFrameBuffer.length, newlen);
				byte[] tmp = new byte[newlen];
				System.arraycopy(payloadFrameBuffer, 0, tmp, 0, payloadFrameBuffer.length);
				payloadFrameBuffer = tmp;
			}
		}
		
		/**
		 * Returns a copy of the written bytes, or null when nothing has been written since the
		 * last reset.
		 */
		public byte[] get() {
			byte[] ret = null;
			if ( payloadFrameBuffer != null ) {
				if (logger.isTraceEnabled()) {
					logger.trace("FrameBuffer get: <{}> {}",payloadFrameBuffer.length , ByteUtils.toHexString(payloadFrameBuffer, 0, payloadFrameBuffer.length < 128 ? payloadFrameBuffer.length : 128) );
				}
				// TODO:: 요녀석이 고정된 byte로 매번 하기 때문에 자원이 많이 소모가된다.
				if ( length > 0 ) {
					ret = new byte[length];					
					System.arraycopy(payloadFrameBuffer, 0, ret, 0, length);
				}
			}
			return ret;
		}

		/**
		 * Returns the new end position, i.e. the old offset plus len.
		 */
		public int arraycopy(byte[] src, int srcpos, int len) {

			int neededLen = offset+len;
			if ( payloadFrameBuffer == null || payloadFrameBuffer.length < neededLen ) {
				allocate(neededLen);
			}   		

			System.arraycopy(src, srcpos, payloadFrameBuffer, offset, len);
			offset += len;
			length += len;
			return neededLen;
		}

		/**
		 * Consumes every remaining byte of buf, leaving its position at its limit.
		 */
		public int read(ByteBuffer buf) {
			int neededLen = offset+buf.remaining();
			int len = buf.remaining();
			if ( payloadFrameBuffer == null || payloadFrameBuffer.length < neededLen ) {
				allocate(neededLen);
			}   		

			buf.get(payloadFrameBuffer, offset, len);
			offset += len;
			length += len;
			return neededLen;
		}

		/**
		 * Keeps the array, so the next frame overwrites it from the start.
		 */
		public void reset() {
			offset = 0;
			length = 0;
		}

		public int getLength() {
			return length;
		}
	}

}
