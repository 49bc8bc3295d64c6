/*
 * Checks that a stream of the "caster" play type reports play() false before a Publisher has
 * published its name, true once "camera" is published, and false again after the play stream is
 * closed. A small-pool virtual host gets a "live" and a "caster" definition, and the instance
 * keeps "live" as its default type while the play stream is asked for by the "caster" type name.
 * The @After method shuts the host down by name so each test builds a fresh one.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class MediaStreamMediaCasterPlayTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "mediacasterplaytest";

	// a virtual host on a temp home with one application instance, the live and the media caster play stream types
	private IApplicationInstance startAppInstance() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("caster", new StreamItem("caster", MediaStreamLiveAbstract.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		appInstance.setStreamType("live");
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void mediaCasterPlayPlaysTheStreamTheCasterPublishesUnderTheName() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		// A clientless stream is built at the next free index with the "caster" type named
		// explicitly, overriding the instance default set above.
		IMediaStream play = streams.getStreamClientless(streams.getNextStreamIndex(), "caster");
		play.setOpen(true);
		play.setPlay(true);
		play.setName("camera");
		// Nothing is published under "camera" yet, so the player has no source and play() gives
		// false.
		assertFalse(play.getPlayer().play());

		Publisher caster = Publisher.createInstance(appInstance);
		caster.publish("camera");
		assertTrue(play.getPlayer().play());

		// The caster's stream is still published at this point, so the false result comes from the
		// play stream being closed.
		play.setOpen(false);
		assertFalse(play.getPlayer().play());
	}
}
