/*
 * Measures how long a response takes to be written to one client by hooking MINA write events.
 * Writes are tracked only while a pending ClientResponseTracker exists, created lazily by
 * getPendingTracker and detached by onResponseWriteStop. Each write queued meanwhile adds its size
 * and a packet to that tracker and is mapped by write id. Later write progress lowers the
 * tracker's remaining size, and completion of its last packet sets the completion time.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.support.IWriteListener;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	
	private boolean loggedClientMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(WriteListenerFilter.WriteRequest writeRequest)
	{
		// No pending tracker means no response is being measured, so the write is not tracked.
		if(pendingTracker == null)
			return;

		boolean addTracker = true;
		int numBytes = 0;
		Object messageObj = writeRequest.getMessage();
		
		if(messageObj instanceof ByteBuffer)
		{
			ByteBuffer bb = (ByteBuffer)messageObj;
			// For raw buffers the size is the buffer limit.
			numBytes = bb.limit();
		}
		else if(messageObj instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage message = (RtmpResponseMessage)messageObj;
			int headerSize = RtmpResponseEncoder.outputHeader(message, null);
			// The counted size is the header size from outputHeader plus the body length, so a
			// 12-byte header and a 100-byte body count as 112.
			numBytes = headerSize + message.getBodyLength();
			
			// messages addressed to another client are not tracked
			if(message.getClientId() == this.client.getClientId())
				writeRequest.setClientId(this.client.getClientId());
			else
			{
				// The mismatch is logged only once per listener, using loggedClientMismatch.
				addTracker = false;
				
				if(!loggedClientMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.valueOf("", 116 - 95)+message.getClientId()+Base64.valueOf("", 43 * 55)+this.client.getClientId() + FileChunk.getChars(527 / 143, "")+this.client.getProtocol());
					loggedClientMismatch = true;
				}
			}
		}
		else
		{
			// Other message types are still tracked, with a size of zero.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.valueOf("", 100 - 49));
		}
		
		if(addTracker)
		{
			// The running total equals this write's size on the first write into a fresh tracker,
			// so writes of 112 then 50 give totals 112 and 162 and stamp the send time only at
			// 112.
			long totalSize = this.pendingTracker.incTotalSize(numBytes);
			this.pendingTracker.incPacketCount();
	
			//
			// add this message to the check list and start the timer
			//
			if(totalSize == numBytes)
				this.pendingTracker.setSendTime(System.currentTimeMillis());
	
			// Progress and completion events carry only the write request, so they find the
			// tracker through its write id.
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	public void onWriteWriteRequest(WriteListenerFilter.WriteRequest writeRequest, long numBytes)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids and requests stamped with another client's id are skipped; a negative
		// client id marks an unstamped request, which is still looked up.
		if(writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if(clientId >= 0 && clientId != this.client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if(tracker != null)
		{
			tracker.decRemaingSize(numBytes);
			// Records the tracker that most recently had bytes written, returned by
			// getLastTracker.
			this.lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(WriteListenerFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if(writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if(clientId >= 0 && clientId != this.client.getClientId())
			return;
		
		// Removing the mapping here means each write id completes its tracker at most once.
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if(tracker != null)
		{
			tracker.decPacketCount();
			// When the tracker's last packet completes, any remaining count is passed to
			// decRemaingSize before the completion time is set.
			if(tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if(remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
		return;
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		// Dropping the reference makes onQueWriteRequest ignore further writes and lets the next
		// getPendingTracker start a new tracker; writes already mapped keep their tracker.
		this.pendingTracker = null;
		return;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Lazy creation means calling this before writing a response is what switches tracking on for
	 * that response.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if(this.pendingTracker == null)
			this.pendingTracker = new ClientResponseTracker();
		return this.pendingTracker;
	}	

}
