package com.dorvero.bigbrother.common;

import android.os.Environment;

import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.activities.util.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's session state for the connected DVR, shared by the activities and the stream code.
 */
public class ITX {

	/** Room for the channels of the largest DVR in the per-channel tables. */
	public static final int MAX_CHANNEL = 64;

	/** The DVR's time_zone index -> time zone id. */
	public static final String[] GMT_TIME = {
		"GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:00", "GMT-08:00", "GMT-07:00", "GMT-06:00",
		"GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00", "GMT-02:00", "GMT-01:00", "GMT+00:00",
		"GMT+01:00", "GMT+02:00", "GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+04:30", "GMT+05:00",
		"GMT+05:30", "GMT+05:45", "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+09:00",
		"GMT+09:30", "GMT+10:00", "GMT+11:00", "GMT+12:00", "GMT+13:00"
	};

	// connection and login
	public static ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
	public static String SSL = "http";
	public static String userName = "";
	public static String userPass = "";
	public static String macaddr = "";
	/** "a.b.c.d" firmware version; null until the DVR tells it (callers test for null). */
	public static String swver = null;
	public static String modelName = "";
	public static boolean modeSequrinet = false;
	public static int eNT_Network_Connection = 0;
	public static int doPDCFlag = 0;
	public static int SDK_VERSION = 0;

	// user and authority (NfAuthChecker); loginGroup null means not logged in to a DVR
	public static String loginUser = "";
	public static String loginGroup = null;
	public static int archUsr, archMan, ptzUsr, ptzMan, remoteUsr, remoteMan, setupUsr, setupMan,
			searchUsr, searchMan;

	// DVR information
	public static String infoModel = "";
	public static int infoDVRChannel = 16;
	public static int infoTimeZone = Integer.MIN_VALUE;
	public static int infoDst = 0;
	public static boolean infoSupportWebra2 = false;
	public static int[] infoCovertCh = new int[MAX_CHANNEL];
	public static String[] CAMERA_MODEL = filled("");
	/** Per channel "1" on video loss, "0" with signal. */
	public static String[] actVloss = filled("0");
	public static MyTimeZoneManager mytzman = null;
	public static long curr_gmttime = 0;

	// RTSP session
	public static String command = "";
	public static int RTSPSeqNb = 0;
	public static String RTSPid = "";
	public static boolean isRtspAuth = false;
	public static String realm = "";
	public static String nonce = "";
	public static boolean useSEED = false;

	// view and playback
	/** 1 live, 2 playback. */
	public static int play_mode = 1;
	public static int current_view_channel = 1;
	public static int current_view_cnt = 1;
	public static int current_audio_channel = 0;
	public static boolean usableHD = false;
	public static boolean isIframeOnly = false;
	public static boolean doBuffering = false;
	public static int maxFrame = 0;
	public static boolean direction = true;
	public static int speed = 1;
	/** Playback position in seconds. */
	public static long start_time = 0;
	public static boolean Receiver_run = false;
	public static boolean View_run = false;
	public static boolean PlaybackView_run = false;
	public static boolean checkDisplayNosignal = false;
	public static int newWidth, newHeight;

	private static String[] filled(String value) {
		String[] a = new String[MAX_CHANNEL];
		Arrays.fill(a, value);
		return a;
	}

	/** The folder snapshots are saved to, made when missing. */
	public static String getFilePath() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"DvrImages");
		dir.mkdirs();
		return dir.getPath();
	}
}
