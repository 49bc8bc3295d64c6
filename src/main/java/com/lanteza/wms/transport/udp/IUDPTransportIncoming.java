/*
 * Declares no members; incoming connections hold their parent as this type.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
}
