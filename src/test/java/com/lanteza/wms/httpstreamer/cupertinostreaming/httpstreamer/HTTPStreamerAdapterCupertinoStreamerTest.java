package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerAdapterCupertinoStreamerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void hostListsReachAdapterContextAndPacketizer() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		final String homePath = home.getRoot().getPath() + File.separator + "vhost";
		VHost vhost = new VHost("cupertinotest")
		{
			@Override
			public String getHomePath()
			{
				return homePath;
			}
		};

		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		item.setLiveStreamPacketizer("cupertinostreamingpacketizer");
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertinostreamingpacketizer", new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));

		// the steps of VHostUtils.loadHTTPStreamerAdapter for a host port's streamer of this type (its element names are hidden)
		HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef("cupertinostreaming");
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(def.getBaseClass()).newInstance();
		adapter.setID("cupertinostreaming");
		adapter.setHTTPStreamerItem(def);
		adapter.setVHost(vhost);
		adapter.setProperties(def.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();
		assertTrue(vhost.getHTTPStreamerAdapter("cupertinostreaming") instanceof HTTPStreamerAdapterCupertinoStreamer);

		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
		assertTrue(context instanceof HTTPStreamerApplicationContextCupertinoStreamer);
		assertSame(appInstance, context.getAppInstance());

		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", true);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		assertSame(appInstance, ((LiveStreamPacketizerCupertino)packetizer).getApplicationInstance());
	}
}
