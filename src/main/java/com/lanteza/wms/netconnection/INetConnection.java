/*
 * Contract for one connection object that the protocol layer drives. It covers ids and settings,
 * handshake state and its callback, bytes and partial calls kept between reads, outgoing calls
 * queued as response functions, ping bookkeeping and received-byte counting. NetConnection below
 * implements every method.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public String getStreamType();
	public int getObjectEncoding();
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionIdle getIdleHandler();
	public INetConnectionPublisher getPublishHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void close();

	/**
	 * Holds bytes kept from one read for the next, with the channel they belong to. In
	 * NetConnection the three-argument setter records channel -1, and clearLeftOverData resets
	 * both values.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] leftOverData, int offset, int size);
	public void setLeftOverData(byte[] leftOverData, int offset, int size, int leftOverCID);
	public void clearLeftOverData();

	/**
	 * Partial functions are keyed by channel, so in NetConnection a second add on the same channel
	 * replaces the first.
	 */
	public Map getPartialFunctions();
	public void addPartialFunction(Integer channel, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public AMFObj getResponseAMFObj(int channel);
	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public void packetComplete();
	public void handleCallback(RequestFunction function);

	/**
	 * Calls are queued, not written. NetConnection adds a ResponseFunction to getRespFunctions()
	 * and gets the call id by registering the callback in getCallResults(). A null callback gives
	 * call id 0.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);
	public void call(String method, INetConnectionCallResult callResult, Object... args);
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... args);

	/**
	 * Ping ids come back through handlePingResult. checkPingTimeout passes the current time to the
	 * same pending-ping table in NetConnection.
	 */
	public void ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean responseReceived);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * The confirmation threshold starts at Client.CONFIRM_BYTESRECEIVED, and each increment adds
	 * that step again. After two increments it is three steps.
	 */
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public void incrementNextConfirmBytesReceived();

	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
}
