/*
 * Keeps an ordered list of `DvrRawChunkBlock` items and converts it to and from bytes. The layout
 * is a version byte of 1, an int count, then each block as an int length followed by that block's
 * own bytes. Adding, getting, replacing and serializing are synchronized on the holder.
 * `deserialize` appends decoded blocks through `addChunk` instead of clearing the list first, so
 * reusing a holder mixes old and new items.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	/**
	 * Returns the internal list itself, so callers that change it bypass this lock.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public synchronized int getNumberChunks()
	{
		return blockList == null ? 0 : blockList.size();
	}

	public synchronized void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list still produces five bytes: the version, then a count of 0.
			if (blockList == null || blockList.isEmpty())
			{
				dos.writeByte(1); // ensure version 1 on empties.  first int indicates no items
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 95 - 20) + blockList);
			}
			else
			{
				dos.writeByte(1); // item version 1
				dos.writeInt(blockList.size());

				Iterator<DvrRawChunkBlock> itr = blockList.iterator();

				while (itr.hasNext())
				{
					DvrRawChunkBlock item = itr.next();
					// A block that serializes to nothing is written as length 0. `deserialize`
					// skips such entries, so the decoded list can be shorter than the written
					// count.
					byte[] chunk = item.serialize();

					if (chunk != null && chunk.length > 0)
					{
						dos.writeInt(chunk.length);
						dos.write(chunk);
					}
					else
						dos.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", -17 - 23) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos);
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is skipped without being checked.
			buffer.get(); // version byte

			int numEntries = buffer.getInt(); // number of entries
			// A zero or negative count yields no items.
			if (numEntries > 0)
			{
				for (int i = 0; i < numEntries; i++)
				{
					int len = buffer.getInt();
	
					if (len > 0)
					{
						// A length larger than the remaining bytes stops decoding with a logged
						// error. Blocks decoded before it stay in the list.
						if (len > buffer.remaining())
							throw new BufferUnderflowException();

						byte[] itemBuff = new byte[len];
	
						buffer.get(itemBuff, 0, len);
						DvrRawChunkBlock item = new DvrRawChunkBlock();
						item.deserialize(itemBuff);
						addChunk(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(477 / 140, "") + buffer.capacity() + "" + buffer.position() + Base64.valueOf("", 36 + 123) + e.toString());
			e.printStackTrace();
		}
	}

}
