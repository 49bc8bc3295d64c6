package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
		VHost vhost = new VHost("_defaultVHost_");
		Field homePath = VHost.class.getDeclaredField("homePath");
		homePath.setAccessible(true);
		homePath.set(vhost, tmp.getRoot().getAbsolutePath() + "/");
		return new Application("live", vhost).getAppInstance("_definst_");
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
					if (frame.getClassName().equals(ModuleDRMVerimatrix.class.getName()) && frame.getMethodName().equals("<init>"))
						inCheck = inReader;
				}
				assertTrue(inCheck);
			}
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
