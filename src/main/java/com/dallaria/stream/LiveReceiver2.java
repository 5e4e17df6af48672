/*
 * Holds the parts of a live-stream reader thread. It reads exact byte counts into fixed header
 * buffers (RTSP 4, RTP 12, codec 24 bytes), decides per channel whether the frame described by
 * itxHeader is queued, joins frame fragments and posts text messages to a Handler. The per-channel
 * state sits in arrays indexed by channel id: whether a start frame was seen, the frame rate taken
 * from it, and a sequence counter that thins type-0 frames.
 */
package com.dallaria.stream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;
import com.dallaria.utils.ByteUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class LiveReceiver2 extends Thread {
	private static final boolean DEBUG = false;
	
	private Handler mHandler;
	private InputStream inputStream;
	
	/* RTSP 헤더 길이 (byte) */ 
	private final int RTSP_HEADER_LEN = 4;
	/* RTP 헤더 길이 (byte) */
	private final int RTP_HEADER_LEN = 12;
	/* ITX Codec 헤더 길이 (byte) */
	private final int VS_HEADER_LEN = 24;
	
	private byte[] RTSP;
	private byte[] RTP;
	private byte[] vFrame;
		
	private RTSPHeader rtspHeader;
	private RTPHeader rtpHeader;
	private ITXCodecHeader itxHeader;
	
	private int queueState;
	
	private byte[] frame;
	
	private ITXRTPData item;
	
	/* 시작 프레임 검출 Flag */
	private int[] checkIFrame = new int[ITX.infoDVRChannel];
	/**
	 * These arrays are sized from ITX.infoDVRChannel when the receiver is built, so a later change
	 * to that count does not resize them.
	 */
	private int[] channelFrameGOPSeq = new int[ITX.infoDVRChannel];
	private int[] channelFPS = new int[ITX.infoDVRChannel];
	
	private int[] checkMultiIFrame = new int[4];
	
	
	private int pFrameCnt;
	private long st;
	private long et;

	public boolean bIsEndThread;
	
	public LiveReceiver2(InputStream stream, Handler handler)
	{
		inputStream = stream;
		queueState = 0;

		RTSP = new byte[RTSP_HEADER_LEN];
		RTP = new byte[RTP_HEADER_LEN];
		vFrame = new byte[VS_HEADER_LEN];

		mHandler = handler;
	}
	
	private void debug(String tag, String msg){
		if(DEBUG)
			Log.d(tag, msg);
	}
	
	/**
	 * Blocks until exactly getSize bytes have arrived, looping because one read may return fewer.
	 * Each pass asks only for the missing bytes, so nothing beyond this chunk is consumed.
	 */
	private byte[] getInputStream(int getSize) throws Exception
	{
		byte[] retByte = new byte[getSize];

		int total_nLen = 0;
		
		do {
			byte[] temp = new byte[getSize];

			int nLen = inputStream.read(temp, 0, getSize - total_nLen);
			
			System.arraycopy(temp, 0, retByte, total_nLen, nLen);
			
			total_nLen += nLen;
			
		} while (total_nLen < getSize);

		return retByte;
		
	}
	
	private boolean checkAddQueue()
	{
		boolean ret = false;
		
		int channelId = itxHeader.getChannelId();
		// A channel id outside the arrays means the frame is not queued and no state changes.
		if(channelId < 0 || channelId >= checkIFrame.length || channelId >= channelFrameGOPSeq.length || channelId >= channelFPS.length)
		{
			return false;
		}
		
		if(itxHeader.getFrameType() == 0 || itxHeader.getFrameType() == 1 || itxHeader.getFrameType() == 5)
		{
			// Types 1 and 5 are always queued. Only the first one on a channel records its frame
			// rate and zeroes the sequence.
			if(itxHeader.getFrameType() == 1 || itxHeader.getFrameType() == 5)
			{
				/* 처음 들어온 경우 해당 채널의 FPS값을 설정 해준다. */
				ret = true;
				
				if(checkIFrame[itxHeader.getChannelId()] == 0)
				{
					channelFPS[itxHeader.getChannelId()] = itxHeader.getFrameRate();
					checkIFrame[itxHeader.getChannelId()]++;
					/* 해당 채널의 GOP Sequence 값을 초기화 */
					channelFrameGOPSeq[itxHeader.getChannelId()] = 0;
				}
			}
			else
			{
				// Type-0 frames are dropped before the channel's first start frame and always in a
				// 4- or 16-way view, but the sequence still advances.
				if(checkIFrame[itxHeader.getChannelId()] == 0 || ITX.current_view_cnt == 4 || ITX.current_view_cnt == 16) /* 시작 프레임이 들어오지 않았거나 4/16 분할 화면이면 패스 */
				{
					ret = false;
				}
				else
				{
					int resolution = ByteUtils.unsignedByte(itxHeader.getResolution());
					
					switch(resolution)
					{
					// Example at 30 fps: the sequence runs 0 to 30, and only even values other
					// than 8 and 14 pass (0, 2, 4, 6, 10, 12, 16, ...).
					case 1:
					case 17:
						if(channelFPS[itxHeader.getChannelId()] >= 16)
						{
							if((channelFrameGOPSeq[itxHeader.getChannelId()] % 2) == 0)
							{
								if(channelFrameGOPSeq[itxHeader.getChannelId()] == 14 || channelFrameGOPSeq[itxHeader.getChannelId()] == 8)
								{
									ret = false;
								}
								else
								{
									ret = true;
								}
							}
							else
							{
								ret = false;
							}
						}
						else
						{
							ret = true;
						}
					    
				        break;
				        
					// At 16 fps or more, only multiples of 4 other than 12 pass; from 8 to 15 fps
					// even values pass; below 8 fps all pass.
					case 2:
					case 18:
						if(channelFPS[itxHeader.getChannelId()] >= 16)
						{
							if((channelFrameGOPSeq[itxHeader.getChannelId()] % 4) == 0)
							{
								if(channelFrameGOPSeq[itxHeader.getChannelId()] == 12)
								{
									ret = false;
								}
								else
								{
									ret = true;
								}
							}
							else
							{
								ret = false;
							}
						}
						else if(channelFPS[itxHeader.getChannelId()] >= 8)
						{
							if((channelFrameGOPSeq[itxHeader.getChannelId()] % 2) == 0)
							{
								ret = true;
							}
							else
							{
								ret = false;
							}
						}
						else
						{
							ret = true;
						}
						break;
					case 4:
					case 20:
					case 132:
					case 148:
						if(channelFPS[itxHeader.getChannelId()] > 16)
						{
							if(channelFrameGOPSeq[itxHeader.getChannelId()] == 6 || channelFrameGOPSeq[itxHeader.getChannelId()] == 12 || channelFrameGOPSeq[itxHeader.getChannelId()] == 24)
							{
							}
							else
							{
							}
						}
						else if(channelFPS[itxHeader.getChannelId()] > 8)
						{
							if(channelFrameGOPSeq[itxHeader.getChannelId()] == 2)
							{
								
							}
							else
							{
								
							}
						}
						else if(channelFPS[itxHeader.getChannelId()] > 4)
						{
							if(channelFrameGOPSeq[itxHeader.getChannelId()] == 0)
							{
								
							}
							else
							{
								
							}
						}
						
						ret = false;
						break;
					// Resolution 142 keeps every type-0 frame, and any resolution not listed drops
					// it.
					case 142:
						ret = true;
						break;
					default:
						ret = false;
						break;
					}
				}
				
				/* GOP Sequence++ */
				channelFrameGOPSeq[itxHeader.getChannelId()]++;
				/* GOP Sequence가 FPS 값보다 커질 경우 시퀀스 값을 0으로 초기화 */
				if(channelFrameGOPSeq[itxHeader.getChannelId()] > channelFPS[itxHeader.getChannelId()])
				{
					// With a stored rate of 30 the counter goes from 30 to 31 and is reset here.
					// Before any start frame the rate is 0, so the counter stays at 0.
					channelFrameGOPSeq[itxHeader.getChannelId()] = 0;
				}
			}
		}
		
		return ret;
	}

	/**
	 * A null text becomes empty, so msg.obj is never null.
	 */
	private void sendMessage(int msgType, int code, String obj) {
		Log.d("LiveViewOverlay", "[Debug] sendMessage 1");
		Message msg = mHandler.obtainMessage();
		msg.what = msgType;
		msg.arg1 = code;
		if(obj == null)
			obj = "";
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Joins the fragments in list order. totalFrameSize must be at least their summed length, or
	 * arraycopy throws, and any extra room stays zero.
	 */
	private byte[] makeTotalFrame(ArrayList<byte[]> frameList, int totalFrameSize)
	{
		byte[] retFrame = new byte[totalFrameSize];
		
		int totalPosition = 0;
				
		for(byte[] rawData : frameList)
		{
			int frameSize = rawData.length;
					
			System.arraycopy(rawData, 0, retFrame, totalPosition, frameSize);
		
			totalPosition += frameSize;
		}
		
		return retFrame;
	}
	
}
