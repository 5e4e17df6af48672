/*
 * Estimates frame rate from gaps between touchFps calls, keeping the latest 20 gaps.
 */
package com.dallaria.android;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class FpsTracker {
	long lastInterval = 0;
	long t1 = 0;
	long t2 = System.currentTimeMillis();
	LinkedBlockingQueue<Long> intervals = new LinkedBlockingQueue<Long>(20);

	public void touchFps() {
		if( t1 != 0 ) {
			// Records the gap between the two previous touches, so the stored interval lags one
			// call behind.
			lastInterval = t2-t1;
			// keep only the most recent intervals
			if( intervals.remainingCapacity() == 0 ) {
				intervals.poll();
			}
			intervals.offer(lastInterval);
		}
		
		t1 = t2;
		t2 = System.currentTimeMillis();
	}
	public double getFpsInstant() {
		return 2000d / lastInterval;
	}
	public double getFps() {
		double interval = getIntervalSum();
		// E.g. 20 intervals summing 800 ms give 25; an empty queue gives NaN.
		return intervals.size() * 1000d / interval;
	}
	private double getIntervalSum() {
		long sum = 0;
		Iterator<Long> it = intervals.iterator();
		while( it.hasNext() ) {
			sum += it.next();
		}
		return sum;
	}
}
