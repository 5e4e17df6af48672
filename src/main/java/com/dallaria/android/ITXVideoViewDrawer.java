package com.dallaria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dallaria.decoder.BitmapData;
import com.dallaria.decoder.BitmapDataPoolManager;
import com.dallaria.decoder.ITXDecoder2;
import com.dallaria.stream.SyncManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *	SurfaceView에 전달된 데코딩 데이터를 출력하는 Class.
 *   
 */
public class ITXVideoViewDrawer implements Runnable {
	static final boolean USE_DEBUG = false;
	static final String name = "LiveViewDrawer";

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	private SurfaceHolder mHolder = null;
	private Context mContext = null;
	private BitmapData bmdata = null;

	private Canvas screenCanvas;
	private Bitmap screenBitmap;

	private Matrix matrix;
	private Bitmap noSignalBitmap;
	private String timeStamp[];
	private SimpleDateFormat sf;
	private long queueBeforeTimeStamp;
	private long queueCurrentTimeStamp;
	private int queueBeforeSubsec;
	private int queueCurrentSubsec;
	private long sysBeforeTime;

	private BlockingQueue<BitmapData> bmQueue;

	private int curCh = 0;

	private int displayCnt = 1; 

	private Thread thread = null;
	private boolean isRunning = true;
	private int syncTime;
	
	private PlayerListener drawerListener = null;
	private int[] frameCntDrawed;
	private SyncManager mSyncManager;
	private ITXDecoder2 itxDecoder;
	

	public ITXVideoViewDrawer(SyncManager s) {
		mSyncManager = s;
		// Indexed by channel id, so ids must be 0 to 15.
		frameCntDrawed = new int[16];
		for (int i=0; i<16; i++) {
			frameCntDrawed[i] = 0;
		}
	}
	public ITXVideoViewDrawer() {
		this(null);
		// this(null) leaves the field null, so a fresh SyncManager is set here.
		mSyncManager = new SyncManager();
	}

	@Override
	public void run() {
		SyncTimer timer = new SyncTimer();
		timer.start();
		while( isRunning ) {
			// bmdata is written by SyncTimer; this thread polls every 1 ms until the first frame
			// arrives.
			if( bmdata == null ) {
				SystemClock.sleep(1);
				continue;
			}
			if( bmdata.isToDraw() ) {
				// lockCanvas can return null while the surface is unavailable, so drawing and
				// posting both check c. The frame is drawn under the drawer's lock, so SyncTimer
				// cannot hand it back to its pool meanwhile.
				final Canvas c = mHolder.lockCanvas();
				synchronized (this) {
					if(c!=null){
						makeScreen(c, bmdata);
					}
				}
				if( mHolder != null && c != null ) {
					mHolder.unlockCanvasAndPost(c);
				}
			}
		}
		// SyncTimer stops only after its current blocking take returns.
		timer.bRun = false ;
	}
	public PlayerListener getDrawerListener() {
		return drawerListener;
	}
	public void setDrawerListener(PlayerListener drawerListener) {
		this.drawerListener = drawerListener;
	}
	
	private void makeScreen(BitmapData bmdata){
		int width = bmdata.getWidth();
		int height = bmdata.getHeight();
	}
	
	private void doDraw(Canvas c, byte[] bmp_raw) {
		Bitmap bmp = BitmapFactory.decodeByteArray(bmp_raw, 0, bmp_raw.length);
		c.drawBitmap(bmp, 0, 0, null);
	}
	
	private void makeScreen(Canvas c, BitmapData bmdata){
		int w = c.getWidth();
		int h = c.getHeight();
		double wr = (double)w / h;
		double vr = (double)bmdata.getWidth() / bmdata.getHeight();
		int left = 0, top = 0;
		int width = 0;
		int height = 0;
		
		if( bmdata.getWidth() <= w && bmdata.getHeight() <= h ) {
			if( wr > vr ) {
				height = h;
				width = (int) (height * vr);
				left = (w - width) / 2;
			} else {
				width = w;
				height = (int) (width / vr);
				top = (h - height) / 2;
			}
		} else {
			if( wr > vr ) {
				height = h;
				width = (int) (height * vr);
				left = (w - width) / 2;
			} else {
				width = w;
				height = (int) (width / vr);
				top = (h - height) / 2;
			}
		}
		doDraw(c, bmdata.getBitmap(), new Rect(left, top, left + width, top + height));
	}
	
	private void doDraw(Canvas c, Bitmap bitmap, Rect dst) {
		c.drawBitmap(bitmap, null, dst, null);
	}
	
	private void DEBUG(String tag, String msg) {
		if( USE_DEBUG ) {
			Log.i(tag, msg);
		}
	}
	public void setDisplay(SurfaceHolder holder) {
		mHolder = holder;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/* 쓰레드 생성 */
	public void startDraw() {
		setRunning(true);
		// A thread is created on the first call and after the last one has ended (stopDraw);
		// otherwise the running flag keeps the live thread going.
		if( thread == null || !thread.isAlive() ){
			/* Thread 생성 */
			this.thread = new Thread(this, name);
			thread.start();
			Log.d("Drawer", "Drawer Start");
		}
	}

	/* 쓰레드 중지 */
	public void stopDraw() {
		setRunning(false);
		Log.d("Drawer", "Drawer Stopped");
	}

	/* 쓰레드의 상태 결정  */
	private void setRunning(boolean flag) {
		this.isRunning = flag;
	}
	public BlockingQueue<BitmapData> getBmQueue() {
		return bmQueue;
	}
	public void setBmQueue(BlockingQueue<BitmapData> bmQueue) {
		this.bmQueue = bmQueue;
	}
	
	public int[] getFrameCntDrawed() {
		return frameCntDrawed;
	}
	
	public void setSyncManager(SyncManager s) {
		mSyncManager = s; 
	}
	public void setItxDecoder(ITXDecoder2 itxDecoder) {
		this.itxDecoder = itxDecoder;
	}

	/**
	 * 메인 쓰레드와 별도로 Drawer의 SyncManager로 실제 출력해야할 대상 BitmapData를 판별하여 메인쓰레드에 전달하는 역할을 하는 쓰레드.
	 *    
	 */
	class SyncTimer extends Thread {
		boolean bRun = true;
		BitmapData prevBmdata = null;
		@Override
		public void run() {
			try {
				// The queue comes from itxDecoder, so setItxDecoder must be called before
				// startDraw; it is asked again until it has one.
				bmQueue = itxDecoder.getOutput_queue_bmdata();
				while (bmQueue == null) {
					Thread.sleep(200);
					bmQueue = itxDecoder.getOutput_queue_bmdata();
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			while( bRun ) {
				try {
					Log.e("drawer", "Waiting Queue");
					bmdata = bmQueue.take();
					// A frame goes back to its channel's pool (when the decoder draws from pools)
					// only after a newer frame has replaced it as current and is no longer drawn.
					if (this.prevBmdata != null && ITXDecoder2.USE_BMDATA_POOL) {
						int chid = this.prevBmdata.getItxHeader().getChannelId();							
						synchronized (ITXVideoViewDrawer.this) {
							BitmapDataPoolManager.getInstance().getBitmapDataPool(chid).pool().returnObj(this.prevBmdata);
						}
						Log.e("drawer", BitmapDataPoolManager.getInstance().getBitmapDataPool(chid).toString());
					}
					Log.e("drawer", "Freed Bitmap");
					prevBmdata = bmdata;
					mSyncManager.getDelayTime(bmdata.getItxHeader(),
							1, false);
					//배열로 처리한 ChannelId가 각각 표시 된 frame
					int chid = bmdata.getItxHeader().getChannelId();
					// A channel id of 16 or more throws here; the catch below logs it and the loop
					// continues.
					frameCntDrawed[chid]++;
					if (drawerListener != null ) {
						drawerListener.playerCallback(PlayerListener.DRAW_FRAME_CNT, 0, 0, frameCntDrawed);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
		
}
