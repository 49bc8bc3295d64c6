package com.lanteza.wms.mediareader.h264;

// one sample of a read ahead block: where it is in the file and where its bytes are in the block buffer
public class H264ReadAheadPacket
{
	int type = 0;
	long sample = 0;
	/**
	 * File position of the sample. For a negative value run reads nothing, and the packet gets no
	 * buffer.
	 */
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;

	byte[] buffer = null;
	int boffset = 0;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long sampleDesc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Shallow copy: the buffer array is shared, so the copy can point buffer elsewhere without
	 * touching the block.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, foffset, size, sampleDesc);
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
