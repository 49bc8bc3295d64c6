package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater item serialized for sending: the header bytes (the serialized item) and the data bytes, with the
 * timecode and packet type they are sent with.
 */
public class DvrRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	/**
	 * Unlike the header fields, data, doffset and dlen are private and have no setter in this
	 * class, so from outside they read as null and 0.
	 */
	private byte[] data = null;
	private int doffset = 0;
	private int dlen = 0;

	public DvrRepeaterHolderSerialized()
	{
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
