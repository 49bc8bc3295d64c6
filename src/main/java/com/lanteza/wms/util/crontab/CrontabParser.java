/*
 * Splits a cron string into five fields, turns each into a BitSet with one bit per allowed value,
 * and hands them to a new CrontabEvent. Bad input surfaces as IllegalArgumentException, including
 * its subclass NumberFormatException from a non-numeric part.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.BitSet;

/**
 * Parses a cron schedule of five fields: minute (0-59), hour (0-23), day of month (1-31), month (1-12)
 * and day of week (0-7, 0 and 7 Sunday). A field is '*' or a list of values and ranges, each with an
 * optional step: "*&#47;15", "1-5", "0,30".
 */
public class CrontabParser
{
	public static CrontabEvent parseString(String schedule, boolean debugLog)
	{
		String[] fields = schedule == null ? new String[0] : schedule.trim().split("\\s+");
		if (fields.length != 5)
			throw new IllegalArgumentException("CrontabParser: five fields expected: " + schedule);

		BitSet minutes = parseField(fields[0], 0, 59);
		BitSet hours = parseField(fields[1], 0, 23);
		BitSet daysOfMonth = parseField(fields[2], 1, 31);
		BitSet months = parseField(fields[3], 1, 12);
		BitSet daysOfWeek = parseField(fields[4], 0, 7);
		// The event reads Sunday at bit 0, so a 7 is copied there.
		if (daysOfWeek.get(7))
			daysOfWeek.set(0);

		CrontabEvent event = new CrontabEvent(schedule, minutes, hours, daysOfMonth, months, daysOfWeek, !fields[2].equals("*"), !fields[4].equals("*"), debugLog);
		if (debugLog)
			WMSLoggerFactory.getLogger(CrontabParser.class).info("CrontabParser.parseString: " + event);
		return event;
	}

	private static BitSet parseField(String field, int min, int max)
	{
		BitSet bits = new BitSet(max + 1);
		for (String part : field.split(","))
		{
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0)
			{
				step = Integer.parseInt(part.substring(slash + 1));
				part = part.substring(0, slash);
			}
			int from;
			int to;
			if (part.equals("*"))
			{
				from = min;
				to = max;
			}
			else
			{
				int dash = part.indexOf('-');
				if (dash > 0)
				{
					from = Integer.parseInt(part.substring(0, dash));
					to = Integer.parseInt(part.substring(dash + 1));
				}
				else
				{
					from = Integer.parseInt(part);
					// A single value with a step runs to the field's maximum: "5/15" in minutes
					// gives 5, 20, 35 and 50.
					to = slash >= 0 ? max : from;
				}
			}
			if (from < min || to > max || from > to || step < 1)
				throw new IllegalArgumentException("CrontabParser: value out of range: " + field);
			for (int i = from; i <= to; i += step)
				bits.set(i);
		}
		return bits;
	}
}
