package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The hour scale laid over each channel's day bar on the timeline search screen: a tick every
 * hour across the bar's width, taller every six hours.
 */
public class Timeline extends Drawable {

	private final int width, height;
	private final Paint paint = new Paint();

	public Timeline(int width, int height) {
		this.width = width;
		this.height = height;
		paint.setColor(Color.GRAY);
	}

	@Override
	public void draw(Canvas canvas) {
		for (int hour = 0; hour <= 24; hour++) {
			float x = (float) width * hour / 24;
			canvas.drawLine(x, hour % 6 == 0 ? 0 : height / 2f, x, height, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
