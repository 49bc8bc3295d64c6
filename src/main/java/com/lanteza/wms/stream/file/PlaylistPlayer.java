/*
 * Streams a list of file nodes onto one media stream, one bounded slice per call to
 * play(int-returning overload), using an IMediaReader opened for the current node. On a start,
 * seek or unpause, a call sends status messages, metadata and a buffer-filling burst. Later calls
 * compare wall-clock time with written timecodes to decide how far ahead to write. They use a
 * linked list of PlaylistTracker records, matched against the client's write acknowledgements, to
 * throttle and pick video filter levels. seek, pause, switchName and reset only set flags and
 * positions in the shared PlaylistCursor; the next play call acts on them. Cursor and reader state
 * change under the stream's monitor, and the client buffer time under bufferLock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Threads share one player: the caller of the int-returning play, and callers of seek, pause,
 * reset or shutdown. Every method that changes the cursor or reader does so inside
 * synchronized(stream), and play rechecks isBreakLoop() and running after each time it takes that
 * lock, so a shutdown or interrupt is seen before more packets are written.
 */
public class PlaylistPlayer
{
	/**
	 * Records one play pass: bytes sent, first and last timecode written and the client buffer
	 * time at that moment. Trackers link newest first from trackerHead through nextTracker, and
	 * play matches them against the client's acknowledged tracker to estimate how much media is
	 * still queued in the socket.
	 */
	class PlaylistTracker
	{
		long sentPackets = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean isVideo = false;
		int sendBufferTime = 0;
		PlaylistTracker nextTracker = null;
		
		public PlaylistTracker()	
		{
			// Each tracker takes the next value of the outer trackerCounter, so a tracker created
			// later always has a larger sequence; play and countPendingTrackers rely on this
			// ordering to find which trackers the client has already consumed.
			sequence = ++trackerCounter;
		}
	}
	
	/**
	 * Holds one stream change requested through switchName until play consumes it; play reads only
	 * streamName and streamExt from it.
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String path = null;
		String streamExt = null;
		String query = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String streamName, String path, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.streamName = streamName;
			this.path = path;
			this.streamExt = streamExt;
			this.query = query;
			this.playStart = playStart;	
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return com.lanteza.util.Base64.valueOf("", -38 - 17) + streamName + com.lanteza.util.Base64.valueOf("", 49 * 19);
		}
	}
	
	/**
	 * Values kept in the cursor's seek type; the start branch of play switches on them to choose
	 * which status message goes out and where playback begins.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Carries position, timecodes and flags for the node being played; it is changed under the
	 * stream monitor by both play and the control methods.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played; advanceNode moves it forward and, past the end, clamps it to
	 * the last node so later lookups still find a node.
	 */
	private int playlistIndex = 0;
	/**
	 * Set once the end of the last node, or a zero-length play, has been handled; advanceNode does
	 * nothing while it is true, so end messages are not sent twice.
	 */
	private boolean nodeFinished = false;
	/**
	 * Scratch buffer for chunked output, grown by ensureChunkBuffer to the client chunk size and
	 * reused across calls.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused for every directOutput call: index 0 takes the content type, 1 the payload length and
	 * 2 the low 32 bits of the timecode.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards bufferTime and the buffer time recorded in the cursor, so setBufferTime from another
	 * thread is never read half-way through play.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; play, length, size and updateLoggingValues check it under the stream
	 * lock and stop early.
	 */
	private boolean running = true;

	/**
	 * Copied from the stream's file player in startPlay; when false, play writes a fixed
	 * writeLeadTime ahead on every call instead of pacing against the wall clock.
	 */
	private boolean throttled = true;
	/**
	 * Set after a start, seek or unpause status is sent; advanceNode, the next start and the
	 * zero-length path send a stop only while it is set and then clear it, giving at most one stop
	 * per start.
	 */
	private boolean playStopPending = false;
	
	// socket buffer thresholds
	private boolean lowLatency = false;
	/**
	 * Queue-depth limits in timecode units, compared in play against packetDepth; as the depth
	 * passes minBufferTime, videoBufferLow, videoBufferHigh and videoBufferMax, the video filter
	 * tightens and finally audio is filtered too.
	 */
	private int minBufferTime = 1000;
	private int videoBufferLow = 2000;
	private int videoBufferHigh = 3000;
	private int videoBufferMax = 3000;
	/**
	 * Number of send passes after a start before any filtering may apply; play forces no filtering
	 * while the cursor's send count is below it.
	 */
	private int minSendSeqCount = 2;
	
	// reader thresholds
	private int initialBufferTime = 2000;
	/**
	 * Starting values for the three current reader thresholds; they are copied into minWriteTime,
	 * writeLeadTime and idleLeadTime at construction and again at each start.
	 */
	private int initialLeadTime = 2000;
	private int initialIdleTime = 1000;
	
	// current reader thresholds
	private int minWriteTime = 0;
	/**
	 * writeLeadTime is the least amount play writes ahead once it decides to write, and is
	 * subtracted when computing queue depth; idleLeadTime is how far ahead of the wall clock the
	 * output may be before a call writes nothing.
	 */
	private int writeLeadTime = 0;
	private int idleLeadTime = 0;
	
	// network time threshold
	private int maxTimecode = 8 * 1000;
	
	// delivery tracker
	private long trackerCounter = 0;
	/**
	 * Holds a tracker sequence, not a time: the sequence of the tracker created at the last start,
	 * so acknowledgements older than that start can be told apart.
	 */
	private long lastTrackerTime = -1;
	/**
	 * Newest tracker; play pushes each new tracker in front of it and trims older ones once the
	 * client has acknowledged past them.
	 */
	private PlaylistTracker trackerHead = null;
	
	/**
	 * Last filter value applied by the pacing branch; 7 is what play uses when no filtering
	 * applies, and smaller values are chosen as queue depth grows.
	 */
	private int videoFilterState = 7;
	private long lastFilterChangeTime = 0;
	
	/**
	 * seekInternal refuses a seek or unpause while more than this many video trackers are
	 * unacknowledged; zero or less turns the check off.
	 */
	private int maxPeerPlays = 4;
	
	/**
	 * switchName may run on another thread; play takes the request with getAndSet(null), so each
	 * request is applied at most once and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Decided once, on the first play call, from burstOnStart and isBurstCapable; sendBurstStart
	 * and sendBurstEnd write nothing while it is false.
	 */
	private boolean burstActive = false;
	private boolean burstOnStart = true;
	
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
		packetHeader = new int[5];
		
		bufferLock = new Object();
		
		// Cursor state is set under the stream monitor, the same lock play and the control methods
		// hold.
		synchronized(this.stream)
		{
			playlistIndex = 0;
			nodeFinished = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug output is enabled, so the debug lines below cost
		// nothing otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if(this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(com.lanteza.io.FileChunk.getChars(15 * 15, ""), null);
			String seekVideoTarget = props.getPropertyStr(com.lanteza.io.FileChunk.getChars(19 * 25, ""), null);
			lowLatency = props.getPropertyBoolean(com.lanteza.util.Base64.valueOf("", 113 + 30), lowLatency);
			
			minBufferTime = props.getPropertyInt(com.lanteza.util.Base64.valueOf("", 16 + 98), minBufferTime);
			videoBufferLow = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(318 / 49, ""), videoBufferLow);
			videoBufferHigh = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(626 / 160, ""), videoBufferHigh);
			// The maximum defaults to the possibly overridden high threshold before its own
			// property is read; for example a high value of 4000 with no maximum property gives a
			// maximum of 4000.
			videoBufferMax = videoBufferHigh;
			videoBufferMax = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(53 * 17, ""), videoBufferMax);
			minSendSeqCount = props.getPropertyInt(com.lanteza.util.Base64.valueOf("", 53 * 37), minSendSeqCount);
			
			maxPeerPlays = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(9 - -13, ""), maxPeerPlays);
			
			initialBufferTime = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(-38 - -15, ""), initialBufferTime);
			initialLeadTime = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(13 * 45, ""), initialLeadTime);
			initialIdleTime = props.getPropertyInt(com.lanteza.util.Base64.valueOf("", 105 + 32), initialIdleTime);
			
			maxTimecode = props.getPropertyInt(com.lanteza.io.FileChunk.getChars(1159 / 200, ""), maxTimecode);
			
			burstOnStart = props.getPropertyBoolean(com.lanteza.util.Base64.valueOf("", 39 * 55), burstOnStart);
			
			// init the thresholds to be the same as the initial
			minWriteTime = initialBufferTime;
			// The current thresholds start equal to the initial ones; play resets them at each
			// start and may lower them when the client buffer time is zero or less.
			writeLeadTime = initialLeadTime;
			idleLeadTime = initialIdleTime;
			
			if (logger != null)
			{
				logger.debug(com.lanteza.io.FileChunk.getChars(21 * 17, "") + lowLatency);
				logger.debug(com.lanteza.util.Base64.valueOf("", 96 + 84) + minBufferTime);
				logger.debug(com.lanteza.util.Base64.valueOf("", 31 * 51) + videoBufferLow);
				logger.debug(com.lanteza.util.Base64.valueOf("", 15 * 23) + videoBufferHigh);
				logger.debug(com.lanteza.util.Base64.valueOf("", -4 - 29) + videoBufferMax);
				logger.debug(com.lanteza.io.FileChunk.getChars(9 * 63, "") + minSendSeqCount);
				logger.debug(com.lanteza.io.FileChunk.getChars(1163 / 192, "") + maxPeerPlays);
				logger.debug(com.lanteza.io.FileChunk.getChars(490 / 100, "") + initialBufferTime);
				logger.debug(com.lanteza.util.Base64.valueOf("", 1 - 63) + initialLeadTime);
				logger.debug(com.lanteza.util.Base64.valueOf("", 31 * 49) + initialIdleTime);
				logger.debug(com.lanteza.io.FileChunk.getChars(1 - 55, "") + maxTimecode);
			}
			
			// Each accepted seek target string sets a pair of cursor values: seek target 1 with
			// video target 3, 3 with 2, or 4 with 1. An unmatched string is logged as an error and
			// leaves the cursor defaults unchanged.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(com.lanteza.io.FileChunk.getChars(21 + 100, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(com.lanteza.util.Base64.valueOf("", 31 - -46)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(com.lanteza.io.FileChunk.getChars(707 / 232, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(com.lanteza.util.Base64.valueOf("", 770 / 151) + seekTarget);
				}
				if (logger != null)
					logger.debug(com.lanteza.util.Base64.valueOf("", 15 - -22) + seekTarget);
			}
			// Applied after the seek target, so a separate video target setting overrides the
			// video half of the pair chosen above.
			if (seekVideoTarget != null)
			{
				if(seekVideoTarget.equalsIgnoreCase(com.lanteza.util.Base64.valueOf("", 18 + 109)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if(seekVideoTarget.equalsIgnoreCase(com.lanteza.io.FileChunk.getChars(31 * 5, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if(seekVideoTarget.equalsIgnoreCase(com.lanteza.util.Base64.valueOf("", 7 + 46)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(com.lanteza.util.Base64.valueOf("", 94 - 35) + seekVideoTarget);
				}
				if (logger != null)
					logger.debug(com.lanteza.util.Base64.valueOf("", -33 + 52) + seekVideoTarget);
			}
		}
	}
	
	/**
	 * Returns false without a client; otherwise runs the client's version test with an empty array
	 * and treats any non-negative result as burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int compareVersion = client.testFlashVersion(new int[]{ });
			return (compareVersion >= 0);
		}
		else
			return false;
	}
	
	/**
	 * Writes the stream's burst start marker only when bursting is active. Protocol 4 output goes
	 * through the session's wrapWrite, other output is written directly, and any write error is
	 * ignored so the play pass continues.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream stream)
	{
		if (burstActive)
		{
			byte[] buf = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, buf, 0, buf.length);
				else
					os.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Mirror of sendBurstStart using the stream's stop marker; play calls it after each write that
	 * began a burst.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream stream)
	{
		if (burstActive)
		{
			byte[] buf = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, buf, 0, buf.length);
				else
					os.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}


	/**
	 * Only records the request; the next play call applies it once the current reader is open.
	 */
	public void switchName(String streamName, String path, String streamExt, String query, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(streamName, path, streamExt, query, playStart, playLen, playReset));
	}
	
	/**
	 * Info events are wrapped by setNodeLogValue and clearNodeLogValue so the node sits in the
	 * global log values only while that one event is logged.
	 */
	private final void setNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(49 * 9, ""), node);
	}
	
	/**
	 * Prefers a node already stored in the global log values and falls back to the node at
	 * playlistIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(com.lanteza.io.FileChunk.getChars(21 + 39, ""));
		if (node == null)
			node = playlist.get(playlistIndex);
		return node;
	}

	private final void clearNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(5 * 3, ""));
	}
	
	/**
	 * Only grows: after a request for 4096 bytes, a later request for 128 keeps the 4096-byte
	 * buffer.
	 */
	private final void ensureChunkBuffer(int sz)
	{
		boolean resetBuffer = false;
		
		if (chunkBuffer == null)
		{
			resetBuffer = true;
		}
		else if (chunkBuffer.length < sz)
		{
			resetBuffer = true;
		}
		
		if (resetBuffer)
		{
			chunkBuffer = new byte[sz];
		}
	}
	
	/**
	 * Interrupts the cursor and clears running before closing the reader, so a play call that next
	 * takes the lock returns instead of using the closed reader.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * With resetAll the player rewinds to the first node, closes the reader and drops the tracker
	 * list, and the next start sends a playlist reset. nodeFinished is cleared in both cases, so a
	 * finished playlist can play again.
	 */
	public void reset(boolean resetAll)
	{
		synchronized(stream)
		{
			if (resetAll)
			{
				playlistIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
	
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				
				lastTrackerTime = -1;
				trackerHead = null;
				videoFilterState = 7;
			}
			nodeFinished = false;
		}
	}
	
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 when no reader exists. Otherwise sends one built data message at timecode tc, then
	 * each metadata ByteBuffer as a raw data packet at the same tc. Each buffer's whole backing
	 * array is sent, ignoring position and limit, and reportValues[4] and [5] accumulate metadata
	 * bytes and packet count.
	 */
	public int sendMetadata(OutputStream os, long[] reportValues, AMFObj metaObj, long tc)
	{
		int bytesSent = 0;
		
		if(reader == null)
			return 0;
		List metaList = reader.getMetadata();
		
		if (metaList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);

			ResponseFunction resp = null;
			
			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(com.lanteza.io.FileChunk.getChars(1513 / 240, ""));
			resp.setSrc(stream.getSrc());
			resp.setType(IVHost.CONTENTTYPE_DATA);
			resp.setTimecode(tc);
			AMFDataObj resBody = new AMFDataObj();
			resBody.put(com.lanteza.io.FileChunk.getChars(392 / 58, ""), new AMFDataItem(com.lanteza.util.Base64.valueOf("", 1307 / 190)));
			resp.addBody(resBody);
			bytesSent += resp.write(os, true, chunkSize);

			Iterator metaIter = metaList.iterator();
			while(metaIter.hasNext())
			{
				ByteBuffer bb = (ByteBuffer)metaIter.next();
				byte[] metaBuf = bb.array();
				packetHeader[0] = IVHost.CONTENTTYPE_DATA;
				packetHeader[1] = metaBuf.length;
				// Only the low 32 bits of tc fit the header; for example tc 5000 stays 5000.
				packetHeader[2] = (int)(tc & 0xFFFFFFFFL);
				
				int metaBytesSent = StreamUtils.directOutput(metaBuf, packetHeader, true, stream.getSrc(), os, metaObj, chunkBuffer, chunkSize);
				bytesSent += metaBytesSent;
				reportValues[4] += metaBytesSent;
				reportValues[5] += 1;
			}
		}
		
		return bytesSent;
	}
	
	/**
	 * Every node ending goes through advanceNode with its flag true; the false path only sends a
	 * pending stop and resets the cursor.
	 */
	private final int finishNode(OutputStream os, PlaylistNode node)
	{
		return advanceNode(os, node, true);
	}
	
	/**
	 * Does nothing once nodeFinished is set. With the flag true it logs the stop event once,
	 * advances the index and either ends the playlist or prepares the next node. With it false it
	 * sends only a pending stop and resets the cursor. Returns the bytes written.
	 */
	private final int advanceNode(OutputStream os, PlaylistNode node, boolean endOfPlaylist)
	{
		String streamName = node.getName();
		int bytesSent = 0;

		if (!nodeFinished)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (endOfPlaylist)
			{
				if(stream.isSendPlayStopLogEvent())
				{
					setNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, com.lanteza.util.Base64.valueOf("", -5 - 15), "", 200, streamName);
					clearNodeLogValue();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);
				
				playlistIndex ++;
				if (playlistIndex >= playlist.size())
				{
					// writeTC places the last written timecode on the playlist timeline; with a
					// node offset of 19000 and a last timecode of 9000 it is 28000.
					long writeTC = cursor.getLastTC() + cursor.getStartTCOffset();

					boolean sendPlayStop = playStopPending;
					playStopPending = false;
					
					if (logger != null)
						logger.debug(com.lanteza.util.Base64.valueOf("", 21 * 25) + cursor.getLastTC() + com.lanteza.util.Base64.valueOf("", -26 - -30) + writeTC);
					
					packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(writeTC & 0xFFFFFFFFL);
					// An empty audio packet at writeTC marks the final position before the
					// optional status and stop messages.
					bytesSent += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					if (sendPlayStop)
					{
						bytesSent += stream.sendPlayStatus(os, writeTC, 2, 0, 0);
						if (logger != null)
							logger.debug(com.lanteza.io.FileChunk.getChars(21 * 11, "") + cursor.getLastTC() + com.lanteza.util.Base64.valueOf("", 92 + 62) + writeTC);
						bytesSent += stream.sendPlayStop(os, writeTC, streamName);
					}
					
					// Keeping the index on the last node lets later calls still fetch a node while
					// nodeFinished stops any further end handling.
					playlistIndex = playlist.size()-1;
					nodeFinished = true;
				}
				else
				{
					long writeTC = cursor.getLastTC() + cursor.getStartTCOffset();

					playStopPending = false;
					if (logger != null)
						logger.debug(com.lanteza.io.FileChunk.getChars(58 - 34, "") + cursor.getLastTC() + com.lanteza.util.Base64.valueOf("", 33 + 73) + writeTC);
					
					packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(writeTC & 0xFFFFFFFFL);
					bytesSent += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					bytesSent += stream.sendPlayStatus(os, writeTC, 1, 0, 0);

					// Closing and clearing the reader makes the next play call create and open a
					// reader for the new index. The cursor flags below make it start that node
					// with absolute timecodes.
					if (reader != null)
						reader.close();
					reader = null;
					
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long writeTC = cursor.getLastTC() + cursor.getStartTCOffset();

				boolean sendPlayStop = playStopPending;
				playStopPending = false;

				if (sendPlayStop)
				{
					if (logger != null)
						logger.debug(com.lanteza.io.FileChunk.getChars(41 * 9, "") + cursor.getLastTC() + com.lanteza.util.Base64.valueOf("", 56 - -6) + writeTC);
					bytesSent += stream.sendPlayStop(os, writeTC, streamName);
				}
				cursor.reset();
			}
		}
		
		return bytesSent;
	}
	
	private final IMediaReader createReader(PlaylistNode node)
	{
		// createReaderMaybeOpen picks a reader by the node's lowercased extension and returns null
		// when the factory has none. It initialises the reader with the application's storage path
		// and node name, and opens it only when asked.
		return createReaderMaybeOpen(node, false);
	}
	
	private final IMediaReader createReaderMaybeOpen(PlaylistNode node, boolean open)
	{
		String ext = node.getStreamExt().toLowerCase();
		
		IMediaReader tmpReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
		
		if(tmpReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();

			tmpReader.init(appInstance, stream, node.getStreamExt(), storagePath, node.getName());
			if (open)
				tmpReader.open(storagePath, node.getName());
		}
		
		return tmpReader;
	}
	
	/**
	 * Fills in a missing start or stop timecode by seeking a temporary reader, then returns stop
	 * minus start, never below zero. For example, playStart 2000 and playLen 5000 seek 2000 with
	 * mode 1 and 7000 with mode 4; landing on 1960 and 6960 gives a duration of 5000.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;
		
		IMediaReader tmpReader = null;
		
		if (!node.isStartTCValid())
		{
			// If we don't know our start time code yet, compute it now.
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				// The requested start is rounded and then replaced by the timecode the reader
				// actually lands on.
				startTC = Math.round(node.getPlayStart());
				if (tmpReader == null)
					tmpReader = createReaderMaybeOpen(node, true);
				PlaylistSeekResult seekResult = tmpReader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
			
				if (tmpReader != null)
				{
					tmpReader.close();
					tmpReader = null;
				}
			}
			
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			// If we don't know our stop time code yet, compute it now.
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				// The stop target is built from the requested start, not the snapped start stored
				// on the node.
				long startTC = 0;
				if (node.getPlayStart() > 0)
				{
					startTC = Math.round(node.getPlayStart());
				}
				stopTC = startTC + Math.round(node.getPlayLen());
				if (tmpReader == null)
					tmpReader = createReaderMaybeOpen(node, true);
				PlaylistSeekResult seekResult = tmpReader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();

				if (tmpReader != null)
				{
					tmpReader.close();
					tmpReader = null;
				}
			}
			else
			{
				// With no play length set, the stop timecode is the whole duration the reader
				// reports.
				String path = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (tmpReader == null)
					tmpReader = createReaderMaybeOpen(node, true);
				stopTC = tmpReader.getDuration();
				if (tmpReader != null)
				{
					tmpReader.close();
					tmpReader = null;
				}
			}
			
			node.setStopTC(stopTC);
		}
		
		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	public long getNodeOffset(Playlist playlist, int index)
	{
		// Sums the durations of this player's nodes before index and subtracts the start timecode
		// of the node at index. Durations 10000 and 15000 before a node starting at 3000 give
		// 22000, so its timecode 3000 maps to 25000 on the playlist timeline. Nodes whose
		// timecodes are not cached are opened to measure them.
		long timecode = 0;
		
		for(int i=0; i<index; i++)
		{
			PlaylistNode prevNode = this.playlist.get(i);
			timecode += computeNodeDuration(prevNode);
		}
		
		return timecode - this.playlist.get(index).getStartTC();
	}
	
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean isVideo)
	{		
		// play passes the same variable in again within one call, so each call creates at most one
		// tracker, and isVideo is set only when the tracker is created.
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.isVideo = isVideo;
		}
		
		return tracker;
	}
	
	// counts the flagged trackers not yet acknowledged by the client
	private final int countPendingTrackers(IMediaStream stream)
	{		
		// The acknowledged sequence comes from the tracker the client's write listener holds under
		// this stream's key. If none is found it stays -1, and every video tracker after the head
		// is counted. Any exception, including a failed cast to Client, is logged and the count so
		// far is returned.
		int count = 0;
		
		try
		{
			long lastTrackerSequence = -1;
				
			if (stream != null)
			{
				String trackerKey = com.lanteza.util.Base64.valueOf("", -20 - 54) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker pendingTracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if (pendingTracker != null)
								lastTrackerSequence = pendingTracker.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				// The walk starts after the head and stops at the first tracker older than the
				// acknowledged one, so only newer unacknowledged video trackers are counted.
				PlaylistTracker lastTracker = trackerHead.nextTracker;

				while (lastTracker != null)
				{
					if (lastTracker.sequence < lastTrackerSequence)
						break;
					if (lastTracker.isVideo)
						count ++;
					lastTracker = lastTracker.nextTracker;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(com.lanteza.io.FileChunk.getChars(798 / 150, "") + e.toString()); 
		}

		return count;
	}
	
	public int play(IMediaStream mediaStream,
					OutputStream os,
					AMFObj respAMFAudioObj,
					AMFObj respAMFVideoObj,
					AMFObj respAMFDataObj,
					long[] reportValues)
	{
		// Runs one pass and returns the bytes written. A labelled block, playNode, lets any check
		// break out straight to leaveReader and tracker registration, so those always run once the
		// reader has been entered. The early returns before enterReader skip both.
		int bytesSent = 0;

		if (playlist == null)
			return 0;
			
		if (playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;
			// Pairs with leaveReader after the playNode block.
			cursor.enterReader();
		}
		
		Client client = (Client)mediaStream.getClient();
		// The client's chunk size is copied into the write control on every call, so changes on
		// the client apply from the next pass.
		int chunkSize = client.getSendChunkSize();
		cursor.getWriteControl().setChunkSize(chunkSize);
		
		int videoFilter = -1;
		long lagTime = -1;
		long leadTime = -1;
		long seqCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults wResults = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's trackers are stored on the client's response trackers,
		// kept distinct per stream by its source id.
		String trackerKey = com.lanteza.util.Base64.valueOf("", 184 / 43) + mediaStream.getSrc();
		
		PlaylistNode node = playlist.get(playlistIndex);
		playNode:
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if(reader != null)
			{
				if(!reader.isOpen())
				{
					// Opening happens under the stream lock. A failed open sends stream-not-found
					// at most once per node, then finishNode moves on, so a missing file advances
					// the playlist instead of stalling it.
					synchronized(stream)
					{
						if(cursor.isBreakLoop() || !running)
							break playNode;
						cursor.reset();
						
						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storagePath, node.getName());
							cursor.setStartPlaying(true);
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								bytesSent += stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(com.lanteza.util.Base64.valueOf("", -56 - 58) + storagePath + "" + node.getName() + com.lanteza.io.FileChunk.getChars(-44 - 18, "") + e.toString());
							e.printStackTrace();
						}
						
						if (!reader.isOpen())
						{
							bytesSent += finishNode(os, node);
							break playNode;
						}
					}
				}
				
				// init the write controls
				PlaylistWriteControl wControl = cursor.getWriteControl();
				// Limits and filters are reset each call; the branches below set the maximum
				// timecode and filters for this pass.
				wControl.reset();
				
				// init the results handling
				wResults = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = null;
				fastPlaySettings = stream.getFastPlaySettings();
				
				boolean hasFastPlay = (fastPlaySettings != null);
				// Only reset values above 1 count as a reset for the reader's writes.
				boolean playReset = node.getPlayReset() > 1;
				boolean sendPlaySwitch = (stream.getClient().getProtocol() == 1 || stream.getClient().getProtocol() == 4);

				// Burst capability is checked once, on the first call that reaches an open reader.
				if (firstPlayCheck)
				{
					if (burstOnStart)
					{
						burstActive = isBurstCapable(stream);
					}
					firstPlayCheck = false;
				}
				
				// handle switch instructions here
				PlaylistSwitch pendingSw = pendingSwitch.getAndSet(null);
				// A switch with nothing written yet (last timecode 0 or less) just swaps readers
				// and renames the node. With video already sent, the new reader is sought to the
				// last video timecode, the old one writes up to that point and the new one
				// continues from its position. In any other case the switch is dropped.
				if (pendingSw != null)
				{
					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(pendingSw.streamName);
					switchNode.setStreamExt(pendingSw.streamExt);
					IMediaReader switchReader = createReaderMaybeOpen(switchNode, true);
					if (switchReader != null)
					{
						long audioTC = cursor.getLastTC();
						long videoTC = cursor.getLastVideoTC();
						if (audioTC <= 0)
						{
							// switch at the beginning
							node.setName(pendingSw.streamName);
							node.setStreamExt(pendingSw.streamExt);
							if (reader != null)
								reader.close();
							reader = switchReader;
							switchReader = null;
						}
						else if (videoTC > 0)
						{
							if (logger != null)
								logger.debug(com.lanteza.io.FileChunk.getChars(75 + 17, "") + videoTC);
							
							PlaylistSeekResult seekResult = switchReader.seek(videoTC, 2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition switchStreamPos = seekResult.getVideoStreamPos();
								if (switchStreamPos != null)
								{
									long switchTC = seekResult.getResultVideoTimecode();
									if (logger != null)
										logger.debug(com.lanteza.util.Base64.valueOf("", 998 / 182) + videoTC + "" + switchTC);
									
									// write up to the switch point
									wControl.setMaxTC(switchTC);
									// For example, with video sent up to 12000 and the new reader
									// landing on 11960, the old reader writes up to 11960 before
									// the swap, so no timecode range is sent twice.
									bytesSent += reader.writePackets(mediaStream, os, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, cursor, wControl, wResults, reportValues, fastPlaySettings, playReset);

									cursor.incSendSeqCount();
									if (wControl.getVideoFilter() != 7)
										cursor.setWaitForKeyFrame(true);
									if (cursor.isDelayedFillBuffer()){
										cursor.setDelayedFillBuffer(false);
									}

									if (logger != null)
										logger.debug(com.lanteza.io.FileChunk.getChars(37 + 21, ""));
									
									node.setName(pendingSw.streamName);
									node.setStreamExt(pendingSw.streamExt);
									
									if (reader != null)
										reader.close();
									reader = switchReader;
									switchReader = null;

									reader.setStreamPosition(switchStreamPos);

									stream.sendVODPlaySwitch(os, pendingSw.streamName, switchTC);
									
									cursor.resetSampleDesc();
								}
							}
						}
					}
					
					// After a successful swap switchReader is null, so only a reader that was not
					// used is closed here.
					if (switchReader != null)
						switchReader.close();
				}

				boolean wroteFirstPacket = false;
				boolean fillBuffer = false;
				boolean zeroLength = false;
				boolean isBurstStarted = false;
				IMediaReaderStreamPosition newSeekStreamPos = null;

				// The start branch runs after startPlay, a seek, an unpause or a move to the next
				// node, all of which set startPlaying.
				if (cursor.isStartPlaying())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;
						
						cursor.setFastPlaySettings(fastPlaySettings);
						
						// if there's a playlist reset, send it
						if (cursor.isPlaylistReset()){
							// Sent once after reset(true) and cleared, so only the first start
							// after a reset carries it.
							bytesSent += stream.sendPlayReset(os, node.getName());
							cursor.setPlaylistReset(false);
						}

						// handle start offset here
						long seekStart = 0;
						// NONE seeks to the node's own start; SEEK and UNPAUSE reuse the position
						// seekInternal already found.
						int seekType = cursor.getSeekType();
						switch(seekType)
						{						
							case SEEKTYPE_NONE:
								// A seek happens when the node asks for a start offset or reports
								// zero duration; a null result rewinds and starts at 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									seekStart = Math.round(node.getPlayStart());
									
									long t0 = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(seekStart, 1);
									long t1 = System.currentTimeMillis();
									if (seekResult == null)
									{
										seekStart = 0;
										reader.rewind();
									}
									else
									{
										newSeekStreamPos = null;
										// Target 1 positions at the video result when it is valid,
										// else at the general result, and keeps the video position
										// for a first frame only when play length is 0. Targets 3
										// and 4 position at the general result and keep the video
										// position so a generated key frame can be sent first.
										switch(cursor.getSeekTarget())
										{
											case 1:
												IMediaReaderStreamPosition startStreamPos = seekResult.getVideoStreamPos();
												if (startStreamPos != null && startStreamPos.isValid())
												{
													seekStart = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													seekStart = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												if (node.getPlayLen() == 0)
													newSeekStreamPos = startStreamPos;
												break;
											case 3:
												seekStart = seekResult.getResultTimecode();
												newSeekStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seekStart = seekResult.getResultTimecode();
												newSeekStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
										}
									}
									if (logger != null)
										logger.debug(com.lanteza.io.FileChunk.getChars(45 * 13, "") + (t1-t0) + com.lanteza.util.Base64.valueOf("", -60 - 14) + seekStart);
									cursor.setSeekReqLocation(seekStart);
									cursor.setSeekResLocation(seekStart);
								}
								
								// keep the absolute start timecode non-negative
								if (seekStart + cursor.getStartTCOffset() < 0)
									seekStart = -cursor.getStartTCOffset();

								// Keeps the absolute start at zero or above: an offset of -1000
								// with a start of 0 moves the start to 1000.
								cursor.setFillBuffer(true);

								node.setStartTC(seekStart);
								cursor.setEndTC(-1);
								
								// If we've selected a desired length for this read operation, figure out the stop time code.
								if (node.getPlayLen() > 0)
								{
									// A positive length fixes the end timecode by seeking start
									// plus length with mode 4; a zero length marks a zero-length
									// play, and a negative one plays to the end.
									PlaylistSeekResult seekResult = null;
									long endTC = 0;
									if (node.getPlayStart() > 0)
									{
										endTC = Math.round(node.getPlayStart());
									}
			
									endTC += Math.round(node.getPlayLen());
									seekResult = reader.seek(endTC, 4);
									if (seekResult != null)
										endTC = seekResult.getResultTimecode();
									
									cursor.setEndTC(endTC);
									node.setStopTC(endTC);
								}
								else if(node.getPlayLen() == 0)
								{
									zeroLength = true;
								}
								
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
								// The offset is recomputed at each start, as previous node
								// durations may have been filled in since.
								cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStart);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								if (playStopPending)
								{
									// A stop still pending from the previous node is sent, with
									// timecode -1, before the new start so the client sees them in
									// order.
									PlaylistNode prevNode = cursor.getNode();
									if (prevNode != null)
									{
										bytesSent += stream.sendPlayStop(os, -1, prevNode.getName());
										setNodeLogValue(prevNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, com.lanteza.io.FileChunk.getChars(106 + 34, ""), "", 200, prevNode.getName());
										clearNodeLogValue();
										mediaStream.notifyActionStop();
									}
									playStopPending = false;
								}
								
								long playStartTC = seekStart + cursor.getStartTCOffset();
								// The reset flag passed is the inverse of first stream, so only
								// starts after the first carry it.
								bytesSent += stream.sendPlayStart(os, node.getName(), !cursor.isFirstStream(), playStartTC, cursor.getSeekTypes());
								
								playStopPending = true;
								break;
								
							case SEEKTYPE_SEEK:

								// Uses the position chosen by seekInternal; a negative result is
								// raised to 0 and then kept non-negative on the playlist timeline,
								// as in the NONE case.
								seekStart = cursor.getSeekResLocation();
								newSeekStreamPos = cursor.getSeekVideoStreamPos();
								
								if(seekStart < 0)
									seekStart = 0;

								if (seekStart + cursor.getStartTCOffset() < 0)
									seekStart = -cursor.getStartTCOffset();

								// The seek message carries both the requested location and the
								// absolute timecode playback resumes from.
								long playSeekStartTC = seekStart + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStart);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								bytesSent += stream.sendPlaySeek(os, cursor.getSeekReqLocation(), playSeekStartTC, node.getName(), cursor.getSeekTypes());
								
								playStopPending = true;
								
								break;
								
							case SEEKTYPE_UNPAUSE:
								
								// Same clamping as SEEK; only the message sent differs.
								seekStart = cursor.getSeekResLocation();
								newSeekStreamPos = cursor.getSeekVideoStreamPos();
								
								if(seekStart < 0)
									seekStart = 0;

								if (seekStart + cursor.getStartTCOffset() < 0)
									seekStart = -cursor.getStartTCOffset();

								long playUnpauseStartTC = seekStart + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStart);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								bytesSent += stream.sendUnpauseNotify(os, playUnpauseStartTC, node.getName(), cursor.getSeekTypes());
								
								playStopPending = true;
								
								break;
						}
						
						List seekTypes = cursor.getSeekTypes();
						// The play action and its log event fire only when this start was not
						// purely a seek or unpause, meaning the recorded seek types are empty or
						// include NONE.
						if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
						{
							mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							mediaStream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(49 - 17, ""), new Long(seekStart));
							setNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, com.lanteza.util.Base64.valueOf("", 35 * 41), "", 200, node.getName());
							clearNodeLogValue();
						}
						
						// A disconnected client ends the pass before any reader state is reset or
						// packets are written.
						if (!client.isConnected())
							break playNode;
						
						minWriteTime = initialBufferTime;
						writeLeadTime = initialLeadTime;
						idleLeadTime = initialIdleTime;
						
						// With no client buffer time set, fixed smaller thresholds of 1000, 1000
						// and 500 replace the initial ones.
						if(getBufferTime() <= 0)
						{
							minWriteTime = 1000;
							writeLeadTime = 1000;
							idleLeadTime = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(com.lanteza.util.Base64.valueOf("", 191 / 50));
						}

						// Start playback
						cursor.setLastAudioWasZero(false);
						// All timecodes restart from seekStart, and sample descriptions and codec
						// configs are cleared.
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(seekStart);
						cursor.setLastVideoTC(seekStart);
						cursor.setLastBroadcastTC(seekStart);
						cursor.setLastVideoFastTC(seekStart);
						cursor.setLastTC(seekStart);
						cursor.setStartTC(seekStart);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);

						nodeFinished = false;
						
						// one tracker per write operation
						tracker = getOrCreateTracker(tracker, true);
						// The start tracker is marked as video. Recording its sequence here lets
						// the pacing branch ignore acknowledgements that predate this start.
						lastTrackerTime = tracker.sequence;

						reader.startPlayback();
						
						if(cursor.isSendAbsAudioTC())
						{
							if (!hasFastPlay && stream.isReceiveAudio())
							{
								chunkSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);
								
								// An empty audio packet carries the absolute start timecode:
								// seekStart 4000 with offset -1000 gives 3000, and a negative sum
								// is sent as 0. It is skipped under fast play or when the stream
								// does not receive audio.
								packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;
								packetHeader[1] = 0;
								packetHeader[2] = (int)(seekStart & 0xFFFFFFFFL);
								packetHeader[2] = (int)(packetHeader[2] + cursor.getStartTCOffset());

								if (packetHeader[2] < 0)
									packetHeader[2] = 0;

								bytesSent += StreamUtils.directOutput((byte[])null, packetHeader, true, mediaStream.getSrc(), os, respAMFAudioObj, chunkBuffer, chunkSize);
								wResults.incAudioPackets();
							}
	
							cursor.setLastAudioTC(seekStart);
							cursor.setSendAbsAudioTC(false);
						}
						
						if(!hasFastPlay)
						{
							long metaTC = seekStart + cursor.getStartTCOffset();
							if(metaTC < 0)
								metaTC = 0;
							// Metadata goes out at the absolute start timecode, raised to 0 if
							// negative.
							bytesSent += sendMetadata(os, reportValues, respAMFDataObj, metaTC);
						}
						
						int bufferTime = 0;
						// The client buffer time is capped by the client's maximum; 10000 with a
						// maximum of 5000 gives 5000. It is stored in the cursor for this pass's
						// tracker.
						synchronized(bufferLock)
						{
							bufferTime = getBufferTime();
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							
							if (maxBufferTime > 0 && bufferTime > maxBufferTime)
								bufferTime = maxBufferTime;
							
							cursor.setLastSendBufferTime(bufferTime);
						}
						
						if(cursor.isFillBuffer())
						{	
							wControl.setVideoFilter(7);
							wControl.setAudioFilter(false);
							if(stream.isPlaying() && !zeroLength)
							{
								// The fill burst writes up to seekStart plus the larger of buffer
								// time and minWriteTime, capped one below the end timecode and at
								// seekStart plus maxTimecode. For example, a start of 10000 with
								// buffer 3000 gives 13000, and an end of 12000 lowers it to 11999.
								long earlyMaxTC = seekStart + Math.max(bufferTime, minWriteTime);
								if (cursor.getEndTC() >= 0 && earlyMaxTC > cursor.getEndTC())
								{
									earlyMaxTC = cursor.getEndTC();
									if (earlyMaxTC > 0)
										earlyMaxTC -= 1;
								}
								if (earlyMaxTC > seekStart + maxTimecode)
									earlyMaxTC = seekStart + maxTimecode;
								wControl.setMaxTC(earlyMaxTC);
							}
							else
							{
								// When paused or zero-length, the maximum timecode is 0 and audio
								// is skipped, so the fill writes no timed media.
								wControl.setMaxTC(0);
								wControl.setSkipAudio(true);
							}
							// A seek while playing postpones the fill: nothing timed is written
							// now, and the next pass writes normally once the delayed flag is
							// cleared.
							if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
							{
								wControl.setMaxTC(0);
								wControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								
								Client mediaClient = (Client)stream.getClient();
								mediaClient.setImmediateIdle(true);
							}
						}
						fillBuffer = cursor.isFillBuffer();
					}
				}

				if (fillBuffer)
				{
					// Real start timecode and wall-clock time anchor the pacing arithmetic of
					// later passes.
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					
					videoFilter = wControl.getVideoFilter();
					lagTime = 0;
					seqCount = cursor.getSendSeqCount();
					
					long killTC = wControl.getMaxTC();
					
					// save the current location
					IMediaReaderStreamPosition seekSavedStreamPos = reader.getStreamPosition();
					
					// A first frame is written only for a valid kept video position. The reader is
					// moved there, a key frame is generated at the start timecode and the saved
					// position is restored, so ordinary packets continue from the seek point. Key
					// frames are awaited afterwards unless the seek target is 4.
					boolean writeFirstFrame = (newSeekStreamPos == null) ? false : newSeekStreamPos.isValid();
					if (writeFirstFrame)
					{
						if (!isBurstStarted)
						{
							sendBurstStart(os, mediaStream);
							isBurstStarted = true;
						}
					
						// try to write the desired start frame
						reader.setStreamPosition(newSeekStreamPos);
						wControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(seekSavedStreamPos);
						bytesSent += reader.writeGeneratedKeyFrame(mediaStream, os, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, cursor, wControl, wResults, reportValues, fastPlaySettings, playReset);
						wControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						// restore the saved position
						reader.setStreamPosition(seekSavedStreamPos); 
						wControl.setMaxTC(killTC);
						wroteFirstPacket = true;
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					}
					
					// avoid writing packets if this is a zero length play
					if (!writeFirstFrame || (writeFirstFrame && killTC>0))
					{
						// This block runs unless a first frame was written and the maximum
						// timecode is 0, which is the paused, zero-length or delayed case.
						if (!isBurstStarted)
						{
							sendBurstStart(os, mediaStream);
							isBurstStarted = true;
						}
						
						bytesSent += reader.writePackets(mediaStream, os, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, cursor, wControl, wResults, reportValues, fastPlaySettings, playReset);
						wroteFirstPacket = true;
						wControl.setSkipAudio(false);
					}
					else if (writeFirstFrame && zeroLength)
					{
						// A zero-length play that sent a first frame follows it with a zero-length
						// video packet.
						if (!isBurstStarted)
						{
							sendBurstStart(os, mediaStream);
							isBurstStarted = true;
						}
						
						bytesSent += reader.sendZeroLengthPacket(IVHost.CONTENTTYPE_VIDEO, 0, false, mediaStream, os, respAMFVideoObj, cursor, wControl, wResults, reportValues, false);
					}
					
					// A delayed fill does not count as a send pass, so filtering stays held off.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();

				}

				if (cursor.isStartPlaying())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;

						// When the write produced exactly one audio packet and the stream is
						// paused or zero-length, empty audio and video packets go out at timecode
						// 0, plus control bytes when paused.
						if (wroteFirstPacket && wResults.getAudioPackets() == 1 && (!stream.isPlaying() || zeroLength))
						{
							chunkSize = cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);
							
							if (!hasFastPlay && stream.isReceiveAudio())
							{
								packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;
								packetHeader[1] = 0;
								packetHeader[2] = 0;
								bytesSent += StreamUtils.directOutput((byte[])null, packetHeader, false, mediaStream.getSrc(), os, respAMFAudioObj, chunkBuffer, chunkSize);
							}
							if (wResults.getVideoPackets() > 0 && stream.isReceiveVideo())
							{
								bytesSent += reader.sendZeroLengthPacket(IVHost.CONTENTTYPE_VIDEO, 0, false, mediaStream, os, respAMFVideoObj, cursor, wControl, wResults, reportValues, false);
							}
							
							if (!stream.isPlaying()){
								bytesSent += mediaStream.sendControlBytes(1, os);
							}
						}
						
						// Clearing both flags makes later calls use the pacing branch until the
						// next start.
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length play ends at once: the stop log event fires if flagged,
						// status and stop are sent only if pending, and the node is marked
						// finished.
						if (zeroLength)
						{
							boolean sendPlayStop = playStopPending;
							playStopPending = false;
							
							long writeTC = cursor.getLastTC() + cursor.getStartTCOffset();
							if(mediaStream.isSendPlayStopLogEvent())
							{
								setNodeLogValue(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, com.lanteza.io.FileChunk.getChars(53 * 21, ""), "", 200, node.getName());
								clearNodeLogValue();
								mediaStream.setSendPlayStopLogEvent(false);
								mediaStream.notifyActionStop();
							}
							if(sendPlayStop)
							{
								bytesSent += stream.sendPlayStatus(os, writeTC, 2, 0, 0);
								bytesSent += stream.sendPlayStop(os, writeTC, node.getName());
							}
							cursor.reset();
							nodeFinished = true;							
						}
						else if (wResults.isHitEnd())
						{
							// The fill reached the end of the node, so the playlist advances in
							// this same call.
							bytesSent += finishNode(os, node);
						}
					}
				}
				
				// The pacing branch below runs only when this call wrote nothing yet and the node
				// is not finished.
				if (wroteFirstPacket)
				{
					if (isBurstStarted)
						sendBurstEnd(os, mediaStream);
				}
				else if (!nodeFinished)
				{
					int minBuf = 0;
					long maxTCDiff = 0;
					int throttle = 0;

					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;
						// A paused stream writes nothing.
						if (!stream.isPlaying())
							break playNode;

						// As in the start branch, buffer time is read and capped under bufferLock.
						// The previous value is kept so growth can be detected.
						int writeBufferTime = 0;
						int lastBufferTime = 0;
						synchronized(bufferLock)
						{
							writeBufferTime = getBufferTime();
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							
							if (maxBufferTime > 0 && writeBufferTime > maxBufferTime)
								writeBufferTime = maxBufferTime;
							
							lastBufferTime = cursor.getLastSendBufferTime();
							
							cursor.setLastSendBufferTime(writeBufferTime);
						}
						
						// while we're waiting, count the clock
						long timecode = System.currentTimeMillis();
						
						// update the buffer thresholds
						minBuf = Math.max(minWriteTime, writeBufferTime);
						
						// A delayed fill or a larger client buffer resets the send count, holding
						// filtering off for the next minSendSeqCount passes.
						if (cursor.isDelayedFillBuffer() || writeBufferTime > lastBufferTime)
							cursor.setSendSeqCount(0);
							
						// how far the wall clock is ahead of the written timecodes, plus the buffer
						long elapsedTime = timecode - cursor.getRealStartTime();
						long writtenTime = cursor.getLastTCAdj() - cursor.getStartTC();
						maxTCDiff = elapsedTime - writtenTime + minBuf;
						
						// set filters based on the maximum queue depth of the last record sent
						long packetDepth = 0;
						// packetDepth estimates how much media is still queued ahead of what the
						// client is receiving; it stays 0 when no acknowledgement is available,
						// which leaves filters off.
						int maxSendBufferTime = 0;
						int newVideoFilter = 7;
						boolean filterAudio = false;
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker pendingTracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if (pendingTracker != null)
							{
								maxSendBufferTime = trackerHead.sendBufferTime;
								// The walk also finds the largest buffer time among newer
								// trackers, so the depth estimate subtracts the most buffer the
								// client asked for during that span.
								PlaylistTracker lastTestTracker = trackerHead.nextTracker;
								PlaylistTracker firstVideoTracker = null;
								int videoTrackers = 0;
								// swap is set when the acknowledged tracker predates the last
								// start; the start tracker, if still listed, is used in its place.
								boolean swap = (pendingTracker.sequence < lastTrackerTime);
								
								// find the largest buffer time for us
								// also remove any old trackers
								while (lastTestTracker != null)
								{
									if (lastTestTracker.sendBufferTime > maxSendBufferTime)
									{
										maxSendBufferTime = lastTestTracker.sendBufferTime;
									}
									// Trackers older than the acknowledged one are unlinked here,
									// keeping the list to unacknowledged records.
									if (lastTestTracker.sequence < pendingTracker.sequence)
									{
										lastTestTracker.nextTracker = null;
										break;
									}
									if (swap && lastTestTracker.sequence == lastTrackerTime)
										firstVideoTracker = lastTestTracker;
									if (lastTestTracker.isVideo)
										videoTrackers ++;
									lastTestTracker = lastTestTracker.nextTracker;
								}
								
								if (firstVideoTracker != null)
									pendingTracker = firstVideoTracker;

								// Depth is measured only when the acknowledged tracker is not
								// older than the last start.
								if (pendingTracker.sequence >= lastTrackerTime)
								{
									// The timecode being sent is interpolated by the sent share of
									// the record: first 10000, last 14000, 3 of 4 sent gives
									// 13000.
									long packetSequence = lastTracker.getSent();
									long packetSequenceMax = lastTracker.getSize();
									
									// this represents the timecode at the front of the socket
									long recordOffset = pendingTracker.firstTC + ((pendingTracker.lastTC - pendingTracker.firstTC) * packetSequence / packetSequenceMax);
									
									// For example, a newest last timecode of 20000 minus 13000,
									// buffer 3000 and lead 2000 leaves a depth of 2000.
									packetDepth = trackerHead.lastTC - recordOffset - maxSendBufferTime - writeLeadTime;
									
									// if we go over two trackers, stop sending
									if (videoTrackers >= 2 || packetDepth > Math.max(videoBufferMax, videoBufferHigh))
										throttle = 1;
									
									// Filtering needs more than one send pass. With default
									// limits, a depth of 2000 is not above low 2000 but above
									// 1000, giving filter 3; above 3000 it gives 0 and also
									// filters audio.
									if (cursor.getSendSeqCount() > 1)
									{
										if (packetDepth > videoBufferMax)
											filterAudio = true;
										if (packetDepth > videoBufferHigh)
											newVideoFilter = 0;
										else if (packetDepth > videoBufferLow)
											newVideoFilter = 1;
										else if (packetDepth > minBufferTime)
											newVideoFilter = 3;
									}
								}
							}
						}
						
						// Filter changes are logged at debug level with the depth and buffer time
						// that caused them.
						if (videoFilterState != newVideoFilter)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(com.lanteza.util.Base64.valueOf("", 46 + 29) + trackerKey + com.lanteza.io.FileChunk.getChars(23 + 2, "") + videoFilterState + "" + newVideoFilter + com.lanteza.io.FileChunk.getChars(47 + 85, "") + packetDepth + com.lanteza.io.FileChunk.getChars(29 * 31, "") + maxSendBufferTime);
						}
						
						// Fast play, low latency or too few passes since the start always clear
						// filtering.
						if (hasFastPlay || lowLatency || cursor.getSendSeqCount() < minSendSeqCount)
						{
							newVideoFilter = 7;
							filterAudio = false;
						}
						
						int recvVideoFPS = stream.getReceiveVideoFPS();

						// Negative receive rates below -1 narrow video further: -2 lowers 7 to 3,
						// and -3 lowers 7 or 3 to 1 and waits for a key frame.
						if (recvVideoFPS < -1)
						{
							if(recvVideoFPS == -2 && newVideoFilter == 7)
							{
								newVideoFilter = 3;
							}
							else
							{
								if(recvVideoFPS == -3 && (newVideoFilter == 7 || newVideoFilter == 3))
								{
									newVideoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						wControl.setVideoFilter(newVideoFilter);
						wControl.setAudioFilter(filterAudio);
						videoFilterState = newVideoFilter;

						videoFilter = wControl.getVideoFilter();
						// Lag, lead and send count are kept only for the debug summary after the
						// block.
						lagTime = maxTCDiff - minBuf;
						seqCount = cursor.getSendSeqCount();
						leadTime = maxTCDiff;	
						
						if (cursor.isBreakLoop() || !running)
							break playNode;

						// When throttled, a pass more than idleLeadTime ahead writes nothing.
						// Otherwise it writes at least writeLeadTime and at most maxTimecode
						// ahead, and stops when the queue is too deep.
						if (throttled)
						{
							// idle while far enough ahead of the player
							if (maxTCDiff < -idleLeadTime)
								break playNode;
							
							if (maxTCDiff < writeLeadTime)
								maxTCDiff = writeLeadTime;
							
							if (throttle!=0)
							{
								// Moving the real start time forward makes the next maxTCDiff
								// about equal to the wall time passed since now, so writing
								// resumes gradually instead of catching up in one burst.
								cursor.setRealStartTime(timecode - writtenTime + minBuf);
								break playNode;
							}
							
							if (maxTCDiff > maxTimecode)
								maxTCDiff = maxTimecode;
						}
						else
							maxTCDiff = writeLeadTime;
					}
					
					// write up to this timecode
					long maxTC = cursor.getLastTCAdj() + maxTCDiff;
					
					// bumpAdjacent records that the limit was cut to one below the end timecode,
					// so this write is treated as reaching the node's end.
					boolean bumpAdjacent = false;
					if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
					{
						bumpAdjacent = true;
						maxTC = cursor.getEndTC();
						if (maxTC > 0)
							maxTC -= 1;
					}
					wControl.setMaxTC(maxTC);
					
					if (!isBurstStarted)
					{
						sendBurstStart(os, mediaStream);
						isBurstStarted = true;
					}
					
					// Each steady pass is bracketed by its own burst start and end markers.
					int streamBytesSent = reader.writePackets(mediaStream, os, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, cursor, wControl, wResults, reportValues, fastPlaySettings, playReset);
					
					sendBurstEnd(os, mediaStream);
					isBurstStarted = false;
					
					bytesSent += streamBytesSent;
					cursor.incSendSeqCount();

					// After a filtered pass the reader waits for a key frame.
					if (wControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);
					
					synchronized(stream)
					{
						if(!cursor.isBreakLoop() && running)
						{
							// Reaching the end is handled only if no shutdown or interrupt came
							// during the write.
							if (bumpAdjacent)
								wResults.setHitEnd(true);
							
							// When the node's stop was unknown and a real limit was in force, the
							// last timecode written is stored as its stop, so later offset and
							// seek calculations use the measured length.
							if (wResults.isHitEnd())
							{
								// remember this was the real end of the node
								if (wControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(cursor.getLastTC());
								bytesSent += finishNode(os, node);
							}
						}
					}
				}
			}
		}

		synchronized(stream)
		{
			// Reached after every break out of playNode as well as normal completion.
			cursor.leaveReader();
		}

		// The debug summary is built only when something was sent and debug logging is enabled.
		if(bytesSent > 0 && logger != null)
		{
			String timings = "" + com.lanteza.util.Base64.valueOf("", 27 - 45) + videoFilter;
			timings += com.lanteza.util.Base64.valueOf("", 56 + 32) + leadTime;
			timings += com.lanteza.util.Base64.valueOf("", 302 / 53) + lagTime + "";
			timings += minBufferTime + "";
			timings += videoBufferLow + "";
			timings += videoBufferHigh + "";
			timings += videoBufferMax + "";
			timings += com.lanteza.io.FileChunk.getChars(99 + 45, "") + seqCount;
			timings += "" + minSendSeqCount + "";
			logger.debug(com.lanteza.util.Base64.valueOf("", 41 - 59) + bytesSent + com.lanteza.io.FileChunk.getChars(732 / 219, "") + cursor.getLastTC()
					+ com.lanteza.io.FileChunk.getChars(13 * 41, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));  
			logger.debug(timings);
		}
		
		// allocate a tracker and attach it to the list
		if (wResults != null && bytesSent > 0)
		{
			// A pass that sent bytes gets a tracker, created now as non-video unless the start
			// made one. It is pushed in front of trackerHead and stored on the client's pending
			// tracker under trackerKey, where later acknowledgements find it.
			tracker = getOrCreateTracker(tracker, false);
			tracker.sentPackets = bytesSent;
			tracker.firstTC = wResults.getFirstTC();
			tracker.lastTC = wResults.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			
			// link it to the list
			tracker.nextTracker = trackerHead;
			trackerHead = tracker;
			
			// register it with the pending write tracker
			writeListener.getPendingTracker().putInfo(trackerKey, tracker);
		}
		
		return bytesSent;
	}
	
	/**
	 * Finds the node holding a playlist timecode, opens its reader and seeks within it, then
	 * leaves the result in the cursor for the SEEK or UNPAUSE branch of the next play call. It
	 * changes no state when the playlist is empty or too many trackers are pending.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (this.playlist == null)
			return;
		
		if (this.playlist.size() <= 0)
			return;
		
		PlaylistNode node = this.playlist.get(this.playlistIndex);
		if (node != null)
		{
			synchronized(stream)
			{
				// Seeks and unpauses are refused while more video trackers are unacknowledged than
				// maxPeerPlays allows.
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxPeerPlays > 0)
				{
					int pendingCount = countPendingTrackers(stream);
					if (pendingCount > maxPeerPlays)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(com.lanteza.util.Base64.valueOf("", 298 / 97) + pendingCount + "" + maxPeerPlays + "", stream, com.lanteza.io.FileChunk.getChars(19 - 8, ""), "", 500, node.getName());
						return;
					}
				}
				
				// locate the node that contains the requested timecode
				long nodeTimecode = timecode;
				// With durations 10000, 15000 and 8000, timecode 18000 skips node 0 and stops at
				// node 1 with 8000 into it; a timecode past the total lands on the last node.
				int size = this.playlist.size();
				if (size > 1)
				{
					long nodeStart = 0;
					int newIndex = -1;
					for (int i = 0; i < size; i++)
					{
						long duration = computeNodeDuration(this.playlist.get(i));
						if (timecode <= nodeStart + duration || i == size - 1)
						{
							nodeTimecode -= nodeStart;
							newIndex = i;
							break;
						}
						nodeStart += duration;
					}
					
					// A change of node closes the old reader so the one created below matches the
					// new node.
					if (this.playlistIndex != newIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						this.playlistIndex = newIndex;
						node = this.playlist.get(this.playlistIndex);
					}
				}
				
				if (reader == null)
					reader = createReader(node);
				
				if (reader != null)
				{
					if (!reader.isOpen())
					{
						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storagePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(com.lanteza.io.FileChunk.getChars(106 + 36, "") + storagePath + "" + node.getName() + com.lanteza.util.Base64.valueOf("", -49 - -41) + e.toString());
						}
					}
					
					if (reader.isOpen())
					{
						// Marking seeking and interrupting the cursor makes a running play pass
						// stop before the reader is repositioned.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
						
						if (!node.isStartTCValid())
							computeNodeDuration(node);
						
						// The node-relative time is shifted by the node's start: 8000 into a node
						// starting at 2000 seeks to 10000.
						long seekReqTC = nodeTimecode + node.getStartTC();
						long seekResTC = seekReqTC;
						IMediaReaderStreamPosition seekVideoStreamPos = null;
						
						int seekVideoTarget = cursor.getSeekVideoTarget();
						// An unpause with seek target 1 seeks using video target 1 instead of the
						// configured one.
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;
						
						PlaylistSeekResult seekResult = reader.seek(seekReqTC, seekVideoTarget);
						// A null result rewinds the reader and reports 0 as the resume point.
						if (seekResult == null)
						{
							seekResTC = 0;
							reader.rewind();
						}
						else
						{
							switch(cursor.getSeekTarget())
							{
								case 1:
									boolean videoPosValid = (seekResult.getVideoStreamPos() == null) ? false : seekResult.getVideoStreamPos().isValid();
									seekVideoStreamPos = null;
									if (videoPosValid)
									{
										seekResTC = seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										seekVideoStreamPos = seekResult.getVideoStreamPos();
										break;
									}
									seekResTC = seekResult.getResultTimecode();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 3:
									seekResTC = seekResult.getResultTimecode();
									seekVideoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 4:
									seekResTC = seekResult.getResultTimecode();
									seekVideoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;
							}
						}
						
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekReqTC);
						cursor.setSeekResLocation(seekResTC);
						cursor.setSeekVideoStreamPos(seekVideoStreamPos);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						// A positive play length gives an end timecode, computed and stored once
						// if the node's stop is unknown; -1 means no end limit.
						long endTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long startTC = 0;
								if (node.getPlayStart() > 0)
									startTC = Math.round(node.getPlayStart());
								endTC = startTC + Math.round(node.getPlayLen());
								PlaylistSeekResult endSeekResult = reader.seek(endTC, 4);
								if (endSeekResult != null)
									endTC = endSeekResult.getResultTimecode();
								node.setStopTC(endTC);
							}
							else
								endTC = node.getStopTC();
						}
						// The offset is refreshed because the node may have changed and durations
						// may have been computed above.
						cursor.setEndTC(endTC);
						cursor.setStartTCOffset(getNodeOffset(this.playlist, this.playlistIndex));
						cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 23 * 17), new Long(seekResTC));
						// An unpause re-arms the stop log event, since pause logged its own event.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							setNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, com.lanteza.io.FileChunk.getChars(61 * 57, ""), "", 200, node.getName());
							clearNodeLogValue();
						}
						else
						{
							setNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, com.lanteza.io.FileChunk.getChars(31 + 58, ""), "", 200, node.getName());
							clearNodeLogValue();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The timecode is on the whole playlist's timeline, not within one node.
	 */
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long timecode)
	{
	}
	
	public void pause(int pause, long timecode)
	{
		synchronized(stream)
		{
			boolean doPause = false;
			// -1 toggles the current state, 1 pauses and any other value resumes.
			if (pause==-1)
				doPause = stream.isPlaying();
			else
				doPause = (pause==1);
			
			// Clearing the playing flag makes play's pacing branch write nothing until resumed.
			stream.setIsPlaying(!doPause);
			
			if (doPause)
			{
				PlaylistNode node = playlist.get(playlistIndex);
				stream.sendPauseNotify(timecode, (node==null) ? stream.getName() : node.getName());
				if (node != null)
					setNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, com.lanteza.util.Base64.valueOf("", 116 - 100), "", 200, (node==null) ? stream.getName() : node.getName());
				if (node != null)
					clearNodeLogValue();
			}
			else
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
		}
	}
	
	public boolean play()
	{
		// True when the playlist has at least one node.
		return (playlist.size() > 0);
	}

	/**
	 * Cleared on the first play call that reaches an open reader, after burst capability is
	 * decided.
	 */
	private boolean firstPlayCheck =  true;
	
	public void setBufferTime(int bufferTime)
	{
		// Read by play under the same lock at each start and pacing pass.
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean streamFileBuffer)
	{
		// Returns the stored buffer time under bufferLock; both overloads return the same value.
		int ret = 0;
		synchronized(bufferLock)
		{
			ret = bufferTime;
		}
		return ret;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			// Sets the cursor's interrupt under the stream lock.
			cursor.setInterruptPlay();
		}		
	}
	
	public void startPlay()
	{
		// Queues a fresh start of type NONE for the next play call and copies the throttling
		// choice from the stream's file player.
		synchronized(stream)
		{	
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			MediaStreamFilePlay streamPlayer = (MediaStreamFilePlay)stream.getPlayer();
			throttled = streamPlayer.isThrottled();
		}
	}
	
	public void switchPlay()
	{
	}
	
	public double length()
	{
		// Returns the current node reader's duration divided by 1000, opening the reader if
		// needed; it returns 0 when the player is shut down or the reader cannot be opened.
		double duration = 0;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if(reader != null)
			{
				if(!reader.isOpen())
				{
					synchronized(stream)
					{
						// shutting down, return nothing
						if (cursor.isBreakLoop() || !running)
							return duration;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storagePath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if(reader.isOpen())
				{
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					duration = (double)reader.getDuration() / 1000.0;
				}
			}
		}
		
		return duration;
	}
	
	public long size()
	{
		// Returns the current node reader's getLength(), opening the reader if needed; it returns
		// 0 when shut down or when the reader cannot be opened.
		long length = 0;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if(reader != null)
			{
				if(!reader.isOpen())
				{
					synchronized(stream)
					{
						// shutting down, return nothing
						if (cursor.isBreakLoop() || !running)
							return length;

						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storagePath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if(reader.isOpen())
				{
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getLength();
				}
			}
		}
		
		return length;
	}

	public void updateLoggingValues()
	{
		// Fills the global log values from the current node and its reader: path, extension,
		// length, duration divided by 1000, name, last timecode when not already set, and the
		// client URI joined with the node name, plus the query string when one is present.
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if(reader != null)
			{
				if(!reader.isOpen())
				{
					synchronized(stream)
					{
						if(cursor.isBreakLoop() || !running)
						{
							return;
						}
						String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storagePath, node.getName());
						}
						catch(Exception e)
						{
							
						}
					}
				}
				if(reader.isOpen())
				{
					String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(23 * 3, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(21 * 39, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 47 * 5), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(15 - 10, ""), new Double(reader.getDuration()/(double)1000));
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 827 / 123), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(com.lanteza.io.FileChunk.getChars(-18 - -43, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 17 * 13), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 17 * 45), node.getName());
					if (!WMSLoggerFactory.isGlobalLogValueSet(com.lanteza.util.Base64.valueOf("", 47 * 9)))
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 98 + 9), new Long(cursor.getLastTC()));
					String requestURL = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(40 + 76, ""), requestURL);
					String queryStr = node.getQueryStr();
					// An empty query string removes the query entries so values from an earlier
					// node do not remain.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 5 * 43), queryStr);
						WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 53 + 63), queryStr);
						requestURL += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(-59 - -49, ""));
						WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(561 / 131, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.valueOf("", 9 - 12), requestURL);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		// Reports the cursor's seek target as set by the constructor's properties.
		return cursor.getSeekTarget();
	}

    /**
     * close reader
     * @throws Throwable
     */
	@Override
	protected void finalize() throws Throwable {
		// Closes the reader if the player is collected without shutdown; any close error is
		// ignored before the superclass finalizer runs.
		try
		{
			if(reader != null)
				reader.close();
			reader = null;
		} 
		catch(Exception e) 
		{}
		super.finalize();
	}

}
