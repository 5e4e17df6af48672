/*
 * Shows video on a SurfaceView by handing its surface to a VideoDrawer created in the constructor.
 * When the surface is created it stores the view's size in ITX.newWidth and ITX.newHeight, passes
 * the holder to the drawer and starts drawing; when the surface is destroyed it stops the drawer
 * and drops it.
 */
package com.dallaria.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

public class VideoPlayView extends SurfaceView  implements SurfaceHolder.Callback {

	Bitmap noSignal = BitmapFactory.decodeResource(getResources(), R.drawable.black_screen_no_signal);
	private SurfaceHolder holder = getHolder();
	private Context context;
	private VideoDrawer drawer;

	
	public VideoPlayView(Context context, AttributeSet attr) {
		super(context, attr);
		 
		holder.addCallback(this);
		
		this.context = context;
		drawer = new VideoDrawer(this.context);
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
 
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// SurfaceView의 크기
		ITX.newWidth = getWidth();
		ITX.newHeight = getHeight();
		
		
		drawer.setDisplay(holder);
		drawer.startDraw();
	 
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// After this getDrawer returns null, and a later surfaceCreated needs a drawer supplied
		// through setDrawer first.
		drawer.setRunning(false);
		drawer = null;
	}


	public VideoDrawer getDrawer() {
		return drawer;
	}


	public void setDrawer(VideoDrawer drawer) {
		this.drawer = drawer;
	}
	

}
