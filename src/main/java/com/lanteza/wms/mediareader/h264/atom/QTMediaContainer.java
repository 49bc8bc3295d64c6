/*
 * Root of a parsed QuickTime/MP4 file. It holds the moov atom and, for fragmented files, one
 * QTFragmentTrakData per track id that collects sample tables from the movie fragments.
 * getFragmentTrakData creates these entries on demand. flush later hands each one to the stbl of
 * the matching moov track, so it must run after the moov atom and every fragment have been parsed.
 * The mdat pair records how far sample data of the current mdat has been assigned to fragments.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// top level of a parsed QuickTime/MP4 file
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Insertion ordered, so flush visits tracks in the order they were first asked for.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	// position in the current mdat atom up to which fragment sample data is assigned
	private long mdatFileOffset = -1;
	private long mdatDataOffset = 0;

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		Integer key = new Integer(trackId);
		QTFragmentTrakData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * The saved position counts only for the mdat recorded by setMdatDataOffset. For any other
	 * mdat, the given offset itself is returned, so assignment starts over from that mdat's own
	 * offset.
	 */
	long getMdatDataOffset(long mdatFileOffset)
	{
		if (this.mdatFileOffset != mdatFileOffset)
			return mdatFileOffset;
		return mdatDataOffset;
	}

	void setMdatDataOffset(long mdatFileOffset, long mdatDataOffset)
	{
		this.mdatFileOffset = mdatFileOffset;
		this.mdatDataOffset = mdatDataOffset;
	}

	// moves the sample tables collected from the movie fragments into the tracks
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey().intValue());
			// Tracks that are unknown, or that lack mdia, minf or stbl, keep their collected data
			// unused.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				entry.getValue().flush(stbl);
		}
		// Emptying the map makes a second flush do nothing.
		fragmentTrakData.clear();
	}
}
