/*
 * Matches replies coming back from a client to the callbacks registered for outgoing calls. add
 * stores a callback under the current counter value, increments the counter and returns the index
 * that travels with the call. handleResult reads that index from the reply, removes the callback
 * and invokes it outside the lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map callResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	public ClientCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(IModuleCallResult callResult)
	{
		int index = resultIndex;
		callResults.put(new Integer(index), callResult);
		
		resultIndex++;
		return index;
	}
	
	public void handleResult(IClient client, RequestFunction function, AMFDataList parameters)
	{
		IModuleCallResult callResult = null;
		
		synchronized(this)
		{
			// The reply carries the index as a Double in parameter 1, truncated to int, so 5.0
			// becomes key 5; an unknown index is logged and no callback runs.
			Integer resultIndex = new Integer(((Double)parameters.get(1).getValue()).intValue());
			callResult = (IModuleCallResult)callResults.get(resultIndex);
			
			if (callResult != null)
				callResults.remove(resultIndex);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.getChars(-50 - 54, "")+resultIndex);
		}
		
		// The callback runs after the synchronized block, so the handler does not hold this
		// object's lock.
		if (callResult != null)
			callResult.onResult(client, function, parameters);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Resets the counter without clearing pending callbacks, so a later add at an index still in
	 * the map replaces that callback.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
