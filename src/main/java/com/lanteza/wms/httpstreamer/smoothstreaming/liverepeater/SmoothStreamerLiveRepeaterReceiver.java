/*
 * Receives a repeated live stream as raw video payloads, gathers each payload into one whole
 * buffer, and replays the decoded fragment events into a Smooth Streaming packetizer held by the
 * stream map. init fixes the stream name and packetizer name that every packetizer lookup and
 * removal below uses. The first addVideoData call after init or a reset recreates the packetizer
 * and sets its repeater edge flag. Audio and data payloads only advance their fill levels and are
 * never stored. close and resetTimecodes clear the buffer state, so the next video payload starts
 * over with a fresh packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

/**
 * Receives stream and shoves fragments and manifest into SmoothStreaming packetizer
 */
public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
    /**
     * Holds the video payload being assembled. It is allocated on demand at the size passed to
     * addVideoData and dropped once full, so it is null between payloads.
     */
    private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;


	private int resetCount = 0;
	/**
	 * Stays true until the first video payload after init or a reset has recreated the packetizer;
	 * internalResetStream sets it again.
	 */
	private boolean needsRepeaterEdge = true;

    @Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		// The parsed id name replaces the stream name unless it contains the marker checked below.
		// In that case it is decoded as a live media URL, and the result is used only when
		// decoding succeeds; otherwise the raw stream name stays.
		String idName = MediaCasterItem.parseIdString(streamName).getName();

		if (idName.indexOf(FileChunk.getChars(90+117,"")) >= 0)
		{
		    String lmURLstreamName = LiveMediaStreamURL.decodeURLToStreamName(idName);
		    if (lmURLstreamName != null)
		        streamName = lmURLstreamName;
		}
		else
		    streamName = idName;
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

    /**
     * Joins the application name, the instance name and the stream name with no separator; in this
     * class it is used only to tag log lines.
     */
    public String getContextStr()
    {
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    }
    
    /**
     * Discards any partly assembled payload and sets needsRepeaterEdge, so the next addVideoData
     * recreates the packetizer before it feeds any data.
     */
    protected void internalResetStream()
    {
        WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(71,"") + getContextStr() + "" + packetizerName);
        videoBuffer = null;
        resetCount = 0;
        needsRepeaterEdge = true;
    }
    
    @Override
    public void close()
    {
        super.close();
        WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("",49*51) + getContextStr() + "" + streamName + "" + packetizerName);
        // Removes this stream's packetizer before the reset, so a later video payload works with a
        // newly created one.
        this.stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

        internalResetStream();
    }

    @Override
    public void resetTimecodes()
    {
        super.resetTimecodes();
        // Leaves the current packetizer in the map, but the reset makes the next video payload
        // replace it.
        internalResetStream();
    }

	private final void resetPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();

		// create a new packetizer object
		WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("",13+58) + getContextStr() + "" + streamName + "" + packetizerName);
		// The removal and the lookup with true run inside the map's packetizer lock, so they act
		// as one step for any other code that takes the same lock.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to finish the current payload. For example, bufferSize 1000
	 * with a level of 300 gives 700. The data and video variants below work the same way on their
	 * own levels.
	 */
	public int getAudioMissing(int bufferSize)
	{
        return bufferSize - super.audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
        return bufferSize - super.dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
        return bufferSize - super.videoLevel;
	}

    public void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode)
    {
        // Audio bytes are counted but not kept. The level wraps to 0 once it reaches bufferSize;
        // for example, 600 plus 400 with bufferSize 1000 resets it to 0.
        super.audioLevel += size;
        if (super.audioLevel >= bufferSize)
            super.audioLevel = 0;
    }

    public void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode)
    {
        super.dataLevel += size;
        if (super.dataLevel >= bufferSize)
            super.dataLevel = 0;
    }

    private final void allocateVideoBuffer(int bufferSize)
    {
      // A buffer is allocated only when none exists, so the bufferSize of a payload's first chunk
      // fixes the array length. A new allocation also zeroes videoLevel.
      if (videoBuffer == null)
      {
        videoBuffer = new byte[bufferSize];
        super.videoLevel = 0;
      }
    }

	public void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
        if (needsRepeaterEdge)
        {
            resetPacketizer();
            needsRepeaterEdge = false;
        }
        
	  allocateVideoBuffer(bufferSize);

	  // accumulate video buffers
	  try
	  {
	    // If the copy fails, the failure is logged and videoLevel still advances by size below, so
	    // the completion check still runs.
	    System.arraycopy(data, offset, videoBuffer, super.videoLevel, size);
	  }
	  catch(Exception e)
	  {
	    WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",1005/150)+getContextStr()+""+packetizerName+Base64.valueOf("",25+21)+e.toString());
	  }
	  super.videoLevel += size;

	  int repeaterType = -1;

	  // video buffer complete
	  try
	  {
	    // Only a filled buffer is decoded. For example, bufferSize 500 delivered as 200 plus 300
	    // is decoded after the second call, and the whole array goes to the holder's deserializer.
	    if (super.videoLevel >= bufferSize && videoBuffer != null)
	    {
	        MediaStreamMap streams = stream.getStreams();
	        ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        if (packetizer != null && packetizer instanceof LiveStreamPacketizerSmoothStreaming)
	        {
	            LiveStreamPacketizerSmoothStreaming packetizerDsh = (LiveStreamPacketizerSmoothStreaming) packetizer;
	            // The packetizer is touched with the current time on every completed payload,
	            // whatever message the payload carries.
	            packetizerDsh.touch(System.currentTimeMillis());

	            SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
	            if (repeaterHolder != null)
	            {
	                repeaterType = repeaterHolder.getRepeaterType();
	                if (repeaterType == 100)
	                {
	                    // A type 100 message with this exact text recreates the packetizer, as
	                    // resetPacketizer does, and rebinds packetizerDsh to the new instance.
	                    if (repeaterHolder.getRepeaterMessage().equals(Base64.valueOf("",-2-23)))
	                    {
	                        synchronized(streams.getLiveStreamPacketizerLock())
	                        {
	                            streams.removeLiveStreamPacketizer(streamName, packetizerName);
	                            packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	                            packetizer.setRepeaterEdge(true);
	                            packetizerDsh = (LiveStreamPacketizerSmoothStreaming)packetizer;
	                        }
	                    }
	                }
	                else if (repeaterType == 6)
	                {
	                    // Type 6 carries key info and is handled before the content type is
	                    // checked, so it applies to audio and video alike.
	                    packetizerDsh.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
	                }
	                else if (repeaterHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
	                {
	                    // Types 1 to 5 start a fragment, add a media packet, set the fragment
	                    // header with track info, end the fragment with start and end times, or
	                    // clear it. Any other value is logged and ignored.
	                    switch (repeaterType)
	                    {
	                        case 1:
	                            packetizerDsh.startFragmentVideo(repeaterHolder.getStartTime());
	                            break;
	                        case 2:
	                            packetizerDsh.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
	                            break;
	                        case 3:
	                            packetizerDsh.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
	                            break;
	                        case 4:
	                            packetizerDsh.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
	                            break;
	                        case 5:
	                            packetizerDsh.clearFragmentVideo();
	                            break;
	                        default:
	                            WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",63-50)+repeaterType+""+getContextStr()+""+packetizerName+"");
	                            break;
	                    }
	                }
	                else if (repeaterHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
	                {
	                    switch (repeaterType)
	                    {
	                        case 1:
	                            packetizerDsh.startFragmentAudio(repeaterHolder.getStartTime());
	                            break;
	                        case 2:
	                            packetizerDsh.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
	                            break;
	                        case 3:
	                            packetizerDsh.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
	                            break;
	                        case 4:
	                            packetizerDsh.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
	                            break;
	                        case 5:
	                            packetizerDsh.clearFragmentAudio();
	                            break;
	                        default:
	                            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(73+67,"")+repeaterType+""+getContextStr()+""+packetizerName+"");
	                            break;
	                    }
	                }
	            }
	        }
	    }
	  }
	  catch(Exception e)
	  {
	    // Any failure while decoding or dispatching is logged with repeaterType, which is still -1
	    // if the failure came before the holder was read.
	    WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(332/79,"")+repeaterType+""+getContextStr()+""+packetizerName+FileChunk.getChars(49*5,"")+e.toString());
	  }

	  // The buffer is released after completion even when decoding failed, so the next payload
	  // fills a newly allocated array from offset 0.
	  if (super.videoLevel >= bufferSize)
	  {
	      super.videoLevel = 0;
	      videoBuffer = null;
	  }
	}
}
