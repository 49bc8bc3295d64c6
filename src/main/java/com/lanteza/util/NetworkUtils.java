/*
 * Tells whether a host string resolves to a multicast address, giving false for null, empty or
 * unresolvable input.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			// The input is trimmed first; a host name may need a DNS lookup here, so the call can
			// block.
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetworkUtils.class).warn("NetworkUtils.isAddressMulticast[" + address + "]: " + e.toString());
		}
		return false;
	}
}
