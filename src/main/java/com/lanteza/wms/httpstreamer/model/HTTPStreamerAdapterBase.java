/*
 * Base class for HTTP streaming adapters, covering how a request reaches a playable stream. It
 * decides whether a path belongs to the adapter using filters parsed from the configured request
 * filter. It finds the application context and finds or creates an HTTP session. It validates and
 * accepts that session with the application's connection counter, then creates and names a
 * server-side stream for it. Session lookups and state changes share the vhost session registry's
 * lock, cached in init. Connection-counter calls hold the vhost application write lock. Callers
 * must set the item, the vhost and the properties before calling init.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds per-adapter configuration (filters, packetizer and repeater names, session timeouts,
 * stream type strings). Subclasses build request handling on the protected helpers.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;
	
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	
	
	/**
	 * Single path-matching rule built from one filter pattern. The constructor picks the match
	 * type once, so matches() is a switch with no further parsing.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * Classifies the pattern and stores in operand the text to compare against. The contains
		 * type drops the first and last character, endswith drops the first, and startswith drops
		 * the last. A pattern fitting no type keeps FILTER_UNKNOWN, is logged as a warning, and
		 * never matches.
		 */
		public QuickFilter(String filter)
		{
			pattern = filter;
			if (filter.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (filter.startsWith("") && filter.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				operand = pattern.substring(1, pattern.length()-1);
			}
			else if (filter.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				operand = pattern.substring(1);
			}
			else if (filter.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				operand = pattern.substring(0, pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 80 + 6) + filter);
			}
		}
		
		/**
		 * The contains, startswith and endswith types compare against operand, not pattern. The
		 * match-all type accepts any path. The regex and unknown types return false.
		 */
		final boolean matches(String path)
		{
			boolean result = false;
			switch(filterType)
			{
				case FILTER_STARTSWITH:
					result = path.startsWith(operand);
					break;
				case FILTER_ENDSWITH:
					result = path.endsWith(operand);
					break;
				case FILTER_REGEX:
					break;
				case FILTER_MATCHALL:
					result = true;
					break;
				case FILTER_CONTAINS:
					result = path.indexOf(operand) >= 0;
					break;
				case FILTER_UNKNOWN:
					break;
			}
			return result;
		}
	}
	
	/**
	 * Filled only by init, one entry per non-blank filter segment. canHandle reads it in insertion
	 * order.
	 */
	protected List<QuickFilter> filters = new ArrayList<HTTPStreamerAdapterBase.QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = Base64.valueOf("", 25 + 1);
	protected String dvrRepeater = Base64.valueOf("", 74 + 23);
	
	/**
	 * Timeout applied to a freshly created session. markSessionValid switches it to
	 * validSessionTimeout once the connection is validated. Both defaults can be overridden by
	 * properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	
	public static final String QUERYSTR_SESSIONID = "";	
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
    public static final String PROP_PLAY_START_QUERY_PARAMETER=""; 
    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER=""; 
	public static final String DATEFORMAT = "";
	/**
	 * Formatter fixed to the GMT time zone and the system default locale. getHTTPDate uses it to
	 * build header dates.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.valueOf("", 28 - 51), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	
    protected IDvrPlayerAdapter dvrPlayerAdapter;
    
    /**
     * Stays -1 until setSessionProtocol is called. getOrCreateSession turns it into a protocol
     * name that forms part of the origin session key.
     */
    protected int sessionProtocol = -1;
    
  	protected long lastHTTPOriginLicenseCheck = -1;
  	/**
  	 * Set by init from the vhost session registry. Every synchronized block in this class uses
  	 * this object, so session creation and validation are serialized across all adapters sharing
  	 * that registry.
  	 */
  	protected Object httpSessionLock = null;
  	
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	

	public WMSProperties getProperties()
	{
		return properties;
	}


	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing property set instead of replacing it. Keys already present and
		// not in the argument survive. Must run before init for the timeout and stream-type
		// overrides to take effect.
		this.properties.putAll(properties);
	}


	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}


	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	
	/**
	 * Preconditions: setHTTPStreamerItem and setVHost must have been called. Only the filter block
	 * checks the item for null; the lines after it dereference both fields. Calling init twice
	 * appends a second copy of every filter.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String theFilter = httpStreamerItem.getRequestFilter();
			if (theFilter != null)
			{
				// Segments are trimmed and empty ones skipped. A filter string with doubled
				// separators or trailing separators therefore adds no blank rules.
				String[] filters_tmp = theFilter.split(Base64.valueOf("", 21 * 33));
				for(int i=0; i<filters_tmp.length; i++)
				{
					String pattern = filters_tmp[i].trim();
					if (pattern.length() > 0)
					{
						filters.add(new QuickFilter(pattern));
					}
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Caches the registry lock once, so later synchronized blocks do not walk the vhost each
		// time. getHTTPSessionLock re-reads it instead.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		
        WMSProperties props = getProperties();
        // Each lookup falls back to the current field value. An absent property therefore keeps
        // the defaults declared above.
        newSessionTimeout = props.getPropertyInt(Base64.valueOf("", -42 - -18), newSessionTimeout);
        validSessionTimeout = props.getPropertyInt(FileChunk.getChars(89+103, ""), validSessionTimeout);
        streamTypeBaseStr = props.getPropertyStr(FileChunk.getChars(23*31, ""), streamTypeBaseStr);
        streamTypeRepeaterStr = props.getPropertyStr(FileChunk.getChars(-54 - -19, ""), streamTypeRepeaterStr);
	}


	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	
	@Override
	public String getID()
	{
		return ID;
	}
	
	@Override
	public void setID(String id)
	{
		ID = id;
	}
	
	
	/*
	 * Determines the ID of the stream manager required to play the given stream.
	 * Returns null for live streams, which do not use a stream manager.
	 */
    protected String determineDvrId(boolean isDvr, boolean isRepeater)
    {
    	String streamMgrID = null;
        if (isDvr)
        {
        	streamMgrID = dvrPacketizer;
        }
        return streamMgrID;
    }

    
    /**
     * Maps the two flags to a session type code. The edge flag wins: (true, true) gives 3, (true,
     * false) gives 1, and (false, false) gives 2. markSessionValid passes its isRepeater flag as
     * the edge argument.
     */
    protected int determineSessionType(boolean isOriginDvr, boolean isEdgeDvr)
    {
        int result = 2;
        if (isEdgeDvr)
        {
        	result = 3;
        }
        else if (isOriginDvr)
        {
        	result = 1;
        }
        return result;
    }
    
	/**
	 * Returns true only when both conditions hold: the query has the DVR parameter, and the
	 * application has either the DVR packetizer or the DVR repeater. A null application instance
	 * gives false. Parameter names are upper-cased before comparison, so the check ignores case.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> requestQueryMap2)
	{
		if (appInstance == null)
			return false;
		
		boolean isDvrPacketizerActive = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrEdgeActive = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		boolean hasDvrQParam = false;
    
		Set<String> queryParamNames = requestQueryMap2.keySet();
		for(String paramName : queryParamNames)
		{
			if (paramName.toUpperCase().equals(FileChunk.getChars(1063/233, "")))
			{
				hasDvrQParam = true;
				break;
			}
		}
		return hasDvrQParam && (isDvrPacketizerActive || isDvrEdgeActive);
	}

	
	/**
	 * Builds a new map and leaves the input untouched. It copies every entry except the DVR
	 * parameter, matched with the same case-insensitive rule as isDvr.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryStr)
	{
		Map<String,String> remappedQMap = new HashMap<String,String>();
		
		Set<String> queryParamNames = queryStr.keySet();
		for(String paramName : queryParamNames)
		{
			if (!paramName.toUpperCase().equals(Base64.valueOf("", 1465/245)))
				remappedQMap.put(paramName, queryStr.get(paramName));
		}
		return remappedQMap;
	}
	
	
	/**
	 * Checks the session's DVR info cache first. Only on a miss does it ask the player adapter,
	 * then it stores the answer back in the session. A null session, or a session without DVR
	 * info, queries the adapter every time and caches nothing.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamMgr, IHTTPStreamerSession httpSession, String streamNameWithoutQuery)
	{
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamNameWithoutQuery, false);
    
		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, streamMgr, streamNameWithoutQuery);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamNameWithoutQuery, streamVersion);
		}
		return streamVersion;
	}
	

	/**
	 * Asks dvrPlayerAdapter for the latest version of the stream. The optional map is filled only
	 * when the name and the result are both non-null. Any exception is logged with the manager's
	 * context and the stream name, and the method returns null.
	 */
	protected String determineDvrStreamVersion(Map<String,String> cachedStreamVersionMap, IDvrStreamManager streamMgr, String streamNameWithoutQuery)
	{
		String latestStreamMappingName = null;
		try
		{
			latestStreamMappingName = dvrPlayerAdapter.determineStreamVersion(streamMgr, streamNameWithoutQuery);
			if (streamNameWithoutQuery != null && latestStreamMappingName != null && cachedStreamVersionMap != null)
				cachedStreamVersionMap.put(streamNameWithoutQuery, latestStreamMappingName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.valueOf("", 29 * 39), Base64.valueOf("", -45 - -60), 
							streamMgr.getContextStr(), streamNameWithoutQuery, e.toString()), e);
		}
		return latestStreamMappingName;
	}
	
	
	/**
	 * True when either the live packetizer or the live repeater configured for this adapter is
	 * present on the application instance.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLivePacketizerActive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isEdgeActive = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isLivePacketizerActive|| isEdgeActive;
	}

	
	/**
	 * Treats the instance as an edge when either the live repeater or the DVR repeater is present.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	@Override
	public boolean canHandle(String path)
	{
		// The first matching filter wins. With no filters configured, every path is rejected.
		for(QuickFilter path_filter : filters)
	    {
	    	if(path_filter.matches(path))
	    	{
	    		return true;
	    	}
	    }
	    return false;
	}
	

	/**
	 * Starts and immediately releases a media caster for the stream, using the live packetizer and
	 * repeater pair. Nothing happens when the context has no repeater media caster definition.
	 * Failures are only logged.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
	    try
	    {
	    	MediaCasterItem mediacasterItem = appContext.getRepeaterMediaCasterDef();
	    	if (mediacasterItem != null)
	    		appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediacasterItem);
	    }
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1358/242, "")+e.toString());
	    }
	}
	
	
	/**
	 * Same as startLiveStreamRepeat, but uses the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
	    try
	    {
	    	MediaCasterItem mediacasterItem = appContext.getRepeaterMediaCasterDef();
	    	if (mediacasterItem != null)
	    		appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediacasterItem);
	    }
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.valueOf("", 3+119)+e.toString());
	    }
	}
	
	
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamTypeStr)
	{
		MediaStreamMap streams = appInstance.getStreams();
        // Allocates a stream with no client connection at the next free index of the instance's
        // stream map. The type string decides which stream implementation is created.
        IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamTypeStr);
        return stream;
	}
	
	
	/**
	 * Splits off any extension, then marks the stream open and playing. It names the stream with
	 * start 0.0 and duration -1.0. For repeaters it restarts the player in a fixed order: reset,
	 * interrupt, start.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String contextStr, boolean isRepeater)
	{
    	String streamNamePart = null;
    	String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("", 13*3));
        streamName = streamExtensionParts[0];
        String streamExtension = streamExtensionParts[1];
        
        boolean hasLeadingSlash = streamName.indexOf(FileChunk.getChars(47*7, "")) >= 0;
        String token = "";
        int tokenPos = streamName.indexOf(token);
        if (!hasLeadingSlash)
        {
            if (tokenPos>=0)
                streamName = streamName.substring(0, tokenPos);
        }
        
    	stream.setOpen(true);
    	stream.setPlay(true);
        stream.setName(streamName, streamNamePart, streamExtension, contextStr, 0.0, -1.0, 1);
        stream.setIsPlaying(true);
        IMediaStreamPlay streamPlay = stream.getPlayer();
        if (isRepeater)
        {
            if (streamPlay != null)
            {
            	streamPlay.reset(true);
            	streamPlay.interruptPlay();
            	streamPlay.startPlay();
            }
        }
	}
	
	
	/**
	 * Diagnostic helper that writes every request header name and value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for(String headerName : httpRequest.getHeaderNames())
		{
			String headerValue = httpRequest.getHeader(headerName);
			System.out.println(headerName+""+headerValue);
		}
	}

	
	/**
	 * Scans the split query parameters in order and stops at the first one with the session
	 * prefix. The session ID is the text after the separator. Returns null for a null or empty
	 * query, or when no parameter matches.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryParts = queryStr.split(Base64.valueOf("", 22 - 25));
			for(int i = 0 ; i < queryParts.length; i++)
			{
				String qparam = queryParts[i].trim();
				if (qparam.length() > 0)
				{
				    if (qparam.startsWith(FileChunk.getChars(72+64, "")))
				    {
				        int qindex = qparam.indexOf("");
				        if (qindex >= 0)
						{
				        	sessionId = qparam.substring(qindex + 1);
				            break;
						}
				    }
				}
			}
		}
		return sessionId;
	}
	
	
    /**
     * Derives a per-call key: a copy of the shared key with each byte XORed with a byte of one
     * shared big integer. Byte i uses index (i+11) mod that integer's byte length. For example,
     * with 5 bytes, key byte 0 uses byte 1 and key byte 4 uses byte 0. The accept call runs under
     * the vhost application write lock. The derived key is returned even if the call throws, and
     * the caller checks it.
     */
    protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
		byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
	
		BigInteger sinfo4 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 55+111));
		byte[] sinfo4_bytes = sinfo4.toByteArray();
		for(int i=0; i<keyBytes.length; i++)
			keyBytes[i] ^= sinfo4_bytes[(i+11)%sinfo4_bytes.length];
	
		// thread friendly locking
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.valueOf("", 81-44)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return keyBytes;
	}

	
	/**
	 * Same key derivation and locking as acceptNewConnection, but it reports a rejection with the
	 * given status code to the connection counter.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int statusCode)
	{
		byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);

		BigInteger sinfo4 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", -63-30));
		byte[] sinfo4_bytes = sinfo4.toByteArray();	        
		for(int i=0; i<keyBytes.length; i++)
			keyBytes[i] ^= sinfo4_bytes[(i+11)%sinfo4_bytes.length];
		
		// thread friendly locking
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), statusCode, keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(13*39, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return keyBytes;
	}

	
	/**
	 * Same key derivation and locking as acceptNewConnection, but it tells the connection counter
	 * the session is disconnecting. shutdownSession passes the result to verifyDisconnect.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
			byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
			
			BigInteger sinfo4 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 110-67));
			byte[] sinfo4_bytes = sinfo4.toByteArray();	        
			for(int i=0; i<keyBytes.length; i++)
				keyBytes[i] ^= sinfo4_bytes[(i+11)%sinfo4_bytes.length];

			// thread friendly locking
			WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
			lock.writeLock().lock();
			try
			{
		            appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), keyBytes);
			}
			catch(Exception e)
			{
		            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.valueOf("", 750/146) + e.toString());
			}
			finally
			{
		            lock.writeLock().unlock();
			}

			return keyBytes;
	}
	 
	    /**
	     * Hands an unmodified copy of the shared key to the counter's validation under the
	     * application write lock. Returns null when validation fails or throws. Otherwise it
	     * returns the array as the counter left it, which verifyValidation then checks.
	     */
	    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	    {
	        boolean result = false;
	        Object locker = null;
	        byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
	        System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);

	        // thread friendly locking
	        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
	        lock.writeLock().lock();
	        try
	        {
	            result = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), keyBytes);
	        }
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.valueOf("", -64-3) + e.toString());
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
	        if(!result)
	            return null;
	        return(keyBytes);
	    }

	    /**
	     * Reads through to the item on each call, so it requires setHTTPStreamerItem to have run.
	     */
	    public int getIdleFrequency()
	    {
	    	return httpStreamerItem.getIdleFrequency();
	    }

	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
    	// Returns the media caster name mapped from the stream name. It passes null where the
    	// mapping's second argument would go.
    	String	name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
    	return(name);
	}

	/**
	 * Parses the name as a media caster ID. If the ID's name contains the marker checked here, the
	 * name is decoded as a live stream URL, and a null decode keeps the original input. Otherwise
	 * the ID's name is used directly. A parse failure is logged and the input is returned
	 * unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
    	String	name  =streamName;

    	try
    	{
    		com.lanteza.wms.mediacaster.MediaCasterStreamId mc = MediaCasterItem.parseIdString(streamName);
    		String mcName = mc.getName();
    		
    		if (mcName.indexOf(FileChunk.getChars(208/45, ""))>=0)
    		{
    			String	resolvedPlayName = LiveMediaStreamURL.decodeURLToStreamName(mcName);
    			if (resolvedPlayName!=null)
    				name = resolvedPlayName;
    		}
    		else
    			name  =mcName;
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 1187/176) + e.toString());
    	}
    	
    	return(name);
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String path, String appAndInstanceName, String queryStr)
	{
		return getHTTPStreamerAppContext(vhost, path, appAndInstanceName, queryStr, false);
	}
	
	
	/**
	 * Under the vhost application write lock, it loads or opens the application and instance only
	 * when autoCreate is set or they are already loaded. The early return still releases the lock
	 * through finally. Returns null when the instance lacks this adapter's HTTP streamer or when
	 * any step throws. Such failures are logged at info level only.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String path, String appAndInstanceName, String queryStr, boolean autoCreate)
	{
		Object locker = null;
		
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;
	    
	    // thread friendly locking
	    WMSReadWriteLock lock = vhost.getApplicationLock();
	    lock.writeLock().lock();
	    try
	    {
			if (autoCreate || vhost.isApplicationLoaded(path))
			{
			    // actively open the application or get an already open application..
			    IApplication appContainer = vhost.getApplication(path);
			    if (appContainer != null)
			    {
			    	if (autoCreate || appContainer.isAppInstanceLoaded(appAndInstanceName))
			    	{
			    		appInstance = appContainer.getAppInstance(appAndInstanceName);
		    		}
			    	else
			    	{
			            return appContext;
			    	}
			    }
				
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					appContext = appInstance.getHTTPStreamerApplicationContext(queryStr, true);
				}
			}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 118+35) + e.toString());
	    }
	    finally
	    {
	        lock.writeLock().unlock();
	    }
		
		return appContext;
	}


	/**
	 * Finds or creates the session that serves this request, and reports in didCreate whether it
	 * was newly created. Origin requests are keyed by stream name plus protocol name, so every
	 * origin request for one stream and protocol shares a session. Other requests use the given
	 * ID. If none is given, it reuses the ID an earlier attempt stored on the underlying RTMP
	 * request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest,
			IHTTPSessionFactory httpFactory, IHTTPStreamerApplicationContext appContext, 
			String sessionId, String streamNameForVersion, boolean isOrigin, long currentTime)
	{
		String sessionIdIn = sessionId;
		HTTPSessionGetResponse httpSessionResp = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
	    HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
	    
	    String httpOriginIDStr = streamNameForVersion+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+"";
	    
		// A pending ID means an earlier attempt created the session for this same request, so the
		// result is flagged as created. Later code can then still treat it as new.
		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
		    HTTPStreamerRequest originRequest =  (HTTPStreamerRequest)httpRequest;
		    sessionId = originRequest.getRTMPRequest().getHTTPPendingRequestSessionId();
		    if (sessionId != null)
		    	httpSessionResp.didCreate = true;
		}
	
		// Lookup, creation and registration happen inside one lock. Two concurrent requests
		// therefore cannot both miss and both register a session for the same key.
		synchronized(httpSessionLock)
		{
			if (isOrigin)
			{
				sessionId = httpSessions.httpOriginIdToSessionId(httpOriginIDStr);
			}
			
			httpSessionResp.httpStreamerSession = httpSessions.getSession(sessionId);
		    if (httpSessionResp.httpStreamerSession == null)
		    {
		    	httpSessionResp.didCreate = true;
		    	
		    	httpSessionResp.httpStreamerSession = httpFactory.createHTTPSessionInstance();
			    // Origin sessions keep the key-derived ID so later origin lookups find them. Other
			    // sessions get a registry-allocated ID based on the requested one.
			    if (isOrigin)
			    	httpSessionResp.httpStreamerSession.setSessionId(sessionId);
			    else
			    	httpSessionResp.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(sessionId));
	
			    httpSessionResp.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
	            
			    httpSessionResp.httpStreamerSession.addStreamDomainStr(streamNameForVersion);
			    httpSessionResp.httpStreamerSession.setVHost(vhost);
		
			    // New sessions start with the short timeout and timeouts enabled. Sessions that
			    // are never validated are therefore dropped quickly.
			    httpSessionResp.httpStreamerSession.setSessionTimeout(newSessionTimeout);
			    httpSessionResp.httpStreamerSession.setTimeoutSession(true);
			    
			    httpSessionResp.httpStreamerSession.setHTTPStreamerAdapter(this);
			    httpSessionResp.httpStreamerSession.setAppInstance(appInstance);
	
			    httpSessionResp.httpStreamerSession.setHTTPOrigin(isOrigin);

			    httpSessions.addSession(httpSessionResp.httpStreamerSession);
			    
			    if (httpRequest instanceof HTTPStreamerRequest)
			    {
				    HTTPStreamerRequest originRequest =  (HTTPStreamerRequest)httpRequest;
				    // Stores the new ID on the RTMP request so a repeated attempt for this request
				    // finds the same session.
				    originRequest.getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionResp.httpStreamerSession.getSessionId());
				}
		    }
		    // Touching both new and found sessions restarts their idle timeout at currentTime.
		    if (httpSessionResp.httpStreamerSession != null)
		    	httpSessionResp.httpStreamerSession.touch(currentTime);
		}
		return httpSessionResp;
	}

	
	/**
	 * Notifies three listeners in this order: the session registry, the instance's module
	 * functions, and the session itself when it implements IHTTPSessionNotify. Each call has its
	 * own try, so a failing listener does not stop the later ones.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
	    HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
	    try
	    {
	    	httpSessions.notifySessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 1456/217)+e.toString());
		}
		try
		{
		    appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 9-47)+e.toString());
		}
		if(httpStreamerSession instanceof IHTTPSessionNotify)
		{
		    try
		    {
		        ((IHTTPSessionNotify)(httpStreamerSession)).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
		    }
		    catch(Exception e)
		    {
		        WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61 - -6, "")+e.toString());
		    }
		}
	}
	
	
	/**
	 * Does nothing when the application instance is null. Otherwise it reports the disconnect and
	 * checks the derived key with verifyDisconnect.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		if (appInstance != null)
		{
		    byte[] keyBytes = disconnectConnection(appInstance, httpStreamerSession);
		    if(keyBytes != null)
		        verifyDisconnect(keyBytes);
		}
	}


	/*
	 * Repeater and non-repeater streams have a different stream type.
	 * Additionally, the session and stream packetizers are different.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, 
			String contextStr, String streamName, String resolvedStreamName, String mediaStreamLoggerName, IHTTPStreamerSession httpStreamerSession,
			String streamQuery, long currentTime, boolean isRepeater, boolean isOriginDvr)
	{
		// Holds the session's active and validated flags as seen at the start. They are read again
		// after a successful validation.
		HTTPStreamerSessionValid v = new HTTPStreamerSessionValid();
		
	    boolean createdStream = false;
	    boolean failedStream = false;
	    boolean validatedSession = false;
	    IMediaStream stream = null;
	    
	    synchronized(httpSessionLock)
	    {
	        v.isActive = httpStreamerSession.isActive();
	        v.isValidated = httpStreamerSession.isValidated();
	        httpStreamerSession.touch(currentTime);
	        // Only an active session that is not yet validated goes through validation. Already
	        // validated or inactive sessions are just touched and their flags returned.
	        if (!v.isValidated) // not yet validated
	        {
		        if (v.isActive) 
		        {
			        byte[] keyBytes = validateNewConnection(appInstance, httpStreamerSession);
			        if(keyBytes == null) // validation failed
			        {
			        	// A failed validation deactivates the session and reports a rejection with
			        	// status 0. The 413 log entry is written later, outside the lock.
			        	httpStreamerSession.setActive(false);
			            rejectNewConnection(appInstance, httpStreamerSession, 0);
			            failedStream = true;
					}           
			        else // valid
					{
			            // Both verify calls can end the process on a key mismatch, so they must
			            // succeed before the session is registered with the instance.
			            verifyValidation(keyBytes);
			            verifyAccept(acceptNewConnection(appInstance, httpStreamerSession));
			            appInstance.addHTTPStreamerSession(httpStreamerSession);
			            // Timeout and validated flag change together under the session's own lock.
			            // Readers of the session never see a validated session that still carries
			            // the short new-session timeout.
			            synchronized(httpStreamerSession.getLock())
			            {
				            httpStreamerSession.setSessionTimeout(validSessionTimeout);
				            ((HTTPStreamerSessionBase)(httpStreamerSession)).setValidated(true);
			            }
			            
				        validatedSession = true;
	
				        boolean checkForEdge = isRepeater(appInstance);
				        
						// An edge instance gets the repeater stream type and any other gets the
						// base type. The packetizer choice below instead follows the isRepeater
						// argument.
						String streamTypeStr = checkForEdge ? streamTypeRepeaterStr : streamTypeBaseStr;
						stream = createStream(appInstance, streamTypeStr);
				        createdStream = true;
				        
				        stream.setHTTPStreamerSession(httpStreamerSession);
				        httpStreamerSession.setSessionType(determineSessionType(isOriginDvr, isRepeater));
				        // set the packetizer types
				        if (isRepeater)
				        {
					        httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
					        stream.setLiveStreamPacketizer(dvrPacketizer);
					        stream.setLiveStreamRepeater(dvrRepeater);
				        }
				        else
				        {
					        httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
					        stream.setLiveStreamPacketizer(liveStreamPacketizer);
					        stream.setLiveStreamRepeater(liveStreamRepeater);
				        }

				        int contentType = appInstance.getMediaReaderContentType(streamName);
				        // A media reader content type of 2 switches off media caster playback for
				        // this stream.
				        if (contentType == 2)
				        	stream.setMediaCasterPlay(false);

	        	        initStream(appInstance, stream, contextStr, resolvedStreamName, checkForEdge);
	        	        
	        	        httpStreamerSession.setStream(stream);
	        	        
	        	        // Refreshed so the caller sees the state after validation rather than the
	        	        // snapshot taken on entry.
	        	        v.isActive = httpStreamerSession.isActive();
	        	        v.isValidated = httpStreamerSession.isValidated();
		            } 
				}
		    }
	    }
	    
	    // Logging happens after the session lock is released, so log output is not written while
	    // the lock is held. Each entry is bracketed by updateLoggingValues and clearLoggingValues
	    // so the session's logging fields are set only for that entry.
	    if (failedStream)
	    {
	    	httpStreamerSession.updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, mediaStreamLoggerName, Base64.valueOf("", 11*23), 413, httpStreamerSession.getSessionId());
	        httpStreamerSession.clearLoggingValues();
	    }
	    
	    if(validatedSession)
	    {
	    	httpStreamerSession.updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, mediaStreamLoggerName, Base64.valueOf("", 796/143), 200, httpStreamerSession.getSessionId());
	        httpStreamerSession.clearLoggingValues();
	    }	
	    
	    
	    if (createdStream && stream != null)
	    {
	    	httpStreamerSession.updateLoggingValues();
	    	
	        // Sets the global vhost, application and instance log values before logging stream
	        // creation, so that entry carries them.
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(37*47, ""), appInstance.getVHost().getName());
	        WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 52-(-44)), appInstance.getApplication().getName());
	        WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 44-(-63)), appInstance.getName());
	        WMSLoggerFactory.getLogger(logClass).info(null, stream, FileChunk.getChars(424/102, ""), "", 200, null);
	        httpStreamerSession.clearLoggingValues();
	    }

	    return v;
	}

	
	/**
	 * Rebuilds the expected key from the shared key and two shared big integers. Four XORs per
	 * byte use offsets 3, 8, 2 and 1, each taken modulo the matching integer's byte length. A
	 * single differing byte logs both values and ends the JVM with status 1. pkey must be at least
	 * as long as the shared key.
	 */
	private static void verifyValidation(byte[] pkey)
	{
		byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
		BigInteger sinfo4 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 108+2));
		BigInteger sinfo5 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 80-50));
		byte sinfo4_bytes[] = sinfo4.toByteArray();
		byte sinfo5_bytes[] = sinfo5.toByteArray();
		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			keyBytes[i] ^= sinfo5_bytes[(i+3)%sinfo5_bytes.length];
			keyBytes[i] ^= sinfo4_bytes[(i+8)%sinfo4_bytes.length];
			keyBytes[i] ^= sinfo5_bytes[(i+2)%sinfo5_bytes.length];
			keyBytes[i] ^= sinfo4_bytes[(i+1)%sinfo4_bytes.length];
			if(keyBytes[i] != pkey[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 1144/169) + pkey[i] + "" + keyBytes[i]);
				System.exit(1);
			}
		}

	    }

	    /**
	     * Rebuilds the expected disconnect key with two XORs per byte, at offsets 11 and 8 into
	     * two shared big integers. Any mismatch logs and ends the JVM with status 1.
	     */
	    private static void verifyDisconnect(byte[] pkey)
	    {
	        byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
	        System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
	        BigInteger sinfo6 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 63+68));
	        BigInteger sinfo7 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(591/113, ""));
	        byte sinfo6_bytes[] = sinfo6.toByteArray();
	        byte sinfo7_bytes[] = sinfo7.toByteArray();
	        for(int i=0; i<ModuleConnect.keyBytes.length; i++)
	        {
	            keyBytes[i] ^= sinfo6_bytes[(i+11)%sinfo6_bytes.length];
	            keyBytes[i] ^= sinfo7_bytes[(i+8)%sinfo7_bytes.length];
	            if(pkey[i] != keyBytes[i])
	            {
	                WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1 + 26, "") + pkey[i] + "" + keyBytes[i]);
	                System.exit(1);
	            }
	        }

	    }

	    /**
	     * Same expected-key rule as verifyDisconnect. On a mismatch it also logs the byte before
	     * and after each XOR, plus the lengths of all arrays, before ending the JVM with status 1.
	     */
	    private static void verifyAccept(byte[] pkey)
	    {
	    	byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
	    	System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
		BigInteger sinfo6 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(63-61, ""));
		BigInteger sinfo7 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1086/199, ""));
		byte sinfo6_bytes[] = sinfo6.toByteArray();
		byte sinfo7_bytes[] = sinfo7.toByteArray();
		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			byte xxx = keyBytes[i];
			
			keyBytes[i] ^= sinfo6_bytes[(i+11)%sinfo6_bytes.length];
			byte yyy = keyBytes[i];
			
			keyBytes[i] ^= sinfo7_bytes[(i+8)%sinfo7_bytes.length];
			byte zzz = keyBytes[i];
			
			if(pkey[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(375/90, "")
						+ pkey[i] + Base64.valueOf("", 506/121) + keyBytes[i] + FileChunk.getChars(83+28,"")+
						xxx+""+yyy+""+zzz+""+
						Base64.valueOf("", 111+67)+
						sinfo6_bytes.length+""+sinfo7_bytes.length+
						Base64.valueOf("", 7*19)+
						pkey.length		+""+
						ModuleConnect.keyBytes.length  +""+
						keyBytes.length+"");
	    
				System.exit(1);
			}
		}

	}
	

	/**
	 * Results are cached per session under the query-free name. Only a miss resolves the name:
	 * apply the play alias, split the extension and, on repeaters, map to a media caster name. A
	 * new entry is stored only when a session exists. Without a session, every call resolves
	 * again.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String streamNameNoQuery)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpStreamerSession != null)
		{
			streamNameParts = httpStreamerSession.getStreamNameParts(streamNameNoQuery);
		}
		
		boolean didCreate = false;
		
		if (streamNameParts == null)
		{
			didCreate = true;
			streamNameParts = new HTTPStreamerStreamNameParts();
			
			// raw stream name
			streamNameParts.originalName = streamNameNoQuery;
			
			// resolve play alias
			streamNameParts.streamExt = null;
	    	streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameParts.originalName, httpStreamerSession);
	    	
	    	// split off extension
	    	String rparts[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
	    	streamNameParts.resolvedName = rparts[0];
	    	streamNameParts.streamExt = rparts[1];
	    	
		    streamNameParts.repeaterName = streamNameParts.resolvedName;
		    if (isRepeater && streamNameParts.repeaterName != null)
		    {
	    		streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
	    		// On edges, the resolved name is taken back out of the media caster name, so both
	    		// the caster name and the plain name are available.
	    		streamNameParts.resolvedName = extractResolvedName(appInstance,streamNameParts.repeaterName);
		    }
	
	    	// Without an explicit extension, the default depends on whether the lower-cased
	    	// resolved name ends with either of the two suffixes checked here.
	    	if (streamNameParts.streamExt == null)
	    	{
	    		String streamNameLC = streamNameParts.resolvedName.toLowerCase();
	    		if (!streamNameLC.endsWith(FileChunk.getChars(29*19, "")) && !streamNameLC.endsWith(FileChunk.getChars(1470/218, "")))
	    			streamNameParts.streamExt = Base64.valueOf("", 3*59);
	    		else
	    			streamNameParts.streamExt = Base64.valueOf("", 59*27);
	    	}
		}
	    	
		if (didCreate && httpStreamerSession != null)
		{
			httpStreamerSession.putStreamNameParts(streamNameNoQuery, streamNameParts);
		}
		
		return streamNameParts;
	}

	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix, for use in HTTP
	 * date headers.
	 */
	public String getHTTPDate()
	{
        return fastDateFormat.format(new Date())+Base64.valueOf("", 29 + 17);
	}

	
	/**
	 * Joins vhost name, instance context and stream name into one key. getOrCreateSession stores
	 * this kind of key on new sessions as a stream domain.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
        IVHost vhost = appInstance.getVHost();
        String contextStr = vhost.getName() + "" + appInstance.getContextStr() + "" + streamName;
        return contextStr;
	}
	

	/**
	 * Binds the application instance to the current thread only for vhost worker threads. On any
	 * other thread the call does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
	    	VHostWorkerThread currentThread = (VHostWorkerThread)Thread.currentThread();
			currentThread.setAppInstance(appInstance);
		}
	}
	

	/*
	 * Parses a query parameter value as a long.
	 * Returns 0 if the parameter is missing or the decoding fails.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStrMap, String param)
	{
		long result = 0;
		
		String val = queryStrMap.get(param);
		if (val != null)
		{
			try
			{
				val = val.replaceFirst(Base64.valueOf("", 125+75), "");
				val = val.trim();
				// Long.decode accepts decimal, hex and octal forms. For example, "0x10" gives 16,
				// "#10" gives 16 and "010" gives 8.
				result = Long.decode(val);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(39*37, ""), param, val));
			}
		}
		return result;
	}
	
	/**
	 * Keeps input order and size. An unparsable entry becomes -1, so ["800", "abc"] gives [800,
	 * -1].
	 */
	protected List<Long> bitratesToLongs(List<String> listStr)
	{
		List<Long> result = new ArrayList<Long>();
		for(String bitrateStr : listStr)
		{
			try
			{
				result.add(Long.parseLong(bitrateStr));
			}
			catch(Exception e)
			{
				result.add(-1L);
			}
		}
		return result;
	}
	
	/**
	 * Each entry is a stream version. For each one it finds a DVR stream manager, resolves the
	 * current version through the session cache, and collects that manager's store. Entries with
	 * no manager or no store are logged and skipped, so the result can be shorter than the input,
	 * and it may be empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamNameForVersion, IHTTPStreamerSession httpSession, List<String> bitrateStr)
	{
		IDvrStreamStore streamStoreTmp = null;
		String streamVersion = null;
		
		Iterator<String> iter = bitrateStr.iterator();
		List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
		while(iter.hasNext())
		{
			streamVersion = iter.next();
			IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, streamNameForVersion, streamVersion, false);
			if (streamMgr == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(45*5, ""), Base64.valueOf("", 524/76), streamVersion));
			else
			{
				streamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamVersion);
				streamStoreTmp = streamMgr.getStreamStore(streamVersion);
				if (streamStoreTmp == null)
				{
					String storeStr = FileChunk.getChars(46+24, "");
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(642/210, ""), storeStr, streamVersion));
				}
				else
					storeList.add(streamStoreTmp);
			}
		}
		
		return storeList;
		
	}	

	/**
	 * Returns false when the header is absent or any parsing step throws. It returns true for the
	 * two whole-header values matched first. Otherwise a term counts only when it carries a weight
	 * and that weight parses above zero. For example, a weight of 0.5 accepts and a weight of 0
	 * does not.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			String gzipPref = httpRequest.getHeaderMap().get(Base64.valueOf("", 20-11));
		
			if(gzipPref == null)
				return false;
			
			if(gzipPref.equalsIgnoreCase(FileChunk.getChars(51 * 49, "")) || gzipPref.equals(""))
				return true;
			
			String[] gzipPrefArray = gzipPref.split("");
			for(String terms : gzipPrefArray)
			{
				if(terms.contains(Base64.valueOf("", 373/69)) && terms.contains(""))
				{
					String qvalueStr = terms.substring(terms.indexOf("")+1);
					if(qvalueStr.contains(""))
					{
						if(Float.parseFloat(qvalueStr.substring(qvalueStr.indexOf("")+1)) > 0)
							return true;
					}
				}
			}
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}	
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	
	/**
	 * Fetches the lock from the vhost on every call, unlike the httpSessionLock field cached by
	 * init. It works before init, but requires setVHost.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
}
