package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Gets one call per RTSP method, with the session, the request and the responses being built for
 * it.
 */
public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
}
