package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPTestSupport;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SecureTokenTest
{
	// ModuleRTMPAuthenticate takes a connecting client's token from the virtual host's SecureTokenManager and sends it
	// TEA-encrypted with the application's key (its property names are hidden strings, so the one property is the key);
	// TEA's charset name is a hidden string as well, so the encryption stops the connect and no token goes out
	@Test
	public void connectingClientTokenStopsAtItsEncryption()
	{
		VHost vhost = VHostTestSupport.singletonVHost("tokentest");
		ModuleRTMPAuthenticate module = startedModule(vhost);

		Client client = (Client) vhost.getClient(-1, true);
		try
		{
			module.onConnect(client, new RequestFunction(), new AMFDataList());
			fail();
		}
		catch (NullPointerException e)
		{
			assertEquals(TEA.class.getName(), e.getStackTrace()[0].getClassName());
		}
		assertTrue(client.getAcceptConnectionAttributes().isEmpty());

		// one manager per virtual host
		assertSame(SecureTokenManager.getInstance(vhost), SecureTokenManager.getInstance(client.getVHost()));
		assertNotSame(SecureTokenManager.getInstance(vhost), SecureTokenManager.getInstance(VHostTestSupport.singletonVHost("tokentest2")));
	}

	// a client whose flash version is in the auth list connects on the auth path, which stores no token flag; with a
	// key set its play is refused and the client shut down (the one hidden property is both the key and the version list)
	@Test
	public void playOfAuthPathClientWithoutTokenFlagIsRefused()
	{
		VHost vhost = VHostTestSupport.singletonVHost("tokenauthtest");
		ModuleRTMPAuthenticate module = startedModule(vhost);

		Client client = (Client) vhost.getClient(-1, true);
		client.setFlashVer("s 10,0,0");
		module.onConnect(client, new RequestFunction(), new AMFDataList());
		module.play(client, new RequestFunction(), new AMFDataList());
		assertTrue(client.isShutdownClient());
	}

	// HTTPSecureTokens: the token group parameter is a hidden string and no token definition is loaded by the code,
	// so the answer carries no token and none is kept
	@Test
	public void httpTokenRequestWithoutDefinitionGetsNoToken()
	{
		VHost vhost = VHostTestSupport.singletonVHost("tokenhttptest");
		HostPort hostPort = new HostPort();
		HTTPSecureTokens provider = new HTTPSecureTokens();
		provider.setRequestFilters("securetoken*");
		provider.init();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage response = HTTPTestSupport.service(vhost, hostPort, "GET /securetoken?stid=default HTTP/1.1\r\n\r\n");

		assertEquals(200, response.getResponseCode());
		assertEquals(0, response.getContentLength());
		assertTrue(SecureTokenManager.getInstance(vhost).getTokenList().isEmpty());
	}

	// the module started on an application instance whose one property (its name is hidden) is the key
	private static ModuleRTMPAuthenticate startedModule(final VHost vhost)
	{
		WMSProperties properties = new WMSProperties();
		properties.setProperty("", "sharedsecret");
		final IApplication application = (IApplication) Proxy.newProxyInstance(IApplication.class.getClassLoader(), new Class[]{IApplication.class},
			(proxy, method, args) -> method.getName().equals("getName") ? "app" : null);
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("getProperties", properties);
		values.put("getVHost", vhost);
		values.put("getApplication", application);
		values.put("getName", "_definst_");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart((IApplicationInstance) Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[]{IApplicationInstance.class},
			(proxy, method, args) -> values.get(method.getName())));
		return module;
	}
}
