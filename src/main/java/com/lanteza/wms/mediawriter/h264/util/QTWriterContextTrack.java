/*
 * Collects one track's samples for the movie. Each addPacket keeps a reference to the packet bytes
 * in a pending list and updates the track's sample tables through six helpers: sync samples,
 * sizes, composition offsets and durations. flush writes the pending packets to the output file as
 * one chunk and records that chunk's offset and sample count. With freeIndexes set, flush also
 * closes the duration table and flushes all six helpers. Times are in the track timescale and are
 * converted to the context's movie timescale when reported to it. The append counts shift sample
 * and chunk numbers so they continue after the samples already in an appended file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack 
{
	/**
	 * Stores a reference to the caller's array without copying, so those bytes must stay unchanged
	 * until flush writes them.
	 */
	class PacketHolder 
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		public PacketHolder(byte[] buffer, int offset, int size) 
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;			
		}
	}

	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	/**
	 * The constructor replaces this per track type; a type other than video, audio or data keeps
	 * the H264 default.
	 */
	private int sampleType = SAMPLE_H264;

	private QTWriterContext context = null;
	private long timescale = 90000;
	private long chunkCount = 0;
	/**
	 * Stays -1 until a second sample arrives, because a sample's duration is only known from the
	 * next timestamp.
	 */
	private long lastSampleDuration = -1;
	private long trackDuration = 0;	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	/**
	 * -1 means no sample has been added yet.
	 */
	private long lastTimestamp = -1;
	
	private long appendSampleCount = 0;
	private long appendDuration = -1;							// in track timescale
	private long appendChunkCount = 0;

	private List<PacketHolder> pending = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}

		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	// total number of items over all codec configs
	public int getCodecConfigCount()
	{
		int count = 0;
		Iterator<QTWriterContextTrackCodecConfig> ccsIt = codecConfigs.iterator();
		while(ccsIt.hasNext())
		{
			QTWriterContextTrackCodecConfig cc = ccsIt.next();
			count += cc.getItemCount();
		}
		return count;		
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> codecConfigsCopy = new ArrayList<QTWriterContextTrackCodecConfig>();
		codecConfigsCopy.addAll(codecConfigs);
		return codecConfigsCopy;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codedConfig)
	{
		codecConfigs.add(codedConfig);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO; 
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO; 
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA; 
	}
	
	public int getTrackType() 
	{
		return trackType;
	}

	public void setTrackType(int trackType) 
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext() 
	{
		return context;
	}

	public void setContext(QTWriterContext context) 
	{
		this.context = context;
	}
	
	/**
	 * Serializes an AMF list made of a fixed name string followed by an object holding
	 * physicalTime; if building or serializing fails, the error is logged and null is returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double physicalTime)
	{
		byte[] packet = null;
		
		try
		{
			AMFDataObj onCoordInfoObj = new AMFDataObj();
			onCoordInfoObj.put(FileChunk.getChars(33 * 7, ""), new AMFDataItem(physicalTime));
			AMFDataList coordValuesList = new AMFDataList();
			coordValuesList.add(new AMFDataItem(Base64.valueOf("", 11 - 5)));
			coordValuesList.add(onCoordInfoObj);
			packet = coordValuesList.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.valueOf("", 16 - 34)+context.getOutPath()+Base64.valueOf("", 8 + 112)+e.toString());
		}

		return packet;
	}
	
	public void addPacket(RandomAccessFile file, byte[] packet, int packetOffset, int packetSize, boolean isVideoKeyFrame, long time)
	{
		addPacket(file, packet, packetOffset, packetSize, isVideoKeyFrame, time, 0);
	}

	public void addPacket(RandomAccessFile file, byte[] packet, int packetOffset, int packetSize, boolean isVideoKeyFrame, long time, long timeOffset)
	{
		pending.add(new PacketHolder(packet, packetOffset, packetSize));
		
		// Converts the track time to the movie timescale, e.g. time 44100 in a 44100 track with a
		// 90000 movie timescale gives 90000.
		long contextTime = time * context.getTimescale() / timescale;
		context.addPacket(file, packetSize, contextTime);

		
		if (isVideoKeyFrame)
		{
			// Sample numbers are 1-based and continue after appended samples, e.g. 100 appended
			// plus 4 new samples makes the next key frame sample 105.
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1);
		}
		stszAtom.addSize(packetSize);
		cttsAtom.addOffset(timeOffset);
		// The previous sample's duration is recorded now that its successor's time is known, so
		// the table lags one sample behind until flush.
		if (lastTimestamp != -1)
		{
			lastSampleDuration = time - lastTimestamp;
			sttsAtom.addDuration(lastSampleDuration);
		}
		
		lastTimestamp = time;
		// Holds the start time of the last sample; its duration is added at the final flush.
		trackDuration = lastTimestamp;
		sampleCount++;
	}
	
	// flush track packets to the output file
	public void flush(RandomAccessFile file, boolean freeIndexes)
	{
		// The chunk offset is the file position before writing; if reading it fails, 0 is recorded
		// as the offset.
		if (pending.size() > 0)
		{
			long offset = 0;
			try {
				offset = file.getFilePointer();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.valueOf("", 61 * 25)+context.getOutPath()+FileChunk.getChars(16 + 109, "")+e.toString());
			}
			stcoAtom.addOffset(offset);
			// The chunk number is 1-based and counted after appended chunks; the last argument is
			// the number of codec configs the track holds at this moment.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, pending.size(), this.codecConfigs.size());
			
			Iterator<PacketHolder> pendingIt = pending.iterator();
			while(pendingIt.hasNext())
			{
				PacketHolder packetHolder = pendingIt.next();
				try {
					file.write(packetHolder.buffer, packetHolder.offset, packetHolder.size);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(54 + 25, "")+context.getOutPath()+FileChunk.getChars(-54 - -18, "")+e.toString());
				}
			}
			chunkCount++;
			
			pending.clear();
		}

		if (freeIndexes)
		{
			// The last sample reuses the previous sample's duration, e.g. timestamps 0, 3000, 6000
			// give durations 3000, 3000 and 3000, and a track duration of 9000; a single-sample
			// track gets a duration of 0.
			if (lastSampleDuration != -1)
			{
				// add last duration again
				sttsAtom.addDuration(lastSampleDuration);
				trackDuration += lastSampleDuration;
			}
			else
				sttsAtom.addDuration(0);

			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}
	
	public long getDuration()
	{
		// Converts the appended movie duration to the track timescale, e.g. 90000 movie ticks in a
		// 48000 track gives 48000, plus the new samples' duration; a zero movie timescale throws
		// ArithmeticException.
		long trackTime = context.getAppendDuration() * timescale / context.getTimescale(); // duration of appended file
		trackTime += trackDuration;
		return trackTime;
	}
	
	public long getDuration(long timescale)
	{
		long trackTime = getDuration();
		// Example: 48000 ticks in a 48000 track, asked for in 90000, gives 90000.
		return trackTime * timescale / this.timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at 90000 gives 135000.
		return millis * timescale / 1000;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType() 
	{
		return sampleType;
	}

	public void setSampleType(int sampleType) 
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	
	public void setAudESDSBufferSize(long size)
	{
		this.audESDSBufferSize = size;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	
	public void setAudESDSMaxRate(long size)
	{
		this.audESDSMaxRate = size;
	}


	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	
	public void setAudESDSAvgRate(long size)
	{
		this.audESDSAvgRate = size;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * An explicitly set width of zero or more wins; otherwise the first codec config that reports
	 * a non-negative width supplies it, and 0 is returned if none does.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		int w = 0;
		Iterator<QTWriterContextTrackCodecConfig> ccIt = codecConfigs.iterator();
		while(ccIt.hasNext())
		{
			QTWriterContextTrackCodecConfig cc = ccIt.next();
			if (cc.getVideoWidth() >= 0)
			{
				w = cc.getVideoWidth();
				break;
			}
		}
		return w;
	}
	
	/**
	 * An explicitly set height of zero or more wins; otherwise the codec configs are searched, and
	 * 0 is returned if no config matches.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;
		int h = 0;
		Iterator<QTWriterContextTrackCodecConfig> ccIt = codecConfigs.iterator();
		while(ccIt.hasNext())
		{
			QTWriterContextTrackCodecConfig cc = ccIt.next();
			if (cc.getVideoWidth() >= 0)
			{
				h = cc.getVideoHeight();
				break;
			}
		}
		return h;
	}

	public QTWriterTmpItem getTrakAtomTmpItem() 
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem) 
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
