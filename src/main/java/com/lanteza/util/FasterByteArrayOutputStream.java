/*
 * Output builds up in an ordered list of blocks; size tracks the total bytes, and current is the
 * block that copied writes append to. A reference write adds a block over the caller's array and
 * clears current, so the next copied write starts a new block. toByteArray joins the blocks in
 * order, getBuffers wraps each block's range, and reset drops them all.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Byte output kept as a list of blocks: copied writes fill a block, written by reference the caller's
 * array is kept as it is without a copy.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static class Block
	{
		byte[] buffer;
		int offset;
		int len;

		Block(byte[] buffer, int offset, int len)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Capacity of each new copy block; a non-positive constructor value keeps 8 KiB.
	 */
	private int blockSize = 8 * 1024;
	private List<Block> blocks = new ArrayList<Block>();
	private Block current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// Copy blocks always start at offset 0, so this asks whether the current block is full.
		if (current == null || current.offset + current.len >= current.buffer.length)
		{
			current = new Block(new byte[blockSize], 0, 0);
			blocks.add(current);
		}
		current.buffer[current.len++] = (byte) b;
		size++;
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || current.len >= current.buffer.length)
			{
				// A write larger than blockSize gets a block sized to fit: with 100 bytes free and
				// a 20000 byte write, 100 fill the current block and the rest goes into a new
				// 19900 byte block.
				current = new Block(new byte[Math.max(blockSize, len)], 0, 0);
				blocks.add(current);
			}
			int count = Math.min(len, current.buffer.length - current.len);
			System.arraycopy(buf, offset, current.buffer, current.len, count);
			current.len += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean reference)
	{
		if (!reference)
		{
			write(buf, offset, len);
			return;
		}
		// An empty reference write adds nothing, so no zero length block appears.
		if (len <= 0)
			return;
		blocks.add(new Block(buf, offset, len));
		// Clearing current keeps later copied bytes from landing in a block that precedes this
		// reference.
		current = null;
		size += len;
	}

	/**
	 * The position arguments are ignored here; all len bytes are copied and len is returned.
	 */
	public int write(byte[] buf, int offset, int len, int off, int queueId, int lastMetaTS)
	{
		write(buf, offset, len);
		return len;
	}

	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean encryptHeader)
	{
		// copied first: blocks written by reference belong to the caller
		byte[] data = toByteArray();
		// skip stays 0 for empty output, so the length passed is never negative; 10 bytes with a
		// header encrypt offset 1, length 9.
		int skip = encryptHeader && data.length > 0 ? 1 : 0;
		rtmpEncrypt.encrypt(data, skip, data.length - skip);
		// The encrypted copy then replaces every block, so afterwards the output holds no caller
		// arrays.
		reset();
		write(data, 0, data.length);
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		// size equals the sum of the block lengths, so the array is filled exactly.
		byte[] data = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buffer, block.offset, data, pos, block.len);
			pos += block.len;
		}
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
			buffers.add(ByteBuffer.wrap(block.buffer, block.offset, block.len));
		return buffers;
	}
}
