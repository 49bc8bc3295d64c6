/*
 * Holds one message as a byte array, stored without copying.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
