/*
 * Builds timeline and event-log search requests for the recorder's API and sends them through
 * getResponse inherited from BaseController. Each method appends its arguments as query parameters
 * in a fixed order and returns the parsed key=value map with its status entries.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SearchController extends BaseController {
	/**
	 * The prefix already ends in "search.", so the methods append only "timeline" or "eventlog"
	 * plus their parameters.
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=search.";
	public Map<String, String> searchTimeLine(String url, int port, String id, String pw, long start_time, int resolution, int count, int split_channel) {
		StringBuffer sb = new StringBuffer();
		sb.append("&start_time=");		sb.append(start_time);
		sb.append("&resolution=");		sb.append(resolution);
		sb.append("&count=");			sb.append(count);
		sb.append("&split_channel=");	sb.append(split_channel);
		// For start_time 1000, resolution 60, count 24 and split_channel 0, the path is
		// "...?api=search.timeline&start_time=1000&resolution=60&count=24&split_channel=0".
		String path = defaultPath+"timeline"+sb.toString();
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> searchEventLog(String url, int port, String id, String pw, int alarmevent, int motionevent, int recordevent,
			int setupevent, int smartevent, int systemevent, int vlossevent,
			long start_time, int start_time_msec, long end_time, int end_time_msec, int logsort) {
		// Each event-type flag goes out as its own parameter, sent as passed. The start and end
		// times travel as a whole value plus a separate _msec parameter.
		StringBuffer sb = new StringBuffer();
		sb.append("&alarmevent=");				sb.append(alarmevent);
		sb.append("&motionevent=");				sb.append(motionevent);
		sb.append("&recordevent=");				sb.append(recordevent);
		sb.append("&setupevent=");				sb.append(setupevent);
		sb.append("&smartevent=");				sb.append(smartevent);
		sb.append("&systemevent=");				sb.append(systemevent);
		sb.append("&vlossevent=");				sb.append(vlossevent);
		sb.append("&start_time=");				sb.append(start_time);
		sb.append("&start_time_msec=");			sb.append(start_time_msec);
		sb.append("&end_time=");				sb.append(end_time);
		sb.append("&end_time_msec=");			sb.append(end_time_msec);
		sb.append("&logsort=");					sb.append(logsort);
		String path = defaultPath+"eventlog"+sb.toString();
		return super.getResponse(url, port, path, id, pw);
	}
}
