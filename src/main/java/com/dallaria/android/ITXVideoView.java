package com.dallaria.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The demo's video surface: ITXVideoViewDrawer draws the decoded frames on it through its holder.
 */
public class ITXVideoView extends SurfaceView {

	public ITXVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
