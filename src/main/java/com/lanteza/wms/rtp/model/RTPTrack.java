/*
 * Holds the state of one RTP track in a streaming session. This covers codec setup, transport
 * negotiation, port binding and packet I/O. Track attributes are stored with addTrackInfo.
 * extractCodecConfigFromTrackInfo turns them into codec config, SPS/PPS, host, TTL and address
 * count. setup parses a client transport string and either creates a de-packetizer (publish) or
 * picks a destination or interleaved channels (play), then reserves local ports. record/play call
 * bind, which creates the RTP and RTCP ports and wires in the inner handlers that pass inbound
 * packets to the de-packetizer. shutdown undoes this. Most fields are guarded by the owning
 * stream's lock, so the stream must be set before most accessors are called; the out-port
 * accessors lock on the track itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Public attribute-name constants; none of the methods in this class reads them, since the
	 * lookups below pass their own key strings to getTrackInfo.
	 */
	public static final String STREAMINFO_SAMPLETYPE                   = "sample-type";
	public static final String STREAMINFO_TIMESCALE                    = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT                 = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS                = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT                     = "cliprect";
	public static final String STREAMINFO_CONFIG                       = "config";
	public static final String STREAMINFO_CONFIGURATION                = "configuration";
	public static final String STREAMINFO_PROFILELEVELID               = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA        = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH      = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE                 = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION             = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT              = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE       = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH                   = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH                  = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH             = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH               = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH               = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION       = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION        = "streamstateindication";

	/**
	 * Default for samplesPerFrame; callers may override it per track with setSamplesPerFrame.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload range
	 * 96–127.
	 */
	public static final int RTPMAPTYPE_MP3  = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	private String trackId = Base64.valueOf("", 428 / 141);
	/**
	 * Owning stream; nearly every accessor dereferences it and synchronizes on its stream lock, so
	 * it must be set before those calls or they throw.
	 */
	private RTPStream stream = null;
	/**
	 * Attribute map guarded by the stream lock; a repeated key overwrites the earlier value.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	// 0 = stream track, 8 = audio, 9 = video
	private int trackType = 0;
	/**
	 * Zero or less means not yet known; the dimension getters then try to parse the values from
	 * codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Created once per track and reused: bind registers them on the UDP ports, and
	 * attachToWMSSession registers them as interleave handlers.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created in setup only in publish mode; while null, inbound RTP and RTCP packets are counted
	 * but otherwise dropped.
	 */
	private IRTPDePacketizer dePacketizer = null;

	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	/**
	 * Raw codec configuration; sps and pps are derived from it in setCodecConfig, or filled
	 * directly by extractCodecConfigFromTrackInfo.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Recomputed in setup for RTSP publishes: true only for a multicast bind address without
	 * interleaving.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	/**
	 * Assigned from the shared SSRC generator in the constructor, so each new track takes the
	 * generator's next value.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure will be logged; it is cleared after one logged failure and
	 * set again by each bind, so at most one error is logged per bind.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	/**
	 * Created lazily in bind and set back to null by unbind or clearPorts.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * Client-side port numbers in UDP mode; in interleaved mode they are channel numbers, written
	 * into the frame header and used as handler keys.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * Local port numbers; -1 means none held, and setup may set 0 to force addPorts to take a
	 * fresh pair from the RTP context.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default TTL of 63, replaced by a TTL from connection data, from a transport parameter or
	 * from a matched multicast destination.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Turned off when a transport gives only one port or channel; getTransportStr then omits the
	 * RTCP number.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer in bind; setup changes it only for MPEG-TS output.
	 */
	private boolean rtpWrapped = true;
	/**
	 * When true, bind opens no ports and getTransportStr reports the stream's configured
	 * destination.
	 */
	private boolean rtpDestinationMatched = false;
	private String rtspSetupURL = null;
	/**
	 * Cached on first successful lookup and never rebuilt, so later changes to the out port or
	 * host do not affect these addresses.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer packetizer = null;
	/**
	 * Stays true until the first decoded profile-level-id has been checked, so its warnings appear
	 * at most once per track.
	 */
	private boolean profileLevelIdChecked = true;
	
	/**
	 * The stream is not set here; setStream must follow before any lock-taking method is used.
	 */
	public RTPTrack(String id)
	{
		this.trackId = id;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// A track-level value wins; otherwise the stream's value is used, which needs a non-null
		// stream.
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		// Same fallback as getOutHost: the track's own host, else the stream's host.
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Compares trackType against 0 under the stream lock; isAudio and isVideo compare against the
	 * vhost content-type constants the same way.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == IVHost.CONTENTTYPE_AUDIO;
		}
	}
	
	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == IVHost.CONTENTTYPE_VIDEO;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy of the keys, so callers can iterate without holding the stream lock or seeing
	 * later additions.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> result = new ArrayList<String>();
		
		synchronized(stream.getStreamLock())
		{
			result.addAll(trackInfo.keySet());
		}
		
		return result;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = trackInfo.get(key);
		}
		
		return result;
	}

	/**
	 * Returns -1 when the stream has no media stream yet; the value comes from whatever codec id
	 * was published, for example through setPublishVideoCodecId.
	 */
	public int getVideoCodecId()
	{
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result =  mediaStream.getPublishVideoCodecId();

		return result;
	}
	
	public int getAudioCodecId()
	{
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result =  mediaStream.getPublishAudioCodecId();

		return result;
	}

	/**
	 * Does nothing unless this is a video track with codec config. The published video codec id
	 * selects the parser. A null parse result leaves all four fields unchanged. The dimension
	 * getters call this while already holding the stream lock; Java monitors are reentrant, so the
	 * nested lock does not deadlock.
	 */
	final private void parseVideoDimensions()
	{
		if (isVideo() && codecConfig != null)
		{
			ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (codecConfigInfo != null)
			{
				synchronized(stream.getStreamLock())
				{
					frameWidth = codecConfigInfo.getFrameWidth();
					frameHeight = codecConfigInfo.getFrameHeight();
					displayWidth = codecConfigInfo.getDisplayWidth();
					displayHeight = codecConfigInfo.getDisplayHeight();
				}
			}
		}
	}
	
	/**
	 * Parses lazily when no display width is known, then falls back to the frame width; for
	 * example, display 0 and frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
				parseVideoDimensions(); 
			
			return displayWidth > 0 ? displayWidth : frameWidth;
		}
	}

	public int getFrameWidth()
	{
		synchronized(stream.getStreamLock())
		{
			// While the frame width stays zero, for example when parsing fails, every call parses
			// the codec config again.
			if (frameWidth <= 0)
				parseVideoDimensions();
			
			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				parseVideoDimensions(); 
			
			// Same fallback as getDisplayWidth: display height if positive, else frame height.
			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				parseVideoDimensions();
			
			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	public byte[] getSPS()
	{
		byte[] result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = sps;
		}
		
		return result;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = pps;
		}
		
		return result;
	}

	public byte[] getCodecConfig()
	{
		byte[] result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = codecConfig;
		}
		
		return result;
	}

	/**
	 * Resets sps and pps before parsing, so a null config, or one that cannot be split as an AVCC
	 * record, leaves both null rather than stale.
	 */
	public void setCodecConfig(byte[] config)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = config;
			
			pps = null;
			sps = null;
			
			if (codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				if (parts != null)
				{
					pps = parts.ppss;
					sps = parts.sps;
				}
			}
		}
	}

	/**
	 * Returns null when the attribute is absent; otherwise it returns the hex-decoded bytes of the
	 * stored text.
	 */
	public byte[] getConfigBytes()
	{
		byte[] result = null;
		
		String config = getTrackInfo(Base64.valueOf("", -8 - -46));
		if (config != null)
			result = BufferUtils.decodeHexString(config);
		
		return result;
	}

	/**
	 * Returns null when the stream is set to ignore profile-level-id, when the attribute is
	 * missing or when hex decoding throws. Otherwise it returns the decoded bytes. It also checks
	 * them once per track and logs a warning if they do not look valid.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] result = null;
		
		String pli = getTrackInfo(Base64.valueOf("", 93 - 66));
		
		RTPStream rtpStream = getStream();
		boolean ignorePLI = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		
		if (!ignorePLI && pli != null)
		{
			try
			{
				result = BufferUtils.decodeHexString(pli.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				result = null;
			}
			
			if (result != null && profileLevelIdChecked)
			{
				// Cleared before the checks, so a bad value is reported only on the first call
				// even though later calls return the same bytes.
				profileLevelIdChecked = false;
				// Per the H.264 profile-level-id layout, byte 0 is profile_idc and byte 2 is
				// level_idc; for bytes 42 E0 1F the profile is 66 and the level is 31.
				if (result.length == 3)
				{
					int profile = result[0] & 0xFF;
					int level = result[2] & 0xFF;

					boolean validProfile = H264Utils.isValidProfile(profile);
					boolean validLevel = H264Utils.isValidLevel(level);

					if (!validProfile)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 21 * 11) + profile + FileChunk.getChars(23 * 35, "") + BufferUtils.encodeHexString(result));
					}

					if (!validLevel)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(51 - 8, "") + level + Base64.valueOf("", 233 / 45) + BufferUtils.encodeHexString(result));
					}

				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 78 + 37) + BufferUtils.encodeHexString(result));
				}
			}
		}
		
		return result;
	}

	/**
	 * Rebuilds codec config from track attributes. For video, the parameter-set entries are
	 * base64-decoded and sorted into SPS and PPS. For audio, one attribute is decoded as base64 or
	 * hex depending on the sample type. Session connection data, when present, then sets host, TTL
	 * and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] cc = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		
		if (isVideo())
		{
			if (cc == null)
			{
				String sdpStr = getTrackInfo(Base64.valueOf("", 1046 / 156));
				
				// A stream-level switch discards the parameter-set attribute, which leaves video
				// codec config unchanged and clears sps/pps below.
				if (stream.isRTPIgnoreSPropParameterSets())
					sdpStr = null;
				
				if (sdpStr != null)
				{
					String[] vals = sdpStr.split(Base64.valueOf("", 568 / 182));
					int ppsCount = 0;
					for(int i=0;i<vals.length;i++)
					{
						if (vals[i].trim().length() <= 0)
							continue;
							
						byte[] ba = Base64.decode(vals[i].trim());
						if (ba != null)
						{
							// The NAL unit type is the low five bits of the first byte; for
							// example 0x67 & 0x1F = 7 is an SPS and 0x68 & 0x1F = 8 is a PPS. A
							// later SPS replaces an earlier one, while every PPS is kept in order.
							int nt = ba[0] & 0x1F;
							if (nt == 7)
							{
								sps = ba;
							}
							else if (nt == 8)
							{
								if (pps == null)
									pps = new ArrayList<byte[]>();
								pps.add(ba);
								ppsCount++;
							}
						}
					}

					// Both an SPS and at least one PPS are needed. The profile-level-id bytes are
					// passed too, which can log that check's one-time warning. If formatting
					// throws, cc stays null.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							cc = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 23 * 7) + e.toString());
						}
					}
					else 
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(-60 - -52, ""));
						
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 32 + 6));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 1578 / 237));
					}
				}
			}
		}
		else if (isAudio())
		{
			String sampleTypeStr = getTrackInfo(Base64.valueOf("", 94 - 11));
			if (sampleTypeStr != null && sampleTypeStr.equalsIgnoreCase(FileChunk.getChars(23 * 47, "")))
			{
				String configStr = getTrackInfo(Base64.valueOf("", 838 / 139));
				if (configStr != null)
				{
					cc = Base64.decode(configStr);
				}
			}
			else
			{
				String configStr = getTrackInfo(Base64.valueOf("", 336 / 54));
				if (configStr != null)
					cc = BufferUtils.decodeHexString(configStr);
			}
		}
		
		// Assigned directly rather than through setCodecConfig, so an existing config survives
		// when nothing was decoded and sps/pps are not re-derived here.
		if (cc != null)
		{
			codecConfig = cc;
		}
		
		// For video, the parsed lists replace the fields even when null, clearing values from an
		// earlier config.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
		// Track-level connection data wins; the stream-level value is the fallback.
		String sessionConnectionData = getTrackInfo(Base64.valueOf("", 25 - 20));
		if (sessionConnectionData == null)
			sessionConnectionData = getStream().getStreamInfo(FileChunk.getChars(51 * 57, ""));
		
		if (sessionConnectionData != null)
		{
			String[] vals = sessionConnectionData.split(FileChunk.getChars(425 / 112, ""));
			// Needs at least three fields; the third is the address. When it contains the
			// sub-field separator, its parts are host, TTL and address count, so parts host, 127
			// and 3 set both TTLs to 127 and both counts to 3.
			if (vals.length >= 3)
			{
				String hostStr = vals[2];
				int ttl = -1;
				int addressCnt = -1;
				
				if (hostStr.indexOf("") >= 0)
				{
					vals = hostStr.split("");
					if (vals.length > 0)
						host = vals[0];
					
					if (vals.length > 1)
					{
						ttl = -1;
						// A non-numeric TTL leaves ttl at -1 and the existing TTLs untouched; the
						// address count below is handled the same way.
						try{ttl = Integer.parseInt(vals[1]);}catch(Exception e) {}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (vals.length > 2)
					{
						addressCnt = -1;
						try{addressCnt = Integer.parseInt(vals[2]);}catch(Exception e) {}
						if (addressCnt >= 0)
						{
							rtpAddressCount = addressCnt;
							rtcpAddressCount = addressCnt;
						}
					}
				}
				else
				{
					host = hostStr;
				}
			}
		}
	}
	
	/**
	 * These out-port accessors lock the track itself, not the stream lock that guards most other
	 * fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}
	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no vhost; bind and unbind call methods on this result
	 * without checking.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Gives the packetizer the wrapping mode and, unless the transport matched a configured
	 * destination or is interleaved, binds RTP and (if enabled) RTCP ports. Publishing checks the
	 * bind address for multicast; playing checks the out host.
	 */
	public void bind()
	{
		// pass the wrapping mode on to the packetizer
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		// setup the port(s)
		if (!rtpDestinationMatched && !interleaved)
		{
			String bindIpAddress = resolveBindAddress();
			String outhost = getOutHost();
			if (outhost == null)
				outhost = this.getRTPStream().getOutHost();
			
			boolean multicast = false;
			
			if (getRTPStream().isModePublish())
			{
				multicast = NetworkUtils.isAddressMulticast(bindIpAddress);
			}
			else
			{
				multicast = NetworkUtils.isAddressMulticast(outhost);
			}
			
			// A multicast address keeps whatever in-port numbers are already set; unicast takes a
			// new pair only when none is held, because setup's addPorts usually allocated one
			// already.
			if (!multicast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				// The RTCP port is always the RTP port plus one, for example 6970 and 6971.
				rtcpInPortNum = rtpInPortNum+1;
			}
			
			int minBindPortMode = getRTPStream().isModePublish() ? 1 : 2;
			
			// Port objects survive repeated binds, but handler, TTL and address count are
			// reapplied and bind is called again each time.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindIpAddress, rtpInPortNum, outhost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(minBindPortMode);
			}

			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindIpAddress, rtcpInPortNum, outhost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(minBindPortMode);
				}
			}
		}
		
		// Re-enables logging of one send failure each for RTP and RTCP after every bind.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down and forgets both ports, then returns local port numbers to the context. An even
	 * RTP port with RTCP directly after it goes back as one pair, for example 6970/6971. Other
	 * layouts, such as 6971/6972, release each number separately. Both numbers end at -1.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = this.getRTPContext();
			if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinding first stops the ports, so no further packets reach the de-packetizer before it is
	 * shut down and dropped.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
	
	/**
	 * A multicast track host is bound directly. A unicast RTSP stream uses the stream's RTSP bind
	 * address. Any other case uses the track host, which may be null.
	 */
	private final String resolveBindAddress()
	{
		String hostAddress = null;
		boolean multicast = false;

		String trackAddress = getHost();
		if (trackAddress != null && trackAddress.length() > 0)
			multicast = NetworkUtils.isAddressMulticast(trackAddress);
		
		if (!multicast && stream.isRTSP())
		{
			hostAddress = stream.getRTSPBindIpAddress();
		}
		else
		{
			hostAddress = getHost();
		}
		
		return hostAddress;
	}

	/**
	 * Only allocates when neither number is positive, so ports set earlier, for example from SDP,
	 * are kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Only interleaved tracks register handlers; they are keyed by the out numbers, which here are
	 * the interleaved channel numbers.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmss) 
	{
        if (interleaved)
        {
        	wmss.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
        	wmss.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
        }
	}

	/**
	 * The call takes no channel, so it does not target this track's channels specifically.
	 */
	public void detachFromWMSSession(RtmpSessionInfo wmss)
	{
		 wmss.clearRTPInterleaveHandler();
	}
	
	/**
	 * Suppressing start events skips bind, so no ports are opened by this call; play behaves the
	 * same way.
	 */
	public void record(RTPRequestStatus status, boolean suppressStartEvents)
	{
		if (!suppressStartEvents)
		{
			bind();
		}
	}

	public void play(RTPRequestStatus status, boolean suppressStartEvents)
	{
		if (!suppressStartEvents)
		{
			bind();
		}
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = sampleType;
		}
		
		return result;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Unlike unbind, this only drops the references: it neither shuts the ports down nor returns
	 * port numbers to the context.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Splits the best-matching transport spec into parameters, and the first non-empty one names
	 * the transport. The remaining parameters set the multicast flag, client ports, TTL or
	 * interleaved channels. Then, under the stream lock, it creates the de-packetizer when
	 * publishing or picks destination or interleaving when playing, and finally reserves local
	 * ports for plain UDP.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			String transport = null;
			boolean multicast = false;
			
			if (transportStr != null)
			{
				String[] vals = getRTPStream().transportFindBestMatch(transportStr).split(FileChunk.getChars(-10 - -7, ""));

				for (int i = 0; i < vals.length; i++)
				{
					String val = vals[i].trim();
					if (val.length() <= 0)
						continue;
					
					if (i == 0)
						transport = val;

					if (val.startsWith(FileChunk.getChars(31 * 19, "")))
					{
						multicast = true;
					}
					else if (val.startsWith(Base64.valueOf("", 107 + 69)))
					{
						multicast = false;
					}
					else if (val.startsWith(Base64.valueOf("", 52 + 63)))
					{
						// The port value is cut at a trailing delimiter and taken from after the
						// key separator. Two numbers set the RTP and RTCP out ports, while one
						// number sets RTP only and turns RTCP off. Unparsable numbers leave
						// earlier values.
						int iv = val.indexOf("");
						if (iv >= 0)
							val = val.substring(0, iv);
	
						iv = val.indexOf("");
						if (iv < 0)
							iv = val.indexOf("");
						if (iv >= 0)
						{
							String portStr = val.substring(iv + 1);
							String[] portVals = portStr.split(FileChunk.getChars(-51 - 56, ""));
							if (portVals.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portVals[0]);
									rtcpOutPortNum = Integer.parseInt(portVals[1]);
								}
								catch (Exception e) {};
							}
							else if (portVals.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portVals[0]);
									setRTCP(false);
								}
								catch (Exception e) {};
							}
						}
					}
					else if (val.startsWith(FileChunk.getChars(7 * 43, "")))
					{
						int iv = val.indexOf("");
						if (iv >= 0)
						{
							val = val.substring(iv+1);
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(val);
							}
							catch (Exception e) {};
							
							// Only a positive TTL is applied, and it sets both RTP and RTCP.
							if (ttl > 0)
							{
								rtpTTL = ttl;
								rtcpTTL = ttl;
							}
						}
					}
					else if (val.startsWith(FileChunk.getChars(30 - 12, "")))
					{
						// The track counts as interleaved as soon as this parameter appears, even
						// if no channel number parses.
						interleaved = true;

						int iv = val.indexOf("");
						if (iv < 0)
							iv = val.indexOf("");
						if (iv >= 0)
						{
							String portStr = val.substring(iv + 1);
							String[] portVals = portStr.split(Base64.valueOf("", 364 / 117));
							if (portVals.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portVals[0]);
									rtcpOutPortNum = Integer.parseInt(portVals[1]);
								}
								catch (Exception e) {};
							}
							else if (portVals.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portVals[0]);
									setRTCP(false);
								}
								catch (Exception e) {};
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{
				synchronized(stream.getStreamLock())
				{
					// Publishing looks up a de-packetizer by the name resolved in announce; a
					// missing entry only logs the sample type and leaves dePacketizer null.
					if (getRTPStream().isModePublish())
					{
						// look up the de-packetizer
						// if found, instantiate and start up
						RTPDePacketizerItem dpi = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multicastHost = false;
							String bindIpAddress = resolveBindAddress();
							if (bindIpAddress != null)
								multicastHost = NetworkUtils.isAddressMulticast(bindIpAddress);
							
							// Multicast UDP publishes wait for a first end marker; unicast or
							// interleaved ones do not.
							setWaitForFirstEnd(!isInterleaved() && multicastHost);
						}
						
						if (dpi != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dpi, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.valueOf("", 63 * 15) + this.getSampleType() + "");
	
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (transport != null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();

						if (rtpDestination != null)
						{
							// A configured destination is kept only when its multicast setting
							// equals the transport's; otherwise it is cleared from the stream. A
							// matched multicast destination supplies the TTL for both existing
							// ports.
							if (multicast == rtpDestination.isMulticast())
							{
								rtpDestinationMatched = true;
								if (rtpDestination.isMulticast())
								{
									this.getRTPPort().setTTL(rtpDestination.getTTL());
									this.getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								rtpStream.setRTPDestination(null);
							}
						}
						
						if (!rtpDestinationMatched)
						{
							// MPEG-TS output: set RTP wrapping from the transport prefix
							if (rtpStream.isMPEGTSOut())
							{
								// For MPEG-TS output the transport prefix decides whether packets
								// carry an RTP wrapper.
								if (transport.startsWith(Base64.valueOf("", 7 * 29)))
								{
									rtpWrapped = false;
								}
								else if (transport.startsWith(FileChunk.getChars(739 / 217, "")))
								{
									rtpWrapped = true;
								}
							}
							
							// A transport with this suffix and no explicit interleave takes
							// channels from the stream's allocator; a base of 4 gives RTP channel
							// 4 and RTCP channel 5.
							if (transport.endsWith(FileChunk.getChars(63 + 118, "")) && !interleaved)
							{
								int autoInterleavePorts = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = autoInterleavePorts;
								rtcpOutPortNum = autoInterleavePorts + 1;
							}
						}
					}

					if (!rtpDestinationMatched && !interleaved)
					{
						boolean multicastHost = false;
						String trackAddress = getHost();
						if (trackAddress != null && trackAddress.length() > 0)
							multicastHost = NetworkUtils.isAddressMulticast(trackAddress);
						
						// For unicast RTSP that does not insist on SDP ports, the in ports are
						// reset to 0 so addPorts takes a fresh pair instead of reusing SDP values.
						if (!multicastHost && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
	        catch(Exception e)
	        {
			}
	        
		}
		catch (Exception e)
		{
        	// Only exceptions from transport parsing reach here; failures inside the locked block
        	// are caught and dropped by the inner handler.
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 62 + 62) + e.toString());
            e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result = null;
		synchronized(stream.getStreamLock())
		{
			result = dePacketizer;
		}
		
		return result;
	}
	
	public String getRTPDePacketizerName()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = dePacketizerName;
		}
		
		return result;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the de-packetizer name through the RTP context if none is set. When none is found,
	 * the request status becomes 461, the RTSP code for an unsupported transport.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			
			if (dePacketizerName == null)
			{
				RTSPStatics.setStatus(status, 461, FileChunk.getChars(328 / 53, ""));
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-20 - 1, "") + e.toString());
		}
	}
	
	/**
	 * Builds the reply transport from the best-matching client spec. Mode 1 appends the SSRC as
	 * upper-case hex. A matched destination reports its host, port, port+1 and TTL. Auto-allocated
	 * interleave reports its channels. Plain UDP reports the connection address and local ports.
	 * Explicit interleave adds nothing beyond the SSRC.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();
		String result = rtpStream.transportFindBestMatch(transport);
		String syncStr = "";
		if (rtpStream.getMode() == 1)
		{
			long ssrc = getSSRC();
			String ssrcStr = Long.toHexString(ssrc);
			while(ssrcStr.length() < 8)
				ssrcStr = "" + ssrcStr;
			
			syncStr = FileChunk.getChars(63 * 61, "") + ssrcStr.toUpperCase();
		}
		if (rtpDestinationMatched)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				// Stream destinations use one host and port; otherwise the video or audio host and
				// port are chosen by track type. The RTCP port is the next number, for example
				// 5000 and 5001.
				String destHost = rtpDestination.isStream() ? rtpDestination.getHost() : (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost());
				int destPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());
				result = result + Base64.valueOf(">bb{}cemyg`~,", 45 * 57) + destHost + FileChunk.getChars(-17 - -10, "") + destPort + "" + (destPort+1) + Base64.valueOf("", 82 + 73) + rtpDestination.getTTL() + syncStr;
			}
		}
		else if (interleaveAutoAllocated)
		{
			result += FileChunk.getChars(43 - 5, "") + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + syncStr;
		}
		else if (!interleaved)
		{
			// Falls back to the track host when the RTSP connection address is missing or equals
			// one particular value.
			String hostname = getStream().getRTSPConnectionIpAddress();
			if (hostname == null)
				hostname = this.getHost();
			else if (hostname.equals(FileChunk.getChars(301 / 80, "")))
				hostname = this.getHost();
			
			result += Base64.valueOf("", 19 * 9) + hostname + FileChunk.getChars(455 / 69, "") + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + syncStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.valueOf("", 19 * 19) + result);
		
		return result;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean result = false;
		
		synchronized(stream.getStreamLock())
		{
			result = interleaved;
		}
		
		return result;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return packetizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream for this track's type overrides the stored value;
	 * otherwise the stored value, initially -1, is returned.
	 */
	public int getBitrate()
	{
		int result = bitrate;
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int bitrateTmp = rtpStream.getMPEGTSAudioBitrate();
				if (bitrateTmp > 0)
					result = bitrateTmp;
			}
			else if (isVideo())
			{
				int bitrateTmp = rtpStream.getMPEGTSVideoBitrate();
				if (bitrateTmp > 0)
					result = bitrateTmp;
			}
		}
		return result;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * The host comes from the stream's out host, not the track override. The address stays null
	 * until the out port is positive and is cached once built.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String clientHost = getRTPStream().getOutHost();
			int clientPort = getRTPOutPortNum();
			if (clientPort > 0)
			{
				rtpOutAddress = new InetSocketAddress(clientHost, clientPort);
			}
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String clientHost = getRTPStream().getOutHost();
			int clientRTCPPort = getRTCPOutPortNum();
			if (clientRTCPPort > 0)
			{
				rtcpOutAddress = new InetSocketAddress(clientHost, clientRTCPPort);
			}
		}
		
		return rtcpOutAddress;
	}

	/**
	 * Interleaved data is written as a four-byte frame header and then the payload; otherwise it
	 * goes to the cached client RTP address through the RTP port, or nowhere if that address is
	 * null. Session and media counters grow by length in every case, including failed or skipped
	 * sends.
	 */
	public void sendRTPMessage(OutputStream responseOut, byte[] message, int offset, int length)
	{
        if (interleaved)
        {
            try
            {
                // interleaved frame header: '$', channel, 16-bit length
                byte[] header = new byte[4];
                header[0] = 36;
                // Only the low seven bits of the channel are kept, so channel 130 would be written
                // as 2.
                header[1] = (byte)(rtpOutPortNum & 0x7F);
                // The payload length fills the last two header bytes.
                BufferUtils.intToByteArray(length, header, 2, 2);
                responseOut.write(header, 0, header.length);
                responseOut.write(message, offset, length);
            }
            catch(Exception e)
            {
                if (rtpSendErrorLogged)
                    WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.valueOf("", 31 * 25) + e.toString());
                rtpSendErrorLogged = false;
            }
        }
        else
        {
			InetSocketAddress clientAddr = getRTPOutAddress();
			if (clientAddr != null)
				getRTPPort().sendResponse(message, offset, length, clientAddr);
        }
        
        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);

    	IMediaStream mediaStream = stream.getStream();
        if (mediaStream != null)
        	mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);

	}
	
	/**
	 * Same framing as sendRTPMessage but on the RTCP channel. It returns header plus payload bytes
	 * only after an interleaved write succeeds, so a length of 100 gives 104, while UDP sends and
	 * failures return 0.
	 */
	public int sendRCTPMessage(OutputStream responseOut, byte[] message, int offset, int length)
	{
		int bytesWritten = 0;
		
        if (interleaved)
        {
            try
            {
                // interleaved frame header: '$', channel, 16-bit length
                byte[] header = new byte[4];
                header[0] = 36;
                header[1] = (byte)(rtcpOutPortNum & 0x7F);
                BufferUtils.intToByteArray(length, header, 2, 2);
                responseOut.write(header, 0, header.length);
                responseOut.write(message, offset, length);
                bytesWritten += header.length+length;
            }
            catch(Exception e)
            {
                if (rtcpSendErrorLogged)
                    WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.getChars(5 * 25, "") + e.toString());
                rtcpSendErrorLogged = false;
            }
        }
        else
        {
			InetSocketAddress clientAddr = getRTCPOutAddress();
			if (clientAddr != null)
				getRTCPPort().sendResponse(message, offset, length, clientAddr);
        }
        
        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
        IMediaStream mediaStream = stream.getStream();
        if (mediaStream != null)
        	mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
        
		return bytesWritten;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	/**
	 * Receives RTP packets from a UDP port or interleaved session. Under the stream lock it marks
	 * the stream active and passes the packet to the de-packetizer. Byte counters are updated
	 * outside the lock. If the media stream sends direct messages, they are processed under the
	 * lock again. The media stream is cast to the concrete MediaStream type.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length)
		{
	    	RTPStream rtpStream = track.getRTPStream();
	    	Object streamLock = rtpStream.getStreamLock();
	        synchronized(streamLock)
	        {
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(sourceAddr, track, message, offset, length);
	        }
	        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
	        IMediaStream stream = rtpStream.getStream();
	        if (stream != null)
	        {
	        	stream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
	            if(((MediaStream)stream).isSendDirectMessages())
	            {
	                synchronized(streamLock)
	                {
	                    ((MediaStream)stream).processSendDirectMessages();
	                }
	            }
	        }
		}
	}

	/**
	 * RTCP counterpart of HandleRTPMessage, with the same locking and counters, but it routes
	 * packets to the de-packetizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress sourceAddr, byte[] message, int offset, int length)
		{
	    	RTPStream rtpStream = track.getRTPStream();
	    	Object streamLock = rtpStream.getStreamLock();
	        synchronized(streamLock)
	        {
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(sourceAddr, track, message, offset, length);
	        }
	        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
	        IMediaStream stream = rtpStream.getStream();
	        if (stream != null)
	        {
	        	stream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
	            if(((MediaStream)stream).isSendDirectMessages())
	            {
	                synchronized(streamLock)
	                {
	                    ((MediaStream)stream).processSendDirectMessages();
	                }
	            }
	        }
		}
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Forwards to the media stream when both stream levels exist; getVideoCodecId reads this
	 * value, which selects the parser in parseVideoDimensions.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream !=null)
				stream.setPublishAudioCodecId(codecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}
