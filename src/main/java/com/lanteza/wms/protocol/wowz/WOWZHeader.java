/*
 * Holds one WOWZ message header as public fields and converts between the packed flags byte and
 * the boolean fields. updateFlags builds flags from the booleans and the timecode, and readFlags
 * sets the booleans from flags.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * Header of one WOWZ message. On the wire (big-endian):
 * flags(1) cid(4) type(1) src(4) size(4) timecode(4, or 8 with FLAG_LONGTIMECODE)
 */
public class WOWZHeader
{
	public static final int FLAG_PROTOCOL = 0x80;
	public static final int FLAG_TIMECODEABS = 0x40;
	public static final int FLAG_LONGTIMECODE = 0x20;

	public byte flags = 0;
	public int cid = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int size = 0;
	public int type = 0;
	public int src = 0;

	public void updateFlags()
	{
		int value = 0;
		if (isProtocol)
			value |= FLAG_PROTOCOL;
		if (isTimecodeAbs)
			value |= FLAG_TIMECODEABS;
		// The long-timecode bit is set when the timecode doesn't fit in 32 unsigned bits, for
		// example -1 or 0x100000000. readFlags has no field for it, so callers test flags
		// directly.
		if (timecode < 0 || timecode > 0xFFFFFFFFL)
			value |= FLAG_LONGTIMECODE;
		flags = (byte)value;
	}

	public void readFlags()
	{
		isProtocol = (flags & FLAG_PROTOCOL) != 0;
		isTimecodeAbs = (flags & FLAG_TIMECODEABS) != 0;
	}

	@Override
	public String toString()
	{
		return "{WOWZHeader: flags:" + (flags & 0xff) + " cid:" + cid + " type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " abs:" + isTimecodeAbs + " protocol:" + isProtocol + "}";
	}
}
