/*
 * Measures frame rate from the times touchFps is called, keeping the newest 20 frame intervals in
 * a bounded queue for the averaged rate and the newest single interval for the instant rate.
 */
package com.dallaria.videoview;

import java.util.concurrent.LinkedBlockingQueue;

public class FpsTracker {

	long lastInterval = 0;
	long t1 = 0;
	long t2 = System.currentTimeMillis();
	LinkedBlockingQueue<Long> intervals = new LinkedBlockingQueue<Long> (20);
	 
	/**
	 * Each call records t2 - t1, the gap between the two previous calls, with creation counting as
	 * the first; e.g. creation at T and calls at T+40 and T+80 ms record 40 on the second call.
	 */
	public void touchFps()
	{
		// t1 = 이전 프레임 t2 = 현재 프레임, 시간 간격 = lastInterval
		
		if ( t1 != 0 )
		{
			lastInterval = t2 - t1;
		    // Drops the oldest entry when full, so offer never fails and only the newest 20
		    // remain.
		    if (intervals.remainingCapacity() == 0 )
		    {
		    	intervals.poll();
		    }
		    
		    intervals.offer(lastInterval );
		}
		
		t1 = t2;
		t2 = System.currentTimeMillis();
	}
	
	// 이전 프레임과 현재프레임 간격으로 FPS 계산
	public double getFpsInstant()
	{
		return (1000.0 * 2.0) / (lastInterval);
	}
	
	public double getFps()
	{
		double intervalTotal = getIntervalSum();
		
		// E.g. 20 intervals summing 1000 ms give 20 fps; with no intervals yet this is 0/0, which
		// yields NaN.
		double fps =  intervals.size() * 1000.0 / intervalTotal; 
		
		return fps;
	}
	
	private double getIntervalSum()
	{
		Long sum = 0L;
		
		for(Long ms  :  intervals )
		{
			sum += ms;
		}
	  
		return sum;
	}
	 
}
