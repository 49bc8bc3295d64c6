/*
 * Shows that a LiveStreamDvrRecorder cannot be obtained without a licence by either route. The
 * factory, given a DvrRecorderItem, yields null, and calling the constructor directly throws.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.LicenceTestSupport;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;
import com.lanteza.wms.vhost.VHostTestSupport;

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
		IApplicationInstance appInstance = new Application("live", VHostTestSupport.homeVHost(tmp.getRoot())).getAppInstance("_definst_");
		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("cam");

		DvrRecorderItem item = new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName());
		// The factory reports the refused construction as null rather than passing the exception
		// on.
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, item));

		try
		{
			new LiveStreamDvrRecorder();
			fail("the recorder needs a licence");
		}
		catch (Exception e)
		{
			// The helper checks that the exception is the licence refusal raised in
			// LiveStreamDvrRecorderBase, so any other failure during construction fails the test.
			LicenceTestSupport.assertRefusedInLicenceCheck(e, LiveStreamDvrRecorderBase.class);
		}
	}
}
