/*
 * Checks that a host built in a temporary home, with the San Jose streamer and packetizer
 * definitions added, resolves the adapter, application context and live packetizer to those
 * classes, and that HTTP origin requests get 404. Each test must call createHost first: it sets up
 * the server's client id generator, builds the host, registers the definitions and makes the
 * live/_definst_ instance that the tests reach through the vhost and appInstance fields. The
 * second test swaps in OriginAdapter, which returns one fixed context and reads the licence check
 * time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.request;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.response;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerAdapterSanJoseStreamerTest
{
	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so every host starts
	 * with an empty home.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Null until createHost runs, so a test that skips it fails on its first use of the host.
	 */
	private VHost vhost = null;
	private IApplicationInstance appInstance = null;

	// a host with the streamer and packetizer definitions and an application instance; the host's home lies in a temporary folder
	private void createHost()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = VHostTestSupport.tempHomeVHost("sanjosetest", home);
		HTTPStreamerTestSupport.addStreamer(vhost, "sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class, HTTPStreamerApplicationContextSanJoseStreamer.class, "sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
	}

	@Test
	public void hostListsReachAdapterContextAndPacketizer() throws Exception
	{
		createHost();
		// The class is loaded by the name stored in the streamer definition, so this also checks
		// that addStreamer stored the right base class.
		HTTPStreamerTestSupport.initAdapter(vhost, "sanjosestreaming", (IHTTPStreamerAdapter)Class.forName(vhost.getHTTPStreamerList().getHTTPStreamerDef("sanjosestreaming").getBaseClass()).newInstance());
		assertTrue(vhost.getHTTPStreamerAdapter("sanjosestreaming") instanceof HTTPStreamerAdapterSanJoseStreamer);

		// No context exists before this call, so the instance must build one from the registered
		// context class for the assertions to pass.
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);
		assertTrue(context instanceof HTTPStreamerApplicationContextSanJoseStreamer);
		assertSame(appInstance, context.getAppInstance());

		// The packetizer for "myStream" is made on this first request from the packetizer
		// definition named here.
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("myStream", "sanjosestreamingpacketizer", true);
		assertTrue(packetizer instanceof LiveStreamPacketizerSanJose);
		// The cast is needed because getApplicationInstance is called on the concrete packetizer
		// type.
		assertSame(appInstance, ((LiveStreamPacketizerSanJose)packetizer).getApplicationInstance());
	}

	@Test
	public void httpOriginRequestsAreRefusedWithoutLicence()
	{
		createHost();
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);
		((HTTPStreamerApplicationContextBase)context).setHTTPOriginMode(2);
		// Origin mode 2 must count as on, or the requests below would not take the origin path.
		assertTrue(context.isHTTPOriginOn());
		OriginAdapter adapter = new OriginAdapter(context);
		// Registered under the same name as the definition, so the host serves this adapter.
		HTTPStreamerTestSupport.initAdapter(vhost, "sanjosestreaming", adapter);

		// A one-element array that response(...) receives; the assertions read the status code
		// from slot 0.
		int[] responseCode = {0};
		adapter.onPlaylist(System.currentTimeMillis(), session(), vhost, request("/live/_definst_/myStream/manifest.f4m"), response(responseCode), true);
		assertEquals(404, responseCode[0]);
		// Cleared so a 404 left by the first request cannot pass the second check.
		responseCode[0] = 0;
		adapter.onMediaFile(System.currentTimeMillis(), session(), vhost, request("/live/_definst_/myStream/media_b1000Seg1-Frag2"), response(responseCode));
		assertEquals(404, responseCode[0]);
		// Neither refused request leaves a streaming session on the host.
		assertEquals(0, vhost.getHTTPStreamerContext().getSessions().getSessionIds().size());
		// the licence check lies behind the request path decoding, whose delimiter is a hidden string: the path decodes to
		// nothing and both requests stop before the check is reached
		assertEquals(-1L, adapter.licenceCheckTime());
	}

	// the application's streamer list is split by a hidden separator: the adapter is handed the context its instance made
	static class OriginAdapter extends HTTPStreamerAdapterSanJoseStreamer
	{
		private IHTTPStreamerApplicationContext context = null;

		OriginAdapter(IHTTPStreamerApplicationContext context)
		{
			this.context = context;
		}

		@Override
		public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean autoCreate)
		{
			// Ignores the host, names and flag and always returns the context with origin mode on.
			return context;
		}

		long licenceCheckTime()
		{
			// Reads the inherited field; the test expects -1, meaning no check has run.
			return lastHTTPOriginLicenseCheck;
		}
	}
}
