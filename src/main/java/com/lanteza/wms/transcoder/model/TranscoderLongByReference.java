package com.lanteza.wms.transcoder.model;

/**
 * A long that the native engine writes back into (an out parameter of TranscoderSessionNative).
 */
public class TranscoderLongByReference
{
	/**
	 * Holds what the native call last wrote; 0 until then.
	 */
	public long value = 0;
}
