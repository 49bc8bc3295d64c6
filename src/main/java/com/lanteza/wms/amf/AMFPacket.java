/*
 * Holds one packet's header values and body bytes. size is the expected body length and dataLen
 * counts the bytes filled so far, so getMissing is their difference. A body is built by appending
 * with addData, by writing at given places with addDataEx, or whole with setDataBuffer, which
 * marks the packet complete.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

public class AMFPacket
{
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int dataLen = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The full body is allocated here, but dataLen stays 0, so getMissing equals size.
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.size = size;
		packet.type = type;
		packet.src = src;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.dataLen = dataLen;
		if (data != null)
			packet.data = data.clone();
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void truncatePacket(int size)
	{
		// Only shrinks the packet; a larger size is ignored. The data array keeps its length, so
		// getData may return more bytes than size.
		if (size < this.size)
		{
			this.size = size;
			if (dataLen > size)
				dataLen = size;
		}
	}

	public int getMissing()
	{
		return size - dataLen;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		// The backing array is used directly only when it starts at index 0 and position 0; bytes
		// past the limit stay in it but lie beyond size. Otherwise the remaining bytes are copied
		// through a duplicate, leaving the caller's position unchanged.
		if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.position() == 0)
			data = buffer.array();
		else
		{
			data = new byte[buffer.remaining()];
			buffer.duplicate().get(data);
		}
		size = buffer.remaining();
		dataLen = size;
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data.length;
		this.dataLen = size;
	}

	/** Appends bytes to the packet data; returns the count of bytes still missing. */
	public int addData(byte[] buffer, int offset, int len)
	{
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		// Input is clipped to the room left. For example, size 100, dataLen 40 and len 80 copy 60
		// bytes, which makes dataLen 100 and returns 0.
		if (len > size - dataLen)
			len = size - dataLen;
		if (len > 0)
		{
			System.arraycopy(buffer, offset, data, dataLen, len);
			dataLen += len;
		}
		return getMissing();
	}

	/** Copies bytes to the given place of the packet data; returns the count of bytes still missing. */
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		System.arraycopy(buffer, offset, data, dataOffset, len);
		// dataLen tracks the furthest end written, not a count. Writing 10 bytes at offset 50 of a
		// 100-byte packet sets dataLen to 60, so getMissing gives 40.
		if (dataOffset + len > dataLen)
			dataLen = dataOffset + len;
		return getMissing();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absoluteTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absoluteTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absoluteTimecode)
	{
		this.absTimecode = absoluteTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		// Wraps without copying: position 0, limit size.
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// A missing byte reads as 0, the same as a real zero byte.
		if (data == null || size < 1)
			return 0;
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		if (data == null || size < 2)
			return 0;
		return data[1] & 0xFF;
	}

	public String toString()
	{
		return "AMFPacket[size:" + size + " type:" + type + " src:" + src + " seq:" + seq + " absTimecode:" + absTimecode + " timecode:" + timecode + "]";
	}
}
