/*
 * Result of a session description request: the description text, plus flags for whether ports were
 * negotiated and whether a single port is used.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	public boolean isValid()
	{
		// Null, empty or whitespace-only text all make the data invalid.
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}
}
