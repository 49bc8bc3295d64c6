package com.lanteza.wms.media.aac;

// values of an ADTS frame header or an AudioSpecificConfig
public class AACFrame
{
	int profileObjectType = 0;
	int rateIndex = 0;
	int sampleRate = 0;
	int channelIndex = 0;
	int channels = 0;
	/**
	 * 1024 is the usual frame; the decoders set 960 or 2048 when the header or config says so.
	 */
	int sampleCount = 1024;
	int size = 0;
	/**
	 * Stays true for a frame decoded from an AudioSpecificConfig, which has no CRC flag.
	 */
	boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	// samples per channel in the frame
	public int getSampleCount()
	{
		return sampleCount;
	}

	// ADTS frame size including the header
	public int getSize()
	{
		return size;
	}

	// true when the ADTS header has no CRC
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public String toString()
	{
		return "{AACFrame: profile: " + AACUtils.profileObjectTypeToString(profileObjectType) + ", sampleRate: " + sampleRate + ", channels: " + channels + ", sampleCount: " + sampleCount + ", size: " + size + "}";
	}
}
