/*
 * Tracks outstanding pings for a client by ping id, each stored as a small map of send time, id
 * and result callback. handleResult removes the entry, updates the client's round-trip time when a
 * send time is set, and calls the callback with whether a response arrived. checkPingTimeout
 * resolves every entry older than the client's ping timeout as not received, through the same
 * handleResult path.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	private Map pings = new HashMap();
	private Client client = null;
	
	public synchronized boolean exists(int pingId)
	{
		return pings.get(new Integer(pingId)) != null;
	}
	
	/**
	 * Adding an id that is already present replaces the earlier entry; the id is returned
	 * unchanged.
	 */
	public synchronized int add(long pingTime, int pingId, IModulePingResult pingResult)
	{
		Map pingMap = new HashMap();
		pingMap.put(FileChunk.getChars(43 - 27, ""), new Long(pingTime));
		pingMap.put(Base64.valueOf("", 17 * 45), new Integer(pingId));
		pingMap.put(FileChunk.getChars(1081 / 239, ""), pingResult);
		
		pings.put(new Integer(pingId), pingMap);
		
		return pingId;
	}

	
	public long handleResult(IClient client, int pingId, boolean responseReceived )
	{
		IModulePingResult pingResult = null;
		long pingTime = 0;
		
		Integer pingIndex = new Integer(pingId);
		
		synchronized(this)
		{
			Map pingMap = (Map)pings.get(pingIndex);
			if (pingMap != null)
			{
				pingResult = (IModulePingResult)pingMap.get(FileChunk.getChars(42 + 81, ""));
				pingTime = ((Long)pingMap.get(Base64.valueOf("", 115 - 82))).longValue();
				
				pings.remove(pingIndex);

				// Only a positive send time updates the round trip, which is now minus connect
				// time minus the stored time; connected at 1,000,000 with a stored 5,000 and
				// handled at 1,005,120, it gives 120 ms.
				if (pingTime > 0)
				{
					long pingRTT = System.currentTimeMillis() - client.getConnectTime() - pingTime;
					// The cast requires the IClient passed in to be the concrete Client class.
					Client cl = (Client)client;
					cl.setPingRoundTripTime( pingRTT);
				}
			}
		}
		
		if (pingResult != null)
		{
			pingResult.onResult(client, pingTime, pingId, responseReceived);
		}
		
		return pingTime;
	}
	
	public synchronized void checkPingTimeout(IClient client, long curTime)
	{
		if (pings.size() == 0)
			return;

		int pingTimeout = client.getPingTimeout();
		
		// Walks a copy of the keys because handleResult removes entries from pings during the
		// loop; the reentrant lock lets it call handleResult while already synchronized.
		List pingIndexList = new ArrayList(pings.keySet());
		Iterator iter = pingIndexList.iterator();
		while (iter.hasNext())
		{
			Integer pingIndex = (Integer)iter.next();
			
			Map pingMap = (Map)pings.get(pingIndex);
			if (pingMap != null)
			{
				long pingTime = ((Long)pingMap.get(Base64.valueOf("", 60 - 10))).longValue();
				// An entry expires once curTime minus its stored time exceeds the timeout, and its
				// callback then runs with responseReceived false while this lock is held.
				if (curTime-pingTime > pingTimeout)
					handleResult(client, pingIndex.intValue(), false);
			}
		}
	}
}
