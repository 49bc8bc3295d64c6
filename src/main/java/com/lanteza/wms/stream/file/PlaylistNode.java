/*
 * Describes one playlist entry: stream name, extension, query string, start offset, length, a
 * reset value, and start and stop timecodes set later, with -1 meaning unknown. getDuration
 * prefers the given length and falls back to the recorded timecodes.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	private String name = "";
	private String streamExt = "";
	private String queryStr = "";
	private double playStart = 0.0;
	private double playLen = -1.0;
	private int playReset = 0;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		// A null query string becomes empty; name and extension are stored as given, including
		// null.
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// Renaming sets both timecodes back to -1, so timecodes recorded for the old name are not
		// used with the new one.
		this.name = name;
		startTC = -1;
		stopTC = -1;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getDuration()
	{
		// Example: playLen 12.6 gives 13. With playLen -1, start 2000 and stop 9000 give 7000. If
		// either timecode is still -1, the result is -1.
		if (playLen >= 0)
			return Math.round(playLen);
		if (isStartTCValid() && isStopTCValid())
			return stopTC - startTC;
		return -1;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
