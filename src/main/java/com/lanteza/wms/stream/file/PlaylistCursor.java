/*
 * Keeps the mutable state of one playback run through a playlist. This covers the current node,
 * start, end and last-sent timecodes per track, seek targets and positions, the last codec configs
 * sent, packet counters and buffer-fill flags. It also owns one write control and one
 * write-results object that are reused for every write. Most members are plain accessors; the
 * logic sits in reset, the reader interrupt handshake, fast-play timecode scaling and codec config
 * comparison. enterReader and leaveReader bracket a read, setInterruptPlay asks it to stop, and
 * isBreakLoop reports that request or an active seek.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * Volatile, like inReader, breakLoop and seeking, so a change made on one thread is seen on
	 * another without a lock.
	 */
	private volatile boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean waitForKeyFrame = false;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	/**
	 * reset leaves seekTarget and seekVideoTarget alone, so values set by a caller outlive it;
	 * only seekType returns to 0.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = 0;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 means no end timecode; reset sets it back to -1.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset sets it back to -1.
	 */
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * -1 means no sample description has been recorded yet for the track; resetSampleDesc restores
	 * -1 together with the stored codec configs.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * reset leaves the node in place.
	 */
	private PlaylistNode node = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Holds distinct seek types in the order they were first added; getSeekTypes returns this live
	 * list, not a copy.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	private volatile boolean inReader = false;
	private volatile boolean breakLoop = false;
	private volatile boolean seeking = false;
	/**
	 * Each instance lives as long as the cursor. getWriteResults clears its object on every call,
	 * so the results of an earlier write must be read before it is called again.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Clears per-play state only. The node, firstStream, playlistReset, the seek targets and
	 * locations, lastSendBufferTime, startTC and its offset, all last timecodes, the real start
	 * values, the fast play settings and the reader flags keep their values.
	 */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = false;
		seekType = 0;
		seekTypes.clear();
		endTC = -1;
		forceVideoTC = -1;
		sendSeqCount = 0;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		resetSampleDesc();
		resetPacketCounts();
		// The write control keeps its chunk size through this reset.
		writeControl.reset();
		writeResults.reset();
	}

	public void enterReader()
	{
		inReader = true;
	}

	public void leaveReader()
	{
		// Clearing breakLoop here means an interrupt raised during one read does not carry over
		// into the next.
		inReader = false;
		breakLoop = false;
	}

	public void setInterruptPlay()
	{
		// Outside a read the request is dropped, not saved: a call made before enterReader has no
		// effect on the next loop.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// An active seek also ends the loop without setting breakLoop, and leaveReader does not
		// clear seeking.
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		// While this is true, isBreakLoop reports true even when no read is running.
		this.seeking = seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	// the results of the write that starts now
	public PlaylistReaderWriteResults getWriteResults()
	{
		writeResults.reset();
		return writeResults;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are skipped by value: adding 2, 5, 2 leaves [2, 5].
		Integer type = new Integer(seekType);
		if (!seekTypes.contains(type))
			seekTypes.add(type);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// timecode as the player sees it: fast play shrinks the distance from the fast play start
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null)
			return timecode;
		// A multiplier of zero or less, like missing settings, leaves timecodes unscaled.
		double multiplier = fastPlaySettings.getMultiplier();
		if (multiplier <= 0)
			return timecode;
		long startTC = fastPlaySettings.getStartTC();
		// Example: start 1000 and multiplier 2; timecode 5000 gives 1000 + round(4000 / 2) = 3000.
		// Because the distance is absolute, a timecode before the start also maps after it: 0
		// gives 1000 + 500 = 1500.
		return startTC + Math.round(Math.abs(timecode - startTC) / multiplier);
	}

	public long getLastTCAdj()
	{
		// lastTC itself stays unscaled; the scaling is applied on each read.
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long timecodeDiff)
	{
		lastVideoFastTC += timecodeDiff;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		// With both configs null, the next compare for a track returns false for any non-null
		// config and true only for null.
		lastVideoCodecConfig = null;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// true when the config equals the last one sent; else it becomes the last one
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Arrays.equals counts two nulls as equal and otherwise compares contents. On a mismatch
		// the caller's array itself is stored, so changing that array afterwards changes what
		// later calls compare against.
		if (Arrays.equals(config, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as for audio; the video config is tracked on its own.
		if (Arrays.equals(config, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}
}
