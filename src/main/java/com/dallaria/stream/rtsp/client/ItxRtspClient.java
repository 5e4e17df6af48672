/*
 * Drives an RTSP session over a pluggable Transport: describe, setup, play, pause and teardown
 * build requests through the message factory, stamp each with the next CSeq, and send them,
 * connecting lazily. Each sent request is kept in a CSeq-keyed map until the matching response
 * comes back through dataReceived, which then hands it to the request and to the client listener.
 * Incoming bytes collect in a shared StreamBuffer, and an optional interleave listener gets the
 * first chance to consume them as media before they are parsed as RTSP. A 401 reply advances the
 * authentication mode, and in digest mode later requests carry a digest header built from the
 * challenge's nonce and realm. SPS and PPS bytes from the SDP can be decrypted per the encryption
 * mask before they are parsed.
 */
package com.dallaria.stream.rtsp.client;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.net.Transport;
import com.dallaria.stream.net.TransportListener;
import com.dallaria.stream.rtsp.DigestAuthentication;
import com.dallaria.stream.rtsp.IncompleteMessageException;
import com.dallaria.stream.rtsp.InvalidMessageException;
import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MessageFactory;
import com.dallaria.stream.rtsp.MissingHeaderException;
import com.dallaria.stream.rtsp.NotAuthorizedException;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.RTSPRequest.AUTH_MODE;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Request.Method;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.stream.rtsp.header.AuthDigestHeader;
import com.dallaria.stream.rtsp.header.Header;
import com.dallaria.stream.rtsp.header.SessionHeader;
import com.dallaria.stream.rtsp.header.TransportHeader;
import com.dallaria.util.ITX_SEED;
import com.dallaria.util.ITX_SEED.UnableDecryptSeedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default implementation of {@link RtspClient}.
 * 
 */
public class ItxRtspClient implements RtspClient, TransportListener {


	final Logger logger = LoggerFactory.getLogger(this.getClass());
	protected RtspClientListener clientListener;
	protected Transport transport;
	protected RTSPMessageFactory messageFactory;
	/**
	 * Sequence number for the next request; nextCSeq hands out the current value and then
	 * increments it, so the first request carries 0.
	 */
	protected volatile int cseq;
	/**
	 * Requests sent but not yet answered, keyed by CSeq; guarded by synchronizing on the map
	 * itself, as send, dataReceived and remoteDisconnection all touch it.
	 */
	protected Map<Integer, Request> outstanding;
	/**
	 * Holds received bytes across dataReceived calls until a whole interleaved packet or RTSP
	 * message can be taken from it.
	 */
	protected StreamBuffer streamBuffer;
	protected SessionHeader session;
	/**
	 * Set by describe and every setup, then reused as the request URI for play, pause and teardown
	 * and as the endpoint for send(Message).
	 */
	protected URI uri; /* Request URI saved */
	/**
	 * Starts as PLAIN; setNextAuthMode moves it on after each 401.
	 */
	protected RTSPRequest.AUTH_MODE authMode = RTSPRequest.AUTH_MODE.PLAIN;
	
	private byte[] SDPsps;
	private byte[] SDPpps;
	private byte[] extradata = null;
	private String userName;
	private String password;
	
	protected ITX_SEED itx_seed;

	// Encryption Mask wheter it is on or off. And what stream(video1, video2, etc..) it is encrypt.
	protected int encryptionMask;
	
	/**
	 * Set by pause and cleared by play; passed to the interleave listener with every packet.
	 */
	boolean ignoreFlag = false;
	
	/**
	 * Built on a 401 once the mode is DIGEST; getAuthHeader reads it for later DESCRIBE and SETUP
	 * requests.
	 */
	private DigestAuthentication digest;

	public ItxRtspClient() {
		messageFactory = new RTSPMessageFactory();
		cseq = 0;
		outstanding = new HashMap<Integer, Request>();
		streamBuffer = new StreamBuffer();
	}
	
	/**
	 * The seed needed for decryption is built only when all three values are non-null; otherwise
	 * itx_seed stays null.
	 */
	public ItxRtspClient(String userName, String password, String mac_addr) {
		this.userName = userName;
		this.password = password;
		
		if(userName != null && password != null && mac_addr != null)
			itx_seed = new ITX_SEED(userName, password, mac_addr);
		
		messageFactory = new RTSPMessageFactory();
		cseq = 0;
		outstanding = new HashMap<Integer, Request>();
		streamBuffer = new StreamBuffer();
	}
	
	/**
	 * Passes no MAC address, so no seed is created.
	 */
	public ItxRtspClient(String userName, String password) {
		this(userName, password, null);
	}
	
	public void setSDKVersion(int sdkLevel) {
		streamBuffer.setSDKVersion(sdkLevel);
	}
	
	public Transport getTransport() {
		return this.transport;
	}

	public void setSession(SessionHeader session) {
		this.session = session;
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}
	
	public URI getURI() {
		return uri;
	}

	/**
	 * The request URI and the endpoint to connect to are given separately, because OPTIONS may be
	 * sent before uri is set.
	 */
	public void options(String uri, URI endpoint) throws URISyntaxException, IOException {
		try {
			RTSPOptionsRequest message = (RTSPOptionsRequest) messageFactory.outgoingRequest(uri, Method.OPTIONS, nextCSeq());
			send(message, endpoint);
		} catch (MissingHeaderException e) {
	    if (clientListener!=null) clientListener.generalError(this, e);
    }
	}

	public void describe(URI uri) throws IOException {
		this.uri = uri;
		try {
			RTSPDescribeRequest message = (RTSPDescribeRequest) messageFactory.outgoingRequest(uri.toString(), Method.DESCRIBE, nextCSeq(), new Header("Accept", "application/sdp"), getAuthHeader(Method.DESCRIBE, uri));
			send(message);
		} catch (Exception e) {
	    if (clientListener!=null) clientListener.generalError(this, e);
    }
	}

	/**
	 * Returns null in PLAIN mode; in DIGEST mode it wraps the digest response for this method.
	 * DIGEST falls into the PLAIN case only to reach the break.
	 */
	private Header getAuthHeader(Method method, URI uri) {
		AuthDigestHeader header = null;
		switch (authMode) {
		case DIGEST:
			header = new AuthDigestHeader(digest.getResponseHeader(method));
		case PLAIN:
		default:
			break;
		}
		return header;
	}

	public void setup(URI uri, String resource) throws IOException {
    this.uri = uri;
    try {
    	String interleaved = "interleaved=0-1";
      String finalURI = uri.toString(); 
      if (resource!=null && !resource.equals("*")) {
      	finalURI += '/'+resource;
      }
      RTSPSetupRequest message = (RTSPSetupRequest) getSetup(finalURI,
          new TransportHeader(TransportHeader.LowerTransport.TCP, "unicast", interleaved), session, getAuthHeader(Method.SETUP, uri));
      message.setUserName(this.userName);
      message.setPassword(this.password);
    	send(message);
    } catch (Exception e) {
    	if (clientListener!=null) clientListener.generalError(this, e);
    }
	}

	private Request getSetup(String uri, Header... headers) throws URISyntaxException {
		return getMessageFactory().outgoingRequest(uri, Method.SETUP, nextCSeq(), headers);
	}

	/**
	 * Builds the SETUP for the base URI with no resource appended.
	 */
	public void setup(URI uri, int localPort) throws IOException {
    this.uri = uri;
    try {
    	String s = "client_port=" + localPort + "-" + (localPort+1);
    	// For localPort 5000 this yields "client_port=5000-5001", which is what goes in the
    	// Transport header.
      RTSPSetupRequest message = (RTSPSetupRequest) getSetup(uri.toString(), localPort,
          new TransportHeader(TransportHeader.LowerTransport.TCP, "unicast", s), session, getAuthHeader(Method.SETUP, uri));
      message.setUserName(this.userName);
      message.setPassword(this.password);
    	send(message);
    } catch (Exception e) {
    	if (clientListener!=null) clientListener.generalError(this, e);
    }
  }

	/**
	 * Same as the port-only setup, but appends the resource as in the interleaved variant, e.g.
	 * localPort 6000 and "track2" give "client_port=6000-6001" sent to ".../track2".
	 */
	public void setup(URI uri, int localPort, String resource) throws IOException {
		this.uri = uri;
		try {
			String s = "client_port=" + localPort + "-" + (localPort + 1);
			String finalURI = uri.toString(); 
      if (resource!=null && !resource.equals("*")) {
      	finalURI += '/'+resource;
      }
			RTSPSetupRequest message = (RTSPSetupRequest) getSetup(finalURI, localPort, new TransportHeader(TransportHeader.LowerTransport.TCP, "unicast", s), session,
			    getAuthHeader(Method.SETUP, uri));
			message.setUserName(this.userName);
			message.setPassword(this.password);
			send(message);
		} catch (Exception e) {
			if (clientListener != null)
				clientListener.generalError(this, e);
		}

	}

	/**
	 * The port only picks this overload; the port itself is already inside the Transport header
	 * passed in.
	 */
	private Request getSetup(String uri, int localPort, Header... headers) throws URISyntaxException {
		return getMessageFactory().outgoingRequest(uri, Method.SETUP, nextCSeq(), headers);
	}

	/**
	 * Clears the ignore flag before sending, so packets are handled normally again once PLAY is on
	 * its way.
	 */
	public void play() throws IOException {
		try {
			ignoreFlag = false;
			send(messageFactory.outgoingRequest(uri.toString(), Request.Method.PLAY, nextCSeq(), session));
		} catch (Exception e) {
	    if (clientListener!=null) clientListener.generalError(this, e);
    }
	}

	public void pause() throws IOException {
		try {
			ignoreFlag = true;
			send(messageFactory.outgoingRequest(uri.toString(), Request.Method.PAUSE, nextCSeq(), session));
		} catch (Exception e) {
	    if (clientListener!=null) clientListener.generalError(this, e);
    }
	}

	public void record() throws IOException {
		throw new UnsupportedOperationException("Recording is not supported in current version.");
	}

	/**
	 * Nothing is sent until a session exists, since TEARDOWN needs the session header;
	 * "Connection: close" asks the server to drop the link afterwards.
	 */
	public void teardown() {
		if (session!=null) {
			try {
				send(messageFactory.outgoingRequest(uri.toString(), Request.Method.TEARDOWN, nextCSeq(), session, new Header("Connection", "close")));
			} catch (Exception e) {
				if (clientListener!=null) clientListener.generalError(this, e);
			}
		}
	}

	public int nextCSeq() {
		return cseq++;
	}
	
	public void setClientListener(RtspClientListener listener) {
		clientListener = listener;
	}

	public RtspClientListener getClientListener() {
		return clientListener;
	}

	/**
	 * Registers this client as the transport's listener, so received data and errors come back
	 * here.
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
		transport.setTransportListener(this);
	}

	/** A new connection starts clean: bytes left of the last one (part of a packet) are dropped. */
	public void connected(Transport transport) throws Throwable {
		if (streamBuffer.getData() != null) streamBuffer.clearBuffer();
	}

	public boolean getIgnoreFlag() {
		return ignoreFlag;
	}

	public void setIgnoreFlag(boolean flag) {
		ignoreFlag = flag;
	}

	protected RTSPInterleaveListener interleaveListener;
	/**
	 * Loops while the buffer holds bytes, taking one packet or message per pass. The interleave
	 * listener goes first; only if it reports that the data is not its own is an RTSP message
	 * parsed. A request from the server is answered with 405; a response is removed from the
	 * outstanding map by CSeq and passed to the original request and then the listener. An
	 * incomplete message ends the loop to wait for more data; an invalid one is reported and also
	 * ends it.
	 */
	public void dataReceived(Transport transport, byte[] buffer, int size) throws Throwable {
		boolean notRTP;
		streamBuffer.addData(buffer, size);

		while (streamBuffer.getData().position() > 0) {
			try {
				notRTP = false;
				
				if (interleaveListener != null) {
					notRTP	= interleaveListener.interleavedPacketReceived(streamBuffer, encryptionMask, itx_seed, ignoreFlag);
				}
				if (notRTP == false) {
					messageFactory.incomingMessage(streamBuffer);
					Message msg = streamBuffer.getMessage();
					if (msg instanceof Request) {
						send(messageFactory.outgoingResponse(405, "Method Not Allowed", msg.getCSeq().getValue()));
					} else {
						Request request;
						synchronized (outstanding) {
							logger.info("pop request message");
							request = outstanding.get(msg.getCSeq().getValue());
							outstanding.remove(msg.getCSeq().getValue());
						}
						Response response = (Response) msg;
						if (response.getStatusCode() == 401) {
							// Each 401 moves to the next mode, so a PLAIN request that is refused
							// switches later requests to digest.
							setNextAuthMode();
							if (getAuthMode() == AUTH_MODE.DIGEST) {
								digest = new DigestAuthentication(this.uri, this.userName, this.password, null, null);
								logger.error("401 Not Authorized");
								// A challenge lacking the header, nonce or realm leaves them null, and the 401
								// still reaches the listener.
								String text = "";
								try {
									text = response.getHeader("WWW-Authenticate").toString();
								} catch (MissingHeaderException noChallenge) {
								}
								Pattern noncePattern = Pattern.compile("nonce=\"([^\"]+)\"");
								Matcher matcher = noncePattern.matcher(text);
								String nonce = matcher.find() ? matcher.group(1) : null;
								Pattern realmPattern = Pattern.compile("realm=\"([^\"]+)\"");
								matcher = realmPattern.matcher(text);
								String realm = matcher.find() ? matcher.group(1) : null;
								digest.setNonce(nonce);
								digest.setRealm(realm);
							}
						}
						try {
							// The request handles its response before the listener sees it; a
							// NotAuthorizedException is only logged, and the listener is then
							// skipped.
							request.handleResponse(this, response);
							clientListener.response(this, request, response);

						} catch (NotAuthorizedException nae) {
							logger.warn("NotAuthorizedException");
						}
					}
				}

			} catch (IncompleteMessageException ignore) {
				break;
			} catch (InvalidMessageException e) {
				logger.warn("InvalidMessageException");
				if (clientListener!=null) clientListener.generalError(this, e.getCause());
				break;
			}
		}
	}

	@Override
	public void clearBuffer() {
		streamBuffer.clearBuffer();		
	}

	public void dataSent(Transport transport) throws Throwable {
	}

	public void error(Transport transport, Throwable error) {
		clientListener.generalError(this, error);
	}

	public void error(Transport transport, Message message, Throwable error) {
		clientListener.requestFailed(this, (Request)message, error);
	}

	/**
	 * Each still-unanswered request is reported to the listener as failed with a socket-closed
	 * error.
	 */
	public void remoteDisconnection(Transport transport) throws Throwable {
		synchronized (outstanding) {
			for (Map.Entry<Integer, Request> request : outstanding.entrySet()) {
				clientListener.requestFailed(this, request.getValue(), new SocketException("Socket has been closed"));
			}
		}
	}

	public void send(Message message) throws IOException, MissingHeaderException {
		send(message, uri);
	}

	/**
	 * The request is stored under its CSeq before it is written, so a fast reply can still be
	 * matched. A send failure on a request goes to the listener instead of the caller; for a
	 * response it is thrown.
	 */
	private void send(Message message, URI endpoint) throws IOException, MissingHeaderException {
		if (!transport.isConnected()) transport.connect(endpoint);
		if (message instanceof Request) { 
			Request request = (Request) message;
			synchronized(outstanding) {
				outstanding.put(message.getCSeq().getValue(), request);
			}
			try {
				transport.sendMessage(message);
			} catch (IOException e) {
				clientListener.requestFailed(this, request, e);
			}
		} else {
			transport.sendMessage(message);
		}
		logger.info("Send Message \n" + message);
	}

	public AUTH_MODE getAuthMode() {
		return authMode;
	}
	
	/**
	 * Steps to the next enum constant by ordinal and wraps from the last back to the first.
	 */
	public void setNextAuthMode() {
		int index = (authMode.ordinal() + 1) % AUTH_MODE.values().length;
		setAuthMode(AUTH_MODE.values()[index]);
	}

	public RTSPInterleaveListener getInterleaveListener() {
    return interleaveListener;
  }

	public void setInterleaveListener(RTSPInterleaveListener interleaveListener) {
    this.interleaveListener = interleaveListener;
  }

  public void setAuthMode(AUTH_MODE authMode) {
		this.authMode = authMode;
	}

	@Override
	public void setEncryption(String method, String[] security) {
		int mask = 0;
		for(String securityItem : security) {
			
			if(securityItem.indexOf("video1") >= 0) {
				mask |= 0x01;
			}
			else if(securityItem.indexOf("sps") >= 0) {
				mask |= 0x02;
			}
			else if(securityItem.indexOf("pps") >= 0 ) {
				mask |= 0x04;
			}
			else if(securityItem.indexOf("video2") >= 0) {
				mask |= 0x08;
			}
			else if(securityItem.indexOf("audio") >= 0) {
				mask |= 0x10;
			}			
		}
		encryptionMask = mask;
	}

	@Override
	public int getEncryptionMask() {
		return encryptionMask;
	}
	
	/**
	 * When bit 0x04 is set, the bytes after the first are decrypted; if decryption fails, the
	 * bytes as given are kept. The stored bytes are then parsed as a PPS, skipping the first byte,
	 * and a read error leaves the previous parsed PPS in place.
	 */
	public void setSDPpps(byte[] pps_b) {
		if ((encryptionMask & 0x04) != 0) {
			try {
				pps_b = itx_seed.decrypt(pps_b, 1, pps_b.length, 0x04);
			} catch (UnableDecryptSeedException e) {
				e.printStackTrace();
			}
		}  
		this.SDPpps = pps_b;
		try {
			InputStream is = new ByteArrayInputStream(pps_b, 1, pps_b.length - 1);
			PictureParameterSet pps = PictureParameterSet.read(is);
			this.setPictureParameterSet(pps);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setSDPsps(byte[] sps_b) {
		if ((encryptionMask & 0x02) != 0) {
			try {
				sps_b = itx_seed.decrypt(sps_b, 1, sps_b.length, 0x02);
			} catch (UnableDecryptSeedException e) {
				e.printStackTrace();
			}
		}
		this.SDPsps = sps_b;
		try {
			InputStream is = new ByteArrayInputStream(sps_b, 1, sps_b.length - 1);
			SeqParameterSet sps = SeqParameterSet.read(is);
			this.setSequenceParameterSet(sps);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getSDPsps() {
		return SDPsps;
	}

	@Override
	public byte[] getSDPpps() {
		return SDPpps;
	}
	
	/**
	 * The SPS is stored before the PPS; each is decrypted and parsed on its own.
	 */
	public void setSpsPps_b(byte[] sps_b, byte[] pps_b) {
		this.setSDPsps(sps_b);
		this.setSDPpps(pps_b);
	}
	
	public void setSpsPps(SeqParameterSet seqParameterSet, PictureParameterSet pictureParameterSet) {
		this.setSequenceParameterSet(seqParameterSet);
		this.setPictureParameterSet(pictureParameterSet);
	}

	private SeqParameterSet seqParameterSet;
	
	@Override
	public void setSequenceParameterSet(SeqParameterSet seqParameterSet) {
		this.seqParameterSet = seqParameterSet;
	}

	@Override
	public SeqParameterSet getSequenceParameterSet() {
		return this.seqParameterSet;
	}

	private PictureParameterSet pictureParameterSet;
	
	@Override
	public void setPictureParameterSet(PictureParameterSet pictureParameterSet) {
		this.pictureParameterSet = pictureParameterSet;		
	}

	@Override
	public PictureParameterSet getPictureParameterSet() {
		return this.pictureParameterSet;
	}

	@Override
	public void EOFreceived(Transport transport, String rpt) {
		clientListener.EOFreceived(this, rpt);
	}
}
