/*
 * Links one DVR time to its packet timecode, UTC timecode and an optional name, and stores them as
 * a fixed binary record, big-endian by ByteBuffer default. serialize and deserialize share the
 * layout given by getSerializeSize.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	private final byte[] nameBytes()
	{
		// A null name takes zero bytes, so the record is 29 bytes.
		if (name == null)
			return new byte[0];
		return name.getBytes(StandardCharsets.UTF_8);
	}

	// version (1), dvrTime (8), packetTimecode (8), utcTimecode (8), name length (4), name bytes
	public int getSerializeSize()
	{
		// For name "ab" the size is 1 + 24 + 4 + 2 = 31 bytes.
		return 1 + 8 + 8 + 8 + 4 + nameBytes().length;
	}

	public int serialize(byte[] data, int offset)
	{
		byte[] nameData = nameBytes();
		// The buffer's position starts at offset, and wrap throws IndexOutOfBoundsException if the
		// record does not fit in data past offset.
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, getSerializeSize());
		buffer.put((byte)1);
		buffer.putLong(dvrTime);
		buffer.putLong(packetTimecode);
		buffer.putLong(utcTimecode);
		buffer.putInt(nameData.length);
		buffer.put(nameData);
		// Returns the index in data just past the record, not its size: offset 10 and size 31 give
		// 41.
		return buffer.position();
	}

	public int deserialize(byte[] data, int offset, int len)
	{
		// len bounds the read; a name length larger than the bytes left makes get throw
		// BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, len);
		// Skips the version byte without checking it.
		buffer.get();
		dvrTime = buffer.getLong();
		packetTimecode = buffer.getLong();
		utcTimecode = buffer.getLong();
		int nameLen = buffer.getInt();
		name = null;
		// A length of zero leaves name null.
		if (nameLen > 0)
		{
			byte[] nameData = new byte[nameLen];
			buffer.get(nameData);
			name = new String(nameData, StandardCharsets.UTF_8);
		}
		// As in serialize, this is an index into data (offset plus bytes read).
		return buffer.position();
	}

	@Override
	public String toString()
	{
		// Formats as dvrTime:packetTimecode:utcTimecode with ":name" only when name is set, for
		// example "100:200:300:x".
		return dvrTime + ":" + packetTimecode + ":" + utcTimecode + (name == null ? "" : ":" + name);
	}
}
