package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicenceTestSupport;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Verimatrix module, added to an application as ModuleUtils adds modules, refuses on its licence check. Behind
 * the check: the key request builds no URL (scheme and path are hidden strings), so its response is no good key,
 * and the stream to resource map file reads no entry (its comment marker is a hidden, empty string).
 */
public class ModuleDRMVerimatrixTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IApplicationInstance appInstance() throws Exception
	{
		return new Application("live", VHostTestSupport.homeVHost(tmp.getRoot())).getAppInstance("_definst_");
	}

	@Test
	public void moduleRefusedByLicence() throws Exception
	{
		assertNull(ModuleUtils.addModuleToApp(appInstance(), "ModuleDRMVerimatrix", ModuleDRMVerimatrix.class.getName()));
		try
		{
			new ModuleDRMVerimatrix();
			fail("the module needs a licence");
		}
		catch (Exception e)
		{
			LicenceTestSupport.assertRefusedInLicenceCheck(e, ModuleDRMVerimatrix.class);
		}
	}

	@Test
	public void keyRequestStopsBeforeAnyServer()
	{
		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", 1, 200, false, 5, "signature", 10);
		assertEquals(0, response.code);
		assertNull(response.key);
		assertNull(response.location);
		assertFalse(response.isGoodKey());
		assertFalse(VerimatrixUtils.vermatrixPingServer("127.0.0.1", 1, 200, false).isGoodKey());
	}

	/** A key server on 127.0.0.1 that answers 200 with half of a 32 byte body, then sends nothing more. */
	public static ServerSocket halfBodyServer() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			try (Socket socket = server.accept())
			{
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 32\r\n\r\n0123456789abcdef".getBytes("US-ASCII"));
				socket.getOutputStream().flush();
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
			}
		});
		answer.setDaemon(true);
		answer.start();
		return server;
	}

	@Test
	public void aBodyCutOffByAReadTimeoutIsNoBody() throws Exception
	{
		try (ServerSocket server = halfBodyServer())
		{
			VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "GET", 500, null, null, 1024 * 1024);
			assertEquals(200, response.code);
			assertNull(response.body);
		}
	}

	@Test
	public void resourceMapFileReadsNoEntry() throws Exception
	{
		File file = tmp.newFile("verimatrixmap.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("cam=startTime=1700000000,positionCount=4,streamIndex=1\n");
		writer.close();

		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(file.getAbsolutePath());
		mapper.init(appInstance());
		assertFalse(mapper.mapFileChanged());
		assertNull(mapper.streamToResource("cam", (com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer)null));
	}
}
