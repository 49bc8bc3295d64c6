/*
 * Decides whether a connection may be counted, given its counter and a key.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connection, byte[] key);
}
