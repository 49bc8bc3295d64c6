/*
 * Represents one audio or video entry of a Smooth Streaming index and owns the media reader that
 * serves its fragments. open() wraps the entry's name and extension in a disconnected media stream
 * and gets a reader named after the extension from the factory. It then configures and opens that
 * reader and hands this entry to it; close() releases the reader. The fragment getters ask that
 * reader for data by start time and can cut the result down to its leading box. mediaReaderLock
 * guards the reader references across threads, and the fragment getters return null until an open
 * succeeds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to video; the playlist index overwrites it with the rendition's content type.
	 */
	protected int entryType = IVHost.CONTENTTYPE_VIDEO;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Fragment maps keyed by a Long, null until a setter fills them; the untyped getters and
	 * setters below pass the raw map through.
	 */
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * After a successful open both references point to the same reader object, and close sets both
	 * to null; read and write them only while holding mediaReaderLock.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null; 
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null; 
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex= null;
	protected long playStart=0;
	/**
	 * Play window copied in by the file and playlist indexes; the duration stays -1 until one of
	 * them sets it.
	 */
	protected long playDuration=-1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		super();
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Matches on stream name and extension only, so entries for different bitrates of the same
	 * file count as the same file. Returns false whenever this entry's own name or extension is
	 * null; ie itself must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry ie)
	{
		if (streamName == null)
		{
			return false;
		}
		if (streamExt == null)
		{
			return false;
		}

		return streamName.equals(ie.streamName) && streamExt.equals(ie.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap getVideoFrags()
	{
		return videoFrags;
	}
	
	public void setVideoFrags(SortedMap videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap getAudioFrags()
	{
		return audioFrags;
	}
	
	public void setAudioFrags(SortedMap audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closes the reader and drops both references, so afterwards isOpen is false and the fragment
	 * getters return null. An exception from the reader's own close is swallowed so the references
	 * are still cleared; any other failure is logged.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(484 / 88,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * True from the end of a successful open until close, and only when the factory returned a
	 * smooth streaming reader.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	/**
	 * Exceptions are logged and leave the reader references as they were; the caller gets no
	 * failure signal beyond isOpen.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothVersionMajor, int smoothVersionMinor)
	{
		try
		{
			String entryStreamName = getStreamName();
			String entryStreamExt = getStreamExt();
			
			MediaStreamMap streams = appInstance.getStreams();
			
			// The disconnected stream gives the reader a stream object that carries this entry's
			// name, extension and HTTP session.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(entryStreamName, null, entryStreamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);

			// The reader is looked up by the stream extension followed by a fixed suffix, among
			// the vhost's registered media readers.
			String mediaReaderName = streamExt + Base64.valueOf("",1172 / 213);
			
			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer reader = null;

			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(),mediaReaderName);
	
			// No reader, or a reader of another type, leaves the fields untouched and falls
			// through to the flag reset below.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				reader = (IMediaReaderSmoothStreamer)baseReader;
				// Track selection, protocol version and session are applied before init and open,
				// which then receive the storage path and entry stream name.
				reader.setSmoothVideo(isVideo);
				reader.setSmoothAudio(isAudio);
				reader.setSmoothStreamingMediaMajorVersion(smoothVersionMajor);
				reader.setSmoothStreamingMediaMinorVersion(smoothVersionMinor);
				reader.setHttpStreamerSession(httpSession);
				
				reader.init(appInstance, stream, mediaReaderName, streamStoragePath, entryStreamName);
				
				reader.open(streamStoragePath, entryStreamName);
				reader.indexEntry(this);
				
				// The fields are published only after the reader is opened and has this entry, so
				// a concurrent fragment read never sees a half-prepared reader.
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = reader;
				}
			}
			
			synchronized(mediaReaderLock)
			{
				// Without a usable reader the entry reports neither video nor audio.
				if (this.mediaReader == null)
				{
					setVideo(false);
					setAudio(false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.valueOf("",911 / 220) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the first fragment's leading box. It reads a 32-bit size from the first four
	 * bytes and builds a new fragment of that length over the same buffer and offset. For example,
	 * a 1000-byte first fragment that starts with size 600 yields one 600-byte fragment. An empty
	 * list, or a first fragment of 8 bytes or fewer, gives an empty list, not null.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList packetFragmentList)
	{
		PacketFragmentList newFrags = new PacketFragmentList();
		List<IPacketFragment> fragList = packetFragmentList.getFragments();
		if (fragList.size() > 0)
		{
			IPacketFragment frag = fragList.get(0);
			if (frag.getLen() > 8)
			{
				// the moof box alone, by the size in its header: the mdat box after it may carry the media data inline
				PacketFragment newFrag = new PacketFragment(frag.getBuffer(), frag.getOffset(), BufferUtils.byteArrayToInt(frag.getBuffer(), frag.getOffset()));
				newFrags.addPacketFragment(newFrag);
			}
		}
		
		return newFrags;
	}
	
	/**
	 * Returns null when the entry is not open or the reader has nothing for startTime. Only the
	 * reader call runs under the lock; stripping works on the returned list afterwards.
	 */
	public PacketFragmentList getAudioFragment(long startTime, boolean doStripFragmentHeader)
	{
		PacketFragmentList packetFragmentList = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				packetFragmentList = mediaReader.getAudioFragment(this, startTime);
		}

		if (packetFragmentList != null && doStripFragmentHeader)
		{
			packetFragmentList = stripFragmentHeader(packetFragmentList);
		}
		
		return packetFragmentList;
	}

	/**
	 * Same contract as getAudioFragment, for the video track.
	 */
	public PacketFragmentList getVideoFragment(long startTime, boolean doStripFragmentHeader)
	{
		PacketFragmentList packetFragmentList = null;

		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				packetFragmentList = mediaReader.getVideoFragment(this, startTime);
		}
		
		if (packetFragmentList != null && doStripFragmentHeader)
		{
			packetFragmentList = stripFragmentHeader(packetFragmentList);
		}
		
		return packetFragmentList;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so readers of this field only need a null check.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
			
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playLen)
	{
		this.playDuration = playLen;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
}
