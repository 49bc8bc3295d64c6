/*
 * Shared state for UDP transports: an RTP context, a logging context string, a multicast time to
 * live and a multicast interface address. The protected helpers go through the RTP context to get
 * the virtual host's transport executor, the socket lock, and socket address acquire and release.
 * setRTPContext must therefore come before any of them is used.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import com.lanteza.wms.rtp.model.RTPContext;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Multicast time to live, 63 unless set.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	/**
	 * Copies all four fields by reference, so both transports then share the same RTP context and
	 * interface address object.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	protected Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext.acquireSocketAddress(address);
	}

	protected void releaseSocketAddress(InetSocketAddress address)
	{
		rtpContext.releaseSocketAddress(address);
	}

	/**
	 * Both packet counters return 0 here for any address; a subclass can override them.
	 */
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}
}
