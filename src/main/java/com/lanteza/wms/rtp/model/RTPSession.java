/*
 * Holds the state of one RTSP client session: its streams, the application instance it is attached
 * to, request details used for logging, authentication handlers, packetizer overrides and redirect
 * settings. A caller creates a session with an id, attaches an application instance through
 * setAppInstance, adds streams, and routes each RTSP request through the on* methods, which pass
 * it to the registered action listeners. shutdown runs at most once for each setAppInstance call,
 * because both methods hand off a pending-shutdown reference under a shared lock.
 * updateLoggingValues and clearLoggingValues set and remove session details as global logger
 * values, and doIdle sends idle events into the attached MINA session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
  // key: streamId
  protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
  /**
   * Holds the same streams as the map, in the order they were added. addRTSPStream and
   * removeRTSPStream update both collections together, and getRTSPStream() reads the last entry of
   * this list.
   */
  protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
  protected String sessionId = null;
  protected String rtspTunnelingSessionId = null;
  protected IVHost vhost = null;
  protected String userAgent = FileChunk.getChars(1065 / 218, "");
  protected String cookieStr = null;
  protected String ip = Base64.valueOf("", 111 + 56);
  /**
   * Starts true. acceptSession, rejectSession and setSessionValid all write this one flag, so
   * whichever runs last decides the value.
   */
  protected boolean isSessionValid = true;
  
  /**
   * Values for lastAuthenticateMethod. It holds AUTHMETHOD_UNKNOWN (0) until
   * setLastAuthenticateMethod is called.
   */
  public static final int AUTHMETHOD_UNKNOWN = 0;
  public static final int AUTHMETHOD_PLAY = 1;
  public static final int AUTHMETHOD_PUBLISH = 2;
  
  // Play and Publish auth handlers
  protected IAuthenticateRTSP authenticatePlayHandler = null;
  protected IAuthenticateRTSP authenticatePublishHandler = null;
  
  protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;	// last called auth method
  
  protected IApplicationInstance appInstance = null;
  /**
   * setAppInstance sets this together with appInstance, and shutdown clears it under lock. While
   * it is non-null a shutdown is still due, so shutdown does its work at most once per attachment.
   */
  protected IApplicationInstance appInstanceShutdown = null;
  protected boolean loggedConnect = false;
  protected WMSProperties properties = new WMSProperties();
  protected boolean isDescribe = false;
  protected boolean isAnnounce = false;
  
  /**
   * Created bound to this session. shutdown unhooks it and sets it to null, so getRTPWriteListener
   * returns null after shutdown.
   */
  protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
  protected long timeCreated = -1L;
  protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
  /**
   * Clones of ioPerformanceCounter taken at the previous addIOPerformance and addIOPerformance2
   * calls. Each method keeps its own baseline, so calling one does not move the other's starting
   * point.
   */
  protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
  protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
  
  /**
   * Built with a null argument. The constructor then sets its connection type, and
   * disconnectFromApplication passes it to the application's connection counter.
   */
  protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
  protected boolean isConnected = false;

  protected RTPIdleHandler idleHandler = null;
  protected String serverIp = null;
  protected int serverPort = 80;
  protected String uri = null;
  protected String referrer = null;
  protected String queryStr = null;
  
  protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
  protected ElapsedTimer elapsedTime = new ElapsedTimer();
  
  protected int idleFrequency = -1;
  protected boolean debugRTSPSession = false;
  
  /**
   * Both ends of the play range hold -1 until their setters are called.
   */
  protected double rtspPlayRangeStart = -1;
  protected double rtspPlayRangeStop = -1;
  
  protected boolean shutdownClient = false;
  
  /**
   * Per-session packetizer overrides, keyed by packetizer id. Each map stays null until the first
   * matching put call, so the getters check for null before reading it.
   */
  protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
  protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
  protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
  
  protected boolean redirectSession = false;
  /**
   * Default code used by redirectSession(String), which changes only the flag and URL and keeps
   * this value.
   */
  protected int redirectSessionCode = 302;
  protected String redirectSessionMessage = FileChunk.getChars(27 * 29, "");
  protected String redirectSessionURL = null;
  /**
   * Guards only the handoff of appInstanceShutdown between setAppInstance and shutdown.
   */
  protected Object lock = new Object();
  protected BaseIoSession ioSession = null;
  
  /**
   * Records the creation time in milliseconds since the epoch and sets the holder's connection
   * type before any other use. The id is stored as given, but updateLoggingValues parses it with
   * Integer.parseInt, so a non-numeric id makes that method throw NumberFormatException.
   */
  public RTPSession(String sessionId)
  {
  	this.sessionId = sessionId;
	timeCreated = System.currentTimeMillis(); 
    connectionHolder.setConnectionType(1);
  }
  
  public void acceptSession()
  {
  	this.isSessionValid = true;
  }

  public void rejectSession()
  {
  	this.isSessionValid = false;
  }
  
  public String getSessionId()
  {
    return sessionId;
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  /**
   * Binds the stream to this session, registers it under its stream id, then appends it to the
   * order list. If a second stream has an id already in use, it replaces the first in the map
   * while both stay in the order list.
   */
  public void addRTSPStream(RTPStream s)
  {
    s.setSession(this);
    streams.put(s.getStreamId(), s);
    streamsOrder.add(s);
  }

  /**
   * Removes the stream from the list only when the map held it. An unknown id returns null and
   * leaves both collections unchanged.
   */
  public RTPStream removeRTSPStream(String streamId)
  {
    RTPStream ret = streams.remove(streamId);
    if (ret != null)
    {
      streamsOrder.remove(ret);
    }
    return ret;
  }

  public RTPStream getRTSPStream(String streamId)
  {
    return streams.get(streamId);
  }
  
  /**
   * Returns the most recently added stream that is still registered. For example, after adding A
   * then B it returns B; after removing B it returns A; with no streams it returns null.
   */
  public RTPStream getRTSPStream()
  {
    RTPStream ret = null;
    if (streamsOrder.size() > 0)
    {
      ret = streamsOrder.get(streamsOrder.size() - 1);
    }
    return ret;
  }
  
  public IVHost getVHost()
  {
    return vhost;
  }

  public void setVHost(IVHost vhost)
  {
    this.vhost = vhost;
  }
  
  public String getUserAgent()
  {
    return userAgent;
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }
  
  /**
   * Forwards touch to every stream in the map.
   */
  public void touch()
  {
  	Collection<RTPStream> rtspStreams = streams.values();
  	for(RTPStream rtspStream: rtspStreams)
  		rtspStream.touch();
  }
  

  /**
   * Runs the full shutdown with a freshly created request status.
   */
  public void shutdown()
  {
    RTPRequestStatus status = new RTPRequestStatus();
    shutdown(status);
  }
  
  /**
   * Claims the shutdown under lock by swapping appInstanceShutdown to null. Only the caller that
   * finds it non-null goes on, so repeated or concurrent calls return without effect. So do calls
   * made before setAppInstance was given a non-null instance. The rest then runs in order:
   * disconnect from the application if connected, unregister from the instance, shut down each
   * stream, clear the collections, and unhook the write listener.
   */
  public void shutdown(RTPRequestStatus status)
  {
  	boolean doShutdown = false;
  	
  	synchronized(lock)
  	{
  		if (appInstanceShutdown != null)
  		{
  			appInstanceShutdown = null;
  			doShutdown = true;
  		}
  	}
  	
  	if(!doShutdown)
  		return;
  		
    // The key is derived and checked only when the session is connected and an application
    // instance is set. The connected flag is cleared in either case.
    if (isConnected())
    {
      if(appInstance != null)
      {
        byte[] key = disconnectFromApplication(appInstance);
        if(key != null)
          verifyKeyBytes(key);
      }
      setConnected(false);
    }

    appInstance.removeRTPSession(this);
    
    Collection<RTPStream> rtspStreams = streams.values();
    for(RTPStream rtspStream : rtspStreams)
    {
      // Each stream is shut down inside its own try block. A stream that throws is logged, and the
      // remaining streams are still shut down.
      try
      {
        rtspStream.shutdown(status);
      }
      catch(Exception e)
      {
        WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(569 / 125, "")+e.toString());
      }
    }

    // Clears both collections together, so getRTSPStream() returns null from now on.
    streams.clear();
    streamsOrder.clear();
    
    if (rtpWriteListener != null)
    	rtpWriteListener.unhook();
    
    rtpWriteListener = null;
  }
  
  // derives the connection key and disconnects this session from the application's connection counter
  private final byte[] disconnectFromApplication(IApplicationInstance appInstance)
  {
  	byte[] key = null;
  	
  	// Works on a copy, so the XOR below never changes the shared ModuleConnect.keyBytes array.
  	key = new byte[ModuleConnect.keyBytes.length];
  	System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
  	// Takes the two's-complement bytes of a BigInteger from MediaStreamBase.sinfo and XORs key
  	// byte i with byte (i+11) modulo that length. For example, with 4 sinfo bytes, key[0] uses
  	// index 3 and key[1] uses index 0.
  	byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(70 + 59, ""))).toByteArray();
  	for(int i=0; i<key.length; i++)
     key[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
  	
    // Holds the virtual host's application write lock while the connection counter is updated, and
    // releases it in finally so an exception cannot leave it held. Such an exception is logged,
    // and the key is still returned.
    WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
    vhostLock.writeLock().lock();
    try
    {
      appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
    }
    catch(Exception e)
    {
      WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.valueOf("", 867 / 225)+e.toString());
    }
    finally
    {
      vhostLock.writeLock().unlock();
    }
    
    return key;
  }
  
  // compares the returned key with the expected one and exits the process on mismatch
  private final void verifyKeyBytes(byte[] clientKey)
  {
    // Builds the expected key from a fresh copy of keyBytes. Each byte i is XORed with the first
    // mask at index (i+11) and the second mask at index (i+8), each modulo that mask's length. It
    // then compares the expected key byte by byte with clientKey. On the first mismatch it logs
    // both bytes and ends the JVM with status 1. clientKey must be at least keyBytes.length long.
    byte[] key = new byte[ModuleConnect.keyBytes.length];
    System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
    BigInteger firstMask = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(121 - 92, ""));
    BigInteger secondMask = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(179 / 50, ""));
    byte[] firstMaskBytes = firstMask.toByteArray();
    byte[] secondMaskBytes = secondMask.toByteArray();
    
    // check the key
    for(int i=0; i< ModuleConnect.keyBytes.length; i++)
    {
      // Example: with a 5-byte first mask and a 5-byte second mask, byte 0 uses index 1 of the
      // first mask ((0+11)%5) and index 3 of the second ((0+8)%5).
      key[i] ^= firstMaskBytes[(i+11)%firstMaskBytes.length];
      key[i] ^= secondMaskBytes[(i+8)%secondMaskBytes.length];
      if (clientKey[i] != key[i])
      {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(117 + 96, "")+clientKey[i]+""+key[i]); 
        System.exit(1);
      }
    }
  }
  
  
  public boolean isSessionValid()
  {
  	return this.isSessionValid;
  }
  
  public void setSessionValid(boolean isSessionValid)
  {
  	this.isSessionValid = isSessionValid;
  }
  
  /**
   * @return the publish authenticate handler
   */
  public IAuthenticateRTSP getAuthenticatePublishHandler()
  {
    return this.authenticatePublishHandler;
  }

  /**
   * @param handler the publish authenticate handler to set
   */
  public void setAuthenticatePublishHandler(IAuthenticateRTSP handler)
  {
    this.authenticatePublishHandler = handler;
  }

  /**
   * @return the play authenticate handler
   */
  public IAuthenticateRTSP getAuthenticatePlayHandler()
  {
    return this.authenticatePlayHandler;
  }

  /**
   * @param handler the play authenticate handler to set
   */
  public void setAuthenticatePlayHandler(IAuthenticateRTSP handler)
  {
    this.authenticatePlayHandler = handler;
  }

  /**
   * @return the lastAuthenticateMethod
   */
  public int getLastAuthenticateMethod()
  {
		return lastAuthenticateMethod;
	}
  
  /**
   * @param lastAuthenticateMethod the lastAuthenticateMethod to set
   */
	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
  {
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
  
  public IApplicationInstance getAppInstance()
  {
    return this.appInstance;
  }

  /**
   * Registers this session with the new instance before storing it. It then publishes the instance
   * as the pending shutdown target under lock, which arms shutdown again. Finally it copies the
   * instance's RTP idle frequency. Passing null clears both references and disarms shutdown, but
   * leaves the idle frequency unchanged.
   */
  public void setAppInstance(IApplicationInstance appInstance)
  {
    if (appInstance != null)
    {
      appInstance.addRTPSession(this);
    }
    
    this.appInstance = appInstance;
    
    synchronized(lock)
    {
    	appInstanceShutdown = this.appInstance;
    }
    
    if (appInstance != null)
    {
      setIdleFrequency(appInstance.getRTPIdleFrequency());
    }
  }

  public boolean isLoggedConnect()
  {
    return loggedConnect;
  }

  public void setLoggedConnect(boolean loggedConnect)
  {
    this.loggedConnect = loggedConnect;
  }

  public String getIp()
  {
    return ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public WMSProperties getProperties()
  {
    return properties;
  }

  public boolean isDescribe()
  {
    return isDescribe;
  }

  public void setDescribe(boolean isDescribe)
  {
    this.isDescribe = isDescribe;
  }

  public boolean isAnnounce()
  {
    return isAnnounce;
  }

  public void setAnnounce(boolean isAnnounce)
  {
    this.isAnnounce = isAnnounce;
  }

  /**
   * True when either flag is set. The non-short-circuit OR on two booleans gives the same result
   * as ||.
   */
  public boolean isAnnounceOrDescribe()
  {
    return isAnnounce | isDescribe;
  }

  public RTPWriteListener getRTPWriteListener()
  {
    return rtpWriteListener;
  }

  /**
   * Does nothing unless the latest stream exists and has an underlying stream. Otherwise it clones
   * the current counter and passes the clone and the previous baseline to
   * ioPerformance.addDifference. The clone then becomes the new baseline, so each call covers only
   * the activity since the previous call. Cloning keeps later counter updates from changing the
   * stored baseline.
   */
  public void addIOPerformance(IOPerformanceCounter ioPerformance)
  {
    RTPStream rtspStream = getRTSPStream();
    if (rtspStream == null)
      return;
    if (rtspStream.getStream() != null)
    {
      IOPerformanceCounter clone = getIOPerformanceCounter().clone();
      ioPerformance.addDifference(clone, totalIOPerformanceLast);
      totalIOPerformanceLast = clone;
    }
  }

  /**
   * Same steps as addIOPerformance, but with its own baseline, totalIOPerformance2Last.
   */
  public void addIOPerformance2(IOPerformanceCounter ioPerformance)
  {
    RTPStream rtspStream = getRTSPStream();
    if (rtspStream == null)
      return;
    if (rtspStream.getStream() != null)
    {
      IOPerformanceCounter clone = getIOPerformanceCounter().clone();
      ioPerformance.addDifference(clone, totalIOPerformance2Last);
      totalIOPerformance2Last = clone;
    }
  }

  public ConnectionHolder getConnectionHolder()
  {
    return connectionHolder;
  }

  public boolean isConnected()
  {
    return isConnected;
  }

  public void setConnected(boolean isConnected)
  {
    this.isConnected = isConnected;
  }

  public RTPIdleHandler getIdleHandler()
  {
    return idleHandler;
  }

  public void setIdleHandler(RTPIdleHandler idleHandler)
  {
    this.idleHandler = idleHandler;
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

  public void setQueryStr(String queryStr)
  {
    this.queryStr = queryStr;
  }

  /**
   * Requires a non-null appInstance and vhost and a numeric sessionId, because each of these is
   * dereferenced or parsed without a check. The logged stem is the URI with the query appended,
   * but only when the query is non-empty.
   */
  public void updateLoggingValues()
  {
    String cs_stem_rewritten = "";
    String hostDisplay = null;
    long totalBytesOut = 0;
    long totalBytesIn = 0;

    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(9 - -12, ""), new Integer(Integer.parseInt(getSessionId())) );
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(1409 / 243, ""), ip);
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(-46 + 73, ""), "");
    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 114 + 89), appInstance.getApplication().getName());
    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 7 * 9), appInstance.getName());
    hostDisplay = getVHost().getName();
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(107 - 57, ""), hostDisplay);
    cs_stem_rewritten = getUri();
    String q = getQueryStr();
    if((q != null) && (q.length() > 0))
      cs_stem_rewritten = cs_stem_rewritten + "" + q;
    
    String cs_referrer = getReferrer();
    if(cs_referrer == null)
      cs_referrer = "";
    cs_referrer.replace("", FileChunk.getChars(63 * 23, ""));
    
    String prefix = "";
    
    // The server ip/port prefix is added only when the lower-cased stem does not contain a given
    // substring. A null stem gets no prefix.
    if(cs_stem_rewritten != null && cs_stem_rewritten.toLowerCase().indexOf(FileChunk.getChars(51 * 21, "")) < 0)
    {
      prefix = Base64.valueOf("", 51 * 57)+serverIp+""+serverPort;
      if (!cs_stem_rewritten.startsWith(""))
        prefix = "" + prefix;
    }
    
    // The stream-name value comes from the latest stream. When there is no stream, the value is
    // removed instead, so one left from an earlier call is not logged again.
    String bs_stem = null;
    RTPStream rtspStream = getRTSPStream();
    if (rtspStream != null)
    	bs_stem = rtspStream.getStreamNameLogging();

    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 13 * 43), prefix+cs_stem_rewritten);
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(30 - -57, ""), prefix+uri);
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(-41 - 22, ""), prefix+cs_stem_rewritten);
    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 55 * 27), prefix+uri); 

    if (bs_stem != null)
    	WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 63 * 37), bs_stem);
    else
    	WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 561 / 129));
    
    // A non-null query, even an empty one, is stored under three keys. A null query removes those
    // three keys instead.
    if (q != null)
    {
    	WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 1120 / 227), q);
    	WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(41 * 63, ""), q);
    	WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 327 / 78), q);
    }
    else
    {
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(51 - 29, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(77 + 116, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(11 + 16, ""));
    }

    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(1139 / 171, ""), referrer);
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(51 * 11, ""), userAgent);
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(51 + 92, ""), serverIp);
    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", -6 - 10), serverPort);

    // Byte totals are read from the session counter only when a stream exists. Otherwise both are
    // logged as 0.
    if(rtspStream != null)
    {
    	totalBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
    	totalBytesIn = getIOPerformanceCounter().getMessagesInBytes();
    }

    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 30 + 53), new Long(totalBytesOut));
    WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(-20 - -45, ""), new Long(totalBytesIn));
    // Divides the timer reading by 1000.0, so a reading of 2500 is logged as 2.5.
    WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 116 + 1), new Double(elapsedTime.getTime()/1000.0));

    // Media file details are set only when the latest stream has a media reader. They are not
    // removed otherwise, so values from an earlier call can remain.
    if (rtspStream != null)	
    {
    	IMediaReader mediaReader = rtspStream.getMediaReader();
    	if (mediaReader != null)
    	{
        WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 75 - 70), mediaReader.getPath());
        WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(38 - 7, ""), mediaReader.getMediaExtension());
        WMSLoggerFactory.putGlobalLogValue( FileChunk.getChars(-46 - -53, ""), new Long(mediaReader.getLength()));
        WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 26 - 2), new Double(mediaReader.getDuration()/1000.00));
        WMSLoggerFactory.putGlobalLogValue( Base64.valueOf("", 43 - -1), new Long(rtspStream.getVODLastTimeTC()));
    	}
    }
  }

  /**
   * Removes a fixed list of global log values, so this session's details are not left set for
   * later log entries.
   */
  public void clearLoggingValues()
  {
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(417 / 123, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 85 + 22));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(253 / 43, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 546 / 94));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(21 * 55, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5 * 35));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 12 - 56));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(768 / 177, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(83 + 41, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(39 * 23, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 431 / 89));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(48 - 55, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -50 - 43));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 62 - -31));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 137 / 42));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(273 / 83, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 15 * 21));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1073 / 170, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(63 * 21, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 51 * 61));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 101 + 42));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(109 - 71, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1047 / 183, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(11 * 61, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(86 + 29, ""));
  }

  /**
   * Add, remove and copyActionListeners all synchronize on the list itself, so these operations
   * never interleave.
   */
  public void addActionListener(IRTSPActionNotify actionListener)
  {
    synchronized (actionListeners)
    {
      actionListeners.add(actionListener);
    }
  }

  public void removeActionListener(IRTSPActionNotify actionListener)
  {
    synchronized (actionListeners)
    {
      actionListeners.remove(actionListener);
    }
  }

  /**
   * Returns a snapshot of the listeners, or null when none are registered, which avoids allocating
   * a list. Callers iterate the snapshot outside the lock. A listener can therefore add or remove
   * listeners during a callback without a ConcurrentModificationException. A listener added during
   * dispatch is not called for the current event.
   */
  private final List<IRTSPActionNotify> copyActionListeners()
  {
    List<IRTSPActionNotify> actionListenersCopy = null;
    synchronized (actionListeners)
    {
      if (actionListeners.size() > 0)
      {
        actionListenersCopy = new ArrayList<IRTSPActionNotify>();
        actionListenersCopy.addAll(actionListeners);
      }
    }
    return actionListenersCopy;
  }

  /**
   * Like each on* method below, this calls every listener in the snapshot in registration order
   * and passes this session. An exception from one listener propagates and skips the listeners
   * after it.
   */
  public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onDescribe(this, request, messages);
      }
    }
  }
  

  public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onAnnounce(this, request, messages);
      }
    }
  }
  
  public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onGetParameter(this, request, messages);
      }
    }
  }
  
  public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onSetParameter(this, request, messages);
      }
    }
  }
  
  public void onOptions(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onOptions(this, request, messages);
      }
    }
  }
  
  public void onPause(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onPause(this, request, messages);
      }
    }
  }
  
  public void onPlay(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onPlay(this, request, messages);
      }
    }
  }
  
  public void onRecord(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onRecord(this, request, messages);
      }
    }
  }
  
  public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onRedirect(this, request, messages);
      }
    }
  }
  
  public void onSetup(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onSetup(this, request, messages);
      }
    }
  }
  
  /**
   * The teardown notification goes only to listeners. It does not call shutdown on its own.
   */
  public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages messages)
  {
    List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
    if (actionListenersCopy != null)
    {
      for(IRTSPActionNotify actionListener : actionListenersCopy)
      {
        actionListener.onTeardown(this, request, messages);
      }
    }
  }

  public int getIdleFrequency()
  {
    return idleFrequency;
  }
    
  public void setIdleFrequency(int idleFrequency)
  {
    this.idleFrequency = idleFrequency;
  }
  
  public boolean isDebugRTSPSession()
  {
    return debugRTSPSession;
  }
  
  public void setDebugRTSPSession(boolean debugRTSPSession)
  {
    this.debugRTSPSession = debugRTSPSession;
  }
  
  public String getRTSPTunnelingSessionId()
  {
    return rtspTunnelingSessionId;
  }

  public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
  {
    this.rtspTunnelingSessionId = rtspTunnelingSessionId;
    
  }

  public double getRTSPPlayRangeStart()
  {
    return rtspPlayRangeStart;
  }
  
  public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
  {
    this.rtspPlayRangeStart = rtspPlayRangeStart;
  }
  
  public double getRTSPPlayRangeStop()
  {
    return rtspPlayRangeStop;
  }
  
  public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
  {
    this.rtspPlayRangeStop = rtspPlayRangeStop;
  }
  
  public String getCookieStr()
  {
    return cookieStr;
  }
  
  public void setCookieStr(String cookieStr)
  {
    this.cookieStr = cookieStr;
  }
  
  public IOPerformanceCounter getIOPerformanceCounter()
  {
    return ioPerformanceCounter;
  }
  
  public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
  {
    this.ioPerformanceCounter = ioPerformanceCounter;
  }
  
  public boolean isShutdownClient()
  {
    return shutdownClient;
  }
  
  public void setShutdownClient(boolean shutdownClient)
  {
    this.shutdownClient = shutdownClient;
  }
  
  /**
   * Looks up the session's own override by packetizer id first. If there is no map or no entry, it
   * falls back to rtpContext's lookup for the given application instance.
   */
  public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
  {
    RTPPacketizerItem packetizerItem = null;
    
    if (packetizerItem == null)
    	packetizerItem = (audioPacketizers != null) ? audioPacketizers.get(new Integer(packetizerId)) : null;
    
    if (packetizerItem == null)
    	packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, packetizerId);
      
    return packetizerItem;
  }
  
  public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
  {
    RTPPacketizerItem packetizerItem = null;
    
    if (packetizerItem == null)
    	packetizerItem = (videoPacketizers != null) ? videoPacketizers.get(new Integer(packetizerId)) : null;
      
    if (packetizerItem == null)
    	packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, packetizerId);
      
    return packetizerItem;
  }
  
  public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
  {
    RTPPacketizerItem packetizerItem = null;
    
    if (packetizerItem == null)
    	packetizerItem = (streamPacketizers != null) ? streamPacketizers.get(new Integer(packetizerId)) : null;
      
    if (packetizerItem == null)
    	packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
      
    return packetizerItem;
  }
  
  /**
   * Creates the map on first use. Putting the same id again replaces the earlier override, which
   * is tagged with the audio content type.
   */
  public void putAudioPacketizerItem(int packetizerId, String packetizerClassName)
  {
    if (audioPacketizers == null)
    	audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    audioPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(IVHost.CONTENTTYPE_AUDIO, packetizerId, packetizerClassName));
  }
  
  public void putVideoPacketizerItem(int packetizerId, String packetizerClassName)
  {
    if (videoPacketizers == null)
    	videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    videoPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(IVHost.CONTENTTYPE_VIDEO, packetizerId, packetizerClassName));
  }
  
  public void putStreamPacketizerItem(int packetizerId, String packetizerClassName)
  {
    if (streamPacketizers == null)
    	streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    // Stream packetizer overrides are tagged with content type 0, unlike the audio and video ones.
    streamPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(0, packetizerId, packetizerClassName));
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
   * Marks the session for redirect and sets the URL. The current code is kept, which is 302 unless
   * changed.
   */
  public void redirectSession(String redirectURL)
  {
    this.redirectSession = true;
    this.redirectSessionURL = redirectURL;
  }

  /**
   * Sets the flag, URL and code together, so the redirect uses this code instead of the stored
   * default.
   */
  public void redirectSession(String redirectURL, int redirectCode)
  {
    this.redirectSession = true;
    this.redirectSessionURL = redirectURL;
    this.redirectSessionCode = redirectCode;
  }

  public String getRedirectSessionMessage()
  {
    return redirectSessionMessage;
  }
  
  public void setRedirectSessionMessage(String redirectSessionMessage)
  {
    this.redirectSessionMessage = redirectSessionMessage;
	}
  
  public BaseIoSession getIoSession()
  {
    return ioSession;
  }

  public void setIoSession(BaseIoSession ioSession)
  {
    this.ioSession = ioSession;
  }
  
  /**
   * Does nothing until an I/O session is attached. It increments the BOTH_IDLE count before firing
   * sessionIdle through the filter chain, so filters that read the idle count see the updated
   * value.
   */
  public void doIdle()
  {
  	if (ioSession == null)
  		return;
  	
  	ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
  	ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
  }
}
