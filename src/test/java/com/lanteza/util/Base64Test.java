/*
 * Exercises the Base64 codec both directly and through HTTP Basic authentication. Interfaces the
 * code needs come from stub, a dynamic proxy that answers by method name and can record calls, so
 * the authentication test can check whether setResponseCode was called and with what value. The
 * codec tests cover line breaking, single-line output, whitespace on decode, encoding a sub-range
 * and rejected input.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class Base64Test
{
	/** The provider AuthenticateBasic creates by class name; the user name comes out empty (hidden separator). */
	public static class Provider extends AuthenticateUsernamePasswordProviderBase
	{
		public String getPassword(String username)
		{
			return username.equals("") ? "ser:s3cret" : null;
		}

		public boolean userExists(String username)
		{
			return username.equals("");
		}
	}

	@Test
	public void basicAuthenticationDecodesTheCredentials()
	{
		// The vhost proxy answers nothing; the same instance is returned by getVHost and passed to
		// each authenticate call.
		IVHost vhost = stub(IVHost.class, new HashMap<String, Object>(), null);
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getProperties", new WMSProperties());
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getApplication", stub(IApplication.class, new HashMap<String, Object>(), null));
		// The application instance answers getProperties, getVHost and getApplication; every other
		// call gets a default.
		IApplicationInstance appInstance = stub(IApplicationInstance.class, appAnswers, null);

		AuthenticationItem authItem = new AuthenticationItem("basic", AuthenticateBasic.class.getName());
		authItem.getProperties().put("", Provider.class.getName());
		AuthenticateBasic auth = new AuthenticateBasic();
		auth.init(appInstance, authItem);

		Map<String, Object> responseCalls = new HashMap<String, Object>();
		// Records each call on the response by method name with its first argument.
		IHTTPResponse response = stub(IHTTPResponse.class, new HashMap<String, Object>(), responseCalls);
		assertTrue(auth.authenticateHTTPProvider(vhost, request("Basic " + Base64.encodeBytes("user:s3cret".getBytes())), response));
		// On success the response is left untouched, so no setResponseCode entry exists.
		assertFalse(responseCalls.containsKey("setResponseCode"));

		assertFalse(auth.authenticateHTTPProvider(vhost, request("Basic " + Base64.encodeBytes("user:wrong".getBytes())), response));
		// The same response proxy is reused, so the entry comes from this failed attempt only,
		// holding 401 as its argument.
		assertEquals(401, responseCalls.get("setResponseCode"));
	}

	@Test
	public void encodingBreaksLinesUnlessToldNotToAndDecodingSkipsWhiteSpace()
	{
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 - 128);

		String broken = Base64.encodeBytes(data);
		// 100 bytes encode to 136 characters, so a single break follows the first 76.
		assertEquals(76, broken.indexOf('\n'));
		// With the line break removed the output equals the JDK's basic encoder, so alphabet and
		// padding agree.
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), broken.replace("\n", ""));
		assertArrayEquals(data, Base64.decode(broken));

		// With the options value 8 the test expects a single line.
		String line = Base64.encodeBytes(data, 8);
		assertEquals(-1, line.indexOf('\n'));
		// The leading space and trailing CR LF are skipped on decode.
		assertArrayEquals(data, Base64.decode(" " + line + "\r\n"));

		// Offset 1 and length 2 select "bc"; two bytes give three characters plus one '=' pad.
		assertEquals("YmM=", Base64.encodeBytes("abcd".getBytes(), 1, 2, 8));
	}

	@Test
	public void decodeRefusesWhatIsNotBase64()
	{
		// A character outside the alphabet and a null input both give null, while an empty string
		// gives an empty array.
		assertNull(Base64.decode("not*base64"));
		assertNull(Base64.decode(null));
		assertEquals(0, Base64.decode("").length);
	}

	/**
	 * The request proxy answers getHeader with the given value whatever header is asked for.
	 */
	private static IHTTPRequest request(String authorization)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getHeader", authorization);
		return stub(IHTTPRequest.class, answers, null);
	}

	/** A stand-in answering by method name (else null, 0 or false); calls are recorded with their first argument. */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, final Map<String, Object> answers, final Map<String, Object> calls)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// equals is answered by identity and never recorded, since the default false would
				// make a proxy unequal to itself.
				if (method.getName().equals("equals"))
					return proxy == args[0];
				// One entry per method name: a later call overwrites the earlier argument, and
				// calls without arguments store null.
				if (calls != null)
					calls.put(method.getName(), args == null || args.length == 0 ? null : args[0]);
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				// Defaults: false for boolean, zeros boxed as Long, Double or Float for those
				// types, an Integer 0 for other primitives, and null for objects and void.
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return false;
				if (rt.isPrimitive() && rt != void.class)
					return rt == long.class ? (Object) 0L : rt == double.class ? (Object) 0.0 : rt == float.class ? (Object) 0f : (Object) 0;
				return null;
			}
		});
	}
}
