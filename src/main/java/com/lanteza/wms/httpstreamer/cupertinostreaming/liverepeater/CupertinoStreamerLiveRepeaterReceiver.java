/*
 * Rebuilds serialized repeater messages that arrive in pieces as video data, then replays each
 * message onto a Cupertino live packetizer. Each addVideoData call appends a piece to
 * repeaterBuffer, and totalBytesRead gives the full message size. When videoLevel reaches that
 * size, the buffer is turned into a CupertinoRepeaterHolder and its type picks a chunk start, add,
 * end, reset or codec-info call. The first video data after init, close or a timecode reset first
 * replaces the packetizer and marks it as a repeater edge. Audio and data calls only move their
 * byte counters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class; 

	private IMediaStream stream = null;
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerId = null; 
    private IApplicationInstance appInstance = null;
    private int videoChunkCount = 0;
    private int audioChunkCount = 0;
    private boolean pendingEdge = true;

	@Override
	public void init(IMediaStream stream) 
    {
		super.init(stream);

		this.stream = stream;
        this.appInstance = stream.getStreams().getAppInstance();

		streamName = this.stream.getName();
		String streamNameNoID = MediaCasterItem.parseIdString(streamName).getName();
		// The name without its id is run through LiveMediaStreamURL decoding only when it contains
		// the Base64.valueOf string. If decoding returns null, the full original name is kept, not
		// the id-stripped one.
		if (streamNameNoID.indexOf(Base64.valueOf("",97 + 52))>=0)
		{
			String decStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameNoID);
			if (decStreamName!=null)
				streamName = decStreamName;
		}
		else
			streamName = streamNameNoID;
		
		
		packetizerId = this.stream.getLiveStreamPacketizer();
		
	}
	
	/**
	 * Joins application name, instance name and stream name with empty separators; used only to
	 * give log lines context.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops any half-built message and sets pendingEdge, so the next addVideoData recreates the
	 * packetizer before it uses the buffer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(59 * 57,"")+getContextStr()+""+packetizerId);
		repeaterBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		pendingEdge = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(21 * 45,"")+getContextStr()+""+streamName+""+packetizerId);
		// Removes the packetizer under the decoded stream name before internalResetStream runs, so
		// a later stream starts with a fresh one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
    private final void recreatePacketizer()
    {
        MediaStreamMap streams = stream.getStreams();
        ILiveStreamPacketizer liveStreamPacketizer = null;
        WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(111 - 32,"")+this.getContextStr()+""+this.streamName+""+this.packetizerId);
        // Removal and re-fetch happen under the map's packetizer lock, so no other holder of that
        // lock sees the gap between them.
        synchronized(streams.getLiveStreamPacketizerLock()) 
        {
        	// remove current packetizer from stream manager to force the creation of a new one
            streams.removeLiveStreamPacketizer(streamName,packetizerId);
            liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
            liveStreamPacketizer.setRepeaterEdge(true);
        }
    }

	/**
	 * Bytes still expected for the current audio message; e.g. totalBytesRead 1000 with audioLevel
	 * 600 gives 400.
	 */
	public int getAudioMissing(int totalBytesRead) {
		return totalBytesRead - audioLevel;
	}

	public int getDataMissing(int totalBytesRead) {
		return totalBytesRead - dataLevel;
	}

	public int getVideoMissing(int totalBytesRead) {
		return totalBytesRead - videoLevel;
	}

	/**
	 * Audio bytes are counted but not stored; e.g. audioLevel 600 plus len 400 reaches 1000, so
	 * the counter wraps to 0 for the next message.
	 */
	public void addAudioData(byte[] bb, int offset, int len, int totalBytesRead,long timecode) 
	{
		audioLevel += len;
		if(audioLevel >= totalBytesRead)
			audioLevel = 0;
	}

	public void addDataData(byte[] bb, int offset, int len, int totalBytesRead,	long timecode) 
	{
		dataLevel += len;
		if(dataLevel >= totalBytesRead)
			dataLevel = 0;
	}

    /**
     * The buffer is sized from the totalBytesRead of the first piece. Later pieces of the same
     * message are copied into it without resizing.
     */
    private final void ensureBuffer(int totalBytesRead)
    {
		if(repeaterBuffer == null)
		{
			repeaterBuffer = new byte[totalBytesRead];
			videoLevel = 0;
		}		
    }	

	public void addVideoData(byte[] bb, int offset, int len, int totalBytesRead, long timecode) 
	{
		// pendingEdge is cleared only here, so the packetizer is replaced once per init or reset.
		if (pendingEdge)
		{
			recreatePacketizer();
			pendingEdge = false;
		}
		
		ensureBuffer(totalBytesRead);

		try
		{
			// A piece that overruns the buffer makes arraycopy throw. The error is logged and
			// videoLevel still advances, so message boundaries stay in step.
			System.arraycopy( bb, offset, repeaterBuffer, videoLevel, len );
		}
		catch( Exception ex )
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(47 + 92,"")+this.getContextStr()+""+packetizerId+FileChunk.getChars(186 / 37,"")+ex.toString());
		}
		
		// Example: with totalBytesRead 1000 and pieces of 400, 400 and 200, videoLevel goes 400,
		// 800, 1000, and only the last piece triggers dispatch.
		videoLevel += len;
		
		int chunkType = -1;
		
		try
		{
			
			if(videoLevel >= totalBytesRead && repeaterBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer originPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (originPacketizer!= null && originPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)originPacketizer;
					
					// Keep the packetizer alive
					liveStreamPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is deserialized. A null holder skips dispatch, but the
					// buffer is still cleared below.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(repeaterBuffer,0,repeaterBuffer.length);
					if (holder!=null)
					{
						chunkType = holder.getRepeaterType();

						// Types 1, 3 and 2 start, add to and end a video TS chunk; 11, 13 and 12
						// do the same for audio. Type 4 resets the packetizer, 5 and 6 pass codec
						// info, and 100 carries a text message.
						switch (chunkType)
						{
							case 1:
								liveStreamPacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							case 3:
								videoChunkCount++;
								liveStreamPacketizer.addToChunkTS(holder.getHolder());
								break;
							case 2:
								videoChunkCount = 0;
								liveStreamPacketizer.endChunkTS(holder.getTimecode());
								break;
							case 4:
								liveStreamPacketizer.resetStream();
								break;
							case 100:
								// Only this one message replaces the packetizer, in the same way
								// as recreatePacketizer. The local variable is then pointed at the
								// new instance.
								if (holder.getRepeaterMessage().equals(FileChunk.getChars(43 * 43,"")))
								{
									synchronized(streams.getLiveStreamPacketizerLock()) 
									{
										// remove current packetizer from stream manager to force the creation of a new one
							            streams.removeLiveStreamPacketizer(streamName,packetizerId);
							            originPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
							            originPacketizer.setRepeaterEdge(true);
							            liveStreamPacketizer = (LiveStreamPacketizerCupertino)originPacketizer;
							        }
								}
								break;
							case 5:
								liveStreamPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								liveStreamPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 11:
								liveStreamPacketizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							case 13:
								audioChunkCount++;
								liveStreamPacketizer.addToChunkAudioTS(holder.getHolder());
								break;
							case 12:
								audioChunkCount = 0;
								liveStreamPacketizer.endChunkAudioTS(holder.getTimecode());
								break;
							
							default:
								// Unknown types are logged with the context string and otherwise
								// ignored.
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(17 * 43,"")+chunkType+""+getContextStr()+""+packetizerId+"");
								break;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",41 * 23)+chunkType+""+getContextStr()+""+packetizerId+Base64.valueOf("",29 * 23)+ex.toString());
		}
		
		// Start a new buffer
		if(videoLevel >= totalBytesRead)
		{
			videoLevel = 0;
			repeaterBuffer = null;
		}
	}

}
