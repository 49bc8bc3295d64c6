/*
 * Holds one media entry's source name, stream name, extension, query parameters, media type and
 * bitrate as mutable properties. toString lists them all in one line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Stays -1 until setSystemBitrate is called, while mediaType starts at 0 and each string field
	 * at null.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType() 
	{
		return mediaType;
	}
	public void setMediaType(int mediaType) 
	{
		this.mediaType = mediaType;
	}
	
	public String getSrcName() 
	{
		return srcName;
	}
	public void setSrcName(String srcName) 
	{
		this.srcName = srcName;
	}
	
	/**
	 * String concatenation turns any unset string field into the text null, so this works before
	 * any setter runs.
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.valueOf("", 50 - -61));
		strBuf.append(Base64.valueOf("", 63 - 20)+srcName+FileChunk.getChars(120 + 26, ""));
		strBuf.append(Base64.valueOf("", 969 / 196)+streamName+Base64.valueOf("", 7 * 61));
		strBuf.append(FileChunk.getChars(-23 - -39, "")+streamExt+FileChunk.getChars(15 - 32, ""));
		strBuf.append(Base64.valueOf("", 772 / 207)+queryParams+Base64.valueOf("", 43 * 57));
		strBuf.append(FileChunk.getChars(94 - 88, "")+mediaType+"");
		strBuf.append(FileChunk.getChars(14 - -10, "")+systemBitrate+"");
		strBuf.append("");
		return strBuf.toString();
	}
}
