/*
 * Holds one schedule as bit sets and, once started, runs a daemon thread that waits for the next
 * matching minute and then calls the handler. start creates the thread at most once, and stop
 * clears running and wakes the waiting thread. The next minute is found and waited for under the
 * instance lock, but the handler is called outside it, so stop and setLastRun are not held up by a
 * slow handler.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.BitSet;
import java.util.Calendar;

/** A parsed cron schedule; once started it calls its handler at each minute the schedule names. */
public class CrontabEvent implements Runnable
{
	private String schedule;
	private BitSet minutes;
	private BitSet hours;
	private BitSet daysOfMonth;
	private BitSet months;
	private BitSet daysOfWeek;
	private boolean dayOfMonthRestricted;
	private boolean dayOfWeekRestricted;
	private boolean debugLog;
	private ICrontabEventHandler eventHandler = null;
	/**
	 * Millisecond time of the last fired minute or of setLastRun; the next search starts after it,
	 * so a fired minute is not picked again.
	 */
	private long lastRun = 0;
	private Thread thread = null;
	private boolean running = false;

	public CrontabEvent(String schedule, BitSet minutes, BitSet hours, BitSet daysOfMonth, BitSet months, BitSet daysOfWeek, boolean dayOfMonthRestricted, boolean dayOfWeekRestricted, boolean debugLog)
	{
		this.schedule = schedule;
		this.minutes = minutes;
		this.hours = hours;
		this.daysOfMonth = daysOfMonth;
		this.months = months;
		this.daysOfWeek = daysOfWeek;
		this.dayOfMonthRestricted = dayOfMonthRestricted;
		this.dayOfWeekRestricted = dayOfWeekRestricted;
		this.debugLog = debugLog;
	}

	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public void setLastRun()
	{
		this.lastRun = System.currentTimeMillis();
	}

	public synchronized void start()
	{
		if (running)
			return;
		running = true;
		thread = new Thread(this, "CrontabEvent");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		notifyAll();
	}

	private boolean matches(Calendar cal)
	{
		// MONTH counts from 0, hence the +1; DAY_OF_WEEK gives 1 for Sunday, so the -1 puts Sunday
		// at bit 0, where the parser sets it.
		if (!minutes.get(cal.get(Calendar.MINUTE)) || !hours.get(cal.get(Calendar.HOUR_OF_DAY)) || !months.get(cal.get(Calendar.MONTH) + 1))
			return false;
		boolean dom = daysOfMonth.get(cal.get(Calendar.DAY_OF_MONTH));
		boolean dow = daysOfWeek.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		// as in cron: when both day fields are restricted, either one matching is enough
		if (dayOfMonthRestricted && dayOfWeekRestricted)
			return dom || dow;
		return dom && dow;
	}

	/** The first minute after the given time that the schedule names, or -1 within no four years. */
	private long getNextRun(long after)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(after);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Only whole minutes are tried: after 10:05:30 the first candidate is 10:06:00.
		cal.add(Calendar.MINUTE, 1);
		// 4 * 366 * 24 * 60 = 2,108,160 candidate minutes; a schedule that matches none of them
		// returns -1.
		for (int i = 0; i < 4 * 366 * 24 * 60; i++)
		{
			if (matches(cal))
				return cal.getTimeInMillis();
			cal.add(Calendar.MINUTE, 1);
		}
		return -1;
	}

	public void run()
	{
		while (true)
		{
			long next;
			synchronized (this)
			{
				// Subtracting 1 ms lets a start exactly on a minute try that minute: at
				// 10:06:00.000 the search begins from 10:05:59.999 and first tests 10:06.
				next = getNextRun(Math.max(lastRun, System.currentTimeMillis() - 1));
				while (running && next >= 0)
				{
					long delay = next - System.currentTimeMillis();
					// Breaks instead of waiting, because wait(0) would block until notified.
					if (delay <= 0)
						break;
					try
					{
						// wait releases the lock so stop can run; its notifyAll, or an early
						// wake-up, loops back to recheck running and the remaining delay.
						wait(delay);
					}
					catch (InterruptedException e)
					{
						running = false;
					}
				}
				if (!running || next < 0)
					break;
				lastRun = next;
			}
			if (debugLog)
				WMSLoggerFactory.getLogger(CrontabEvent.class).info("CrontabEvent.run: " + schedule);
			// Handler exceptions are logged so the thread keeps scheduling.
			try
			{
				if (eventHandler != null)
					eventHandler.onCronEvent(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CrontabEvent.class).error("CrontabEvent.run: " + e.toString());
			}
		}
	}

	public String toString()
	{
		return "CrontabEvent[" + schedule + "]";
	}
}
