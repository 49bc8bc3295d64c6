/*
 * Collects the output of encrypting one sample: an IV, packet fragments, and clear/encrypted
 * byte-count pairs that addSegment appends in call order. PlayReadySampleData.add takes the IV
 * and, when the list is not empty, this same segment list, so it reads it as subsample entries.
 */
package com.lanteza.wms.drm.playready;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
