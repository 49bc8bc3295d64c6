/*
 * Checks that binding RTP to a UDP port already held by another socket returns null. The check is
 * made directly on RTPUDPTransportMina and again through the shared transport from the port
 * sharing manager. Both vhost and server are dynamic proxies that answer only the methods these
 * calls need and return null for the rest.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class RTPUDPTransportMinaTest
{
	@Test
	public void aBindToATakenPortReturnsNoAddress() throws Exception
	{
		// A one-thread pool is enough for the transport manager set up below.
		final ThreadPool pool = new ThreadPool(null, "rtpUDPTransportMinaTest.");
		pool.init(1);
		final UDPTransportManager manager = new UDPTransportManager();
		// The manager gets its pool back from the vhost proxy during init.
		IVHost vhost = (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class},
			(proxy, method, args) -> method.getName().equals("getTransportThreadPool") ? pool : method.getName().equals("getUDPTransportManager") ? manager : null);
		manager.init(vhost);
		// Holding this socket open keeps its port taken for both bind attempts.
		DatagramSocket taken = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		UDPPortSharingManager sharingManager = new UDPPortSharingManager();
		// Each getUDPPortManager call on the server proxy returns a new UDPPortManager.
		sharingManager.init((IServer) Proxy.newProxyInstance(IServer.class.getClassLoader(), new Class<?>[] {IServer.class},
			(proxy, method, args) -> method.getName().equals("getUDPPortManager") ? new UDPPortManager() : null));
		// false selects the transport that is then used as a UDPTransportShared.
		UDPTransportShared shared = (UDPTransportShared) sharingManager.getTransport(false);
		transport.setRTPContext(new RTPContext(vhost));
		try
		{
			// A bind that fails returns null instead of an address.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new UDPRunnerTest.RecordingHandler(), "127.0.0.1", taken.getLocalPort(), null, 0, 1));
			// an RTP stream binds through the port sharing manager's wrapper, which hands on the same failure
			shared.setRTPContext(new RTPContext(vhost));
			assertNull(shared.bind(new RTPUDPDatagramConfig(), new UDPRunnerTest.RecordingHandler(), "127.0.0.1", taken.getLocalPort(), null, 0, 0));
		}
		finally
		{
			// Both transports unbind before the held port closes and the pool ends.
			transport.unbindAll();
			shared.unbindAll();
			taken.close();
			pool.terminate();
		}
	}
}
