/*
 * Stores what is parsed from a track's sample table: index tables as fast int and long buffers,
 * per-description avcC and esds records, optional tx3g text data, a protection atom, and video or
 * audio dimensions and rates. The format checks compare recorded sample entry types against fixed
 * lists for video and audio, while any entry type at all makes a valid data format. The caller
 * sets every value through setters, and each is stored by reference without validation.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

// sample table atom: sample descriptions and the sample index tables of a track
public class QTAtomstbl extends QTAtom
{
	/**
	 * Data track kinds returned by getDataTrackType; tx3g data takes priority over plain entry
	 * types.
	 */
	private static final int DATATRACKTYPE_UNKNOWN = 0;
	private static final int DATATRACKTYPE_DATA = 1;
	private static final int DATATRACKTYPE_TX3G = 2;

	/**
	 * Sample entry codes accepted as video or audio. Matching is exact and case-sensitive, so a
	 * code in a different case or with trailing spaces fails.
	 */
	private static final String[] VIDEO_FORMATS = { "avc1", "avc2", "avc3", "avc4", "encv" };
	private static final String[] AUDIO_FORMATS = { "mp4a", ".mp3", "enca" };

	/**
	 * These sample index tables stay null until the parser sets them; no method here reads their
	 * contents.
	 */
	private IFastIntBuffer timeToSample = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	private int sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer cttsValues = null;

	/**
	 * Sample entry type codes in the order they were recorded; duplicates are kept.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Appended in parse order; getAVCCData(i) and getESDSData(i) read them by zero-based index.
	 */
	private List<AVCCData> avccDatas = new ArrayList<AVCCData>();
	private List<ESDSData> esdsDatas = new ArrayList<ESDSData>();
	/**
	 * Null until set; a non-null value makes getDataTrackType report tx3g.
	 */
	private QTTX3GData tx3gData = null;
	private QTAtomsinf sinfAtom = null;

	/**
	 * Video dimensions, resolutions and rates and audio channel and sample-rate values, each
	 * stored as given; 0 means not set.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	private double frameRate = 0;
	private int audioChannels = 0;
	private int sampleRate = 0;

	public QTAtomstbl(QTAtom copyAtom)
	{
		super(copyAtom);
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	// constant sample size, 0 when the sizes are in the sample size table
	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	/**
	 * Nested scan over every recorded type and every format; the first exact match returns true,
	 * and an empty type list returns false. Example: the types [hvc1, avc1] match VIDEO_FORMATS at
	 * avc1.
	 */
	private boolean containsDataType(String[] formats)
	{
		for (String dataType : dataTypes)
		{
			for (String format : formats)
			{
				if (format.equals(dataType))
					return true;
			}
		}
		return false;
	}

	public boolean isValidVideoFormat()
	{
		return containsDataType(VIDEO_FORMATS);
	}

	public boolean isValidAudioFormat()
	{
		return containsDataType(AUDIO_FORMATS);
	}

	public boolean isValidDataFormat()
	{
		// Any recorded type counts, including video and audio ones, so a track with avc1 also
		// passes this check.
		return dataTypes.size() > 0;
	}

	public int getDataTrackType()
	{
		// Order matters: tx3g is checked before the type list, so a track with both tx3g data and
		// types reports TX3G.
		if (tx3gData != null)
			return DATATRACKTYPE_TX3G;
		if (dataTypes.size() > 0)
			return DATATRACKTYPE_DATA;
		return DATATRACKTYPE_UNKNOWN;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDatas.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		// Shorthand for the first description; returns null when none was added.
		return getAVCCData(0);
	}

	// avcC of the given sample description (zero based)
	public AVCCData getAVCCData(int index)
	{
		// Out-of-range or negative indexes give null rather than throwing.
		if (index >= 0 && index < avccDatas.size())
			return avccDatas.get(index);
		return null;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDatas.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		// Returns null when no esds was recorded.
		return getESDSData(0);
	}

	// esds of the given sample description (zero based)
	public ESDSData getESDSData(int index)
	{
		if (index >= 0 && index < esdsDatas.size())
			return esdsDatas.get(index);
		return null;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		// Returns null when no sinf atom was set or when it holds no PlayReady info.
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
