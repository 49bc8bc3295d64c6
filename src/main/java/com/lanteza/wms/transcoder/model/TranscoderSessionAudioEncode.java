/*
 * Keeps one audio encode's setup flag, codec info, private data, and encoder channel count and
 * sample rate, each read and write guarded by lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * State of one audio encode of a transcoding session.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	/**
	 * Lets an owner make this object share its own monitor. Call it before other threads use the
	 * object, since a thread that already holds the old lock is not guarded against one that uses
	 * the new lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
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

	/** The encoder's header packets (codec private data). */
	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}
}
