/*
 * Manages RTP sessions that clients open and close by name: setupRTPChannel replaces any session
 * already registered under the requested stream key, builds a new one in setupSession, and sends
 * the request object back with the session id, ports and response fields filled in. Three maps tie
 * each stream key to its session id and owning client, and each client to its keys, and they are
 * touched only while holding lock. closeSession is the single path that removes a key from all
 * three maps and destroys its session, and onDisconnect, teardownRTPChannel and onAppStop all go
 * through it. It can also start and stop a background multicast listener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set by onAppStart; closeSession reaches the vhost's RTP context through it, and setupSession
	 * passes it to decodeStreamInfo.
	 */
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Stream key to RTP session id; a key is present only after setupSession completed without an
	 * exception.
	 */
	private Map<String,String> sessionIdsByKey = new HashMap<String,String>();
	/**
	 * Client id to the stream keys that client set up; closeSession drops a list once its last key
	 * is removed, so no empty list is kept.
	 */
	private Map<Integer,List<String>> keysByClientId = new HashMap<Integer,List<String>>();
	/**
	 * Reverse of keysByClientId, so closeSession can find the owning list without scanning every
	 * client.
	 */
	private Map<String,Integer> clientIdsByKey = new HashMap<String,Integer>();
	
	/**
	 * Guards all three maps; Java monitors are re-entrant, so setupRTPChannel can hold it while
	 * calling closeSession and setupSession, which take it again.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance)
	{        
		getLogger().info(Base64.valueOf("", 17 * 3));
		this.appInstance = appInstance;
	}

	/**
	 * Stops the listener first, then closes every registered session.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(43 * 59, ""));

		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
		
		synchronized(lock)
		{
			// iterate over a copy since closeSession removes entries from the map
			for(String key : new ArrayList<String>(sessionIdsByKey.keySet()))
				this.closeSession(key);
			sessionIdsByKey.clear();
		}
	}
	
	/**
	 * Starts at most one listener at a time; a call while one exists only logs. Daemon status
	 * keeps the thread from holding the JVM open.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
	    	sapListener = new RTPSAPListener();
	    	sapListener.setDaemon(true);
	    	sapListener.start();
		}
		else
		{
			getLogger().info(FileChunk.getChars(91 - 56, ""));
		}
	}
	
	/**
	 * quit closes the socket so a blocked receive returns; dropping the reference lets a later
	 * start create a fresh thread.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			// Boxed so lookups match the Integer keys stored by setupSession.
			Integer clientId =  new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
			{
				// Copied because closeSession removes from this list and may remove the list
				// itself.
				for(String key : new ArrayList<String>(keysByClientId.get(clientId)))
					closeSession(key);
			}
		}
	}
	
    /**
     * Map entries are removed before any session work, so the key is unregistered even if teardown
     * throws; all exceptions are caught and logged here and never reach the caller.
     */
    private final void closeSession(String streamName)
    {
		WMSLogger logger = getLogger();
    	synchronized(lock)
    	{
			try
			{
				String sessionId = sessionIdsByKey.remove(streamName);
				Integer clientId = clientIdsByKey.remove(streamName);
				List<String> keys = clientId == null ? null : keysByClientId.get(clientId);
				// remove returns false when the key is absent, so the list is only dropped when
				// this call emptied it.
				if (keys != null && keys.remove(streamName) && keys.isEmpty())
					keysByClientId.remove(clientId);
				
				// No session id means the key was never registered or already closed; only a
				// warning is logged.
				if (sessionId == null)
				{
					logger.warn(FileChunk.getChars(40 - -23, "") + streamName);
				}
				else
				{
					RTPSessions rtpSessions = this.appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					// The destroy notification needs the session object, but removal by id runs
					// whether or not it was found.
					if (rtpSession != null)
						rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					rtpSessions.removeSession(sessionId);					
					if (rtpSession == null)
					{
						logger.warn(Base64.valueOf("", 353 / 53) + streamName + FileChunk.getChars(45 * 53, "") + sessionId);
					}
					else
					{
						logger.info(Base64.valueOf("", 5 * 31) + streamName + Base64.valueOf("", -19 - -8) + sessionId);
						rtpSession.shutdown(status);
					}
				}
			}
			catch(Exception ex)
			{
				logger.error(Base64.valueOf("", 69 + 4) + ex.toString());
				ex.printStackTrace();
			}
    	}
    }
	
    /**
     * Registers a new session first and writes its id into req, then builds the stream from the
     * URL and transport strings in req, announces it, sets up and plays each requested track, and
     * records. Response code and message go back into req, and the module's maps are updated only
     * after every step succeeded; an exception is logged and leaves the key unregistered.
     */
    private final void setupSession(IClient client, String streamName, AMFDataObj req)
    {
		WMSLogger logger = getLogger();
    	synchronized(lock)
    	{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				
				rtpSessions.addSession(rtpSession);
		
				req.put(Base64.valueOf("", 59 * 17), sessionId);
				
				String url = req.getString(FileChunk.getChars(430 / 95, ""));

				RTPUrl rtpUrl = new RTPUrl(url);
				String urlId = rtpUrl.getUrlId();
				
				String transportStr = req.getString(FileChunk.getChars(39 + 6, ""));
				
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(this.appInstance, rtpContext, urlId, transportStr);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				// A host decoded from the transport wins; the URL host is only the fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());				
				
				String queryStr = rtpUrl.getQueryStr();
				String fullStreamName = rtpUrl.getStreamName();
				// Splits the stream name into base name and extension; index 0 is the name, index
				// 1 the extension.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(fullStreamName, FileChunk.getChars(273 / 56, ""));
				String streamNameIn = streamNameAndExt[0];
				String streamExt = streamNameAndExt[1];
				rtpStream.setStreamName(streamNameIn);
				rtpStream.setStreamNameLogging(streamNameIn);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);

				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
				
				RTPRequestStatus status = new RTPRequestStatus();
				
				rtpStream.announce(status);

				if (req.containsKey(Base64.valueOf("", 63 * 7)))
				{
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(req.getString(FileChunk.getChars(57 * 55, ""))));
				}
				
				if (req.containsKey(FileChunk.getChars(24 - -29, "")))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray) req.get(Base64.valueOf("", 43 * 19));
					// Tracks the stream does not know are skipped.
					for(String trackId : tracks.getKeys())
					{	
						AMFDataObj track = tracks.getObject(trackId);
						RTPTrack rtpTrack = rtpStream.getTrack(trackId);
						if (rtpTrack == null)
							continue;
						
						// The stream is created lazily on the first matching track, so a request
						// with no matching tracks never creates it.
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);
						
						if (track.containsKey(FileChunk.getChars(283 / 55, "")))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(track.getString(Base64.valueOf("", 92 - 21))));
						if (track.containsKey(Base64.valueOf("", 88 + 12)))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(track.getString(Base64.valueOf("", 934 / 218))));

						// An explicit transport skips port allocation and is passed to setup;
						// otherwise setup receives null.
						String transportIn = null;
						if (track.containsKey(FileChunk.getChars(704 / 109, "")))
						{
							transportIn = track.getString(Base64.valueOf("", 521 / 168));
						}
						else
						{
							// No port key gives -1 and any free pair; a requested port, say 5000,
							// is tried first and a negative result falls back to any pair. RTCP
							// always takes RTP plus one, here 5001.
							int rtpPort = -1;
							if (track.containsKey(FileChunk.getChars(59 + 93, "")))
								rtpPort = track.getInt(Base64.valueOf("", 59 * 5));
							if (rtpPort >= 0)
								rtpPort = rtpContext.acquireUDPPortPair(rtpPort);
							if (rtpPort < 0)
								rtpPort = rtpContext.acquireUDPPortPair();
							rtpTrack.setRTPInPortNum(rtpPort);
							rtpTrack.setRTCPInPortNum(rtpPort+1);
						}
						
						rtpTrack.setup(status, transportIn);
						rtpTrack.play(status, false);
						
						// Ports are written back into the track object, so the client sees them in
						// the reply that setupRTPChannel sends.
						track.put(FileChunk.getChars(25 - 21, ""), rtpTrack.getRTPInPortNum());
						track.put(FileChunk.getChars(21 - -26, ""), rtpTrack.getRTCPInPortNum());
					}
				}
				
				rtpStream.record(status);
				req.put(FileChunk.getChars(78 + 13, ""), status.getResponseCode());
				req.put(Base64.valueOf("", 30 - 15), status.getResponseMessage());
		    	logger.info(FileChunk.getChars(5 + 93, "") + streamName + FileChunk.getChars(604 / 90, "") + sessionId);
		    	
		    	Integer clientId =  new Integer(client.getClientId());
		    	sessionIdsByKey.put(streamName, sessionId);
		    	// Creates the client's list on its first key.
		    	keysByClientId.computeIfAbsent(clientId, k -> new ArrayList<String>()).add(streamName);
		    	clientIdsByKey.put(streamName, clientId);
			}
			catch(Exception ex)
			{
				logger.error(FileChunk.getChars(17 * 17, "") + ex.toString());
				ex.printStackTrace();
			}
    	}
    }
    
	/**
	 * Reads the stream key from params index 3 and the request object from index 4. sendResult
	 * runs outside the lock and after setupSession mutated req, and it is sent even when
	 * setupSession caught an exception, carrying only the fields written before the failure.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamID = params.getString(3);
		AMFDataObj req = params.getObject(4);
		
		getLogger();
		synchronized(lock)
		{
			if (sessionIdsByKey.containsKey(streamID))
				closeSession(streamID);
			setupSession(client, streamID, req);
		}

		sendResult(client, params, req);
	}
	
	/**
	 * Sends no reply; an unknown key is ignored without the warning closeSession would log.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamID = params.getString(3);
		
		getLogger();
		synchronized(lock)
		{
			if (sessionIdsByKey.containsKey(streamID))
				closeSession(streamID);
		}
	}
}
