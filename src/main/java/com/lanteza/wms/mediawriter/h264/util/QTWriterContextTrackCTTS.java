/*
 * Run-length encodes composition offsets into rows of a four-byte run count and a four-byte
 * offset, 4096 rows per block, i.e. 32768 bytes before a block moves to the temporary file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean first = true;
	private long currentOffset = 0;
	private long runLength = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void flush()
	{
		// Writes the run still in progress, e.g. offsets 0, 0, 3 give rows (2, 0) and (1, 3).
		// Setting first lets the next addOffset start a new run instead of extending this one.
		if (count > 0 || currentOffset != 0)
		{
			BufferUtils.longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow+4, 4);
			currRow++;
			count++;

			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(926 / 142, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			first = true;
		}
	}

	public boolean isAllZero()
	{
		// True when no rows exist, or when there is one row and the current offset is zero.
		return count <= 0 || (count == 1 && currentOffset == 0);
	}
	
	// run-length encodes composition offsets; a row is written when the offset changes
	public void addOffset(long offset)
	{
		// The first offset after construction or a flush only opens a run; nothing is written yet.
		if (first)
		{
			currentOffset = offset;
			runLength = 1;
			first = false;
			return;
		}
		
		// A changed offset closes the current run as a row and starts a new run of length 1.
		if (offset != currentOffset)
		{
			BufferUtils.longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow+4, 4);
			currRow++;
			count++;

			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(88 + 65, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			
			currentOffset = offset;
			runLength = 1;
		}
		else
		{
			runLength++;
		}
	}
}
