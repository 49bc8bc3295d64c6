package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the alias provider and the packetizer, transcoder and DVR recorder control interfaces
 * itself. The fields streamNameAliasProvider, liveStreamPacketizerControl,
 * liveStreamTranscoderControl and dvrRecorderControl start out as this object and can be replaced
 * through their setters.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
    /**
     * Set through fixName in the constructor, so an empty instance name is replaced by a fixed
     * default before anything else reads it; setName later stores its argument without that check.
     */
    private String appName = "";	
	private MediaStreamMap streamMap = null;
	private IApplication application = null;

	/**
	 * Default stream type copied onto every client in initClient. The constructor also uses it to
	 * look up the stream-type definition when live packetizers are configured.
	 */
	private String streamType = Base64.valueOf("", 41 * 61);
	/**
	 * General instance properties; the constructor reads the debug application-timeout flag from
	 * them only after loadConfig has run.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
    protected WMSProperties mediaWriterProperties = new WMSProperties();
    protected WMSProperties rtpProperties = new WMSProperties();
    protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
    protected WMSProperties transcoderProperties = new WMSProperties();
    protected WMSProperties httpStreamerProperties = new WMSProperties();
    
    /**
     * Copied onto each client when initClient runs, so setAcceptConnection only changes the value
     * handed to clients initialized afterwards.
     */
    private boolean acceptConnection = true;
        
    /**
     * Empty means no explicit directory, and the matching get...Path method then builds and
     * creates a default under the application path. The setters store the variable-expanded form
     * produced by decodeStorageDir.
     */
    private String streamStorageDir = "";
    private String rsoStorageDir = "";
    private String streamKeyDir = ""; 
	
	/**
	 * Current clients of this instance, guarded by clientsLock together with the RTP session, HTTP
	 * streamer session and publisher registries and lastTouchTime.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count that only grows: initClient, incClientCountTotal, addRTPSession,
	 * addHTTPStreamerSession and first-time registerPlayRTPSession raise it, and nothing in this
	 * class lowers it.
	 */
	private int clientCountTotal = 0;
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Two shared-object stores chosen by the persistent flag in getSharedObjects and the listener
	 * methods; only the persistent one is given a storage directory and loaded, in init().
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is guarded by synchronizing on the set itself. The notify methods iterate
	 * a copy, so listeners may add or remove themselves during a callback.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>(); 
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
    private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	
    /**
     * Running totals for the whole instance, fed by updateIOPerformance and by clients and
     * sessions as they are removed.
     */
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * Per-type totals for indices 0 to 7. Going by updateIOPerformance(int) and the remove
     * methods, 0 is clients, 1 is RTP sessions, and 2, 3 and 4 are HTTP streamer sessions of
     * protocol 1, 0 and 2 respectively.
     */
    private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
    /**
     * Snapshots taken by the addIOPerformance methods. Each call passes the previous snapshot to
     * addDifference and then replaces it; the snapshot is null before the first call.
     */
    private IOPerformanceCounter lastIOPerformance = null;
    private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * Twenty license counters, each built with its own index and bound to licenseValidator in the
     * constructor; getLicenseCounter returns null for an index of 20 or more.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private ILicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * One simple counter per connection type, indices 0 to 7. ConnectionNotifier updates them
     * whenever connectionCounter reports an accept, reject or disconnect.
     */
    private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
    private IConnectionValidator connectionValidator = new ConnectionValidator(this);
    /**
     * Created with the instance; getDateStarted, getTimeRunning, getTimeRunningSeconds and
     * updateLoggingDuration read it.
     */
    private ElapsedTimer timer = new ElapsedTimer();
    /**
     * Millisecond timestamp of the last client, RTP session or HTTP streamer session removal; zero
     * until the first removal.
     */
    private long lastClientRemoveTime = 0L;	
	
	/**
	 * Two-way index of playing streams, name to streams and stream to name. Both maps are guarded
	 * by synchronizing on playStreamsByName, so they are always updated together.
	 */
	private Map<String, List<IMediaStream> > playStreamsByName = new HashMap<String, List<IMediaStream> >();
    private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();
	
	/**
	 * Created in the constructor with this instance. shutdown stops it, doWatchdog delegates to
	 * it, and the media caster start, stop and reset methods go through its stream manager.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

    /**
     * modFunctions receives onDisconnect in shutdownClient and onAppStop in shutdown; moduleList
     * drives the module load and unload notifications.
     */
    private ModuleFunctions modFunctions = new ModuleFunctions();
    private ModuleList moduleList = new ModuleList();
    /**
     * Defaults that the constructor overwrites with the vhost's values when the application has a
     * vhost. maximumPendingReadBytes is not among them and keeps 524288 unless its setter is
     * called.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    private int maximumPendingReadBytes = 524288;
    private int maximumSetBufferTime = 0;
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String allowDomains[] = null;
    /**
     * -1 means unset: initClient passes the client idle frequency on only when it is greater than
     * zero.
     */
    private int clientIdleFrequency = -1;
    private int rtpIdleFrequency = -1;
    
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    /**
     * Fallback returned by the RTP publish and play authentication getters while their own fields
     * are null.
     */
    private String defaultRTPAuthenticationMethod = Base64.valueOf("", -41 + 124);
    private String rtpPublishAuthenticationMethod = null;
    private String rtpPlayAuthenticationMethod = null;

    private int rtpAVSyncMethod = 1;
    private int rtpMaxRTCPWaitTime = 10000;
    private int rtspSessionTimeout = 90000;
    private int rtspMaximumPendingWriteBytes = 0;

    /**
     * All RTP sessions plus an index by stream name. Only registerPlayRTPSession fills the index,
     * while addRTPSession appends to the list alone.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
    
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    /**
     * Six per-protocol session lists, indexed by getSessionProtocol. The constructor fills every
     * slot, so lookups within range never meet a null list.
     */
    @SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
    /**
     * Per-protocol maps from stream name to sessions, with the same indexing as
     * httpStreamerSessionsByProtocol; a name's list is dropped once it becomes empty.
     */
    @SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameByProtocol = new HashMap[6];
    
    private List<Publisher> publishers = new ArrayList<Publisher>();
    
    /**
     * Upper bound on how many missing ancestor directories ensureStorageDirs walks up through;
     * zero or less turns its directory creation off.
     */
    private int maxStorageDirDepth = 25;
    
    /**
     * Default file mapper, replaceable through setStreamFileMapper.
     */
    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
    
    /**
     * Raw configured lists as given to the setters, kept so initClient can pass them to clients;
     * the parsed, trimmed names live in the lists below.
     */
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private List<String> liveStreamPacketizerNames = new ArrayList<String>();
    private List<String> liveStreamTranscoderNames = new ArrayList<String>();
    
    private String httpStreamerList = null;
    private List<String> httpStreamerNames = new ArrayList<String>();
    
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
    
    /**
     * Lazily filled cache holding one context per HTTP streamer name, guarded by its own monitor
     * in getHTTPStreamerApplicationContext.
     */
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
    private DvrApplicationContext dvrApplicationContext = null;
    
    /**
     * Stays null until a port range is added, and isRTPIncomingDatagramPortValid rejects every
     * port while it is null.
     */
    private List<DatagramPortRange> datagramPortRanges = null;
    
    private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
    
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
    
    /**
     * -1 means never touched; touch() sets it under the write lock of clientsLock.
     */
    private long lastTouchTime = -1L;
    private int touchTimeout = 5000;
    
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = FileChunk.getChars(-11 - 14,"");
    private String rtspConnectionAddressType = Base64.valueOf("", 28 - 22);
    private String rtspOriginIpAddress = FileChunk.getChars(29 * 5,"");
    private String rtspOriginAddressType = FileChunk.getChars(4 - -28,"");
    /**
     * Passed to each client in initClient together with the packetizer and transcoder lists.
     */
    private boolean validateFMLEConnections = false;
    protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl dvrRecorderControl = this;
    private String dvrRecorderList = null;
    private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * Default transport mode 2, returned by getMediacasterRTPRTSPRTPTransportMode until its setter
	 * changes it.
	 */
	private int mediacasterRTPRTSPTransportMode = 2;

	private boolean debugAppTimeout = false;
	/**
	 * Raw timed-text provider list and its parsed names, both rebuilt by
	 * setVODTimedTextProviderList.
	 */
	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
    
    /**
     * Builds the per-instance helpers first, fills all counter arrays, copies vhost timeouts and
     * then loads the configuration. Because vhost values are copied before loadConfig, any setter
     * the configuration loader calls on this instance overrides them. The connection validator is
     * attached to connectionCounter only after loading, and the debug flag is read from properties
     * once they are populated.
     */
    ApplicationInstance(String inAppName, IApplication inApp)
    {
    	this.appName = fixName(inAppName);      
    	this.application = inApp;        
    	
    	this.streamMap = new MediaStreamMap(this);          
    	  	
    	mediaCasterStreams = new MediaCasterStreamMap(this);
    	
        transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
    	dvrApplicationContext = new DvrApplicationContext(this);
    	
        // Routes accept, reject and disconnect events from connectionCounter into
        // connectionCounterSimples by connection type.
        ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
        connectionCounter.addConnectionListener(connectionNotifier);
        
        for(int i=0;i<httpStreamerSessionsByNameByProtocol.length;i++)
        {
        	httpStreamerSessionsByNameByProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
        }
        for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
        {
        	httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
        }
        
        // ioPerformanceByType and connectionCounterSimples both have eight slots, so one loop
        // fills both.
        for(int i=0;i<ioPerformanceByType.length;i++)
        {
            ioPerformanceByType[i] = new IOPerformanceCounter();
            connectionCounterSimples[i] = new ConnectionCounterSimple();
        }
        
        for(int i=0;i<licenseCounters.length;i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        
        // With no vhost the field defaults above stay in effect.
        IVHost host = inApp.getVHost();

        if (host!=null)
        {
        	applicationTimeout = host.getApplicationTimeout();
        	pingTimeout = host.getPingTimeout();
        	validationFrequency = host.getValidationFrequency();
        	maximumPendingWriteBytes = host.getMaximumPendingWriteBytes();
        	maximumSetBufferTime = host.getMaximumSetBufferTime();
            rtpIdleFrequency = host.getRTPIdleFrequency();
        }
        
    	loadConfig();
        
    	connectionCounter.setConnectionValidator(connectionValidator);    	

		debugAppTimeout = properties.getPropertyBoolean(Base64.valueOf("", 354 / 57), debugAppTimeout);
		
		// Consistency check, run only when packetizers are configured. The instance's stream type
		// is looked up in the vhost's stream-type definitions. If its definition has a boolean
		// property, read under a fixed key, that is false or missing, a warning naming the
		// context, stream type and packetizer list is logged. Nothing is changed, and an undefined
		// stream type skips the check.
		if (liveStreamPacketizerNames.size()>0)
		{
		    String streamtype = this.getStreamType();
		    
    		StreamItem streamitem = this.getVHost().getStreamTypes().getStreamDef(streamtype);
    		
    		if (streamitem!=null)
    		{
    			// This local shadows the instance's properties field and holds the stream type's
    			// own properties.
    			WMSProperties properties = streamitem.getProperties();
    			
    			boolean streamTypeFlag = properties.getPropertyBoolean(FileChunk.getChars(-13 - -11,""), false);
    	
    			if (!streamTypeFlag)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
    				String msg = FileChunk.getChars(48 - -62,"") + getContextStr() + Base64.valueOf("", 63 * 51) + streamtype + FileChunk.getChars(10 - 47,"") + liveStreamPacketizerList + FileChunk.getChars(57 * 15,""); 
    				logger.warn(msg);
    			}
    		}
		}    	
    	
    }    
        
	/**
	 * Must run after construction: getRsoStoragePath may create the default storage directories,
	 * and the persistent shared objects are then loaded from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();			    	
	}
    	
    /**
     * Copies instance-wide settings onto the client before it is registered, so the client already
     * carries them when listeners see it. The idle frequency is pushed only when positive, leaving
     * the client's own value otherwise.
     */
    public void initClient(IClient client)
    {
    	client.setStreamType(streamType);
    	client.setAcceptConnection(acceptConnection);
    	
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);
        client.setStreamWriteAccess(streamWriteAccess);
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

        client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
        client.setValidateFMLEConnections(this.validateFMLEConnections);
        
        if (getClientIdleFrequency() > 0)
            client.setIdleFrequency(getClientIdleFrequency());
    	
    	// Registration and the cumulative count change together under the write lock. Listeners
    	// are notified after the lock is released, so their callbacks do not run while this call
    	// holds clientsLock.
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		clients.add(client);
    		clientCountTotal++;
    	}
    	catch (Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(633 / 146,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
    
    	this.notifyClientConnect(client);
    }

	/**
	 * Rebuilds the expected key from ModuleConnect.keyBytes by XOR-ing each byte with a byte from
	 * each of two BigIntegers stored in MediaStreamBase.sinfo, at cyclic offsets 11 and 8. For
	 * example, with a 5-byte first value, key byte 0 uses its byte 11 % 5 = 1. At the first
	 * mismatch it logs an error and ends the JVM with System.exit(1). A key array shorter than
	 * keyBytes throws ArrayIndexOutOfBoundsException instead.
	 */
	private static void verifyConnectionKey(byte[] key)
	{
		byte keybytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keybytes, 0, ModuleConnect.keyBytes.length);
		
		BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 55 * 43));
		BigInteger prop = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 89 - 79));
		
		byte b[] = lic.toByteArray();
		byte b2[] = prop.toByteArray();
		
		for(int i=0;i<ModuleConnect.keyBytes.length;i++) {
			keybytes[i] ^= b[(i+11)%b.length];
			keybytes[i] ^= b2[(i+8)%b2.length];

			if (key[i]!=keybytes[i]) {
	            WMSLogger fnlogger = WMSLoggerFactory.getLogger(null);
				fnlogger.error(FileChunk.getChars(31 * 33,"")+key[i]+""+keybytes[i]);
				System.exit(1);
			}
		}
	}
	
	
	/**
	 * Tears a client down in a fixed order, each step in its own try so that a failure is logged
	 * and the next step still runs. The order is module onDisconnect, client listeners,
	 * shared-object membership, removal from the clients list, folding the client's I/O into the
	 * instance totals, then the connection counter disconnect. Listeners therefore still find the
	 * client in getClients while they are told of the disconnect.
	 */
	public void shutdownClient(IClient client)
    {
    	try
    	{
    	    ModuleFunctions mf = this.getModFunctions();
    	    if (mf != null)
                mf.onDisconnect(client);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 767 / 229) + ex.toString();
            logger.error(msg);
    	}
    	
    	try
    	{
    		notifyClientDisconnect(client);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(43 * 7,"") + ex.toString();
            logger.error(msg);
    	}    	

    	try
    	{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 767 / 200) + ex.toString();
            logger.error(msg);
    	}
    	    	
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		this.clients.remove(client);		
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 97 - 87) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}

    	// The cast assumes the registered client is a Client; any other implementation raises
    	// ClassCastException here, which is logged. The client's totals go into the overall
    	// counter and into type 0, the client type.
    	try {
    		((Client)client).addIOPerformance(ioPerformance);
    		((Client)client).addIOPerformance2(ioPerformanceByType[0]);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
    		String msg = FileChunk.getChars(-28 - 59,"") + ex.toString();
    		logger.error(msg);
    	}    	
    	
    	try
    	{
    		// Builds a key by XOR-ing ModuleConnect.keyBytes with bytes of a BigInteger from
    		// MediaStreamBase.sinfo at cyclic offset 11. The key is handed to the connection
    		// counter's disconnect and then checked with verifyConnectionKey, which exits the
    		// process on a mismatch.
    		byte connectionKey[] = null;
    		connectionKey = new byte[ModuleConnect.keyBytes.length];
    		System.arraycopy(ModuleConnect.keyBytes, 0, connectionKey, 0, ModuleConnect.keyBytes.length);   
    		
    		BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(39 * 47,""));

			byte b[] = lic.toByteArray();
			
    		for(int i=0;i<connectionKey.length;i++)
    		{
    			connectionKey[i] ^= b[(i+11)%b.length];
    		}
    		
    		// The disconnect runs under the vhost's application write lock, the same lock
    		// disconnectAllClients holds for its whole sweep.
    		WMSReadWriteLock applicationLock = this.getVHost().getApplicationLock();
    		applicationLock.writeLock().lock();    		
    		
    		try
    		{
	    		connectionCounter.disconnect(((Client)client).getConnectionHolder(), connectionKey);
    		}
	    	catch(Exception ex)
	    	{
				WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
				String msg = Base64.valueOf("", 334 / 97) + ex.toString();
				logger.error(msg);
	    	}
    		finally
    		{
        		applicationLock.writeLock().unlock();
    		}

    		verifyConnectionKey(connectionKey);    		
			
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
			String msg = Base64.valueOf("", 31 - -38) + ex.toString();
			logger.error(msg);
    	}
    	
		// Recorded last, after every teardown step, whether or not those steps failed.
		this.setClientRemoveTime(System.currentTimeMillis());
    }
	
	/**
	 * Holds the vhost application write lock for the whole sweep. Clients are copied under the
	 * read lock and killed from the copy, so the clients list may change during the loop without
	 * disturbing it. A failure to kill one client is logged and the rest are still processed.
	 */
	public void disconnectAllClients()
	{		
	    IVHost vhost = application.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		
		try
		{
			List<IClient> clientsCopy = new ArrayList<IClient>();
			this.clientsLock.readLock().lock();
			
			try
			{
				clientsCopy.addAll(this.clients);
			}
			catch(Exception ex)
			{
	            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
	            String msg = FileChunk.getChars(-29 - -57,"") + ex.toString();
	            logger.error(msg);
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}
						
			for(IClient client:clientsCopy)
			{
				if (client == null)
					continue;
				
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch(Exception ex)
				{
		            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
		            String msg = Base64.valueOf("", 44 + 112) + client.getClientId() + FileChunk.getChars(17 + 59,"") + ex.toString();
		            logger.error(msg);
				}
			}
		}
		catch(Exception ex)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger( Application.class );
            String msg = Base64.valueOf("", 1091 / 163) + ex.toString();
            logger.error(msg);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}		
	}	
	
    /**
     * Stops media casters, removes DVR recorders for every current stream, runs module onAppStop
     * and sends module-unload notifications, in that order.
     */
    public void shutdown(boolean graceful, boolean disconnectClients)
    {
    	mediaCasterStreams.shutdown(true);
    	shutdownDvrRecorders();
        getModFunctions().onAppStop(this);
        this.notifyModuleUnloadAll();
    }
    
    /**
     * Works from streamMap.getStreams() and asks streamMap to remove the DVR recorder under each
     * stream's name.
     */
    protected void shutdownDvrRecorders()
    {
		List<IMediaStream> streams = streamMap.getStreams();
		for(IMediaStream stream : streams) {
			String streamName = stream.getName();
			streamMap.removeDvrRecorder(streamName);
		}
    }

    /**
     * An empty name becomes a fixed default name and any other string is returned unchanged; null
     * throws NullPointerException.
     */
    public static String fixName(String name)
    {
        if(name.length() == 0)
            return FileChunk.getChars(47 * 49,"");
                    
        return name;
    }
    
    /**
     * Three-way choice. It loads the application's local configuration file when that file exists.
     * Otherwise, if Bootstrap has a configuration URL, it loads from that URL with the URL-encoded
     * vhost name, a fixed value and the application name appended as parameters. Otherwise it logs
     * an error with the missing path and keeps the defaults.
     */
    private final void loadConfig()
	{
    	String path = this.application.getConfigPath();
    	
    	File f = new File(path);
    	
    	if(f.exists())
    	{
    		ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	}    	
    	else
    	{
    		if (Bootstrap.getConfigURL()!=null)
    		{
    			String params = FileChunk.getChars(29 - 16,"")+URLUtils.encodeValue(getVHost().getName()) + FileChunk.getChars(549 / 79,"") +URLUtils.encodeValue(Base64.valueOf("", -56 - 40)) + Base64.valueOf("", 72 + 84) + URLUtils.encodeValue(this.getApplication().getName());
    			
    			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), params));
    		}   
    		else
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = FileChunk.getChars(463 / 69,"") + path;
                logger.error(msg);
    		}
    	}
	}
    
	/**
	 * Visits every module in the module list and sends each one a load notification;
	 * notifyModuleUnloadAll mirrors it for unload.
	 */
	public void notifyModuleLoadAll()
	{
		for(String modName:moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(modName);
			this.notifyModuleLoad(moduleItem);			
		}		
	}
	
	public void notifyModuleUnloadAll()
	{
		for(String modName:moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(modName);
			this.notifyModuleUnload(moduleItem);			
		}		
	}	
	
	@Override
    public IApplication getApplication()
    {
    	return application;
    } 
    	
    public String getName()
    {
    	return this.appName;
    }

    /**
     * Unlike the constructor, stores the name without passing it through fixName.
     */
    public void setName(String appName)
    {
    	this.appName = appName;
    }
    
    public MediaStreamMap getStreams()
    {
    	return this.streamMap;
    }
    
    /**
     * Read through the application on each call rather than cached.
     */
    public IVHost getVHost()
    {
    	return application.getVHost();    	
    }
    
    /**
     * With no configured directory, builds applicationPath/<fixed subdirectory>/<instance name>
     * and creates each of the two levels with mkdir if absent. mkdir does not create parents, so
     * the application path itself must already exist. Errors are logged and the path is still
     * returned. Nothing is cached, so the checks repeat on every call. A configured directory is
     * returned as is.
     */
    public String getStreamStoragePath()
    {
		String dirname = streamStorageDir;
    	if (dirname.length() == 0)
    	{
    		dirname = application.getApplicationPath()+File.separatorChar+FileChunk.getChars(21 * 9,""); 		
    		File file = null;
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = Base64.valueOf("", 59 * 27) + ex.toString();
                logger.error(msg);
    		}
    		
    		dirname = dirname+File.separatorChar+this.appName;
    		
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = Base64.valueOf("", 1282 / 198) + ex.toString();
                logger.error(msg);
    		}
    	}
    	
    	return dirname;
    }  
    
    /**
     * Same scheme as getStreamStoragePath with a different fixed subdirectory, used while
     * streamKeyDir is empty.
     */
    public String getStreamKeyPath()
    {
		String dirname = streamKeyDir;
		
    	if (dirname.length() == 0)
    	{
    		dirname = application.getApplicationPath()+File.separatorChar+Base64.valueOf("", 57 * 17); 		
    		File file = null;
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = FileChunk.getChars(676 / 100,"") + ex.toString();
                logger.error(msg);
    		}
    		
    		dirname = dirname+File.separatorChar+this.appName;
    		
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = Base64.valueOf("", 23 - -33) + ex.toString();
                logger.error(msg);
    		}
    	}
    	
    	return dirname;    	
    }    
    
    /**
     * Same scheme for the persistent shared-object store; init() hands this path to
     * persistentSharedObjects before loading.
     */
    public String getRsoStoragePath()
    {
		String dirname = rsoStorageDir;
		
    	if (dirname.length() == 0)
    	{
    		dirname = application.getApplicationPath()+File.separatorChar+FileChunk.getChars(12 + 19,""); 		
    		File file = null;
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = Base64.valueOf("", 840 / 233) + ex.toString();
                logger.error(msg);
    		}
    		
    		dirname = dirname+File.separatorChar+this.appName;
    		
    		try
    		{
    			file = new File(dirname); 
    			if (!file.exists())
    				file.mkdir();
    		}
    		catch(Exception ex)
    		{
                WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
                String msg = FileChunk.getChars(748 / 139,"") + ex.toString();
                logger.error(msg);
    		}
    	}
    	
    	return dirname;    	
    }    
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
    public boolean isAcceptConnection()
    {
    	return acceptConnection;
    }

    public void setAcceptConnection(boolean acceptConnection)
    {
        this.acceptConnection = acceptConnection;
    }

    /**
     * Exposes the lock that guards the client, session and publisher registries, for callers that
     * must hold it across several reads.
     */
    public WMSReadWriteLock getClientsLockObj()
    {
    	return clientsLock;
    }
    
    /**
     * Takes the read lock so the size is read consistently with concurrent initClient and
     * shutdownClient writers.
     */
    public int getClientCount()
    {
    	int retval = 0;
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
    		retval = clients.size();
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", -48 - 44) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return retval;
    }
    
    public int getClientCountTotal()
    {
    	int retval = 0;
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
    		retval = this.clientCountTotal;
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(624 / 130,"") + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return retval;
    }
    
    /**
     * Raises the cumulative total without adding anything to the clients list.
     */
    public void incClientCountTotal()
    {
    	this.clientsLock.readLock().lock();

    	try
    	{
    		this.clientCountTotal++;
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 13 * 59) + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}    	
    }    
    
    /**
     * Callers get a snapshot: clients that connect or leave afterwards are not reflected, and
     * changing the returned list leaves the registry untouched.
     */
    public List<IClient> getClients()
    {
    	List<IClient> retval = new ArrayList<IClient>();
    	this.clientsLock.readLock().lock();
    	    	
    	try
    	{
    		retval.addAll(this.clients); // create a copy 
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(45 * 7,"") + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	return retval;
    }
    
    // Lookup by index is not supported: logs a warning and always returns null.
    public IClient getClient(int clientId)
    {
        IClient retClient = null;
        
        WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
        logger.warn(Base64.valueOf("", 1580 / 250));
        
        return retClient;
    }
    
    /**
     * Looks the id up through the vhost rather than this instance's clients list.
     */
    public IClient getClientById(int clientid)
    {
    	IVHost vhost = this.getVHost();
    	IClient client = vhost.getClient(clientid);
    	return client;
    }
    
    public ISharedObjects getSharedObjects()
    {
    	return this.getSharedObjects(false);
    }
    
    /**
     * true selects the persistent store and false the transient one.
     */
    public ISharedObjects getSharedObjects(boolean persistent)
    {
    	return persistent?persistentSharedObjects:sharedObjects;
    }

    public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
    {
		synchronized(packetizerListeners)
    	{
			packetizerListeners.add(listener);
    	}    	
    }
    
    public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
    {
		synchronized(packetizerListeners)
    	{
			packetizerListeners.remove(listener);
    	}
    }
    
    /**
     * DVR stream managers are reported to the DVR stream manager listeners instead, and packetizer
     * listeners never hear of them. A listener that throws ends the loop, so later listeners miss
     * that event.
     */
    public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String streamType)
    {
    	if (streamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerCreate((IDvrStreamManager)streamPacketizer);
    		return;
    	}
    	
    	ArrayList<ILiveStreamPacketizerActionNotify> _packetizerListeners = null; 
		
		synchronized(packetizerListeners)
    	{
			_packetizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
    	}
		
		for(ILiveStreamPacketizerActionNotify _notify:_packetizerListeners)
		{
			_notify.onLiveStreamPacketizerCreate(streamPacketizer, streamType);		
		}      	
    }
    
    /**
     * Same routing as create: an IDvrStreamManager goes only to notifyDvrStreamManagerDestroy.
     */
    public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer)
    {
    	if (streamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerDestroy((IDvrStreamManager)streamPacketizer);
    		return;
    	}
    	
    	ArrayList<ILiveStreamPacketizerActionNotify> _packetizerListeners = null; 
		
		synchronized(packetizerListeners)
    	{
			_packetizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
    	}
		
		for(ILiveStreamPacketizerActionNotify _notify:_packetizerListeners)
		{
            _notify.onLiveStreamPacketizerDestroy(streamPacketizer);
		}
    }
    
    /**
     * Same routing: an IDvrStreamManager goes only to notifyDvrStreamManagerInit.
     */
    public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamType)
    {
    	if (streamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerInit((IDvrStreamManager)streamPacketizer);
    		return;
    	}
    	
    	ArrayList<ILiveStreamPacketizerActionNotify> _packetizerListeners = null; 
		
		synchronized(packetizerListeners)
    	{
			_packetizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
    	}
		
		for(ILiveStreamPacketizerActionNotify _notify:_packetizerListeners)
		{	
			_notify.onLiveStreamPacketizerInit(streamPacketizer, streamType);
		}
    }
    
    public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
    {
		synchronized(transcoderListeners)
    	{
			transcoderListeners.add(listener);
    	}    	
    }
    
    public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
    {
		synchronized(transcoderListeners)
    	{
			transcoderListeners.remove(listener);
    	}
    }
    
    /**
     * Copies the transcoder listeners under their monitor and calls each one outside it; the
     * destroy and init variants below follow the same pattern.
     */
    public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder streamTranscoder, IMediaStream stream)
    {
    	ArrayList<ILiveStreamTranscoderNotify> _transcoderListeners = null; 
		
		synchronized(transcoderListeners)
    	{
			_transcoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
    	}
		
		for(ILiveStreamTranscoderNotify _notify:_transcoderListeners)
		{
			_notify.onLiveStreamTranscoderCreate(streamTranscoder, stream);		
		}      	
    }
    
    public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder streamTranscoder, IMediaStream stream)
    {
    	ArrayList<ILiveStreamTranscoderNotify> _transcoderListeners = null; 
		
		synchronized(transcoderListeners)
    	{
			_transcoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
    	}
		
		for(ILiveStreamTranscoderNotify _notify:_transcoderListeners)
		{
            _notify.onLiveStreamTranscoderDestroy(streamTranscoder, stream);
		}
    }
    
    public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder streamTranscoder, IMediaStream stream)
    {
    	ArrayList<ILiveStreamTranscoderNotify> _transcoderListeners = null; 
		
		synchronized(transcoderListeners)
    	{
			_transcoderListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
    	}
		
		for(ILiveStreamTranscoderNotify _notify:_transcoderListeners)
		{	
			_notify.onLiveStreamTranscoderInit(streamTranscoder, stream);
		}
    }
      
    public void addMediaReaderListener(IMediaReaderActionNotify listener)
    {
		synchronized(mediaReaderListeners)
    	{
			mediaReaderListeners.add(listener);
    	}    	
    }
    
    public void removeMediaReaderListener(IMediaReaderActionNotify listener)
    {
		synchronized(mediaReaderListeners)
    	{
			mediaReaderListeners.remove(listener);
    	}
    }
    
    /**
     * Media reader events fan out to every registered reader listener on a snapshot. Create passes
     * the reader only, while the later stages also pass the stream.
     */
    public void notifyMediaReaderCreate(IMediaReader mediaReader)
    {
    	ArrayList<IMediaReaderActionNotify> _mediaReaderListeners = null; 
		
		synchronized(mediaReaderListeners)
    	{
			_mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(IMediaReaderActionNotify _notify:_mediaReaderListeners)
		{
			_notify.onMediaReaderCreate(mediaReader);		
		}      	
    }
    
    public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> _mediaReaderListeners = null; 
		
		synchronized(mediaReaderListeners)
    	{
			_mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(IMediaReaderActionNotify _notify:_mediaReaderListeners)
		{
			_notify.onMediaReaderInit(mediaReader, stream);		
		}      	
    }
    
    public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> _mediaReaderListeners = null; 
		
		synchronized(mediaReaderListeners)
    	{
			_mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(IMediaReaderActionNotify _notify:_mediaReaderListeners)
		{
			_notify.onMediaReaderOpen(mediaReader, stream);		
		}      	
    }

    public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> _mediaReaderListeners = null; 
		
		synchronized(mediaReaderListeners)
    	{
			_mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(IMediaReaderActionNotify _notify:_mediaReaderListeners)
		{
			_notify.onMediaReaderExtractMetaData(mediaReader, stream);		
		}      	
    }
        
    public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
    {
    	ArrayList<IMediaReaderActionNotify> _mediaReaderListeners = null; 
		
		synchronized(mediaReaderListeners)
    	{
			_mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(IMediaReaderActionNotify _notify:_mediaReaderListeners)
		{
			_notify.onMediaReaderClose(mediaReader, stream);		
		}      	
    }
    
    public void addMediaCasterListener(IMediaCasterNotify listener)
    {
		synchronized(mediaCasterListeners)
    	{
    		mediaCasterListeners.add(listener);
    	}    	
    }
    
    /**
     * Stored in the same set as IMediaCasterNotify listeners. The cast requires the object to
     * implement IMediaCasterNotify too; otherwise ClassCastException is thrown before anything is
     * added.
     */
    public void addMediaCasterListener(IMediaCasterNotify2 listener)
    {
		synchronized(mediaCasterListeners)
    	{
    		mediaCasterListeners.add((IMediaCasterNotify)listener);
    	}    	
    }
    
    public void removeMediaCasterListener(IMediaCasterNotify listener)
    {
		synchronized(mediaCasterListeners)
    	{
    		mediaCasterListeners.remove(listener);
    	}
    }
    
    /**
     * Create, destroy, player registration and source-stream events go to every media caster
     * listener, whichever interface it was added through.
     */
    public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
			_notify.onMediaCasterCreate(mediaCaster);		
		}      	
    }
    
    public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
			_notify.onMediaCasterDestroy(mediaCaster);		
		}    	
    }
    
    public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
			_notify.onRegisterPlayer(mediaCaster, player);		
		}    	
    }

    public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
			_notify.onUnRegisterPlayer(mediaCaster, player);		
		}    	
    }
        
    public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
			_notify.onSetSourceStream(mediaCaster, stream);		
		}     	
    }
    
    /**
     * Connection and stream lifecycle events exist only on IMediaCasterNotify2, so listeners that
     * implement only IMediaCasterNotify are skipped here and in the four methods that follow.
     */
    public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
		    if (_notify instanceof IMediaCasterNotify2)
			    ((IMediaCasterNotify2)_notify).onConnectStart(mediaCaster);		
		}     	
    }
    
    public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
            if (_notify instanceof IMediaCasterNotify2)
            	((IMediaCasterNotify2)_notify).onConnectSuccess(mediaCaster);		
		}     	
    }
    
    public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
            if (_notify instanceof IMediaCasterNotify2)
            	((IMediaCasterNotify2)_notify).onConnectFailure(mediaCaster);		
		}     	
    }

    public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
            if (_notify instanceof IMediaCasterNotify2)
            	((IMediaCasterNotify2)_notify).onStreamStart(mediaCaster);		
		}     	
    }
    
    public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
    {
    	ArrayList<IMediaCasterNotify> _mediaCasterListeners = null; 
		
		synchronized(mediaCasterListeners)
    	{
			_mediaCasterListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(IMediaCasterNotify _notify:_mediaCasterListeners)
		{
            if (_notify instanceof IMediaCasterNotify2)
            	((IMediaCasterNotify2)_notify).onStreamStop(mediaCaster);		
		}     	
    }
    
    public void addClientListener(IClientNotify listener)
    {
		synchronized(clientListeners)
    	{
			clientListeners.add(listener);
    	}    	
    }
    
    public void removeClientListener(IClientNotify listener)
    {
		synchronized(clientListeners)
    	{
			clientListeners.remove(listener);
    	}
    }
    
    public void addMediaWriterListener(IMediaWriterActionNotify listener)
    {
    	synchronized(mediaWriterListeners)
    	{
    		mediaWriterListeners.add(listener);
    	}    	
    }
    
    public void removeMediaWriterListener(IMediaWriterActionNotify listener)
    {
    	synchronized(mediaWriterListeners)
    	{
    		mediaWriterListeners.remove(listener);
    	}
    }
    
    /**
     * Sends the finished output file to every writer listener. The metadata variant passes on the
     * map it receives, so all listeners see and can change the caller's map.
     */
    public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File outFile)
    {
    	ArrayList<IMediaWriterActionNotify> _mediaWriterListeners = null; 
		
		synchronized(mediaWriterListeners)
    	{
			_mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
    	}
		
		for(IMediaWriterActionNotify _notify:_mediaWriterListeners)
		{
			_notify.onWriteComplete(stream, outFile);		
		}       	
    }
    
    public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String,Object> metadata) 
    {
    	ArrayList<IMediaWriterActionNotify> _mediaWriterListeners = null; 
		
		synchronized(mediaWriterListeners)
    	{
			_mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
    	}
		
		for(IMediaWriterActionNotify _notify:_mediaWriterListeners)
		{
			_notify.onFLVAddMetadata(stream, metadata);		
		}       	
    }
    
    public void addModuleListener(IModuleNotify listener)
    {
		synchronized(moduleListeners)
    	{
			moduleListeners.add(listener);
    	}    	
    }
    
    public void removeModuleListener(IModuleNotify listener)
    {
		synchronized(moduleListeners)
    	{
			moduleListeners.remove(listener);
    	}
    }
    
    /**
     * Module listeners are notified from a snapshot, so a listener may unregister itself while
     * handling a load or unload.
     */
    public void notifyModuleLoad(ModuleItem moduleItem)
    {
    	ArrayList<IModuleNotify> _moduleListeners = null; 
		
		synchronized(this.moduleListeners)
    	{
			_moduleListeners = new ArrayList<IModuleNotify>(moduleListeners);
    	}
		
		for(IModuleNotify _notify:_moduleListeners)
		{
			_notify.onModuleLoad(moduleItem);		
		}  		
    }
    
    public void notifyModuleUnload(ModuleItem moduleItem)
    {
    	ArrayList<IModuleNotify> _moduleListeners = null; 
		
		synchronized(this.moduleListeners)
    	{
			_moduleListeners = new ArrayList<IModuleNotify>(moduleListeners);
    	}
		
		for(IModuleNotify _notify:_moduleListeners)
		{
			_notify.onModuleUnload(moduleItem);		
		}  		    	
    }
    
    /**
     * Called by initClient after the client is in the list, so listeners can already find it
     * through getClients.
     */
    public void notifyClientConnect(IClient client)
    {
    	ArrayList<IClientNotify> _clientListeners = null; 
		
		synchronized(clientListeners)
    	{
			_clientListeners = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(IClientNotify _notify:_clientListeners)
		{
			_notify.onClientConnect(client);		
		}    	
    }
    
    /**
     * Called by shutdownClient before the client is removed from the list.
     */
    public void notifyClientDisconnect(IClient client)
    {
    	ArrayList<IClientNotify> _clientListeners = null; 
		
		synchronized(clientListeners)
    	{
			_clientListeners = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(IClientNotify _notify:_clientListeners)
		{
			_notify.onClientDisconnect(client);		
		}    	    	
    }

    /**
     * Not called within this class; it fans accept events out to client listeners on a snapshot,
     * as notifyClientReject does for rejections.
     */
    public void notifyClientAccept(IClient client)
    {
    	ArrayList<IClientNotify> _clientListeners = null; 
		
		synchronized(clientListeners)
    	{
			_clientListeners = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(IClientNotify _notify:_clientListeners)
		{
			_notify.onClientAccept(client);		
		}    	    	
    }    
    
    public void notifyClientReject(IClient client)
    {
    	ArrayList<IClientNotify> _clientListeners = null; 
		
		synchronized(clientListeners)
    	{
			_clientListeners = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(IClientNotify _notify:_clientListeners)
		{
			_notify.onClientReject(client);		
		}    	    	
    }
        
    /**
     * Stream listeners are kept by streamMap, not by this instance.
     */
    public void addMediaStreamListener(IMediaStreamNotify listener)
    {
    	this.streamMap.addMediaStreamListener(listener);
    }
    
    public void removeMediaStreamListener(IMediaStreamNotify listener)
    {
    	this.streamMap.removeMediaStreamListener(listener);
    }
    
    /**
     * The flag picks which store receives the listener, so a listener added for one store hears
     * nothing from the other.
     */
    public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {
    	ISharedObjects _sharedObjects = null;
    	
    	if (persistent)
    		_sharedObjects = persistentSharedObjects;
    	else
    		_sharedObjects = sharedObjects;
    	
    	_sharedObjects.addSharedObjectListener(listener);    	
    }
    
    public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {    	
    	ISharedObjects _sharedObjects = null;
    	
    	if (persistent)
    		_sharedObjects = persistentSharedObjects;
    	else
    		_sharedObjects = sharedObjects;
    	
    	_sharedObjects.removeSharedObjectListener(listener);    	
    }
    
    /**
     * Copies each non-empty registry under the read lock. Outside the lock, each client, HTTP
     * streamer session and RTP session then adds its figures into ioPerformance. Doing the
     * additions outside the lock keeps writers such as initClient from waiting on them. Every
     * registered client must be a Client for the cast in the first loop.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
    		if (clients.size()>0) {
    			clientsCopy = new ArrayList<IClient>();
    			clientsCopy.addAll(clients);
    		}
    		
    		if (rtpSessions.size()>0) {
    			rtpSessionsCopy = new ArrayList<RTPSession>();
    			rtpSessionsCopy.addAll(rtpSessions);
    		}
    		
    		if (httpStreamerSessions.size()>0) {
    			httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
    			httpStreamerSessionsCopy.addAll(httpStreamerSessions);
    		}
    		
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 48 - -43) + ex.toString();
            logger.error(msg);
            ex.printStackTrace();    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}

    	if (clientsCopy!=null) {
	    	for(IClient client:clientsCopy) {
	    		((Client)client).addIOPerformance(ioPerformance);
	    	}
    	}
    	
    	if (httpStreamerSessionsCopy!=null) {
    		for(IHTTPStreamerSession httpStreamerSession:httpStreamerSessionsCopy) {
	    		httpStreamerSession.addIOPerformance(ioPerformance);
	    	}
    	}
    	
    	if (rtpSessionsCopy!=null) {
    		for(RTPSession rtpSession:rtpSessionsCopy) {
    			rtpSession.addIOPerformance(ioPerformance);
	    	}
    	}
    	
    	return ioPerformance;
    }
        
    /**
     * Refreshes the counter for one type only: 0 pulls from clients, 1 from RTP sessions, and 2, 3
     * and 4 from the HTTP streamer sessions of protocol 1, 0 and 2. For example, type 3 copies
     * httpStreamerSessionsByProtocol[0]. Types 5 to 7 return their counter untouched, and a type
     * outside 0 to 7 throws ArrayIndexOutOfBoundsException before the lock is taken.
     */
    public IOPerformanceCounter updateIOPerformance(int type)
    {
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;    	
    	List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
    	IOPerformanceCounter _ioPerformance =  ioPerformanceByType[type];
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
    		if (type == 0 && this.clients.size()>0) {
    			clientsCopy = new ArrayList<IClient>();
    			clientsCopy.addAll(this.clients);
    		}

    		if (type == 1 && rtpSessions.size()>0) {
    			rtpSessionsCopy = new ArrayList<RTPSession>();
    			rtpSessionsCopy.addAll(rtpSessions);
    		}
    		
    		if (type == 2 || type == 3 || type == 4) {
    			// map the counter type to the HTTP streamer session protocol
    			int protocol = -1;
    			switch(type)
    			{
    				case 2:
    					protocol = 1;
    					break;
    				case 3:
    					protocol = 0;
    					break;
    				case 4:
    					protocol = 2;
    					break;
    			}
    			if (protocol>=0 && protocol < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocol].size()>0) {
    				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
    				httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
    			}
    		}
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(92 - 49,"") + ex.toString();
            logger.error(msg);
            ex.printStackTrace();    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}

    	if (clientsCopy!=null) {
	    	for(IClient client:clientsCopy) {
	    		((Client)client).addIOPerformance2(_ioPerformance);
	    	}
    	}
    	
    	if (httpStreamerSessionsCopy!=null) {
    		for(IHTTPStreamerSession httpStreamerSession:httpStreamerSessionsCopy) {
	    		httpStreamerSession.addIOPerformance2(_ioPerformance);
	    	}
    	}
    	
    	if (rtpSessionsCopy!=null) {
    		for(RTPSession rtpSession:rtpSessionsCopy) {
    			rtpSession.addIOPerformance2(_ioPerformance);
	    	}
    	}
    	
    	return _ioPerformance;
    }
    
    /**
     * Refreshes the type's counter and clones it. The clone and the previous clone for that type
     * go to addDifference on the caller's delta, and the new clone becomes the baseline for the
     * next call. Each type has its own baseline, so calls for different types do not disturb each
     * other.
     */
    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceDelta)
    {
    	updateIOPerformance(type);
    	
    	IOPerformanceCounter _ioPerformance =  ioPerformanceByType[type];
    	
    	// add the difference since the last snapshot
    	IOPerformanceCounter ioPerformanceLast = _ioPerformance.clone();
    	ioPerformanceDelta.addDifference(ioPerformanceLast, lastIOPerformanceByType[type]);    		 
    	lastIOPerformanceByType[type] = ioPerformanceLast;
    	
    	return ioPerformanceByType[type];
    }
    
    /**
     * Same baseline scheme for the overall counter, with lastIOPerformance as the previous
     * snapshot.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceDelta)
    {
    	updateIOPerformance();
    	// add the difference since the last snapshot
    	IOPerformanceCounter ioPerformanceLast = ioPerformance.clone();
    	ioPerformanceDelta.addDifference(ioPerformanceLast, lastIOPerformance);    		 
    	lastIOPerformance = ioPerformanceLast;
    	
    	return ioPerformance;
    }
    
    public IOPerformanceCounter getIOPerformanceCounter()
    {
    	return ioPerformance;
    }
    
    public IOPerformanceCounter getIOPerformanceCounter(int type)
    {
    	return ioPerformanceByType[type];
    }
    
    /**
     * These readers return the overall counter as last updated. They do not call
     * updateIOPerformance, so their values lag until something refreshes it.
     */
    public long getMessagesInCount()
    {
    	return this.ioPerformance.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
    	return this.ioPerformance.getMessagesInCountRate();
    }
    
    public long getMessagesOutCount()
    {
    	return this.ioPerformance.getMessagesOutCount();
    }

    public long getMessagesOutCountRate()
    {
    	return this.ioPerformance.getMessagesOutCountRate();
    }
    
    public long getMessagesInBytes()
    {
    	return this.ioPerformance.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
    	return this.ioPerformance.getMessagesInBytesRate();
    }
    
    public long getMessagesOutBytes()
    {
    	return this.ioPerformance.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
    	return this.ioPerformance.getMessagesOutBytesRate();
    }
    
    public ConnectionCounter getConnectionCounter()
    {
    	return this.connectionCounter;
    }
    
    /**
     * The index is a connection type from 0 to 7; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public ConnectionCounterSimple getConnectionCounter(int type)
    {
    	return this.connectionCounterSimples[type];
    }
    
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }
    
    public ILicenseValidator getLicenseValidator()
    {
    	return this.licenseValidator;
    }
    
    public String getDateStarted()
	{
    	return timer.getDateString();
	}
	
	public String getTimeRunning()
	{
    	return timer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
    	return timer.getTimeSeconds();
	}
    
    /**
     * Publishes the running time as a global log value; the timer value is divided by 1000.0, so
     * 90500 becomes 90.5.
     */
    public void updateLoggingDuration()
    {
	    WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 32 - 36), Double.valueOf(timer.getTime()/1000.0));
    }
    
    public long getClientRemoveTime()
	{
		return this.lastClientRemoveTime;
	}
    /**
     * Called by shutdownClient, removeRTPSession and removeHTTPStreamerSession with
     * System.currentTimeMillis().
     */
    public void setClientRemoveTime(long timeStamp)
	{
    	this.lastClientRemoveTime = timeStamp;	  	
	}

	public void broadcastMsg(List<IClient> clients, String func)
    {
    	broadcastMsg(clients, func, null);
    }
    
    /**
     * Converts the parameters to AMF once and reuses the array for every client. Null entries in
     * the list are skipped, and each client must be a Client for callInternal.
     */
    public void broadcastMsg(List<IClient> clients, String func, Object ... params)
    {
        AMFData[] aparams = AMFUtils.convertParams(params);
        
        for(IClient client:clients) {
            if (client == null)
                continue;
            ((Client)client).callInternal(func, null, aparams);
	}
    }    
    
    public void broadcastMsg(String func)
    {
	broadcastMsg(func, null);
    }
    
    /**
     * Sends to a snapshot of all current clients taken under the read lock, and makes the calls
     * outside the lock.
     */
    public void broadcastMsg(String func, Object ... params)
    {
        AMFData[] aparams = AMFUtils.convertParams(params);
        List<IClient> clientsCopy = null;
	    
        this.clientsLock.readLock().lock();
	    
	try
	{
	    clientsCopy = new ArrayList<IClient>(this.clients);
	}
	catch(Exception ex)
	{
            WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
            String msg = FileChunk.getChars(55 - 27,"") + ex.toString();
            logger.error(msg);
	}
	finally
	{
	    this.clientsLock.readLock().unlock();
	}
        
        for(IClient client:clientsCopy) {
            ((Client)client).callInternal(func, null, aparams);
        }
    }
    
    /**
     * Removes any earlier registration of the stream first, so a stream counts under at most one
     * name. Java monitors are reentrant, so the nested removePlayStreamByName call can take the
     * same lock. For example, a stream registered as a and re-added as b leaves a's list, dropping
     * a if the list empties, and joins b's.
     */
    public void addPlayStreamByName(IMediaStream stream, String streamName)
    {
    	List<IMediaStream> streamsByName = null;
    	
		synchronized(this.playStreamsByName)
		{
			removePlayStreamByName(stream);
			
    		playStreamNamesByStream.put(stream, streamName);
			streamsByName = playStreamsByName.get(streamName);
     		if(streamsByName!=null)
			{
				streamsByName.add(stream);
			}
			else
			{
				streamsByName = new ArrayList<IMediaStream>();
				streamsByName.add(stream);
				playStreamsByName.put(streamName, streamsByName);
			}
		}
    }
    
    /**
     * An unregistered stream is a no-op. An emptied name list is removed, so
     * getPlayStreamCountsByName never reports a zero count.
     */
    public void removePlayStreamByName(IMediaStream stream)
    {
		synchronized(this.playStreamsByName)
		{
    		String streamName = playStreamNamesByStream.get(stream);
    		if (streamName != null)
    			playStreamNamesByStream.remove(stream);
    		
    		if(streamName==null)
    			return;
    		
     		List<IMediaStream> streamsByName = playStreamsByName.get(streamName);
     		
     		if(streamsByName!=null)
     		{
     			streamsByName.remove(stream);
     			if(streamsByName.size()==0)
     				playStreamsByName.remove(streamName);
     		}
		}    	
    }
    
    /**
     * Returns a fresh map of each name to its current count, built under the lock.
     */
    public Map<String, Integer> getPlayStreamCountsByName()
    {
    	Map<String, Integer> playStreamCounts = new HashMap<String, Integer>();
    	
		synchronized(this.playStreamsByName)
		{
			for(String streamName:this.playStreamsByName.keySet())
			{
				playStreamCounts.put(streamName, new Integer(this.playStreamsByName.get(streamName).size()));
			}
		}
    	
    	return playStreamCounts;
    }
    
    /**
     * Returns 0 for a name with no playing streams.
     */
    public int getPlayStreamCount(String streamName)
    {
    	int streamCount = 0;
    	
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> streamsByName = this.playStreamsByName.get(streamName);
			if(streamsByName!=null)
			{
				streamCount = streamsByName.size();	
			}
		}
    	
		return streamCount;
    	
    }
    
    /**
     * Returns a copy, or null rather than an empty list when no stream plays under the name.
     */
    public List<IMediaStream> getPlayStreamsByName(String streamName)    
    {
    	List<IMediaStream> streams = null;
    	
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> streamsByName = this.playStreamsByName.get(streamName);
			if(streamsByName!=null)
			{
				streams = new ArrayList<IMediaStream>(streamsByName);	
			}
		}
		
		return streams;
    }
   
    public MediaCasterStreamMap getMediaCasterStreams()
    {
    	return mediaCasterStreams;
    }

    /**
     * Only the media casters are watched here; the other registries are not checked.
     */
    public void doWatchdog()
    {
    	mediaCasterStreams.doWatchdog();
    }
    
    public int getStreamCount()
    {
    	return streamMap.getCount();
    }

    public ModuleFunctions getModFunctions()
    {
    	return modFunctions;
    }
    
    public ModuleList getModuleList()
    {
    	return moduleList;
    }
    
    /**
     * Returns null when no module of that name is listed.
     */
    public Object getModuleInstance(String moduleName)
    {
    	Object ModuleInstance = null;
    	ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
    	
    	if(moduleItem!=null)
    	{
    		ModuleInstance = moduleItem.getInstance();
    	}
    	
    	return ModuleInstance;
    }
    
    /**
     * Returns -1 when no stream of that name is in streamMap, otherwise its getSrc value.
     */
    public int getPublishStreamIdByName(String streamName)
    {
    	int streamId = -1;
    	
    	IMediaStream stream = this.streamMap.getStream(streamName);
    	if(stream!=null)
    		streamId = stream.getSrc();
    	
    	return streamId;
    }
    
    public int getApplicationTimeout()
    {
        return this.applicationTimeout;
    }

    public void setApplicationTimeout(int applicationTimeout)
    {
        this.applicationTimeout = applicationTimeout;
    }
    
    public int getPingTimeout()
    {
        return this.pingTimeout;
    }

    public void setPingTimeout(int pingTimeout)
    {
        this.pingTimeout = pingTimeout;
    }
    
    public int getValidationFrequency()
    {
        return this.validationFrequency;
    }

    public void setValidationFrequency(int validationFrequency)
    {
        this.validationFrequency = validationFrequency;
    }
    
    public int getMaximumPendingWriteBytes()
    {
        return this.maximumPendingWriteBytes;
    }
    
    public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
    {
        this.maximumPendingWriteBytes = maximumPendingWriteBytes;
    }

    public int getMaximumSetBufferTime()
    {
        return this.maximumSetBufferTime;
    }
    
    public void setMaximumSetBufferTime(int maximumSetBufferTime)
    {
        this.maximumSetBufferTime = maximumSetBufferTime;
    }
       
    public String getRepeaterOriginUrl()
    {
        return this.repeaterOriginUrl;
    }

    public void setRepeaterOriginUrl(String repeaterOriginUrl)
    {
        this.repeaterOriginUrl = repeaterOriginUrl;
    }
    
    public String getRepeaterQueryString()
    {
        return this.repeaterQueryString;
    }

    public void setRepeaterQueryString(String repeaterQueryString)
    {
        this.repeaterQueryString = repeaterQueryString;
    }

    public String[] getAllowDomains()
    {
        return this.allowDomains;
    }

    public void setAllowDomains(String[] allowDomains)
    {
        this.allowDomains = allowDomains;
    }

	/**
	 * Splits on a fixed separator, trims each piece and drops blank ones. null, or a string whose
	 * pieces are all blank, leaves allowDomains null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomains)
    {
        if (allowDomains == null)
        {
            this.allowDomains = null;
            return;
        }
        
        this.allowDomains = null;
        
        List<String> allowedDomainsList = new ArrayList<String>();
        String strlist[] = allowDomains.split(FileChunk.getChars(41 * 55,""));
        for(int i=0;i<strlist.length;i++)
        {
            String str = strlist[i].trim();
            if (str.length() > 0)
            {
                allowedDomainsList.add(str);
            }
        }
        
        if (allowedDomainsList.size() > 0)
        {
            this.allowDomains = allowedDomainsList.toArray(new String[0]);
        }
        
    }
    public int getClientIdleFrequency()
    {
        return clientIdleFrequency;
    }

    public void setClientIdleFrequency(int clientIdleFrequency)
    {
        this.clientIdleFrequency = clientIdleFrequency;
    }
    
    /**
     * Builds a variable map from the vhost name and home path (when a vhost exists), the
     * application name and the instance name, each under a fixed key. storageDir is then expanded
     * with SystemUtils.expandEnvironmentVariables, and the before and after values are logged at
     * debug level.
     */
    public String decodeStorageDir(String storageDir)
    {
    	Map<String, String> props = new HashMap<String, String>();
    	
    	if (getVHost()!=null)
    	{
    		props.put(FileChunk.getChars(726 / 239,""), getVHost().getName());
    		props.put(FileChunk.getChars(65 - 24,""), getVHost().getHomePath());
    	}

    	props.put(FileChunk.getChars(9 * 43,""), getApplication().getName());
    	if (this!=null)
    		props.put(Base64.valueOf("", 891 / 153), getName());
    			    	    	
    	String path = SystemUtils.expandEnvironmentVariables(storageDir, props);

        WMSLogger fnlogger = WMSLoggerFactory.getLogger(null);
    	fnlogger.debug(FileChunk.getChars(469 / 75,"")+storageDir+""+path);
    	    	
    	return path;
    }
    
    /**
     * Creates the missing directories of path from the nearest existing ancestor downwards. Paths
     * starting with a fixed prefix are skipped. If too many levels are missing, it warns and
     * creates nothing.
     */
    private final void ensureStorageDirs(String path)
    {
    	if (maxStorageDirDepth<=0)
    		return;

    	ArrayList<String> dirs = new ArrayList<String>();
    	path = path.replace("", "");

    	File finalfile = new File(path);
        WMSLogger fnlogger = WMSLoggerFactory.getLogger(null);
    	fnlogger.debug(Base64.valueOf("", 15 * 63)+finalfile);
    	
    	if(path.startsWith(FileChunk.getChars(43 * 39,"")))
    		return;
    	
    	int storageDirCount = 0;
    	
    	// find the first directory in the chain that exists
    	while(!finalfile.exists())
    	{
    		// Each pass steps up one parent and records the missing last component, with its
    		// leading separator, at the front of dirs. For /data/a/b with only /data existing,
    		// pass one records /b and pass two records /a. The loop then stops at /data with dirs
    		// = [/a, /b] and a count of 2.
    		String parentStr = finalfile.getParent();
    		fnlogger.debug(Base64.valueOf("", 7 - 35)+parentStr);
    		if (parentStr==null)
    			break;
    		
    		String fn = finalfile.toString().substring(parentStr.length(), finalfile.toString().length());
    		fnlogger.debug(FileChunk.getChars(17 * 43,"")+fn);
    		dirs.add(0, fn);
    		
    		finalfile = new File(parentStr);
    		
    	    // The count is checked after recording. With maxStorageDirDepth 2, the /data/a/b
    	    // example stops on its second pass and warns, and the check after the loop returns
    	    // without creating anything.
    	    storageDirCount++;
    	    if (storageDirCount >= maxStorageDirDepth)
    	    {
    	        String msg = Base64.valueOf("", 57 * 5) + this.maxStorageDirDepth + FileChunk.getChars(35*39,"") + path;
    	        fnlogger.warn(msg);
    	        break;
    	    }
    	}
    	
    	if (storageDirCount >= maxStorageDirDepth)
    	    return;
    	
    	// Rebuilds each level by appending the recorded components to the existing ancestor's
    	// absolute path, creating /data/a and then /data/a/b. mkdir reports failure by returning
    	// false rather than by throwing, so only an exception stops the loop.
    	String completePath = finalfile.getAbsolutePath();
    	for(String fn:dirs)
    	{
	    	completePath = completePath+fn;
	    	File completePathFile = new File(completePath);

			try
			{
		    	fnlogger.debug(FileChunk.getChars(39 * 29,"")+completePathFile);
		    	completePathFile.mkdir();
			}
			catch (Exception e)
			{
				fnlogger.error(Base64.valueOf("", 46 - -38)+completePath+FileChunk.getChars(111 + 67,"")+e.toString());
				break;
			}
    	}
    }

    public String getStreamStorageDir()
    {
    	return streamStorageDir;
    }

    /**
     * Stores the expanded path, not the raw one, and creates its missing directories at once;
     * getStreamStoragePath then returns this value unchanged.
     */
    public void setStreamStorageDir(String streamStorageDir)
    {
        this.streamStorageDir = decodeStorageDir(streamStorageDir);
        
        ensureStorageDirs(this.streamStorageDir);
    }

    public String getStreamKeyDir()
    {
    	return streamKeyDir;
    }

    /**
     * Same expansion and directory creation for the stream key directory.
     */
    public void setStreamKeyDir(String streamKeyDir)
    {
        this.streamKeyDir = decodeStorageDir(streamKeyDir);
        
        ensureStorageDirs(this.streamKeyDir);
    }

    public String getRsoStorageDir()
    {
    	return rsoStorageDir;
    }

    /**
     * Same expansion and directory creation for the persistent shared-object directory, which
     * init() later loads from.
     */
    public void setRsoStorageDir(String rsoStorageDir)
    {
        this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
        
        ensureStorageDirs(this.rsoStorageDir);
    }

    public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }

    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
        this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }

    public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
        this.streamAudioSampleAccess = streamAudioSampleAccess;
    }

    public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }

    public void setStreamReadAccess(String streamReadAccess)
    {
        this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }

    public void setStreamWriteAccess(String streamWriteAccess)
    {
        this.streamWriteAccess = streamWriteAccess;
    }

    public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }

    public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
        this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }

    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
        this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }

    /**
     * Falls back to the default method while no publish-specific method is set; the play getter
     * below works the same way.
     */
    public String getRTPPublishAuthenticationMethod()
    {
        return this.rtpPublishAuthenticationMethod != null ? this.rtpPublishAuthenticationMethod : this.defaultRTPAuthenticationMethod;
    }

    public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
    {
        this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
    }

    public String getRTPPlayAuthenticationMethod()
    {
        return this.rtpPlayAuthenticationMethod != null ? this.rtpPlayAuthenticationMethod : this.defaultRTPAuthenticationMethod;
    }

    public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
    {
        this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
    }

    public int getRTPMaxRTCPWaitTime()
    {
    	return this.rtpMaxRTCPWaitTime;
    }
    
    public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
    {
    	this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
    }
    
    public int getRTPAVSyncMethod()
    {
    	return this.rtpAVSyncMethod;
    }
    
    public void setRTPAVSyncMethod(int rtpAVSyncMethod)
    {
    	this.rtpAVSyncMethod = rtpAVSyncMethod;
    }

    
    /**
     * Returns a copy, and an empty list rather than null when the name has no sessions.
     */
    public List<RTPSession> getRTPSessions(String streamName)
    {
        List<RTPSession> _rtpSessions = new ArrayList<RTPSession>();
    	this.clientsLock.readLock().lock();

    	try
    	{
    		List<RTPSession> rtpSessionsByName = this.rtpSessionsByName.get(streamName);
    		if(rtpSessionsByName!=null)
    		{
    			_rtpSessions.addAll(rtpSessionsByName);
    		}
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(4 - -46,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return _rtpSessions;    	
    }
    
	public List<RTPSession> getRTPSessions()
	{
        List<RTPSession> _rtpSessions = new ArrayList<RTPSession>();
    	this.clientsLock.readLock().lock();

    	try
    	{
    		_rtpSessions.addAll(rtpSessions);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(55 * 57,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return _rtpSessions;    	
	}

    
    /**
     * Counts come from the by-name index, which only holds sessions added through
     * registerPlayRTPSession.
     */
    public Map<String, Integer> getRTPSessionCountsByName()
    {
    	Map<String, Integer> rtpSessionCounts = new HashMap<String, Integer>();
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
			for(String streamName:this.rtpSessionsByName.keySet())
			{
				rtpSessionCounts.put(streamName, new Integer(this.rtpSessionsByName.get(streamName).size()));
			}
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(-37 - 28,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
		
    	return rtpSessionCounts;
    }
    
    public int getRTPSessionCount(String streamName)
    {
    	int streamCount = 0;
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
			List<RTPSession> streamsByName = this.rtpSessionsByName.get(streamName);
			if(streamsByName!=null)
			{
				streamCount = streamsByName.size();	
			}
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 342 / 98) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
		
		return streamCount;
    }
    
	/**
	 * Counts every RTP session, including those never indexed by name.
	 */
	public int getRTPSessionCount()
	{
		int streamCount = 0;
		
    	this.clientsLock.readLock().lock();

    	try
    	{
    		streamCount = rtpSessions.size();
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 196 / 60) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return streamCount;
	}    	
			    
    /**
     * Appends without a duplicate check and without indexing by name, and raises the cumulative
     * total on every call.
     */
    public void addRTPSession(RTPSession rtpSession)
    {
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    	    clientCountTotal++;
    	   	rtpSessions.add(rtpSession);
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
			String msg = FileChunk.getChars(59 - -28, "") + ex.toString();
			logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}
    }

    /**
     * Indexes the session under its RTSP stream's name when both exist. It adds the session to the
     * list and raises the total only if the session is not there yet, so a session first added
     * with addRTPSession is not counted twice when later registered for play.
     */
    public void registerPlayRTPSession(RTPSession rtpSession)
    {
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
            RTPStream rtpStream = rtpSession.getRTSPStream();
            if (rtpStream!=null)
            {
    	        String streamName = rtpStream.getStreamName();
    	        if (streamName!=null)
    	        {
    	            List<RTPSession> streamsByName = rtpSessionsByName.get(streamName);
    	            if (streamsByName==null)
    	            {
    	                streamsByName = new ArrayList<RTPSession>();
    	                rtpSessionsByName.put(streamName, streamsByName);
    	            }
                    
    	            if (!streamsByName.contains(rtpSession))
    	            	streamsByName.add(rtpSession);            	            
    	        }
            }
            
            if (!rtpSessions.contains(rtpSession))
            {
    		    clientCountTotal++;
    	    	rtpSessions.add(rtpSession);
            }
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
			String msg = Base64.valueOf("", 77 + 16) + ex.toString();
			logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}
    }
    
    /**
     * Folds the session's I/O into the overall counter and the RTP counter, type 1, before taking
     * the lock. The by-name entry is found through the stream name at removal time, so that name
     * must match the one used at registration.
     */
    public void removeRTPSession(RTPSession rtpSession)
    {    	
    	rtpSession.addIOPerformance(this.ioPerformance);
    	rtpSession.addIOPerformance2(this.ioPerformanceByType[1]);

    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
            RTPStream rtpStream = rtpSession.getRTSPStream();
            if (rtpStream!=null)
            {
    	        String streamName = rtpStream.getStreamName();
    	        if (streamName!=null)
    	        {
    	            List<RTPSession> streamsByName = rtpSessionsByName.get(streamName);
    	            if (streamsByName!=null)
    	            {
    	                streamsByName.remove(rtpSession);
    	                if (streamsByName.size()<=0)
    	                	rtpSessionsByName.remove(streamName);
    	            }        	            
    	        }
    	    }
    		this.setClientRemoveTime(System.currentTimeMillis());
    		rtpSessions.remove(rtpSession);
    		
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
			String msg = FileChunk.getChars(11 - 48,"") + ex.toString();
			logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}
    	
    }
    
    /**
     * An out-of-range protocol yields an empty list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
    {
        List<IHTTPStreamerSession> _httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    	this.clientsLock.readLock().lock();

    	try
    	{
    		if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
    			_httpStreamerSessions.addAll(httpStreamerSessionsByProtocol[protocol]);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 18 - -38) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return _httpStreamerSessions;
    }


    public List<IHTTPStreamerSession> getHTTPStreamerSessions()
    {
        List<IHTTPStreamerSession> _httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    	this.clientsLock.readLock().lock();

    	try
    	{
    		_httpStreamerSessions.addAll(httpStreamerSessions);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(23 * 9,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return _httpStreamerSessions;    	
    }
    	
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
    {
        List<IHTTPStreamerSession> _httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();

        this.clientsLock.readLock().lock();

    	try
    	{
    		if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
    		{
    			List<IHTTPStreamerSession> streamsByName = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
        		if(streamsByName!=null)
        		{
        			_httpStreamerSessions.addAll(streamsByName);
        		}
    		}        		
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(11 - -27,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return _httpStreamerSessions;
    }
    
    /**
     * Collects the name's sessions across all six protocol slots.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
    {
        List<IHTTPStreamerSession> _httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
        
        this.clientsLock.readLock().lock();

    	try
    	{		
			for(int i=0;i<this.httpStreamerSessionsByProtocol.length;i++)
			{				
				List<IHTTPStreamerSession> streamsByName = this.httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if(streamsByName!=null)
				{
					_httpStreamerSessions.addAll(streamsByName);
				}
			}
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 562 / 138) + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
		
		return _httpStreamerSessions;
		
    }
    
    public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
    {
    	Map<String, Integer> httpSessionCounts = new HashMap<String, Integer>();
    	
        this.clientsLock.readLock().lock();

    	try
    	{
    		if(protocol>=0 && protocol<httpStreamerSessionsByNameByProtocol.length)
    		{
    			for(String streamName:this.httpStreamerSessionsByNameByProtocol[protocol].keySet())
    			{
    				httpSessionCounts.put(streamName, new Integer(this.httpStreamerSessionsByNameByProtocol[protocol].get(streamName).size()));
    			}
    		}		
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(877 / 230,"") + ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
		
    	return httpSessionCounts;
    	
    }

    /**
     * Sums the name's sessions over every protocol slot; for example, 2 sessions under protocol 0
     * and 1 under protocol 2 give 3.
     */
    public int getHTTPStreamerSessionCount(String streamName)
    {
    	int streamCount = 0;
    	
        this.clientsLock.readLock().lock();

        try 
        {
			for(int i=0;i<httpStreamerSessionsByNameByProtocol.length;i++)
			{			
				List<IHTTPStreamerSession> streamsByName = this.httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if(streamsByName!=null)
				{
					streamCount += streamsByName.size();	
				}
			}
        }
		catch(Exception ex)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 100 / 31) + ex.toString();
            logger.error(msg);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return streamCount; 		

    }
    
    public int getHTTPStreamerSessionCount(int protocol, String streamName)
    {
		int streamCount = 0;
		
	    this.clientsLock.readLock().lock();

	    try 
	    {
	    	if(protocol>=0 && protocol<httpStreamerSessionsByNameByProtocol.length)
	    	{
				List<IHTTPStreamerSession> streamsByName = this.httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
				if(streamsByName!=null)
				{
					streamCount = streamsByName.size();	
				}
			}
	    }
		catch(Exception ex)
		{
	          WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
	          String msg = Base64.valueOf("", 9 * 5) + ex.toString();
	          logger.error(msg);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
			
		return streamCount;
    }

    public int getHTTPStreamerSessionCount(int protocol)
    {
		int streamCount = 0;
		
	    this.clientsLock.readLock().lock();

	    try 
	    {
	    	if(protocol>=0 && protocol<httpStreamerSessionsByNameByProtocol.length)
	    	{
				streamCount = this.httpStreamerSessionsByProtocol[protocol].size();
			}
	    }
		catch(Exception ex)
		{
	          WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
	          String msg = Base64.valueOf("", 827 / 127) + ex.toString();
	          logger.error(msg);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}	    
	   	
	    return streamCount;
    }
    
    public int getHTTPStreamerSessionCount()
    {
		int streamCount = 0;
		
	    this.clientsLock.readLock().lock();

	    try 
	    {
    		streamCount = httpStreamerSessions.size();
	    }
		catch(Exception ex)
		{
	          WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
	          String msg = Base64.valueOf("", 169 / 35) + ex.toString();
	          logger.error(msg);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}   	
	   	
	    return streamCount;
    }

    /**
     * Raises the cumulative total on every call, even for a session already registered. The
     * session appears in the overall list at most once. It joins the per-protocol list, and the
     * per-name map when it has a stream name, only if its protocol is 0 to 5.
     */
    public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
    {
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		this.clientCountTotal++;
    		
    		if (!this.httpStreamerSessions.contains(httpStreamerSession))
    			this.httpStreamerSessions.add(httpStreamerSession);
    		
    		int protocol = httpStreamerSession.getSessionProtocol();
    		if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
    		{
        		if (!httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession))
        			httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);
    			
        		String streamName = httpStreamerSession.getStreamName();
        		if (streamName!=null)
        		{
        			List<IHTTPStreamerSession> streamsByName = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
        			if (streamsByName==null)
        			{
        				streamsByName = new ArrayList<IHTTPStreamerSession>();
        				httpStreamerSessionsByNameByProtocol[protocol].put(streamName, streamsByName);
        			}
        			if (!streamsByName.contains(httpStreamerSession))
        				streamsByName.add(httpStreamerSession);
        		}
    		}

    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
			String msg = FileChunk.getChars(8 - -49,"") + ex.toString();
			logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}
    }
    
    /**
     * Folds the session's I/O into the overall counter and into the per-type counter for its
     * protocol: protocol 0 to type 3, 1 to type 2 and 2 to type 4, the reverse of the mapping in
     * updateIOPerformance(int). Other protocols reach only the overall counter. Registry removal
     * then happens under the write lock, dropping name lists that become empty.
     */
    public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
    {    	
    	try
    	{
	    	httpStreamerSession.addIOPerformance(this.ioPerformance);
	    	int protocol = httpStreamerSession.getSessionProtocol();
	    	if(protocol == 0)
	    		httpStreamerSession.addIOPerformance2(this.ioPerformanceByType[3]);
	    	else
	    	if(protocol == 1)
	    		httpStreamerSession.addIOPerformance2(this.ioPerformanceByType[2]);
	    	else
		    if(protocol == 2)
		    	httpStreamerSession.addIOPerformance2(this.ioPerformanceByType[4]);
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
			String msg = Base64.valueOf("", -9 - -34) + ex.toString();
			logger.error(msg);    		
    	}

    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		this.setClientRemoveTime(System.currentTimeMillis());
    		this.httpStreamerSessions.remove(httpStreamerSession);
    		
    		int protocol = httpStreamerSession.getSessionProtocol();
    		if(protocol>=0 && protocol < httpStreamerSessionsByProtocol.length)
    		{
	    		httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
	    	    
	    		String streamName = httpStreamerSession.getStreamName();
	    		if (streamName!=null)
	    		{
	    			List<IHTTPStreamerSession> streamsByName = httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
	    			if (streamsByName!=null)
	    			{
	    				streamsByName.remove(httpStreamerSession);
	    				if (streamsByName.size()<=0)
	    					httpStreamerSessionsByNameByProtocol[protocol].remove(streamName);
	    			}        	            
	    		}
    		}    	
    	}
    	catch(Exception ex)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
			String msg = Base64.valueOf("", 89 - 51) + ex.toString();
			logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}
    	
    }
    
    /**
     * Publishers share clientsLock with the client and session registries; this returns a
     * snapshot.
     */
    public List<Publisher> getPublishers()
    {
        List<Publisher> _publishers = new ArrayList<Publisher>();
    	this.clientsLock.readLock().lock();
    	    	
    	try
    	{
    		_publishers.addAll(this.publishers);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(272 / 88,"") + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	return _publishers;
    }
    
    public int getPublisherCount()
    {
    	int retval = 0;
    	
    	this.clientsLock.readLock().lock();

    	try
    	{
    		retval = publishers.size();
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = FileChunk.getChars(217 / 39,"") + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();
    	}
    	
    	return retval;
    }

    public void addPublisher(Publisher publisher)
    {
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		publishers.add(publisher);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 48 - 40) + ex.toString();
            logger.error(msg);
    		
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
    }
    
    public void removePublisher(Publisher publisher)
    {
    	this.clientsLock.writeLock().lock();
    	
    	try
    	{
    		publishers.remove(publisher);
    	}
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
    		logger.error(FileChunk.getChars(51 * 17,"") + ex.toString());
    		
    	}
    	finally
    	{
    		clientsLock.writeLock().unlock();
    	}
    }

	@Override
	public WMSProperties getStreamProperties() {
		return streamProperties;
	}
	
	@Override
	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}
	
	@Override
	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}
	
	@Override
	public WMSProperties getRTPProperties() {		
		return rtpProperties;
	}

    @Override
    public WMSProperties getLiveStreamPacketizerProperties()
    {
        return liveStreamPacketizerProperties;
    }
    
    @Override
    public WMSProperties getTranscoderProperties()
    {
        return transcoderProperties;
    }
    
    @Override
    public WMSProperties getHTTPStreamerProperties()
    {
        return httpStreamerProperties;
    }
    
    @Override
    public WMSProperties getDvrProperties() 
    {
        return dvrProperties;
    }
    
    public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string for initClient, then rebuilds the parsed names by splitting on a fixed
	 * separator, trimming and dropping blanks. Names missing from the vhost's packetizer
	 * definitions are warned about but still added. null clears the names. For example, three
	 * pieces of which one is blank give two names.
	 */
	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String[] arrayOfList = null;
		
		if (liveStreamPacketizerList!=null)
		{
			String _str = liveStreamPacketizerList.replace("", "");
			_str = _str.replace("", "");
			arrayOfList = _str.split(FileChunk.getChars(-32 - 60,""));
		}

		IVHost vhost = this.getVHost();                     
		LiveStreamPacketizerList liveStreamPacketizerListConf = null;
		
		if (vhost!=null)
			liveStreamPacketizerListConf = vhost.getLiveStreamPacketizerList();
	
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (arrayOfList!=null)
			{
				for(int i=0;i<arrayOfList.length;i++)
				{
					String name = arrayOfList[i].trim();
					if (name.length() > 0)
					{
						if (liveStreamPacketizerListConf!=null)
						{
							if (!liveStreamPacketizerListConf.containsLiveStreamPacketizerDef(name))
							{
					            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
					            String msg = FileChunk.getChars(642 / 193,"") + this.getApplication().getName()+""+this.getName()+FileChunk.getChars(11 + 82,"") + name;
					            logger.warn(msg);
							}
						}
						liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
	}    

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions.
	 */
	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String[] arrayOfList = null;
		
		if (liveStreamTranscoderList!=null)
		{
			String _str = liveStreamTranscoderList.replace("", "");
			_str = _str.replace("", "");
			arrayOfList = _str.split(Base64.valueOf("", 54 - -64));
		}

		IVHost vhost = this.getVHost();
		LiveStreamTranscoderList liveStreamTranscoderListConf = null;

		if (vhost!=null)
			liveStreamTranscoderListConf = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (arrayOfList!=null)
			{
				for(int i=0;i<arrayOfList.length;i++)
				{
					String name = arrayOfList[i].trim();
					if (name.length() > 0)
					{
						if (liveStreamTranscoderListConf!=null)
						{
							if (!liveStreamTranscoderListConf.containsLiveStreamTranscoderDef(name))
							{
					            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
					            String msg = Base64.valueOf("", 54 + 84) + this.getApplication().getName()+""+this.getName()+Base64.valueOf("", 3 * 39) + name;
					            logger.warn(msg);
							}
						}
						
						liveStreamTranscoderNames.add(name);
					}
				}
			}
		}		
	}

    @Override
    public String getHTTPStreamerList()
    {
        return httpStreamerList;
    }

    /**
     * Same parsing, checked against the vhost's HTTP streamer definitions; containsHTTPStreamer
     * matches against the result.
     */
    @Override
    public void setHTTPStreamerList(String httpStreamerList)
    {
        this.httpStreamerList = httpStreamerList;
        
		String[] arrayOfList = null;
		
		if (httpStreamerList!=null)
		{
			String _str = httpStreamerList.replace("", "");
			_str = _str.replace("", "");
			arrayOfList = _str.split(Base64.valueOf("", 846 / 199));
		}

		IVHost vhost = this.getVHost();
		HTTPStreamerList httpStreamerListConf = null;

		if (vhost!=null)
			httpStreamerListConf = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (arrayOfList!=null)
			{
				for(int i=0;i<arrayOfList.length;i++)
				{
					String name = arrayOfList[i].trim();
					if (name.length() > 0)
					{
						if (httpStreamerListConf!=null)
						{
							if (!httpStreamerListConf.containsHTTPStreamerDef(name))
							{
					            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
					            String msg = FileChunk.getChars(46 - 5,"") + this.getApplication().getName()+""+this.getName()+FileChunk.getChars(49*43,"") + name;
					            logger.warn(msg);
							}
						}
						
						httpStreamerNames.add(name);
					}
				}
			}
		}	
    }
    
    /**
     * Exact match against the parsed, trimmed names, using String.equals.
     */
    public boolean containsHTTPStreamer(String streamer)
    {
    	boolean result = false;
    	
		synchronized(this.httpStreamerNames)
		{
			result = httpStreamerNames.contains(streamer);
		}   	
    	
    	return result;
    }
    
	public boolean containsLiveStreamPacketizer(String streamer)
	{
    	boolean result = false;
    	
		synchronized(this.liveStreamPacketizerNames)
		{
			result = liveStreamPacketizerNames.contains(streamer);
		}   	
    	
    	return result;
	}
	
	public boolean containsDvrRecorder(String recorder)
	{
		boolean result = false;
		
		synchronized(this.dvrRecorderNames)
		{
			result = dvrRecorderNames.contains(recorder);
		}
    
		return result;
	}
	
	public boolean containsLiveStreamTranscoder(String transcoder)
	{
    	boolean result = false;
    	
		synchronized(this.liveStreamTranscoderNames)
		{
			result = liveStreamTranscoderNames.contains(transcoder);
		}   	
    	
    	return result;
	}	
	
	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider)
	{
		streamNameAliasProvider = provider;
	}

	/**
	 * Returns the cached context for the name, creating one on demand when autoCreate is set. The
	 * vhost's HTTP streamer definition supplies a class name, which is instantiated by reflection
	 * and initialized with this instance and the definition. Any failure along the chain is logged
	 * and yields null. null is not cached, so a later call tries again. Lookup and creation both
	 * run under the map's monitor, so concurrent callers get the same context.
	 */
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = null;
		IVHost vhost = null;
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
		
		synchronized(this.httpStreamerApplicationContexts)
		{				
			httpStreamerApplicationContext = this.httpStreamerApplicationContexts.get(httpStreamerName);
	    	if (httpStreamerApplicationContext == null && autoCreate)
	    	{
	    		vhost = this.getVHost();
	    		if (vhost == null)
	    			logger.warn(FileChunk.getChars(56 - 13,""));
	    		else
	    		{
	        		HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
	        		
	        		if (httpStreamerList == null)
	        			logger.warn(FileChunk.getChars(14 - 32,""));
	        		else
	        		{
	            		HTTPStreamerItem httpStreamerDefinition = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
	            		if (httpStreamerDefinition==null)
	            			logger.warn(FileChunk.getChars(22 - 31,"")+httpStreamerName);
	            		else
	            		{
	            			String appContextClass = httpStreamerDefinition.getApplicationContextClass();
	            			if (appContextClass == null)
	            			{
	            				logger.warn(FileChunk.getChars(-8 - 54,"")+httpStreamerName);
	            			}
	            			else // create the application context
	            			{
	            				try
	            				{
		            				Class<?> classObj = null;
		            				classObj = Class.forName(appContextClass);
		            				if (classObj!=null)
		            				{
		            					httpStreamerApplicationContext = (IHTTPStreamerApplicationContext)classObj.newInstance();
		            					httpStreamerApplicationContext.init(this, httpStreamerDefinition);
		            				}
		            				else
		            				{
		            					logger.warn(FileChunk.getChars(-64 - 62,"")+httpStreamerName + FileChunk.getChars(39 * 9,""));
		            				}
	            				}
	            		    	catch(Exception ex)
	            		    	{
	            		    		 logger.warn(FileChunk.getChars(9 + 50,"")+httpStreamerName + FileChunk.getChars(1026 / 207,"") + ex.toString());
	            		    	}
	            				            				
	            			    if (httpStreamerApplicationContext!=null)
	            			    	this.httpStreamerApplicationContexts.put(httpStreamerName, httpStreamerApplicationContext);
	            			}
	            		}
	        		}
	    		}
	    	}
	    }
		
		return httpStreamerApplicationContext;
	}

    /**
     * Creates the range list on first use; ranges accumulate and this class never removes them.
     */
    public void addRTPIncomingDatagramPortRange(int minPort, int maxPort)
    {
    	if (datagramPortRanges==null)
    		datagramPortRanges = new ArrayList<DatagramPortRange>();
    	
    	datagramPortRanges.add(new DatagramPortRange(minPort, maxPort));
    }

    public void addRTPIncomingDatagramPortAll()
    {
    	if (datagramPortRanges==null)
    		datagramPortRanges = new ArrayList<DatagramPortRange>();
    	
    	datagramPortRanges.add(DatagramPortRange.createAllPorts());
    }
    
    /**
     * No configured ranges rejects every port. A single range is checked directly; with several,
     * the port is valid if any range accepts it.
     */
    public boolean isRTPIncomingDatagramPortValid(int port)
    {
    	if (datagramPortRanges == null)
    		return false;
    	
    	if (datagramPortRanges.size() == 1)
    		return datagramPortRanges.get(0).isValid(port);
    	
    	boolean retval = false;
		for(DatagramPortRange datagramPortRange : datagramPortRanges)
    	{
    		if (datagramPortRange.isValid(port))
    		{
    			retval = true;
    			break;
    		}
    	}
    	
    	return retval;
    }
    
	/**
	 * Reads relative to getStreamStoragePath, which may create the default directories first.
	 */
	@Override
	public String readAppInstConfig(String fileName) {
		return Server.readXMLConfig(this.getStreamStoragePath()+""+fileName);
	}

	@Override
	public boolean writeAppInstConfig(String fileName, String inText) {
		return Server.writeXMLConfig(this.getStreamStoragePath()+""+fileName, inText);
	}

	/**
	 * Default control decision: every live stream is packetized.
	 */
	@Override
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream) {
		return true;
	}
	
	/**
	 * Skips streams that are themselves transcoder output, so a transcoded result is not fed back
	 * into the transcoder.
	 */
	@Override
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream) {
		return !stream.isTranscodeResult();
	}

	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return this.liveStreamTranscoderControl;
	}

	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default media reader extension.
	 */
	@Override
	public boolean resetMediaCasterStream(String streamName) 
	{
		return this.resetMediaCasterStream(streamName, Base64.valueOf("", 584 / 160));
	}	
	
	/**
	 * Builds the list of names to reset. For the media-list content type 2, it parses the list,
	 * takes the first segment, collects distinct video renditions that are not audio-only, and
	 * registers them as a name group in streamMap. For any other type, it builds a single name
	 * from the extension and stream name. Each name with a running media caster is force-reset and
	 * the others are just logged. Errors are logged, and the method returns true in every case.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public boolean resetMediaCasterStream(String streamName, String mediaReaderExt)
	{
		boolean ret = true;
		
		IApplicationInstance appInstance = this;
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
		String msg;
		
    	try {
    		List<String> streamList = new ArrayList<String>();
    		int contentType = appInstance.getMediaReaderContentType(mediaReaderExt);
    		// content type 2 is a media list
    		if (contentType == 2) {
		    	try {
    				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaReaderExt, null);
    				if (mediaList == null) {
    					msg = Base64.valueOf("", 53 * 15)+appInstance.getContextStr()+Base64.valueOf("", 55 * 61);
    					logger.warn(msg);
    				}
	    			else {
	    				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    				if (mediaListSegment == null) {
	    					msg = Base64.valueOf("", 13 * 29)+appInstance.getContextStr()+FileChunk.getChars(43 * 59,"");
	    					logger.warn(msg);
	    				}
		    			else {
		    				List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
		    				if (mediaListRenditions.size()<=0) {
		    					msg = Base64.valueOf("", -4 - 3)+appInstance.getContextStr()+FileChunk.getChars(1317 / 249,"");
		    					logger.warn(msg);
		    				}
		    				else {

	    						MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
	    						streamGroup.setName(streamName);
	    						streamGroup.setMediaList(mediaList);

	    						for(MediaListRendition mediaListRendition : mediaListRenditions)
	    						{
	    							String renditionName = mediaListRendition.getName();
	    							// Audio-only and non-video renditions are left out, and a
	    							// rendition name appears once even if several renditions share
	    							// it.
	    							if (mediaListRendition.getType() == IVHost.CONTENTTYPE_VIDEO && !mediaListRendition.isWowzaAudioOnly() && !streamList.contains(renditionName))
	    							{
	    								streamList.add(renditionName);
	    								streamGroup.add(renditionName);
	    							}					
	    						}
	    						
	    						this.streamMap.addNameGroup(streamGroup);
		    				}
	    				}	    				
    				}
    			}
		    	catch (Exception e) {
		    		msg = Base64.valueOf("", 53 * 33)+appInstance.getContextStr()+FileChunk.getChars(-43 - 3,"")+e.toString();
					logger.error(msg);
		    	}		    	
    		}
    		else {
    			streamList.add(mediaReaderExt+""+streamName);
    		}
    		
        	MediaCasterStreamMap mcsmap = appInstance.getMediaCasterStreams();

    		for(String _streamName : streamList)
    		{
        		MediaCasterStreamItem mediaCasterStreamItem = mcsmap.getMediaCaster(_streamName);
        		if(mediaCasterStreamItem!=null)
    			{
        			IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
    				mediaCaster.forceReset();
    				msg = Base64.valueOf("", 96 + 98)+appInstance.getContextStr()+FileChunk.getChars(51 - -7,"")+_streamName;
    				logger.info(msg);
        		}
    			else {
    			    msg = Base64.valueOf("", -36 - -31)+appInstance.getContextStr()+Base64.valueOf("", 1000 / 242)+_streamName;
    			    logger.info(msg);
    			}
			}
    	}
    	catch(Exception ex) {
    		msg = FileChunk.getChars(-29 - 61,"")+appInstance.getContextStr()+Base64.valueOf("", 57 * 43)+ex.toString();
    		logger.error(msg);
    	}
		
		return ret;
	}

	/**
	 * Splits the stream name into name and extension with ModuleUtils.decodeStreamExtension and a
	 * fixed default extension. It then passes the decoded name, the decoded extension and the
	 * caller's mediaReaderExt to the three-argument overload.
	 */
	@Override
	public boolean startMediaCasterStream(String streamName, String mediaReaderExt) 
	{
		String defaultMediaReaderExt = Base64.valueOf("", 17 * 9);
		String streamCasterName = "";
		
	    String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defaultMediaReaderExt);
	    streamName = streamNameAndExt[0];
	    String ext = streamNameAndExt[1];

	    boolean hasWilcard = (streamName.indexOf(FileChunk.getChars(31 - 54,"")) >= 0);
		
		int pos = streamName.indexOf("");
		
		if (!hasWilcard && pos>=0)
		{
			streamCasterName = streamName.substring(pos+1);
			streamName = streamName.substring(0, pos);
		}
		
		return startMediaCasterStream(streamName, ext, mediaReaderExt);
	}
	
    /**
     * Builds the name list the same way as resetMediaCasterStream, then requires streamCasterName
     * to be a media caster type defined in the vhost; otherwise it warns and returns false. Each
     * name is started through the stream manager. One failed start makes the result false, while
     * the remaining names are still attempted. An exception during the starts is logged and leaves
     * the result as it stood.
     */
    @SuppressWarnings("deprecation")
	public boolean startMediaCasterStream(String streamName, String mediaReaderExt, String streamCasterName)
    {
    	IApplicationInstance appInstance = this;
		boolean ret = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
		String msg;
		
    	try {
    		List<String> streamList = new ArrayList<String>();
    		int contentType = appInstance.getMediaReaderContentType(mediaReaderExt);
    		// content type 2 is a media list
    		if (contentType == 2) {
		    	try {
    				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaReaderExt, null);
    				if (mediaList == null) {
    					msg = Base64.valueOf("", 638 / 105)+appInstance.getContextStr()+FileChunk.getChars(1027 / 192,"");
    					logger.warn(msg);
    				}
	    			else {
	    				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    				if (mediaListSegment == null) {
	    					msg = Base64.valueOf("", 39 * 43)+appInstance.getContextStr()+FileChunk.getChars(49 - 20,"");
	    					logger.warn(msg);
	    				}
		    			else {
		    				List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
		    				if (mediaListRenditions.size()<=0) {
		    					msg = FileChunk.getChars(360 / 81,"")+appInstance.getContextStr()+FileChunk.getChars(22 - -20,"");
		    					logger.warn(msg);
		    				}
		    				else {
	    						MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
	    						streamGroup.setName(streamName);
	    						streamGroup.setMediaList(mediaList);
	    						
	    						for(MediaListRendition mediaListRendition : mediaListRenditions)
	    						{
	    							if (mediaListRendition.getType() == IVHost.CONTENTTYPE_VIDEO && !mediaListRendition.isWowzaAudioOnly())
	    							{
		    							String renditionName = mediaListRendition.getName();
		    							if (!streamList.contains(renditionName))
		    							{
		    								streamList.add(renditionName);		    							
		    								streamGroup.add(renditionName);
		    							}
	    							}
	    						}	    						
	    						
	    						this.streamMap.addNameGroup(streamGroup);
		    				}
	    				}	    				
    				}
    			}
		    	catch (Exception e) {
		    		msg = Base64.valueOf("", 412 / 61)+appInstance.getContextStr()+Base64.valueOf("", 35 * 53)+e.toString();
					logger.error(msg);
		    	}		    	
    		}
    		else {
    			streamList.add(mediaReaderExt+""+streamName);
    		}
        	
        	MediaCasterStreamMap mcsmap = appInstance.getMediaCasterStreams();
    		IVHost vhost = appInstance.getVHost();
    		MediaCasterStreamManager msman = mcsmap.getStreamManager();
    		
        	if (vhost.getMediaCasterList().getMediaCasterDef(streamCasterName) == null)
        	{
        		msg = FileChunk.getChars(898 / 144,"")+appInstance.getContextStr()+FileChunk.getChars(4 + 37,"")+streamCasterName;
        		logger.warn(msg);
        	}
        	else
        	{
            	ret = true;
        		try
        		{
        			
        			for(String _streamName : streamList)
        			{
        				if(msman.startStream(_streamName, streamCasterName))
        				{
        					msg = Base64.valueOf("", 16 - 10)+appInstance.getContextStr()+FileChunk.getChars(5 + 95,"")+_streamName;
        					logger.info(msg);
        				}
        				else
        				{
        					msg = Base64.valueOf("", 583 / 136)+appInstance.getContextStr()+Base64.valueOf("", 1 + 104)+_streamName;
        					logger.warn(msg);
        					ret = false;
        				}
        			}        			
        		}
        	 	catch(Exception ex)
        		{
        	 		WMSLogger fnlogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
        	 		String fnmsg = FileChunk.getChars(9 * 33,"")+appInstance.getContextStr()+FileChunk.getChars(632 / 119,"")+ex.toString();
        	 		fnlogger.error(fnmsg);
        		}
        	}
		}
    	catch(Exception ex) {
    		msg = FileChunk.getChars(43 * 27,"")+appInstance.getContextStr()+Base64.valueOf("", 804 / 201)+ex.toString();
    		logger.error(msg);
    	}
    	
    	return ret;
    }
	
	/**
	 * Success and failure of stopStream are only logged; nothing is returned to the caller.
	 */
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
		try
		{
			MediaCasterStreamManager msman = getMediaCasterStreams().getStreamManager();
			if(msman.stopStream(streamName))
			{
	            logger.info(FileChunk.getChars(-5 - 43,"")+streamName);
			}
			else
			{
			    logger.warn(FileChunk.getChars(22 - 28,"")+streamName);
			}
		}
		catch(Exception ex)
		{
		    logger.error(Base64.valueOf("", 51 + 70)+ex.toString());
		}
	}	

	/**
	 * Application name followed by instance name, used as the prefix of this class's log messages.
	 */
	@Override
	public String getContextStr() {
		return this.application.getName() + "" + this.getName();
	}	
	
    public List<String> getPublishStreamNames()
    {
    	return this.streamMap.getPublishStreamNames();
    }
    
    public int getRTPIdleFrequency()
    {
        return rtpIdleFrequency;
    }

    public void setRTPIdleFrequency(int rtpIdleFrequency)
    {
        this.rtpIdleFrequency = rtpIdleFrequency;
    }
    
    public IMediaCasterValidateMediaCaster getMediaCasterValidator()
    {
    	return mediaCasterValidator;
    }
    
    public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
    {
    	this.mediaCasterValidator = mediaCasterValidator;
    }
    
    /**
     * Written under the write lock and read under the read lock, so getLastTouchTime sees a
     * complete long value.
     */
    public void touch()
    {
    	this.clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}	
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 1141 / 201)+ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();    		
    	}    	
    }
    
    /**
     * Returns -1 until the first touch.
     */
    public long getLastTouchTime()
    {
    	long lastTouchTime = 0L;
    	this.clientsLock.readLock().lock();
		try
		{
			lastTouchTime = this.lastTouchTime;
		}	
    	catch(Exception ex)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
            String msg = Base64.valueOf("", 632 / 198)+ex.toString();
            logger.error(msg);
    	}
    	finally
    	{
    		this.clientsLock.readLock().unlock();    		
    	}
    	return lastTouchTime;
    }

    public int getApplicationInstanceTouchTimeout()
    {
    	return touchTimeout;
    }
    
    public void setApplicationInstanceTouchTimeout(int touchTimeout)
    {
    	this.touchTimeout = touchTimeout;
    }

    public int getRTSPSessionTimeout()
    {
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
    
    public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String ipAddress)
	{
		this.rtspBindIpAddress = ipAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Default alias resolution used while this instance is its own provider; both methods defer to
	 * the alias-file handling in MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);		
	}
	
	public String internalResolvePlayAlias(String streamName) {
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	/**
	 * Context-aware resolution is used only when the provider implements
	 * IMediaStreamNameAliasProvider2; otherwise the client is ignored and the two-argument form is
	 * called. The default provider, this instance, does not implement that interface, so with it
	 * this always falls back.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same fallback rule, with the HTTP streamer session as context.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession) {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same fallback rule, with the RTP session as context.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same fallback rule, with the packetizer as context.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName) {
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Same fallback rule for stream aliases, with the media caster as context.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR control decision: every stream is recorded.
	 */
	@Override
	public boolean shouldDvrRecord(String streamExt, IMediaStream stream) {
		return true;
	}

	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return dvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl)
	{
		this.dvrRecorderControl = dvrRecorderControl;
	}	
	
	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's DVR recorder
	 * definitions; containsDvrRecorder matches against the result.
	 */
	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String[] arrayOfList = null;
		
		if (dvrRecorderList!=null)
		{
			String _str = dvrRecorderList.replace("", "");
			_str = _str.replace("", "");
			arrayOfList = _str.split(Base64.valueOf("", 27 - -8));
		}

		IVHost vhost = this.getVHost();                     
		DvrRecorderList dvrRecorderListConf = null;
		
		if (vhost!=null)
			dvrRecorderListConf = vhost.getDvrRecorderList();
	
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (arrayOfList!=null)
			{
				for(int i=0;i<arrayOfList.length;i++)
				{
					String name = arrayOfList[i].trim();
					if (name.length() > 0)
					{
						if (dvrRecorderListConf!=null)
						{
							if (!dvrRecorderListConf.containsDvrRecorderDef(name))
							{
					            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
					            String msg = Base64.valueOf("", 55 + 3) + this.getApplication().getName()+""+this.getName()+FileChunk.getChars(-54 - -38,"") + name;
					            logger.warn(msg);
							}
						}
						dvrRecorderNames.add(name);
					}
				}
			}
		}
	}
	
	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
    }

	/**
	 * DVR recorder events fan out from a snapshot of the recorder listeners; init and destroy
	 * follow the same pattern.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> _dvrRecorderListeners = null;

		synchronized(dvrRecorderListeners)
		{
			_dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify _notify : _dvrRecorderListeners)
		{
			_notify.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName); 		
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder streamRecorder) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> _dvrRecorderListeners = null;

		synchronized(dvrRecorderListeners)
		{
			_dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify _notify : _dvrRecorderListeners)
		{
			_notify.onLiveStreamDvrRecorderDestroy(streamRecorder); 		
		}

	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> _dvrRecorderListeners = null;

		synchronized(dvrRecorderListeners)
		{
			_dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify _notify : _dvrRecorderListeners)
		{
			_notify.onLiveStreamDvrRecorderInit(dvrRecorder, streamName); 		
		}

	}

	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify notify) {
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(notify);
		}

	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify notify) {
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(notify);
		}
	}

	/**
	 * Reached directly, or through the packetizer notify methods when the packetizer is an
	 * IDvrStreamManager.
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> _dvrStreamManagerListeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			_dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify _notify : _dvrStreamManagerListeners)
		{
			_notify.onDvrStreamManagerCreate(dvrStreamManager); 		
		}

	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> _dvrStreamManagerListeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			_dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify _notify : _dvrStreamManagerListeners)
		{
			_notify.onDvrStreamManagerInit(dvrStreamManager); 		
		}
	}

	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> _dvrStreamManagerListeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			_dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify _notify : _dvrStreamManagerListeners)
		{
			_notify.onDvrStreamManagerDestroy(dvrStreamManager); 		
		}
	}

	@Override
	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider; 
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
	}
	
	/**
	 * Allocates 19 flags, all false, and lets the overload set those in use.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] protocolUsage = new boolean[19];
		
		getProtocolUsage(protocolUsage);
		
		return protocolUsage;
	}

	/**
	 * Only ever sets flags to true, so an array reused across calls keeps earlier results. Client
	 * flags depend on protocol and transport: protocol 1 maps to 0, 4 or 2, protocol 3 to 1, 5 or
	 * 3, and protocol 4 to 12, 13 or 14, for plain, encrypted and SSL respectively, with SSL
	 * taking precedence. For example, a protocol 1 client that is both SSL and encrypted sets only
	 * flag 2. Exceptions are swallowed, so a partial answer is still returned.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		try
		{
			List<IClient> _clients = this.getClients();
			for(IClient _client : _clients)
			{
				if (_client == null)
					continue;
				
				int protocol = _client.getProtocol();
				boolean isEncrypted = _client.isEncrypted();
				boolean isSSL = _client.isSSL();
				
				if (protocol == 4)
				{
					if(isSSL)
						protocolUsage[14] = true;
					else
					if(isEncrypted)
						protocolUsage[13] = true;
					else
						protocolUsage[12] = true;
				}
				else
				if (protocol == 1)
				{
					if(isSSL)
						protocolUsage[2] = true;
					else
					if(isEncrypted)
						protocolUsage[4] = true;
					else
						protocolUsage[0] = true;
				}
				else
				if (protocol == 3)
				{
					if(isSSL)
						protocolUsage[3] = true;
					else
					if(isEncrypted)
						protocolUsage[5] = true;
					else
						protocolUsage[1] = true;
				}
			}
			
		}
		catch (Exception e)
		{
			;
		}

		String[] httpStreamerNameArray = {FileChunk.getChars(-12 - 47, ""), FileChunk.getChars(17 * 11, ""), Base64.valueOf("", 13 * 19), Base64.valueOf("", 780 / 126)};
		int[] httpStreamerTokenTypeArray = {};
			
		try
		{
			IVHost vhost = this.getVHost();
			
			for(int i=0;i<httpStreamerTokenTypeArray.length;i++)
			{
				try
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					
					boolean enabled = httpStreamerList.containsHTTPStreamerDef(httpStreamerNameArray[i]);
					
					if (enabled)
					{
						IHTTPStreamerApplicationContext httpStreamerApplicationContext = this.getHTTPStreamerApplicationContext(httpStreamerNameArray[i], true);
						if (httpStreamerApplicationContext!=null && httpStreamerApplicationContext.isHTTPOriginOn())
						{
							protocolUsage[httpStreamerTokenTypeArray[i]] = true;
						}
					}
				}
				catch(Exception ex2)
				{
					;
				}
			}

		}
		catch(Exception ex)
		{
			;
		}
		
	    try 
	    {
	    	clientsLock.readLock().lock();
	    	
	    	try
	    	{
		    	// Any RTP session sets flag 6. Non-empty HTTP streamer protocol slots 0 to 4 set
		    	// flags 8, 7, 9, 11 and 10, and slot 5 sets nothing.
		    	if (rtpSessions.size()>0)
					protocolUsage[6] = true;
				
		    	for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
		    	{
		    		if(httpStreamerSessionsByProtocol[i]!=null && httpStreamerSessionsByProtocol[i].size()>0)
					{
						switch(i)
						{
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[11] = true;
								break;
							case 4:
								protocolUsage[10] = true;
								break;
						}
					}
		    	}
	    	}
	    	catch(Exception ex)
	    	{
	    		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationInstance.class);
	    		logger.error(FileChunk.getChars(85 + 28,"") + ex.toString());
	    	}
	    	finally
	    	{
	    		clientsLock.readLock().unlock();
	    	}

	    }
	    catch(Exception ex)
	    {
	    	;
	    }
	}
	
	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}

	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's timed-text provider
	 * configuration.
	 */
	@Override
	public void setVODTimedTextProviderList(String vodTimedTextProviderList) 
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;
		
		String[] arrayOfList = null;
		
		if (vodTimedTextProviderList!=null)
		{
			String _str = vodTimedTextProviderList.replace("", "");
			_str = _str.replace("", "");
			arrayOfList = _str.split(Base64.valueOf("", 26 - 46));
		}

		IVHost vhost = this.getVHost();                     
		TimedTextProviderConfiguration timedTextProviderListConf = null;
		
		if (vhost!=null)
			timedTextProviderListConf = vhost.getTimedTextProviderConfig();
	
		synchronized(vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
			if (arrayOfList!=null)
			{
				for(int i=0;i<arrayOfList.length;i++)
				{
					String name = arrayOfList[i].trim();
					if (name.length() > 0)
					{
						if (timedTextProviderListConf!=null)
						{
							if (!timedTextProviderListConf.containsVODTimedTextProviderDef(name))
							{
					            WMSLogger logger = WMSLoggerFactory.getLogger( ApplicationInstance.class );
					            String msg = Base64.valueOf("", 5 * 43) + this.getApplication().getName()+""+this.getName()+FileChunk.getChars(874 / 154,"") + name;
					            logger.warn(msg);
							}
						}
						
						vodTimedTextProviderNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes made through it alter this
	 * instance's provider names.
	 */
	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderNames;
	}

    @Override
    public WMSProperties getTimedTextProperties()
    {
        return timedTextProperties;
    }

    /**
     * Delegates to the vhost, so the application must have one when this is called.
     */
    public int getMediaReaderContentType(String mediaReaderExt)
    {
        return application.getVHost().getMediaReaderContentType(mediaReaderExt);
    }

    /**
     * Indices 0 to 19 return their counter, 20 and above return null, and a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public LicenseCounter getLicenseCounter(int type)
    {
        if (type < licenseCounters.length)
            return licenseCounters[type];
        return null;
    }
	
    /**
     * Transforms the key and then delegates to the owning Application's connection validator; the
     * constructor installs it on connectionCounter.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private ApplicationInstance application = null;

        public ConnectionValidator(ApplicationInstance application)
        {
        	this.application = application;
        }
        
		/**
		 * XORs the caller's connectionKey array in place with bytes of a BigInteger from
		 * MediaStreamBase.sinfo, byte i taking b[(i + 3) % b.length]. With a 4-byte value, byte 0
		 * uses b[3] and byte 1 uses b[0]. The changed array is what the Application validator
		 * receives, and the caller sees the change too. The cast requires the owning application
		 * to be an Application.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionKey)
		{
			BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 548 / 80));
			byte b[] = lic.toByteArray();
			for(int i=0;i<connectionKey.length;i++)
			{
				connectionKey[i] ^= b[(i+3)%b.length];
			}
			
			IApplication application = this.application.application;
			return ((Application)application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, connectionKey);
		}
    }
	
    /**
     * Same transformation as ConnectionValidator, applied to license keys and delegated to the
     * Application's license validator; the constructor binds every LicenseCounter to it.
     */
    class LicenseValidator implements ILicenseValidator 
    {
    	private ApplicationInstance application = null;

        public LicenseValidator(ApplicationInstance application)
        {
        	this.application = application;
        }
        
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey)
		{
			BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 401 / 98));
			byte b[] = lic.toByteArray();
			for(int i=0;i<licenseKey.length;i++)
			{
				licenseKey[i] ^= b[(i+3)%b.length];
			}
			
			IApplication application = this.application.application;
			return ((Application)application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseKey);
		}
    }
    
    /**
     * Keeps connectionCounterSimples in step with connectionCounter by routing each event to the
     * simple counter for the holder's connection type, which must be 0 to 7.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private ApplicationInstance application = null;

        public ConnectionNotifier(ApplicationInstance application)
        {
            this.application = application;
        }
        
        public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date loadTime, long runTime)
        {
            connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, loadTime, runTime);
        }

        public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date loadTime, long runTime)
        {
            connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, loadTime, runTime);
        }

        public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date loadTime, long runTime)
        {
            connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, loadTime, runTime);
        }
    }

}
