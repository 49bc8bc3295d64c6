/*
 * Supplies session description data for RTP media casters. It is initialised with a caster and
 * builds RTPSessionDescriptionData from an SDP source for a media type and session handler. It
 * also answers an idle check for the caster and is told when an RTP session starts and stops.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSource, int mediaType, IRTPSessionDescriptionSessionHandler rtpSessionHandler, IMediaCaster mediaCaster);

	public boolean doIdle(MediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);
}
