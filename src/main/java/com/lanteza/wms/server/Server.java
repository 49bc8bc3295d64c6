/*
 * Runs the process-wide server as a lazily created singleton that implements IServer. startServer
 * and stopServer are guarded by the running and stopping flags under one lock. The same lock
 * protects the running virtual host names, their bound host ports and the licence checker. Each
 * host port gets a MINA SocketAcceptor with an optional SSL filter and the RTMP codec, and
 * stopVHost unbinds exactly what startVHost recorded. doWatchdog folds each virtual host's I/O,
 * licence and protocol counts into the server totals and trackers. The nested codec classes frame
 * the command interface's HTTP traffic.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The one server of the process: reads conf/Server.xml, builds the virtual host list from conf/VHosts.xml,
 * starts each virtual host and binds its host ports, runs the command interface, the admin agent, the watchdog
 * and the shutdown hook, then loads the licence.
 */
public class Server implements IServer
{
	public static final String SERVERFILE = "Server.xml";
	public static final String LOGGINGFILE = "log4j.properties";
	public static final String GUIDFILE = "Server.guid";
	/**
	 * Number of connection types tracked. It sizes both per-type counter arrays, so the per-type
	 * getters accept types 0 to 7.
	 */
	public static final int CONNECTIONCOUNTERS = 8;
	/**
	 * Length of the protocol usage arrays; ProtocolUsageSessionTracker copies at most this many
	 * entries from each sample.
	 */
	public static final int PROTOCOLCOUNT = 19;
	/**
	 * Passed to ServerWatchdog when the watchdogInterval property is absent.
	 */
	public static final int WATCHDOGINTERVAL = 500;

	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	/**
	 * Public; startServer reads it from the debugWOWZProtocol property, and it is false until
	 * then.
	 */
	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private InetSocketAddress commandInterfaceAddress = null;

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Per-type counters indexed by the connection type; the constructor fills every slot, so none
	 * is null.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[CONNECTIONCOUNTERS];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[CONNECTIONCOUNTERS];
	/**
	 * One counter and one tracker per licence type, IVHost.LICENSECOUNTER_TOTAL of each;
	 * getLicenseCounter and getLicenseTracker return null past the end.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * Weak keys let a transcoder be collected once nothing else refers to it. The synchronized
	 * wrapper serializes single calls, but iterating the set still needs a lock on the set itself.
	 */
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ILiveStreamTranscoder, Boolean>()));

	/**
	 * Pool sizes read by startServer; a size of 0 or less skips building that pool, so its getter
	 * returns null.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = null;
	private String[] userAgents = null;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = false;

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private VHostList vhostList = new VHostList();
	/**
	 * For each virtual host name, the acceptors bound for it, kept so that stopVHost unbinds the
	 * same addresses.
	 */
	private Map<String, List<BoundHostPort>> boundHostPorts = new HashMap<String, List<BoundHostPort>>();
	/**
	 * Names of started virtual hosts. startVHost adds a name only after binding, stopVHost removes
	 * it first, and both do so under the lock.
	 */
	private Set<String> runningVHosts = new HashSet<String>();

	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Set by loadLicense under the lock and read by doWatchdog under the same lock; it stays null
	 * until loadLicense gets that far.
	 */
	private SubCL subCL = null;

	private String serverGUID = null;
	/**
	 * A new random id on each process start, unlike serverGUID and adminGUID, which are kept in
	 * Server.guid.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;
	/**
	 * Start of uptime in milliseconds, set when the singleton is built and read by
	 * updateLoggingDuration.
	 */
	private long startTime = System.currentTimeMillis();
	private boolean running = false;
	private boolean stopping = false;
	/**
	 * Guards running, stopping, runningVHosts, boundHostPorts and subCL; it is not held while
	 * virtual hosts start or stop.
	 */
	private Object lock = new Object();

	/**
	 * Private, so getInstance is the only way to get a server; every counter and tracker slot is
	 * filled up front.
	 */
	private Server()
	{
		for (int i = 0; i < CONNECTIONCOUNTERS; i++)
		{
			connectionCounterSimples[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls still build only one instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/** Runs the start: configuration, logging, virtual hosts and their ports, command interface, admin agent, watchdog, shutdown hook, licence. */
	public void startServer()
	{
		// The flag is checked and set under the lock, so a second concurrent call returns at once.
		// A stopped server can start again because stopServer clears running.
		synchronized (lock)
		{
			if (running)
				return;
			running = true;
			stopping = false;
		}

		String configDir = Bootstrap.getConfigDir();
		System.out.println("Server home: " + Bootstrap.getServerHome(2));

		// logging
		WMSLoggerFactory.initializeLogging(new File(configDir + File.separatorChar + LOGGINGFILE).toURI().toString());
		// Logging was initialized just before this first message, so every later message goes
		// through the configured loggers.
		WMSLoggerFactory.getLogger(Server.class).info("Server starting: version " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber());

		// server configuration
		String serverConfigPath = configDir + File.separatorChar + SERVERFILE;
		// A missing Server.xml is logged, but start goes on with the values already in the fields.
		if (new File(serverConfigPath).exists())
			ServerUtils.loadConfigFile(this, URLUtils.pathToFileURL(serverConfigPath));
		else
			WMSLoggerFactory.getLogger(Server.class).error("Server configuration missing: " + serverConfigPath);

		// The GUIDs are loaded after the config file and before any listener hears onServerCreate.
		loadGUIDs(configDir);

		// Each property falls back to the current field value, so the field initializers act as
		// the defaults.
		debugWOWZProtocol = properties.getPropertyBoolean("debugWOWZProtocol", debugWOWZProtocol);
		acceptWOWZConnections = properties.getPropertyBoolean("acceptWOWZConnections", acceptWOWZConnections);
		initiateWOWZConnections = properties.getPropertyBoolean("initiateWOWZConnections", initiateWOWZConnections);

		// Only listeners registered before this point are notified, because each notify works on a
		// snapshot of the listener list.
		notifyServerCreate();
		notifyServerConfigLoaded();

		clientIdGenerator.init(properties);

		// server thread pools (used by virtual hosts without their own)
		if (coreTransportPoolSize > 0)
		{
			// With a size of 0 or less the pool is not built, and getTransportThreadPool or
			// getHandlerThreadPool returns null.
			transportThreadPool = new ThreadPool(null, "ServerTransport.");
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler.");
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The sharing manager exists only when the UDP port manager reports datagram port sharing;
		// otherwise getUDPPortSharingManager returns null.
		if (udpPortManager.isDatagramPortSharing())
		{
			udpPortSharingManager = new UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}

		// virtual hosts
		VHostSingleton.setServer(this);
		// The admin agent is built before the virtual host list loads its configuration, but it is
		// started only after the command interface.
		adminAgent = new AdminAgent(this, vhostList);
		vhostList.loadConfig();
		List<String> vhostNames = vhostList.getVHostNames();
		WMSLoggerFactory.getLogger(Server.class).info("Virtual hosts configured: " + vhostNames.size());
		// Virtual hosts start one after another; a failure in one is logged inside startVHost and
		// the loop goes on to the next.
		for (String vhostName : vhostNames)
			startVHost(vhostName);

		// command interface
		startCommandInterface();

		// admin agent
		adminAgent.start(jmxRemoteConfig);

		// watchdog and shutdown hook
		watchdog = new ServerWatchdog(this, properties.getPropertyInt("watchdogInterval", WATCHDOGINTERVAL));
		// A daemon thread, so the watchdog alone does not keep the JVM running.
		watchdog.setDaemon(true);
		watchdog.start();

		shutdownHook = new ServerShutdownHook(this);
		// A new hook object is registered on each startServer call, after everything else has
		// started.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// onServerInit comes once the ports, the command interface, the admin agent and the
		// watchdog are up, but before the licence check.
		notifyServerInit();

		// licence
		if (!loadLicense())
		{
			WMSLoggerFactory.getLogger(Server.class).error("Licence refused: no valid licence key; the server stops");
			// On refusal the server stops fully, running the shutdown listeners, and the JVM then
			// exits with status 1.
			stopServer();
			System.exit(1);
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	/**
	 * Reads serverGUID and adminGUID from Server.guid. If either is missing, or the file is absent
	 * or unreadable, it fills in random UUIDs and rewrites the file with both. For example, a file
	 * with only serverGUID keeps that value and gains a new adminGUID.
	 */
	private final void loadGUIDs(String configDir)
	{
		File guidFile = new File(configDir + File.separatorChar + GUIDFILE);
		Properties guids = new Properties();
		try
		{
			if (guidFile.exists())
			{
				InputStream in = new FileInputStream(guidFile);
				try
				{
					guids.load(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + e.toString());
		}

		serverGUID = guids.getProperty("serverGUID");
		adminGUID = guids.getProperty("adminGUID");
		// When both are present nothing is written, so an existing file is left untouched.
		if (serverGUID != null && adminGUID != null)
			return;

		if (serverGUID == null)
			serverGUID = UUID.randomUUID().toString();
		if (adminGUID == null)
			adminGUID = UUID.randomUUID().toString();
		guids.setProperty("serverGUID", serverGUID);
		guids.setProperty("adminGUID", adminGUID);
		try
		{
			// A failed write is only logged; the new GUIDs are still used for this run but will
			// differ on the next start.
			OutputStream out = new FileOutputStream(guidFile);
			try
			{
				guids.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + e.toString());
		}
	}

	/** Reads the licence key, decodes it and runs the licence check; false when the licence is refused. */
	private final boolean loadLicense()
	{
		try
		{
			// The first try reads the key file as it is.
			String key = readLicenseKey();
			if (key == null || !decodeSS(key))
			{
				// On a missing or undecodable key, gs is handed the key text, or an empty string
				// when there is none. The file is then read and decoded once more, and a second
				// failure refuses the licence.
				ApplicationUtils.gs(key == null ? "" : key);
				key = readLicenseKey();
				if (key == null || !decodeSS(key))
					return false;
			}

			// Builds a working copy of ModuleConnect.lc and XORs each byte with the mask, starting
			// at mask index 11 and cycling; ModuleConnect.lc itself is unchanged. With a 16-byte
			// mask, for example, byte 0 takes mask[11] and byte 5 takes mask[0].
			byte[] ref = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] lcData = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcData, 0, ModuleConnect.lc.length);
			for (int i = 0; i < lcData.length; i++)
				lcData[i] ^= ref[(i + 11) % ref.length];

			SubCL checker = new SubCL();
			checker.cs(lcData);
			// The checker is published under the lock only after cs has been called on it, so
			// doWatchdog never picks up one that cs has not seen.
			synchronized (lock)
			{
				subCL = checker;
			}
			// The result comes from ApplicationUtils.isGood, not from the decode steps above; any
			// exception is logged and counts as a refusal.
			return ApplicationUtils.isGood();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: " + e.toString());
		}
		return false;
	}

	/**
	 * Returns the first non-blank line of the licence file in the config directory, trimmed. It
	 * returns null when the file is missing, holds only blank lines or cannot be read.
	 */
	private final String readLicenseKey()
	{
		String key = null;
		BufferedReader reader = null;
		try
		{
			File licenseFile = new File(Bootstrap.getConfigDir() + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseFile.isFile())
			{
				reader = new BufferedReader(new FileReader(licenseFile));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() > 0)
					{
						key = line;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readLicenseKey: " + e.toString());
		}
		finally
		{
			// Close errors are ignored so they cannot replace a key that was already read.
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return key;
	}

	/** True when the key decodes through the licence key decoders. */
	public static boolean decodeSS(String key)
	{
		try
		{
			// The trimmed key passes through three steps, each taking the previous output, with 36
			// passed to the last two. Only a positive result counts, and any exception gives
			// false.
			String unprettyKey = RTMPRequestAdapter.sUnpretty(key.trim());
			String descrambledKey = RTMPRequestAdapter.sDescramble2(unprettyKey, 36);
			BigInteger value = ServerHandler.sDecode2(descrambledKey, 36);
			return value != null && value.signum() > 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: " + e.toString());
		}
		return false;
	}

	/** Decodes licence text (hex) with the given key. */
	public static String fS(byte[] key, String data)
	{
		// RC4 is symmetric, so running encrypt over the hex-decoded bytes restores the text; the
		// bytes become a String in the platform default charset.
		byte[] bytes = BufferUtils.decodeHexString(data);
		RC4 rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		rc4.encrypt(bytes, 0, bytes.length);
		return new String(bytes);
	}

	/**
	 * Reads the whole file as UTF-8; on any failure it logs the error and returns null.
	 */
	public static String readXMLConfig(String path)
	{
		String result = null;
		try
		{
			File file = new File(path);
			byte[] data = new byte[(int)file.length()];
			InputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				// A single read may return fewer bytes than asked for, so the loop repeats until
				// the array is full or the stream ends.
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			result = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return result;
	}

	/**
	 * Parses the text first and writes only when it is well-formed XML, so malformed input leaves
	 * the file as it was and returns false.
	 */
	public static boolean writeXMLConfig(String path, String xmlString)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off for this check parse.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

			// Written as UTF-8, replacing the file's previous contents.
			Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try
			{
				writer.write(xmlString);
			}
			finally
			{
				writer.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/**
	 * Returns at once when the server is not running or is already stopping. The order is:
	 * listeners' start callback, each running virtual host, the command interface acceptor, the
	 * watchdog, the admin agent, the port sharing manager, both thread pools, and last the
	 * complete callback.
	 */
	public void stopServer()
	{
		synchronized (lock)
		{
			if (!running || stopping)
				return;
			stopping = true;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");
		notifyServerShutdownStart();

		List<String> names = null;
		synchronized (lock)
		{
			// A copy is taken because stopVHost removes names from runningVHosts while this loop
			// runs.
			names = new ArrayList<String>(runningVHosts);
		}
		for (String vhostName : names)
			stopVHost(vhostName);

		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbind(commandInterfaceAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: " + e.toString());
			}
			commandInterfaceAcceptor = null;
		}

		if (watchdog != null)
			watchdog.halt();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();
		// The command interface acceptor ran on the handler pool's executor, so it is unbound
		// above before the pools are terminated.
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();

		notifyServerShutdownComplete();

		synchronized (lock)
		{
			// running is cleared last, so startServer cannot begin again until shutdown has
			// finished; stopping stays true until the next startServer resets it.
			running = false;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	/**
	 * Does nothing for an unknown or already running name. Otherwise the virtual host is fetched
	 * or created and initialized from its config directory. Then each host port and the admin
	 * interface port is bound, and only after that is the name marked running together with its
	 * bound ports. A port that fails to bind is logged and skipped, so a virtual host can run with
	 * fewer ports than configured.
	 */
	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: virtual host not configured: " + vhostName);
			return;
		}
		if (isVHostRunning(vhostName))
			return;

		WMSLoggerFactory.getLogger(Server.class).info("Virtual host starting: " + vhostName + " " + vhostItem.getConfigDir());
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
			VHostSingleton.init(vhostName, vhostItem.getConfigDir());
			// A connection limit of 0 or less leaves the virtual host's own setting in place.
			if (vhostItem.getConnectionLimit() > 0)
				vhost.setConnectionLimit(vhostItem.getConnectionLimit());

			List<BoundHostPort> bound = new ArrayList<BoundHostPort>();
			for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
				bindHostPort(vhost, hostPort, bound);
			if (vhost.getAdminInterfaceHostPort() != null)
				bindHostPort(vhost, vhost.getAdminInterfaceHostPort(), bound);

			vhost.startWinMedia();

			synchronized (lock)
			{
				boundHostPorts.put(vhostName, bound);
				runningVHosts.add(vhostName);
			}
			// The count covers only ports that bound; for example, 2 is reported when one of 3
			// configured ports failed.
			WMSLoggerFactory.getLogger(Server.class).info("Virtual host started: " + vhostName + " ports bound: " + bound.size());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: " + e.toString());
		}
	}

	/**
	 * Builds one acceptor per host port, with the SSL filter first when one is configured and the
	 * RTMP codec last, and a threaded handler on the virtual host's handler pool. Only a
	 * successful bind is recorded in bound and on the virtual host.
	 */
	private final void bindHostPort(VHost vhost, HostPort hostPort, List<BoundHostPort> bound)
	{
		// A null address binds the port on every local interface.
		InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
		try
		{
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// MANUAL adds no executor filter of its own; the threading comes from
			// ServerHandlerThreaded below.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			if (sslConfig != null)
			{
				SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm()));
				// Server mode: this side answers the TLS handshake.
				sslFilter.setUseClientMode(false);
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				// addFirst puts TLS ahead of every other filter, so the codec added below sees
				// decrypted bytes.
				config.getFilterChain().addFirst("sslFilter", sslFilter);
			}
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), false, hostPort, this);
			IoHandlerAdapter ioHandler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool().getExecutor());

			acceptor.bind(address, ioHandler, config);
			// HTTP providers are told about the bind only after it has succeeded.
			for (IHTTPProvider provider : hostPort.getHttpProviders())
				provider.onBind(vhost, hostPort);
			// The port is unsuspended only after the bind; stopVHost suspends it again after
			// unbinding.
			hostPort.setSuspended(false);
			vhost.addAcceptor(hostPort, acceptor, ioHandler);
			bound.add(new BoundHostPort(hostPort, acceptor, address));

			WMSLoggerFactory.getLogger(Server.class).info("Bind host port: " + vhost.getName() + " " + address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort[" + vhost.getName() + " " + address + "]: " + e.toString());
		}
	}

	/**
	 * Removes the name first under the lock, so a second call for the same name returns at once.
	 * Each recorded acceptor is then unbound, its host port suspended and removed from the virtual
	 * host. Each port is handled in its own try, so one failure does not stop the rest, and last
	 * the virtual host is shut down by name.
	 */
	public void stopVHost(String vhostName)
	{
		List<BoundHostPort> bound = null;
		synchronized (lock)
		{
			if (!runningVHosts.remove(vhostName))
				return;
			bound = boundHostPorts.remove(vhostName);
		}

		WMSLoggerFactory.getLogger(Server.class).info("Virtual host stopping: " + vhostName);
		// When no virtual host is found, its own calls are skipped, but the ports are still
		// unbound and VHostSingleton.shutdown still runs.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (bound != null)
		{
			for (BoundHostPort boundHostPort : bound)
			{
				try
				{
					boundHostPort.acceptor.unbind(boundHostPort.address);
					boundHostPort.hostPort.setSuspended(true);
					if (vhost != null)
						vhost.removeAcceptor(boundHostPort.hostPort);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost[" + vhostName + "]: " + e.toString());
				}
			}
		}

		try
		{
			if (vhost != null)
				vhost.stopWinMedia();
			VHostSingleton.shutdown(vhostName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost[" + vhostName + "]: " + e.toString());
		}
	}

	public boolean isVHostRunning(String vhostName)
	{
		synchronized (lock)
		{
			return runningVHosts.contains(vhostName);
		}
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * Links a new virtual host to this server and adds a ConnectionNotifier, so its accept, reject
	 * and disconnect events also count in the server totals.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
	}

	/**
	 * Binds the command interface only when a host port was set. The commands are loaded before
	 * the bind, so no request arrives while the handler is still empty.
	 */
	private final void startCommandInterface()
	{
		if (commandInterfaceHostPort == null)
		{
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: no host port configured");
			return;
		}

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		InetSocketAddress address = commandInterfaceHostPort.getAddress() == null ? new InetSocketAddress(commandInterfaceHostPort.getPort()) : new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort());
		try
		{
			// Runs on the server handler pool, so it needs the pool that startServer builds when
			// coreHandlerPoolSize is above 0.
			SocketAcceptor acceptor = new SocketAcceptor(commandInterfaceHostPort.getProcessorCount(), handlerThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
			acceptor.bind(address, new CommandInterface(this), config);
			// The acceptor and address are kept only after a successful bind; stopServer unbinds
			// with them.
			commandInterfaceAcceptor = acceptor;
			commandInterfaceAddress = address;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: bind " + address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + address + "]: " + e.toString());
		}
	}

	/**
	 * Each pass rebuilds the totals from the running virtual hosts and then copies them into the
	 * server counters and trackers. A failure anywhere in that part is logged and the rest of it
	 * is skipped; the licence checker's pg is still called afterwards.
	 */
	public void doWatchdog()
	{
		try
		{
			List<VHost> vhosts = getRunningVHosts();

			IOPerformanceCounter total = new IOPerformanceCounter();
			IOPerformanceCounter[] totals = new IOPerformanceCounter[CONNECTIONCOUNTERS];
			for (int i = 0; i < CONNECTIONCOUNTERS; i++)
				totals[i] = new IOPerformanceCounter();

			// Sums per licence type across virtual hosts; a virtual host with no counter for a
			// type adds nothing. Current counts of 3 and 4 on two hosts, for example, give 7.
			long[] licenseCurrent = new long[licenseTrackers.length];
			long[] licenseAccepted = new long[licenseTrackers.length];
			boolean[] protocols = new boolean[PROTOCOLCOUNT];

			for (VHost vhost : vhosts)
			{
				total.add(vhost.updateIOPerformance());
				for (int i = 0; i < CONNECTIONCOUNTERS; i++)
					totals[i].add(vhost.updateIOPerformance(i));
				for (int i = 0; i < licenseTrackers.length; i++)
				{
					LicenseCounter counter = vhost.getLicenseCounter(i);
					if (counter == null)
						continue;
					licenseCurrent[i] += counter.getCurrent();
					licenseAccepted[i] += counter.getTotalAccepted();
				}
				vhost.getProtocolUsage(protocols);
			}

			// The totals are copied under the lock of the overall counter, so readers that lock
			// the same object see the overall and per-type figures from one pass together.
			synchronized (ioPerformanceCounter)
			{
				ioPerformanceCounter.doSet(total);
				for (int i = 0; i < CONNECTIONCOUNTERS; i++)
					ioPerformanceCounters[i].doSet(totals[i]);
			}

			for (int i = 0; i < licenseTrackers.length; i++)
				licenseTrackers[i].update(licenseCurrent[i], licenseAccepted[i]);
			protocolUsageTracker.update(protocols);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: " + e.toString());
		}

		// The watchdog starts before loadLicense runs, so early passes find null here and skip the
		// call.
		SubCL checker = null;
		synchronized (lock)
		{
			checker = subCL;
		}
		if (checker != null)
			checker.pg();
	}

	/**
	 * Takes a snapshot of the names under the lock and looks them up outside it; any name whose
	 * instance is not a VHost is left out.
	 */
	private final List<VHost> getRunningVHosts()
	{
		List<String> names = null;
		synchronized (lock)
		{
			names = new ArrayList<String>(runningVHosts);
		}
		List<VHost> vhosts = new ArrayList<VHost>();
		for (String name : names)
		{
			IVHost vhost = VHostSingleton.getInstance(name);
			if (vhost instanceof VHost)
				vhosts.add((VHost)vhost);
		}
		return vhosts;
	}

	/**
	 * XORs the caller's key array in place with the mask, starting at mask index 13 and cycling,
	 * then adds the transcoder; the caller's array is changed. With an 8-byte mask, for example,
	 * key[0] takes mask[5].
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= mask[(i + 13) % mask.length];
		liveStreamTranscoders.add(liveStreamTranscoder);
	}

	public void updateLoggingDuration()
	{
		// Publishes the uptime in seconds as a Double, for example 90.5 for 90500 ms, under a name
		// built by FileChunk.getChars.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(20 + 33, ""), new Double((System.currentTimeMillis() - startTime) / 1000.00));
	}

	/**
	 * Listeners added after startServer has passed a stage do not receive that stage's callback.
	 */
	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/**
	 * A copy is taken under the lock, so callbacks can add listeners while the notify loop runs.
	 */
	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/**
	 * Each listener runs in its own try, so one failing listener does not stop the rest; the other
	 * notify methods work the same way.
	 */
	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerCreate: " + e.toString());
			}
		}
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				// Only IServerNotify2 listeners get this callback; the others are skipped.
				if (listener instanceof IServerNotify2)
					((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerConfigLoaded: " + e.toString());
			}
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerInit: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownStart: " + e.toString());
			}
		}
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownComplete: " + e.toString());
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * A type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounterSimples[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		// Same range as the per-type connection counters: 0 to 7.
		return ioPerformanceCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null for a type at or past the end; a negative type throws.
		return licenseType < licenseCounters.length ? licenseCounters[licenseType] : null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseType < licenseTrackers.length ? licenseTrackers[licenseType] : null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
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

	public ThreadPool getTransportThreadPool()
	{
		// Null when the pool size was 0 or less at start, and also before startServer.
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	/**
	 * Replacing the properties clears the loaded set, so every context counts as new again.
	 */
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		synchronized (dynamicLogContextsLoaded)
		{
			this.dynamicLogProperties = dynamicLogProperties;
			dynamicLogContextsLoaded.clear();
		}
	}

	/** True when the context's logging was loaded before; marks it loaded. */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContextsLoaded)
		{
			// Set.add returns false for a name already present, so the first call for a name
			// returns false and every later call returns true.
			return !dynamicLogContextsLoaded.add(contextName);
		}
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	/** Licence use of one licence type, sampled by the watchdog: {current, peak, accepted} since the last clear. */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		/**
		 * -1 marks that no sample has been taken yet; the first update sets acceptedBase to that
		 * sample's total.
		 */
		private long acceptedTotal = -1;
		private long acceptedBase = -1;

		public synchronized void update(long current, long acceptedTotal)
		{
			this.current = current;
			// The peak only rises between clears; getAndClear resets it to the latest current
			// value.
			if (current > peak)
				peak = current;
			if (acceptedBase < 0)
				acceptedBase = acceptedTotal;
			this.acceptedTotal = acceptedTotal;
		}

		/**
		 * XORs the caller's ref in place with the mask, starting at mask index 6, then reports
		 * accepted as the growth since the last clear. It reports 0 when nothing has been sampled
		 * or the total went backwards. For example, a base of 100 and a total of 130 give 30, and
		 * the base becomes 130.
		 */
		public synchronized long[] getAndClear(byte[] ref)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			for (int i = 0; i < ref.length; i++)
				ref[i] ^= mask[(i + 6) % mask.length];

			long accepted = (acceptedBase < 0 || acceptedTotal < acceptedBase) ? 0 : acceptedTotal - acceptedBase;
			long[] result = new long[] {current, peak, accepted};
			peak = current;
			acceptedBase = acceptedTotal;
			return result;
		}
	}

	/** Protocols in use, sampled by the watchdog: [0] the last sample, [1] any use since the last clear. */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[] current = new boolean[PROTOCOLCOUNT];
		private boolean[] used = new boolean[PROTOCOLCOUNT];

		public synchronized void update(boolean[] protocols)
		{
			// Entries past PROTOCOLCOUNT, or past the end of a shorter sample, are left as they
			// were.
			for (int i = 0; i < PROTOCOLCOUNT && i < protocols.length; i++)
			{
				current[i] = protocols[i];
				if (protocols[i])
					used[i] = true;
			}
		}

		/**
		 * XORs the caller's ref in place with the mask, starting at mask index 6, and returns
		 * copies, so later updates do not change the arrays handed out.
		 */
		public synchronized boolean[][] getAndClear(byte[] ref)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			for (int i = 0; i < ref.length; i++)
				ref[i] ^= mask[(i + 6) % mask.length];

			boolean[][] result = new boolean[][] {current.clone(), used.clone()};
			// used restarts from the latest sample, so a protocol still in use counts as used in
			// the next period too.
			used = current.clone();
			return result;
		}
	}

	/** Last link of the licence validator chain (application instance, application, virtual host, server). */
	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * XORs the caller's key in place with the mask, starting at mask index 1; the answer is
		 * ApplicationUtils.isGood whatever the counter or licence holder.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder license, byte[] key)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 1) % mask.length];
			return ApplicationUtils.isGood();
		}
	}

	/** Last link of the connection validator chain (application instance, application, virtual host, server). */
	class ConnectionValidator implements IConnectionValidator
	{
		/**
		 * XORs the caller's key in place with the mask, starting at mask index 1; the answer is
		 * ApplicationUtils.isGood whatever the counter or connection.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connection, byte[] key)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 1) % mask.length];
			return ApplicationUtils.isGood();
		}
	}

	/** Counts the connections of all virtual hosts in the server counters. */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Builds a fresh copy of ModuleConnect.lc mixed with the mask from index 11 on each call,
		 * the same mixing as loadLicense, so each counter call gets its own array.
		 */
		private final byte[] buildKey()
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 11) % mask.length];
			return key;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connection, Date timeStarted, long timeNano)
		{
			// Counts in the overall counter and in the per-type counter chosen by the connection's
			// type, which must be 0 to 7.
			connectionCounter.incrementAccept(connection, timeStarted, timeNano, buildKey());
			connectionCounterSimples[connection.getConnectionType()].incrementAccept(connection, timeStarted, timeNano);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connection, int rejectReason, Date timeStarted, long timeNano)
		{
			connectionCounter.incrementReject(connection, rejectReason, timeStarted, timeNano, buildKey());
			connectionCounterSimples[connection.getConnectionType()].incrementReject(connection, rejectReason, timeStarted, timeNano);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connection, boolean rejected, Date timeStarted, long timeNano)
		{
			connectionCounter.decrement(connection, rejected, timeStarted, timeNano, buildKey());
			connectionCounterSimples[connection.getConnectionType()].decrement(connection, rejected, timeStarted, timeNano);
		}
	}

	/**
	 * Record of one successful bind: the host port, its acceptor and the exact address, so that
	 * unbind uses the same address.
	 */
	class BoundHostPort
	{
		HostPort hostPort = null;
		SocketAcceptor acceptor = null;
		InetSocketAddress address = null;

		BoundHostPort(HostPort hostPort, SocketAcceptor acceptor, InetSocketAddress address)
		{
			this.hostPort = hostPort;
			this.acceptor = acceptor;
			this.address = address;
		}
	}

	/** HTTP framing of the command interface: requests in, responses out. */
	static class CommandInterfaceCodecFactory implements ProtocolCodecFactory
	{
		public ProtocolEncoder getEncoder()
		{
			return new CommandInterfaceEncoder();
		}

		public ProtocolDecoder getDecoder()
		{
			return new CommandInterfaceDecoder();
		}
	}

	/**
	 * Waits until the buffer holds a full header, ended by a blank line, plus Content-Length body
	 * bytes. Returning false tells CumulativeProtocolDecoder to keep the unread bytes and call
	 * again when more arrive. For example, 60 header bytes with Content-Length: 10 need 70 bytes
	 * from the start position before one message goes out.
	 */
	static class CommandInterfaceDecoder extends CumulativeProtocolDecoder
	{
		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			int start = in.position();
			int limit = in.limit();
			int headerEnd = -1;
			// i + 3 < limit keeps the four-byte lookahead inside the buffer.
			for (int i = start; i + 3 < limit; i++)
			{
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
				{
					headerEnd = i + 4;
					break;
				}
			}
			if (headerEnd < 0)
				return false;

			byte[] headerBytes = new byte[headerEnd - start];
			for (int i = 0; i < headerBytes.length; i++)
				headerBytes[i] = in.get(start + i);
			// ISO-8859-1 maps each byte to exactly one char, so the header bytes carry over into
			// text one for one.
			String[] lines = new String(headerBytes, "ISO-8859-1").split("\r\n");

			String[] requestLine = lines[0].trim().split(" ");
			// A request line with fewer parts gets an empty path, or HTTP/1.0 as its protocol.
			CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage(requestLine[0], requestLine.length > 1 ? requestLine[1] : "", requestLine.length > 2 ? requestLine[2] : "HTTP/1.0");
			int contentLength = 0;
			for (int i = 1; i < lines.length; i++)
			{
				int pos = lines[i].indexOf(':');
				// Lines without a colon, or starting with one, are skipped.
				if (pos <= 0)
					continue;
				String name = lines[i].substring(0, pos).trim();
				String value = lines[i].substring(pos + 1).trim();
				message.addHeader(name, value);
				// A non-numeric Content-Length throws NumberFormatException out of doDecode, and
				// so does a negative one below.
				if (name.equalsIgnoreCase("Content-Length"))
					contentLength = Integer.parseInt(value);
			}
			if (contentLength < 0)
				throw new NumberFormatException("Content-Length: " + contentLength);

			if (limit - headerEnd < contentLength)
				return false;

			if (contentLength > 0)
			{
				byte[] body = new byte[contentLength];
				for (int i = 0; i < contentLength; i++)
					body[i] = in.get(headerEnd + i);
				message.setBody(body);
			}
			// The position moves past the header and body only when a full message is taken; any
			// bytes after it stay for the next call.
			in.position(headerEnd + contentLength);
			out.write(message);
			return true;
		}
	}

	static class CommandInterfaceEncoder extends ProtocolEncoderAdapter
	{
		/**
		 * Writes an HTTP/1.1 status line, Date and Content-Length headers, a blank line and the
		 * body in one buffer; a null body gives Content-Length: 0. Code 200 with a 5-byte body,
		 * for example, yields a buffer of the header length plus 5.
		 */
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
			byte[] body = response.getBody();
			int bodyLength = body == null ? 0 : body.length;

			StringBuffer header = new StringBuffer();
			header.append("HTTP/1.1 " + response.getResponseCode() + " " + HTTPUtils.statusCodeToStr(response.getResponseCode()) + "\r\n");
			header.append("Date: " + CommandInterface.httpDate() + "\r\n");
			header.append("Content-Length: " + bodyLength + "\r\n");
			header.append("\r\n");
			byte[] headerBytes = header.toString().getBytes("ISO-8859-1");

			ByteBuffer buffer = ByteBuffer.allocate(headerBytes.length + bodyLength);
			buffer.put(headerBytes);
			if (body != null)
				buffer.put(body);
			// flip sets the limit to the bytes written and the position to 0, so the whole
			// response is sent.
			buffer.flip();
			out.write(buffer);
		}
	}
}
