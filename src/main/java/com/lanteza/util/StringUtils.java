/*
 * Static string helpers: null-tolerant length, empty and equality checks, and formatting a
 * millisecond duration as text with units or as fixed fields. It also parses a delimited time
 * string back into milliseconds and joins properties or a list into one string.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

public class StringUtils
{
	public static String intToStr(int number, int digits)
	{
		String str = number+ "";
		while (str.length() < digits)
			str = ("" + str);

		return str;
	}

	public static String intToHexStr(int number, int digits)
	{
		String str = Integer.toHexString(number);
		while (str.length() < digits)
			str = ("" + str);

		return str;
	}
	
	public static String longToStr(long number, int digits)
    {
        String str = number+"";
        while (str.length() < digits)
            str = ("" + str);

        return str;
    }

    public static String longToHexStr(long number, int digits)
    {
        String str = Long.toHexString(number);
        while (str.length() < digits)
            str = ("" + str);

        return str;
    }
	
    /**
     * null and the empty string both count as empty.
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.equals("");
    }
	
	/**
	 * A null string has length 0 instead of throwing.
	 */
	public static int length(String buf)
	{
		int ret = 0;
		if (buf == null)
			ret = 0;
		else
			ret = buf.length();
		
		return ret;
	}	

	/**
	 * Maps null to the empty string; any other string is returned as is.
	 */
	public static String valueOf(String str)
	{
		if (str == null)
			return "";

		return str;
	}
	
	/**
	 * Splits ms into days, hours, minutes, seconds and leftover milliseconds. Once a larger unit
	 * is written, every smaller one is written too, even when zero, because buf is no longer
	 * empty. A value of exactly 1 picks the other unit text. Example: 3723000 gives 1 hour, 2
	 * minutes and 3 seconds.
	 */
	public static String stampToString(long timestamp)
	{
		String timestampString = "";

		if (timestamp > 0)
		{
			StringBuffer buf = new StringBuffer();
			boolean useSeconds = true;

			long days = timestamp / (1000L * 60 * 60 * 24);
			if (days > 0)
			{
				buf.append(days);
				buf.append(days == 1 ? Base64.valueOf("", 20) : FileChunk.getChars(-70, ""));
				useSeconds = false;
				// Subtracting the whole days leaves only the remainder for the hour division.
				timestamp -= days * (1000L * 60 * 60 * 24);
			}

			long hours = timestamp / (1000L * 60 * 60);
			if (hours > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(hours);
				buf.append(hours == 1 ? FileChunk.getChars(3, "") : Base64.valueOf("", 22));
				useSeconds = false;
				timestamp -= hours * (1000L * 60 * 60);
			}

			long minutes = timestamp / (1000L * 60);
			if (minutes > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(minutes);
				buf.append(minutes == 1 ? Base64.valueOf("", 987) : Base64.valueOf("", 4));
				useSeconds = false;
				timestamp -= minutes * (1000L * 60);
			}

			long seconds = timestamp / 1000L;

			if (seconds > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(seconds);
				buf.append(seconds == 1 ? Base64.valueOf("", 92) : FileChunk.getChars(1517, ""));
				timestamp -= seconds * 1000L;
			}

			// Milliseconds are written only if no day, hour or minute was; 1500 yields 1 second
			// and 500 milliseconds.
			if (useSeconds)
			{
				long minSecs = timestamp;

				if (minSecs > 0 || buf.length() > 0)
				{
					if (buf.length() > 0)
						buf.append(" ");
					buf.append(minSecs);
					buf.append(minSecs == 1 ? Base64.valueOf("", 66) : FileChunk.getChars(533, ""));
				}
			}

			timestampString = buf.toString();
		}

		return timestampString;
	}

	/**
	 * Always writes hours, minutes, seconds and milliseconds through format patterns. Hours are
	 * not folded into days, so 90000000 ms gives 25 hours. Non-positive input returns the default
	 * text.
	 */
	public static String stampToStringNoUnits(long timestamp)
	{
		String timestampString = Base64.valueOf("", 351);

		if (timestamp > 0)
		{
			StringBuffer buf = new StringBuffer();

			long hours = timestamp / (1000L * 60 * 60);
			buf.append(String.format(Base64.valueOf("", 177), hours));
			timestamp -= hours * (1000L * 60 * 60);

			long minutes = timestamp / (1000L * 60);
			buf.append("");
			buf.append(String.format(FileChunk.getChars(45, ""), minutes));
			timestamp -= minutes * (1000L * 60);

			long seconds = timestamp / 1000L;
			buf.append("");
			buf.append(String.format(FileChunk.getChars(4, ""), seconds));
			timestamp -= seconds * 1000L;

			long minSecs = timestamp;

			buf.append("");
			buf.append(String.format(FileChunk.getChars(741, ""), minSecs));

			timestampString = buf.toString();
		}

		return timestampString;
	}
	
	/**
	 * Reads fields from last to first: the last holds seconds with an optional fraction, the one
	 * before it minutes, the one before that hours. Further fields are ignored. Null or empty
	 * input gives 0, and any unparsable number gives -1.
	 */
	public static long stringToMilliseconds(String stringTime)
	{
		long ms = 0;
		
		if (stringTime != null && stringTime.length() > 0)
		{
			String[] stringTimes = stringTime.split("");
			
			try
			{
				if (stringTimes.length > 0)
				{
					for(int c = stringTimes.length-1; c >= 0; c--)
					{
						switch(stringTimes.length - 1 - c)
						{
						case 0:
							int millisecondPos = stringTimes[c].indexOf('.');
							if ( millisecondPos < 0)
								ms += Long.parseLong(stringTimes[c]) * 1000;
							else
							{
								// With a leading dot, the fraction is scaled by its digit count:
								// ".5" gives 500 and ".05" gives 50.
								if (millisecondPos == 0)
									ms += Long.parseLong(stringTimes[c].substring(1)) * (stringTimes[c].length() == 2 ? 100 : stringTimes[c].length() == 3 ? 10 : 1);
								else
								{
									ms += Long.parseLong(stringTimes[c].substring(0,millisecondPos)) * 1000;
									String millisecondsString = stringTimes[c].substring(millisecondPos+1);
									// Digits beyond three are dropped, so "1.2345" gives 1000 +
									// 234 = 1234.
									if (millisecondsString.length() > 3)
										millisecondsString = millisecondsString.substring(0,3);
									if (!isEmpty(millisecondsString))
										ms += Long.parseLong(millisecondsString) * (millisecondsString.length() == 1 ? 100 : millisecondsString.length() == 2 ? 10 : 1);
								}
							}
							break;
						case 1:
							ms += Long.parseLong(stringTimes[c]) * 1000 * 60;
							break;
						case 2:
							ms += Long.parseLong(stringTimes[c]) * 1000 * 60 * 60;
							break;
						}
					}
				}
			}
			catch(NumberFormatException ex)
			{
				ms = -1;
			}
		}
		
		return ms;
	}
	
	/**
	 * Two nulls are equal; exactly one null is not.
	 */
	public static boolean equals(String str1, String str2)
	{
		if (str1 == null)
		{
			if (str2 == null)
				return true;
			else
				return false;
		}

		if (str2 == null)
			return false;
		
		return str1.equals(str2);
	}
	
	/**
	 * Writes each entry as its key followed by its value, separated by spaces, in the order keySet
	 * iterates.
	 */
	public static String toStringList(WMSProperties props)
	{
		String str = "";

		Set<String> keys = props.keySet();
		for (String key : keys)
		{
			if (str.length() > 0)
				str += " ";
			
			str += key + "" + props.get(key);
		}

		return str;
	}

	public static String toStringList(List<String> strs)
	{
		String str = "";

		for (String s : strs)
		{
			// The separator goes only between elements, never before the first.
			if (str.length() > 0)
				str += Base64.valueOf("", -79);
			
			str += s;
		}

		return str;
	}
}
