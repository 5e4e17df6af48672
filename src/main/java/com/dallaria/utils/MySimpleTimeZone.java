/*
 * A SimpleTimeZone that also keeps a calendar year and its own copy of the daylight-saving start
 * and end rule, so it can report the start and end as concrete Dates for that year. The rule
 * constructors pass the same values to SimpleTimeZone and to setRules, and getDSTType relies on
 * the inherited DST logic.
 */
package com.dallaria.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class MySimpleTimeZone extends SimpleTimeZone {
	private static final long serialVersionUID = 1L;
	public static final int NOT_EXIST = -1;
	public static final int OVERLAP = -2;
	private int year;
	private int startMonth;
	private int startDay;
	private int startTime;
	@SuppressWarnings("unused")
	private int startDayOfWeek;
	private int endMonth;
	private int endDay;
	private int endTime;
	@SuppressWarnings("unused")
	private int endDayOfWeek;
	
	/**
	 * No rule is stored here, so the start and end fields stay 0, and getDstStartDate yields the
	 * day before January 1 of year.
	 */
	public MySimpleTimeZone(int year, int rawOffset, String ID) {
		super(rawOffset, ID);
		setYear(year);
	}

	public MySimpleTimeZone(int year, int rawOffset, String ID, int startMonth,
			int startDay, int startDayOfWeek, int startTime, int endMonth,
			int endDay, int endDayOfWeek, int endTime, int saving) {
		super(rawOffset, ID, startMonth, startDay, startDayOfWeek, startTime,
				endMonth, endDay, endDayOfWeek, endTime, saving);
		setRules(startMonth, startDay, startDayOfWeek, startTime, endMonth,
				endDay, endDayOfWeek, endTime);
		setYear(year);
	}

	public MySimpleTimeZone(int year, int rawOffset, String ID, int startMonth,
			int startDay, int startDayOfWeek, int startTime, int startTimeMode,
			int endMonth, int endDay, int endDayOfWeek, int endTime,
			int endTimeMode, int saving) {
		super(rawOffset, ID, startMonth, startDay, startDayOfWeek, startTime,
				startTimeMode, endMonth, endDay, endDayOfWeek, endTime,
				endTimeMode, saving);
		setRules(startMonth, startDay, startDayOfWeek, startTime, endMonth,
				endDay, endDayOfWeek, endTime);
		setYear(year);
	}

	private void setRules(int startMonth, int startDay, int startDayOfWeek, int startTime, int endMonth,
						int endDay, int endDayOfWeek, int endTime) {
		this.startMonth = startMonth;
		this.startDay = startDay;
		this.startDayOfWeek = startDayOfWeek;
		this.startTime = startTime;
		this.endMonth = endMonth;
		this.endDay = endDay;
		this.endDayOfWeek = endDayOfWeek;
		this.endTime = endTime;
	}
	/**
	 * Takes startDay as a plain day of month, ignoring day of week and time mode, and adds
	 * startTime milliseconds to midnight in the default zone. For example, month 2, day 10 and
	 * time 7200000 give 10 March at 02:00.
	 */
	public Date getDstStartDate() {
		Calendar cal = new GregorianCalendar(getYear(),startMonth,startDay);
		cal.add(Calendar.MILLISECOND, startTime);
		return cal.getTime();
	}
	public Date getDstEndDate() {
		Calendar cal = new GregorianCalendar(getYear(),endMonth,endDay);
		cal.add(Calendar.MILLISECOND, endTime);
		return cal.getTime();
	}
	/**
	 * Milliseconds after midnight as given to the constructor, not a timestamp.
	 */
	public long getDstStartTime() {
		return startTime;
	}
	
	public long getDstEndTime() {
		return endTime;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	
	/**
	 * Returns NOT_EXIST when time falls in daylight time in this zone but on a day of month other
	 * than dstDay, otherwise 0; for example, dstDay 10 and a daylight time on the 11th give -1.
	 */
	public int getDSTType(Date time, int dstDay) {
		int result = 0;
		
		if (useDaylightTime() && inDaylightTime(time)) {
			// The calendar uses this zone, so the day of month is local to it rather than to the
			// device default.
			Calendar cal = Calendar.getInstance(this);
			cal.setTime(time);
			if (cal.get(Calendar.DAY_OF_MONTH) != dstDay)
				result = NOT_EXIST;
		}
		
		return result;
	}
}
