package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The fragment header bytes of a DVR chunk, written ahead of its media.
 */
public class DvrChunkHeader
{
	/**
	 * Null until setHeaderData is called.
	 */
	private PacketFragment headerData = null;

	public DvrChunkHeader()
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
