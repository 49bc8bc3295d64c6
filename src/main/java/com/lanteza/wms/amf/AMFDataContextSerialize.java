/*
 * Tracks what has been written in one AMF message, so AMF3 can send references instead of repeats.
 * Objects are keyed by identity and strings by value, each numbered in order of first write.
 * isAMF0 reads only objectEncoding; targetEncoding is stored and returned but not consulted here.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = AMFData.ENCODING_AMF0;
	private int targetEncoding = AMFData.ENCODING_AMF0;
	/**
	 * Identity map: two distinct but equal objects get separate indices.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int encoding)
	{
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.ENCODING_AMF0;
	}

	public int getObjectReference(Object obj)
	{
		// Example: the first new object returns -1 and takes index 0, a second takes 1, and the
		// first again returns 0.
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		if (value == null || value.length() == 0)
		{
			// Empty or null text is always written inline as 0x01 and never indexed, which keeps
			// indices aligned with the reader's string table.
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer ref = strings.get(value);
		if (ref != null)
		{
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		strings.put(value, Integer.valueOf(strings.size()));
		byte[] buff = value.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes: "é" is 2 bytes, so the header is (2<<1)|1 = 5.
		AMF3Utils.serializeInt(out, (buff.length << 1) | 0x01);
		out.write(buff);
	}
}
