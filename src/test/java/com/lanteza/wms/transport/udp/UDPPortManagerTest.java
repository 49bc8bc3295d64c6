/*
 * Checks UDPPortManager's allocation of RTP/RTCP port pairs, directly and through RTPContext,
 * which the first test shows works on the server's shared manager. That test changes the shared
 * starting port and takes pairs, so its finally block releases every pair it might hold and
 * restores the starting port. The second test uses its own manager near the top of the port range
 * to show wrap-around and exhaustion.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Assert;
import org.junit.Test;

public class UDPPortManagerTest
{
	/** RTP port pairs through RTPContext (the server's manager): even RTP port, RTCP the next, taken pairs and bound ports skipped. */
	@Test
	public void pairsAreAllocatedEvenAndSkipTakenOrBoundPorts() throws Exception
	{
		UDPPortManager manager = Server.getInstance().getUDPPortManager();
		int savedStart = manager.getDatagramStartingPort();
		RTPContext context = new RTPContext(null);
		DatagramSocket bound = null;
		try
		{
			manager.setDatagramStaringPort(29171);
			// Either port of a pair expands to the even RTP port and the odd RTCP port after it.
			Assert.assertArrayEquals(new int[] {29170, 29171}, context.expandToPortPair(29171));
			Assert.assertArrayEquals(new int[] {29170, 29171}, context.expandToPortPair(29170));

			Assert.assertEquals("an odd starting port starts at its pair", 29170, context.acquireUDPPortPair());
			Assert.assertTrue(manager.isPortAutoAssigned(29171));
			// 29171 falls in the pair 29170 just taken, so the request is refused.
			Assert.assertEquals("a taken pair is refused", -1, context.acquireUDPPortPair(29171));

			// 29173 expands to the pair at 29172, which is not marked as auto-assigned.
			Assert.assertEquals("explicit pair", 29172, context.acquireUDPPortPair(29173));
			Assert.assertFalse(manager.isPortAutoAssigned(29172));

			// a port bound by the unicast UDP transport is skipped, and free again once unbound (no datagram came)
			final ThreadPool pool = new ThreadPool(null, "udpPortManagerTest.");
			pool.init(1);
			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, new VHost("udpPortManagerTest")
			{
				public ThreadPool getTransportThreadPool()
				{
					return pool;
				}
			});
			IUDPTransportIncomingConnection connection = incoming.bind(null, null, "127.0.0.1", 29175);
			// 29170 and 29172 are taken and 29174 is skipped because its partner 29175 is bound,
			// which leaves 29176.
			Assert.assertEquals("skips the explicit pair and the pair with a bound port", 29176, context.acquireUDPPortPair());
			incoming.unbind(connection);
			pool.terminate();
			// Opening a socket here would throw if 29175 were still bound, so this shows the
			// unbind freed it; the socket is closed in finally.
			bound = new DatagramSocket(29175);

			// Releasing by the odd port frees the whole pair 29170/29171.
			context.releaseUDPPortPair(29171);
			Assert.assertFalse(manager.isPortAutoAssigned(29170));
			Assert.assertEquals(29170, context.acquireUDPPortPair(29170));

			InetSocketAddress address = new InetSocketAddress("127.0.0.1", 29180);
			// A second address equal to the first is refused while held, and a release succeeds
			// only once.
			Assert.assertTrue(context.acquireSocketAddress(address));
			Assert.assertFalse(context.acquireSocketAddress(new InetSocketAddress("127.0.0.1", 29180)));
			Assert.assertTrue(context.releaseSocketAddress(address));
			Assert.assertFalse(context.releaseSocketAddress(address));
		}
		finally
		{
			if (bound != null)
				bound.close();
			// Releases every even port from 29170 to 29176, whether or not this run took it.
			for (int port = 29170; port <= 29176; port += 2)
				context.releaseUDPPortPair(port);
			manager.setDatagramStaringPort(savedStart);
		}
	}

	/** At the top of the range the search wraps to the starting port; with every pair taken it answers -1. */
	@Test
	public void allocationWrapsAtTheTopAndFailsWhenFull()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(65530);
		Assert.assertEquals(65530, manager.acquireUDPPortPair());
		Assert.assertEquals(65532, manager.acquireUDPPortPair());
		// No third pair is handed out from 65530 upward, so the answer is -1.
		Assert.assertEquals(-1, manager.acquireUDPPortPair());
		// Releasing by the odd port 65533 frees the pair 65532, which is handed out next.
		manager.releaseUDPPortPair(65533);
		Assert.assertEquals(65532, manager.acquireUDPPortPair());
		manager.releaseUDPPortPair(65530);
		// 65530 is found again even though it is below the last pair handed out, as the search
		// wraps to the starting port.
		Assert.assertEquals(65530, manager.acquireUDPPortPair());
	}
}
