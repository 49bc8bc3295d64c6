/*
 * Holds one timecode each for audio, video and data, all -1 when built with no arguments, and
 * formats the three values in a single string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes(long audio, long video, long data)
	{
		this.a = audio;
		this.v = video;
		this.d = data;
	}
	
	@Override
	public String toString()
    {
		return String.format(Base64.valueOf("", 37 * 11), a, v, d);
    }
}
