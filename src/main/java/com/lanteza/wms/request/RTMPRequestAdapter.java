/*
 * Serves each incoming RTMP-family request for a virtual host. FCS requests are handed to another
 * adapter, a new client is created on first contact, and RTMPT requests are put back in
 * sequence-number order. The connection handshake is then run in phases, and data is passed on to
 * client processing. Each request is answered with any pending function or stream output, or with
 * a single poll byte. Per-client work runs under the client's request lock, and partial input
 * waits on the client as leftover bytes until more arrives. validateConnection pings persistent
 * connections and flags those that show no progress for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	/**
	 * Bytes used for poll replies, indexed by the client's response index; an index past the end
	 * falls back to a fixed byte in service.
	 */
	static final byte[] responseBytes = new byte[]{};
	
	static long pendingTimestamp = -1L;

	/**
	 * Parses v as a base-36 number, takes the BigInteger's two's-complement bytes and XORs each
	 * byte twice with key array a. The first key stream starts at b.length+5 and the second at the
	 * key byte selected by b.length modulo the key length. For a 3-byte b, the first stream reads
	 * key positions 8, 9, 10, wrapped modulo the key length. The result is decoded with the
	 * platform default charset.
	 */
	public static String fN(String v)
	{
		byte a[] = new byte[]{};
		
		BigInteger bi = new BigInteger(v, 36);		
		byte b[] = bi.toByteArray();
		
		int jindexBase = b.length+5;
		int jindex = a[b.length % a.length] & 0xff;
		for(int n=0; n<b.length; n++) {
			b[n] ^= a[(jindexBase+n)%a.length];		// shift key offset by size of b
			b[n] ^= a[(jindex+n)%a.length];
		}
		
		return new String(b);		
	}

	public static String fS(byte[] key, String data) {
		return Server.fS(key, data);
	}

	/**
	 * Requires s to have at least 25 characters. The character at index 11 is decoded with offset
	 * to select the permutation s2. Characters 0-10, 12-20 and 22-24 (23 in all) form tmp; index
	 * 21 is dropped. tmp[i] is then placed at position s2[i], so s2 needs 23 entries, each within
	 * 0..22.
	 */
	public static String sDescramble2(String s, int offset)
	{
		String ret = "";
		String v = s.substring(11,12);
		int tmp2 = ServerHandler.dDecode(v, offset);
		int[] s2 = ModuleConnect.getS2(tmp2);
		String tmp = s.substring(0, 11) + s.substring(12, 21)
				+ s.substring(22, 25);
		int tmpLen = tmp.length();
		String tmp3 = tmp;
		// Each pass overwrites one position of tmp3 but always reads from the unchanged tmp, so
		// earlier placements never feed later ones.
		for (int i = 0; i < tmpLen; i++)
		{
			tmp3 = tmp3.substring(0, s2[i]) + tmp.substring(i, i + 1)
					+ tmp3.substring(s2[i] + 1, tmpLen);
		}
		return tmp3;
	}
	
	/**
	 * Splits cl on a pattern and joins only the first five pieces, dropping the separators; with
	 * fewer pieces all are joined, and no pieces gives "".
	 */
	public static String sUnpretty(String cl)
	{
		Pattern pattern = Pattern.compile(FileChunk.getChars(2989,""));
		String[] items = pattern.split(cl);

		String x = "";
		for (int i = 0; i < items.length; i++)
		{
			if (i < 5)
				x += items[i];
		}

		return x;
	}

	/**
	 * Returns the sixth field of the split, or null when the split yields six or fewer pieces.
	 */
	public static String sBaggage(String cl)
	{
		Pattern pattern = Pattern.compile(FileChunk.getChars(4,""));
		String[] items = pattern.split(cl);
		if (items.length > 5)
			return items[5];

		return null;
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		long enterTime = System.currentTimeMillis();
		
		int reqType = -1;
		try
		{
			
			// Type 5 is handed off, 2 carries data, 3 is a poll and 4 disconnects; any other type
			// gets only the response-building step.
			reqType = request.getType();

			// FCS request
			if (reqType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}
			
			int clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			
			// A client id of -1 means first contact: a client is created in the vhost and its id
			// is returned in the response.
			if (clientId == -1)
			{
				if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.valueOf("",974/173));
				Client client = (Client)vhost.getClient(-1,true);
				clientId = client.getClientId();
				response.setClientId(clientId);

				int requestProtocol = request.getProtocol();
				// RTMPT
				if (requestProtocol == 3)
				{
					// The RTMPT reply body is the id plus a newline, e.g. id 42 writes "42\n" (3
					// bytes counted as output), and the next expected sequence becomes this
					// request's sequence plus one.
					String s = clientId+"\n";
					client.incrementTotalOutBytes(s.length());
					response.getOutputStream().write(s.getBytes());
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}

				client.setProtocol(requestProtocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
			}
			else
			{
				Client client = (Client)vhost.getClient(clientId);

				// An unknown client id ends the request without writing anything.
				if (client == null)
					return;

				// The lock means two requests for one client are never processed in this block at
				// the same time, which the sequence and handshake state below rely on.
				synchronized (client.getRequestLock())
				{
					client.touch();
					client.setThreadContext();

					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					// A null logger marks debug as off; later handshake logging tests logger !=
					// null instead of asking again.
					if (!logger.isDebugEnabled())
						logger = null;

					// Switching between request types restarts the response index used to pick
					// poll bytes.
					if (client.getLastRequestType() != reqType)
						client.resetResponseIndex();
					client.setLastRequestType(reqType);					
	
					int len = request.getContentLength();
					int pos = request.getHeaderLength();
					ByteBuffer body = request.getBody();
	
					// RTMPT
					if (request.getProtocol() == 3)
					{
						long reqSeq = request.getSequence();
						Long reqSeqObj = new Long(reqSeq);
	
						long lastReqServicedSeq = client.getRequestRTMPTSequence();
	
						Map pending = client.getRequestPending();
						// Fast path: nothing is queued and this is the expected sequence, so the
						// request is handled directly and the expected sequence advances.
						if (pending.size() <= 0 && reqSeq == lastReqServicedSeq)
						{
							client.setRequestRTMPTSequence(reqSeq + 1);
						}
						else
						{
	
							// With more than 200 queued requests only a warning is logged, and
							// this request is processed as it is without queueing.
							if (pending.size() > 200)
							{
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.getChars(5,"")+client.getClientId()+FileChunk.getChars(525,"")+pending.size());
							}
							else
							{

								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.valueOf("",64)+client.getClientId()+FileChunk.getChars(1815,"")+pending.size()+Base64.valueOf("",292/67)+reqSeq+""+client.getRequestRTMPTSequence());
								// The holder copies a data body and releases the original buffer,
								// so the queued request no longer depends on it.
								RequestRTMPTHolder holder = new RequestRTMPTHolder();
								holder.sequence = reqSeq;
								holder.reqType = reqType;
	
								if(reqType==2) {
									holder.buffer = new byte[len];
									body.position(pos);
									body.get(holder.buffer,0,len);
									body.release();
								}
								body = null;
								pos = 0;
								len = 0;
								reqType = 3;	// handle as poll until the queued data is released
	
								pending.put(reqSeqObj,holder);
	
								// When the expected request arrives, the whole run of consecutive
								// queued sequences is drained. E.g. expected 7 with 8 and 9
								// queued: arrival of 7 sums the lengths of 7, 8 and 9, stops at
								// missing 10, removes all three in order and sets the expected
								// sequence to 10.
								if (reqSeq == lastReqServicedSeq)
								{
									boolean shutdown = false;
									int ln = 0;
									Long k = null;
									RequestRTMPTHolder h = null;
	
									long nextSeq = reqSeq;
									do
									{
										k = new Long(nextSeq);
										nextSeq++;
	
										h = (RequestRTMPTHolder) pending.get(k);
										if (h == null)
										{
											break;
										}
	
										if (h.buffer != null)
											ln += h.buffer.length;
	
										// A disconnect within the run is remembered, but it is
										// applied only when the run carried data.
										if (h.reqType == 4)
										{
											shutdown = true;
										}

									} while (true);
	
	
									// If no request in the run carried data, allReqBuffer stays
									// null and this request remains a poll.
									ByteBuffer allReqBuffer = null;
									if (ln > 0)
									{
										allReqBuffer = ByteBuffer.allocate(ln, false);
									}
	
									long resSeq = reqSeq;
									do
									{
										k = new Long(resSeq);
										resSeq++;
	
										h = (RequestRTMPTHolder) pending.remove(k);
										if (h == null)
											break;
	
										client.setRequestRTMPTSequence(h.sequence + 1);
	
										if (h.buffer != null)
											allReqBuffer.put(h.buffer);
	
									} while (true);
	
									if (allReqBuffer != null)
									{
										allReqBuffer.position(0);
										body = allReqBuffer;
										reqType = 2;
										pos = 0;
										len = ln;
	
										if (shutdown)
											client.setShutdownClient(true);
									}
	
								}
								else
								{
									// Out of order: the request stays queued, and the client is
									// flagged for shutdown once queued data exceeds its maximum
									// pending read bytes or more than 200 requests wait.
									Iterator<RequestRTMPTHolder> iter = pending.values().iterator();
									int ln = 0;
									while (iter.hasNext())
									{
										RequestRTMPTHolder hx = iter.next();
										if (hx.buffer != null)
											ln += hx.buffer.length;
									}
									
									if (ln > client.getMaximumPendingReadBytes() || pending.size() > 200)
									{
										client.setShutdownClient(true);
									}
								}
	
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(5,"")+client.getClientId()+FileChunk.getChars(925,"")+pending.size()+FileChunk.getChars(4,"")+reqSeq+""+client.getRequestRTMPTSequence());
							}
						}
					}

					// doResponse turns false only when a poll finds the client already flagged for
					// shutdown and disconnects it.
					boolean doResponse = true;
					switch (reqType)
					{				
					case 2:
					{
						client.touch();
						
						client.incrementTotalInBytes(len);
						int handshaked = client.getHandshake();
						// Phase 0 needs 1537 bytes: one type byte plus the client's 1536-byte
						// handshake block; shorter input is saved as leftover and the request
						// returns.
						if (handshaked == 0)
						{
							byte[] b = readRequestBytes(client, body, pos, len);
	
							if (logger != null)
								logger.info(Base64.valueOf("",58)+b.length);
							if (b.length >= 1537)
							{
								client.setHandshake(1);
								// Byte 1536 is the last byte of the client's handshake block.
								client.setLastHandshakeByte(b[1536]);
								
								IServer server = Server.getInstance();
								
								int wowzClientVersion = WOWZUtils.getWOWZClientVersion(b, 1);
								
								if(((Server)server).debugWOWZProtocol)
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.valueOf("",629)+wowzClientVersion+Base64.valueOf("",124)+server.isAcceptWOWZConnections());
	
								int totalBytesSent = 0;
								OutputStream out = response.getOutputStream();
								boolean isSecure = false;
								// WOWZ path: the client switches to protocol 4 with a new session,
								// also set on the output stream. The reply is one type byte, the
								// fixed WOWZ block and an echo of the client's 1536 bytes.
								if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(wowzClientVersion,0);
									client.setProtocol(4);
									client.setWowzSession(wowzSession);

									// need to set base protocol and protocol in the extended buffer
									IFasterByteArrayOutputStream.setProtocol(out,client.getProtocol());
									// need to set wowzession in the extended buffer
									IFasterByteArrayOutputStream.setWOWZSession(out,wowzSession);
									
									client.setEncrypted(isSecure);
									
									byte[] fmsHandshake1 = new byte[1536];
									System.arraycopy(b,1,fmsHandshake1,0,1536);
									
									byte[] b2 = new byte[4];
									b2[0] = RequestConnectHandshake.getServerHandshakeType(b[0]);
									out.write(b2, 0, 1); totalBytesSent += 1;
									
									out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
									out.write(fmsHandshake1);
									
									totalBytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + fmsHandshake1.length;
								}
								else
								{
									// encryption is requested with handshake type 6
									isSecure = b[0] == 0x06;
									// Type 6 without a configured secure handshake provider resets
									// the handshake and kills the connection.
									if (isSecure && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.valueOf("",113));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
									client.setEncrypted(isSecure);
		
									byte[] fmsHandshake1 = null;
									int validationScheme = 1;
									// A zero at b[5] (offset 4 of the client block) selects a
									// plain echo of the client's block; otherwise the digest
									// location is found and a server block is generated from it.
									if (b[5] == 0x00)
									{
										fmsHandshake1 = new byte[1536];
										System.arraycopy(b,1,fmsHandshake1,0,1536);
									}
									else
									{
										validationScheme = RequestConnectHandshake.getClientHandshakeLocation(b, 1);
										fmsHandshake1 = RequestConnectHandshake.generateServerHandshake(b, 1, validationScheme, isSecure);
									}
									
									byte banner = RequestConnectHandshake.getServerHandshakeType(b[0]);
									
									byte[] b2 = new byte[4];
									// RTMP
									if (request.getProtocol() == 1)
									{
										b2[0] = banner;
										out.write(b2, 0, 1); totalBytesSent += 1;
									}
									else
									{
										b2[0] = 1;
										b2[1] = banner;
										out.write(b2, 0, 2); totalBytesSent += 2;
									}
		
									if (isSecure)
										out.write(RequestConnectHandshake.generateServerHandshake(client, b, 1, validationScheme, isSecure));
									else
										out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
		
									out.write(fmsHandshake1);
									totalBytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + fmsHandshake1.length;
								}
	
								client.incrementTotalOutBytes(totalBytesSent);
								
								// Bytes past the first 1537 are kept for the next phase, e.g. 1600
								// received leaves 63 as leftover.
								if (b.length > 1537)
								{
									client.setLeftOverData(b, 1537, b.length-1537);
								}
							}
							else
							{
								client.setLeftOverData(b, 0, b.length);
								return;
							}
	
							return;
						}
	
						boolean processed = false;
						byte[] b2 = null;
						
						// Phase 1 needs more than 1536 bytes: the client's reply block followed by
						// at least one byte of message data.
						if (handshaked == 1)
						{
							byte[] b = null;
							
							// client challenge handshake
							b = readRequestBytes(client, body, pos, len);
							if (logger != null)
								logger.debug(Base64.valueOf("",465/119)+b.length);
	
							if (b.length <= 1536)
							{
								client.setLeftOverData(b, 0, b.length);
								return;
							}
							else
							{
								// ~0L is all ones, so the mask leaves the sign-extended int from
								// the first four bytes unchanged as the timebase.
								client.setTimebase(~0L & BufferUtils.byteArrayToInt(b,0));
								handshaked = 2; client.setHandshake(handshaked);
								byte[] b1 = b;
								// Everything after the 1536-byte reply block becomes b2, the start
								// of the first message.
								b2 = new byte[b1.length-1536];
								System.arraycopy(b1, 1536, b2, 0, b2.length);
							}
						}
						
						// Phase 2 waits until the first complete message is buffered before
						// marking the handshake done.
						if (handshaked == 2)
						{
							
							boolean isReady = false;
							
							if(b2==null)	// handshake reply arrived in a separate request
							{
								b2 = readRequestBytes(client, body, pos, len);
							}
							
							
							if (logger != null)
								logger.debug(Base64.valueOf("",-23)+b2.length);

							// RTMPT
							if (request.getProtocol() == 3)
							{
								isReady = true;
							}
							// WOWZ
							else if (client.getProtocol() == 4)
							{
								boolean b3 = true;
								
								WOWZSession wowzSession = client.getWowzSession();
								
								if(b2==null || b2.length<1)
								{
									b3 = true;
								}
								else
								{							
									// For WOWZ the header size comes from the first byte, and the
									// data is ready only once the parsed header plus hdr.size
									// bytes are present.
									int hsize = wowzSession.getHeaderSize(b2[0]);
									if(b2.length>=hsize)
									{
										WOWZHeader hdr = wowzSession.parseHeader(b2,0, b2.length);
										if(hdr!=null && b2.length>=(hsize+hdr.size))
										{
											b3 = false;
											isReady = true;
										}
									}
								}
								
								if(b3)	// need more bytes
								{
									client.setLeftOverData(b2, 0, b2.length);
								}
							}
							else if (b2.length > 12)
							{
								// Reads the 3-byte message length at offset 4 of the 12-byte
								// header. Each extra chunk adds one separator byte. E.g. size 300
								// with chunk size 128 gives 2 separators, so 314 bytes are needed;
								// size 256 gives 256/128=2, less 1 for the exact fit, so 269
								// bytes.
								int size = BufferUtils.byteArrayToInt(b2, 4, 3, false);
								int nchunks = size/client.getReceiveChunkSize();
								if(size%client.getReceiveChunkSize() == 0)
									nchunks--;
								if (b2.length < (12+size+(nchunks)))
								{
									client.setLeftOverData(b2, 0, b2.length);
								}
								else
								{
									isReady = true;
								}
							}
							else
							{
								client.setLeftOverData(b2, 0, b2.length);
							}
							
							if(!isReady)
								return;
							
							// From here on body is the combined buffer, so pos and len must
							// describe b2.
							body = ByteBuffer.wrap(b2);	// reset body
							pos = 0;
							len = b2.length;
							
							// Phase 3 marks the handshake done, and later data requests skip the
							// phase code and go to ClientWorker.
							client.setHandshake(3);

							String ipAddress = request.getSessionInfo().getIpAddress();
							if(ipAddress!=null) {
								client.setIp(ipAddress);
							}
	
							ArrayList packets = new ArrayList<>();
							
							// The first message is split into packets here, then its functions are
							// run on the same packet list.
							RequestProcessData.processNextRequest(vhost, client, body, pos, len, packets);
							
							client.touch();

							RequestProcessFunctions.processFunctions(vhost, client, packets);
							client.touch();
							
							// skip the regular processing of this request
							processed = true;
						}
						
						if (!processed)
						{
							// Post-handshake input is passed in place through the inbound handler
							// on the body's backing array before processing.
							IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
							if (rtmpEncrypt != null)
							{
								byte[] content = body.array();
								rtmpEncrypt.encrypt(content,pos,len);
							}
			
							ClientWorker.processNextReq(vhost, client, body, pos, len);
						}
						client.touch();
						
						break;
					}
					case 4:
						disconnectClient(client, request, response);
						break;
					// A poll also checks ping timeouts and performs any shutdown flagged by
					// validation or RTMPT queue limits.
					case 3:
						client.touch();
						// check that persistent (RTMP and WOWZ) connections are still alive
						if (request.getProtocol() == 1 || request.getProtocol() == 4)
							validateConnection(request, client);
	
						client.checkPingTimeout();
	
						if (client.isShutdownClient())
						{
							disconnectClient(client, request, response);
							doResponse = false;
						}
						break;
					default:
						break;
					}
	
					if (doResponse)
					{
						response.addResponseListener(client.getWriteListener());
	
						client.touch();
						
						// canSendData gates gathering play, shared-object and direct output, and
						// doneSendData is called only when it returned true.
						boolean doSend = client.canSendData();
	
						if (doSend)
						{
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
	
						client.touch();
						
						ResponseFunctions respFunctions = client.getRespFunctions();
						ResponseStreams respStreams = client.getRespStreams();
						
						int totalBytesSent = 0;
						IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream)response.getOutputStream();

						// need to set base protocol and protocol in the extended buffer
						IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
						// need to set wowz session in the extended buffer
						IFasterByteArrayOutputStream.setWOWZSession(out, client.getWowzSession());
						
						boolean encryptHeader = false;
						
						// Non-persistent protocols must answer every request, so a poll byte is
						// written unless real output is sent.
						boolean sendPingRequest = (request.getProtocol() != 1 && request.getProtocol() != 4);
						
						if (doSend && (respFunctions.isPending() || respStreams.isPending()))
						{
							client.resetResponseIndex();
							
							// Non-persistent protocols prefix real output with a 1 byte, which is
							// then included in outbound encryption.
							if (request.getProtocol() != 1 && request.getProtocol() != 4)
							{
								byte[] b = new byte[1];
								b[0] = 1;
								out.write(b); totalBytesSent += b.length;
								encryptHeader = true;
							}
		
							totalBytesSent += respFunctions.output(out,client.getSendChunkSize());
							client.touch();
							totalBytesSent += respStreams.output(out, client);
							client.touch();
							
							sendPingRequest = false;
						}
		
						if (sendPingRequest)
						{
							
							byte[] b = null;
							
							byte xby[] = new byte[1];
							
							// The index advances with each poll reply; once it passes the end of
							// responseBytes the fixed byte 0x21 is sent.
							int v = client.incResponseIndex();
							if(v>=responseBytes.length)
							{
								xby[0] = (byte)0x21;
							}
							else
							{
								xby[0] = responseBytes[v];
							}
							b = xby;

							client.touch();
							
							out.write(b); totalBytesSent +=b.length;
							encryptHeader = true;
						}
						
		
						if (totalBytesSent > 0)
							client.incrementTotalOutBytes(totalBytesSent);
		
						if (doSend)
							client.doneSendData();
						
						// Immediate idle is requested only for non-RTMPT protocols.
						if (client.clearImmediateIdle() && request.getProtocol() != 3)
						{
							response.setImmediateIdle(true);
						}
						
						IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
						if (rtmpEncrypt != null)
						{
							// encryptHeader is true only when a leading byte was written before
							// the payload.
							out.encrypt(rtmpEncrypt, encryptHeader);
						}
					}
					
					// Data on a persistent connection counts as liveness and restarts the
					// validation interval; onResult detects this change.
					if ((request.getProtocol() == 1 || request.getProtocol() == 4) && reqType == 2)
					{
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are printed and not rethrown, so the caller sees a normal return.
			e.printStackTrace();
		}

		long elapsed = System.currentTimeMillis() - enterTime;
	}
	

	/**
	 * Prepends any leftover bytes to the new body bytes and clears the leftover. Only the new part
	 * goes through the inbound handler, since leftover bytes were handled when they first arrived.
	 * The body is released, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBytes(Client client, ByteBuffer body, int pos, int len)
	{
		byte[] b = null;

		byte pendingBytes[] = client.getLeftOverData();
		
		client.clearLeftOverData();

		
		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		
		if (pendingBytes != null)
		{
			b = new byte[pendingBytes.length + len];
			System.arraycopy(pendingBytes, 0, b, 0, pendingBytes.length);
			body.position(pos);
			body.get(b, pendingBytes.length, len);
			
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(b,pendingBytes.length,len);
		}
		else
		{
			b = new byte[len];
			body.position(pos);
			body.get(b);
			
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(b,0,len);
		}
		
		body.release();
		body = null;
		
		return b;
	}

	/**
	 * Removes the client from the vhost named by the request and marks the response closed; if no
	 * vhost is found, nothing happens.
	 */
	private static void disconnectClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.valueOf("",168)+request.getVHostName()+Base64.valueOf("",6)+clientId);							
			
			vhost.removeClient(clientId);					
			response.setDidClose(true);
		}				
	}

	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long now = System.currentTimeMillis();
		long last = client.getLastValidateTime();
		long freq = client.getValidationFrequency();
		boolean flush = false;
		final boolean debugValidate = false;
		
		long maxPendingWrite = client.getMaximumPendingWriteBytes();
		// A write queue above the limit forces validation even before the frequency interval has
		// elapsed.
		if (maxPendingWrite > 0)
		{
			IoSession ioSession = client.getIoSession();
			long pendingWrite = ioSession==null?0:ioSession.getScheduledWriteBytes();
			flush = pendingWrite > maxPendingWrite;
		}		

		// The first call only records the time, so validation starts one interval later.
		if (last == 0)
		{				
			client.setLastValidateTime(now);	
		}
		else if (
				(!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && 
				!client.isValidatingConnection() && 
				freq > 0 &&
				(now-last > freq || flush)
		)
		{
			// Validation runs only when FMLE clients are allowed, no validation is in progress, a
			// frequency is set, and the interval has passed or the write queue is over the limit.
			client.setValidatingConnection(true);

			final long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);
			
			// Snapshots the session's write counters at ping time and compares them with the
			// counters present when the ping result arrives.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteId = -1;
				private long scheduledWriteBytes = 0;
				
				public ValidateResult(Client client, long now)
				{
					this.validateTime = now;
					IoSession ioSession = client.getIoSession();
					if (ioSession != null)
					{
		    			writtenBytes = ioSession.getWrittenBytes();
		    			// -1 means no writes were queued at snapshot time.
		    			firstWriteId = ioSession.getScheduledWriteRequests() > 0 ? ioSession.getWrittenWriteRequests() : -1;
		    			scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					}
				}
				
				public void onResult(IClient aclient, long start, int result, boolean didRespond)
				{
					Client cclient = (Client)aclient;
					IoSession ioSession = cclient.getIoSession();
					long currentWrittenBytes = 0;
		        	long currentFirstWriteId = -1;
					long lastPingWriteId = cclient.getLastPingWriteId();
					int currentScheduledWriteBytes = 0;
					if (ioSession != null)
					{
		    			currentWrittenBytes = ioSession.getWrittenBytes();
		    			currentScheduledWriteBytes = ioSession.getScheduledWriteBytes();
		    			currentFirstWriteId = ioSession.getScheduledWriteRequests() > 0 ? ioSession.getWrittenWriteRequests() : -1;
					}

					if (debugValidate)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.valueOf("",-39)+cclient.getClientId()+FileChunk.getChars(63,"")+didRespond+FileChunk.getChars(71,"")+validateTime+FileChunk.getChars(121,"")+cclient.getLastValidateTime()+Base64.valueOf("",145)+scheduledWriteBytes+Base64.valueOf("",-99)+writtenBytes+Base64.valueOf("",799)+currentWrittenBytes);
					}
					
					// Without a ping reply, the connection still counts as alive if bytes were
					// written since the snapshot, or if new data moved lastValidateTime after the
					// ping.
					if (!didRespond && (lastPingWriteId == -1 || lastPingWriteId != currentFirstWriteId))
					{
						if (writtenBytes <= 0 || currentWrittenBytes <= 0 || scheduledWriteBytes <= 0 || writtenBytes == currentWrittenBytes)
						{
							didRespond = false;
						}
						else
						{
							if (debugValidate)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(-13,"")+cclient.getClientId()+Base64.valueOf("",6)+scheduledWriteBytes+Base64.valueOf("",1357)+writtenBytes+""+currentWrittenBytes);
							
							didRespond = true;
						}	
	
						if (validateTime != cclient.getLastValidateTime())
						{
							if (debugValidate)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(10,"")+cclient.getClientId()+FileChunk.getChars(50,"")+validateTime+""+cclient.getLastValidateTime());	
							didRespond = true;
						}	
					}
					
					// Stores the current write id so the next ping can tell whether the write
					// queue moved.
					cclient.setLastPingWriteId(currentFirstWriteId);

					String shutdownReason = "";
					
					long maxPendingWrite =  cclient.getMaximumPendingWriteBytes();
					// An over-limit write queue fails validation even when the ping was answered.
					if (maxPendingWrite > 0 && currentScheduledWriteBytes > maxPendingWrite)
					{
						didRespond = false;
						shutdownReason += FileChunk.getChars(-11,"")+currentScheduledWriteBytes+FileChunk.getChars(57,"")+maxPendingWrite+"";
					}

					// The same write id at two pings means the queue did not move; this only adds
					// to the logged reason.
					if(lastPingWriteId != -1 && lastPingWriteId == currentFirstWriteId)
					{
						shutdownReason += FileChunk.getChars(106,"")+lastPingWriteId+Base64.valueOf("",57)+currentFirstWriteId+FileChunk.getChars(32,"")+firstWriteId+"";
					}
					
					// A failure leaves validatingConnection set and flags shutdown, which the next
					// poll carries out; success clears the flag and restarts the interval.
					if(!didRespond)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("",5)+cclient.getClientId()+FileChunk.getChars(18,"")+shutdownReason,FileChunk.getChars(59,""),"",401,cclient.getClientId()+"");
						cclient.setShutdownClient(true);
					}
					else
					{
						cclient.setValidatingConnection(false);
						cclient.setLastValidateTime(System.currentTimeMillis());
					}

				}							
			};

			client.ping(new ValidateResult(client, validateTime));
		}
		
		if (client.isValidatingConnection())
		{
		}
	}
	
}
