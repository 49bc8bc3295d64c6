/*
 * Holds only a synchronized logStop flag; toString always gives "{}".
 */
package com.lanteza.wms.transcoder.model;

/**
 * How the source's audio is decoded.
 */
public class TranscoderStreamSourceAudio
{
	private boolean logStop = false;

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	@Override
	public String toString()
	{
		return "{}";
	}
}
