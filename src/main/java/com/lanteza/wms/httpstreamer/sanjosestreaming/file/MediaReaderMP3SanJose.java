/*
 * Builds a time-based chunk index for an MP3 file, then fills each chunk with the audio frames
 * that fall inside its time range. indexFile reads the tuning values once and records the
 * duration, MIME type, bitrate and metadata on the parent index item. It then cuts the play window
 * into fixed-length chunk items. fillChunk takes one of those items, seeks the reader when its
 * position is too far from the chunk start, and wraps each frame as an RTMP audio packet. Both
 * methods hold the inherited lock because they share the reader's position and bitstream state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderMP3SanJose extends MediaReaderMP3
	implements IMediaReaderSanJose	
{
	// Configuration values
	private int retryDelayMs = 500;
	/**
	 * Chunk length in milliseconds before configuration is applied; fillChunk also uses half of it
	 * as the tolerance for skipping a seek.
	 */
	private int indexChunkDuration = 10000; // 10 secs
	/**
	 * Starts true and is cleared after the first loadConfig call, so properties are read at most
	 * once per reader, even when that first call found no application context.
	 */
	private boolean propertiesLoaded = true;

	private final void loadConfig(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties propsHttpStreamer = appContext.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is looked up first in the application properties and then in the
				// HTTP streamer properties, each lookup using the previous value as its default,
				// so a streamer-level value wins and absent keys keep the built-in default.
				retryDelayMs = props.getPropertyInt(Base64.valueOf("", 375 - 250), retryDelayMs);
				retryDelayMs = propsHttpStreamer.getPropertyInt(Base64.valueOf("", 486 / 125), retryDelayMs);

				indexChunkDuration = props.getPropertyInt(FileChunk.getChars(1402 / 223, ""), indexChunkDuration);
				indexChunkDuration = propsHttpStreamer.getPropertyInt(Base64.valueOf("", 15 * 19), indexChunkDuration);
			}
			
			propertiesLoaded = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadConfig(indexItem);
		
		synchronized (lock)
		{
			try
			{
				String metadata = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.getChars(51 * 61, "");
				
				if (metadata != null)
					indexItem.setMetaData(metadata);
				
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Guarded so a zero duration never divides. Duration is in milliseconds (it is
				// divided by 1000 for the file info below); for example 1,250,000 over 100,000 ms
				// gives 1,250,000*8*1000/100,000 = 100,000.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int)((streamSize * 8 * 1000 / duration)));

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// A playStart of zero or less starts at the beginning; a positive playDuration
				// caps the end at playStart+playDuration but never past the file duration.
				long startTC = 0;
				if (playStart > 0)
					startTC = playStart;

				int indexNum = 0;
				long endTC = duration;
				if (playDuration > 0)
					endTC = Math.min(duration, playStart + playDuration);
				
				long currTC = startTC;
				// Example with duration 25000, chunk length 10000, playStart 5000, playDuration
				// 12000: endTC is 17000, so item 1 covers [5000,15000] and item 2 covers
				// [15000,17000]. With no play window, a 25000 file gives [0,10000], [10000,20000],
				// [20000,25000]. When startTC is already at or past endTC, no item is added.
				while (true)
				{
					long chunkDuration = indexChunkDuration;
					if (currTC + chunkDuration > endTC)
						chunkDuration = endTC - currTC;
					
					if (chunkDuration <= 0)
						break;
				
					HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
					chunkIndexItem.setIndex(++indexNum);
					chunkIndexItem.setStartTimecode(currTC);
					chunkIndexItem.setStopTimecode(currTC + chunkDuration);
					// The -1 sample markers leave the item described only by its timecodes, which
					// fillChunk reads.
					chunkIndexItem.setStartVideoSample(-1);
					chunkIndexItem.setLastVideoSample(-1);
					indexItem.addIndexItem(chunkIndexItem);
					currTC += chunkDuration;
					
					if (currTC >= endTC)
						break;
				}

				// File length and duration in seconds are published under the stream name only
				// when the index has a session.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
	            // Failures are logged and swallowed, so the index item may be left partly filled.
	            WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.valueOf("", 13 - -16) + e.toString());
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexBase, IHTTPStreamerSanJoseIndexItem indexItemParam, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = indexItemParam.getStartTimecode();
				long stopTimecode = indexItemParam.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);

				// Reading continues from the current position when it lies at or up to half a
				// chunk after the start; otherwise the reader seeks. With chunk length 10000 and
				// start 20000, positions 20000 to 24999 read on, while 19000 or 25000 trigger a
				// seek. If seek returns null, reading goes on from wherever the reader is.
				long currTC = sample2TC(currentSample);
				if (currTC < startTimecode || currTC >= startTimecode + indexChunkDuration/2)
				{
					 PlaylistSeekResult seekRes = seek(startTimecode, 3);
					 if (seekRes != null)
					 {
						 setStreamPosition(seekRes.getStreamPos());
						 currTC = sample2TC(currentSample);
					 }
				}
				
				// Stops when no frame is left, when a frame reports a non-positive size, or once
				// the timecode reaches the stop time. The last frame written can therefore start
				// just before stopTimecode.
				while (true)
				{
					if ((h = bitstream.readFrame()) == null)
						break;
					else if (bitstream.framesize <= 0)
					{
						// Logged only once per reader through bitrateErrorSent.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(68 + 35, "") + bitstream.framesize + FileChunk.getChars(81 + 21, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// One packet header byte, then the sync header, then the frame payload.
					// getSyncHeader fills the existing array without changing its length, so the
					// size can be taken first.
					int packetLen = 1 + syncHeader.length + bitstream.framesize;
					
					if (packetLen + 4 > 0)
					{
						byte packetData[] = new byte[packetLen];
						
						int dstPos = 0;
						h.getSyncHeader(syncHeader);
						
						packetData[dstPos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, packetData, dstPos, syncHeader.length);
						dstPos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, packetData, dstPos, bitstream.framesize);
						dstPos += bitstream.framesize;
	
						// 8 is the RTMP audio packet type
						chunk.addRTMPHeader(IVHost.CONTENTTYPE_AUDIO, packetData.length, currTC);
						chunk.addBlock(packetData, 0, packetData.length);
						chunk.addRTMPFooter(packetData.length);					
					}
					
					// The frame is closed and the sample counter advanced only after copying, so
					// frame_bytes is still valid during the copy and each packet carries the
					// timecode of its first sample.
					bitstream.closeFrame();
					
					currentSample+=samplesPerFrame;
					currTC = sample2TC(currentSample);
					
					if (currTC >= stopTimecode)
						break;
				}				
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.valueOf("", 31 + 72) + e.toString());
	            e.printStackTrace();
			}
		}
	}
}
