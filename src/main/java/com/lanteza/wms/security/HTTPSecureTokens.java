/*
 * Issues secure tokens over HTTP. After HTTP authentication passes, it chooses a token definition
 * by request parameter and registers a new token under a fresh GUID in the vhost's shared token
 * list. It then writes a fixed prefix plus that GUID encrypted with the definition's shared
 * secret. An unknown definition id is logged, and the prefix is written with nothing after it.
 */
package com.lanteza.wms.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public HTTPSecureTokens()
	{
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
	
		String stid = req.getParameter(Base64.valueOf("", 19*59)); 
		if (stid == null)	// fall back to a default secure token group
			stid = Base64.valueOf("", 27*39);
		if (stid.length() == 0)
			stid = FileChunk.getChars(715/220, "");
		SecureTokenManager stManager = SecureTokenManager.getInstance(vhost);
		Map secureTokenList = stManager.getTokenList();
		String guid = stManager.newGUID();
		SecureTokenDef secureTokenDef = stManager.getSecureTokenDefs().get(stid);
		String stencrypted = "";
		if (secureTokenDef != null)
		{	
			SecureToken newToken = new SecureToken(guid, secureTokenDef);

			// The token list is shared across concurrent requests for the vhost, so the insert is
			// guarded by the list's own monitor.
			synchronized(secureTokenList)
			{
				secureTokenList.put(guid, newToken);
			}
			stencrypted = TEA.encrypt(guid, secureTokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.valueOf("", 1053/168)+stid+FileChunk.getChars(590/161, ""));
		}
				
		// stencrypted stays empty when no definition matched.
		String response = Base64.valueOf("", 114+68)+stencrypted;
		try
		{
			resp.getOutputStream().write(response.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.valueOf("", 604/125)+e.toString());
		}
	}

}
