/*
 * Declares one callback that takes a byte range and a boolean flag.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean reference);
}
