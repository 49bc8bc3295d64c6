/*
 * Keeps a session's data encodes by name in insertion order, under one lock that getLock exposes
 * so callers can group several calls together.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data (onMetaData and other data packets) state of a transcoding session.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
			// Adding under a name already present replaces the earlier encode.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
