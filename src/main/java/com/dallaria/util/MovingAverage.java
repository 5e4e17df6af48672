package com.dallaria.util;

import java.util.ArrayDeque;

/**
 * Sum over the last size values added; getSize() counts the values now in the window.
 */
public class MovingAverage {

	private final int size;
	private final ArrayDeque<Long> window = new ArrayDeque<Long>();
	private double total;

	public MovingAverage(int size) {
		this.size = size;
	}

	public synchronized void add(long value) {
		window.addLast(value);
		total += value;
		if (window.size() > size)
			total -= window.removeFirst();
	}

	public synchronized int getSize() {
		return window.size();
	}

	public synchronized double getTotal() {
		return total;
	}
}
