/*
 * Checks that a datagram sent to a multicast group reaches the handler bound to that group on
 * RTPMulticastListener2. The listener runs on its own thread and shares the sender's ephemeral
 * port. The finally block unbinds, quits and joins the listener whether or not the assertions
 * pass.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPMulticastListener2Test
{
	private static final String GROUP = "239.255.42.98";

	@Test
	public void aPacketToABoundGroupReachesItsHandler() throws Exception
	{
		// holds an ephemeral port open for the listener to share, and sends to the group on it
		MulticastSocket sender = new MulticastSocket(0);
		int port = sender.getLocalPort();
		// Runnable::run makes the handler run on the thread that received the datagram.
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, Runnable::run);
		UDPRunnerTest.RecordingHandler handler = new UDPRunnerTest.RecordingHandler();
		try
		{
			listener.bind(GROUP, handler);
			// A daemon thread cannot keep the JVM alive if quit fails to stop it.
			listener.setDaemon(true);
			listener.start();

			byte[] data = {5, 6, 7};
			sender.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), port));

			// Waits up to 5 s; null means nothing arrived.
			ByteBuffer message = (ByteBuffer) handler.messages.poll(5, TimeUnit.SECONDS);
			assertNotNull(message);
			byte[] received = new byte[message.remaining()];
			message.get(received);
			assertArrayEquals(data, received);
		}
		finally
		{
			listener.unbindAll();
			listener.quit();
			listener.join(5000);
			sender.close();
		}
	}
}
