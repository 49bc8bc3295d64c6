/*
 * Holds the RTP state of one virtual host: its sessions, a stream cache, the depacketizer list,
 * default packetizer items per audio, video and stream codec, and open RTSP tunneling sessions.
 * UDP port and socket-address calls go to the port manager taken from the Server instance at
 * construction, while the UDP transport manager is read from the host on each call. The stream
 * cache and the tunneling-session map are each guarded by locking on the map itself.
 * getRTSPTunnelingLock returns that same map, so callers can hold the lock across several calls.
 * Each doWatchdog call shuts down and removes tunneling sessions that closed more than ten seconds
 * earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	
	private IVHost vhost = null;
		
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Built-in packetizer defaults keyed by codec id; the get methods use them only when the
	 * application's RTP properties name no packetizer for that codec.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Keyed by tunneling session id; every access, including doWatchdog's removals, locks on this
	 * map.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		this.udpPortManager = Server.getInstance().getUDPPortManager();

		// Registers defaults for three audio codec ids, two video codec ids and one stream codec
		// id; in each item the first argument is the content-type value, the second repeats the
		// map key, and the third is the packetizer name.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, FileChunk.getChars(92 + 44, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.valueOf("", 183 / 43)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, FileChunk.getChars(572 / 98, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, FileChunk.getChars(41 * 19, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.valueOf("", -19 - -11)));

		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, FileChunk.getChars(154 / 47, "")));
	}
	
	/**
	 * Removes RTSP tunneling sessions that were closed more than ten seconds ago.
	 */
	public void doWatchdog()
	{
		// Copies the sessions while holding the lock and shuts them down outside it, so shutdown
		// never runs under the map lock; each removal takes the lock again only briefly.
		List<RTSPTunnelingSession> rtspTunnelingSessionCloneList = null;	
		synchronized(rtspTunnelingSessions)
		{
			if (this.rtspTunnelingSessions.size() > 0)
			{		
				rtspTunnelingSessionCloneList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionCloneList.addAll(this.rtspTunnelingSessions.values());
			}
		}
		
		// make sure old tunneling sessions are erased
		if (rtspTunnelingSessionCloneList != null)
		{
			long now = System.currentTimeMillis();
			for(RTSPTunnelingSession rtspTunnelingSession : rtspTunnelingSessionCloneList)
			{
				// Sessions with a negative close time are skipped. A session is removed only when
				// its close time is more than 10000 ms before now: e.g. one closed 12000 ms ago
				// goes, while one closed 5000 ms ago waits for a later call.
				long closeTimeout = rtspTunnelingSession.getCloseTime();
				if (closeTimeout < 0)
					continue;
				
				if ((now - closeTimeout) > 10000)
				{
					String rtspSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						this.rtspTunnelingSessions.remove(rtspSessionId);
					}
				}
			}
		}
	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}
	
	/** GET/PUT PacketizerItem */
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioCodecId)
	{
		// An application RTP property, named by a fixed prefix plus the codec's string name,
		// overrides the default and yields a fresh item on each call; without it the map entry is
		// returned, or null when the codec has none.
		String packetizerId = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(194 / 56, "")+FLVUtils.audioCodecToString(audioCodecId), null);
		if (packetizerId != null)
			return new RTPPacketizerItem(IVHost.CONTENTTYPE_AUDIO, audioCodecId, packetizerId);
		return this.audioPacketizerItems.get(new Integer(audioCodecId));
	}
	
	public void putAudioPacketizerItem(int audioCodecId, RTPPacketizerItem packetizerItem)
	{
		this.audioPacketizerItems.put(new Integer(audioCodecId), packetizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodecId)
	{
		String packetizerId = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(942 / 139, "")+FLVUtils.videoCodecToString(videoCodecId), null);
		if (packetizerId != null)
			return new RTPPacketizerItem(IVHost.CONTENTTYPE_VIDEO, videoCodecId, packetizerId);
		return this.videoPacketizerItems.get(new Integer(videoCodecId));
	}
	
	public void putVideoPacketizerItem(int videoCodecId, RTPPacketizerItem packetizerItem)
	{
		this.videoPacketizerItems.put(new Integer(videoCodecId), packetizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodecId)
	{
		// Same lookup as for audio and video, but the content type passed is 0 rather than a host
		// constant.
		String packetizerId = appInstance.getRTPProperties().getPropertyStr(Base64.valueOf("", 106 + 39)+FLVUtils.streamCodecToString(streamCodecId), null);
		if (packetizerId != null)
			return new RTPPacketizerItem(0, streamCodecId, packetizerId);
		return this.streamPacketizerItems.get(new Integer(streamCodecId));
	}
	
	public void putStreamPacketizerItem(int streamCodecId, RTPPacketizerItem packetizerItem)
	{
		this.streamPacketizerItems.put(new Integer(streamCodecId), packetizerItem);
	}

	/** Sessions */
	
	public RTPSessions getSessions()
	{
		return this.sessions;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}
	
	/** UDP Transport */
	
	public UDPTransportManager getUDPTransportManager()
	{
		return this.vhost.getUDPTransportManager();
	}
	
	public Object getLock()
	{
		return this.udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return this.udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return this.udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int controlPort)
	{
		return this.udpPortManager.acquireUDPPortPair(controlPort);
	}
	
	public int[] expandToPortPair(int controlPort)
	{
		return this.udpPortManager.expandToPortPair(controlPort);
	}
	
	public int acquireUDPPortPair()
	{
		return this.udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int controlPort)
	{
		this.udpPortManager.releaseUDPPortPair(controlPort);
	}
	
	/** RTPStream */
	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(this.streamCache)
		{
			// A later stream with the same id replaces the earlier entry; uncacheRTPStream removes
			// it and returns it, or returns null if it is absent.
			this.streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;

		synchronized(this.streamCache)
		{
			rtpStream = this.streamCache.remove(streamId);
		}

		return rtpStream;
	}
	
	/** DePacketizers */
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return this.dePacketizerList;
	}
	
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String dePacketizerName = null;
		// Returns the name of the first entry, in the order getDePacketizerItemNames gives, whose
		// instance accepts the track; entries with no instance are skipped, and null means none
		// matched.
		for(String name : this.dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = this.dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePacketizer == null)
				continue;
			if (dePacketizer.canHandle(rtpTrack))
			{
				dePacketizerName = name;
				break;
			}
		}
		return dePacketizerName;
	}
		
	/** RTSP Tunneling Available Sessions */
	
	public Object getRTSPTunnelingLock()
	{
		return this.rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		synchronized(this.rtspTunnelingSessions)
		{
			return this.rtspTunnelingSessions.get(sessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		synchronized(this.rtspTunnelingSessions)
		{
			return this.rtspTunnelingSessions.remove(sessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		synchronized(this.rtspTunnelingSessions)
		{
			return this.rtspTunnelingSessions.containsKey(sessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(this.rtspTunnelingSessions)
		{
			this.rtspTunnelingSessions.put(sessionId, rtspTunnelingSession);
		}
	}
	
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		// Listeners are notified before the session is shut down and then removed. A logged
		// connect gets one closing log entry and its flag is reset, so a repeat call skips that
		// entry. Any exception is logged with the session id and swallowed, so the steps after it
		// do not run.
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);

			rtpSession.shutdown();

			sessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.valueOf("",1351/206), "", 200, sessionId);

				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("",47*47)+sessionId+FileChunk.getChars(771/170,"")+e.toString());
		}
	}
}
