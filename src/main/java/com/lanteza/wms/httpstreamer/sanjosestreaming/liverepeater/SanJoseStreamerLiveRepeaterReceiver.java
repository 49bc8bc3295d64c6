/*
 * Rebuilds a live stream on a repeater edge from messages that arrive over the video channel of a
 * stream. addVideoData collects the bytes of one message into a buffer of length videoLevelDiff,
 * and when the buffer is full it deserializes the message into a SanJoseRepeaterHolder. It then
 * passes the message to the stream's LiveStreamPacketizerSanJose by message type. Audio and data
 * calls only count bytes and store nothing. init must run first to set the stream, name and
 * packetizer id; close and resetTimecodes clear the partial message so the next video call starts
 * a fresh one.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> receiverClass = com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterReceiver.class;	
	private IMediaStream mediaStream = null;
	/**
	 * Holds the message being assembled; null between messages and allocated with length
	 * videoLevelDiff by allocateBuffer.
	 */
	private byte []	repeaterBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Reset to zero by an end-chunk message and incremented by add-chunk and metadata messages.
	 */
	private int chunkCount = 0;
	/**
	 * True after construction or a reset, so the first video call replaces the packetizer once
	 * before any message is handled.
	 */
	private boolean pendingInit = true;

	public SanJoseStreamerLiveRepeaterReceiver()
	{
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		// The stream name is parsed as a media caster id; if the item name contains the marker it
		// is decoded as a URL, otherwise the bare item name is used.
		com.lanteza.wms.mediacaster.MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
		String itemName = item.getName();
		if (itemName.indexOf(Base64.valueOf("", 33 * 11)) >= 0)
		{
			// keeps the original stream name if the URL cannot be decoded
			String name = LiveMediaStreamURL.decodeURLToStreamName(itemName);
			if (name != null)
				streamName = name;
		}
		else
			streamName = itemName;
		
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appInstance.getApplication().getName());
		sb.append("");
		sb.append(appInstance.getName());
		sb.append("");
		sb.append(streamName);
		return sb.toString();		
	}
	
	/**
	 * Drops any partly received message and rearms pendingInit, so the next video data replaces
	 * the packetizer and starts filling a new buffer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.getChars(5 * 37, "") + getContextStr() + "" + packetizerId);
		repeaterBuffer = null;
		chunkCount = 0;
		pendingInit = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.getChars(51 * 41, "") + getContextStr() + "" + streamName + "" + packetizerId);
		// The packetizer is removed under the stream name from init, not the raw media stream
		// name.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and re-creation run under the packetizer lock, so no other thread can see the map
	 * between the two steps; the new packetizer is marked as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.valueOf("", 959 / 158) + getContextStr() + "" + streamName + "" + packetizerId);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer packetizerObj = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			packetizerObj.setRepeaterEdge(true);
		}		
	}
	
	/**
	 * Bytes still needed to finish the current unit, e.g. diff 1000 with audioLevel 400 gives 600;
	 * the data and video versions below work the same way.
	 */
	public int getAudioMissing(int audioLevelDiff)
	{
		return audioLevelDiff - super.audioLevel;
	}
	
	public int getDataMissing(int dataLevelDiff)
	{
		return dataLevelDiff - super.dataLevel;
	}
	
	public int getVideoMissing(int videoLevelDiff)
	{
		return videoLevelDiff - super.videoLevel;
	}
	
	/**
	 * Only counts bytes: the level wraps to zero once it reaches audioLevelDiff, which marks the
	 * unit as complete without keeping its contents.
	 */
	public void addAudioData(byte[] audioBuf, int offset, int len, int audioLevelDiff, long timecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= audioLevelDiff)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] dataBuf, int offset, int len, int dataLevelDiff, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= dataLevelDiff)
			super.dataLevel = 0;
		
	}
	
	/**
	 * Allocates only when no message is in progress, and zeroes videoLevel so the copy starts at
	 * offset 0.
	 */
	private final void allocateBuffer(int videoLevelDiff)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[videoLevelDiff];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] videoBuf, int offset, int len, int videoLevelDiff, long timecode)
	{
		if (pendingInit)
		{
			resetPacketizer();
			pendingInit = false;
		}
		
		// Example: videoLevelDiff 1000 and calls of 600 then 400 bytes; the first call allocates
		// 1000 bytes and leaves level 600, and the second fills the buffer to 1000 and triggers
		// handling.
		allocateBuffer(videoLevelDiff);
		
		try
		{
			// If len runs past the end of the buffer the copy throws and is only logged; the level
			// still advances below, so the message still counts as complete.
			System.arraycopy(videoBuf, offset, repeaterBuffer, super.videoLevel, len);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.valueOf("", 57 * 5) + getContextStr() + "" + this.packetizerId + FileChunk.getChars(53 * 17, "") + e.toString());
		}
		super.videoLevel += len;

		LiveStreamPacketizerSanJose packetizerSanJose;
		SanJoseRepeaterHolder repeaterTSHolder;
		int repeaterType = -1;
		try
		{
			// a complete repeater message has been buffered
			if (super.videoLevel >= videoLevelDiff && repeaterBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer packetizerObj = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (packetizerObj != null && packetizerObj instanceof LiveStreamPacketizerSanJose)
				{
					packetizerSanJose = (LiveStreamPacketizerSanJose)packetizerObj;
					
					// Marks the packetizer as active at the current time before the message is
					// applied.
					packetizerSanJose.touch(System.currentTimeMillis());
					
					// The whole buffer is one serialized message; a null result skips handling,
					// but the buffer is still cleared at the end.
					repeaterTSHolder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);			
					if (repeaterTSHolder != null)
					{
						repeaterType = repeaterTSHolder.getRepeaterType();
						// 1 starts a chunk with codec, timecode and encryption fields, 2 ends it,
						// 3 adds data, 4 resets the packetizer, 5 and 6 set codec info, 7 sets
						// metadata, and 100 carries a text message.
						switch(repeaterType)
						{
						case 1:
							packetizerSanJose.startChunkTS(repeaterTSHolder.getChunkId(), true, repeaterTSHolder.getStreamMode(), repeaterTSHolder.getVideoCodec(), repeaterTSHolder.getAudioCodec(), repeaterTSHolder.getTimecode(), repeaterTSHolder.getEncUrl(), repeaterTSHolder.getEncRepeaterBytes());
							break;
						case 2:
							chunkCount = 0;
							packetizerSanJose.endChunkTS(repeaterTSHolder.getTimecode());
							break;
						case 3:
							chunkCount++;
							packetizerSanJose.addToChunkTS(repeaterTSHolder.getHolder());
							break;
						case 4:
							packetizerSanJose.resetStream();
							break;
						case 5:
							packetizerSanJose.setCodecInfoVideo(repeaterTSHolder.getCodecInfoVideo());
							break;
						case 6:
							packetizerSanJose.setCodecInfoAudio(repeaterTSHolder.getCodecInfoAudio());
							break;
						case 7:
							chunkCount++;
							packetizerSanJose.setMetaData(repeaterTSHolder.getHolder());
							break;
						case 100:
							// Only this one text value replaces the packetizer, with the same
							// locked remove-and-create steps as resetPacketizer.
							if (repeaterTSHolder.getRepeaterMessage().equals(Base64.valueOf("", 101 - 7)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);
									packetizerObj = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									packetizerObj.setRepeaterEdge(true);
									packetizerSanJose = (LiveStreamPacketizerSanJose)packetizerObj;
								}
							}
							break;
						default:
							WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.getChars(44 - -43, "") + repeaterType + "" + getContextStr() + "" + packetizerId + "");
							break;				
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			// repeaterType is still -1 here if the failure came before the message type was read.
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.getChars(41 - 28, "") + repeaterType + "" + getContextStr() + "" + packetizerId + Base64.valueOf("", 35 * 49) + e.toString());
		}

		// After a full message, whether or not handling succeeded, the level and buffer are
		// cleared so the next call allocates a new buffer.
		if (super.videoLevel >= videoLevelDiff)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		
		}
	}
}
