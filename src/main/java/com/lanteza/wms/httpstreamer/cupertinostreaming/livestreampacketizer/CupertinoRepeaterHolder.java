/*
 * Holds one record of a chunk stream: a chunk start with stream mode, codecs and encryption
 * settings, a chunk end, a transport stream payload, a reset, video or audio codec configuration,
 * or a text message. Each constructor fixes repeaterType to the record it builds, and deserialize
 * rebuilds any of them from bytes. It reads a length-prefixed header through a DataInputStream
 * bounded to that header; for TS records the payload after the header is referenced by a
 * CupertinoTSHolder in the caller's array, not copied. A parse failure yields null, never a
 * partial record.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes of the header's type byte; START and AUDIOSTART parse alike, as do TS and
	 * AUDIOTS.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIOSTART = 11;
	public static final int REPEATER_AUDIOTS = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * Fields common to all records; type-specific fields below keep these defaults when a record
	 * does not carry them.
	 */
	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;

	/**
	 * Encryption settings, set only by START records.
	 */
	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Reset record: only the sequence is set.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is copied from the holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * readUTF consumes a two byte length and then modified UTF-8 text; an empty string comes back
	 * as null.
	 */
	private static String readString(DataInputStream dai) throws Exception
	{
		String value = dai.readUTF();
		if (value.length() <= 0)
			value = null;
		return value;
	}

	/**
	 * The length is unsigned, 0 to 65535; zero yields null, and a length beyond the remaining
	 * header bytes throws EOFException before any array is allocated.
	 */
	private static byte[] readBytes(DataInputStream dai) throws Exception
	{
		byte[] value = null;
		int len16 = dai.readShort() & 0xffff;
		if (len16 > 0)
		{
			if (len16 > dai.available())
				throw new EOFException();
			value = new byte[len16];
			dai.readFully(value);
		}
		return value;
	}

	// layout: 2 byte header size, flags, type, timecode, sequence, chunk id, type fields; a TS payload follows the header
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			// Inputs shorter than 4 bytes are rejected without logging.
			if (len < 4)
				return null;

			int ofs = 0;
			int size = BufferUtils.byteArrayToInt(data, offset + ofs, 2);
			ofs += 2;

			// The header may not exceed the bytes after the size field: for len 30 the size may be
			// at most 28.
			if (size > len - ofs)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: header size " + size + " > " + len);
				return null;
			}

			// Reading past the header throws EOFException, which the catch turns into null; ofs
			// now points at the payload.
			DataInputStream dai = new DataInputStream(new ByteArrayInputStream(data, offset + ofs, size));
			ofs += size;

			// The first byte is read and discarded; with the type, timecode, sequence and chunk id
			// that follow, a header needs at least 22 bytes.
			dai.readByte();
			repeaterHolder.repeaterType = dai.readByte() & 0xff;
			repeaterHolder.timecode = dai.readLong();
			repeaterHolder.sequence = dai.readLong();
			repeaterHolder.chunkId = dai.readInt();

			// END, RESET and unknown types keep only the common fields.
			switch (repeaterHolder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIOSTART:
					repeaterHolder.streamMode = dai.readInt();
					repeaterHolder.videoCodec = dai.readInt();
					repeaterHolder.audioCodec = dai.readInt();
					repeaterHolder.encMethod = dai.readInt();
					repeaterHolder.encUrl = readString(dai);
					repeaterHolder.encRepeaterBytes = readBytes(dai);
					repeaterHolder.encIVBytes = readBytes(dai);
					repeaterHolder.encKeyFormat = readString(dai);
					repeaterHolder.encKeyFormatVersion = readString(dai);
					repeaterHolder.encPlayReadyHeader = readString(dai);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIOTS:
				{
					int holderType = dai.readByte() & 0xff;
					int codec = dai.readByte();
					boolean isKey = dai.readByte() != 0;
					long timecode90 = dai.readLong();
					int dataLen = dai.readInt();
					// The payload runs from the end of the header to the end of the record: offset
					// 0, len 100 and header size 40 give a 58 byte payload at index 42. dataLen
					// comes from the header and is kept apart from that length.
					repeaterHolder.holder = new CupertinoTSHolder(holderType, codec, data, offset + ofs, len - ofs, repeaterHolder.timecode, timecode90);
					repeaterHolder.holder.setKey(isKey);
					repeaterHolder.holder.setDataLen(dataLen);
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					// A length larger than what remains in the header throws EOFException; zero or
					// negative leaves the codec info null.
					int bufferSize = dai.readInt();
					if (bufferSize > dai.available())
						throw new EOFException();
					if (bufferSize > 0)
					{
						byte[] codecConfig = new byte[bufferSize];
						dai.readFully(codecConfig);
						repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
						repeaterHolder.codecInfoVideo.deserialize(codecConfig, 0, bufferSize);
					}
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					int bufferSize = dai.readInt();
					if (bufferSize > dai.available())
						throw new EOFException();
					if (bufferSize > 0)
					{
						byte[] codecConfig = new byte[bufferSize];
						dai.readFully(codecConfig);
						repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
						repeaterHolder.codecInfoAudio.deserialize(codecConfig, 0, bufferSize);
					}
					break;
				}
				case REPEATER_MSG:
					// Same two byte length-prefixed text as readString, but an empty message stays
					// an empty string.
					repeaterHolder.repeaterMessage = dai.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing discards the record and the caller gets null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Overrides the type fixed by the constructor or by deserialize.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
