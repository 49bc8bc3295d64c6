/*
 * Reads EBML elements from a buffered reader to find the track entries of a WebM/Matroska file.
 * parseTracks walks the elements that start within a length, descends into Tracks elements and
 * hands each TrackEntry to parseTrackEntry. parseTrackEntry collects the child values, including
 * nested video and audio settings, and reports them to the context listener together with the raw
 * bytes of the whole entry. Each element is an ID, a size and data. The reader is moved to the end
 * of every element after handling it, so unknown elements are skipped.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.io.UnsupportedEncodingException;

// EBML (Matroska/WebM) element parser
public class WebMReaderParser
{
	// element id: the length marker bits stay in the value
	private static long readID(WebMRandomAccessReaderBuffer reader)
	{
		int first = reader.readByte();
		int len = 1;
		int mask = 0x80;
		// Leading zero bits give the length. A first byte of 0x1A stops at mask 0x10, so len is 4.
		while (len <= 4 && (first & mask) == 0)
		{
			len++;
			mask >>= 1;
		}
		// IDs longer than 4 bytes, including a zero first byte, throw.
		if (len > 4)
			throw new IllegalStateException();
		// The ID keeps its marker bit, unlike the size.
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | reader.readByte();
		return id;
	}

	// element data size, -1 when unknown
	private static long readSize(WebMRandomAccessReaderBuffer reader)
	{
		int first = reader.readByte();
		int len = 1;
		int mask = 0x80;
		while (len <= 8 && (first & mask) == 0)
		{
			len++;
			mask >>= 1;
		}
		if (len > 8)
			throw new IllegalStateException();
		// The marker bit is removed: a single byte 0x82 gives len 1, mask 0x80 and size 2.
		long size = first & (mask - 1);
		// When every value bit is set, the size is unknown. A single byte 0xFF gives -1.
		boolean allOnes = size == (mask - 1);
		for (int i = 1; i < len; i++)
		{
			int b = reader.readByte();
			allOnes &= b == 0xff;
			size = (size << 8) | b;
		}
		return allOnes ? -1 : size;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer reader, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | reader.readByte();
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer reader, int len)
	{
		long bits = readUnsigned(reader, len);
		// Only 4 and 8 byte floats are decoded; any other length gives 0.
		if (len == 4)
			return Float.intBitsToFloat((int)bits);
		if (len == 8)
			return Double.longBitsToDouble(bits);
		return 0;
	}

	private static String readString(WebMRandomAccessReaderBuffer reader, int len) throws UnsupportedEncodingException
	{
		byte[] bytes = reader.readBytes(len);
		int strLen = 0;
		// The string ends at the first zero byte, or at the element end when there is none.
		while (strLen < bytes.length && bytes[strLen] != 0)
			strLen++;
		return new String(bytes, 0, strLen, "UTF-8");
	}

	// parses Tracks and TrackEntry elements that start within len bytes and reports them to the context listener
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int len) throws Exception
	{
		// The limit is clamped to the buffer end, and a negative length counts as 0.
		int limit = Math.min(reader.getEnd(), reader.getPosition() + Math.max(len, 0));
		while (reader.getPosition() < limit)
		{
			long id = readID(reader);
			long size = readSize(reader);
			int dataStart = reader.getPosition();
			// An element of unknown size runs to the end of the buffer.
			int dataEnd = size < 0 ? reader.getEnd() : (int)Math.min(reader.getEnd(), dataStart + size);

			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(reader, context, dataEnd - dataStart);
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(reader, context, dataStart, dataEnd);

			// Moving to the data end skips unknown elements and whatever a nested call left
			// unread.
			reader.setPosition(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int dataStart, int dataEnd) throws Exception
	{
		long trackNumber = 0;
		long uID = 0;
		long defaultDuration = 0;
		String codecID = null;
		String codecName = null;
		byte[] codecPrivate = null;
		// These defaults stand when the child element is absent. A lacing value of -1 means no
		// lacing element was found.
		boolean flagDefault = true;
		long flagLacing = -1;

		boolean hasVideo = false;
		long width = 0;
		long height = 0;
		double frameRate = 0;

		boolean hasAudio = false;
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getPosition() < dataEnd)
		{
			long id = readID(reader);
			// The cast keeps -1 for an unknown size, which then runs to the end of the entry.
			int size = (int)readSize(reader);
			// Every child is kept within the entry, even when its size claims more.
			int elementEnd = size < 0 ? dataEnd : Math.min(dataEnd, reader.getPosition() + size);
			int elementLen = elementEnd - reader.getPosition();

			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				uID = readUnsigned(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecID = readString(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = readString(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = reader.readBytes(elementLen);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGDEFAULT)
				flagDefault = readUnsigned(reader, elementLen) != 0;
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGLACING)
				flagLacing = readUnsigned(reader, elementLen);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				hasVideo = true;
				while (reader.getPosition() < elementEnd)
				{
					long subId = readID(reader);
					int subSize = (int)readSize(reader);
					int subEnd = subSize < 0 ? elementEnd : Math.min(elementEnd, reader.getPosition() + subSize);
					int subLen = subEnd - reader.getPosition();
					if (subId == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
						width = readUnsigned(reader, subLen);
					else if (subId == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
						height = readUnsigned(reader, subLen);
					else if (subId == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
						frameRate = readFloat(reader, subLen);
					// Skips unread sub elements and anything the value reader left unread.
					reader.setPosition(subEnd);
				}
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				hasAudio = true;
				while (reader.getPosition() < elementEnd)
				{
					long subId = readID(reader);
					int subSize = (int)readSize(reader);
					int subEnd = subSize < 0 ? elementEnd : Math.min(elementEnd, reader.getPosition() + subSize);
					int subLen = subEnd - reader.getPosition();
					if (subId == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
						samplingFrequency = readFloat(reader, subLen);
					else if (subId == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
						outputSamplingFrequency = readFloat(reader, subLen);
					else if (subId == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
						channels = readUnsigned(reader, subLen);
					else if (subId == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
						bitDepth = readUnsigned(reader, subLen);
					reader.setPosition(subEnd);
				}
			}
			// The next child is read from the end of this element, whatever the value reader
			// consumed.
			reader.setPosition(elementEnd);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener, the method returns before copying the raw bytes, and the reader
		// stays at the entry end.
		if (listener == null)
			return;

		if (hasVideo)
			listener.onTrackVideo(trackNumber, uID, width, height, flagLacing >= 0 ? new long[] { flagLacing } : new long[0], frameRate, flagDefault);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);

		// Rewinds to the entry start to copy its raw bytes. The read leaves the reader at the
		// entry end, where parseTracks expects it.
		reader.setPosition(dataStart);
		byte[] fullTrackData = reader.readBytes(dataEnd - dataStart);
		listener.onTrack(trackNumber, uID, fullTrackData, defaultDuration, codecID, codecName, codecPrivate);
	}
}
