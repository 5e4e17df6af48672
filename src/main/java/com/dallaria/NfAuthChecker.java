/*
 * Answers permission queries from a string map sent by the server. update stores the map for
 * hasAuthority and also copies its values into the static ITX fields through setUserAuthority, so
 * update must be called first and both views come from one map. hasAuthority grants by model
 * pattern when no group is given, and grants everything to ADMIN or "2". For other groups it
 * builds a key such as "ptzusr" with makeKeyStr and grants only when that key holds "1".
 */
package com.dallaria;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 권한 체크 핵심 클래스. update()를 이전해 두면 hasAuthority(authid)로 권한을 체크한다.
 */
public class NfAuthChecker implements AuthChecker {
	
	/**
	 * Permission ids passed to hasAuthority; makeKeyStr maps each to a key prefix, and any other
	 * int throws.
	 */
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;
	
	/**
	 * Set only by update; null until then, which makes hasAuthority deny everything.
	 */
	private Map<String, String> authmap;
	
	/**
	 * 권한맵을 설치한다. 새로운 권한 맵이 insert 되면 권한 테이블을 바로 업데이트한다.
	 * - 전역변수를 업데이트한다.
	 * @param m - 서버에서 전송받은 권한 맵
	 */
	public void update(Map<String, String> m) {
		authmap = m;
		// m must not be null here, since setUserAuthority calls m.get without a check.
		NfAuthChecker.setUserAuthority(m);
	}
		
	/**
	 * Joins the permission prefix with the group suffix, e.g. ("USER", PTZ_AUTHORITY) gives
	 * "ptz"+"usr" = "ptzusr"; a group other than MANAGER or USER, or an unknown id, throws
	 * IllegalArgumentException.
	 */
	private String makeKeyStr(String group, int id) {
		String grpkey;
		if( group.equals("MANAGER") ) {
			grpkey = "man";
		} else if (group.equals("USER")) {
			grpkey = "usr";
		} else throw new IllegalArgumentException();
		String authkey;
		switch(id) {
		case REMOTE_AUTHORITY: authkey = "remote"; break;
		case ARCHIVE_AUTHORITY: authkey = "arch"; break;
		case PTZ_AUTHORITY: authkey = "ptz"; break;
		case SEARCH_AUTHORITY: authkey = "search"; break;
		case SETUP_AUTHORITY: authkey = "setup"; break;
		default:
			throw new IllegalArgumentException();
		}
		return authkey+grpkey;
	}
	/**
	 * 원하는 권한 번호(id)에 대한 권한 여부를 확인한다.
	 * 권한 맵은 update 함수로 최신의 상태로 유지하고 있다.
	 * @param id - 확인할 권한 번호
	 * @return 조회한 권한이 있으면 true, 없으면 false.
	 */
	@Override
	public boolean hasAuthority(int id) {
		// 서버 정보중 모델명이 ATM_, ANF_, SNF, OTM 의 4가지중 하나이고 login_group이 null이면 true!
		boolean returnValue = false;
		if( authmap == null ) {
			returnValue = false;
		} else if( authmap.get("login_group") == null &&
				 	( Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]*", ITX.infoModel)  ||
					  Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]*", ITX.infoModel)  ||
					  Pattern.matches(".*SNF.*", ITX.infoModel)  ||
					  Pattern.matches(".*OTM.*", ITX.infoModel)
					)
				 ) {
			// Pattern.matches needs the whole model string to match, so "XATM_1234" fits the first
			// pattern while "ATM_12", with fewer than three digits, does not.
			returnValue = true;
		} else if( authmap.get("login_group") == null ) {
			// No login_group and a model none of the four patterns matches: denied.
			returnValue = false;
		} else if( authmap.get("login_group").equals("ADMIN") ||
				   authmap.get("login_group").equals("2")
				 ){
			// ADMIN and "2" skip the key lookup and hold every permission, whatever the id.
			returnValue = true;
		} else {	
			// This call sits outside the try, so an unknown group or id reaches the caller as
			// IllegalArgumentException.
			String authkey = makeKeyStr(authmap.get("login_group"), id);
			try {

			    // A missing key yields null and a NullPointerException, which the last catch
			    // absorbs, leaving false; any value other than "1" also denies.
			    if( authmap.get(authkey).equals("1") ) {
			   		returnValue = true; 
			    }
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}
	/**
	 * Resets the login group to null and every permission flag to 0.
	 */
	private static void initUserAuthority() {
		ITX.loginGroup = null;

		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
		
	}

	
	/**
	 *   Api를 통해서 가져온 권한값(Auth 값)을 ITX로 집어넣어 줌....
	 */
	public static void setUserAuthority( Map<String, String> m ) {
		// Each present key is copied into its ITX field; an absent key leaves that field
		// unchanged, except remoteusr and remoteman, which then become 1.
		if( m.get("login_usr") != null ) {
			logger.debug("ITX.loginUser : " + m.get("login_usr"));
			ITX.loginUser = m.get("login_usr");
		} else
			logger.debug("map.get(\"login_group\") == null");
		if( m.get("login_group") != null ) {
			logger.debug("ITX.loginGroup : " + m.get("login_group"));
			ITX.loginGroup = m.get("login_group");
			Log.e("loginG", "loginGroup = "+ITX.loginGroup);
		} else
			logger.debug("map.get(\"login_group\") == null");
		
		if( m.get("archusr") != null ) {
			logger.debug("ITX.archUsr : " + m.get("archusr"));
			ITX.archUsr = Validator.stringToInt(m.get("archusr"));
		} else
			logger.debug("map.get(\"archusr\") == null");
		
		if( m.get("archman") != null ) {
			logger.debug("ITX.archMan : " + m.get("archman"));
			ITX.archMan = Validator.stringToInt(m.get("archman"));
		} else
			logger.debug("map.get(\"archman\") == null");
		
		if( m.get("ptzusr") != null ) {
			logger.debug("ITX.ptzUsr : " + m.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt(m.get("ptzusr"));
		} else
			logger.debug("map.get(\"ptzusr\") == null");
		
		if( m.get("ptzman") != null ) {
			logger.debug("ITX.ptzMan : " + m.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt(m.get("ptzman"));
		} else
			logger.debug("map.get(\"ptzman\") == null");
		
		if( m.get("remoteusr") != null ) {
			logger.debug("ITX.remoteUsr : " + m.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt(m.get("remoteusr"));
		} else {
			ITX.remoteUsr = 1;
			logger.debug("map.get(\"remoteusr\") == null");
		}
		
		if( m.get("remoteman") != null ) {
			logger.debug("ITX.remoteMan : " + m.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(m.get("remoteman"));
		} else {
			ITX.remoteMan = 1;
			logger.debug("map.get(\"remoteman\") == null");
		}
		
		if( m.get("setupusr") != null ) {
			logger.debug("ITX.setupUsr : " + m.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt(m.get("setupusr"));
		} else
			logger.debug("map.get(\"setupusr\") == null");
		
		if( m.get("setupman") != null ) {
			logger.debug("ITX.setupMan : " + m.get("setupman"));
			ITX.setupMan = Validator.stringToInt(m.get("setupman"));
		} else
			logger.debug("map.get(\"setupman\") == null");
		
		if( m.get("searchusr") != null ) {
			logger.debug("ITX.searchUsr : " + m.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt(m.get("searchusr"));
		} else
			logger.debug("map.get(\"searchusr\") == null");
		
		if( m.get("searchman") != null ) {
			logger.debug("ITX.searchMan : " + m.get("searchman"));
			ITX.searchMan = Validator.stringToInt(m.get("searchman"));
		} else
			logger.debug("map.get(\"searchman\") == null");
	}

}
