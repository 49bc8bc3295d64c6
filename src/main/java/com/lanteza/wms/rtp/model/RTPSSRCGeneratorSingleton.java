/*
 * Hands out RTP synchronization source ids from one lazily created instance, with each step
 * guarded by a lock.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private long lastSSRC = 0;

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	// random 32 bit synchronization source identifier
	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// Masking with 0xffffffffL keeps the int's 32 bits unsigned, so -1 becomes 4294967295;
			// the loop retries on 0 and on a repeat of the previous id.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || ssrc == lastSSRC);
		lastSSRC = ssrc;
		return ssrc;
	}
}
