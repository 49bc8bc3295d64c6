/*
 * A name-keyed store of AMF values; the String form of put stores a text value.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public AMFData remove(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);
}
