package com.lanteza.util;

public class Base64
{
	private static final int DONT_BREAK_LINES = 8;
	private static final int MAX_LINE_LENGTH = 76;

	public static String valueOf(String str, int index)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	// without DONT_BREAK_LINES the output is broken into lines of 76 characters
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = source;
		// Copies only for a subrange; a whole array is encoded in place.
		if (off != 0 || len != source.length)
		{
			data = new byte[len];
			System.arraycopy(source, off, data, 0, len);
		}

		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);

		// Lines end with \n only, and no separator follows the last line.
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(data);
	}

	// white space is skipped; returns null when there is no text or it is not valid Base64
	public static byte[] decode(String s)
	{
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only these four count as white space; any other stray character makes decode return
			// null.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
				sb.append(c);
		}

		try
		{
			// URL-safe '-' and '_' are rejected, which gives null.
			return java.util.Base64.getDecoder().decode(sb.toString());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
