/*
 * Checks that ModuleFLVPlayback queues a bandwidth check for an accepted client only when the
 * boolean connect argument is true.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ModuleFLVPlaybackTest
{
	// the fourth connect argument says whether the accepted client is sent a bandwidth check
	@Test
	public void bandwidthCheckFollowsTheBooleanConnectArgument()
	{
		assertTrue(bandwidthCheckCalled(true));
		assertFalse(bandwidthCheckCalled(false));
	}

	/**
	 * Builds a fresh client for each case, so nothing queued in one case shows in the other.
	 */
	private static boolean bandwidthCheckCalled(boolean dobwcheck)
	{
		Client client = new Client(new VHost("moduleflvplaybacktest"), 1);
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("connect"));
		params.add(new AMFDataItem(1.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(dobwcheck));
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		module.onConnect(client, new RequestFunction(), params);
		// onConnect is handed the parameters first, and isPending is read only after
		// onConnectAccept.
		module.onConnectAccept(client);
		// True when a response function is waiting to be sent to the client.
		return client.getRespFunctions().isPending();
	}
}
