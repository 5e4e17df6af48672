package com.dallaria.rtspdemo;

/**
 * One entry of the demo's server list: RTSP URI, user, password, MAC address, whether it is a camera
 * (rather than an NVR/DVR) and an optional description.
 */
public class Server {

	private String uri;
	private String uid;
	private String password;
	private String macAddr;
	private boolean isCam;
	private String desc;

	public Server(String uri, String uid, String password, String macAddr, boolean isCam) {
		this(uri, uid, password, macAddr, isCam, null);
	}

	public Server(String uri, String uid, String password, String macAddr, boolean isCam, String desc) {
		this.uri = uri;
		this.uid = uid;
		this.password = password;
		this.macAddr = macAddr;
		this.isCam = isCam;
		this.desc = desc;
	}

	public String getUri() {
		return uri;
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public boolean isCam() {
		return isCam;
	}

	public String getDesc() {
		return desc;
	}
}
