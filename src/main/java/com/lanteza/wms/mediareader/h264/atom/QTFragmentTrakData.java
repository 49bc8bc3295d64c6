package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// sample tables of one track collected from all movie fragments of a fragmented file
public class QTFragmentTrakData
{
	/**
	 * Running sample count of this track across all fragments, advanced by callers through
	 * incCurrentSample.
	 */
	private long currentSample = 0;

	private List<Integer> sampleDurations = new ArrayList<Integer>();
	private List<Integer> sampleSizes = new ArrayList<Integer>();
	private List<Integer> cttsValues = new ArrayList<Integer>();
	private TreeSet<Long> syncSamples = new TreeSet<Long>();

	// per chunk (one a trun): sample count, sample description index and file offset (-1 until known)
	private List<int[]> chunks = new ArrayList<int[]>();
	/**
	 * Kept parallel to chunks: index i of both lists refers to the same chunk.
	 */
	private List<Long> chunkOffsets = new ArrayList<Long>();

	public QTFragmentTrakData()
	{
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		sampleDurations.add(new Integer(duration));
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(new Integer(size));
	}

	public void addCTTS(int offset)
	{
		cttsValues.add(new Integer(offset));
	}

	// zero based sample number of a sync sample
	public void addSyncSample(long sample)
	{
		syncSamples.add(new Long(sample));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[] { sampleCount, sampleDescriptionIndex });
		chunkOffsets.add(new Long(-1));
	}

	// sets the file offset of the first chunk whose offset is not known yet
	public void addChunkFileOffset(long offset)
	{
		// Offsets are assigned in the order the chunks were added; an offset with no pending chunk
		// is dropped.
		for (int i = 0; i < chunkOffsets.size(); i++)
		{
			if (chunkOffsets.get(i).longValue() < 0)
			{
				chunkOffsets.set(i, new Long(offset));
				return;
			}
		}
	}

	// gives the chunks without file offset consecutive offsets starting at dataOffset, returns the offset after them
	public long resolveChunkFileOffsets(long dataOffset)
	{
		// sample counts the samples of all earlier chunks, so it indexes sampleSizes. Example:
		// chunks of 3 and 2 samples, sizes 10, 20, 30, 5, 5 and dataOffset 100 give offsets 100
		// and 160 and return 170.
		int sample = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			int sampleCount = chunks.get(i)[0];
			if (chunkOffsets.get(i).longValue() < 0)
			{
				chunkOffsets.set(i, new Long(dataOffset));
				// Stops at the sizes collected so far, so missing sizes shorten the span instead
				// of throwing.
				for (int s = sample; s < sample + sampleCount && s < sampleSizes.size(); s++)
					dataOffset += sampleSizes.get(s).intValue();
			}
			sample += sampleCount;
		}
		return dataOffset;
	}

	// moves the collected tables into the sample table atom of the track
	public void flush(QTAtomstbl stbl)
	{
		// With no samples the existing tables of the track are left unchanged.
		if (sampleSizes.size() <= 0)
			return;

		// stts: sample count, sample duration
		List<int[]> runs = toRuns(sampleDurations);
		byte[] data = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			putInt(data, i * 8, runs.get(i)[0]);
			putInt(data, i * 8 + 4, runs.get(i)[1]);
		}
		stbl.setTimeToSample(createIntTable(data, 8, 4));

		// stsz
		data = new byte[sampleSizes.size() * 4];
		for (int i = 0; i < sampleSizes.size(); i++)
			putInt(data, i * 4, sampleSizes.get(i).intValue());
		// A sample size of 0 makes readers use the per-sample size table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(createIntTable(data, 4, 4));

		// ctts: sample count, composition offset
		boolean hasCTTS = false;
		for (Integer ctts : cttsValues)
		{
			if (ctts.intValue() != 0)
			{
				hasCTTS = true;
				break;
			}
		}
		if (hasCTTS)
		{
			runs = toRuns(cttsValues);
			data = new byte[runs.size() * 8];
			for (int i = 0; i < runs.size(); i++)
			{
				putInt(data, i * 8, runs.get(i)[0]);
				putInt(data, i * 8 + 4, runs.get(i)[1]);
			}
			stbl.setCttsValues(createIntTable(data, 8, 4));
		}

		// stss: one based sample numbers
		if (syncSamples.size() > 0)
		{
			data = new byte[syncSamples.size() * 4];
			int i = 0;
			for (Long sample : syncSamples)
			{
				// Stored numbers are zero based and the table is one based, so sample 0 is written
				// as 1.
				putInt(data, i * 4, (int)(sample.longValue() + 1));
				i++;
			}
			stbl.setSyncSamples(createLongTable(data, 4));
		}

		// stsc: first chunk, samples per chunk, sample description index
		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.size() > 0 ? stsc.get(stsc.size() - 1) : null;
			// A new entry starts only where samples per chunk or description index change.
			// Example: chunks (5,1), (5,1), (3,1) give entries (1,5,1) and (3,3,1).
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[] { i + 1, chunk[0], chunk[1] });
		}
		data = new byte[stsc.size() * 12];
		for (int i = 0; i < stsc.size(); i++)
		{
			putInt(data, i * 12, stsc.get(i)[0]);
			putInt(data, i * 12 + 4, stsc.get(i)[1]);
			putInt(data, i * 12 + 8, stsc.get(i)[2]);
		}
		stbl.setSampleToChunk(createIntTable(data, 12, 4));

		// co64
		data = new byte[chunkOffsets.size() * 8];
		for (int i = 0; i < chunkOffsets.size(); i++)
		{
			long offset = chunkOffsets.get(i).longValue();
			// Each offset is written as two big-endian ints, high word first, making 64 bit
			// entries.
			putInt(data, i * 8, (int)(offset >>> 32));
			putInt(data, i * 8 + 4, (int)offset);
		}
		stbl.setChunkOffsets(createLongTable(data, 8));
	}

	// run length encodes a value list into (count, value) pairs
	private static List<int[]> toRuns(List<Integer> values)
	{
		List<int[]> runs = new ArrayList<int[]>();
		int[] run = null;
		for (Integer value : values)
		{
			if (run != null && run[1] == value.intValue())
				run[0]++;
			else
			{
				run = new int[] { 1, value.intValue() };
				runs.add(run);
			}
		}
		return runs;
	}

	private static void putInt(byte[] data, int pos, int value)
	{
		data[pos] = (byte)((value >> 24) & 0xff);
		data[pos + 1] = (byte)((value >> 16) & 0xff);
		data[pos + 2] = (byte)((value >> 8) & 0xff);
		data[pos + 3] = (byte)(value & 0xff);
	}

	private static IFastIntBuffer createIntTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	private static IFastLongBuffer createLongTable(byte[] data, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}
}
