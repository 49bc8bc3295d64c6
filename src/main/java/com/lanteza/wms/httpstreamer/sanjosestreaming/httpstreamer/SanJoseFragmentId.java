/*
 * Parses a fragment request file name into the session id, bitrate, start timecode, segment and
 * fragment numbers, play window and query string it carries. parseURL never returns null. Fields
 * that are absent or fail to parse keep their defaults, because each conversion catches its own
 * exception. The getters expose the parsed values, and segment, fragment and query can be replaced
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	/**
	 * playStart 0 and playDuration -1 remain when the name carries no play window.
	 */
	private long playStart = 0;
	private long playDuration = -1;
	private String queryStr = "";
	
	public static SanJoseFragmentId parseURL(String fileName, boolean hasSegment)
	{
		SanJoseFragmentId ret = null;
		
		ret = new SanJoseFragmentId();
		if (hasSegment)
		{
			int p = fileName.lastIndexOf("");
			if (p < 0)
				return ret;
			
			String segType = fileName.substring(p+1).trim();
			fileName = fileName.substring(0, p);
			
			String segArgs[] = segType.split(Base64.valueOf("", 61 * 37));
			if (segArgs.length >= 1 && segArgs[0].length() > 3)
			{
				try
				{
					ret.segmentId = Long.parseLong(segArgs[0].substring(3));
				}
				catch(Exception e)
				{
				}
			}
			if (segArgs.length >= 2 && segArgs[1].length() > 3)
			{
				try
				{
					ret.fragmentId = Long.parseLong(segArgs[1].substring(4));
				}
				catch(Exception e)
				{
				}
			}
		}
		
		while (fileName.length() != 0 && fileName.endsWith(""))
			fileName = fileName.substring(0, fileName.lastIndexOf(""));
		
		// Arguments of the last path part are recognised by prefix. One-character prefixes give
		// sessionId, bitrate and startTimecode; two-character prefixes give playStart and
		// playDuration. The try wraps each argument, so a bad number skips only that argument.
		int p = fileName.lastIndexOf("");
		if (p >= 0)
		{
			String uuidType = fileName.substring(p+1);
			
			int up = uuidType.lastIndexOf("");
			if (up >= 0)
			{
				uuidType = uuidType.substring(0, up);
				String uuidArgs[] = uuidType.split("");
				for (int i = 0; i < uuidArgs.length; i++)
				{
					String uuidArg = uuidArgs[i].trim();
					if (uuidArg.length() > 0)
					{
						try
						{
							if (uuidArg.startsWith(""))
							{
								ret.sessionId = uuidArg.substring(1);
							}
							else if (uuidArg.startsWith(""))
							{
								ret.bitrate = Integer.parseInt(uuidArg.substring(1));
							}
							else if (uuidArg.startsWith(""))
							{
								ret.startTimecode = Long.parseLong(uuidArg.substring(1));
							}
							else if (uuidArg.startsWith(FileChunk.getChars(15 * 35, "")))
								ret.playStart = Long.parseLong(uuidArg.substring(2));
							else if (uuidArg.startsWith(Base64.valueOf("", -26 - 7)))
								ret.playDuration = Long.parseLong(uuidArg.substring(2));
							else if (uuidArg.startsWith(""))
							{
								// The query argument is Base64-decoded after character
								// replacements and converted with the named charset. A failed
								// conversion leaves queryStr empty, and a null decode result
								// leaves it unchanged.
								byte queryBytes[] = Base64.decode(uuidArg.substring(1).replace("","").replace("", ""));
								if (queryBytes != null)
								{
									try
									{
										ret.queryStr = new String(queryBytes, FileChunk.getChars(23 - -33, ""));
									}
									catch(Exception e)
									{
										ret.queryStr = "";
									}
								}
							}
							
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		return ret;		
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Includes session id, bitrate, segment, fragment and start timecode only; the play window
		// and query string are left out.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(869 / 192, ""));
		sb.append(FileChunk.getChars(470 / 148, "") + sessionId + "");
		sb.append(FileChunk.getChars(45 * 61, "") + bitrate + "");
		sb.append(Base64.valueOf("", 114 + 109) + segmentId + "");
		sb.append(Base64.valueOf("", 52 - 5) + fragmentId + "");
		sb.append(Base64.valueOf("", 159 / 42) + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
