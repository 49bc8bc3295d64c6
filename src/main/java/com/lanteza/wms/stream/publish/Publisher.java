/*
 * createInstance registers a new publisher with its application instance. publish creates a stream
 * if none exists, marks it open and not playing, recording or appending, and starts publishing.
 * Each add*Data call then writes one whole packet by setting its timecode and size on the stream
 * and passing the bytes in; all of them need a stream, so publish or createStream must come first.
 * unpublish stops publishing but keeps the stream, and close closes and removes it and deregisters
 * the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

// publishes packets that the server makes itself to a live stream of an application instance
public class Publisher
{
	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String streamType = null;
	private String fileExtension = "flv";
	private String streamName = null;
	/**
	 * Largest timecode given to any start*Data call, -1 before the first; guarded by lock rather
	 * than by the stream's monitor.
	 */
	private long maxTimecode = -1;
	private Object lock = new Object();

	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The type is read from the instance here, so setStreamType only takes effect if called
		// before the stream is created.
		this.streamType = appInstance.getStreamType();
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = new Publisher(appInstance);
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).addPublisher(publisher);
		return publisher;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Gets a stream from the map for the next stream index and the current streamType.
		stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
	}

	public void publish(String streamName)
	{
		if (stream == null)
			createStream();
		this.streamName = streamName;
		// State is set and publishing started inside the stream's monitor, which the add*Data
		// methods also lock, so they cannot interleave with it. The publish notification is sent
		// after the lock is left.
		synchronized (stream)
		{
			stream.setOpen(true);
			stream.setPlay(false);
			stream.setRecord(false);
			stream.setAppend(false);
			stream.setName(streamName);
			stream.setExt(fileExtension);
			stream.setQueryStr("");
			appInstance.getStreams().notifyPlayPublish(stream);
			stream.startPublishing();
		}
		stream.notifyActionPublish(streamName, false, false);
	}

	public void unpublish()
	{
		// Does nothing unless publish has set a name; since the name is cleared at the end, a
		// second unpublish is a no-op.
		if (stream == null || streamName == null)
			return;
		synchronized (stream)
		{
			appInstance.getStreams().notifyPlayUnpublish(stream);
			// On a MediaStreamLiveAbstract stream, publish() flushes the live receiver before
			// publishing stops.
			stream.publish();
			stream.stopPublishing();
		}
		stream.notifyActionUnPublish(streamName, false, false);
		streamName = null;
	}

	public void close()
	{
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
			}
			// The stream is removed from the map by its src id after closing. Nulling it makes a
			// later publish create a fresh stream.
			appInstance.getStreams().removeStream(stream.getSrc());
			stream = null;
		}
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).removePublisher(this);
	}

	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}

	/**
	 * Keeps only the maximum: timecodes 100, 80, 120 leave it at 100, 100, 120.
	 */
	private void touchTimecode(long timecode)
	{
		synchronized (lock)
		{
			if (timecode > maxTimecode)
				maxTimecode = timecode;
		}
	}

	public void startAudioData(int size, long timecode)
	{
		touchTimecode(timecode);
		// Timecode and size are set before startAudioPacket; MediaStreamLiveAbstract.addAudioData
		// reads exactly these two values and hands them to its receiver.
		stream.setAudioTC(timecode, true);
		stream.setAudioSize(size);
		stream.startAudioPacket();
	}

	/**
	 * Appends bytes to the packet begun by startAudioData without starting a new one, so a packet
	 * can arrive in chunks whose lengths add up to the size given there.
	 */
	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		stream.addAudioData(data, offset, len);
	}

	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		// Declares the packet size as len, so this writes exactly one complete packet; holding the
		// stream's monitor keeps another thread's packet from splitting it.
		synchronized (stream)
		{
			startAudioData(len, timecode);
			addAudioDataInc(data, offset, len);
		}
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		// Uses the array from offset 0.
		addAudioData(data, 0, len, timecode);
	}

	public void startVideoData(int size, long timecode)
	{
		touchTimecode(timecode);
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(size);
		stream.startVideoPacket();
	}

	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		stream.addVideoData(data, offset, len);
	}

	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		// Same steps as addAudioData, on the video channel.
		synchronized (stream)
		{
			startVideoData(len, timecode);
			addVideoDataInc(data, offset, len);
		}
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	// data packets are AMF0 data messages
	public void startDataData(int size, long timecode)
	{
		touchTimecode(timecode);
		// Unlike audio and video, the data content type is set again on every packet.
		stream.setDataType(IVHost.CONTENTTYPE_DATA);
		stream.setDataTC(timecode, true);
		stream.setDataSize(size);
		stream.startDataPacket();
	}

	public void addDataDataInc(byte[] data, int offset, int len)
	{
		stream.addDataData(data, offset, len);
	}

	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		// Same steps as addAudioData, on the data channel.
		synchronized (stream)
		{
			startDataData(len, timecode);
			addDataDataInc(data, offset, len);
		}
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}
}
