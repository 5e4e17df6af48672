/*
 * Decodes video frames on a dedicated thread, reading items from an input queue and writing into
 * one reused BitmapData per channel, which it then puts on an output queue. Native decoder handles
 * are created per channel at construction. The run loop waits until enough input has buffered
 * before it decodes. Header-less items take their size from SPS fields, and items with a header
 * take it from that header. Queues must be set (useDefaultQueue or the setters) before
 * startDecode, and startDecode may be called only once because the thread is created in the
 * constructor.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.dallaria.stream.ITXRTPData;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITXDecoder implements Runnable {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	static final String name = "ITXDecoder";
	
	/**
	 * Input holds 120 items and decoding starts once 60 are buffered; an output capacity of 1
	 * makes put wait until the consumer has taken the previous frame.
	 */
	private static final int DEFAULT_INPUT_QUEUE_SIZE = 120;
	private static final int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 60;
	private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 1;

	private int nCh = 1;
	/**
	 * Handles from itxDecodeInit, one per channel; only the header-less path passes them to the
	 * native decoder, while the header path passes chId.
	 */
	private int itxDecodeIndex[];
	/**
	 * Shared by all channels, so only the very first decode call gets the first-frame flag.
	 */
	private boolean isFirst = true;
	
	private boolean isRunning = true;

	private byte[] payload;
	private int width;
	private int height;
	private byte frameType;
	/**
	 * One reused object per channel, so every frame put on the output queue for a channel is the
	 * same instance with the same bitmap.
	 */
	private BitmapData bmdata[];
	private int chId;
	
	public BlockingQueue<byte[]> output_queue_bytearray = null;
	public BlockingQueue<BitmapData> output_queue_bmdata = null;
	public BlockingQueue<ITXRTPData> input_queue = null;
	
	public ITXDecoder(int nCh) {
		this.nCh = nCh;
		this.itxDecodeIndex = new int[this.nCh];
		makeDecoderObj();
	}
	
	public ITXDecoder() {
		this(1);
	}
		
	Thread thread;
	private void makeDecoderObj() {
		this.thread = new Thread(this, name);
		for (int i=0; i<nCh; i++) {
			this.itxDecodeIndex[i] = ITXNative.itxDecodeInit();
			Log.d("DECODER", "make Decoder Objectc:"+itxDecodeIndex[i]);
		}
		this.bmdata = new BitmapData[nCh];
	}

	public void startDecode() {
		// Thread.start throws IllegalThreadStateException on a second call.
		this.thread.start();
	}

	/**
	 * Writes the bytes to a fixed file path, truncating any earlier contents, since
	 * FileOutputStream opens without append.
	 */
	private void saveBytesToPath(byte[] bytes) {
		String pPath = "/sdcard/itx/frame.raw";
		int BUFFER_SIZE = 8*1024;
		try {

			File file = new File(pPath);
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);

			bos.write(bytes);
			bos.flush();
			bos.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the bitmap to pPath as JPEG at quality 100.
	 */
	public static void saveFrameToPath(Bitmap bitmap, String pPath) {
		int BUFFER_SIZE = 8*1024;
		try {

			File file = new File(pPath);
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			
			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.e(this.getClass().getSimpleName(), "Start Live View...");
		System.currentTimeMillis();
		boolean chkFirst = false;		
		ITXRTPData item = null;
		int qsize;
		while(isRunning) {
			try {
				if (chkFirst == false) {
					// A one-time one-second pause before the queue is first checked.
					Thread.sleep(1000);	// Queue에 데이터 받을때까지 fixed wait
					chkFirst = true;
				}
				if (input_queue != null) {		
					qsize = input_queue.size();
					// Hysteresis gate: decoding switches on at 60 queued items and off when the
					// queue empties. For example, at 30 items the loop sleeps 10 ms and polls
					// again; at 60 it takes items until the size reads 0.
					if (doProcess==false && qsize>=DEFAULT_INPUT_QUEUE_SIZE_TO_START) {
						doProcess = true;			// begin process queue
					} else if (qsize == 0) {
						doProcess = false;
					}

					if (doProcess) {
						// Reached only when the size read above was non-zero, so take normally
						// returns at once.
						item = input_queue.take();
						if (item == null) {
							continue;
						}
					} else {
						// While the gate is closed, the loop polls every 10 ms; a full queue of
						// 120 items opens the gate directly.
						if (qsize <DEFAULT_INPUT_QUEUE_SIZE) {
							Thread.sleep(10);
							continue;
						} else {
							doProcess = true;
						}
					}
				}
			} catch(InterruptedException e) {
				// Clearing item after an interrupt makes this iteration skip decoding.
				item = null;
			}

			if (item != null) {
				
					if (item.getHeader() == null) { // timing 정보 전송 -> I Frame 이 아닐수 있으나 사이즈가 크다
						payload = item.getPayload();
						frameType = ITXCodecHeader.NF_FRAME_TYPE_I;
						// Sizes come from the SPS; for example, pic_width_in_mbs_minus1 119 gives
						// 1920. frame_mbs_only true with pic_height_in_map_units_minus1 67 gives
						// 68*16 = 1088, and a bottom crop of 4 gives 1088 - 8 = 1080.
						width = (item.getSps().pic_width_in_mbs_minus1 + 1) * 16;
						height = (2 - (item.getSps().frame_mbs_only_flag ? 1 : 0))
								* (item.getSps().pic_height_in_map_units_minus1 + 1) 
								* 16
								- item.getSps().frame_crop_top_offset * 2 
								- item.getSps().frame_crop_bottom_offset * 2;
						chId = 0;						
						
						// The bitmap is created only when the slot is empty; an existing one is
						// reused whatever its size.
						if (bmdata[chId] == null) {
							Log.d("LiveView", "Create Bitmap data");
							bmdata[chId] = new BitmapData(width, height, 32);
						}

						ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, itxDecodeIndex[chId], isFirst?1:0, 3);
						isFirst = false;
					} else {
						// Only I, P and RI frames are decoded; any other type continues the loop,
						// so nothing is put on the output queue.
						if (item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_I 
								|| item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P 
								|| item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_RI )
						{
							frameType  = item.getHeader().getFrameType();
							payload = item.getPayload();
							width = item.getHeader().getWidth();
							height = item.getHeader().getHeight();
							chId = item.getHeader().getChannelId();
							// Zero dimensions default to 320x180 before validation; a channel
							// outside 0..nCh-1 skips the frame.
							if (width == 0) width = 320;
							if (height == 0) height = 180;
							if (chId < 0 || chId >= nCh || width <= 0 || height <= 0) {
								continue;
							}
							
							// A size change reallocates the bitmap; for example, a 320x180 bitmap
							// followed by a 640x360 header gets a new BitmapData.
							if (bmdata[chId]== null || (bmdata[chId].getBitmap().getWidth() != width) || (bmdata[chId].getBitmap().getHeight() != height)) {
								Log.d("LiveView", "Create Bitmap data");
								bmdata[chId] = new BitmapData(width, height, 32);
							}
	
							if (frameType == ITXCodecHeader.NF_FRAME_TYPE_RI) {
								frameType = ITXCodecHeader.NF_FRAME_TYPE_I;
							}
							
							Log.e("decoder", "decode start");
							if (isFirst) {
								ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, chId, 1, 3);										
								isFirst = false;
							} else {
								ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, chId, 0, 3);								
							}
							Log.e("decoder", "decode end");
							// The header is set after decoding, so setItxHeader computes this
							// frame's millisecond timestamp.
							bmdata[chId].setItxHeader(item.getHeader());
							
						} // 그 외 frame type 은 무시한다.
						else {
							continue;
						}
					}

					try {
						// Blocks while the output queue is full, which holds decoding back to the
						// consumer's pace; output_queue_bmdata must already be set.
						output_queue_bmdata.put(bmdata[chId]);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
		Log.e(this.getClass().getSimpleName(), "End Live View...");
	}


	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	public BlockingQueue<byte[]> getOutput_queue_bytearray() {
		return output_queue_bytearray;
	}

	public void setOutput_queue_bytearray(
			BlockingQueue<byte[]> output_queue_bytearray) {
		this.output_queue_bytearray = output_queue_bytearray;
	}
	
	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	public void setOutput_queue_bmdata(
			BlockingQueue<BitmapData> output_queue_bmdata) {
		this.output_queue_bmdata = output_queue_bmdata;
	}

	public BlockingQueue<ITXRTPData> getInput_queue() {
		return input_queue;
	}

	public void setInput_queue(BlockingQueue<ITXRTPData> input_queue) {
		this.input_queue = input_queue;
	}
	
	public void useDefaultQueue () {
		setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE));
		setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
	}

	// 最初の位置でチェック
	public static boolean testPixels(Bitmap bmp) {
		boolean result = false;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int pixels[] = new int[width * height]; // Get pixel data into the array
		Log.i("BITMAP", "width = " + width + ", height = " + height);
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		if (pixels[0] > -8355712 && pixels[0] < -7303024) {
			if (pixels[0] == pixels[1000] || pixels[0] == pixels[2000] || pixels[0] == pixels[3000] ||
					pixels[1000] == pixels[2000] || pixels[1000] == pixels[3000] || pixels[2000] == pixels[3000]
					) {
				Log.e("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
				return result;
			} else {
				Log.d("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
				return true;
			}
			
		} else {
			return true;
		}
	}
	
	/**
	 * Gate state read and written by the run loop and exposed through isDoProcess.
	 */
	private boolean doProcess = false;

	public boolean isDoProcess() {
		return doProcess;
	}

}
