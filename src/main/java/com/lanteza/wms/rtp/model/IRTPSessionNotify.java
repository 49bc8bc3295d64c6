package com.lanteza.wms.rtp.model;

/**
 * Callbacks for the creation and destruction of RTP sessions.
 */
public interface IRTPSessionNotify
{
	public void onRTPSessionCreate(RTPSession rtpSession);

	public void onRTPSessionDestroy(RTPSession rtpSession);
}
