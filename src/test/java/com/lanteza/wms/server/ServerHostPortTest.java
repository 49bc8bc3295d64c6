package com.lanteza.wms.server;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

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
		int port = VHostTestSupport.serverVHostHostPort(server, name, temp.getRoot()).getPort();
		try
		{
			// A name with no virtual host behind it starts nothing and does not throw.
			server.startVHost("notConfiguredVHost");
			Assert.assertFalse(server.isVHostRunning("notConfiguredVHost"));

			VHost vhost = (VHost)VHostSingleton.getInstance(name);

			server.startVHost(name);
			Assert.assertTrue(server.isVHostRunning(name));
			Assert.assertEquals(1, vhost.getAcceptors().size());

			Socket socket = new Socket("127.0.0.1", port);
			try
			{
				// C0 holds the version byte 3 and C1 is 1536 zero bytes, 1537 bytes in all.
				byte[] c0c1 = new byte[1537];
				c0c1[0] = 3;
				socket.getOutputStream().write(c0c1);
				socket.getOutputStream().flush();

				RtmpSessionInfo sessionInfo = null;
				long end = System.currentTimeMillis() + 5000;
				// Sessions are created and decoded on Mina's threads, so the test polls for up to
				// 5 s until the session info exists and has protocol 1.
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

				// No S0/S1 is expected because the handshake stops in ServerHandlerThreaded. The
				// read must time out after 1 s; a byte or an end of stream (-1) fails the test.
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
			// stopVHost also drops the virtual host from VHostSingleton.
			Assert.assertNull(VHostSingleton.getInstance(name));
			// mina's unbind returns before the selector thread really closes the channel (on its next select)
			boolean refused = false;
			long until = System.currentTimeMillis() + 2000;
			while (!refused && System.currentTimeMillis() < until)
			{
				try
				{
					new Socket("127.0.0.1", port).close();
					// The port still accepts connections, so wait and retry until a connection is
					// refused or 2 s pass.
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
			// This also runs after a passing test, so stopVHost is called here a second time for
			// the same host.
			server.stopVHost(name);
			server.getVHostList().getVHostMap().remove(name);
			if (VHostSingleton.getInstance(name) != null)
				VHostSingleton.shutdown(name);
			VHostSingleton.setServer(null);
		}
	}

	/** A host port with an SSL config is bound behind Mina's SSL filter, made from the config's key store: a client that trusts the key completes a TLS handshake. */
	@Test
	public void sslHostPortCompletesHandshake() throws Exception
	{
		File keyStore = new File(temp.getRoot(), "test.p12");
		// The running JRE's keytool writes a self-signed RSA key, valid 2 days, into a PKCS12
		// store; the store and key passwords are the same.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A non-zero exit means the key store was not written.
		Assert.assertEquals(0, keytool.waitFor());

		Server server = Server.getInstance();
		String name = "sslHostPortTestVHost";
		HostPort hostPort = VHostTestSupport.serverVHostHostPort(server, name, temp.getRoot());
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(name);
			// the defaults of the key store type, protocol and algorithm are hidden strings (empty)
			HostPortSSLConfig sslConfig = new HostPortSSLConfig();
			sslConfig.setKeyStorePath(keyStore.getPath());
			sslConfig.setKeyStorePass("secret");
			sslConfig.setKeyStoreType("PKCS12");
			sslConfig.setSSLProtocol("TLS");
			sslConfig.setAlgorithm(KeyManagerFactory.getDefaultAlgorithm());
			// Only TLSv1.2 is enabled on the server, which is the protocol the client must end up
			// with.
			sslConfig.setProtocols(new String[] {"TLSv1.2"});
			hostPort.setSSLConfig(sslConfig);
			server.startVHost(name);
			Assert.assertEquals(1, vhost.getAcceptors().size());

			// The generated store also serves as the client's trust store, so the handshake only
			// completes against this key.
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keyStore);
			trusted.load(in, "secret".toCharArray());
			in.close();
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			// With no key managers, the client sends no certificate of its own.
			context.init(null, trust.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket("127.0.0.1", hostPort.getPort());
			try
			{
				// Bounds the handshake wait so a host port that never answers fails the test
				// instead of hanging it.
				socket.setSoTimeout(5000);
				socket.startHandshake();
				Assert.assertEquals("TLSv1.2", socket.getSession().getProtocol());
			}
			finally
			{
				socket.close();
			}
		}
		finally
		{
			server.stopVHost(name);
			server.getVHostList().getVHostMap().remove(name);
			VHostSingleton.setServer(null);
		}
	}
}
