/*
 * Holds one entry of the server list as public fields that the list adapter reads directly; the
 * constructor copies each argument into its field.
 */
package com.galdevo.dvrviewer.activities.util;

import android.graphics.Bitmap;

public class ServerInfo {
	/**
	 * ServerListAdapter returns this as the item id for its row.
	 */
	public long rowID;
	public String servername;
	public Bitmap preview;
	
	/**
	 * When true, the adapter shows the logo image for this row, and when false it hides it.
	 */
	public boolean sequryLogo = false;
	public String mac = null;
	public String userId = "";
	public String userPw = "";
	
	public int idx;				// 네트워크 카메라 인덱스
	public String host;			// dvr ip address
	public int httpport;		// dvr http port
	public int rtspport;
	
	public int auto_login;

	/**
	 * This default only holds until the constructor overwrites it with the inputMode argument.
	 */
	public String inputMode = "m";

	public String swver;
	public boolean https;
	
	public ServerInfo(
			long rowID,
			String servername,
			Bitmap preview,
			boolean logo,
			String mac,
			String userId,
			String userPw,
			int idx,
			String host,
			int httpport,
			int rtspport
			,int auto_login
			,String inputMode,
			String swver
			,boolean https
			)
	{
		this.rowID = rowID;
		this.servername = servername;
		this.preview = preview;
		this.sequryLogo = logo;
		this.mac =mac;
		this.userId = userId;
		this.userPw = userPw;
		this.idx = idx;
		this.host = host;
		this.httpport = httpport;
		this.rtspport = rtspport;
		this.auto_login = auto_login;
		this.inputMode = inputMode;
		this.swver = swver;
		this.https= https;
	}
}
