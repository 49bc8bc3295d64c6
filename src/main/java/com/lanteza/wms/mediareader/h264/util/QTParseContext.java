/*
 * Carries options and running counters through the parse of one QuickTime/MP4 file. These are the
 * client id, the index buffer size, whether audio and video tracks are parsed, and the reader for
 * the index file. Both counters only grow. incIndexRefCount counts tables that read from the index
 * file, and getAndIncTrackIndex hands out track indexes 0, 1, 2 in call order.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and counters shared while a QuickTime/MP4 file is parsed
public class QTParseContext
{
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;
	/**
	 * Default of 64 KiB.
	 */
	private int indexBufferSize = 65536;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	// number of index tables that read from the index file on demand
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getAndIncTrackIndex()
	{
		// Post increment returns the index before adding one.
		return trackIndex++;
	}
}
