/*
 * Holds the server-side state of one client connection and the operations on it. Incoming request
 * buffers are queued under the ClientWorker's monitor, and the worker is submitted to the vhost
 * thread pool whenever it is not already running; getNextRequestData drains the queue from the
 * front. Outgoing messages are built as ResponseFunction objects and appended to respFunctions by
 * call, ping, shutdownClient and closeOpenStream. Each play stream gets a group of three response
 * AMF channel slots at index 5 or above, and the accept, reject and redirect methods record the
 * answer to the connection request. Teardown in shutdownClientInternal stops the worker, releases
 * media caster subscriptions, the RTP stream, registered streams and shared objects, then tells
 * the application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Provides connection information and allows you to manage connections at the application level.
 * This class contains three primary blocks of functionality:
 * 
 * <ul>
 * <li>References for internal use (getter and setter):<br/>Encrypt handler, left over data, send and receive chunk sizes, etc. Generally these get called during packet handling.</li>
 * <li>Information related to the client:<br/>Application reference, connection holders, and status information.</li>
 * <li>Management of access.</li>
 * </ul>
 **/
public class Client implements IClient
{

	/**
	 * Step by which nextConfirmBytesReceived moves forward each time
	 * incrementNextConfirmBytesReceived runs.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback for getValidationFrequency, used only when there is neither an application instance
	 * nor a vhost.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Like the next two constants, this is returned by its getter only when no application
	 * instance or vhost can supply the value.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize; the receive side starts at 128 instead.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Parsed by testFlashVersion, which reads its second space-separated token, and matched by
	 * prefix in isFlashMediaLiveEncoder.
	 */
	private String flashVer = FileChunk.getChars(394 / 76, "");
	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing it.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse, because
	 * responses are produced while streams come and go.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Monitor for sendingData, so that canSendData can test and set the flag as one step.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;
	/**
	 * Defaults to true; reject and redirect calls set it to false, and the accept calls set it
	 * back.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	/**
	 * Created on the first redirect to carry the target URL and the 302 code; stays null for plain
	 * accepts and rejects.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = FileChunk.getChars(64 + 7, "");
	private String ip = FileChunk.getChars(47 * 59, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * This and the next four caches are tri-state: 0 means not yet computed, 1 true, -1 false, so
	 * each answer is worked out once.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes of an incomplete chunk kept between reads, paired with the count still missing and the
	 * channel id; a channel id of -1 means none is recorded.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * The constructor fills slots 0 to 4 with null.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Function requests still being assembled, keyed by channel.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the first index of its three consecutive slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept in step with objectEncoding by setObjectEncoding.
	 */
	private AMFObj objectEncodingObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of the total counter taken at the last addIOPerformance or addIOPerformance2 call;
	 * null until the first call.
	 */
	private IOPerformanceCounter ioPerformanceBaseline = null;
	private IOPerformanceCounter ioPerformanceBaseline2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;

	/**
	 * FIFO of raw request buffers; every access synchronizes on clientWorker.
	 */
	private List<RequestData> requestData = null;
	/**
	 * Its monitor also guards requestData and the worker's running flag.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Streams closed and removed from the application instance in removeOpenStreams during
	 * shutdown.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	/**
	 * Setting this to true through setShutdownClient also triggers an immediate doIdle.
	 */
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	/**
	 * This count and waitingSince are guarded by waitingForIOLock; waitingSince is -1 while no
	 * wait is being timed.
	 */
	private long timebase = 0;
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Atomic so that getRTPStream and setRTPStream can be called from different threads without
	 * extra locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily on the first successful fcSubscribe and guarded by fcSubscribeLock; keys are
	 * stream names after any mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	private WOWZSession wowzSession = null;

	/**
	 * Records the connect time, which later serves as the base for ping ids and ping timeouts.
	 * Both AMF object lists get five leading null slots so that indexes 0 to 4 exist and
	 * per-stream groups can start at 5. Only response slots 3 and 4 receive objects here, built
	 * with the encoding in effect at construction, which is 0; slots 0 to 2 stay null.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;
		requestData = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		// Runs five times, for i = 0 to 4, giving each list a size of exactly 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and reloads the idle frequency from it; all other
	 * connection state is kept.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		idleFrequency = vHost.getClientIdleFrequency();
	}

	/**
	 * Stores the application instance before handing the client to it, so the instance can already
	 * see its own reference. The cast means the argument must be an ApplicationInstance, or a
	 * ClassCastException is thrown.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to stop. If the worker is marked running but has no thread yet, the
	 * flag is cleared and the method returns at once. Otherwise it polls every 100 ms; once the
	 * wait runs out it logs the worker thread's stack, interrupts it and gives up without
	 * confirming the stop.
	 */
	private final void stopWorkerThread()
	{
		if (clientWorker == null)
			return;

		// The check runs under the same monitor that addRequestData uses, so the worker cannot be
		// submitted between reading the running flag and reading its thread.
		synchronized (clientWorker)
		{
			boolean cwRunning = clientWorker.isRunning();
			Thread theThread = clientWorker.getThread();
			if (cwRunning && theThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.valueOf("", 27 * 57) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		// Counts polls so the wait is bounded rather than open-ended.
		int i = 0;
		while (clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread();
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(7 * 57, "") + e.toString());
			}

			// The counter is incremented before the comparison, so the loop gives up on the 101st
			// poll, after about 101 × 100 ms ≈ 10.1 seconds.
			if (++i > 100)
			{
				Thread thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.valueOf("", 25 * 57) + getClientId());
					StackTraceElement[] stackTrace = thread.getStackTrace();
					if (stackTrace != null)
					{
						for (int x = 0; x < stackTrace.length; x++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(611 / 149, "") + stackTrace[x].getClassName() + "" + stackTrace[x].getMethodName() + Base64.valueOf("", 33 - 43) + stackTrace[x].getLineNumber());
						}
					}
					try
					{
						// A worker that is stuck in a blocking call gets an interrupt; this method
						// does not wait to see whether it then stops.
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 65 - 24) + e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.valueOf("", 37 - -58) + getClientId());
				}
				break;
			}
		}

	}

	/**
	 * Read under the worker's monitor so the size matches the queue the worker and addRequestData
	 * change.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (clientWorker)
		{
			return requestData.size();
		}
	}

	/**
	 * Appends the buffer and, if the worker is idle, marks it running before submitting it to the
	 * vhost thread pool. Because the flag is set inside the same monitor, two buffers arriving
	 * back to back submit the worker only once: the first call submits, and the second sees
	 * running true and only enqueues.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer buffer, int size, int receiveChunkSize, List reqAMFObjs)
	{
		synchronized (clientWorker)
		{
			requestData.add(new RequestData(buffer, size, receiveChunkSize, reqAMFObjs));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes and returns the oldest queued buffer, or null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData ret = null;
		synchronized (clientWorker)
		{
			if (requestData.size() > 0)
			{
				ret = requestData.remove(0);
			}
		}
		return ret;
	}

	/**
	 * Returns the live list, not a copy; index 3, 4 and every allocated stream group refer to
	 * shared objects.
	 */
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns -1 when the stream has no slots, and also when the lookup throws, after logging the
	 * error.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int ret = -1;
		try
		{
			Integer rai = respAFMIndexes.get(stream);
			if (rai != null)
				ret = rai.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(28 + 2, "") + e.toString());
		}
		return ret;
	}

	/**
	 * The audio object sits one past the stream's base index; a stream with base 5 uses 6. Returns
	 * null for a stream without slots.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int rai = getRespAFMIndex(stream);
			if (rai >= 0)
				ret = respAMFObjs.get(rai + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 5 * 21) + e.toString());
		}
		return ret;
	}

	/**
	 * The video object sits two past the base index; a stream with base 5 uses 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int rai = getRespAFMIndex(stream);
			if (rai >= 0)
				ret = respAMFObjs.get(rai + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(32 - 23, "") + e.toString());
		}
		return ret;
	}

	/**
	 * The data object is the base slot itself; a stream with base 5 uses 5.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int rai = getRespAFMIndex(stream);
			if (rai >= 0)
				ret = respAMFObjs.get(rai + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", -49 - -1) + e.toString());
		}
		return ret;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: consecutive calls on a fresh client return 0, then 1, then 2.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int ret = responseIndex;
		responseIndex = responseIndex + 1;
		return ret;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Adds to out the growth of the total counter since this method last ran, then keeps the new
	 * snapshot as the baseline. A caller therefore sees each byte once, however often it polls.
	 * The returned value is the live total counter, not the snapshot.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter out)
	{
		IOPerformanceCounter tmp = totalIOPerformanceCounter.clone();
		out.addDifference(tmp, ioPerformanceBaseline);
		ioPerformanceBaseline = tmp;
		return totalIOPerformanceCounter;
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so two consumers can each take deltas
	 * without consuming each other's.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter out)
	{
		IOPerformanceCounter tmp = totalIOPerformanceCounter.clone();
		out.addDifference(tmp, ioPerformanceBaseline2);
		ioPerformanceBaseline2 = tmp;
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long tt)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(bytes, tt);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long tt)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(bytes, tt);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long tt)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(bytes, tt);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold up one step; from the initial 625500 it becomes 1251000, then 1876500.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Needs an application instance, set by init or setAppInstance; with none a
	 * NullPointerException is thrown.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Does nothing if the stream already has slots. The scan stops at the first group whose first
	 * slot is null; if none is free, three nulls are appended and index equals the old list size.
	 * On a fresh client the size is 5, the loop test 5 <= 2 fails, index stays 5 and the list
	 * grows to 8, giving slots 5, 6 and 7. A second stream finds slot 5 taken, moves to 8 and
	 * appends 8, 9 and 10.
	 */
	private final void allocateRespAMFSlots(IMediaStream stream)
	{
		if (respAFMIndexes.containsKey(stream))
			return;

		int index;
		boolean found = false;

		// look for a free group of three slots; when none is free, index ends just past the last group
		for (index = 5; index <= respAMFObjs.size() - 3; index += 3)
		{
			if (respAMFObjs.get(index) == null)
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// Recorded before the objects are created; the objects take the client's current encoding.
		respAFMIndexes.put(stream, new Integer(index));

		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
		respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));

	}

	/**
	 * Sets the stream's three slots to null instead of removing them, so the list keeps its length
	 * and the indexes of other streams stay valid. A later allocateRespAMFSlots can reuse the
	 * group: if the stream at 5 is released, the next new stream gets 5 again. Errors are logged,
	 * not thrown.
	 */
	private final void releaseRespAMFSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);

			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}
			respAFMIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 26 + 42) + e.toString());
		}

	}

	/**
	 * Adding the stream and allocating its slots under one lock keeps getPlayResponse from seeing
	 * a stream without slots. A stream added twice appears twice in the list but still has only
	 * one group of slots.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream mediaStream)
	{
		synchronized (playStreams)
		{
			playStreams.add(mediaStream);
			allocateRespAMFSlots(mediaStream);
		}
	}

	/**
	 * Each publish stream must be a MediaStream for the cast to succeed; the list lock is held for
	 * the whole pass.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for (IMediaStream mediaStream : publishStreams)
				{
					((MediaStream) mediaStream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play on each stream's player and queues a stream response for every stream whose
	 * player reports data; streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int totalInReadChunks = 0;

		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				for (IMediaStream ms : playStreams)
				{
					IMediaStreamPlay ps = ms.getPlayer();
					boolean hasData = ps != null ? ps.play() : false;

					if (hasData)
					{
						respStreams.addStreamResponse(ms);
					}
				}
			}
		}

		return totalInReadChunks;
	}

	/**
	 * Removes the first occurrence of the stream and always releases its slots, even when the
	 * stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream mediaStream)
	{
		try
		{
			synchronized (playStreams)
			{
				int i = playStreams.indexOf(mediaStream);
				if (i >= 0)
					playStreams.remove(i);
				releaseRespAMFSlots(mediaStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(60 - 3, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream mediaStream)
	{
		publishStreams.add(mediaStream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream mediaStream)
	{
		try
		{
			publishStreams.remove(mediaStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(1232 / 214, "") + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given map into the existing one; keys already present are overwritten, others are
	 * kept.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer channel, RequestFunction requestFunction)
	{
		this.partialFunctions.put(channel, requestFunction);
	}

	/**
	 * The shutdown runs under the stream's own lock so it does not overlap other work guarded by
	 * that lock; the reference is cleared only after the shutdown returns.
	 */
	private final void releaseRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Full teardown in a fixed order. The worker is stopped first, then media caster
	 * subscriptions, the RTP stream and registered streams are released, the disconnect is logged
	 * and the client leaves its shared objects. Only after that is the application instance told
	 * and the client marked disconnected, pending responses dropped, and write listeners removed
	 * from the session before the session reference is cleared.
	 */
	public void shutdownClientInternal()
	{
		stopWorkerThread();
		fcUnSubscribeAll();
		releaseRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-56 + 73, ""), "", 200, getClientId() + "");
		removeFromSharedObjects();
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);
		ioSession = null;
	}

	/**
	 * Does not tear anything down itself; it only appends a byte response to the outgoing queue.
	 */
	public void shutdownClient()
	{
		byte[] fakedata = new byte[] {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(fakedata);
		getRespFunctions().add(resp);
	}

	/**
	 * Last-activity time, read through getTouch under the same lock.
	 */
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		synchronized (touchLock)
		{
			long ret = touchTime;
			return ret;
		}
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendingData = false;
		}
	}

	/**
	 * Test-and-set: exactly one caller gets true until doneSendData clears the flag. If two
	 * threads call at once, one gets true and the other false, even though the flag was clear for
	 * both before the calls.
	 */
	public boolean canSendData()
	{
		boolean ret = false;
		synchronized (sendLock)
		{
			if (!sendingData)
			{
				ret = true;
				sendingData = true;
			}
		}
		return ret;
	}

    @NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

    @NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

    @NoMBean
    public int getLeftOverCID()
    {
    	return leftOverCID;
    }
    
    @NoMBean
    public void setLeftOverCID(int leftOverCID)
    {
    	this.leftOverCID = leftOverCID;
    }

    /**
     * Leaves the recorded channel id unchanged and sets the missing count to 0.
     */
    @NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int size)
	{
		setLeftOverData(leftOverData, offset, size, 0);
	}

    /**
     * Copies size bytes from offset into a new array, so the caller may reuse its buffer. A null
     * buffer keeps the previous leftover bytes but still overwrites the missing count.
     */
    @NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int size, int leftOverMissing)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, size);
		}
		this.leftOverMissing = leftOverMissing;
	}

    /**
     * Same copy rule as above, and it also records the channel id the bytes belong to.
     */
    @NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int size, int leftOverMissing, int leftOverCID)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, size);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;		
	}

	/**
	 * Returns all three fields to their empty state; -1 is the no-channel marker that
	 * isLeftOverData tests.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

    /**
     * True when either bytes are kept or a channel id is recorded, so an id with no bytes still
     * counts as pending.
     */
    @NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null || leftOverCID >= 0);
	}

    @NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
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

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String args)
	{
		acceptConnection(new AMFDataItem(args));
	}

	/**
	 * Unlike the reject path, this stores args even when it is null, which clears any earlier
	 * object.
	 */
	@NoMBean
	public void acceptConnection(AMFData args)
	{
		acceptConnection = true;
		acceptConnectionObj = args;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection(null, new AMFDataItem(description));
	}

	@NoMBean
	public void rejectConnection(AMFData description)
	{
		rejectConnection(null, description);
	}

	@NoMBean
	public void rejectConnection(String description, String args)
	{
		rejectConnection(description, new AMFDataItem(args));
	}

	/**
	 * Null arguments leave the earlier object and description in place, so successive calls can
	 * fill them in piece by piece.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData args)
	{
		acceptConnection = false;
		if (args != null)
			acceptConnectionObj = args;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String urlStr)
	{
		redirectConnection(urlStr, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String urlStr, String description)
	{
		redirectConnection(urlStr, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String urlStr, String description, String args)
	{
		redirectConnection(urlStr, description, new AMFDataItem(args));
	}

	/**
	 * A redirect is a rejection that also fills the extended object with the target URL and a 302
	 * code and sets the redirect flag. The extended object is reused if it exists, so entries from
	 * an earlier redirect are overwritten under the same keys.
	 */
	@NoMBean
	public void redirectConnection(String urlStr, String description, AMFData args)
	{
		acceptConnection = false;
		if (args != null)
			acceptConnectionObj = args;
		if (description != null)
			this.acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(Base64.valueOf("", 49 - 9), new AMFDataItem(urlStr));
		acceptConnectionExObj.put(Base64.valueOf("", 98 - 92), new AMFDataItem(302));
		acceptConnectionExRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	/**
	 * Java arguments are converted to AMF values before being queued.
	 */
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object... args)
	{
		callInternal(method, callResult, AMFUtils.convertParams(args));
	}

	public void call(String method)
	{
		callInternal(method, (IModuleCallResult) null, (AMFData[]) null);
	}

	/**
	 * A call id of 0 means no reply is tracked; otherwise callResults issues the id so a reply can
	 * be matched to the handler. The message is built with AMF number 4, source 0 and timecode 0,
	 * and arguments are added as body entries in the given order. Sending happens later, when the
	 * response queue is processed.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] args)
	{
		double callId = 0;

		if (callResult != null)
		{
			callId = callResults.add(callResult);
		}

		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, callId);
		resp.setRetAMFNumber(4);
		resp.setSrc(0);
		resp.setTimecode(0L);
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				resp.addBody(args[i]);
			}
		}

		getRespFunctions().add(resp);

	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Does nothing for a null stream, a stream with no stream map, or one that is not open; the
	 * rest runs under the stream's own monitor. For a publishing stream it queues the record-stop
	 * and publish-stop status messages, notifies players of the unpublish and clears the name from
	 * the map. For a playing stream it removes the stream from the application instance and sends
	 * the play stop.
	 */
	public void closeOpenStream(IMediaStream ms)
	{
		if (ms == null)
			return;

		MediaStreamMap streamMap = ms.getStreams();
		if (streamMap == null)
			return;

		synchronized (ms)
		{
			if (ms.isOpen())
			{
				ms.close();

				if (!ms.isPlay())
				{
					String uri = null;
					// Held as a double because it is put into the status object as an AMF number.
					double clientId = getClientId();
					ResponseFunctions rf = getRespFunctions();

					if (ms.isSendRecordStopLogEvent())
					{
						ResponseFunction resp = new ResponseFunction(ms.getClient(), ms.getRespAMFDataObj());
						resp.createDefaultMessage(Base64.valueOf("", 93 - 77), 0);
						resp.setSrc(ms.getSrc());

						AMFDataObj infoObj = new AMFDataObj();
						infoObj.put(Base64.valueOf("", 124 - 123), new AMFDataItem(Base64.valueOf("", 39 + 84)));
						infoObj.put(FileChunk.getChars(51 * 41, ""), new AMFDataItem(Base64.valueOf("", 88 - 7)));
						infoObj.put(FileChunk.getChars(-46 - 13, ""), new AMFDataItem(Base64.valueOf("", 169 / 48) + ms.getName() + ""));
						infoObj.put(Base64.valueOf("", -57 - 29), new AMFDataItem(clientId));
						resp.addBody(infoObj);

						rf.add(resp);
						// Each stop message is sent at most once because its flag is cleared as
						// soon as it is queued.
						ms.setSendRecordStopLogEvent(false);
					}

					if (ms.isSendPublishStopLogEvent())
					{
						ResponseFunction resp = new ResponseFunction(ms.getClient(), ms.getRespAMFDataObj());
						resp.createDefaultMessage(FileChunk.getChars(729 / 127, ""), 0);
						resp.setSrc(ms.getSrc());

						AMFDataObj infoObj = new AMFDataObj();
						infoObj.put(FileChunk.getChars(33 * 61, ""), new AMFDataItem(FileChunk.getChars(-52 - 16, "")));
						infoObj.put(FileChunk.getChars(31 * 21, ""), new AMFDataItem(FileChunk.getChars(389 / 58, "")));
						infoObj.put(FileChunk.getChars(1090 / 200, ""), new AMFDataItem(ms.getName() + FileChunk.getChars(5 + 113, "")));
						infoObj.put(FileChunk.getChars(619 / 102, ""), new AMFDataItem(clientId));
						resp.addBody(infoObj);

						rf.add(resp);

						// Players of this stream are told about the unpublish at the same point as
						// the stop message is queued.
						streamMap.notifyPlayUnpublish(ms);

						ms.setSendPublishStopLogEvent(false);
					}

					ms.publish();
					ms.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(ms);
					}
				}

				if (ms.isPlay())
				{
					// The flag ensures the play stop log, action notification and stop message
					// happen at most once per stream.
					if (ms.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.getChars(45 * 21, ""), "", 200, ms.getName());
						ms.setSendPlayStopLogEvent(false);
						ms.notifyActionStop();
						ms.sendPlayStop(0L, ms.getName());
					}
				}
				else
				{
					// The name is released from the map before listeners are told about the
					// unpublish.
					streamMap.clearStreamName(ms.getName(), ms);
					if (ms.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.getChars(9 + 5, ""), "", 200, ms.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, FileChunk.getChars(59 * 53, ""), "", 200, ms.getName());
					ms.notifyActionUnPublish(ms.getName(), ms.isRecord(), ms.isAppend());
				}

			}
		}
	}

	/**
	 * Copies the registered streams under the lock and then closes them from the copy, so the lock
	 * is not held while streams close. Concurrent register or unregister calls therefore cannot
	 * cause a ConcurrentModificationException here. Null entries are skipped.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List ms = new ArrayList();
		synchronized (registeredStreams)
		{
			ms.addAll(registeredStreams);
		}

		Iterator i = ms.iterator();
		while (i.hasNext())
		{
			IMediaStream mediaStream = (IMediaStream) i.next();
			if (mediaStream == null)
				continue;
			closeOpenStream(mediaStream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this, mediaStream.getSrc());
		}

	}

	/**
	 * A shared object is listed at most once, however often it is registered.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject ob)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(ob) == false)
				sharedObjects.add(ob);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject ob)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(ob))
				sharedObjects.remove(ob);
		}
	}

	/**
	 * Works from a copy so each removeClient runs without holding the list lock.
	 */
	private final void removeFromSharedObjects()
	{
		List ms = new ArrayList();
		synchronized (sharedObjects)
		{
			ms.addAll(sharedObjects);
		}

		Iterator i = ms.iterator();
		while (i.hasNext())
		{
			ISharedObject so = (ISharedObject) i.next();
			so.removeClient(this);
		}

	}

	/**
	 * Unlike removeFromSharedObjects, this holds the list lock for the whole pass; every entry
	 * must be a SharedObject for the cast to succeed.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			Iterator i = sharedObjects.iterator();
			while (i.hasNext())
			{
				SharedObject so = (SharedObject) i.next();
				so.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The timer value divided by 1000.0 becomes a Double, so 2500 becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 44 - 4), new Double((double) elapsedTimer.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1315 / 210, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -62 - 21));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(86 - 82, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 59 * 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 49 * 29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 9 * 29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 57 * 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5 * 35));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(926 / 191, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 65 - 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 34 - -51));
	}

	/**
	 * Publishes this connection's details as global log values. The application and instance names
	 * are set only when an application instance exists. The protocol value chooses among three log
	 * keys: 4 and 3 each have their own, every other value shares one. In each case ssl wins over
	 * encrypted when choosing the label.
	 */
	@NoMBean
	public void updateLoggingValues()
	{

		// update global logging values
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-62 - 21, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 + 115, ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(366 / 60, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 23 * 3), getIp());

		if (protocol == 4)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(56 + 106, ""), ssl ? Base64.valueOf("", -21 - -56) : encrypted ? FileChunk.getChars(36 - -14, "") : Base64.valueOf("", 49 * 43));
		}
		else if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 17 * 15), ssl ? Base64.valueOf("", 63 - -62) : encrypted ? Base64.valueOf("", 16 + 120) : Base64.valueOf("", 400 / 83));
		}
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(34 - 20, ""), ssl ? Base64.valueOf("", 1108 / 206) : encrypted ? Base64.valueOf("", 1667 / 240) : FileChunk.getChars(-3 - -21, ""));

		// The logged URL is the URI followed by the query string, and only when the query is
		// non-empty.
		String urlStr = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			urlStr += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.valueOf("", 90 + 8));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-31 - -46, ""), urlStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 + 110, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -45 - 23), queryStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-52 - 39, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(677 / 144, ""), getFlashVer());

		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 53 * 17), new Integer(getClientId()));

		// Both server address values are logged as null when no host and port have been set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 - -29, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 846 / 183), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(53 * 49, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 * 45, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()));

	}

	/**
	 * Binds this client to the current thread only when it is a VHostWorkerThread; any other
	 * thread is left untouched.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread) Thread.currentThread();
			workerThread.setClient(this);
		}
	}

	/**
	 * The ping id is the time in ms since connect, reduced to its low 32 bits; if that id is
	 * already pending it is bumped until free. A client connected 1000 ms ago gets 1000, or 1001
	 * when 1000 is pending. After 2^31 ms the int cast yields negative ids. The result handler is
	 * stored under both the full and the truncated id.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long pingId = System.currentTimeMillis() - connectTime;
		int pingIdInt = (int) (pingId % 4294967296L & 0x00000000FFFFFFFFL);
		while (pingResults.exists(pingIdInt))
		{
			pingId++;
			pingIdInt = (int) (pingId % 4294967296L & 0x00000000FFFFFFFFL);
		}

		ResponseFunction resp = new ResponseFunction(this);
		byte[] data = new byte[] {};
		resp.addBytes(data);
		getRespFunctions().add(resp);

		pingResults.add(pingId, pingIdInt, pingResult);

		return pingIdInt;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean accepted)
	{
		pingResults.handleResult(this, pingId, accepted);
	}

	/**
	 * Checks for ping timeouts only when nothing is scheduled for writing, or there is no session.
	 * Otherwise the check is skipped, since a reply may simply be queued behind outgoing data. The
	 * elapsed time passed on is counted from connect time, matching how ping ids are made.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
		if (messageBytesWaiting == 0)
		{
			long currentTime = System.currentTimeMillis();
			long connectTimeDelta = currentTime - connectTime;
			pingResults.checkPingTimeout(this, connectTimeDelta);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Passing true also runs doIdle at once, so the shutdown can be handled without waiting for
	 * the next idle tick; false only clears the flag.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		this.callResults.setResultIndex(startIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, FileChunk.getChars(353 / 63, ""), false);
	}

	public File getStreamFile(String streamName, String extension)
	{
		return getStreamFile(streamName, extension, false);
	}

	/**
	 * The storage path comes from the application instance. The name is split into segments, and
	 * with createFolders each intermediate folder is created one level at a time; the last segment
	 * is never made a folder. The loop stops at the first folder that resolves outside the storage
	 * path, and mkdir failures are ignored. The file path uses the whole name plus the extension,
	 * and null is returned when it resolves outside the storage path.
	 */
	public File getStreamFile(String streamName, String extension, boolean createFolders)
	{
		streamName = streamName.replace("", "");
		String[] dirs = streamName.split(FileChunk.getChars(876 / 239, ""));
		String storagePath = getAppInstance().getStreamStoragePath();
		File baseDir = new File(storagePath + File.separatorChar);
		if (createFolders && dirs.length > 1)
		{
			String path = storagePath;
			for (int i = 0; i < dirs.length - 1; i++)
			{
				path += File.separatorChar + dirs[i];
				File fsPath = new File(path);
				if (!isInsideFolder(baseDir, fsPath))
					break;
				if (fsPath.exists() == false)
				{
					try
					{
						fsPath.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		String filePath = storagePath + File.separatorChar + streamName + "" + extension;
		File ret = new File(filePath);
		if (!isInsideFolder(baseDir, ret))
			return null;

		return ret;
	}

	/**
	 * Compares canonical paths, so dot-dot segments and symbolic links are resolved before the
	 * test. A path equal to the base counts as inside. The base gets a trailing separator first,
	 * so base /data/store does not accept /data/store2/x, while /data/store/x passes. Any
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath))
				return true;
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Returns null for reserved or released slots, and throws IndexOutOfBoundsException past the
	 * end of the list.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int channel)
	{
		return respAMFObjs.get(channel);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	/**
	 * True if the connection uses either SSL or protocol encryption.
	 */
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}

	}

	/**
	 * Reads and resets the flag as one step, so only one caller sees a given true value.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean ret = false;
		synchronized (immediateIdleLock)
		{
			ret = immediateIdle;
			immediateIdle = false;
		}

		return ret;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;

	}

	/**
	 * The session is copied to a local first, so a concurrent clear of the field cannot cause a
	 * null dereference partway through. When session info exists and a handler is busy with the
	 * session, a null entry is queued on its message queue instead of firing the idle event.
	 * Otherwise the idle event is fired through the filter chain. The idle count is raised either
	 * way, and the client is touched before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			boolean doIdle = true;
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(9 * 37, ""));
			if (sessionInfo != null)
			{
				// The handler count is read and the queue changed under the session's monitor so
				// the two cannot fall out of step.
				synchronized (ioSession)
				{
					if (sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
						doIdle = false;
					}
					else
					{
						doIdle = true;
					}
				}
			}

			if (doIdle)
			{
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession) ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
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

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value)
	{
		acceptConnectionAttributes.put(key, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Any change to the count restarts the wait timing, so only a count that stays non-zero
	 * without changes can trigger the warning.
	 */
	public void incWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}

	/**
	 * The first call with a non-zero count starts the timer; later calls compare against it. If it
	 * started at time t, a call at t + 61000 logs a 61000 ms wait because that is over 60000. Each
	 * later call logs again until the count changes, and the logging runs outside the lock.
	 */
	public boolean isWaitingForIO()
	{
		boolean ret = false;
		long ws = -1;
		boolean didLog = false;
		synchronized (waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long ct = System.currentTimeMillis();
				if (waitingSince < 0)
					waitingSince = ct;
				else
				{
					long age = ct - waitingSince;
					if (age > 60000)
					{
						didLog = true;
						ws = ct - waitingSince;
					}
				}
			}
			ret = (waitingForIOCount != 0);
		}

		if (didLog)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", -65 - 21) + clientId + FileChunk.getChars(51 - 3, "") + ws);
		}
		return ret;
	}

	/**
	 * A value set on the client takes precedence; otherwise the application instance's value is
	 * used, and null is returned when neither has one.
	 */
	public String getRepeaterOriginUrl()
	{
		String ret = repeaterOriginUrl;
		if (ret == null && appInstance != null)
		{
			ret = appInstance.getRepeaterOriginUrl();
		}
		return ret;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * The application instance comes first, then the vhost, and 12000 ms only when neither exists;
	 * the following limit getters use the same order.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vHost != null)
			return vHost.getPingTimeout();
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vHost != null)
			return vHost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vHost != null)
			return vHost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vHost != null)
			return vHost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * The answer comes from the referrer on the first call and is cached, so later changes to the
	 * referrer do not change it.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
		{
			liveRepeaterCache = referrer.equals(Base64.valueOf("", 592 / 152)) ? 1 : -1;
		}
		return liveRepeaterCache > 0;
	}

	/**
	 * A test result of 0, an equal version, is stored as 1, so equal counts as capable; -1 is
	 * cached as false. Like the next two checks, the cache is filled once and keeps its answer
	 * after flashVer changes.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			int[] target = new int[] {};
			flashVersionH264Cache = testFlashVersion(target);
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			int[] target = new int[] {};
			flashVersion90115Cache = testFlashVersion(target);
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			int[] target = new int[] {};
			flashVersion10Cache = testFlashVersion(target);
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}

	/**
	 * A null version string returns false without caching, and so does the one exact value tested
	 * first. Any other string is cached as true only when it starts with one of the two prefixes.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String streamType = getFlashVer();
			if (streamType != null)
			{
				if (streamType.equals(FileChunk.getChars(100 - 29, "")))
					return false;
				flashMediaLiveEncoderCache = (streamType.startsWith(Base64.valueOf("", 936 / 146)) || streamType.startsWith(Base64.valueOf("", 43 * 39))) ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Uses the second space-separated token of the version string and splits it into components.
	 * These are compared in order with minVersion up to the shorter length. The first lower
	 * component returns -1 and the first higher returns 1; if all compared components are equal, 0
	 * is returned. Components that do not parse as integers are skipped. With no usable token the
	 * result is -1. Components 10, 0, 12 against {9, 0, 115} return 1 at the first component.
	 */
	public int testFlashVersion(int[] minVersion)
	{
		int ret = -1;
		String flashVersionStr = getFlashVer();
		if (flashVersionStr != null)
		{
			flashVersionStr = flashVersionStr.trim();
			if (flashVersionStr.length() > 0)
			{
				String[] versionParts = flashVersionStr.split(" ");
				if (versionParts.length >= 2)
				{
					String verStr = versionParts[1].trim();
					if (verStr.length() > 0)
					{
						versionParts = verStr.split(FileChunk.getChars(9 * 59, ""));
						ret = 0;
						for (int i = 0; i < Math.min(minVersion.length, versionParts.length); i++)
						{
							try
							{
								int ver = Integer.parseInt(versionParts[i]);
								if (ver < minVersion[i])
									return -1;
								if (ver > minVersion[i])
									return 1;
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Any non-zero encoding counts as AMF3, not only the value 3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Pushes the new encoding into every allocated response object and the encoding object; null
	 * slots are skipped. Slots allocated afterwards pick up the new value in allocateRespAMFSlots.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.objectEncodingObj.setObjectEncoding(objectEncoding);
		for (AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * The stream type is the client's own, or a default when it has none. When no media caster
	 * name is given, the stream type definition supplies a default, and the application instance's
	 * stream properties may override it. The same definition decides whether the stream name is
	 * mapped; with no definition the name stays null and nothing is subscribed.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = FileChunk.getChars(17 + 79, "");
		String st = getStreamType();
		if (st != null)
			streamType = st;

		boolean mapStreamName = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (si != null)
		{
			if (mediaCasterName == null)
			{
				String mclp = si.getProperties().getPropertyStr(FileChunk.getChars(691 / 203, ""), mediaCasterName);

				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(492 / 132, ""), mclp);
			}
			mapStreamName = si.getProperties().getPropertyBoolean(Base64.valueOf("", 237 / 47), mapStreamName);
		}
		fcSubscribe(streamName, mediaCasterName, mapStreamName);
	}

	/**
	 * Looks up the media caster definition and acquires a stream item while holding the media
	 * caster map's write lock. Nothing is recorded when the name is null, the definition is
	 * unknown or acquire fails. Each success raises the holder's reference count and appends the
	 * item, so subscribing twice to one name gives a count of 2 and two items. The subscription
	 * lock is taken only after the map lock is released.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapStreamName)
	{
		if (mapStreamName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}

		MediaCasterStreamItem mcsi = null;

		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mcsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mcsMap.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mcItem = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mcItem != null)
					mcsi = mcsMap.acquire(streamName, mcItem);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(17 * 27, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (mcsi != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				FCSubscribeHolder fcsh = fcSubscribeHolders.get(streamName);
				if (fcsh == null)
				{
					fcsh = new FCSubscribeHolder();
					fcsh.streamName = streamName;
					fcsh.mediaCasterName = mediaCasterName;

					fcSubscribeHolders.put(fcsh.streamName, fcsh);
				}
				fcsh.refCount++;
				fcsh.items.add(mcsi);
			}
		}
	}

	/**
	 * Collects every held item and empties the holder map under the subscription lock, then
	 * releases the items under the map's write lock. The two locks are never held at the same
	 * time, the same order fcSubscribe follows. An exception stops the release loop, so any
	 * remaining items are not released.
	 */
	public void fcUnSubscribeAll()
	{
		List fcItems = new ArrayList();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				Collection<FCSubscribeHolder> c = fcSubscribeHolders.values();
				for (FCSubscribeHolder fcsh : c)
				{
					fcItems.addAll(fcsh.items);
					fcsh.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		if (fcItems.size() > 0)
		{
			MediaCasterStreamMap mcsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mcsMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mcsi : (List<MediaCasterStreamItem>) fcItems)
				{
					mcsi.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(196 / 55, "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Only the name mapping setting is read from the stream type definition here; the media caster
	 * name is not needed, since holders are keyed by stream name.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName = Base64.valueOf("", 99 + 111);
		String st = getStreamType();
		if (st != null)
			streamTypeName = st;

		boolean mapStreamName = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (si != null)
		{
			mapStreamName = si.getProperties().getPropertyBoolean(FileChunk.getChars(6 + 7, ""), mapStreamName);

		}

		fcUnSubscribe(streamName, mapStreamName);
	}

	/**
	 * Mapping must match the one used at subscribe time, or the lookup misses the holder. An
	 * unknown name does nothing. Each call lowers the reference count and releases the oldest item
	 * under the map's write lock. A holder whose count reaches zero stays in the map until
	 * fcUnSubscribeAll.
	 */
	public void fcUnSubscribe(String streamName, boolean mapStreamName)
	{
		if (mapStreamName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}

		MediaCasterStreamItem mcsi = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcsh = fcSubscribeHolders.get(streamName);
				if (fcsh != null)
				{
					fcsh.refCount--;
					if (fcsh.items.size() > 0)
						mcsi = fcsh.items.remove(0);
				}
			}
		}

		if (mcsi == null)
			return;

		MediaCasterStreamMap mcsMap = appInstance.getMediaCasterStreams();
		WMSReadWriteLock lock = mcsMap.getLock();
		lock.writeLock().lock();
		try
		{
			mcsi.release();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(912 / 190, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: the first call on a fresh client returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * The map is created on first access, so this getter never returns null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
		{
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	/**
	 * Tracks one subscribed stream name: refCount goes up with each subscribe and down with each
	 * unsubscribe, and items holds one acquired media caster item for every subscribe not yet
	 * released.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

}
