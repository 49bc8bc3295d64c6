package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SystemUtils
{
	/**
	 * Read once at class load, so later changes to the defaults are not seen.
	 */
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** Seconds between 1900-01-01 (NTP era 0) and 1970-01-01. */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/** Replaces each ${name} with the map's value, else the environment variable, else the system property of that name. */
	public static String expandEnvironmentVariables(String str, Map<?, ?> values)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// An unclosed "${" is copied as it is.
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			Object value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);
			// An unknown name keeps its ${name} text, and values put in are not scanned again.
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return sb.toString();
	}

	/** Adds the BouncyCastle provider once. */
	public static void addBouncyCastleSecurityProvider()
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** Milliseconds since 1970 to a 64 bit NTP timestamp (seconds since 1900 . fraction). */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// millis 1500 gives seconds 1 plus the offset, and fraction 500 * 2^32 / 1000 =
		// 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
