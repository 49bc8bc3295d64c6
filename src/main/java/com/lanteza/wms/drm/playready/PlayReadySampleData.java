/*
 * Gathers one encryption entry per sample, either from an encryption result or from a track's
 * sample info, then flush packs all entries into one byte array exposed as a single fragment.
 * getCount and getSize describe the entries and packed data. Once any entry has subsamples, every
 * entry in the packed data carries a subsample count. ivLen follows the latest entry that has an
 * IV; keyId and algorithmId follow the latest sample with a local key ID.
 */
package com.lanteza.wms.drm.playready;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class PlayReadySampleData
{
	class SampleEntry
	{
		byte[] iv = null;
		List<PlayReadySubSampleInfo> subSamples = null;
	}

	private List<SampleEntry> entries = new ArrayList<SampleEntry>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private boolean subSamples = false;
	private int size = 0;

	/**
	 * The entry keeps the result's own segment list, not a copy, so later addSegment calls on that
	 * result also change this entry.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		SampleEntry entry = new SampleEntry();
		entry.iv = result.getIv();
		if (result.getSegments().size() > 0)
		{
			entry.subSamples = result.getSegments();
			subSamples = true;
		}
		if (entry.iv != null)
			ivLen = entry.iv.length;
		entries.add(entry);
	}

	/**
	 * Samples for which the track returns no info add no entry, so getCount can be lower than the
	 * number of calls.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sample)
	{
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sample);
		if (info == null)
			return;

		SampleEntry entry = new SampleEntry();
		entry.iv = info.iv;
		if (info.subSample != null)
		{
			entry.subSamples = new ArrayList<PlayReadySubSampleInfo>();
			for (PlayReadySubSampleInfo subSample : info.subSample)
				entry.subSamples.add(subSample);
			subSamples = true;
		}
		if (info.isLocalKeyId)
		{
			keyId = info.keyID;
			algorithmId = info.algorithmID;
		}
		if (entry.iv != null)
			ivLen = entry.iv.length;
		entries.add(entry);
	}

	/**
	 * Two passes over the entries: the first sizes the array, the second fills it. Each entry
	 * gives its IV bytes, then, if any entry has subsamples, a 2-byte count and 6 bytes per
	 * subsample (2 clear, 4 encrypted). Example: two entries with 8-byte IVs, one with 2
	 * subsamples and one with none, give 8 + 2 + 12 + 8 + 2 = 32 bytes. Call flush after the last
	 * add; getSize and getFragments are not updated otherwise.
	 */
	public void flush()
	{
		int total = 0;
		for (SampleEntry entry : entries)
		{
			total += (entry.iv == null ? 0 : entry.iv.length);
			if (subSamples)
				total += 2 + (entry.subSamples == null ? 0 : entry.subSamples.size() * 6);
		}

		byte[] data = new byte[total];
		int ptr = 0;
		for (SampleEntry entry : entries)
		{
			if (entry.iv != null)
			{
				System.arraycopy(entry.iv, 0, data, ptr, entry.iv.length);
				ptr += entry.iv.length;
			}
			if (subSamples)
			{
				int count = (entry.subSamples == null ? 0 : entry.subSamples.size());
				ptr = putInt(data, ptr, count, 2);
				for (int i = 0; i < count; i++)
				{
					PlayReadySubSampleInfo subSample = entry.subSamples.get(i);
					ptr = putInt(data, ptr, subSample.bytesClear, 2);
					ptr = putInt(data, ptr, subSample.bytesEncrypted, 4);
				}
			}
		}

		fragments.clear();
		// With nothing to write, no fragment is added and the size is 0.
		if (total > 0)
			fragments.add(new PacketFragment(data, 0, total));
		size = total;
	}

	/**
	 * Writes the low len bytes of value, most significant first, and returns the position after
	 * them. Example: 300 with len 2 gives 0x01, 0x2C.
	 */
	private static int putInt(byte[] data, int ptr, int value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			data[ptr++] = (byte)((value >> (i * 8)) & 0xff);
		return ptr;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return entries.size();
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
