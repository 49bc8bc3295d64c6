/*
 * Parses and writes WOWZ message headers, validates incoming messages, answers protocol commands,
 * and converts an RTMP chunk stream into WOWZ messages. parseHeader and writeHeader share one
 * big-endian layout: flags at 0, cid at 1, type at 5, src at 6, size at 10, and the timecode at 14
 * as 4 or 8 bytes. wrapWrite decodes RTMP chunk headers, opens each new message with sendStart and
 * writeHeader, copies its body, and closes it with sendStop. The message counters and messageOpen
 * are changed only inside synchronized methods.
 */
package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One side of a WOWZ connection: messages go out whole (a header that carries the full message size, then the
 * body), instead of being cut into RTMP chunks. Protocol messages (FLAG_PROTOCOL) carry a command in their
 * first body byte.
 */
public class WOWZSession
{
	public static final int MAXMESSAGESIZE = 16 * 1024 * 1024;
	public static final int PROTOCOLCMD_KEEPALIVE = 1;
	public static final int PROTOCOLCMD_VERSION = 2;
	public static final int RTMPCHUNKSIZE = 128;

	private int version = 0;
	private int peerVersion = 0;
	private int mode = 0;
	private long messagesIn = 0;
	private long messagesOut = 0;
	private boolean messageOpen = false;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.peerVersion = version;
		this.mode = mode;
	}

	public int getHeaderSize(byte flags)
	{
		// 18 is 1+4+1+4+4+4 bytes; the 8-byte timecode makes it 22.
		return ((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0) ? 22 : 18;
	}

	public WOWZHeader parseHeader(byte[] buf, int off, int len)
	{
		// Returns null when there is no flags byte or no full header yet, so the caller can wait
		// for more input.
		if (buf == null || len < 1 || off < 0 || off >= buf.length)
			return null;
		byte flags = buf[off];
		int headerSize = getHeaderSize(flags);
		// Both len and the end of buf are checked, because the header size depends on the flags
		// byte just read.
		if (len < headerSize || off + headerSize > buf.length)
			return null;

		WOWZHeader header = new WOWZHeader();
		header.flags = flags;
		header.readFlags();
		int pos = off + 1;
		header.cid = readInt(buf, pos);
		pos += 4;
		header.type = buf[pos] & 0xff;
		pos += 1;
		header.src = readInt(buf, pos);
		pos += 4;
		header.size = readInt(buf, pos);
		pos += 4;
		if ((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0)
			header.timecode = ((long)readInt(buf, pos) << 32) | (readInt(buf, pos + 4) & 0xFFFFFFFFL);
		else
			header.timecode = readInt(buf, pos) & 0xFFFFFFFFL;
		return header;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		// The layout follows header.flags, not the timecode value. If the timecode may exceed 32
		// bits, updateFlags must run first; otherwise only its low 32 bits are sent.
		byte flags = header.flags;
		int headerSize = getHeaderSize(flags);
		byte[] buf = new byte[headerSize];
		buf[0] = flags;
		writeInt(buf, 1, header.cid);
		buf[5] = (byte)(header.type & 0xff);
		writeInt(buf, 6, header.src);
		writeInt(buf, 10, header.size);
		if ((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0)
		{
			writeInt(buf, 14, (int)(header.timecode >> 32));
			writeInt(buf, 18, (int)header.timecode);
		}
		else
			writeInt(buf, 14, (int)header.timecode);
		out.write(buf);
		// Returns the number of header bytes written, which wrapWrite adds to its total.
		return headerSize;
	}

	/**
	 * Only marks a message as open; it writes nothing to out and adds 0 bytes.
	 */
	public synchronized int sendStart(OutputStream out)
	{
		messageOpen = true;
		return 0;
	}

	/**
	 * A message counts as sent only if sendStart opened it, so a repeated stop isn't counted
	 * twice.
	 */
	public synchronized int sendStop(OutputStream out)
	{
		if (messageOpen)
			messagesOut++;
		messageOpen = false;
		return 0;
	}

	public synchronized WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int off, int len)
	{
		// Every call counts as incoming, including messages then refused; the body arguments
		// aren't read here.
		messagesIn++;
		// A negative size, or one above MAXMESSAGESIZE (16 MiB), asks the caller to close.
		if (header.size < 0 || header.size > MAXMESSAGESIZE)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "message size out of range: " + header);
		if (header.cid < 0 || header.src < 0)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "bad channel or stream id: " + header);
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	public synchronized WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int off, int len)
	{
		if (len < 1)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "empty protocol message: " + header);

		// The command byte is read unsigned from the first body byte.
		int command = buf[off] & 0xff;
		switch (command)
		{
			case PROTOCOLCMD_KEEPALIVE:
				// A keepalive needs no answer, so the message is just skipped.
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_SKIP, null);
			case PROTOCOLCMD_VERSION:
				if (len < 3)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "short version message: " + header);
				// The version is the two big-endian bytes after the command; for example, 0x00
				// 0x01 gives 1.
				peerVersion = ((buf[off + 1] & 0xff) << 8) | (buf[off + 2] & 0xff);
				if (peerVersion < 1 || peerVersion > WOWZUtils.MAXVERSION)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "unsupported version: " + peerVersion);
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_SKIP, null);
			default:
				// Any command other than keepalive or version closes the connection.
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "unknown protocol command: " + command);
		}
	}

	/**
	 * Rewrites RTMP-chunked bytes (default chunk size) as WOWZ messages.
	 */
	public int wrapWrite(OutputStream out, byte[] buf, int off, int len) throws IOException
	{
		int written = 0;
		int pos = off;
		int end = off + len;
		// All three maps are local to one call and keyed by chunk stream id. They hold the last
		// header (for inheriting fields), the body bytes still due, and whether the extended
		// timestamp is in use.
		Map<Integer, WOWZHeader> lastHeaders = new HashMap<Integer, WOWZHeader>();
		Map<Integer, Integer> remaining = new HashMap<Integer, Integer>();
		Map<Integer, Boolean> extended = new HashMap<Integer, Boolean>();

		while (pos < end)
		{
			// fmt is the top two bits of the basic header and the chunk stream id is the low six.
			// Ids 0 and 1 mean that a 1- or 2-byte id follows.
			int fmt = (buf[pos] >> 6) & 0x03;
			int cid = buf[pos] & 0x3f;
			pos++;
			if (cid == 0)
			{
				// A header cut off at the end of the buffer stops the loop; those trailing bytes
				// are neither written nor counted.
				if (pos >= end)
					break;
				// For example, a following byte of 0x05 gives id 69.
				cid = 64 + (buf[pos] & 0xff);
				pos++;
			}
			else if (cid == 1)
			{
				if (pos + 1 >= end)
					break;
				// The two-byte form is little-endian: bytes 0x10 0x01 give 64 + 16 + 256 = 336.
				cid = 64 + (buf[pos] & 0xff) + ((buf[pos + 1] & 0xff) << 8);
				pos += 2;
			}

			Integer key = Integer.valueOf(cid);
			WOWZHeader last = lastHeaders.get(key);
			WOWZHeader header = new WOWZHeader();
			header.cid = cid;
			// Fields missing from shorter chunk headers are copied from the last header on this
			// id; if there is none, they stay zero.
			if (last != null)
			{
				header.type = last.type;
				header.src = last.src;
				header.size = last.size;
				header.timecode = last.timecode;
			}

			long timecode = header.timecode;
			// The message header is 11, 7, 3 or 0 bytes for fmt 0, 1, 2 and 3.
			int headerLen = fmt == 0 ? 11 : (fmt == 1 ? 7 : (fmt == 2 ? 3 : 0));
			if (pos + headerLen > end)
				break;
			if (fmt <= 2)
			{
				// The 3-byte field becomes the timecode for fmt 1 and 2 as well, but only fmt 0
				// marks it absolute.
				timecode = ((buf[pos] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8) | (buf[pos + 2] & 0xff);
				header.isTimecodeAbs = (fmt == 0);
			}
			if (fmt <= 1)
			{
				// The message length is 24-bit big-endian and the type is one unsigned byte.
				header.size = ((buf[pos + 3] & 0xff) << 16) | ((buf[pos + 4] & 0xff) << 8) | (buf[pos + 5] & 0xff);
				header.type = buf[pos + 6] & 0xff;
			}
			if (fmt == 0)
				header.src = (buf[pos + 7] & 0xff) | ((buf[pos + 8] & 0xff) << 8) | ((buf[pos + 9] & 0xff) << 16) | ((buf[pos + 10] & 0xff) << 24);
			pos += headerLen;

			// the extended timestamp follows a 0xffffff field, and is repeated in the type 3 chunks after it
			if (fmt <= 2)
				extended.put(key, Boolean.valueOf(timecode == 0xffffff));
			// For fmt 3, the 4 repeated bytes are skipped without being read, and the inherited
			// timecode is kept.
			if (Boolean.TRUE.equals(extended.get(key)))
			{
				if (pos + 4 > end)
					break;
				if (fmt <= 2)
					timecode = readInt(buf, pos) & 0xFFFFFFFFL;
				pos += 4;
			}
			header.timecode = timecode;

			Integer left = remaining.get(key);
			// A fmt 3 chunk with body still due on its id continues the open message. Any other
			// chunk starts a new message with a fresh header.
			boolean continuation = (fmt == 3 && left != null && left.intValue() > 0);
			int bodyLeft = continuation ? left.intValue() : header.size;
			// Each pass copies at most 128 bytes and never past the buffer end. For example, a
			// 300-byte message is copied in passes of 128, 128 and 44.
			int chunkLen = Math.min(bodyLeft, Math.min(RTMPCHUNKSIZE, end - pos));

			if (!continuation)
			{
				// Flags are rebuilt first, so a timecode beyond 32 bits gets the 22-byte header.
				header.updateFlags();
				written += sendStart(out);
				written += writeHeader(out, header);
			}
			if (chunkLen > 0)
			{
				out.write(buf, pos, chunkLen);
				written += chunkLen;
				pos += chunkLen;
			}
			bodyLeft -= chunkLen;
			remaining.put(key, Integer.valueOf(bodyLeft));
			// At zero left the message is closed. A zero-size message opens and closes in the same
			// pass.
			if (bodyLeft <= 0)
				written += sendStop(out);

			lastHeaders.put(key, header);
		}

		// The result counts header and body bytes written to out, not input bytes consumed.
		return written;
	}

	private static int readInt(byte[] buf, int pos)
	{
		// Big-endian and signed, so callers mask with 0xFFFFFFFFL when they need an unsigned
		// value.
		return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
	}

	private static void writeInt(byte[] buf, int pos, int value)
	{
		// Mirrors readInt: the most significant byte goes first.
		buf[pos] = (byte)((value >> 24) & 0xff);
		buf[pos + 1] = (byte)((value >> 16) & 0xff);
		buf[pos + 2] = (byte)((value >> 8) & 0xff);
		buf[pos + 3] = (byte)(value & 0xff);
	}
}
