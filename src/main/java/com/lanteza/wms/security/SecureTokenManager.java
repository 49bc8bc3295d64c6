/*
 * Keeps one token manager per virtual host. getInstance creates it on first request while holding
 * a lock on the static map, so concurrent callers get the same manager. Each manager has its own
 * string-keyed maps of tokens and token definitions, handed out directly. newGUID returns a random
 * UUID string.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SecureTokenManager
{
	/**
	 * Entries are only added in the code shown, so each virtual host key stays referenced here.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}
}
