package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

/**
 * Describes a byte range as a start offset and a length, where a negative length (the default -1)
 * means open-ended; toString prints the inclusive end start+len-1, so start 100 with length 50
 * gives end 149.
 */
public class HTTPStreamerByteRange
{

	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		return Base64.valueOf("", 37 * 37)+rangeStart+""+(rangeLen<0?"":Long.valueOf(rangeStart+rangeLen-1));
	}
	
	public long getRangeStart()
	{
		return rangeStart;
	}
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	public long getRangeLen()
	{
		return rangeLen;
	}
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
