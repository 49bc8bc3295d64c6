/*
 * Scans the DVR storage area of an application instance, groups the stream store folders it finds
 * by base stream name and version number, and hands each version's manifest to the stream version
 * handler. init copies the stream manager's base name, application instance, version handler,
 * storage directory and file system class into fields, so it has to run before
 * loadArchivedRecordings. loadArchivedRecordings calls discoverStreams, which lists containers,
 * checks and parses each folder name and renames folders it cannot use. It then calls
 * loadStreamVersions, which loads each version's manifest and lets the handler pick recording and
 * playback stores on the manager. The two shouldLoad methods are overridable filters that accept
 * everything here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	protected IDvrStreamManager dvrMgr;
	protected String streamName;
	protected IApplicationInstance appInstance;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;

	/**
	 * Caches values read from the manager; the setters further down can later replace the handler,
	 * storage directory and file system class, and every later method reads these fields through
	 * their getters.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged as a warning; discovery still runs afterwards.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 162 / 34), Base64.valueOf("", 43 * 11), appInstance.getContextStr(), getDvrStorageDirectory()));
	    
		// Keys and versions come back sorted because discoverStreams builds a TreeMap of TreeSets,
		// so base names are visited alphabetically and each version set ascends.
		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
	    for (Map.Entry<String, SortedSet<Integer>>entry : streams.entrySet())
	    {
	    	// This local shadows the field of the same name and is only passed to
	    	// shouldLoadStream; loadStreamVersions keeps using the streamName field set by init.
	    	String streamName = entry.getKey();
	        SortedSet<Integer> versions = entry.getValue();
	
	        // do we load the current stream - base name only
	        if (!shouldLoadStream(streamName, versions))
	        {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 582 / 97), Base64.valueOf("", 119 - 40), appInstance.getContextStr(), streamName));
	            continue;
	        }
	        loadStreamVersions(versions);
	    }
	}

	/**
	 * Builds a file system rooted at the storage directory with an empty relative path and asks
	 * whether its root exists; a null from the factory counts as absent.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fs == null)
			return false;
		
		return fs.exists("");
	}
    
	/**
	 * Versions are visited in ascending order, and the manifest for each is read from the folder
	 * named by the base name plus the version. A version that the hook rejects or that has no
	 * manifest is skipped with a log line, and the loop goes on to the next one. After the loop
	 * the handler may choose stores, but only if the manager already holds stream stores and a
	 * handler is set.
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler handler = getStreamVersionHandler();
        for (Integer version : versions)
        {
            if (!shouldLoadStreamVersion(streamName, version, versions))
            {
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(51 * 19, ""), Base64.valueOf("", 51 * 17), appInstance.getContextStr(), streamName, version));
                continue;
            }
            String versionedStreamName = streamName + "" + version;
            DvrManifestHolder manifest = loadManifest(versionedStreamName);
            if (manifest == null)
            {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 10 + 103), Base64.valueOf("", 29 * 43), appInstance.getContextStr(), streamName, version));
                continue;
            }

            // Without a handler, manifests are still read but nothing is done with them, and the
            // store selection below is skipped as well.
            if (handler != null)
                handler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, versions, manifest);
        }

		// only do this if there's currently already a stream store
		if (!dvrMgr.getStreamStores().isEmpty() && handler != null)
        {
			// see if we should have a recording store loaded
			if (dvrMgr.canRecord())
			{
				// When recording is allowed, the store chosen for recording also becomes the
				// default streaming store.
				IDvrStreamStore recStore = handler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recStore != null)
				{
					dvrMgr.setRecordingStreamStore(recStore);
					dvrMgr.setDefaultStreamingStore(recStore);
				}
			}

			// see if we want to update the default store for playback
			IDvrStreamStore store = handler.determineExistingStoreForPlaying(dvrMgr, streamName);
            // A non-null playback choice replaces the default set just above, so the playback
            // choice wins when both are found.
            if (store != null)
                dvrMgr.setDefaultStreamingStore(store);
        }
	}

	/**
	 * Overridable filter for a whole base name; here it always returns true, so every discovered
	 * stream is loaded.
	 */
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions)
    {
        return true;
    }

    /**
     * Overridable filter for a single version; here it always returns true.
     */
    public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> versions)
    {
        return true;
    }
    
	/**
	 * Lists the containers under the application context and keeps only names that pass
	 * isValidStreamStoreName. Each kept name must exist as a stream container and must parse to a
	 * base name and a non-negative version. Names that fail either check go to handleBadDvrFolder.
	 * A null or empty listing returns an empty map.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
		
		String appStreamName = appInstance.getContextStr();
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appStreamName);
		String[] streamsList = fs.listContainers();
        if (streamsList != null && streamsList.length > 0)
        {
            for (String strm : streamsList)
            {
            	// determine the base name and version from the folder
            	if (!isValidStreamStoreName(streamName, strm))
            		continue;
            	
        		boolean invalidName = false;
        		String baseStreamName = null;
        		// The -1 sentinel only survives for names marked invalid, and those never reach
        		// the map.
        		int version = -1;
        		
				String containerPath = appStreamName + "" + strm + "" + Base64.valueOf("", -50 - -8);
        		if (!fs.doesStreamContainerExist(containerPath))
        		{
    				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(186 / 43, ""), FileChunk.getChars(31 + 54, ""), appStreamName, strm));
    				invalidName = true;
        		}
        		// this will tell us the base name and the version number
        		else
        		{
            		baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(strm);
            		if (baseStreamName == null)
            		{
        				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", -9 - -1), Base64.valueOf("", -24 - -58), appStreamName, strm));
        				invalidName = true;
            		}
            		else
            		{
                		// without a valid version number the folder is treated as bad
            			version = DvrStreamManagerUtils.parseVersionedStreamForVersion(strm);
    					// parseVersionedStreamForVersion returns -1 when there is no dot or the
    					// suffix is not an integer, and a negative parsed number is refused here
    					// too.
    					if (version < 0)
    					{
        					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(37 * 23, ""), FileChunk.getChars(3 - -61, ""), appStreamName, strm));
        					invalidName = true;
    					}
            		}
        		}

        		if (!invalidName)
        		{
        			// A repeated version under the same base name is absorbed by the TreeSet, so
        			// each version is loaded once.
        			if (!streams.containsKey(baseStreamName))
        				streams.put(baseStreamName, new TreeSet<Integer>());
					streams.get(baseStreamName).add(version);
        		}
        		else
        			handleBadDvrFolder(fs, appStreamName, strm);
            }
        }
        return streams;
	}

	/**
	 * Accepts a store name only if it starts with the given stream name prefix and the text after
	 * the last separator matches the version pattern. A name with no separator is rejected.
	 */
	protected boolean isValidStreamStoreName(String streamName, String storeName)
	{
		if (storeName.startsWith(streamName + ""))
		{
        	int dot = storeName.lastIndexOf("");
        	if (dot == -1)
        		return false;
        	String lastpart = storeName.substring(dot+1);
        	if (lastpart.matches(FileChunk.getChars(9 * 63, "")))
        		return true;
		}
		return false;
	}
	
	/**
	 * Picks a free name, logs the move, then renames the folder. A failed rename is only logged,
	 * so the folder stays where it is under its old name.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fs, String appStreamName, String strm)
	{
		String newStoreName = determineNewBadFolderName(fs, strm);
		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(3 * 47, ""), Base64.valueOf("", 35 * 17), appStreamName, strm, newStoreName));
		if (!fs.rename(strm, newStoreName))
		{
	 		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 12 - 45), FileChunk.getChars(23 * 5, ""), appStreamName, strm, newStoreName));
		}
	}

	/**
	 * First tries the name with a plain suffix; if that is taken, it appends a second suffix and
	 * then 0, 1, 2 and so on, returning the first name that does not exist. For example, if the
	 * plain-suffixed name and the one ending in 0 both exist, the one ending in 1 is returned. The
	 * loop has no upper bound and stops only when the file system reports a name as free.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String strm)
	{
		String newStrm = strm + FileChunk.getChars(-52 - 57, "");
		
		// first we try the suffix alone
		if (!fs.exists(newStrm))
			return newStrm;
		
		// if it already exists, we add incrementing numbers until we find one that doesn't
		int num = 0;
		while (true)
		{
			newStrm = strm + Base64.valueOf("", 12 + 91) + num;
			if (!fs.exists(newStrm))
				break;
			num++;
		}
		return newStrm;
	}

	/**
	 * Builds a file system for the versioned stream's own folder under the application context and
	 * asks the primary manifest parser for its manifest. It returns null when none is found, and
	 * loadStreamVersions treats that as a version to skip.
	 */
	private final DvrManifestHolder loadManifest(String streamName)
	{
		String relativePath = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;

		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), relativePath);
		DvrManifestHolder manifest = new DvrPrimaryManifestParser(appInstance, fs).retrieveManifest();
		if (manifest != null)
		{
			manifest.getPropertyBoolean(Base64.valueOf("", -61 - -29), false);
			manifest.getPropertyBoolean(FileChunk.getChars(35 * 51, ""), false);
		}
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	@Override
	public void setDvrStorageDirectory(String dvrStorageDirectory)
	{
		this.dvrStorageDir = dvrStorageDirectory;
	}

	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	@Override
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
