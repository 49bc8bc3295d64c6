package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * IVHost: A class that implements a Wowza Media Server virtual host
 *
 * <p>
 * Every Wowza Media Server virtual host should implement the IVHost
 * interface.
 * </p>
 *
 * <p>
 * The IVHost interface defines the methods that manage connections
 * to the streaming server, and the applications being used to publish and
 * play media streams to these clients.
 * </p>
 *
 * <p>
 * A server can host many virtual hosts.
 * </p>
 *
 * <p>
 * A client can connect to any number of applications on a virtual host.
 * </p>
 *
 * <p>
 * A virtual host listens for connections on multiple ports, for both
 * the RTMP protocol and RTP protocol.
 * </p>
 */
public interface IVHost
{
	/**
	 * The default virtual host name is {@value}.
	 */
	static final public String VHOST_DEFAULT = "_defaultVHost_";

	static final public int LICENSECOUNTER_PUBLISHER = 0;
	static final public int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	static final public int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	static final public int LICENSECOUNTER_NDVR = 3;
	static final public int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	static final public int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	static final public int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	static final public int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	static final public int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	static final public int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	static final public int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	static final public int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	static final public int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	static final public int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	static final public int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	static final public int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	static final public int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	static final public int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	static final public int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	static final public int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	
	static final public int LICENSECOUNTER_TOTAL = 20;

	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_RTMP = 0;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_RTP = 1;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPCUPERTINO = 2;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPSMOOTH = 3;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPSANJOSE = 4;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPWEBM = 5;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPMPEGDASH = 6;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_HTTPDVRCHUNKS = 7;
	/** @see #getIoPerformanceCounter(int) */
	static final public int COUNTER_TOTAL = 8;

	// video codec ids
	static final public int CODEC_VIDEO_UNKNOWN = -1;
	static final public int CODEC_VIDEO_SPARK = 2;
	static final public int CODEC_VIDEO_SCREEN = 3;
	static final public int CODEC_VIDEO_VP6 = 4;
	static final public int CODEC_VIDEO_VP6A = 5;
	static final public int CODEC_VIDEO_SCREEN2 = 6;
	static final public int CODEC_VIDEO_H264 = 7;
	static final public int CODEC_VIDEO_VP8 = 8;
	static final public int CODEC_VIDEO_H263 = 9;
	static final public int CODEC_VIDEO_MPEG4 = 10;
	static final public int CODEC_VIDEO_MPEG2 = 11;

	// audio codec ids
	static final public int CODEC_AUDIO_UNKNOWN = -1;
	static final public int CODEC_AUDIO_PCM_BE = 0;
	static final public int CODEC_AUDIO_PCM_SWF = 1;
	static final public int CODEC_AUDIO_AC3 = 1;
	static final public int CODEC_AUDIO_MP3 = 2;
	static final public int CODEC_AUDIO_PCM_LE = 3;
	static final public int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	static final public int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	static final public int CODEC_AUDIO_NELLYMOSER = 6;
	static final public int CODEC_AUDIO_G711_ALAW = 7;
	static final public int CODEC_AUDIO_G711_MULAW = 8;
	static final public int CODEC_AUDIO_RESERVED = 9;
	static final public int CODEC_AUDIO_VORBIS = 9;
	static final public int CODEC_AUDIO_AAC = 10;
	static final public int CODEC_AUDIO_SPEEX = 11;
	static final public int CODEC_AUDIO_MP3_8 = 15;

	// stream formats
	static final public int CODEC_STREAM_UNKNOWN = -1;
	static final public int CODEC_STREAM_MP2T = 0;

	// file formats
	static final public int FILEFORMAT_UNKNOWN = -1;
	static final public int FILEFORMAT_FLV = 1;
	static final public int FILEFORMAT_MP4 = 2;

	// message content types
	static final public byte CONTENTTYPE_UKNOWN = 0;
	static final public byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	static final public byte CONTENTTYPE_WATCHDOG = 0x03;
	static final public byte CONTENTTYPE_BUFFERSIZE = 0x04;
	static final public byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	static final public byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	static final public byte CONTENTTYPE_AUDIO = 0x08;
	static final public byte CONTENTTYPE_VIDEO = 0x09;
	static final public byte CONTENTTYPE_DATA = 0x12;
	static final public byte CONTENTTYPE_DATA0 = 0x12;
	static final public byte CONTENTTYPE_DATA3 = 0x0F;
	static final public byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	static final public byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
	static final public byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
	static final public byte CONTENTTYPE_FUNCTION = 0x14;
	static final public byte CONTENTTYPE_FUNCTION0 = 0x14;
	static final public byte CONTENTTYPE_MEDIACHUNK = 0x16;
	static final public byte CONTENTTYPE_FUNCTION3 = 0x11;
	static final public byte CONTENTTYPE_PLAYCALLBACK = 127;

	static final public String ACCEPTORS_ACCEPTOR = "acceptor";
	static final public String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

	/**
	 * Initialize the virtual host using a configuration file
	 * 
	 * <p>
	 * This method initializes the virtual host and configures the virtual
	 * host using the provided configuration path.
	 * </p>
	 * 
	 * @param configPath The path to the configuration file
	 */
	public void init(String configPath);

	/**
	 * Shutdown the virtual host
	 * 
	 * <p>
	 * Shutdown the virtual host.
	 * </p>
	 * 
	 * <p>
	 * <ul>
	 * <li>Disconnect all connected clients</li>
	 * <li>Clean up the transport system</li>
	 * <li>Kill any remaining threads</li>
	 * <li>Shutdown all running applications</li>
	 * </ul>
	 * </p>
	 */
	public void shutdown();

	/** @exclude
	 * 
	 * <p>
	 * Returns a list of media stream types supported by the virtual host.
	 * </p>
	 *
	 * @return A StreamList object that represents all available media stream types
	 * */
	public StreamList getStreamTypes();

	/**
	 * Returns the named virtual host property as a String
	 *
	 * @param name The name of the property to retrieve
	 * @return A String representing the requested property, or null if no property matches the provided name
	 * */
	public String getProperty(String name);

	/**
	 * Returns the virtual host client timeout value in milliseconds
	 * 
	 * <p>
	 * When a client lease expires (i.e. it reaches an idle time greater
	 * than the configured client timeout value), the server will automatically
	 * disconnect the client.
	 * </p>
	 *
	 * @return An int representing the client timeout value in milliseconds
	 * */
	public int getClientTimeout();

	/**
	 * Returns the next NetConnection ID for this virtual host
	 * 
	 * <p>
	 * Each connection to the server on the virtual host is assigned
	 * a numeric ID. This method returns the next NetConnection ID to assign.
	 * </p>
	 *
	 * @return An int representing the next available NetConnection ID
	 * */
	public int getNextNetConnectionId();

	/**
	 * Returns the client specified by a connection ID.
	 * 
	 * @param clientId The ID of the client to retrieve
	 * @return IClient client object for the client ID requested
	 * */
	public IClient getClient(int clientId);

	/**
	 * Returns the client specified by a connection ID. The client is promoted to a full client if indicated.
	 * 
	 * @param clientId The ID of the client to retrieve
	 * @param promote   If true, promote the client object to a full IClient
	 * @return IClient client object for the client ID requested
	 * */
	public IClient getClient(int clientId, boolean promote);

	/**
	 * Remove a client from the virtual host that is no longer connected.
	 * 
	 * <p>
	 * Clears the client object from the client list.
	 * </p>
	 *
	 * @param clientId The ID of the client to remove
	 * */
	public void removeClient(int clientId);

	/**
	 * Disconnect a client and remove it from the virtual host
	 * 
	 * <p>
	 * Disconnects the client and clears the client object from the client list.
	 * </p>
	 *
	 * @param clientId The numeric ID of the client to remove
	 * */
	public void killClient(int clientId);

	/**
	 * Disconnects an RTSP user session
	 * 
	 * @param sessionId  A String representing the
	 * session ID of the RTSP session for the client
	 * */
	public void killRTSPSession(String sessionId);

	/**
	 * Returns the specified application name on the virtual host
	 * 
	 * @param appName name of the application to return
	 * @return Return a running instance of the application. If the application is not running, load it.
	 * */
	public IApplication getApplication(String appName);

	/**
	 * Returns if an application is loaded in memory and started
	 * 
	 * @param appName name of the application to return
	 * @return Return true if the application is loaded
	 * */
	public boolean isApplicationLoaded(String appName);

	/**
	 * Returns the home directory for the
	 * virtual host
	 *
	 * @return A String representing the home directory path for the virtual host
	 * */
	public String getHomePath();

	/**
	 * Returns the virtual host properties
	 *
	 * @return A WMSProperties object representing the virtual host's properties container
	 * */
	public com.lanteza.wms.application.WMSProperties getProperties();

	/**
	 * Returns the core number of transport threads available
	 *
	 * @return int representing the number of transport threads available
	 * */
	public int getCoreTransportPoolSize();

	/**
	 * Sets the core number of transport threads available
	 *
	 * @param poolSize int representing the number of transport threads available
	 * */
	public void setCoreTransportPoolSize(int poolSize);

	/**
	 * Returns the core number of handler threads available
	 *
	 * @return int representing the number of handler threads available
	 * */
	public int getCoreHandlerPoolSize();

	/**
	 * Sets the core number of handler threads available
	 *
	 * @param poolSize int representing the number of handler threads available
	 * */
	public void setCoreHandlerPoolSize(int poolSize);

	/**
	 * Returns the core number of file I/O threads available
	 *
	 * @return int representing the number of file I/O threads available
	 * */
	public int getFileIOPoolSize();

	/**
	 * Sets the core number of file I/O threads available
	 *
	 * @param poolSize int representing the number of file I/O threads available
	 * */
	public void setFileIOPoolSize(int poolSize);

	/** @exclude */
	public void setClientTimeout(int clientTimeout);

	/**
	 * Returns a list of host/port entries
	 * 
	 * <p>
	 * This method returns a list of each host:port object that the virtual host
	 * listens to for incoming connections.
	 * </p>
	 *
	 * @return A List containing HostPort objects listened to by the virtual host
	 * */
	public HostPortList getHostPortsList();

	/** @exclude
	 * main incoming request thread pool 
	 */
	@NoMBean
	public ThreadPool getThreadPool();

	/** @exclude
	 * thread pool for RTMP transport
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool();

	/** @exclude
	 * thread pool for handling RTMP invokes
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool();

	/**
	 * Returns the name of the virtual host
	 *
	 * @return A String representing the name of the virtual host
	 * */
	public java.lang.String getName();

	/**
	 * @exclude
	 */
	public void setAdminInterfaceHostPort(HostPort hostPort);

	/**
	 * @exclude
	 */
	public int getClientCount();

	/** @exclude
	*
	 * @return int representing the number of RTMP connections 
	*/
	public int getNetConnectionProcessorCount();

	/**@exclude 
	 * @param netProcessorCount sets the number of RTMP connections 
	*/
	public void setNetConnectionProcessorCount(int netProcessorCount);

	/**
	 * Adds an IApplicationNotify object that receives callback methods whenever an application is created or destroyed in this virtual host.
	 * @param listener IApplicationNotify object to add
	 * @see com.lanteza.wms.application.IApplicationNotify
	 */
	public void addApplicationListener(com.lanteza.wms.application.IApplicationNotify listener);

	/**
	 * Removes an IApplicationNotify object.
	 * @param listener IApplicationNotify object to remove
	 * @see com.lanteza.wms.application.IApplicationNotify
	 */
	public void removeApplicationListener(com.lanteza.wms.application.IApplicationNotify listener);

	/**
	 * Adds an IAcceptorNotify object that is called when the virtual host creates or closes an Acceptor.
	 * @param listener object to add
	 * @see IAcceptorNotify
	 */
	public void addAcceptorListener(IAcceptorNotify listener);

	/**
	 * Removes an IAcceptorNotify object.
	 * @param listener object to remove
	 * @see IAcceptorNotify
	 */
	public void removeAcceptorListener(IAcceptorNotify listener);

	/** @exclude */
	public com.lanteza.io.IOScheduler getIOScheduler();

	/**
	 * Gets virtual I/O metrics for the entire server and all applications.
	 * 
	 * @param counterType COUNTER_RTMP, COUNTER_RTP, COUNTER_HTTPCUPERTINO, COUNTER_HTTPSANJOSE, COUNTER_TOTAL
	 * @return <p>
	*	COUNTER_RTMP: RTMP
	*	COUNTER_RTP:  RTP
	*	COUNTER_HTTPCUPERTINO:  Cupertino format using HTTP
	*	COUNTER_HTTPSANJOSE: SanJose format using HTTP
	*	COUNTER_TOTAL: Total I/O
	*	</p>
	 * @see com.lanteza.util.IOPerformanceCounter
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);

	/** @exclude
	* Returns IOPerformanceCounter.TOTAL
	* @return IOPerformanceCounter.TOTAL
	 * @see com.lanteza.util.IOPerformanceCounter
	 */
	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Returns the connection statistics for the server and all applications.
	 *
	 * @param counterType COUNTER_RTMP, COUNTER_RTP, COUNTER_HTTPCUPERTINO, COUNTER_HTTPSANJOSE, COUNTER_TOTAL
	 * @return <p>
	*	COUNTER_RTMP: RTMP
	*	COUNTER_RTP:  RTP
	*	COUNTER_HTTPCUPERTINO:  Cupertino format using HTTP
	*	COUNTER_HTTPSANJOSE: SanJose format using HTTP
	*	COUNTER_TOTAL: Total I/O
	*	</p>
	 * @see com.lanteza.wms.client.ConnectionCounterSimple
	 */
	public ConnectionCounterSimple getConnectionCounter(int counterType);

	/**
	 * Returns the connection statistics for the server and all applications.
	 *
	 * @see com.lanteza.wms.client.ConnectionCounter
	 */
	public ConnectionCounter getConnectionCounter();

	/**
	 * Returns the time the virtual host was started, relative to the current time zone
	 *
	 * @return A String representing the time the virtual host was started in the current time zone
	 * */
	public String getDateStarted();

	/**
	 * Returns the amount of time the virtual host has been running as a formatted String
	 * <p>
	*	Total elapsed time in milliseconds, seconds, minutes, and hours.
	*	</p>
	 *
	 * @return String representing the amount of time the virtual host has been running
	 * */
	public String getTimeRunning();

	/**
	 * Returns the amount of time the virtual host has been running as a double
	 *
	 * @return double representing the amount of time the virtual host has been running
	 * */
	public double getTimeRunningSeconds();

	/**
	 * Returns the connection limit for the virtual host
	 * 
	 * <p>
	 * If a connection limit has been set, the value will be returned. If no connection
	 * limit is set, the value 0 will be returned.
	 * </p> 
	 *
	 * @return int representing the connection limit
	 * */
	public int getConnectionLimit();

	/** @exclude */
	public MediaReaderList getMediaReaders();

	/** @exclude */
	public MediaWriterList getMediaWriters();

	/** @exclude
	 * @return Returns the mp3TagMap.
	 */
	public Map getMp3TagMap();

	/** @exclude */
	public void updateLoggingDuration();

	/** @exclude */
	public int getApplicationTimeout();

	/** @exclude */
	public void setApplicationTimeout(int applicationTimeout);

	/** @exclude */
	public int getPingTimeout();

	/** @exclude */
	public void setPingTimeout(int pingTimeout);

	/** @exclude */
	public int getValidationFrequency();

	/** @exclude */
	public void setValidationFrequency(int validationFrequency);

	/** @exclude */
	public int getMaximumPendingWriteBytes();

	/** @exclude */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	/** @exclude */
	public int getMaximumPendingReadBytes();

	/** @exclude */
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	/** @exclude */
	public int getMaximumSetBufferTime();

	/** @exclude */
	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	/** @exclude */
	public WMSReadWriteLock getApplicationLock();

	/** @exclude */
	public int getClientIdleFrequency();

	/** @exclude */
	public void setClientIdleFrequency(int clientIdleFrequency);

	/** @exclude */
	public int getRTPIdleFrequency();

	/** @exclude */
	public void setRTPIdleFrequency(int rtpIdleFrequency);

	/** @exclude */
	public int getNetConnectionIdleFrequency();

	/** @exclude */
	public void setNetConnectionIdleFrequency(int netConnectionFrequency);

	/** @exclude */
	public int getIdleCheckFrequency();

	/** @exclude */
	public void setIdleCheckFrequency(int idleCheckFrequency);

	/** @exclude */
	public int getIdleWorkerCount();

	/** @exclude */
	public void setIdleWorkerCount(int workerCount);

	/** @exclude */
	public int getKeepAliveTimeout();

	/** @exclude */
	public void setKeepAliveTimeout(int keepAliveTimeout);

	/** @exclude */
	public void addIdleWorkerListener(IIdleWorkerNotify workerListener);

	/** @exclude */
	public void removeIdleWorkerListener(IIdleWorkerNotify workerListener);

	/** @exclude */
	public HostPortConfig getNetConnectionHostPortConfig();

	/** @exclude */
	public MediaCasterSettings getMediaCasterSettings();

	/** @exclude */
	public MediaCasterList getMediaCasterList();

	/**
	 * Returns a list of applications currently loaded on the virtual host
	 * 
	 * <p>
	 * This method returns the name of every application currently loaded, as
	 * a List of String objects.
	 * </p>
	 *
	 * @return A List of names of all applications currently loaded on this virtual host
	 * */
	public List getApplicationNames();

	public List getApplicationFolderNames();

	/**
	 * Returns true if the named application exists on the virtual host
	 * 
	 * <p>
	 * This method returns whether the given application name exists or not.
	 * </p>
	 *
	 * @return true if the named application exists, and false if not
	 * */
	public boolean applicationExists(String applicationName);

	/**
	 * Gets the RTPContext object for the virtual host, which contains RTSP/RTP settings and constants.
	 *
	 * @return RTPContext object for the virtual host.
	 */
	public RTPContext getRTPContext();

	/**
	 * Gets the HTTPStreamerContext object for the virtual host, which contains HTTP streaming constants.
	 *
	 * @return HTTPStreamerContext object for the virtual host.
	 */
	public HTTPStreamerContext getHTTPStreamerContext();

	/** @exclude */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	/** @exclude */
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	/** @exclude */
	public AuthenticationList getAuthenticationList();

	/** @exclude */
	public int getIdleMinimumWaitTime();

	/** @exclude */
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	/** @exclude */
	public IdleWorkersUtil getIdleWorkers();

	/** @exclude */
	public boolean isShuttingDown();

	/** @exclude */
	public void setShuttingDown(boolean isShuttingDown);

	/** @exclude */
	public void reparentClient(IClient idleClient);

	/** @exclude */
	public java.util.Properties getDynamicLogProperties();

	/** @exclude */
	public void setDynamicLogProperties(Properties dynamicLogProperties);

	/** @exclude */
	public void shutdownApplication(String appName);

	/** @exclude */
	public void unbindAllHostPorts();

	/** @exclude
	 * Suspends all host ports so no new connections will be accepted.
	 */
	public void suspendAllHostPorts();

	/** @exclude */
	public void closeHostPort(HostPort hostPort, boolean bWaitForClose);

	/** @exclude */
	public boolean isSuspended();

	/** @exclude */
	public boolean touchApplicationInstance(String appName);

	/** @exclude */
	public boolean touchApplicationInstance(String appName, String instanceName);

	/** @exclude */
	public boolean startApplicationInstance(String appName);

	/** @exclude */
	public boolean startApplicationInstance(String appName, String instanceName);

	/** @exclude */
	public UDPTransportManager getUDPTransportManager();

	/** @exclude */
	public HTTPStreamerList getHTTPStreamerList();

	/** @exclude */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID);

	/** @exclude */
	public void putHTTPStreamerAdapter(String adapterID, IHTTPStreamerAdapter streamerAdapter);

	/** @exclude */
	public List<String> getHTTPStreamerAdapterIDs();

	/** @exclude */
	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	/** @exclude */
	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	/** @exclude */
	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	/** @exclude */
	public List<StartupStream> getStartupStreams();

	public void addStartupStream(StartupStream startupStream);

	/** @exclude */
	public boolean isStartStarupStreams();

	/** @exclude */
	public void setStartStarupStreams(boolean startStartupStreams);

	/** @exclude */
	public void startStartupStreams();

	/** @exclude */
	public void stopStartupStreams();

	/** @exclude */
	public boolean createApplication(String applicationName, String applicationType, String xmlBlob);

	/** @exclude */
	public boolean removeApplication(String applicationName);

	/** @exclude */
	public String readVHostConfig(String configType);

	/** @exclude */
	public boolean writeVHostConfig(String configType, String xmlBlob);

	/** @exclude */
	public DvrRecorderList getDvrRecorderList();

	/** @exclude */
	public DvrStoreList getDvrStoreList();

	/** @exclude */
	public int getMediaReaderContentType(String filePath);

	/** @exclude */
	public void getProtocolUsage(boolean[] protocolUsage);
}
