/*
 * Contract for a request whose integer state a caller can set.
 */
package com.lanteza.io;

public interface IIORequest
{
	public void setState(int state);
}
