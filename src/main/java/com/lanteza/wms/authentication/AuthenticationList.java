package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * A name-keyed registry of authentication items. Every method synchronizes on the list, so access
 * from several threads is serialized, and put replaces any item already stored under that name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authItem)
	{
		authenticationItems.put(name, authItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
