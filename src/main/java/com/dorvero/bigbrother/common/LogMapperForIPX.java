package com.dorvero.bigbrother.common;

/**
 * The IPX (IP camera) counterpart of LogMapper. An IP camera has a single video input, so its
 * entries name no channel: the text is LogMapper's for the same code and ch stays null.
 */
public class LogMapperForIPX {

	private String ch = null;
	private String logData = null;

	public String getCh() {
		return ch;
	}

	public String getLogData() {
		return logData;
	}

	public LogMapperForIPX(String strLogType, String strParam1, String strParam2,
			String strWho) {
		this.logData = new LogMapper(strLogType, strParam1, strParam2, strWho).getLogData();
	}
}
