/*
 * Reader for Smooth Streaming files. init passes it the application instance, stream, media type,
 * base path and media name, and open names a stream and a file. indexEntry fills an index entry,
 * and the two fragment getters return audio or video bytes for an entry at a timecode. The setters
 * pass in version numbers, the smooth flags and the session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);
	public void open(String streamName, String fileName);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode);
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
