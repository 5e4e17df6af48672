/*
 * Lays a JoystickView out at 200 by 200, so its centre is (100, 100), and records the angle, power
 * and direction of every event its move listener reports. One touch-down is followed by moves
 * around the centre, and after each move the last reported direction is compared with the expected
 * sector; a final release must report 0 power and direction 0.
 */
package com.galdevo.dvrviewer.activities.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The joystick's direction sectors as LiveViewActivity reads them: 1 right, counter-clockwise to 8 right-down, 0 centre and on release. */
@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {

	@Test
	public void directionSectors() {
		JoystickView v = new JoystickView(RuntimeEnvironment.getApplication(), null);
		v.layout(0, 0, 200, 200);
		final List<int[]> got = new ArrayList<int[]>();
		v.setOnJoystickMoveListener((angle, power, direction) -> got.add(new int[] { angle, power, direction }), 100);
		// centre (100, 100), y grows downwards; the stick reaches 100 at two thirds of the radius
		float[][] at = { { 170, 100 }, { 150, 50 }, { 100, 40 }, { 50, 50 }, { 40, 100 }, { 50, 150 }, { 100, 160 }, { 150, 150 },
				{ 160, 120 }, { 160, 60 }, { 100, 100 } };
		int[] direction = { 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 0 };
		// Touch starts at the first sample point, 70 px right of the centre.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 170, 100, 0));
		for (int i = 0; i < at.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[i][0], at[i][1], 0));
			// Only the newest event is checked, so it does not matter how many events one move
			// produces.
			assertEquals("point " + i, direction[i], got.get(got.size() - 1)[2]);
		}
		// The first event, at (170, 100), is 70 px out, beyond two thirds of the 100 px radius, so
		// power is already 100 and the angle straight right is 0.
		assertEquals(100, got.get(0)[1]);
		assertEquals(0, got.get(0)[0]);
		// Released away from the centre, yet power and direction must still drop to 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 190, 100, 0));
		assertEquals(0, got.get(got.size() - 1)[1]);
		assertEquals(0, got.get(got.size() - 1)[2]);
	}
}
