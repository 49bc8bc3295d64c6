/*
 * Exposes a shared secret string through a getter; it starts null.
 */
package com.lanteza.wms.security;

public class SecureTokenDef
{
	private String sharedSecret = null;

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
