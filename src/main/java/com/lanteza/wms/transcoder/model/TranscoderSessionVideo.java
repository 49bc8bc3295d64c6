package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video state of a transcoding session shared by the decoder, scaler and encoder workers (under getLock()).
 *
 * The decoder writes into a ring of decoderTotalFrames buffers: frame n uses buffer n % decoderTotalFrames and
 * is free again once the scaler has moved it on (incDecoderCurrentFrame). The scaler moves decoded frames into
 * a ring of encoderTotalFrames buffer sets; set n is free again once every encoder that was given it has marked
 * it done (addEncoderFrameCounter/markEncoderFrameDone).
 */
public class TranscoderSessionVideo extends TranscoderSessionMediaBase
{
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Default of 2 lets the scaler fill one buffer set while encoders still hold the other.
	 */
	private long encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	/**
	 * While true, the decoder counts as having work even when the packet queue is empty.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	private Object decoderConfigInfo = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// There is no decoder work while every decoder buffer is in use, however many packets
			// wait.
			if (getDecoderNextFrame() < 0)
				return false;
			return packetInProcess || packets.size() > 0;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// A decoded frame is only ready to scale when an encoder buffer set is free to receive
			// it.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.poll();
		}
	}

	/** Number of the next encoder buffer set that is free, or -1 while all are in use. */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 2, sent 4, current 2 gives -1 until set 2 is done.
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees the decoder buffers and clears the counters, then frees the encoder sets too.
			// Both happen under the same lock, so no worker sees one side freed without the other.
			super.markEncoderAllFramesDone();
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	/**
	 * Runs with the lock held, from the base class add/mark methods. It steps past consecutive
	 * frames that have no counter entry and stops at the first one still held. Example: current 4,
	 * sent 7, only frame 5 held gives current 5. A frame finished out of order waits until every
	 * earlier frame is done.
	 */
	protected void advanceEncoderCurrentFrame()
	{
		// The sent bound keeps it from stepping onto sets that have not been handed out yet.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		synchronized(lock)
		{
			// Zero or negative input is stored as 1, so the ring never has zero buffer sets.
			this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	/** 0: decode all, 1: key frames only, 255: decode none. After skipped frames decoding waits for a key frame. */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			// Going from 0 to a filter does not force a wait. Leaving any non-zero filter does,
			// including going back to 0, because frames were skipped. Example: 1 to 0 sets
			// waitForKeyFrame; 0 to 1 does not.
			if (this.decoderFilter != 0 && decoderFilter != this.decoderFilter)
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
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

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	/** Adds a buffer for an encoder frame size unless one with the same geometry is there already. */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Encodes whose frame sizes match share one holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate it without the lock while the list changes.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Two null sizes match, and a null never matches a non-null size. Arrays.equals compares
		// crop and srcRect by content, and two null arrays count as equal.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode()
			&& a.getFourcc() == b.getFourcc() && a.getRound() == b.getRound()
			&& Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			// A second session under the same name replaces the first. LinkedHashMap keeps the
			// name's original position in iteration order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public Collection<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a snapshot, so it can be iterated without the lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	/** Hooks around decoding and scaling of a source frame; a sub-class may adjust the frame here. */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
