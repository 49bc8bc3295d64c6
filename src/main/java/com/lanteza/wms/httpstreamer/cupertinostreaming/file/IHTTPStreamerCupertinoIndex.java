/*
 * Defines the operations an HTTP streamer index offers. init receives the application context,
 * session, stream name, extension, query string, play window and caption request. indexFile builds
 * the index. Other methods expose index items, encryption details, chunk lookup and filling,
 * per-rendition stream names and bitrates, codec and ID3 metadata, duration, play window and
 * caption settings. getPlaylistStr renders the playlist text.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * HTTPStreamerCupertinoIndexPlaylist implements the rendition and playlist methods directly and
 * takes the rest from HTTPStreamerCupertinoIndexBase.
 */
public interface IHTTPStreamerCupertinoIndex
{
	public abstract void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String queryString, long playStart, long playDuration, TimedTextRequest captionRequest);
	public abstract void indexFile(IHTTPStreamerSession httpSession);
	public abstract void close();
	public abstract void open();
	
	public abstract int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	public abstract int getIndexCount();
	public abstract IHTTPStreamerCupertinoIndexItem getIndexItem(int idx);

	public abstract String getTitleStr();
	public abstract void setTitleStr(String titleStr);
	
	// security group methods
	public abstract boolean isDoEncryption();
	public abstract String getEncURL();
	public abstract CupertinoEncInfo getEncInfo();
	
	public abstract LiveStreamPacketizerCupertinoChunk getChunk(String fileName, boolean setEndOfChunkFlags);
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean doEndList);
	public abstract IHTTPStreamerApplicationContext getApplicationContext();
	public abstract IHTTPStreamerSession getHttpStreamerSession();
	public abstract String getStreamName();
	
	/**
	 * In the playlist implementation, these four read the nodes built by indexFile: names adjusted
	 * or raw, bitrates in playlist order, and lookup by exact bitrate, which returns null when
	 * nothing matches.
	 */
	public abstract List<String> getStreamNames();
	public abstract List<Long> getStreamBitrates();
	public abstract List<String> getStreamNamesRaw();
	public abstract String getStreamNameByBitrate(long bitrate);
	
	public abstract int getStreamMode();
	public abstract void setStreamMode(int streamMode);
	
	
	public abstract int getAudioBitrate();
	public abstract void setAudioBitrate(int audioBitrate);
	public abstract int getVideoBitrate();
	public abstract void setVideoBitrate(int videoBitrate);
	public abstract int getAudioCodec();
	public abstract void setAudioCodec(int audioCodec);
	public abstract int getID3Bitrate(boolean capBitrateAt64Kbps);
	
	public abstract ID3Frames getID3FramesHeader();
	public abstract ID3Frames getID3FramesFooter();

	// handle different header and footer when in audio only mode
	public abstract ID3Frames getID3FramesHeaderAudio();
	public abstract ID3Frames getID3FramesFooterAudio();

	public abstract MediaCodecInfoVideo getCodecInfoVideo();
	public abstract MediaCodecInfoAudio getCodecInfoAudio();
	
	public abstract String getCodecsStr(int codecStringFormatId);
	public abstract String getCodecsAudioStr(int codecStringFormatId);
	public abstract String getResolutionStr();
	
	public abstract double getDuration();
	public abstract void setDuration(double duration);
	
	public abstract WMSProperties getProperties();
	
	public abstract long getPlayStart();
	public abstract void setPlayStart(long playStart);
	
	public abstract long getPlayDuration();
	public abstract void setPlayDuration(long playDuration);
	
	/**
	 * HTTPStreamerCupertinoIndexPlaylist names this parameter applyChangeFilters.
	 */
	public abstract String getPlaylistStr(boolean doEndList);
	
	public abstract TimedTextRequest getCaptionRequest();
	public abstract void setCaptionRequest(TimedTextRequest captionRequest);
}
