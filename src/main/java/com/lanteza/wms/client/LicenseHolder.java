/*
 * A one-time claim: grabConnection succeeds only once until releaseConnection, and isValid needs
 * the claim to be both grabbed and accepted.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		// Index 0 is grabbed and index 1 is accepted, read before both are cleared.
		boolean[] status = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return status;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
