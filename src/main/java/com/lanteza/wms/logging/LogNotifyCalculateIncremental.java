/*
 * Turns cumulative byte counts and durations, read from WMSLoggerFactory global log values, into
 * increments since the previous log for the same client session or the same stream. onLog handles
 * two event kinds. Each keeps the last totals per key in its own map, writes the differences back
 * as global log values and forgets the key when the extension has a given value. onLog is
 * synchronized, so the two maps are only changed under the instance lock. Any exception ends
 * processing silently.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";	
	public static final String FD_x_duration_inc = "";

	
	/**
	 * Keyed by connectivity plus session ID; each entry holds the last totals seen for that
	 * client.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	/**
	 * Keyed by connectivity, cookie and stream name; each entry holds the last stream totals.
	 */
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public synchronized void onLog(Level level, String category, IMediaStream stream, String event, String extension, int status, String description)
	{
		try
		{

		// Clears the increment values from earlier calls first, so an event that matches neither
		// branch does not carry stale increments.
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 55 - -23));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(53 + 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(295 / 77, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(800 / 171, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 122 + 85));
		
		if (event.equals(Base64.valueOf("", 1095 / 181)))
		{
			String connectivity = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(1169 / 232, ""));
			// A missing session ID or counter fails on cast or unboxing; the catch below swallows
			// it, leaving the increments removed.
			String sessionID = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(55 - 6, ""))).toString();
			String clientKey = connectivity + "" + sessionID;
						
	        long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(81 + 68, ""));
	        long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(26 + 105, ""));
	        double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 31 * 31));
	        
	        ClientLogInfo cli = clientLogInfos.get(clientKey);
	        long cs_bytes_inc = 0L;
			long sc_bytes_inc = 0L;
			double duration_inc = 0;
	        
			// The first log for a key only records a baseline and reports zero increments. For
			// example, totals of 500 then 800 report 0, then 300.
			if (cli == null)
			{
				cli = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
				clientLogInfos.put(clientKey, cli);
			}
			else
			{
				cs_bytes_inc = cli.setCSBytes(cs_bytes);
				sc_bytes_inc = cli.setSCBytes(sc_bytes);
				duration_inc = cli.setDuration(x_duration);
			}
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-51 - -1, ""), Long.valueOf(cs_bytes_inc));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(893 / 212, ""), Long.valueOf(sc_bytes_inc));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 84 + 76), Double.valueOf(duration_inc));

			// Dropping the entry means a later log with the same key starts again from a new
			// baseline.
			if (extension.equals(FileChunk.getChars(813 / 228, "")))
				clientLogInfos.remove(clientKey);
		}
		else if (event.equals(FileChunk.getChars(50 - -39, "")))
		{
			String connectivity = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(41 + 32, ""));
			// Missing connectivity, cookie or stream each fall back to a fixed string, so the key
			// can still be built.
			if (connectivity == null)
				connectivity = FileChunk.getChars(634 / 127, "");
			
			String httpCookie = FileChunk.getChars(779 / 151, "");
			if (WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 479 / 115)) != null)
				httpCookie = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 344 / 50))).toString(); 

			
			String streamName = FileChunk.getChars(65 - 54, "");
			if (stream != null)
				streamName = stream.getSrc()+"";
			String streamKey = connectivity + "" + httpCookie + "" + streamName;

	        long s_cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(17 - -7, ""));
	        long s_sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(61 * 25, ""));
	        double s_x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(19 - -63, ""));
	        
	        long s_cs_bytes_inc = 0L;
	        long s_sc_bytes_inc = 0L;
	        double s_duration_inc = 0;
	        
	        StreamLogInfo sli = streamLogInfos.get(streamKey);

			// Same baseline-then-difference rule as the client branch, applied per stream.
			if (sli == null)
			{
				sli = new StreamLogInfo(s_cs_bytes, s_sc_bytes, s_x_duration);
				streamLogInfos.put(streamKey, sli);
			}
			else
			{
				s_cs_bytes_inc = sli.setStreamCSBytes(s_cs_bytes);
				s_sc_bytes_inc = sli.setStreamSCBytes(s_sc_bytes);
				s_duration_inc = sli.setDuration(s_x_duration);
			}
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(39 * 59, ""), Long.valueOf(s_cs_bytes_inc));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 19 * 31), Long.valueOf(s_sc_bytes_inc));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 69 + 97), Double.valueOf(s_duration_inc));


			if (extension.equals(FileChunk.getChars(27 - -1, "")))
				streamLogInfos.remove(streamKey);
		}
		}
		catch(Exception e)
		{
		}

	}
	
    /**
     * Each setter stores the new total and returns its difference from the previous one.
     */
    class ClientLogInfo
    {

		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;

		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setCSBytes(long newCSBytes)
		{
			long inc = newCSBytes - csBytes;
			csBytes = newCSBytes;
			// A total lower than the last one, for example 800 then 100, reports 0 and makes 100
			// the new baseline.
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setSCBytes(long newSCBytes)
		{
			long inc = newSCBytes - scBytes;
			scBytes = newSCBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public double setDuration(double newDuration)
		{
			double inc = newDuration - duration;
			duration = newDuration;
			if (inc < 0)
				inc = 0;
			// Rounds to three decimals: an increment of 1.23456 becomes Math.round(1234.56) =
			// 1235, divided by 1000 gives 1.235.
			return (double)(Math.round(inc*1000))/1000;			
		}

    }

    /**
     * Mirrors ClientLogInfo, but tracks the stream-level totals.
     */
    class StreamLogInfo
    {

		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;

		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long newStreamCSBytes)
		{
			long inc = newStreamCSBytes - csBytes;
			csBytes = newStreamCSBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setStreamSCBytes(long newStreamSCBytes)
		{
			long inc = newStreamSCBytes - scBytes;
			scBytes = newStreamSCBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public double setDuration(double newDuration)
		{
			double inc = newDuration - duration;
			duration = newDuration;
			if (inc < 0)
				inc = 0;
			// Same clamping and three-decimal rounding as the client duration.
			return (double)(Math.round(inc*1000))/1000;			
		}

    }

}
