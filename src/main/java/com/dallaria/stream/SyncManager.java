package com.dallaria.stream;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns frame timestamps into wait times in milliseconds. lastFrameTimeStamp is shared by
 * getSyncTime, getDelayTime and compensateFrameTime.
 */
public class SyncManager{


	private static SyncManager syncM = null;

	final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private long lastFrameTimeStamp;
	private long sysLastTime = -1L;
	
	private boolean ignoreFlag = false;
	private boolean outputQueueclearFlag = false;
	private boolean inputQueueclearFlag = false;

	private long standardTimegap = 0L; 
	private long systemtime = 0L;
	private long lastSystemtime = 0L;
	private boolean isFirstFrame = true;
	int margin = 15;
	public int skiprate = 1;
	private boolean isSyncFirst = true;

	private SyncSource mSyncSource;
	public interface SyncSource {		
		public int getSpeed();
		public boolean isForward();
	}
	
	public SyncManager(SyncSource syncSource) {
		mSyncSource = syncSource;
	}

	public SyncManager() {
		this(null);
	}
	
	public static SyncManager getSyncManager() {
		if (syncM == null) {
			syncM = new SyncManager();			 
		}
		return syncM;
	}
	
	/**
	 * Timestamp를 수집하여 최종 딜레이 값 전달
	 * @param itxCodecHeader
	 * @return
	 */

	public long getSyncTime(ITXCodecHeader itxCodecHeader){
		// 원본 타임스탬프 (ms) = TimeStamp * 1000 + SubSec * 5
		long frameCurrentTimeStamp = itxCodecHeader.getTimeStamp()*1000;			
		// SubSec is read as an unsigned byte in 5 ms steps, adding 0-1275 ms. For example
		// TimeStamp 100 with SubSec 40 gives 100200.
		long frameCurrentSubsec =  (itxCodecHeader.getSubSec()&0xFF)*5;
		
		long currentTimestamp = frameCurrentTimeStamp + frameCurrentSubsec;
		
		return getSyncTime(currentTimestamp);
	}	


	/**
	 * 최종 딜레이 값 전달
	 * @param timestamp
	 * @return
	 */
	public long getSyncTime(long timestamp)
	{
		// Returns how long to wait before showing the frame, never negative. The first call
		// returns 0.
		long sysCurrentTime = System.currentTimeMillis();
		long syncTime;

		if(isSyncFirst) {
			syncTime = 0L;
			isSyncFirst = false;
		} else {
			// Assign media speed
			long sysTimeElapsed;
			long frameTimeElapsed ;	
			boolean isForward = true;
			int speed = 1;
			
			if (mSyncSource != null) {
				isForward = mSyncSource.isForward();
				speed = mSyncSource.getSpeed();
			}

			// Elapsed system time
			sysTimeElapsed = sysCurrentTime - sysLastTime;
			// Bring frame time interval
			frameTimeElapsed = timestamp - lastFrameTimeStamp;
			
			// Reverse playback: timestamps decrease
			if(!isForward) {
				// In reverse, timestamps fall, so the gap is negated to stay positive.
				frameTimeElapsed *= -1L;
			}

			// 이상값 비교
			if(frameTimeElapsed > 1500L) {				
				// A gap above 1.5 s is treated as a 1 s gap.
				frameTimeElapsed = 1000L;
			}

			// Scale by playback speed
			if(speed > 0 && speed != 1) {
				// For example a 40 ms gap at speed 4 becomes 10 ms. A speed of 0 or less leaves
				// the gap unscaled.
				frameTimeElapsed /= speed;
			}
			
			logger.info("Elapsed(ch,f)=sys{}({}-{}),frm{}({}-{})",sysTimeElapsed,sysCurrentTime,sysLastTime,
					frameTimeElapsed,timestamp,lastFrameTimeStamp);			
			
			// For example frames 40 ms apart with 10 ms passed since the reference give a wait of
			// 30. A negative frame gap always gives 0.
			if(sysTimeElapsed > frameTimeElapsed){
				syncTime = 0L;
			} else{																
				syncTime = frameTimeElapsed-sysTimeElapsed;
			}
		}
		//frame last time
		lastFrameTimeStamp = timestamp;
		
		// A negative wait is no wait
		if(syncTime <= 0){
			syncTime = 0L;
		}   
		// The reference time is when this frame is shown: now plus its wait.
		sysLastTime = sysCurrentTime + syncTime;

		return syncTime;
	}

	public boolean getisFirstFrame(){
		return isFirstFrame;
	}

	public void setIsFirstFrame(boolean isfirst){
		isFirstFrame = isfirst;
	}

	/**
	 * 딜레이를 전달
	 * @return
	 */



	public int getDelayTime(ITXCodecHeader itxCodecHeader, int viewcnt, boolean isIframeOnly){
		// default 보정시간 33ms (30프레임)
		int delayTime = 33;
		
		// Frame rate codes map to a per-frame delay; code 0 forces I-frame-only and any other code
		// keeps 33 ms.
		if(itxCodecHeader.getFrameRate() == 0 ) {
			isIframeOnly = true;
		} else if(itxCodecHeader.getFrameRate() == 1){
			delayTime = 1000;
		} else if(itxCodecHeader.getFrameRate() == 2){
			delayTime = 500;
		}  else if(itxCodecHeader.getFrameRate() == 4){
			delayTime = 333;
		}  else if(itxCodecHeader.getFrameRate() == 8){
			delayTime = 142;
		}  else if(itxCodecHeader.getFrameRate() == 16){
			delayTime = 66;
		}  else if(itxCodecHeader.getFrameRate() == 32){
			delayTime = 33;
		}
		// 원본 타임스탬프 (ms) = TimeStamp * 1000 + SubSec * 5
		long frameCurrentTimeStamp = itxCodecHeader.getTimeStamp()*1000;			
		long frameCurrentSubsec =  (itxCodecHeader.getSubSec()&0xFF)*5;		
		long currentTimestamp = frameCurrentTimeStamp + frameCurrentSubsec;

		boolean isForward = true;
		int speed = 1;
		
		if (mSyncSource != null) {
			isForward = mSyncSource.isForward();
			speed = mSyncSource.getSpeed();
		}

		if(isForward&&speed==1){
			// Forward at normal speed
			if(isFirstFrame){
				// 첫번째 프레임일 경우______
				systemtime = System.currentTimeMillis();
				// The gap between stream time and wall clock on the first frame is the reference
				// for later frames. That frame returns the table delay and is the previous frame
				// of the next one.
				standardTimegap = currentTimestamp - systemtime;
				lastFrameTimeStamp = currentTimestamp;
				isFirstFrame = false;
			} else{
				// 첫번째 프레임이 아닌 경우______
				systemtime = System.currentTimeMillis();
				// Within the margin of the reference gap: use the nominal interval
				if(standardTimegap - margin< currentTimestamp - systemtime && currentTimestamp - systemtime < standardTimegap + margin)   
					delayTime = skiprate*33;
				else
					delayTime = (int) (currentTimestamp - systemtime - standardTimegap + skiprate*33);

				if( isIframeOnly == true ){
					// In I-frame-only mode the delay is simply the timestamp difference from the
					// previous frame.
					delayTime =  (int) (currentTimestamp - lastFrameTimeStamp);
				}

				// 타임스탬프값 업데이트
				lastFrameTimeStamp = currentTimestamp;
				// With several views, never return a delay of 0 or less
				if(viewcnt!=1 && delayTime<=0)
					delayTime=1;
			}
		}	else{			
				if(isFirstFrame){
					// 첫번째 프레임일 경우______
					lastFrameTimeStamp = currentTimestamp;
					isFirstFrame    = false;
					// The first frame at other speeds or in reverse always returns 1000 ms.
					delayTime = 1000;
				} else{
					long frameTimeElapsed ;
					if(isForward)
						frameTimeElapsed = currentTimestamp - lastFrameTimeStamp;
					else
						frameTimeElapsed = lastFrameTimeStamp - currentTimestamp;

					// Scale by playback speed
					if (speed != 0)
						delayTime = (int) (frameTimeElapsed / speed);
					else
						delayTime = 0;
					// 타임스탬프값 업데이트
					lastFrameTimeStamp = currentTimestamp;
					// With several views, never return a delay of 0 or less
					if(viewcnt!=1 && delayTime<=0)
						delayTime=1;
					else if(delayTime>2000)
						delayTime=1000;
				}
		}
		return delayTime;
	}

	public long getSysLastTime() {
		return sysLastTime;
	}

	public void setSysLastTime(long sysLastTime) {
		this.sysLastTime = sysLastTime;
	}


	public long getLastFrameTimeStamp() {
		return lastFrameTimeStamp;
	}


	public void setLastFrameTimeStamp(long lastFrameTimeStamp) {
		this.lastFrameTimeStamp = lastFrameTimeStamp;
	}
		
	public synchronized void setIgnoreFlag(boolean ignoreFlag) {
		this.ignoreFlag = ignoreFlag;
	}	

	
	/**
	 * 	Sync보정값 증가
	 * @param st
	 */
	public void compensateFrameTime(long st) {
		lastFrameTimeStamp += st;
	}

	public void setSyncSource(SyncSource syncSource) {
		mSyncSource= syncSource;
	}

	public boolean getOutputQueueclearFlag() {
		return outputQueueclearFlag;
	}

	public void setOutputQueueclearFlag(boolean enable) {
		outputQueueclearFlag = enable;
	}
	
	public boolean getInputQueueclearFlag() {
		return inputQueueclearFlag;
	}

	public void setInputQueueclearFlag(boolean enable) {
		inputQueueclearFlag= enable;
	}
}
