package com.lanteza.wms.server;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.mina.common.IoSession;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerHostPortTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Server.startVHost binds the host port that the test puts in the virtual host's list (the hidden XPaths leave
	 * the configured list empty) with the RTMP codec and ServerHandler; a handshake reaches the decoder, which takes
	 * it for RTMP, and stops in ServerHandlerThreaded: its session object and the RtmpSessionInfo are kept under the
	 * same (hidden, empty) attribute name. stopVHost frees the port.
	 */
	@Test
	public void startVHostBindsHostPortAndStopVHostFreesIt() throws Exception
	{
		Server server = Server.getInstance();
		String name = "hostPortTestVHost";
		int port = freePort();

		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(temp.getRoot().getAbsolutePath());
		VHostSingleton.setServer(server);
		server.getVHostList().getVHostMap().put(name, item);
		try
		{
			server.startVHost("notConfiguredVHost");
			Assert.assertFalse(server.isVHostRunning("notConfiguredVHost"));

			VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(port);
			vhost.getHostPortsList().add(hostPort);

			server.startVHost(name);
			Assert.assertTrue(server.isVHostRunning(name));
			Assert.assertEquals(1, vhost.getAcceptors().size());

			Socket socket = new Socket("127.0.0.1", port);
			try
			{
				byte[] c0c1 = new byte[1537];
				c0c1[0] = 3;
				socket.getOutputStream().write(c0c1);
				socket.getOutputStream().flush();

				RtmpSessionInfo sessionInfo = null;
				long end = System.currentTimeMillis() + 5000;
				while (System.currentTimeMillis() < end && (sessionInfo == null || sessionInfo.getProtocol() != 1))
				{
					Thread.sleep(20);
					if (vhost.getSessions().size() > 0)
						sessionInfo = (RtmpSessionInfo)((IoSession)vhost.getSessions().get(0)).getAttribute(ServerHandler.WMSSESSIONINFO);
				}
				Assert.assertNotNull("ServerHandler.sessionCreated ran", sessionInfo);
				Assert.assertEquals("the decoder took the handshake for RTMP", 1, sessionInfo.getProtocol());
				IoSession session = (IoSession)vhost.getSessions().get(0);
				Assert.assertFalse("the threaded handler's session object is overwritten", session.getAttribute(ServerHandlerThreaded.MESSAGEQUEUE) instanceof ServerHandlerThreadedSession);

				socket.setSoTimeout(1000);
				InputStream in = socket.getInputStream();
				try
				{
					int b = in.read();
					Assert.fail("no handshake answer expected, read " + b);
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			finally
			{
				socket.close();
			}

			server.stopVHost(name);
			Assert.assertFalse(server.isVHostRunning(name));
			Assert.assertNull(VHostSingleton.getInstance(name));
			// mina's unbind returns before the selector thread really closes the channel (on its next select)
			boolean refused = false;
			long until = System.currentTimeMillis() + 2000;
			while (!refused && System.currentTimeMillis() < until)
			{
				try
				{
					new Socket("127.0.0.1", port).close();
					Thread.sleep(10);
				}
				catch (ConnectException e)
				{
					refused = true;
				}
			}
			Assert.assertTrue("host port still bound after stopVHost", refused);
		}
		finally
		{
			server.stopVHost(name);
			server.getVHostList().getVHostMap().remove(name);
			if (VHostSingleton.getInstance(name) != null)
				VHostSingleton.shutdown(name);
			VHostSingleton.setServer(null);
		}
	}

	private static int freePort() throws Exception
	{
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}
}
