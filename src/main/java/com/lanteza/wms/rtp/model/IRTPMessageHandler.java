package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Only the length bytes starting at offset belong to the message.
 */
public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length);
}
