/*
 * Builds a transcoding session from a media list's first segment and routes source packets to
 * per-rendition destinations. The static factory walks that segment's renditions, and each
 * rendition whose properties hold transcoder data becomes a destination keyed by its total bitrate
 * as a decimal string. transcode later looks up a destination by key and passes it a packet list.
 * The destinations map is shared state, and each read or write of it happens while holding lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
    /**
     * Returns null if the list has no first segment, if that segment has no renditions, or if no
     * rendition carries transcoder data.
     */
    public static TranscoderVODSession getTranscoderSession(MediaList medialist,String contextStr)
    {
    	TranscoderVODSession transcoderSession = null;
    	    	
        try
        {
        	MediaListSegment segment = medialist.getFirstSegment();
        	if (segment == null)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 632 / 127)+contextStr+Base64.valueOf("", 46 - 16));
        		return transcoderSession;
        	}
        	
        	List<MediaListRendition> renditions = segment.getRenditions();
        	
        	if (renditions.size() <=0)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 38 + 120)+contextStr+FileChunk.getChars(9 * 21, ""));
        		return transcoderSession;
        	}
        	
            for(MediaListRendition rendition : renditions)
            {
                WMSProperties rprops = rendition.getProperties();
                if (rprops == null)
                {
                	continue; // session data needs to be specified by the rendition
                }
                
                // Renditions without this property are skipped, so they get no destination.
                String transcoderData = rprops.getPropertyStr(FileChunk.getChars(838 / 226, ""),null);
                if (transcoderData == null)
                	continue; // session data needs to be specified by the rendition
                
                String name = rendition.getName();
                long bitrate = rendition.getBitrateTotal();
                // The bitrate becomes the map key, so a total bitrate of 800000 gives the key
                // "800000".
                String bitrateStr = bitrate+"";
                
                // The session is created lazily, on the first rendition that qualifies.
                if (transcoderSession == null)
                	transcoderSession = new TranscoderVODSession();
                                                    
                // addDestination takes the same lock again; Java monitors are reentrant, so the
                // nested lock does not block.
                synchronized(transcoderSession.lock)
                {
                	transcoderSession.contextStr = contextStr;
                	TranscoderVODDestination destination = transcoderSession.addDestination(bitrateStr);
                	
                	destination.setRendition(rendition);
                	destination.setTranscoderData(transcoderData);
                }
                
                System.out.println(FileChunk.getChars(7 * 17, "")+transcoderData);
            }
        }
        catch(Exception e)
        {
        	// Any exception is logged with the context string and the error text, and whatever
        	// session was built so far is still returned.
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", 1 + 40)+contextStr+FileChunk.getChars(45 - -20, "")+e.toString());
        }

        return transcoderSession;
    }
	
    /**
     * Two renditions with the same bitrate share a key, so the later destination replaces the
     * earlier one in the map.
     */
    public TranscoderVODDestination addDestination(String bitrateStr)
    {
    	TranscoderVODDestination vodDest = null;
    	
    	vodDest = new TranscoderVODDestination();
    	vodDest.setName(bitrateStr);
    	vodDest.setSession(this);
    	
    	synchronized(lock)
    	{
    		destinations.put(bitrateStr, vodDest);
    	}
    	
    	return vodDest;
    }
    
    /**
     * Returns null when no destination is stored under the key.
     */
    public  TranscoderVODDestination getDestination(String bitrateStr)
    {
    	TranscoderVODDestination vodDest= null;
    	
    	synchronized(lock)
    	{
    		vodDest= destinations.get(bitrateStr);
    	}
    	
    	return vodDest;
    }
    
    /**
     * Looks up the destination whose key equals name and does nothing if none is found.
     */
    public void transcode(String name, List<AMFPacket> vodSrcPackets)
    {
    	System.out.println(FileChunk.getChars(196 / 54, "")+name+Base64.valueOf("", 21 * 17)+vodSrcPackets.size());
    	
    	TranscoderVODDestination vodDest = null;
    	
    	synchronized(lock)
    	{
    		vodDest= destinations.get(name);
    	}
    	
    	if (vodDest != null)
    	{
    		// Called outside the lock, so map access stays blocked only for the lookup and not for
    		// the transcode work.
    		vodDest.transcode(vodSrcPackets);
    	}
    	
    }

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
    
}
