package com.lanteza.wms.request;

// an RTMPT request that arrived ahead of its sequence, held until the ones before it are in
public class RequestRTMPTHolder
{
	/**
	 * The held buffer waits until the requests before this sequence are in.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
