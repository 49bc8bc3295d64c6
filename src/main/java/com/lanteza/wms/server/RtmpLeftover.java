/*
 * Public holder for a slice of a byte array: the array, the start offset and the length.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
