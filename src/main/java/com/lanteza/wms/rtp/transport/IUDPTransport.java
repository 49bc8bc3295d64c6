/*
 * Contract for binding UDP endpoints. bind takes a datagram config, a message handler, the local
 * and remote host and port and a direction, and returns the bound local address that unbind later
 * takes. The setters and copyContext mirror UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIp, int bindPort, String remoteIp, int remotePort, int direction);

	public void unbind(InetSocketAddress localAddress);

	public void unbindAll();

	public void setRTPContext(RTPContext rtpContext);

	public void setLoggingContextStr(String loggingContextStr);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public void copyContext(UDPTransportBase transport);
}
