/*
 * Looks up users and their passwords; the three setters give the provider its virtual host, client
 * and RTP session context.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setVHost(IVHost vhost);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
}
