/*
 * Collects sync-sample numbers as 4-byte rows and passes each full 4096-row block (16384 bytes) to
 * flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW  = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack parent)
	{
		super(parent, ROWSPERBLOCK, BYTESPERROW);
    }

	public void addSyncSample(long syncSample)
	{
		// Each value takes exactly one 4-byte row, so row n starts at byte n*4.
		BufferUtils.longToByteArray(syncSample, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.valueOf("",279/70), currRow * bytesPerRow);			
			currRow = 0;
		}	
	}
			
}
