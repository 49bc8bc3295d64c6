package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The live stream DVR recorder, made as the stream's DVR recorder list makes it, refuses on the licence check.
 */
public class LiveStreamDvrRecorderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recorderRefusedByLicence() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		Field homePath = VHost.class.getDeclaredField("homePath");
		homePath.setAccessible(true);
		homePath.set(vhost, tmp.getRoot().getAbsolutePath() + "/");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("cam");

		DvrRecorderItem item = new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName());
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, item));

		try
		{
			new LiveStreamDvrRecorder();
			fail("the recorder needs a licence");
		}
		catch (Exception e)
		{
			assertRefusedInLicenceCheck(e, LiveStreamDvrRecorderBase.class);
		}
	}

	/**
	 * The check throws a LicensingException whose message is a hidden string read through RTMPRequestAdapter.fN; with
	 * the emptied string table fN fails first (NumberFormatException), inside the check.
	 */
	static void assertRefusedInLicenceCheck(Exception e, Class<?> checkingClass)
	{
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
}
