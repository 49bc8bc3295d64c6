/*
 * Builds human-readable text from bytes, times and stack traces for logging and debugging. The
 * byte formatters are overloads that fill in start, length or the offset flag and then delegate to
 * the full versions. Those walk the requested range, skip indexes past the array end, and render
 * each byte as two lowercase hex digits through toHexPadded. Other helpers write a byte array to a
 * file, format durations given in seconds or milliseconds, format a timestamp in the default
 * locale's date-time style, and search the current call stack for a method name.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return FileChunk.getChars(78, "r!%=>s$!$i");
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int start, int len)
	{
		if (data == null)
			return FileChunk.getChars(96, "|/7/(e63:w");
		
		StringBuffer out = new StringBuffer();
		// Only the first 20480 bytes of the range are rendered, which keeps a large buffer from
		// producing an unbounded log string.
		if (len > 20480)
			len = 20480;

		for (int i = 0; i < len; i++)
		{
			// Indexes past the end are skipped instead of throwing, so a len larger than the
			// remaining data just prints fewer bytes; for example, start 10 and len 8 on a 12-byte
			// array prints 2 bytes.
			if (i + start < data.length)
			{
				String s = toHexPadded(0x00FF & data[i + start]);
				out.append(s + " ");
			}
		}
		return out.toString();
	}

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return FileChunk.getChars(667, "'rhrs qvq:");
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean printOffset)
	{
		if (data == null)
			return FileChunk.getChars(177, "-|fxy6glk$");

		return formatBytes(data, 0, data.length, printOffset);
	}

	public static String formatBytes(byte[] data, int start, int len)
	{
		if (data == null)
			return Base64.valueOf("u$> !n?$#l", 201);
		return formatBytes(data, start, len, false);
	}
	
	public static String formatBytes(byte[] data, int start, int len, boolean printOffset)
	{
		if (data == null)
			return Base64.valueOf(":i}ef+|y|1", 6);

		StringBuffer out = new StringBuffer();
		StringBuffer chars = new StringBuffer();

		// Counts the bytes actually rendered and drives both the 16-byte row breaks and the extra
		// gap after each 8 bytes.
		int offset = 0;

		if (len > 20480)
			len = 20480;

		for (int i = 0; i < len; i++)
		{
			if (i + start < data.length)
			{
				if (printOffset == true)
				{
					if ((offset % 16) == 0)
						out.append(String.format(FileChunk.getChars(1225, "l\u007f/vm"), i + start));
				}
				int b = 0x00FF & data[i + start];
				String s = toHexPadded(b);
				out.append(s + " ");
				// Control bytes below 32 show as a dot in the text column, and every other byte is
				// cast straight to a char.
				if(b<32)
					chars.append(".");
				else
					chars.append((char) data[i + start]);
				offset++;

				// row of 16
				if ((offset % 16) == 0)
				{
					// After every 16th byte the text column is appended and then cleared, giving
					// one hex-dump row; for example, 20 bytes give one full row plus a partial row
					// of 4.
					out.append(" " + chars.toString() + "\n");
					chars.setLength(0);
				}
				else if ((offset % 8) == 0)
				{
					out.append(FileChunk.getChars(837, "ef"));
					chars.append(" ");
				}
			}
		}

		// A trailing partial row still gets its text column appended; otherwise a single newline
		// ends the dump.
		if (chars.length() > 0)
			out.append(" " + chars.toString() + "\n");
		else
			out.append("\n");

		return out.toString();
	}
	

	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.valueOf("?jpjk(y~y2", 1443);
		return formatBytesStruct(data, 0, data.length);
	}

	public static String formatBytesStruct(byte[] data, int start, int len)
	{
		if (data == null)
			return FileChunk.getChars(7, ";f|fg,}z}.");

		StringBuffer out = new StringBuffer();
		StringBuffer chars = new StringBuffer();

		int offset = 0;

		for (int i = 0; i < len; i++)
		{
			if (i + start < data.length)
			{
				int b = 0x00FF & data[i + start];
				String s = toHexPadded(b);
				out.append(Base64.valueOf(")`zp`/7p", 3233) + s + Base64.valueOf("-\"", 385));
				offset++;

				// row of 8
				if ((offset % 8) == 0)
					out.append("\n");
			}
		}

		if (chars.length() > 0)
			out.append(" " + chars.toString() + "\n");
		else
			out.append("\n");

		return out.toString();
	}

	public static String toHex(byte b)
	{
		String prefix = Base64.valueOf("c,", 115);
		// Masking with 0xFF makes a negative byte print as two digits, so (byte)-1 becomes ff
		// rather than ffffffff.
		String hex = Integer.toHexString((int) b & 0x00FF);
		while (hex.length() < 2)
			hex = "0" + hex;
		prefix += hex;
		return prefix;
	}

	/**
	 * Unlike the byte version, the digits are not padded, and a negative int prints in its full
	 * 32-bit two's complement form.
	 */
	public static String toHex(int b)
	{
		String prefix = FileChunk.getChars(77, "}6");
		String hex = Integer.toHexString(b);
		prefix += hex;
		return prefix;
	}

	public static String toLong(long b)
	{
		String prefix = Base64.valueOf("'`", 183);
		String hex = Long.toHexString(b);
		prefix += hex;
		return prefix;
	}
	
	/**
	 * Pads to at least two digits; the callers pass values already masked to 0..255, so the result
	 * is always exactly two digits.
	 */
	private static String toHexPadded(int b)
	{
		String hex = Integer.toHexString(b);
		while (hex.length() < 2)
			hex = "0" + hex;
		return hex;
	}
	
    public static File byteArrayToFile(byte[] bytes, String filename)
    {
		File file = new File(filename);
		// Null or empty input returns null without writing anything to disk.
		if(bytes == null || bytes.length == 0)
			return null;

        try
        {
			RandomAccessFile raFile = new RandomAccessFile(file, FileChunk.getChars(4, "vr"));			
	        raFile.write(bytes);
	        raFile.close();
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.valueOf("^noqm bpfeqoio)lb`h.", 795) + file.getAbsolutePath(), e);
			// On any failure the error is logged with the file path and null is returned instead
			// of the File.
			file = null;
        }

        return file;
    }
    
    public static String formatSeconds(long seconds)
    {
    	// Worked example: 3725 seconds gives 1 hour, a remainder of 125, then 2 minutes and 5
    	// seconds.
    	long hours = seconds / 3600;
    	long secondsRemaining = seconds % 3600;
    	
    	long minutes = secondsRemaining / 60;
    	secondsRemaining = secondsRemaining % 60;

    	String negSign = " ";
    	if(seconds < 0)
    		negSign = "-";
    	
    	return String.format(FileChunk.getChars(55, "2k<*/x';/r%xftw\""), negSign, hours, minutes, secondsRemaining);
    }

    public static String formatMilliseconds(long milliseconds)
    {
    	// For example, 3725042 ms splits into 3725 seconds and 42 ms, and the seconds are then
    	// formatted by formatSeconds.
    	long seconds = milliseconds / 1000;
    	long millisecondsRemaining = milliseconds % 1000;

    	String formattedSeconds = formatSeconds(seconds);
    	return String.format(FileChunk.getChars(5, " u)-99o"), formattedSeconds, millisecondsRemaining);
    }

    public static String formatUtcTime(long ts)
    {
    	String utcdt = DateFormat.getDateTimeInstance().format(new Date(ts));
    	return utcdt;
    }
    
    public static String stackTraceToString(Throwable e)
    {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         // The trace, including any causes, is printed into an in-memory writer and returned as
         // one string.
         e.printStackTrace(pw);
         return sw.toString();
    }
	
    public static boolean doesStackContainMethod(String mname)
	{
		boolean ret = false;
		// The exception is never thrown and serves only to capture the current call stack.
		// Matching uses the bare method name, so a method of that name in any class counts,
		// including this method's own frame.
		Exception e = new Exception();
		StackTraceElement st[] = e.getStackTrace();
		for (StackTraceElement stackTraceElement : st)
		{
			String methodName = stackTraceElement.getMethodName();
			if(methodName.equals(mname))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
}
