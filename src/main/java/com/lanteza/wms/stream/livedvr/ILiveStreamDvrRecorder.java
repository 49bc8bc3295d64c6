/*
 * Contract for a DVR recorder bound to a named stream. It is set up from a recorder definition,
 * fed packets through handlePacket, told of stream start and reset, given a numeric id, and shut
 * down.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamNameArg, String recorderNameArg, IApplicationInstance appInstanceArg, DvrRecorderItem dvrRecorderItemArg);

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	public IMediaStream getStream();

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public LicenseHolder getLicenseHolder();

	public void shutdown();

	public void setDvrRecorderId(int v);
}
