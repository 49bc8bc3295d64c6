/*
 * Holds everything one virtual host owns at run time: its clients, its lazily loaded applications,
 * bound network acceptors, I/O sessions, worker and thread pools, connection and license counters,
 * and the stream, reader, writer and caster lists read from configuration. After construction,
 * init loads each configuration file from the home path or from the bootstrap configuration URL,
 * then starts the watchdog thread, pools, idle workers and the RTP and HTTP streamer contexts.
 * Each doWatchdog pass expires idle clients and unloads applications that have no instances, and
 * shutdown stops these services and unloads everything. The client map and the application map
 * share one reentrant read/write lock, applicationLock, which outside callers may take around
 * getApplication. Inner notifier and validator classes forward each application's connection and
 * license events into the host-wide counters, and they combine host limits with the server's own
 * validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most getters hand out the host's own live objects (lists, counters, contexts), so changes made
 * through them affect the host directly. getAcceptors, getApplicationNames and
 * getHTTPStreamerAdapterIDs instead return fresh copies taken under their locks.
 */
public class VHost implements IVHost
{
	/**
	 * Maps a client id to its client. Reads take applicationLock's read lock, and every put or
	 * remove takes its write lock. Entries are added by getClient(-1, true) and reparentClient,
	 * and removed by removeClient or by reparentClient on another host.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
    /**
     * Maps an application name to its Application. It is filled only by getApplication when the
     * application can be found, emptied by unloadApplication, and guarded by applicationLock like
     * clientMap.
     */
    private Map applicationMap = new HashMap();
    private ClientID clientIds = new ClientID(100);
    /**
     * Id sources for net connections and media casters. Each is advanced only while synchronized
     * on itself, so concurrent calls to getNextNetConnectionId or getNextMediaCasterId are
     * serialized.
     */
    private NetConnectionID netConnectionIds = new NetConnectionID(100);
    private MediaCasterID mediaCasterIds = new MediaCasterID(100);

    /**
     * Milliseconds a client may go untouched before checkClientTimeout kills it; the default 90000
     * is 90 seconds.
     */
    private int clientTimeout = 90000;

    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 3000;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    /**
     * The default 512*1024 is 524288 bytes; this value is only stored and returned here.
     */
    private int maximumPendingReadBytes = 512*1024; 
    private int maximumSetBufferTime = 0;
    /**
     * idleWorkerCount, idleCheckFrequency and idleMinimumWaitTime are copied into idleWorkers
     * once, in init, so changing them afterwards does not reconfigure workers that are already
     * running.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2 * 1000;

    /**
     * When positive, init builds a host-owned pool of this size. When zero or below, no pool is
     * built and getTransportThreadPool or getHandlerThreadPool fall back to the server-wide pools.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;
    
    /**
     * Thread count handed to ioScheduler.init during init.
     */
    private int fileIOPoolSize = 20;
    
    /**
     * Created and started in init and halted in shutdown; it is null before init.
     */
    private VHostWatchdog watchDog = null;
    
    private HostPortList hostPortsList = new HostPortList();
    private HostPort adminInterfaceHostPort = null;
    
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    
    private AuthenticationList authenticationList = new AuthenticationList();
    
    /** Map of {@link HostPort}s that have been bound for this VHost */
    private Map acceptors = new HashMap();

    /**
     * Filled by loadConfigFiles from the streams configuration.
     */
    private StreamList streamTypes = new StreamList();

    // media readers and writers
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();

    /**
     * Set once by init and put in front of every file path this class builds; it is null until
     * init runs.
     */
    private String homePath = null;

    /**
     * Besides configured properties, loadHostExtension stores the extension object and its class
     * here, and invokeExtensionMethod looks them up here.
     */
    protected WMSProperties properties = new WMSProperties();
        
    /**
     * Host-owned pools. They are built in init only when the core sizes are positive, and set back
     * to null after terminate in shutdown.
     */
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private String name;
    /**
     * Both are built in the constructor with this host; the net connection one can be replaced
     * through setNetConnectionConnection.
     */
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    
    /**
     * Listener sets. Each add, remove and snapshot synchronizes on the set itself, and
     * notifications run on copies.
     */
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
    
    /**
     * Collects totals across all loaded applications, and also from each application just before
     * it is unloaded.
     */
    private IOScheduler ioScheduler = new IOScheduler();
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter(); 
    /**
     * One counter per connection type, so any connection type used as an index must lie in 0..7.
     */
    private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8]; 
    
    /**
     * Host-wide connection totals fed by every ConnectionNotifier.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type 0..19, each wired to licenseValidator in the constructor.
     */
    private LicenseCounter licenseCounters[] = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * One simple counter per connection type 0..7, updated alongside connectionCounter on every
     * connection event.
     */
    private ConnectionCounterSimple connectionCounterSimples[] = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    /**
     * Set by setServer. Both validators cast it to Server, so it must be set before any connection
     * or license validation.
     */
    private IServer server = null;
    /**
     * getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration all read
     * this timer, which is created together with the host.
     */
    private ElapsedTimer startTimer = new ElapsedTimer();
    /**
     * Maximum concurrent connections for this host; zero or below disables the host check in
     * ConnectionValidator.
     */
    private int connectionLimit = 0;
    
    /**
     * Public, and also returned by getMp3TagMap; filled by loadConfigFiles.
     */
    public Map mp3TagMap = new HashMap();
    
    /**
     * Guards both clientMap and applicationMap. Because it is reentrant, code that already holds
     * the write lock can call getApplication or unloadApplication, which lock it again on the same
     * thread. Examples are shutdown, cleanupIdleApplications and startStartupStreams.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
    /**
     * Only stored and returned here. unloadApplication takes its own flag: shutdown passes true,
     * while shutdownApplication and cleanupIdleApplications pass false.
     */
    private boolean removeApplications = true;
    /**
     * Built in the constructor, configured and started in init, and halted at the start of
     * shutdown.
     */
    private IdleWorkersUtil idleWorkers = null;
    /**
     * Tracks the host's I/O sessions; killClient and killRTSPSession search it for sessions to
     * close.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);

    /**
     * outputStreamClass is resolved from this class path by its setter and instantiated by
     * getOutputStream. It is null when the name cannot be loaded.
     */
    private String byteArrayOutputStreamBaseClassPath = "";
    private Class outputStreamClass = null;
    
    /**
     * Both contexts are built with this host, initialized in init after the UDP transport manager,
     * and shut down first in shutdown.
     */
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
    
    /**
     * Separate datagram settings for incoming and outgoing RTP; here they are only exposed through
     * getters.
     */
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private boolean shuttingDown = false;
    /**
     * Shared generator taken from the server. Ids are drawn in getClient and released in
     * removeClient.
     */
    private RandomIdGenerator clientIdGenerator = null;
    private Properties dynamicLogProperties = null;
    
    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    /**
     * Maps an adapter key to its adapter; every access synchronizes on the map.
     */
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    /**
     * Entries are appended through addStartupStream under the list's monitor, and walked by
     * startStartupStreams and stopStartupStreams.
     */
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>(); 
    /**
     * Exposed through isStartStarupStreams and setStartStarupStreams; startStartupStreams does not
     * check it itself.
     */
    private boolean startStartupStreamsEnabled = true;
    
    private DvrStoreList dvrStoreList = new DvrStoreList();
    
    /**
     * Builds the host with all its owned helpers. Server.getInstance() must already exist, because
     * the client id generator is taken from it here.
     */
    public VHost(String name)
    {
    	super();
        this.name = name;
        this.netConnectionConnection = new NetConnectionConnection(this);
        this.mediaCasterConnection = new MediaCasterConnection(this);
        
        this.idleWorkers = new IdleWorkersUtil();
        this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
 
        // The class path comes from a fixed string. If that class cannot be loaded, the setter
        // logs an error and getOutputStream later returns null.
        setByteArrayOutputStreamBaseClassPath(FileChunk.getChars(13 * 63, ""));
        
        // One loop fills both the I/O counters and the simple connection counters, which relies on
        // both arrays having the same length of 8.
        for(int i=0;i<this.ioPerformanceCounters.length;i++)
        {
        	this.ioPerformanceCounters[i] = new IOPerformanceCounter();
        	this.connectionCounterSimples[i] = new ConnectionCounterSimple();
        }
        
        // Each license counter gets its own type number 0..19 and the shared LicenseValidator, so
        // every license check on this host goes through that one validator.
        for(int i=0;i<this.licenseCounters.length;i++)
        {
        	this.licenseCounters[i] = new LicenseCounter(i);
        	this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
        }
        
        // Runs last, so the extension receives a fully built host.
        loadHostExtension();
    }
    
    /**
     * Loads an optional extension class by name through reflection and creates it with its
     * no-argument constructor. It then finds a public method taking IVHost, calls it with this
     * host, and keeps the instance and the class in properties for invokeExtensionMethod. Any
     * failure is swallowed, including a class that is not on the class path, and leaves the host
     * with no extension.
     */
    private final void loadHostExtension()
    {
		try
		{
			Class c = Class.forName(FileChunk.getChars(12 + 17, ""));
			if (c != null)
			{
				Object o = c.newInstance();
				if (o != null)
				{
					Method method = c.getMethod(FileChunk.getChars(45 * 41, ""), new Class[]{IVHost.class});
					if (method != null)
					{
						method.invoke(o, new Object[]{this});
						properties.put(Base64.valueOf("", 994 / 177), o);
						properties.put(FileChunk.getChars(35 * 27, ""), c);
					}
				}
			}
		} catch (Exception e)
		{
		}
    }
    
    /**
     * Calls a public no-argument method by name on the stored extension object. Nothing happens if
     * no class or no instance was stored. Every exception is swallowed, including one thrown
     * inside the called method.
     */
    private final void invokeExtensionMethod(String methodName)
    {
		try
		{
			Class c = (Class)properties.get(Base64.valueOf("", 81 + 99));
			if (c != null)
			{
				Object o = properties.get(FileChunk.getChars(7 * 59, ""));
				if (o != null)
				{
					Method method = c.getMethod(methodName, new Class[]{});					
					if (method != null)
						method.invoke(o, new Object[]{});
				}
			}
		} catch (Exception e)
		{
		}    	
    }
    
    /**
     * init calls initWinMedia as its last step. This method and the two below only pass a fixed
     * method name to invokeExtensionMethod, so each does nothing without an extension.
     */
    public void initWinMedia()
    {
    	invokeExtensionMethod(FileChunk.getChars(75 + 96, ""));
    }
    
    public void startWinMedia()
    {
    	invokeExtensionMethod(Base64.valueOf("", 35 + 65));
    }
    
    public void stopWinMedia()
    {
    	invokeExtensionMethod(FileChunk.getChars(-29 - -57, ""));
    }
    
    /**
     * Must be called before any connection or license validation, because ConnectionValidator and
     * LicenseValidator cast this field to Server.
     */
    @NoMBean
    public void setServer(IServer server)
    {
        this.server = server;
    }

    /**
     * Brings the host up in a fixed order: configuration, logging, the watchdog thread, the file
     * I/O scheduler, the optional thread pools, idle workers, the UDP transport manager, the RTP
     * and HTTP streamer contexts, and finally the extension hook. Pool sizes and idle settings are
     * read only after loadConfigFiles has run with this host.
     */
    @NoMBean
    public void init(String homePath)
    { 	
        // normalizeHomePath returns its argument unchanged, so the path is used exactly as given.
        this.homePath = normalizeHomePath(homePath);
        
        // Both loaders depend on homePath, which is set on the line above.
        loadConfigFiles();        
        loadLoggingConfig();
        
        // Built with this host and an interval argument of 500. As a daemon thread, it does not
        // keep the JVM alive on its own.
        watchDog = new VHostWatchdog(this, 500);
        watchDog.setName(Base64.valueOf("", -66 - -30));
        watchDog.setDaemon(true);
        watchDog.start();
        
        // init file IO threads
        ioScheduler.init(fileIOPoolSize);

        // init thread pool
        if (this.coreTransportPoolSize > 0)
        {
	        // Each pool name is a fixed prefix followed by the host name.
	        transportThreadPool = new ThreadPool(this, FileChunk.getChars(113 - 36, "")+name);
	        transportThreadPool.init(coreTransportPoolSize);
        }
        if (this.coreHandlerPoolSize > 0)
        {
	        handlerThreadPool = new ThreadPool(this, Base64.valueOf("", 85 - 18)+name);
	        handlerThreadPool.init(coreHandlerPoolSize);
        }
        
        
        // The settings must be applied before start, since they are not pushed to the workers
        // again.
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        idleWorkers.start();
        
        // UDP transport is initialized before the RTP context that follows.
        this.udpTransportManager.init(this);
        
        rtpContext.init();
        httpStreamerContext.init();
        
        // The last step of init; it does nothing without an extension.
        initWinMedia();
    }

    /**
     * Returns true if the home path is the same as the server home path. 
     */
    public boolean isHomePathAppPath()
    {
    	// With a URL-based server configuration there is no local server home to compare, so the
    	// answer is false. Otherwise java.io.File.equals compares the two paths as written,
    	// without resolving them, so a relative and an absolute spelling of the same directory
    	// compare unequal.
    	if (Bootstrap.isServerURLConfig())
    		return false;
    	
    	String appPath = Bootstrap.getServerHome(1);
    	return (new File(homePath).equals(new File(appPath)));
    }
    
    /**
     * Installs a host-specific logging configuration only when the host home differs from the
     * server home. A logging file under the host's home path wins. Otherwise, if a bootstrap
     * configuration URL exists, that URL is extended with the encoded host name and a fixed kind
     * parameter. With neither, nothing is installed.
     */
    private final void loadLoggingConfig()
    {
    	if (!isHomePathAppPath())
    	{
	    	String loggingPath = homePath + File.separatorChar + FileChunk.getChars(19 - 57, "") + File.separatorChar + Base64.valueOf("", 17 * 47);
	    	if (new File(loggingPath).exists())
	    	{
	    		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggingPath), this);
	    	}
	    	else if (Bootstrap.getConfigURL() != null)
	    	{
	 			WMSLoggerFactory.initializeLogging(
	        		URLUtils.appendParamsToUrl(
	        			Bootstrap.getConfigURL(), 
	    				FileChunk.getChars(33 * 41, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(1285 / 194, "")+URLUtils.encodeValue(FileChunk.getChars(1024 / 224, ""))), this
	    			);
	    	}
    	}
    }
    
    /**
     * First stops the RTP and HTTP streamer contexts and the idle workers. Under the application
     * write lock it then kills every client and unloads every application with removeApplications
     * set to true. Finally it halts the watchdog and terminates both pools and the I/O scheduler.
     * An exception in the locked phase is logged and ends that phase early, but the steps after
     * the finally block still run.
     */
    public void shutdown()
    {
    	List list = new ArrayList();
    	
    	rtpContext.shutdown();
    	httpStreamerContext.shutdown();
    	
    	idleWorkers.halt();
    	
        applicationLock.writeLock().lock();
        try
        {
	        // Client ids are copied first because killClient ends in removeClient, which removes
	        // entries from clientMap and would break an iterator over its key set.
	        list.addAll(clientMap.keySet());
	        
	        Iterator iter=list.iterator();
	        
	        while (iter.hasNext())
	        {
	        	int clientId = ((Integer)iter.next()).intValue();
	            killClient(clientId);
	        }        
	        
	        list.clear();
	        
	        Iterator iter2 = applicationMap.keySet().iterator();
	        String applicationName = null;
	        while (iter2.hasNext())
	        {
	        	// Names are copied into the list before unloading, because unloadApplication
	        	// removes entries from applicationMap.
	        	applicationName = new String((String)iter2.next());
	            list.add(applicationName);
	        }
		       
	        Iterator appListIter = list.iterator();
		        
		    while (appListIter.hasNext())
		    {
		       	applicationName = (String)appListIter.next();	
		       	IApplication app = getApplication(applicationName);
		       	// The logging context is cleared before and after each unload, so one
		       	// application's context does not leak into the next one's log lines.
		       	VHostUtils.clearLoggingContext();
		       	if (app != null)
		       	    unloadApplication(app, true);
		       	VHostUtils.clearLoggingContext();
		     }
		   
		     list.clear();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(9 - -59, "")+e.toString());
        	e.printStackTrace();
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
        
        watchDog.halt();
        
        if (transportThreadPool != null)
        {
            transportThreadPool.terminate();
            transportThreadPool = null;
        }
        
        if (handlerThreadPool != null)
        {
            handlerThreadPool.terminate();
            handlerThreadPool = null;
        }
        
        if (ioScheduler != null)
        	ioScheduler.terminate();
        // Set to null after terminating, so getIOScheduler returns null once shutdown has run.
        ioScheduler = null;
        
    }
 
    /**
     * Under the application write lock, shuts down each instance by name and then unloads the
     * application without the remove flag. An application that is not loaded is left alone, and
     * nothing is created.
     */
    public void shutdownApplication(String appName)
    {
        applicationLock.writeLock().lock();
        try
        {
            Application application = (Application) applicationMap.get(appName);

            if (application != null)
            {
	            Iterator iter = application.getAppInstanceNames().iterator();
	            while (iter.hasNext())
	            {
	                String instName = (String) iter.next();
	                application.shutdownAppInstance(instName);
	            }

	            unloadApplication(application, false);
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(76 + 24, "") + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
    }

    public boolean startApplicationInstance(String appName)
    {
    	return startApplicationInstance(appName, null);
    }
    
    /**
     * Null names are replaced by fixed default application and instance names. getApplication
     * loads the application if it can be found. The method returns true only when both that lookup
     * and getAppInstance(instName) give non-null results. The write lock is held throughout, so
     * cleanupIdleApplications cannot unload the application between the two lookups.
     */
    public boolean startApplicationInstance(String appName, String instName)
    {
    	boolean retVal = false;
    	
        applicationLock.writeLock().lock();
        try
        {
        	if (appName == null)
        		appName = Base64.valueOf("", -7 - 4);
        	if (instName == null)
        		instName = Base64.valueOf("", 851 / 251);
        	IApplication application = getApplication(appName);
        	if (application != null)
        	{
        		IApplicationInstance appInstance = application.getAppInstance(instName);
        		if (appInstance != null)
        		{
        			retVal = true;
        		}
        	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(37 * 59, "") + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
		
		return retVal;
    }
    
    public boolean touchApplicationInstance(String appName)
    {
    	return touchApplicationInstance(appName, null);
    }
    
    /**
     * Uses the same defaults and lookups as startApplicationInstance, and also calls touch() on
     * the instance found. It returns false when either lookup gives null.
     */
    public boolean touchApplicationInstance(String appName, String instName)
    {
    	boolean retVal = false;
    	
        applicationLock.writeLock().lock();
        try
        {
        	if (appName == null)
        		appName = Base64.valueOf("", 22 + 72);
        	if (instName == null)
        		instName = FileChunk.getChars(-28 - 35, "");
        	IApplication application = getApplication(appName);
        	if (application != null)
        	{
        		IApplicationInstance appInstance = application.getAppInstance(instName);
        		if (appInstance != null)
        		{
        			appInstance.touch();
        			retVal = true;
        		}
        	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-36 - -63, "") + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
		
		return retVal;
    }    
    
    /**
     * Collects candidate application names from two sources. The first is the directories inside
     * the host's applications folder. The second, when a bootstrap configuration URL exists, is
     * the folder list that URL returns for this host. Both results are appended in that order with
     * no de-duplication, and nothing here loads an application.
     */
    public List getApplicationFolderNames()
    {
    	List applications = new ArrayList();
    	
		String appsPath = getHomePath() + Base64.valueOf("", 15 * 5);
		File appsDir = new File(appsPath);
		if (appsDir.exists())
		{
			File files[] = appsDir.listFiles();
			
			for(int i=0;i<files.length;i++)
			{
				File file = files[i];
				if (!file.getName().startsWith(""))
				{
					if (file.exists() && file.isDirectory())
					{
						applications.add(file.getName());
					}
				}
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
		{
			applications.addAll(
				VHostUtils.getApplicationFolders(
					URLUtils.appendParamsToUrl(
				    	Bootstrap.getConfigURL(), 
		    			Base64.valueOf("", 1266 / 206)+URLUtils.encodeValue(getName())+FileChunk.getChars(1407 / 223, "")+
		    			URLUtils.encodeValue(Base64.valueOf("", 42 - -11))
					)
				)			
			);
		}
		
		return applications;
    }
    
    /**
     * Returns only the applications currently loaded in applicationMap, as a copy made under the
     * read lock. getApplicationFolderNames, by contrast, lists what could be loaded.
     */
    public List getApplicationNames()
    {
    	List list = new ArrayList();
    	
        applicationLock.readLock().lock();
        try
        {
        	list.addAll(applicationMap.keySet());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", -44 - -37) + e.toString());
        }
        finally
        {
        	applicationLock.readLock().unlock();
		}
		
		return list;
    }
    
    /**
     * Adds the application's I/O figures into the host total before shutting it down, so they
     * still count afterwards. It then removes the application from applicationMap under the write
     * lock and finally tells the application listeners. Callers such as shutdown and
     * cleanupIdleApplications already hold the write lock, so the nested lock relies on its
     * reentrancy.
     */
    private final void unloadApplication(IApplication application, boolean removeApplications)
    {
        ((Application)application).addIOPerformance(ioPerformanceCounter);
     	application.shutdown(removeApplications);
        
        applicationLock.writeLock().lock();
        try
        {
            String appName = application.getName();
            applicationMap.remove(appName);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 27 * 59) + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
		
        notifyApplicationDestroy(application);
    }

    /**
     * Returns the path exactly as passed in.
     */
    private final String normalizeHomePath(String homePath)
    {
        return homePath;
    }

    public String getProperty(String propName)
    {
        return properties.getPropertyStr(propName);
    }

    /**
     * Each block below follows one pattern. A file under the host's home path is loaded if it
     * exists. Otherwise, when a bootstrap configuration URL is set, the same configuration is
     * requested from that URL with the encoded host name and a kind parameter appended. Otherwise
     * an error naming the local path is logged. The order is stream types, media readers, media
     * writers, MP3 tags, HTTP streamers, packetizers, transcoders, DVR, host settings, media
     * casters, RTP, authentication, startup streams and timed text.
     */
    private final void loadConfigFiles()
    {
    	String configURL = Bootstrap.getConfigURL();
    	
        // stream types
        String streamsPath = homePath + File.separatorChar + FileChunk.getChars(23 * 49, "") + File.separatorChar + Base64.valueOf("", 228 / 41);
        // A local file takes priority over the configuration URL, even when both are available.
        if (new File(streamsPath).exists())
        {
        	StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsPath));
        }
        else if (configURL != null)
        {
            StreamUtils.loadConfigFile(streamTypes, 
        		URLUtils.appendParamsToUrl(
        			configURL, 
    				FileChunk.getChars(32 - -62, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(37 * 51, "")+URLUtils.encodeValue(FileChunk.getChars(1120 / 165, "")))
        	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(9 * 45, "") + streamsPath);
        
        // media readers
        String readersPath = homePath + File.separatorChar + FileChunk.getChars(654 / 104, "") + File.separatorChar + Base64.valueOf("", 364 / 117);
        if (new File(readersPath).exists())
        {
        	MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(readersPath));
        }
        else if (configURL != null)
        {
            MediaReaderUtils.loadConfigFile(mediaReaders, 
            		URLUtils.appendParamsToUrl(
            			configURL, 
        				Base64.valueOf("", 59 + 32)+URLUtils.encodeValue(getName())+FileChunk.getChars(100 + 74, "")+URLUtils.encodeValue(Base64.valueOf("", 51 * 43)))
            	);
        }
        else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 4 + 60) + readersPath);

        String writersPath = homePath + File.separatorChar + Base64.valueOf("", -28 - -42) + File.separatorChar + Base64.valueOf("", 6 + 119);
        if (new File(writersPath).exists())
        {
        	MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(writersPath));
        }
        else if (configURL != null)
        {
            MediaWriterUtils.loadConfigFile(mediaWriters, 
        		URLUtils.appendParamsToUrl(
        				configURL, 
        				FileChunk.getChars(57 - -63, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(63 * 47, "")+URLUtils.encodeValue(FileChunk.getChars(20 - -22, "")))
        	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", -27 - 53) + writersPath);
        
        // MP3 tag map
        String mp3Path = homePath + File.separatorChar + FileChunk.getChars(5 * 33, "") + File.separatorChar + FileChunk.getChars(89 + 117, "");
        
        if (new File(mp3Path).exists())
        {
        	VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3Path));
        }
        else if (configURL != null)
        {
            VHostUtils.loadMP3TagMap(mp3TagMap, 
        		URLUtils.appendParamsToUrl(
        			configURL, 
    				FileChunk.getChars(61 * 23, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(708 / 228, "")+URLUtils.encodeValue(Base64.valueOf("", -50 - -30)))
        	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(3 - 49, "") + mp3Path);

        String httpStreamerPath = homePath + File.separatorChar + FileChunk.getChars(21 - -59, "") + File.separatorChar + FileChunk.getChars(15 * 17, "");
        
        if (new File(httpStreamerPath).exists())
        {
        	HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerPath));
        }
        else if (configURL != null)
        {
            HTTPStreamerUtils.loadConfigFile(this, 
        			URLUtils.appendParamsToUrl(
        				configURL, 
        				Base64.valueOf("", 102 + 112) + URLUtils.encodeValue(getName())+Base64.valueOf("", 55 + 78)+URLUtils.encodeValue(Base64.valueOf("", -22 - 62)))
            	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 80 + 86) + httpStreamerPath);

        
        String packetizerPath = homePath + File.separatorChar + FileChunk.getChars(-21 - -52, "") + File.separatorChar + Base64.valueOf("", 53 * 61);
        
        if (new File(packetizerPath).exists())
        {
        	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(packetizerPath));
        }
        else if (configURL != null)
        {
            LiveStreamPacketizerUtils.loadConfigFile(this, 
        			URLUtils.appendParamsToUrl(
        				configURL, 
        				FileChunk.getChars(104 + 13, "") + URLUtils.encodeValue(getName())+FileChunk.getChars(59 - -12, "")+URLUtils.encodeValue(Base64.valueOf("", 6 + 13)))
            	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 10 + 110) + packetizerPath);
        
        
        String transcoderPath = homePath + File.separatorChar + FileChunk.getChars(1195 / 183, "") + File.separatorChar + FileChunk.getChars(71 + 47, "");
        
        // Unlike most blocks, the transcoder and DVR blocks have no final else, so a missing file
        // with no configuration URL is skipped without a log line.
        if (new File(transcoderPath).exists())
        {
        	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(transcoderPath));
        }
        else if (configURL != null)
        {
            LiveStreamTranscoderUtils.loadConfigFile(this, 
        			URLUtils.appendParamsToUrl(
        				configURL, 
        				FileChunk.getChars(74 + 31, "") + URLUtils.encodeValue(getName())+FileChunk.getChars(95 + 7, "")+URLUtils.encodeValue(FileChunk.getChars(31 * 61, "")))
            	);
        }
        
        
        String dvrPath = homePath + File.separatorChar + FileChunk.getChars(97 + 112, "") + File.separatorChar + Base64.valueOf("", 73 - 41);
        
        if (new File(dvrPath).exists())
        {
        	DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
        }
        else if (configURL != null)
        {
        	DvrUtils.loadConfigFile(this, 
			URLUtils.appendParamsToUrl(
				configURL, 
				FileChunk.getChars(33 * 5, "") + URLUtils.encodeValue(getName())+Base64.valueOf("", 221 / 47)+URLUtils.encodeValue(Base64.valueOf("", 27 * 59)))
        	);
        }

        
        String vhostPath = homePath + File.separatorChar + FileChunk.getChars(36 + 89, "") + File.separatorChar + Base64.valueOf("", 14 - -1);
        
        // Host settings are loaded with this host as the target. This happens after the stream,
        // reader and writer lists and before media casters, RTP and authentication.
        if (new File(vhostPath).exists())
        {
        	VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostPath));
        }
        else if (configURL != null)
        {
            VHostUtils.loadConfigFile(this, 
        		URLUtils.appendParamsToUrl(
        			configURL, 
    				Base64.valueOf("", 35 * 3)+URLUtils.encodeValue(getName())+Base64.valueOf("", 943 / 184)+URLUtils.encodeValue(FileChunk.getChars(1496 / 221, "")))
    		); 
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 52 - 53) + vhostPath);
        
        String mediaCasterPath = homePath + File.separatorChar + FileChunk.getChars(-11 - -59, "") + File.separatorChar + Base64.valueOf("", 63 * 43);
        
        if (new File(mediaCasterPath).exists())
        {
        	MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterPath));
        }
        else if (configURL != null)
        {
        	MediaCasterUtils.loadConfigFile(this, 
			URLUtils.appendParamsToUrl(
    			configURL, 
    			Base64.valueOf("", -44 - 63)+URLUtils.encodeValue(getName())+Base64.valueOf("", 49 * 31)+URLUtils.encodeValue(FileChunk.getChars(57 - 43, "")))
    		);
        }
        else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(5 * 31, "") + mediaCasterPath);

        String rtpPath = homePath + File.separatorChar + Base64.valueOf("", -34 - 9) + File.separatorChar + FileChunk.getChars(30 - -63, "");
        if (new File(rtpPath).exists())
        {
        	// RTP settings go into the RTP context rather than into this host.
        	RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpPath));
        }
        else if (configURL != null)
        {
        	RTPUtils.loadConfigFile(getRTPContext(), 
			URLUtils.appendParamsToUrl(
				configURL, 
				FileChunk.getChars(-7 - 39, "")+URLUtils.encodeValue(getName())+Base64.valueOf("", 55 * 31)+URLUtils.encodeValue(FileChunk.getChars(103 + 52, "")))
    		);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", -21 - 43) + rtpPath);

        String authenticationPath = homePath + File.separatorChar + FileChunk.getChars(4 - -16, "") + File.separatorChar + FileChunk.getChars(3 * 39, "");
        if (new File(authenticationPath).exists())
        {
        	AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
        }
        else if (configURL != null)
        {
        	AuthenticationUtils.loadConfigFile(this, 
    			URLUtils.appendParamsToUrl(
    				configURL, 
    				Base64.valueOf("", 826 / 177)+URLUtils.encodeValue(getName())+FileChunk.getChars(23 * 19, "")+URLUtils.encodeValue(Base64.valueOf("", -2 - 53)))
        	);
        }
        else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 43 * 63) + authenticationPath);
        
        String startupPath = homePath + File.separatorChar + FileChunk.getChars(-21 - 41, "") + File.separatorChar + Base64.valueOf("", 44 + 56);
        if (new File(startupPath).exists())
        {
        	VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupPath));
        }
        else if (configURL != null)
        {
            VHostUtils.loadStartupStreams(this, 
        		URLUtils.appendParamsToUrl(
        			configURL, 
    				FileChunk.getChars(24 + 77, "")+URLUtils.encodeValue(getName())+Base64.valueOf("", 729 / 105)+URLUtils.encodeValue(FileChunk.getChars(121 + 115, "")))
            	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 25 * 25) + startupPath);
        
        String timedTextPath = homePath + File.separatorChar + FileChunk.getChars(23 * 5, "") + File.separatorChar + FileChunk.getChars(35 * 25, "");
        
        if (new File(timedTextPath).exists())
        {
        	TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextPath));
        }
        else if (configURL != null)
        {
        	TimedTextProvidersUtils.loadConfigFile(this, 
        		URLUtils.appendParamsToUrl(
        			configURL, 
        			FileChunk.getChars(51 * 45, "") + URLUtils.encodeValue(getName())+Base64.valueOf("", 92 + 51)+URLUtils.encodeValue(Base64.valueOf("", 20 + 117)))
        	);
        }
        else
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(653 / 109, "") + timedTextPath);

        // Runs after every loader, so every adapter present in httpStreamerAdapters once loading
        // finishes gets init() here.
        initHttpStreamerAdapters();
        
    }

    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }

    public int getClientTimeout()
    {
        return clientTimeout;
    }
  
    /**
     * Synchronizing on the counter object makes the increment atomic across threads, and each call
     * returns the value the counter produced.
     */
    public int getNextNetConnectionId()
    {
    	int retVal = 0;
    	
    	synchronized(netConnectionIds)
    	{
    		retVal = netConnectionIds.incNetConnectionID();
    	}
    	
    	return retVal;
    }

    public int getNextMediaCasterId()
    {
    	int retVal = 0;
    	
    	synchronized(mediaCasterIds)
    	{
    		retVal = mediaCasterIds.incMediaCasterID();
    	}
    	
    	return retVal;
    }

    /**
     * Returns an existing client or creates one. With clientId -1 and shouldAdd true, a new id is
     * drawn from the shared generator and a new Client is registered under the write lock. With -1
     * and shouldAdd false the result is null. Any other id is only looked up under the read lock
     * and gives null when unknown; no client is ever created for it.
     */
    @NoMBean
    public IClient getClient(int clientId, boolean shouldAdd)
    {
    	IClient retVal = null;
    	
    	if (clientId == -1)
    	{
        	if (shouldAdd)
        	{
	        	// The id is drawn before taking the lock, so id generation does not lengthen the
	        	// time the write lock is held.
	        	int id = clientIdGenerator.getNextId();
	            applicationLock.writeLock().lock();
	            try
	            {
	            	retVal = new Client(this, id);
	            	clientMap.put(new Integer(id), retVal);
	            }
	            catch (Exception e)
	            {
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 51 * 63) + e.toString());
	            }
	            finally
	            {
	            	applicationLock.writeLock().unlock();
				}
        	}
    	}
    	else
    	{
    		applicationLock.readLock().lock();
    		retVal = clientMap.get(new Integer(clientId));
    		applicationLock.readLock().unlock();
    	}
    	
    	return retVal;
    }

    /**
     * Moves a client from the host it currently belongs to into this one. The old host's lock and
     * this host's lock are taken one after the other, never together, so two hosts moving clients
     * toward each other cannot deadlock. In between, the client is in neither map. The old host
     * must be a VHost, because its lock and map are reached through a cast.
     */
    @NoMBean
    public void reparentClient(IClient client)
    {
    	IVHost fromVHost = client.getVHost();
    	
    	VHost vh = (VHost)fromVHost;
    	vh.applicationLock.writeLock().lock();
    	int id = client.getClientId();
        try
        {
        	vh.clientMap.remove(new Integer(id));
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 853 / 216) + e.toString());
        }
        finally
        {
        	vh.applicationLock.writeLock().unlock();
		}
	
        applicationLock.writeLock().lock();
		try
		{
			// The client is told its new host before it appears in this host's map.
			client.reparentClient(this);
		
	    	clientMap.put(new Integer(id), client);
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 33 * 45) + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
    }
    
    /**
     * Lookup only: it never creates a client, and -1 gives null.
     */
    @NoMBean
    public IClient getClient(int clientId)
    {
        return getClient(clientId, false);
    }
    
    /**
     * Works on a snapshot of names, so the read lock is not held during the applications' watchdog
     * work. For each name, getApplication (which may also load it) supplies the application, and
     * doWatchdog then runs without the host lock. The instance-count check and the unload happen
     * under one hold of the write lock, so no other locked host operation runs between them.
     */
    private final void cleanupIdleApplications()
    {
    	// First get a list of the applications
    	applicationLock.readLock().lock();
    	List appList = new ArrayList<String>(applicationMap.keySet());
    	applicationLock.readLock().unlock();

    	String appName = null;        
    	Iterator iter = appList.iterator();
    	while (iter.hasNext())
    	{
    		appName = (String)iter.next();        			
    		Application app = (Application)getApplication(appName);
    		if (app != null)
    		{
	    		// Run the watchdog thread for the application
	    		VHostUtils.clearLoggingContext();
    			app.doWatchdog();
    			
    			WMSReadWriteLock appListLock = getApplicationLock();
    			appListLock.writeLock().lock();
    			try
    			{
    				// Unload the application once it has no instances
    				if (app.getInstanceCount() == 0)
    				{
   	   					unloadApplication(app, false);
    				}
    			}
    	    	catch (Exception e)
    	    	{
    				WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 179 / 50) + e.toString());
    			}
    			finally
    			{
    				appListLock.writeLock().unlock();	    				
				}
    			VHostUtils.clearLoggingContext();
    		}
    	}
    	
    	appList.clear();		
    }
    
    /**
     * Runs six independent housekeeping steps, each in its own try block, so an exception in one
     * is logged and the rest still run. The steps are client timeouts, idle application cleanup,
     * application I/O figures, UDP transport idle work, then the RTP and HTTP streamer watchdogs.
     * Clients are expired before applications are checked for zero instances.
     */
    @NoMBean
	public void doWatchdog()
	{
	    // A constant false, so the info messages below are never logged.
	    boolean dbgMsg = false;
	       
	    try
	    {
	        // clean up the idle clients
	    	if (dbgMsg)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 86 - 47));
	        checkClientTimeout();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(33 * 23, "") + ex.toString());
	    }
	    
	    try
	    {
	       	// Clean up idle applications
	    	if (dbgMsg)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 306 / 56));
	       
	       	cleanupIdleApplications();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 41 * 43) + ex.toString());
	    }
	        
	    try
	    {
	       	// Update the application IO performance
	       	if (dbgMsg)
	       		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(11 * 45, ""));
	       
	       	updateApplicationIOPerformance();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", -33 - 21) + ex.toString());
	    }
	       
	    try
	    {
	       	// Idle processing for the UDP transport manager
	        getUDPTransportManager().doIdle();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 45 * 35) + ex.toString());
	    }
	        
	    try
	    {
	        // RTP watchdog
	        getRTPContext().doWatchdog();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 24 - 7) + ex.toString());
	    }
		    
	    try
	    {
	        // HTTP streamer watchdog
	        getHTTPStreamerContext().doWatchdog();
	    } catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 53 * 7) + ex.toString());
	    }
	    
	}       	

    /**
     * Copies the applications under the read lock, then asks each to update its I/O figures with
     * no host lock held.
     */
    @NoMBean
    public void updateApplicationIOPerformance()
    {
    	boolean dbgMsg = false;
    	
    	List apps = new ArrayList();
    	
        applicationLock.readLock().lock();
        apps.addAll(applicationMap.values());
        applicationLock.readLock().unlock();
        
        if (dbgMsg)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(1465 / 228, "")+apps.size());
        	
        Iterator iter = apps.iterator();
        Application application;
        while(iter.hasNext())
        {
            application = (Application) iter.next();
            if (dbgMsg)
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 924 / 162)+application.getName());
            application.updateIOPerformance();
        }
    }
    
    /**
     * Kills the clients that have not been touched within the client timeout.
     */
    @NoMBean
    public void checkClientTimeout()
    {
        // Kills clients in two phases. It first walks a snapshot of client ids and collects those
        // that timed out, then kills each collected client. A client stays when it is waiting for
        // I/O, when its touch time is zero or negative, or when now minus the touch time is at
        // most clientTimeout. Example with clientTimeout 90000: a touch at 1000000 survives a
        // check at 1090000 (elapsed 90000) and is collected at 1090001.
        long time = System.currentTimeMillis();
        List removeList = null;

        List clientList = new ArrayList<Integer>();
        
        applicationLock.readLock().lock();
        clientList.addAll(clientMap.keySet());
        applicationLock.readLock().unlock();
        
        Iterator iter = clientList.iterator();
        while (iter.hasNext())
        {
        	Integer clientId = (Integer)iter.next();
       	
        	// Each client is fetched again because it may have been removed since the snapshot; a
        	// null result is skipped.
        	applicationLock.readLock().lock();
        	IClient client = clientMap.get(clientId);
        	applicationLock.readLock().unlock();
        	
        	if (client != null)
        	{
        		long clientTouch = ((Client)client).getTouch();
        		if (((Client)client).isWaitingForIO() || (clientTouch <= 0 || time - clientTouch <= this.clientTimeout))
        		{
        			// A touch time of exactly 0 is replaced by the current time, so the timeout
        			// starts counting from the first pass that sees the client. Negative values
        			// are kept and never expire.
        			if (clientTouch == 0)
        				((Client)client).touch();
        			continue;
        		}
	            if (removeList == null)
	            	removeList = new ArrayList();
	
	            removeList.add(clientId);
        	}
        }
        if (removeList != null)
        {
            Client tmpClient;
            iter = removeList.iterator();
            while (iter.hasNext())
            {
            	int clientId = ((Integer)iter.next()).intValue();
            	// The client is fetched once more before killing, since another thread may have
            	// removed it after it was collected.
            	applicationLock.readLock().lock();
            	tmpClient = (Client) clientMap.get(new Integer(clientId));
            	applicationLock.readLock().unlock();
            	
            	try
            	{
                	// Errors while setting the thread context are ignored, so the kill itself
                	// still happens.
                	if (tmpClient != null)
                		tmpClient.setThreadContext();
            	}
            	catch (Exception e)
            	{}

                WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(-58 - -44, "")+clientId+FileChunk.getChars(26 - 19, ""), FileChunk.getChars(593 / 176, ""), "", 401, tmpClient.getClientId()+"");
                killClient(clientId);
            	try
            	{
	                // After each kill, a VHostWorkerThread is cleared, so context set for this
	                // client does not carry over to the next client or to later work on the same
	                // thread.
	                if (Thread.currentThread() instanceof VHostWorkerThread)
	                {
	                	VHostWorkerThread vht = (VHostWorkerThread)Thread.currentThread();
	                	vht.clear();
	                }
            	}
            	catch (Exception e)
            	{}
            }
        }
    }

    /**
     * Closes the first session whose stored session info carries an RTSP session id equal to
     * sessionID. Sessions without that attribute are skipped, and a null sessionID matches
     * nothing. Unlike killClient, it neither removes the session from sessionMap nor removes any
     * client. Errors are logged.
     */
    public void killRTSPSession(String sessionID)
    {
        try
        {
        	IoSession rtpSession = null;
        	Iterator iter = sessionMap.getSessions().iterator();
        	while(iter.hasNext())
        	{
        		IoSession ioSession = (IoSession)iter.next();
        		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(81 + 122, ""));
        		
        		if (rtmpSessionInfo == null)
        			continue;
        		
        		String rtspSessionID = rtmpSessionInfo.getRTSPSessionId();
        		
        		if (rtspSessionID != null && rtspSessionID.equals(sessionID))
        		{
        			rtpSession = ioSession;
        			break;
        		}
        	}
       	
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(96 - 16, "")+sessionID);
        	
        	if (rtpSession != null)
        	{
	        	rtpSession.close();
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-25 - -39, "")+e.toString());
        }
    }
    
    /**
     * Closes every session whose stored session info names this client, removes each from
     * sessionMap, and then removes the client itself. Matching sessions are collected before any
     * is closed, so the scan finishes before any removal starts. Errors from close, removeSession
     * and removeClient are swallowed so one failure does not stop the others, and removeClient
     * runs even when no session matched.
     */
    public void killClient(int clientId)
    {
    	Iterator iter = sessionMap.getSessions().iterator();
    	
    	List ioSessionList = new ArrayList<IoSession>();
    	
    	while(iter.hasNext())
    	{
    		IoSession ioSession = (IoSession)iter.next();
    		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.valueOf("", 268 / 76));
    		
    		if (rtmpSessionInfo == null)
    			continue;
    		if (rtmpSessionInfo.getClientId() != clientId)
    			continue;

    		ioSessionList.add(ioSession);
    	}
    	
       	iter = ioSessionList.iterator();
       	while(iter.hasNext())
    	{
    		IoSession session = (IoSession)iter.next();
    		
    		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(5 + 24, "")+clientId+"");
    		
            try {session.close();} catch (Exception e) {}
            try {removeSession(session);} catch (Exception e) {}
    	}
    	
        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.valueOf("", 61 * 45)+clientId+""+ioSessionList.size()+"");
        
        try
        {
        	removeClient(clientId);
        } catch (Exception e)
        {
        }
    }

    /**
     * Removes the client under the write lock, returns its id to the shared generator, and then
     * runs the client's own final shutdown.
     */
    public void removeClient(int clientId)
    {
    	IClient client = null;
        applicationLock.writeLock().lock();
        try
        {
        	client = clientMap.remove(new Integer(clientId));
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(59 - -4, "") + e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
		}
		
        // The id is released whether or not it was in clientMap, so a second call for the same id
        // releases it again.
        clientIdGenerator.releaseId(clientId);
        
        // Do the final shutdown of the client outside of the lock
        if (client != null)
        	((Client)client).shutdownClientInternal();
    }

    public int getClientCount()
    {
    	int size = 0;
    	
        applicationLock.readLock().lock();
    	size = clientMap.size();
        applicationLock.readLock().unlock();
    	
    	return size;
    }

    /**
     * An empty name gives false at once. This only checks applicationMap and never loads the
     * application, unlike getApplication.
     */
    public boolean isApplicationLoaded(String application)
    {
    	if (application.length() == 0)
    		return false;
    	
    	boolean isLoaded = false;
    	
        applicationLock.readLock().lock();
        try
        {
     		isLoaded = applicationMap.containsKey(application);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", -16 - 39) + e.toString());
        }
        finally
        {
        	applicationLock.readLock().unlock();
		}
		
		return isLoaded;
    }
    
    /**
     * Finds a loaded application or loads it. The fast path looks up the map under the read lock.
     * On a miss, the write lock is taken and the map checked again, because another thread may
     * have loaded the same application between the two locks. A new Application is created only
     * when applicationExists finds it. It is then stored, given its logging context, wired to this
     * host's counters and announced to listeners while the write lock is still held. An empty name
     * returns null.
     */
    @NoMBean
    public IApplication getApplication(String applicationName)
    {
    	// Just in case
    	if (applicationName.length() == 0)
    		return null;
    	
    	IApplication application = null;

        applicationLock.readLock().lock();
        try
        {	         
        	application = (IApplication) this.applicationMap.get(applicationName);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(29 * 53, ""));
        }
        finally
        {
        	applicationLock.readLock().unlock();
		}
        
        if (application == null)
        {
        	applicationLock.writeLock().lock();
    		try
    		{ 
		        application = (IApplication) applicationMap.get(applicationName);

		        if (application == null && applicationExists(applicationName))
		        {
		            application = new Application(applicationName, this);
		            applicationMap.put(applicationName, application);
		            WMSLoggerFactory.initContextLogging(application);

		           	// One ConnectionNotifier per application forwards that application's
		           	// connection events into the host counters.
		           	IConnectionNotify connectionNotifier = new ConnectionNotifier(this);
		           	application.getConnectionCounter().addConnectionListener(connectionNotifier);

		           	// One LicenseNotifier per license type, 20 in all (types 0..19), is attached
		           	// to the matching license counter of the application.
		           	for(int i=0;i<this.licenseCounters.length;i++)
		           	{
			           	ILicenseNotify licenseNotifier = new LicenseNotifier(this);		           		
		           		((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
		           	}
		           	
		            // Listeners run while the write lock is held, so a listener that waits on
		            // another thread needing this lock would deadlock.
		            notifyApplicationCreate(application);
		        }
    	    }
    	    catch (Exception e)
    	    {
    	    	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(11 * 59, ""));
    	    }
    	    finally
    	    {
    	    	applicationLock.writeLock().unlock();
    		}
        }
    	
    	return application;
    }
    
    /**
     * First checks for a directory under the host's applications path. Only when none exists and a
     * bootstrap configuration URL is set does it ask that URL, passing the encoded host name, a
     * kind parameter and the encoded application name.
     */
    public boolean applicationExists(String applicationName)
    {
    	
   		String applicationPath = getHomePath() + FileChunk.getChars(25 * 51, "") + applicationName;
    	File applicationDirectory = new File(applicationPath);
    	
    	boolean appFound = applicationDirectory.exists() && applicationDirectory.isDirectory();
    	
       	if (!appFound && Bootstrap.getConfigURL() != null)
       		appFound = VHostUtils.doesApplicationExist(
    			URLUtils.appendParamsToUrl(
    				Bootstrap.getConfigURL(), 
					Base64.valueOf("", 53 + 96)+URLUtils.encodeValue(getName())+Base64.valueOf("", 111 + 41)+URLUtils.encodeValue(FileChunk.getChars(82 - 26, ""))+
					Base64.valueOf("", 1047 / 195)+URLUtils.encodeValue(applicationName)
				)	   
    		);
    	
    	return appFound;
    }
    
    public String getHomePath()
    {
        return homePath;
    }

	@NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/**
	 * Same result as getHandlerThreadPool.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server-wide pool when init built no host pool or shutdown has cleared
		// it.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}
	
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Registers the acceptor and its handler as a two-entry map keyed by host port; a second call
	 * with an equal HostPort replaces the earlier entry. Listeners are notified while the
	 * acceptors monitor is held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
        synchronized (this.acceptors)
        {
			Map map = new HashMap();
			map.put(Base64.valueOf("", 11 * 59), acceptor);
			map.put(Base64.valueOf("", 1011 / 155), ioHandler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
        }
	}
	
	/**
	 * If the host port was not registered, listeners receive a null map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
        synchronized (this.acceptors)
        {
        	Map map = (Map)this.acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
        }
	}

	/**
	 * A shallow copy: callers may iterate it while ports are added or removed, but the inner
	 * acceptor maps are shared.
	 */
	@NoMBean
    public Map getAcceptors()
    {
		Map tmp = null;
		
        synchronized (this.acceptors)
        {
        	tmp = new HashMap(this.acceptors);
        }
        
        return tmp;
    }

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	/**
	 * Session bookkeeping here and below is delegated to sessionMap.
	 */
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int connectionType, IClient client)
	{
		sessionMap.notifySessionOpen(session, connectionType, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it. A listener may therefore
	 * add or remove listeners without a ConcurrentModificationException and without holding the
	 * monitor. An exception from one listener stops the remaining ones.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		ArrayList tmpApplicationListeners = null;
		
		synchronized(applicationListeners)
		{
			tmpApplicationListeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		
		Iterator iter = tmpApplicationListeners.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationCreate(application);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyApplicationCreate.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList tmpApplicationListeners = null;
		
		synchronized(applicationListeners)
		{
			tmpApplicationListeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}

		Iterator iter = tmpApplicationListeners.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationDestroy(application);
		}
	}
	
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	/**
	 * Uses the same copy-then-call pattern for acceptor listeners.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
	{
		ArrayList tmpAcceptorListeners = null;
		
		synchronized(acceptorListeners)
		{
			tmpAcceptorListeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
		Iterator iter = tmpAcceptorListeners.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorCreate(hostPort, acceptor);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
		ArrayList tmpAcceptorListeners = null;
		
		synchronized(acceptorListeners)
		{
			tmpAcceptorListeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
		Iterator iter = tmpAcceptorListeners.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorDestroy(hostPort, acceptor);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Copies the loaded applications under the read lock, then lets each add its figures into the
	 * host's ioPerformanceCounter without the lock held. The same counter object is returned on
	 * every call.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List list = null;
		
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(1153 / 173, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (list != null)
		{
	        Iterator iter = list.iterator();
	        while(iter.hasNext())
	        {
	        	Application application = (Application)iter.next();
	        	application.addIOPerformance(ioPerformanceCounter);
	        }
		}
        
        return ioPerformanceCounter;
	}

	/**
	 * connectionType indexes an array of 8, so values outside 0..7 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List list = null;
		
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(40 + 67, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (list != null)
		{
	        Iterator iter = list.iterator();
	        while(iter.hasNext())
	        {
	        	Application application = (Application)iter.next();
	        	application.addIOPerformance(connectionType, ioPerformanceCounters[connectionType]);
	        }
		}
        
        return ioPerformanceCounters[connectionType];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * The same 0..7 index range applies as in updateIOPerformance(int).
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Returns the per-type counter fed by ConnectionNotifier; connectionType must lie in 0..7.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounterSimples[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * ConnectionValidator reads this on every validation; zero or below means no host limit.
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	/**
	 * Publishes the timer's elapsed time divided by 1000.00 as a global logging value; for
	 * example, a getTime of 12345 becomes 12.345.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(20 + 33, ""), new Double(startTimer.getTime() / 1000.00));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/**
	 * The same lock guards clients and applications; callers that take it around getApplication
	 * rely on its reentrancy.
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * outputStreamClass is cleared before the lookup, so a failed lookup leaves null rather than
	 * the previously resolved class. The failure is logged, not thrown.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		outputStreamClass = null;
		try {
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(252 / 71, "") + byteArrayOutputStreamBaseClassPath + Base64.valueOf("", -28 + 36) + e.toString());
		} 
	}

	/**
	 * Creates a new instance on every call through the class's no-argument constructor. It returns
	 * null when no class is resolved, or when instantiation or the cast fails, after logging.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream result = null;
		
		try {
		 if (outputStreamClass != null)
		 	result = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -13 - 18) + e.toString());
		} 
		
		return result;
	}

	/**
	 * The scheduled read and write statistics here and below all come from sessionMap.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Iterates a copy from getAcceptors, because closeHostPort with suspend false removes each
	 * entry from acceptors.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = getAcceptors();
		Iterator iter = acceptors.keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Same as unbindAllHostPorts but with suspend true, so the acceptor entries stay registered.
	 */
	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();
		Iterator iter = acceptors.keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * True only when every registered host port is suspended; with no acceptors registered it is
	 * true.
	 */
	public boolean isSuspended()
	{
		boolean result = true;
		
		Map acceptors = getAcceptors();
		Iterator iter = acceptors.keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			if (!hostPort.isSuspended())
				result = false;
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param hostPort
	 * @param suspend is true for suspend operation and false for unbind operation
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		// Unbinds each address the acceptor manages, then calls onUnbind on each non-null HTTP
		// provider of the port and marks the port suspended. Only a MINA SocketAcceptor is
		// unbound; for other acceptor types the address is logged but stays bound. A failing
		// unbind is logged and the loop moves on. When suspend is false, the acceptor entry is
		// also removed and destroy listeners are notified.
		Map acceptorMap = (Map)acceptors.get(hostPort);

		IoAcceptor acceptor = (IoAcceptor)acceptorMap.get(FileChunk.getChars(60 - -50, ""));
		
		Iterator managedAddresses = acceptor.getManagedServiceAddresses().iterator();
		while(managedAddresses.hasNext())
		{
			SocketAddress socketAddress = (SocketAddress)managedAddresses.next();
			
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", 41 * 31)+(suspend ? Base64.valueOf("", 57 * 45) : FileChunk.getChars(83 + 72, ""))+""+getName()+FileChunk.getChars(103 + 74, "")+socketAddress);
			try 
			{
				if (acceptor instanceof SocketAcceptor)
				{
					((SocketAcceptor)acceptor).unbind(socketAddress);
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 96 - 13)+(suspend ? FileChunk.getChars(739 / 131, "") : FileChunk.getChars(443 / 82, ""))+""+getName()+FileChunk.getChars(47 - 51, "")+socketAddress+FileChunk.getChars(371 / 71, "")+e.toString());
			}
		}
		
		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			Iterator iter = httpProviders.iterator();
			while(iter.hasNext())
			{
				IHTTPProvider provider = (IHTTPProvider)iter.next();
				if (provider == null)
					continue;
				provider.onUnbind(this, hostPort);
			}
		}

		// The port is marked suspended in both modes.
		hostPort.setSuspended(true);
		if (!suspend)
			removeAcceptor(hostPort);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	/**
	 * Returns null for an unknown key.
	 */
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterKey)
	{
		IHTTPStreamerAdapter result = null;
		
		synchronized(httpStreamerAdapters)
		{
			result = httpStreamerAdapters.get(adapterKey);
		}
		
		return result;
	}

	public void putHTTPStreamerAdapter(String adapterKey, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterKey, adapter);
		}
	}
	
	/**
	 * Adapters are copied under the map's monitor and initialized outside it, so an adapter's init
	 * may call getHTTPStreamerAdapter or putHTTPStreamerAdapter without the monitor held.
	 */
	private final void initHttpStreamerAdapters()
	{
		List tempAdapters = new ArrayList();
		
		synchronized(httpStreamerAdapters)
		{
			tempAdapters.addAll(httpStreamerAdapters.values());
		}
		
		Iterator iter = tempAdapters.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)iter.next();
			adapter.init();
		}
	}

	/**
	 * Returns a snapshot of the keys taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> result = new ArrayList<String>();
		
		synchronized(httpStreamerAdapters)
		{
			result.addAll(httpStreamerAdapters.keySet());
		}
		
		return result;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig() {
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return startupStreams;
	}
	
	public void addStartupStream(StartupStream startup) {
		synchronized (startupStreams) {
			startupStreams.add(startup);
		}
	}

	public boolean isStartStarupStreams() {
		return startStartupStreamsEnabled;
	}

	public void setStartStarupStreams(boolean startStarupStreams) {
		this.startStartupStreamsEnabled = startStarupStreams;
	}
	
	/**
	 * Handles each configured startup stream in turn. It finds the entry's application and
	 * instance under the write lock, loading the application if needed, and resolves the stream
	 * name through the instance's play-alias resolver. It turns that name into one or more stream
	 * names, then asks the instance's media caster stream manager to start each one with the
	 * entry's media caster type. An entry starts nothing, and processing moves on, when its
	 * application or instance is missing, its alias resolves to null, or its caster type is
	 * unknown.
	 */
	public void startStartupStreams() {
		Iterator<StartupStream> iter = startupStreams.iterator();
		while(iter.hasNext()) {
			StartupStream startupStream = iter.next();
			
			String key = startupStream.getApplicationName();
			String instance = Base64.valueOf("", 18 - 56);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamPlayAlias = startupStream.getStreamName();
			
			int idx = key.indexOf("");
			if (idx >= 0) {
				instance = key.substring(idx+1);
				key = key.substring(0, idx);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			
			// The write lock is held across getApplication and getAppInstance, so
			// cleanupIdleApplications cannot unload the application between the two lookups.
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try {
				application = getApplication(key);
				if (application != null) {
					appInstance = application.getAppInstance(instance);
					if (appInstance == null) {
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", -19 - 25)+key+""+instance);
					}
				}
				else {
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", -26 - 43)+key+Base64.valueOf("", 499 / 72));					
				}
			} catch (Exception e) { 
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 1428 / 254)+e.toString()); 
			} finally {
				lock.writeLock().unlock();
			}
			
			// Everything from here on runs without the host lock.
			if (application != null && appInstance != null) {

				IApplicationInstance appInstanceTmp = appInstance;

				MediaStreamMap mediaStreamMap = appInstanceTmp.getStreams();
				boolean bMediaCast = true;
				// The default extension passed to decodeStreamExtension; it is replaced by the
				// decoded extension when an alias is present.
				String streamExtension = Base64.valueOf("", 61 * 45);

				// Make sure we can resolve a play alias before continuing
				if (streamPlayAlias != null) {
					// Save the original play alias
					String origStreamPlayAlias = streamPlayAlias;
                    
					// The resolved alias may be null
					streamPlayAlias = ((ApplicationInstance)appInstanceTmp).internalResolvePlayAlias(streamPlayAlias);
				}
				
		        // List of stream names
		        List<String> streamStreamList = new ArrayList<String>();

		        String streamNameRaw = streamPlayAlias;
				if (streamPlayAlias != null) {
						
					// decodeStreamExtension returns the bare name at index 0 and the extension at
					// index 1.
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamPlayAlias, streamExtension);
					streamNameRaw = streamParts[0];
					streamExtension = streamParts[1];
					
					boolean hasContinuousRecordInfo = streamNameRaw.indexOf(Base64.valueOf("", 51 - 26)) >= 0;
					int offsetIdx = streamNameRaw.indexOf("");
					if (!hasContinuousRecordInfo && offsetIdx >= 0) {
						String offset = streamNameRaw.substring(offsetIdx+1);
						streamNameRaw =  streamNameRaw.substring(0, offsetIdx);
					}

					// Get media reader content type
					int mediaReaderContentType = appInstanceTmp.getMediaReaderContentType(streamExtension);

					// Content type 2 marks a media list: the name is parsed into a list, and the
					// renditions of its first segment become the streams to start. A null list, a
					// missing first segment or an empty rendition list is logged and leaves the
					// stream list empty, so nothing is started.
					if (mediaReaderContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(-19 - 10, "")+appInstanceTmp.getContextStr()+FileChunk.getChars(51 * 13, "")+streamExtension.toUpperCase()+Base64.valueOf("", 23 * 43));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstanceTmp, streamNameRaw, streamExtension, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", -48 - 52)+appInstanceTmp.getContextStr()+Base64.valueOf("", -48 - 42));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(111 + 118, "")+appInstanceTmp.getContextStr()+Base64.valueOf("", 351 / 81));
								}
								else
								{
									List renditions = segment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(45 * 49, "")+appInstanceTmp.getContextStr()+FileChunk.getChars(39 * 59, ""));
									}
									else
									{
										// The group is named after the raw stream name. It
										// collects the same rendition names as streamStreamList
										// and is added to the instance's stream map before any
										// stream starts.
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(streamNameRaw);
										group.setMediaList(mediaList);
										

										Iterator iterator = renditions.iterator();
					                    MediaListRendition rendition;
					                    while (iterator.hasNext())
					                    {
					                        rendition = (MediaListRendition)iterator.next();

					                        // Only video renditions not flagged audio-only count,
					                        // and contains() drops repeated names, so each name
					                        // appears once. For example, renditions A (video), B
					                        // (audio), A (video) give [A].
					                        if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
					                        {
				                        		if (!rendition.isWowzaAudioOnly())
				                        		{
				                        			String streamName = rendition.getName();
				                        			if (!streamStreamList.contains(streamName))
				                        			{
				                        				streamStreamList.add(streamName);
				                        				group.add(streamName);
				                        			}
				                        		}
					                        }
					                    }
					                    
					                    mediaStreamMap.addNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 385 / 96)+appInstanceTmp.getContextStr()+FileChunk.getChars(33 * 55, "")+e.toString());
						}
						  
					}
					else
					{
						// Any other content type gives a single name built from the extension and
						// the raw name.
						streamStreamList.add(streamExtension+""+streamNameRaw);
					}
				}
				else
				{
					bMediaCast = false;
				}

	            if (bMediaCast)
	            {
	            	MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		            // With an unknown caster type the entry is skipped by continue; a group added
		            // above stays in the stream map.
		            if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
		            {
		            	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(81 + 121, "")+appInstanceTmp.getContextStr()+FileChunk.getChars(75 + 24, "")+mediaCasterType);
	            		
	            		continue;
	            	}
	            	
               		// One try covers all names of the entry, so an exception stops the remaining
               		// names and is logged once. A false from startStream only logs a warning, and
               		// the loop goes on.
               		try
			        {
               			for(int i=0;i<streamStreamList.size();i++)
               			{
            				String streamName = streamStreamList.get(i);
			        	
		                	if (manager.startStream(streamName, mediaCasterType))
			        		{
			        			WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", 55 - 39)+appInstanceTmp.getContextStr()+Base64.valueOf("", 111 - 29)+streamName);
			        		}            	
			        		else
		                		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 54 - -58)+appInstanceTmp.getContextStr()+Base64.valueOf("", 56 + 75)+streamName);
               			}
                		
			        }
			        catch(Exception e)
			        {
	                	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(81 + 36, "")+appInstanceTmp.getContextStr()+""+streamNameRaw+FileChunk.getChars(19 - 44, "")+e.toString());                	
			        }                    
	            }
			}
		}
	}

	/**
	 * Mirrors startStartupStreams but never loads anything. It acts only when the application and
	 * instance are already loaded, removes the media list group from the stream map instead of
	 * adding it, and calls stopStream for each name. It does not check the media caster type.
	 * Entries whose application or instance is not loaded get a warning at the end of the loop.
	 */
	public void stopStartupStreams() {
		Iterator<StartupStream> iter = startupStreams.iterator();
		while(iter.hasNext()) {
			StartupStream startupStream = iter.next();
			
			String key = startupStream.getApplicationName();
			String instance = FileChunk.getChars(-21 - 63, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamPlayAlias = startupStream.getStreamName();
			
			int idx = key.indexOf("");
			if (idx >= 0) {
				instance = key.substring(idx+1);
				key = key.substring(0, idx);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try {
				// isApplicationLoaded and isAppInstanceLoaded are checked first, so stopping
				// cannot load an application or instance as a side effect.
				if (isApplicationLoaded(key)) {
					application = getApplication(key);					
					if (application != null && application.isAppInstanceLoaded(instance)) {
						appInstance = application.getAppInstance(instance);					
					}
				}
			} catch (Exception e) { 
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 17 * 63)+e.toString()); 
			} finally {
				lock.writeLock().unlock();
			}
			
			if (application != null && appInstance != null) {

				IApplicationInstance appInstanceTmp = appInstance;

				MediaStreamMap mediaStreamMap = appInstanceTmp.getStreams();
				boolean bMediaCast = true;
				String streamExtension = FileChunk.getChars(47 * 23, "");

				// Make sure we can resolve a play alias before continuing
				if (streamPlayAlias != null) {
					// Save the original play alias
					String origStreamPlayAlias = streamPlayAlias;
                    
					// The resolved alias may be null
					streamPlayAlias = ((ApplicationInstance)appInstanceTmp).internalResolvePlayAlias(streamPlayAlias);
				}
				
		        // List of stream names
		        List<String> streamStreamList = new ArrayList<String>();

				if (streamPlayAlias != null) {
						
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamPlayAlias, streamExtension);
					String streamNameRaw = streamParts[0];
					streamExtension = streamParts[1];
					
					boolean hasContinuousRecordInfo = streamNameRaw.indexOf(Base64.valueOf("", 60 - 38)) >= 0;
					int offsetIdx = streamNameRaw.indexOf("");
					if (!hasContinuousRecordInfo && offsetIdx >= 0) {
						String offset = streamNameRaw.substring(offsetIdx+1);
						streamNameRaw =  streamNameRaw.substring(0, offsetIdx);
					}

					// Get media reader content type
					int mediaReaderContentType = appInstanceTmp.getMediaReaderContentType(streamExtension);

					if (mediaReaderContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.valueOf("", 1326 / 252)+appInstanceTmp.getContextStr()+Base64.valueOf("", 70 - 62)+streamExtension.toUpperCase()+FileChunk.getChars(11 * 13, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstanceTmp, streamNameRaw, streamExtension, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 39 * 61)+appInstanceTmp.getContextStr()+FileChunk.getChars(999 / 146, ""));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(43 * 15, "")+appInstanceTmp.getContextStr()+Base64.valueOf("", 53 * 13));
								}
								else
								{
									List renditions = segment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 39 * 43)+appInstanceTmp.getContextStr()+FileChunk.getChars(-29 - -23, ""));
									}
									else
									{
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(streamNameRaw);
										group.setMediaList(mediaList);
										

										Iterator iterator = renditions.iterator();
					                    MediaListRendition rendition;
					                    while (iterator.hasNext())
					                    {
					                        rendition = (MediaListRendition)iterator.next();

					                        if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
					                        {
				                        		if (!rendition.isWowzaAudioOnly())
				                        		{
				                        			String streamName = rendition.getName();
				                        			if (!streamStreamList.contains(streamName))
				                        			{
				                        				streamStreamList.add(streamName);
				                        				group.add(streamName);
				                        			}
				                        		}
					                        }
					                    }
					                    
					                    // The group is rebuilt from the current media list under
					                    // the same name before it is removed.
					                    mediaStreamMap.removeNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("", 37 * 63)+appInstanceTmp.getContextStr()+Base64.valueOf("", 35 - -9)+e.toString());
						}
						  
					}
					else
					{
						streamStreamList.add(streamExtension+""+streamNameRaw);
					}
				}
				else
				{
					bMediaCast = false;
				}

		        // The manager is fetched before the bMediaCast check, so this runs even when there
		        // is nothing to stop.
		        MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

		        if (bMediaCast)
		        {
		        	for(int i=0;i<streamStreamList.size();i++)
		        	{
		        		String streamName = streamStreamList.get(i);
		        		
			        	if (manager.stopStream(streamName))
			        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", -22 - 52)+key+""+instance+Base64.valueOf("", 45 * 13)+streamName);
			        	else
					    	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(9 * 61, "")+key+""+instance+FileChunk.getChars(363 / 66, "")+streamName);
		        	}
		        }
		        // Skips the warning below, which is reached only when the application or instance
		        // was not loaded.
		        continue;
			}

			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(3 * 31, "")+key+""+instance+FileChunk.getChars(60 + 42, "")+streamPlayAlias);
		}
	}

	/**
	 * Lists every entry name in the applications folder, files as well as directories. Unlike
	 * getApplicationFolderNames, it ignores the bootstrap configuration URL.
	 */
	public List getApplicationNamesStatic() {
    	List applications = new ArrayList();
    	
		String appsPath = getHomePath() + FileChunk.getChars(25 * 35, "");
		File appsDir = new File(appsPath);
		String[] appNames = appsDir.list();
		for (String appName : appNames) {
			if (!appName.startsWith("")) {
				applications.add(appName);
			}
		}
		
		return applications;
	}

	/**
	 * Creates a new application on disk. It refuses when appId is already listed by
	 * getApplicationFolderNames, then creates the application folder and a second per-application
	 * folder, creates a new configuration file, copies a template from the home path into it and
	 * rewrites two elements. Any mkdirs or createNewFile that returns false makes the result
	 * false, and folders created before such a failure stay on disk. The application is not loaded
	 * here.
	 */
	public boolean createApplication(String appId, String appName, String appType) {
		// Check if the application folder already exists
		if (getApplicationFolderNames().contains(appId)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 5 * 9)+appId+"");
			return false;
		}
		
		String applicationFolderFar = getHomePath() + Base64.valueOf("", 3 * 37) + appId + "";
		File applicationFolder = new File(applicationFolderFar);
		if (applicationFolder.mkdirs()) {

			String applicationFolderTmvFar = getHomePath() + FileChunk.getChars(-13 - -40, "") + appId + ""; 
			File applicationFolderTmv = new File(applicationFolderTmvFar);
			if (applicationFolderTmv.mkdirs()) {
				try {
					// Create the configuration file from the template
					String applicationPath = getHomePath() + FileChunk.getChars(425 / 83, "") + appId + Base64.valueOf("", -9 + 107);
					File target = new File(applicationPath);
					
					if (target.createNewFile()) {
						FileUtils.copyFile2(new File(getHomePath() + Base64.valueOf("", 131 / 32)), target);
						// The first edit writes appName, and the second depends on appType: two
						// recognized values write an empty string, and any other value is written
						// as given. updateXMLElementValue's result is not checked, so true is
						// returned even if an edit found no single matching element.
						updateXMLElementValue(applicationPath, FileChunk.getChars(37 - 57, ""), appName);
						if (FileChunk.getChars(26 - 6, "").equals(appType)) {
							updateXMLElementValue(applicationPath, Base64.valueOf("", -38 - -51), "");
							return true;
						} else if (FileChunk.getChars(101 + 84, "").equals(appType)) {
							updateXMLElementValue(applicationPath, Base64.valueOf("", 811 / 185), "");
							return true;
						} else {
							updateXMLElementValue(applicationPath, Base64.valueOf("", 51 * 53), appType);
							return true;
						}
						
					} else {
						// The configuration file could not be created
						return false;
					}
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", -28 - -19));			
					return false;
				}
			}
		}	
		return false;
	}

	// Aux method
	public static boolean updateXMLElementValue(String xmlPath, String tagName, String newValue) {
		
		// Rewrites the text of one element in an XML file. The parser is set so that external
		// general and parameter entities and external DTDs are not loaded, XInclude is off and
		// entity references are not expanded; a parser that rejects one of these features keeps
		// its default for it. The file is changed only when the tag occurs exactly once. In that
		// case its first child's value is replaced and the document is written back.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 1308 / 232));
			return false;
		}
		
		Document doc = null;
		try {
			doc = docBuilder.parse(xmlPath);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(624 / 166, ""));
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(59 * 11, ""));
			return false;
		}
  
		// normalize text representation
		doc.getDocumentElement().normalize();
  
		NodeList listOfTodes = doc.getElementsByTagName(tagName);
		// Edge case if no elements or more than one element, exit now
		if (listOfTodes.getLength() != 1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", -27 - -25));
			return false;
		}
		
		Node firstNode = listOfTodes.item(0);
		
		Node firstNameNode = firstNode.getFirstChild();
		String result = firstNameNode.getNodeValue();

		// Change value
		firstNameNode.setNodeValue(newValue);
		// writeXmlFile reports no errors, so true means only that the element was found and
		// changed in memory.
		writeXmlFile(doc, xmlPath);
		return true;
	}
	
	// Aux method
	public static void writeXmlFile(Document doc, String filename) {
		// Serializes the document to the file with an identity transform. Configuration and
		// transform errors are swallowed, so a failed write is silent.
		try {
			// Prepare the DOMSource and StreamResult objects
			DOMSource source = new DOMSource(doc);
			File finalConfigfile = new File(filename);
			StreamResult result = new StreamResult(finalConfigfile);
 
			// Write the DOM document to the file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(source, result);
		} catch (TransformerConfigurationException te) {
		} catch (TransformerException tfe) {
		}	
		
	}

	/**
	 * Deletes the application folder and, only if that succeeded, the second per-application
	 * folder, and returns the second result. Nothing is unloaded, so a loaded application stays in
	 * applicationMap.
	 */
	public boolean removeApplication(String appId) {
		// Check if the application exists
		if (!getApplicationFolderNames().contains(appId)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(67 + 96, "")+appId+"");			
			// The application does not exist
			return false;
		} else {

			boolean result = false;
			
			result = FileUtils.deleteDirectory(new File(getHomePath() + Base64.valueOf("", 37 - 23) + appId + ""));
			if (result) {
				result = FileUtils.deleteDirectory(new File(getHomePath() + Base64.valueOf("", 40 + 85) + appId + ""));
				return result;
			}
			return false;
		}

	}
	
	/**
	 * Reads an XML file at the home path plus a fixed folder and the given name; writeVHostConfig
	 * writes to a path built the same way.
	 */
	public String readVHostConfig(String targetConfigFile) {
		String vhostPath = getHomePath() + Base64.valueOf("", 31 * 29) + targetConfigFile;
		return Server.readXMLConfig(vhostPath);
	}
	
	public boolean writeVHostConfig(String targetConfigFile, String xmlString) {
		String vhostPath = getHomePath() + FileChunk.getChars(10 - -61, "") + targetConfigFile;
		return Server.writeXMLConfig(vhostPath, xmlString);
	}

	public VHostWatchdog getWatchDogThread() {
		return watchDog;
	}
	
   /**
    * Lower-cases the reader name before the lookup; an unknown reader gives content type 1.
    */
   public int getMediaReaderContentType(String mediaReaderName)
    {
		int contentType = 1;
    		    
	    MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(mediaReaderName.toLowerCase());
	    if (mediaReaderItem != null)
	    {
	        contentType = mediaReaderItem.getContentType();
	    }
		
	    return contentType;
    }

	/**
	 * Types 0..19 return their counter. A type of 20 or above gives null, and a negative type
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		LicenseCounter result = null;
		if (licenseType < licenseCounters.length) {
			result = licenseCounters[licenseType];
		}
		
		return result;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Copies the loaded applications under the read lock and lets each mark its protocols in the
	 * caller's array. The host adds no flags of its own and never clears the array.
	 */
	public void getProtocolUsage(boolean[] protocols) {
		List list = new ArrayList();
		
		applicationLock.readLock().lock();
		try {
	        list.addAll(applicationMap.values());
	    } catch (Exception e) {
	        WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(7 * 11, "")+e.toString());
	    } finally {
	            applicationLock.readLock().unlock();
	    }
	    
	    Iterator iter = list.iterator();
	    IApplication application = null;
	    while(iter.hasNext()) {
	    	application = (IApplication) iter.next();
	            
            if (application == null)
            	continue;
	            
	        application.getProtocolUsage(protocols);
	    }
	}
	
	/**
	 * getApplication attaches one instance to each application's connection counter. Each event is
	 * forwarded both to the host-wide connectionCounter, with a fresh copy of key, and to the
	 * per-type simple counter. The copy is checked afterwards with verifyKey.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] key = null;
		/**
		 * key starts as a copy of ModuleConnect.keyBytes. Each byte i is XORed with the byte of a
		 * BigInteger from MediaStreamBase.sinfo at index (i+11) modulo that array's length; with a
		 * 5-byte array, i=0 uses index 1 and i=4 uses index 0.
		 */
		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
			
			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
			
			BigInteger temp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(3 * 11, ""));
			byte[] key2 = temp.toByteArray();
			for(int i=0;i<key.length;i++)
			{
				key[i] ^= key2[(i+11)%key2.length];			
			}			
		}
		
		// key bytes are validated to make sure no one is modifying them
		private final void verifyKey(byte[] key1)
		{
			// XORs byte i of the buffer with another sinfo value at index (i+8) modulo its length,
			// changing the buffer in place, and compares the result with key. The first mismatch
			// is logged, and System.exit(0) then stops the whole JVM.
			byte[] tempKey2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(39 * 13, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				key1[i] ^= tempKey2[(i+8)%tempKey2.length];
				if (key1[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(330 / 90, "")+key1[i]+""+key[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, Date timeStarted, long timeNano)
		{						
			// Each event gets its own copy, so the counter can change it without touching key.
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
			
			vHost.connectionCounter.incrementAccept(connection, timeStarted, timeNano, buffer);
			
			// Connection types must lie in 0..7, the length of connectionCounterSimples.
			connectionCounterSimples[connection.getConnectionType()].incrementAccept(connection, timeStarted, timeNano);
	
			verifyKey(buffer);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, int rejectReason, Date timeStarted, long timeNano)
		{
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];			
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
			
			vHost.connectionCounter.incrementReject(connection, rejectReason, timeStarted, timeNano, buffer);			
			
			connectionCounterSimples[connection.getConnectionType()].incrementReject(connection, rejectReason, timeStarted, timeNano);			

			verifyKey(buffer);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connection, boolean rejected, Date timeStarted, long timeNano)
		{
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
						
			vHost.connectionCounter.decrement(connection, rejected, timeStarted, timeNano, buffer);
			
			connectionCounterSimples[connection.getConnectionType()].decrement(connection, rejected, timeStarted, timeNano);
			
			verifyKey(buffer);
		}		
		
	}

	/**
	 * Follows the same pattern as ConnectionNotifier for license events. There is one instance per
	 * license type of each application, and each forwards to the host counter for the same license
	 * type with a fresh key copy, which is checked afterwards.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] key = null;
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
			
			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
			
			BigInteger temp = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 109 + 106));
			byte[] key2 = temp.toByteArray();
			for(int i=0;i<key.length;i++)
			{
				key[i] ^= key2[(i+11)%key2.length];			
			}			
		}
		
		// key bytes are validated to make sure no one is modifying them
		private final void verifyKey(byte[] key1)
		{
			byte[] tempKey2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(45 * 19, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				key1[i] ^= tempKey2[(i+8)%tempKey2.length];
				if (key1[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -16 - -1)+key1[i]+""+key[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder license, Date timeStarted, long timeNano)
		{						
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
			
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(license, timeStarted, timeNano, buffer);
			
			verifyKey(buffer);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder license, int rejectReason, Date timeStarted, long timeNano)
		{
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];			
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
			
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(license, rejectReason, timeStarted, timeNano, buffer);			
			
			verifyKey(buffer);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder license, boolean rejected, Date timeStarted, long timeNano)
		{
			byte[] buffer = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, buffer, 0, ModuleConnect.keyBytes.length);
			
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(license, rejected, timeStarted, timeNano, buffer);
			
			verifyKey(buffer);
		}		
		
	}
	
	/**
	 * Combines the server's connection validation with this host's own connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;
		
		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connection, byte[] key)
		{
			// machine key masking
			byte[] key2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1671 / 248, ""))).toByteArray();
			// The caller's key array is masked in place before it reaches the server's validator:
			// byte i is XORed with a sinfo value at index (i+2) modulo its length.
			for(int i=0;i<key.length;i++)
			{
				key[i] ^= key2[(i+2)%key2.length];			
			}
			
			// The server's validator is always asked, even when the host limit below will reject
			// the connection.
			boolean result = ((Server)this.vHost.server).getConnectionValidator().validateConnection(counter, connection, key);
			
			int connectionLimit = vHost.getConnectionLimit();
			// With connectionLimit 100, a getCurrent() of 100 rejects the connection and notifies
			// the admin server, while 99 passes this check.
			if (connectionLimit > 0)
			{
				if (vHost.getConnectionCounter().getCurrent() >= connectionLimit)
				{
					AdminServerNotifier.sendConnectionLicenseLimit(connection.getClient(), Base64.valueOf("", -27 - 11));
					result = false;
				}
			}
			
			return result;
		}		
	}
	
	/**
	 * Combines the server's license validation with a host check. Only license type 1 has a host
	 * check, which compares the current count against the transcoder list's maximum concurrent
	 * transcodes.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;
		
		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder license, byte[] key)
		{
			// machine key masking
			byte[] key2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 32 - 23))).toByteArray();
			for(int i=0;i<key.length;i++)
			{
				key[i] ^= key2[(i+2)%key2.length];			
			}
			
			boolean result = true;
			
			int licenseType = counter.getLicenseType();
			LicenseCounter licenseCount = this.vHost.getLicenseCounter(licenseType);
			long current = licenseCount.getCurrent();
			
			switch(licenseType)
			{
				case 1 :
									
					// A maximum of zero or below means no host limit. With a maximum of 4, a
					// current count of 4 fails and 3 passes.
					int maximumConcurrentTranscodes = this.vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maximumConcurrentTranscodes > 0)
					{
						if (current >= maximumConcurrentTranscodes)
							result &= false;
						else
							result &= true;
					}
					else
						result &= true;
					
					break;
					
				default :
					break;
					
			}
			
			// The server's validator comes first in the &&, so it runs even when the host check
			// already failed.
			return ((Server)this.vHost.server).getLicenseValidator().validateLicense(counter, license, key) && result;
		}		
	}

}
