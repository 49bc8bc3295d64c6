/*
 * Base for username and password providers. Subclasses supply getPassword and userExists. The
 * setters store the virtual host, client and RTP session in protected fields, which stay null
 * until set, for subclasses to read during a lookup.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected IClient client = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
