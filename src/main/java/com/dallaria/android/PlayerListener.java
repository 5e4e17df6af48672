package com.dallaria.android;

public interface PlayerListener {

	public static final int DRAW_FRAME_CNT = 0;
	public static final int DECODED_FRAME_CNT = 1;
	
	/**
	 * 
	 * @param type	-> DRAW_FRAME_CNT or DECODED_FRAME_CNT
	 * @param arg1
	 * @param arg2
	 * @param data -> data
	 */
	public void playerCallback(int type, int arg1, int arg2, Object data);
	
}
