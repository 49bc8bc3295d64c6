package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	/**
	 * These static accessors take any OutputStream. Other streams read as protocol 0 with no
	 * session, and setting on them does nothing.
	 */
	public static int getProtocol(OutputStream os)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream) os).protocol;
		return 0;
	}

	public static void setProtocol(OutputStream os, int protocol)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) os).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream os)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream) os).wowzSession;
		return null;
	}

	public static void setWOWZSession(OutputStream os, WOWZSession wowzSession)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) os).wowzSession = wowzSession;
	}

	/** Encrypts the written bytes in place; with a header the first byte (the tunnel's header byte) stays clear. */
	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean encryptHeader);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	/** Writes len bytes of buf from offset; off, queueId and lastMetaTS tell the caller's place in its own output. Returns the bytes written. */
	public abstract int write(byte[] buf, int offset, int len, int off, int queueId, int lastMetaTS);
}
