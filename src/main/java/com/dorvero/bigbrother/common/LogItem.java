/*
 * Builds one display-ready log entry from a sequence number, a millisecond timestamp and a dotted
 * code. The time is formatted in the zone of the calendar ITX.mytzman returns. The code's four
 * parts go to LogMapperForIPX when ITX.infoModel contains "IPX", and to LogMapper otherwise, and
 * that mapper supplies the channel and message.
 */
package com.dorvero.bigbrother.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogItem {

	private int no = 0;
	private long milliseconds = 0;
	private String dateTime = null;
	private String ch = null;
	private String logData = null;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public int getNo() {
		return no;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public String getCh() {
		return ch;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getLogData() {
		return logData;
	}

	public LogItem(int no, long milliseconds, String logCode) {
		this.no = no;
		this.milliseconds = milliseconds;
		
		String strLogType = null;
		String strParam1 = null;
		String strParam2 = null;
		String strWho = null;

		Calendar cal = null;
		
		cal = ITX.mytzman.getCalendar(milliseconds);
		
		cal.setTimeInMillis(milliseconds);
		// The formatter takes the calendar's zone, so the text shows time in that zone rather than
		// the JVM default.
		sdf.setTimeZone(cal.getTimeZone());
		this.dateTime = sdf.format(cal.getTime());
		
		// The split keeps at most four parts, so dots in the last part stay in strWho: "8.0.1.a.b"
		// gives strWho "a.b". Fewer than four parts leaves all four null.
		String [] arrLog = logCode != null ? logCode.split("\\.", 4) : null;
		LogMapper logmapper = null;
		if (logCode != null) {
			if (arrLog.length == 4) {
				strLogType = arrLog[0];
				strParam1 = arrLog[1];
				strParam2 = arrLog[2];
				strWho = arrLog[3];
			}
		}
		
		if(ITX.infoModel.contains("IPX")){
			LogMapperForIPX ipxMapper = new LogMapperForIPX(strLogType, strParam1, strParam2, strWho);
			this.ch = ipxMapper.getCh();
			this.logData = ipxMapper.getLogData();
		}else{
			logmapper = new LogMapper(strLogType, strParam1, strParam2, strWho);
			this.ch = logmapper.getCh();
			this.logData = logmapper.getLogData();
		}
	}
}
