/*
 * Makes a media stream live by handing the receipt and buffering of published packets to an
 * ILiveReceiver. init creates a LiveReceiver if none is set, binds it to this stream and gives it
 * the source id; it also installs the receiver as metadata provider when it implements that
 * interface. The add*Data methods snapshot the current packet size and timecode under the
 * inherited lock and pass them to the receiver with the bytes. Most other methods forward directly
 * and use liveReceiver without a null check, so init must run first.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * A receiver set before init, for example by a subclass, is kept instead of a new
	 * LiveReceiver.
	 */
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		super.init(streams, src, properties);
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// Runs on every init, including when the receiver was supplied beforehand, so the receiver
		// is always bound to this stream.
		liveReceiver.init(this);
		liveReceiver.setSrc(src);
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void setSrc(int src)
	{
		super.setSrc(src);
		// Keeps the receiver's source id in step; the guard covers calls made while no receiver
		// exists yet.
		if (liveReceiver != null)
			liveReceiver.setSrc(src);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		int size;
		long timecode;
		// Size and timecode are read together under the lock so they form a consistent pair. The
		// receiver is then called outside the lock, so its work does not hold it.
		synchronized (lock)
		{
			size = this.audioSize;
			timecode = this.audioTC;
		}
		liveReceiver.addAudioData(data, offset, len, size, timecode);
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		int size;
		long timecode;
		synchronized (lock)
		{
			size = this.videoSize;
			timecode = this.videoTC;
		}
		liveReceiver.addVideoData(data, offset, len, size, timecode);
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		int size;
		long timecode;
		synchronized (lock)
		{
			size = this.dataSize;
			timecode = this.dataTC;
		}
		liveReceiver.addDataData(data, offset, len, size, timecode);
	}

	/**
	 * Passes the stream's current audio packet size so the receiver can report the bytes still
	 * needed; NullLiveReceiver returns that size minus the bytes it has counted.
	 */
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(getAudioSize());
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(getVideoSize());
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(getDataSize());
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizerName);
	}

	/**
	 * Publish codec ids are stored on the receiver, not on this stream.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when this stream is not set to play.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	/**
	 * publish only flushes the receiver, exactly as flush does.
	 */
	public void publish()
	{
		liveReceiver.flush();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void close()
	{
		// close runs the stream's own close before the receiver's, while shutdown below does the
		// reverse and stops the receiver first.
		super.close();
		liveReceiver.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
