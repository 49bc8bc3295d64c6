/*
 * Response of a command interface command: status code 200 unless set, an optional body and an
 * encryption key. The server's encoder writes the code and the body.
 */
package com.lanteza.wms.server;

public class CommandInterfaceResponseMessage
{
	private int responseCode = 200;
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
