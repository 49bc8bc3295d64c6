/*
 * Declares an HTTP streaming session: its ID, client address, URI, referrer, query strings, port
 * and protocol, its application instance, virtual host, adapter and media stream, its request
 * times and timeout, activity and validation flags, logging values and I/O counters, stream names,
 * file info, allowed stream domains, DVR info, and redirect and HTTP origin state.
 * IHTTPSessionFactory returns instances of it and IHTTPSessionNotify receives them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IHTTPStreamerSession
{
	/**
	 * Takes a list of stream names, and the start-on-key-frame choice, play type and user agent as
	 * strings.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String startOnKeyFrame, String playType, String userAgent);

	public ConnectionHolder getConnectionHolder();

	public Object getLock();

	public String getSessionId();

	public void setVHost(IVHost vhost);

	/**
	 * touch, getLastRequest and isTimeout all work with long time values; setSessionTimeout takes
	 * an int.
	 */
	public void touch(long time);

	public long getLastRequest();

	public boolean isTimeout(long time);

	public void setActive(boolean isActive);

	public boolean isActive();

	public void shutdown();

	public IMediaStream getStream();

	public void setSessionTimeout(int timeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	/**
	 * Two separate methods add I/O performance counters; getIOPerformanceCounter returns a counter
	 * of the session.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter);

	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter);

	public IApplicationInstance getAppInstance();

	public int getSessionType();

	public void setSessionType(int sessionType);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public int getServerPort();

	public String getUri();

	public String getReferrer();

	public String getQueryStr();

	public boolean isAcceptSession();

	public void extractHTTPRequestInfo(IHTTPRequest req);

	public void addUserHTTPHeaders(IHTTPResponse res);

	/**
	 * Stream name parts are read and stored under a stream key string through this get and put
	 * pair.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamKey);

	public void putStreamNameParts(String streamKey, HTTPStreamerStreamNameParts streamNameParts);

	public IOPerformanceCounter getIOPerformanceCounter();

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fi);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public boolean isValidStreamDomainStr(String streamDomain);

	public String validStreamDomainToString();

	public void addStreamDomainStrs(List<String> streamDomainList);

	public ElapsedTimer getElapsedTime();

	public double getTimeRunningSeconds();

	public String getUserQueryStr();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	public long getPlayStart();

	public long getPlayDuration();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	/**
	 * Writes the redirect into the response; isRedirectSession and getRedirectSessionURL report
	 * the same redirect state.
	 */
	public void doSessionRedirect(IHTTPResponse res);

	public boolean isHTTPOrigin();

	public void setSessionId(String sessionId);

	public void addStreamDomainStr(String streamDomain);

	public void setTimeoutSession(boolean timeout);

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public void setAppInstance(IApplicationInstance appInstance);

	public void setHTTPOrigin(boolean isHTTPOrigin);

	public void setStream(IMediaStream stream);
}
