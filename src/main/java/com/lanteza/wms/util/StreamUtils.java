/*
 * Loads stream type definitions from XML into a StreamList. It also writes one media message to an
 * output stream, either as RTMP chunks or, when getProtocol returns 4, through the stream's WOWZ
 * session. packetOutput and directOutput decide whether the timecode must be absolute, then share
 * writeMessage. writeMessage records timecode, size, type and source in the chunk stream's AMFObj
 * so the next message can send a delta. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/** Reads the stream types: each Streams/Stream element with Name, Description, BaseClass, PlayClass and Properties/Property. */
	public static void loadConfigFile(StreamList streamList, String filePath)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).debug("StreamUtils.loadConfigFile: " + filePath);
		try
		{
			// External general and parameter entities are turned off and entity references left
			// unexpanded, so the config cannot pull in outside content.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			Document xmlDoc = documentBuilderFactory.newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression streamExpr = xpath.compile("//Streams/Stream");
			// Relative path, evaluated against each Stream element in the loop.
			XPathExpression propExpr = xpath.compile("Properties/Property");

			NodeList streamNodes = (NodeList) streamExpr.evaluate(xmlDoc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < streamNodes.getLength(); i++)
			{
				Element streamElt = (Element) streamNodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(streamElt, "Name");
				Node baseClassNode = XMLUtils.getNodeByTagName(streamElt, "BaseClass");
				Node playClassNode = XMLUtils.getNodeByTagName(streamElt, "PlayClass");
				// A Stream missing Name or BaseClass is skipped; PlayClass is optional and becomes
				// null.
				if (nameNode == null || baseClassNode == null)
					continue;

				String name = XMLUtils.getNodeValue(nameNode);
				StreamItem streamDef = new StreamItem(name, XMLUtils.getNodeValue(baseClassNode), playClassNode == null ? null : XMLUtils.getNodeValue(playClassNode));
				streamList.getStreamDefs().put(name, streamDef);

				Node descrNode = XMLUtils.getNodeByTagName(streamElt, "Description");
				if (descrNode != null)
					streamDef.setDescription(XMLUtils.getNodeValue(descrNode));

				WMSProperties properties = streamDef.getProperties();
				NodeList propNodes = (NodeList) propExpr.evaluate(streamElt, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, properties);

				WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamDef.toString());
			}
		}
		catch (Exception e)
		{
			// Definitions stored before a failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile[" + filePath + "]: " + e.toString());
		}
	}

	/** Sends a media packet on the track's chunk stream; the timecode is absolute. Returns the bytes written. */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket packet, long timecode, AMFObj trackObj, byte[] workBuffer, int maxChunkSize, boolean referenceWrite)
	{
		// Absolute when the track has sent nothing or time ran backwards: last 5000, now 4990
		// would give a negative delta.
		boolean useAbs = trackObj.isNew() || timecode < trackObj.getAbsTimecode();
		return writeMessage(os, packet.getData(), 0, packet.getSize(), packet.getType(), stream.getSrc(), timecode, useAbs, trackObj, workBuffer, maxChunkSize, referenceWrite);
	}

	/**
	 * Sends one message (packetHeader: type, size, timecode) with the given payload on the chunk stream;
	 * with isAbsolute the timecode goes in a full header. Returns the bytes written.
	 */
	public static int directOutput(byte[] data, int[] packetHeader, boolean isAbsolute, int src, OutputStream os, AMFObj chunkObj, byte[] chunkBuffer, int chunkSize)
	{
		// Read as unsigned 32 bits, so -1 becomes 4294967295.
		long timecode = packetHeader[2] & 0xFFFFFFFFL;
		boolean useAbs = isAbsolute || chunkObj.isNew() || timecode < chunkObj.getAbsTimecode();
		// Payload is capped at the array length: a header size of 300 with 200 bytes sends 200;
		// null data sends the header alone.
		int size = data == null ? 0 : Math.min(packetHeader[1], data.length);
		return writeMessage(os, data, 0, size, packetHeader[0], src, timecode, useAbs, chunkObj, chunkBuffer, chunkSize, false);
	}

	private static int writeMessage(OutputStream os, byte[] data, int offset, int size, int type, int src, long timecode, boolean useAbs, AMFObj chunkObj, byte[] workBuffer, int maxChunkSize, boolean referenceWrite)
	{
		int sent = 0;
		try
		{
			int cid = chunkObj.getId();
			// a full (type 0) header carries the absolute timecode
			if (chunkObj.getSrc() != src)
				useAbs = true;
			// Otherwise the delta: last 1000, now 1040 gives 40.
			long time = useAbs ? timecode : timecode - chunkObj.getAbsTimecode();
			boolean fullHeader = useAbs;

			// State is updated before writing, so the next delta is taken from this timecode even
			// if the write fails.
			chunkObj.setAbsTimecodeLong(timecode);
			chunkObj.setNew(false);
			chunkObj.setSize(size);
			chunkObj.setType(type);
			chunkObj.setTimecode(useAbs ? 0 : time);
			chunkObj.setLastSentAbsTimecode(useAbs);
			chunkObj.setSrc(src);

			IFasterByteArrayWriteReference writeReference = null;
			if (referenceWrite && os instanceof IFasterByteArrayWriteReference)
				writeReference = (IFasterByteArrayWriteReference) os;

			// This path sends the payload in one piece, with no chunking, between the session's
			// start and stop output, all counted in sent.
			if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = time;
				header.isTimecodeAbs = useAbs;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				sent += wowzSession.sendStart(os);
				sent += wowzSession.writeHeader(os, header);
				if (size > 0)
				{
					if (writeReference != null)
						writeReference.write(data, offset, size, true);
					else
						os.write(data, offset, size);
					sent += size;
				}
				sent += wowzSession.sendStop(os);
				return sent;
			}

			// 18 bytes covers the largest header: 3 basic, 11 for the type 0 message header, 4 for
			// the extended timestamp.
			if (workBuffer == null || workBuffer.length < 18)
				workBuffer = new byte[18];
			// A non-positive chunk size falls back to 128.
			if (maxChunkSize <= 0)
				maxChunkSize = 128;

			// The 24-bit field stops below 0xFFFFFF, which instead signals a 4-byte timestamp
			// after the header: 20000000 writes 0xFFFFFF, then 01 31 2D 00.
			boolean extendedTimestamp = time >= 0xFFFFFFL;
			long time24 = extendedTimestamp ? 0xFFFFFFL : time;

			// basic header, then the message header: type 0 (12 bytes) or type 1 (8 bytes)
			int pos = writeBasicHeader(workBuffer, cid, fullHeader ? 0 : 1);
			workBuffer[pos++] = (byte) (time24 >> 16);
			workBuffer[pos++] = (byte) (time24 >> 8);
			workBuffer[pos++] = (byte) time24;
			// Size is 24-bit big endian: 300 gives 00 01 2C.
			workBuffer[pos++] = (byte) (size >> 16);
			workBuffer[pos++] = (byte) (size >> 8);
			workBuffer[pos++] = (byte) size;
			workBuffer[pos++] = (byte) type;
			if (fullHeader)
			{
				// the message stream id is little endian
				workBuffer[pos++] = (byte) src;
				workBuffer[pos++] = (byte) (src >> 8);
				workBuffer[pos++] = (byte) (src >> 16);
				workBuffer[pos++] = (byte) (src >> 24);
			}
			if (extendedTimestamp)
				pos = writeExtendedTimestamp(workBuffer, pos, time);
			os.write(workBuffer, 0, pos);
			sent += pos;

			int written = 0;
			// A size of 0 writes the header alone.
			while (written < size)
			{
				// Later chunks carry only a type 3 basic header, plus the extended timestamp again
				// when the first had one. Size 300, chunk 128, cid 4: 12 header bytes, 128, 0xC4,
				// 128, 0xC4, 44, so 314 sent.
				if (written > 0)
				{
					int hpos = writeBasicHeader(workBuffer, cid, 3);
					if (extendedTimestamp)
						hpos = writeExtendedTimestamp(workBuffer, hpos, time);
					os.write(workBuffer, 0, hpos);
					sent += hpos;
				}
				int len = Math.min(maxChunkSize, size - written);
				if (writeReference != null)
					writeReference.write(data, offset + written, len, true);
				else
					os.write(data, offset + written, len);
				written += len;
				sent += len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.writeMessage: " + e.toString());
		}
		return sent;
	}

	/**
	 * Puts fmt in the top two bits and encodes the chunk stream id in one, two or three bytes.
	 */
	private static int writeBasicHeader(byte[] buf, int cid, int fmt)
	{
		// cid 5 with fmt 1 gives 0x45.
		if (cid < 64)
		{
			buf[0] = (byte) ((fmt << 6) | cid);
			return 1;
		}
		// 64 to 319: low bits 0, then cid-64; cid 100 gives 36 in the second byte.
		if (cid < 320)
		{
			buf[0] = (byte) (fmt << 6);
			buf[1] = (byte) (cid - 64);
			return 2;
		}
		// Above that: low bits 1, then cid-64 low byte first; cid 400 gives 0x50, 0x01.
		buf[0] = (byte) ((fmt << 6) | 1);
		buf[1] = (byte) (cid - 64);
		buf[2] = (byte) ((cid - 64) >> 8);
		return 3;
	}

	private static int writeExtendedTimestamp(byte[] buf, int pos, long time)
	{
		buf[pos++] = (byte) (time >> 24);
		buf[pos++] = (byte) (time >> 16);
		buf[pos++] = (byte) (time >> 8);
		buf[pos++] = (byte) time;
		return pos;
	}
}
