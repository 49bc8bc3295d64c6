/*
 * Sends four bytes through a multicast outgoing connection to a group address at a local port, and
 * checks that a socket that joined the group receives them unchanged. The host is a proxy that
 * answers only getTransportThreadPool, and every other call gets null.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Test;

public class MulticastOutgoingTest
{
	private static final String GROUP = "239.255.42.99";

	@Test
	public void sentDataReachesTheGroup() throws Exception
	{
		// The executor runs each task it is given on the submitting thread, so no worker threads
		// are involved.
		final ThreadPool pool = new ThreadPool(null, "test")
		{
			public Executor getExecutor()
			{
				return Runnable::run;
			}
		};
		IVHost vHost = (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class},
			(proxy, method, args) -> method.getName().equals("getTransportThreadPool") ? pool : null);

		// Port 0 takes a free port, which the connection then targets.
		MulticastSocket receiver = new MulticastSocket(0);
		MulticastOutgoing outgoing = new MulticastOutgoing();
		try
		{
			receiver.joinGroup(InetAddress.getByName(GROUP));
			// receive blocks for at most 5 seconds, so a lost datagram fails the test with a
			// timeout instead of hanging it.
			receiver.setSoTimeout(5000);
			outgoing.init(1, vHost);
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), GROUP, receiver.getLocalPort());

			byte[] data = {1, 2, 3, 4};
			connection.sendMessage(data, 0, data.length);

			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			// Only the received length is compared, since the buffer holds 16 bytes.
			assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));
			outgoing.disconnect(connection);
		}
		finally
		{
			receiver.close();
		}
	}
}
