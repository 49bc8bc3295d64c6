/*
 * Turns recorded DVR stream stores into three kinds of client output: binary bootstrap boxes that
 * describe segments and fragments, manifest text for one stream or for several bitrates, and media
 * chunks built from DVR audio, video and data chunks. The playlist methods get manifest entries
 * from the base class through getEntries and dvrEntriesToShiftedEntries, then hand them to
 * buildAbstBytes or to the manifest builders. convertDvrChunks parses DVR chunks into AMF packets
 * and wraps each one in a SanJosePacketHolder. Each holder then passes through addPacketHolder,
 * encryptAndAddTSHolder and addBlockToChunk, in that order. The instance fields encryptor and
 * requestCount are shared by every call on the same adapter, so later bootstrap boxes carry a
 * higher version than earlier ones.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Logger key passed to WMSLoggerFactory for every log call in this class.
	 */
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, every block that goes through encryptAndAddTSHolder, including the chunk
	 * header block, is replaced by its encrypted bytes before it is added to the chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Incremented once for each bootstrap box that buildAbstBytes writes, and its value before the
	 * increment becomes that box's bootstrap info version, so successive boxes from one adapter
	 * read 0, 1, 2 and so on.
	 */
	private int requestCount = 0;
	
	/**
	 * Starts from the base class flag and, when a context is given, lets a boolean application
	 * property override it; the base value is the default when that property is absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debug = super.isDebug(appCtx);
		if (appCtx != null)
		{
			WMSProperties wmsProperties = appCtx.getProperties();
			debug = wmsProperties.getPropertyBoolean(FileChunk.getChars(31 * 15, ""), debug);
		}
		return debug;
	}


	/**
	 * Sends a packet holder on by content type. Audio and video holders flagged as codec config
	 * are dropped here, so stream configuration reaches the chunk only through the holders built
	 * by generateVideoConfigHolder and generateAudioConfigHolder, which set that flag to false.
	 * Data holders and any other type are never filtered. When holderToRTMPBlock returns null the
	 * holder is skipped without any trace.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					// Records the holder's payload length so that addBlockToChunk adds this
					// length, and not the block length, to the chunk's data size.
					tsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddTSHolder(chunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// Copies the key flag only for video, so addBlockToChunk counts key frames for
					// video blocks alone.
					if(packetHolder.getType()==IVHost.CONTENTTYPE_VIDEO)
						tsHolder.setKey(packetHolder.isKey());
					encryptAndAddTSHolder(chunk, tsHolder);
				}
			}
		} 
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddTSHolder(chunk, tsHolder);
			}
		}
	}
	
	/**
	 * Swaps in the encrypted form of the holder's slice when an encryptor is set. Offset 0 and the
	 * new length are written back so that later reads use the ciphertext. If encryptChunk returns
	 * null, the unencrypted block is kept and still added. A null holder adds nothing.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] in = tsHolder.getBlock();
				int off = tsHolder.getOffset();
				int len = tsHolder.getLen();
				byte[] enc = encryptor.encryptChunk(in, off, len, true);
				if (enc != null)
				{
					tsHolder.setBlock(enc);
					tsHolder.setOffset(0);
					tsHolder.setLen(enc.length);
				}
			}
	
			addBlockToChunk(chunk, tsHolder);
		}
	}

	/**
	 * Updates the chunk's audio, video and key-frame counters from the holder type. It then
	 * appends the holder's slice, given by offset and length, and not the whole backing array.
	 * Data-type holders only add bytes and data size. A null chunk leaves everything unchanged.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk liveChunk, SanJoseTSHolder tsHolder)
	{
		if (liveChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					liveChunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					liveChunk.incVideoCount();
					
					if(tsHolder.isKey()){
						liveChunk.incVideoKeyCount();
					}
					break;
			}
			liveChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			liveChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Builds a bootstrap box for one stream of a multi-bitrate set, using the alignment entry
	 * stored under this stream's name so that its fragments line up with the other bitrates. The
	 * request is converted to the DVR timescale only to select entries. The original request goes
	 * to buildAbstBytes. Returns null for a missing store or manifest, an empty entry list, or any
	 * exception.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistALignment)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;
			
			DvrPlaylistAlignmentEntry playlistALignmentEntry = null;
			if (playlistALignment != null)
				playlistALignmentEntry = playlistALignment.get(dvrStreamStore.getStreamName());

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			// Passes false as getEntries' third argument, where getPlaylistAbst and the manifest
			// methods pass true.
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, scaledRequest, false);
			if (entries == null || entries.isEmpty())
				return null;

			return buildAbstBytes(appCtx, dvrStreamStore, entries, dvrStreamStore.getStreamName(), request, playlistALignmentEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 158 / 43), FileChunk.getChars(4 - 13, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Single-stream form of getMultiBitratePlaylistAbst: no alignment entry is applied, and the
	 * same null rules hold for a missing store, a missing manifest and empty entries.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, scaledRequest, true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbstBytes(appCtx, dvrStreamStore, entries, dvrStreamStore.getStreamName(), request, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(408 / 85, ""), FileChunk.getChars(-22 - -27, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes a bootstrap box in one pass. The exact byte length is summed first to size the
	 * buffer. Fields are then written in the same order, with zero-filled size slots for the outer
	 * box, the segment table and the fragment table. writeAtomSize fills those slots once each
	 * part is complete. Returns null when there are no entries or no shifted entries, or when
	 * writing throws.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		boolean debug = isDebug(appCtx);
		if (CollectionUtils.isEmpty(entries) || dvrStreamStore == null)
			return null;

		DvrPlayerAdapterContextSanJose contextHDS = createContext(appCtx);
		
		// timescale is in milliseconds
		double scaleFactor = ((1.0 * contextHDS.timescale) / 1000.0);

		// Shifting can drop entries, so the count is checked again after conversion.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, entries, request, playlistAlignmentEntry);
		int entryCount = shiftedEntries.size();
		if (entryCount <= 0)
			return null;

		// The live bit is set only when the request asks for live and the store is still live.
		boolean isLiveUpdate = request.isLiveRequest();
		
		if (dvrStreamStore != null)
			isLiveUpdate = isLiveUpdate && dvrStreamStore.isLive();

		SanJoseRandomAccessBuffer raf = null;

		long startTimecode = -1;
		long stopTimecode = -1;
		
		try
		{
			// One track means the segment run table below gets exactly one entry.
			int totalNumberOfTracks = 1;
			String trackId = streamName;
			String urlFragmentRun = Base64.valueOf("", 37 * 47);
			String qualitySegmentURLModifier = "";
			String qualityEntry = "";
			String segmentRunEntryTable = "";
			String fragmentRunEntryTable = "";

			DvrMbrShiftedEntry first = shiftedEntries.get(0);
			DvrMbrShiftedEntry last = shiftedEntries.get(entryCount - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 752 / 156), first));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 17 * 37), last));
			}


			// Sizes the fragment run table for one entry per shifted entry. buildFragmentEntries
			// can return fewer entries than this, never more.
			int totalSize = entryCount;
			int headerLength = 0;

			// box size + box type
			headerLength += 8;

			// version + flags
			headerLength += 4;

			// bootstrap info version
			headerLength += 4;

			// profile and live flags
			headerLength += 1;

			// timescale
			headerLength += 4;
			
			// current media time
			headerLength += 8;

			// smpte time code offset
			headerLength += 8;

			// movie identifier
			headerLength += SanJoseUtilities.getABSTStringLength(trackId);

			// table counts and entries following the movie identifier
			headerLength += 1;
			// These three single bytes match the 1, 0, 1 written right after the movie identifier.
			headerLength += 1;
			headerLength += 1;

			headerLength += SanJoseUtilities.getABSTStringLength(urlFragmentRun);
			headerLength += SanJoseUtilities.getABSTStringLength(qualitySegmentURLModifier);
			headerLength += SanJoseUtilities.getABSTStringLength(qualityEntry);

			// segment table count
			headerLength += 1;

			// segment table box: size + type, version + flags, entry count
			headerLength += 8;
			headerLength += 4;
			headerLength += 1;
			headerLength += SanJoseUtilities.getABSTStringLength(segmentRunEntryTable);

			// segment run entry count + entries
			headerLength += 4;
			// Each segment run entry takes 8 bytes: a 4-byte first fragment number and a 4-byte
			// fragment count.
			headerLength += (totalNumberOfTracks << 3);

			// fragment table count
			headerLength += 1;

			// fragment table box: size + type, version + flags, timescale, entry count
			headerLength += 8;
			headerLength += 4;
			headerLength += 4;
			headerLength += 1;
			headerLength += SanJoseUtilities.getABSTStringLength(fragmentRunEntryTable);

			// fragment run entry count + entries
			headerLength += 4;
			// Each fragment run entry takes 16 bytes: 4 for the id, 8 for the start and 4 for the
			// duration. For example, 30 entries add 480 bytes.
			headerLength += (totalSize << 4);
			
			raf = new SanJoseRandomAccessBuffer(headerLength);
			
			// Scratch buffers reused for every fixed-width field, so each write must pass the
			// width it needs rather than the whole array.
			byte[] nbuf = new byte[4];
			byte[] bbuf = new byte[8];

			// Position of the outer size slot, kept so writeAtomSize can fill it once everything
			// has been written.
			long posStart = raf.getFilePointer();

			// size, will be added later
			raf.write(nbuf);

			// box type
			raf.write(FileChunk.getChars(43 * 21, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, nbuf, 0, 1);
			raf.write(nbuf, 0, 1);

			// write the 3 bytes flags bytes
			BufferUtils.longToByteArray(0, nbuf, 0, 3);
			raf.write(nbuf, 0, 3);

			// The post-increment means the first box an adapter builds has version 0.
			int bootstrapInfoVersion = requestCount++;
			BufferUtils.intToByteArray(bootstrapInfoVersion, nbuf, 0, 4);
			raf.write(nbuf);

			// Bootstrap Info Profile
			int profile = 0;

			boolean isServerPresent = true;

			// Build the status flag:
			int liveFlags = (profile << 6) +
					((isLiveUpdate == true) ? 0x20 : 0) +
					((isServerPresent == true) ? 0x01 : 0);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(43 * 59, ""), profile, isLiveUpdate, isServerPresent, liveFlags));
			
			BufferUtils.intToByteArray(liveFlags, nbuf, 0, 1);
			raf.write(nbuf, 0, 1);

			// The timescale is written as 4 bytes here and again inside the fragment table, and
			// the two values must match.
			BufferUtils.longToByteArray(contextHDS.timescale, bbuf, 0, 4);
			raf.write(bbuf, 0, 4);

			// set the CurrentMediaTime to be the last segment's start time
			long currentMediaTime = Math.round(scaleFactor * last.start);
			BufferUtils.longToByteArray(currentMediaTime, bbuf, 0, 8);
			raf.write(bbuf);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 39 - 21), currentMediaTime));

			
			// The time code offset is always zero.
			BufferUtils.longToByteArray(0, bbuf, 0, 8);
			raf.write(bbuf);

			// movie identifier
			raf.write(trackId.getBytes());
			raf.write(0);

			raf.write(1);
			raf.write(0);
			raf.write(1);

			raf.write(urlFragmentRun.getBytes());
			raf.write(0);

			raf.write(qualitySegmentURLModifier.getBytes());
			raf.write(0);

			raf.write(qualityEntry.getBytes());
			raf.write(0);

			// segment table count
			raf.write(1);

			// Start of the segment table. Its size slot is filled by writeAtomSize once the run
			// entries have been written.
			long posSegmentTable = raf.getFilePointer();

			// size, will come later
			raf.write(nbuf);
			// type
			raf.write(Base64.valueOf("", 34 - 8).getBytes());
			// version
			BufferUtils.longToByteArray(1, nbuf, 0, 1);
			raf.write(nbuf, 0, 1);

			// write the 3 bytes flags bytes
			BufferUtils.longToByteArray(isServerPresent ? 1 : 0, nbuf, 0, 3);
			raf.write(nbuf, 0, 3);

			raf.write(1);
			raf.write(segmentRunEntryTable.getBytes());
			raf.write(0);

			// segment run entry table
			BufferUtils.longToByteArray(totalNumberOfTracks, nbuf, 0, 4);
			raf.write(nbuf);

			// Fragment numbering starts at 1, in line with the ids buildFragmentEntries gives as
			// entry.index + 1. With one track, the loop writes a single entry: first fragment 1,
			// count entryCount.
			int index = 1;
			for (int idx = 0; idx < totalNumberOfTracks; idx++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 17 - 50), idx, index, entryCount));
				
				// First Fragment
				BufferUtils.longToByteArray(index, nbuf, 0, 4);
				raf.write(nbuf);

				// we are writing the entire time so we can just count the total number of
				// entries to get the count
				BufferUtils.longToByteArray(entryCount, nbuf, 0, 4);
				raf.write(nbuf);
				
				index++;
			}

			// Closes the segment table before the fragment table starts. The fragment table's own
			// size must not include these bytes.
			raf.writeAtomSize(posSegmentTable);

			// fragment table count
			raf.write(1);

			long posFragmentTable = raf.getFilePointer();
			
			// size, will come later
			raf.write(nbuf);
			// type
			raf.write(FileChunk.getChars(26 - -33, "").getBytes());
			// version
			BufferUtils.longToByteArray(1, nbuf, 0, 1);
			raf.write(nbuf, 0, 1);

			// write the 3 bytes flags bytes
			BufferUtils.longToByteArray(isServerPresent ? 1 : 0, nbuf, 0, 3);
			raf.write(nbuf, 0, 3);

			BufferUtils.intToByteArray(contextHDS.timescale, nbuf, 0, 4);
			raf.write(nbuf);

			raf.write(1);

			raf.write(fragmentRunEntryTable.getBytes());
			raf.write(0);

			// Merges consecutive shifted entries with similar durations into run entries, so the
			// count written next can be lower than entryCount.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, contextHDS.fragmentTolerance);

			// fragment run entry count
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), nbuf, 0, 4);
			raf.write(nbuf);
			
			for (FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				// First Fragment
				BufferUtils.longToByteArray(fragmentEntry.id, nbuf, 0, 4);
				raf.write(nbuf);

				long start = fragmentEntry.startTime;
				// Scales start and duration by the same factor. Despite its name, startMS is in
				// timescale units. With scale 90.0, a start of 4000 becomes 360000 and a duration
				// of 2002 becomes 180180.
				long startMS = Math.round(scaleFactor * start);
				
				int duration = (int) Math.round(scaleFactor * fragmentEntry.duration);
				
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 84 - 49), fragmentEntry.id, start, startMS, fragmentEntry.duration, duration));
				
				BufferUtils.longToByteArray(startMS, bbuf, 0, 8);
				raf.write(bbuf);
				
				BufferUtils.intToByteArray(duration, nbuf, 0, 4);
				raf.write(nbuf);
			}
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-54 + 91, ""), fragmentEntries.totalDuration));
			

			// The fragment table is closed before the outer box, so the outer size is filled last,
			// once every byte is in place.
			raf.writeAtomSize(posFragmentTable);
			raf.writeAtomSize(posStart);

			// The buffer is closed before its bytes are read out with toArray.
			raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-61 - 62, ""), FileChunk.getChars(663 / 145, ""), streamName), e);
			e.printStackTrace();
			return null;
		}
		
		if (raf != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.data = raf.toArray();
			abstData.startTimecode = startTimecode;
			abstData.stopTimecode = stopTimecode;
		}
		
		return raf.toArray();
	}
	
	
	/**
	 * Holder for bootstrap box bytes together with the start and stop timecodes they cover. Both
	 * timecodes default to -1.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startTimecode = -1;
		long stopTimecode = -1;
	}

	
	/**
	 * Run-length packs shifted entries. A new fragment entry starts only for the first entry, or
	 * when a duration differs by more than fragmentTolerance from the duration of the last entry
	 * that was emitted. With tolerance 20, durations 2000, 2015 and 2030 give two entries, since
	 * 2030 is 30 away from 2000. The drift therefore builds up against the last emitted duration,
	 * not against the entry just before. totalDuration sums every entry, merged ones included.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int fragmentTolerance)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();

		long totalDuration = 0;
		long prevDuration = -1;

		for (DvrMbrShiftedEntry entry : entries)
		{
			long duration = entry.stop - entry.start;

			totalDuration += duration;

			if (prevDuration == -1 || Math.abs(duration - prevDuration) > fragmentTolerance)
			{
				long startTime = entry.start;
				FragmentEntry fragmentEntry = new FragmentEntry(entry.index + 1, startTime, duration);
				fragmentEntries.entries.add(fragmentEntry);
				prevDuration = duration;
			}
		}

		fragmentEntries.totalDuration = totalDuration;

		return fragmentEntries;
	}
	
	/**
	 * Builds one playable chunk from matched DVR chunks. At least one of the video pair or audio
	 * pair must have both its entry and its chunk, or null is returned. The time range comes from
	 * the video entry when there is one, otherwise from the audio entry. tcofset moves every
	 * timecode. Blocks are added in a fixed order: header, video config, audio config, video
	 * packets, audio packets, data packets. Video and audio are not interleaved by time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int chunkId, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk,
			DvrManifestEntry dataEntry, DvrChunk dataChunk, long tcofset)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(appCtx);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 37 * 47), Base64.valueOf("", 39 - 5), dvrStreamStore.getContextStr(), chunkId, videoEntry, audioEntry, dataEntry, tcofset));

		boolean hasVideo = false;
		boolean hasAudio = false;
		if (videoEntry != null && videoChunk != null)
			hasVideo = true;

		if (audioEntry != null && audioChunk != null)
			hasAudio = true;

		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = 1;

		long startTC = 0;
		long stopTC = 0;
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTC = videoEntry.getStartTimecode();
				stopTC = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTC = audioEntry.getStartTimecode();
				stopTC = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk liveChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		// The duration stays in the entry's own units and is stored unscaled.
		long duration = stopTC - startTC;
	
		liveChunk.setStartTimecode(startTC + tcofset);
		liveChunk.setCacheable(false);
		liveChunk.setEncUrl(null);
		liveChunk.setEncRepeaterBytes(null);
		liveChunk.setStreamMode(streamMode);
		liveChunk.setDuration(duration);
		
		if (audioChunk != null)
			liveChunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if (videoChunk != null)
			liveChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		/**
		 * add header block here
		 */
		byte[] blockHeader = new byte[8];
		// The header holds 8 bytes: the first 4 are a size slot filled at the end, and the next 4
		// are copied from this string's bytes, which must therefore give at least 4 bytes.
		byte[] fixed = FileChunk.getChars(-72 + 87, "").getBytes();
		System.arraycopy(fixed, 0, blockHeader, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, blockHeader, 0, blockHeader.length, startTC + tcofset);
		// The header is added before any media so that it is block 0. The size patch at the end
		// relies on that position.
		encryptAndAddTSHolder(liveChunk, tsHolder);

		List<AMFPacket> vpackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			vpackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, tcofset);
		List<AMFPacket> apackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			apackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, tcofset);
		List<AMFPacket> dpackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dpackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, tcofset);

		/**
		 * write VIDEO CODECCONFIG packet here
		 */
		if (vpackets != null && (!vpackets.isEmpty()))
		{
			// The first video packet serves only as the source for the config holder. If its codec
			// is not H.264, or it carries no decodable config, no config holder is added. Because
			// the media loop starts at index 1, packet 0 is not written either.
			SanJosePacketHolder packetHolder = generateVideoConfigHolder(startTC + tcofset, vpackets.get(0));
			if (packetHolder != null)
			{
				addPacketHolder(liveChunk, packetHolder);
			}
		}
		/**
		 * write AUDIO CODECCONFIG packet here
		 */
		if (apackets != null && (!apackets.isEmpty()))
		{
			// Same rule for audio: packet 0 feeds generateAudioConfigHolder, and a config holder
			// is added only for AAC with decodable config.
			SanJosePacketHolder packetHolder = generateAudioConfigHolder(startTC + tcofset, apackets.get(0));
			if (packetHolder != null)
			{
				addPacketHolder(liveChunk, packetHolder);
			}
		}
		
		if (vpackets != null && (!vpackets.isEmpty()))
		{
			// Starts at 1 because packet 0 was used only to build the config holder above.
			for (int i = 1; i < vpackets.size(); i++)
			{
				SanJosePacketHolder packetHolder = toPacketHolder(vpackets.get(i), 0);
				addPacketHolder(liveChunk, packetHolder);
			}
		}
		if (apackets != null && (!apackets.isEmpty()))
		{
			for (int i = 1; i < apackets.size(); i++)
			{
				SanJosePacketHolder packetHolder = toPacketHolder(apackets.get(i), 0);
				addPacketHolder(liveChunk, packetHolder);
			}
		}
		if (dpackets != null && (!dpackets.isEmpty()))
		{
			// Data packets have no config packet, so the loop starts at index 0.
			for (int i = 0; i < dpackets.size(); i++)
			{
				SanJosePacketHolder packetHolder = toPacketHolder(dpackets.get(i), 0);
				addPacketHolder(liveChunk, packetHolder);
			}
		}

		// write the total chunk size into the header block
		LiveStreamingSanJoseBlock block = liveChunk.getBlockList().get(0);
		// Writes the chunk's final total size into the first 4 bytes of the header block, in
		// place, now that every block has been added.
		BufferUtils.longToByteArray(liveChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 874 / 168), FileChunk.getChars(-20 + 40, ""), dvrStreamStore.getContextStr(), liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));

		return liveChunk;
	}

	/*
	 * 
	 * Returns a header packet which contains the video codec configuration
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long dstTimecode, AMFPacket srcPacket)
	{
		SanJosePacketHolder packetHolder = null;
		SanJosePacketHolder srcPacketHolder = toPacketHolder(srcPacket, 0);
		if (srcPacketHolder.getCodec() == IVHost.CODEC_VIDEO_H264)
		{
			MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) srcPacketHolder.getCodecInfo();

			if (codecInfo == null)
				return null;

			byte[] codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;

			byte[] avcCtag = new byte[codecConfig.length + 5];
			avcCtag[0] = 0x17;
			avcCtag[1] = 0x00;
			System.arraycopy(codecConfig, 0, avcCtag, 5, codecConfig.length);
			AMFPacket videoConfigPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, avcCtag.length);
			videoConfigPacket.setAbsTimecode(dstTimecode);
			videoConfigPacket.addData(avcCtag, 0, avcCtag.length);

			packetHolder = new SanJosePacketHolder(videoConfigPacket, IVHost.CONTENTTYPE_VIDEO, IVHost.CODEC_VIDEO_H264, false, dstTimecode);
		}

		return packetHolder;
	}

	/*
	 * 
	 * Returns a header packet which contains the audio codec configuration
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long dstTimecode, AMFPacket srcPacket)
	{
		SanJosePacketHolder packetHolder = null;
		SanJosePacketHolder srcPacketHolder = toPacketHolder(srcPacket, 0);
		if (srcPacketHolder.getCodec() == IVHost.CODEC_AUDIO_AAC)
		{
			MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) srcPacketHolder.getCodecInfo();

			if (codecInfo == null)
				return null;

			byte[] codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;

			byte[] avcAtag = new byte[codecConfig.length + 2];
			avcAtag[0] = (byte) 0xAF;
			avcAtag[1] = 0x00;
			System.arraycopy(codecConfig, 0, avcAtag, 2, codecConfig.length);
			AMFPacket audioConfigPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, avcAtag.length);
			audioConfigPacket.setAbsTimecode(dstTimecode);
			audioConfigPacket.addData(avcAtag, 0, avcAtag.length);

			packetHolder = new SanJosePacketHolder(audioConfigPacket, IVHost.CONTENTTYPE_AUDIO, IVHost.CODEC_AUDIO_AAC, false, dstTimecode);
		}

		return packetHolder;
	}
	
	
	
	/**
	 * Wraps an AMF packet in a holder whose timecode is the packet's absolute timecode plus
	 * dstTimecode; every caller in this class passes 0. Codec info is decoded and attached only
	 * for codec-config packets: H.264 from the AVCC after a 5-byte prefix, and AAC from the config
	 * after a 2-byte prefix. Audio and video packets that are not config packets get a holder with
	 * no codec info.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket packet, long dstTimecode)
	{
		long ts = packet.getAbsTimecode();
		boolean isCodecConfig = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet));
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);

		int type = packet.getType();

		int codec = 0;
		if (type == IVHost.CONTENTTYPE_AUDIO)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == IVHost.CONTENTTYPE_VIDEO)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, ts + dstTimecode);
		packetHolder.setKey(isKey);
		
		if (isCodecConfig)
		{
			if ((type == IVHost.CONTENTTYPE_VIDEO) && (codec == IVHost.CODEC_VIDEO_H264))
			{
				H264CodecConfigInfo configInfo = null;

				// Needs at least one byte after the 5-byte prefix before decodeAVCC is called.
				if (packet.getSize() > 5)
					configInfo = H264Utils.decodeAVCC(packet.getData(), 5);

				if (configInfo != null)
				{
					// Keeps only the bytes after the prefix, so a 45-byte packet stores 40 bytes
					// of config.
					byte codecConfig[] = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
					codecInfoVideo.setVideoLevel(configInfo.levelIDC);
					codecInfoVideo.setVideoProfile(configInfo.profileIDC);

					codecInfoVideo.setVideoWidth(configInfo.width);
					codecInfoVideo.setVideoHeight(configInfo.height);
					codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
					
					codecInfoVideo.setFrameRate(configInfo.frameRate);
					codecInfoVideo.setCodecConfig(codecConfig);
					
					packetHolder.setCodecInfo(codecInfoVideo);
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (codec == IVHost.CODEC_AUDIO_AAC)
				{
					// Needs the 2-byte prefix plus at least 2 bytes of config.
					if (packet.getSize() >= 4)
					{
						AACFrame frameInfo = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						if (frameInfo != null)
						{
							byte codecConfig[] = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
							codecInfoAudio.setAudioObjectType(frameInfo.getProfileObjectType());
							codecInfoAudio.setAudioSamplesPerFrame(frameInfo.getSampleCount());
							codecInfoAudio.setAudioChannels(frameInfo.getChannels());
							codecInfoAudio.setAudioSampleFrequency(frameInfo.getSampleRate());
							codecInfoAudio.setCodecConfig(codecConfig);
							packetHolder.setCodecInfo(codecInfoAudio);
						}
					}
				}
				else if (codec == IVHost.CODEC_AUDIO_MP3)
				{
					if (packet.getSize() >= 5)
					{
						byte[] srcb = new byte[4];

						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(packet.getData(), 1, srcb, 0, 4);
						// Reads the 4 header bytes that follow the 1-byte tag prefix. A return
						// value of 0 means no header was found, and that skips the decode.
						int header = MP3BufferedDecoder.syncHeader((byte) 0x00, srcb, mp3HeaderData);

						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
							int audioChannels = 2;
							// Only mode 3 means one channel. Every other mode keeps the default of
							// 2.
							switch (mp3HeaderData.h_mode)
							{
								case 0: // Stereo
									audioChannels = 2;
									break;
								case 1: // jointstereo
									audioChannels = 2;
									break;
								case 2: // dualchannel
									audioChannels = 2;
									break;
								case 3: // SingleChannel
									audioChannels = 1;
									break;
							}
							
							MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(audioChannels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}

		return packetHolder;
	}

	
	
	/**
	 * Manifest
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(appCtx);

		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(47 + 118, ""), Base64.valueOf("", 64 + 110), dvrStreamStore.getContextStr()));
				return null;
			}
			
			long firstStartTimecode = entries.get(0).getStartTimecode();

			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry manifestRecord = manifest.getCodecEntryForTime(firstStartTimecode);
			if (manifestRecord != null && manifestRecord instanceof  DvrManifestCodecEntry)
				codecEntry = manifestRecord;
			
			
			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry manifestRecord2 = manifest.getMetadataEntryForTime(firstStartTimecode);
			if (manifestRecord2 != null && manifestRecord2 instanceof DvrManifestOnMetadataEntry)
				onMetaDataEntry = manifestRecord2;
			
			String playlistBuf = getPlaylistF4M(appCtx, dvrStreamStore, dvrStreamStore.getStreamName(), entries, codecEntry, onMetaDataEntry, request);

			if (debug)
				System.out.println(FileChunk.getChars(31 * 11, "") + playlistBuf);

			return playlistBuf;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 7 * 63), Base64.valueOf("", 276 / 40), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Copies the metadata bytes into a new buffer so that the packet does not share the record's
	 * array. When the data is null or empty, the packet has no data buffer. The record must be
	 * non-null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadata)
	{
		byte[] data = null;
		AMFPacket p = new AMFPacket();

		data = metadata.getData();
		if (data != null)
		{
			int len = data.length;
			if (len > 0)
			{
				byte[] nbuf = new byte[len];
				System.arraycopy(data, 0, nbuf, 0, len);
				p.setDataBuffer(nbuf);
			}
		}
		return p;
	}
	
	/**
	 * A serialized metadata block, with the offset and length of the AMF payload inside it.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int h, int w)
		{
			height = h;
			width = w;
		}
	}
	
	
	
	/**
	 * True only when there is a block with a positive payload size, so a null holder counts as
	 * absent.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return (mbh != null && mbh.block != null && mbh.bsize > 0);
	}

	/**
	 * Serializes a metadata record into a block with timecode dstTC. The payload is taken to start
	 * 11 bytes in and to stop before the last 4 bytes, so a 111-byte block gives bsize 96. Returns
	 * null when there is no record.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metaRecord, long dstTC)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();

		if (metaRecord == null)
			return null;
		
		AMFPacket packet = createAMFPacketFromMetadataRecord(metaRecord);
		if (packet == null)
			return null;
		
		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, false, dstTC);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		mbh.boffset = 19-8;
		mbh.bsize = mbh.block.length - (mbh.boffset + 4);
		
		// check for a leading zero byte in the first field
		int idx = 0;
		if (mbh.block[mbh.boffset+idx] == 0)
		{
			idx++;
		}
		return mbh;
	}

	/**
	 * Reads width and height from the second value of the AMF payload. That value can be an AMF
	 * object (type 3) or a mixed array (type 8). A parse failure is swallowed, and any other
	 * layout returns 0 by 0, which callers treat as no dimensions.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dimension = new DimensionHolder(0, 0);
		
		if (mbh != null && mbh.block != null)
		{
			AMFDataList mdobj = null;

			try
			{
				mdobj = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
			}
			catch (Exception e)
			{
			}

			if (mdobj != null)
			{
				if (mdobj.size() >= 2)
				{
					int t1 = mdobj.getType(1);
					if (t1 == 3)
					{
						AMFDataObj data = (AMFDataObj) mdobj.get(1);
						dimension.width = data.getInt(FileChunk.getChars(26 - 16, ""));
						dimension.height = data.getInt(Base64.valueOf("", 53 * 59));
					}
					else if (t1 == 8)
					{
						AMFDataMixedArray data = (AMFDataMixedArray) mdobj.get(1);
						dimension.width = data.getInt(FileChunk.getChars(-49 - 20, ""));
						dimension.height = data.getInt(FileChunk.getChars(14 - -2, ""));
					}
				}
			}
		}
		
		return dimension;
	}


	/**
	 * Builds manifest text for one stream: a header, optional dimensions, media names and URL,
	 * then either a live entry or a duration, a media line and optional metadata. Returns null for
	 * an empty entry list or on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, String clientId, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecRecord, DvrManifestOnMetadataEntry metaRecord, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;
		
		boolean debug = false;
		if (appCtx != null)
			debug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose contextHDS = createContext(appCtx);
		
		try
		{
			long playlistStart = 0;
			
			// Live output needs both the store and the request to be live. That choice picks
			// between the live and recorded names taken from the context.
			boolean isLive = dvrStreamStore.isLive() && request.isLiveRequest();
			if (request != null)
				playlistStart = request.getPlaylistStart();
			
			String baseHLSStreamName = isLive ? contextHDS.liveName : contextHDS.vodName;

			long startTimecode = 0;
			long stopTimecode = 0;
			int durationSec = 0;

			int N = entries.size();
			// With a single entry, the start, stop and duration stay 0. Otherwise milliseconds are
			// truncated to seconds: entries from 5000 to 65000 give 5, 65 and a duration of 60.
			if (N > 1)
			{
				DvrManifestEntry entryFirst = entries.get(0);
				startTimecode = (entryFirst.getStartTimecode()) / 1000;
				
				DvrManifestEntry entryLast = entries.get(N - 1);
				stopTimecode = (entryLast.getStopTimecode()) / 1000;
				
				durationSec = (int) (stopTimecode - startTimecode);

				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 6 - -57), entryFirst));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 13 + 3), entryLast));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-14 + 81, ""), startTimecode, stopTimecode, durationSec));
				}
			}

			StringBuffer buf = new StringBuffer();
			DimensionHolder dimension = new DimensionHolder(0, 0);
			
			String end = Base64.valueOf("", 92 - 49);
			
			// Dimensions from the codec record take priority. The metadata block is read only when
			// either value is still missing.
			if (codecRecord != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecRecord.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					dimension.width = videoCodecInfo.getVideoWidth();
					dimension.height = videoCodecInfo.getVideoHeight();
				}
			}
			
			// When conversion succeeds, the timecode given to the metadata block is the request's
			// playlist start in the DVR timescale, not the raw value.
			if(request != null){
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, request);
				if(scaledRequest != null){
					playlistStart = scaledRequest.getPlaylistStart();
				}
			}
			MetaBlockHolder mbh = buildMetaBlockHolder(metaRecord, playlistStart);
			
			if ((dimension.height <= 0 || dimension.width <= 0) && hasMetaBlock(mbh))
			{
				dimension = readDimensions(mbh);
			}


			String mbhStr = null;
			// The metadata payload, without the wrapper bytes, is base64-encoded into the
			// manifest.
			if (hasMetaBlock(mbh))
				mbhStr = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

			
			buf.append(Base64.valueOf("", 290 / 77));
			
			buf.append(FileChunk.getChars(47 * 29, "") + contextHDS.version + FileChunk.getChars(115 - 48, "") + "\n");

			if (clientId != null)
			{
				buf.append(Base64.valueOf("", 17 * 43) + passThrough(clientId) + FileChunk.getChars(61 * 31, "") + "\n");
			}
			if (dimension.width > 0 && dimension.height > 0)
			{
				buf.append(Base64.valueOf("", 120 - 107) + dimension.width + FileChunk.getChars(17 * 17, "") + "\n");
				buf.append(Base64.valueOf("", -81 + 125) + dimension.height + FileChunk.getChars(623 / 91, "") + "\n");
			}
			buf.append(Base64.valueOf("", 43 * 63) + contextHDS.mediaId + Base64.valueOf("", 446 / 106) + "\n");
			
			buf.append(FileChunk.getChars(214 / 39, "") + baseHLSStreamName + Base64.valueOf("", 51 * 49) + "\n");
			buf.append(FileChunk.getChars(115 - 79, "") + contextHDS.mediaUrl + FileChunk.getChars(33 - -46, "") + "\n");
			
			String valueRecorded = "";
			String hdsRandomStringEntry = FileChunk.getChars(14 - 3, "");
			// Unless the context version equals this fixed value, the live entry is formatted from
			// the store's storage window. A window of zero or less is written as -1.
			if(!Base64.valueOf("", 1090 / 243).equals(contextHDS.version)){
		 		int fs = dvrStreamStore.getDvrStorageWindowSeconds();
		 		
		 		if(fs <= 0){
		 			fs = -1;
		 		}
		 		
		 		hdsRandomStringEntry = String.format(Base64.valueOf("", 170 / 47), fs);
			}

			if (isLive)
				buf.append("\t" + hdsRandomStringEntry + "\n");
			else
				buf.append(FileChunk.getChars(649 / 146, "") + durationSec + Base64.valueOf("", 119 / 39) + "\n");
				
			// Fixed bitrate value substituted into both templates below.
			int bitrate = 125000;			
			String dimensionVal = "";
			
			if (dimension.width > 0 && dimension.height > 0)
				dimensionVal = Base64.valueOf("", 82 + 58) + dimension.width + Base64.valueOf("", 857 / 249) + dimension.height + FileChunk.getChars(43 + 5, "");
			
			// The store string is inserted first. Then replaceStartTimecode substitutes the
			// bitrate, not a timecode, and strips its second token.
			buf.append(FileChunk.getChars(47 - -28, "") + dimensionVal + valueRecorded + Base64.valueOf("", 328 / 52) + replaceStartTimecode(FileChunk.getChars(-25 - -40, "").replace("", getStoreRandomString(dvrStreamStore)), bitrate) + Base64.valueOf("", -62 - -21) + "\n");
			
			if (mbhStr != null)
				buf.append(FileChunk.getChars(19 - 47, "") + mbhStr + Base64.valueOf("", 3 * 47) + "\n");

			buf.append(Base64.valueOf("", 284 / 50));
			// replaceEndTimecode substitutes only the bitrate, so startTimecode has no effect on
			// this line.
			buf.append(Base64.valueOf("", 47 - 59) + end + FileChunk.getChars(79 - 57, "") + replaceEndTimecode(Base64.valueOf("", 24 - 58), startTimecode, bitrate) + Base64.valueOf("", 1149 / 215) + "\n");
			
			buf.append(FileChunk.getChars(57 * 25, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 1645 / 241), buf.toString()));

			return buf.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 45 * 53), FileChunk.getChars(43 * 11, ""), clientId), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * A new context is built from the DVR properties on every call, so property changes take
	 * effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties wmsProperties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSanJose(wmsProperties, appContext);
	}

	/**
	 * Puts the decimal bitrate in place of its token; the timecode argument does not change the
	 * result.
	 */
	private final String replaceEndTimecode(String str, long timecode, long bitrate)
	{
		return str.replace(FileChunk.getChars(37 * 21, ""), "" + bitrate);
	}
	
	/**
	 * Puts the decimal value in place of one token and removes a second token.
	 */
	private final String replaceStartTimecode(String str, long timecode)
	{
		return str.replace(Base64.valueOf("", 31 * 53), "" + timecode).replace(FileChunk.getChars(33 * 25, ""), "");
	}

	/**
	 * Returns the name unchanged.
	 */
	private final String passThrough(String playlistName)
	{
		return playlistName;
	}

	
	
	
	/**
	 * Builds one manifest that covers every stream in the index. bitrateList and streamNames are
	 * matched by position, and each bitrate must be a Long. Each stream contributes its own media
	 * entry, while the header is built after the loop because it needs values gathered from all
	 * streams: the largest dimensions, combined live state, shortest duration and smallest storage
	 * window. A missing store, no entries or no shifted entries for any stream makes the whole
	 * result null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String clientId, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String playlistName, IHTTPStreamerSanJoseIndex playlistIndex, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignmentInfo)
	{

		boolean isLive = true;
		if(request != null){
			isLive = request.isLiveRequest();
		}

		boolean debug = isDebug(appCtx);
		DvrPlayerAdapterContextSanJose contextHDS = createContext(appCtx);
		StringBuffer playlistBuffer = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-12 - 44, ""), Base64.valueOf("", 1276 / 209), request, appInstance.getName(), dvrSessionInfo, playlistName));

		long playlistDurationSec = -1;

		try
		{
			DimensionHolder dimension = new DimensionHolder(0, 0);
			List bitrateList = playlistIndex.getBitrates();
			List streamNames = playlistIndex.getStreamNames();

			int dvrStorageWindowSeconds = 0;
			
			StringBuffer value = new StringBuffer();
			// Each pass resolves the DVR store for this stream's version name under the session's
			// manager.
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder streamDimension = new DimensionHolder(0, 0);

				String streamName = (String) streamNames.get(i);
				String dvrStreamName = dvrSessionInfo.getStreamVersionName(streamName, true);

				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), dvrStreamName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-8 - 8, ""), Base64.valueOf("", 55 * 49), streamName));
					return null;
				}
				// One recorded stream is enough to make the whole manifest recorded.
				if (!dvrStreamStore.isLive())
					isLive = false;

				
				DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
				if (alignmentInfo != null)
					playlistAlignmentEntry = alignmentInfo.get(dvrStreamStore.getStreamName());

				IDvrManifest manifest = dvrStreamStore.getManifest();

				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, scaledRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 312 / 59), FileChunk.getChars(45 * 57, ""), dvrStreamStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, entries, request, playlistAlignmentEntry);
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;
					
				
				DvrManifestCodecEntry codecRecord = null;
				DvrManifestCodecEntry manifestRecord = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				if (manifestRecord != null && manifestRecord instanceof  DvrManifestCodecEntry)
					codecRecord = manifestRecord;

				DvrManifestOnMetadataEntry metaRecord = null;
				DvrManifestOnMetadataEntry manifestRecord2 = manifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
				if (manifestRecord2 != null && manifestRecord2 instanceof  DvrManifestOnMetadataEntry)
					metaRecord = manifestRecord2;

				
				String backboneName = Base64.valueOf("", 282 / 87);

				if (dvrStreamStore.hasVideo() && codecRecord != null)
				{
					MediaCodecInfoVideo videoCodecInfo = codecRecord.getVideoCodec();
					if (videoCodecInfo != null && videoCodecInfo.isVideo())
					{
						streamDimension.width = videoCodecInfo.getVideoWidth();
						streamDimension.height = videoCodecInfo.getVideoHeight();
					}
				}
				
				MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metaRecord, scaledRequest.getPlaylistStart());

				if (dvrStreamStore.hasVideo())
				{
					// Metadata dimensions replace the codec ones only when their width is larger,
					// and the height is taken along with the width.
					if ((streamDimension.width <= 0 || streamDimension.height <= 0) && hasMetaBlock(metaBlockHolder))
					{
						DimensionHolder md = readDimensions(metaBlockHolder);
						if(md.width > streamDimension.width){
							streamDimension.width = md.width;
							streamDimension.height = md.height;
						}
					}
				}
				
				String mbhStr = null;
				if (hasMetaBlock(metaBlockHolder))
					mbhStr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				long startTimecode = 0;
				int durationSec = 0;

				int N = shiftedEntries.size();
				if (N > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(N - 1).stop;
					
					// Converts milliseconds to whole seconds by integer division: a start of 0 and
					// a stop of 119500 give a start of 0 and a duration of 119.
					startTimecode = Math.round(start) / 1000;
					durationSec = Math.round((stop - start) / 1000L);
				}
				// The first stream sets the duration, and later positive values keep the minimum,
				// so 120, 118 and 125 give 118. If the first duration is 0, it stays 0.
				if(playlistDurationSec == -1){
					playlistDurationSec = durationSec;
				}
				if(playlistDurationSec > 0){
					playlistDurationSec = Math.min(playlistDurationSec, durationSec);
				}
				
				long targetBitrateLn = (Long) bitrateList.get(i);
				// Divides by 1024 and floors at 1: 800000 gives 781, and 500 gives 1.
				long targetBitrateKBLn = (targetBitrateLn / 1024);
				if(targetBitrateKBLn <=0){
					targetBitrateKBLn = 1;
				}
				String targetBitrate = targetBitrateLn + "";
				String targetBitrateKB = targetBitrateKBLn + "";
				
				String dimensionVal = "";
				if (streamDimension.width > 0 && streamDimension.height > 0)
				{
					dimensionVal = FileChunk.getChars(755 / 195, "") + streamDimension.width + FileChunk.getChars(967 / 227, "") + streamDimension.height + Base64.valueOf("", 15 + 58);
				
					// The header keeps the largest width and the largest height separately, so the
					// two can come from different streams.
					if (streamDimension.width > dimension.width)
						dimension.width = streamDimension.width;
				
					if (streamDimension.height > dimension.height)
						dimension.height = streamDimension.height;
				}
				
				// Keeps the smallest positive storage window of all streams. Zero means none was
				// seen, and it is written as -1 below.
				int fs = dvrStreamStore.getDvrStorageWindowSeconds();
	
				if(fs > 0 ){
					if(dvrStorageWindowSeconds == 0){
						dvrStorageWindowSeconds = fs;
					}
					else{
						dvrStorageWindowSeconds = Math.min(dvrStorageWindowSeconds, fs);
					}
				}
				
				// The tag is built from the bitrate, so streams that share a bitrate share a tag.
				String strTag1 = Base64.valueOf("", 770 / 113) + targetBitrate;
				playlistBuffer.append(FileChunk.getChars(31 - 47, "") + strTag1 + Base64.valueOf("", -56 - 53) + backboneName + Base64.valueOf("", -4 - 33) + replaceEndTimecode(FileChunk.getChars(1329 / 194, ""), startTimecode, targetBitrateLn) + Base64.valueOf("", -10 - 37) + "\n");
				
			    // As in the single-stream manifest, the store string is inserted and
			    // replaceStartTimecode substitutes the bitrate.
			    playlistBuffer.append(String.format(Base64.valueOf("", 716 / 185), strTag1, dimensionVal, targetBitrateKB, replaceStartTimecode(Base64.valueOf("", 41 * 5).replace("", getStoreRandomString(dvrStreamStore)), targetBitrateLn)) + "\n");
				
			    if (mbhStr != null) {
	    			playlistBuffer.append(Base64.valueOf("", 53 * 27) + mbhStr + Base64.valueOf("", 51 * 15) + "\n");
	    		}
		    	playlistBuffer.append(FileChunk.getChars(72 + 20, ""));
			}
			
			// The header is assembled here, after the loop, because it depends on values gathered
			// from every stream.
			value.append(Base64.valueOf("", 575 / 119));
				
			value.append(Base64.valueOf("", 47 * 13) + contextHDS.version + Base64.valueOf("", 197 / 51) + "\n");
			if(playlistName != null)
				value.append(Base64.valueOf("", 358 / 67) + passThrough(playlistName) + Base64.valueOf("", 72 + 17) + "\n");
			if (dimension.width > 0 && dimension.height > 0){
				value.append(Base64.valueOf("", 1327 / 250) + dimension.width + FileChunk.getChars(13 * 57, "") +  "\n");				
				value.append(Base64.valueOf("", 146 / 38) + dimension.height + Base64.valueOf("", 1759 / 252) +  "\n");
			}

			value.append(FileChunk.getChars(81 - 32, "") + contextHDS.mediaId + Base64.valueOf("", 55 * 9) + "\n");
			
			String hlsStreamName = isLive ? contextHDS.liveName : contextHDS.vodName;
			
			value.append(FileChunk.getChars(731 / 206, "") + hlsStreamName + FileChunk.getChars(42 - 8, "") + "\n");
			value.append(FileChunk.getChars(24 + 14, "") + contextHDS.mediaUrl + FileChunk.getChars(188 / 42, "") + "\n");

			String hdsRandomString = FileChunk.getChars(8 + 46, "");
			
			// Same version rule as the single-stream manifest: unless the version matches, the
			// live entry carries the smallest storage window, or -1 when there is none.
			if(!FileChunk.getChars(175 / 53, "").equals(contextHDS.version)){
				if (dvrStorageWindowSeconds <= 0)
					dvrStorageWindowSeconds = -1;
				
				hdsRandomString = String.format(FileChunk.getChars(591 / 184, ""), dvrStorageWindowSeconds);
			}
			
			if(isLive){
				value.append("\t" + hdsRandomString + "\n");
			}
			else{
				value.append(Base64.valueOf("", 34 - 35) + playlistDurationSec + Base64.valueOf("", 8 - 19) + "\n");
			}

			// The per-stream entries built in the loop go after the header.
			value.append(playlistBuffer);
			
			value.append(FileChunk.getChars(-28 - -24, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 928 / 233), value.toString()));

			return value.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 244 / 54), Base64.valueOf("", -23 - -56), clientId), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * One fragment run entry: id is the 1-based fragment number, and startTime and duration stay
	 * unscaled until buildAbstBytes scales them.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long time, long duration)
		{
			this.id = id;
			startTime = time;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.valueOf("", 5 * 61), id, startTime, duration);
		}
	}

	/**
	 * Result of buildFragmentEntries. totalDuration sums every shifted entry, including those
	 * merged into an earlier run.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		public long totalDuration;

		@Override
		public String toString()
		{
			return String.format(Base64.valueOf("", 51 - 42), entries.size(), totalDuration);
		}
	}
	

	/**
	 * The store must be a DvrStreamStoreBase, or the cast throws. A null store gives the empty
	 * string, so the replace calls in the manifest builders then receive "".
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore){
		String styreRandomString = "";
		if(dvrStreamStore != null){
 			styreRandomString = ((DvrStreamStoreBase)dvrStreamStore).getSanJoseRandomString();
		}
 		
		return styreRandomString;
	}
	
	
}
