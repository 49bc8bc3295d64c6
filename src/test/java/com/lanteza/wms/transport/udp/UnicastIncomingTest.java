/*
 * Checks that binding a unicast incoming connection to a port already held on the loopback address
 * gives null and leaves the connection count at 0. The host is a VHost subclass that returns a
 * one-thread pool made by the test, which the test terminates itself.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class UnicastIncomingTest
{
	@Test
	public void aBindToATakenPortGivesNoConnection() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "unicastIncomingTest.");
		pool.init(1);
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, new VHost("unicastIncomingTest")
		{
			public ThreadPool getTransportThreadPool()
			{
				return pool;
			}
		});
		// the retry on the wildcard address fails as well while the port is held on the loopback address
		DatagramSocket taken = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		try
		{
			// bind is asked for exactly the address and port the open socket holds.
			assertNull(incoming.bind(null, null, "127.0.0.1", taken.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			taken.close();
			// The pool is made outside the host, so the test terminates it.
			pool.terminate();
		}
	}
}
