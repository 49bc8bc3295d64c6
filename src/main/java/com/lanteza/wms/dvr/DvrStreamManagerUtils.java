/*
 * Static helpers that find the DVR stream manager for a stream name through the application's
 * stream map, and split versioned stream names into a base name and a version number.
 * getStreamManager strips any version suffix first, so every version of a stream resolves to the
 * manager of its base name. getDvrStore and getDefaultStreamingStore then ask that manager for a
 * store, returning null when no manager is found.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
    private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
    private static final Object lock = Base64.valueOf("", -25 - 63);

    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String streamType, String streamName)
    {
        IDvrStreamManager mgr = getStreamManager(appInstance, streamType, streamName, false);
        if (mgr == null)
            return null;
        return mgr.getStreamStore(streamName);
    }
    
    /**
     * A name whose suffix does not parse as a version is used unchanged as the base name.
     * forCreate is passed straight through to the packetizer lookup.
     */
    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String streamType, String streamName, boolean forCreate)
    {
    	IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();

		// see if we have a versioned stream name
		String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        if (baseStreamName == null)
        	baseStreamName = streamName;
        
		// by BASE name
		dvrMgr = DvrStreamManagerUtils.getDvrManagerByStreamName(streams, streamType, baseStreamName, forCreate);

		return dvrMgr;
    }
    
    // get the specific stream packetizer by name
    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String streamType, String streamName, boolean forCreate)
	{
		IDvrStreamManager dvrMgr = null;
		if (streamName != null)
		{
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, streamType, forCreate);
			// A packetizer that does not implement IDvrStreamManager gives null, the same as a
			// null stream name.
			if (streamPacketizer instanceof IDvrStreamManager)
				dvrMgr = (IDvrStreamManager)streamPacketizer;
		}
		return dvrMgr;
	}

	/**
	 * Returns null when the application has no stream map. Otherwise it looks up the manager with
	 * forCreate set to true and returns that manager's default streaming store.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String streamType, String streamNameBase)
	{
	    IDvrStreamManager streamMgr = null;
	    if (appInstance.getStreams() == null)
	        return null;
	    
	    // 1 - get the dvr stream manager
	    streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, streamType, streamNameBase, true);
	    if (streamMgr != null && streamNameBase != null)
	    {
	        IDvrStreamStore store = streamMgr.getDefaultStreamingStore();
	        return store;
	    }
	    return null; 
	}

	/**
	 * Example: "cam.7" has its last dot at index 3, so the suffix is "7", and the method returns
	 * "cam" if "7" matches the version pattern. "cam." returns null because nothing follows the
	 * dot, and "cam" returns null because it has no dot.
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
        int dot = versionedStreamName.lastIndexOf('.');
        if (dot == -1)
            return null;

        // need something after the dot
        if (versionedStreamName.length() <= dot+1)
        	return null;
        
        // and it has to match the version pattern
        String version = versionedStreamName.substring(dot+1);
        if (version.matches(FileChunk.getChars(771 / 182, "")))
       		return versionedStreamName.substring(0, dot);
        
        return null;
	}
	
	/**
	 * Unlike parseVersionedStreamForBase, this method does not check the version pattern; it just
	 * tries Integer.parseInt on the text after the last dot. "cam.12" gives 12, while "cam.x" and
	 * "cam" give -1. "cam.-3" gives -3, which discoverStreams then rejects as negative.
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int version = -1;
		
        // must contain a dot
        int dot = versionedStreamName.lastIndexOf('.');
        if (dot != -1)
        {
        	String number = versionedStreamName.substring(dot+1);
        	try
        	{
        		version = Integer.parseInt(number);
        	}
        	catch(Exception e)
        	{
        		version = -1;
        	}
        }

        return version;
	}
	
}
