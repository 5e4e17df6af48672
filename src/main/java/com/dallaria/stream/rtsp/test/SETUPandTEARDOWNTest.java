/*
 * Runs an RTSP client through OPTIONS, DESCRIBE, one SETUP per media control entry and then
 * sessionSet, which here sends TEARDOWN and which subclasses replace to start play. Command-line
 * arguments pick the URI, credentials, DVR or other client type and a MAC address. The constructor
 * builds the client and sends OPTIONS; each later step is sent from response when the previous one
 * returns 200. mediaDescriptor fills resourceList with control tokens and hands SDP parameter sets
 * to the client, and the DESCRIBE and SETUP answers consume that list one entry at a time. A
 * TEARDOWN answer, EOF or a final 401 disconnects the transport, which lets waitForEnd return.
 */
package com.dallaria.stream.rtsp.test;

import com.dallaria.stream.net.PlainTCP;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.stream.rtsp.client.DvrRtspClient;
import com.dallaria.stream.rtsp.client.ItxRtspClient;
import com.dallaria.util.Base64;
import com.dallaria.util.HexUtils;
import com.dallaria.util.ITX_SEED;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SETUPandTEARDOWNTest implements RtspClientListener {
	private static final String TARGET_URI = "rtsp://192.168.120.205:5554/live";

	/**
	 * URI of the DESCRIBE request, reused as the base of every SETUP.
	 */
	private String controlURI;
	final Logger logger = LoggerFactory.getLogger( getClass() );
	
	/**
	 * Chooses DvrRtspClient or ItxRtspClient here and, in subclasses, the matching RTP client.
	 */
	boolean isDVR = true;
	protected String userName = "ADMIN";
	protected String password = "<password>";
	protected int encryptionMask;
	protected ITX_SEED itx_seed = null;
	
	protected String uri = TARGET_URI;
	/**
	 * Control tokens in SDP order, added by mediaDescriptor and removed from the front by each
	 * SETUP step; the synchronizedList wrapper synchronizes single calls.
	 */
	private final List<String> resourceList = Collections.synchronizedList(new LinkedList<String>());
	protected String macaddr;
	private RtspClient rtspClient;

	public SETUPandTEARDOWNTest(String[] args) {
		if (args != null) {
			// Cases fall through: five arguments set the MAC address and everything below it, four
			// set client type, credentials and URI, three set credentials and URI, and one sets
			// only the URI; any other count leaves the defaults.
			switch (args.length) {
			case 5:
				macaddr = args[4];
			case 4:
				// Only a first character 'd' keeps the DVR client, for example "dvr"; any other
				// value, such as "itx", selects the non-DVR client.
				if( args[3].charAt(0) != 'd' )
					isDVR = false;
				else
					isDVR = true;
			case 3:
				userName = args[1];
				password = args[2];
			case 1:
				uri = args[0];
				break;
			default:
				/* Do nothing */
			}
		}

		try {
			RtspClient client;
			if( isDVR ) {
				client = new DvrRtspClient(userName, password);
				logger.info("Using DVR Client");
			} else {
				client = new ItxRtspClient(userName, password);			
				logger.info("Using non-DVR Client");
			}
			
			client.setTransport(new PlainTCP());
			client.setClientListener(this);
			// OPTIONS starts the chain; its 200 answer sends DESCRIBE from response.
			client.options(uri, new URI(uri));
			rtspClient = client;
			itx_seed = new ITX_SEED( userName, password, macaddr );

			// Resets the counter so the first SETUP gets port 0.
			port = 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) throws Throwable {
		SETUPandTEARDOWNTest client = new SETUPandTEARDOWNTest(args);
		client.waitForEnd();
	}

	/**
	 * The transport's reader thread is a daemon, so main waits here until the exchange has closed
	 * the connection (TEARDOWN answered, authentication failed, server gone), at most a minute.
	 */
	protected void waitForEnd() throws InterruptedException {
		// The loop ends after 600 sleeps of 100 ms, or at once if the constructor failed before
		// rtspClient was set.
		for (int i = 0; i < 600 && rtspClient != null && rtspClient.getTransport().isConnected(); i++) {
			Thread.sleep(100);
		}
	}

	@Override
	public void requestFailed(RtspClient client, Request request, Throwable cause) {
		logger.info("Request failed \n" + request);
		cause.printStackTrace();
	}

	/**
	 * "RtspClientListener" Interface
	 */

	@Override
	public void response(RtspClient client, Request request, Response response) {
		try {
			logger.info("Got response: \n" + response);
			if (response.getStatusCode() == 401) {
				// A 401 is retried while the client's auth mode has not reached AUTH_END, but
				// retry only resends DESCRIBE, so a 401 to any other request sends nothing new.
				if (client.getAuthMode() != RTSPRequest.AUTH_MODE.AUTH_END) {
					retry(client, request);
				} else {
					logger.info("Authentication Error");
					client.getTransport().disconnect();
				}
			} else if (response.getStatusCode() == 200) {
				switch (request.getMethod()) {
				case OPTIONS:
					client.describe(new URI(uri));
					break;
				case DESCRIBE:
					logger.info( "ResourceList {}\n" + resourceList.toString() );
					// A leading "*" token is dropped so that only media tokens reach SETUP; either
					// way the DESCRIBE URI becomes the control base.
					if(resourceList.get(0).equals("*")) {
						controlURI = request.getURI();
						resourceList.remove(0);
					} else {
						controlURI = request.getURI();
					}
					if (resourceList.size() > 0) {
						// For example, with tokens [*, trackID=1, trackID=2], the DESCRIBE answer
						// sets up trackID=1 on port 0. The SETUP answer then sets up trackID=2 on
						// port 2, and the next SETUP answer calls sessionSet.
						client.setup(new URI(controlURI), nextPort(), resourceList.remove(0));
					} else {
						client.setup(new URI(controlURI), nextPort());
					}
					break;
				case SETUP:
					if (resourceList.size() > 0) {
						client.setup(new URI(controlURI), nextPort(), resourceList.remove(0));
					} else {
						// all resources setup
						sessionSet(client);
					}
					break;
				case PLAY:
					break;
				case PAUSE:
					break;
				case TEARDOWN:
					client.getTransport().disconnect();
					break;
				case RECORD:
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			// Exceptions from the steps above, including URI syntax and I/O errors, are logged
			// through generalError rather than thrown to the caller.
			generalError(client, t);
		}

	}

	private void retry(RtspClient client, Request request) throws IOException, URISyntaxException {
		switch (request.getMethod()) {
		case DESCRIBE:
			// Clearing first means a descriptor delivered again for the resent DESCRIBE does not
			// leave duplicate tokens.
			resourceList.clear();
			client.describe(new URI(uri));
			break;
		case OPTIONS:
			break;
		case PLAY:
			break;
		case PAUSE:
			break;
		case TEARDOWN:
			break;
		case RECORD:
			break;
		case SETUP:
			break;
		default:
			break;
		}		
	}

	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}

	@Override
	public void generalError(RtspClient client, Throwable error) {
		logger.error(getStackTrace(error));
	}

	@Override
	public void mediaDescriptor(RtspClient client, String descriptor) {
		logger.info("Session Descriptor\n" + descriptor);
		// SDP lines are split on CRLF, and a line containing "control:" adds the text after it;
		// for example, "a=control:trackID=1" adds "trackID=1". Only lines without it are checked
		// for sprop-parameter-sets.
		String[] sdps = descriptor.split("\r\n");
		for (String sdp : sdps) {
			int position = sdp.indexOf("control:");
			if (position > -1) {
				String token = sdp.substring("control:".length() + position);
				resourceList.add(token);
			}
			else {
				position = sdp.indexOf("sprop-parameter-sets=");
				if( position > -1 ) {
					// The comma-separated Base64 values give the SPS first; the second value is
					// used as the PPS only when exactly two are present.
					String[] spspps = sdp.substring("sprop-parameter-sets=".length() + position).split(",");
					byte[] sps_b = null;
					byte[] pps_b = null;
					if( spspps.length > 0 ) {
						String sps = spspps[0];
						logger.info( "SPS {}", sps );
						sps_b = Base64.decode(sps);
						if( spspps.length == 2 ) {
							String pps = spspps[1];
							logger.info( "PPS {}", pps );
							pps_b = Base64.decode(pps);
						}
					}
					else {
						logger.warn("SPS, PPS is not included in SDP");
					}
					if (sps_b != null) {
						client.setSDPsps( sps_b );
						logger.info("SPS_B {}", HexUtils.toHexString(sps_b, sps_b.length));
					}
					if (pps_b != null) {
						client.setSDPpps( pps_b );
						logger.info("PPS_B {}", HexUtils.toHexString(pps_b, pps_b.length));						
					}
				}
			}
		}
	}

	/**
	 * Called once the SETUP chain has consumed every token; subclasses override it to start play
	 * instead of tearing down.
	 */
	protected void sessionSet(RtspClient client) throws IOException {
		client.teardown();
	}

	private int port;

	private int nextPort() {
		// Returns the value before adding two, so successive SETUPs get ports 0, 2, 4 and so on.
		return (port += 2) - 2;
	}

	@Override
	public void EOFreceived(RtspClient client, String msg) {
		logger.info("Stream is EOF \n" + msg);		
		// Disconnecting on EOF also lets waitForEnd return.
		client.getTransport().disconnect();
	}
}
