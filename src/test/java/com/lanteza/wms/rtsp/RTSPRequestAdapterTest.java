package com.lanteza.wms.rtsp;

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

public class RTSPRequestAdapterTest
{
	/**
	 * An interleaved data frame for channel 0, whose session notes each frame's length in frames, and before it a request
	 * left pending, retried when the data comes; it has no session, so it is answered, not deferred.
	 */
	public static RtmpRequestMessage dataBehindAPendingRequest(int protocol, final List<Integer> frames)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length)
			{
				frames.add(length);
			}
		});
		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", protocol, false);
		pending.setBody(ByteBuffer.wrap("X\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "vhost", protocol, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 2, 7, 7}));
		return data;
	}

	@Test
	public void dataBehindAPendingRequestThatIsNoLongerDeferredIsHandledOnce()
	{
		List<Integer> frames = new ArrayList<Integer>();
		RtmpRequestMessage data = dataBehindAPendingRequest(34, frames);
		RTSPRequestAdapter.service(null, data, new RtmpResponseMessage("vhost"));

		assertEquals(1, frames.size());
		assertEquals(false, data.getSessionInfo().isLeftover());
	}
}
