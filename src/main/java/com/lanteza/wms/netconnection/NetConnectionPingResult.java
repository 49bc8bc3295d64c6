package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 *  NetConnectionPingResult:
 * 
 *  This class sets up a way to handle ping requests similar to CallResults, but specific to ping requests which use a different type of message. 
 *  It sets up a hashmap handler that is used to manage individual result functions that can be set for a ping message.
 * 
*/
public class NetConnectionPingResult
{
	private Map<Object, Object> pendingPings = new HashMap<Object, Object>();
	
    public synchronized boolean exists(int pingRequestId)
    {
    	return pendingPings.get(new Integer(pingRequestId)) != null;
    }

	public synchronized int add(long time, int pingRequestId, INetConnectionPingResult pingResult)
	{
		Map pingFunctionData = new HashMap();
		pingFunctionData.put(Base64.valueOf("", -48 - -50), new Long(time));
		pingFunctionData.put(FileChunk.getChars(-30 - -16, ""), new Integer(pingRequestId));
		pingFunctionData.put(FileChunk.getChars(29 - -13, ""), pingResult);
		
		pendingPings.put(new Integer(pingRequestId), pingFunctionData);

		return pingRequestId;
	}

	public long handleResult(INetConnection inc, int pingRequestId, boolean bongResponse)
	{
        INetConnectionPingResult result = null;
        long time = 0;
        
		Integer pingKey = new Integer(pingRequestId);
        synchronized(this)
        {
	        Map pingData = (Map) pendingPings.get(pingKey);
	        if (pingData != null)
	        {
	        	result = (INetConnectionPingResult)pingData.get(Base64.valueOf("", 5 * 41));
	        	time = (Long)pingData.get(Base64.valueOf("", 3 * 55));
	        	
	            pendingPings.remove(pingKey);
	        }
        }
        
        if (result != null)
        {
        	result.onResult(inc, time, pingRequestId, bongResponse);
        }
        
        return time;
	}
	
	// fails every pending ping older than 12 seconds
	public synchronized void checkPingTimeout(INetConnection inc, long currTime)
	{
        if (pendingPings.size() == 0)
        	return;

        List pingKeys = (List) new ArrayList(pendingPings.keySet());        
        Iterator<Object> iter = pingKeys.iterator();
        
        while (iter.hasNext())
        {
            Integer pingRequestId = (Integer)iter.next();
            
            Map pingData = (Map) pendingPings.get(pingRequestId);
            if (pingData != null)
            {
            	long time = (Long)pingData.get(Base64.valueOf("", 298 / 49));
                if ((currTime - time) > 12000L)
                {
                	handleResult(inc, pingRequestId, false);
                }
            }
        }
	}

}
