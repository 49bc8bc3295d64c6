/*
 * Walks the samples of one track, deriving each sample's time, file position, size, composition
 * offset, key frame flag and description index from the stbl tables. The constructor takes the
 * tables and their entry counts, derives the sample count and positions on sample 0. locate
 * recomputes every value from the start of the tables, while stepNext advances the saved table
 * positions by one sample. Both must keep the same position fields consistent, and moveNextSample
 * chooses between them by cursor type. Times are kept in the media timescale and converted to
 * milliseconds, 100 ns units, 90 kHz or other scales on request.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks the samples of one track through its sample tables (stts, stsc, stsz, stco, ctts, stss)
public class QTMediaCursor implements IQTMediaCursor
{
	// cursor type that recomputes every sample from the tables instead of stepping from the previous one
	private static final int CURSORTYPE_DIRECT = 1;

	/**
	 * Default that stays when there is no mdia or its timescale is not positive.
	 */
	private long timescale = 1000;
	/**
	 * Any value other than CURSORTYPE_DIRECT lets moveNextSample step from the saved positions.
	 */
	private int cursorType = 2;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer syncSamples = null;
	private IFastLongBuffer chunkOffsets = null;
	/**
	 * A nonzero value means every sample has this size, and the stsz table is then ignored.
	 */
	private int constantSampleSize = 0;

	private long sampleCount = 0;
	private int sttsCount = 0;
	private int stscCount = 0;
	private int cttsCount = 0;
	private int stssCount = 0;
	private int chunkCount = 0;

	// current sample
	private long sample = -1;
	private long timecode = 0;
	private long fileLoc = 0;
	private long size = 0;
	private int ctts = 0;
	private boolean keyFrame = false;
	private long sampleDesc = 0;

	// table positions of the current sample
	private int sttsIndex = 0;
	private long sttsFirstSample = 0;
	private long sttsFirstTimecode = 0;
	private int stscIndex = 0;
	private long stscFirstSample = 0;
	private int chunkIndex = 0;
	private long chunkFirstSample = 0;
	private int cttsIndex = 0;
	private long cttsFirstSample = 0;
	private int stssIndex = 0;

	public QTMediaCursor(QTAtomtrak trackAtom)
	{
		QTAtommdia mdia = trackAtom == null ? null : trackAtom.getMdiaAtom();
		QTAtomminf minf = mdia == null ? null : mdia.getMinfAtom();
		QTAtomstbl stbl = minf == null ? null : minf.getStblAtom();

		if (mdia != null && mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();

		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			sampleToChunk = stbl.getSampleToChunk();
			sampleSizes = stbl.getSampleSizes();
			cttsValues = stbl.getCttsValues();
			syncSamples = stbl.getSyncSamples();
			chunkOffsets = stbl.getChunkOffsets();
			constantSampleSize = stbl.getSampleSize();
		}

		sttsCount = timeToSample == null ? 0 : timeToSample.getCount();
		stscCount = sampleToChunk == null ? 0 : sampleToChunk.getCount();
		cttsCount = cttsValues == null ? 0 : cttsValues.getCount();
		stssCount = syncSamples == null ? 0 : syncSamples.getCount();
		chunkCount = chunkOffsets == null ? 0 : chunkOffsets.getCount();

		// The sample count is the number of stsz entries when sizes vary; otherwise it is the sum
		// of the stts run counts.
		if (constantSampleSize == 0 && sampleSizes != null)
			sampleCount = sampleSizes.getCount();
		else
		{
			for (int i = 0; i < sttsCount; i++)
				sampleCount += sttsSampleCount(i);
		}

		// Without stts, stsc or chunk offsets no sample can be located, so the cursor reports zero
		// samples and every move fails.
		if (sttsCount <= 0 || stscCount <= 0 || chunkCount <= 0)
			sampleCount = 0;

		// When there are no samples, this returns false and sample stays at -1.
		moveToSample(0);
	}

	private long sttsSampleCount(int index)
	{
		// The mask reads the 32 bit entry as unsigned, so -1 becomes 4294967295.
		return timeToSample.get(index, 0) & 0xffffffffL;
	}

	private long sttsDelta(int index)
	{
		return timeToSample.get(index, 1) & 0xffffffffL;
	}

	private long cttsSampleCount(int index)
	{
		return cttsValues.get(index, 0) & 0xffffffffL;
	}

	private long stscFirstChunk(int index)
	{
		// Past the last stsc entry this returns chunkCount + 1 as a one based chunk number, so the
		// last run reaches the last chunk.
		if (index >= stscCount)
			return chunkCount + 1;
		return sampleToChunk.get(index, 0) & 0xffffffffL;
	}

	private long stscSamplesPerChunk(int index)
	{
		return sampleToChunk.get(index, 1) & 0xffffffffL;
	}

	private long syncSample(int index)
	{
		return syncSamples.get(index);
	}

	private long sampleSizeOf(long s)
	{
		if (constantSampleSize != 0 || sampleSizes == null)
			return constantSampleSize;
		return sampleSizes.get((int)s, 0) & 0xffffffffL;
	}

	private long chunkOffsetOf(int index)
	{
		// An index outside the table gives -1 instead of reading the table.
		if (index < 0 || index >= chunkCount)
			return -1;
		return chunkOffsets.get(index);
	}

	// index of the first sync sample entry at or after the (zero based) sample
	private int findSyncIndex(long s)
	{
		int low = 0;
		int high = stssCount;
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			// stss entries are one based, so s + 1 is compared. For entries 1, 31 and 61 with s =
			// 30, the search returns index 1.
			if (syncSample(mid) < s + 1)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	// computes the current sample from the tables
	private void locate(long s)
	{
		sample = s;

		sttsIndex = 0;
		sttsFirstSample = 0;
		sttsFirstTimecode = 0;
		// The walk stops at the last entry, so samples beyond the table use its delta.
		while (sttsIndex < sttsCount - 1 && s >= sttsFirstSample + sttsSampleCount(sttsIndex))
		{
			long count = sttsSampleCount(sttsIndex);
			sttsFirstSample += count;
			sttsFirstTimecode += count * sttsDelta(sttsIndex);
			sttsIndex++;
		}
		// For stts entries (10, 512) and (5, 1024) and s = 12, the loop passes the first run
		// (first sample 10, timecode 5120). The result is 5120 + 2 * 1024 = 7168.
		timecode = sttsFirstTimecode + (s - sttsFirstSample) * sttsDelta(sttsIndex);

		stscIndex = 0;
		stscFirstSample = 0;
		while (stscIndex < stscCount - 1)
		{
			// Samples in a run equal the chunks in the run times the samples per chunk. First
			// chunks 1 and 4 with 2 samples per chunk give 6 samples.
			long samplesInRun = (stscFirstChunk(stscIndex + 1) - stscFirstChunk(stscIndex)) * stscSamplesPerChunk(stscIndex);
			if (s < stscFirstSample + samplesInRun)
				break;
			stscFirstSample += samplesInRun;
			stscIndex++;
		}
		// The max avoids dividing by zero when an entry claims no samples per chunk.
		long samplesPerChunk = Math.max(1, stscSamplesPerChunk(stscIndex));
		long chunkInRun = (s - stscFirstSample) / samplesPerChunk;
		// For stsc entries (1, 2) and (4, 3) and s = 7: the first run covers 6 samples, so
		// chunkInRun = (7 - 6) / 3 = 0 and the zero based chunkIndex = 4 - 1 + 0 = 3.
		chunkIndex = (int)(stscFirstChunk(stscIndex) - 1 + chunkInRun);
		chunkFirstSample = stscFirstSample + chunkInRun * samplesPerChunk;
		sampleDesc = sampleToChunk.get(stscIndex, 2) & 0xffffffffL;

		// The position is the chunk offset plus the sizes of the earlier samples in the same
		// chunk.
		fileLoc = chunkOffsetOf(chunkIndex);
		for (long i = chunkFirstSample; i < s; i++)
			fileLoc += sampleSizeOf(i);
		size = sampleSizeOf(s);

		ctts = 0;
		cttsIndex = 0;
		cttsFirstSample = 0;
		if (cttsCount > 0)
		{
			while (cttsIndex < cttsCount - 1 && s >= cttsFirstSample + cttsSampleCount(cttsIndex))
			{
				cttsFirstSample += cttsSampleCount(cttsIndex);
				cttsIndex++;
			}
			// Unlike the counts, the offset is not masked, so negative composition offsets keep
			// their sign.
			ctts = cttsValues.get(cttsIndex, 1);
		}

		// With no stss table, every sample counts as a key frame.
		if (syncSamples == null)
			keyFrame = true;
		else
		{
			stssIndex = findSyncIndex(s);
			keyFrame = stssIndex < stssCount && syncSample(stssIndex) == s + 1;
		}
	}

	// steps from the current sample to the next one
	private void stepNext()
	{
		long s = sample + 1;
		// The old size is saved because, inside a chunk, the next sample starts at the previous
		// position plus that size.
		long prevSize = size;
		sample = s;

		while (sttsIndex < sttsCount - 1 && s >= sttsFirstSample + sttsSampleCount(sttsIndex))
		{
			long count = sttsSampleCount(sttsIndex);
			sttsFirstSample += count;
			sttsFirstTimecode += count * sttsDelta(sttsIndex);
			sttsIndex++;
		}
		timecode = sttsFirstTimecode + (s - sttsFirstSample) * sttsDelta(sttsIndex);

		// A new chunk begins once the current chunk has used up its samples per chunk.
		if (s - chunkFirstSample >= stscSamplesPerChunk(stscIndex))
		{
			chunkIndex++;
			chunkFirstSample = s;
			// chunkIndex is zero based while stsc first chunks are one based, hence chunkIndex +
			// 1.
			while (stscIndex < stscCount - 1 && chunkIndex + 1 >= stscFirstChunk(stscIndex + 1))
			{
				stscIndex++;
				stscFirstSample = s;
			}
			sampleDesc = sampleToChunk.get(stscIndex, 2) & 0xffffffffL;
			fileLoc = chunkOffsetOf(chunkIndex);
		}
		else
			fileLoc += prevSize;
		size = sampleSizeOf(s);

		if (cttsCount > 0)
		{
			while (cttsIndex < cttsCount - 1 && s >= cttsFirstSample + cttsSampleCount(cttsIndex))
			{
				cttsFirstSample += cttsSampleCount(cttsIndex);
				cttsIndex++;
			}
			ctts = cttsValues.get(cttsIndex, 1);
		}

		if (syncSamples != null)
		{
			// Samples only increase here, so the sync index only moves forward.
			while (stssIndex < stssCount && syncSample(stssIndex) < s + 1)
				stssIndex++;
			keyFrame = stssIndex < stssCount && syncSample(stssIndex) == s + 1;
		}
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// Both ends are rounded separately so the result matches the difference of the rounded
		// times. With timescale 90000, timecode 45 and ctts 45, both round to 1 ms and the result
		// is 0.
		long sttMillis = Math.round(timecode * 1000.0 / timescale);
		long edtMillis = Math.round((timecode + ctts) * 1000.0 / timescale);
		return (int)(edtMillis - sttMillis);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long getTimeScaled(int scale)
	{
		return Math.round((timecode * (double)scale) / timescale);
	}

	public long timeMillisToTimecode(long millTime)
	{
		return Math.round((millTime * (double)timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// 10,000,000 units per second, that is 100 ns units.
		return Math.round((timecode * 10000000.0) / timescale);
	}

	public int getKeyFrameCount()
	{
		// Without stss, every sample is a key frame.
		if (syncSamples == null)
			return (int)sampleCount;
		return stssCount;
	}

	public long getKeyFrameSample(int kindex)
	{
		if (kindex < 0 || kindex >= getKeyFrameCount())
			return -1;
		if (syncSamples == null)
			return kindex;
		// Converts the one based stss entry to a zero based sample.
		return syncSample(kindex) - 1;
	}

	// dir: 1 key frame at or before the sample, 2 key frame at or after it, 3 nearest key frame
	public long findKeySample(long sample, int dir)
	{
		if (sampleCount <= 0)
			return -1;
		if (sample < 0)
			sample = 0;
		if (sample >= sampleCount)
			sample = sampleCount - 1;
		if (syncSamples == null || stssCount <= 0)
			return sample;

		// For sync samples 0, 30 and 60 (zero based) and sample 40, index is 2, after is 60 and
		// before is 30. dir 1 gives 30, dir 2 gives 60, and dir 3 gives 30 because 10 <= 20.
		int index = findSyncIndex(sample);
		long after = index < stssCount ? syncSample(index) - 1 : -1;
		if (after == sample)
			return sample;
		long before = index > 0 ? syncSample(index - 1) - 1 : -1;

		switch (dir)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// A tie picks the earlier key frame.
				return (sample - before) <= (after - sample) ? before : after;
			default:
				return before >= 0 ? before : after;
		}
	}

	public int sampleToCTTS(long sample)
	{
		long first = 0;
		for (int i = 0; i < cttsCount; i++)
		{
			long count = cttsSampleCount(i);
			// Samples past the table take the value of the last entry.
			if (sample < first + count || i == cttsCount - 1)
				return cttsValues.get(i, 1);
			first += count;
		}
		return 0;
	}

	public long sampleToTimecode(long sample)
	{
		if (sample < 0 || sttsCount <= 0)
			return -1;
		long first = 0;
		long tc = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = sttsSampleCount(i);
			long delta = sttsDelta(i);
			// Samples past the table are extrapolated with the last delta.
			if (sample < first + count || i == sttsCount - 1)
				return tc + (sample - first) * delta;
			first += count;
			tc += count * delta;
		}
		return tc;
	}

	// sample that is playing at the timecode
	public long timecodeToSample(long timecode)
	{
		if (timecode < 0 || sampleCount <= 0)
			return -1;
		long first = 0;
		long tc = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = sttsSampleCount(i);
			long delta = sttsDelta(i);
			if (timecode < tc + count * delta)
			{
				// A zero delta maps every timecode in the run to its first sample.
				long s = first + (delta > 0 ? (timecode - tc) / delta : 0);
				return Math.min(s, sampleCount - 1);
			}
			first += count;
			tc += count * delta;
		}
		// A timecode past the end gives the last sample.
		return sampleCount - 1;
	}

	public long sampleToSize(int sample)
	{
		if (!isSampleValid(sample))
			return 0;
		return sampleSizeOf(sample);
	}

	public long getAudioTime()
	{
		// Integer division truncates to units of 1/32000 second.
		return (timecode * 8000L * 4) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round((timecode * 90000.0) / timescale);
	}

	public double getSeekPoint()
	{
		return timecode / (double)timescale;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSample()
	{
		return sample;
	}

	// zero based sample description index
	public long getSampleDesc()
	{
		// stsc stores one based indexes; a missing or zero value gives 0.
		if (sampleDesc >= 1)
			return sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSize()
	{
		return size;
	}

	public void setCursorType(int ctype)
	{
		this.cursorType = ctype;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long sample)
	{
		if (!isSampleValid(sample))
			return false;
		locate(sample);
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	public boolean moveNextSample()
	{
		if (!isSampleValid(sample + 1))
			return false;
		// locate is also used when the current sample is not valid, since there are then no saved
		// positions to step from.
		if (cursorType == CURSORTYPE_DIRECT || !isSampleValid(sample))
			locate(sample + 1);
		else
			stepNext();
		return true;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		int count = getKeyFrameCount();
		long[] timecodes = new long[count];
		for (int i = 0; i < count; i++)
			timecodes[i] = sampleToTimecode(getKeyFrameSample(i));
		return timecodes;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] times = getKeyFrameTimecodes();
		for (int i = 0; i < times.length; i++)
			times[i] = timecodeToTimeMillis(times[i]);
		return times;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		timeToSample = null;
		sampleToChunk = null;
		sampleSizes = null;
		cttsValues = null;
		syncSamples = null;
		chunkOffsets = null;
		// With zero samples, every later move fails.
		sampleCount = 0;
	}

	// bits per second of the samples in the second that starts at the timecode
	public int getTrackBiterate(long timecode)
	{
		long s = timecodeToSample(timecode);
		if (s < 0)
			return 0;
		// One second expressed in timescale units.
		long endTimecode = timecode + timescale;
		long bytes = 0;
		// Each sample time is recomputed from the start of stts. Samples starting before the end
		// of the second are counted.
		while (isSampleValid(s) && sampleToTimecode(s) < endTimecode)
		{
			bytes += sampleSizeOf(s);
			s++;
		}
		return (int)(bytes * 8);
	}

	public long getTotalTrackSize()
	{
		// With a constant size, the total is the product and no table is read.
		if (constantSampleSize != 0 || sampleSizes == null)
			return sampleCount * constantSampleSize;
		long total = 0;
		for (long s = 0; s < sampleCount; s++)
			total += sampleSizeOf(s);
		return total;
	}
}
