/*
 * Outgoing connection that opens its socket through the virtual host's connector. It then queues
 * every call, connect request and ping as a ResponseFunction in respFunctions instead of writing
 * directly. Callbacks for calls are registered in callResults, whose returned id is put into the
 * request, and ping callbacks go to pingResults under a time-based id. doIdle fires the MINA
 * session's idle event by hand, and ping uses it right after queueing. Ids, handshake state, chunk
 * sizes and leftover bytes are plain fields that the protocol code reads and sets through the
 * INetConnection accessors.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

// the client side of an RTMP connection to another server
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private String streamType = null;
	private int objectEncoding = 0;
	/**
	 * Protocol starts at 1 and objectEncoding at 0. Response objects that getResponseAMFObj
	 * creates later use the encoding current at that moment.
	 */
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private IoSession session = null;
	private long connectTime = 0;

	/**
	 * Handshake state restarts at 0 on every connect, and handshakeResult is replaced there as
	 * well.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;

	/**
	 * Kept bytes and their channel, where -1 means no channel. clearLeftOverData resets both.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * One response AMFObj per channel, created on the first request for that channel and reused
	 * afterwards.
	 */
	private Map<Integer, AMFObj> respAMFObjs = new HashMap<Integer, AMFObj>();
	/**
	 * Both chunk sizes start at 128 bytes, and only the receive size has a setter.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private IMediaStream targetStream = null;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	/**
	 * Stored and returned only; it stays -1 until a caller sets it.
	 */
	private long lastPingWriteId = -1;
	private long lastPacketTime = 0;
	private int liveRepeaterCapabilities = 0;

	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshot of the totals at the previous addIOPerformance call, null before the first one.
	 */
	private IOPerformanceCounter ioPerformanceBaseline = null;
	/**
	 * Threshold for the next received-bytes confirmation, raised one Client.CONFIRM_BYTESRECEIVED
	 * step at a time.
	 */
	private long nextConfirmBytesReceived = Client.CONFIRM_BYTESRECEIVED;

	/**
	 * connectTime is set here and again on every connect, and ping ids count milliseconds from it.
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.streamType = appInstance.getStreamType();
		this.connectTime = System.currentTimeMillis();
	}

	public void connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Clears the handshake state and restarts the ping clock before the connector is asked for
		// a session. The session field keeps its old value until connect returns.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost)appInstance.getVHost();
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, timeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Reading the field once keeps the null check and the close on the same session, even if
		// another thread replaces it.
		IoSession session = this.session;
		if (session != null)
			session.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public int getIdleFrequency()
	{
		// Read from the virtual host on every call, so a changed setting applies to the next idle
		// check.
		return ((VHost)appInstance.getVHost()).getNetConnectionIdleFrequency();
	}

	// runs the session's idle event, which services pending responses
	public void doIdle()
	{
		// Returns without doing anything until connect has produced a session.
		IoSession session = this.session;
		if (session == null)
			return;
		// Fires the idle event through the filter chain directly instead of waiting for MINA's
		// idle timer, and raises the session's idle count to match.
		session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
		((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] leftOverData, int offset, int size)
	{
		setLeftOverData(leftOverData, offset, size, -1);
	}

	public void setLeftOverData(byte[] leftOverData, int offset, int size, int leftOverCID)
	{
		// With null data only the channel changes, and any earlier bytes are kept. Otherwise size
		// bytes from offset are copied, so the caller may reuse its array. For example, (buf, 10,
		// 5, 3) keeps buf[10..14] for channel 3.
		if (leftOverData != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, size);
		}
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer channel, RequestFunction function)
	{
		partialFunctions.put(channel, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	/**
	 * Synchronized so that two threads asking for the same channel get the same object.
	 */
	public synchronized AMFObj getResponseAMFObj(int channel)
	{
		AMFObj amfObj = respAMFObjs.get(channel);
		if (amfObj == null)
		{
			amfObj = new AMFObj(channel, objectEncoding);
			respAMFObjs.put(channel, amfObj);
		}
		return amfObj;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void packetComplete()
	{
		// Only stamps the time of the last finished packet.
		lastPacketTime = System.currentTimeMillis();
	}

	// calls from the server to this connection that are not results
	public void handleCallback(RequestFunction function)
	{
		// Only logs the message at debug level; no callback is run.
		if (WMSLoggerFactory.getLogger(NetConnection.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(NetConnection.class).debug(netConnectionId + ":" + function.getMessage().toString());
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		// A null callback sends call id 0; otherwise the id comes from registering the callback.
		int callId = callResult == null ? 0 : callResults.add(callResult);
		ResponseFunction resp = new ResponseFunction(this);
		// The connect request is forced to AMF0 whatever objectEncoding is, and it goes out on
		// source 0 with timecode 0.
		resp.setForceAMF0(true);
		resp.createDefaultMessage("connect", callId);
		resp.setBody(2, connectObj);
		resp.setSrc(0);
		resp.setTimecode(0L);
		respFunctions.add(resp);
	}

	public void call(String method, INetConnectionCallResult callResult, Object... args)
	{
		callInternal(method, 0, callResult, AMFUtils.convertParams(args));
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... args)
	{
		// A null stream sends on source 0, the same as the call without a stream.
		callInternal(method, stream == null ? 0 : stream.getSrc(), callResult, AMFUtils.convertParams(args));
	}

	private final void callInternal(String method, int src, INetConnectionCallResult callResult, AMFData[] args)
	{
		int callId = callResult == null ? 0 : callResults.add(callResult);
		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, callId);
		resp.setSrc(src);
		resp.setTimecode(0L);
		// Null args add no body after the default message. Otherwise each converted argument is
		// appended in order.
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
				resp.addBody(args[i]);
		}
		respFunctions.add(resp);
	}

	// user control message 6 (ping request) with the ping id as its timestamp
	public void ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// Ping ids are milliseconds since connect, cut to 32 bits and bumped past any id still
		// pending. Example: a connection made at 1000 and pinged at 6500 gives 5500, and if 5500
		// is still pending, 5501 is used.
		long pingId = now - connectTime;
		int pingIdInt = (int)(pingId & 0xFFFFFFFFL);
		while (pingResults.exists(pingIdInt))
		{
			pingId++;
			pingIdInt = (int)(pingId & 0xFFFFFFFFL);
		}

		// The last four bytes carry the ping id, high byte first. Id 5500 (0x157C) ends the array
		// with 00 00 15 7C.
		byte[] data = new byte[]{2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6,
			(byte)(0xFF & (pingIdInt >> 24)), (byte)(0xFF & (pingIdInt >> 16)), (byte)(0xFF & (pingIdInt >> 8)), (byte)(0xFF & pingIdInt)};
		// Registered before the bytes are queued, so a reply handled on another thread can already
		// find its id.
		pingResults.add(now, pingIdInt, pingResult);

		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(data);
		respFunctions.add(resp);
		// Fires the idle event at once so that the queued ping is serviced without waiting for the
		// idle timer.
		doIdle();
	}

	public void handlePingResult(int pingId, boolean responseReceived)
	{
		pingResults.handleResult(this, pingId, responseReceived);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	// data keeps the session from going idle: run the idle handler at its frequency anyway
	public void checkLastIdlePing()
	{
		// Local copies keep the null checks valid even if the fields change meanwhile.
		INetConnectionIdle idleHandler = this.idleHandler;
		IoSession session = this.session;
		if (idleHandler == null || session == null)
			return;
		long now = System.currentTimeMillis();
		// lastIdlePingTime starts at 0, so the first check always runs the handler. After that it
		// runs at most once per idle frequency. Example: with 2000 ms, checks made 1500 and 2100
		// ms after a run fire only at 2100.
		if (now - lastIdlePingTime >= getIdleFrequency())
		{
			lastIdlePingTime = now;
			idleHandler.onIdle(this, session);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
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

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter out)
	{
		// Each call adds to out only the growth since the previous call. For example, totals of
		// 1000 and then 1500 bytes add 500 on the second call. The live counter is returned, not
		// the snapshot.
		IOPerformanceCounter tmp = totalIOPerformanceCounter.clone();
		out.addDifference(tmp, ioPerformanceBaseline);
		ioPerformanceBaseline = tmp;
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	public long incrementTotalInBytes(int bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(int bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(int bytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		// Each call raises the threshold by one step, so after two calls it is three steps.
		nextConfirmBytesReceived += Client.CONFIRM_BYTESRECEIVED;
	}

	public void registerStream(IMediaStream stream)
	{
		// The list is locked on itself. Registering a stream twice adds it twice, and each
		// unregister call removes one entry.
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
}
