package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	/**
	 * responseReceived tells a real reply apart from a ping reported without one.
	 */
	public void onResult(INetConnection inc, long pingStartTime, int pingId, boolean responseReceived);
}
