package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{	
	public static boolean readHeader(InputStream in)
	{
		byte[] header = new byte[24];
		boolean eof = true;
		if (in == null)
			return false;
		try
		{
			if(in.readNBytes(header, 0, 24) < 24)
			{
				eof = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(3, "qadbOmhnn~7.")+e.toString());
		}
		return eof;
	}

	public static byte[] readSample(InputStream in, int bytesPerSample)
	{
		if (in == null)
			return null;
		byte[] buf = new byte[bytesPerSample];
		try
		{
			int total = 0;
			while(total < bytesPerSample)
			{
				int n = in.read(buf, total, bytesPerSample - total);
				if(n == -1)
				{
					buf = null;
					break;
				}
				total += n;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(182, "dry}Izqmrzza")+e.toString());
		}
		return buf;
	}
	
	public static boolean readSamples(InputStream in, byte[] buf, int numSamples, int bytesPerSample)
	{
		boolean eof = true;
		if (in == null)
			return false;
		try
		{
			if(in.readNBytes(buf, 0, numSamples*bytesPerSample) == 0)
			{
				eof = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.valueOf("*<;?\u000f<3/ldq9$", -8)+e.toString());
		}
		return eof;
	}

}
