package com.lanteza.wms.media.ac3;

// values of an AC-3 sync frame header (syncinfo and the start of bsi)
public class AC3Frame
{
	/**
	 * Raw header fields as coded; getCodecConfig packs them again.
	 */
	int fscod = 0;
	int frmsizecod = 0;
	int bsid = 0;
	int bsmod = 0;
	int acmod = 0;
	int lfeon = 0;

	int sampleRate = 0;
	int channels = 0;
	int frameSize = 0;
	/**
	 * An AC-3 frame always carries 1536 samples per channel.
	 */
	int samplesPerFrame = 1536;

	public AC3Frame()
	{
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	// frame size in bytes
	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
}
