/*
 * Notified when writing an RTMP response message starts and when it stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage message);
	public void onResponseWriteStop(RtmpResponseMessage message);
}
