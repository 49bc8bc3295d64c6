/*
 * Plain mutable holder for a stream's name and the names of its live stream packetizer and
 * repeater; toString joins the three values between fixed labels, and since every field starts as
 * null, unset values print as the text null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	public String toString()
	{
		return Base64.valueOf("", 1276 / 218) +name+FileChunk.getChars(38 - 55, "")+liveStreamPacketizer+Base64.valueOf("", 86 + 12)+liveStreamRepeater+"";
	}
}
