/*
 * Declares the contract for one Smooth Streaming index of a stream. The session code in this
 * document creates an index and calls init, open and indexFile on it in that order. It then caches
 * the index by URL path and calls close when the index fails to build or the session shuts down.
 * Callers then ask it for packet fragments by bitrate, marker and timecode. They also read its
 * PlayReady key and its audio and video encryptors, a start timecode, and title, playlist and
 * stream-name data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{	
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamName, String urlPath, long type, long offset);
	public void indexFile();
	public void close();
	public void open();
	
	public abstract PacketFragmentList getFragment(int bitrate, int videoMarker, long timeCode, boolean getKeyFrameList);
	
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long startTimecode);
	
	public abstract IHTTPStreamerApplicationContext getAppContext();
	
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	
	public String getPlaylistStr();
	public List<String> getStreamNames();
}
