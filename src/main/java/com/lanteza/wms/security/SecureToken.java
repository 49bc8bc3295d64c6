/*
 * Binds a token GUID to its definition and stamps the creation time, in milliseconds, when the
 * token is constructed.
 */
package com.lanteza.wms.security;

public class SecureToken
{
	private String guid = null;
	private SecureTokenDef secureTokenDef = null;
	private long createTime = 0;

	public SecureToken(String guid, SecureTokenDef secureTokenDef)
	{
		this.guid = guid;
		this.secureTokenDef = secureTokenDef;
		this.createTime = System.currentTimeMillis();
	}
}
