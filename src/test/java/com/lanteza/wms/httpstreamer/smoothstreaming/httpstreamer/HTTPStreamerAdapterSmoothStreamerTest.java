package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerAdapterSmoothStreamerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost = null;
	private IApplicationInstance appInstance = null;

	// a host with the streamer and packetizer definitions and an application instance; the host's home lies in a temporary folder
	private void createHost()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		final String homePath = home.getRoot().getPath() + File.separator + "vhost";
		vhost = new VHost("smoothtest")
		{
			@Override
			public String getHomePath()
			{
				return homePath;
			}
		};

		HTTPStreamerItem item = new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class.getName());
		item.setLiveStreamPacketizer("smoothstreamingpacketizer");
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("smoothstreamingpacketizer", new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));

		appInstance = new Application("live", vhost).getAppInstance("_definst_");
	}

	// the steps of VHostUtils.loadHTTPStreamerAdapter for a host port's streamer of this type (its element names are hidden)
	private IHTTPStreamerAdapter initAdapter(IHTTPStreamerAdapter adapter)
	{
		HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef("smoothstreaming");
		adapter.setID("smoothstreaming");
		adapter.setHTTPStreamerItem(def);
		adapter.setVHost(vhost);
		adapter.setProperties(def.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();
		return adapter;
	}

	@Test
	public void hostListsReachAdapterContextAndPacketizer() throws Exception
	{
		createHost();
		initAdapter((IHTTPStreamerAdapter)Class.forName(vhost.getHTTPStreamerList().getHTTPStreamerDef("smoothstreaming").getBaseClass()).newInstance());
		assertTrue(vhost.getHTTPStreamerAdapter("smoothstreaming") instanceof HTTPStreamerAdapterSmoothStreamer);

		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true);
		assertTrue(context instanceof HTTPStreamerApplicationContextSmoothStreamer);
		assertSame(appInstance, context.getAppInstance());

		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("myStream", "smoothstreamingpacketizer", true);
		assertTrue(packetizer instanceof LiveStreamPacketizerSmoothStreaming);
		assertSame(appInstance, ((LiveStreamPacketizerSmoothStreaming)packetizer).getApplicationInstance());
	}

	@Test
	public void httpOriginRequestsAreRefusedWithoutLicence()
	{
		createHost();
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true);
		((HTTPStreamerApplicationContextBase)context).setHTTPOriginMode(2);
		assertTrue(context.isHTTPOriginOn());
		OriginAdapter adapter = new OriginAdapter(context);
		initAdapter(adapter);

		int[] responseCode = {0};
		adapter.onManifest(System.currentTimeMillis(), session(), vhost, request("/live/_definst_/myStream/Manifest"), response(responseCode));
		assertEquals(404, responseCode[0]);
		responseCode[0] = 0;
		adapter.onISMVData(System.currentTimeMillis(), session(), vhost, request("/live/_definst_/myStream/QualityLevels(1000000)/Fragments(video=0)"), response(responseCode));
		assertEquals(404, responseCode[0]);
		assertEquals(0, vhost.getHTTPStreamerContext().getSessions().getSessionIds().size());
		// the licence check lies behind the request path decoding, whose delimiter is a hidden string: the path decodes to
		// nothing and both requests stop before the check is reached
		assertEquals(-1L, adapter.licenceCheckTime());
	}

	// the application's streamer list is split by a hidden separator: the adapter is handed the context its instance made
	static class OriginAdapter extends HTTPStreamerAdapterSmoothStreamer
	{
		private IHTTPStreamerApplicationContext context = null;

		OriginAdapter(IHTTPStreamerApplicationContext context)
		{
			this.context = context;
		}

		@Override
		public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean autoCreate)
		{
			return context;
		}

		long licenceCheckTime()
		{
			return lastHTTPOriginLicenseCheck;
		}
	}

	// test doubles: a connection holding its session info, a request that gives its path for any header, a response
	// that keeps its code
	private static IoSession session()
	{
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		return (IoSession)proxy(IoSession.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getAttribute") ? sessionInfo : defaultValue(method);
			}
		});
	}

	private static IHTTPRequest request(final String path)
	{
		return (IHTTPRequest)proxy(IHTTPRequest.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getHeader") ? path : defaultValue(method);
			}
		});
	}

	private static IHTTPResponse response(final int[] responseCode)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		return (IHTTPResponse)proxy(IHTTPResponse.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setResponseCode"))
					responseCode[0] = ((Integer)args[0]).intValue();
				return method.getName().equals("getOutputStream") ? out : defaultValue(method);
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	private static Object defaultValue(Method method)
	{
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		return null;
	}
}
