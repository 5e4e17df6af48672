/*
 * Decides whether a camera channel is hidden from the logged-in user, under one of four scenarios
 * chosen by the static type field. getCovert reads the per-channel strings info_cam_for_IPX and
 * info_cam_for_SNF, the shared ITX.infoCovertCh array and ITX.loginGroup. In two scenarios it
 * writes 1 back into ITX.infoCovertCh[ch].
 */
package com.dallaria.utils;

import com.dorvero.bigbrother.common.ITX;

public class CovertConfigure {
	public static final int IPX_COVERT_SCENARIO = 0;
	public static final int SCENARIO_CAMAUTH_AND_COVERT = 1;
	public static final int SCENARIO_ONLY_COVERT = 2;
	public static final int IGNORE_COVERT = 3;

	public static int type = IPX_COVERT_SCENARIO;
	public static String info_cam_for_SNF = "";
	public static String info_cam_for_IPX = "";
	public static String disp = "0";
	
	/**
	 * Returns whether the given channel is covert for the current scenario and login group.
	 * */
	public static boolean getCovert(int ch) {
		if (type == IPX_COVERT_SCENARIO) {
			boolean ipx_covert_flag = false;
			// A '1' at index ch makes the channel covert and stores 1; a later call without that
			// flag reads the 1 as 001, which is covert only for USER.
			if(info_cam_for_IPX.length() > ch && info_cam_for_IPX.charAt(ch) == '1') {		//set
				ITX.infoCovertCh[ch] = 1;
				ipx_covert_flag = true;
			}
			else {
				String covert_parameter_for_loginGroup = Integer.toBinaryString(ITX.infoCovertCh[ch]);
				while(covert_parameter_for_loginGroup.length() < 3)	//Integer값을 3자리 binaryString으로 변환
					covert_parameter_for_loginGroup = "0" + covert_parameter_for_loginGroup;
				// The bits map left to right onto ADMIN (or group 2), MANAGER and USER; for
				// example, value 5 gives 101, covert for ADMIN and USER but not MANAGER. Group
				// names are compared in upper case.
				if (((ITX.loginGroup.toUpperCase().equals("ADMIN") || ITX.loginGroup.toUpperCase().equals("2")) && covert_parameter_for_loginGroup.charAt(0) == '1') ||
					(ITX.loginGroup.toUpperCase().equals("MANAGER") && covert_parameter_for_loginGroup.charAt(1) == '1') ||
					(ITX.loginGroup.toUpperCase().equals("USER") && covert_parameter_for_loginGroup.charAt(2) == '1'))
					ipx_covert_flag = true;
			}
		    return ipx_covert_flag;
		} else if (type == SCENARIO_CAMAUTH_AND_COVERT) {
			// A nonzero value marks the channel covert, but a '1' in info_cam_for_SNF overrides
			// it: the entry becomes 1 and the channel is shown.
			if (ITX.infoCovertCh[ch] != 0) {
				if (info_cam_for_SNF.length() > ch && info_cam_for_SNF.charAt(ch) == '1') {
					ITX.infoCovertCh[ch] = 1;
					return false;
				}
				return true;
			}
			return false;
		} else if (type == SCENARIO_ONLY_COVERT) {
			if (ITX.infoCovertCh[ch] == 1
					&& !ITX.loginGroup.equals("ADMIN")) {
				return true;
			}
			else {
				return false;
			}
		} else if (type == IGNORE_COVERT) {
			return false;
		} else
			return false;
	}
}
