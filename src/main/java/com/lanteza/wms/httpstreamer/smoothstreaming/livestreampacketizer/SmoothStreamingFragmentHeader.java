package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// the moof box of a fragment followed by the mdat box header
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set; one array holding the moof box, with the mdat box header as its last 8
	 * bytes.
	 */
	private PacketFragment headerData = null;

	public SmoothStreamingFragmentHeader()
	{
	}

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
