/*
 * Checks that an RTSP tunnel fed Base64 POST bodies keeps a partial Base64 group until the next
 * POST arrives, then decodes the joined text and hands the interleaved frame to the channel 0
 * handler. That handler sits on the session info behind the GET response connection, which is an
 * IoSession proxy returning that info.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTSPTunnelingSessionTest
{
	@Test
	public void aPostChunkShorterThanOneBase64GroupIsKeptForTheNext()
	{
		VHost vhost = VHostTestSupport.singletonVHost("rtspTunnel");
		final RtmpSessionInfo getInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<String> frames = new ArrayList<String>();
		getInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length)
			{
				frames.add(new String(message, offset, length));
			}
		});
		// Every getAttribute call, whatever its key, returns getInfo, and every other method
		// returns null, so any attribute the tunnel reads from the response session resolves to
		// that session info.
		IoSession getSession = (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getAttribute") ? getInfo : null;
			}
		});
		// The response session is set before any POST is handled, because the decoded frame can
		// only reach the list through the handler on that session's info.
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "t");
		tunnel.setResponseSession(getSession);

		// an interleaved frame "Z" on channel 0 and a request, "$\0\0\1ZX\r\n\r\n", in Base64 come as two POST chunks
		for (String chunk : new String[]{"JA", "AAAVpYDQoNCg=="})
		{
			// Each POST gets a fresh session info with no interleave handler, so a frame that
			// lands in the list must have gone through the GET side.
			RtmpRequestMessage post = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 39, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes()));
			post.setContentLength(chunk.length());
			tunnel.handleMessage(null, post, new RtmpResponseMessage(vhost.getName()), false);
		}

		// "JA" is two characters, half of a four-character Base64 group, so one frame, and not
		// zero or a broken one, shows it was held and joined to the second chunk.
		assertEquals(1, frames.size());
		assertEquals("Z", frames.get(0));
	}
}
