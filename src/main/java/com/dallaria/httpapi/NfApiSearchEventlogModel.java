/*
 * Event-log search reply: dates and logs are keyed by int, and result_count holds the number of
 * results.
 */
package com.dallaria.httpapi;

import android.util.SparseArray;

public class NfApiSearchEventlogModel extends NfApiModel {
	public SparseArray<String> dates;
	public SparseArray<String> logs;
	public int 	result_count;
}
