/*
 * Runs a drawing loop on its own thread that takes decoded frames from a blocking queue and hands
 * each frame's header to the sync manager. When a frame is flagged for drawing, the loop clears
 * the flag and posts its bitmap to the view registered for that frame's channel. It then
 * increments the channel's counter and passes the whole counter array to the listener. The queue
 * and the views must be set before startDraw; views and counters have 16 slots, indexed by channel
 * id.
 */
package com.dallaria.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.dallaria.decoder.BitmapData;
import com.dallaria.decoder.ITXDecoder2;
import com.dallaria.stream.SyncManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITXVideoViewDrawer2 implements Runnable {

	final Logger logger = LoggerFactory.getLogger(this.getClass());
	static final String name = "LiveViewDrawer";
	static final boolean USE_DEBUG = false;
	
	private Thread thread = null;
	private boolean isRunning = true;
	
	private BitmapData bmdata = null;
	
	/**
	 * 이미지를 그릴 surface view
	 */
	BitmapScreenView view[] = null;
	
	/**
	 * decoder 로 부터 bmdata 돌려 받을 queue
	 */
	private BlockingQueue<BitmapData> bmQueue;

	/**
	 * A/V 싱크 타이밍 메니저
	 */
	private SyncManager mSyncManager;
	
	/**
	 * 결과값 리스너
	 */
	private PlayerListener drawerListener = null;
	
	
	/**
	 * Per-channel counts indexed by channel id; the same array instance is passed to the listener
	 * on every callback, so the listener sees the running totals.
	 */
	private int frameCntDrawed[];
	private SimpleDateFormat sf;
	
	/**
	 * Delegates with a null manager and only then creates a SyncManager, so this instance owns a
	 * fresh manager.
	 */
	public ITXVideoViewDrawer2() {
		this(null);
		mSyncManager = new SyncManager();
	}

	/**
	 * Channel ids read from frame headers must fall in 0..15, or indexing the view and counter
	 * arrays throws inside the run loop.
	 */
	public ITXVideoViewDrawer2(SyncManager syncManager) {
		this.mSyncManager = syncManager;
		view = new BitmapScreenView[16];
		frameCntDrawed = new int [16];
		for (int i=0; i<16; i++) frameCntDrawed[i] = 0;
	}
	
	@Override 
	public void run() {
		BitmapData prevBmdata = null;

		while (isRunning) {
			
		try {
			// Blocks until the producer puts a frame; setBmQueue must be called before startDraw.
			bmdata = bmQueue.take();   // queue 로 부터 element 를 가져 온다.
			// 이전 frame 의 header 가 없으면 예외로 처리된다.
			if (prevBmdata != null) {
				prevBmdata.getItxHeader().getChannelId();
			}
			prevBmdata = bmdata;
			
			// The returned delay is discarded; the call is made for every frame, whether or not it
			// is drawn.
			mSyncManager.getDelayTime(bmdata.getItxHeader(), 1, USE_DEBUG);
			
			if (bmdata.isToDraw()) {				
				// Clearing the flag first means the same BitmapData object, if queued again
				// without being re-flagged, is not drawn a second time.
				bmdata.setToDraw(false);
				final int chid = bmdata.getItxHeader().getChannelId();
				final BitmapScreenView v = this.view[chid];
				final Bitmap mutableBitmap = bmdata.getBitmap();
				// View.post runs the Runnable on the UI thread; it holds the Bitmap object
				// returned by getBitmap, not a copy, so it draws whatever that bitmap contains
				// when it runs.
				v.post(new Runnable() {
					@Override
					public void run() {
						v.drawImage(mutableBitmap);
					}
					}
				);
				// Counts only frames posted for drawing.
				frameCntDrawed[chid]++;
				
				if (drawerListener != null) {
					drawerListener.playerCallback(PlayerListener.DRAW_FRAME_CNT, 0, 0, frameCntDrawed);
				}
			}
		} catch (Exception e) {
			// Any exception, including an interrupt from take, is logged and the loop carries on
			// while isRunning stays true.
			Log.e(this.getClass().getSimpleName(), "Drawing Thread Fatal Error");			
			e.printStackTrace();
		}
		} // while
	}
	
	public PlayerListener getDrawerListener() {
		return drawerListener;
	}
	public void setDrawerListener(PlayerListener drawerListener) {
		this.drawerListener = drawerListener;
	}
	
	/**
	 * 화면 출력용 뷰를 설정한다.
	 * @param view
	 */
	public void setDisplay (BitmapScreenView view) {
		this.view[0] = view;
	}
	
	/**
	 * An index outside 0..15 throws ArrayIndexOutOfBoundsException, which is a subclass of the
	 * declared exception.
	 */
	public void setDisplay (BitmapScreenView view, int index) throws IndexOutOfBoundsException {
		this.view[index] = view;
	}
	
	public void startDraw() {
		setRunning(true);
		// A new thread starts only when none exists or the last one has ended; a call made while
		// it is alive only resets the flag.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, name);
			thread.start();
		}
	}
	
	public void stopDraw() {
		// Only clears the flag: a thread blocked in take keeps waiting, and exits after processing
		// the next frame it receives.
		setRunning(false);
	}

	private void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public BlockingQueue<BitmapData> getBmQueue() {
		return bmQueue;
	}

	public void setBmQueue(BlockingQueue<BitmapData> bmQueue) {
		this.bmQueue = bmQueue;
	}
	
	public void setSyncManager(SyncManager manager) {
		this.mSyncManager = manager;
	}
	
	private ITXDecoder2 itxDecoder;
	
	public void setItxDecoder(ITXDecoder2 mDecoder) {
		itxDecoder = mDecoder;
	}

	/**
	 * Requires setItxDecoder first: it polls the decoder's output queue every 200 ms until one
	 * exists and stores it in the outer bmQueue. It then runs the same sync and counting loop as
	 * run, but draws nothing.
	 */
	class SyncTimer extends Thread {
		boolean bRun = true;
		BitmapData prevBmdata = null;
		@Override
		public void run() {
			
			bmQueue = itxDecoder.getOutput_queue_bmdata();
			try {				
				while (bmQueue == null) {
					Thread.sleep(200);
					bmQueue = itxDecoder.getOutput_queue_bmdata();
				}
			} catch (InterruptedException e2) {				
				e2.printStackTrace();
			}
			
			while (bRun) {
				try {
					// Writes the outer bmdata field and shares frameCntDrawed with the drawing
					// loop.
					bmdata = bmQueue.take();	
					if (prevBmdata != null) {
						prevBmdata.getItxHeader().getChannelId();
					}
					prevBmdata = bmdata;

					mSyncManager.getDelayTime(bmdata.getItxHeader(), 1, USE_DEBUG);

					int chid = bmdata.getItxHeader().getChannelId();
					
					frameCntDrawed[chid]++;
					
					if (drawerListener != null) {
						drawerListener.playerCallback(PlayerListener.DRAW_FRAME_CNT, 0, 0, frameCntDrawed);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		
	}

}
