/*
 * Holds the RTP session of a pushed publish and the SDP text given for it; the session can be read
 * back, while the SDP text can only be set.
 */
package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
