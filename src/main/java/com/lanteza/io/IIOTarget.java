/*
 * Contract for an object that performs its I/O when IORequest.run calls executeIORequest.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
