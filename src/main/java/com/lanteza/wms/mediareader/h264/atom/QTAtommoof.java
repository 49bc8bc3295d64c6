/*
 * Models a movie fragment: its file offset, plus per-track fragment data created on first request.
 * setMdatFileOffset walks those tracks in order, passing a running data offset through each
 * unresolved track, then stores the end offset back on the container.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// movie fragment atom
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order matters: tracks get consecutive data ranges in the order they were first
	 * requested.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom copyAtom)
	{
		super(copyAtom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		Integer key = new Integer(trackId);
		QTFragmentMfhdData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	// the sample data of track fragments without data offset follows in the mdat atom in track fragment order
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long dataOffset = container.getMdatDataOffset(mdatFileOffset);
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			dataOffset = container.getFragmentTrakData(data.trakId).resolveChunkFileOffsets(dataOffset);
			// Cleared so that a later call skips this track.
			data.doFileoffset = false;
		}
		container.setMdatDataOffset(mdatFileOffset, dataOffset);
	}
}
