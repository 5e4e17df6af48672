/*
 * Drives one RTSP session on its own thread and turns the frames it receives into queued
 * ITXRTPData. run() creates a DVR or camera RTSP client, then polls the requested state (state)
 * against the state last acted on (currentState) and sends OPTIONS, PAUSE or TEARDOWN, or
 * disconnects, whenever they differ. Public calls such as live, playback, pause, stop, ff and rev
 * only record a requested state, after checking it against the PlayState table. Server replies in
 * response() chain OPTIONS into DESCRIBE and SETUP, mark the session Prepared, and later call
 * sessionSet to start play and attach an RTP client. Frames come back through RTPPacketReceived,
 * which counts them per channel, reads VA metadata, queues them and notifies listeners;
 * mIgnorePacket drops frames between a transition and the next PLAY reply.
 */
package com.dallaria.stream;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.dallaria.stream.net.PlainTCP;
import com.dallaria.stream.net.Transport;
import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.stream.rtsp.client.DvrRtpClient;
import com.dallaria.stream.rtsp.client.DvrRtspClient;
import com.dallaria.stream.rtsp.client.ItxRtpClient;
import com.dallaria.stream.rtsp.client.ItxRtspClient;
import com.dallaria.util.Base64;
import com.dallaria.util.ByteUtils;
import com.dallaria.util.ITX_SEED;
import com.dallaria.util.MathUtils;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dallaria.vca.VAEvent;
import com.dallaria.vca.VAMeta;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event Loop for RTSP Connection
 */

public class ITXRTSPTask implements RtpClientListener, RtspClientListener,
		Runnable , SyncManager.SyncSource {
	final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String TAG = "ITXRTSPClient";

	private static final int FF = 2;
	private static final int REV = 3;
	private static final int PAUSE = 4;

	/**
	 * Total payload bytes of every frame received, counted before the ignore check, so dropped
	 * frames are included.
	 */
	private long receivedBytes = 0;
	/**
	 * Sum of the wall-clock gaps between frame arrivals; the first frame adds nothing because
	 * lastSystemtime starts at 0.
	 */
	private long elapsedMillis = 0;
	private long lastSystemtime = 0;
	private boolean isConnected;
	
	/**
	 * Starts as a handler that does nothing, so the callbacks in RTPPacketReceived and response()
	 * have a target before setS1SDKHandler is called.
	 */
	private s1SDKhandler sdkHandler = null;
	/**
	 * Minimum milliseconds between two frame_count reports to sdkHandler.
	 */
	private long fpsCheckingTime = 5000;
	
	private VAEvent vaEvent;
	private VAMeta vaMeta;
	Transport transport = null;

	private ITXCodecHeader prevICodecHeader = null;

	protected int type;
	protected String password;
	protected String userID;
	protected URI uri;
	protected String macAddr;
	protected int encryptionMask;
	private PlayType playtype = PlayType.LIVE;
	private RtspClient mClient;
	/**
	 * Set on every state transition by run(), stop() and pause(), and cleared only by a 200 reply
	 * to PLAY; while true, RTPPacketReceived returns before queuing anything.
	 */
	private boolean mIgnorePacket = false;

	/**
	 * Bit i selects channel i, so 0xff selects channels 0 to 7; the DVR client receives it in
	 * sessionSet.
	 */
	private int videoChannelMask = 0xff;
	private int audioChannelMask = 0x00;

	/**
	 * Time of the latest frame in milliseconds; playback(), ff() and rev() divide it by 1000 to
	 * get the second to resume from.
	 */
	private long currentTimeStampMs = 0;
	/**
	 * Running frame count per channel, sent to the task listener as RTSP_FRAME_CNT; setFPSDefault
	 * does not reset it.
	 */
	private int frameCnt[] = new int[16];

	private long pbStartTime = 0;
	private long pbEndTime = 0;
	
	
	/**
	 * 1 means forward and 0 means reverse, as isForward() reads it.
	 */
	private int pbDirection = 1;
	/**
	 * Doubled on each repeated ff or rev in the same direction, up to 64.
	 */
	private int pbSpeed = 1;
	
	private String controlURI;
	private int fps = 33;
	

	/**
	 * Receives status, reply, frame-count and end-of-stream notices from the receive and response
	 * paths.
	 */
	public interface s1SDKhandler {
		void sendStatusMessageHandler();
		void responseHandler(Response response);
		void frameCntReceived(int frameCnt[]);
		void receiveEOF(byte eof);
	}
	
	/**
	 * The type argument of onRtspTaskFrameReceived selects what arg holds: RTSP_RTPHEADER an RTP
	 * header, RTSP_ICODEC an ITXCodecHeader, RTSP_FRAME_CNT the frameCnt array, and
	 * RTSP_WHOLE_TASK this task.
	 */
	public interface RtspTaskListener {
		
		public final static int RTSP_ERROR_SOCKET = -1;
		public final static int RTSP_ERROR_AUTHFAIL = -2;
		
		public final static int RTSP_FRAME_CNT = 0;
		public final static int RTSP_RTPHEADER = 1;
		public final static int RTSP_ICODEC = 2;
		public final static int RTSP_STATE = 3;
		public final static int RTSP_VA_EVENT = 5;
		public final static int RTSP_WHOLE_TASK = 99;
		
		
		void onRtspTaskException(final Exception e, Object arg);
		void onRtspTaskEOFreceived(String msg);
		void onRtspTaskFrameReceived(int type, Object arg);
		void onRtspTaskResponse(int rtspStatusCode, Object arg);
		void clearQueueAfterStream();
		void onRtspTaskFirstFrameReceived(int type, Object arg);
		void onRtspTaskCallback(Object arg);
	}

	private int streamIndex = 0;
	private RtspTaskListener rtspTaskListener = null;
	
	
	private long startTime = System.currentTimeMillis();
	/**
	 * -1 marks a channel that has sent no frame since the last reset; the first frame raises it to
	 * 0 and then to 1. It is reported, but not cleared, every fpsCheckingTime.
	 */
	private int frame_count[] = new int[16];
	

	/**
	 * SDP control tokens gathered by mediaDescriptor and used by the DESCRIBE reply to pick the
	 * track to SETUP.
	 */
	private final List<String> resourceList;

	
	/**
	 * Non-audio frames; put() blocks the receiving thread until the queue has room.
	 */
	private BlockingQueue<ITXRTPData> outputQueue;
	private BlockingQueue<ITXRTPData> audioQueue;

	public class NotStartedException extends Exception {
		private static final long serialVersionUID = 2666779009757994203L;
	}

	public class CannotTransitStateException extends Exception {
		private static final long serialVersionUID = -5371656202999547450L;
	}

	/**
	 * A malformed uri is caught and printed, so construction still finishes.
	 */
	public ITXRTSPTask(String uri, String userID, String password, int type,
			String macAddr, BlockingQueue<ITXRTPData> outputQueue , BlockingQueue<ITXRTPData> audio) {
		
		for(int i = 0 ; i < 16 ;i++){ frame_count[i] = -1; }
		
		sdkHandler = new s1SDKhandler() {

			@Override
			public void sendStatusMessageHandler() {
				
			}

			@Override
			public void responseHandler(Response response) {

			}

			@Override
			public void frameCntReceived(int frameCnt[]) {
				
			}

			@Override
			public void receiveEOF(byte eof) {
				
			}
			
		};
		
		
		logger.debug("=========================  ITXRTSPTask  ============================= ");    
		logger.debug("uri = " + uri);
		logger.debug("userID = " + userID);
		logger.debug("password = ****");
		logger.debug("type = " + type);
		logger.debug("macAddr = " + macAddr);
		
		resourceList = Collections.synchronizedList(new LinkedList<String>());
		
		try {
			this.setConnInfo(uri, userID, password, macAddr, type);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		this.outputQueue = outputQueue;
		this.audioQueue = audio;
		
		// Both states start equal, so run() idles until a request such as live() changes state.
		currentState = PlayState.Stop;
		state = PlayState.Stop;
		todo = new LinkedBlockingQueue<PlayState>();

		// Sixteen managers, matching the sixteen channel slots of frameCnt and frame_count.
		this.syncManager = new ArrayList<>( 16 );
		// one sync manager per channel
		for( int i=0;i<16;i++ ) {
			SyncManager sm = new SyncManager( this );
			this.syncManager.add( sm );
		}
	}

	public void setS1SDKHandler(s1SDKhandler sdkHandler) {
		this.sdkHandler = sdkHandler;
	}
	
	public void setFPSCheckingTime( long time ) {
		this.fpsCheckingTime = time;
	}
	
	public RtspTaskListener getTaskListener()
	{
		return rtspTaskListener;
	}
	
	public void setOutputQueue( BlockingQueue<ITXRTPData> outputQueue){
		this.outputQueue = outputQueue;
	}
	
	public void setTaskListener( RtspTaskListener taskListener )
	{
		this.rtspTaskListener = taskListener;
	}

	/**
	 * stop the thread
	 */
	public void teardown() {
		if (mClient != null) {
			mClient.teardown();
			mClient.setAuthMode(RTSPRequest.AUTH_MODE.PLAIN);
		}
	}

	@Override
	public void generalError(RtpClient client, Throwable error) {
		logger.error("generalRtpError = "+error.toString() );
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		error.printStackTrace(pw);
		logger.error(sw.toString());
		
	}

	@Override
	public void generalError(RtspClient client, Throwable error) {
		logger.error("generalRtspError = "+error.toString() );
		if (error instanceof SocketException && rtspTaskListener != null) {
			rtspTaskListener.onRtspTaskException(new SocketException(), null);
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		error.printStackTrace(pw);
		logger.error(sw.toString());
	}

	/**
	 * Rtp packet received, make this packet and put it into the output queue
	 */
	@Override
	public synchronized void RTPPacketReceived(RtpClient client, List<RtpPacket> rtpList,
			byte[] rtpFrame, int idrType, Object extra, int encryptionMask, ITX_SEED itx_seed) 
	{
		ITXCodecHeader icodec = null;
		
		// The last packet of the frame supplies the header that is queued and, without a codec
		// header, the timestamp. The RTP header callback below uses the first packet instead.
		RtpPacket currentRtp = rtpList.get( rtpList.size() - 1 );
		
		receivedBytes += rtpFrame.length;

		if( lastSystemtime != 0 )
		{
			elapsedMillis += System.currentTimeMillis() - lastSystemtime;
		}
		
		lastSystemtime = System.currentTimeMillis();
		
		if (mIgnorePacket) {
			// Packets enqueued before pause arrived late. Ignore them.
			logger.debug("mIgnorePacket is true");
			return;
		}

		// A codec header supplies the channel id and a finer timestamp; SPS or PPS extras leave
		// icodec null.
		if( extra != null && extra instanceof ITXCodecHeader )
		{
			if( logger.isTraceEnabled() )
			{
				logger.trace("Codec Header : {}",((ITXCodecHeader)extra).toString() );
			}
			icodec = (ITXCodecHeader)extra;
		}

		int ch = 0;
		if( icodec != null )
		{
			ch = icodec.getChannelId();
			// subSec counts 5 ms steps: timestamp 100 with subSec 40 gives 100000 + 200 = 100200
			// ms.
			currentTimeStampMs = icodec.getTimeStamp() * 1000L
					+ icodec.getSubSec() * 5L;
		}
		else
		{
			// Without a codec header the frame is booked on channel 0, and the RTP timestamp is
			// scaled as seconds: TS 5 gives 5000 ms.
			ch = 0;
			currentTimeStampMs = currentRtp.getRtpHeader().getTS() * 1000L;
		}

		if( logger.isTraceEnabled() )
		{
			logger.trace("Sequence Number ch:{} IDR:{} CurSeq:{}",new Object[]{ch,idrType,currentRtp.getRtpHeader().getSN()} );
		}
		
		// A channel outside 0 to 15 drops the frame entirely: nothing is counted, queued or sent
		// to listeners.
		if( ch < 0 || ch >= frameCnt.length || ch >= frame_count.length ) {
			logger.warn("Channel id out of range : {}", ch);
			return;
		}
		
		frameCnt[ch]++;
		
		if( frame_count[ch] == -1 ) frame_count[ch] = 0;
		
		frame_count[ch]++;
		
		long currentTime = System.currentTimeMillis();
		// Example with the default 5000: a frame arriving 5001 ms after the last report triggers a
		// new report and restarts the interval.
		if ( currentTime - startTime > fpsCheckingTime) {
			startTime = currentTime;
			sdkHandler.frameCntReceived( frame_count );
		}
		
		// Both end frame types are passed on as the frame type byte.
		if(icodec != null && (icodec.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_END || icodec.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_ENDDATA))
		{
			sdkHandler.receiveEOF(icodec.getFrameType());
		}
		
		// SEI NAL unit carrying VA metadata
		if( rtpFrame.length > 6 && rtpFrame[4]== 0x06 && rtpFrame[5]== 0x05 ) {
			byte[] uuid = new byte[16];
			int vaMetaLen = 0;
			int idx = 6;
			// SEI size coding: bytes are added until one is not 0xff, so ff 10 gives 255 + 16 =
			// 271.
			do {
				vaMetaLen += rtpFrame[idx] & 0xff; 
				idx++;
			}	while (idx < rtpFrame.length && (rtpFrame[idx - 1] & 0xff) == 0xff );
			
			// The UUID is part of the coded size, so it is subtracted: a size of 40 leaves 24
			// bytes of VA metadata. The bounds checks skip truncated frames.
			if( uuid.length+idx <= rtpFrame.length ) {
				System.arraycopy( rtpFrame, idx, uuid, 0, uuid.length );
				idx += uuid.length;
				vaMetaLen -= uuid.length;
			
			if( vaMetaLen > 0 && idx+vaMetaLen <= rtpFrame.length ){
				byte[] vaMetaBytes = new byte[vaMetaLen];
				System.arraycopy( rtpFrame, idx, vaMetaBytes, 0, vaMetaLen );
				this.vaMeta = new VAMeta( vaMetaBytes );
				logger.info("VA Meta : {}",this.vaMeta);
			}
			}
		}
				
		ITXRTPData itxRTPData = new ITXRTPData();
		itxRTPData.setRtpHeader(currentRtp.getRtpHeader());
		itxRTPData.setPayload(rtpFrame);		
		
		
		// Attaches the codec header to the queued data, so consumers see the same header the
		// listener gets.
		if (extra != null && extra instanceof ITXCodecHeader) {
			icodec = (ITXCodecHeader)extra;
			itxRTPData.setHeader(icodec);
		}

		if (extra != null && extra instanceof SeqParameterSet) {
			if( logger.isDebugEnabled() ) 
			{
				logger.debug("Sequence Parameter Set <{}x{}> " , ((SeqParameterSet)extra).pic_width_in_mbs_minus1, ((SeqParameterSet)extra).pic_height_in_map_units_minus1);
			}
					
			itxRTPData.setSps((SeqParameterSet)extra);
		}
		
		if( extra != null && extra instanceof PictureParameterSet) {
			if( logger.isDebugEnabled() ) {
				logger.debug("Picture Parameter Set" );
			}
			itxRTPData.setPps((PictureParameterSet)extra);
		}

		// Audio frames use offer(), which does not block, and are discarded when audioQueue is
		// null or the queue refuses them.
		if (itxRTPData.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_AUDIO) {
			
				try {
					if(audioQueue != null)	audioQueue.offer(itxRTPData);				
				}
				catch (Exception e) { e.printStackTrace(); }
		}
		else {
			try {
				
				// The MAC address given to the task is stamped on every non-audio header before
				// queuing.
				itxRTPData.getHeader().setMac(macAddr);
		
				if( playtype == PlayType.LIVE ) {
					outputQueue.put(itxRTPData);
				}
				else {
					outputQueue.put(itxRTPData);
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sdkHandler.sendStatusMessageHandler();
		
		// Per frame the listener gets, in order, the header (codec or RTP), the per-channel
		// counts, and then this task.
		if (rtspTaskListener != null) {
			if( icodec == null ) {
				rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_RTPHEADER,rtpList.get(0).getRtpHeader());
			} else {
				rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_ICODEC,icodec);
			}
			
			rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_FRAME_CNT, frameCnt);
			
			rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_WHOLE_TASK, this);
		}
		
		isFirstFrame = false;
		
	}
	
	/**
	 * refresh FPS Default Drawing period
	 */
	public void setFPSDefault() {
		frame_count = new int[16];
		for(int i = 0 ; i < frame_count.length ; i++) {
			frame_count[i] = -1;
		}
	}
	
	
	/**
	 * Only DESCRIBE is retried after a 401: the last collected control token is dropped and
	 * DESCRIBE is sent again.
	 */
	private void retry(RtspClient client, Request request)
			throws IOException, URISyntaxException {
		switch (request.getMethod()) {
		case DESCRIBE:
			if( resourceList.size() > 0 ) resourceList.remove( resourceList.size() - 1 );
			client.describe(uri);
			break;
		default:
			break;
		}
	}

	@Override
	public void mediaDescriptor(RtspClient client, String descriptor) {
		
		logger.info("Session Descriptor\n" + descriptor);

		// collect control tracks and SPS/PPS from the SDP
		String[] sdps = descriptor.split("\r\n");
		for (String sdp : sdps) {
			int position = sdp.indexOf("control:");
			if (position > -1) {
				String token = sdp.substring(position + "control:".length());
				resourceList.add(token);
			} else {
				position = sdp.indexOf("sprop-parameter-sets=");		
				if( position > -1 )
				{
					String[] spspps = sdp.substring(position+"sprop-parameter-sets=".length()).split( "," );
					byte[] sps_b = null;
					byte[] pps_b = null;
					if( spspps.length > 0 ) {
						sps_b = Base64.decode(spspps[0]);
						if( spspps.length == 2 ) {
							pps_b = Base64.decode(spspps[1]);
						}
					} else {
						logger.warn("SPS, PPS is not included in SDP");
					}
					if( sps_b!=null ) client.setSDPsps( sps_b );
					if( pps_b!=null ) client.setSDPpps( pps_b );
				}		  
			}
		}
	}

	@Override
	public void requestFailed(RtspClient client, Request request,
			Throwable cause) {

		logger.info("Request failed \n" + request);
		cause.printStackTrace();

	}

	@Override
	public void response(RtspClient client, Request request, Response response) {

		
		try
		{
			logger.info("Got response: " + response + " for request: \n" + request);
			if ( response.getStatusCode() == 401 ) 
			{
				if( client.getAuthMode() != RTSPRequest.AUTH_MODE.AUTH_END ) {
					retry( client, request );
				} else {
					logger.error("-------Authentication Error---------");
					sdkHandler.responseHandler(response);
					client.getTransport().disconnect();
				}
			}
			else if ( response.getStatusCode() == 200 )
			{
				sdkHandler.responseHandler(response);
				switch (request.getMethod())
				{
					case OPTIONS:
						logger.debug( "OPTIONS->DESCRIBE\n");
						// Clears the tokens before DESCRIBE so that only the SDP from this
						// DESCRIBE fills the list.
						resourceList.clear();
						client.describe( uri );
						break;
					case DESCRIBE:
						logger.info("SETUP ResourceList: "+resourceList.toString() ); 
						// A session-level "*" token is removed so the first track token is the one
						// set up; with no control line at all, get(0) throws and ends in the catch
						// below. Only one track gets SETUP.
						if ( resourceList.get(0).equals("*") ) {
							controlURI = request.getURI();
							resourceList.remove(0);
						}
						else {
							controlURI = request.getURI();
						}

						logger.debug( "DESCRIBE->SETUP\n");
						if ( resourceList.size() > 0 ) {
							client.setup(new URI(controlURI), resourceList.remove(0));
						}
						
						break;
					case SETUP:
						logger.debug( "SESSION SET\n");
						// SETUP completes the preparation; the run loop then turns Prepared into a
						// Play request.
						setPlayState(PlayState.Prepared);
						break;
					case PLAY:
						logger.debug( "PLAY\n");
						// Frames from this point on are queued again.
						setIgnoreFlag(false);
						sendStatusMessage();
						break;
					case TEARDOWN:
						
						logger.debug( "response TEARDOWN\n");
						isConnected = false;
						mClient.clearBuffer();
						sdkHandler.sendStatusMessageHandler();
						sendStatusMessage();
						state = PlayState.Stop;
						break;
						
					case PAUSE:
						logger.debug( "PAUSE\n");
						// The listener and the client drop frames buffered before the pause. When
						// the requested state is not Pause, this PAUSE was the first half of a
						// restart, and sessionSet now sends play with the current parameters.
						if (rtspTaskListener != null) rtspTaskListener.clearQueueAfterStream();
						mClient.clearBuffer();
						if (state != PlayState.Pause) {
							logger.debug( "doSessionSet\n");
							sessionSet(mClient);
						}
						break;
					default:
						logger.debug( "Defualt");
						break;
				}
			}
			else if ( response.getStatusCode() == 501 ) // not implemented
			{
				
				switch ( request.getMethod() ) {
					case PAUSE:
						setIgnoreFlag( true );
						logger.debug( "doSessionSet\n");
						sessionSet(mClient);
						break;
					default:
						break;
				
				}
			}
			if (rtspTaskListener != null) {
				rtspTaskListener.onRtspTaskResponse(response.getStatusCode(),response);
			}		

		} catch (Throwable t ) {
			// On any failure queued follow-up states are dropped, so no later reply applies a
			// stale transition.
			generalError( client, t );
			todo.clear(); // drop pending transitions after a failed response
			return;
		}
		
		PlayState s = todo.peek();
		if( s!=null ) {
			if( state.isTransitable(s) ) {
				state = s;
				logger.info( "TODO : " + state + " => " + s );
				todo.remove();
			} else {
				logger.info( "TODO is not applicable" );
			}
		} else {
			logger.info( "TODO is empty" );
		}
	}

	/**
	 * A DVR client gets the channel masks, the I-frame-only flag and the stream index, then a live
	 * or playback request built from the pb fields; any other client gets a plain PLAY. A new RTP
	 * client is then chosen by type and attached for interleaved data, so every restart begins
	 * with a fresh one.
	 */
	protected void sessionSet(RtspClient client) throws IOException {
		
		if (client instanceof DvrRtspClient) // dvr
		{	
			DvrRtspClient dvrClient = ((DvrRtspClient) client);
			dvrClient.setVideoChannelMask(videoChannelMask);
			dvrClient.setAudioChannelMask(audioChannelMask);
			dvrClient.setIFrameOnly(isIFrameOnly);
			dvrClient.setStreamIDX(streamIndex);
			if (playtype == PlayType.LIVE) {
				dvrClient.livePlay();
			} else if (playtype == PlayType.PLAYBACK) {
				dvrClient.playback(pbStartTime, pbEndTime, pbDirection, pbSpeed);
			}
		} else { // camera
			client.play();
		}


		if (type == RTSP_SVR_TYPE.RTSP_DVR) /* dvr */ {
			DvrRtpClient rtpClient = new DvrRtpClient();
			client.setInterleaveListener(rtpClient);
			rtpClient.setClientListener(this);
		} else if (type == RTSP_SVR_TYPE.RTSP_CAM || type == RTSP_SVR_TYPE.RTSP_CAM_HD) /* camera */{
			// The camera RTP client is seeded with the SPS and PPS from the SDP.
			ItxRtpClient rtpClient = new ItxRtpClient();
			rtpClient.setSpsPps_b(client.getSDPsps(), client.getSDPpps());
			rtpClient.setSpsPps( client.getSequenceParameterSet()
					, client.getPictureParameterSet() );
			client.setInterleaveListener(rtpClient);
			rtpClient.setClientListener(this);
		} else {
			logger.error("Unknown RTSP Server Type!!");
		}
	}

	public static interface RTSP_SVR_TYPE {
		final static int RTSP_DVR = 0;
		final static int RTSP_CAM = 1;
		final static int RTSP_CAM_HD = 2;
	}

	private int port;

	private int getChannel() {
		port += 2;
		return port - 2;
	}

	public RtspClient getClient() {
		return mClient;
	}

	/**
	 * Returns null for camera clients.
	 */
	public DvrRtspClient getDvrClient() {
		if (mClient instanceof DvrRtspClient)
			return (DvrRtspClient) mClient;
		return null;
	}

	@Override
	public void run() {

		isRunning = true;
		if (type == RTSP_SVR_TYPE.RTSP_DVR) {
			mClient = new DvrRtspClient(userID, password, macAddr);
			logger.info("Using DVR Client");
		} else {
			mClient = new ItxRtspClient(userID, password, macAddr);
			logger.info("Using non-DVR Client");
		}

		mClient.setClientListener(this);

		while (isRunning) {
			try {
				// For a transition, currentState takes the value read at the start, so a request
				// made while the step runs still differs from it and is handled on the next pass.
				if ( currentState != state ) {
					// The state acted on is read once: a request that comes in meanwhile stays
					// in state for the next pass instead of being taken as handled.
					PlayState next = state;
					logger.debug("Event Loop... " + next.name());
					setIgnoreFlag( true );
					switch (next) {
					case Stopping:
						teardown();
						break;
					case Stop:
						disconnect();
						break;
					case Preparing:
						connect();
						break;
					// Prepared and PlayCtrl are not sent to the server: they become the acted-on
					// state and request Play. continue skips the assignment below, so currentState
					// keeps that value.
					case Prepared:
						currentState = state;
						state = PlayState.Play;
						continue;
					// Play and Pause both send PAUSE. Its reply either stays paused or, for Play,
					// calls sessionSet, so starting, ff and rev all run as PAUSE followed by play.
					case Play:
					case Pause:
						mClient.pause();
						break;
					case PlayCtrl:
						currentState = state;
						state = PlayState.Play;
						continue;
					default:
						break;
					}
					currentState = next;
				} else {
					Thread.sleep(300);
				}
				continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			} catch (SocketTimeoutException e) {
				if( rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(e,null);
			} catch (IOException eIO) {
				if (rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(eIO,null);
			} catch (URISyntaxException eURI) {
				if (rtspTaskListener != null) {
					if (rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(eURI,null);
				}
			}
			break;
		}
		disconnect();
		logger.debug("Thread End");
	}

	
	protected void connect() throws IOException, URISyntaxException {
		if( transport == null || !transport.isConnected() ) {
			logger.debug("Make new transport");
			transport = new PlainTCP();
		}
		mClient.setTransport(transport);
		mClient.getTransport().setTimeout(15000);
		mClient.setAuthMode(RTSPRequest.AUTH_MODE.PLAIN);
		if ( type == RTSP_SVR_TYPE.RTSP_DVR ) {
			if (playtype == PlayType.LIVE) {
				uri = setURIPath("/live");
			} else if (playtype == PlayType.PLAYBACK) {
				uri = setURIPath("/playback");
			}
		} else if ( type == RTSP_SVR_TYPE.RTSP_CAM ) {
			uri = setURIPath("/live/second");
		} else if ( type == RTSP_SVR_TYPE.RTSP_CAM_HD ) {
			uri = setURIPath("/live/main");
		}
		mClient.options(uri.toString(), uri);		
	}
	
	private void disconnect() {
		logger.debug("Disconnect()!!! called");
		if( transport != null ) {
			transport.disconnect();
		}
	}
	
	/**
	 * Only the path is replaced; scheme, user info, host, port, query and fragment are kept. Both
	 * the field and the return value change, and on a syntax error uri is left as it was.
	 */
	private URI setURIPath(String path) {
		try {
			uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
					uri.getPort(), path, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	private boolean isRunning;

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean run) {
		this.isRunning = run;
	}

	private boolean isFirstFrame = true;
	
	public void live()
			throws CannotTransitStateException {
		playtype = PlayType.LIVE;
		this.play();
	}

	/**
	 * Resumes forward at speed 1 from the second of the last frame, with end 0.
	 */
	public void playback() throws CannotTransitStateException {
		int start = (int) (this.currentTimeStampMs / 1000);
		int end = 0;
		playback(start, end, 1, 1);
	}

	public void playback(int pbStartTime, int pbEndTime, int pbDirection,
			int pbSpeed) throws CannotTransitStateException {
		playtype = PlayType.PLAYBACK;
		this.pbStartTime = pbStartTime;
		this.pbEndTime = pbEndTime;
		this.pbDirection = pbDirection;
		this.pbSpeed = pbSpeed;
		this.play();
	}

	/**
	 * From Play or Pause a PlayCtrl restart is requested, and a refusal is only printed. From any
	 * other state Preparing is requested, which throws unless the last acted-on state is Stop or
	 * Stopping.
	 */
	public void play() throws CannotTransitStateException {
		
		isFirstFrame = true;
		switch (currentState) {
		case Play:
		case Pause:
			try {
				setPlayState(PlayState.PlayCtrl);
			} catch( Exception e ) {
				e.printStackTrace();
			}
			break;
		default:
			setPlayState(PlayState.Preparing);
		}

	}

	public void stop() throws CannotTransitStateException {
		setIgnoreFlag(true);
		setPlayState(PlayState.Stopping);
	}

	public void pause() throws CannotTransitStateException {
		setIgnoreFlag(true);
		setPlayState( PlayState.Pause );
	}
	
	/**
	 * Checks against currentState, not against a request still pending. From Play, pause()
	 * followed by stop() before the loop runs passes both checks and leaves Stopping.
	 */
	private void setPlayState( PlayState state ) throws CannotTransitStateException {
		logger.debug("Transit from "+this.state.name()+" to "+state.name());
		if( currentState.isTransitable(state) ) {
			this.state = state;
		} else { 
			logger.info("Transit from "+this.state.name()+" to "+state.name());
			throw new CannotTransitStateException();
		}
	}
	
	/**
	 * Sets the first state now and queues the rest for response() to apply one per reply.
	 */
	private void setPlayState( PlayState state, PlayState...todos )  throws CannotTransitStateException {
		setPlayState( state );
		for( PlayState todo:todos ) {
			this.todo.offer( todo );
		}
	}
	
	LinkedBlockingQueue<PlayState> todo ;
	public LinkedBlockingQueue<PlayState> getTodo() {
		return todo;
	}

	protected void sendStatusMessage() {
		sdkHandler.sendStatusMessageHandler();
	}

	/**
	 * currentState is the state the run loop last acted on; state is the requested one, and the
	 * loop works whenever they differ.
	 */
	PlayState currentState;
	PlayState state;

	/**
	 * Each state lists the states allowed to follow it. End keeps the empty default, so nothing
	 * can follow End.
	 */
	public enum PlayState {

				Stopping{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Preparing, Stop);						
					}
				},
				Stop{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Preparing);						
					}
				},
				Preparing{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Prepared,Stopping);
					}
				},
				Prepared{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Play, Stopping);
					}					
				},
				Play{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Preparing, Stopping, Pause, PlayCtrl);										
					}
				},
				PlayCtrl{
					@Override 
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Play, Stopping);
					}
				},
				Pause{
					@Override
					public EnumSet<PlayState> possibleFollowUps() {
						return EnumSet.of(Preparing, Play, PlayCtrl,Stopping);
					}
				},
				End,
				;

				
				public EnumSet<PlayState> possibleFollowUps() {
					return EnumSet.noneOf(PlayState.class); //returns empty
				}
				public boolean isTransitable(PlayState state) {
					return possibleFollowUps().contains(state);
				}
	}

	private enum PlayType {
		LIVE, PLAYBACK
	};

	/**
	 * Integer part of the logarithm: log2(10, 2) is 3.32 and returns 3.
	 */
	static int log2(int x, int base) {
		return (int) (Math.log(x) / Math.log(base));
	}

	public void rev() throws CannotTransitStateException {
		
		rev(currentTimeStampMs / 1000);
		
	}

	/**
	 * Reverse playback runs from starttime backwards, with start 0. A repeated rev doubles the
	 * speed 1, 2, 4 up to 64, while switching from forward resets it to 1. The change takes effect
	 * through the PlayCtrl restart.
	 */
	public void rev(long starttime) throws CannotTransitStateException {
		pbEndTime = starttime;
		pbStartTime = 0;
		if (pbDirection == 0) {
			pbSpeed *= 2;
			if (pbSpeed > 64) {
				pbSpeed = 64;
			}
		} else {
			pbDirection = 0;
			pbSpeed = 1;
		}

		setPlayState(PlayState.PlayCtrl);
	}

	/**
	 * Forward playback from starttime with end 0. A repeated ff doubles the speed up to 64, while
	 * switching from reverse resets it to 1, and PlayCtrl applies the change.
	 */
	public void ff(long starttime) throws CannotTransitStateException {
		pbStartTime = starttime;
		pbEndTime = 0;
		if (pbDirection == 1) {
			pbSpeed *= 2;
			if (pbSpeed > 64) {
				pbSpeed = 64;
			}
		} else {
			pbDirection = 1;
			pbSpeed = 1;
		}

		setPlayState(PlayState.PlayCtrl);
	}

	public void ff() throws CannotTransitStateException {
		
		ff(currentTimeStampMs / 1000);
		
	}

	public void setChMask(int mask) {
		this.videoChannelMask = mask;
		logger.debug("SetChannelMask : " + this.videoChannelMask);

	}

	public void setAudioChMask(int mask) {
		this.audioChannelMask = mask;
		logger.debug("SetAudioChannelMask : " + this.audioChannelMask);
	}

	/**
	 * When the authority (user info, host and port) changes, the transport is disconnected, so the
	 * next connect() builds a new one.
	 */
	public void setConnInfo(String uri, String userID, String password,
			String macAddr, int type) throws URISyntaxException {

		URI newuri = new URI(uri);
		
		if (this.uri != null){
			if( !Objects.equals(newuri.getAuthority(), this.uri.getAuthority()) )  {
				disconnect();
			}
		} 
		this.uri = new URI(uri);
		this.userID = userID;
		this.password = password;
		this.macAddr = macAddr;
		this.type = type;
	}

	@Override
	public int getSpeed() {
		return pbSpeed;
	}

	@Override
	public boolean isForward() {
		return pbDirection == 1;
	}
	
	public PlayState getCurrentState()
	{
		return currentState;
	}

	public long getPbStartTime() {
		return pbStartTime;
	}

	public void setPbStartTime( long pbStartTime ) {
		this.pbStartTime = pbStartTime;
	}

	public long getPbEndTime() {
		return pbEndTime;
	}

	public void setPbEndTime(long pbEndTime) {
		this.pbEndTime = pbEndTime;
	}
	/**
	 * Forward sets the start and reverse sets the end; both move currentTimeStampMs, so a later
	 * ff() or rev() resumes from this second.
	 */
	public void setPbParameter( int pbStartTime, boolean isForward,int pbSpeed ) {
		pbDirection = isForward?1:0;
		if( pbDirection==1 ) {
			this.currentTimeStampMs = pbStartTime * 1000L ;
			this.pbStartTime = pbStartTime;
		} else {
			this.currentTimeStampMs = pbStartTime * 1000L ;
			this.pbEndTime = pbStartTime;
		}
	}

	/**
	 * Scans the RTP extension header in 4-byte words for VA event entries.
	 */
	@Override
	public void RTPExtensionReceived(RtpClient client, byte[] extension_header) {
		byte[] buf = new byte[4];
		for (int idx = 0; idx + 4 <= extension_header.length; idx += 4) {
			System.arraycopy(extension_header, idx, buf, 0, 4);
			if (buf[0]== 0x16 ) {
				int va_len = ByteUtils.toShort(buf, 2);
				if(va_len > 0 && va_len <= extension_header.length - idx ) {
					byte[] vaStream = new byte[va_len];
					System.arraycopy(extension_header, idx, vaStream, 0, va_len);
					this.vaEvent = new VAEvent(vaStream);
					logger.info("VA Event {}", this.vaEvent);
				} else {
					logger.info("VA Event just Header");
				}
			}
		}
	}


	private void setIgnoreFlag(boolean ignoreFlag) {
		mIgnorePacket = ignoreFlag;
	}
	
	/**
	 * Counts the set bits of the video mask: 0x0b gives 3. A mask of zero or below gives 0.
	 */
	private int getNumberOfPlayingCh() {
		int mask = videoChannelMask;
		int n = 0;
		while(mask>0) {
			if( (mask&1)==1 ) {
				n++;
			}
			mask = mask >> 1;
		}
		return n;
	}

	private boolean isIFrameOnly = false;

	public boolean isIFrameOnly() {
		return isIFrameOnly;
	}

	public void setIFrameOnly(boolean isIFrameOnly) {
		this.isIFrameOnly = isIFrameOnly;
	}

	public int getStreamIndex() {
		return streamIndex;
	}

	public void setStreamIndex(int streamIndex) {
		this.streamIndex = streamIndex;
	}
	
	private ArrayList<SyncManager> syncManager;
	public ArrayList<SyncManager> getSyncManager(){
		return syncManager;
	}
	
	private BlockingQueue<ITXRTPData> pictureBuffer;
	public BlockingQueue<ITXRTPData> getPictureBuffer(){
		return  pictureBuffer;
	}
	public void setPictureBuffer(BlockingQueue<ITXRTPData> buffer) {
		pictureBuffer = buffer;
	}
	
	public long getReceivedBytes()
	{
		return receivedBytes;
	}
	
	public long getElapsedMillis()
	{
		return elapsedMillis;
	}
	
	public boolean isSingleChannelView(){
		return  MathUtils.checkPowerOfTwo( this.videoChannelMask );
	}
	
	@Override
	public void EOFreceived(RtspClient client, String msg) {
		logger.info("Stream is EOF \n" + msg);
		if (rtspTaskListener != null) rtspTaskListener.onRtspTaskEOFreceived(msg);
	}

}
