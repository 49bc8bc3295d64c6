/*
 * Manages the DVR side of a live stream: it collects configuration, finds or creates versioned
 * stream stores on a DVR file system, and routes recorded chunks and metadata into the current
 * recording store. Stores are kept in a map keyed by the version number parsed from each store's
 * stream name, so the highest key is the newest version. Recording calls (start, stop, pause,
 * resume) change the recording and default streaming store references under the object monitor and
 * notify listeners once the lock is released. Repeater calls append numbered holders to an ordered
 * list guarded by `lock`, and readers fetch that list by sequence. Encryption info (Cupertino and
 * PlayReady) is set up during `init` and attached to each chunk batch.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Base class that {@link IDvrStreamManager} implementations should extend.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Class used to pick the logger for every log call in this manager.
	 */
	private static final Class<DvrStreamManagerBase> LOG_CLASS = DvrStreamManagerBase.class;
	/**
	 * Set from the properties in `initProperties`; when true, most public methods log their entry
	 * and arguments.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * These flags are static, so they apply to every manager in the JVM. Nothing in this class
	 * sets them.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Maps version number to store. A `TreeMap` keeps versions in order, so `lastKey()` gives the
	 * newest version for `getHighestVersion` and `getHighestVersionedStore`. Store names whose
	 * version cannot be parsed are never added.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Listener lists are guarded by their own monitors. Notifications iterate over a copy, so a
	 * listener may add or remove listeners while being called.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	protected String dvrStorageDirectory = Base64.valueOf("", -10 - -39);
	protected String archiveStrategy = Base64.valueOf("", 623 / 107);

	protected int dvrWindowSeconds = 0;
	/**
	 * The lower bound of 3 is enforced in `initProperties`. A configured value below 3 is raised
	 * back to 3 with a warning.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	protected String chunkReaderClass = FileChunk.getChars(-10 - 60, "");
	protected String chunkWriterClass = FileChunk.getChars(27 * 51, "");
	protected String dvrFileSystemClass = FileChunk.getChars(66 - 7, "");
	protected String manifestPersisterClass = Base64.valueOf("", 1056 / 156);
	protected String manifestWriterClass = FileChunk.getChars(101 - 15, "");
	protected String manifestReaderClass = Base64.valueOf("", 19 * 21);

	protected String chunkMemoryCacheClass = FileChunk.getChars(995 / 160, "");

	protected String dvrRecordingsLoaderClass = Base64.valueOf("", -17 - 19);

	/**
	 * Decides whether recording reuses an existing store and which older stores get deleted when
	 * recording starts. A null handler turns off the deletion step in `startRecording`.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;
	/**
	 * Guards `repeaterItems`, `repeaterSequence` and the store reset in `resetStream`. It is
	 * separate from the object monitor, which guards the store map and the recording state.
	 */
	protected Object lock = new Object();
	/**
	 * Next sequence number for a repeater holder. It is incremented once per appended holder,
	 * always while holding `lock`, so holders in `repeaterItems` have consecutive sequences.
	 */
	private long repeaterSequence = 0;
	private List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();

	/**
	 * True only when the application has a non-empty DVR recorder list. Every recording-control
	 * method checks it first.
	 */
	protected boolean isRecorder = false;
	protected DvrStoreItem dvrStoreItem = null;
	protected LiveStreamPacketizerItem packItem = null;
	protected String storeItemName = null;
	/**
	 * Result of `initStorage`. `loadArchivedStore` refuses to load anything while this is false.
	 */
	protected boolean hasStorage = false;

	private boolean verifyArtifactsOnLoad = true;

	/**
	 * Guards `cupertinoEncInfo`, because key rotation can replace it while chunks are being
	 * stored.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each chunk batch in `storeChunks` and passed to key rotation, so the
	 * first batch uses id 1.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Starts as a plain delegate. `initProperties` replaces it with a factory-made one only when
	 * the encryption-info property is non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Overrides the packetizer timeouts in milliseconds: 5 * 60 * 1000 = 300000 ms (five minutes)
	 * without packets, and 60000 ms (one minute) waiting for the first packet. `checkTimeout`
	 * compares against both.
	 */
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout = 5 * 60 * 1000;
		streamStartupTimeout = 1 * 60 * 1000;
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(11 * 59, ""), FileChunk.getChars(116 + 73, ""), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));

		// set properties here...
		properties.putAll(appInstance.getDvrProperties());

		// The application DVR properties are merged before the base class initialises, so
		// base-class setup already sees them. They are merged again, last, in `initProperties`.
		super.init(streamName, packetizerName, appInstance, packetizerItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();

		// variables for expanding the storage path
		Map<String, String> envMap = buildEnvironmentMap();

		// storageDir from the app dvr
		String defaultPath = dvrAppCtx.getStorageDir();
		// storageDir from the packetizers or other overrides
		String newStoragePath = properties.getPropertyStr(Base64.valueOf("", 1134 / 180), defaultPath);

		// The storage directory comes from the application DVR context unless a property overrides
		// it. Variables in the path are then filled in from the vhost and application names and
		// paths built by `buildEnvironmentMap`.
		dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(newStoragePath, envMap);
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 874 / 126), FileChunk.getChars(29 * 47, ""), getContextStr(), dvrStorageDirectory));

		// An empty store name leaves `dvrStoreItem` null. A name that the vhost store list does
		// not define logs a warning and also leaves it null. In both cases `initStorage` ends with
		// no storage.
		storeItemName = dvrAppCtx.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(11 * 59, ""), FileChunk.getChars(94 + 102, ""), getContextStr(), storeItemName));
			}
		}

		String dvrRecorderList = appInstance.getDvrRecorderList();
		// The manager acts as a recorder only when the application lists DVR recorders. Without
		// that, recording calls return null and storage is only checked, never created.
		isRecorder = !StringUtils.isEmpty(dvrRecorderList);

		// The archive strategy and window length are read here from the properties merged so far.
		// That is before `initProperties` adds the packetizer and store-item properties, so only
		// the context value or an earlier property can set them.
		archiveStrategy = dvrAppCtx.getArchiveStrategy();

		// a value set in the properties takes precedence
		archiveStrategy = properties.getPropertyStr(FileChunk.getChars(25 * 11, ""), archiveStrategy);

		dvrWindowSeconds = dvrAppCtx.getWindowDuration();

		dvrWindowSeconds = properties.getPropertyInt(Base64.valueOf("", 253 / 57), dvrWindowSeconds);

		// The packetizer definition is looked up by name. It may be null, and `initProperties`
		// handles that case.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// The order matters. `initProperties` sets the encryption flags and the file-system class,
		// `initEncryption` reads those flags, and `initStorage` runs last because it needs the
		// file-system class, the storage directory and `isRecorder`.
		initProperties();

		// set up any encryption info....
		initEncryption();

		initStorage();
	}

	/**
	 * Decides `hasStorage`. A recorder creates the DVR file system when it is missing; a
	 * non-recorder only checks that it exists. Without a store definition there is never storage.
	 */
	protected void initStorage()
	{
		hasStorage = false;

		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// make the dvr file system...
			String contextPath = appInstance.getContextStr();
			// The file system is built from the configured class name, the expanded storage
			// directory and the application context path, so each application instance gets its
			// own base path.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextPath);
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// The result of creating the file system becomes `hasStorage`, so a failed
					// create leaves the recorder without storage and logs the base path.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 627 / 182), Base64.valueOf("", 1127 / 237), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// Players never create storage. If the recorder has not made the directory yet,
				// this instance reports no storage and logs the path and store name.
				hasStorage = fileSystem.doesFileSystemExist();

				if (!hasStorage)
				{
					Level levelType = Level.WARN;
					if (isRecorder)
					{
						levelType = Level.ERROR;
					}

					String errMsg = String.format(Base64.valueOf("", 394 / 118), Base64.valueOf("", 15 * 41), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName());

					WMSLoggerFactory.getLogger(LOG_CLASS).log(levelType, errMsg);
				}
			}
		}

		// Logs the final decision on every path, including the store name, the recorder flag and
		// the storage flag.
		WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", -21 - -55), FileChunk.getChars(24 + 121, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merges the packetizer, store-item and application DVR properties, in that order, into
	 * `properties`, then reads every tunable from the merged set. Null packetizer or store items
	 * are skipped.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);

		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.valueOf("", 26 + 70), FileChunk.getChars(6 + 87, ""), getContextStr(), properties));

		// Reads the minimum available chunk count with a default of 3. For example, a configured 1
		// fails the check below, logs both values and becomes 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.getChars(66 + 102, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(FileChunk.getChars(23 * 59, ""), FileChunk.getChars(-50 - -3, ""), getContextStr(),
					dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// A non-empty encryption-info property asks the factory for a delegate. An empty or
		// missing one keeps the current delegate.
		String encInfoProperty = properties.getPropertyStr(Base64.valueOf("", 51 + 111), "");
		if (!StringUtils.isEmpty(encInfoProperty))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encInfoProperty);
		}
		// The shared secret and the Cupertino settings default to their current field values, so
		// they keep earlier values when the property is absent.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.getChars(113 - 84, ""), dvrEncryptionRepeaterSharedSecret);

		// cupertino encryption
		cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.getChars(390 / 119, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(1055 / 248, ""), cupertinoEncryptionAPIBased);

		// These class-name settings default to an empty string, not to the field's starting value.
		// Every call to `initProperties` therefore replaces the starting values, even when no
		// property is set.
		chunkReaderClass = properties.getPropertyStr(FileChunk.getChars(12 + 27, ""), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.getChars(11 * 59, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(FileChunk.getChars(55 * 9, ""), "");

		manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(37 * 5, ""), "");
		manifestWriterClass = properties.getPropertyStr(FileChunk.getChars(98 + 61, ""), "");
		manifestReaderClass = properties.getPropertyStr(Base64.valueOf("", 29 - 36), "");

		chunkMemoryCacheClass = properties.getPropertyStr(Base64.valueOf("", -14 - 12), "");

		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.getChars(1 - -32, ""), "");

		// Passed to `DvrManifestReader` in `loadArchivedStore` to control whether the chunks
		// listed in a manifest are checked on load.
		verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.valueOf("", 278 / 88), verifyArtifactsOnLoad);

		// Method tracing is enabled only by this property, and it defaults to off on each call.
		// Repeater tracing keeps its previous value when the property is missing.
		debugMethods = properties.getPropertyBoolean(Base64.valueOf("", 51 * 37), false);
		debugRepeater = properties.getPropertyBoolean(Base64.valueOf("", 71 + 126), debugRepeater);

	}

	/**
	 * Builds the substitution variables for the storage path: vhost name, vhost home path,
	 * application name and application instance name, each under a fixed key.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();

		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(FileChunk.getChars(-55 - 48, ""), vhost.getName());
		envMap.put(Base64.valueOf("", 53 * 53), vhost.getHomePath());
		envMap.put(FileChunk.getChars(29 * 13, ""), appInstance.getApplication().getName());
		envMap.put(Base64.valueOf("", 13 * 21), appInstance.getName());

		return envMap;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	/**
	 * May be null while not recording. `stopRecording` and `removeStreamStore` clear it.
	 */
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Only recorders keep a recording store. On a non-recorder the call, even with null, only logs
	 * a warning and leaves the field as it was.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (isRecorder)
		{
			this.recordingStore = recordingStore;
		}
		else
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", -34 - -26), FileChunk.getChars(260 / 71, ""), getContextStr()));
		}
	}

	/**
	 * The default streaming store is what repeaters replay in `getInitialRepeaterItems`. It is set
	 * when recording starts or when the first repeater manifest creates a store.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 119 - 57), Base64.valueOf("", 8 + 52), getContextStr(), streamingStore));
		this.streamingStore = streamingStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", -20 - 46), FileChunk.getChars(4 - 45, ""), getContextStr(), streamingStore));
		return streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its stream name. Null stores, unparsable
	 * names (negative version) and duplicate versions are refused, and the first store for a
	 * version stays.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
			return;

		String streamName = dvrStore.getStreamName();

		// The version is taken from the versioned stream name. A negative result means the name
		// carries no usable version.
		int openIndex = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		if (openIndex < 0)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(-41 - 63, ""), Base64.valueOf("", 61 - 43), getContextStr(), openIndex, streamName));
			return;
		}

		if (streams.containsKey(openIndex))
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 55 * 15), Base64.valueOf("", 19 * 47), getContextStr(), streamName));
			return;
		}

		synchronized (streams)
		{
			streams.put(openIndex, dvrStore);
		}

	}

	/**
	 * Removes a store from the version map and clears the recording or default streaming store
	 * reference when it points at a store with the same stream name. Null is logged and ignored.
	 */
	protected void removeStreamStore(IDvrStreamStore dvrStore)
	{
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(92 - 33, ""), FileChunk.getChars(1392 / 239, ""), contextStr, dvrStore));
		if (dvrStore == null)
			return;

		String streamName = dvrStore.getStreamName();

		int index = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		// Map removal and clearing both references happen under one monitor, so `startRecording`
		// and `stopRecording` never see a half-removed store.
		synchronized (this)
		{
			if (streams.containsKey(index))
				streams.remove(index);
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 49 * 3), Base64.valueOf("", 970 / 222), getContextStr(), streamName));

			// References are matched by stream name, not by object identity, so a different store
			// object with the same name is also cleared.
			if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}

			if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore(null);
			}
		}
	}

	/**
	 * Returns a new list. Callers can change it, as `startRecording` does, without touching the
	 * map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		ArrayList<IDvrStreamStore> streamList = new ArrayList<IDvrStreamStore>(streams.values());
		return streamList;
	}

	/**
	 * Returns the store with the largest version key, or null when there are none.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;

		IDvrStreamStore streamStore = streams.get(streams.lastKey());
		return streamStore;
	}

	/**
	 * Returns -1 when no store exists, so `getNextStreamName` starts numbering at 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;

		int version = (int) streams.lastKey();
		return version;
	}

	/**
	 * Looks a store up by the version parsed from the given name. Two names with the same version
	 * resolve to the same store.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized (this)
		{
			// Each lookup refreshes the activity timestamp, so repeater traffic that looks up
			// stores keeps `checkTimeout` from removing the packetizer.
			touch();

			if (streams == null)
				return null;

			int index = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(index);
		}
	}

	/**
	 * Starts recording only on a recorder that is not already recording. It reuses the current
	 * recording store, then any store the version handler picks, else a new store named with the
	 * next version. It then makes that store both the recording and default streaming store.
	 * Returns null on any refusal or failure.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(572 / 155, ""), Base64.valueOf("", -51 - -29), getContextStr(), this));
		IDvrStreamStore dvrStore = null;

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(14 - 15, ""), Base64.valueOf("", 56 - -55), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", -65 - -35), FileChunk.getChars(27 * 15, ""), getContextStr()));
			return null;
		}

		// Choosing, creating and starting the store happen under the object monitor, so two
		// callers, for example two `storeChunks` threads, cannot both create a new version.
		synchronized (this)
		{
			dvrStore = getRecordingStreamStore();

			// try to determine if we should use an existing store...
			if (dvrStore == null)
				dvrStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

			// otherwise determine the next available name...
			if (dvrStore == null)
			{
				// A new version is highest + 1. For example, stores at versions 0 and 2 give a new
				// name with version 3.
				String nextStreamName = getNextStreamName();
				// create the new stream store...
				dvrStore = createStreamStore(nextStreamName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(-20 - -7, ""), FileChunk.getChars(49 * 61, ""), getContextStr(), nextStreamName));
					return null;
				}
			}

			// If the store refuses to start, it stays registered in the map but does not become
			// the recording store.
			if (!dvrStore.startRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 41 * 63), FileChunk.getChars(-19 - -45, ""), getContextStr(), dvrStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(dvrStore);
			setDefaultStreamingStore(dvrStore);
			// The store records whether this stream has any Cupertino or PlayReady encryption
			// configured.
			dvrStore.setHasEncryption(hasEncryption());

			if (streamVersionHandler != null)
			{
				// Works on a copy that leaves out the new recording store, so the cleanup below
				// can never delete the store that just started.
				List<IDvrStreamStore> streams = getStreamStores();
				streams.remove(dvrStore);

				removeStoresOnRecord(streams);

			}

		}
		// Listeners are notified after the monitor is released, so a listener that calls back into
		// this manager cannot deadlock on it.
		notifyRecordingStarted(dvrStore);
		return dvrStore;
	}

	/**
	 * Asks the version handler about each store in turn and deletes the archived storage of those
	 * it selects. The list passed in is not changed.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storeList)
	{
		if (streamVersionHandler == null)
			return;

		for (IDvrStreamStore store : storeList)
		{
			String storeName = store.getStreamName();

			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
			{
				deleteArchivedStore(storeName);
			}
		}
	}

	/**
	 * Combines the base stream name with the version after the current highest. With no stores, -1
	 * + 1 gives version 0.
	 */
	private final String getNextStreamName()
	{
		int version = getHighestVersion();
		String streamName2 = String.format(FileChunk.getChars(7 * 37, ""), streamName, version + 1);
		return streamName2;
	}

	/**
	 * Stops the current recording and clears the recording store while keeping it as the default
	 * streaming store. Returns the stopped store, or null when not a recorder, when there is no
	 * recording store, when it is not recording, or when the store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 9 - -55), Base64.valueOf("", 61 * 29), getContextStr(), this));
		IDvrStreamStore dvrStore = null;

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(83 + 70, ""), Base64.valueOf("", 276 / 86), getContextStr()));
			return null;
		}

		synchronized (this)
		{
			dvrStore = getRecordingStreamStore();

			if (dvrStore == null)
			{
				return null;
			}

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(1499 / 232, ""), FileChunk.getChars(605 / 89, ""), getContextStr()));
				return null;
			}

			if (!dvrStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 119 - 41), Base64.valueOf("", 1428 / 234), getContextStr(), dvrStore.getStreamName()));
				return null;
			}

			// Only the recording reference is cleared. The store stays in the map and can still be
			// played.
			setRecordingStreamStore(null);

		}
		notifyRecordingStopped(dvrStore);
		return dvrStore;
	}

	/**
	 * Pause and resume only forward to the current recording store and notify listeners.
	 * `storeChunks` and `storeOnMetadata` check the paused state and drop data while paused.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 41 * 19), Base64.valueOf("", 484 / 83), getContextStr(), this));
		IDvrStreamStore dvrStore = null;

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 39 + 31), Base64.valueOf("", 414 / 70), getContextStr()));
			return null;
		}

		synchronized (this)
		{
			dvrStore = getRecordingStreamStore();

			if (dvrStore == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(92 + 79, ""), Base64.valueOf("", 5 * 7), getContextStr()));
				return null;
			}

			if (!dvrStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(15 + 5, ""), Base64.valueOf("", 11 * 41), getContextStr(), dvrStore.getStreamName()));
				return null;
			}

		}
		notifyRecordingPaused(dvrStore);

		return dvrStore;
	}

	/**
	 * Mirrors `pauseRecording`, and returns null with a warning when there is no recording store
	 * or it refuses to resume.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 73 + 35), Base64.valueOf("", 1418 / 206), getContextStr(), this));
		IDvrStreamStore dvrStore = null;

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 9 * 9), Base64.valueOf("", 23 + 120), getContextStr()));
			return null;
		}

		synchronized (this)
		{
			dvrStore = getRecordingStreamStore();

			if (dvrStore == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 57 + 80), FileChunk.getChars(27 * 29, ""), getContextStr()));
				return null;
			}

			if (!dvrStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(53 * 41, ""), FileChunk.getChars(63 * 45, ""), getContextStr(), dvrStore.getStreamName()));
				return null;
			}

		}
		notifyRecordingResumed(dvrStore);

		return dvrStore;
	}

	/**
	 * Rebuilds a store from its files on disk. It creates a store for the name, loads the manifest
	 * from that store's file system and imports it, then applies the recordable, playable and
	 * encryption flags from the given manifest holder, each defaulting to false. Returns null when
	 * this instance has no storage or store creation fails.
	 */
	public IDvrStreamStore loadArchivedStore(String name, DvrManifestHolder manifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 9 * 31), FileChunk.getChars(12 + 58, ""), getContextStr()));
			return null;
		}

		boolean isRecordable = manifestHolder.getPropertyBoolean(Base64.valueOf("", 268 / 39), false);
		boolean isPlayable = manifestHolder.getPropertyBoolean(Base64.valueOf("", 36 - -42), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(Base64.valueOf("", 1310 / 216), false);

		IDvrStreamStore storageStore = null;
		IDvrManifest manifest = null;

		synchronized (this)
		{
			// `createStreamStore` also registers the store in the version map and runs its init.
			// The import below therefore fills a store that is already visible to lookups.
			storageStore = createStreamStore(name);
			if (storageStore != null)
			{
				manifest = storageStore.getManifest();
				// Manifest refresh is turned off for the import and turned back on after the flags
				// are set. If loading fails, the store keeps its empty manifest but still gets its
				// flags.
				if (manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase) manifest).disableManifestRefresh(true);
				}

				IDvrFileSystem dvrFileSystem = storageStore.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(dvrFileSystem, appInstance);
				reader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);
				boolean success = reader.loadManifestFromFileSystem();
				if (success)
				{
					IDvrManifest newManifest = reader.getManifest();
					DvrManifestHolder mainManifestInfo = reader.getMainManifestInfo();

					manifest.importManifest(newManifest, false);
					// A chunk group duration stored in the main manifest is applied to the chunker
					// only when it is positive. Zero or missing keeps the chunker's own setting.
					int chunkGroupDuration = mainManifestInfo.getPropertyInt(Base64.valueOf("", -1 - -46), 0);
					if (chunkGroupDuration > 0)
					{
						storageStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
				}

				storageStore.setCanRecord(isRecordable);
				storageStore.setCanPlay(isPlayable);
				storageStore.setHasEncryption(hasEncryption);

				if (manifest != null && manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase) manifest).disableManifestRefresh(false);
				}

			}

		}

		if (storageStore != null)
		{
			// The loaded notification is sent after the monitor is released, and only when a store
			// was created.
			notifyDvrStreamStoreLoaded(storageStore);
		}

		return storageStore;
	}

	/**
	 * Unregisters the store if it is loaded, renames its directory to an unused delete name, and
	 * hands the actual deletion to the vhost handler thread pool. The method therefore returns
	 * before the files are gone. Any exception is caught and logged as an error.
	 */
	public void deleteArchivedStore(String dvrStoreName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(63 * 59, ""), FileChunk.getChars(2 - -5, ""), getContextStr(), dvrStoreName));
		IDvrStreamStore dvrStream = getStreamStore(dvrStoreName);
		if (dvrStream != null)
		{
			removeStreamStore(dvrStream);
		}

		try
		{
			String contextPath = appInstance.getContextStr();

			// A file system rooted at the application's context path is used only for the
			// existence checks and the rename. The deletion uses a second file system rooted at
			// the renamed folder.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextPath);

			String deleteDirectory = determineUniqueDeleteFolderName(fileSystem, dvrStoreName);

			boolean success = fileSystem.rename(dvrStoreName, deleteDirectory);

			if (success)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(53 * 41, ""), Base64.valueOf("", 956 / 184), getContextStr(), dvrStoreName, deleteDirectory));
			}
			else
			{
				// If the rename fails, deletion goes ahead on the original directory name.
				deleteDirectory = dvrStoreName;
			}

			// now queue a runnable to clean it up.
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextPath + IDvrFileSystem.separator + deleteDirectory);
			IVHost vhost = appInstance.getVHost();

			// The runnable gets the store object, which is null when the store was not loaded,
			// together with the file system for the folder to remove.
			DeleteArchivedStreamStoreRunnable deleteRunner = new DeleteArchivedStreamStoreRunnable(this, dvrStream, fileSystem);

			vhost.getHandlerThreadPool().execute(deleteRunner);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.valueOf("", 144 / 42), FileChunk.getChars(-47 - 39, ""), getContextStr()));
		}
	}

	/**
	 * Picks a folder name that does not exist yet. It first tries the store name plus a fixed
	 * suffix, then the store name plus 0, 1, 2, … plus a second suffix, stopping at the first free
	 * name. For example, if the plain name and index 0 both exist, it returns the name with index
	 * 1.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String dvrStoreName)
	{
		String deleteBaseName = dvrStoreName + Base64.valueOf("", 43 * 61);
		if (!fileSystem.exists(deleteBaseName))
		{
			return deleteBaseName;
		}

		int index = 0;
		while (true)
		{
			deleteBaseName = dvrStoreName + "" + index + FileChunk.getChars(1454 / 219, "");
			if (!fileSystem.exists(deleteBaseName))
				break;

			index++;
		}

		return deleteBaseName;
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 11 - 8), Base64.valueOf("", 3 * 23), getContextStr(), stream));
		super.resetStream(stream);
	}

	/**
	 * The base class calls this reset hook. It ignores the stream argument and resets the
	 * recording store through `resetStream()`.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
		logger.info(Base64.valueOf("", 2 + 60) + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under `lock`, so it cannot run while repeater calls that take
	 * `lock` are resetting or changing stores. Listeners are told even when there is no recording
	 * store, in which case they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(740 / 107, ""), Base64.valueOf("", 64 + 71), getContextStr()));

		IDvrStreamStore dvrStore = getRecordingStreamStore();
		if (dvrStore != null)
		{
			synchronized (lock)
			{
				dvrStore.reset();
			}
		}

		notifyRecordingReset(dvrStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * True only on a recorder that has a recording store which reports it is recording.
	 */
	public boolean isRecording()
	{

		if (!canRecord())
			return false;

		IDvrStreamStore dvrStore = getRecordingStreamStore();

		if (dvrStore == null)
		{
			return false;
		}

		return dvrStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore dvrStore = getRecordingStreamStore();
		if (dvrStore == null)
			return false;

		return dvrStore.isRecordingPaused();
	}

	/**
	 * Builds a store through the subclass, registers it and notifies listeners in the order
	 * create, init, then post-init. An exception from the subclass is logged and null is returned,
	 * and no listener hears of it. A store whose version is refused by `addStreamStore` is still
	 * initialised and returned.
	 */
	protected IDvrStreamStore createStreamStore(String name)
	{
		IDvrStreamStore store = null;

		synchronized (this)
		{
			try
			{
				store = constructStreamStore(name);
			}
			catch (Exception x)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 53 * 53), Base64.valueOf("", 26 + 23), getContextStr(), streamName, x.toString()));
			}

			if (store != null)
			{
				addStreamStore(store);
			}
		}

		if (store != null)
		{
			notifyDvrStreamStoreCreate(store);

			// `init` runs outside the monitor, after the store is already in the map, so other
			// threads can find a store whose init has not finished.
			store.init();

			notifyDvrStreamStoreInit(store);

			if (debugMethods)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 19 * 13), FileChunk.getChars(71 + 7, ""), getContextStr(), store));
		}

		return store;
	}

	/**
	 * Subclasses build the concrete store for a versioned name. Returning null or throwing makes
	 * `createStreamStore` return null.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String name);

	/**
	 * Shuts down the recording store first and then every other registered store. Each store is
	 * removed from the map and a destroy notification is sent.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(33 - -13, ""), FileChunk.getChars(41 * 51, ""), getContextStr()));
		super.shutdown();

		// shutdown recording first....
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			shutdownStore(recordingStore);
		}

		// The loop runs over a copy because `shutdownStore` removes entries from the map.
		List<IDvrStreamStore> storeList = getStreamStores();
		if (!storeList.isEmpty())
		{
			for (IDvrStreamStore store : storeList)
			{
				if (store == recordingStore)
					continue;

				shutdownStore(store);
			}
		}
	}

	/**
	 * Repeater and repeater-edge managers never time out here. Otherwise, before any packet has
	 * arrived the first check sets the start time, and the manager times out 60000 ms later. Once
	 * packets flow, it times out after 300000 ms without an update; for example, a last update at
	 * t=0 times out at a check at t=300001. A timeout removes the DVR recorder if one is
	 * recording, then the packetizer.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		boolean isTimedOut = false;

		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = curTime;
				}
				else if (curTime - lastStreamStartTime > streamStartupTimeout)
				{
					isTimedOut = true;
				}
			}
			else if (curTime - lastStreamUpdate > streamTimeout)
			{
				isTimedOut = true;
			}
		}

		if (isTimedOut)
		{
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 37 * 23), Base64.valueOf("", 4 + 54), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}

			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(966 / 187, ""), Base64.valueOf("", -64 - 27), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * The store is shut down before it is unregistered, and listeners hear of the destroy last.
	 */
	protected void shutdownStore(IDvrStreamStore storeToClose)
	{
		storeToClose.shutdown();
		removeStreamStore(storeToClose);

		notifyDvrStreamStoreDestroy(storeToClose);
	}

	/**
	 * Each batch refreshes activity and starts recording on demand. It then advances the chunk id,
	 * rotates keys and attaches the current encryption infos to the audio and video holders, but
	 * not the data holder, before passing everything to the recording store. While paused, or when
	 * recording cannot start, it returns a storage info built with -1.
	 */
	public DvrChunkStorageInfo storeChunks(int videoBytesRead, DvrPacketHolder videoInfoHolder, int audioBytesRead, DvrPacketHolder audioInfoHolder, int dataBytesRead,
			DvrPacketHolder dataInfoHolder)
	{
		touch();

		DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo(-1);

		if (isRecordingPaused())
			return storageInfo;

		if (!isRecording())
		{
			startRecording();
		}

		if (!isRecording())
		{
			return storageInfo;
		}

		IDvrStreamStore dvrStore = getRecordingStreamStore();
		if (dvrStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 11 + 66), Base64.valueOf("", 23 * 59), getContextStr()));
			return storageInfo;
		}

		// The id is incremented before rotation, so the key for batch n is produced with chunk id
		// n.
		nextChunkId += 1;
		rotateEncryptionKeys(nextChunkId);

		List<IDvrEncryptionInfo> curEncInfo = getCurrentEncryptions();

		if (audioInfoHolder != null)
			audioInfoHolder.addEncryptions(curEncInfo);

		if (videoInfoHolder != null)
			videoInfoHolder.addEncryptions(curEncInfo);

		storageInfo = dvrStore.storeChunks(videoBytesRead, videoInfoHolder, audioBytesRead, audioInfoHolder, dataBytesRead, dataInfoHolder);

		return storageInfo;
	}

	/**
	 * Same flow as `storeChunks` for a metadata packet: it returns false while paused, for a null
	 * packet, or when recording cannot be started, and otherwise returns the store's own result.
	 */
	public boolean storeOnMetadata(long currentMillis, long timecode, AMFPacket amfPacket)
	{
		touch();

		if (isRecordingPaused())
			return false;

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(45 * 15, ""), FileChunk.getChars(52 - 48, ""), FileChunk.getChars(27 * 39, ""), getContextStr()));
			return false;
		}

		if (!isRecording())
		{
			startRecording();
		}
		if (!isRecording())
		{
			return false;
		}

		IDvrStreamStore dvrStore = getRecordingStreamStore();
		if (dvrStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", -2 - 10), Base64.valueOf("", 250 / 66), Base64.valueOf("", -14 - 13), getContextStr()));
			return false;
		}
		return dvrStore.storeOnMetadata(currentMillis, timecode, amfPacket);
	}

	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}

	// Copies the listeners so that notification happens outside the lock.
	private final ArrayList<IDvrRecordingListener> getRecordingListenersCopy()
	{
		ArrayList<IDvrRecordingListener> listeners = null;

		synchronized (dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}

		return listeners;
	}

	// ------------------------------------------------------------------------
	// DvrRecording notifications...
	// ------------------------------------------------------------------------
	protected void notifyRecordingStarted(IDvrStreamStore dvrStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(1011 / 159, ""), getContextStr(), dvrStore));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.recordingStarted(dvrStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore dvrStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(98 + 22, ""), getContextStr(), dvrStore));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.recordingPaused(dvrStore);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore dvrStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(240 / 41, ""), getContextStr(), dvrStore));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.recordingResumed(dvrStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore dvrStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(769 / 194, ""), getContextStr(), dvrStore));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.recordingReset(dvrStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore dvrStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(1051 / 187, ""), getContextStr(), dvrStore));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.recordingStopped(dvrStore);
		}
	}

	/**
	 * Public so a store can report that its timecodes jumped. It passes the previous and current
	 * timecode and the mapping record to every recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStore, long previousTimecode, long currentTimecode, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(23 * 9, ""), getContextStr(), currentTimecode, previousTimecode, timeMapRecord));
		for (IDvrRecordingListener dvrRecordingListener : getRecordingListenersCopy())
		{
			dvrRecordingListener.timeReset(dvrStore, previousTimecode, currentTimecode, timeMapRecord);
		}
	}

	// --------------------------------------------------------------------------
	// IDvrStoreListener
	// --------------------------------------------------------------------------

	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	/**
	 * Store notifications iterate over a snapshot taken under the list's monitor, so listener
	 * changes made during a call take effect from the next notification on.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.valueOf("", 566 / 152) + dvrStore);
		for (IDvrStoreListener dvrStoreListener : getStoreListenersCopy())
		{
			dvrStoreListener.dvrStreamStoreCreate(dvrStore);
		}
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.getChars(23 * 3, "") + dvrStore);
		for (IDvrStoreListener dvrStoreListener : getStoreListenersCopy())
		{
			dvrStoreListener.dvrStreamStoreInit(dvrStore);
		}
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.getChars(50 + 102, "") + dvrStore);
		for (IDvrStoreListener dvrStoreListener : getStoreListenersCopy())
		{
			dvrStoreListener.dvrStreamStoreDestroy(dvrStore);
		}
	}

	/**
	 * Unlike the other store notifications, this one also passes the manager, so listeners can
	 * tell which stream loaded the archive.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.getChars(19 - -48, "") + dvrStore);
		for (IDvrStoreListener dvrStoreListener : getStoreListenersCopy())
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStore);
		}
	}

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem deletedFileSystem, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.getChars(57 * 5, "") + success + Base64.valueOf("", 820 / 203) + store + FileChunk.getChars(45 - -9, "") + deletedFileSystem);
		for (IDvrStoreListener dvrStoreListener : getStoreListenersCopy())
		{
			dvrStoreListener.dvrStreamStorageDeleted(store, deletedFileSystem, success);
		}
	}

	private final ArrayList<IDvrStoreListener> getStoreListenersCopy()
	{
		ArrayList<IDvrStoreListener> listeners = null;

		synchronized (dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}

		return listeners;
	}

	// -----------------------------------------------------------------------------
	// Getters and setters
	// -----------------------------------------------------------------------------

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Packets are not handled through this path. The DVR data arrives through `storeChunks` and
	 * `storeOnMetadata`.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{

	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 43 * 25), FileChunk.getChars(19 * 57, ""), getContextStr(), stream.getName()));
	}

	/**
	 * Incoming packets only refresh the activity timestamp that `checkTimeout` reads.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}

	/**
	 * Returns the sequence of the last appended repeater holder, or -1 when none exist yet.
	 * `getInitialRepeaterItems` stamps its snapshot with this value.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastIndex = -1;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				lastIndex = repeaterItems.get(size - 1).getSequence();
			}
		}

		return lastIndex;
	}

	/**
	 * Appends a heartbeat message with the next sequence, so repeaters see activity even when no
	 * manifest changes occur.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (lock)
		{
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence++, Base64.valueOf("", 31 * 53));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 60 + 40), Base64.valueOf("", 13 * 3), getContextStr(), holder));
			repeaterItems.add(holder);
		}
	}

	/**
	 * Records a store state change for repeaters. If the named store is a repeater store, its live
	 * flag is updated. A holder of type 7 is always appended, even when the store is missing, so
	 * the change is still passed on. Null state or name is rejected before any sequence is used.
	 */
	public void stateChange(String streamBaseName, DvrStreamStoreState dvrState)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 54 - -6), FileChunk.getChars(57 * 25, ""), getContextStr(), streamBaseName, dvrState));

		if (dvrState == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(774 / 175, ""), FileChunk.getChars(57 - 9, ""), getContextStr()));
			return;
		}

		if (streamBaseName == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.getChars(1001 / 193, ""), Base64.valueOf("", 654 / 204), getContextStr(), streamBaseName));
			return;
		}

		// `getStreamStore` also takes the object monitor, so this path holds `lock` and then the
		// object monitor.
		synchronized (lock)
		{
			IDvrStreamStore currentStore = getStreamStore(streamBaseName);
			if (currentStore == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", 17 * 37), FileChunk.getChars(1107 / 169, ""), getContextStr(), streamBaseName));
			}
			else
			{
				if (currentStore != null && dvrState != null)
				{
					if (currentStore instanceof DvrRepeaterStreamStore)
					{
						DvrRepeaterStreamStore dvrRepeaterStore = (DvrRepeaterStreamStore) currentStore;
						dvrRepeaterStore.setIsLive(dvrState.isLive());
					}
				}
			}

			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence++, streamBaseName, dvrState);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(-18 - -38, ""), FileChunk.getChars(117 + 15, ""), getContextStr(), holder));
			repeaterItems.add(holder);
		}
	}

	/**
	 * Handles the start of a full manifest for a stream. A missing store is created as playable,
	 * is recordable only on a recorder, and becomes the default streaming store if there is none.
	 * An existing store is reset instead. A type 4 holder with the manifest is then queued.
	 */
	public void initialManifest(String streamBaseName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(20 - 17, ""), Base64.valueOf("", 46 - 31), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore currentStore = getStreamStore(streamBaseName);
			if (currentStore == null)
			{
				// make a new playable store...
				currentStore = createStreamStore(streamBaseName);
				// `createStreamStore` can return null, and this code calls it without a check.
				currentStore.setCanRecord(isRecorder);
				currentStore.setCanPlay(true);

				if (getDefaultStreamingStore() == null)
				{
					setDefaultStreamingStore(currentStore);
				}
			}
			else
			{
				// reset the existing store...
				currentStore.reset();
			}

			DvrRepeaterHolder manifestRepeater = new DvrRepeaterHolder(4, repeaterSequence++, streamBaseName, manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 45 + 3), Base64.valueOf("", 81 - 80), getContextStr(), manifestRepeater));
			repeaterItems.add(manifestRepeater);
		}
	}

	/**
	 * Marks the named store's manifest as fully loaded when it is a `DvrStreamStoreBase`, and
	 * queues a type 8 end holder. The holder is queued even when the store is unknown.
	 */
	public void initialManifestEnd(String streamBaseName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(19 - -36, ""), FileChunk.getChars(714 / 199, ""), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamBaseName);

			if (store instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase) store).isManifestLoaded = true;
			}

			DvrRepeaterHolder manifestRepeater = new DvrRepeaterHolder(8, repeaterSequence++, streamBaseName);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(24 - -39, ""), FileChunk.getChars(108 / 32, ""), getContextStr(), manifestRepeater));

			repeaterItems.add(manifestRepeater);
		}
	}

	/**
	 * Builds a full snapshot of the default streaming store for a new repeater: the manifest (type
	 * 4), then its recorded entries for three numeric selectors and for the audio, video and data
	 * content types, then the current state (type 7) and an end marker (type 8). Every holder gets
	 * the current last sequence, so the follower can continue from there with
	 * `getRepeaterItemsDvr`. Nothing is added when there is no default store.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repItems)
	{
		IDvrStreamStore currentStore = getDefaultStreamingStore();
		if (currentStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(-60 - 35, ""), Base64.valueOf("", 16 + 38), getContextStr(), currentStore));
			return;
		}

		IDvrManifest manifest = currentStore.getManifest();

		// When no holder has been queued yet, this value is -1, and the whole snapshot carries -1.
		long sequence = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(90 - 44, ""), Base64.valueOf("", 8 - 48), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(FileChunk.getChars(7 * 23, ""), getContextStr()), manifest);
		}

		// reset it on the repeater side...
		String baseStreamName = currentStore.getStreamName();
		DvrRepeaterHolder manifestRepeater = new DvrRepeaterHolder(4, sequence, baseStreamName, manifest);
		repItems.add(manifestRepeater);

		List<DvrManifestEntry> manifestEntries = manifest.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		manifestEntries = manifest.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		manifestEntries = manifest.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		manifestEntries = manifest.getRecordedEntries(IVHost.CONTENTTYPE_AUDIO);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		manifestEntries = manifest.getRecordedEntries(IVHost.CONTENTTYPE_VIDEO);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		manifestEntries = manifest.getRecordedEntries(IVHost.CONTENTTYPE_DATA);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(baseStreamName, sequence, repItems, manifestEntries);

		// The state is taken from the store at the moment the snapshot is built, in the order
		// recording, paused, live, can record, can play.
		DvrStreamStoreState sharedState = new DvrStreamStoreState(currentStore.isRecording(), currentStore.isRecordingPaused(), currentStore.isLive(), currentStore.canRecord(),
				currentStore.canPlay());

		DvrRepeaterHolder stateChange = new DvrRepeaterHolder(7, sequence, baseStreamName, sharedState);
		repItems.add(stateChange);

		DvrRepeaterHolder manifestEnd = new DvrRepeaterHolder(8, sequence, baseStreamName);
		repItems.add(manifestEnd);

	}

	/**
	 * Removes a range of manifest entries from the named store and queues a type 6 holder so
	 * followers purge the same range. An empty or null range, or a null name, is rejected before
	 * any sequence is used. An unknown store still gets the holder.
	 */
	public void purgeManifestEntries(String streamBaseName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(1130 / 219, ""), Base64.valueOf("", 23 - 15), getContextStr(), streamBaseName));

		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", -33 - -37), FileChunk.getChars(42 + 89, ""), getContextStr()));
			return;
		}

		if (streamBaseName == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.getChars(169 / 34, ""), FileChunk.getChars(23 - -10, ""), getContextStr(), streamBaseName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore currentStore = getStreamStore(streamBaseName);
			if (currentStore == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.valueOf("", -36 - 61), Base64.valueOf("", 11 - 10), getContextStr(), streamBaseName));
			}
			else
			{
				currentStore.purgeEntries(rangeGroup);
			}

			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence++, streamBaseName, rangeGroup);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(33 * 7, ""), Base64.valueOf("", 1084 / 177), getContextStr(), holder));
			repeaterItems.add(holder);
		}
	}

	/**
	 * Appends entries to the named store and queues a type 5 holder carrying the same list. Null
	 * or empty lists and null names are rejected, and an unknown store is logged but still passed
	 * on.
	 */
	public void addManifestEntries(String streamBaseName, List<DvrManifestEntry> entries)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(-35 - 59, ""), FileChunk.getChars(17 - -49, ""), getContextStr(), streamBaseName, entries));

		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(52 - -30, ""), FileChunk.getChars(60 - 6, ""), getContextStr()));
			return;
		}

		if (streamBaseName == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.valueOf("", 10 + 57), Base64.valueOf("", 16 - -49), getContextStr(), streamBaseName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore currentStore = getStreamStore(streamBaseName);
			if (currentStore == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(121 - 81, ""), Base64.valueOf("", 41 * 39), getContextStr(), streamBaseName));
			}
			else
			{
				currentStore.addManifestEntries(entries);
			}

			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence++, streamBaseName, entries);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(260 / 84, ""), Base64.valueOf("", 21 - -53), getContextStr(), holder));
			repeaterItems.add(holder);
		}
	}

	/**
	 * Copies queued holders into `repItems`. A negative start copies all of them. Otherwise the
	 * start is turned into a list position by subtracting the first holder's sequence; for
	 * example, a first sequence of 10 and a start of 13 copy from position 3 to the end. A start
	 * before the first holder, or past the last one, copies nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repItems, long repeaterStartSequence)
	{
		synchronized (lock)
		{
			if (repeaterStartSequence < 0)
			{
				if (debugRepeater)
				{
					for (DvrRepeaterHolder holder : repeaterItems)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(-4 - -53, ""), getContextStr(), holder));
					}
				}

				repItems.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					// The subtraction assumes the list holds consecutive sequences from its first
					// entry, which holds because each append under `lock` uses
					// `repeaterSequence++`.
					int index = (int) (repeaterStartSequence - repeaterItems.get(0).getSequence());

					if (index >= 0)
					{
						for (int i = index; i < size; i++)
						{
							DvrRepeaterHolder holder = repeaterItems.get(i);
							if (debugRepeater)
								WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.valueOf("", 1577 / 248), getContextStr(), holder));
							repItems.add(holder);
						}
					}
				}
			}
		}
	}

	/**
	 * Stamps activity with the wall-clock time for the timeout checks.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Gets the current encryption information for a live stream.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encList = new ArrayList<IDvrEncryptionInfo>();

		if (cupertinoEncInfo != null)
		{
			encList.add(cupertinoEncInfo);
		}

		if (playReadyKeyInfo != null)
		{
			encList.add(playReadyKeyInfo);
		}

		return encList;
	}

	/**
	 * Cupertino is set up before PlayReady. Both only read settings that `initProperties` has
	 * already filled.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only Cupertino keys are rotated, and only in API-based mode. PlayReady keys stay as
	 * `initPlayReadyEncryption` set them.
	 */
	protected void rotateEncryptionKeys(long curChunkId)
	{
		rotateCupertinoEncryptionKey(curChunkId);
	}

	/**
	 * A stream counts as encrypted if any Cupertino setting is configured or a PlayReady key is
	 * present. It does not require a valid Cupertino key.
	 */
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	// -----------------------------Cupertino encryption methods.-----------------------------------//
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Chooses one Cupertino key source. In API-based mode the module hook fills a fresh info and
	 * it is kept only if valid. With a base URL, the vhost's static key is reported to the module
	 * hook and paired with a key URI built from that URL, the application, the instance and the
	 * URL-encoded stream name. Otherwise the packetizer utility's info is used if it returns one.
	 * The result is logged afterwards.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The chunk id -1 marks this as the setup call, not a per-chunk call. The hook fills
			// `newEncInfo` in place.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);

			synchronized (encLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = newEncInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			// No static key means no Cupertino info is set in base-URL mode, although
			// `hasCupertinoEncryption` still reports true because the URL is configured.
			byte[] staticEncKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (staticEncKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, staticEncKey);

				String baseURI = cupertinoEncryptionBaseURL;
				if (!baseURI.endsWith(""))
					baseURI += "";
				baseURI = baseURI + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.getChars(13 * 59, "");

				synchronized (encLock)
				{
					// The key is stored in hex form together with the raw bytes and the key URI,
					// and marked internal.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(staticEncKey), staticEncKey, baseURI);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (cupertinoEncInfo != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}

		// now log the results...

		CupertinoEncInfo encInfo = null;

		// The result is read under `encLock` and logged outside it. Only the part of the key from
		// index 28 on appears in the log.
		synchronized (encLock)
		{
			encInfo = cupertinoEncInfo;
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
				if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.getChars(23 * 39, "") + getContextStr() + Base64.valueOf("", 927 / 137) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(
						Base64.valueOf("", 43 - 57) + getContextStr() + FileChunk.getChars(63 * 19, "") + encInfo.getEncKey().substring(28) + FileChunk.getChars(-62 - -12, "") + encInfo.getEncUrl());
			}
		}
	}

	/**
	 * Lets the module hook replace the Cupertino key per chunk. It copies the current info (or
	 * starts an empty one) under `encLock`, calls the hook without the lock, then swaps in the
	 * result only if it is valid and differs from the current info. An invalid result keeps the
	 * old key.
	 */
	private final void rotateCupertinoEncryptionKey(long curChunkId)
	{
		CupertinoEncInfo newEncInfo = null;

		if (cupertinoEncryptionAPIBased)
		{
			synchronized (encLock)
			{
				if (cupertinoEncInfo == null)
				{
					newEncInfo = new CupertinoEncInfo();
				}
				else
				{
					// The hook works on a clone, so chunks stored at the same time keep seeing the
					// old info until the swap below.
					newEncInfo = cupertinoEncInfo.clone();
				}
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, curChunkId, 3);

			synchronized (encLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					if (!newEncInfo.equals(cupertinoEncInfo))
					{
						cupertinoEncInfo = newEncInfo;
					}
				}
			}
		}
	}

	// ------------------------------Playready encryption methods------------------------------------///

	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo ksExt = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (ksExt == null)
			ksExt = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, ksExt);
		if (!ksExt.isComplete())
		{
			ksExt = null;
		}

		if (ksExt != null)
		{
			playReadyKeyInfo = ksExt;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
					Base64.valueOf("", 227 / 48) + getContextStr() + FileChunk.getChars(124 + 101, "") + PlayReadyUtils.algorithmIdToString(ksExt.getAlgorithmId()) + FileChunk.getChars(31 + 37, "") + ksExt.getKeyIdAsString());
		}

	}

	/**
	 * True only after `initPlayReadyEncryption` kept a complete key.
	 */
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(75 + 10, ""), FileChunk.getChars(-57 - -55, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
