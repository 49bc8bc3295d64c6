/*
 * Supplies the shared logic that DVR player adapters use to turn a recorded or live DVR stream
 * into playlist entries. Callers can resolve a stream version, build a playlist request through a
 * configurable delegate, and check that a store's manifest has entries for the request. They can
 * then fetch manifest entries for the chosen track and shift them onto a multi-bitrate playlist
 * alignment. Diagnostic flags are read from the HTTP context properties and then from the
 * application's DVR properties, the later source winning. Helpers also estimate bitrate and
 * duration, look up a session's alignment, and parse a chunk's DVR header atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses inherit the entry gathering, alignment shifting and request building here; the debug
 * fields are defaults that properties can override per call.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	/**
	 * Passed as the first format argument of the warning logged when a stream store has no DVR
	 * manager.
	 */
	private static final Object noDvrManagerFormat = Base64.valueOf("", 17 * 49);

	/**
	 * Defaults for the three diagnostic switches; each is used only when no property overrides it.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		// The field is the fallback; the HTTP context property overrides it, and the app
		// instance's DVR property overrides that, so the DVR setting wins when both are set.
		boolean result = debug;
		if (httpContext != null) {
			WMSProperties props = httpContext.getProperties();
			result = props.getPropertyBoolean(Base64.valueOf("", 41 * 27), result);
			result = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.valueOf("", 80 + 57), result);
		}
		return result;
	}
	
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpContext) {
		// Same layering as isDebug: field default, then HTTP context property, then DVR property
		// last.
		boolean result = debugDvrShifted;
		if (httpContext != null) {
			WMSProperties props = httpContext.getProperties();
			result = props.getPropertyBoolean(Base64.valueOf("", -15 - -13), result);
			result = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.valueOf("", 85 + 90), result);
		}
		return result;
	}
	
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext httpContext) {
		// Same three-level lookup; it gates the extra store dump done when an aligned entry cannot
		// be found.
		boolean result = debugDvrDetailsOnRecordDNE;
		if (httpContext != null) {
			WMSProperties props = httpContext.getProperties();
			result = props.getPropertyBoolean(FileChunk.getChars(56 - 53, ""), result);
			result = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.valueOf("", 53 * 25), result);
			
		}
		return result;
	}

	public String determineStreamVersion(IDvrStreamManager dvrStreamMgr, String streamName) {
		// Returns null when there is no manager or when none of the fallback stores exists.
		String version = null;
		IDvrStreamStore streamStore = null;
		if (dvrStreamMgr != null) {
			// Only a name that parses to a version (result above -1) is looked up directly; other
			// names skip straight to the default streaming store, then to the highest versioned
			// store.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				streamStore = dvrStreamMgr.getStreamStore(streamName);

			if (streamStore == null)
				streamStore = dvrStreamMgr.getDefaultStreamingStore();

			if (streamStore == null)
				streamStore = dvrStreamMgr.getHighestVersionedStore();

			if (streamStore != null)
				version = streamStore.getStreamName();
		}
		return version;
	}

	protected long determineDvrStartTime(long startTime, IDvrStreamStore stream) {
		// With no store there is nothing to snap to, so the requested time comes back unchanged.
		if (stream == null)
			return startTime;
		// media type 9 = video, 8 = audio
		int mediaType = IVHost.CONTENTTYPE_VIDEO;
		// Audio is chosen only for an audio-only store; a store with video, or with neither track,
		// is queried on the video track.
		if (!stream.hasVideo() && stream.hasAudio())
			mediaType = IVHost.CONTENTTYPE_AUDIO;

		return determineDvrStartTime(mediaType, startTime, stream);
	}

	protected long determineDvrEndTime(long endTime, IDvrStreamStore stream) {
		if (stream == null)
			return endTime;
		int mediaType = IVHost.CONTENTTYPE_VIDEO;
		if (!stream.hasVideo() && stream.hasAudio())
			mediaType = IVHost.CONTENTTYPE_AUDIO;

		// The end time is moved to the closest entry start time on the chosen track.
		endTime = stream.getClosestStartTime(mediaType, endTime);
		return endTime;
	}

	protected long determineDvrStartTime(int mediaType, long dvrStart, IDvrStreamStore stream) {
		if (stream == null)
			return dvrStart;

		// Without a positive storage window, minStart stays 0 and no lower bound is applied before
		// snapping.
		long minStart = 0;
		int windowSizeSeconds = stream.getDvrStorageWindowSeconds();
		if (windowSizeSeconds > 0) {
			long currentTime = stream.getPurgeController().getCurrentTime() / 1000;

			minStart = currentTime - (windowSizeSeconds * 1000);
			// A negative lower bound is clamped to 0, and a requested start earlier than the bound
			// is raised to it.
			if (minStart < 0)
				minStart = 0;
			if (dvrStart < minStart)
				dvrStart = minStart;
		}

		// The final value always comes from the store's closest start time, so it lines up with an
		// entry boundary.
		return stream.getClosestStartTime(mediaType, dvrStart);
	}

	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest dplrastered) {
		// A store that is missing or not yet loaded is never ready.
		if (streamStore == null || !streamStore.isLoaded())
			return false;

		IDvrStreamManager mgr = streamStore.getDvrManager();
		if (mgr == null) {
			// A store with no DVR manager is logged as a warning and counted as not ready.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 389 / 114), noDvrManagerFormat, streamStore));
			return false;
		}

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null) {
			return false;
		}

		if (dplrastered == null) {
			// A null request is replaced by a default one, so the count below still runs.
			dplrastered = new DvrPlaylistRequest();
		}

		// Start and end are converted into the manifest's DVR time scale before counting; if
		// conversion gives null, a default request is used.
		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dplrastered);

		if (convertedRequest == null)
			convertedRequest = new DvrPlaylistRequest();

		long startTime = convertedRequest.getPlaylistStart();
		long endTime = convertedRequest.getPlaylistEnd();
		// Video is counted whenever the store has it; otherwise the audio track is counted.
		int mediaType = IVHost.CONTENTTYPE_AUDIO;
		if (streamStore.hasVideo())
			mediaType = IVHost.CONTENTTYPE_VIDEO;
		
		int count = 0;
		// Live requests count live entries from the start time; other requests count recorded
		// entries between start and end. Ready means at least one entry.
		if (dplrastered.isLiveRequest()) {
			count = manifest.getNumberLiveEntries(mediaType, startTime);
		} else {
			count = manifest.getNumberRecordedEntries(mediaType, startTime, endTime);
		}

		return count > 0;
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest dplrastered) {
		// An empty list is not ready; otherwise every store must be ready, and the first failure
		// ends the loop.
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		for (IDvrStreamStore streamStore : streamStores) {
			if (!isPlaylistReady(streamStore, dplrastered))
				return false;
		}
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> mbrShiftedEntries) {
		long dur = 0;
		if (mbrShiftedEntries != null) {
			int size = mbrShiftedEntries.size();
			// The span runs from the first entry's start to the last entry's stop, so at least two
			// entries are needed; with entries starting at 1000 and the last stopping at 9000 it
			// returns 8000, while zero or one entry gives 0.
			if (size > 1) {
				DvrMbrShiftedEntry lastChunk = mbrShiftedEntries.get(size - 1);
				DvrMbrShiftedEntry firstChunk = mbrShiftedEntries.get(0);
				dur = lastChunk.stop - firstChunk.start;
			}
		}
		return dur;
	}

	/**
	 * Method to analyze the last maxChunks entries in the stream and calculate the average number of Bits Per Second used to reach this point in the stream.
	 * 
	 * @param stream
	 *            IDvrStreamStore - stream to analyze
	 * @param mediaType
	 *            int - video track (9) or audio track (8)
	 * @param atTime
	 *            long - time from which the recorded entries are taken
	 * @return approximate bitrate based on the file size of the chunks and the sums of their durations.
	 */
	public int calcBitrate(IDvrStreamStore stream, int mediaType, long atTime) {
		// Only the most recent five recorded entries at atTime are sampled.
		int maxChunks = 5;
		List<DvrManifestEntry> entries = stream.getManifest().getRecordedEntriesWithLimit(mediaType, atTime, maxChunks);
		return calcBitrate(entries);
	}

	public int calcBitrate(List<DvrManifestEntry> entries) {
		int bitrate = 0;
		if (entries != null && !entries.isEmpty()) {
			long size = 0;
			long high = 0;
			for (DvrManifestEntry entry : entries) {
				// Only chunk entries count toward both the byte total and the duration total;
				// other entry kinds are skipped.
				if (entry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry cEntry = (DvrManifestChunkEntry) entry;
					size += cEntry.getDvrArtifact().size;
					high += cEntry.getDuration();
				}
			}

			// Bytes become bits and durations are scaled by 1000; for example 500000 bytes over a
			// total duration of 4000 gives 500000*8*1000/4000 = 1000000. Zero total duration
			// leaves 0.
			if (high > 0)
				bitrate = (int) (size * 8 * 1000 / high);
		}
		return bitrate;
	}

	/**
	 * Gets the entries of the stream's video track, or of its audio track if there is no video, either live entries or recorded entries
	 * depending on the request.
	 * 
	 * @return List<DvrManifestEntry> entries.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore stream, DvrPlaylistRequest playlistRequest, boolean addindex) {
		// Returns null for a missing store or for a store with neither video nor audio.
		if (stream == null) {
			return null;
		}

		if (stream.hasVideo()) {
			return getEntries(IVHost.CONTENTTYPE_VIDEO, stream, playlistRequest, addindex);
		} else if (stream.hasAudio()) {
			return getEntries(IVHost.CONTENTTYPE_AUDIO, stream, playlistRequest, addindex);
		}
		return null;
	}

	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore stream, DvrPlaylistRequest playlistRequest, boolean addindex) {
		if (stream == null)
			return null;

		IDvrManifest manifest = stream.getManifest();

		// With no request, every live entry from time 0 is returned.
		if (playlistRequest == null)
			return manifest.getLiveEntries(mediaType, 0);

		List<DvrManifestEntry> entries = null;

		// Live handling needs both a live request and a store that is still live; otherwise
		// recorded entries are returned.
		boolean isLive = playlistRequest.isLiveRequest() && stream.isLive();

		// The request is converted into the manifest's DVR time scale before its start and end are
		// read.
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(stream.getManifest().getTimeMap(), playlistRequest);

		long startTime = playlistRequest.getPlaylistStart();
		// When addindex is set, the manifest widens the start, and for bounded requests the end
		// too, before entries are selected.
		if (addindex) {
			startTime = manifest.expandStartTime(mediaType, startTime);

		}

		if (isLive) {
			entries = manifest.getLiveEntries(mediaType, startTime);
		} else if (playlistRequest.hasSpecifiedEnd()) {
			long endTime = playlistRequest.getPlaylistEnd();
			if (addindex) {
				endTime = manifest.expandEndTime(mediaType, endTime);
			}
			entries = manifest.getRecordedEntries(mediaType, startTime, endTime);
		} else {
			// A request without an end returns every recorded entry from the start onward.
			entries = manifest.getRecordedEntries(mediaType, startTime);
		}

		return entries;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext) {
		// Never returns null: a missing context, app instance or DVR property set yields an empty
		// WMSProperties.
		WMSProperties props = new WMSProperties();
		if (httpContext == null)
			return props;

		IApplicationInstance appInstance = httpContext.getAppInstance();
		if (appInstance == null)
			return props;

		WMSProperties retProps = appInstance.getDvrProperties();
		if (retProps == null)
			return props;

		return retProps;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, Map<String, String> queryTerms) {
		// The base delegate is used unless a DVR property names another one for the factory to
		// create.
		DvrBasePlaylistRequestDelegate dplrDelegate = new DvrBasePlaylistRequestDelegate();

		DvrPlaylistRequest dplr = new DvrPlaylistRequest();

		WMSProperties props = getDvrProperties(httpContext);

		String delegateName = props.getPropertyStr(Base64.valueOf("", 48 - 34), "");
		if (!StringUtils.isEmpty(delegateName))
			dplrDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);

		// If the factory returns null, the blank DvrPlaylistRequest made above is returned as is.
		if (dplrDelegate != null)
			dplr = dplrDelegate.getDvrPlaylistRequest(httpContext, stream, queryTerms);

		return dplr;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> streamStores, Map<String, String> queryTerms) {
		// Same delegate choice as the single-store overload, but the delegate receives the whole
		// store list.
		DvrBasePlaylistRequestDelegate dplrDelegate = new DvrBasePlaylistRequestDelegate();

		DvrPlaylistRequest dplr = new DvrPlaylistRequest();

		WMSProperties props = getDvrProperties(httpContext);

		String delegateName = props.getPropertyStr(Base64.valueOf("", 9 * 15), "");
		if (!StringUtils.isEmpty(delegateName))
			dplrDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);

		if (dplrDelegate != null)
			dplr = dplrDelegate.getDvrPlaylistRequest(httpContext, streamStores, queryTerms);

		return dplr;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore stream) {
		// Returns null when there is no store or the store has no DVR manager.
		if (stream != null) {
			IDvrStreamManager streamMgr = stream.getDvrManager();
			if (streamMgr != null)
				return streamMgr.getEncryptionDelegate();
		}

		return null;
	}

	/**
	 * Analyzes the list of entries from a stream to be added to a play list, shifts them according to the target play list alignment
	 * 
	 * @param entries
	 *            List<DvrManifestEntry>
	 * @param pRqst
	 *            DvrPlaylistRequest - includes information about begin time, timescale system, etc
	 * @param dvrPlaylistAlignmentEntry
	 *            DvrPlaylistAlignmentEntry - if this playlist already has an alignment entry, we will pass it here so the system can align the chunk info to the existing alignment. If null,
	 *            each entry's own start and stop timecodes will be used for its start and stop times in the play list.
	 * @return List<DvrMbrShiftedEntry> mbrShiftedEntries.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, List<DvrManifestEntry> entries,
			DvrPlaylistRequest pRqst, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry) {
		// Expects a non-null entry list; an empty list returns an empty result before any
		// alignment work.
		boolean isDebugLog = isMbrShiftDebug(httpContext);

		List<DvrMbrShiftedEntry> mbrShiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		int size = entries.size();
		if (size <= 0) {
			return mbrShiftedEntries;
		}

		DvrManifestEntry firstEntry = entries.get(0);
		// The first entry's type sets the track used for every index lookup below.
		int mediaType = firstEntry.type;

		int entryInitialIndex = firstEntry.getIndex();
		int entryFinalIndex = entries.get(size - 1).getIndex();
		// Without a request, window checks use packet time with a lower bound of 0, which every
		// entry passes.
		IDvrConstants.DvrTimeScale timescale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		long timeConstraintStart = 0;

		if (pRqst != null) {
			timescale = pRqst.getTimeScale();
			timeConstraintStart = pRqst.getPlaylistStart();
		}

		if (dvrPlaylistAlignmentEntry != null) {
			List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = dvrPlaylistAlignmentEntry.getStoreItems();

			if (isDebugLog) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-62 - 34, ""), timeConstraintStart,
						timescale, pRqst));
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.valueOf("", 89 - 62), entryInitialIndex, entryFinalIndex));
				logAlignerItems(FileChunk.getChars(-55 - 56, ""), alignerItems);
			}
			// Aligner items map playlist indexes to store indexes and time deltas; each item
			// covers the run up to the next item's playlist index.
			int length = alignerItems.size();
			if (length > 0) {
				int start = 0;

				// If the entries begin after the first item, the scan goes backwards from the last
				// item to the latest one whose store index lies between 0 and the first entry's
				// index; otherwise processing starts at item 0.
				if (entryInitialIndex > alignerItems.get(0).storeIndex) {
					for (int i = length - 1; i > 0; --i) {
						if (alignerItems.get(i).storeIndex >= 0 && alignerItems.get(i).storeIndex <= entryInitialIndex) {
							start = i;
							break;
						}
					}
				}

				for (int n = start; n < length; ++n) {
					DvrPlaylistAlignmentEntry.AlignerItem ai = alignerItems.get(n);

					// An item with an alternate entry takes its chunk from that entry's store, at
					// that entry's index, starting at the item's dvrStart.
					if (ai.altEntry != null) {
						DvrMbrAlternateEntry alternateEntry = ai.altEntry;
						long chunkStart = ai.dvrStart;
						if (isEntryWithinWindow(timescale, timeConstraintStart, alternateEntry.entry) && isWithinDvrTimeWindow(timescale, timeConstraintStart, chunkStart)) {
							IDvrStreamStore streamStore = alternateEntry.store;
							DvrManifestEntry entry = streamStore.getRecordedEntryByIndex(mediaType, alternateEntry.entry.getIndex());
							if (entry != null) {
								long chunkStop = chunkStart + entry.getDuration();
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, entry, ai.playlistIndex, chunkStart, chunkStop);
								mbrShiftedEntries.add(shiftedEntry);
							} else {
								// A missing alternate entry is logged, and extra store details are
								// dumped when that diagnostic is on.
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-45 - 40, ""), mediaType,
										alternateEntry));
								if (isDebugDetailsOnRecordDNE(httpContext)) {
									WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(41 * 41, ""), pRqst));
									logAlignerStoreDetails(alignerItems, alternateEntry.store, alternateEntry.entry.getIndex());
								}
							}
						}
					} else if (n == length - 1) {
						// The last item is open-ended: it maps every entry from the larger of its
						// store index and the first requested index through the last requested
						// index.
						long baseTime = ai.delta;
						// The index shift moves store indexes onto playlist indexes; with
						// playlistIndex 20 and storeIndex 15 the shift is 5, so entry 17 becomes
						// playlist index 22.
						long shq = ai.playlistIndex - ai.storeIndex;

						int startFrom = (int) Math.max(ai.storeIndex, entryInitialIndex);

						for (int i = startFrom; i <= entryFinalIndex; ++i) {
							DvrManifestEntry entry = stream.getRecordedEntryByIndex(mediaType, i);
							if (entry == null)
								continue;
							// Times are moved by the item's delta, so the playlist keeps the
							// alignment's timeline, not the store's own.
							long chunkStart = entry.dvrStart + baseTime;
							if (isEntryWithinWindow(timescale, timeConstraintStart, entry) && isWithinDvrTimeWindow(timescale, timeConstraintStart, chunkStart)) {
								long chunkStop = chunkStart + entry.getDuration();
								long index = entry.getIndex() + shq;
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(stream, entry, index, chunkStart, chunkStop);
								mbrShiftedEntries.add(shiftedEntry);
							}
						}
					} else {
						// A middle item covers exactly the gap in playlist indexes up to the next
						// item; items at playlist indexes 10 and 14 yield store indexes storeIndex
						// through storeIndex+3.
						long ntimes = alignerItems.get(n + 1).playlistIndex - ai.playlistIndex;
						long baseTime = ai.delta;
						long shq = ai.playlistIndex - ai.storeIndex;

						for (int i = 0; i < ntimes; ++i) {
							try {
								DvrManifestEntry entry = stream.getRecordedEntryByIndex(mediaType, (int) (ai.storeIndex + i));
								if (entry == null)
									continue;
								long chunkStart = entry.dvrStart + baseTime;

								if (isEntryWithinWindow(timescale, timeConstraintStart, entry) && isWithinDvrTimeWindow(timescale, timeConstraintStart, chunkStart)) {

									long chunkStop = chunkStart + entry.getDuration();
									long index = entry.getIndex() + shq;

									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(stream, entry, index, chunkStart, chunkStop);

									mbrShiftedEntries.add(shiftedEntry);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (isDebugLog) {
				logShiftedEntries(mbrShiftedEntries);
			}
		} else {
			// With no alignment, each entry keeps its own index and start/stop timecodes, filtered
			// only by the window checks.
			for (int i = 0; i < size; ++i) {
				DvrManifestEntry entry = entries.get(i);
				if (entry == null)
					continue;
				long chunkStart = entry.getStartTimecode();
				if (isEntryWithinWindow(timescale, timeConstraintStart, entry) && isWithinDvrTimeWindow(timescale, timeConstraintStart, chunkStart)) {
					long chunkStop = entry.getStopTimecode();
					long index = entry.getIndex();
					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(stream, entry, index, chunkStart, chunkStop);
					mbrShiftedEntries.add(shiftedEntry);
				}
			}
		}

		return mbrShiftedEntries;
	}

	private final void logAlignerStoreDetails(List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore streamStore, int index) {
		// Every step is wrapped so any exception while dumping diagnostics is printed and
		// swallowed, and the caller carries on.
		try {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(FileChunk.getChars(91 + 20, ""));
			// Both tracks are looked up at the same index to show whether each has an entry there.
			DvrManifestEntry audioEntry = streamStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, index);
			DvrManifestEntry videoEntry = streamStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, index);
			logger.info(String.format(Base64.valueOf("", 15 - 31), index, audioEntry));
			logger.info(String.format(Base64.valueOf("", 57 - -5), index, videoEntry));

			if (streamStore.hasAudio()) {
				logStreamManifestDetails(streamStore, IVHost.CONTENTTYPE_AUDIO);
			}
			if (streamStore.hasVideo()) {
				logStreamManifestDetails(streamStore, IVHost.CONTENTTYPE_VIDEO);
			}

			logAlignerItems("", alignerItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void logStreamManifestDetails(IDvrStreamStore streamStore, int mediaType) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		try {
			// Used for either track despite the variable names; mediaType selects which track is
			// logged.
			DvrManifestEntry firstAudioEntry = streamStore.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry lastAudioEntry = streamStore.getManifest().getLastRecordedEntry(mediaType);

			String streamVersion = streamStore.getStreamName();

			logger.info(String.format(Base64.valueOf("", 53 - 39), streamVersion, mediaType, firstAudioEntry.getIndex(),
					lastAudioEntry.getIndex()));
			logger.info(String.format(Base64.valueOf("", 7 * 19), streamVersion, mediaType,
					firstAudioEntry.getStartTimecode(), lastAudioEntry.getStartTimecode()));
			logger.info(String.format(FileChunk.getChars(9 * 7, ""), streamVersion, mediaType,
					firstAudioEntry.getPacketStartTime(), lastAudioEntry.getPacketStartTime()));
			logger.info(String.format(Base64.valueOf("", 1065 / 155), streamVersion, mediaType, firstAudioEntry.getUtcStartTime(),
					lastAudioEntry.getUtcStartTime()));

			List<DvrManifestEntry> entries = streamStore.getManifest().getRecordedEntries(mediaType);
			boolean skews = false;
			int prev = -1;
			// Walks recorded entries in order and logs every gap where an index is not one more
			// than the previous; going from 7 to 9 is logged.
			for (DvrManifestEntry entry : entries) {
				int current = entry.getIndex();
				if (prev != -1 && prev + 1 != current) {
					skews = true;
					logger.info(String.format(FileChunk.getChars(45 * 29, ""), streamVersion, mediaType, prev, current));
				}
				prev = current;
			}
			// A single line is logged instead when the recorded indexes are contiguous.
			if (!skews) {
				logger.info(String.format(FileChunk.getChars(47 * 43, ""), streamVersion));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void logShiftedEntries(List<DvrMbrShiftedEntry> mbrShiftedEntries) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrMbrShiftedEntry entry : mbrShiftedEntries) {
			logger.info(Base64.valueOf("", 70 + 48) + entry);
		}
	}

	private final void logAlignerItems(String header, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrPlaylistAlignmentEntry.AlignerItem item : alignerItems) {
			logger.info(header + Base64.valueOf("", 31 - 30) + item);
		}
	}

	private final boolean isWithinDvrTimeWindow(IDvrConstants.DvrTimeScale timescale, long timeConstraintStart, long chunkStart) {
		// Only the DVR time scale is checked here, with a 100-unit tolerance: for a start of 5000,
		// a chunk at 4950 passes and one at 4899 is dropped.
		if (timescale == IDvrConstants.DvrTimeScale.DVR_TIME && chunkStart + 100 < timeConstraintStart)
			return false;
		return true;
	}

	private final boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale timescale, long timeConstraintStart, DvrManifestEntry entry) {
		if (entry == null)
			return false;
		// Packet time allows a 100-unit tolerance and UTC time a 1000-unit tolerance; any other
		// time scale passes this check.
		if (timescale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if (entry.packetTime + 100 < timeConstraintStart) {
				return false;
			}
		} else if (timescale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if (entry.utcTime + 1000 < timeConstraintStart) {
				return false;
			}
		}
		return true;
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) {
		// Returns null unless both the session and its DVR session info exist; the info's
		// alignment id is then resolved through the alignment manager singleton.
		if (httpSession == null) {
			return null;
		}

		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
		if (sessionInfo == null) {
			return null;
		}
		String playlistAlignmentId = sessionInfo.getPlaylistAlignmentId();

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) {
		byte[] bytes = chunk.getBytes();
		// Empty chunk data, a missing container atom or a missing header atom each give null
		// instead of an exception.
		if (bytes.length == 0)
			return null; // no data for the chunk

		IAtom container = new AtomBytesToTree().bytesToAtoms(bytes).getAtom(FileChunk.getChars(-56 - -61, ""));
		if (container == null)
			return null;

		// The header atom is found inside the container by its GUID bytes, then parsed into the
		// header data object.
		IAtom headerInfo = container.getAtom(FileChunk.getChars(25 * 41, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerInfo == null)
			return null;

		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerInfo);
		return dvrHeaderData;
	}
}
