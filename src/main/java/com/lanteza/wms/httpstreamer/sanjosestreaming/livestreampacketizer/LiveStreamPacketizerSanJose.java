/*
 * Packetizes one live stream into numbered chunks and publishes them with a manifest and a binary
 * bootstrap box that describes the chunks. Incoming packets go to a SanJosePacketHandler, which
 * calls back into this object through ISanJoseChunkWriter to open a chunk, add packets, attach
 * codec info and metadata, and close the chunk. Inside a chunk, audio and video are interleaved by
 * timecode, passed through an optional one-item-delayed encryptor, stored as blocks, and mirrored
 * as repeater items with consecutive sequence numbers. Closing a chunk stores it, trims old chunks
 * and repeaters, and rebuilds the playlist strings and bootstrap data. All of this shared state is
 * guarded by one lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Readers such as getChunkByIndex, getPlaylistStr, getABSTFullData and getRepeaterItemsSanJose
 * take the lock and read what the most recent endChunkTS or resetStream left behind. The writing
 * side (startChunk, addToChunk, endChunk) runs in that order for each chunk.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{

	/**
	 * Stream mode values that can be passed to startChunk; this class only stores the mode and
	 * copies it into the chunk and its repeater item.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private int maxChunkCount = 10;
	private int playlistMinChunks = 1;
	/**
	 * chunkLogLimit N above zero logs only chunks whose index is N or lower; endChunkTS applies
	 * this rule.
	 */
	private int chunkLogLimit = 10; // 0 will log all chunks, -1 will disable chunk logging
	private int abstChunkWindow = 4;
	private int repeaterChunkWindow = 4;
	private int abstMaxSpan = 1;
	private int abstGap = 2;
	/**
	 * Chunk timing is in timecode units. The target and tolerance are only handed to the packet
	 * handler, which decides where a chunk ends.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyStr = null;
	private String repeaterKeyStr = null;
	private boolean pollingEnabled = true;
	private boolean debugChunkStats = false;
	private String titleStr = null;
	private boolean chunkCacheable = false;

	/**
	 * Guards chunks, repeaters, the playlist strings and both bootstrap blocks; getLock exposes it
	 * so callers can hold it across several reads.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index. Indexes come from chunkCounter and are trimmed only from the front, so
	 * the keys stay consecutive, which buildABST relies on.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once per startChunk, so the first chunk is index 1.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Rebuilt on every refreshPlaylist that finds chunks; until then these hold empty ABSTData
	 * objects with null data.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	private boolean useFullAbstForStart = true;
	/**
	 * Mirrors abstSequence after each rebuild; it stays -1 until the first non-empty refresh.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encryptionInfo = null;
	/**
	 * Set after the first key-frame chunk start, whether or not derivation succeeded, so
	 * derivation is tried only once.
	 */
	private boolean encKeyDerived = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Next sequence number to hand out. Every item added to repeaters takes the current value and
	 * then increments it, so sequences in the list are consecutive.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaters = new ArrayList<SanJoseRepeaterHolder>();

	private int streamMode = -1;
	/**
	 * Both stay -1 until startChunk sets them. sortTS interleaves audio and video only when both
	 * are set.
	 */
	private int chunkDataStart = -1;
	private int chunkDataEnd = -1;

	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-item delay buffer for encryptTS: a holder waits here until the next one arrives, so the
	 * encryptor can be told which block is last.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Per-type queues that sortTS merges by timecode; they hold packets only until the other type
	 * catches up or the chunk is flushed.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int abstSequence = 0;
	private int debugRepeaterPeakSize = 0;
	/**
	 * Bits per second, estimated once from the first stored chunk and then kept.
	 */
	private int estimatedBitrate = 0;
	/**
	 * Stays empty unless the final anonymous-encryption property check in init is true.
	 */
	private String randomKey = "";

	public LiveStreamPacketizerSanJose()
	{

	}

	@Override
	public void init(String streamName, String streamAlias, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// Base setup must run first, because getProperties reads the packetizer item's properties.
		super.init(streamName, streamAlias, appInstance, packetizerItem);
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		this.streamName = streamName;

		titleStr = props.getPropertyStr(FileChunk.getChars(5 * 39, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;

		// Each setting is read twice, once under each of two keys, and each read uses the current
		// value as its default. If both keys are set, the second one wins, and for pollingEnabled
		// an application-level key overrides the stream-level ones.
		pollingEnabled = props.getPropertyBoolean(Base64.valueOf("", 23 * 35), pollingEnabled);
		pollingEnabled = props.getPropertyBoolean(FileChunk.getChars(33 - 24, ""), pollingEnabled);
		pollingEnabled = appProps.getPropertyBoolean(Base64.valueOf("", -65 - -56), pollingEnabled);
		pollingEnabled = appProps.getPropertyBoolean(FileChunk.getChars(33 * 61, ""), pollingEnabled);

		useFullAbstForStart = appProps.getPropertyBoolean(FileChunk.getChars(1091 / 208, ""), useFullAbstForStart);

		maxChunkCount = props.getPropertyInt(FileChunk.getChars(7 * 29, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.getChars(41 - 34, ""), maxChunkCount);
		playlistMinChunks = props.getPropertyInt(FileChunk.getChars(51 * 49, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(Base64.valueOf("", 9 * 5), playlistMinChunks);
		chunkLogLimit = props.getPropertyInt(Base64.valueOf("", 811 / 213), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(Base64.valueOf("", 945 / 167), chunkLogLimit);
		abstChunkWindow = props.getPropertyInt(FileChunk.getChars(109 - 98, ""), abstChunkWindow);
		abstChunkWindow = props.getPropertyInt(FileChunk.getChars(964 / 172, ""), abstChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.valueOf("", 123 + 44), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.valueOf("", 42 - -61), repeaterChunkWindow);
		abstMaxSpan = props.getPropertyInt(FileChunk.getChars(-4 - -28, ""), abstMaxSpan);
		abstGap = props.getPropertyInt(Base64.valueOf("", 23 * 29), abstGap);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(19 - 7, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(5 * 35, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.valueOf("", 540 / 100), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.valueOf("", 11 * 51), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.valueOf("", 13 * 21), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(47 * 17, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.valueOf("", -27 - -32), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.valueOf("", 220 / 43), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(100 + 23, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.valueOf("", -40 - 45), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.valueOf("", 656 / 159), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(657 / 183, ""), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(49 * 3, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.valueOf("", 43 * 35), packetSortTime);
		debugEnabled = props.getPropertyBoolean(Base64.valueOf("", 57 * 25), debugEnabled);
		debugEnabled = props.getPropertyBoolean(Base64.valueOf("", 57 - 52), debugEnabled);
		debugAACTimecodes = props.getPropertyBoolean(Base64.valueOf("", -7 - 49), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.valueOf("", 605 / 153), debugAACTimecodes);
		debugChunkStats = props.getPropertyBoolean(FileChunk.getChars(-65 - 25, ""), debugChunkStats);
		chunkCacheable = props.getPropertyBoolean(Base64.valueOf("", 51 * 61), chunkCacheable);
		chunkCacheable = props.getPropertyBoolean(Base64.valueOf("", 47 + 98), chunkCacheable);

		encryptionKeyStr = props.getPropertyStr(Base64.valueOf("", -27 - -19), encryptionKeyStr);
		encryptionKeyStr = appProps.getPropertyStr(FileChunk.getChars(29 * 31, ""), encryptionKeyStr);
		repeaterKeyStr = props.getPropertyStr(Base64.valueOf("", 514 / 124), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.valueOf("", 61 * 17), repeaterKeyStr);

		// Each successive read defaults to the previous result, so the final application property
		// sees whatever earlier keys set. If it resolves to true, a fixed prefix plus 8 random
		// characters becomes randomKey, which buildPlaylistStrings inserts into the manifest.
		boolean encAnon = false;
		encAnon = props.getPropertyBoolean(FileChunk.getChars(39 * 63, ""), encAnon);
		encAnon = appProps.getPropertyBoolean(Base64.valueOf("", 111 + 43), encAnon);
		encAnon = props.getPropertyBoolean(FileChunk.getChars(60 + 87, ""), encAnon);
		if (appProps.getPropertyBoolean(FileChunk.getChars(-16 - 62, ""), encAnon))
		{
			randomKey = FileChunk.getChars(-26 - -45, "") + HTTPStreamerUtils.getRandomString(8);
		}

		// Must come after the properties above are read, since it copies them into the handler.
		configurePacketHandler();

		String contextStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				Base64.valueOf("", 27 * 55) + contextStr + FileChunk.getChars(9 + 27, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				FileChunk.getChars(77 + 38, "") + contextStr + Base64.valueOf("", 29 + 46) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				Base64.valueOf("", -31 - -23) + contextStr + FileChunk.getChars(687 / 136, "") + abstChunkWindow);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
					FileChunk.getChars(55 * 13, "") + contextStr + FileChunk.getChars(23 * 31, ""));

		// setup encryption values
		if (encryptionKeyStr != null)
		{
			// With an explicit key URL, the key bytes come from the vhost's HTTP streamer context.
			// If they are null, encryptionInfo stays null and the chunks are written unencrypted.
			byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (keyBytes != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, keyBytes);

				String encUrl = encryptionKeyStr;
				if (!encUrl.endsWith(""))
					encUrl += "";
				// The key URL is the configured base followed by application name, instance name
				// and stream name, then a fixed suffix.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.valueOf("", 42 + 67);

				// The key is kept as a hex string and as raw bytes; the info is marked internal
				// because this class built it.
				encryptionInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(keyBytes), keyBytes, encUrl);
				encryptionInfo.setInternal(true);
			}
		}
		else
			encryptionInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);

		// establish repeater key if needed
		if (encryptionInfo != null)
		{
			byte[] repeaterKeyBytes = null;
			if (repeaterKeyStr != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encryptionInfo.getEncKeyBytes(), repeaterKeyStr);
			if (repeaterKeyBytes != null)
				encryptionInfo.setEncRepeaterBytes(repeaterKeyBytes);
			if (encryptionInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
						FileChunk.getChars(39 - -12, "") + contextStr + FileChunk.getChars(-19 - 26, "") + encryptionInfo.getEncKey().substring(28));
			if (encryptionInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
						Base64.valueOf("", 440 / 71) + contextStr + FileChunk.getChars(29 * 59, "") + encryptionInfo.getEncUrl());
		}
	}

	/**
	 * Copies the configured limits into the current handler and registers this object as its chunk
	 * writer. It must be repeated whenever the handler is replaced, as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	@Override
	public byte[] getEncryptionKeyBytes()
	{
		// Returns null when the stream is not encrypted.
		return encryptionInfo == null ? null : encryptionInfo.getEncKeyBytes();
	}

	@Override
	public String getEncryptionURL()
	{
		return encryptionInfo == null ? null : encryptionInfo.getEncUrl();
	}

	@Override
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encryptionInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler and all of its buffered state by creating a fresh one, then clears
	 * this packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				FileChunk.getChars(31 * 49, "") + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops the open chunk, the pending holder and both queues, and closes any encryptor. It then
	 * empties the chunk map. Because refreshPlaylist does nothing with no chunks, the previous
	 * playlist strings and bootstrap data stay in place until the next chunk is stored.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized (lock)
		{
			chunks.clear();
			refreshPlaylist();
		}

		// repeater marker for the reset
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);

		// skip the marker when the last repeater item already has the same type
		synchronized (lock)
		{
			boolean addIt = true;
			int repeaterCount = repeaters.size();
			if (repeaterCount > 0)
			{
				SanJoseRepeaterHolder tempItem = repeaters.get(repeaterCount - 1);
				if (tempItem.getRepeaterType() == repeaterItem.getRepeaterType())
					addIt = false;
			}
			if (addIt)
			{
				repeaterSequence++;
				repeaters.add(repeaterItem);
			}
		}
	}

	/**
	 * Refreshes the base class's activity time, then hands the packet to the handler, which may
	 * call back into startChunk, addToChunk, endChunk or the setters below.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		// Converts the holder to a block first; if conversion gives null, the metadata is dropped
		// entirely.
		byte[] data = SanJoseUtilities.holderToRTMPBlock(holder);
		if (data != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
			setMetaData(tsHolder);
		}
	}

	@Override
	public void setMetaData(SanJoseTSHolder holder)
	{
		// Metadata goes both to the open chunk, if there is one, and to the repeater list. The
		// repeater item is built with chunk id 0 and is always added even when no chunk is open.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);

		// also pass it through to the repeater
		SanJoseRepeaterHolder metaItem = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		metaItem.setRepeaterType(7);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaters.add(metaItem);
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// As with metadata, codec info is stored on the open chunk and also queued as a repeater
		// item with its own type and sequence number.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		// also pass it through to the repeater
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(6);
		repeaterItem.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaters.add(repeaterItem);
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		// also pass it through to the repeater
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(5);
		repeaterItem.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaters.add(repeaterItem);
		}
	}

	/**
	 * Prints repeater types for debugging, collapsing runs of the same type into one line. It
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.getChars(467 / 137, ""));
		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder repeater : repeaters)
		{
			if (repeater.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = repeater.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}

	/**
	 * Opens chunk chunkCounter+1. It records the stream mode and data range that sortTS uses,
	 * opens the chunk with the current key URL and repeater bytes, and queues an 8-byte data
	 * marker as the chunk's first item.
	 */
	@Override
	public void startChunk(int streamMode, int chunkDataStart, int chunkDataEnd, long timecode)
	{
		chunkCounter++;

		this.streamMode = streamMode;
		this.chunkDataStart = chunkDataStart;
		this.chunkDataEnd = chunkDataEnd;

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encryptionInfo != null)
		{
			encUrl = encryptionInfo.getEncUrl();
			encRepeaterBytes = encryptionInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter, false, streamMode, chunkDataStart, chunkDataEnd, timecode, encUrl, encRepeaterBytes);

		// The marker's bytes 4 to 7 are the first four bytes of a fixed tag string. Bytes 0 to 3
		// start as zero and endChunk later fills them with the chunk size.
		byte[] sanduLockData = new byte[8];
		byte[] sanduLockTagData = FileChunk.getChars(41 * 19, "").getBytes();
		System.arraycopy(sanduLockTagData, 0, sanduLockData, 4, 4);
		SanJoseTSHolder sanduLockHolder = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, sanduLockData, 0, sanduLockData.length, timecode);
		sortTS(sanduLockHolder, false);
	}

	/**
	 * Flushes every queued and pending holder into the chunk, patches the size field, then closes
	 * the chunk. The flush must come first, or getSize would miss data still waiting in the
	 * queues.
	 */
	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);

		// insert actual chunk size into the first block
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// Writes the chunk's total size into the first four bytes of the first block's buffer
			// at its offset; with nothing flushed ahead of it, that block is the marker added by
			// startChunk.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		endChunkTS(timecode);

		// Each chunk gets its own encryptor lifetime; it is closed and cleared here so the next
		// chunk starts fresh.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * Merges audio and video into timecode order before they reach encryptTS. Other types skip the
	 * queues. Without flush, a packet leaves only while both queues are non-empty, so it is known
	 * to be no later than the other queue's head. Example: audio [100, 140] and video [120] emit
	 * 100 and 120, then stop with 140 waiting. Equal timecodes go to audio first.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flush)
	{
		if (chunkDataStart != -1 && chunkDataEnd != -1)
		{
			// queue audio and video by type, pass anything else straight on
			if (holder != null)
			{
				switch (holder.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
						audioQueue.add(holder);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						videoQueue.add(holder);
						break;
					default:
						encryptTS(holder);
				}
			}

			// drain the queues in timecode order
			boolean keepGoing = true;

			// With flush, the loop drains until both queues are empty instead of stopping when one
			// type runs out.
			if (flush)
				keepGoing = audioQueue.size() > 0 || videoQueue.size() > 0;
			else
				keepGoing = (audioQueue.size() > 0 && videoQueue.size() > 0);

			while (keepGoing)
			{
				long minTC = Long.MAX_VALUE;
				if (audioQueue.size() > 0)
					minTC = audioQueue.get(0).getTimecode();

				long minVid = Long.MAX_VALUE;
				if (videoQueue.size() > 0)
					minVid = videoQueue.get(0).getTimecode();

				if (minVid < minTC)
				{
					encryptTS(videoQueue.remove(0));
				}
				else
				{
					encryptTS(audioQueue.remove(0));
				}

				if (flush)
					keepGoing = audioQueue.size() > 0 || videoQueue.size() > 0;
				else
					keepGoing = audioQueue.size() > 0 && videoQueue.size() > 0;
			}
		}
		else
		{
			// Without a data range set by startChunk, holders are written in arrival order with no
			// reordering.
			if (holder != null)
				encryptTS(holder);
		}

		// A null holder pushes the last pending holder out and marks it as final for the
		// encryptor.
		if (flush)
			encryptTS(null);
	}

	/**
	 * Writes the previously pending holder and keeps the new one pending, so each holder is
	 * written one call late. When an encryptor exists, the pending block is encrypted in place of
	 * its bytes, and the last flag is true only when the new holder is null, as in the flush from
	 * sortTS.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] bytes = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int length = pendingTSHolder.getLen();

				byte[] encBytes = encryptor.encryptChunk(bytes, offset, length, holder == null);
				// A null result from the encryptor leaves the holder's original bytes in place.
				if (encBytes != null)
				{
					pendingTSHolder.setBlock(encBytes);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBytes.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = holder;
	}

	/**
	 * Turns a packet into a block holder and feeds it through sortTS. Audio and video codec-config
	 * packets are skipped, since codec info reaches the chunk through setCodecInfoAudio and
	 * setCodecInfoVideo. dataLen keeps the payload size, which feeds the chunk's data size used
	 * for the bitrate estimate and overhead stats.
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		byte[] data = null;

		if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!holder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(holder);
				// A packet whose conversion gives null is dropped without a log entry.
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!holder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(holder);
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());

					if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
					{
						// Only video holders carry the key-frame flag, which addToChunkTS counts
						// per chunk.
						tsHolder.setKey(holder.isKey());
					}
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			data = SanJoseUtilities.holderToRTMPBlock(holder);
			if (data != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	/**
	 * Creates the chunk object that addToChunkTS and endChunkTS work on, and queues a chunk-start
	 * repeater item carrying everything needed to rebuild the chunk header.
	 */
	public void startChunkTS(int chunkIndex, boolean keyFrame, int streamMode, int chunkDataStart, int chunkDataEnd, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		// On the first key-frame start, the encryption key can be rebuilt from repeater bytes
		// using the repeater key string. The key bytes, hex key and repeater bytes are then
		// replaced together so they stay consistent.
		if (keyFrame && !encKeyDerived)
		{
			if (encRepeaterBytes != null && repeaterKeyStr != null && encryptionInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				if (encKeyBytes != null)
				{
					encryptionInfo.setEncKeyBytes(encKeyBytes);
					encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyDerived = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunkCacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, chunkDataStart, chunkDataEnd, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaters.add(repeaterItem);
		}
	}

	/**
	 * Closes the open chunk in three steps, each with its own catch so one failure does not skip
	 * the rest: a chunk-end repeater item, duration and logging, then storing, trimming and
	 * refreshing. currentChunk is always cleared at the end.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaters.add(repeaterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(23 * 45, "") + getContextStr() + FileChunk.getChars(467 / 71, "") + e.toString());
			}
		}

		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode, e.g. 10000 - 0 = 10000.
				long chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);

				boolean canLog = false;
				if (chunkLogLimit >= 0)
				{
					if (chunkLogLimit == 0)
						canLog = true;
					else if (currentChunk.getChunkIndex() <= chunkLogLimit)
						canLog = true;
				}
				if (canLog)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
							Base64.valueOf("", 18 + 90) + getContextStr() + FileChunk.getChars(759 / 155, "") + currentChunk.getChunkIndex() + FileChunk.getChars(24 + 64, "") + currentChunk.getAudioCount() + ""
									+ currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + FileChunk.getChars(72 + 29, "") + chunkDuration);
				}

				if (debugChunkStats)
				{
					Iterator<LiveStreamingSanJoseBlock> blockIterator = currentChunk.getBlockList().iterator();
					long bytesTotal = 0;
					long bytesData = currentChunk.getDataSize();
					while (blockIterator.hasNext())
					{
						LiveStreamingSanJoseBlock block = blockIterator.next();
						bytesTotal += block.getLen();
					}
					// The overhead percentage uses integer math before the division by 100. For
					// example, 1,100,000 total bytes over 1,000,000 data bytes gives
					// 100000*10000/1000000 = 1000, logged as 10.0.
					double overhead = (bytesTotal - bytesData) * 10000 / bytesData;
					overhead /= 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
							FileChunk.getChars(102 + 112, "") + getContextStr() + FileChunk.getChars(926 / 143, "") + currentChunk.getChunkIndex() + FileChunk.getChars(37 + 12, "") + bytesTotal + ""
									+ bytesData + FileChunk.getChars(17 - 16, "") + overhead + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 61 * 29) + getContextStr() + Base64.valueOf("", 13 * 13) + e.toString());
			}
		}

		try
		{
			// Without an open chunk, trimming still runs against chunkCounter.
			int maxChunkID = chunkCounter;
			synchronized (lock)
			{
				// add the chunk and make sure to update max index
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					maxChunkID = currentChunk.getChunkIndex();
				}
				// Trimming and the rebuild happen under the same lock as the insert, so readers
				// never see the new chunk without a matching playlist and bootstrap.
				trimChunks(maxChunkID);
				refreshPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 37 + 84) + getContextStr() + Base64.valueOf("", 19 * 47) + e.toString());
		}
		currentChunk = null;
	}

	/**
	 * Appends one holder to the open chunk and mirrors it as a repeater item tagged with the chunk
	 * index. It requires an open chunk, because the repeater item reads currentChunk before the
	 * null check below.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaters.add(repeaterItem);
		}

		if (currentChunk != null)
		{
			byte[] bytes = holder.getBlock();

			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentChunk.incAudioCount();
					break;

				case IVHost.CONTENTTYPE_VIDEO:
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				default:
			}
			currentChunk.addBlock(bytes, holder.getOffset(), holder.getLen());
			currentChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Returns the newest repeater sequence, or -1 when the list is empty; a caller can pass the
	 * next value to getRepeaterItemsSanJose to poll.
	 */
	public long getRepeaterLastSeqence()
	{
		long r = -1;
		synchronized (lock)
		{
			int repeatersCount = repeaters.size();
			if (repeatersCount > 0)
			{
				SanJoseRepeaterHolder temp = repeaters.get(repeatersCount - 1);
				r = temp.getSequence();
			}
		}
		return r;
	}

	/**
	 * Appends repeaters to the caller's list from a given sequence onward. Since sequences are
	 * consecutive, the start position is the requested sequence minus the first item's sequence:
	 * with first 100 and request 105, items from position 5 onward are copied. A sequence older
	 * than the first item, or past the end, adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)
			{
				// a negative sequence is a request to give all repeaters in the repeaterList
				items.addAll(repeaters);
			}
			else
			{
				int repeatersCount = repeaters.size();
				if (repeatersCount > 0)
				{
					SanJoseRepeaterHolder temp = repeaters.get(0);
					int itemIndex = (int) (sequence - temp.getSequence());
					if (itemIndex >= 0)
					{
						for (int i = itemIndex; i < repeatersCount; i++)
							items.add(repeaters.get(i));
					}
				}
			}
		}
	}

	/**
	 * Caller must hold the lock. The oldest chunks are dropped until at most maxChunkCount remain.
	 * Repeaters are then removed from the front while their chunk id is below currentChunkId minus
	 * repeaterChunkWindow, stopping at the first one that is not. With current 20 and window 4,
	 * items for chunks below 16 go.
	 */
	private final void trimChunks(int currentChunkId)
	{
		while (chunks.size() > maxChunkCount)
		{
			Integer key = chunks.firstKey();
			chunks.remove(key);
		}

		// prune repeaters that are beyond repeaterChunkWindow
		int remCnt = repeaters.size();
		int minChunkId = currentChunkId - repeaterChunkWindow;
		for (int i = remCnt; i > 0; i--)
		{
			SanJoseRepeaterHolder holder = repeaters.get(0);
			if (holder.getChunkId() < minChunkId)
				repeaters.remove(0);
			else
				break;
		}

		int ptl = repeaters.size();
		// Only records the largest list size seen after trimming, for getDebugRepeaterItemsSize.
		if (ptl > debugRepeaterPeakSize)
			debugRepeaterPeakSize = ptl;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// A negative index means the filename was not recognised, and null is returned.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 59 * 9) + e.toString());
		}
		return chunk;
	}

	/**
	 * Returns the first and last stored chunk index. With no chunks, firstKey throws, the catch
	 * logs it, and the result stays {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long chunkRange[] = new long[2];

		try
		{
			// lock on chunk data
			synchronized (lock)
			{
				Integer firstKey = chunks.firstKey();
				chunkRange[0] = firstKey.longValue();
				Integer lastKey = chunks.lastKey();
				chunkRange[1] = lastKey.longValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 3 * 47) + e.toString());
		}
		return chunkRange;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					// The long index is narrowed to int to match the map keys.
					chunk = chunks.get((int) chunkIndex);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", -54 - -52) + e.toString());
		}
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean result = false;
		synchronized (lock)
		{
			// Ready once at least playlistMinChunks chunks are stored; the default of 1 means
			// after the first chunk closes.
			result = chunks.size() >= playlistMinChunks;
		}
		return result;
	}

	public String getPlaylistStr()
	{
		String result;
		synchronized (lock)
		{
			result = playlistStr;
		}
		return result;
	}

	public String getPlaylistFragmentStr()
	{
		String result;
		synchronized (lock)
		{
			result = playlistFragmentStr;
		}
		return result;
	}

	public byte[] getABSTFullData()
	{
		byte[] result;
		synchronized (lock)
		{
			result = abstFullData.data;
		}
		return result;
	}

	public byte[] getABSTStartData()
	{
		byte[] result;
		synchronized (lock)
		{
			// By default the start request gets the full bootstrap, which covers one more chunk
			// than the start variant.
			if (useFullAbstForStart)
				result = abstFullData.data;
			else
				result = abstStartData.data;
		}
		return result;
	}

	public int getABSTBoostrapVersion()
	{
		int result;
		synchronized (lock)
		{
			result = abstBootstrapVersion;
		}
		return result;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Caller must hold the lock; both callers do. With no chunks nothing is rebuilt. Otherwise the
	 * bitrate is estimated once from the oldest chunk, e.g. 1,250,000 bytes over 10000 units gives
	 * 1,250,000*8*1000/10000 = 1,000,000. The playlist strings are rebuilt, and both bootstrap
	 * variants are regenerated with a new shared sequence that also becomes the bootstrap version.
	 */
	private final void refreshPlaylist()
	{
		try
		{
			if (chunks.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long bytes = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (bytes > 0 && duration > 0)
						estimatedBitrate = (int) ((bytes * 8 * 1000) / duration);
				}

				buildPlaylistStrings();
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildABST(true, abstSequence);
				abstStartData = buildABST(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(
					FileChunk.getChars(28 + 78, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Escapes XML special characters so titles and stream names can be placed in manifest text.
	 */
	public static String xmlCleanStr(String str)
	{
		return StringEscapeUtils.escapeXml(str);
	}

	/**
	 * Builds one manifest covering several renditions. The header size comes from the widest
	 * latest-chunk video among all packetizers, and the height is taken from that same stream.
	 * Each stream in streamNameList then adds its fragment string with bitrate placeholders filled
	 * in. Bitrates are matched to streams by position in index.getBitrates().
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex index, List<String> streamNameList, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer result = null;
		StringBuffer playlist = new StringBuffer();

		try
		{
			int maxWidth = 0;
			int maxHeight = 0;

			List<Long> bitrates = index.getBitrates();

			for (String streamName : packetizers.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamName);
				LiveStreamPacketizerSanJoseChunk chunk;
				MediaCodecInfoVideo videoInfo;
				// Each packetizer's own lock is held only while reading its newest chunk and video
				// info.
				synchronized (packetizer.lock)
				{
					chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
						continue;
					videoInfo = chunk.getCodecInfoVideo();
					if (videoInfo == null)
						continue;
				}
				int codecWidth = 0;
				int codecHeight = 0;
				codecWidth = videoInfo.getDisplayWidth();
				codecHeight = videoInfo.getDisplayHeight();

				if (codecWidth > maxWidth)
				{
					maxWidth = codecWidth;
					maxHeight = codecHeight;
				}
			}

			playlist.append(Base64.valueOf("", 1052 / 206));
			playlist.append(Base64.valueOf("", -17 - 28));
			if (titleStr != null)
				playlist.append(Base64.valueOf("", 736 / 190) + xmlCleanStr(titleStr) + FileChunk.getChars(563 / 147, "") + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				playlist.append(FileChunk.getChars(709 / 203, "") + maxWidth + FileChunk.getChars(99 + 67, "") + "\n");
				playlist.append(Base64.valueOf("", 13 * 23) + maxHeight + Base64.valueOf("", 43 * 29) + "\n");
			}
			playlist.append(Base64.valueOf("", -50 - -40));
			playlist.append(Base64.valueOf("", 36 - -22));
			playlist.append(FileChunk.getChars(57 - -54, ""));

			result = new StringBuffer();

			int i = 0;
			Iterator<String> streams = streamNameList.iterator();
			while (streams.hasNext())
			{
				String streamName = streams.next();
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamName);
				long bitrate = bitrates.get(i);
				// The kbps value is the bitrate divided by 1024, raised to at least 1: 800000
				// gives 781, and 500 gives 1.
				long bitrateKbps = bitrate / 1024;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
				String bitrateStr = Long.toString(bitrate);
				String bitrateKbpsStr = Long.toString(bitrateKbps);

				String playlist2 = packetizer.getPlaylistFragmentStr();
				playlist2 = playlist2.replace(FileChunk.getChars(-8 - -27, ""), bitrateStr);
				playlist2 = playlist2.replace(FileChunk.getChars(7 * 33, ""), bitrateKbpsStr);
				playlist2 = playlist2.replace(FileChunk.getChars(12 - 31, ""), bitrateStr);
				result.append(playlist2);
				i++;
			}

			playlist.append(result.toString());

			playlist.append(FileChunk.getChars(-106 + 124, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(67 - 21, "") + e.toString());
			e.printStackTrace();
		}

		// Even after an exception, whatever was appended to the manifest before it is returned.
		return playlist.toString();
	}

	/**
	 * Builds this stream's manifest and the fragment that getMultibitratePlaylistF4M later edits
	 * with replace. Metadata is Base64-encoded from the oldest chunk, and the size comes from the
	 * newest chunk's video info. The strings are published under the lock at the end, including
	 * any part built before an exception.
	 */
	private final void buildPlaylistStrings()
	{
		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();

		try
		{
			int width = 0;
			int height = 0;
			byte[] metaBlock = null;
			int metaBlockOffset = 0;
			int metaBlockLen = 0;
			SanJoseTSHolder metaSanJoseTSHolder = getMetaDataChunk();
			if (metaSanJoseTSHolder != null)
			{
				// skip the FLV tag header and the tag footer
				metaBlock = metaSanJoseTSHolder.getBlock();
				metaBlockOffset = metaSanJoseTSHolder.getOffset() + 11;
				// Removing 11 header bytes and 4 trailing bytes gives a length of the block length
				// minus 15.
				metaBlockLen = metaSanJoseTSHolder.getLen() - 15;
				int o = 0;
				if (metaBlock[metaBlockOffset + o] == 0)
					o++;
			}

			SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> workChunks = chunks;
			Object chunkKey = workChunks.lastKey();
			LiveStreamPacketizerSanJoseChunk tempChunk = workChunks.get(chunkKey);
			if (tempChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = tempChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					width = codecInfoVideo.getDisplayWidth();
					height = codecInfoVideo.getDisplayHeight();
				}
			}

			String metaBlockBase64 = null;
			if (metaBlock != null)
				metaBlockBase64 = Base64.encodeBytes(metaBlock, metaBlockOffset, metaBlockLen, 8);

			String media1 = FileChunk.getChars(16 + 119, "");

			playlist.append(Base64.valueOf("", 190 / 58));
			playlist.append(Base64.valueOf("", 1140 / 178));
			if (streamName != null)
				playlist.append(Base64.valueOf("", 21 * 11) + xmlCleanStr(streamName) + FileChunk.getChars(574 / 138, "") + "\n");
			if (width > 0 && height > 0)
			{
				playlist.append(FileChunk.getChars(57 - 33, "") + width + FileChunk.getChars(71 - 47, "") + "\n");
				playlist.append(FileChunk.getChars(503 / 107, "") + height + FileChunk.getChars(44 + 52, "") + "\n");
			}
			playlist.append(Base64.valueOf("", 316 / 79));
			playlist.append(FileChunk.getChars(444 / 74, ""));
			playlist.append(Base64.valueOf("", 965 / 192));

			// The manifest bitrate falls back to 125000 until a bitrate has been estimated.
			int media1Bitrate = 125000;
			if (estimatedBitrate > 0)
				media1Bitrate = estimatedBitrate;

			String sizeStr = "";
			// The size and kbps attributes are omitted when the values are unknown; kbps is
			// estimatedBitrate / 1024.
			if (width > 0 && height > 0)
				sizeStr = Base64.valueOf("", 4 - -11) + width + FileChunk.getChars(681 / 158, "") + height + Base64.valueOf("", 11 + 122);
			String kbpsStr = "";
			if (estimatedBitrate > 0)
				kbpsStr = FileChunk.getChars(118 + 41, "") + (estimatedBitrate / 1024) + FileChunk.getChars(-15 - 9, "");

			playlist.append(FileChunk.getChars(1680 / 248, "") + sizeStr + kbpsStr + FileChunk.getChars(25 * 15, "")
					+ FileChunk.getChars(1 - 20, "").replace("", randomKey).replace(FileChunk.getChars(93 - 21, ""), media1Bitrate + "")
					+ Base64.valueOf("", 87 + 14) + "\n");
			if (metaBlockBase64 != null)
			{
				playlist.append(FileChunk.getChars(319 / 88, "") + metaBlockBase64 + Base64.valueOf("", 17 * 11) + "\n");
			}
			playlist.append(Base64.valueOf("", 1309 / 231));
			playlist.append(Base64.valueOf("", 1444 / 251) + media1 + Base64.valueOf("", 71 + 102) + FileChunk.getChars(1508 / 251, "").replace("", media1Bitrate + "")
					+ Base64.valueOf("", 45 * 9) + "\n");
			playlist.append(Base64.valueOf("", 63 + 50));

			playlistFragment.append(Base64.valueOf("", 606 / 93) + media1 + FileChunk.getChars(4 + 87, "") + Base64.valueOf("", 37 * 17).replace("", "")
					+ Base64.valueOf("", 11 * 25) + "\n");
			String fragmentTail = Base64.valueOf("", 438 / 121).replace("", randomKey);
			String fragmentToken = Base64.valueOf("", 17 * 9);
			playlistFragment.append(Base64.valueOf("", -25 - 31) + sizeStr + FileChunk.getChars(23 - -30, "") + FileChunk.getChars(55 - 15, "") + Base64.valueOf("", 27 * 15)
					+ fragmentTail.replace(fragmentToken, fragmentToken) + Base64.valueOf("", 41 * 63) + "\n");
			if (metaBlockBase64 != null)
			{
				playlistFragment.append(FileChunk.getChars(113 + 22, "") + metaBlockBase64 + FileChunk.getChars(213 / 31, "") + "\n");
			}
			playlistFragment.append(Base64.valueOf("", -42 - 17));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 34 - 48) + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			playlistStr = playlist.toString();
			playlistFragmentStr = playlistFragment.toString();
		}
	}

	class FlushResults
	{

	}

	/**
	 * Serialises a bootstrap box covering the newest chunks into a buffer sized ahead from a byte
	 * budget. Sizes of the box and its two inner tables are back-patched after their contents are
	 * written. The full variant starts one chunk earlier: with 10 chunks and a window of 4, full
	 * covers offsets 5 to 9 (5 entries) and start covers 6 to 9 (4). Returns null if nothing was
	 * built.
	 */
	private final ABSTData buildABST(boolean buildFull, int abstSequence)
	{
		ABSTData abstDataObj = null;
		int i;
		SanJoseRandomAccessBuffer buffer = null;
		int byteCounter = 0;
		long firstChunkId = -1;
		long lastChunkId = -1;

		try
		{
			int workChunksSize = chunks.size();
			if (workChunksSize > 0)
			{
				int serverEntryTableSize = 1;
				String movieIdentifierStr = titleStr;
				String moviePlayerStr = FileChunk.getChars(-25 - 5, "");
				String drmStr = "";
				String metadataStr = "";

				// determine first chunk to put in the ABST
				int sanJoseChunkId = buildFull ? workChunksSize - abstChunkWindow - 1 : workChunksSize - abstChunkWindow;
				if (sanJoseChunkId < 0)
					sanJoseChunkId = 0;

				LiveStreamPacketizerSanJoseChunk firstWorkChunk = chunks.get(chunks.firstKey());
				int sanJoseConsideredChunks = workChunksSize - sanJoseChunkId;
				int sequenceNumber = firstWorkChunk.getChunkIndex();
				int estimatedEntries = sanJoseConsideredChunks;

				byteCounter += 8;
				byteCounter += 4; // version
				byteCounter += 4; // flags
				byteCounter += 1; // profile
				byteCounter += 4; // timescale
				byteCounter += 8; // current time
				byteCounter += 8; // smpte time code offset

				byteCounter += SanJoseUtilities.getABSTStringLength(movieIdentifierStr);
				byteCounter += 1; // server entry count
				byteCounter += 1; // server entry
				byteCounter += 1; // quality entry count
				byteCounter += SanJoseUtilities.getABSTStringLength(moviePlayerStr);
				byteCounter += SanJoseUtilities.getABSTStringLength(drmStr);
				byteCounter += SanJoseUtilities.getABSTStringLength(metadataStr);

				byteCounter += 1; // segment run table count
				byteCounter += 8; // length and name
				byteCounter += 4; // version and flags
				byteCounter += 1; // quality entry count
				byteCounter += SanJoseUtilities.getABSTStringLength(metadataStr);
				byteCounter += 4; // segment run entry count

				byteCounter += (serverEntryTableSize << 3);

				byteCounter += 1; // fragment run table count
				byteCounter += 8; // length and name
				byteCounter += 4; // version and flags
				byteCounter += 4; // timescale
				byteCounter += 1; // quality entry count
				byteCounter += SanJoseUtilities.getABSTStringLength(metadataStr);
				byteCounter += 4; // fragment run entry count

				// 16 bytes are reserved per fragment entry: a 4-byte index, an 8-byte start time
				// and a 4-byte duration.
				byteCounter += estimatedEntries << 4; // each item is 4 + 8 + 4 bytes

				buffer = new SanJoseRandomAccessBuffer(byteCounter);
				byte[] int4 = new byte[4];
				byte[] long8 = new byte[8];
				long temp = 0;

				// The position is remembered so writeAtomSize can fill in the real size once
				// everything inside is written.
				long abstatomPosition = buffer.getFilePointer();
				buffer.write(int4);// size
				buffer.write(Base64.valueOf("", 470 / 155).getBytes());
				BufferUtils.longToByteArray(1, int4, 0, 1);
				buffer.write(int4, 0, 1); // version
				BufferUtils.longToByteArray(0, int4, 0, 3);
				buffer.write(int4, 0, 3); // flags
				BufferUtils.intToByteArray(abstSequence, int4, 0, 4);
				buffer.write(int4);

				int profile = 0;
				boolean update = true;
				boolean live = true;
				// With update and live both true and profile 0, the byte written is 0x20 | 0x01 =
				// 0x21.
				int liveFlag = (update ? 0x20 : 0x00) | (live ? 0x01 : 0x00);
				BufferUtils.intToByteArray((profile << 6) + liveFlag, int4, 0, 1);
				buffer.write(int4, 0, 1);
				// A timescale of 1000 ticks per second is written here and again in the fragment
				// table.
				BufferUtils.longToByteArray(1000, long8, 0, 4);
				buffer.write(long8, 0, 4);

				// the current time comes from the latest chunk, or from a chunk a few back when abstMaxSpan and abstGap allow it
				LiveStreamPacketizerSanJoseChunk temp8 = chunks.get(chunks.lastKey());
				if (abstMaxSpan > 1 && abstGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk earliestChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk latestChunk = temp8;
					int startIndex = earliestChunk.getChunkIndex();
					int endIndex = latestChunk.getChunkIndex();
					// With the defaults (span 1), the newest chunk supplies the current time.
					// Otherwise, with first index 1, last 10, gap 2 and span 3: 9 > 3, the span is
					// min(10-1-2, 3) = 3, and chunk 10-(3-1) = 8 supplies the current time.
					if ((endIndex - startIndex) > (abstGap + 1))
					{
						int spanCount = endIndex - startIndex - abstGap;
						if (spanCount > abstMaxSpan)
							spanCount = abstMaxSpan;
						Integer key = new Integer(endIndex - (spanCount - 1));
						temp8 = chunks.get(key);
					}
				}

				// 5000 is used only if the chosen chunk is missing.
				long currentTime = 5000;
				if (temp8 != null)
					currentTime = temp8.getStartTimecode();

				BufferUtils.longToByteArray(currentTime, long8, 0, 8);
				buffer.write(long8);
				BufferUtils.longToByteArray(0, long8, 0, 8);
				buffer.write(long8);
				// Strings are written as raw bytes followed by a zero terminator, matching what
				// getABSTStringLength budgets.
				buffer.write(movieIdentifierStr.getBytes());
				buffer.write(0x00);

				buffer.write(serverEntryTableSize); // server entry table count
				for (i = 0; i < serverEntryTableSize; i++)
				{
					buffer.write(0); // empty server entry
				}
				buffer.write(1); // quality entry table count
				buffer.write(moviePlayerStr.getBytes());
				buffer.write(0x00);
				buffer.write(drmStr.getBytes());
				buffer.write(0x00);
				buffer.write(metadataStr.getBytes());
				buffer.write(0x00);

				buffer.write(1); // One segment run table entry
				long srtStartPosition = buffer.getFilePointer();
				buffer.write(int4);
				buffer.write(FileChunk.getChars(63 - -21, "").getBytes());
				BufferUtils.longToByteArray(1, int4, 0, 1);
				buffer.write(int4, 0, 1); // version
				BufferUtils.longToByteArray(live ? 1 : 0, int4, 0, 3);
				buffer.write(int4, 0, 3); // flags

				buffer.write(1); // one quality entry table
				buffer.write(0); // no data - empty quality entry table

				// The segment run table has one entry per server entry, written as the number 1,
				// 2, and so on, followed by -1 in four bytes.
				BufferUtils.longToByteArray(serverEntryTableSize, int4, 0, 4);
				buffer.write(int4);
				temp = 1;
				for (i = 0; i < serverEntryTableSize; i++)
				{
					BufferUtils.longToByteArray(temp, int4, 0, 4);
					buffer.write(int4);
					BufferUtils.longToByteArray(-1, int4, 0, 4);
					buffer.write(int4);
					temp++;
				}
				buffer.writeAtomSize(srtStartPosition);

				// begin fragment table
				buffer.write(1); // One fragment run table entry
				long fragmentTablePosition = buffer.getFilePointer();
				buffer.write(int4);
				buffer.write(Base64.valueOf("", 1201 / 215).getBytes());
				BufferUtils.longToByteArray(1, int4, 0, 1);
				buffer.write(int4, 0, 1); // version
				BufferUtils.longToByteArray(live ? 1 : 0, int4, 0, 3);
				buffer.write(int4, 0, 3); // flags

				// add timescale
				BufferUtils.longToByteArray(1000, int4, 0, 4);
				buffer.write(int4);

				buffer.write(1); // one quality entry table
				buffer.write(0); // no data - empty quality entry table

				BufferUtils.longToByteArray(estimatedEntries, int4, 0, 4);
				buffer.write(int4);

				// Entries are looked up as first index plus offset, which works because chunk keys
				// are consecutive. firstChunkId and lastChunkId record the range that ends up in
				// the returned ABSTData.
				for (i = sanJoseChunkId; i < workChunksSize; i++)
				{
					int chunkIndex = sequenceNumber + i;
					if (firstChunkId < 0)
						firstChunkId = chunkIndex;
					lastChunkId = chunkIndex;
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(sequenceNumber + i));

					long fragmentDuration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();

					BufferUtils.longToByteArray(chunkIndex, int4, 0, 4);
					buffer.write(int4);
					BufferUtils.longToByteArray(startTimecode, long8, 0, 8);
					buffer.write(long8);
					BufferUtils.longToByteArray(fragmentDuration, int4, 0, 4);
					buffer.write(int4);

					startTimecode += fragmentDuration;
					chunkIndex++;
				}

				// Inner tables are patched before the outer box, after all entries are written.
				buffer.writeAtomSize(fragmentTablePosition);
				buffer.writeAtomSize(abstatomPosition);
				buffer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 25 * 11) + e.toString());
			e.printStackTrace();
		}

		if (buffer != null)
		{
			abstDataObj = new ABSTData();
			abstDataObj.data = buffer.toArray();
			abstDataObj.firstChunkIndex = firstChunkId;
			abstDataObj.lastChunkIndex = lastChunkId;
		}

		return abstDataObj;
	}

	/**
	 * Returns the metadata holder of the oldest stored chunk, or null if there is none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder holder = null;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk tempChunk = chunks.get(chunks.firstKey());
				if (tempChunk != null)
				{
					SanJoseTSHolder tempHolder = tempChunk.getMetaDataHolder();
					if (tempHolder != null)
						holder = tempHolder;
				}
			}
		}
		return holder;
	}

	/**
	 * Returns the video profile from the oldest stored chunk's codec info, or 0 when none is
	 * known.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk tempChunk = chunks.get(chunks.firstKey());
				if (tempChunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = tempChunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	@Override
	public int getDebugRepeaterItemsSize()
	{
		return debugRepeaterPeakSize;
	}

	/**
	 * One built bootstrap block plus the first and last chunk index it covers; the indexes stay -1
	 * when no entries were written.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
}
