package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	@Test
	public void dataBehindAPendingRequestThatIsNoLongerDeferredIsHandledOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<Integer> frames = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length)
			{
				frames.add(length);
			}
		});
		// a request left pending, retried when the next data comes; it has no session, so it is answered, not deferred
		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		pending.setBody(ByteBuffer.wrap("X\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 2, 7, 7}));
		SIPRequestAdapter.service(null, data, new RtmpResponseMessage("vhost"));

		assertEquals(1, frames.size());
		assertEquals(false, sessionInfo.isLeftover());
	}
}
