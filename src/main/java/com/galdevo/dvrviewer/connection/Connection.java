/*
 * Describes one saved server connection: its address, ports, credentials, login flags and
 * Sequrinet data. It implements Parcelable so it can travel between Android components.
 * writeToParcel and the private Parcel constructor handle the same fourteen fields in the same
 * order. isValid checks whether the fields needed to connect are filled in.
 */
package com.galdevo.dvrviewer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable{
	/**
	 * These are the values of useSSL; UNKNOWN means the SSL state has not been set yet.
	 */
	public static interface USE_SSL {
		public static final int NoSSL = 0;
		public static final int useSSL = 1;
		public static final int UNKNOWN = -1;
	}

	private long rowId;
	private String dvrServerName;
	private String host;
	private int rtspPort;
	private int httpPort;
	private String userId;
	private String userPw;
	/**
	 * The public constructor does not set this, so it stays UNKNOWN until setUseSSL is called or
	 * it is read from a parcel.
	 */
	private int useSSL = USE_SSL.UNKNOWN;

	private int autoLogin;

	private boolean isSecurinet = false;
	private String mac;
	/**
	 * -1 is the value used when no camera index is given, as in ConnectionManager.
	 */
	private int sequrinetCamIdx = -1;

	private String inputMode = "m";

	/**
	 * No constructor argument sets this; it is filled only by setContractNo or from a parcel.
	 */
	private String contractNo = "";


	public String getInputMode() {
		return inputMode;
	}

	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}

	public Connection(long rowId, String dvrServerName, String host, int httpPort, int rtspPort, String userId,
					  String userPw,
					  int autoLogin
					  ,boolean isSecurinet
					  ,String mac
					  ,int idx
					  ,String mode
	) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;

		this.isSecurinet = isSecurinet;
		this.mac = mac;

		this.sequrinetCamIdx = idx;


		this.inputMode = mode;
	}

	/**
	 * Reads must keep the exact order used in writeToParcel.
	 */
	private Connection(Parcel src) {
		rowId = src.readLong();
		dvrServerName = src.readString();
		host = src.readString();
		httpPort = src.readInt();
		rtspPort = src.readInt();
		userId = src.readString();
		userPw = src.readString();
		mac = src.readString();

		sequrinetCamIdx = src.readInt();
		inputMode = src.readString();

		autoLogin = src.readInt();
		useSSL = src.readInt();
		// The boolean travels as an int, matching the 1 or 0 that writeToParcel writes; any
		// nonzero value reads back as true.
		isSecurinet = src.readInt() != 0;
		contractNo = src.readString();
	}

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fourteen fields are written in this order; adding one here needs the same read at the same
		// place in the Parcel constructor.
		dest.writeLong(rowId);
		dest.writeString(dvrServerName);
		dest.writeString(host);
		dest.writeInt(httpPort);
		dest.writeInt(rtspPort);
		dest.writeString(userId);
		dest.writeString(userPw);
		dest.writeString(mac);

		dest.writeInt(sequrinetCamIdx);
		dest.writeString(inputMode);

		dest.writeInt(autoLogin);
		dest.writeInt(useSSL);
		// Written as 1 or 0 and decoded as nonzero, which keeps this field the same width as the
		// other int fields.
		dest.writeInt(isSecurinet ? 1 : 0);
		dest.writeString(contractNo);
	}

	/**
	 * Android finds this static field by its name when it rebuilds the object from a parcel.
	 */
	public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {

		@Override
		public Connection createFromParcel(Parcel src) {
			return new Connection(src);
		}

		@Override
		public Connection[] newArray(int size) {
			return new Connection[size];
		}
	};

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return this.rowId;
	}

	public void setDvrServerName(String dvrServerName) {
		this.dvrServerName = dvrServerName;
	}

	public String getDvrServerName() {
		return dvrServerName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public String getUserPw() {
		return userPw;
	}

	public boolean isValid() {
		// Server name, host, id and password must all be non-null and non-empty, and the http port
		// must be zero or more. For example, port 0 with an empty password fails only on the
		// password check. The rtsp port, SSL state and Sequrinet fields are not checked.
		return this.getDvrServerName() != null
				&& !this.getDvrServerName().equals("")
				&& this.getHost() != null
				&& !this.getHost().equals("")
				&& this.getHttpPort() >= 0
				&& this.getUserId() != null
				&& !this.getUserId().equals("")
				&& this.getUserPw() != null
				&&!this.getUserPw().equals("");
	}

	public int getUseSSL() {
		return this.useSSL;
	}

	public int getAutoLogin(){
		return this.autoLogin;
	}

	public void setAutoLogin(int auto){
		this.autoLogin =auto;
	}

	public void setUseSSL(int use) {
		this.useSSL = use;
	}


	public void setIsSequrinet(boolean sequri){
		this.isSecurinet =  sequri;
	}

	public boolean getIsSequrinet(){
		return this.isSecurinet;
	}


	public String getMacAddress()
	{
		return this.mac;
	}

	public void setMacAddress(String mac) {
		this.mac=mac;
	}

	public int getSequrinetCamIdx()
	{
		return this.sequrinetCamIdx ;
	}

	public void setSequrinetCamIdx(int sequrinetCamIdx) {
		this.sequrinetCamIdx=sequrinetCamIdx;
	}



	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String arg) {
		contractNo=arg;
	}


}
