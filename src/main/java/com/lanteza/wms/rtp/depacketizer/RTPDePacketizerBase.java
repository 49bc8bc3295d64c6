package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The Class RTPDePacketizerBase.
 */
public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext				rtpContext					= null;									//!< The rtp context.
	protected RTPDePacketizerItem		rtpDePacketizerItem			= null;									//!< The rtp de packetizer item.
	private long						lastSSRC					= -1;									//!< The last ssrc.
	private boolean						warningLogged				= false;								//!< The warning logged.
	private boolean						rtcpWarningLogged			= false;								//!< The RTCP SSRC warning logged.
	protected boolean					debugLog					= false;								//!< The debug log.
	private boolean						firstRTPCheck				= true;									//!< The first RTP check.
	private boolean						checkRTPSSRC				= true;									//!< The check RTP ssrc.
	private String						rtpRemoteHost				= null;									//!< The RTP remote host.
	private boolean						firstRTCPCheck				= true;									//!< The first RTCP check.
	private boolean						checkRTCPSSRC				= true;									//!< The check RTCP ssrc.
	private String						rtcpRemoteHost				= null;									//!< The RTCP remote host.
	protected int						rtcpMissingWarningTime		= 6000;									//!< The RTCP missing warning time.
	protected long 						lastRTCPCheckTime			= -1;									//!< The last RTCP check time.
	protected WMSProperties				properties					= new WMSProperties();					//!< The properties.
	protected RTCPHandler				rtcpHandler					= new RTCPHandler(this);				//!< The RTCP handler.
	protected boolean					setVideoCodecId				= false;								//!< Set to true once the video codec id has been set on the track
	protected boolean					setAudioCodecId				= false;								//!< Set to true once the audio codec id has been set on the track
	protected RTPReceiverReportHandler	receiverReportHandler		= new RTPReceiverReportHandler();		//!< The receiver report handler.

	protected int removeRTPPadding(byte[] rtpBuffer, int source, int rtpPacketSize)
	{
		int rptPacketDataSize = rtpPacketSize;

		// remove padding if present
		if (rtpPacketSize > 0)
		{
			if ((rtpBuffer[source + 0] >> 5 & 0x01) == 1) // padding
			{
				int padSize = rtpBuffer[source + rtpPacketSize - 1] & 0xFF;
				rptPacketDataSize -= padSize;
				if (rptPacketDataSize < 0)
					rptPacketDataSize = 0;
			}
		}

		return rptPacketDataSize;
	}

	protected void setVideoCodecId(RTPTrack track, int videoCodecId)
	{
		if (setVideoCodecId == false)
		{
			track.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack track, int audioCodecId)
	{
		if (setAudioCodecId == false)
		{
			track.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void init(RTPContext context, RTPDePacketizerItem config)
	{
		rtpContext = context;
		rtpDePacketizerItem = config;
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.valueOf("", -49 - -22), rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if(rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.valueOf("", 741 / 220));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (firstRTPCheck)
		{
			checkRTPSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null
					&& socketAddress instanceof InetSocketAddress)
			{
				rtpRemoteHost = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
			}
			firstRTPCheck = false;
		}

		boolean isIPAddrValid = true;
		if (rtpRemoteHost != null)
		{
			if (socketAddress != null && socketAddress instanceof InetSocketAddress
					&& !((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtpRemoteHost))
			{
				isIPAddrValid = false;

				if (isIPAddrValid == false && warningLogged == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class)
							.warn(FileChunk.getChars(40 - 27, "")
									+ ((InetSocketAddress) socketAddress).getAddress().getHostAddress()
									+ ""
									+ rtpRemoteHost);
					warningLogged = true;
				}
			}
		}

		boolean isSSRCValid = true;
		if (checkRTPSSRC)
		{
			isSSRCValid = false;
			// get the source SSRC from the RTP packet
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
			// check to see that this RTP packet came from the same source as
			// all previous RTP packets
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				isSSRCValid = true;
			}
			else if (ssrc == lastSSRC)
			{
				isSSRCValid = true;
			}

			if (isSSRCValid == false && warningLogged == false)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class)
						.warn(Base64.valueOf("", -24 - -48)
								+ Long.toHexString(lastSSRC) + ""
								+ Long.toHexString(ssrc));
				warningLogged = true;
			}
		}

		return (isIPAddrValid && isSSRCValid);
	}

	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (firstRTCPCheck)
		{
			checkRTCPSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null
					&& socketAddress instanceof InetSocketAddress)
			{
				rtcpRemoteHost = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
			}
			firstRTCPCheck = false;
		}

		boolean isIPAddrValid = true;
		if (rtcpRemoteHost != null)
		{
			if (socketAddress != null && socketAddress instanceof InetSocketAddress
					&& !((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHost))
			{
				isIPAddrValid = false;

				if (isIPAddrValid == false && warningLogged == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class)
							.warn(Base64.valueOf("", 10 + 29)
									+ ((InetSocketAddress) socketAddress).getAddress().getHostAddress()
									+ ""
									+ rtpRemoteHost);
					warningLogged = true;
				}
			}
		}

		boolean isSSRCValid = true;
		if (checkRTCPSSRC)
		{
			isSSRCValid = false;
			// get the source SSRC from the RTCP packet
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			// check to see that this RTCP packet came from the same source as
			// all previous packets
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				isSSRCValid = true;
			}
			else if (ssrc == lastSSRC)
			{
				isSSRCValid = true;
			}

			if (isSSRCValid == false && rtcpWarningLogged == false)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class)
						.warn(FileChunk.getChars(19 * 59, "")
								+ Long.toHexString(lastSSRC) + ""
								+ Long.toHexString(ssrc));
				rtcpWarningLogged = true;
			}
		}

		return (isIPAddrValid && isSSRCValid);
	}

	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String timecodeHandlerClassName = properties.getPropertyStr(Base64.valueOf("", 95 + 30));
			if (timecodeHandlerClassName != null)
			{
				try 
				{
					Class<?> timecodeHandlerClass = Class.forName(timecodeHandlerClassName);
					if(timecodeHandlerClass != null) 
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)timecodeHandlerClass.newInstance();
						if(rtcpEventNotify != null) {
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.getChars(21 * 45, "")+timecodeHandlerClassName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.getChars(115 + 83, "")+timecodeHandlerClassName);
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.getChars(-46 - 2, "")+e.toString());
				}
			}
		}
	}
	
	public int skipRTPExtensions(byte[] rtpBuffer, int source, int rtpPacketSize, int sourceIndex)
	{
		int index = sourceIndex;
		//	 A    - extension flag - set to 1 if an extension header (X) is present
		int pByte = rtpBuffer[source + 0];
		if (((pByte >> 4) & 0x01) == 1)
		{
			//		 The first 16-bits of the extension are defined by the profile.
			//		 0                   1                   2                   3
			//		 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
			//		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			//		|             length            |           n bytes             |
			//		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			//		The "length" field defines the length of the extension which follows the "length" field.
			index += (((((int) rtpBuffer[source + index + 2] & 0xFF) << 8) + ((int) rtpBuffer[source + index + 3] & 0xFF))
					+ 1) << 2;
			if(index >= rtpPacketSize)
			{
				index = sourceIndex;
			}
		}

		return index;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}

}
