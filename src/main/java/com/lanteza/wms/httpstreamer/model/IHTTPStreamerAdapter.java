/*
 * Declares an HTTP streamer adapter: setters for properties, its streamer item and a virtual host,
 * an init method, a name, an ID and an idle frequency, canHandle to test whether a request path is
 * its own, service for a request and response on a MINA IoSession, and shutdown of a session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void setProperties(WMSProperties properties);

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public void init();

	public String getAdapterName();

	public String getID();

	public void setID(String id);

	public boolean canHandle(String path);

	public int getIdleFrequency();

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);

	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response);
}
