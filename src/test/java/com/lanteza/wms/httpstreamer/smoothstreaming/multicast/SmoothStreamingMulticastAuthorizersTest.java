package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizersTest
{
	@Test
	public void groupThatCannotBeJoinedStartsNoListener()
	{
		SmoothStreamingMulticastAuthorizers authorizers = new SmoothStreamingMulticastAuthorizers();
		long id = authorizers.acquireAuthorizer("nosuchgroup.invalid");
		SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id);
		try
		{
			// the group name does not resolve, so there is no socket: no thread is left to spin on it
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			assertTrue(authorizers.releaseAuthorizer(id));
		}
	}
}
