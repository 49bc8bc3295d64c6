package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-session DVR state: the application instance and DVR manager id used for lookups, a map
 * from base stream name to version stream name, the playlist request and alignment id, and a first
 * chunk index. getStreamVersionName reads the map and, when asked to create, fills a missing entry
 * from the default streaming store of the stream manager found through DvrStreamManagerUtils, so
 * later calls hit the stored mapping. The map is a plain HashMap with no synchronization.
 */
public class DvrSessionInfo {

	protected IApplicationInstance appInstance;
	/** map from base stream name to version stream name. */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();

	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;

	/**
	 * Stays 0 until setFirstChunkIndex is called; nothing in this class derives it.
	 */
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}

	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	private String dvrManagerId;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	/**
	 * The caller's map is copied entry by entry into this object's own HashMap, so later changes
	 * to the caller's map do not reach this session; a null map leaves it empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping,
	                      DvrPlaylistRequest playlistRequest, String playlistAlignmentId) {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null) {
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Searches the map's values, so the cost grows with the number of mappings, and it matches a
	 * version name whatever base name it is mapped from.
	 */
	public boolean hasStreamVersion(String streamVersionName) {
		return baseToVersionMapping.containsValue(streamVersionName);
	}

	public String getDvrManagerId() {
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseStreamName, String versionStreamName) {
		baseToVersionMapping.put(baseStreamName, versionStreamName);
	}

	// if the base-version mapping is not found and create is true, look up the stream store and add the mapping.
	public String getStreamVersionName(String baseItemName, boolean create) {
		String versionStreamName = baseToVersionMapping.get(baseItemName);
		// With create false a missing entry just yields null; if no manager or store is found,
		// nothing is stored and null is returned, so the next call with create true looks up
		// again.
		if (create && versionStreamName == null) {
			// find the stream store then create the mapping
			IDvrStreamStore dvrStreamStore = findStreamStore(baseItemName);
			if (dvrStreamStore != null) {
				versionStreamName = dvrStreamStore.getStreamName();
				// add it to the mapping
				putStreamVersionMapping(baseItemName, versionStreamName);
			}
		}
		return versionStreamName;
	}

	// look up the stream manager and return its default streaming store.
	private final IDvrStreamStore findStreamStore(String baseItemName) {
		// A null manager yields null here rather than an exception, which getStreamVersionName
		// treats as no mapping.
		IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseItemName, false);
		if (manager == null) {
			return null;
		}
		// return the stream store
		return manager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex() {
		return firstChunkIndex;
	}


	@Override
	public String toString() {
		// Fills the pattern from FileChunk.getChars with the manager id, playlist request,
		// alignment id, mapping and first chunk index, in that order.
		return String.format(FileChunk.getChars(55 * 35, ""),
				dvrManagerId,
				playlistRequest,
				playlistAlignmentId,
				baseToVersionMapping,
				firstChunkIndex);
	}
}
