/*
 * Keeps the same counts and last-event times as the other counters in this package: accepted,
 * rejected, total, currently open, and rejects by reason. It has no key checks, no listeners and
 * no validator. Callers pass the time and stamp of each event, and each of the three update
 * methods changes fields under this object's monitor only.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * total always equals totalAccepted plus totalRejected, because incrementReject's only
	 * throwing step, the reason index, comes before its counter updates.
	 */
	private long total  = 0;
	private long totalAccepted  = 0;
	private long totalRejected  = 0;
	/**
	 * Both by-reason arrays and rejectCounts have two slots, so reason must be 0 or 1.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	public ConnectionCounterSimple()
	{
		resetCounters();
	}

	/**
	 * Clears both reason slots: counts to 0, times to null, stamps to 0.
	 */
	private final void resetCounters()
	{
		for(int i=0; i<rejectCounts.length; i++)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}


	/**
	 * Only date and stamp are stored; holder is not read here. The stamp is expected to be a
	 * currentTimeMillis value, since formatStamp subtracts it from the current time.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long stamp)
	{
		synchronized(this)
		{			
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
	}

	/**
	 * lastConnectRejectedTime and its stamp are written before reason is used as an index, so a
	 * reason other than 0 or 1 updates those two fields and then throws before any count changes.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		synchronized(this)
		{	
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
	}

	/**
	 * current is lowered only when counted is true; the last-disconnect time is updated in both
	 * cases.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date date, long stamp)
	{
		synchronized(this)
		{	
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			if (counted)
				current--;
		}
	}

	/**
	 * Getters share this object's monitor with the update methods, so reads see completed updates.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	/**
	 * A null date, meaning no such event yet, returns a fixed string instead of being formatted.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.getChars(374/65,"");
		return FastDateFormat.getInstance(FileChunk.getChars(61*25,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * A stamp of 0 means the event never happened. Otherwise the elapsed milliseconds are passed
	 * on: for example, a stamp from 5,000 ms ago becomes stampToString(5000).
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.valueOf("",-20-(-25));
		
		stamp = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(stamp);
	}
}
