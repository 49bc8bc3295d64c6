/*
 * Run-length encodes durations into 8-byte rows of (sample count, duration). addDuration extends
 * the open run while the duration repeats and writes the run as a row when the duration changes.
 * flush writes the run still open. Example: 10, 10, 10, 20 writes (3, 10) when 20 arrives and
 * leaves (1, 20) open until flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW  = 8;
	public static final String TYPESTR = "";
	
	/**
	 * true means no run is open, so the next duration starts a new run.
	 */
	private boolean 	first 		= true;
	private long 		duration 	= 0;
	private long 		sampleCount = 0;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack parent)
	{
		super(parent, ROWSPERBLOCK, BYTESPERROW);		
	}

	@Override
	public void flush()
	{
		// Writes the open run as the last row without calling the superclass flush.
		BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(duration, block, currRow * bytesPerRow + 4, 4);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.valueOf("ppqu",5*7), currRow * bytesPerRow);			
			currRow = 0;
		}

        // Makes the next addDuration start a fresh run instead of extending the one just written.
        first = true;
	}	
	
	public void addDuration(long duration)
	{
		if (first)
		{
			this.duration = duration;
			sampleCount = 1;
			first = false;
		}
		else
		{
			if (duration != this.duration)
			{
				// Writes the finished run before starting a new one with count 1 and the new
				// duration.
				BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
				BufferUtils.longToByteArray(this.duration, block, currRow * bytesPerRow + 4, 4);
				
				currRow++;
				count++;
				if (currRow >= rowsPerBlock)
				{
					flushBlock(block, FileChunk.getChars(115+125,"#%& "), currRow * bytesPerRow);					
					currRow = 0;
				}
				
				this.duration = duration;
				sampleCount = 1;				
			}
			else
				sampleCount++;
		}
	}
	
}
