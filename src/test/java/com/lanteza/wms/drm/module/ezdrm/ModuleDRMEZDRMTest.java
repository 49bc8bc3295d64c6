package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Field;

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
		VHost vhost = new VHost("_defaultVHost_");
		Field homePath = VHost.class.getDeclaredField("homePath");
		homePath.setAccessible(true);
		homePath.set(vhost, tmp.getRoot().getAbsolutePath() + "/");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		assertNull(ModuleUtils.addModuleToApp(appInstance, "ModuleDRMEZDRM", ModuleDRMEZDRM.class.getName()));
		try
		{
			new ModuleDRMEZDRM();
			fail("the module needs a licence");
		}
		catch (Exception e)
		{
			// the LicensingException's message is read through RTMPRequestAdapter.fN, which fails on the emptied table
			if (!(e instanceof LicensingException))
			{
				assertTrue(e.toString(), e instanceof NumberFormatException);
				boolean inReader = false;
				boolean inCheck = false;
				for (StackTraceElement frame : e.getStackTrace())
				{
					if (frame.getClassName().equals(RTMPRequestAdapter.class.getName()) && frame.getMethodName().equals("fN"))
						inReader = true;
					if (frame.getClassName().equals(ModuleDRMEZDRM.class.getName()) && frame.getMethodName().equals("<init>"))
						inCheck = inReader;
				}
				assertTrue(inCheck);
			}
		}
	}
}
