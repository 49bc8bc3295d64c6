package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination have in common. A codec of
 * TranscoderStream.TRANSCODING_PASSTHROUGH passes the source through, TRANSCODING_DISABLE leaves the part out.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * By default each part passes the source through until a codec is set.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Null unless the template gives the bitrate as an expression.
	 */
	protected String bitrateStr = null;
	protected int gpuid = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/** The bitrate as the template gives it when it is an expression (such as TranscoderStream.VIDEOBITRATE_PLACEHOLDER), else null. */
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Synchronized on this object, not on any lock field; only logStop is guarded this way.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	/** Marks the encode as started (its stop is logged at shutdown); true when it was marked before. */
	public synchronized boolean getAndSetLogStop()
	{
		// The read and the set happen in one synchronized call, so only the first of several
		// concurrent callers gets false.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
