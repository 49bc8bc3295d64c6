/*
 * Per-encode video state the session keeps for one destination name: extra frames to skip and the
 * count skipped so far, the codec info, and the encoder's frame size and rate. Every field except
 * the lock is read and written inside synchronized(lock). A caller can take getLock() to hold the
 * same monitor across several calls, and setLock swaps the monitor that all later calls use. The
 * two frame hooks are empty here, so calling them has no effect unless a subclass overrides them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * State of one video encode of a transcoding session.
 */
public class TranscoderSessionVideoEncode
{
	/**
	 * Each accessor synchronizes on whatever object this holds when it is called, so after setLock
	 * the old object no longer guards these fields.
	 */
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private boolean setup = false;
	/**
	 * Stays null until setCodecInfo; TranscoderStreamNameGroupMember.checkRediness treats null as
	 * not ready for an encoded (not passed through) video member.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/** Frames to skip between encoded frames on top of the destination's own setting (set by the behind filter). */
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	/** Hooks around the encoding of a frame; a sub-class may adjust the frame here. */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
