/*
 * Describes a run of manifest entry indexes of one type as a type plus an IndexRange. It converts
 * to and from a fixed 13-byte record: a version byte, the type, then the start and end indexes as
 * ints. Range tests and emptiness are delegated to IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	/**
	 * -1 marks an unset type until a constructor or deserialize assigns one.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int type)
	{
		// Both indexes are -1, so the range starts out unset.
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// An end below the start is raised to the start, so a constructed range never runs
		// backwards. Example: (type, 5, 2) gives the range 5..5.
		if (endIndex < startIndex)
			endIndex = startIndex;

		this.range = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return this.type;
	}

	public IndexRange getRange()
	{
		return this.range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	/**
	 * Writes 1 + 4 + 4 + 4 = 13 bytes, which deserializeFrom reads in the same order.
	 */
	private final void serializeTo(DataOutputStream sos)
	{
		try
		{
			sos.writeByte(1);
			sos.writeInt(this.type);

			sos.writeInt(this.range.getStartIndex());
			sos.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(19 * 59, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void deserialize(byte[] serializedEntryRangeData)
	{
		deserializeFrom(ByteBuffer.wrap(serializedEntryRangeData));
	}

	/**
	 * Overwrites this object's type and range. The indexes are taken as written, without the
	 * constructor's end-below-start adjustment.
	 */
	private final void deserializeFrom(ByteBuffer buffer)
	{
		try
		{
			// The version byte is consumed but not checked.
			buffer.get(); // version
			this.type = buffer.getInt();

			int startIndex = buffer.getInt();
			int endIndex = buffer.getInt();
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// The log records the buffer's capacity and the position reached when reading failed.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 926 / 180) + buffer.capacity() + ""
					+ buffer.position() + Base64.valueOf("", 83 - 22) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(10 - -31, ""), FileChunk.getChars(10 + 108, ""), type, range.getStartIndex(), range.getEndIndex());
	}
}
