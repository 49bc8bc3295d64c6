/*
 * Checks that MediaCasterSessionHandler keeps delivering after its receiver throws. The exception
 * from a one-byte buffer leaves messageReceived, and a later two-byte buffer is still delivered.
 * The list the session hands out as its attribute is left empty.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterSessionHandlerTest
{
	@Test
	public void deliversLaterMessagesAfterReceiverThrew()
	{
		final List<Object> backlog = new ArrayList<Object>();
		// Every getAttribute call, whatever the key, returns the same backlog list; every other
		// session method returns null.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] { IoSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? backlog : null);
		final List<ByteBuffer> delivered = new ArrayList<ByteBuffer>();
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, data -> {
			// Throws only for the first message, and only if it is one byte long, so the second
			// message goes through.
			if (delivered.isEmpty() && data.limit() == 1)
				throw new IllegalStateException("bad data");
			delivered.add(data);
		});

		try
		{
			handler.messageReceived(session, ByteBuffer.wrap(new byte[1]));
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		ByteBuffer next = ByteBuffer.wrap(new byte[2]);
		handler.messageReceived(session, next);

		assertEquals(1, delivered.size());
		assertEquals(next, delivered.get(0));
		assertEquals(0, backlog.size());
	}
}
