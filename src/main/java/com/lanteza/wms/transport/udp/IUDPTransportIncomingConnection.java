/*
 * Declares no members; the multicast and unicast incoming connections implement it.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
