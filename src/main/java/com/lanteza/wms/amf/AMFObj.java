/*
 * Tracks the message currently being received for one id: its header values (size, type, source,
 * relative and absolute timecode) and its body, gathered as copied chunks. The fill level is kept
 * apart from the chunk list. A caller adds bytes with addChunk and advances the level with
 * incByteContainerLevel. isByteContainerFull then compares the level with size, and
 * clearByteContainer resets both before the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	private int id = 0;
	private int objectEncoding = AMFData.ENCODING_AMF0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/** Sets the low 24 bits of the absolute timecode; a wrap of the 24-bit value advances the high bits. */
	public void setAbsTimecodeShort(long timecode)
	{
		long msb = absTimecode & ~0xFFFFFFL;
		long lsb = absTimecode & 0xFFFFFFL;
		timecode &= 0xFFFFFFL;
		// A drop of more than half the 24-bit range counts as a wrap. For example, lsb 0xFFFFF0
		// and new value 0x000010 differ by 0xFFFFE0, so msb gains 0x1000000 and the result is
		// 0x1000010. A small step back (0x100 to 0x0F0) leaves msb alone, and the value moves
		// backward.
		if (lsb - timecode > 0x800000L)
			msb += 0x1000000L;
		absTimecode = msb | timecode;
	}

	public void incAbsTimecode(long timecode)
	{
		this.absTimecode += timecode;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] buffer, int offset, int len)
	{
		// the chunk is copied: the read buffer is reused before the message is complete
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		// This does not touch byteContainerLevel; the caller must advance it separately.
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		// Returns the live list, not a copy.
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// When size is 0, the container counts as full while still empty.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list is made rather than clearing the old one, so a list got earlier from
		// getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}

	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode + " level:" + byteContainerLevel + " encoding:" + objectEncoding + " lastSentAbs:" + lastSentAbsTimecode + "]";
	}
}
