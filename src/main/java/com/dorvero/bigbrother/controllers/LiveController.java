/*
 * Builds request paths for a camera recorder's live API and passes them to getResponse from
 * BaseController, which downloads the response and returns a map. That map always carries
 * response_status_code and response_status, and on a 200 reply it also holds every key=value line
 * of the body. getResponse is synchronized, so calls on one controller instance run one at a time.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class LiveController extends BaseController implements Runnable {
	/**
	 * These are the command codes for the cmd argument of livePtz, which sends the int as given
	 * without checking it against this list.
	 */
	public static final int PTZ_CMD_PAN_LEFT = 0;
	public static final int PTZ_CMD_PAN_RIGHT = 1;
	public static final int PTZ_CMD_TILT_UP = 2;
	public static final int PTZ_CMD_TILT_DOWN = 3;
	public static final int PTZ_CMD_ZOOM_WIDE = 4;
	public static final int PTZ_CMD_ZOOM_TELE = 5;
	public static final int PTZ_CMD_PT_LEFT_UP = 6;
	public static final int PTZ_CMD_PT_LEFT_DOWN = 7;
	public static final int PTZ_CMD_PT_RIGHT_UP = 8;
	public static final int PTZ_CMD_PT_RIGHT_DOWN = 9;
	public static final int PTZ_CMD_IRIS_OPEN = 10;
	public static final int PTZ_CMD_IRIS_CLOSE = 11;
	public static final int PTZ_CMD_FOCUS_NEAR = 12;
	public static final int PTZ_CMD_FOCUS_FAR = 13;
	public static final int PTZ_CMD_STOP = 14;
	public static final int PTZ_CMD_SET_PRESET = 15;
	public static final int PTZ_CMD_CLEAR_PRESET = 16;
	public static final int PTZ_CMD_GOTO_PRESET = 17;
	/**
	 * The prefix ends in "?api=", so each method appends an API name, and any further query
	 * parameters must begin with '&'.
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=";
	public Map<String, String> liveStatus(String url, int port, String id, String pw) {
		// This requests "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status" with no extra
		// parameters.
		String path = defaultPath+"get_live.live.status";
		return super.getResponse(url, port, path, id, pw);
	}
	/**
	 * param1 packs speed, preset_no and swing_from joined by commas; param2 holds swing_to. For
	 * example, speed 5, preset 0 and a swing from 1 to 2 give "&param1=5,0,1&param2=2".
	 */
	public Map<String, String> livePtz(String url, int port, String id, String pw, int channel, int cmd, int speed, int preset_no, int swing_from, int swing_to) {
		StringBuffer sb = new StringBuffer();
		sb.append("&channel=");		sb.append(channel);
		sb.append("&cmd=");			sb.append(cmd);
		sb.append("&param1=");		sb.append(speed);	
		sb.append(",");				sb.append(preset_no);	
		sb.append(",");				sb.append(swing_from);	
		sb.append("&param2="); 		sb.append(swing_to);	
		// For channel 2 and cmd 14 (stop) the path becomes
		// "...?api=set_live.live.ptz&channel=2&cmd=14&param1=..." with the param1 and param2
		// values described above.
		String path = defaultPath+"set_live.live.ptz" + sb.toString();
		return super.getResponse(url, port, path, id, pw);
	}
	@Override
	public void run() {
		
	}
}
