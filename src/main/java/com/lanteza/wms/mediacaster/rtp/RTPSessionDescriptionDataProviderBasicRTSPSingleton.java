/*
 * Holds one process-wide map from a string id to the list of MINA sessions registered under it.
 * The static addSession and removeSession both lock the map, create a list for an unseen id,
 * change it, and log the id and the list's new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton 
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Guarded by synchronizing on this map in both methods; lists are created on demand and never
	 * removed, even when empty.
	 */
	private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();
	
	public static void addSession(String id, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> isessions = instance.sessions.get(id); 
			
			if(isessions == null)
			{
				isessions = new ArrayList<IoSession>();
				instance.sessions.put(id,isessions);
			}
			
			// ArrayList allows duplicates, so adding the same session twice stores it twice, and
			// removeSession takes out only one occurrence per call.
			isessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(35*59,"")+id+FileChunk.getChars(297/96,"")+isessions.size());
		}
	}
	
	public static void removeSession(String id, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> isessions = instance.sessions.get(id); 
			
			if(isessions == null)
			{
				// An unknown id also gets an empty list here, so the id stays in the map
				// afterwards.
				isessions = new ArrayList<IoSession>();
				instance.sessions.put(id,isessions);
			}
			
			// isRemoved is false when the session was not in the list; it is only logged.
			boolean isRemoved = isessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(-14-60,"")+id+FileChunk.getChars(456/93,"")+isessions.size()+""+isRemoved);
		}
	}

}
