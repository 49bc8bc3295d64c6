/*
 * Builds one output chunk as an ordered list of byte blocks, keeping a running total of their
 * sizes next to timing, frame counters, codec info, metadata and encryption settings. Framing
 * helpers append an 11-byte RTMP-style header and a 4-byte length footer around each payload.
 * addMDATHeader prepends an 8-byte box header whose length comes from the current size, so it must
 * be called after every block has been added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the sizes passed to addBlock and insertBlock; setSize and setBlockList can make it
	 * differ from the blocks actually held.
	 */
	private int size = 0;
	/**
	 * Kept apart from size and changed only through setDataSize and incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * -1 until a start timecode has been set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] chunkData, int offset, int size)
	{
		blockList.add(new LiveStreamingSanJoseBlock(chunkData, offset, size));
		this.size += size;
	}

	public void insertBlock(int index, byte[] chunkData, int offset, int size)
	{
		// Inserts at index and shifts later blocks back; the block still counts toward size.
		blockList.add(index, new LiveStreamingSanJoseBlock(chunkData, offset, size));
		this.size += size;
	}

	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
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
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int val)
	{
		this.dataSize += val;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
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

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Layout: type byte, 24-bit big-endian size, the low 24 bits of the timecode big-endian, its
	 * high byte, then three zero bytes; e.g. timecode 0x12345678 is written as 34 56 78 12.
	 */
	public void addRTMPHeader(int rtmpType, int rtmpSize, long rtmpTimecode)
	{
		int bufPos = 0;
		byte[] buf = new byte[11];
		buf[bufPos+0] = (byte)rtmpType;
		bufPos += 1;	// size = 1
		// Only the low 24 bits of rtmpSize are written, so larger sizes are truncated.
		buf[bufPos+0] = (byte)((rtmpSize>>16) & 0xff);
		buf[bufPos+1] = (byte)((rtmpSize>>8) & 0xff);
		buf[bufPos+2] = (byte)(rtmpSize & 0xff);
		bufPos += 3;	// size = 3
		buf[bufPos+0] = (byte)((rtmpTimecode>>16) & 0xff);
		buf[bufPos+1] = (byte)((rtmpTimecode>>8) & 0xff);
		buf[bufPos+2] = (byte)(rtmpTimecode & 0xff);
		buf[bufPos+3] = (byte)((rtmpTimecode>>24) & 0xff);
		bufPos += 4;	// size = 4
		buf[bufPos+0] = 0x00;
		buf[bufPos+1] = 0x00;
		buf[bufPos+2] = 0x00;
		bufPos += 3;	// size = 3
		
		addBlock(buf, 0, buf.length);
	}
	
	/**
	 * Writes outDataLen plus the 11-byte header as a 4-byte big-endian value, e.g. 100 becomes
	 * 111, written as 00 00 00 6F.
	 */
	public void addRTMPFooter(int outDataLen)
	{
		int bufPos = 0;
		byte[] buf = new byte[4];
		outDataLen += 11;
		buf[0+bufPos] = (byte)((outDataLen>>24) & 0xff);
		buf[1+bufPos] = (byte)((outDataLen>>16) & 0xff);
		buf[2+bufPos] = (byte)((outDataLen>>8) & 0xff);
		buf[3+bufPos] = (byte)(outDataLen & 0xff);
		this.addBlock(buf, 0, buf.length);
	}

	
	public void addMDATHeader()
	{
		int bufPos = 0;
		byte []b = new byte[8];
		// The length includes the 8-byte header itself, e.g. 1000 bytes of blocks give 1008;
		// inserting the header then raises size to 1008 too.
		int mdatLength = size+8;

		BufferUtils.intToByteArray(mdatLength, b, 0, 4);
		bufPos += 4;	// size = 4
		System.arraycopy(FileChunk.getChars(225 / 36, "").getBytes(),0,b,bufPos,4);
		// Index 0 places the header before all blocks added so far.
		this.insertBlock(0, b, 0, b.length);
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
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
