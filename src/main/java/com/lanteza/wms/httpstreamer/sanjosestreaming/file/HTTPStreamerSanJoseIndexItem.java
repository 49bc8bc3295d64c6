/*
 * Describes one rendition of a file-based stream: display metadata such as size, bitrate and AVC
 * level and profile, plus an ordered list of per-chunk index entries. open() resolves the stream
 * name, picks a media reader by extension from the virtual host and keeps it only if it is an
 * IMediaReaderSanJose. indexFile() passes this object to that reader, and getChunk() asks the same
 * reader to fill one chunk from a list entry. Every access to the reader goes through
 * mediaReaderLock, and close() releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;

	/**
	 * -1 marks a size or duration that has not been set; the bitrate fields start at 0.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	protected String mimeType = com.lanteza.util.Base64.valueOf("", 958 / 165);
	/**
	 * Chunk index entries in playback order; position n serves chunk number n + 1 in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so close() on one thread cannot clear it while
	 * another thread is indexing or filling a chunk.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() first passes streamName through the application's play-alias lookup.
	 */
	protected boolean resolvePlayAlias=false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest=new TimedTextRequest();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Appends the entry and returns its position: the first call returns 0, the second returns 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null when i is at or past the end; a negative i throws from List.get.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int i)
	{
		if (i < items.size())
			return items.get(i);
		else
			return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Span covered by the indexed entries: the last stop timecode minus the first start timecode.
	 * For example, a first start of 2000 and a last stop of 62000 give 60000. With no entries it
	 * falls back to duration, which is -1 unless set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstIndex = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastIndex = items.get(items.size() - 1);
			return lastIndex.getStopTimecode() - firstIndex.getStartTimecode();
		}
		return duration;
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
	 * Does nothing until open() has installed a reader; the session argument is not used here.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	/**
	 * Exceptions are logged, not rethrown; if mediaReader.close throws, the field is not cleared.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(com.lanteza.util.Base64.valueOf("", 385 / 56) + e.toString());
		}
	}

	/**
	 * Replaces any previous reader. The new reader is opened outside the lock and only assigned
	 * under it, so getChunk sees either null or a fully opened reader. A failure, a null resolved
	 * name or a reader of the wrong type each leave mediaReader null.
	 */
	public void open()
	{
		synchronized (mediaReaderLock)
		{
			// close() takes the same lock again, which Java's reentrant monitors allow.
			if (mediaReader != null)
			{
				close();
			}
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String delim=com.lanteza.util.Base64.valueOf("", 49 + 113);
			String tmpSrcName = streamName;
			String srcName = null;
			String srcExt = "";
			boolean hasStartIndex;
			if (resolvePlayAlias)
			{
				tmpSrcName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tmpSrcName, index.getHttpStreamerSession());
			}
			if (tmpSrcName != null)
			{
				String[] srcNameInfo = ModuleUtils.decodeStreamExtension(tmpSrcName,delim);
				srcName = srcNameInfo[0];
				srcExt = srcNameInfo[1];
				hasStartIndex = (srcName.indexOf(com.lanteza.util.Base64.valueOf("", 31 * 57)) >= 0);
				int startPlay=srcName.indexOf("");
				if (!hasStartIndex && startPlay>=0)
				{
					String encodedStartStr=srcName.substring(startPlay + 1);
					srcName=srcName.substring(0, startPlay);
				}

				srcExt = srcExt + com.lanteza.util.Base64.valueOf("", 15 * 49);
				// Picks a reader for the suffixed extension from the host's registered readers;
				// null means none matches and nothing is opened.
				IMediaReader genericReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), srcExt);
				if (genericReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					String streamFileName = srcName;
					genericReader.init(appInstance, index.getStream(), srcExt, storageDir, streamFileName);
					genericReader.open(storageDir, streamFileName);
					// Only readers of this interface can index and fill chunks; any other reader
					// is closed at once, so its file does not stay open.
					if (genericReader instanceof IMediaReaderSanJose)
					{
						synchronized (mediaReaderLock)
						{
							mediaReader = (IMediaReaderSanJose) genericReader;
						}
					}
					else
					{
						genericReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(com.lanteza.util.Base64.valueOf("", 57 - -12) + index.getStreamExt() + "" + streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(com.lanteza.io.FileChunk.getChars(69 + 52, "") + e.toString());
		}
	}

	/**
	 * Chunk numbers are 1-based, so chunk 1 reads items.get(0). A number past the list gives null.
	 * A number of 0 or less makes items.get throw; the exception is logged and null is returned.
	 * With no open reader the result is also null; otherwise the reader fills the chunk and an
	 * MDAT header is added.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int indexItem = (int) (chunkNumber - 1);
			if (indexItem < items.size())
			{
				IHTTPStreamerSanJoseIndexItem streamfileIndexItem = items.get(indexItem);
				chunk = new LiveStreamPacketizerSanJoseChunk(indexItem);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, streamfileIndexItem, chunk);
					else
						chunk = null;
				}
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(com.lanteza.io.FileChunk.getChars(40 - 57, "") + e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
}
