/*
 * Maps an HD setting to a frame type: "1" gives "1" (I-frames only), and any other value gives "0"
 * (I- and P-frames).
 */
package com.galdevo.dvrviewer.activities.util;

public class FrameTypeSelector {

	final String IFRAME_AND_PFRAME = "0";
	final String IFRAME_ONLY ="1";
	public FrameTypeSelector() {
		
	}
	public String getFrameType(String HD)
	{
		String type = IFRAME_AND_PFRAME;
		if(HD.equals("1"))
		   type=IFRAME_ONLY;
		else if(HD.equals("2"))
		   type=IFRAME_AND_PFRAME;
		else
		   type=IFRAME_AND_PFRAME;
		
		return type;
	}

}
