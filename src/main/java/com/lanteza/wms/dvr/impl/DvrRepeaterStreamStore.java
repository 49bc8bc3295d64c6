/*
 * Provides a DVR stream store that can play but never record. The constructor sets fixed
 * capability flags, and createManifest installs a DvrRepeaterManifest. The storage, purge and
 * artifact hooks do nothing, and chunk retrieval returns null. Each recording control logs a
 * warning with the context string and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	/**
	 * The flags are set after the superclass constructor so these values replace anything it set.
	 * Only isLive can change later, through setIsLive.
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager,String contextStr)
	{
		super(streamManager, contextStr);
		
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#init()
	 */
	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
	}

	protected void initPurgeController()
	{
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// This store keeps no chunks of its own, so a lookup always returns null.
		return null;
	}

	public void createManifest()
	{
		// The manifest is built with this store and then initialized, so it is usable once
		// createManifest returns.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> purgedEntries)
	{
	}

	public void setIsLive(boolean live)
	{
		isLive = live;
	}

	/**
	 * Recording is refused, which matches canRecord being false.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(4, ""), Base64.valueOf("", -6), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(279, ""), FileChunk.getChars(-60, ""), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(46, ""), Base64.valueOf("", 30), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 72), FileChunk.getChars(147, ""), getContextStr()));
		return false;
	}

}
