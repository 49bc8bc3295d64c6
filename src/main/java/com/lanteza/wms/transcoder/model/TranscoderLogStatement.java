package com.lanteza.wms.transcoder.model;

/**
 * A log line collected by the native engine (level 1 debug .. 5 fatal).
 */
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * -1 means no context; doNativeLogging adds a context prefix only for 0 and up.
	 */
	public int contextType = -1;
	public long contextIndex = 0;
	public String statement = "";
}
