/*
 * Reads one RTSP reply from a stream and returns its numeric status, copying values from the reply
 * into static fields of ITX. ITX.command must be set first, because it decides which headers are
 * acted on and whether a body is read. For status 200, 401 or 501 it walks the header lines for
 * the session id, DST and time zone, the content length, the SEED flag on OPTIONS and the digest
 * realm and nonce on a 401 DESCRIBE, then reads a DESCRIBE body.
 */
package com.dallaria.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ParseResponseMsg
{
	/**
	 * Each char becomes at least two hex digits and a space, so "A\r" gives "41 0D ", for the log
	 * dump.
	 */
	private static String stringToHex(String str) {
		String result = "";
		
		for (int i = 0; i < str.length(); i++) {
			result += String.format("%02X ",(int)str.charAt(i));
		}
		return result;
	}
	
	/**
	 * Returns the server's status code, or 2999 when reading or parsing fails, including a stream
	 * that ends early.
	 */
	public static int parse_server_response(InputStream is)
	{
		int describe_len = 0;
		int reply_code = 0;
		String response = "";
		byte ch;
		// readByte throws at end of stream, so a connection closed mid-line ends the parse with an error
		DataInputStream in = new DataInputStream(is);

		try {
			// The status line ends at '\r'; the byte read next is its '\n'.
			while( ( ch= in.readByte() ) != '\r' )
				response += (char)ch;
			
			ch = in.readByte();
			response += (char)ch;
			
			
			StringTokenizer tokens = new StringTokenizer(response);
			// The first token is the protocol word and the second the code, so "RTSP/1.0 401
			// Unauthorized" yields 401; a line with one token throws and gives 2999.
			tokens.nextToken();
			String replyCode = tokens.nextToken();
			reply_code = Integer.parseInt(replyCode);
			
			
			/* nonce, reply code를 얻어 오기 위한 루틴 */
			if ( reply_code == 200 || reply_code == 401 || reply_code == 501 ) {
				/* response message 처리 */
				response = "";
				// Reset here so the flag ends up true only when this OPTIONS reply names SEED.
				if ( ITX.command.equals("OPTIONS"))
					ITX.useSEED = false;
				
				// The first byte of each header line is read here; a '\r' in that spot is the
				// blank line that ends the headers.
				while( ( ch = in.readByte() ) != '\r' ) {
					
					response += (char)ch;
					
					while( ( ch = in.readByte() ) != '\r' ) {
						response += (char)ch;
					}
						
					ch= in.readByte();
						
					response += (char)ch;
						
					StringTokenizer tokens1 = new StringTokenizer(response);
					// Only the first two words are kept, so "Session: 1234" gives name "Session:"
					// and val "1234"; any later words of a value are dropped.
					String name = tokens1.nextToken();
					String val = tokens1.nextToken();
					
					Log.d(ParseResponseMsg.class.getSimpleName(), name+val);

					if ( name.indexOf("Session") != -1 )	
						ITX.RTSPid = val; 
	
					if ( name.indexOf("dst_onoff") != -1 )	
						ITX.infoDst = Validator.stringToInt(val); 
					
					if ( name.indexOf("time_zone") != -1 )
						ITX.infoTimeZone = Validator.stringToInt(val);
					
					// Names match by substring, so "Content-Length: 512" sets describe_len to 512.
					if(name.indexOf("Length")!=-1){
						describe_len = Integer.parseInt(val);
					}
					
					/* Security-Type에서 SEED 적용 결과를 가져옴 */
					if ( ITX.command.equals("OPTIONS")) {
						
						if ( name.indexOf("Security-Type") >= 0 ) {
							if ( val.indexOf("SEED_128/video1") >= 0 ) 
								ITX.useSEED = true;
						}
						
					}
					
					/* WWW-Authenticate 에서 realm, nonce 가져오기 */
					if ( reply_code == 401 && ITX.command.equals("DESCRIBE")) {

						int pos, nextpos;
						
						String realm = null;
						String nonce = null;
						
						// The whole header line is searched here, since val holds only its first
						// word.
						pos = response.indexOf("Digest realm=\"");
						if( pos == -1 )
							continue;
						
						nextpos = response.indexOf("\"", pos + "Digest realm=\"".length());
						realm = response.substring(pos+"Digest realm=\"".length(), nextpos);

						pos = response.indexOf("nonce=\"");
						if( pos == -1 )
							continue;
						nextpos = response.indexOf("\"", pos + "nonce=\"".length());
						nonce = response.substring(pos+"nonce=\"".length() , nextpos);
						
						ITX.realm = realm;
						ITX.nonce = nonce;
						
					}

					response = "";
				}
				
				/* 헤더 끝 줄의 나머지 1 byte 처리 */
				ch = (byte)is.read();
				
				// The blank line's '\n' was just consumed, so the body starts here; up to
				// describe_len bytes are read, fewer if the stream ends.
				if ( ITX.command.equals("DESCRIBE")) {
					
					for(int i=0; i<describe_len; i++){
						int c = is.read();
						if (c == -1)
							break;
						response += (char)c;
					}
					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
			// Any exception, including a missing token or a non-numeric code, maps to 2999.
			reply_code = 2999;
		}

		// Code 200 logs at info level and every other code, 2999 included, at error level, with
		// the text and its hex dump.
		if ( reply_code == 200 )
			Log.i(ParseResponseMsg.class.getSimpleName(), ITX.command+"  "+reply_code+"  "+"message : " + response+" \r\n"+stringToHex(response));
		else
			Log.e(ParseResponseMsg.class.getSimpleName(), ITX.command+"  "+reply_code+"  "+"error message : " + response+" \r\n"+stringToHex(response));
		return reply_code;
	}
}
