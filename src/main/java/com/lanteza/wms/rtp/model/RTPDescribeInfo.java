/*
 * Holds what a packetizer's getDescribeInfo returns for one track: the SDP text, an SDP type id, a
 * timescale and a channel count, each null or 0 until set.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
