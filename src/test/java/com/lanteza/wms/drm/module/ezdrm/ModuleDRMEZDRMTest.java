/*
 * Tests the EZDRM module in a home folder inside a temporary directory. The tests add the module
 * to the "live" application, construct it, and send an HTTP request whose response body stops
 * halfway, served by the Verimatrix test's server.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrixTest;
import com.lanteza.wms.server.LicenceTestSupport;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EZDRM module, added to an application as ModuleUtils adds modules, refuses on its licence check.
 */
public class ModuleDRMEZDRMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void moduleRefusedByLicence() throws Exception
	{
		IApplicationInstance appInstance = new Application("live", VHostTestSupport.homeVHost(tmp.getRoot())).getAppInstance("_definst_");

		assertNull(ModuleUtils.addModuleToApp(appInstance, "ModuleDRMEZDRM", ModuleDRMEZDRM.class.getName()));
		try
		{
			new ModuleDRMEZDRM();
			fail("the module needs a licence");
		}
		catch (Exception e)
		{
			LicenceTestSupport.assertRefusedInLicenceCheck(e, ModuleDRMEZDRM.class);
		}
	}

	@Test
	public void aBodyCutOffByAReadTimeoutIsNoBody() throws Exception
	{
		try (ServerSocket server = ModuleDRMVerimatrixTest.halfBodyServer())
		{
			// 16 of the promised 32 body bytes arrive, followed by 5 s of silence, longer than the
			// 500 passed here. The status code is kept while the partial body is dropped.
			EZDRMUtils.HTTPInternalResponse response = EZDRMUtils.httpRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "GET", 500, null, null, 1024 * 1024);
			assertEquals(200, response.responseCode);
			assertNull(response.body);
		}
	}
}
