package com.dallaria.httpapi;

/**
 * Provides common field necessary for all the API calls.
 * Status of the calls, and error messages are stored in here and return_code being 0x00000000 usually identifies success.
 *
 */
public class NfApiModel {
	
	/**
	 * Both defaults read as success until a response overwrites them.
	 */
	public String return_code = "0x00000000";
	public String return_message = "WEBSVR_ERR_RET_SUCCESS";
	
}
