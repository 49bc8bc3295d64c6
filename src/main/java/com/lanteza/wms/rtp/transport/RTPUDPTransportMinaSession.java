/*
 * Wraps a MINA IoSession so RTP code can send datagrams through it, counting each send on the
 * associated RTPUDPHandler; until init supplies a session, write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] data, int offset, int size, SocketAddress destAddr)
	{
		try
		{
			if (session != null)
			{				
				// destAddr is used only for a BroadcastIoSession; otherwise it is ignored and data
				// goes to the session's own peer.
				if(destAddr != null && session instanceof BroadcastIoSession)					
					((BroadcastIoSession)session).write(ByteBuffer.wrap(data, offset, size), destAddr);
				else
					session.write(ByteBuffer.wrap(data, offset, size));
				// The count rises once write returns without throwing, not on delivery, and not
				// when the write throws.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.getChars(11 * 3, "") + e.toString());
		}
		
	}
}
