/*
 * Holds the state one AMF read needs across nested values: the current encoding, the object tables
 * that references index into, the AMF3 string and traits tables, and a one-value slot for a header
 * already consumed. Each lookup returns null, or an empty string for strings, when its index is
 * out of range.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	/**
	 * Traits of an AMF3 object: class name, flags, and sealed member names in stream order.
	 */
	public static class Traits
	{
		public String className = "";
		public boolean externalizable = false;
		public boolean dynamic = false;
		public List<String> names = new ArrayList<String>();
	}

	private int objectEncoding = AMFData.ENCODING_AMF0;
	/**
	 * Objects go to the table of the encoding current when they are added, so AMF0 and AMF3
	 * references count separately; the AMF0 0x11 switch relies on this.
	 */
	private List<AMFData> objectsAMF0 = new ArrayList<AMFData>();
	private List<AMFData> objectsAMF3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	/**
	 * One-slot hand-off: setIntData parks a header and clearIntData returns it and empties the
	 * slot, so each parked header is taken once.
	 */
	private boolean intDataSet = false;
	private int intData = 0;

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.ENCODING_AMF0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			objectsAMF0.add(obj);
		else
			objectsAMF3.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objectsAMF0 : objectsAMF3;
		if (index < 0 || index >= objects.size())
			return null;
		return objects.get(index);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			return "";
		return strings.get(index);
	}

	public void addTraits(Traits value)
	{
		traits.add(value);
	}

	public Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			return null;
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
