/*
 * Runs the RTSP adapter test's scenario through the SIP adapter, with protocol 40: a data frame
 * behind a pending request reaches the channel handler once, and the session is not left marked
 * leftover.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtsp.RTSPRequestAdapterTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SIPRequestAdapterTest
{
	@Test
	public void dataBehindAPendingRequestThatIsNoLongerDeferredIsHandledOnce()
	{
		List<Integer> frames = new ArrayList<Integer>();
		RtmpRequestMessage data = RTSPRequestAdapterTest.dataBehindAPendingRequest(40, frames);
		SIPRequestAdapter.service(null, data, new RtmpResponseMessage("vhost"));

		assertEquals(1, frames.size());
		assertEquals(false, data.getSessionInfo().isLeftover());
	}
}
