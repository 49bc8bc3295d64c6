package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the recording page lists the published streams that can be recorded
public class HTTPLiveStreamRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "livestreamrecordtest";

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void pageEscapesThePublishedStreamName() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		StreamItem live = new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName());
		// the stream type's media caster property: its name is a hidden string (empty)
		live.setProperty("", "true");
		vhost.getStreamTypes().getStreamDefs().put("live", live);
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		appInstance.setStreamType("live");
		Publisher.createInstance(appInstance).publish("a<b>");

		HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
		provider.init();
		provider.onBind(vhost, new HostPort());
		// the page template is a resource read in a charset whose names are hidden strings: an empty template stands
		// in for it, and the page is the whole output
		Field template = HTTPLiveStreamRecord.class.getDeclaredField("pageTemplate");
		template.setAccessible(true);
		template.set(provider, "");

		// the host lists its application folders by a hidden name test that no folder passes: this view of the host
		// lists the application's folder
		final VHost host = vhost;
		IVHost listingHost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class}, (proxy, method, args) ->
			method.getName().equals("getApplicationFolderNames") ? Arrays.asList("live") : method.invoke(host, args));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		provider.onHTTPRequest(listingHost, proxy(IHTTPRequest.class, null), proxy(IHTTPResponse.class, page));
		String html = page.toString();
		assertTrue(html, html.contains("a&lt;b&gt;"));
		assertFalse(html, html.contains("a<b>"));
	}

	// a request for the page (the path header's name is hidden, so every header answers the path), and a response
	// whose body goes to the stream
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final ByteArrayOutputStream body)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			if (method.getName().equals("getHeader"))
				return "livestreamrecord";
			if (method.getName().equals("getParameterMap"))
				return new HashMap<String, Object>();
			if (method.getName().equals("getOutputStream"))
				return body;
			Class<?> ret = method.getReturnType();
			return ret.isPrimitive() && ret != void.class ? Array.get(Array.newInstance(ret, 1), 0) : null;
		});
	}
}
