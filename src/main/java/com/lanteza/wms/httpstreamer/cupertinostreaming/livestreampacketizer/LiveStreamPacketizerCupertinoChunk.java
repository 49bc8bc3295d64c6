/*
 * Holds one chunk's output as an ordered list of byte blocks with a running byte total, plus its
 * timing, stream mode, encryption settings, per-type counters, first timecodes and codec info.
 * addBlock and setBlockList keep size equal to the sum of block lengths. The chunker in this
 * package appends the header, media and data blocks through addBlock and bumps the counters as it
 * writes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * getBlockList returns this same list, so blocks added through it do not change size.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Sum of block lengths, e.g. blocks of 376 and 188 bytes give 564.
	 */
	private int size = 0;
	/**
	 * Grown only by incDataSize; the chunker adds the payload length of source packets here, so it
	 * differs from size, which counts the packetized bytes including the header.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until set; the chunker multiplies it by 90 to place the chunk start on its 90 kHz
	 * timeline.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * With 1 the chunker writes a transport stream header; 2, 3 and 4 make it write MP3, AAC and
	 * AC3 audio and data instead of transport stream packets.
	 */
	private int streamMode = 1;

	/**
	 * Encryption settings are only stored here; no method of this class reads them to change the
	 * blocks.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	/**
	 * Counted by the chunker: audioCount once per written audio group rather than per packet,
	 * videoCount per written frame and videoKeyCount per written key frame.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * A value of -1 means no timecode has been recorded yet.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;

	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] chunkData, int offset, int size)
	{
		blockList.add(new LiveStreamingCupertinoBlock(chunkData, offset, size));
		// Adds the given length, not the buffer length, since a block may cover only part of the
		// array.
		this.size += size;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// The list is kept as passed, and size is rebuilt from the lengths of its blocks.
		this.blockList = blockList;
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int val)
	{
		this.dataSize += val;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void newAudioTimecode(long timecode)
	{
		// Only a call made while the field is still negative takes effect: calls with 500 then 800
		// leave 500, while a negative argument is replaced by the next call.
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
