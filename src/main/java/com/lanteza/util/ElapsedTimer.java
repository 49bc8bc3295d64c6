/*
 * Records a start moment when constructed and reports the time that has passed since then. The
 * start Date backs the formatted start string, while the separate millisecond stamp drives
 * getTime, getTimeSeconds and the elapsed-time text. There is no reset, so timing again needs a
 * new instance.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;

	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}

	public Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startMillis;
	}

	public double getTimeSeconds()
	{
		// Converts elapsed milliseconds to fractional seconds; for example, 1500 ms gives 1.5.
		return (double) getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return formatElapsedTime(startMillis);
	}

	private final String formatDate(Date date)
	{
		return date == null ? FileChunk.getChars(3, "mascu") : FastDateFormat.getInstance(FileChunk.getChars(32, "EDG/$HKJ(m*rutw/XY(~y/ed8C"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatElapsedTime(long time)
	{
		return time == 0 ? Base64.valueOf("mascu", 3) : StringUtils.stampToString(System.currentTimeMillis() - time);
	}
}
