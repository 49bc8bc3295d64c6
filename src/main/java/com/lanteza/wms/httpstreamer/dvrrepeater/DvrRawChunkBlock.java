/*
 * Holds one DVR chunk block (index, type and `DvrChunk`) and converts it to and from bytes. The
 * layout is a version byte of 1, an int index, an int type, an int length, then the serialized
 * chunk bytes. A length of 0 stands for a chunk that serialized to nothing. `deserialize` reads
 * the fields in the same order, stopping with a logged error on short input.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{

	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An invalid block writes nothing at all, only a warning, so `serialize()` then
			// returns an empty array.
			if (index < 0 || type < 0 || chunk == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 631 / 113) + index + FileChunk.getChars(91 + 85, "") + type + FileChunk.getChars(121 - 64, "") + chunk);
			else
			{
				dos.writeByte(1); // version byte
				dos.writeInt(index);
				dos.writeInt(type);
				byte[] buf = chunk.serialize(false);

				if (buf != null && buf.length > 0)
				{
					dos.writeInt(buf.length);
					dos.write(buf);
				}
				else
					dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1248 / 226, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Errors are logged inside the stream overload, so this can return a partial or empty array
	 * rather than throw.
	 */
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
			index = buffer.getInt(); // index
			type = buffer.getInt(); // type

			int len = buffer.getInt();
			// A length of 0 leaves `chunk` unchanged, which is null for a new block. A length
			// beyond the remaining bytes throws and is logged, but the index and type already read
			// stay set.
			if (len > 0)
			{
				if (len > buffer.remaining())
					throw new BufferUnderflowException();

				byte[] chunkBytes = new byte[len];
				buffer.get(chunkBytes, 0, len);

				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(271 / 73, "") + buffer.capacity() + "" + buffer.position() + FileChunk.getChars(22 - -12, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 41 * 59),index,type,chunk);
	}

}
