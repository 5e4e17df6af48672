/*
 * Builds RTSP request text for the command named in the shared static ITX fields and sends it to a
 * DVR, either through a BufferedWriter or a SocketChannel. Each send bumps ITX.RTSPSeqNb and uses
 * it as CSeq; it reads play mode, session id, credentials, nonce and view range from ITX. DESCRIBE
 * and SETUP can carry a Digest Authorization header built with MD5_Hash. PLAY builds its query
 * from getChannelMask and, for playback, setPlaybackParam.
 */
package com.dallaria.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.utils.ByteUtils;
import com.galdevo.dvrviewer.activities.util.FrameTypeSelector;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRequestMsg {
	static final Logger logger = LoggerFactory.getLogger(SendRequestMsg.class);
	/**
	 * Stream index sent in PLAY when exactly one view is shown; with any other view count "2" is
	 * sent instead. Being public and mutable, callers can change it between requests.
	 */
	public static String HD = "2"; 
	/**
	 * Joins the strings with ':' and returns the MD5 digest as 32 lowercase hex characters, the
	 * form HTTP Digest auth expects for HA1, HA2 and the response.
	 */
	public static String MD5_Hash(String s[]) {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// No separator goes before the first element, so {"a","b","c"} is hashed as "a:b:c".
		for (int i = 0; i < s.length; i++) {
			if (i > 0)
				m.update(":".getBytes(), 0, 1);
			m.update(s[i].getBytes(), 0, s[i].length());
		}

		// Reads the 16 digest bytes as a positive number, so leading zero bytes disappear from the
		// hex text. A digest starting 0x0a gives only 31 characters.
		String hash = new BigInteger(1, m.digest()).toString(16);

		while (hash.length() < 32) // 32이면 128비트(16바이트)
			hash = "0" + hash;
		
		return hash;
	}

	/**
	 * Sends one request for ITX.command over a text writer. It returns 0 when the write and flush
	 * finish, or 2999 when anything in the try throws, including a null command. The sequence
	 * number has already been increased even then.
	 */
	public static int send_RTSP_request(BufferedWriter RTSPBufferedWriter,
			String host_ip) {
		int ret = 0;
		StringBuffer sb = new StringBuffer();
		FrameTypeSelector frameTypeSelector = new FrameTypeSelector();
		//Increase the RTSP sequence counter
		ITX.RTSPSeqNb++;
		// Play mode 1 selects the "live" path; every other value selects "playback".
		int play_mode = ITX.play_mode;
		try {
			String mode;
			
			if (play_mode == 1) {
				mode = "live";
			} else { //Playback
				mode = "playback";
			}
			// Only the listed command names build text. Any other name leaves the buffer empty,
			// and an empty string is still written and flushed.
			if (ITX.command.equals("OPTIONS")) {
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("DESCRIBE")) {
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Accept: application/sdp\r\n");
				// Digest response = MD5(MD5(user:realm:pass) : nonce : MD5(method:uri)). The uri
				// hashed here must match the uri header below, or the server computes a different
				// value. The nonce and realm must already be in ITX.
				if (ITX.isRtspAuth) {
					String element1[] = { ITX.userName,
							ITX.realm, ITX.userPass };
					String element2[] = { "DESCRIBE",
							"rtsp://" + host_ip + "/" + mode };
					String tmp1 = MD5_Hash(element1);
					String tmp2 = MD5_Hash(element2);

					String element3[] = { tmp1, ITX.nonce, tmp2 };
					String response = MD5_Hash(element3);

					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"rtsp://" + host_ip + "/" + mode + "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("SETUP")) {
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + "/track0 RTSP/1.0\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// Requests RTP over the same TCP connection, interleaved on channels 0 and 1, so
				// media arrives on this socket.
				sb.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play\r\n");

				if (ITX.isRtspAuth) {
					String element1[] = { ITX.userName,
							ITX.realm, ITX.userPass };
					String element2[] = { "SETUP",
							"rtsp://" + host_ip + "/" + mode };
					String tmp1 = MD5_Hash(element1);
					String tmp2 = MD5_Hash(element2);

					String element3[] = { tmp1, ITX.nonce, tmp2 };
					String response = MD5_Hash(element3);

					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"rtsp://" + host_ip + "/" + mode + "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("PLAY")) {

				if (ITX.play_mode == 1) {
					
					String tmp;
					
					// Several views use stream "2"; a single view uses HD. The same value picks
					// the Iframe_only flag through FrameTypeSelector.
					if (ITX.current_view_cnt != 1) {
						tmp = "2";
					} else {
						tmp = HD;
					}
					// The live PLAY query names the video channels from getChannelMask and a fixed
					// all-zero audio mask.
					sb.append(ITX.command + " rtsp://" + host_ip + "/"
							+ mode + "/?" + "Live_video_channel_mask="
							+ getChannelMask()
							+ "&Live_audio_channel_mask=0x00000000"
							+ "&Stream_index=" + tmp	
							+ "&Iframe_only=" +frameTypeSelector.getFrameType(tmp)+" RTSP/1.0\r\n");
					
					logger.error("" + sb.toString());

				} else {
					
					// Filled in place by setPlaybackParam: start time, end time, direction word,
					// speed.
					String[] param = new String[4];					
					// Pb_start_time ,Pb_end_time ,Pb_direction ,Pb_speed
					setPlaybackParam(param);

					String tmp;					
					if (ITX.current_view_cnt != 1) {
						tmp = "2";
					} else {
						tmp = HD;
					}
					Log.i(SendRequestMsg.class.getSimpleName(),
							"PLAYBACK : "+param[0] + "  "+ param[1]+ "  "+ param[2]+ "  "+ param[3]);
					
					// The playback query adds start, end, direction and speed to the masks. For
					// forward play with start 1000, it carries
					// Pb_start_time=1000&Pb_end_time=0&Pb_direction=Forward.
					sb.append(ITX.command + " rtsp://" + host_ip + "/"
							+ mode + "?" + "Pb_video_channel_mask="
							+ getChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000"
							+ "&Stream_index=" + tmp + "&Iframe_only="
							+ frameTypeSelector.getFrameType(tmp) + "&Pb_start_time=" + param[0] + "&Pb_end_time=" + param[1] + "&Pb_direction="
							+ param[2] + "&Pb_speed=" + param[3]
							+ "/ RTSP/1.0\r\n");
				}
								
				// Both PLAY forms share these headers. Session comes from ITX.RTSPid, so SETUP's
				// reply must have set it first. Range npt=0.000- asks to play from the start with
				// no end.
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session:" + ITX.RTSPid + "\r\n");
				sb.append("Range: npt=0.000-\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");
				
				logger.error("" + sb.toString());
				
			} else if (ITX.command.equals("TEARDOWN")
					|| ITX.command.equals("PAUSE")) {
				// TEARDOWN and PAUSE differ only in the method word; both need the session id.
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + "/ RTSP/1.0\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("GET_PARAMETER")) {
				// GET_PARAMETER sends empty time_zone and dst_onoff headers and no User-Agent
				// line.
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("time_zone: \r\n");
				sb.append("dst_onoff: \r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("\r\n");
			}
			Log.i(SendRequestMsg.class.getSimpleName(),
					"SEND : " + sb.toString());
			// The whole request goes in one write. Flushing is needed because the server replies
			// only after the blank line ending the headers arrives.
			RTSPBufferedWriter.write(sb.toString());
			RTSPBufferedWriter.flush();

		} catch (Exception ex) {
			ret = 2999;
			logger.error(ex.toString());
		}
		return ret;
	}
	/**
	 * Same request building as the writer form, but the text goes to a SocketChannel as bytes. It
	 * returns 0 after the write call and 2999 if anything throws.
	 */
	public static int send_RTSP_request(SocketChannel channel, String host_ip) {
		int ret = 0;
		String mode;
		StringBuffer sb = new StringBuffer();
		FrameTypeSelector frameTypeSelector = new FrameTypeSelector();
		//Increase the RTSP sequence counter
		ITX.RTSPSeqNb++;
		int play_mode = ITX.play_mode;
		try {
			
			if (play_mode == 1) {
				mode = "live";
			} else { //Playback
				mode = "playback";
			}
			if (ITX.command.equals("OPTIONS")) {
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("DESCRIBE")) {
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Accept: application/sdp\r\n");
				if (ITX.isRtspAuth) {
					String element1[] = { ITX.userName,
							ITX.realm, ITX.userPass };
					String element2[] = { "DESCRIBE",
							"rtsp://" + host_ip + "/" + mode };
					String tmp1 = MD5_Hash(element1);
					String tmp2 = MD5_Hash(element2);

					String element3[] = { tmp1, ITX.nonce, tmp2 };
					String response = MD5_Hash(element3);

					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"rtsp://"+host_ip+"/"+mode+"\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("SETUP")) 
			{
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + "/track0 RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play"+"\r\n");
				
				if (ITX.isRtspAuth) 
				{
					String element1[] = { ITX.userName,
							ITX.realm, ITX.userPass };
					String element2[] = { "SETUP",
							"rtsp://" + host_ip + "/" + mode };
					String tmp1 = MD5_Hash(element1);
					String tmp2 = MD5_Hash(element2);

					String element3[] = { tmp1, ITX.nonce, tmp2 };
					String response = MD5_Hash(element3);

					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"rtsp://" + host_ip + "/" + mode + "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("PLAY")) 
			{
				if (ITX.play_mode == 1) 
				{
					String tmp;
					
					if (ITX.current_view_cnt !=1)
					{						
						tmp="2";
					}
					else 
					{						
						tmp = HD;						
					}	
					
					sb.append(ITX.command
							+ " rtsp://"
							+ host_ip
							+ "/"
							+ mode
							+ "/?"
							+ "Live_video_channel_mask="
							+ getChannelMask()
							+ "&Live_audio_channel_mask=0x00000000"
							+ "&Stream_index=" 
							+tmp
							+ "&Iframe_only=" +frameTypeSelector.getFrameType(tmp) +" RTSP/1.0" + "\r\n");
					logger.error("" + sb.toString());
				
				} else 
				{ 
					String[] param = new String[4];
					//Pb_start_time ,Pb_end_time ,Pb_direction ,Pb_speed
					setPlaybackParam(param);

					String tmp;
					
					if (ITX.current_view_cnt !=1)
					{
						tmp="2";
					}
					else 
					{
						tmp = HD;
					}
					
					Log.i(SendRequestMsg.class.getSimpleName(),
							"PLAYBACK : "+param[0] + "  "+ param[1]+ "  "+ param[2]+ "  "+ param[3]);
					sb.append(ITX.command
							+ " rtsp://"
							+ host_ip
							+ "/"
							+ mode
							+ "?"
							+ "Pb_video_channel_mask="
							+ getChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000"
							+ "&Stream_index=" 
							+tmp
							+ "&Iframe_only=" +frameTypeSelector.getFrameType(tmp) 
							+ "&Pb_start_time=" + param[0] 
							+ "&Pb_end_time=" + param[1] 							
							+ "&Pb_direction=" + param[2]
							+ "&Pb_speed=" + param[3] 
							+"/ RTSP/1.0" + "\r\n");					
				}
				
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session:" + ITX.RTSPid + "\r\n");
				sb.append("Range: npt=0.000-\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");
				
				logger.error("" + sb.toString());
				
			} else if (ITX.command.equals("TEARDOWN")
					|| ITX.command.equals("PAUSE")) 
			{
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + "/ RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("User-Agent: ITX Security \r\n");
				sb.append("\r\n");

			} else if (ITX.command.equals("GET_PARAMETER")) 
			{
				sb.append(ITX.command + " rtsp://" + host_ip + "/"
						+ mode + " RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("time_zone: \r\n");
				sb.append("dst_onoff: \r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("\r\n");

			}
			
			Log.i(SendRequestMsg.class.getSimpleName(),"SEND : " + sb.toString());			
			// Encodes with the platform default charset and hands the whole buffer to a single
			// channel.write call.
			ByteBuffer bb = ByteBuffer.wrap(sb.toString().getBytes());
			channel.write(bb);

		} catch (Exception ex) {
			ret = 2999;
			ex.getStackTrace();
		}
		return ret;
	}

	/**
	 * Marks the views from 1-based ITX.current_view_channel for ITX.current_view_cnt channels.
	 * Each channel is a bit over 16 zero-based channels, and the result is "0x0000" followed by
	 * the hex text of two bytes.
	 */
	private static String getChannelMask() {
		// Build the channel mask hex string from the current view range
		int i;
		int maskByte = 0;
		String channel_mask = "0x0000";
		// Here i = 7..0 maps to channel 15 - i = 8..15 and to bit 7 - i = channel - 8. This byte,
		// written first, holds channels 8-15. Views 9 to 12 (channel 9, count 4) cover channels
		// 8..11, so the byte is 15.
		for (i = 7; i >= 0; i--) 
		{

			if ((15 - i) >= (ITX.current_view_channel - 1)
					&& (15 - i) <= (ITX.current_view_channel
							+ ITX.current_view_cnt - 2))
				maskByte += (int) Math.pow(2, 7 - i);
		}

		channel_mask += ByteUtils.toHexString((byte) maskByte);

		maskByte = 0;
		// Here i = 15..8 maps to channels 0..7 with bit = channel, so the second byte holds
		// channels 0-7. Channel 1 with count 4 sets bits 0..3, giving 15, while the first byte
		// stays 0.
		for (i = 15; i >= 8; i--) 
		{

			if ((15 - i) >= (ITX.current_view_channel - 1)
					&& (15 - i) <= (ITX.current_view_channel
							+ ITX.current_view_cnt - 2))
				maskByte += (int) Math.pow(2, 15 - i);
		}

		channel_mask += ByteUtils.toHexString((byte) maskByte);		
		Log.e("conver", channel_mask);
		
		return channel_mask;
	}

	/**
	 * Fills a four-slot array for the playback PLAY query. ITX.start_time goes in the start slot
	 * for forward play and in the end slot for backward play. The other time slot is "0".
	 */
	private static void setPlaybackParam(String[] ret) {

		// Rewind/Forward time setting
		if (ITX.direction) {
			// Forward: start at ITX.start_time with end 0, for example
			// {"1000","0","Forward",speed}.
			ret[0] = Long.toString(ITX.start_time);
			ret[1] = "0";
			ret[2] = "Forward";

		} else {
			// Backward: the same time becomes the end, for example {"0","1000","Backward",speed}.
			ret[1] = Long.toString(ITX.start_time);
			ret[0] = "0";
			ret[2] = "Backward";
		}
		// playback speed
		ret[3] = Integer.toString(ITX.speed);

	}

}
