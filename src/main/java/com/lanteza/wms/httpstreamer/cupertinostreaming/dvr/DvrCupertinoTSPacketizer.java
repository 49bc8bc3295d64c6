/*
 * Turns DVR packets for one chunk into MPEG-TS or audio byte blocks and appends them to that
 * chunk. init stores the chunk settings and queues a header block. addToChunk then converts each
 * audio or video packet through a shared CupertinoTSPacketizer. Every block passes through
 * replaceHolder, which holds one block back and writes it only when the next arrives. This lets a
 * chunk encryptor be told which block is the last. isEncrypted in the header reflects only an
 * encryptor set before init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> loggerClass = DvrCupertinoTSPacketizer.class;
	private static final Object logPrefix = Base64.valueOf("", 1049 / 172);

	private LiveStreamPacketizerCupertinoChunk chunk;
    private DvrPlayerAdapterContextCupertino adapterContext;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	private ICupertinoEncryptor encryptor;

	/**
	 * One-block delay slot: the block waiting to be written once its successor, or null for the
	 * end, is known.
	 */
	private CupertinoTSHolder pendingHolder = null;

	private int chunkType;

	private int trackIndex;

	private MediaCodecInfoVideo videoInfo;

	private int audioIndex;

	private MediaCodecInfoAudio audioInfo;

	/**
	 * Static, so the cap of 8 logged encryption errors is shared by every instance.
	 */
	private static int errorCount=0; 
	
	public DvrCupertinoTSPacketizer()
	{
	}
	
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterCtx, int chunkType, int trackIndex, MediaCodecInfoVideo videoInfo, int audioIndex, MediaCodecInfoAudio audioInfo, long chunkTimecode)
	{
		this.chunk = chunk;
		this.adapterContext = adapterCtx;

		this.chunkType = chunkType;
		this.trackIndex = trackIndex;
		this.videoInfo = videoInfo;
		this.audioIndex = audioIndex;
		this.audioInfo = audioInfo;

		byte[] chunkHeader = buildChunkHeader(adapterContext, chunkType, trackIndex, videoInfo, audioIndex, audioInfo, chunkTimecode);

		if (chunkHeader != null)
		{
			// The timecode times 90 gives 90 kHz ticks, so 1000 ms becomes 90000. The header goes
			// into the pending slot and is written ahead of the first media block.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, chunkHeader, 0, chunkHeader.length, chunkTimecode, chunkTimecode * 90);
			replaceHolder(tsHolder, false);
		}
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;

		// A sample encryptor is handed to the packetizer to encrypt inside packets. A chunk
		// encryptor is instead applied to whole blocks in replaceHolder.
		if (encryptor.isSampleEncryptor())
			tsPacketizer.setEncryptor(encryptor);
		else
			tsPacketizer.setEncryptor(null);
	}

	public void addToChunk(CupertinoPacketHolder ph, int audioCodecType)
	{
		if (ph == null || tsPacketizer == null)
			return;

		CupertinoTSHolder holder = null;
		if (ph.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] dataHolder = null;

			// Codec types 2, 3 and 4 pick the MP3, AAC and AC3 converters. Any other value falls
			// back to TS.
			if (audioCodecType == 2)
				dataHolder = tsPacketizer.audioPacketsToMP3(ph.getHolders());
			else if (audioCodecType == 3)
				dataHolder = tsPacketizer.audioPacketsToAAC(ph.getHolders());
			else if (audioCodecType == 4)
				dataHolder = tsPacketizer.audioPacketsToAC3(ph.getHolders());
			else
			{
				List holders = ph.getHolders();
				dataHolder = tsPacketizer.audioPacketsToTS(holders);
			}

			if (dataHolder != null)
			{
				holder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, ph.getCodec(), dataHolder, 0, dataHolder.length, ph.getTimecode(), ph.getTimecode90());
				holder.setDataLen(ph.getDataLen());
			}

			// A null result still flushes the pending block, and the encryptor then sees that
			// block as final.
			replaceHolder(holder, false);
		}
		else if (ph.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			// Codec config only primes the packetizer. It yields no block and leaves the pending
			// slot untouched.
			if (ph.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(ph.getPacket());
			else
			{
				byte[] dataHolder = tsPacketizer.videoPacketToTS(ph);

				if (dataHolder != null)
				{
					holder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, ph.getCodec(), dataHolder, 0, dataHolder.length, ph.getTimecode(), ph.getTimecode90());
					holder.setDataLen(ph.getDataLen());
					holder.setKey(ph.isKey());
				}

				replaceHolder(holder, false);
			}
		}
		else if (ph.getType() == IVHost.CONTENTTYPE_DATA)
		{
			// data packets are not written to the chunk
			return;
		}
	}

	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino adapterContext, int chunkType, int trackIndex, MediaCodecInfoVideo videoInfo, int audioIndex, MediaCodecInfoAudio audioInfo, long chunkTimecode)
	{
		byte[] chunkHeader = null;
		boolean isEncrypted = encryptor != null ? encryptor.isSampleEncryptor() : false;

		// Type 1 gets a TS header; types 2 to 4 get an audio ID3 tag header. Any other type gets
		// null, and init then queues nothing.
		if (chunkType == 1)
		{
			if (adapterContext != null && adapterContext.onChunkStartResetCounter)
			{
				// reset the packetizer counters at the start of each chunk
				tsPacketizer.resetCounters();
			}
			
			chunkHeader = tsPacketizer.getTSHeader(trackIndex, videoInfo, audioIndex, audioInfo, isEncrypted);
		}
		else if (chunkType == 3 || chunkType == 2 || chunkType == 4)
			chunkHeader = CupertinoTSPacketizer.getAudioID3TagHeader(chunkTimecode * 90, audioIndex, audioInfo, isEncrypted);

		return chunkHeader;
	}

	final void replaceHolder(CupertinoTSHolder holder, boolean isEOF)
	{
		if (this.pendingHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] bytes = pendingHolder.getBlock(); 
				int offset = pendingHolder.getOffset();
				int length = pendingHolder.getLen();
				byte[] encBytes = null;
				try
				{
					// The last-block flag is true only when no successor holder is given.
					encBytes = encryptor.encryptChunk(bytes, offset, length, (holder == null));
				}
				catch(Exception ex)
				{
					// After 8 failures further errors are silent, and the failing block is still
					// dropped.
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 32 - -50), logPrefix, offset, length, ex.getMessage()),ex);
						errorCount++;
						ex.printStackTrace();
					}
				}
				
				if (encBytes != null)
				{
					pendingHolder.setBlock(encBytes);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(encBytes.length);
				}
				else
					pendingHolder = null;	// a block that could not be encrypted is dropped, not sent in the clear
			}
			
			appendToChunk(pendingHolder);
			this.pendingHolder = null;
		}
		// With a null holder the slot is left empty, so nothing is buffered until the next call.
		this.pendingHolder = holder;
	}

	private final void appendToChunk(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;

		byte[] block = holder.getBlock();

		// Only video and audio are counted, and key frames are counted separately. Header blocks
		// add bytes but no counts.
		switch (holder.getType())
		{
		case IVHost.CONTENTTYPE_VIDEO:
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
			break;
		case IVHost.CONTENTTYPE_AUDIO:
			chunk.incAudioCount();
			break;
		}

		int blockOffset = holder.getOffset();
		int blockLen = holder.getLen();

		
		chunk.addBlock(block, blockOffset, blockLen);

		// Data size adds the source packet length set by setDataLen, not the block length. Header
		// holders never set one.
		chunk.incDataSize(holder.getDataLen());
	}

}
