/*
 * Helpers for RTP sessions and their session descriptions: one method rewrites destination ports
 * and hosts in a description, another parses a description into an RTPStream with its tracks, and
 * the startRTPPull overloads build and play a server-side session that stopRTPPull later tears
 * down. startRTPPull registers an idle handler with the vhost's idle workers, and stopRTPPull
 * unregisters it before shutting the session down, so the two are used as a pair. The remaining
 * methods load de-packetizer definitions from an XML file into the RTPContext and build
 * codec-config byte packets, either written straight into a track's media stream or returned as
 * H.264 configuration records.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// RTP helpers: SDP rewriting and parsing, RTP pull sessions, de-packetizer config loading
// and codec config packets.
public class RTPUtils {

	/**
	 * Rewrites a session description for the given destination, working line by line and
	 * rebuilding the text in a buffer. Any exception is logged and the input is returned
	 * unchanged, because newSDP is only replaced once the whole loop has finished.
	 */
	public static String updateSDPDestination(RTPDestination out, String sdp) {
		
		String newSDP = sdp;		

		try {
			
			if (sdp != null) {
				
				// Splits on a fixed separator; trimmed empty lines are skipped below, so blank
				// lines never reach the output.
				String[] lines = sdp.split(Base64.valueOf("", 25 * 23));
				StringBuffer sdpBuff = new StringBuffer();
				
				// A destination in stream mode uses its single stream port for every media line
				// that is not audio; otherwise separate video and audio ports are used.
				int videoPort = -1;
				if (out.isStream())
					videoPort = out.getStreamPort();
				else
					videoPort = out.getVideoPort();
				
				int audioPort = out.getAudioPort();
				
				boolean isMulticast = out.isMulticast();
				
				// Holds a generated line until the media line that produced it has been appended,
				// so that it always lands directly after that media line.
				String cLine = null;
				for(int i=0;i<lines.length;i++) {
					String line = lines[i].trim();
					if (line.length() == 0)
						continue;
					
					boolean isWrite = true;
					// Lines with this prefix are dropped from the output. Their content is
					// replaced by the line that is generated for each media line further down.
					if (line.startsWith(Base64.valueOf("", 559 / 132))) {
						isWrite = false;
					}
					else if (line.startsWith(FileChunk.getChars(29 * 11, ""))) {
						
						boolean isAudio = false;
						// Audio media lines take the audio port and audio host; all other media
						// lines take the video (or stream) port and the video host.
						if (line.startsWith(Base64.valueOf("", 17 * 23))) {
							isAudio = true;
						}
						
						int port = videoPort;
						if (isAudio)
							port = audioPort;
						
						// The port is spliced in at the first match of the marker: the text up to
						// the marker is kept, then space, port, space, then the text from three
						// characters past the marker.
						int spacePos = line.indexOf(Base64.valueOf("why", 81 + 38));
						if (spacePos >= 0) {
							line = line.substring(0, spacePos) + " " + port + " " + line.substring(spacePos + 3);
						}
						
						if (isAudio) {
							// The generated line carries the host type and host, and the TTL is
							// appended only for multicast destinations.
							cLine = FileChunk.getChars(1140 / 163, "")+out.getHostType()+" "+out.getAudioHost() + (isMulticast ? ("" + out.getTTL()) : "");
						}
						else {
							cLine = Base64.valueOf("", 22 + 26)+out.getHostType()+" "+out.getVideoHost() + (isMulticast ? ("" + out.getTTL()) : "");
						}
					}

					// Each kept line gets a terminator appended, and any pending generated line
					// follows it at once and is then cleared, so it is emitted at most once.
					if (isWrite) {
						
						sdpBuff.append(line+Base64.valueOf("", 865 / 124));
						if (cLine != null) {
							sdpBuff.append(cLine+Base64.valueOf("", 845 / 231));
							cLine = null;
						}
					}
				}
				
				newSDP = sdpBuff.toString();
			}
			
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(-9 - -62, "")+ex.toString());
		}
		
		return newSDP;
	}
	

	/**
	 * Parses a range header into {start, end} seconds. Both entries default to -1, which is also
	 * what any part that is missing or unparsable keeps; a null input returns {-1, -1} without
	 * logging.
	 */
	public static double[] decodeRangeHeader(String range) {

		double rangeValues[] = new double[2];
		rangeValues[0] = -1;
		rangeValues[1] = -1;

		if (range != null) {
			if (range.startsWith(FileChunk.getChars(1283 / 213, ""))) {
				
				// Drops the four-character prefix that the startsWith check above has just
				// matched.
				range = range.substring(4);
				range = range.trim();

				String startStr = null;
				String endStr = null;

				int subPos = range.indexOf("");
				if (subPos < 0) {
					startStr = range;
				} else {
					endStr = range.substring(subPos + 1).trim();
					startStr = range.substring(0, subPos).trim();
					if (endStr.length() <= 0)
						endStr = null;
				}

				// When the start text begins with this prefix, neither value is parsed, so both
				// stay -1 even if an end value is present.
				if (!startStr.startsWith(Base64.valueOf("", 43 * 17))) {
					try {
						rangeValues[0] = Double.parseDouble(startStr);
					} catch (Exception ex) {
					}

					// The end value is only looked at inside the start branch, and a failed start
					// parse does not prevent the end parse.
					if (endStr != null) {

						try {
							rangeValues[1] = Double.parseDouble(endStr);
						} catch (Exception ex) {
						}
					}
				}
			}
			else {
				// Headers without the expected prefix are only logged; the caller still gets {-1,
				// -1}.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.valueOf("", 29 + 30)+range);
			}
		}

		return rangeValues;
	}



	/**
	 * Tears down a session created by startRTPPull. Nothing happens when the push session has no
	 * RTPSession or the session has no application instance; exceptions are logged and printed
	 * rather than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublishSession) {		
		
		try {
			
			RTPSession rtpSession = pushPublishSession.getRTPSession();

			if (rtpSession != null) {
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null) {
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null) {
						// The idle handler is unregistered before shutdown so that the idle
						// workers no longer call into a session that is being shut down.
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					RTPRequestStatus status = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(status);
				}
			}

		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.valueOf("", 44 + 11)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Delegates with no alternate port (-1).
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped) {
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
	}
	
	/**
	 * Delegates with no alternate port and RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port) {
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}

	/**
	 * Delegates with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, int altPort) {
		return startRTPPull(appInstance, streamName, isStream, host, port, altPort, true);
	}
		
	/**
	 * Packs the arguments into an RTPDestination. In stream mode port is the stream port;
	 * otherwise port becomes the audio port and altPort the video port, so the default of -1
	 * leaves the video port unset.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, int altPort, boolean isRTPWrapped) {

		RTPDestination out = new RTPDestination();
		out.setHost(host);
		
		if (isStream) {
			out.setStreamPort(port);
		}
		else {
			out.setAudioPort(port);
			out.setVideoPort(altPort);
		}
		out.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, out);
	}
	
	/**
	 * Builds, sets up and plays a session that reads from the destination, then returns a push
	 * session wrapping it together with the description text. Because the RTPSession is created
	 * and registered first, a later failure still returns a push session, whose SDP data may be
	 * null.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination out) {
		
		RTPPushPublishSession pushPublishSession = null;

		int streamPort = out.getStreamPort();
		int audioPort = out.getAudioPort();
		int videoPort = out.getVideoPort();
		String host = out.getHost();
		String audioHost = out.getAudioHost();
		String videoHost = out.getVideoHost();
		boolean isStream = out.isStream();
		// The mode passed to describe is 1 for stream destinations and -1 otherwise, while the
		// RTPStream's own mode is always set to 1.
		int mode = -1;
		if (isStream)
			mode = 1;
		boolean isRTPWrapped = out.isRTPWrapped();
		boolean isMulticast = out.isMulticast();
		int ttl = out.getTTL();
		
		// Host fallbacks: with host null and video host set, host becomes the video host, and then
		// a null audio host inherits that value. All three end up null only if none was set.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;
		
		RTPSession rtpSession = null;
		String sdp = null;
		
		try {
			
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();

			// The session is added to the vhost's session registry before any stream work is done,
			// so it stays registered even if a later step throws.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);	
			rtpSessions.addSession(rtpSession);

			String rawStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			
			RTPStream rtpStream = new RTPStream(rtpContext, rawStreamName);		
			rtpStream.setRTSP(true);			
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits the stream name into a clean name and an extension, which are stored
			// separately on the stream.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(33 * 3, ""));
			String cleanName = streamInfo[0];
			String ext = streamInfo[1];
			
			rtpStream.setStreamName(cleanName);
			rtpStream.setStreamNameLogging(cleanName);
			rtpStream.setStreamExt(ext);
			// The source address is checked but SSRC values are not.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
		
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();
			
			rtpSession.setDescribe(true);
			
			// describe runs first and yields the description text, and createStream runs only if
			// describe did not already create the stream.
			sdp = rtpStream.describe(rtpSession, mode, status);
			
			if (!rtpStream.streamExists()) {
				rtpStream.createStream(status);
			}

			// When no stream exists, no tracks are set up and no idle handler is registered, yet
			// the session is still returned below.
			if (rtpStream.streamExists()) {
				
				RTPTrack streamTrack = rtpStream.getStreamTrack();
				
				// The transport text passed to each track's setup is built from one prefix chosen
				// by whether a combined stream track exists and a second chosen by multicast
				// versus unicast.
				String setup = "";

				if (streamTrack != null)
					setup += Base64.valueOf("", 21 + 89);
				else
					setup += Base64.valueOf("", 9 * 21);
				
				if (isMulticast)
					setup+=FileChunk.getChars(775 / 186, "");
				else
					setup+=FileChunk.getChars(31 + 3, "");
				
				setup += "";
				
				
				if (streamTrack != null) {
					
					// Each track receives a consecutive port pair, port and port+1: a stream port
					// of 5000, for example, asks for 5000 and 5001.
					streamTrack.setup(status, setup + FileChunk.getChars(1169 / 203, "") + streamPort + "" + (streamPort + 1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					if (isMulticast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else {
						
					// Without a combined stream track, video and audio are set up separately on
					// their own ports and hosts. A missing video or audio track is simply skipped.
					RTPTrack outTrack = rtpStream.getVideoTrack();
					if (outTrack != null) {
						outTrack.setup(status, setup + FileChunk.getChars(59 - 30, "") + videoPort + "" + (videoPort + 1));
						outTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							outTrack.setOutHost(videoHost);
							outTrack.setRTPTTL(ttl);
							outTrack.setRTCPTTL(ttl);
						}
					}
					
					outTrack = rtpStream.getAudioTrack();
					if (outTrack != null) {
						outTrack.setup(status, setup + FileChunk.getChars(-11 + 119, "") + audioPort + "" + (audioPort + 1));
						outTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							outTrack.setOutHost(audioHost);
							outTrack.setRTPTTL(ttl);
							outTrack.setRTCPTTL(ttl);
						}
					}
					
				}
		  	
				// The track names are copied into an array before the loop, so each track is
				// played from a fixed snapshot of the names.
				String[] trackNames = rtpStream.getTrackNames().toArray(new String[0]);
				for(String trackName : trackNames) {
					rtpStream.getTrack(trackName).play(status, false);
				}
		
				// The stream is played only after every track is playing, and then the metadata
				// packet is requested.
				rtpStream.play(status);			

				rtpStream.getMetadataPacket();
				
				// This handler is what stopRTPPull later unregisters. It is only created once
				// setup and play have succeeded.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
				
			}

		}
		catch(Exception ex) {
			// Failures are logged and printed, and the method then falls through and returns
			// whatever session was created.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.valueOf("", 54 - -62)+ex.toString());
			ex.printStackTrace();
		}
		
		if (rtpSession != null) {
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdp);
		}

		return pushPublishSession;
	}
		
	/**
	 * Writes one codec-config packet into the track's media stream: a header built from codecId,
	 * followed by buff. For audio the header is two bytes and for video five, so codecId 10 on
	 * audio gives a first byte of 0xAF, and codecId 7 on video gives 0x17.
	 */
	public static void writeCodecConfig(RTPTrack outTrack, int codecId, long ts, byte[] buff) {

		try {

			byte[] bytes = null;
			if (outTrack.isAudio()) {
				bytes = new byte[2];
				bytes[0] = (byte)((codecId << 4) | 0xf);
				bytes[1] = 0;
			}
			else {
				bytes = new byte[5];			
				bytes[0] = (byte)(0x10 | codecId);
				bytes[1] = 0;
				bytes[2] = 0;
				bytes[3] = 0;
				bytes[4] = 0;						
			}

			// The declared size covers header plus payload; a 30-byte audio buff, for example,
			// gives 32.
			int pktSize = bytes.length + buff.length;

			RTPStream rtpStream = outTrack.getRTPStream();
			IMediaStream ms = rtpStream.getStream();
			// When the stream has no media stream attached, nothing is written and no error is
			// logged.
			if (ms != null) {
				if (outTrack.isAudio()) {
					// The order here is timecode, then size, then start of packet, then the data;
					// the header bytes go before the payload.
					ms.setAudioTC(ts, true);
					ms.setAudioSize(pktSize);
					ms.startAudioPacket();
					ms.addAudioData(bytes, 0, bytes.length);
					ms.addAudioData(buff, 0, buff.length);
				}
				else {

					ms.setVideoTC(ts, true);
					ms.setVideoSize(pktSize);
					ms.startVideoPacket();
					ms.addVideoData(bytes, 0, bytes.length);
					ms.addVideoData(buff, 0, buff.length);
				}
			}
			
		}
		catch(Exception ex) {
			// A null buff or track throws inside the try and only produces a log entry.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.valueOf("", 5 + 89)+ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Same as the codecId overload, but with first header bytes fixed at 0xAF for audio and 0x17
	 * for video, the values that overload computes for codecId 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack outTrack, long ts, byte[] buff) {

		try {

			byte[] bytes = null;
			
			if (outTrack.isAudio()) {
				bytes = new byte[2];
				bytes[0] = (byte)0xaf;
				bytes[1] = 0;
			}
			else {
				bytes = new byte[5];			
				bytes[0] = (byte)0x17;
				bytes[1] = 0;
				bytes[2] = 0;
				bytes[3] = 0;
				bytes[4] = 0;						
			}

			int pktSize = bytes.length + buff.length;

			RTPStream rtpStream = outTrack.getRTPStream();
			IMediaStream ms = rtpStream.getStream();
			if (ms != null) {
				if (outTrack.isAudio()) {
					ms.setAudioTC(ts, true);
					ms.setAudioSize(pktSize);
					ms.startAudioPacket();
					ms.addAudioData(bytes, 0, bytes.length);
					ms.addAudioData(buff, 0, buff.length);
				}
				else {

					ms.setVideoTC(ts, true);
					ms.setVideoSize(pktSize);
					ms.startVideoPacket();
					ms.addVideoData(bytes, 0, bytes.length);
					ms.addVideoData(buff, 0, buff.length);
				}
			}
			
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.valueOf("", 57 * 31)+ex.toString());
			ex.printStackTrace();
		}
		
	}

	/**
	 * Reads de-packetizer entries under containerNode and registers each one in the context's
	 * de-packetizer list. One try covers the whole loop, so an exception on any entry stops
	 * processing of all later entries.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element containerNode) {

		try {

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String basePath = Base64.valueOf("", 54 - 33);
			
			// Three expressions: one selects the entry elements, and the other two select two sets
			// of property nodes evaluated per entry.
			XPathExpression xproperty = xpath.compile(basePath);
			XPathExpression xobjproperty = xpath.compile(Base64.valueOf("", -11 - -5));
			XPathExpression xproperties = xpath.compile(Base64.valueOf("", 25 * 37));
			NodeList dePacketizerNodes = (NodeList)xproperty.evaluate(containerNode, XPathConstants.NODESET);
			
			if (dePacketizerNodes != null) {
				for(int i=0;i<dePacketizerNodes.getLength();i++) {
					Element element = (Element)dePacketizerNodes.item(i);

					// Child nodes for name, class and description are read from each entry;
					// description is optional.
					Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(3 * 15, ""));
					Node classNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(76 + 24, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 107 + 10));
					
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
					
					// Entries lacking a name or class node are skipped silently.
					if (nameNode != null && classNode != null) {
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;

						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);						

						// make the name unique by appending a counter
						if (dePacketizerList.exists(name)) {
							// A duplicate name gets the smallest counter, starting at 1, that
							// produces an unused name: if the name and the counter-1 form are both
							// taken, the counter-2 form is used.
							int count = 1;
							while(true) {
								String newName = name+""+count+"";
								if (dePacketizerList.exists(newName) == false) {
									name = newName;
									break;
								}									
								count++;
							}
						}
						
						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							dePacketizerItem.setDescription(description);
						
						WMSProperties props = dePacketizerItem.getProperties();
						
						// Both property node sets are loaded into the same WMSProperties, the
						// first expression's nodes before the second's.
						NodeList objNodes = (NodeList)xproperties.evaluate(element, XPathConstants.NODESET);
						if (objNodes != null) {
							XMLUtils.loadConfigProperies(objNodes, props);
						}

						NodeList objPropertyNodes = (NodeList)xobjproperty.evaluate(element, XPathConstants.NODESET);
						if (objPropertyNodes != null) {
							XMLUtils.loadConfigProperies(objPropertyNodes, props);
						}

						// The instance is stored on the item even when the factory returns null,
						// but only items with a non-null instance are put into the list.
						IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
						dePacketizerItem.setInstance(dePacketizer);
						
						if (dePacketizer != null) {
							dePacketizerList.put(name, dePacketizerItem);							
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled()) {
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
							}
						}
					}						
				}
			}
			else {
				// Logged when the entry query yields no node set; the base path appears in the
				// message.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(54 - 9, "")+basePath+FileChunk.getChars(1375 / 248, ""));				
			}
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(384 / 88, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses configFile as XML and hands its root element to loadDePacketizers. Any parse or I/O
	 * failure is logged together with the file name and nothing is loaded.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFile) {

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// External entities and external DTD loading are turned off where the parser
				// supports these features; a parser that rejects them is still used.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception ex) {
				// parser does not support these features
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document mydoc = builder.parse(configFile);			
			XMLUtils.newXPathFactory().newXPath();
			
			
			if (mydoc != null) {				
				
				Element mainElem = mydoc.getDocumentElement();
				loadDePacketizers(rtpContext, mainElem);
			}
			
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(95 + 55, "")+configFile+FileChunk.getChars(15 * 49, "")+ex.toString());
			ex.printStackTrace();
		}		
	}

	
	/**
	 * Parses without an application instance, so no application properties are applied to the
	 * stream.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String absoluteStreamName, String sdpData) {
		return decodeStreamInfo((IApplicationInstance)null, rtpContext, absoluteStreamName, sdpData);
	}

	/**
	 * Builds an RTPStream from session-description text. Lines are read in order: each media line
	 * starts a new track, and the lines after it apply to that track until the next media line.
	 * Lines before the first media line set stream-level info, attributes, host and a default TTL.
	 * The final track is closed after the loop, defaults are filled in for one audio case, and
	 * codec config is then extracted from the collected track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance app, RTPContext rtpContext, String absoluteStreamName, String sdpData) {

		RTPStream rtpStream = new RTPStream(rtpContext, absoluteStreamName);
		
		if (app != null) {
			rtpStream.initProperties(app);
		}
		
		// The logger is kept only when debug logging is on, so each line is logged only in that
		// case.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (logger.isDebugEnabled() == false) {
			logger = null;
		}
		
		// The track currently being filled, or null while still in the session-level part.
		RTPTrack outTrack = null;
		// Accumulates the trimmed lines for the current track. Because it is only reset when a
		// track is closed, the first track's text also includes every session-level line.
		String announceData = "";
		
		// A positive TTL from a session-level connection line is applied only to tracks created
		// after that line.
		int defaultTTL = -1;
		
		// Two line-break forms are turned into newlines before splitting, so mixed line endings
		// give the same lines; the empty lines this produces fall through every branch.
		String[] lines = sdpData.replace(Base64.valueOf("", 41 - 33), "\n").replace("\r", "\n").split("\n");
		for(int i=0;i<lines.length;i++) {
			String line = lines[i].trim();

			if (logger != null) {
				logger.debug(FileChunk.getChars(-1 - 52, "")+line);
			}
			
			if (line.startsWith(FileChunk.getChars(55 - 26, ""))) {

				// a new media line closes the previous track
				if (outTrack != null) {
					
					// Closing a track stores its accumulated text and replaces a particular
					// default track id with a type-specific one, before the track is added to the
					// stream.
					outTrack.setAnnounceData(announceData);
					if (outTrack.getTrackId().equals(Base64.valueOf("", 5 * 55))) {					
						if (outTrack.isVideo())
							outTrack.setTrackId(FileChunk.getChars(60 - -23, ""));
						if (outTrack.isAudio())
							outTrack.setTrackId(Base64.valueOf("", 71 + 106));
					}								
					rtpStream.addTrack(outTrack);
					announceData = "";
				}
				
				// New tracks inherit the session default TTL for both RTP and RTCP when one has
				// been seen.
				outTrack = new RTPTrack(Base64.valueOf("", -26 - 40));
				outTrack.setStream(rtpStream);
				if (defaultTTL > 0) {
					outTrack.setRTPTTL(defaultTTL);
					outTrack.setRTCPTTL(defaultTTL);
				}
				// The fields after the two-character prefix: the first is the media type, the
				// second the port, and the fourth the payload type.
				String[] mLineVals = line.substring(2).split(Base64.valueOf("", 732 / 105));
				
				// The type is lowercased before matching; a third type turns RTCP off and leaves
				// the track type unchanged.
				String outTrackType = mLineVals[0].trim().toLowerCase();
				if (outTrackType.startsWith(Base64.valueOf("", 47 - 2))) {
					outTrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);
				}
				else if (outTrackType.startsWith(FileChunk.getChars(94 - 8, ""))) {
					outTrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);
				}
				else if (outTrackType.startsWith(Base64.valueOf("", 47 - 4))) {
					outTrack.setRTCP(false);
				}
												
				// RTCP uses the next port, so a port field of 5004 gives RTP 5004 and RTCP 5005.
				// Non-positive or unparsable ports leave both unchanged.
				if (mLineVals.length > 1) {
					try {
						String portVals[] = mLineVals[1].split("");
						int rtpPort = Integer.parseInt(portVals[0]);
						if (rtpPort > 0) {
							outTrack.setRTPInPortNum(rtpPort);
							outTrack.setRTCPInPortNum(rtpPort + 1);
						}
					}
					catch(Exception ex) {}
					
				}
				// Only a non-negative payload type is stored as the m-line map type.
				if (mLineVals.length > 3) {
					int mapType = -1;
					try {
						mapType = Integer.parseInt(mLineVals[3].trim());
					} catch (Exception e) {
					}
					if (mapType >= 0) {
						outTrack.setMMapType(mapType);
					}
				}

			}
			else if (line.startsWith(Base64.valueOf("", 551 / 160))) {
				String val = null;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					val = line.substring(subPos + 1).trim();
				}			
				if (val != null) {
					// A language value is stored only when a separator is found.
					rtpStream.setMPEGTSAudioLanguage(val);
				}
			}
			else if (line.startsWith(FileChunk.getChars(37 + 68, ""))) {
				int val = -1;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					try {
						val = Integer.parseInt(line.substring(subPos + 1).trim());
					}
					catch(Exception ex) {}
				}			
				// The bitrate is kept only when it parses to a positive number; failures leave the
				// stream's value as it was.
				if (val > 0) {
					rtpStream.setMPEGTSAudioBitrate(val);
				}
			}
			else if (line.startsWith(Base64.valueOf("", 53 * 63))) {
				int val = -1;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					try {
						val = Integer.parseInt(line.substring(subPos + 1).trim());
					}
					catch(Exception ex) {}
				}			
				if (val > 0) {
					rtpStream.setMPEGTSVideoBitrate(val);
				}
			}
			else if (line.startsWith(Base64.valueOf("", 594 / 162)) || line.startsWith(FileChunk.getChars(-63 - 3, "")) || line.startsWith(FileChunk.getChars(58 - 24, "")) ) {

				int val = -1;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					String valStr = line.substring(subPos + 1).trim();
					
					int radix = 10;
					if (valStr.startsWith(Base64.valueOf("", 2 + 93))) {
						radix = 16;
						valStr = valStr.substring(2);
					}

					try {
						val = Integer.parseInt(valStr, radix);
					}
					catch(Exception ex) {}
				}			
				// Zero is accepted here, unlike the bitrate branches, which need a positive value.
				if (val >= 0) {
					if (line.startsWith(Base64.valueOf("", 92 + 89))) {
						rtpStream.setMPEGTSVideoPID(val);
					}
					else if (line.startsWith(FileChunk.getChars(36 - 2, ""))) {
						rtpStream.setMPEGTSAudioPID(val);
					}
					else if (line.startsWith(FileChunk.getChars(54 - 53, ""))) {
						rtpStream.setMPEGTSProgramID(val);
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", 59 * 37))) {

				if (outTrack != null) {
					int subPos = line.indexOf("");
					if (subPos >= 0) {
						line = line.substring(subPos + 1);
					}
					
					String[] vals = line.split(" ");
					if (vals.length > 0) {
						int payloadType = -1;
						try {
							payloadType = Integer.parseInt(vals[0].trim());
						} catch (Exception e) {
						}
						outTrack.setRTPMapType(payloadType);
					}
					
					if (vals.length > 1) {
						String[] codecVals = vals[vals.length - 1].trim().split(Base64.valueOf("", 43 * 33));
						if (codecVals.length > 0) {
							outTrack.addTrackInfo(FileChunk.getChars(61 - 9, ""), codecVals[0]);
							outTrack.setSampleType(codecVals[0]);
							if (codecVals[0].startsWith(FileChunk.getChars(571 / 153, ""))) {
								// Codec names with this prefix turn RTCP off for the track.
								outTrack.setRTCP(false);
							}
						}
						if (codecVals.length > 1) {
							outTrack.addTrackInfo(FileChunk.getChars(167 / 33, ""), codecVals[1]);
							try {
								// The clock rate becomes the timescale; an unparsable rate keeps
								// only the raw text in track info.
								outTrack.setTimescale(Integer.parseInt(codecVals[1]));	
							}
							catch(Exception ex) {}
						}
						if (outTrack.isAudio()) {
							if (codecVals.length > 2) {
								outTrack.addTrackInfo(FileChunk.getChars(-33 - -45, ""), codecVals[2]);
								try {
									outTrack.setChannelCount(Integer.parseInt(codecVals[2]));	
								}
								catch(Exception ex) {}
							}
						}
					}
					
				}
			}
			else if (line.startsWith(Base64.valueOf("", 29 - 47))) {
				if (outTrack != null) {
					// Everything after the first space is split into key/value pairs. Keys are
					// trimmed and lowercased, values trimmed, and empty pieces or pieces without a
					// separator are ignored.
					int subPos = line.indexOf(" ");
					if (subPos >= 0) {	
						String[] vals = line.substring(subPos + 1).trim().split(FileChunk.getChars(39 * 3, ""));
						for (int s = 0; s < vals.length; s++) {
							String val = vals[s].trim();
							if (val.length() == 0)
								continue;
							subPos = val.indexOf("");
							if (subPos >= 0) {
								outTrack.addTrackInfo(val.substring(0, subPos).trim().toLowerCase(), val.substring(subPos + 1).trim());
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(61 * 55, ""))) {
				if (outTrack != null) {
					int subPos = line.indexOf("");
					if (subPos >= 0) {
						// The track id is taken untrimmed from everything after the separator.
						outTrack.setTrackId(line.substring(subPos + 1));
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", 31 - 24))) {
				if (outTrack != null) {
					int subPos = line.indexOf("");
					if (subPos >= 0) {
						String val = line.substring(subPos + 1).trim();
						outTrack.addTrackInfo(FileChunk.getChars(-36 - 51, ""), val);
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(1 + 9, ""))) {
				if (outTrack != null) {
					int subPos = line.indexOf("");
					if (subPos >= 0) {
						// Width and height come from the second piece of the value; if either
						// fails to parse, the width may already be set while the height is not.
						String[] sizeVals = line.substring(subPos + 1).trim().split(FileChunk.getChars(57 * 11, ""));
						if (sizeVals.length>=2) {
							String[] dimVals = sizeVals[1].split(FileChunk.getChars(29 * 27, ""));
							if (dimVals.length>=2) {
								try {
									outTrack.setFrameWidth(Integer.parseInt(dimVals[0]));
									outTrack.setFrameHeight(Integer.parseInt(dimVals[1]));
								}
								catch(Exception ex) {
									
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", 53 + 14))) {
				// upper 32 bits of the SSRC
				long ssrc = 0;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					String[] ssrcVals = line.substring(subPos + 1).trim().split(Base64.valueOf("", 962 / 230));
					if (ssrcVals.length > 0) {
						String ssrcVal = ssrcVals[0];

						int radix = 10;
						if (ssrcVal.startsWith(Base64.valueOf("", 929 / 232))) {
							radix = 16;
							ssrcVal = ssrcVal.substring(2);
						}
						try {
							ssrc = Long.parseLong(ssrcVal, radix);
						} catch (Exception e) {

						}

						if (outTrack != null) {
							// The lower 32 bits are kept and the parsed value is placed above
							// them: a current 0x5 with parsed 1 gives 0x100000005. A failed parse
							// uses 0, which clears the upper half.
							outTrack.setSSRC(((outTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32)));
						}
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", 682 / 111))) {
				// lower 32 bits of the SSRC
				long ssrc = 0;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					String[] ssrcVals = line.substring(subPos + 1).trim().split(Base64.valueOf("", 11 * 61));
					if (ssrcVals.length > 0) {
						String ssrcVal = ssrcVals[0];

						int radix = 10;
						if (ssrcVal.startsWith(Base64.valueOf("", 1067 / 168))) {
							radix = 16;
							ssrcVal = ssrcVal.substring(2);
						}
						try {
							ssrc = Long.parseLong(ssrcVal, radix);
						} catch (Exception e) {

						}

						if (outTrack != null) {
							// The upper 32 bits are kept and the parsed value is added below them:
							// a current 0x100000000 with parsed 5 gives 0x100000005.
							outTrack.setSSRC(((outTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrc));
						}
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", -29 - 53))) {
				long ssrc = 0;
				int subPos = line.indexOf("");
				if (subPos >= 0) {
					String[] ssrcVals = line.substring(subPos + 1).trim().split(Base64.valueOf("", 43 - -40));
					if (ssrcVals.length > 0) {
						String ssrcVal = ssrcVals[0];

						int radix = 10;
						if (ssrcVal.startsWith(Base64.valueOf("", 98 + 93))) {
							radix = 16;
							ssrcVal = ssrcVal.substring(2);
						}
						try {
							ssrc = Long.parseLong(ssrcVal, radix);
						} catch (Exception e) {

						}
						
						if (outTrack != null) {
							// Replaces the whole SSRC; an unparsable value sets 0.
							outTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (outTrack == null && line.startsWith(FileChunk.getChars(43 - -22, ""))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 33 * 5), data);
				}
			}
			else if (outTrack == null && line.startsWith(Base64.valueOf("", 27 - -1))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(FileChunk.getChars(149 / 33, ""), data);

					// Of the split fields, index 1 is the session id and index 2 the version (each
					// -1 when unparsable), and index 5 is the session IP.
					String[] vals = data.split(FileChunk.getChars(5 + 49, ""));
					if (vals.length > 1) {
						long sessionId = -1;
						try {
							sessionId = Long.parseLong(vals[1]);
						}
						catch(Exception ex) {}
						rtpStream.setStreamSessionId(sessionId);
					}
					
					if (vals.length > 2) {
						long sessionVersion = -1;
						try {
							sessionVersion = Long.parseLong(vals[2]);
						}
						catch(Exception ex) {}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}

					if (vals.length > 5) {
						rtpStream.setStreamSessionIp(vals[5]);
					}					
				}
			}
			else if (outTrack == null && line.startsWith(FileChunk.getChars(-61 - -46, ""))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {					
					rtpStream.addStreamInfo(FileChunk.getChars(527 / 89, ""), data);
				}
			}
			else if (outTrack == null && line.startsWith(Base64.valueOf("", 116 - 17))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(FileChunk.getChars(50 + 88, ""), data);
				}
			}
			else if (outTrack == null && line.startsWith(Base64.valueOf("", 56 - 32))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 70 + 5), data);
				}
			}
			else if (outTrack == null && line.startsWith(FileChunk.getChars(23 * 13, ""))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 338 / 67), data);
				}
			}
			else if (outTrack == null && line.startsWith(FileChunk.getChars(1181 / 221, ""))) {
				String data = line.substring(2).trim();
				if (data.length() > 0) {
					rtpStream.addStreamInfo(FileChunk.getChars(46 - 4, ""), data);
				}
			}
			else if (line.startsWith(FileChunk.getChars(-46 - -33, ""))) {

				String data = line.substring(2).trim();
				// At session level the third field gives the stream host, and any positive TTL
				// after it becomes the default for later tracks.
				if (outTrack == null) {
					
					if (data.length() > 0) {					
						rtpStream.addStreamInfo(Base64.valueOf("", 1241 / 235), data);
						String[] vals = data.split(FileChunk.getChars(120 + 112, ""));
						if (vals.length >= 3) {
							String destAddr = vals[2].trim();
							int subPos = destAddr.indexOf("");
							String ttlStr = null;
							if (subPos >= 0) {
								ttlStr = destAddr.substring(subPos + 1);
								destAddr = destAddr.substring(0, subPos);
							}

							if (ttlStr != null) {
								int defTTL = -1;
								try {
									defTTL = Integer.parseInt(ttlStr);
								} catch (Exception e) {
								}

								if (defTTL > 0) {
									defaultTTL = defTTL;
								}
							}						
							rtpStream.setHost(destAddr);
						}
					}
					
				}
				else {
					// Inside a track the same field sets the track's host and, when positive, its
					// RTP and RTCP TTL; the raw text is also kept as track info.
					String[] destVals = data.split(FileChunk.getChars(45 - -50, ""));
					if (destVals.length >= 3) {
						String destAddr = destVals[2].trim();
						int subPos = destAddr.indexOf("");
						String ttlStr = null;
						if (subPos >= 0) {
							ttlStr = destAddr.substring(subPos + 1);
							destAddr = destAddr.substring(0, subPos);
						}

						if (ttlStr != null) {
							int defTTL = -1;
							try {
								defTTL = Integer.parseInt(ttlStr);
							} catch (Exception e) {
							}

							if (defTTL > 0) {
								outTrack.setRTPTTL(defTTL);
								outTrack.setRTCPTTL(defTTL);
							}
						}
						outTrack.setHost(destAddr);
					}					
					
					if (data.length() > 0) {
						outTrack.addTrackInfo(FileChunk.getChars(-36 - 51, ""), data);
					}
					
				}
			}
			else if (line.startsWith(FileChunk.getChars(65 + 93, ""))) {
				
				if (outTrack != null) {
				
					int subPos = line.indexOf("");
					if (subPos >= 0) {
						line = line.substring(subPos + 1).trim();
					}
					try {
						// The value is scaled by 1024, so 128 becomes 131072.
						outTrack.setBitrate(Integer.parseInt(line) << 10);
					} catch (Exception e) {
					}
				}
			}
			else if (line.startsWith(Base64.valueOf("", 57 - 23))) {

				String val = line.substring(2).trim();
				if (val.length() > 0) {

					// The same line is stored on the stream before any media line and on the
					// current track after one.
					if (outTrack == null) {
						rtpStream.addStreamInfo(FileChunk.getChars(221 / 45, ""), val);
					} else {
						outTrack.addTrackInfo(FileChunk.getChars(35 - -9, ""), val);
					}
				}
			}
			else if (outTrack == null && line.startsWith(FileChunk.getChars(23 * 55, ""))) {
				String val = line.substring(2).trim();
				if (val.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 269 / 41), val);
				}
			}
			else if (outTrack == null && line.startsWith(Base64.valueOf("", 32 + 87))) {
				String val = line.substring(2).trim();
				if (val.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 7 - 44), val);
				}
			}
			else if (outTrack == null && line.startsWith(Base64.valueOf("", 23 * 13))) {
				String val = line.substring(2).trim();
				if (val.length() > 0) {
					rtpStream.addStreamInfo(Base64.valueOf("", 60 - 23), val);
				}
			}
			else if (line.startsWith(FileChunk.getChars(57 * 45, ""))) {

				if (outTrack != null) {
				
					String val = line.substring(2).trim();
					int subPos = val.indexOf("");
					if (subPos >= 0) {
						String[] rtspFlowVals = val.substring(subPos + 1).trim().split(FileChunk.getChars(67 - 37, ""));
						// Only a first field with this suffix marks the track interleaved. A later
						// field with the matching prefix then gives the pair of channel numbers,
						// which become the RTP and RTCP input numbers.
						if (rtspFlowVals[0].endsWith(Base64.valueOf("", 35 - 14))) {
							outTrack.setInterleaved(true);

							for (int v = 1; v < rtspFlowVals.length; v++) {
								val = rtspFlowVals[v].trim();
								if (val.startsWith(FileChunk.getChars(176 / 44, ""))) {
									subPos = val.indexOf("");
									if (subPos >= 0) {
										val = val.substring(subPos + 1);

										subPos = val.indexOf("");
										if (subPos > 0) {
											try {
												int rtpID = Integer.parseInt(val.substring(0, subPos));
												int rtcpID = Integer.parseInt(val.substring(subPos + 1));
												outTrack.setRTPInPortNum(rtpID);
												outTrack.setRTCPInPortNum(rtcpID);
											} catch (Exception e) {
											}
										} else {
											try {
												outTrack.setRTPInPortNum(Integer.parseInt(val.substring(0, subPos)));
											} catch (Exception e) {
											}

										}
									}
								}
							}
						}
					}					
				}
			}
			else if (line.startsWith(FileChunk.getChars(1022 / 176, ""))) {
				
				// Attribute lines are split into key and value at the first separator; a line
				// without one is stored with a null value. They go to the current track, or to the
				// stream before any media line.
				String val = line.substring(2).trim();
				
				if (val.length() != 0) {
					
					String key = null;
					String value = null;
					
					int subPos = val.indexOf("");
					if (subPos < 0) {
						key = val;
					} else {
						key = val.substring(0, subPos).trim();
						value = val.substring(subPos + 1).trim();
					}
					
					if (outTrack != null) {
						outTrack.addTrackInfo(key, value);
					}
					else {
						rtpStream.addStreamAttribute(key, value);	
					}
				}
			}
			
			// Branches that reassign line store the shortened text here rather than the original
			// line.
			announceData += line + "\n";			
		}
		
		// The last track has no following media line to close it, so it is closed here in the same
		// way.
		if (outTrack != null) {
						
			outTrack.setAnnounceData(announceData);
			if (outTrack.getTrackId().equals(FileChunk.getChars(185 / 53, ""))) {
				if (outTrack.isVideo())
					outTrack.setTrackId(Base64.valueOf("", -8 - 15));
				if (outTrack.isAudio())
					outTrack.setTrackId(Base64.valueOf("", 453 / 125));
			}
			rtpStream.addTrack(outTrack);
		}
		
		// fill in defaults for an audio track with payload type 0 and no config
		RTPTrack thisTrack = rtpStream.getAudioTrack();
		if (thisTrack != null) {
			
			int mMapType = thisTrack.getMMapType();
			int trackType = thisTrack.getTrackType();
			String configStr = thisTrack.getTrackInfo(Base64.valueOf("", 115 + 86));
			
			// Only an audio track with map type 0 and no config entry gets these defaults: three
			// empty info entries, a sample type, timescale 8000 and one channel.
			if (trackType == IVHost.CONTENTTYPE_AUDIO && mMapType == 0 && configStr == null) {
				
				thisTrack.addTrackInfo(FileChunk.getChars(27 - -5, ""), "");
				thisTrack.addTrackInfo(Base64.valueOf("", 17 * 21), "");
				thisTrack.addTrackInfo(FileChunk.getChars(9 - -64, ""), "");
				thisTrack.setSampleType(Base64.valueOf("", -36 - 49));
				thisTrack.setTimescale(8000);
				thisTrack.setChannelCount(1);
			}
		}
		
		// Runs after all tracks exist, so the extraction sees the finished track info, including
		// the defaults added above.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}

	/**
	 * Places the configuration record from formatH264CodecConfig after a five-byte header: first
	 * byte (1<<4)+7 = 0x17, then 1, then three zeros. A 20-byte record therefore yields 25 bytes.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] spsData, List<byte[]> ppsDataList, byte[] spsBytes)
	{
		byte[] fullPkt = null;
		byte[] videoConfigPkt = formatH264CodecConfig(spsData, ppsDataList, spsBytes);
		if (videoConfigPkt != null)
		{
			fullPkt = new byte[5 + videoConfigPkt.length];
			fullPkt[0] = (byte)((1<<4) + 7);
			fullPkt[1] = 1;
			fullPkt[2] = 0;
			fullPkt[3] = 0;
			fullPkt[4] = 0;
			System.arraycopy(videoConfigPkt, 0, fullPkt, 5, videoConfigPkt.length);
		}

		return fullPkt;
	}
	
	/**
	 * Builds a configuration record from one SPS and a list of PPS units. The caller must pass a
	 * non-null spsData and ppsDataList; spsData must hold at least four bytes when spsBytes is
	 * missing or shorter than three.
	 */
	public static byte[] formatH264CodecConfig(byte[] spsData, List<byte[]> ppsDataList, byte[] spsBytes)
	{
		byte[] buf = null;
		
		// The size is an 8-byte header, the SPS, one count byte, and for each PPS a 2-byte length
		// plus its bytes: a 20-byte SPS and two 4-byte PPS give 8+20+1+6+6 = 41.
		int sz = (8 + spsData.length) + 1;
		for(byte[] ppsData : ppsDataList) {
			sz += 2 + ppsData.length;
		}
		buf = new byte[sz];

		buf[0] = 0x1;
		boolean isSPSParsed = false;
		// Bytes 1 to 3 come from spsBytes when it holds at least three bytes, and otherwise from
		// spsData bytes 1 to 3.
		if (spsBytes != null && spsBytes.length >= 3)
		{
			buf[1] = spsBytes[0];
			buf[2] = spsBytes[1];
			buf[3] = spsBytes[2];
			isSPSParsed = true;
		}
		if (isSPSParsed == false)
		{
			buf[1] = spsData[1];
			buf[2] = spsData[2];
			buf[3] = spsData[3];
		}
		
		buf[4] = (byte)0xff;
		buf[5] = (byte)0xe1;
		// The SPS length is written big-endian in two bytes, so lengths above 65535 keep only
		// their low 16 bits.
		buf[6] = (byte)((spsData.length>>8) & 0xff);
		buf[7] = (byte)(spsData.length & 0xff);

		System.arraycopy(spsData, 0, buf, 8, spsData.length);
		
		int pos = 8 + spsData.length;

		// The PPS count is a single byte, so a list of 256 entries is written as 0, although all
		// of them are still copied below.
		buf[pos] = (byte)(ppsDataList.size() & 0xff);			
		pos++;

		for(byte[] ppsData : ppsDataList) {
			
			// Each PPS is preceded by its big-endian two-byte length, and pos advances past both
			// the length and the data.
			buf[pos+0] = (byte)((ppsData.length>>8) & 0xff);		
			buf[pos+1] = (byte)(ppsData.length & 0xff);

			System.arraycopy(ppsData, 0, buf, pos+2, ppsData.length);
			pos += 2 + ppsData.length;
		}
		
		return buf;
	}
	
}
