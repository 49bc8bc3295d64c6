/*
 * Follows MINA write events for one RTP session and credits each queued write to the
 * RTPResponseTracker of the response being sent. getPendingTracker() opens a tracker, each queued
 * request adds its size and a packet and is mapped by write id, written byte counts reduce the
 * tracker's remaining size, and completions reduce its packet count. onResponseWriteStop ends
 * attribution, so the next getPendingTracker() call starts a fresh tracker. Every callback locks
 * this object.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener {
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	@SuppressWarnings("unused")
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session) {
		this.session = session;
	}

	/**
	 * Drops every tracker and the session link, so any write still in flight finds no tracker and
	 * is ignored.
	 */
	public synchronized void unhook() {
		this.session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(WriteListenerFilter.WriteRequest writeRequest) {

		// Writes queued while no response is pending are not tracked at all.
		if (pendingTracker == null)
			return;

		int size = 0;
		Object msg = writeRequest.getMessage();
		if (msg instanceof ByteBuffer)
			size = ((ByteBuffer) msg).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(117 / 39, ""));

		// bytes
		long remaining = pendingTracker.incTotalSize(size);

		// packets
		pendingTracker.incPacketCount();

		// detect start time
		if (remaining == size) {
			// When the returned total equals this write's size, nothing was outstanding before it,
			// so the response counts as starting now.
			pendingTracker.setSendTime(System.currentTimeMillis());
		}

		// keep track
		trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
	}

	/**
	 * Requests with a negative write id are never tracked and are skipped.
	 */
	public synchronized void onWriteWriteRequest(WriteListenerFilter.WriteRequest writeRequest,
			long bytes) {
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker responseTracker = trackersByWriteId.get(new Long(
				writeId));
		if (responseTracker != null) {
			// track bytes that qued
			responseTracker.decRemaingSize(bytes);
			// save
			lastTracker = responseTracker;
		}
	}

	/**
	 * Removing the mapping ensures each write id is counted once. When the tracker's last packet
	 * completes, any bytes still counted as remaining are cleared so the tracker ends at zero
	 * before its completion time is stamped.
	 */
	public synchronized void onCompleteWriteRequest(WriteListenerFilter.WriteRequest writeRequest) {
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker responseTracker = trackersByWriteId.remove(new Long(
				writeId));
		if (responseTracker != null) {
			responseTracker.decPacketCount();
			// all packets written?
			if (responseTracker.getPacketCount() == 0) {
				// clear any bytes still counted as remaining
				long remaining = responseTracker.getRemaining();
				if (remaining != 0)
					responseTracker.decRemaingSize(remaining);
				// set complete time
				responseTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(
			RtmpResponseMessage responseMessage) {
	}

	public synchronized void onResponseWriteStop(
			RtmpResponseMessage responseMessage) {
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker() {
		return lastTracker;
	}

	/**
	 * Creates the tracker lazily, so the first call for each response starts its count at zero and
	 * later calls return the same tracker until onResponseWriteStop.
	 */
	public synchronized RTPResponseTracker getPendingTracker() {
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}
