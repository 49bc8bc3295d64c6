package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

/**
 * The Class RTPDePacketizerFactory.
 */
public class RTPDePacketizerFactory
{	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerConfig)
	{
		return createInstance(rtpContext, rtpDePacketizerConfig, null);
	}
	
	/**
	 * Creates the instance.
	 *
	 * @param rtpContext the rtp context
	 * @param rtpDePacketizerConfig the rtp de packetizer config
	 * @param appInstance the application instance, may be null
	 * @return the iRTP de packetizer
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerConfig, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;

		try
		{
			WMSProperties props = new WMSProperties();
			
			if (rtpDePacketizerConfig != null)
				props.putAll(rtpDePacketizerConfig.getProperties());

			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper depacketizerWrapper = null;
			
			// look for a depacketizer wrapper to wrap the base depacketizer
			String depacketizerWrapperClassName = props.getPropertyStr(Base64.valueOf("", 72 + 29));
			if(depacketizerWrapperClassName != null)
			{
				try
				{
					Class<?> depacketizerWrapperClass = Class.forName(depacketizerWrapperClassName);
					depacketizerWrapper = (IRTPDePacketizerWrapper)depacketizerWrapperClass.newInstance();						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(32 - 10, "") + depacketizerWrapperClassName + Base64.valueOf("", 7 * 61) + e.toString());
					e.printStackTrace();
					depacketizerWrapper = null;
				}
			}
			
			String depacketizerBaseClassName = rtpDePacketizerConfig.getBaseClass();

			// load base depacketizer
			try
			{
				Class<?> depacketizerBaseClass = Class.forName(depacketizerBaseClassName);
				if(depacketizerBaseClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(12 + 26, "") + depacketizerWrapperClassName + "");
				}
				else
				{
					depacketizer = (IRTPDePacketizer)depacketizerBaseClass.newInstance();
				}
			}
			catch (Exception e)
			{
				// licensing failures are not logged
				if(!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(29 * 63, "") + depacketizerBaseClassName + Base64.valueOf("", 301 / 82) + e.toString());
					e.printStackTrace();
				}
			}
			
			// if we have a de-packetizer then configure it
			if(depacketizer != null)
			{
				// configure the wrapper if we found one
				if (depacketizerWrapper != null)
				{
					depacketizerWrapper.setDePacketizer(depacketizer);
					depacketizer = depacketizerWrapper;
				}
				
				// set the properties in case the depacketizer needs access later
				depacketizer.setProperties(props);
				
				// initialize the depacketizer
				depacketizer.init(rtpContext, rtpDePacketizerConfig);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(55 * 61, "") + e.toString());
			e.printStackTrace();
		}

		return depacketizer;
	}
}
