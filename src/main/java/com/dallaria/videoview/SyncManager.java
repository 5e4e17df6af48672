/*
 * Paces playback by computing, for each frame, how many ms to wait before showing it, so the gaps
 * between shown frames follow the gaps between their stream timestamps. Each call compares the
 * frame-time advance since the previous frame with the wall-clock time since that frame was due on
 * screen, adjusted for ITX.direction and ITX.speed, and then stores this frame as the new
 * reference. Both getSyncTime overloads share this state and also write the frame's seconds to
 * ITX.start_time.
 */
package com.dallaria.videoview;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.utils.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncManager {
	
	final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Previous frame's time in ms, kept as seconds*1000 and subsec*5 ms.
	 */
	private long lastFrameTimeStamp;
	private int lastFrameSubsec;
	/**
	 * When the previous frame is due on screen: its call time plus the wait that was returned.
	 */
	private long sysLastTime;
	private boolean isSyncFirst = true;
	
	public long getSyncTime(BitmapData bmdata)
	{
		long sysCurrentTime;
		long sysTimeElapsed;
		long frameTimeElapsed;
		long syncTime;
			
		long frameCurrentTimeStamp;
		int  frameCurrentSubsec;
		
		sysCurrentTime = System.currentTimeMillis();
		
		// Frame time in ms is seconds times 1000 plus the unsigned sub-second byte times 5, so the
		// byte spans 0 to 1275 ms.
		frameCurrentTimeStamp =  bmdata.getItxHeader().getTimeStamp()*1000L;
		frameCurrentSubsec =  ByteUtils.unsignedByte(bmdata.getItxHeader().getSubSec());
		frameCurrentSubsec =  frameCurrentSubsec *5;
		// The first frame has no reference, so it is shown at once.
		if(isSyncFirst)
		{
			syncTime = 0;
			isSyncFirst = false;
		}
		else 
		{
			sysTimeElapsed  = (sysCurrentTime - sysLastTime);		 
		
			// E.g. previous 100 s with subsec 20 (100100 ms) and current 100 s with subsec 40
			// (100200 ms) give 100 ms; with 30 ms of wall time passed the wait is 70 ms.
			frameTimeElapsed =  ( frameCurrentSubsec + frameCurrentTimeStamp ) - ( lastFrameTimeStamp + lastFrameSubsec  ) ;
			
			// In reverse playback timestamps fall, so the sign is flipped to make the advance
			// positive.
			if(!ITX.direction)
				frameTimeElapsed *= -1;
			
			// A gap over 1.5 s is treated as 1 s, so a jump in timestamps never holds the view for
			// long.
			if(frameTimeElapsed > 1500)
				frameTimeElapsed = 1000;
			
			// At speed 2 a 100 ms advance becomes 50 ms; a speed of 0 or below leaves it unscaled.
			if(ITX.speed>0 && ITX.speed!= 1)
				frameTimeElapsed/=ITX.speed;
		
			logger.debug("Elapsed(seq,f)={}:sys{}({}-{}),frm{}({}:{}-{}:{})",bmdata.getRtpHeader().getSequenceNum(),
							sysTimeElapsed, sysCurrentTime,sysLastTime,
						     frameTimeElapsed, frameCurrentTimeStamp,frameCurrentSubsec, lastFrameTimeStamp , lastFrameSubsec);
			
			// When wall time already exceeds the frame advance, including a negative advance, the
			// frame is late and is shown at once.
			if(sysTimeElapsed > frameTimeElapsed )
			{
				syncTime = 0;
			}
			else
			{
				syncTime = frameTimeElapsed -  sysTimeElapsed ;
			} 
		}
		
		ITX.start_time = frameCurrentTimeStamp / 1000;
		lastFrameTimeStamp = frameCurrentTimeStamp;
		lastFrameSubsec = frameCurrentSubsec;
		
		// The next elapsed time is measured from when this frame is shown: now plus its wait.
		if(syncTime <= 0)
		{
			syncTime =0;
		}
		sysLastTime = sysCurrentTime + syncTime;
		
		return syncTime ;
	}

	
	/**
	 * Same steps as the BitmapData overload, taking the timestamp and sub-second byte directly and
	 * without the debug log.
	 */
	public long getSyncTime(long timeStamp, byte subSec)
	{
		long sysCurrentTime;
		long sysTimeElapsed;
		long frameTimeElapsed;
		long syncTime;
			
		long frameCurrentTimeStamp;
		int  frameCurrentSubsec;
		
		sysCurrentTime = System.currentTimeMillis();
		
		frameCurrentTimeStamp =  timeStamp*1000L;
		frameCurrentSubsec =  ByteUtils.unsignedByte(subSec);
		frameCurrentSubsec =  frameCurrentSubsec *5;
		if(isSyncFirst)
		{
			syncTime = 0;
			isSyncFirst = false;
		}
		else 
		{
			sysTimeElapsed  = (sysCurrentTime - sysLastTime);		 
		
			frameTimeElapsed =  ( frameCurrentSubsec + frameCurrentTimeStamp ) - ( lastFrameTimeStamp + lastFrameSubsec  ) ;
			
			if(!ITX.direction)
				frameTimeElapsed *= -1;
			
			if(frameTimeElapsed > 1500)
				frameTimeElapsed = 1000;
			
			if(ITX.speed>0 && ITX.speed!= 1)
				frameTimeElapsed/=ITX.speed;
		
			
			if(sysTimeElapsed > frameTimeElapsed )
			{
				syncTime = 0;
			}
			else
			{
				syncTime = frameTimeElapsed -  sysTimeElapsed ;
			} 
		}
		
		ITX.start_time = frameCurrentTimeStamp / 1000;
		lastFrameTimeStamp = frameCurrentTimeStamp;
		lastFrameSubsec = frameCurrentSubsec;
		
		if(syncTime <= 0)
		{
			syncTime =0;
		}
		sysLastTime = sysCurrentTime + syncTime;
		
		return syncTime ;
	}
	
	
	public long getSysLastTime() {
		return sysLastTime;
	}
	/**
	 * Changing this moves the baseline from which the next frame's wall-clock elapsed time is
	 * measured.
	 */
	public void setSysLastTime(long sysLastTime) {
		this.sysLastTime = sysLastTime;
	} 
	 
}
