/*
 * Republishes packets that another live stream in the same application instance is already
 * receiving, handing them to a Publisher on each polling call to play. The constructor notes the
 * newest packet's sequence and timecode. The first play call that finds packets picks a start
 * point: the newest packet plus the last keyframe, or, with startOnPreviousKeyFrame, a video
 * keyframe up to startOnPreviousBufferTime back. Later calls forward only packets whose sequence
 * is past lastSeq. sendPacket rebases timecodes against lastTimecode plus timeOffset, sends stream
 * metadata once, and puts codec config ahead of the first video and audio packets.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been rebased against lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	/**
	 * Stays true until the first play call that finds packets has chosen the start point.
	 */
	private boolean initialPending = true;
	/**
	 * Sequence number of the last packet forwarded; play treats packets with a higher sequence as
	 * new.
	 */
	private long lastSeq = -1;
	/**
	 * Subtracted from each packet's timecode in sendPacket, so the start packet goes out at
	 * exactly timeOffset.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, play skips video packets until a keyframe arrives; audio and data still pass.
	 */
	private boolean awaitingKeyFrame = true;
	private boolean debugEnabled = false;
	/**
	 * Together with sendAudioConfig, cleared by sendPacket after the first video or audio packet,
	 * so config is tried only once per track.
	 */
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock limit in ms counted from the first play call; 0 or less means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStart = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Ms of video, summed from clamped frame deltas, that play walks back from the newest packet
	 * looking for a keyframe.
	 */
	private long startOnPreviousBufferTime = 4100L;
	/**
	 * When above 0, each play call holds back roughly this many ms of the newest packets, so
	 * delivery lags the live edge.
	 */
	private long previousKeyFrameOffset = 0;


	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		super();
		
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
		{
			return;
		}
		
		// The newest packet is at the end of the list; the first play call that finds packets
		// replaces these values.
		AMFPacket packet = playPackets.get(playPackets.size() - 1);
		this.lastSeq = packet.getSeq();
		this.lastTimecode = packet.getAbsTimecode();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
		this.debugEnabled = logger.isDebugEnabled();
	}

	public void close()
	{
		
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();
		// playStart is fixed at the first call, even when the stream does not exist yet.
		if (this.playStart < 0)
			this.playStart = curTime;
		
		// Reaching the duration is the only way play returns false; a missing or empty stream
		// returns true and sends nothing.
		if (this.duration > 0 && (curTime - this.playStart) >= this.duration)
		{
			this.playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return playing;
		
		List<AMFPacket> packets = stream.getPlayPackets();
		int size = packets.size();
		if (size <= 0)
			return playing;
		
		if (this.realTimeStart < 0)
			this.realTimeStart = curTime;
		
		if (this.initialPending)
		{
			// Default start: the newest packet, with the stream's last keyframe sent ahead of it.
			AMFPacket startPacket = packets.get(size-1);
			AMFPacket kfPacket = stream.getLastKeyFrame();
			
			// Walks back over video packets summing timecode deltas, with negative deltas counted
			// as 0 and gaps over 1500 ms as 33 ms; the first keyframe found before the sum reaches
			// the budget becomes the start. At 33 ms frames a 4100 ms budget reaches about 124
			// frames back.
			if (startOnPreviousKeyFrame)
			{
				long prevTimecode = -1;
				long previousBufferTime = 0;
				for(int i=size-1;i>=0;i--)
				{
					AMFPacket packet = packets.get(i);
					if (packet == null)
						continue;
					
					if (packet.getType() != IVHost.CONTENTTYPE_VIDEO)
						continue;
					
					long tc = packet.getAbsTimecode();
					if (prevTimecode >= 0)
					{
						long delta = prevTimecode-tc;
						if (delta < 0)
							delta = 0;
						if (delta > 1500)
							delta = 33;
						previousBufferTime +=delta;
						if (previousBufferTime >= this.startOnPreviousBufferTime)
							break;
					}
					prevTimecode = tc;
					
					// Re-sums clamped deltas forward from the keyframe to the newest video packet,
					// so previousKeyFrameOffset is that span; for example, 33 ms steps from 10000
					// to 12000 give about 2000. kfPacket is cleared because the keyframe is now
					// sent as the start packet.
					if (FLVUtils.isVideoKeyFrame(packet))
					{
						prevTimecode = packet.getAbsTimecode();
						startPacket = packet;
						kfPacket = null;
						
						previousBufferTime = packet.getAbsTimecode();
						
						for(int j=i+1;j<size;j++)
						{
							packet = packets.get(j);
							if (packet == null)
								continue;
							
							if (packet.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;
							
							tc = packet.getAbsTimecode();
							long delta = tc - prevTimecode;
							if (delta < 0)
								delta = 0;
							if (delta > 1500)
								delta = 33;
							previousBufferTime +=delta;
							prevTimecode = tc;
						}
						
						
						this.previousKeyFrameOffset = previousBufferTime - startPacket.getAbsTimecode();
						break;
					}
				}
			}
			
			
			if (startPacket != null)
			{
				// One below the start sequence, so the send loop below includes the start packet
				// itself.
				this.lastSeq = startPacket.getSeq() - 1;
				this.lastTimecode = startPacket.getAbsTimecode();
			}			
			
			if (kfPacket != null)
			{
				// The null packet triggers the pending metadata and an empty audio frame at
				// timeOffset; the keyframe is then pinned to the start timecode, which yields
				// rebased 0, even if it is older.
				sendPacket(stream, publisher, null, this.lastTimecode);
				sendPacket(stream, publisher, kfPacket, this.lastTimecode);
			}
			this.initialPending = false;
		}
		
		AMFPacket packet = packets.get(size-1);
		long seq = packet.getSeq();
		if (seq == lastSeq)
			return playing;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
		logger.debug(FileChunk.getChars(45 * 31, "") + size + "" + packet.getSeq() + "" + lastSeq);
		
		// Assumes the list ends at the newest sequence with one entry per sequence. For example,
		// size 100, newest 550 and lastSeq 540 give start 90. If the gap exceeds the list, or
		// lastSeq is ahead, play restarts at index 0 and waits for a keyframe.
		int start = (int)(size-(packet.getSeq()-lastSeq));
		if (start < 0 || start > size)
		{
			this.awaitingKeyFrame = true;
			start = 0;
		}
		
		int end = size;
		
		// Walks back from the newest video packet and moves end to just past each earlier video
		// packet while the clamped sum stays under the offset. Held packets keep sequences above
		// lastSeq, so a later call sends them.
		if (this.previousKeyFrameOffset > 0)
		{
			long bufferTime = 0;
			long lastTimecode = -1;
			for(int i=size-1; i>=0; i--)
			{
				packet = packets.get(i);
				if (packet == null)
					continue;
				if (packet.getType() != IVHost.CONTENTTYPE_VIDEO)
					continue;
					
				long timecode = packet.getAbsTimecode();
					
				if (lastTimecode >= 0)
				{
					long delta = lastTimecode - timecode;
					if (delta < 0)
						delta = 0;
					if (delta > 1500)
						delta = 33;
					bufferTime += delta;
					if (bufferTime >= (this.previousKeyFrameOffset-1))
						break;
					end = i+1;
				}
				lastTimecode = timecode;
			}
		}
			
		for (int i = start; i < end; i++)
		{
			packet = packets.get(i);
			if (this.awaitingKeyFrame && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
			{
				// Skipped frames do not advance lastSeq.
				if (!FLVUtils.isVideoKeyFrame(packet))
					continue;
				this.awaitingKeyFrame = false;
			}
			// Passing -1 makes sendPacket use the packet's own timecode.
			sendPacket(stream, publisher, packet, -1);
			lastSeq = packet.getSeq();
		}
		
		return playing;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long absTimecode)
	{
		// A packet older than lastTimecode rebases to a negative value and is dropped before any
		// metadata or config is sent.
		long tc = absTimecode<0?packet.getAbsTimecode():absTimecode;
		long timecode = tc - this.lastTimecode;
		
		if (timecode < 0)
			return;
		
		timecode += this.timeOffset;
		
		// Metadata goes out once, on the first packet that survives the check above. It is cleared
		// even when sendOnMetadata is off or the provider throws, so it is never retried.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider mdProvider = stream.getMetaDataProvider();
					if (mdProvider != null)
					{
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						// The provider fills the list; each non-empty packet is sent as data at
						// the same rebased timecode.
						mdProvider.onStreamStart(dataPackets, absTimecode);
		
						for (AMFPacket dataPacket : dataPackets)
						{
							if (dataPacket == null)
								continue;
							if (dataPacket.getSize() <= 0)
								continue;
							byte[] data = dataPacket.getData();
							if (data == null)
								continue;
							
							if (this.debugEnabled)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
								logger.info(FileChunk.getChars(35 - -30, "") + timecode);
							}

							publisher.addDataData(data, data.length, timecode);
						}
					}					
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
					logger.error(Base64.valueOf("", 463 / 130) + e.toString());
					e.printStackTrace();
				}
			}

			metadataPending = false;
		}
		
		if (packet == null)
		{
			if (this.debugEnabled)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
				logger.debug(FileChunk.getChars(98 - 16, "") + timecode + FileChunk.getChars(570 / 128, ""));
			}
			// An empty audio frame marks the start time for the metadata-only call from play.
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}
		
		switch (packet.getType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				
				if (this.debugEnabled)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
					logger.debug(Base64.valueOf("", 7 * 25) + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + timecode + "" + packet.getSeq());
				}

				
				if (this.sendVideoConfig)
				{
					// Config is looked up for this packet's timecode; the flag clears even if none
					// exists.
					AMFPacket config = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (config != null)
						publisher.addVideoData(config.getData(), config.getSize(), timecode);
					this.sendVideoConfig = false;
				}

				publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				if (this.debugEnabled)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
					logger.debug(FileChunk.getChars(-59 - 26, "") + timecode + "" + packet.getSeq());
				}
				if (this.sendAudioConfig)
				{
					AMFPacket config = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (config != null)
						publisher.addAudioData(config.getData(), config.getSize(), timecode);
					this.sendAudioConfig = false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
				break;
			case IVHost.CONTENTTYPE_DATA3:
			case IVHost.CONTENTTYPE_DATA:		
				if (this.debugEnabled)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
					logger.debug(Base64.valueOf("", 27 + 52) + timecode + "" + packet.getSeq());
				}
				publisher.addDataData(packet.getData(), packet.getSize(), timecode);
				break;
			// Other content types are dropped without notice.
			default:
				break;
		}

	}

	/**
	 * Seeking is not supported; both overloads return false and change nothing.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int offset)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Only stores the value; play replaces it only while it is negative.
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}
	
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

}
