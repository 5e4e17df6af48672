package com.dallaria.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.dallaria.decoder.BitmapData;
import com.dallaria.stream.SyncManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the decoder's frames onto the SurfaceView in the split ITX.current_view_cnt names, from
 * channel ITX.current_view_channel on; a channel in video loss (ITX.actVloss) shows the no-signal
 * picture. The timer thread takes each frame from the queue, waits the SyncManager's delay and
 * draws; when none comes for half a second it draws the screen anew. mode 0 is the normal
 * screen, 1 pinch zoom (ratio is each pinch step), 2 zoomed (panning).
 */
public class VideoDrawer {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	public static final int CHANGE_DEFAULT_SCREEN = 252;
	public static final int CHANGE_ZOOM_RATIO = 251;
	private static final double MAX_RATIO = 4.0;

	public SyncManager mSyncManager = new SyncManager();
	public Integer[] videoPlaying = new Integer[16];
	public int mode = 0;
	public float ratio = 1f;
	public float viewCenterX, viewCenterY;
	public boolean touchingFlag = false;
	public boolean progressbarIsShown = false;
	/** Started by startDraw; an interrupt makes it take from the (new) queue again. */
	public Thread timer;

	private Context context;
	private SurfaceHolder holder;
	private Handler handler;
	private BlockingQueue<BitmapData> queue;
	private BitmapData[] frames = new BitmapData[16];
	private FpsTracker[] fps = new FpsTracker[16];
	private Bitmap noSignal;
	private double totalRatio = 1.0;
	private float panX, panY;
	private boolean running;
	private boolean bFpsDraw, bResolutionDraw;
	private Paint textPaint = new Paint();

	public VideoDrawer(Context context) {
		this.context = context;
		timer = new Thread(drawLoop, "VideoDrawer");
		noSignal = BitmapFactory.decodeResource(context.getResources(), R.drawable.black_screen_no_signal);
		for (int i = 0; i < 16; i++) {
			videoPlaying[i] = 0;
			fps[i] = new FpsTracker();
		}
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextSize(20);
	}

	public void setDisplay(SurfaceHolder holder) {
		this.holder = holder;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setQueue(BlockingQueue<BitmapData> queue) {
		this.queue = queue;
	}

	public void setRunning(boolean running) {
		this.running = running;
		if (!running)
			timer.interrupt();
	}

	/** Starts the timer thread that takes, times and draws the frames. */
	public void startDraw() {
		running = true;
		timer.start();
	}

	private final Runnable drawLoop = new Runnable() {
		@Override
		public void run() {
			while (running) {
				try {
					if (queue == null) {
						Thread.sleep(100);
						continue;
					}
					BitmapData bmdata = queue.poll(500, TimeUnit.MILLISECONDS);
					if (bmdata == null) {	// nothing came: what is on screen is drawn anew (no signal)
						draw();
						continue;
					}
					long delay = mSyncManager.getDelayTime(bmdata.getItxHeader(), ITX.current_view_cnt, ITX.isIframeOnly);
					if (delay > 0)
						Thread.sleep(Math.min(delay, 1000));
					int ch = bmdata.getItxHeader().getChannelId();
					if (bmdata.getWidth() > 0 && ch >= 0 && ch < 16) {
						if (!bmdata.isToDraw())
							continue;
						frames[ch] = bmdata;
						videoPlaying[ch] = 1;
						fps[ch].touchFps();
					}
					draw();
				} catch (InterruptedException e) {
					// the queue was changed or cleared: take from it again
				} catch (Exception e) {
					logger.error("draw failed", e);
				}
			}
		}
	};

	private void draw() {
		if (holder == null)
			return;
		Canvas c = holder.lockCanvas();
		if (c == null)
			return;
		try {
			c.drawColor(Color.BLACK);
			int cols = (int) Math.round(Math.sqrt(ITX.current_view_cnt));
			int w = c.getWidth() / cols, h = c.getHeight() / cols;
			if (ITX.current_view_cnt == 1 && mode != 0) {
				if (mode == 1 && !touchingFlag)
					mode = 2;
				if (ratio != 1f) {
					scale(totalRatio * ratio);
					ratio = 1f;
				}
				c.save();
				c.translate(panX, panY);
				c.scale((float) totalRatio, (float) totalRatio, viewCenterX, viewCenterY);
			}
			for (int i = 0; i < ITX.current_view_cnt; i++) {
				int ch = ITX.current_view_channel - 1 + i;
				if (ch >= ITX.infoDVRChannel || ch >= 16)
					break;
				Rect dst = new Rect((i % cols) * w, (i / cols) * h, (i % cols + 1) * w, (i / cols + 1) * h);
				if (ITX.actVloss[ch].equals("1")) {
					videoPlaying[ch] = 0;
					c.drawBitmap(noSignal, null, dst, null);
				} else if (frames[ch] != null) {
					c.drawBitmap(frames[ch].getBitmap(), null, dst, null);
					if (bFpsDraw)
						c.drawText(String.format("%.1f fps", fps[ch].getFps()), dst.left + 5, dst.top + 25, textPaint);
					if (bResolutionDraw)
						c.drawText(frames[ch].getWidth() + "x" + frames[ch].getHeight(), dst.left + 5, dst.top + 50, textPaint);
				}
			}
			if (ITX.current_view_cnt == 1 && mode != 0)
				c.restore();
		} finally {
			holder.unlockCanvasAndPost(c);
		}
		if (progressbarIsShown && handler != null) {
			progressbarIsShown = false;
			handler.sendEmptyMessage(1);
		}
	}

	private void scale(double r) {
		totalRatio = Math.max(1.0, Math.min(MAX_RATIO, r));
		if (totalRatio == 1.0) {
			setDefaultScreen();
			return;
		}
		if (!touchingFlag)
			mode = 2;
		if (handler != null)
			handler.sendEmptyMessage(CHANGE_ZOOM_RATIO);
	}

	/** Zooms the single-channel picture to r (1 to 4) about the view centre or the pinch point. */
	public void doScaleCanvas(double r) {
		if (mode == 0) {
			viewCenterX = ITX.newWidth / 2f;
			viewCenterY = ITX.newHeight / 2f;
		}
		mode = 2;
		totalRatio = Math.max(1.0, Math.min(MAX_RATIO, r));
	}

	public double getTotalRatio() {
		return totalRatio;
	}

	/** Moves the zoomed picture by the finger's step, never past its edges. */
	public void panning(float dx, float dy) {
		float maxX = (float) ((totalRatio - 1) * viewCenterX), minX = (float) (-(totalRatio - 1) * (ITX.newWidth - viewCenterX));
		float maxY = (float) ((totalRatio - 1) * viewCenterY), minY = (float) (-(totalRatio - 1) * (ITX.newHeight - viewCenterY));
		panX = Math.max(minX, Math.min(maxX, panX + dx));
		panY = Math.max(minY, Math.min(maxY, panY + dy));
	}

	/** Back to the whole picture, unzoomed. */
	public void setDefaultScreen() {
		mode = 0;
		ratio = 1f;
		totalRatio = 1.0;
		panX = panY = 0;
		if (handler != null)
			handler.sendEmptyMessage(CHANGE_DEFAULT_SCREEN);
	}

	/** Saves channel ch's (0-based) last picture; false when the channel shows none. */
	public boolean imageSave(int ch, Context ctx, OnImageSaveListener listener) {
		if (ch < 0 || ch >= 16 || frames[ch] == null || videoPlaying[ch] != 1)
			return false;
		ImageSave.getInstance().save(ctx, frames[ch], ch, listener);
		return true;
	}

	/** Keeps the current channel's last picture as the connection's thumbnail under key. */
	public void imageSaveForPreview(Context ctx, String key) {
		int ch = ITX.current_view_channel - 1;
		if (ch >= 0 && ch < 16 && frames[ch] != null)
			ImageSave.getInstance().saveForPreview(ctx, frames[ch], ch, key);
	}

	public void setbFpsDraw(boolean bFpsDraw) {
		this.bFpsDraw = bFpsDraw;
	}

	public void setbResolutionDraw(boolean bResolutionDraw) {
		this.bResolutionDraw = bResolutionDraw;
	}
}
