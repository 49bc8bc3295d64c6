/*
 * Collects user data read while parsing: a payload type and its string, a name, and raw hinf
 * entries keyed by their type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// user data atom
public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom copyAtom)
	{
		super(copyAtom);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	/**
	 * HashMap.put replaces any earlier array stored under the same type, so only the last entry of
	 * each type is kept.
	 */
	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
