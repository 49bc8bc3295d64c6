/*
 * Describes one packetizer by content type, codec id and class name, and creates a configured
 * instance on demand. The class is loaded by name, and an optional SDP type id is read from the
 * application's RTP properties under a key built from a content-type prefix and the codec name.
 * The packetizer is then initialized with the application and session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	/**
	 * Failures before the instance is assigned, such as loading, instantiating or casting the
	 * class, yield null. A failure in setSDPTypeId or init is logged, but the instance already
	 * created is still returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtpPacketizer = null;
		
		try
		{
			Class<?> classObj = Class.forName(className);
			if(classObj != null)
			{
				rtpPacketizer = (IRTPPacketizer)classObj.newInstance();
				
				String tmpStr = FileChunk.getChars(1341 / 224, ""); //$NON-NLS-1$
				String codecName = FileChunk.getChars(672 / 175, ""); //$NON-NLS-1$
				
				// content types follow the FLV tag types: 8 audio, 9 video
				switch (contentType)
				{
					case IVHost.CONTENTTYPE_AUDIO:
						tmpStr = Base64.valueOf("", 33 * 37);  //$NON-NLS-1$ 
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						tmpStr = FileChunk.getChars(11 - -49, "");  //$NON-NLS-1$ 
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					// Any other content type keeps the default prefix and names the codec through
					// the stream codec table.
					default:
						codecName = FLVUtils.streamCodecToString(codecId);
				}
				
				String propName = tmpStr + codecName + FileChunk.getChars(97 - 78, "");  //$NON-NLS-1$
				// A missing property yields -1, and only positive ids are applied, so a missing or
				// zero value leaves setSDPTypeId uncalled.
				int sdpTypeId = appInstance.getRTPProperties().getPropertyInt(propName, -1);
				if(sdpTypeId > 0)
					rtpPacketizer.setSDPTypeId(sdpTypeId);
				
				rtpPacketizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.valueOf("", 110 + 28)+e.toString()); //$NON-NLS-1$
		}
		
		return rtpPacketizer;
	}


	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
