/*
 * Tests the BuyDRM module against a home folder in a temporary directory. The tests add the module
 * to the "live" application and construct it, look up its stream name map file through the shared
 * BuyDRMStreamNameMapFiles cache, and read an HTTP response whose body stops halfway. Each test
 * gets a fresh TemporaryFolder, so no file outlives its test.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrixTest;
import com.lanteza.wms.server.LicenceTestSupport;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BuyDRM module, added to an application as ModuleUtils adds modules, refuses on its licence check; behind the
 * check, the stream name map file reads no entry (its comment marker is a hidden, empty string).
 */
public class ModuleDRMBuyDRMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void moduleRefusedByLicence() throws Exception
	{
		IApplicationInstance appInstance = new Application("live", VHostTestSupport.homeVHost(tmp.getRoot())).getAppInstance("_definst_");

		// addModuleToApp gives null here and the direct constructor below throws. The helper
		// checks that the exception comes from this class's licence check.
		assertNull(ModuleUtils.addModuleToApp(appInstance, "ModuleDRMBuyDRM", ModuleDRMBuyDRM.class.getName()));
		try
		{
			new ModuleDRMBuyDRM();
			fail("the module needs a licence");
		}
		catch (Exception e)
		{
			LicenceTestSupport.assertRefusedInLicenceCheck(e, ModuleDRMBuyDRM.class);
		}
	}

	@Test
	public void streamNameMapFileReadsNoEntry() throws Exception
	{
		File file = tmp.newFile("buydrmmap.txt");
		FileWriter writer = new FileWriter(file);
		// An exact name and a "*" line, each with three comma-separated values; neither is found
		// below.
		writer.write("cam=keyid,contentid,mediaid\n*=keyid,contentid,mediaid\n");
		writer.close();

		BuyDRMStreamNameMapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		// A separate File for the same path must return the cached instance, not a new one.
		assertSame(mapFile, BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(file.getParentFile(), file.getName())));
		assertNull(mapFile.findMap("cam"));
		assertNull(mapFile.findMap("other"));
	}

	@Test
	public void aBodyCutOffByAReadTimeoutIsNoBody() throws Exception
	{
		try (ServerSocket server = ModuleDRMVerimatrixTest.halfBodyServer())
		{
			// The server sends 16 of the 32 promised bytes and then stays silent for 5 s, longer
			// than the 500 passed here. The status code survives while the partial body is
			// dropped.
			BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "GET", 500, null, null, 1024 * 1024);
			assertEquals(200, response.statusCode);
			assertNull(response.body);
		}
	}
}
