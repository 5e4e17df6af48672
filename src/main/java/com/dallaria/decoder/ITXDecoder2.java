/*
 * Runs one high-priority thread that takes RTP items from input_queue, checks each frame's header,
 * prepends parameter bytes from ITXSpsPps to I-frames, and passes the payload to the ITXNative
 * decoder for the frame's channel. Decoded frames leave through output_queue_bmdata as per-channel
 * BitmapData objects, whose toDraw flag says whether the bitmap holds a new picture. Per-channel
 * state (native decoder index, codec in use, GOP counter, skip flag, bitmap) lives in arrays sized
 * by the channel count given to the constructor. Callers set the queues and then call startDecode;
 * stopDecode ends the loop, and destroyDecoderObject releases the native decoders so the next
 * frame builds new ones.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.dallaria.android.PlayerListener;
import com.dallaria.stream.ITXRTPData;
import com.dallaria.util.MovingAverage;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITXDecoder2 implements Runnable {

	final Logger			logger				= LoggerFactory.getLogger(this.getClass());

	private static final int DEFAULT_INPUT_QUEUE_SIZE = 20;

	/**
	 * Queue depth that must build up before decoding starts; it is static, so useDefaultQueue and
	 * setQueueSizeToStart change it for every instance.
	 */
	private static int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 10;

	private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 2;
	private static final int DEFAULT_INPUT_QUEUE_SIZE_BUFFER = 2;

	public static final boolean USE_BMDATA_POOL = false;

	private int				chId;
	private byte			codecType;
	private byte			frameType;
	/**
	 * After the first frame, colour conversion runs only on every skipRate-th frame; see run.
	 */
	private int skipRate = 1;
	private long	lastSystemtime;
	/**
	 * frameCnt counts frames that reach the decode step on all channels together; frameCntDecoded
	 * counts only those queued with a new picture.
	 */
	private int frameCnt = 0;
	private int frameCntDecoded = 0;
	private boolean isRunning = true;

	public BlockingQueue<byte[]> output_queue_bytearray = null;

	public BlockingQueue<BitmapData> output_queue_bmdata = null;

	public BlockingQueue<ITXRTPData> input_queue = null;

	private boolean doProcess = false;

	private PlayerListener playerListener = null;

	static final String name = "ITXDecoder2";

	private int nCh;	// Decoder object count

	/**
	 * Per-channel arrays indexed by the header's channel id: native decoder index, the codec type
	 * the decoder was built for (0 means none yet), the skip flag set after a GOP gap or a failed
	 * decode, and the last GOP counter.
	 */
	private int[] itxDecoderIndex;
	private int[] init_codec;
	private boolean[] skipframe;
	private long[] gop;
	/**
	 * When true, frames decode into the channel's Bitmap; when false, they decode into bytebuffer
	 * instead.
	 */
	private boolean yuvTOrgb;

	private byte[] payload;
	private ByteBuffer bytebuffer;
	private int current_view_cnt;

	/**
	 * One reusable BitmapData per channel; the same object is put on the output queue for every
	 * frame of that channel.
	 */
	BitmapData[] bmdata_array;

	public ITXDecoder2(int nCh){
		this.nCh = nCh;
		this.current_view_cnt = nCh;
		itxDecoderIndex = new int[nCh];
		init_codec = new int[nCh];
		skipframe = new boolean[nCh];
		gop = new long[nCh];

		this.yuvTOrgb = true;

		for (int i=0; i<nCh;i++){
			this.init_codec[i] = 0;
			this.skipframe[i] = false;
			this.gop[i] = 0;
		}

		// The thread is only created here; startDecode starts it.
		thread = new Thread(this, name);
		thread.setPriority(Thread.MAX_PRIORITY);
		movingAverageDecode = new MovingAverage(20);
	}

	public PlayerListener getPlayerListener() {
		return playerListener;
	}

	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	public ITXDecoder2(){
		this(1);
	}

	/**
	 * Builds the native decoder for one channel. Replacing bmdata_array drops the bitmaps of every
	 * channel, so each one is rebuilt on its next frame.
	 */
	private void makeDecoderObj(byte codecType, int chid){

		itxDecoderIndex[chid] = ITXNative.itxDecodeInit2(codecType, chid);
		logger.error("itxDecoderindex: " + itxDecoderIndex[chid]);
		bmdata_array = new BitmapData[nCh];
	}

	/**
	 * Deletes the native decoder of every channel and clears init_codec, so run builds a fresh
	 * decoder for a channel on its next accepted frame.
	 */
	public void destroyDecoderObject(){
		int i;

		for ( i = 0; i < nCh; i++) {
			itxDecoderIndex[i] = ITXNative.itxDecodeDelete2(i);
		}

		for ( i = 0; i < nCh; i++) {
			this.init_codec[i] = 0;
		}
	}

	Thread thread;

	private MovingAverage	movingAverageDecode;

	public void startDecode() {

		thread.start();
	}

	/**
	 * Clearing isRunning ends the loop after the current pass, and the interrupt wakes a thread
	 * blocked in take or put so that it sees the flag.
	 */
	public void stopDecode() {

		isRunning = false;
		if (thread != null) {

			try {
				thread.interrupt();
				thread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites one fixed file with the given bytes on every call; any failure is only printed.
	 */
	private void saveBytesToPath(byte[] b) {

		String pPath = "/sdcard/itx/frame.raw";

		final int BUFFER_SIZE = 8192;
		File file;
		FileOutputStream fos;
		BufferedOutputStream bos;
		try {
			file = new File(pPath);
			file.createNewFile();
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos, BUFFER_SIZE);

			bos.write(b);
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
	 * Writes the bitmap as a JPEG at quality 100 to pPath, replacing any file already there; I/O
	 * failures are only printed.
	 */
	public static void saveFrameToPath(Bitmap bitmap, String pPath) {

		final int BUFFER_SIZE = 8192;
		File file;
		FileOutputStream fos;
		BufferedOutputStream bos;
		try {
			file = new File(pPath);
			file.createNewFile();
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos, BUFFER_SIZE);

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
		Log.e(getClass().getSimpleName(), "Start Live View...");

		byte[] sps = null, pps = null;
		ITXRTPData item = null;
		int result = 0;
		int width = 0, height = 0;

		while (isRunning) {

			try {
				if (input_queue != null) {

					// Decoding starts once the queue holds DEFAULT_INPUT_QUEUE_SIZE_TO_START items
					// and pauses again only when the queue is empty, so a backlog builds before
					// playback. For example, with a threshold of 5, items wait until five are
					// queued and are then drained down to zero.
					int qsize = input_queue.size();
					if (doProcess == false
							&& qsize >= DEFAULT_INPUT_QUEUE_SIZE_TO_START) {
						doProcess = true;
					} else if (qsize == 0) {
						doProcess = false;
					}
				}

				if (!doProcess) {
					continue;
				}

				// take blocks until an item arrives; if the thread is interrupted, the exception
				// lands in the empty catch below.
				item = input_queue.take();

			} catch (Exception e1) {

			}

			if (item != null) {

				try {

					// Items without an iCodec header are never decoded.
					if (item.getHeader() == null) {
						payload = item.getPayload();
						frameType = ITXCodecHeader.NF_FRAME_TYPE_I;
						int screen_width = (item.getSps().pic_width_in_mbs_minus1 + 1) * 16;
						int screen_height = (item.getSps().frame_mbs_only_flag == true ? 1 : 2)
								* (item.getSps().pic_height_in_map_units_minus1 + 1) * 16
								- item.getSps().frame_crop_top_offset * 2
								- item.getSps().frame_crop_bottom_offset * 2;
						chId = 0 ;
						continue;

					} else {

						// Only I, P and RI frames go on. A channel id outside 0..nCh-1 or a
						// negative size drops the frame, which keeps every per-channel array
						// access in bounds.
						if (item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_I
								|| item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P
								|| item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_RI) {

							frameType = item.getHeader().getFrameType();
							codecType = item.getHeader().getCodecType();
							width = item.getHeader().getWidth();
							height = item.getHeader().getHeight();
							chId = item.getHeader().getChannelId();

							if (chId < 0 || chId >= nCh || width < 0 || height < 0) {
								continue;
							}

							payload = item.getPayload();

						} else {
							continue;
						}
					}

					// P-frames of 3840x2160 or larger are dropped, so such streams show only
					// I-frames.
					if (width >= 3840 && height >= 2160 && frameType == ITXCodecHeader.NF_FRAME_TYPE_P) {

						continue;
					}

					// GOP Check
					if (frameType == ITXCodecHeader.NF_FRAME_TYPE_P) {
						// A P-frame must carry, in the low byte of the header's reserved field,
						// the channel's last value plus one. For example, gop 5 followed by
						// reserved 6 advances gop to 6, but reserved 8 marks the channel as
						// skipping. Any other frame type resets gop and clears the skip flag.
						if (gop[this.chId] + 1 != (byte) (item.getHeader().getReserved() & 0x00FF)) {
							skipframe[this.chId] = true;
						} else {
							gop[this.chId] = (byte) (item.getHeader().getReserved() & 0x00FF);
						}
					} else {
						gop[this.chId] = (byte) (item.getHeader().getReserved() & 0x00FF);
						skipframe[this.chId] = false;
					}

					// H264K P-frames are never decoded.
					if (item.getHeader().getCodecType() == ITXCodecHeader.NF_CODEC_TYPE_H264K && item.getHeader().getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P) {
						continue;
					} else {
						// A channel gets a native decoder on its first frame, and a new one
						// whenever its codec type changes.
						if (init_codec[this.chId] != codecType) {

							makeDecoderObj(codecType, this.chId);
							init_codec[this.chId] = codecType;
						}

						// Both values are null except for I-frames. A leading 0xFF byte is the
						// ITXSpsPps failure marker for an unknown resolution, and such a frame is
						// dropped.
						sps = ITXSpsPps.get_sps_from_icodec(item.getHeader());
						pps = ITXSpsPps.get_pps_from_icodec(item.getHeader());

						if (sps != null) {
							if (sps[0] == (byte) 0xff) {
								logger.error("sps is needed, but Invalid sps because of Icodec Header " + item.getHeader().toString());
								continue;
							}
							// The sps is prepended first and the pps block below is then prepended
							// in front of it, so the final order is pps, sps, payload. For
							// example, a 13-byte sps, an 8-byte pps and a 1000-byte payload give
							// 1021 bytes, with the pps at 0..7 and the sps at 8..20.
							int pos = 0;
							byte[] new_payload = new byte[payload.length + sps.length];
							if (sps.length > 0) {
								System.arraycopy(sps, 0, new_payload, pos, sps.length);
								pos += sps.length;
							}
							System.arraycopy(payload, 0, new_payload, pos, payload.length);
							payload = new_payload;
						}
						if (pps != null) {
							if (pps[0] == (byte) 0xff) {
								logger.error("pps is needed, but Invalid sps because of Icodec Header " + item.getHeader().toString());
								continue;
							}
							int pos = 0;
							byte[] new_payload = new byte[payload.length + pps.length];
							if (pps.length > 0) {
								System.arraycopy(pps, 0, new_payload, pos, pps.length);
								pos += pps.length;
							}
							System.arraycopy(payload, 0, new_payload, pos, payload.length);
							payload = new_payload;
						}
						// A zero size in the header falls back to 320x180.
						if (width == 0) {
							width = 320;
						}
						if (height == 0) {
							height = 180;
						}

						if (logger.isTraceEnabled()) {
							logger.trace("decode 1");
						}

						// The channel's bitmap is reused and rebuilt only when the frame size
						// changes.
						if (this.bmdata_array[chId] == null
								|| this.bmdata_array[chId].getBitmap().getWidth() != width
								|| this.bmdata_array[chId].getBitmap().getHeight() != height) {
							Log.d("LiveView", "Create Bitmap data");
							this.bmdata_array[chId] = new BitmapData(width, height, 32);
						}

						// RI reaches the native decoder as I; the GOP check above has already
						// handled it as a non-P frame.
						if (frameType == ITXCodecHeader.NF_FRAME_TYPE_RI) {
							frameType = ITXCodecHeader.NF_FRAME_TYPE_I;
						}

						// the first frame is always color converted
						boolean bColorConvert = true;

						// After the first frame, conversion runs when frameCnt is a multiple of
						// skipRate. With skipRate 3, frames 0 and 3 convert while frames 1 and 2
						// skip. A skipRate of 0 or less converts only the first frame. frameCnt is
						// shared by all channels.
						if (frameCnt > 0) {
							if (skipRate > 0 && (frameCnt) % skipRate == 0) {
								if (logger.isTraceEnabled()) {
									logger.trace("go csc");
								}
								bColorConvert = true;
							} else {
								if (logger.isTraceEnabled()) {
									logger.trace("skip csc");
								}
								bColorConvert = false;
							}
						}

						frameCnt++;

						// A P-frame on a skipping channel is not decoded; the -1 sends it to the
						// failure branch below, which keeps the channel skipping until an I-frame
						// arrives.
						if (skipframe[this.chId] == true && frameType == ITXCodecHeader.NF_FRAME_TYPE_P) {
							result = -1;
						}

						if (yuvTOrgb) {
							// An I-frame always decodes and ends the channel's skip state.
							if (frameType == ITXCodecHeader.NF_FRAME_TYPE_I || skipframe[this.chId] == false) {
								skipframe[this.chId] = false;

								result = ITXNative.itxDecodeToBitmap(
										this.bmdata_array[chId].getBitmap(), payload,
										width, height, frameType, codecType, this.chId, bColorConvert);
							}
						} else {
							// The buffer given by setByteBuffer is kept; one is made only when none
							// holds the frame.
							if (bytebuffer == null || bytebuffer.capacity() < width * height * 3 / 2)
								bytebuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
							// The buffer needs width*height*3/2 bytes, so 1920x1080 needs
							// 3,110,400. Channels in the skip state are not decoded here.
							if (skipframe[this.chId] == false) {
								result = ITXNative.itxDecodeToByteBuffer(bytebuffer, payload,
												width, height, frameType, codecType, this.chId);
							}
						}

						if (logger.isTraceEnabled()) {
							logger.trace("end decode : " + frameCnt + ":" + frameCntDecoded + ":" + result + ":" + output_queue_bmdata.size());
							logger.trace("end decode2 : ");
						}

						// A positive result queues the bitmap as a new picture; put blocks while
						// the output queue is full, which paces decoding to the consumer. A zero
						// result queues it with toDraw false, so headers still flow. A negative
						// result makes the channel skip P-frames until its next I-frame.
						if (result > 0 && skipframe[this.chId] == false) {

							this.bmdata_array[chId].setItxHeader(item.getHeader());
							this.bmdata_array[chId].setRtpHeader(item.getRtpHeader());
							this.bmdata_array[chId].setToDraw(true);
							output_queue_bmdata.put(this.bmdata_array[chId]);

							frameCntDecoded++;
							if (logger.isTraceEnabled()) {
								logger.info("decode 5");
							}
						} else if (result == 0) {

							this.bmdata_array[chId].setItxHeader(item.getHeader());
							this.bmdata_array[chId].setRtpHeader(item.getRtpHeader());
							this.bmdata_array[chId].setToDraw(false);

							output_queue_bmdata.put(this.bmdata_array[chId]);

							if (logger.isTraceEnabled()) {
								logger.info("decode 5-1");
							}
						} else {
							skipframe[this.chId] = true;
							this.bmdata_array[chId].setToDraw(false);
						}
					}

					// Feeds the interval between processed frames into the 20-sample average that
					// is reported to the listener.
					movingAverageDecode.add(System.currentTimeMillis() - lastSystemtime);
					lastSystemtime = System.currentTimeMillis();

					if (playerListener != null) {
						playerListener.playerCallback(
							PlayerListener.DECODED_FRAME_CNT,
							0, 0, getDecodeFpsMovingAverage());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		logger.error("End Live View...");
	}

	/**
	 * Makes every channel drop P-frames until that channel's next I-frame.
	 */
	public void setSkipFrame() {
		for (int i = 0; i < nCh; i++) {
			skipframe[i] = true;
		}
	}

	public void setYUVtoRGB(boolean m) {
		this.yuvTOrgb = m;
	}

	public void setByteBuffer(ByteBuffer buff) {
		this.bytebuffer = buff;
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

	/**
	 * Replaces both queues. With buffering, the input queue holds 20 items and decoding starts at
	 * 20/4 = 5. Without it, the input queue holds 2 and decoding never waits for a backlog. The
	 * output queue holds 2 either way.
	 */
	public void useDefaultQueue(boolean doBuffering) {
		if (doBuffering) {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = DEFAULT_INPUT_QUEUE_SIZE / 4;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
		} else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE_BUFFER));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
		}
	}

	/**
	 * Returns false only when the first pixel falls inside the given range and any two of the
	 * samples at indexes 0, 1000, 2000 and 3000 are equal. In that case the bitmap must hold more
	 * than 3000 pixels.
	 */
	public static boolean testPixels(Bitmap bmp) {

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		int[] pixels = new int[width * height];
		Log.i("BITMAP", "width = " + width + ", height = " + height);
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		if (pixels[0] > -8355712 && pixels[0] < -7303024) {

			if (pixels[0] == pixels[1000] || pixels[0] == pixels[2000]
					|| pixels[0] == pixels[3000] || pixels[1000] == pixels[2000]
					|| pixels[1000] == pixels[3000]
					|| pixels[2000] == pixels[3000]) {
				Log.e("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
				return false;
			}
			Log.d("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
		}

		return true;
	}

	public boolean isDoProcess() {
		return doProcess;
	}

	public int getSkipRate() {
		return skipRate;
	}

	public void setSkipRate(int skipRate) {
		this.skipRate = skipRate;
	}

	public int getFrameCnt() {
		return frameCnt;
	}

	public int getFrameCntDecoded() {
		return frameCntDecoded;
	}

	/**
	 * Frames per second, computed as the sample count times 1000 over the summed intervals in
	 * milliseconds; for example, 20 intervals totalling 800 ms give 25.
	 */
	public Double getDecodeFpsMovingAverage() {
		return (movingAverageDecode.getSize() * 1000 / movingAverageDecode.getTotal());
	}

	/**
	 * Changes only the start threshold, to 20/5 = 4 items when buffering and 0 otherwise; the
	 * queues stay as they are.
	 */
	public void setQueueSizeToStart(boolean doBuffering) {
		if (doBuffering) {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = DEFAULT_INPUT_QUEUE_SIZE / 5;
		} else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
		}
	}

	/**
	 * Wakes the decode thread from a blocking take or put without stopping the loop.
	 */
	public void interruptDecoder() {
		thread.interrupt();
	}

	public int getCurrentViewCnt() {
		return current_view_cnt;
	}

	public void setCurrentViewCnt(int current_view_cnt) {
		this.current_view_cnt = current_view_cnt;
	}
}
