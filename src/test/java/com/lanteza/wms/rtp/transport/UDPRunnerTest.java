/*
 * Checks that a handler throwing on one message does not stop UDPRunner handing it later ones.
 * RecordingHandler is also used by the other transport tests to collect the messages they receive.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class UDPRunnerTest
{
	/** Notes each message it is handed; throws for the message "bad". */
	static class RecordingHandler implements IUDPMessageHandler
	{
		/**
		 * Unbounded and thread-safe, so a receiving thread can add while the test thread polls
		 * with a timeout.
		 */
		BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			if ("bad".equals(message))
				throw new IllegalStateException("bad message");
			messages.add(message);
		}
	}

	@Test
	public void aThrowingHandlerDoesNotStopLaterMessages()
	{
		UDPRunner runner = new UDPRunner();
		// An inline executor runs the handler on the calling thread, so its exception can reach
		// the caller, hence the catch below.
		runner.setExecutor(Runnable::run);
		RecordingHandler handler = new RecordingHandler();
		SocketAddress sa = new InetSocketAddress("127.0.0.1", 5000);

		try
		{
			runner.handleMessage(sa, handler, "bad");
		}
		catch (RuntimeException e)
		{
		}
		runner.handleMessage(sa, handler, "good");

		// poll returns null if "good" was never added.
		assertEquals("good", handler.messages.poll());
	}
}
