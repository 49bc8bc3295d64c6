/*
 * Carries the result of starting play on an RTP stream: the RTP info text and a play range, with
 * start 0 and stop -1 until set.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = 0;
	private double rangeStop = -1;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
