/*
 * Checks that a new request message decodes its header with all-null arguments and then reports
 * protocol 3.
 */
package com.lanteza.wms.server;

import org.junit.Assert;
import org.junit.Test;

public class RtmpRequestMessageTest
{
	@Test
	public void headerOfTheDefaultProtocolDecodesWithoutAPath()
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.decodeHeader(null, null, null, null, null);
		Assert.assertEquals(3, message.getProtocol());
	}
}
