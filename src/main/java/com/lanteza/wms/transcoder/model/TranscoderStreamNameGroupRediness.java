package com.lanteza.wms.transcoder.model;

/**
 * Result of checking whether the members of a stream name group are ready to be announced.
 */
public class TranscoderStreamNameGroupRediness
{
	/**
	 * Starts true and checks only set it false, so running no checks means ready.
	 */
	public boolean isReady = true;
}
