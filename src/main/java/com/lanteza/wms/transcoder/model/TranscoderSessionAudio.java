package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio state of a transcoding session shared by the decoder and encoder workers (under getLock()).
 *
 * A decoder buffer is free again once every encoder that was given its frame has marked it done.
 */
public class TranscoderSessionAudio extends TranscoderSessionMediaBase
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	/**
	 * True only when packets are queued and getDecoderNextFrame() returns zero or more.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * Takes no lock itself, so callers hold it. Skips frames that no longer have an entry in
	 * encoderFrameCounters. It stops at the first frame still counted, or at decoderSentFrames, so
	 * it never passes a frame that was not yet sent.
	 */
	protected void advanceEncoderCurrentFrame()
	{
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	/** 0: decode all, 255: decode none. */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/** Channels and sample rate of the decoded samples as the decoder reports them. */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	/**
	 * A second call with the same name replaces the earlier encode. The new encode keeps its own
	 * lock until setLock is called on it.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
