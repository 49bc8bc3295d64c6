/*
 * Presents one language's captions as a QuickTime-style media cursor, with each caption as one
 * sample. Sample count, per-sample timecode and size come from the provider's language rendition
 * loaded at construction; with no provider or rendition the count is zero and every move fails.
 * The cursor reports no key frames, composition offsets or file locations. Its time conversions
 * use a fixed timescale of 1000, so timecodes are read as milliseconds. close zeroes the timescale
 * and count and must be the last call.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	/**
	 * Position state read by all getters; moves change sample and updateCursor rederives the other
	 * fields from it.
	 */
	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public long sampleSize;
		public int ctts;
		public boolean isKeyFrame = false;
		public long sampleDesc = 0;

		@Override
		public String toString()
		{
			return FileChunk.getChars(781 / 118, "Erzzey6-}5") + sample + Base64.valueOf("", -39 - 41) + timecode + FileChunk.getChars(5 * 59, "") + fileLoc + FileChunk.getChars(3 * 41, "")
					+ isKeyFrame;
		}
	}
	
	private ITimedTextProviderAMF captionProvider;
	private String languageName = "";
	private TimedTextLanguageRenditionAMF languageRendition = null;
	
	private long timescale = 1000;
	private long sampleCount = 0;
	
	Cursor cursor = new Cursor();
		
	public QTDataCursorCaptionProvider(String languageName, ITimedTextProviderAMF captionProvider)
	{
		this.captionProvider = captionProvider;
		this.languageName = languageName;
		loadRendition();
		// With zero captions this move is rejected and the cursor keeps its zero defaults.
		moveToSample(0);
	}
	
	private final void loadRendition()
	{
		if (captionProvider != null)
		{
			languageRendition = captionProvider.getLanguageRenditionAMF(languageName);
			if (languageRendition != null)
				sampleCount = languageRendition.getNumberCaptions();
		}
	}
	
	@Override
	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	@Override
	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	@Override
	public int getKeyFrameCount()
	{
		return 0;
	}

	@Override
	public long getKeyFrameSample(int nKeyFrameIndex)
	{
		return -1;
	}

	public long findKeySample(long lRequestedSample, int direction)
	{
		return lRequestedSample;
	}

	@Override
	public int sampleToCTTS(long lTSSample)
	{
		return 0;
	}
	 
	public long sampleToTimecode(long lTSSample)
	{
		long timecode = 0;
		
		if (lTSSample >= 0 && languageRendition != null)
			timecode = languageRendition.sampleToTimecode(lTSSample);
	
		return timecode;
	}
	@Override
	public long sampleToSize(int lTSSample)
	{
		long size = 0;
		
		if (lTSSample >= 0 && languageRendition != null)
			size = languageRendition.sampleToSize(lTSSample);
	
		return size;
	}

	@Override
	public long getTotalTrackSize()
	{
		// Sums every caption's size on each call, so cost grows with the caption count.
		long totalLength = 0;
		if (languageRendition != null)
		{
			int rendSize = languageRendition.getNumberCaptions();
			for (int i = 0; i < rendSize; i++)
			{
				totalLength += languageRendition.sampleToSize(i);
			}
		}
		
		return totalLength;
	}

	@Override
	public int getCTTS()
	{
		return cursor.ctts;
	}

	@Override
	public int getCTTSMillis()
	{
		// ctts is always 0 here, so the difference is 0.
		long sttMillis = Math.round(cursor.timecode * 1000.0 / timescale);
		long edtMillis = Math.round((cursor.timecode+cursor.ctts) * 1000.0 / timescale);
		return (int)(edtMillis-sttMillis);
	}

	public long getTimeMillis()
	{
		return Math.round((cursor.timecode * 1000.0) / timescale);
	}

	public long getTimeSL()
	{
		// Units of 100 ns: timecode 1500 gives 15,000,000.
		return (cursor.timecode * 10000000L) / timescale;
	}

	@Override
	public long getTimeScaled(int scale)
	{
		return Math.round((cursor.timecode * scale) / (double)timescale);
	}

	@Override
	public long getAudioTime()
	{
		// With timescale 1000, timecode 1500 gives 1500 * 32000 / 1000 = 48000.
		return (cursor.timecode * 8000L * 4) / timescale;
	}

	@Override
	public long get90HzTime()
	{
		// Timecode 1500 gives 135000 ticks of a 90 kHz clock.
		return Math.round((cursor.timecode * 90000.0) / timescale);
	}

	public long timeMillisToTimecode(long millis)
	{
		return Math.round(((double) millis * timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((1000.0 * timecode) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		return Math.round((1000.0 * timecode) / timescale) * 10000;
	}

	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// Non-positive timecodes map to sample 0 without asking the rendition.
		if (timecode > 0 && languageRendition != null)
			sample = languageRendition.timecodeToSample(timecode);
	
		return sample;
	}


	public double getSeekPoint()
	{
		return cursor.timecode / (double) timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	@Override
	public long getSampleDesc()
	{
		// updateCursor sets sampleDesc to -1, so after any move this returns 0.
		if (cursor.sampleDesc >= 1)
			return (cursor.sampleDesc - 1);

		return 0;
	}
	
	@Override
	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize()
	{
		return cursor.sampleSize;
	}

	private final void updateCursor(Cursor cursor)
	{
		// Reads the sample from the argument but writes into the shared cursor field; every caller
		// passes that same field.
		this.cursor.timecode = sampleToTimecode(cursor.sample);
		long startLocation = 0;
		this.cursor.fileLoc = startLocation;
		this.cursor.sampleSize = sampleToSize((int) cursor.sample);
		this.cursor.sampleDesc = -1;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}

	
	public void setCursorType(int cursorType)
	{
	}

	@Override
	public boolean isSampleValid(long sample)
	{
		if (sample >= 0 && sample < sampleCount)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean moveToSample(long sample)
	{
		// Valid samples are 0 through sampleCount-1; out-of-range requests leave the position
		// unchanged.
		if (sample >= 0 && sample < sampleCount)
		{
			this.cursor.sample = sample;
			updateCursor(this.cursor);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean movePrevSample()
	{
		boolean isEOF = false;

		if (cursor.sample <= 0)
			isEOF = true;
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}

		return !isEOF;
	}

	@Override
	public boolean moveNextSample()
	{
		boolean isEOF = false;
		
		// Stops at the last caption; with zero captions the test 0 >= -1 also reports end.
		if (cursor.sample >= (sampleCount - 1))
			isEOF = true;
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		
		return !isEOF;
	}
	

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	@Override
	public void close()
	{
		// After this, every sample move fails because the count is zero.
		timescale = 0;
		sampleCount = 0;
	}

	@Override
	public int getTrackBiterate(long sample)
	{
		return 0;
	}

}
