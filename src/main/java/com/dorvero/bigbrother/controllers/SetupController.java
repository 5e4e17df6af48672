/*
 * Reads setup pages from the recorder. Each getter appends a fixed "section.page" name to the
 * get_setup prefix and returns the map that BaseController.getResponse parses from the reply.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SetupController extends BaseController {
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.";
	/**
	 * None of these getters add query parameters. getCameraSetup, for example, requests
	 * "/cgi-bin/webra_fcgi.fcgi?api=get_setup.camera.camera".
	 */
	public Map<String, String> getCameraSetup(String url, int port, String id, String pw) {
		String path = defaultPath+"camera.camera";
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> getSystemSetup(String url, int port, String id, String pw) {
		String path = defaultPath+"system.manage";
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> getDateTimeSetup(String url, int port, String id, String pw) {
		String path = defaultPath+"system.datetime";
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> getNetworkSetup(String url, int port, String id, String pw) {
		// This gives "...?api=get_setup.network.ipsetup".
		String path = defaultPath+"network.ipsetup";
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> getAlarmInputSetup(String url, int port, String id, String pw) {
		String path = defaultPath+"event.alarm_input";
		return super.getResponse(url, port, path, id, pw);
	}
	public Map<String, String> getUserAuthoritySetup(String url, int port, String id, String pw) {
		String path = defaultPath+"usr.usrauthority";
		return super.getResponse(url, port, path, id, pw);
	}
}
