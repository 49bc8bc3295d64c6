package com.lanteza.wms.dvr;

/**
 * Declares a chunker that maps a DVR time to a chunk group identifier, with a settable group
 * duration.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long dvrTime);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}
