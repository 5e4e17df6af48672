package com.dallaria;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.NfApiLiveStatusModel;

/**
 * json 기반 권한 체크하는 객체.
 *
 */
public class NfAuthCheckerJson implements AuthChecker {
	
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;
	
	private NfApiLiveStatusModel lsm;
	
	/**
	 * 권한 모델을 설치한다.
	 * @param am - 서버에서 전송받은 상태 모델
	 */
	public void update(NfApiLiveStatusModel am) {
		// Must run before hasAuthority, which reads lsm without a null check.
		lsm = am;
	}
		
	/**
	 * Same key rule as NfAuthChecker, e.g. USER with SEARCH_AUTHORITY gives "searchusr".
	 */
	private String makeKeyStr(String group, int authid) {
		String grpkey;
		if( group.equals("MANAGER") ) {
			grpkey = "man";
		} else if (group.equals("USER")) {
			grpkey = "usr";
		} else throw new IllegalArgumentException();
		
		String authkey;
		switch(authid) {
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
	
	@Override
	public boolean hasAuthority(int authid) {
		// ADMIN, "2" and a null group skip the field lookup and have every authority.
		boolean returnValue = true;
		if( lsm.login_group != null &&
			(!lsm.login_group.equals("ADMIN") &&
			 !lsm.login_group.equals("2")) ) {
			// makeKeyStr is outside the try, so an unknown group throws to the caller.
			String authkey = makeKeyStr(lsm.login_group, authid);
			returnValue = false;
			try {
				// getField sees only public fields; a missing name throws NoSuchFieldException,
				// which the last catch handles. Only the value 1 grants.
				returnValue = lsm.getClass().getField(authkey).getInt(lsm) == 1;
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return returnValue;
	}
	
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

}
