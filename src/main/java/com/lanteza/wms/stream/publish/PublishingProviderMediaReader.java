/*
 * Plays a stored media file into a Publisher, paced by wall-clock time. The constructor splits the
 * name into a base name and an extension and opens an IMediaReader chosen by that extension under
 * the app instance's storage path. Each play call asks the reader for packets up to mediaTime plus
 * the ms elapsed since startTime, then rebases them against mediaTime and adds timeOffset. It
 * sends metadata once before the first packet and forwards the rest by content type. seek moves
 * the reader and resets mediaTime; because pacing adds elapsed time to mediaTime, a seek after
 * playback starts shifts the read window.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String mediaName = Base64.valueOf("", 39 * 29);
	private String extension = FileChunk.getChars(987 / 174, "");
	private long timeOffset = 0;
	/**
	 * Wall-clock ms of the first play call, or the value given to setRealTimeStartTime; -1 until
	 * set.
	 */
	private long startTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output timecode timeOffset; 0 until a seek sets it.
	 */
	private long mediaTime = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Kept across calls and handed to the reader on every writePackets call.
	 */
	private long[] streamPositions = null;
	private boolean debugEnabled = false;
	/**
	 * Limit in ms of rebased media time; 0 or less means no limit.
	 */
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String name)
	{
		super();

		// Any setup exception is only logged, so the object still exists with whatever fields were
		// set before the failure.
		try
		{
	
			this.publisher = publisher;
			this.timeOffset = timeOffset;
	
			String streamName = "";
			String[] nameParts = ModuleUtils.decodeStreamExtension(name, FileChunk.getChars(587 / 169, ""));
			streamName = nameParts[0];
			String streamExt = nameParts[1];

			boolean hasMarker = streamName.indexOf(FileChunk.getChars(-16 - -53, "")) >= 0;
			int p = streamName.indexOf("");
			if (!hasMarker && p >= 0)
			{
				streamName.substring(p + 1);
				streamName = streamName.substring(0, p);
			}
	
			this.mediaName = streamName;
			this.extension = streamExt;
			// May be null when no media reader matches the extension.
			this.reader = open(publisher.getAppInstance());
			this.cursor = new PlaylistCursor();
			this.streamPositions = new long[8];
	
			WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
			this.debugEnabled = logger.isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class);
			logger.error(Base64.valueOf("", 885 / 157) + e.toString());
		}
	}

	/**
	 * Returns null without opening anything when the factory has no reader for the lower-cased
	 * extension; otherwise it initialises and opens the reader under the instance's stream storage
	 * path.
	 */
	private final IMediaReader open(IApplicationInstance appInstance)
	{
		// get a media reader for this app instance matching the extension
		String fileExt = this.extension.toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
		if (reader != null)
		{
			// set the reader's path to the instance specific storage directory
			String storagePath = appInstance.getStreamStoragePath();

			reader.init(appInstance, this.publisher.getStream(), this.extension, storagePath, mediaName);
			reader.open(storagePath, this.mediaName);
		}
		return reader;
	}

	public boolean seek(long timecode)
	{
		// Uses flex flag 3 when none is given.
		return seek(timecode,3);
	}	
	
	public boolean seek(long timecode, int flexFlag)
	{
		boolean result = false;
		
		if (this.reader.isOpen())
		{
			// Does nothing when the reader is closed or returns no result, leaving mediaTime
			// unchanged.
			PlaylistSeekResult seekResult = this.reader.seek(timecode,flexFlag);
			
			if (seekResult != null)
			{
				// positioning always uses the video-first mode
				switch(1)
				{
				case 1:
					
					// Prefers the video stream position when it is valid, so playback resumes on
					// the video seek point; otherwise it uses the general position.
					if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
					{
						mediaTime = seekResult.getResultVideoTimecode();
						this.reader.setStreamPosition(seekResult.getVideoStreamPos());
					}
					else
					{
						mediaTime = seekResult.getResultTimecode();
						this.reader.setStreamPosition(seekResult.getStreamPos());
					}
					break;
				case 3:
					mediaTime = seekResult.getResultTimecode();
					this.reader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					mediaTime = seekResult.getResultTimecode();
					this.reader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
			}
			
		}
		
		return result;
	}
		
	/**
	 * Returns true while there is more to play. It returns false at end of file, when duration is
	 * exceeded or when the reader is closed. An exception is logged and the current result
	 * returned.
	 */
	public boolean play(Publisher publisher)
	{
		boolean result = true;

		if (startTime == -1L)
			startTime = System.currentTimeMillis();

		try
		{
			// For example, mediaTime 5000 after a seek and 2000 ms elapsed read up to media time
			// 7000.
			long newMediaTime = mediaTime + (System.currentTimeMillis() - startTime);

			if (this.reader.isOpen())
			{
				List<AMFPacket> packets = new ArrayList<AMFPacket>();

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				
				writeControl.setMaxTC(newMediaTime);

				this.reader.writePackets(packets, this.cursor, writeControl, writeResults, this.streamPositions,null);

				// Packets already fetched in this batch are still sent after the end is hit.
				result = !writeResults.isHitEnd();

				for (AMFPacket packet : packets)
				{
					// Drops packets before the seek point; a packet at 5400 with mediaTime 5000
					// goes out at 400 plus timeOffset.
					long timecode = packet.getAbsTimecode() - mediaTime;

					if (timecode < 0)
						continue;

					timecode += this.timeOffset;

					// Exceeding the duration stops playback and discards the rest of this batch.
					if (this.duration > 0 && (timecode - this.timeOffset) > this.duration)
					{
						result = false;
						break;
					}
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> mdDataBuffers = reader.getMetadata();
			
								for(ByteBuffer mdDataBuffer:mdDataBuffers)
								{
									// ByteBuffer.array() returns the whole backing array, ignoring
									// position and limit; a buffer without an accessible array
									// throws, and the catch below handles it.
									byte[] data = mdDataBuffer.array();
									if (data == null)
										continue;
								
									if (this.debugEnabled)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
										logger.info(FileChunk.getChars(15 * 63, "") + timecode);
									}
							
									publisher.addDataData(data, data.length, timecode);
								}
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class);
								logger.error(Base64.valueOf("", -61 - -59) + e.toString());
								e.printStackTrace();
							}
						}
						
						// Cleared even after a failure, so metadata is attempted once.
						metadataPending = false;
					}

					// Content types not listed are dropped.
					switch (packet.getType())
					{
						case IVHost.CONTENTTYPE_VIDEO:
							
							if (this.debugEnabled)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
								logger.info(FileChunk.getChars(-66 - -60, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + timecode);
							}

							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							
							break;
						case IVHost.CONTENTTYPE_AUDIO:
							
							if (this.debugEnabled)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
								logger.info(FileChunk.getChars(-31 - -51, "") + timecode);
							}

							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						case IVHost.CONTENTTYPE_DATA3:
						case IVHost.CONTENTTYPE_DATA:
							
							if (this.debugEnabled)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
								logger.info(Base64.valueOf("", 774 / 242) + timecode);
							}

							publisher.addDataData(packet.getData(), packet.getSize(), timecode);
							break;
					}
				}
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class);
			logger.error(Base64.valueOf("", 1406 / 244) + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	public void close()
	{
		try
		{
			if (this.reader != null)
			{
				this.reader.close();
			}
			// The field is cleared even when close throws, because the reader is set to null
			// inside the same try block before the catch runs.
			this.reader = null;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class);
			logger.error(FileChunk.getChars(718 / 191, "") + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long startTime)
	{
		// play then paces from this time instead of its first call.
		this.startTime = startTime;
	}

}
