package com.lanteza.wms.transcoder.model;

/**
 * One encoded frame handed to or returned by the native engine.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	/**
	 * offset and len locate the frame inside buffer.
	 */
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;
}
