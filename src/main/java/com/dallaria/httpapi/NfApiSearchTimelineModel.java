/*
 * Timeline search reply holding tl_count and the RTRes string array.
 */
package com.dallaria.httpapi;

public class NfApiSearchTimelineModel extends NfApiModel {
	public int tl_count;
	public String[] RTRes;
}
