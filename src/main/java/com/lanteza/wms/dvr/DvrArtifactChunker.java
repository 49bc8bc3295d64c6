package com.lanteza.wms.dvr;

/**
 * Groups the chunk artifacts of a store into containers, one container for each chunk group duration of DVR time.
 */
public class DvrArtifactChunker implements IDvrChunker
{
	protected IDvrStreamStore store;
	protected int chunkGroupDuration;

	public DvrArtifactChunker(IDvrStreamStore store, int chunkGroupDuration)
	{
		this.store = store;
		this.chunkGroupDuration = chunkGroupDuration;
	}

	/**
	 * dvrTime is divided by the group duration times 1000. Example: duration 60 and dvrTime 125000
	 * give group "2". A non-positive duration or time always gives "0".
	 */
	public String determineChunkGroupIdentifier(long dvrTime)
	{
		long group = 0;
		if (chunkGroupDuration > 0 && dvrTime > 0)
			group = dvrTime / (chunkGroupDuration * 1000L);
		return Long.toString(group);
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
