/*
 * Opaque reader position whose only declared query is whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
