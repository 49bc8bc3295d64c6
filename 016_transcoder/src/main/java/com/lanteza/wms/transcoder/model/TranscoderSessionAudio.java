package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Audio state of a transcoding session shared by the decoder and encoder workers (under getLock()).
 *
 * The decoder writes into a ring of decoderTotalFrames sample buffers: frame n uses buffer n % decoderTotalFrames
 * and is free again once every encoder that was given it has marked it done.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = 0;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/** Number of the next decoder frame whose buffer is free, or -1 while all buffers are in use. */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frameNumber, int count)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(Long.valueOf(frameNumber), Integer.valueOf(count));
			advanceDecoderCurrentFrame();
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Long key = Long.valueOf(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
			}
			advanceDecoderCurrentFrame();
		}
	}

	/** Frees every buffer: used when all encodes pass the packets through and nothing is decoded. */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	private void advanceDecoderCurrentFrame()
	{
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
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
