/*
 * Keeps the server-side state of one HTTP streaming session. That state covers its ID, its owning
 * vhost and application instance, request details taken from the HTTP request, idle-timeout
 * bookkeeping, the attached media stream, stream-domain keys, per-stream file info and redirect
 * settings. Most mutable flags and the file-info map are guarded by the shared lock object, while
 * the stream-name-parts map and the stream-domain set are guarded by their own monitors. Teardown
 * runs through shutdownLocked, which tells the adapter and removes the session from its
 * application instance, and through shutdown, which unlocks repeater streams, writes a play log
 * entry, then closes and unregisters the stream. updateLoggingValues and clearLoggingValues
 * bracket log calls by setting, then removing, global log values built from the session fields.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase
implements IHTTPStreamerSession
{
	public final static String DATEFORMAT="";
	
	/**
	 * Formatter fixed to the GMT time zone and the default locale; getHTTPDate uses it for the
	 * date header of redirect responses, and Commons Lang FastDateFormat instances can be shared
	 * across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.valueOf("", 10-(-22)), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private so that subclasses change it only through setValidated, which takes the lock like
	 * isValidated does.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * isTimeout only reports expiry while this is true. sessionTimeout is compared against
	 * differences of the times passed to touch and isTimeout, so it must use the same unit. A
	 * value of -1 in lastRequest means no request has been recorded, and -1 in firstCheck means
	 * isTimeout has not yet run.
	 */
	protected boolean timeoutSession = false;
	protected int sessionTimeout= 20000;
	protected long lastRequest = -1;
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the timeout, active, validated and play-logged flags, the user header map,
	 * the file-info map and the stream/appInstance snapshots taken during shutdown.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Snapshots of the stream's media I/O counter, taken at the last addIOPerformance and
	 * addIOPerformance2 call. Each method has its own snapshot, so two callers can track their
	 * intervals separately.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Headers copied into every redirect response by addUserHTTPHeaders; read and written only
	 * under lock.
	 */
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo and read without locking.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Set of stream-domain keys checked by isValidStreamDomainStr; guarded by its own monitor.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * File info keyed by stream name, guarded by lock; updateLoggingValues reads the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Response code sent by doSessionRedirect unless redirectSession(url, code) or
	 * setRedirectSessionCode replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	private DvrSessionInfo dvrSessionInfo;
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Builds a stream-domain key by joining the vhost name, the application instance context
	 * string and the stream name, in that order. addStreamDomainStrs stores keys built this way,
	 * so a lookup in isValidStreamDomainStr only matches a key built by the same method.
	 */
	public String getStreamDomainStr(IApplicationInstance appInst, String streamName)
	{
		return appInst.getVHost().getName() + ""
				+ appInst.getContextStr() + ""
				+ streamName;
	}
	
	/**
	 * Passes the appInstance held at call time, so setAppInstance must already have run for the
	 * locks to be tied to the right application.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String startOnKeyFrame, String playType, String userAgent)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, startOnKeyFrame, playType, userAgent);
	}
	
	/**
	 * Only shutdown calls this; it releases whatever lockRepeaterStreams took for the same
	 * appInstance.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);		
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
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
	 * Updates the idle baseline that isTimeout measures from; it takes the lock so the baseline
	 * and the timeout check never interleave.
	 */
	public void touch(long time)
	{
		synchronized (lock)
		{ 
			lastRequest = time; 
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Measures idle time from the last touch, or from the first isTimeout call if touch never ran.
	 * Example with sessionTimeout 20000 and lastRequest 1000: at time 21000 the gap is exactly
	 * 20000, which is not greater, so the result is false; at 21001 it is true. firstCheck is
	 * recorded on the first call even while timeoutSession is false, so enabling timeouts later
	 * still counts from that earlier call.
	 */
	public boolean isTimeout(long time)
	{
		boolean isTimeout = false;
		
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = time;
			
			if (timeoutSession)
			{
				// A touch with time 0 counts as a real request, because only negative values mean
				// that no request has been seen.
				if (lastRequest >= 0)
				{
					if (time-lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else 
				{
					if (time-firstCheck > sessionTimeout)
						isTimeout = true;
				}				
			}
		}

		return isTimeout;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}
	
	public boolean isActive()
	{
		boolean active = true;
		synchronized(lock)
		{
			active = isActive;
		}
		return active;
	}

	/**
	 * Binds the application instance only on VHostWorkerThread threads; on any other thread the
	 * call does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread wthread = (VHostWorkerThread)currentThread;
			wthread.setAppInstance(appInstance);
		}
	}

	/**
	 * appInstance is copied under the lock, and the adapter and the application are called outside
	 * it, so those callbacks never run while this session's lock is held.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance localAppInstance = null;
		synchronized(lock)
		{
			localAppInstance = appInstance;
		}
		
		if (localAppInstance != null)
			setThreadContext(localAppInstance);
		
		// The session is marked inactive before the adapter hears of the shutdown, so isActive
		// already returns false during shutdownSession.
		setActive(false);
		
		// Each step has its own catch, so a failing adapter still lets the session be removed from
		// the application instance.
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(localAppInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 45*37));
		}

		try
		{
			if (localAppInstance != null)
				localAppInstance.removeHTTPStreamerSession(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 1267/214));
		}
	}
	
	/**
	 * Takes one snapshot of stream and appInstance under the lock, then works on the copies. The
	 * stream map is fetched and the thread context set first, so the later calls run with the
	 * application bound on worker threads.
	 */
	public void shutdown()
	{
		IMediaStream localStream = null;
		IApplicationInstance localAppInstance = null;
		MediaStreamMap streamMap = null;
		synchronized(lock)
		{
			localStream = stream;
			localAppInstance = appInstance;
		}

		if (localAppInstance != null)
		{
			streamMap = localAppInstance.getStreams();
			setThreadContext(localAppInstance);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 55*51));
		}

		try
		{
			// The play entry is logged only when a stream is attached and the play-logged flag is
			// set. The global log values are filled around the info call so the entry carries the
			// session details. The flag is reset afterwards, so a repeated shutdown does not log a
			// second entry.
			if (localStream != null && isPlayLogged()) 
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, localStream, FileChunk.getChars(43*21, ""), "", 200, localStream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.valueOf("", 41*29));
		}

		// The field is cleared before close, so a second shutdown call takes a null snapshot and
		// skips the log, close and removal steps.
		synchronized(lock)
		{
			stream = null;
		}

		if (localStream != null)
		{
			try
			{
				localStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(1335/201, ""));
			}
		}
		
		// The stream is removed from the map by its source even if close threw. The session link
		// on the stream is cleared last, whether or not a stream map was available.
		if (localStream != null)
		{
			if (streamMap != null)
			{
				try
				{
					updateLoggingValues();
					streamMap.removeStream(localStream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(44+113, ""));
				}
			}
			
			localStream.setHTTPStreamerSession(null);
		}
	
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean timeout = false;
		
		synchronized(lock)
		{
			timeout = timeoutSession;
		}
		
		return timeout;
	}

	public void setTimeoutSession(boolean timeout)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeout;
		}
	}

	public int getSessionTimeout()
	{
		int timeout = 0;
		
		synchronized(lock)
		{
			timeout = sessionTimeout;
		}
		
		return timeout;
	}

	public void setSessionTimeout(int timeout)
	{
		synchronized(lock)
		{
			sessionTimeout = timeout;
		}
	}

	public boolean isValidated()
	{
		boolean valid;
		
		synchronized(lock)
		{
			valid = validated;
		}
		
		return valid;
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under one lock. The first caller gets false and sets the flag; every later
	 * caller gets true until setPlayLogged(false) runs. Exactly one caller therefore sees false
	 * per logging cycle.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean result = false;
		
		synchronized(lock)
		{
			result = this.isPlayLogged;
			if (!result)
				this.isPlayLogged = true;
		}
		
		return result;
	}

	public boolean isPlayLogged()
	{
		boolean result = false;
		
		synchronized(lock)
		{
			result = this.isPlayLogged;
		}
		
		return result;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a clone of the stream's current media I/O counter and hands it, with the previous
	 * snapshot, to addDifference on the caller's counter. The clone then becomes the new snapshot,
	 * so consecutive calls cover consecutive intervals. With no stream attached, nothing is added
	 * and the snapshot stays as it was. The method takes no lock.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter sioc = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(sioc, totalIOPerformanceLast);
			totalIOPerformanceLast = sioc;
		}
	}

	/**
	 * Same as addIOPerformance but against its own snapshot, so calls here do not move the other
	 * method's baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter sioc = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(sioc, totalIOPerformance2Last);
			totalIOPerformance2Last = sioc;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Copies session fields into the global log values used by following log calls. Preconditions:
	 * sessionId must parse as an int, or parseInt throws NumberFormatException, and appInstance
	 * and the vhost must be set, since their names are read without null checks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-50-4, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(11-19, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47+18, ""), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(43+22, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 29*41), appInstance.getName());			
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 103+98), getVHost().getName());
		String localStr = getUri();
		String localQueryStr = getQueryStr();
		// The query is appended to the request string only when it is non-empty; an empty query
		// leaves the bare URI.
		if (localQueryStr != null && localQueryStr.length() > 0)
			localStr += ""+localQueryStr;
		String localReferrer = getReferrer();
		if (localReferrer == null)
			localReferrer = "";
		localReferrer.replace("", FileChunk.getChars(94-70, ""));

		// Base URL built from the server address and port stored by extractHTTPRequestInfo; both
		// URL values are prefixed with it.
		String baseUrl = FileChunk.getChars(75+83, "")+serverIp+""+serverPort+"";

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33*27, ""), baseUrl+localStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 28+21), baseUrl+getUri());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(62+67, ""), baseUrl+localStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -21-31), baseUrl+getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 93-30), streamName);
		// A null query removes the query-related values so that values from an earlier call do not
		// linger. An empty query is still stored.
		if (localQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 169/34), localQueryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(19*43, ""), localQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -60+127), localQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 36-24));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 46+42));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 61*35));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(27-(-32), ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 995/215), userAgent);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1369/219, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(73+64, ""), serverPort);
		
		// File details are added only when putFileInfo has stored an entry under the current
		// streamName.
		HTTPStreamerFileInfo fi = getFileInfo(streamName);
		if (fi != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 166/52), fi.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 25*49), fi.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(104+114, ""), new Long(fi.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 293/84), new Double(fi.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 941/161), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 10+77), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0 before logging; for example, a timer value of 2500 is
		// logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 124+36), new Double((double)elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 170/41), new Long(streamPosition));
	}

	/**
	 * Removes the global log values after a logging block; shutdown calls this after each
	 * updateLoggingValues so later log lines on the same thread do not carry this session's
	 * values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(27-16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 482/135));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(33*41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -62-51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-58-31, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(34-31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 485/143));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(26-41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(974/244, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5-57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 59*17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1120/208));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1214/215, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 82+58));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(54-(-64), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 351/52));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(101+33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 74+121));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 126-50));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(106+11, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(9+8, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(623/155, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 51*31));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25*39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -9-43));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String reqQuery)
	{
		this.queryStr = reqQuery;
	}
	
	/**
	 * Unlike most flags here, the accept flag is read and written without the lock.
	 */
	public void rejectSession()
	{
		acceptSession=false;
	}

	public void acceptSession()
	{
		acceptSession=true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String reqCookie)
	{
		this.cookieStr = reqCookie;
	}

	/**
	 * Copies request details into the session fields and merges every request header into
	 * httpHeaders. A repeated call adds or overwrites header entries but never removes earlier
	 * ones.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(Base64.valueOf("", 754/233)));
		
		String reqHost = req.getHeader(Base64.valueOf("", 887/146));
		int reqPort = req.getServerPort();
		// When the separator is found, the text after it is parsed as the port and the text before
		// it becomes the server address. An unparsable port leaves the port reported by the
		// request in place, while the address is still trimmed.
		if (reqHost != null)
		{
			int portidx = reqHost.indexOf("");
			if (portidx >= 0)
			{
				try
				{
					reqPort = Integer.parseInt(reqHost.substring(portidx+1));
				}
				catch(Exception e)
				{}
				reqHost = reqHost.substring(0, portidx);
			}
		}
		setServerIp(reqHost);
		setServerPort(reqPort);

		String reqUri = req.getHeader(Base64.valueOf("", 37*57));
		String reqQuery = null;
		if (reqUri != null)
		{
			// The value is URL-decoded before the query is split off, so the split works on
			// decoded text. qidx > 0 means a separator in the first position leaves the whole
			// value as the URI and the query null.
			reqUri = HTTPStreamerUtils.urlDecode(reqUri);
			int qidx = reqUri.indexOf("");
			if (qidx > 0)
			{
				reqQuery = reqUri.substring(qidx+1);
				reqUri = reqUri.substring(0, qidx);
			}
		}
		setUri(reqUri);
		setQueryStr(reqQuery);
		
		String reqUserAgent = req.getHeader(Base64.valueOf("", 5*11));
		setUserAgent(reqUserAgent);
		String reqCookie =  req.getHeader(FileChunk.getChars(43-28, ""));
		setCookieStr(reqCookie);
		setIpAddress(req.getRemoteAddr());
		
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies each user header into the response under the lock; a header already set on the
	 * response under the same name is set again with the user value.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> keys = userHTTPHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String k = keys.next();
					String v = userHTTPHeaders.get(k);
					res.setHeader(k, v);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> headers = new HashMap<String,String>();
		synchronized(lock)
		{
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}
	
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> reqHeaders = new HashMap<String,String>();
		reqHeaders.putAll(httpHeaders);
		return reqHeaders;
	}

	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Lower-cases the key before lookup, unlike getHTTPHeader, which uses the key as given.
	 * Returns 0 when the header is missing or its value does not parse: "42" gives 42, "abc" gives
	 * 0, and a null key throws inside the try and also gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value != null)
				return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		
		return 0;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> reqHeaderNames = new HashSet<String>();
		reqHeaderNames.addAll(httpHeaders.keySet());
		return reqHeaderNames;
	}
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamKey)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamKey);
		}
	}

	public boolean containsStreamNameParts(String streamKey)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamKey);
		}
	}
	
	public void putStreamNameParts(String streamKey, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamKey, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);			
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fi)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fi);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		boolean result = false;
		synchronized(lock)
		{
			result = fileInfoMap.containsKey(streamName);			
		}
		
		return result;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Performs the same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomain)
	{
		boolean containsDomain = false;
		synchronized(streamDomainStrSet)
		{
			containsDomain = streamDomainStrSet.contains(streamDomain);
		}
		
		return containsDomain;
	}
	
	/**
	 * Copies the set under its monitor and joins the entries outside it; the order follows HashSet
	 * iteration and is not fixed.
	 */
	public String validStreamDomainToString()
	{
		List<String> domainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			domainList.addAll(streamDomainStrSet);
		}
		String result = "";
		for(String domain:domainList)
		{
			if (result.length() > 0)
				result += "";
			result += domain;
		}
		
		return result;
	}
	
	public boolean containsStreamDomainStr(String streamDomain)
	{
		boolean containsDomain = false;
		synchronized(streamDomainStrSet)
		{
			containsDomain = streamDomainStrSet.contains(streamDomain);
		}
		
		return containsDomain;
	}
	
	public void removeStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomain);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> domainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			domainList.addAll(streamDomainStrSet);
		}
		return domainList;
	}
	
	/**
	 * Unlike addStreamDomainStr, each name is first turned into a full key with the current
	 * appInstance. If appInstance is null, the loop throws at the first name.
	 */
	public void addStreamDomainStrs(List<String> streamDomainList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamDomain: streamDomainList)
			{
				String data = getStreamDomainStr(appInstance, streamDomain);
				streamDomainStrSet.add(data);
			}
		}
	}

	public void addStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomain);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current response code, which defaults to 302, and replaces only the flag and the
	 * URL.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.getChars(39*57, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Builds the redirect response. The URL and content-type headers are set only when non-null,
	 * then the user headers, then the date header and the response code. The body is written only
	 * if one was set. Any exception is logged with its text and not rethrown, so the caller cannot
	 * tell a partly written response from a complete one.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
				res.setHeader(FileChunk.getChars(-34-(-14), ""), redirectURL);
			
			String sessContentType = getRedirectSessionContentType();
			if (sessContentType != null)
				res.setHeader(FileChunk.getChars(13*37, ""), sessContentType);
			
			// User headers are set after the URL and content-type headers, so a user header with
			// the same name is the later setHeader call.
			addUserHTTPHeaders(res);
			res.setHeader(Base64.valueOf("", 55*9), getHTTPDate());
			res.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
			{
				OutputStream os = res.getOutputStream();
				os.write(redirectSessionBody);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(23*55, "")+e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}
