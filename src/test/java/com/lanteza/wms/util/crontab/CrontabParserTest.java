/*
 * Exercises CrontabParser.parseString on valid and malformed schedules, checks the next run time
 * of parsed events through reflection on CrontabEvent's private getNextRun(long), and checks that
 * LiveStreamRecorderFLV's schedule-split recording starts a live daemon thread named
 * "CrontabEvent" that stopRecording ends. Times are built with Calendar in the default time zone,
 * to whole minutes.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrontabParserTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A recording split by schedule: the recorder parses the schedule, starts it as its handler and stops it. */
	@Test
	public void recorderStartsAndStopsItsSegmentSchedule() throws Exception
	{
		// The map gets an application instance that answers null or false; the same map is handed
		// to the stream proxy so its getStreams returns it.
		final MediaStreamMap streams = new MediaStreamMap(proxy(IApplicationInstance.class, null));
		IMediaStream stream = proxy(IMediaStream.class, streams);
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		File file = new File(folder.getRoot(), "rec.flv");
		// The schedule runs every 15 minutes in hour 2, Monday to Friday.
		recorder.startRecordingSegmentBySchedule(stream, file.getAbsolutePath(), null, "*/15 2 * * 1-5");
		assertEquals(1, recorder.getSplitType());
		assertNotNull(recorder.getSegmentSchedule());
		Thread thread = findThread("CrontabEvent");
		assertNotNull(thread);
		// A daemon thread does not keep the JVM running if a schedule is left started.
		assertTrue(thread.isDaemon());

		recorder.stopRecording();
		// join waits at most 2000 ms, and the next assertion requires the thread to have ended
		// within that time.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void nextRunFollowsStepsRangesAndDayRules() throws Exception
	{
		CrontabEvent weekdays = CrontabParser.parseString("*/15 2 * * 1-5", false);
		// Monday 2024-01-01 02:07 -> 02:15; 02:45 -> Tuesday 02:00; Friday 02:50 -> Monday 02:00
		assertEquals(time(2024, 1, 1, 2, 15), nextRun(weekdays, time(2024, 1, 1, 2, 7)));
		// After 02:45 no quarter hour is left in hour 2, so the run rolls to 02:00 the next day, a
		// Tuesday inside 1-5.
		assertEquals(time(2024, 1, 2, 2, 0), nextRun(weekdays, time(2024, 1, 1, 2, 45)));
		// From Friday the 5th at 02:50, Saturday and Sunday fall outside 1-5, so the next run is
		// Monday the 8th at 02:00.
		assertEquals(time(2024, 1, 8, 2, 0), nextRun(weekdays, time(2024, 1, 5, 2, 50)));

		// both day fields restricted: either one matching is enough (Friday the 5th before the 13th)
		assertEquals(time(2024, 1, 5, 12, 0), nextRun(CrontabParser.parseString("0 12 13 * 5", false), time(2024, 1, 1, 0, 0)));
		// With the weekday left as *, only the 13th counts, so the run comes after the Friday the
		// 5th of the line above.
		assertEquals(time(2024, 1, 13, 12, 0), nextRun(CrontabParser.parseString("0 12 13 * *", false), time(2024, 1, 1, 0, 0)));
		// 7 is Sunday; a list with a month range
		assertEquals(time(2024, 1, 7, 0, 0), nextRun(CrontabParser.parseString("0 0 * * 7", false), time(2024, 1, 1, 0, 0)));
		// From January 31 at 23:59, only days 1 of March and April qualify, and minute 0 comes
		// before 30, which gives March 1 at 06:00.
		assertEquals(time(2024, 3, 1, 6, 0), nextRun(CrontabParser.parseString("0,30 6 1 3-4 *", false), time(2024, 1, 31, 23, 59)));
	}

	@Test
	public void malformedSchedulesAreRefused()
	{
		// In order: minute 61, three fields, hour 24, day 0, a reversed range, a step of 0, a
		// letter, and null; each must throw IllegalArgumentException, since any other exception
		// fails the method.
		String[] bad = {"61 * * * *", "* * *", "* 24 * * *", "* * 0 * *", "5-1 * * * *", "*/0 * * * *", "a * * * *", null};
		for (String schedule : bad)
		{
			try
			{
				CrontabParser.parseString(schedule, false);
				// fail throws AssertionError, which the catch below does not take, so a schedule
				// that parses fails the test.
				fail(schedule);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}

	/** A stand-in answering null (false for booleans), and the stream map for getStreams. */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final MediaStreamMap streams)
	{
		// Only getStreams is answered; a method returning int or long would get null and fail when
		// unboxed.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreams"))
					return streams;
				return method.getReturnType() == boolean.class ? (Object) false : null;
			}
		});
	}

	private static long nextRun(CrontabEvent event, long after) throws Exception
	{
		// getDeclaredMethod finds only a method declared in CrontabEvent with one long parameter,
		// and setAccessible lets a private one be invoked.
		Method m = CrontabEvent.class.getDeclaredMethod("getNextRun", long.class);
		m.setAccessible(true);
		return (Long) m.invoke(event, after);
	}

	private static long time(int year, int month, int day, int hour, int minute)
	{
		// clear() zeroes the seconds and milliseconds so the results compare exactly, and the
		// month is lowered by one because Calendar counts months from 0.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTimeInMillis();
	}

	private static Thread findThread(String name)
	{
		// The keys are the threads alive at that moment, and the first one with the name that is
		// still alive is returned.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals(name) && t.isAlive())
				return t;
		}
		return null;
	}
}
