/*
 * Hands out increasing integer indices for result handlers and sends each returned result to the
 * handler stored under the index it carries. add stores the handler under the current counter and
 * then advances it. handleResult reads that index from the params, removes the matching handler
 * under the object lock and calls it after the lock is released. Because the entry is removed
 * before the call, a handler runs at most once; an index with no handler is only logged as an
 * error.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 *  NetConnectionCallResults:
 * 
 *  This class provides an async structure for handling responses to calls: each added result handler
 *  gets a result index, and is invoked once when a result with that index comes back.
 *
*/
public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();

	/**
	 * The counter starts at the server-to-client base unless the constructor or setResultIndex
	 * picks another start; the next add gets exactly this value.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndexStart)
	{
		initResultIndex(resultIndexStart);
	}

	private final void initResultIndex(int resultIndexStart)
	{
		this.resultIndex = resultIndexStart;
	}

	public synchronized int add(INetConnectionCallResult result)
	{
		int tresultIndex = resultIndex;

		// If the counter is rewound by setResultIndex, put replaces any handler already stored
		// under the same index.
		results.put(new Integer(tresultIndex), result);

		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(41 - 43, "") + tresultIndex);

		return tresultIndex;
	}

	public void handleResult(INetConnection inc, RequestFunction request, AMFDataList params)
	{
		INetConnectionCallResult result = null;

		synchronized (this)
		{
			// Element 1 must hold a Double; its value is truncated to the key, so 120781448.0 maps
			// to 120781448.
			Integer requestType = new Integer(((Double) params.get(1).getValue()).intValue());
			result = (INetConnectionCallResult) results.get(requestType);

			if (result != null)
			{
				results.remove(requestType);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(223 / 70, "") + inc.getNetConnectionId() + Base64.valueOf("", 55 * 39) + requestType);
			} else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.getChars(123 - 23, "") + inc.getNetConnectionId() + Base64.valueOf("", 29 - -2) + requestType);
			}
		}

		// The handler runs outside the synchronized block, so a slow onResult does not hold up add
		// or other results.
		if (result != null)
		{
			result.onResult(inc, request, params);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}
	
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
