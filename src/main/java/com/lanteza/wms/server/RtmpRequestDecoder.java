/*
 * Decodes incoming requests for a MINA demultiplexing codec, keeping per-connection state in an
 * RtmpSessionInfo session attribute. On first contact, decodable() picks the connection's protocol
 * from its first four bytes. For the header-bearing protocols it then uses parseHeader() to read a
 * header ending in CR LF CR LF, and waits until the body or chunked data is complete. decode()
 * builds an RtmpRequestMessage from the session state through fillMessage(), which lets the
 * message refine the protocol and then clears the parsed header. decodable() must run before
 * decode() for each request, because decode() reads only what decodable() stored.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder
    extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Holds four-byte tokens, one per distinct string in the constructor's list; a connection
	 * whose first four input bytes pack to one of these gets protocol 32, otherwise 1.
	 */
	List<Integer> methodTokens = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		String tmpMethodStrs[] = new String[] {
			Base64.valueOf("", 32 - -10), FileChunk.getChars(21 * 27, ""),
			Base64.valueOf("", 1222 / 189), FileChunk.getChars(227 / 64, ""),
			Base64.valueOf("", 898 / 229), Base64.valueOf("", 20 - 16), Base64.valueOf("", 51 + 104),
			Base64.valueOf("", 39 - 23), Base64.valueOf("", 57 + 68),
			FileChunk.getChars(-21 - 43, ""), FileChunk.getChars(59 * 3, ""),
			FileChunk.getChars(31 * 41, ""), Base64.valueOf("", 653 / 116),
			Base64.valueOf("", -62 - 51), FileChunk.getChars(72 - 19, ""),
			FileChunk.getChars(69 + 43, ""),
			Base64.valueOf("", -65 - 3), FileChunk.getChars(81 - 53, ""),
			FileChunk.getChars(37 * 3, ""),
			Base64.valueOf("", 58 + 90), FileChunk.getChars(1 - -33, ""),
			Base64.valueOf("", -53 - -52),
			FileChunk.getChars(107 + 122, ""),
			Base64.valueOf("", 805 / 252), Base64.valueOf("", 51 - -43),
			FileChunk.getChars(35 * 51, ""),
			Base64.valueOf("", 113 - 77), Base64.valueOf("", 1054 / 152),
			FileChunk.getChars(852 / 193, "") };

		// Each string is brought to exactly four characters: longer ones are cut and shorter ones
		// padded with spaces, so "AB" becomes "AB  ".
		for (int i = 0; i < tmpMethodStrs.length; i++)
		{
			String tmpMethodStr = tmpMethodStrs[i];

			if (tmpMethodStr.length() > 4)
				tmpMethodStr = tmpMethodStr.substring(0, 4);
			
			while (tmpMethodStr.length() < 4)
				tmpMethodStr += " ";
			
			// pack the first four bytes into an int token
			byte b[] = tmpMethodStr.getBytes();
			int token = 0;

			// Packs bytes big-endian, so bytes 0x01 0x02 0x03 0x04 give 0x01020304; decodable()
			// packs the first four input bytes the same way so the two can be compared.
			for (int j = 0; j < b.length; j++)
				token = (token << 8 | (byte) (b[j] & 0xFF));

			Integer tokenObj = new Integer(token);

			// Strings sharing the same first four characters yield one token, so the list holds no
			// duplicates.
			if (!methodTokens.contains(tokenObj))
				methodTokens.add(tokenObj);
		}
	}

	/**
	 * Runs when the session ends; it only logs a fixed message and writes nothing to the output.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.valueOf("", 760 / 115));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{		
		try
		{
			
			// Assumes the session already carries an RtmpSessionInfo; if the attribute is absent
			// the next call throws, and the catch below turns that into NOT_OK.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(504 / 149, ""));
	
			int protocol = rtmpSessionInfo.getProtocol();

			// protocol not yet known: decide from the first four bytes
			if (protocol == 0)
			{
				// Fewer than four bytes cannot be classified, so the protocol stays 0 and this
				// check repeats on the next call.
				if (in.limit() < 4)
				{
					return MessageDecoderResult.NEED_DATA;
				}
	
				int token = 0;
				
				// Uses absolute get(i), so peeking at the bytes does not move the buffer position.
				for (int i = 0; i < 4; i++)
					token = (token << 8 | (byte) (in.get(i) & 0xFF));
	
				if (methodTokens.contains(new Integer(token)))
					protocol = 32;
				else
					protocol = 1;
	
				// The choice is stored once per session; later calls skip this block and go
				// straight to the switch.
				rtmpSessionInfo.setProtocol(protocol);
			}	
	
			switch (protocol)
			{
				// Protocols 1 and 4 treat whatever has arrived as one message, with the current
				// limit as content length.
				case 1:
				case 4:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 3:
				case 32:
				case 33:
				case 37:
	
					// A chunked body continuing from an earlier call is scanned from offset 0
					// because no header precedes it in this buffer. Result 0 or 3 marks the
					// message done, 2 asks for more data, and any other value falls through to OK
					// with the current limit as length.
					if (rtmpSessionInfo.inChunkedMessage())
					{
						switch (rtmpSessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case 0:
							case 3:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
	
						rtmpSessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					else
					{
						// parseHeader() sets nothing until a CR LF CR LF terminator has arrived,
						// so gotHeader() stays false and the call ends in NEED_DATA below.
						if (!rtmpSessionInfo.gotHeader())
							parseHeader(session, in);
						if (rtmpSessionInfo.gotHeader() && rtmpSessionInfo.inChunkedMessage())
						{
							// Chunk scanning starts after the header bytes, at the header length
							// parseHeader() recorded.
							switch (rtmpSessionInfo.getChunkedInfo().processBytes(in, rtmpSessionInfo.getHeaderLength()))
							{
								case 0:
								case 3:
									rtmpSessionInfo.setChunkedMsgDone(true);
									break;
								case 2:
									return MessageDecoderResult.NEED_DATA;
							}
						}
						// Re-read because parseHeader() may have switched the protocol to 38 or
						// 39.
						int tmpProtocol = rtmpSessionInfo.getProtocol();
	
						// Once a header is seen, the request is ready when the buffer holds at
						// least the request size; for 38 and 39 it is ready regardless of size,
						// since parseHeader() set their length to the whole buffer.
						if (rtmpSessionInfo.gotHeader() && (in.limit() >= rtmpSessionInfo.getReqSize() || (tmpProtocol == 38 || tmpProtocol == 39)))
						{
							return MessageDecoderResult.OK;
						}
	
						return MessageDecoderResult.NEED_DATA;
					}
	
				case 34:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
	
				case 38:
				case 39:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 40:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
					
			}
		}
		catch(Exception e)
		{
			// Any failure is printed and reported as NOT_OK, including a non-numeric length header
			// thrown from parseHeader().
			e.printStackTrace();
		}
		
		// Also reached for protocol values the switch does not list.
		return MessageDecoderResult.NOT_OK;
	}

	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		int limit = in.limit();
		int i;
		// Finds the first CR LF CR LF and stops with i at its start, so a terminator at index 40
		// gives a 44-byte header.
		finddrdn: for (i = 0; i < limit; i++)
		{
			if (in.get(i) == 0x0D && i + 3 < limit && (in.get(i) == 0x0D && in.get(i + 1) == 0x0A && in.get(i + 2) == 0x0D) && in.get(i + 3) == 0x0A)
				break finddrdn;
		}

		// no complete header yet
		if (i >= limit)
			return;

		int headLength = i + 4;
		byte b[] = new byte[headLength];
		// Relative read: copies the header bytes from the current position and advances the
		// position past them.
		in.get(b);

		String headerString = new String(b);

		// remove leading line feeds
		while (headerString.length() > 0)
		{
			String c = headerString.substring(0, 1);
			if (c.equals("\n") || c.equals("\r") )
			{
				headerString = headerString.substring(1);
				if (headerString.length() == 0) break;
			}
			else
			{
				break;
			}
		}

		// Line endings are normalised to LF; the empty lines a CR LF pair produces are skipped in
		// the loop below.
		headerString = headerString.replace(Base64.valueOf("", 21 * 39), "\n");
		headerString = headerString.replace("\r", "\n");

		String lines[] = headerString.split("\n");
		// Despite its name, this holds the value of the length header and is later stored as
		// content length; headLength is the header's byte count.
		int headerLength = 0;

		boolean chunkedMsg = false;

		// Defaults used when the request line or headers omit a field; userAgent stays null if no
		// matching header appears.
		String path = "";
		String method = "";
		String protocolStr = Base64.valueOf("", 11 + 90);
		String userAgent = null;
		String contentType = "";
		String accept = "";

		for (int l = 0; l < lines.length; l++)
		{
			if (lines[l].length() == 0)
				continue;
			if (l == 0)
			{
				// request line: method, path, protocol
				String fta[] = lines[l].split(" ");
				// Missing tokens keep their defaults, so a one-word request line leaves path empty
				// and the protocol string at its default.
				if (fta.length > 0)
					method = fta[0];
				if (fta.length > 1)
				{
					path = fta[1];
					if (path.length() >= 1)
					{
						if (path.startsWith(""))
							path = path.substring(1);
					}
				}
				if (fta.length > 2)
					protocolStr = fta[2];
			}
			else
			{
				// A header line counts only when the separator splits it into exactly two parts;
				// other lines are ignored.
				String va[] = lines[l].split(Base64.valueOf("", 59 * 59));
				if (va.length == 2)
				{
					if (va[0].equalsIgnoreCase(Base64.valueOf("", 701 / 179)))
					{
						// parseInt throws on a malformed value, which aborts parsing before any
						// session field is set.
						headerLength = Integer.parseInt(va[1]);
					}
					else if (va[0].equalsIgnoreCase(Base64.valueOf("", 31 * 43)))
					{
						userAgent = va[1];
					}
					else if (va[0].equalsIgnoreCase(FileChunk.getChars(49 - -56, "")))
					{
						contentType = va[1];
					}
					else if (va[0].equalsIgnoreCase(FileChunk.getChars(59 * 45, "")))
					{
						accept = va[1];
					}
					else if (va[0].equalsIgnoreCase(Base64.valueOf("", 25 + 91)))
					{
						if (va[1].toLowerCase().indexOf(Base64.valueOf("", 67 + 91)) >= 0)
							chunkedMsg = true;
					}
				}
			}
		}

		// Session fields are written only after the whole header has parsed.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 63 * 27));

		rtmpSessionInfo.setHeaderLength(headLength);
		rtmpSessionInfo.setContentLength(headerLength);
		rtmpSessionInfo.setPath(path);
		rtmpSessionInfo.setUserAgent(userAgent);
		rtmpSessionInfo.setProtocolStr(protocolStr);
		rtmpSessionInfo.setContentType(contentType);
		rtmpSessionInfo.setAccept(accept);
		rtmpSessionInfo.setMethod(method);

		// Chunk tracking is attached only when the method matches and the transfer header
		// contained the expected substring, compared in lower case.
		if (method.equalsIgnoreCase(Base64.valueOf("", 41 * 27)) )
		{
			if (chunkedMsg)
			{
				rtmpSessionInfo.setChunkedInfo(new RtmpChunkedInfo());
			}
		}

		// requests handled without a separate header
		if (contentType.equals(Base64.valueOf("", 1542 / 228)) && method.equals(FileChunk.getChars(-8 - 33, "")))
		{
			// Both special shapes set header length 0 and content length to the full buffer limit,
			// so fillMessage() treats the entire buffer as body.
			rtmpSessionInfo.setProtocol(39);
			rtmpSessionInfo.setHeaderLength(0);
			rtmpSessionInfo.setContentLength(limit);
			return;
		}

		if (accept.equals(FileChunk.getChars(-3 - 57, "")) && method.equals(FileChunk.getChars(-8 - 30, "")))
		{
			rtmpSessionInfo.setProtocol(38);
			rtmpSessionInfo.setHeaderLength(0);
			rtmpSessionInfo.setContentLength(limit);
			return;
		}
	}

	/**
	 * Reports only OK or NEED_DATA; a failure inside fillMessage() surfaces as NEED_DATA rather
	 * than as an exception.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage message;

		message = decodeMessage(session, in);
		if (message == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(message);
		}

		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (fillMessage(session, in, message))
			return message;
		return null;
	}

	/**
	 * Copies what decodable() stored in the session into the message, so the message reflects the
	 * header parsed for this request.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		boolean success = true;

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(70 + 45, ""));

			int protocol = rtmpSessionInfo.getProtocol();

			message.setProtocol(protocol);
			message.setSSL(rtmpSessionInfo.isSSL());
			message.setSessionInfo(rtmpSessionInfo);
			message.setHeaderLength(rtmpSessionInfo.getHeaderLength());
			message.setContentLength(rtmpSessionInfo.getContentLength());
			message.setUserAgent(rtmpSessionInfo.getUserAgent());
			message.setProtocolStr(rtmpSessionInfo.getProtocolStr());
			message.setContentType(rtmpSessionInfo.getContentType());
			message.setAccept(rtmpSessionInfo.getAccept());
			message.setMethod(rtmpSessionInfo.getMethod());
			message.setPath(rtmpSessionInfo.getPath());


			// The message keeps this same buffer as its body, so acquire() raises its reference
			// count to keep it alive after the codec releases its own reference.
			in.acquire();
			message.setBody(in);

			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean chunkedMsg = rtmpSessionInfo.inChunkedMessage();

					message.setChunkedMsg(chunkedMsg);

					// Header decoding is skipped only for chunked continuation data that arrived
					// without a header (header length 0).
					if (!chunkedMsg || rtmpSessionInfo.getHeaderLength() > 0)
					{
						message.decodeHeader(rtmpSessionInfo.getVHost(), rtmpSessionInfo.getUserAgent(), rtmpSessionInfo.getServer() != null ? rtmpSessionInfo.getServer().getUserAgents() : null, rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());

						// decodeHeader() may change the protocol, and the session adopts the new
						// value so later calls on this connection use it.
						rtmpSessionInfo.setProtocol(message.getProtocol());
						rtmpSessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());

						if (message.getProtocol() == 3)
						{
							// Only a positive client id overwrites the session's id; the message's
							// default of -1 leaves it untouched.
							int clientId = message.getClientId();
							if (clientId > 0)
								rtmpSessionInfo.setClientId(clientId);
						}
					}
					break;
				}

				case 34:
				case 38:
				case 39:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
	
				case 40:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
			}

			// Marks the whole buffer as consumed.
			in.position(in.limit());

			// Clears the per-request header state so the next request on this session goes through
			// parseHeader() again.
			rtmpSessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// Any exception yields false, which decode() maps to NEED_DATA.
			success = false;

		}
		return success;
	}
}
