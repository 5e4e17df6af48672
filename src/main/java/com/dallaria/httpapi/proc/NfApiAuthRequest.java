/*
 * Builds a string request for the user-authority setup query and copies a key/value map into
 * static fields on ITX. The constructor only fixes the path. setUserAuthority is static and
 * separate from the request, and works on whatever map the caller passes. Each known key that is
 * present overwrites its ITX field, and numeric keys go through Validator.stringToInt. A missing
 * key leaves the field's previous value in place, except for the two remote keys, which fall back
 * to 1.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiAuthRequest extends NfApiStringRequest {
	/**
	 * The query string is part of the path, so the constructor passes null for parameters.
	 */
	private static String path = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.usr.usrauthority";

	public NfApiAuthRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, path, null, listener, errorListener);
	}

	/**
	 * A null map throws NullPointerException at the first get. Keys are read one at a time, so a
	 * partial map updates only the fields it names.
	 */
	public static void setUserAuthority(Map<String, String> map) {
		// The key read here is login_usr, while the group key is login_group.
		if (map.get("login_usr") != null) {
			logger.debug("ITX.loginUser : " + map.get("login_usr"));
			ITX.loginUser = map.get("login_usr");
		} else
			logger.debug("map.get(\"login_group\") == null");

		if (map.get("login_group") != null) {
			logger.debug("ITX.loginGroup : " + map.get("login_group"));
			ITX.loginGroup = map.get("login_group");
		} else
			logger.debug("map.get(\"login_group\") == null");

		if (map.get("archusr") != null) {
			logger.debug("ITX.archUsr : " + map.get("archusr"));
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		} else
			logger.debug("map.get(\"archusr\") == null");

		if (map.get("archman") != null) {
			logger.debug("ITX.archMan : " + map.get("archman"));
			ITX.archMan = Validator.stringToInt(map.get("archman"));
		} else
			logger.debug("map.get(\"archman\") == null");

		if (map.get("ptzusr") != null) {
			logger.debug("ITX.ptzUsr : " + map.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr"));
		} else
			logger.debug("map.get(\"ptzusr\") == null");

		if (map.get("ptzman") != null) {
			logger.debug("ITX.ptzMan : " + map.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman"));
		} else
			logger.debug("map.get(\"ptzman\") == null");

		// Unlike the other keys, a missing remoteusr or remoteman sets the field to 1 instead of
		// keeping its old value. So a reply without these keys still leaves both remote fields at
		// 1.
		if (map.get("remoteusr") != null) {
			logger.debug("ITX.remoteUsr : " + map.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));
		} else {
			ITX.remoteUsr = 1;
			logger.debug("map.get(\"remoteusr\") == null");
		}

		if (map.get("remoteman") != null) {
			logger.debug("ITX.remoteMan : " + map.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));
		} else {
			ITX.remoteMan = 1;
			logger.debug("map.get(\"remoteman\") == null");
		}

		// The setup and search pairs follow the keep-old-value rule: with no key, ITX keeps
		// whatever an earlier call stored.
		if (map.get("setupusr") != null) {
			logger.debug("ITX.setupUsr : " + map.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));
		} else
			logger.debug("map.get(\"setupusr\") == null");

		if (map.get("setupman") != null) {
			logger.debug("ITX.setupMan : " + map.get("setupman"));
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));
		} else
			logger.debug("map.get(\"setupman\") == null");

		if (map.get("searchusr") != null) {
			logger.debug("ITX.searchUsr : " + map.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));
		} else
			logger.debug("map.get(\"searchusr\") == null");

		if (map.get("searchman") != null) {
			logger.debug("ITX.searchMan : " + map.get("searchman"));
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		} else
			logger.debug("map.get(\"searchman\") == null");
	}

}
