/*
 * Recording stream that keeps MediaStream's playback behaviour but hands incoming audio, video and
 * data packets to the one RecordReceiver created with it. The parent's timecode and size fields
 * for each track are copied under its lock and passed with each packet, so the receiver call runs
 * after the lock is released. Length, size and logging values come from the receiver whenever
 * isPlay() is false, and from the parent otherwise. init sets the receiver's two flags and then
 * calls the receiver's init, so it has to run before packets arrive.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created in the constructor, so every delegating method can use it without a null check.
	 */
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int orderedIndex, WMSProperties streamProperties)
	{
		super.init(mediaStreamMap, orderedIndex, streamProperties);
		// Both flags are read from the stream properties after super.init, default to false when
		// absent, and are set on the receiver before its init call.
		boolean isVersionFile = getProperties().getPropertyBoolean(FileChunk.getChars(7 -32,""), false);
		boolean isWaitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.getChars(843/228,""), false);
		recordReceiver.setVersionFile(isVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(isWaitForVideoKeyFrame);
		recordReceiver.init();
	}

	/**
	 * Stream state is cleared through publish, which calls the parent's reset directly.
	 */
	@Override
	public void reset()
	{
		// Don't reset
	}
	
	public void resetNoLookup()
	{
		// Don't reset
	}

	public void trim()
	{
		// don't trim
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
		{
			recordReceiver.updateLoggingValues();
		}
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public boolean play()
	{
		return false;
	}

	public void addVideoData(byte[] data, int orginOffset, int fullLength)
	{
		long videoTC = 0;
		int videoSize = 0;

		// Only the timecode and size are copied under the lock; the receiver works on these copies
		// after the lock is released.
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}

		recordReceiver.addVideoData(data, orginOffset, fullLength, videoSize, videoTC);
 	}

	public void addAudioData(byte[] data, int orginOffset, int fullLength)
	{
		long audioTC = 0;
		int audioSize = 0;

		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}

		recordReceiver.addAudioData(data, orginOffset, fullLength, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return recordReceiver.getAudioMissing(audioSize);
	}

	public void addDataData(byte[] data, int orginOffset, int fullLength)
	{
		long dataTC = 0;
		int dataSize = 0;

		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

		recordReceiver.addDataData(data, orginOffset, fullLength, dataSize, dataTC);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return recordReceiver.getDataMissing(dataSize);
	}

	@Override
	public double length()
	{
		double duration = 0;
		if (isPlay())
		{
			duration = super.length();
		}
		else
		{
			duration = recordReceiver.length();
		}
		return duration;
	}

	@Override
	public long size()
	{
		long length = 0;
		if (isPlay())
		{
			length = super.size();
		}
		else
		{
			length = recordReceiver.size();
		}
		return length;
	}

	/**
	 * The receiver publishes first, and only then does the parent's reset run, because this
	 * class's own reset does nothing.
	 */
	public void publish()
	{
		recordReceiver.publish();
		super.reset();
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	/**
	 * Overrides the value read in init by passing it straight to the receiver.
	 */
	public void setVersionFile(boolean isVersionFile)
	{
		recordReceiver.setVersionFile(isVersionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	/**
	 * Codec ids are held by the receiver, not by the parent stream.
	 */
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}


}
