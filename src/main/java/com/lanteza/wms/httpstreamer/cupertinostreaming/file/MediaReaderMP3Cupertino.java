/*
 * Builds HTTP streaming (Cupertino) segments from an MP3 file on top of the base MP3 reader.
 * indexFile reads settings once and fills the index with codec details, an optional cover picture,
 * bitrate, duration and a list of fixed-length time segments. Later, fillChunk reads the MP3
 * frames of one indexed segment, wraps each in an audio packet and passes them to a chunker that
 * is created once and cached. Both methods hold the inherited lock because they move the shared
 * stream position and current sample. The chunker copies the loaded settings only when first
 * built, so indexFile should run before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults that loadConfig may override. chunkDuration is in the same milliseconds as the
	 * reader's timecodes and duration.
	 */
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;
	
	/**
	 * Created on first use by getChunker and reused for every later chunk of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadConfig call so that properties are read only once per reader.
	 */
	private boolean configPending = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Each value is looked up four times, alternating between application properties and HTTP
	 * streamer properties. Each lookup's default is the result of the previous one, so the last
	 * key that is present wins. If there is no application context, the defaults stay and
	 * configPending is still cleared, so there is no retry.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (configPending)
		{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext();
			if (appContext != null)
			{
    			// The data-event and counter-reset flags can only come from the Cupertino streamer
    			// context. Other context types leave their defaults.
    			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    			{
    				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
    				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isOnChunkStartResetCounter();
    			}
    			
    			WMSProperties props = appContext.getProperties();
    			WMSProperties httpProps = appContext.getAppInstance().getHTTPStreamerProperties();
    
    			minChunkDuration = props.getPropertyInt(Base64.valueOf("", 95 + 125),minChunkDuration);
    			minChunkDuration = httpProps.getPropertyInt(Base64.valueOf("", 33 * 11),minChunkDuration);
    			minChunkDuration = props.getPropertyInt(FileChunk.getChars(55 + 90, ""),minChunkDuration);
    			minChunkDuration = httpProps.getPropertyInt(Base64.valueOf("", 63 * 9),minChunkDuration);
    
    			chunkDuration = props.getPropertyInt(FileChunk.getChars(68 + 75, ""),chunkDuration);
    			chunkDuration = httpProps.getPropertyInt(Base64.valueOf("", 37 * 39),chunkDuration);
    			chunkDuration = props.getPropertyInt(FileChunk.getChars(59 * 37, ""),chunkDuration);
    			chunkDuration = httpProps.getPropertyInt(Base64.valueOf("", 25 * 29),chunkDuration);
    
    			audioGroupCount = props.getPropertyInt(FileChunk.getChars(-4 + 31, ""),audioGroupCount);
    			audioGroupCount = httpProps.getPropertyInt(FileChunk.getChars(9 * 27, ""),audioGroupCount);
    			audioGroupCount = props.getPropertyInt(Base64.valueOf("", 541 / 148),audioGroupCount);
    			audioGroupCount = httpProps.getPropertyInt(Base64.valueOf("", 292 / 45),audioGroupCount);
    			
    			packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.valueOf("", -11 - 43), packetizeAllStreamsAsTS);
			}
			
			configPending = false;
		}
	}

	/**
	 * Fills cupertinoIndex for this file: stream mode, codec, cover art, bitrate, duration and
	 * segment list. It also records file info on the HTTP session. Any exception is logged and
	 * leaves the index only partly filled.
	 */
	public void indexFile(final IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadConfig(cupertinoIndex);

		synchronized(lock)
		{
			try
			{
				// update File Index
				int streamMode = 2;

				// Must match the stream mode chosen in fillChunk: mode 1 when all streams are
				// packetized as TS, mode 2 otherwise.
				if (packetizeAllStreamsAsTS)
				{
					streamMode = 1;
				}
				
				cupertinoIndex.setStreamMode(streamMode);
				cupertinoIndex.setAudioCodec(IVHost.CODEC_AUDIO_MP3);

				// Picks the cover. A lone picture is always used. Otherwise the picture under key
				// 16 is tried, then key 3, and finally the first picture in iteration order.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture cover = null;
	
					if (attachedPictures.size() == 1 && cover == null)
						for (Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator(); i.hasNext();)
						{
							cover = i.next();
							break;
						}
	
					if (cover == null)
						cover = attachedPictures.get(new Integer(16));
					if (cover == null)
						cover = attachedPictures.get(new Integer(3));
					if (cover == null)
						for (Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator(); i.hasNext();)
						{
							cover = i.next();
							break;
						}
	
					if (cover != null)
					{
						ID3Frames id3frames = cupertinoIndex.getID3FramesHeader();
						if (id3frames != null)
						{
							int chapterSize = cover.getSize();
							// Pictures of 262144 bytes or more are only logged and are left out of
							// the ID3 header.
							if (chapterSize < 262144)
								id3frames.putFrame(cover);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(508 / 130, "") + stream.getContextStr() + FileChunk.getChars(5 - 49, "") + chapterSize);
						}
					}
				}
	
				// this.duration is in milliseconds and is converted to seconds. The bitrate is
				// bytes times 8 over seconds. For example, 2,400,000 bytes over 120 s gives
				// 160000. The guard avoids dividing by zero.
				double duration = (double) this.duration / 1000.0;
				if (duration > 0 && streamSize > 0)
					cupertinoIndex.setAudioBitrate((int) Math.round(streamSize * 8L / duration));
				cupertinoIndex.setDuration(duration);
	
				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
	
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// A warning is logged when the derived object type is not 34; otherwise the codec
				// string is logged as info.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(-28 - 29, "") + stream.getContextStr() + Base64.valueOf("", 644 / 177) + codecsStr+ Base64.valueOf("", 3 * 11) + codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(62 - -50, "") + stream.getContextStr() + FileChunk.getChars(33 * 39, "") + codecsStr + Base64.valueOf("", -51 - 35) + codecInfoAudio.toString());
	
				// The segments cover from the play start, if positive, up to the file duration.
				// When a play duration is set, they end at the earlier of start plus play duration
				// and the file duration.
				long startTC = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();
				long stopTC = 0;
	
				if (startTC > 0)
					stopTC = startTC;
	
				long endTC = this.duration;
	
				if (playDuration > 0)
					endTC = Math.min(this.duration, (startTC + playDuration));
	
				int fileCount = 0;
				
				// For example, with duration 25000, chunkDuration 10000 and start 0, this gives
				// items 1 to 3: 0–10000, 10000–20000 and 20000–25000. If the start is at or past
				// the end, segDuration is not positive and no item is added.
				do
				{
					long segDuration = chunkDuration;
					if ((stopTC + segDuration) > endTC)
						segDuration = endTC - stopTC;
	
					if (segDuration <= 0)
						break;
	
					HTTPStreamerCupertinoIndexItemH264 fileIndexItem = new HTTPStreamerCupertinoIndexItemH264();
	
					fileCount++;
					fileIndexItem.setIndex(fileCount);
					fileIndexItem.setStartTimecode(stopTC);
					fileIndexItem.setStopTimecode(stopTC + segDuration);
					// The file has no video, so the video sample bounds are -1.
					fileIndexItem.setStartVideoSample(-1L);
					fileIndexItem.setLastVideoSample(-1L);
	
					cupertinoIndex.addIndexItem(fileIndexItem);
					stopTC += segDuration;
				} while (stopTC < endTC);
	
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// File length and duration (in seconds) are stored under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(36 + 102, "") + e.toString());
			}
		}
	}

	/**
	 * Settings are copied only when the chunker is built. Changes to the fields after that do not
	 * reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		return chunker;
	}

	/**
	 * Produces the media for one index item. It reads frames from the segment's start until a
	 * frame would start at or after its stop timecode, then hands them to the chunker. Exceptions
	 * are logged, and the chunk is then left unfilled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveChunk, boolean isPartialEnd, ID3Frames id3Frames, ID3Frames firstID3Frames, ICupertinoEncryptor cupertinoEncryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chnkr = getChunker();
				
				long startTimecode = cupertinoIndexItem.getStartTimecode();
				long stopTimecode = cupertinoIndexItem.getStopTimecode();
	
				liveChunk.setStartTimecode(startTimecode);
				liveChunk.setDuration(stopTimecode - startTimecode);

				int streamMode = 2;

				if (packetizeAllStreamsAsTS)
				{
					streamMode = 1;
				}
				
				liveChunk.setStreamMode(streamMode);
				
				long frameTimecode = sample2TC(currentSample);
				long frameTimecode90 = sample290(currentSample);
				
				// The reader seeks only when the current frame lies before the segment or at least
				// half a chunk past its start. Otherwise reading continues sequentially. For
				// example, with chunkDuration 10000 and start 20000, a frame at 24000 continues,
				// while 26000 or 15000 triggers a seek. If the seek returns null, reading proceeds
				// from the current position.
				if (frameTimecode < startTimecode || frameTimecode >= (startTimecode + chunkDuration / 2))
				{
					PlaylistSeekResult pslr = seek(startTimecode, 3);
					if (pslr != null)
					{
						this.setStreamPosition(pslr.getStreamPos());
						frameTimecode = sample2TC(currentSample);
						frameTimecode90 = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> cupertinoPacketHolders = new ArrayList<CupertinoPacketHolder>();

				while (true)
				{
					h = bitstream.readFrame();
	
					if (h == null)
						break;
	
					// A non-positive frame size ends the segment. It is logged only once per
					// reader, through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(100 + 64, "") + bitstream.framesize + Base64.valueOf("", 3 * 15));
							bitrateErrorSent = true;
						}
	
						break;
					}
	
					// The packet holds five bytes beyond the frame data: one byte from
					// packetHeader, followed by the frame's sync header.
					int packetSize = 5 + bitstream.framesize;
	
					if (packetSize > 0)
					{
						String layerStr = null;
						if (layerLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
	
							layerStr = Base64.valueOf("", 63 * 9) + objectType;
	
							layerLogPending = false;
						}
	
						AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, packetSize);
						// The timecode is the frame's start, because currentSample advances only
						// after the frame is copied.
						packet.setAbsTimecode(frameTimecode);

						cupertinoPacketHolders.add(new CupertinoPacketHolder(packet, frameTimecode90));
						
						byte[] buf = packet.getData();
						int pos = 0;
	
						h.getSyncHeader(syncHeader);
	
						buf[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, buf, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buf, pos, bitstream.framesize);
						pos += bitstream.framesize;
					}
	
					// The frame is released before the sample counter advances to the next frame.
					bitstream.closeFrame();
	
					// The stop check comes after advancing, so the last frame kept is the one that
					// starts before stopTimecode.
					currentSample += samplesPerFrame;
					frameTimecode = sample2TC(currentSample);
					frameTimecode90 = sample290(currentSample);
	
					if (frameTimecode >= stopTimecode)
						break;
				}

				// The packets are passed in frame order together with their 90 kHz timecodes, and
				// the chunker builds the chunk from them.
				chnkr.fillChunk(appCtx, cupertinoIndex, cupertinoIndexItem, isPartialEnd, liveChunk, cupertinoPacketHolders, -1, 2, id3Frames, firstID3Frames, cupertinoEncryptor);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.valueOf("", 571 / 123) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The flag is copied into the chunker only when getChunker first builds it.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
