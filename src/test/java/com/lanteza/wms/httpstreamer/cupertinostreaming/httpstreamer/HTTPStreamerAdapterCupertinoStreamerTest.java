/*
 * Checks that the Cupertino streamer and packetizer definitions added to a host let each piece be
 * built from its class name: the adapter from the definition's base class, the application context
 * through the application instance, and the packetizer through the instance's stream map. The
 * order matters: the streamer definition must be on the host before initAdapter reads it back, and
 * addStreamer also registers the packetizer definition that the stream map resolves later.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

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
		// The server's client id generator is set up with empty properties before any host or
		// application is made, as the packetizer test's setup also does.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = VHostTestSupport.tempHomeVHost("cupertinotest", home);
		HTTPStreamerTestSupport.addStreamer(vhost, "cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class, HTTPStreamerApplicationContextCupertinoStreamer.class, "cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class);
		// The adapter is created by reflection from the base class name stored in the definition,
		// so the next assertion shows both that the name resolves and that initAdapter stored the
		// adapter on the host under its id.
		HTTPStreamerTestSupport.initAdapter(vhost, "cupertinostreaming", (IHTTPStreamerAdapter)Class.forName(vhost.getHTTPStreamerList().getHTTPStreamerDef("cupertinostreaming").getBaseClass()).newInstance());
		assertTrue(vhost.getHTTPStreamerAdapter("cupertinostreaming") instanceof HTTPStreamerAdapterCupertinoStreamer);

		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		// With true, the instance creates the context when it has none; assertSame then shows the
		// context is tied to this instance.
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
		assertTrue(context instanceof HTTPStreamerApplicationContextCupertinoStreamer);
		assertSame(appInstance, context.getAppInstance());

		// The packetizer is found by the name addStreamer registered, and is created for
		// "myStream" because the last argument is true.
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", true);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		assertSame(appInstance, ((LiveStreamPacketizerCupertino)packetizer).getApplicationInstance());
	}
}
