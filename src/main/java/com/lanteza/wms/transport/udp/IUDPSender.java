/*
 * Callback that takes a byte range to send; UDPSender invokes it.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] data, int off, int len);
}
