package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;

// a host whose DVR packetizer definition names DvrLiveStreamManager, as the stream map makes DVR managers from it
public class DvrTestSupport
{
	public static final String PACKETIZER = "dvrstreamingpacketizer";

	public static VHost dvrVHost(File home) throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = VHostTestSupport.homeVHost(home);
		// Registered under PACKETIZER, so getLiveStreamPacketizer(name, PACKETIZER, true) builds a
		// DvrLiveStreamManager.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, DvrLiveStreamManager.class.getName()));
		return vhost;
	}
}
