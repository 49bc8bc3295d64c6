package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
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
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	public static final long TIMEROLLOVERSLOP = 250;

	public static class ContentChunk
	{

		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.valueOf("Fpgb}jnKnr}z32\u0006\"0$h,!%&\b## *3%;<:ov", 16 + 36) + client.getClientId());
		
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{	
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction function) {
		if (function.isPartial()) {
			return;
		}
		List list = new ArrayList();
		list.add(function);				
		RequestProcessFunctions.processFunctions(vhost, client, list);
		functions.remove(function);
		client.touch();
	}

	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer ioBuffer, int ioBufferOffset, int iobufferLen, List functions) {

		int errorCount = 0;
		
		try
		{
			byte[] leftOverData = client.getLeftOverData();
			int leftOverChunkLen = client.getLeftOverMissing();
			int streamCID = client.getLeftOverCID();
			client.clearLeftOverData();

			ioBuffer.position(0);

			int bufferOffset = ioBufferOffset;
			byte[] buffer = ioBuffer.array();

			ContentChunk[] contentChunks = null;

			//check leftovers
			if (leftOverData != null)
			{
				if (leftOverChunkLen <= 0 || leftOverChunkLen > iobufferLen)
				{
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length + iobufferLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(buffer, bufferOffset, contentChunks[0].myData, leftOverData.length, iobufferLen);
				}
				else
				{
					int nChunks = 2;
					if (leftOverChunkLen >= iobufferLen)
						nChunks = 1;
					contentChunks = new ContentChunk[nChunks];

					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length + leftOverChunkLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(buffer, bufferOffset, contentChunks[0].myData, leftOverData.length, leftOverChunkLen);

					if (contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = bufferOffset + iobufferLen;
						contentChunks[1].myData = buffer;
						contentChunks[1].index = bufferOffset + leftOverChunkLen;
					}
				}
			}
			else	// no leftovers
			{
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = bufferOffset + iobufferLen;
				contentChunks[0].myData = buffer;
				contentChunks[0].index = bufferOffset;
			}

			// functions that have not been satisifed
			Map pendingFunctions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			Iterator iFPartial = partialFunctions.keySet().iterator();
			while (iFPartial.hasNext())
			{
				Integer cid = (Integer) iFPartial.next();
				pendingFunctions.put(cid, partialFunctions.get(cid));
				functions.add(partialFunctions.get(cid));
			}
			client.clearPartialFunctions();
			
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreamMap = null;
			if (appInstance != null)
				mediaStreamMap = appInstance.getStreams();
			int streamChunkSize = client.getReceiveChunkSize();

			IMediaStream dataStream = null;
			int lastPackageSrc = -1;
			AMFObj reqAmfObj = null;
			int lastReqAmfObjCId = -1;

			int lastRespAmfObjCId = -1;
			int index = 0;
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			for (int n = 0; n < contentChunks.length; n++)
			{
				index = contentChunks[n].index;
				byte[] buffer2 = contentChunks[n].myData;
				int bufferLen = contentChunks[n].myDataLen;

				int bytesNeeded;
				while (true)
				{
					int bufferOffsetSave = index;
					bytesNeeded = 0;
					int headerSize = 0;
					int reqAmfObjCId;
					int packetSrc;
					int packetType;

					if (protocol == 4)
					{
						WOWZHeader wowzHeader = null;
						if (streamCID >= 0)
						{
							reqAmfObjCId = streamCID;
							streamCID = -1;
						}
						else
						{
							wowzHeader = wowzSession.parseHeader(buffer2, index, bufferLen - index);
							if (wowzHeader == null)
								break;
							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							if (index+headerSize+Math.min(wowzHeader.size, 512) > bufferLen)
								break;
							index += headerSize;
							WOWZProtocolMsgResponse protMsgResp = wowzSession.handleMessage(wowzHeader, buffer2, index, Math.min(wowzHeader.size, 512));
							if (protMsgResp.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.valueOf("SJQ](Yxdxbm`|1wafzd7Ct\u007fho|yz]/\"Hmijnfn*hcc`jse{|z/6", 944/221) + protMsgResp.description);
								killConnection(vhost, client);
							}
							if (wowzHeader.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(wowzHeader, buffer2, index, Math.min(wowzHeader.size, 512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(1033/154, "QH_S*[~bz`s~~3qgdxj9Aknrjpcnn^*%Mndecek-m`~\u007fwp`|yy\"9") + protMsgResp.description);
									killConnection(vhost, client);
								}
								index += Math.min(wowzHeader.size, 512);
								continue;
							}
							reqAmfObjCId = wowzHeader.cid;
						}

						if (lastReqAmfObjCId != reqAmfObjCId)
						{
							reqAmfObj = reqAmfObjCId < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(reqAmfObjCId) : null;
							if (reqAmfObj == null)
							{
								reqAmfObj = new AMFObj(reqAmfObjCId, client.getObjectEncoding());
								while (reqAMFObjs.size() <= reqAmfObjCId)
									reqAMFObjs.add(null);
								reqAMFObjs.set(reqAmfObjCId, reqAmfObj);
							}
							lastReqAmfObjCId = reqAmfObjCId;
						}

						if (wowzHeader != null)
						{
							reqAmfObj.setSize(wowzHeader.size);
							reqAmfObj.setType(wowzHeader.type);
							reqAmfObj.setSrc(wowzHeader.src);
							if (wowzHeader.isTimecodeAbs)
								reqAmfObj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								reqAmfObj.incAbsTimecode(wowzHeader.timecode);
						}
						
						packetSrc = reqAmfObj.getSrc();
						packetType = reqAmfObj.getType();
						int nBytesInContainer = reqAmfObj.getSize() - reqAmfObj.getByteContainerLevel();
						if (nBytesInContainer < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.getChars(50 - -32, "'=?;9 6");
							String dataString = "";
							if (bufferOffsetSave >= 0)
							{
								int mylen = 128;
								if (mylen > bufferLen - bufferOffsetSave)
									mylen = bufferLen - bufferOffsetSave;
								if (mylen > 0)
									dataString = BufferUtils.encodeHexString(buffer2, bufferOffsetSave, mylen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-55 - -10, "\u001151v54690|.7%%aj (,#)<s") + client.getClientId() + ":" + flashVer + Base64.valueOf(",<", 1189/215) + headerSize + ":" +reqAmfObj.getByteContainerLevel()+":"+dataString);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							nBytesInContainer = 0;
						}
						
						bytesNeeded = nBytesInContainer;
						if (bytesNeeded > bufferLen - index)
						{
							bytesNeeded = bufferLen - index;
							streamCID = reqAmfObjCId;
						}
					}
					else
					{
						int mask = 0xC0; //11000000
						headerSize = 1;
						switch (buffer2[index] & mask)
						{
							case 0x00: //00xxxxxx
								headerSize = 12;
								break;

							case 0x40: //01xxxxxx
								headerSize = 8;
								break;

							case 0x80: //10xxxxxx
								headerSize = 4;
								break;

							case 0xC0: //11xxxxxx
								headerSize = 1;
								break;

							default:
								{
    								String flashVer = client.getFlashVer();
    								if (flashVer == null)
    									flashVer = Base64.valueOf("7-/+)0&", -52 - 10);
    								String dataString = "";
    								if (bufferOffsetSave >= 0)
    								{
    									int mylen = 128;
    									if (mylen > bufferLen - bufferOffsetSave)
    										mylen = bufferLen - bufferOffsetSave;
    									if (mylen > 0)
    										dataString = BufferUtils.encodeHexString(buffer2, bufferOffsetSave, mylen);
    								}
    								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.valueOf("Fdb'`lkoi\u007f.'s}{vza,", 674/158) +client.getClientId() + ":" + flashVer + Base64.valueOf("bvmf", 53*31) + (buffer2[index] & mask) + FileChunk.getChars(671/107, "/'") + dataString);
    								if (errorCount == 0)
    									errorCount = 1;
    								killConnection(vhost, client);
    								break;
								}
						}

						reqAmfObjCId = (buffer2[index] & 0x3F);
						
						int headerSizeExt = 0;
						int extSize = 0;
						if (reqAmfObjCId <= 1)
						{
							index++;
							
							headerSizeExt = reqAmfObjCId+1;
							extSize += headerSizeExt;
							if (index + extSize > bufferLen)
							{
								index = bufferOffsetSave;
								break;
							}

							reqAmfObjCId = BufferUtils.byteArrayToInt(buffer2, index, headerSizeExt, true);
							reqAmfObjCId += 64;
							index += (headerSizeExt-1);
						}

						if (lastReqAmfObjCId != reqAmfObjCId)
						{
							reqAmfObj = reqAmfObjCId < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(reqAmfObjCId) : null;
							if (reqAmfObj == null)
							{
								reqAmfObj = new AMFObj(reqAmfObjCId, client.getObjectEncoding());
								while (reqAMFObjs.size() <= reqAmfObjCId)
									reqAMFObjs.add(null);
								reqAMFObjs.set(reqAmfObjCId, reqAmfObj);
							}
							lastReqAmfObjCId = reqAmfObjCId;
						}
						
						if (index + headerSize + extSize > bufferLen)
						{
							index = bufferOffsetSave;
							break;
						}

						index += 1;
						long timecode = -1;

						if (headerSize >= 4)
						{
							timecode = BufferUtils.byteArrayToInt(buffer2, index, 3, false);
							reqAmfObj.setLongTimecode(timecode == 16777215L);
							index += 3;
						}

						if (headerSize >= 8)
						{
							int packetSize = BufferUtils.byteArrayToInt(buffer2, index, 3, false);
							index += 3;
							reqAmfObj.setSize(packetSize);
							int headerPacketType = buffer2[index] & 0xFF; //unsigned byte
							reqAmfObj.setType(headerPacketType);
							index += 1;
						}
						
						if (headerSize == 12)
						{
							int headerPacketSrc = BufferUtils.byteArrayToInt(buffer2, index, 4, true);
							reqAmfObj.setSrc(headerPacketSrc);
							index += 4;
						}

						if (reqAmfObj.isLongTimecode())
						{
							if (index + 4 > bufferLen)
							{
								index = bufferOffsetSave;
								break;
							}

							timecode = BufferUtils.byteArrayToLong(buffer2, index, 4, false);
							index += 4;
						}

						packetSrc = reqAmfObj.getSrc();
						packetType = reqAmfObj.getType();
						bytesNeeded = streamChunkSize;

						if (headerSize >= 4)
							reqAmfObj.clearByteContainer();
						
						int nBytesInContainer = reqAmfObj.getSize() - reqAmfObj.getByteContainerLevel();
						if (nBytesInContainer < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.valueOf("phlff}e", 762/147);
							String dataString = "";
							if (bufferOffsetSave >= 0)
							{
								int mylen = 128;
								if (mylen > bufferLen - bufferOffsetSave)
									mylen = bufferLen - bufferOffsetSave;
								if (mylen > 0)
									dataString = BufferUtils.encodeHexString(buffer2, bufferOffsetSave, mylen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-39-46, "Imi.m|~qx4f\u007fm}92xpt{q4{") + client.getClientId() + ":" + flashVer + FileChunk.getChars(31*19, "dt") + headerSize + ":" +reqAmfObj.getByteContainerLevel()+ ":" +dataString);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							nBytesInContainer = 0;
						}

						if (bytesNeeded > nBytesInContainer)
							bytesNeeded = nBytesInContainer;

						if (index + bytesNeeded > bufferLen)
						{
							bytesNeeded -= bufferLen - index;
							index = bufferOffsetSave;
							break;
						}
								
						if (timecode == -1)
							timecode = reqAmfObj.getTimecode();
						else
						{
							if (headerSize < 12 && !reqAmfObj.isLongTimecode())
								reqAmfObj.setTimecode(timecode);
						}

						if (reqAmfObj.isByteContainerEmpty())
						{
							long absTC = reqAmfObj.getAbsTimecode();
							String dataString = "";
							
							if (reqAmfObj.isLongTimecode())
							{
								reqAmfObj.setAbsTimecodeLong(timecode);
								FileChunk.getChars(22+107, "mmmc");
							}
							else if (headerSize == 12)
							{
								long currentTC = reqAmfObj.getAbsTimecode();
								long absTCMSB = currentTC & ~((long) 0xffffff);
								long absTCLSB = currentTC & ((long) 0xffffff);
								// 24-bit timecode wrapped around shortly before the high bits advanced
								if (absTCMSB > 0 && absTCLSB <= TIMEROLLOVERSLOP && timecode >= 16777216-TIMEROLLOVERSLOP)
								{
									long timecodeRollOver = absTCMSB - 16777216 + timecode;
									reqAmfObj.setAbsTimecodeLong(timecodeRollOver);
									FileChunk.getChars(98+29, "(ehpg");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.valueOf("\u00042),?((\r,0cdqp@drf2)~bahm`tt2quv}cjxyp&=qifm8", 3-13)  + absTCMSB + FileChunk.getChars(1190/184, "&t`fx\u007f6") + absTCLSB + FileChunk.getChars(122-96, ":uyj$") + timecode + FileChunk.getChars(83+75, ">~dk8") +timecodeRollOver);
								}
								else
								{
									reqAmfObj.setAbsTimecodeShort(timecode);

									if (absTC == 0)
										reqAmfObj.setTimecode(timecode);

									Base64.valueOf("kquih", -39-33);
								}
							}
							else
							{
								reqAmfObj.incAbsTimecode(timecode);
								Base64.valueOf("=;5", 55 - -61);
							}
						}
					}

					AMFObjChunk reqCIDchunk = null;
					
					long chunkSequenceNumber = client.incAndGetLastReqChunkCounter();

					List chunks = null;

					reqAmfObj.addChunk(buffer2, index, bytesNeeded);
					reqAmfObj.incByteContainerLevel(bytesNeeded);
					
					reqAmfObj.setChunkCounter(chunkSequenceNumber);

					boolean lastChunk = reqAmfObj.isByteContainerFull();
					
					if (lastChunk)
					{
						chunks = reqAmfObj.getChunks();
						if (chunks.size() > 0)
							reqCIDchunk = (AMFObjChunk)chunks.get(0);
						reqAmfObj.clearByteContainer();
						reqAmfObj.setLongTimecode(false);
					}

					if (chunkSequenceNumber % 100 == 0)
					{
						long totalPendingReadBytes = 0;						
						long pendingReadBytes = 0;
						long pendingReadMax = 0;
						eachReqAMFObj: for(Object o : reqAMFObjs) 
						{
							AMFObj obj = (AMFObj)o;
							if (obj == null)
								continue eachReqAMFObj;
							
							long byteContainerSize = obj.getByteContainerLevel();
							if (byteContainerSize <= 0)
								continue eachReqAMFObj;
							
							totalPendingReadBytes += byteContainerSize;
							
							if (obj.getChunkCounter() == chunkSequenceNumber)
								continue eachReqAMFObj;
							
							if (obj.getId() <= 63)
								continue eachReqAMFObj;
							
							long chunksBehind = chunkSequenceNumber - obj.getChunkCounter();
							if (chunksBehind > pendingReadMax)
								pendingReadMax = chunksBehind;
							
							pendingReadBytes += byteContainerSize;
						}
							
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maxPendingReadBytes>0 && pendingReadBytes > maxPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.getChars(53*49, "phlff}e");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(451/142, "Lr`t'ehrbaxc/btsw4woc}j:3\u007fqwznu8") + client.getClientId() + ":" + flashVer + FileChunk.getChars(785/247, "*>%r~xl0") + packetType + FileChunk.getChars(-40 - -21, "m=&*4h") + reqAmfObj.getSize() + FileChunk.getChars(-26 - -42, "0|skFpwsZ`n~o'") + pendingReadBytes + ">" +maxPendingReadBytes);
							killConnection(vhost, client);
						}
					}

					if (lastChunk)
					{
						if ((packetType == IVHost.CONTENTTYPE_AUDIO || packetType == IVHost.CONTENTTYPE_VIDEO || packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) && packetSrc > 0)
						{
							
							if (packetSrc != lastPackageSrc)
								dataStream = mediaStreamMap.getStream(client, packetSrc);
							
							if (dataStream != null)
							{
								IClient dataStreamClient = dataStream.getClient();
								if (dataStreamClient != null && dataStreamClient.getClientId() != client.getClientId())
									dataStream = null;
							}
							
							if (dataStream != null)
							{
								lastPackageSrc = packetSrc;
								int packetSize = reqAmfObj.getSize();
								if (packetType == IVHost.CONTENTTYPE_AUDIO)
								{
									dataStream.setAudioSize(packetSize);
									dataStream.setAudioTC(reqAmfObj.getAbsTimecode());
									dataStream.setHeaderSize(headerSize);
									dataStream.startAudioPacket();
									Iterator i = chunks.iterator();
									while (i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										dataStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO)
								{
									dataStream.setVideoSize(packetSize);
									dataStream.setVideoTC(reqAmfObj.getAbsTimecode());
									dataStream.setHeaderSize(headerSize);
									dataStream.startVideoPacket();
									Iterator i = chunks.iterator();
									while (i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										dataStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
								{
									dataStream.setDataType(packetType);
									dataStream.setDataSize(packetSize);
									dataStream.setDataTC(reqAmfObj.getAbsTimecode());
									dataStream.setHeaderSize(headerSize);
									dataStream.startDataPacket();
									Iterator i = chunks.iterator();
									while (i.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) i.next();
										dataStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}																		
								}
								int nBytes = packetSize + headerSize + packetSize / streamChunkSize;
								client.incrementMediaInBytes(nBytes);
								dataStream.incrementMediaInBytes(nBytes);
							}
							else
							{
								lastPackageSrc = -1;
							}
						}

						
						if (packetType == IVHost.CONTENTTYPE_AUDIO)
						{
							// audio was handled above
						}
						else if (packetType == IVHost.CONTENTTYPE_VIDEO)
						{
							// video was handled above
						}
						else if (packetType == IVHost.CONTENTTYPE_SETCHUNKSIZE)
						{
							// Set Chunk Size
							if (reqCIDchunk != null)
							{
								int requestedChunkSize = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset);
								if (requestedChunkSize > 0)
									streamChunkSize = requestedChunkSize;
							}

							client.setReceiveChunkSize(streamChunkSize);
						}
						else if (packetType == 0x03)
						{
							// Bytes read
							int bytesReceived = 0;
							if (reqCIDchunk != null)
								BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset);
						}
						else if (packetType == 0x04)
						{
							// User Control Message
							int controlType = 0;
							if (reqCIDchunk != null)
								controlType = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset, 2);

							if (controlType == 3)
							{
								// Set Buffer Length
								int streamID = 0;
								int bufferLength = 0;
								if (reqCIDchunk != null)
								{
									streamID = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset + 2, 4);
									bufferLength = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset + 6, 4);
								}

								if (streamID == 0)
								{
									client.setBufferTime(bufferLength);
								}
								else
								{
									AMFDataList list0 = new AMFDataList();
									list0.add(new AMFDataItem(Base64.valueOf("paqDrnooyXdcj", 460/140)));
									list0.add(new AMFDataItem(0D));
									list0.add(new AMFDataItem());
									list0.add(new AMFDataItem((double) bufferLength));
									byte[] dataBytes = list0.serialize();
									RequestFunction amfFunction = new RequestFunction();
									amfFunction.setSize(dataBytes.length);
									amfFunction.setSrc(streamID);
									amfFunction.setType(0x14);
									amfFunction.setTimecode(reqAmfObj.getAbsTimecode());
									amfFunction.setWmsNumber(reqAmfObjCId);
									amfFunction.addData(dataBytes, 0, dataBytes.length);
									functions.add(amfFunction);
									flushFunction(vhost, client, functions, amfFunction);
									
								}
							}
							else if (controlType == 6)
							{
								// Ping Request
								int timeStamp = 0;
								if (reqCIDchunk != null)
									timeStamp = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset + 2, 4);

								byte[] testData = new byte[] { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte) (0xFF & (timeStamp >> 24)), (byte) (0xFF & (timeStamp >> 16)), (byte) (0xFF & (timeStamp >> 8)), (byte) (0xFF & timeStamp) };

								ResponseFunction temp = new ResponseFunction(client);
								temp.addBytes(testData);
								client.getRespFunctions().add(temp);

							}
							else if (controlType == 7)
							{
								// Ping Response
								int timeStamp = 0;
								if (reqCIDchunk != null)
									timeStamp = BufferUtils.byteArrayToInt(reqCIDchunk.buffer, reqCIDchunk.offset + 2, 4);

								client.handlePingResult(timeStamp, true);
							}

						}
						else if (packetType == IVHost.CONTENTTYPE_FUNCTION || packetType == IVHost.CONTENTTYPE_FUNCTION3 || packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3 || packetType == IVHost.CONTENTTYPE_SHAREDOBJECTS || packetType == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
						{
							Integer chunkID = Integer.valueOf(reqAmfObjCId);
							RequestFunction amfFunction = (RequestFunction) pendingFunctions.get(chunkID);
							if (reqAmfObj.getSize() <= 0)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = Base64.valueOf("(04nnum", 25*5);
								String dataString = "";
								if (bufferOffsetSave >= 0)
								{
									if (reqCIDchunk != null)
									{
										dataString = BufferUtils.encodeHexString(reqCIDchunk.buffer, reqCIDchunk.offset, reqCIDchunk.len);
									}
								}

								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(47*37, "\u0011)?!o#8(60u0\"6:.233~w#-+&*1|") + client.getClientId() + ":" + flashVer + FileChunk.getChars(3*37, "fjq&*$0l") + packetType + Base64.valueOf("#wl|b2", 52+79) + reqAmfObj.getSize() + ":" + dataString);
								if (errorCount == 0)
									errorCount = 1;
								killConnection(vhost, client);
							}
							boolean newChunkID = (amfFunction == null);
							if (newChunkID == false)
								newChunkID = true;
							if (newChunkID)
							{
								amfFunction = new RequestFunction();
								amfFunction.setSize(reqAmfObj.getSize());
								amfFunction.setSrc(reqAmfObj.getSrc());
								amfFunction.setType(packetType);
								amfFunction.setTimecode(reqAmfObj.getAbsTimecode());
								amfFunction.setWmsNumber(reqAmfObjCId);
								amfFunction.setHeaderSize(headerSize);

								pendingFunctions.put(chunkID, amfFunction);
								if (reqAmfObj.getSize() > 0)
									functions.add(amfFunction);
							}

							if (amfFunction != null)
							{
								Iterator i = chunks.iterator();
								while (i.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) i.next();
									amfFunction.addData(chunk.buffer, chunk.offset, chunk.len);
								}

								if (lastChunk)
								{
									pendingFunctions.remove(chunkID);
								}

								flushFunction(vhost, client, functions, amfFunction);

							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-4+61, "_ou\u007fiwp.a/*76/)/"));
								if (errorCount == 0)
									errorCount = 1;
							}

						}

					}

					index += bytesNeeded;
					if (index >= bufferLen)
						break;
				}

				if (index < bufferLen)
				{
					client.setLeftOverData(buffer2, index, bufferLen - index, bytesNeeded, streamCID);
				}
				else if (streamCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, streamCID);
				}
			}
			
			Iterator i = functions.iterator();
			while(i.hasNext()) {
				RequestFunction requestFunction = (RequestFunction)i.next();
				if (requestFunction.isPartial())
				{
					client.addPartialFunction(new Integer(requestFunction.getWmsNumber()), requestFunction);
					i.remove();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.valueOf("47)$-:9\u0005)5:\u001d5 '6'!lw=+(4.g~", -60 - -32) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			ioBuffer.release();
		}
	}
}
