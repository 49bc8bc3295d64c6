package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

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

	static void assertRefusedInLicenceCheck(Exception e, Class<?> checkingClass)
	{
		// the LicensingException's message is read through RTMPRequestAdapter.fN, which fails on the emptied table
		if (e instanceof LicensingException)
			return;
		assertTrue(e.toString(), e instanceof NumberFormatException);
		boolean inReader = false;
		boolean inCheck = false;
		for (StackTraceElement frame : e.getStackTrace())
		{
			if (frame.getClassName().equals(RTMPRequestAdapter.class.getName()) && frame.getMethodName().equals("fN"))
				inReader = true;
			if (frame.getClassName().equals(checkingClass.getName()) && frame.getMethodName().equals("<init>"))
				inCheck = inReader;
		}
		assertTrue(inCheck);
	}

	@Test
	public void moduleRefusedByLicence() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		Field homePath = VHost.class.getDeclaredField("homePath");
		homePath.setAccessible(true);
		homePath.set(vhost, tmp.getRoot().getAbsolutePath() + "/");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		assertNull(ModuleUtils.addModuleToApp(appInstance, "ModuleDRMBuyDRM", ModuleDRMBuyDRM.class.getName()));
		try
		{
			new ModuleDRMBuyDRM();
			fail("the module needs a licence");
		}
		catch (Exception e)
		{
			assertRefusedInLicenceCheck(e, ModuleDRMBuyDRM.class);
		}
	}

	@Test
	public void streamNameMapFileReadsNoEntry() throws Exception
	{
		File file = tmp.newFile("buydrmmap.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("cam=keyid,contentid,mediaid\n*=keyid,contentid,mediaid\n");
		writer.close();

		BuyDRMStreamNameMapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		assertSame(mapFile, BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(file.getParentFile(), file.getName())));
		assertNull(mapFile.findMap("cam"));
		assertNull(mapFile.findMap("other"));
	}
}
