package com.dorvero.bigbrother.controllers;

import com.dallaria.utils.CHttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseController {
	final Logger logger = LoggerFactory.getLogger(getClass());
	private CHttpUtil mCHttpUtil = null;
	public BaseController() {
		mCHttpUtil = CHttpUtil.getInstance();
	}
	/**
	 * Fetches the path and parses the body into a key/value map, plus "response_status_code" and
	 * "response_status". Synchronized so the download and the getLastResponse* reads after it
	 * belong to the same call, among calls on this controller.
	 */
	public synchronized Map<String, String> getResponse(String url, int httpPort, String path, String id, String pw) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			try {
		        // For a .js line such as a="b"; the key is "a" and the value is "b": two
		        // characters are skipped after '=' and two are dropped at the end.
		        boolean isJsFile = path.endsWith(".js");
                String response = mCHttpUtil.DownloadHtml(url, httpPort, path, id, pw);
				if (response == null) {
					map.put("response_status_code", "" + mCHttpUtil.getLastResponseCode());
					map.put("response_status", mCHttpUtil.getLastResponseMessage()); 
				}
				if (response != null && mCHttpUtil.getLastResponseCode() == 200) {
					map.put("response_status_code", "200");
					map.put("response_status", "200");

					String result = null;
	                BufferedReader in = new BufferedReader(new StringReader(response));
					
					// each line is a key=value pair; .js responses wrap the value in quotes and a trailing character
					while ((result = in.readLine()) != null) {
						if (result.indexOf("=") < 0)
							continue;	// a blank line or one that is no key=value pair
						if (isJsFile) {
							map.put(result.substring(0, result.indexOf("=")), result.substring(result.indexOf("=") + 2, result.length() - 2));
						} else {
							// Non-.js lines are URL-decoded before the split, so a decoded '=' in
							// the value is kept and the key ends at the first '='.
							result = URLDecoder.decode(result, "utf-8");
							map.put(result.substring(0, result.indexOf("=")), result.substring(result.indexOf("=") + 1, result.length()));
						}
					}
				} else {
					logger.error("response_status : error {}", mCHttpUtil.getLastResponseCode());
					map.put("response_status_code", "" + mCHttpUtil.getLastResponseCode());
					map.put("response_status", "" + mCHttpUtil.getLastResponseCode());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return map;
		} finally {
		}
	}
}
