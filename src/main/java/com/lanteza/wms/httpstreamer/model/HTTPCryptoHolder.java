package com.lanteza.wms.httpstreamer.model;

/**
 * A media sample of a track waiting to be encrypted: its timecode and its bytes.
 */
public class HTTPCryptoHolder
{
	public long timecode = 0;
	public int trackId = 0;
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	/**
	 * The array is kept as given, with offset and len marking the sample bytes; nothing is checked
	 * against the array bounds.
	 */
	public HTTPCryptoHolder(long timecode, int trackId, byte[] buffer, int offset, int len)
	{
		this.timecode = timecode;
		this.trackId = trackId;
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
