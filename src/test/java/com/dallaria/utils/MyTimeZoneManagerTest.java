package com.dallaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTimeZoneManagerTest {

	/** The DVR's time-zone answer (sign inverted in the name) survives the Parcel the activities hand on. */
	@Test
	public void dvrTimeZoneSurvivesParcel() {
		Map<String, String> m = new HashMap<>();
		m.put("tz_idx", "7");
		m.put("tz_name", "KST");
		m.put("count", "1");
		m.put("data0", "2026%2CKST-09%3A00%3A00");
		MyTimeZoneManager tz = new MyTimeZoneManager(m);

		Parcel p = Parcel.obtain();
		tz.writeToParcel(p, 0);
		p.setDataPosition(0);
		MyTimeZoneManager back = MyTimeZoneManager.CREATOR.createFromParcel(p);

		assertEquals(9 * 3600 * 1000, back.getTimezoneByYear(2026).getRawOffset());
		assertNull(back.getTimezoneByYear(2025));
	}
}
