/*
 * Reassembles chunked messages from a connection's received bytes and dispatches each finished
 * message. processNextRequest joins bytes left over from the previous call with the new ones, then
 * reads chunk headers in a loop, through the connection's WOWZSession when the protocol value is 4
 * or by parsing the first byte's format bits otherwise. Each chunk's payload is added to the
 * AMFObj for its chunk stream id, kept in a list on the connection. Completed media goes to an
 * IMediaStream, control types change chunk size or answer pings, and function, data and
 * shared-object messages become RequestFunction objects passed to NetConnectionProcessFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData {

	/**
	 * Logs the client id, then closes the connection; an exception from close is logged and
	 * swallowed so the caller's parsing loop decides on its own whether to stop.
	 */
	private static void closeConnection(INetConnection conn) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(FileChunk.getChars(-60 - -36, "") + conn.getClientId());
		if (conn != null) {
			try {
				conn.close();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(297, "") + e.toString());
			}
		}		
	}
	
	/**
	 * Consumes the last len bytes of rawBuf, those ending at its limit. reqFunctions gets partial
	 * functions carried over from earlier calls plus new ones; on return it keeps only those not
	 * marked partial. rawBuf is released in the finally block, and any exception is logged and
	 * printed rather than thrown.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer rawBuf, int offset, int len, List reqFunctions)
	{
		try 
		{
			
			int readPos = 0;
			byte[] buf = null;
			int bufLen = 0;
			
			// Leftover bytes and the chunk stream id of an unfinished protocol-4 chunk are taken,
			// then cleared so a later call does not replay them.
			byte[] lastBuf = conn.getLeftOverData();
			int tcID = conn.getLeftOverCID();
			
			conn.clearLeftOverData();
			
			if (lastBuf != null)
			{
				// Leftover bytes come first and the new len bytes follow, so buf starts at a chunk
				// boundary; e.g. 5 leftover bytes plus 100 new ones give a 105-byte buf read from
				// index 0.
				bufLen = lastBuf.length+len;
				buf = new byte[bufLen];
				System.arraycopy(lastBuf, 0, buf, 0, lastBuf.length);

				rawBuf.position(rawBuf.limit()-len);
				rawBuf.get(buf, lastBuf.length, len);
			}
			else
			{
				bufLen = len;
				try
				{
					// Without leftovers the backing array is used in place: readPos starts at the
					// first new byte (limit - len) and bufLen is extended to the limit, so both
					// are absolute indexes into the array. If array() throws, buf stays null and
					// the bytes are copied below.
					buf = rawBuf.array();
					readPos = rawBuf.limit() - len;
					bufLen += readPos;
				}
				catch (Exception e)
				{
				}
				
				if (buf == null)
				{
					buf = new byte[len];
					rawBuf.position(rawBuf.limit() - len);
					rawBuf.get(buf);
				}
			}

			// dataSize is the exclusive end index of valid bytes in buf; every bounds check in the
			// loop compares against it.
			int dataSize = bufLen;
			bufLen = bufLen - readPos;
			
			// Partials
			Map partials = new HashMap();
			// Partial functions saved by an earlier call go into a local map keyed by chunk stream
			// id and back into reqFunctions, and are cleared from the connection; the end of this
			// method saves again whichever are still partial.
			Map rfPartials = conn.getPartialFunctions();
			
			Iterator keysIterator = rfPartials.keySet().iterator();
			
			while (keysIterator.hasNext())
			{
				Integer partialKey = (Integer)keysIterator.next();
				partials.put(partialKey, rfPartials.get(partialKey));
				reqFunctions.add(rfPartials.get(partialKey));
			}
			conn.clearPartialFunctions();
			
			// This list is indexed by chunk stream id and lives on the connection, so a message
			// split across calls keeps its partly filled byte container.
			List AMFobjs = conn.getReqAMFObjs();
			
			MediaStreamMap streams = conn.getStreams();
			int chunkSize = conn.getReceiveChunkSize();

			IMediaStream stream = null;
			AMFObj amfObj = null;

			int type = -1;
			int size = -1;
			int src = -1;
			int cid = -1;
			int lastCID = -1;

			// Stream id last resolved for media delivery; while consecutive media messages share
			// that id, the stream found before is reused without a new lookup.
			int lastCID2 = -1;
			
			// Set once the connection has been closed for a parse error, so closeConnection runs
			// at most once here; later bad sizes are then treated as zero.
			boolean error = false;

			int version = conn.getProtocol();

			WOWZSession wowzSession = conn.getWowzSession();
			
			while(true)
			{
				// Start of the current chunk, used by the non-protocol-4 path to rewind when a
				// header or payload is incomplete so the whole chunk is kept as leftover.
				int startPos = readPos;

				boolean longTimeCode = false;
				int headerSize = 0;
				long lastTimeCode = -1;
				int reqSize;

				// protocol 4
				if (version == 0x04)
				{
					WOWZHeader header = null;
					
					// A saved tcID means the previous call stopped in the middle of a payload, so
					// these first bytes continue that chunk stream and have no header.
					if (tcID >= 0)
					{
						cid = tcID;
						tcID = -1;
					}
					else
					{
						// On null the loop ends, and the bytes from readPos on are saved as
						// leftover.
						header = wowzSession.parseHeader(buf, readPos, dataSize - readPos);
						if (header == null)
						{
							break;
						}
						headerSize = wowzSession.getHeaderSize(header.flags);
						
						// The header plus up to 512 bytes of payload must be present before
						// anything is consumed; e.g. a 2000-byte message needs headerSize + 512
						// bytes, otherwise readPos stays at the header and the bytes wait for the
						// next call.
						int chunkSize2 = Math.min(header.size, 512);
						if ((readPos + headerSize + chunkSize2) > dataSize)
							break;
						readPos += headerSize;						

						WOWZProtocolMsgResponse ret = wowzSession.handleMessage(header, buf, readPos, chunkSize2);
						// Action 2 closes the connection, but parsing still goes on with this
						// header.
						if (ret.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.valueOf("", 98 + 68)+ret.description);
							closeConnection(conn);
						}

						// Protocol messages are consumed here without touching any AMFObj, and the
						// loop moves on to the next header.
						if (header != null && header.isProtocol)
						{
							chunkSize2 = Math.min(header.size, 512);
							ret = wowzSession.handleProtocolMessage(header, buf, readPos, chunkSize2);
							if (ret.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(47 + 97, "")+ret.description);
								closeConnection(conn);
							}

							readPos += chunkSize2;
							continue;
						}
						cid = header.cid;
						
					}
					
					// Finds or creates the AMFObj for this id, padding the list with nulls so
					// index cid exists; e.g. cid 5 with a list of size 3 adds three nulls and sets
					// index 5. It is skipped when the id matches the previous chunk's.
					if (lastCID != cid)
					{
						amfObj = null;
						if (cid < AMFobjs.size())
							amfObj = (AMFObj)AMFobjs.get(cid);
						
						
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							while (AMFobjs.size() <= cid)
								AMFobjs.add(null); 
							AMFobjs.set(cid, amfObj);
						}
						
						lastCID = cid;
					}
					
					// A header starts a new message: size, type and source are replaced, the
					// timecode is set as absolute or added as a delta, and bytes collected for any
					// earlier message are dropped.
					if (header != null)
					{
						amfObj.setSize(header.size);
						amfObj.setType(header.type);
						amfObj.setSrc(header.src);
						if (header.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(header.timecode);
						else
							amfObj.incAbsTimecode(header.timecode);
						amfObj.clearByteContainer();
					}					

					src = amfObj.getSrc();
					type = amfObj.getType();

					int byteContainer = amfObj.getByteContainerLevel();
					// Bytes still missing from the message; a negative value means more was
					// collected than the declared size.
					reqSize = amfObj.getSize() - byteContainer;

					if (reqSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(173 / 46, "") + reqSize);

						if (!error)
						{
							closeConnection(conn);
							error = true;
							break;
						}
						else
							reqSize = 0;
					}

					// Only the bytes present are taken, and tcID records the chunk stream so the
					// next call continues this message without a header; e.g. 300 bytes missing
					// with 120 available gives reqSize 120.
					if (reqSize > (dataSize - readPos))
					{ 
						reqSize = (dataSize - readPos);
						tcID = cid;
					}
				}
				else
				// parse header
				{
					// The top two bits of the first byte pick the header size: 0 gives 12 bytes,
					// 64 gives 8, 128 gives 4 and 192 gives 1. The low six bits hold the chunk
					// stream id.
					switch (buf[readPos] & 0xC0)
				    {
				    	case 0:
							headerSize = 12;
							break;
						case 64:
							headerSize = 8;
							break;
						case 128:
							headerSize = 4;
							break;
						case 192:
							headerSize = 1;
							break;
						default:
							String tmpHex = Integer.toHexString(0xFF & buf[readPos]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.valueOf("", 21 * 21) + tmpHex +Base64.valueOf("", 72 - 3) + readPos);
							if (!error)
							{
								closeConnection(conn);
								error = true;
							}
				    }
					// extra bytes holding an extended chunk stream id
					int cidSize = 0;
					cid = buf[readPos] & 0x3F;

					// Ids 0 and 1 mean the real id is in the next one or two bytes, plus 64; e.g.
					// first byte 0x00 followed by 0x0A gives cid 74. readPos is left on the last
					// id byte, and the increment below steps past it.
					if (cid <= 1)
					{
						readPos++;
						cidSize += cid + 1;
						if ((readPos + cidSize) > dataSize)
						{
							readPos = startPos;
							break;
						}
						
						cid = BufferUtils.byteArrayToInt(buf, readPos, cidSize, true);
						cid += 64;
						readPos += cidSize-1;
					}

					if (lastCID != cid)
					{
						amfObj = null;
						if (cid < AMFobjs.size())
							amfObj = (AMFObj)AMFobjs.get(cid);
					
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							
							while (AMFobjs.size() <= cid)
								AMFobjs.add(null); 
							AMFobjs.set(cid, amfObj);
						}
						
						lastCID = cid;
					}

					// If the rest of the header is not in buf, the loop rewinds to startPos so the
					// whole chunk is read again once more bytes arrive.
					if ((readPos + headerSize + cidSize) > dataSize)
					{
						readPos = startPos;
						break;
					}
					
					readPos++;
					
					lastTimeCode = -1;
					if (headerSize >= 4)
					{
						// A 3-byte timestamp of 0xFFFFFF means a 4-byte extended timestamp
						// follows. The flag is stored on the AMFObj, so continuation chunks with
						// 1-byte headers read the extended field as well.
						lastTimeCode = BufferUtils.byteArrayToInt(buf, readPos, 3, false);
						longTimeCode = lastTimeCode == 0xFFFFFF;
						amfObj.setLongTimecode(longTimeCode);
						readPos += 3;
					}

					if (headerSize >= 8)
					{
						// Headers of 8 bytes or more carry a 3-byte message length and a 1-byte
						// type id.
						size = BufferUtils.byteArrayToInt(buf, readPos, 3, false);
						readPos += 3;
						amfObj.setSize(size);
						type = 0xFF & buf[readPos];
						amfObj.setType(type);
						readPos++;
					}
					
					if (headerSize == 12)
					{
						// Only 12-byte headers carry the 4-byte message stream id; shorter headers
						// reuse the one stored on the AMFObj.
						src = BufferUtils.byteArrayToInt(buf, readPos, 4, true);
						readPos += 4;
						
						amfObj.setSrc(src);
					}

					if (amfObj.isLongTimecode())
					{
						if ((readPos + 4) > dataSize)
						{
							readPos = startPos;
							break;
						}

						lastTimeCode = BufferUtils.byteArrayToLong(buf, readPos, 4, false);
						amfObj.setTimecode(lastTimeCode);
						readPos += 4;
						
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();

					// A chunk holds at most the receive chunk size, or less when the message has
					// fewer bytes left; e.g. a chunk size of 128 with 50 bytes left gives reqSize
					// 50.
					reqSize = chunkSize; 

					// A header with a timestamp begins a new message, so bytes from any earlier
					// message on this id are discarded.
					if (headerSize >= 4) // first packet
					{
						amfObj.clearByteContainer();
					}
					
					int byteContainer = amfObj.getByteContainerLevel();
					int reqSize2 = amfObj.getSize() - byteContainer;

					if (reqSize2 < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-8 - 2, "") + reqSize2);

						if (!error)
						{
							closeConnection(conn);
							error = true;
							break;
						}
						else
							reqSize2 = 0;
					}
					
					if (reqSize > reqSize2)
						reqSize = reqSize2;

					// Here a partial chunk payload is never consumed; the whole chunk is read
					// again from startPos on the next call.
					if ((readPos + reqSize) > dataSize)
					{
						readPos = startPos;
						break;
					}
					
					// With no timestamp field the stored timecode is used. With a 4- or 8-byte
					// header the new value is stored as the timecode, unless an extended timestamp
					// has already set it.
					if (lastTimeCode == -1)
						lastTimeCode = amfObj.getTimecode();
					else if (headerSize < 12)
					{

						if (!amfObj.isLongTimecode())
							amfObj.setTimecode(lastTimeCode);
					}
						
					// The absolute timecode changes only at the first chunk of a message, while
					// the container is still empty.
					if (amfObj.isByteContainerEmpty())
					{
						long tmpTimecode = amfObj.getAbsTimecode();
						
						@SuppressWarnings("unused")
						String timecodeDebug = "";
						
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(lastTimeCode);
							timecodeDebug = FileChunk.getChars(41 + 51, "");
						}
						else if (headerSize == 12)
						{
							// A full header normally sets the absolute time. But if the previous
							// absolute time has its high bits set and low 24 bits at or below 250,
							// and the new value is at least 0xFFFF06, the new value is put in the
							// previous 24-bit period. E.g. previous 0x1000010 and new 0xFFFF10
							// give 0x1000000 - 0x1000000 + 0xFFFF10 = 0xFFFF10.
							long tc2 = amfObj.getAbsTimecode();
							long tc3 = tc2&0xFF000000;
							long tc4 = tc2&0x00FFFFFF;
							
							if (tc3 > 0 && tc4 <= 250 && lastTimeCode >= 0xFFFF06)
							{
								long tc5 = tc3 - 0x1000000 + lastTimeCode;
								
								amfObj.setAbsTimecodeLong(tc5);
								timecodeDebug = FileChunk.getChars(-22 - 63, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(1105 / 201, "") +tc3+FileChunk.getChars(273 / 64, "") +tc4 +Base64.valueOf("", -20 - -25) + lastTimeCode + Base64.valueOf("", 381 / 95) +tc5);
							}
							else
							{
								amfObj.setAbsTimecodeShort(lastTimeCode);
								if (tmpTimecode == 0)
									amfObj.setTimecode(lastTimeCode);

								timecodeDebug = Base64.valueOf("", 558 / 101);
							}
						}
						else
						{
							// A 4- or 8-byte header's value is a delta added to the absolute time;
							// for a 1-byte header lastTimeCode is the stored timecode, so the same
							// delta is added again.
							amfObj.incAbsTimecode(lastTimeCode);
							timecodeDebug = FileChunk.getChars(731 / 224, "");
						}
					}
				}
						
				List<AMFObjChunk> chunks = null;
				AMFObjChunk firstChunk = null;

				// The payload slice of buf is recorded as a chunk, and the container level counts
				// the bytes collected toward the message size.
				amfObj.addChunk(buf, readPos, reqSize);
				amfObj.incByteContainerLevel(reqSize);

				boolean endOfObj = amfObj.isByteContainerFull();
				
				// Once the message is complete, its chunk list and first chunk are taken before
				// the container is cleared, and the extended-timestamp flag is reset for the next
				// message.
				if (endOfObj)
				{
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						firstChunk = chunks.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				// Completed media or data messages with a stream id above 0 go to the connection's
				// target stream if it has one, otherwise to the stream looked up by that id. Data
				// messages are also handled as functions further down.
				if (endOfObj && (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && src > 0)
				{
					if (src != lastCID2)
					{
						IMediaStream targetStream = ((NetConnection)conn).getTargetStream();
						stream = null;
						if (targetStream != null)
							stream = targetStream;
						else
							stream = streams.getStream(conn, src);
					}

					// If no stream is found, lastCID2 is reset so the next message tries the
					// lookup again.
					if (stream != null)
					{
						lastCID2 = src;
						size = amfObj.getSize();
						if (type == IVHost.CONTENTTYPE_AUDIO)
						{
							stream.setAudioSize(size);
							stream.setAudioTC(amfObj.getAbsTimecode());
							stream.startAudioPacket();
						
							// Chunks are appended in order, and each one's length is added to the
							// connection's media-in byte count.
							for(AMFObjChunk chunk:chunks)
							{
								stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								((NetConnection)conn).incrementMediaInBytes(chunk.len);
							}
						}
						else if (type == IVHost.CONTENTTYPE_VIDEO)
						{
							stream.setVideoSize(size);
							stream.setVideoTC(amfObj.getAbsTimecode());
							stream.startVideoPacket();

							for(AMFObjChunk chunk:chunks)
							{
								stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								((NetConnection)conn).incrementMediaInBytes(chunk.len);
							}
						}
						else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
						{
							stream.setDataType(type);
							stream.setDataSize(size);
							stream.setDataTC(amfObj.getAbsTimecode());
							stream.startDataPacket();

							for(AMFObjChunk chunk:chunks)
							{
								stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								((NetConnection)conn).incrementMediaInBytes(chunk.len);
							}
						}
					}
					else
					{
						lastCID2 = -1;
					}
				}

				// Control, function and data messages are handled once their last chunk has
				// arrived.
				if (endOfObj && (type != IVHost.CONTENTTYPE_AUDIO) && (type != IVHost.CONTENTTYPE_VIDEO))
				{
					if (type == IVHost.CONTENTTYPE_SETCHUNKSIZE) // receive size
					{
						// The new chunk size is read from the start of the first chunk and stored
						// on the connection; it also applies to the chunks still left in this
						// call.
						if (firstChunk != null)
							chunkSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
						conn.setReceiveChunkSize(chunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(72 - 37, "") + chunkSize);
					}
					else if (type == 0x03)
					{
						int toType = 0;
						if (firstChunk != null)
							toType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
					}
					else if (type == 0x04)
					{
						int action = 0;
						if (firstChunk != null)
							action = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset, 2);
						
						if (action == 0x03) 
						{
							int sid = 0;
							int toType = 0;
							
							if (firstChunk != null)
							{
								// Event 3 carries a stream id at offset 2 and a value at offset 6.
								// A four-item AMF list ending with that value is built and run
								// through processFunctions as a type 0x14 request on this chunk
								// stream.
								sid = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
								toType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+6, 4);
							}						
							
							AMFDataList pingRespList = new AMFDataList();
							pingRespList.add(new AMFDataItem(FileChunk.getChars(27 * 53, "")));
														
							pingRespList.add(new AMFDataItem(0.0));
							pingRespList.add(new AMFDataItem());
							pingRespList.add(new AMFDataItem((double) toType));
							byte[] pingRespData = pingRespList.serialize();
							RequestFunction pingResp = new RequestFunction();
							pingResp.setSize(pingRespData.length);
							pingResp.setSrc(sid);
							pingResp.setType(0x14);
							pingResp.setTimecode(amfObj.getAbsTimecode());
							pingResp.setWmsNumber(cid);
							
							pingResp.addData(pingRespData, 0, pingRespData.length);
							
							List pingReqFunctions = new ArrayList();
							pingReqFunctions.add(pingResp);
							NetConnectionProcessFunctions.processFunctions(conn, pingReqFunctions);
						}
						else if (action == 0x06) 
						{
							byte[] pongRespData = {};

							int sid = 0;
							if (firstChunk != null)
								sid = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);						
						
							// Event 6 queues a response function with an empty payload on the
							// connection.
							ResponseFunction signal = new ResponseFunction(conn);
							signal.addBytes(pongRespData);
							conn.getRespFunctions().add(signal);
						}
						else if (action == 0x07) 
						{
							int sid = 0;
							if (firstChunk != null)
								sid = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
							// Event 7 reports a ping result for the stream id read at offset 2.
							conn.handlePingResult(sid, true);
						}
					}
					else if ((type == IVHost.CONTENTTYPE_FUNCTION) || (type == IVHost.CONTENTTYPE_FUNCTION3) || (type == IVHost.CONTENTTYPE_DATA) || (type == IVHost.CONTENTTYPE_DATA3) || (type == IVHost.CONTENTTYPE_SHAREDOBJECTS) || (type == IVHost.CONTENTTYPE_SHAREDOBJECTS3))
					{	
			        	// A non-positive message size closes the connection, but only on the first
			        	// error.
			        	RequestFunction partialFunction = (RequestFunction)partials.get(new Integer(cid));
			        	if (amfObj.getSize() <= 0)
			        	{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.valueOf("", 15 - 19) + type + Base64.valueOf("", 776 / 187) + amfObj.getSize());
							if (!error)
							{
								closeConnection(conn);
								error = true;
								break;
							}
			        	}

						boolean newFunction = (partialFunction == null);
						if (!newFunction)
							newFunction = true;

						if (newFunction)
						{
							// Header values are copied onto the function, and it is added to
							// reqFunctions only when the size is positive.
							partialFunction = new RequestFunction();
							partialFunction.setSize(amfObj.getSize());
							partialFunction.setSrc(amfObj.getSrc());
							partialFunction.setType(type);
							partialFunction.setTimecode(amfObj.getAbsTimecode());
							partialFunction.setWmsNumber(cid);
							partials.put(new Integer(cid), partialFunction);
							if (amfObj.getSize() > 0)
								reqFunctions.add(partialFunction);
						}

						if (partialFunction != null)
						{
							for(AMFObjChunk chunk:chunks)
								partialFunction.addData(chunk.buffer, chunk.offset, chunk.len);

							// The finished function is processed at once and then removed from
							// reqFunctions and the local map, so only unfinished ones are left to
							// save below.
							if (endOfObj)
							{
								List partialList = new ArrayList();
								partialList.add(partialFunction);
								NetConnectionProcessFunctions.processFunctions(conn, partialList);
								
								reqFunctions.remove(partialFunction);
								partials.remove(new Integer(cid));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(722 / 171, ""));
						}
					}
				}
				// Moves past the payload taken by this chunk; the loop stops once every byte is
				// used.
				readPos += reqSize;

				if (readPos >= dataSize)
					break;
			}

			// Unread bytes are kept for the next call together with tcID; if every byte was used
			// but a protocol-4 message is still open, only tcID is kept.
			if (readPos < dataSize)
			{
				conn.setLeftOverData(buf, readPos, dataSize - readPos, tcID);
			}
			else if (tcID >= 0)
			{
				conn.setLeftOverData(null, 0, 0, tcID);
			}

			// Functions still marked partial move to the connection, keyed by chunk stream id, and
			// are removed from reqFunctions.
			Iterator iter = reqFunctions.iterator();
			while (iter.hasNext())
			{
				RequestFunction func = (RequestFunction) iter.next();
				if (func.isPartial())
				{
					conn.addPartialFunction(new Integer(func.getWmsNumber()), func);
					iter.remove(); 
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(63 * 41, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, error or not, so rawBuf must not be used after this method
			// returns.
			rawBuf.release();
		}
	}
}
