/*
 * Draws a base circle with a knob that follows the finger, and turns the knob's offset from the
 * centre into angle, power and direction for the listener. onTouchEvent moves the knob and reports
 * once per event. While the finger stays down, the repeat runnable re-reports the last position
 * every repeatInterval ms on a main-thread handler. Release or cancel stops the repeat and resets
 * the knob to the centre.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round stick for continuous PTZ: while held it reports the angle (degrees, 0 = right,
 * counter-clockwise), the power (0-100, distance from the centre) and the direction (1 right,
 * 2 right-up, 3 up ... 8 right-down; 0 centre) on every move and every repeat interval; releasing
 * it reports power 0, direction 0.
 */
public class JoystickView extends View {

	public interface OnJoystickMoveListener {
		void onValueChanged(int angle, int power, int direction);
	}

	private OnJoystickMoveListener listener;
	private long repeatInterval;
	private float x, y;
	private boolean held;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reschedules itself only while held, so clearing held and removing the callback on release
	 * together end the loop.
	 */
	private final Runnable repeat = new Runnable() {
		public void run() {
			if (held) {
				report();
				handler.postDelayed(this, repeatInterval);
			}
		}
	};

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
		this.listener = listener;
		this.repeatInterval = repeatInterval;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
		paint.setColor(Color.rgb(17, 145, 226));
		canvas.drawCircle(getWidth() / 2f + x, getHeight() / 2f + y, r / 3, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getX() - getWidth() / 2f;
		y = event.getY() - getHeight() / 2f;
		double d = Math.hypot(x, y), r = radius() * 2 / 3;
		// The knob centre is clamped to 2/3 of the radius, so the knob (radius r/3) never leaves
		// the base circle: 2r/3 + r/3 = r.
		if (d > r) {
			x *= r / d;
			y *= r / d;
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			held = false;
			x = y = 0;
			handler.removeCallbacks(repeat);
		} else if (!held) {
			held = true;
			handler.postDelayed(repeat, repeatInterval);
		}
		invalidate();
		report();
		return true;
	}

	private void report() {
		if (listener == null)
			return;
		// Power is the distance as a share of that 2/3 radius: with r = 150 the limit is 100 px,
		// so a 50 px offset gives 50.
		int power = (int) Math.min(100, 100 * Math.hypot(x, y) / (radius() * 2 / 3));
		// y is negated because screen y grows downward; adding 360 before the modulo turns atan2's
		// -180..180 into 0..359.
		int angle = (int) ((Math.toDegrees(Math.atan2(-y, x)) + 360) % 360);
		// Shifting by 22 centres each 45-degree sector on its axis: 350 gives 12/45+1 = 1 (right),
		// and 90 gives 112/45+1 = 3 (up).
		int direction = power == 0 ? 0 : ((angle + 22) % 360) / 45 + 1;
		listener.onValueChanged(angle, power, direction);
	}
}
