package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	// drives the session's stream when there is no RTSP connection to do it
	public void onIdle(long currentTime)
	{
		// Does nothing while the session has no stream; idle is called with null arguments.
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
