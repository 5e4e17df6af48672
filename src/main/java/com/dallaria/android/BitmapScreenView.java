/*
 * Image view that shows video frames and can force its own size. setSize fixes the measured size
 * and drives the scaling in both drawImage forms. Raw bytes are read as a fixed 512x256 RGB_565
 * frame and stretched vertically. A Bitmap is stretched along one axis by the difference of the
 * two view-to-image ratios. testPixels is a separate static check on a bitmap.
 */
package com.dallaria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.nio.ByteBuffer;

/**
 * Bitmap 을 출력할때 사용한다.
 *
 */
public class BitmapScreenView extends ImageView {
	private static final String	TAG	      = "BitmapScreenView";
	private static final boolean	DEBUG_LOG	= false;
	/**
	 * Zero in either dimension means no size is set, so onMeasure and the byte-array drawImage
	 * fall back to default behavior.
	 */
	private int	mScreenViewWidth	           = 0;
	private int	mScreenViewHeight	       = 0;

	public BitmapScreenView(Context context) {
		super(context);
	}

	public BitmapScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BitmapScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setSize(int iWidth, int iHeight) {
		this.mScreenViewWidth = iWidth;
		this.mScreenViewHeight = iHeight;
	}

	public void drawImage(byte[] bmp_raw) {
		int raw_width = 512 ;
		int raw_height = 256;
		
		ByteBuffer image_byte_buffer = ByteBuffer.wrap(bmp_raw);
		image_byte_buffer.position(0);

		// The wrapped bytes must hold at least 512*256*2 = 262144 bytes, two per RGB_565 pixel, or
		// copyPixelsFromBuffer throws.
		Bitmap bmp = Bitmap.createBitmap(raw_width, raw_height, Bitmap.Config.RGB_565);
		if (bmp != null) {
			bmp.copyPixelsFromBuffer(image_byte_buffer);
			// A 512x256 frame has height/width 0.5, so this stretches its height to match the
			// view's aspect. For a 1024x768 view: 0.75/0.5 = 1.5, giving 512x384. The width is
			// never scaled, nor the height while no size is set.
			float scale_factor = (mScreenViewWidth == 0 || mScreenViewHeight == 0) ? 1.0f
					: ((float)mScreenViewHeight / (float)mScreenViewWidth) / 0.5f; 
			Matrix m = new Matrix();
			m.postScale(1 ,scale_factor);
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			if (resizedBitmap != null) {
				setImageBitmap(resizedBitmap);
			}
		}
	}

	public void reset() {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mScreenViewWidth == 0 || mScreenViewHeight == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Uses the size from setSize and ignores the parent's measure specs.
			setMeasuredDimension(mScreenViewWidth, mScreenViewHeight);
		}
	}

	public void drawImage(Bitmap bmp_raw) {
		
		float w_ratio = (float)mScreenViewWidth / (float)bmp_raw.getWidth();
		float h_ratio = (float)mScreenViewHeight / (float)bmp_raw.getHeight();
		Matrix m = new Matrix();
		// E.g. a 1000x500 view and a 500x500 bitmap give w_ratio 2 and h_ratio 1, so the height
		// scales by 2 to 500x1000; the axis with the larger ratio is the one left unscaled.
		if(w_ratio>h_ratio){
			float scale_factor =1.0f+(w_ratio - h_ratio);
			m.postScale(1 ,scale_factor);
		}else{
			float scale_factor =1.0f+(h_ratio - w_ratio);
			m.postScale(scale_factor ,1);
		}	
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp_raw, 0, 0, bmp_raw.getWidth(), bmp_raw.getHeight(), m, true);
		if (resizedBitmap != null) {
			setImageBitmap(resizedBitmap);
		}
	}
	/**
	 * Returns false only when the first pixel lies in a fixed value range and any two pixels at
	 * indexes 0, 1000, 2000 and 3000 are equal; that case needs more than 3000 pixels.
	 */
	public static boolean testPixels(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		int [] pixels = new int [width * height];
		Log.i("BITMAP","width = " + width + ", height = " + height);

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		if (pixels[0] > -8355712 && pixels[0] < -7303024) {
			if (
					pixels[0] == pixels[1000] ||
					pixels[0] == pixels[2000] ||
					pixels[0] == pixels[3000] ||
					pixels[1000] == pixels[2000] ||
					pixels[1000] == pixels[3000] ||
					pixels[2000] == pixels[3000]
					) {
				Log.e("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
				return false;
			} else {
				Log.i("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
			}
		}
		return true;
	}
}
