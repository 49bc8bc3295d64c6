/*
 * Creates the RTCP sender for a packetizer. If the application RTP properties name a class, that
 * class is loaded by reflection; otherwise the default RTPPacketizerRTCPSender is used. The result
 * is initialised before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory 
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender packetizerRTCPSender = null;
		
		try 
		{
			
			String className = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(614/146,""), null);
			if(className!=null)
			{
				
				try 
				{
					// Loading or instantiation failures are swallowed. The sender then stays null,
					// a warning names the class, and the caller receives null.
					Class cls = Class.forName(className);
					if(cls!=null)
						packetizerRTCPSender =(IRTPPacketizerRTCPSender)cls.newInstance();
				}
				catch(Exception e) 
				{}
			}
			else
				packetizerRTCPSender = new RTPPacketizerRTCPSender();
			
			if(packetizerRTCPSender!=null) 
				packetizerRTCPSender.init(appInstance, rtpSession, packetizer);
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.getChars(14-47,"") + className);
			}
			
		}
		catch(Exception e)
		{
			// A failure while reading the property or during init is logged, and whatever sender
			// exists at that point is returned, possibly uninitialised.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.getChars(434/110,"") + e.toString());}
		
		return packetizerRTCPSender;
	}
}
