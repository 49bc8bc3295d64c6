/*
 * Contract for a live transcoder of one stream. LiveStreamTranscoderFactory calls init right after
 * creating it. LiveStreamTranscoderRunner calls handlePacket, handleOnMetadata, resetStream, close
 * and shutdown, one queued event at a time.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem item);

	public LicenseHolder getLicenseHolder();

	public boolean isTemplateLoaded();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isModified);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);
}
