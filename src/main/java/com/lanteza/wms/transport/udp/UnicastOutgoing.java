/*
 * Implements IUDPTransportOutgoing and adds no fields or methods.
 */
package com.lanteza.wms.transport.udp;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
}
