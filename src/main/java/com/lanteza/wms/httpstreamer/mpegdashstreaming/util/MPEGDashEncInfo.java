package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * Encryption info of an MPEG-DASH stream: valid once it holds a key id and a key.
 */
public class MPEGDashEncInfo
{
	private byte[] keyId = null;
	private byte[] key = null;

	/**
	 * Valid means both arrays are set; their lengths are never checked.
	 */
	public boolean isValid()
	{
		return keyId != null && key != null;
	}
}
