/*
 * Serves DVR chunk data over HTTP so that a repeater can pull recorded stream fragments from this
 * server. Requests reach service, which either handles them right away or, for request type 3,
 * replays a stored pending request or runs idle-connection housekeeping. serviceMsg normalises the
 * path and records the close-on-idle choice on the shared RtmpSessionInfo, then hands matching
 * paths to onDvrChunk. onDvrChunk resolves the application context and session, checks the
 * session, stream domain and DVR store, then gathers the requested chunk blocks through canRepeat
 * and buildChunkHolder and writes their serialized bytes, optionally as a byte range.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used only as the key for every logger lookup in this class.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> selfClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level, so changing the level later has no effect
	 * until init runs again.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum gap in milliseconds between two licence checks in onDvrChunk, measured against the
	 * inherited lastHTTPOriginLicenseCheck field.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * All three timeouts are in milliseconds, because they are compared with differences of
	 * System.currentTimeMillis values in service.
	 */
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 2500*2;
	
	/**
	 * Default value for the chunk response's MIME-type header; init may replace it from the
	 * adapter properties.
	 */
	protected String chunkMimeType = FileChunk.getChars(94 + 23, "");
	
	/**
	 * Maps an application instance context string to the id of the one session reused for it;
	 * onDvrChunk replaces the entry whenever getOrCreateSession reports a new session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	/**
	 * Reads the property overrides once, so it must run before service handles requests; each
	 * getter falls back to the current field value when the property is absent.
	 */
	public void init()
	{
		super.init();
		
		this.setSessionProtocol(5);

		chunkMimeType = getProperties().getPropertyStr(Base64.valueOf("", 68 - 28),chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(-34 - 43, ""),requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(9 * 39, ""),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.valueOf("", 1484 / 216),tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String path)
	{
		int paramIdx = path.indexOf("");
		if (paramIdx >= 0)
			path = path.substring(0,paramIdx);

		// A path the base adapter rejects can still be accepted when it contains a fixed marker
		// string.
		boolean res = super.canHandle(path);
		if (!res)
			res = path.indexOf(Base64.valueOf("", -19 - -36)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(14 - 48, "") + path + Base64.valueOf("", 29 * 27) + res);
		
		return res;
	}
	
	/**
	 * The start time taken here is passed down as lastHTTPOriginLicenseCheck and used as "now" for
	 * timeouts, session touches and licence throttling.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.valueOf("", 29 * 9));
			
			// Taking the pending request also clears it, so if serviceMsg does not store a new
			// one, the request is not retried on the next pass.
			RtmpRequestMessage rtmpRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (rtmpRequestMessage != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck,ioSession,rtmpRequestMessage,response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The request is only re-stored when onDvrChunk parks it again. Once its age
					// passes requestTimeout it is dropped with a 404. Example: created at t=1000,
					// checked at t=9500, 8500 > 8000, so it times out.
					if (lastHTTPOriginLicenseCheck - rtmpRequestMessage.getCreateTime() > requestTimeout)
					{
						// send a timeout
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 76 + 32) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// close idle connections when the time exceeds the limit
				
				long timeSinceLastIO = lastHTTPOriginLicenseCheck - ioSession.getLastIoTime();
				// This branch runs when no request is pending and decides from the write queue
				// whether the connection is idle or stalled.
				long scheduledWriteBytes = ioSession.getScheduledWriteBytes();
				
				boolean cleanUp = false;

				// nothing is waiting to be written
				if (scheduledWriteBytes <= 0)
				{
					// -1 marks that no queued byte count is being tracked, so a later non-empty
					// queue starts a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					
					// Close-on-idle connections use the short tcpTimeToLive limit, others the
					// longer keep-alive limit. Example: with defaults, 600 ms of silence closes a
					// close-on-idle connection, while others stay open until 5000 ms.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= tcpTimeToLive)
							ioSession.close();
					}
					else if (timeSinceLastIO >= tcpKeepAliveTimeout)
					{
						ioSession.close();
						cleanUp = true;
					}
				}
				else
				{
					//let's check the last time that some data was actually written to the socket
					long oldBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					// A queue size unchanged since the recorded time means the peer has not
					// drained any bytes. Example: 4096 bytes queued at t=10000 and still 4096 at
					// t=15100 gives 5100 > 5000, so the socket is closed.
					long oldBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					 
					//if the scheduled bytes to write didn't change, 
					//let's close the connection if it has been idle for too long
					if (oldBytesToWriteBytes != -1 && oldBytesToWriteBytes == scheduledWriteBytes)
					{
						if(lastHTTPOriginLicenseCheck-oldBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							ioSession.close();
							cleanUp = true;
						}
					}
					else
					{
						//apparently some data was written to the socket 
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						// A changed queue size restarts the stall timer from now.
						rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
					}							
				}

				// Touching keeps the HTTP sessions tied to this connection alive while it stays
				// open; it is skipped only when the keep-alive or stall branches closed the
				// socket.
				if (!cleanUp)
				{
					for(IHTTPStreamerSession auxHttpSession : rtmpSessionInfo.getHTTPSession())
					{
						auxHttpSession.touch(lastHTTPOriginLicenseCheck);
					}
				}
			}
		}
		else
		{
			serviceMsg(lastHTTPOriginLicenseCheck,ioSession,request,response);
		}
	}

	/**
	 * Any exception is logged and swallowed, so the caller's response stays as it was when the
	 * failure happened.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(104 + 82, ""));

			String context = request.getPath();
			
			// Drops one trailing character when the path ends with a fixed suffix, before the path
			// is logged and matched.
			if (context.endsWith(FileChunk.getChars(25 * 3, "")))
				context = context.substring(0,context.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.valueOf("", 63 * 21) + context);
			
			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			// closeOnIdle becomes true only when this header is present and equals a fixed value
			// ignoring case; it is stored on the connection for the idle logic in service.
			String requestHeaderConnection = httpRequest.getHeader(FileChunk.getChars(477 / 114, ""));
			boolean closeOnIdle = false;
			if (requestHeaderConnection != null && requestHeaderConnection.equalsIgnoreCase(Base64.valueOf("", 47 - -33)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int paramIdx = context.indexOf("");
			if (paramIdx >= 0)
				context = context.substring(0,paramIdx);

			// Only paths ending in a fixed suffix are served; any other path leaves the response
			// untouched.
			if (context.endsWith(Base64.valueOf("", 345 / 109))){
				onDvrChunk(lastHTTPOriginLicenseCheck,ioSession,vhost,httpRequest, httpResponse);
			}
																	
		}catch(Exception e){
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(6 + 66, "") + e.toString());
		}
	}
	
	/**
	 * Each rejection branch sets a 403 and marks responseSent. Whatever path leaves responseSent
	 * false, including an exception, ends in a 404 unless pendingRequest was set.
	 */
	public void onDvrChunk(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(733 / 227, ""));
		
		int byteCount = 0;
		
		try
		{			
			// The fragment request is carried in a header value that is URL-decoded before
			// parsing.
			String qString = req.getHeader(Base64.valueOf("", -46 - 37));
			if (qString != null)
			{
				qString = HTTPStreamerUtils.urlDecode(qString);
				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 28 + 55), Base64.valueOf("", 30 - 47), qString));
				
				DvrStreamingURL dsURL = new DvrStreamingURL(qString, 2);
				
				String appName = dsURL.getAppName();
				String appInstanceName = dsURL.getAppInstanceName();
				String playFullStreamName = dsURL.getStreamName();
				// The base name serves the domain and session checks, while the full versioned
				// name is used for every DVR manager and store lookup.
				String playStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(playFullStreamName);
				String queryStr = dsURL.getQueryStr();
	
				String adapterName = getAdapterName();
				// create or obtain a session
				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(15 * 33, ""), FileChunk.getChars(45 + 120, ""), qString, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
						
					String streamDomainId = getStreamDomainStr(appInstance, playStreamName);

					boolean allowCreate = true;
					boolean isStreamRepeater = isRepeater(appInstance);
					
					String dvrPath = determineDvrId(allowCreate, isStreamRepeater);
					
					// Parsed from the same decoded string, this supplies the chunk types and the
					// inclusive index range to fetch.
					DvrChunkFragmentId chunkFragsId = DvrChunkFragmentId.parseURL(qString);
					
					String sessionId = sessionIdMap.get(appInstance.getContextStr());

					HTTPSessionGetResponse httpGetSResp = null;
					IHTTPStreamerSession httpSession = null;
					boolean newSession = false;

					// The check runs only when the HTTP origin is on and either the inherited
					// timestamp is negative or more than CROSSDOMAIN_READ_FREQUENCY ms have
					// passed. Any failure becomes a LicensingException, which the outer catch
					// turns into a 404.
					boolean licenseOkay = appContext.isHTTPOriginOn();
					if (licenseOkay && (this.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY))
					{
						this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						
						try
						{
							String lic = (String)MediaStreamBase.sinfo.get("");
							byte[] c = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							String s1 = RTMPRequestAdapter.fS(c, lic);
							if (s1.indexOf(Base64.valueOf("", -24 - 27) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (s1.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("", 41 * 33)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					// obtain a usable session object
					httpGetSResp = getOrCreateSession(req, this, appContext, sessionId, streamDomainId, licenseOkay, lastHTTPOriginLicenseCheck);
					// This adapter passes itself as the IHTTPSessionFactory, and sessionId may be
					// null on the first request for an application instance.
					httpSession = httpGetSResp.httpStreamerSession;
					newSession = httpGetSResp.didCreate;
					if (newSession)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isStreamRepeater, playStreamName);
					
					boolean validSession = false;
					boolean acceptSession = false;
					
					if (httpSession != null)
					{
						// markSessionValid yields two flags: isValidated gates the first 403 and
						// isActive the second. The session is attached to the connection either
						// way, so service keeps touching it.
						HTTPStreamerSessionValid httpSV = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.valueOf("", 9 - 15), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, allowCreate, false);
						validSession = httpSV.isValidated;
						acceptSession = httpSV.isActive; 
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					
					if (!validSession)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 127 + 76));
						resp.setResponseCode(403);
						responseSent = true;
					}		
					else if (!acceptSession || httpSession == null)
					{
						resp.setResponseCode(403);
						responseSent = true;
					}
					else
					{
						if (newSession)
							notifySessionCreate(httpSession, appInstance);
					
						// getStreamDomainStr ignores the stream name, so the domain is per vhost
						// and application instance. A mismatch is rejected only while domain
						// protection is active.
						if (!httpSession.isValidStreamDomainStr(streamDomainId) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(77 + 74, ""), Base64.valueOf("", 4 - -5), qString, streamDomainId));
							resp.setResponseCode(403);
							responseSent = true;
						}
						else if (!acceptSession)
						{
							resp.setResponseCode(403);
							responseSent = true;
						}
						else if (httpSession != null && !httpSession.isAcceptSession())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(-10 - -54, ""), Base64.valueOf("", 971 / 213), qString));
							resp.setResponseCode(403);
							responseSent = true;
						}
						else if (httpSession.isRedirectSession())
						{
							// A redirect session answers with its redirect instead of chunk data.
							WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(37 * 31, "") + qString + FileChunk.getChars(84 + 123, "") + httpSession.getSessionId() + FileChunk.getChars(14 + 38, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							responseSent = true;
						}
						else
						{
							IDvrStreamManager dvrStreamManager = resolveStreamManager(appInstance, dvrPath, playFullStreamName);
							
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(531 / 158, ""), Base64.valueOf("", 1426 / 238), qString, playFullStreamName));
								resp.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								ArrayList<Integer> types = chunkFragsId.getTypes();
								int startIndex = chunkFragsId.getStartIndex();
								int endIndex = chunkFragsId.getEndIndex();
								
								// canRepeat rejects a missing store, and also an encrypted store
								// with no repeater shared secret configured.
								if( ! canRepeat(dvrStreamManager, playFullStreamName, types, startIndex, endIndex) )
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(-49 - 61, ""), Base64.valueOf("", 19 * 51), qString, playFullStreamName));
									resp.setResponseCode(403);
									responseSent = true;
								}
								else
								{
									DvrRawChunksHolder chunkBlocksHolder =
											buildChunkHolder(dvrStreamManager, playFullStreamName, types, startIndex, endIndex);
									
									// An empty holder, for example when start is greater than end
									// or when every chunk is missing, is treated like a failure
									// and answered with 403.
									if (null == chunkBlocksHolder || 0 >= chunkBlocksHolder.getNumberChunks())
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.valueOf("", 9 * 53), FileChunk.getChars(423 / 120, ""), qString, playFullStreamName, startIndex, endIndex));
										resp.setResponseCode(403);
										responseSent = true;									
									}
									else
									{
										// The play event is logged only on the first served chunk
										// of a session, since checkAndSetPlayLogged flips its
										// flag.
										if (!httpSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), FileChunk.getChars(37 * 25, ""), "", 200, httpSession.getStreamName());
										}
										resp.setHeader(FileChunk.getChars(199 / 61, ""), chunkMimeType);
										resp.setHeader(Base64.valueOf("", 466 / 105), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
										resp.setHeader(Base64.valueOf("", 490 / 117), getHTTPDate());
										
										OutputStream os = resp.getOutputStream();										
										// When the output stream supports the faster byte-array
										// interface, the bytes are written through it instead of
										// the plain OutputStream.
										IFasterByteArrayWriteReference fos = null;
										if (os instanceof IFasterByteArrayWriteReference)
										{
											fos = (IFasterByteArrayWriteReference)os;
										}

										byte[] dataArray = chunkBlocksHolder.serialize();		

										if( null == dataArray )
										{
											WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(59 * 33, ""), FileChunk.getChars(25 * 41, ""), qString, playFullStreamName, startIndex, endIndex));
											resp.setResponseCode(403);
											responseSent = true;
										}
										else
										{
											// When the request method matches a fixed name, the
											// body is suppressed but the content length still
											// reports the full serialized size.
											boolean headersOnly = Base64.valueOf("", 61 + 28).equalsIgnoreCase(req.getMethod());
											if (headersOnly)
											{
												if (resp instanceof HTTPStreamerResponse)
												{
													// send the headers without the body
													((HTTPStreamerResponse)resp).setSendBody(false);
													((HTTPStreamerResponse)resp).setForcedContentLength(dataArray.length);
												}
											}
											else
											{
												int offset = 0;
												int size = dataArray.length;
												
												if (req instanceof HTTPStreamerRequest)
												{
													HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)req).getByteRange();
													if (byteRange != null)
													{
														// Range rules with a 1000-byte payload: start -1 and
														// length 200 gives offset 800 and size 200. Start
														// 900 and length 0 gives offset 900 and size 100.
														// Start 1200 is clamped to offset 1000 and size 0.
														int rangeStart = (int)byteRange.getRangeStart();
														int rangeLen = (int)byteRange.getRangeLen();
														
														if (rangeStart < 0)
														{
															if (rangeLen > 0)
															{
																rangeStart = dataArray.length - rangeLen;	// serve the last rangeLen bytes
																if (rangeStart < 0)
																	rangeStart = 0;
															}
															else
															{
																rangeStart = 0;	// it's probably a mistake so just serve everything
																rangeLen = Integer.MAX_VALUE;
															}
														}
														else
														{
															if (rangeLen <= 0)
																rangeLen = Integer.MAX_VALUE; // read all after start
														}

														if (rangeStart >= 0)
														{
															if (rangeStart > size)
																rangeStart = size;
	
															offset = rangeStart;
															size = rangeLen;
															if (size > dataArray.length - offset)
																size = dataArray.length - offset;
														}
														
														// Any byte range request gets a 206 and a header
														// built from the offset, the last byte position
														// offset+size-1 and the total length.
														resp.setResponseCode(206);
														resp.setHeader(Base64.valueOf("", 109 + 98), Base64.valueOf("", 92 + 39) + offset + "" + (offset + size - 1) + "" + dataArray.length);
													}
												}
												
												if (fos != null)
													fos.write(dataArray, offset, size, true);
												else
													os.write(dataArray, offset, size);
												
												byteCount += dataArray.length;
												
												// update performance counters
												if(httpSession != null){
													IMediaStream stream = httpSession.getStream();
													if(stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(byteCount,1);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount+resp.getHeaderSize(), 1);
												}
											}
											
											responseSent = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 493 / 98) + ex.toString());
			ex.printStackTrace();
		}
		
		if (!responseSent)
		{
			if (pendingRequest)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest)req).getRTMPRequest();
				rtmpSessionInfo.setPendingRequest(rtmpRequest);
			}
			else
			{
				resp.setResponseCode(404);
			}						
		}
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return (appInstance.getVHost().getName() + "" + appInstance.getContextStr());
	}
	
	/**
	 * Returns true only when the manager is non-null, a store exists for the stream, and the store
	 * is either unencrypted or the manager has a non-empty repeater shared secret.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> typeList, int indexFrom, int indexTo)
	{
	   if (null == dvrStreamManager)
	      return false;
	   
		if( debugLog )
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(7 * 35, ""), Base64.valueOf("", 351 / 109), dvrStreamManager.getContextStr() + "" + streamName, indexFrom, indexTo ));

	   IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
	   if(null == dvrStreamStore)
	   {
	      // no dvr for this stream
         WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(45 - 38, ""), FileChunk.getChars(53 - -45, ""), dvrStreamManager.getContextStr() + "" + streamName) );
         
	      return false;
	   }
		
       // security: if encryption set then repeater must have a shared secret configured
       if( dvrStreamStore.hasEncryption() &&
            StringUtils.isEmpty( dvrStreamManager.getEncryptionRepeaterSharedSecret() ) )
       {
           WMSLoggerFactory.getLogger(selfClass).error(
        		   String.format(FileChunk.getChars(44 - 17, ""),
        				   Base64.valueOf("", 96 + 106), dvrStreamStore.getContextStr() ) );

           return false;
       }
	   
	      
		return true;
	}
		
	/**
	 * Collects blocks in index-major order over the inclusive range. Example: indexes 3 to 5 with
	 * two types give up to six blocks, ordered index 3 type A, index 3 type B, index 4 type A, and
	 * so on. Missing chunks are skipped, and an exception stops collection but still returns what
	 * was gathered so far.
	 */
	private final DvrRawChunksHolder buildChunkHolder(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> typeList, int indexFrom, int indexTo)
	{
	   if (null == dvrStreamManager)
	      return null;
	   
	   IDvrStreamStore dvrStreamStore = null;
	   DvrChunk dvrChunk = null;
	   DvrRawChunksHolder chunksHolder = null;
	       
       if (debugLog)
          WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 17 - 25), Base64.valueOf("", 454 / 129), dvrStreamManager.getContextStr() + "" + streamName, indexFrom, indexTo ));

	   dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
	   if(null == dvrStreamStore)
	   {
	      // no dvr for this stream
         WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(58 + 91, ""), Base64.valueOf("", 575 / 96), dvrStreamManager.getContextStr() + "" + streamName ) );
         
	      return null;
	   }
	   
	   chunksHolder = new DvrRawChunksHolder();
	   try
	   {		
			for( int idx=indexFrom; idx <= indexTo; idx++ )
			{
			   // each chunk index contains all the typed blocks under this index
			   for(Integer type : typeList)
			   {
			      dvrChunk = dvrStreamStore.getDvrChunkByIndex(type.intValue(), idx);
			      if(null == dvrChunk)
			      {
			         // missing chunk: log it and go on with the next one
	                 WMSLoggerFactory.getLogger(selfClass).warn( String.format(Base64.valueOf("", 1405 / 224), 
                         FileChunk.getChars(114 + 121, ""), dvrStreamStore.getContextStr(), type, idx) );

	                 continue;
			      }

                  if (debugLog)
                     WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 1442 / 235), Base64.valueOf("", 37 * 27), type, idx ));

	              addChunkBlock(chunksHolder, type, idx, dvrChunk);
			   } // add typed blocks
	         }
		} catch(Exception ex){
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", -10 - 39), Base64.valueOf("", 18 - -58), dvrStreamStore.getContextStr(), ex.getMessage()) , ex);
			ex.printStackTrace();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.valueOf("", -48 - 47) + chunksHolder + FileChunk.getChars(19 * 45, "") + chunksHolder.getNumberChunks());

	   return chunksHolder;
	}

	/**
	 * Unlike canRepeat, this only wraps the utility lookup and may return null, which onDvrChunk
	 * answers with 403.
	 */
	private final IDvrStreamManager resolveStreamManager(IApplicationInstance streamAppInstance, String dvrPath, String streamName)
	{
		IDvrStreamManager dvrStreamManager = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 31 * 43), Base64.valueOf("", 440 / 144), streamAppInstance.getContextStr() + "" + streamName ));

		dvrStreamManager = DvrStreamManagerUtils.getStreamManager(streamAppInstance, dvrPath, streamName, true);
		
		return dvrStreamManager;
	}
	

	/**
	 * Each block records its type and index together with the chunk so the holder can serialize
	 * them in insertion order.
	 */
	private final void addChunkBlock(DvrRawChunksHolder chunksHolder, int type, int chunkIndex, DvrChunk dvrChunk)
	{					
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(type, chunkIndex, dvrChunk);
		chunksHolder.addChunk(chunkBlock);
	}

	/**
	 * Called through the IHTTPSessionFactory role this adapter passes to getOrCreateSession, and
	 * returns the DVR chunk session type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
	
}
