/*
 * Turns the four parts of a dotted log code into a readable message and, for per-channel events, a
 * one-based channel label. All the work happens in the constructor. strLogType picks the event
 * family, and within a family strParam2 usually picks the sub-event while strParam1 or strWho
 * supplies the value shown. The private helpers turn a numeric strParam2 into a label prefix and
 * return null for codes they do not list. Only types 14 to 17, 23 and 24 set ch, and the getters
 * just return what the constructor stored.
 */
package com.dorvero.bigbrother.common;

public class LogMapper {

	/**
	 * Stays null unless the event is tied to a channel; it then holds strParam1 plus one as text,
	 * so "0" becomes "1".
	 */
	private String ch = null;
	/**
	 * Null when the type is null or unlisted, or when a listed family gets a sub-code it does not
	 * handle.
	 */
	private String logData = null;

	/**
	 * @return the ch
	 */
	public String getCh() {
		return ch;
	}

	/**
	 * @return the logData
	 */
	public String getLogData() {
		return logData;
	}

	/**
	 * Codes are compared with equals, so they must match exactly: "08" is not "8". Most branches
	 * from type 14 on call equals directly on strParam1 or strParam2, so those parts must be
	 * non-null there; LogItem passes four non-null parts whenever the type is non-null.
	 */
	public LogMapper(String strLogType, String strParam1, String strParam2,
			String strWho) {
		// LogItem passes a null type when its code is null or splits into fewer than four parts.
		if (strLogType == null) {
			this.logData = null;
		} else if (strLogType.equals("0")) {
			this.logData = "SYSTEM STARTED";
		} else if (strLogType.equals("1")) {
			this.logData = "SYSTEM SHUTDOWN";
		} else if (strLogType.equals("2")) {
			this.logData = "ABNORMAL SHUTDOWN DETECTED";
		} else if (strLogType.equals("3")) {
			this.logData = "SYSTEM RECOVERED";
		} else if (strLogType.equals("4")) {
			// Types 4 to 7 append strWho, the fourth part of the code, after the fixed text.
			this.logData = "SYSTEM DATE&TIME CHANGED : " + strWho;
		} else if (strLogType.equals("5")) {
			this.logData = "FIRMWARE UPGRADE START : " + strWho;
		} else if (strLogType.equals("6")) {
			this.logData = "FORMAT DISKS : " + strWho;
		} else if (strLogType.equals("7")) {
			this.logData = "CHECK DISK : " + strWho;
		} else if (strLogType.equals("8")) {
			// For example, type 8 with strParam2 "1" and strWho "admin" gives "LOCAL LOG ON :
			// SEARCH : admin".
			this.logData = "LOCAL LOG ON : " + getLogOnOffLog(strParam2) + strWho;
		} else if (strLogType.equals("9")) {
			this.logData = "LOCAL LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
		} else if (strLogType.equals("10")) {
			this.logData = "REMOTE LOG ON : " + getLogOnOffLog(strParam2) + strWho;
		} else if (strLogType.equals("11")) {
			this.logData = "REMOTE LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
		} else if (strLogType.equals("12")) {
			// The setup-change helpers supply the whole prefix, so strWho is appended directly:
			// type 12 with strParam2 "18" reads "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD
			// PARAMETER : " followed by strWho.
			this.logData = getRecordSetupChangeLog(strParam2) + strWho;
		} else if (strLogType.equals("13")) {
			this.logData = getSystemSetupChangeLog(strParam2) + strWho;
		} else if (strLogType.equals("14")) {
			// strParam2 becomes ON or OFF for "1" and "0"; any other value is shown as given.
			if (strParam2.equals("1")) {
				strParam2 = "ON";
			} else if (strParam2.equals("0")) {
				strParam2 = "OFF";
			}
			// This branch needs strParam1 to be a decimal integer, because there is no isNumeric
			// check and Integer.valueOf throws NumberFormatException otherwise. "2" yields ch "3".
			this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			this.logData = "SENSOR " + strParam2 + " : " + this.ch;
		} else if (strLogType.equals("15")) { // motion detect
			if (strParam2.equals("1")) {
				strParam2 = "ON";
			} else if (strParam2.equals("0")) {
				strParam2 = "OFF";
			}
			// If strParam1 is not all digits, ch keeps its null value.
			if(isNumeric(strParam1)){
				this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			}
			// Only ON and OFF produce text, so a strParam2 other than "0" or "1" leaves logData
			// null. With strParam1 "0" and strParam2 "1" the message is "MOTION DETECTION ON : 1".
			if(strParam2.equals("ON")){
				this.logData = "MOTION DETECTION " + strParam2 + " : " + this.ch;
			}else if(strParam2.equals("OFF")){
				this.logData = "A motion event of " + this.ch + " is returned to normal state ";
			}
		} else if (strLogType.equals("16")) {
			// Type 16 reports video loss on the one-based channel; a non-numeric strParam1 leaves
			// ch null.
			if(isNumeric(strParam1)){
				this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			}
			this.logData = "A video-loss is detected on " + this.ch;
		} else if (strLogType.equals("17")) {
			if (strParam2.equals("0")) {
			} else if (strParam2.equals("1")) {
			}
			if(isNumeric(strParam1)){
				this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			}
			this.logData = "A video-in of " + this.ch + " is returned to normal state";
		} else if (strLogType.equals("19")) {
			// Types 19 to 22 read the storage location from strParam1: "0" is INTERNAL, "1" is
			// EXTERNAL, and any other value is printed unchanged. Type 20 with "1" gives "HDD OVER
			// TEMPERATURE : EXTERNAL STORAGE".
			if (strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			} else if (strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			this.logData = "S.M.A.R.T. WARNING : " + strParam1 + " STORAGE";
		} else if (strLogType.equals("20")) {
			if (strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			} else if (strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			this.logData = "HDD OVER TEMPERATURE : " + strParam1 + " STORAGE";
		} else if (strLogType.equals("21")) {
			if (strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			} else if (strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			this.logData = "DISK FULL : " + strParam1 + " STORAGE";
		} else if (strLogType.equals("22")) {
			if (strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			} else if (strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			this.logData = "OVERWRITE START : " + strParam1 + " STORAGE";
		} else if (strLogType.equals("23")) {
			// Types 23 and 24 join the recording kind, ON or OFF, and the channel: strParam1 "0"
			// with strParam2 "2" gives "MOTION RECORDING ON : 1".
			if(isNumeric(strParam1)){
				this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			}
			this.logData = getRecordLog(strParam2) + "ON : " + this.ch;
		} else if (strLogType.equals("24")) {
			if(isNumeric(strParam1)){
				this.ch = Integer.toString(Integer.valueOf(strParam1) + 1);
			}
			this.logData = getRecordLog(strParam2) + "OFF : " + this.ch;
		} else if (strLogType.equals("25")) {
			// Type 25 holds assorted system events keyed by strParam2. Only sub-code 0 uses
			// strWho; the rest show strParam1 or nothing, and an unlisted sub-code leaves logData
			// null.
			if (strParam2.equals("0")) {
				this.logData = "An email is sent to " + strWho;
			} else if (strParam2.equals("1")) {
				this.logData = "Burning is started(" + strParam1 + ")";
			} else if (strParam2.equals("2")) {
				this.logData = "Burning is stopped(" + strParam1 + ")";
			} else if (strParam2.equals("3")) {
				this.logData = "Restoring to factory default is performed by " + strParam1;
			} else if (strParam2.equals("4")) {
				this.logData = "The system data are saved by " + strParam1;
			} else if (strParam2.equals("5")) {
				this.logData = "The system data are loaded by " + strParam1;
			} else if (strParam2.equals("6")) {
				this.logData = "No video input is detected on " + strParam1;
			} else if (strParam2.equals("7")) {
				this.logData = "Failure in CPU fan";
			} else if (strParam2.equals("8")) {
				this.logData = "Current RPM of CPU fan : " + strParam1;
			} else if (strParam2.equals("9")) {
				this.logData = "Failure in system fan";
			} else if (strParam2.equals("10")) {
				this.logData = "Current RPM of system fan : " + strParam1;
			} else if (strParam2.equals("11")) {
				this.logData = "Problem with CPU termperature";
			} else if (strParam2.equals("12")) {
				this.logData = "Current CPU temperature : " + strParam1;
			} else if (strParam2.equals("13")) {
				this.logData = "Problem with system temperature";
			} else if (strParam2.equals("14")) {
				this.logData = "Current system termperature: " + strParam1;
			} else if (strParam2.equals("15")) {
				this.logData = "RTC battery fail";
			} else if (strParam2.equals("16")) {
				this.logData = "Fail to synchronize the system time with NTP server";
			} else if (strParam2.equals("17")) {
				this.logData = "System time is synchronized with NTP server";
			} else if (strParam2.equals("18")) {
				this.logData = strParam1 + " is failed to log on to system";
			} else if (strParam2.equals("19")) {
				this.logData = "All windows are automatically closed by auto-logout";
			} else if (strParam2.equals("20")) {
				this.logData = "The system timezone is changed to " + strParam1;
			} else if (strParam2.equals("21")) {
				this.logData = "The system language is changed to " + strParam1;
			} else if (strParam2.equals("22")) {
				this.logData = "The data is reserved(" + strParam1 + ")";
			} else if (strParam2.equals("23")) {
				this.logData = "The reserved data is removed.(" + strParam1 + ")";
			} else if (strParam2.equals("24")){
				this.logData = "POE FAIL.(" + strParam1 + ")";
			}else if (strParam2.equals("25")){
				// Sub-code 25 stores an empty, non-null message.
				this.logData = "";
			}else if (strParam2.equals("26")){
				this.logData = "Erased range : (" + strParam1 + ")";
			}
		} else if (strLogType.equals("28")) {
			// Type 28 covers network ports, camera links, addressing and remote services for
			// sub-codes 0 to 20. Where the text names a port, camera, address or user, strParam1
			// supplies it.
			if (strParam2.equals("0")) {
				this.logData = "The WAN port is connected";
			} else if (strParam2.equals("1")) {
				this.logData = "The WAN port is disconnected";
			} else if (strParam2.equals("2")) {
				this.logData = "The LAN port is connected";
			} else if (strParam2.equals("3")) {
				this.logData = "The LAN port is disconnected";
			} else if (strParam2.equals("4")) {
				this.logData = "Camera " + strParam1 + " is linked";
			} else if (strParam2.equals("5")) {
				this.logData = "The camera " + strParam1 + " is unlinked";
			} else if (strParam2.equals("6")) {
				this.logData = "Camera connection " + strParam1 + " is time-out";
			} else if (strParam2.equals("7")) {
				this.logData = "Unknown device is detected in port " + strParam1;
			} else if (strParam2.equals("8")) {
				this.logData = "IP address " + strParam1 + " conflicted";
			} else if (strParam2.equals("9")) {
				this.logData = "IP address is changed to " + strParam1;
			} else if (strParam2.equals("10")) {
				this.logData = "The IP address " + strParam1 + " is allocated from DHCP server";
			} else if (strParam2.equals("11")) {
				this.logData = "The IP address " + strParam1 + " is reallocated from DHCP server";
			} else if (strParam2.equals("12")) {
				this.logData = "Fail to get an IP address from DHCP server";
			} else if (strParam2.equals("13")) {
				this.logData = "Detected network attack";
			} else if (strParam2.equals("14")) {
				this.logData = "Detected DNS error";
			} else if (strParam2.equals("15")) {
				this.logData = "Detected gateway error";
			} else if (strParam2.equals("16")) {
				this.logData = "Fail to update DDNS information";
			} else if (strParam2.equals("17")) {
				this.logData = "Detected WAN connection failure";
			} else if (strParam2.equals("18")) {
				this.logData = "Fail to send e-mail transmission";
			} else if (strParam2.equals("19")) {
				this.logData = "Fail to get time from NTP server";
			} else if (strParam2.equals("20")) {
				this.logData = "The remote user " + strParam1 + " failed to log on";
			}
		} else if(strLogType.equals("29")){
			// Type 29 reports IP camera states and stream faults for sub-codes 0 to 16, with
			// strParam1 appended as the location or detail.
			if (strParam2.equals("0")) {
				this.logData = "IP camera device is ready on " + strParam1;
			} else if (strParam2.equals("1")) {
				this.logData = "IP camera device is disconnected from " + strParam1;
			} else if (strParam2.equals("2")) {
				this.logData = "Reset IP camera " + strParam1;
			} else if (strParam2.equals("3")) {
				this.logData = "Unknown devices is detected on " + strParam1;
			} else if (strParam2.equals("4")) {
				this.logData = "IP camera connection is failed on " + strParam1;
			} else if (strParam2.equals("5")) {
				this.logData = "IP camera logon is failed on " + strParam1;
			} else if (strParam2.equals("6")) {
				this.logData = "IP camera configuration is failed on " + strParam1;
			} else if (strParam2.equals("7")) {
				this.logData = "Unsupported camera is detected on " + strParam1;
			} else if (strParam2.equals("8")) {
				this.logData = "No response from IP camera " + strParam1;
			} else if (strParam2.equals("9")) {
				this.logData = "No marked RTP packet " + strParam1;
			} else if (strParam2.equals("10")) {
				this.logData = "RTSP sync corrupted on " + strParam1;
			} else if (strParam2.equals("11")) {
				this.logData = "Temporal memory shortage " + strParam1;
			} else if (strParam2.equals("12")) {
				this.logData = "Temporal cmem shortage " + strParam1;
			} else if (strParam2.equals("13")) {
				this.logData = "Incompensable from system time " + strParam1;
			} else if (strParam2.equals("14")) {
				this.logData = "Abnormal timestamp is detected " + strParam1;
			} else if (strParam2.equals("15")) {
				this.logData = "Packet loss " + strParam1;
			} else if (strParam2.equals("16")) {
				this.logData = "Frame loss " + strParam1;
			}
		} else{
			// Unlisted types end here with no message, including "18", "26", "27", anything above
			// "29" and non-numeric strings.
			this.logData = null;
		}

	}

	/**
	 * Returns true only for a non-empty string in which every character is a digit; no sign is
	 * allowed, so "-1" fails. A digit string too long for an int still passes, and Integer.valueOf
	 * then throws NumberFormatException.
	 */
	private boolean isNumeric(String str) {
		if (str == null || str.equals("")) {
			return false;
		}

		int size = str.length();

		for (int i = 0; i < size; i++) {
			if (Character.isDigit(str.charAt(i)) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Receives strParam2 from the constructor. Each
	 * result ends in ": " so that strWho follows directly.
	 */
	private String getLogOnOffLog(String strParam2) {
		if (strParam2 == null) {
			return null;
		} else if (strParam2.equals("0")) {
			return "LIVE DISPLAY : ";
		} else if (strParam2.equals("1")) {
			return "SEARCH : ";
		} else if (strParam2.equals("2")) {
			return "ARCHIVING : ";
		} else if (strParam2.equals("3")) {
			return "SYSTEM SETUP : ";
		} else if (strParam2.equals("4")) {
			return "RECORD SETUP : ";
		}
		// An unlisted code falls through to null, the same result as a null argument.
		return null;
	}

	/**
	 * Maps the record-setup sub-code to a prefix ending in ": ". Only 0, 7 and 16 to 19 are
	 * listed, and all others return null.
	 */
	private String getRecordSetupChangeLog(String strParam2) {
		if (strParam2 == null) {
			return null;
		} else if (strParam2.equals("0")) {
			return "RECORD SETUP CHANGED : RECORD MODE : ";
		} else if (strParam2.equals("7")) {
			return "RECORD SETUP CHANGED : PANIC RECORD PARAMETER : ";
		} else if (strParam2.equals("16")) {
			return "RECORD SETUP CHANGED : ALARM RECORD PARAMETER : ";
		} else if (strParam2.equals("17")) {
			return "RECORD SETUP CHANGED : ALARM RECORD SCHEDULE : ";
		} else if (strParam2.equals("18")) {
			return "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : ";
		} else if (strParam2.equals("19")) {
			return "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : ";
		}
		return null;
	}

	/**
	 * Follows the same pattern for system-setup changes, with gaps in the numbering: 5, 6, 8, 11,
	 * 12, 14, 23, 30, 31 and anything above 39 return null.
	 */
	private String getSystemSetupChangeLog(String strParam2) {
		if (strParam2 == null) {
			return null;
		} else if (strParam2.equals("0")) {
			return "SYSTEM SETUP CHANGED : CAMERA TITLE : ";
		} else if (strParam2.equals("1")) {
			return "SYSTEM SETUP CHANGED : CAMERA COLOR  : ";
		} else if (strParam2.equals("2")) {
			return "SYSTEM SETUP CHANGED : CAMERA PTZ : ";
		} else if (strParam2.equals("3")) {
			return "SYSTEM SETUP CHANGED : CAMERA OSD : ";
		} else if (strParam2.equals("4")) {
			return "SYSTEM SETUP CHANGED : SENSOR EVENT : ";
		}
		else if (strParam2.equals("7")) {
			return "SYSTEM SETUP CHANGED : STORAGE EVENT : ";
		}
		// The chain restarts with a plain if here and at later points; the result is the same as
		// one chain because every matched branch returns at once.
		if (strParam2.equals("9")) {
			return "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : ";
		} else if (strParam2.equals("10")) {
			return "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : ";
		}
		else if (strParam2.equals("13")) {
			return "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : ";
		}
		if (strParam2.equals("15")) {
			return "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : ";
		} else if (strParam2.equals("16")) {
			return "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : ";
		} else if (strParam2.equals("17")) {
			return "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : ";
		} else if (strParam2.equals("18")) {
			return "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : ";
		} else if (strParam2.equals("19")) {
			return "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : ";
		}
		else if (strParam2.equals("20")) {
			return "SYSTEM SETUP CHANGED : AUDIO : ";
		} else if (strParam2.equals("21")) {
			return "SYSTEM SETUP CHANGED : USER ID : ";
		} else if (strParam2.equals("22")) {
			return "SYSTEM SETUP CHANGED : USER GROUP : ";
		}
		if (strParam2.equals("24")) {
			return "SYSTEM SETUP CHANGED : NETWORK EMAIL : ";
		} else if (strParam2.equals("25")) {
			return "SYSTEM SETUP CHANGED : SYSTEM GERNERAL INFOMAION : ";
		}
		else if (strParam2.equals("26")) {
			return "SYSTEM SETUP CHANGED : SYSTEM DATE&TIME : ";
		} else if (strParam2.equals("27")) {
			return "SYSTEM SETUP CHANGED : STORAGE OPRATION : ";
		} else if (strParam2.equals("28")) {
			return "SYSTEM SETUP CHANGED : CAMERA COVERT : ";
		} else if (strParam2.equals("29")) {
			return "SYSTEM SETUP CHANGED : CAMERA MOTION SENSOR : ";
		}
		else if (strParam2.equals("32")) {
			return "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : ";
		} else if (strParam2.equals("33")) {
			return "SYSTEM SETUP CHANGED : DISPLAY OSD : ";
		} else if (strParam2.equals("34")) {
			return "SYSTEM SETUP CHANGED : DISPLAY MONITOR : ";
		} else if (strParam2.equals("35")) {
			return "SYSTEM SETUP CHANGED : AUDIO BUZZER : ";
		} else if (strParam2.equals("36")) {
			return "SYSTEM SETUP CHANGED : CONTROL DEVICE : ";
		} else if (strParam2.equals("37")) {
			return "SYSTEM SETUP CHANGED : AUTO LOGOUT : ";
		} else if (strParam2.equals("38")) {
			return "SYSTEM SETUP CHANGED : NETWORK IP : ";
		} else if (strParam2.equals("39")) {
			return "SYSTEM SETUP CHANGED : NETWORK DDNS : ";
		}
		return null;
	}

	/**
	 * Names the recording kind for types 23 and 24, and each label ends in a space so "ON" or
	 * "OFF" can follow. Codes outside 0 to 4 return null.
	 */
	private String getRecordLog(String strParam2) {
		if (strParam2 == null) {
			return null;
		} else if (strParam2.equals("0")) {
			return "CONTINUOUS RECORDING ";
		} else if (strParam2.equals("1")) {
			return "ALARM RECORDING ";
		} else if (strParam2.equals("2")) {
			return "MOTION RECORDING ";
		} else if (strParam2.equals("3")) {
			return "U.EVT. RECORDING ";
		} else if (strParam2.equals("4")) {
			return "PANIC RECORDING ";
		}
		return null;
	}
}
