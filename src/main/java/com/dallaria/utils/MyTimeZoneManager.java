/*
 * Builds a per-year table of time zones from a string-to-string parameter map. Each "data" entry
 * is URL-decoded and split into a year and a name ending in a signed offset. Entries with five
 * fields also carry a DST name and DST start and end specs. Lookups by year or by instant return
 * the first entry whose year matches, and with count 0 they build a zone from tzName alone.
 * Calendars, local start-of-day and DST-change checks all use the zone picked for an instant. The
 * object travels through an Android Parcel, with fields written and read in one fixed order.
 */
package com.dallaria.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class MyTimeZoneManager implements Parcelable{
	
	private int tzIdx;
	/**
	 * Starts as the map's "tz_name", but each parsed entry overwrites it with its own name, so
	 * fallback zones use the name of the last entry in the map's iteration order.
	 */
	private String tzName;
	/**
	 * From the "count" key; zero makes parseDst stop before any data entry and makes both lookups
	 * build a zone from tzName alone.
	 */
	private int count;
	private int offset;
	/**
	 * Filled in the map's iteration order, so with two entries for one year the lookups return the
	 * one seen first.
	 */
	ArrayList<MySimpleTimeZone> tzarr = new ArrayList<MySimpleTimeZone>();
	
	
    public static final Parcelable.Creator<MyTimeZoneManager> CREATOR = new Parcelable.Creator<MyTimeZoneManager>() {
        public MyTimeZoneManager createFromParcel(Parcel in) {
            return new MyTimeZoneManager(in);
        }

        public MyTimeZoneManager[] newArray(int size) {
            return new MyTimeZoneManager[size];
        }
    };

	public MyTimeZoneManager()
	{
		
	}
    /**
     * Reads in exactly the order writeToParcel writes; offset is not parcelled, so it stays 0
     * here.
     */
    public MyTimeZoneManager(Parcel in) {
        tzIdx = in.readInt();
        tzName = in.readString();
        count = in.readInt();
        tzarr = (ArrayList<MySimpleTimeZone>) in.readSerializable();
    }
    
	public MyTimeZoneManager(Map<String, String> paramsMap) {
		
		
		parseDst(paramsMap);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tzIdx);
		dest.writeString(tzName);
		dest.writeInt(count);
		dest.writeSerializable(tzarr);
	}
	
	/**
	 * Turns "HH:MM:SS" or "HH:MM" into milliseconds, e.g. "01:30" gives (1*3600 + 30*60)*1000 =
	 * 5400000; a string with no colon gives 0 and any parse failure gives -1.
	 */
	private int str2ms(String time)
	{
		String []tstrs = time.split(":");
		int offset = 0;
		int result = -1;
		try
		{
			if (tstrs.length > 2)
			{
				offset = Integer.parseInt(tstrs[0])*60*60+ Integer.parseInt(tstrs[1])*60 + Integer.parseInt(tstrs[2]);
			}
			else if (tstrs.length == 2)
			{
				offset = Integer.parseInt(tstrs[0])*60*60+ Integer.parseInt(tstrs[1])*60;
			}
			result = offset*1000;
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	
	private void parseTZ(String tzStr1, String tzStr2)
	{
		
		int start = tzStr1.length() - 8;
		
	}
	
	private void parseDSTtime(String dstTime)
	{
        
        String[]dstParts = dstTime.split(",");
        
        String []startDSTStr = dstParts[0].split("\\/");
        String []endDSTStr = dstParts[1].split("\\/");
        
        Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        timeCal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(startDSTStr[0].substring(2)));
        timeCal.add(Calendar.MILLISECOND, str2ms(startDSTStr[1]));
        int month = timeCal.get(Calendar.MONTH);
        int day = timeCal.get(Calendar.DATE);
        int ms = timeCal.get(Calendar.MILLISECOND);
        
        timeCal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(endDSTStr[0].substring(2)));
        timeCal.add(Calendar.HOUR, Integer.parseInt(endDSTStr[1].substring(2)));
        month = timeCal.get(Calendar.MONTH);
        day = timeCal.get(Calendar.DATE);
        ms = timeCal.get(Calendar.MILLISECOND);
        
	}
	private void parseDst(Map<String, String> paramsMap)
	{
		
		// A missing or non-numeric tz_idx or count makes parseInt throw NumberFormatException out
		// of the constructor.
		tzIdx = Integer.parseInt(paramsMap.get("tz_idx"));
		tzName = paramsMap.get("tz_name");
		count = Integer.parseInt(paramsMap.get("count"));
		Set<String> keys = paramsMap.keySet();
		Iterator<String> iter = keys.iterator();
		if (count == 0) return;
		while (iter.hasNext())
		{
			String key = iter.next();
			// Each key beginning with "data" is one entry; its place in tzarr follows the map's
			// iteration order, not anything in the key.
			if (key.startsWith("data"))
			{
				try
				{
					String data = paramsMap.get(key);
					data = java.net.URLDecoder.decode(data, "UTF-8");
					
					// Field 0 is the year and field 1 the standard name; five fields add a DST
					// name, then start and end specs, each of a two-character prefix and a day of
					// year, a '/', and a time.
					String [] tzval = data.split(",");
					int year = Integer.parseInt(tzval[0]);
					MySimpleTimeZone tz;
					if (tzval.length == 5)
					{
						
						// The last eight characters are the offset time and the character before
						// them its sign, e.g. "ABC+01:00:00" gives start 4, '+', 3600000 negated
						// to -3600000, and name "ABC".
						int start = tzval[1].length() - 8;
						boolean plus = true;
						// A field shorter than nine characters makes charAt throw
						// StringIndexOutOfBoundsException, which the catch below does not handle,
						// so the whole parse stops.
						if (tzval[1].charAt(start-1) == '-')
						{
							plus = false;
						}
						int offset = str2ms(tzval[1].substring(start));
						// the sign in the name is inverted relative to the stored offset
						if (plus) offset = 0 - offset;
						
						int start2 = tzval[2].length() - 8;
						plus = true;
						if (tzval[2].charAt(start2-1) == '-')
						{
							plus = false;
						}
						
						int tmpoffset = str2ms(tzval[2].substring(start2));
						if (plus) tmpoffset = 0 - tmpoffset;
						
						// E.g. standard "ABC-01:00:00" gives 3600000 and DST "ABD-02:00:00" gives
						// 7200000, so dstOffset is 3600000.
						int dstOffset = tmpoffset - offset;

						tzName = tzval[1].substring(0, start-1);
						
						String []startDSTStr = tzval[3].split("\\/");
						String []endDSTStr = tzval[4].split("\\/");
						
						// A GMT calendar maps the day of year to month and day with no local zone
						// shift.
						Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						// Skips two characters and reads a day of the year of the entry's own year,
						// giving the month (0-based) and day.
						timeCal.set(Calendar.YEAR, year);
						timeCal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(startDSTStr[0].substring(2)));
						// Start and end times are kept as milliseconds of the day, -1 when
						// malformed.
						int st_ms = str2ms(startDSTStr[1]);
						int st_month = timeCal.get(Calendar.MONTH);
						int st_day = timeCal.get(Calendar.DATE);
						timeCal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(endDSTStr[0].substring(2)));
						int et_ms = str2ms(endDSTStr[1]);
						int et_day = timeCal.get(Calendar.DATE);
						int et_month = timeCal.get(Calendar.MONTH);

						
                		tz = new MySimpleTimeZone(year,offset, tzName, st_month, st_day,0,st_ms,et_month,et_day,0, et_ms,dstOffset);
					}
					else
					{
						// Any field count other than five takes this branch, which uses only the
						// standard offset and needs at least two fields.
						int start = tzval[1].length() - 8;
						boolean plus = true;
						if (tzval[1].charAt(start-1) == '-')
						{
							plus = false;
						}
						int offset = str2ms(tzval[1].substring(start));
						if (plus) offset = 0 - offset;
						
						tzName = tzval[1].substring(0, start-1);
                		tz = new MySimpleTimeZone(year, offset, tzName);
					}
			        tzarr.add(tz);

				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
    private int getoffsetFromName(String tzName)
    {
        String[] name_offset = tzName.split(" ");
    	int offset = 0;
        if (name_offset.length==2){
            boolean isMinus = name_offset[0].charAt(3)=='-';
            int tmpOffset = str2ms(name_offset[0].substring(4));
            offset = (isMinus)?tmpOffset:-tmpOffset;
        }
        return offset;
        
    }
    
    /**
     * Returns null when entries exist but none has this year; only with count 0 is a zone built
     * from tzName.
     */
    public MySimpleTimeZone getTimezoneByYear(int year)
    {
    	MySimpleTimeZone tz = null;
    	
		if (count != 0)
		{
			Iterator<MySimpleTimeZone> iter = tzarr.iterator();
			while (iter.hasNext())
			{
				MySimpleTimeZone zone = iter.next();
				if (zone.getYear() == year)
				{
					tz = zone;
					break;
				}
			}
		}
		else
		{
			tz = new MySimpleTimeZone(0, 0, tzName);
		}
			
		return tz;
    	
    }
    
    public MySimpleTimeZone getTimezone(long timems)
    {
    	MySimpleTimeZone tz = null;
    	
		if (count != 0)
		{
			Iterator<MySimpleTimeZone> iter = tzarr.iterator();
			Calendar timecal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			timecal.setTimeInMillis(timems);
			// The year is read in GMT, so an instant late on 31 December GMT selects that year's
			// entry even where the zone's local time is already in the next year.
			int year = timecal.get(Calendar.YEAR);
			while (iter.hasNext())
			{
				MySimpleTimeZone zone = iter.next();
				if (zone.getYear() == year)
				{
					tz = zone;
					break;
				}
			}

			// With entries present but none for this year, a zone is still returned so callers
			// never get null.
			if (tz == null)	
			{
				tz = new MySimpleTimeZone(0, 0, tzName);

			}
		}
		else
		{
			tz = new MySimpleTimeZone(0, 0, tzName);
		}
			
		return tz;
    	
    }
    
    public Calendar getCalendar(long timeMills)
    {
    	MySimpleTimeZone tz = getTimezone(timeMills);
    	Date objDate = new Date(timeMills);
    	if(tz.inDaylightTime(objDate)){
    		long l = tz.getDSTSavings();
    	}
    	// The calendar uses the zone chosen for the instant's GMT year.
    	Calendar calendar = Calendar.getInstance(tz);
    	calendar.setTimeInMillis(timeMills);
    	return calendar;
    }
    
    
    private long getStartofDay(long time)
    {
    	MySimpleTimeZone tz = getTimezone(time);
		Calendar timecal = Calendar.getInstance(tz);
		timecal.setTimeInMillis(time);
		// This set call leaves MILLISECOND unchanged, so the result keeps the input's millisecond
		// part.
		timecal.set(timecal.get(Calendar.YEAR), timecal.get(Calendar.MONTH), timecal.get(Calendar.DATE), 0,0,0);
		return timecal.getTimeInMillis();
    }
     
    /**
     * True when the DST state at local start of day differs from the state 24 hours later, i.e. a
     * transition falls in that window; both checks use the zone chosen for starttime, even if the
     * later instant falls in the next year.
     */
    public boolean isDateAmongDST(long starttime){
    	
    	MySimpleTimeZone tz = getTimezone(starttime);
		long t = getStartofDay(starttime);
		
	    Date d1 = new Date(t);
	    Date d2 = new Date(t + 3600*24*1000); //86400 seconds in a day
	    boolean ret = false;
	    if (tz.inDaylightTime(d1) != tz.inDaylightTime(d2))
	    {
	        ret = true;
	    }
	    return ret;
	}

}
