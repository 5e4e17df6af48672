package com.dallaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Date;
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

	/** A DST start given as day of year 70 falls on 10 March in a leap year, 11 March in another. */
	@Test
	public void dstDaysCountInTheirOwnYear() {
		Map<String, String> m = new HashMap<>();
		m.put("tz_idx", "1");
		m.put("count", "2");
		m.put("data0", "2024,CET-01:00:00,CEST-02:00:00,J.70/02:00:00,J.300/03:00:00");
		m.put("data1", "2025,CET-01:00:00,CEST-02:00:00,J.70/02:00:00,J.300/03:00:00");
		MyTimeZoneManager tz = new MyTimeZoneManager(m);

		assertTrue(tz.getTimezoneByYear(2024).inDaylightTime(new Date(1710072000000L)));	// 2024-03-10 12:00 UTC
		assertFalse(tz.getTimezoneByYear(2025).inDaylightTime(new Date(1741608000000L)));	// 2025-03-10 12:00 UTC
	}
}
