/*
 * Holds the timing and ordering fields shared by the chunk, codec, metadata and time-map entries
 * that DvrManifestEntryFactory builds. It turns each subclass's stream serialize into a byte
 * array. SERIALIZE_CURRENT_VERSION and the key constants tie the binary and text forms to what the
 * factory and manifest readers expect.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Base entry of a DVR index manifest. Subclasses provide the binary serialization and the manifest text representation.
 */
public abstract class DvrManifestEntry
{
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public final static String MANIFESTFILE_KEY_NAME = "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * The factory reads packetTime and utcTime only when the version byte is above 1, so records
	 * written with this value always carry them.
	 */
	protected final static byte SERIALIZE_CURRENT_VERSION = 2;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	protected int index;
	/**
	 * Selects the factory branch: 0, the IVHost audio, video and data content types, 998 or 999.
	 */
	protected int type;
	
	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = start;
		this.dvrStop = stop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Codec entries return 0 here because their start and stop are the same timecode.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream sos);
	
	/**
	 * Buffers in memory. Subclass serializers log and swallow errors, so after a failure this
	 * returns whatever bytes were written.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	/**
	 * Builds the part of the manifest text representation shared by all entries:
	 * index, type, start, packet time and UTC time.
	 * 
	 * @return common text representation of the entry
	 */
	protected String getCommonInitialTextRepString()
	{

		return String.format(Base64.valueOf("", 96 + 19), 
				Base64.valueOf("", -37 - 27), 
				index, 
				Base64.valueOf("/%-;", 23 * 61), 
				type,
				FileChunk.getChars(-39 - 10, "<$0 '"), 
				dvrStart, 
				FileChunk.getChars(332 / 79, ""),
				packetTime, 
				Base64.valueOf("", 117 + 42),
				utcTime
				);
	}
	
	/**
	 * Null and empty arrays both map to an empty string, so an absent value still leaves its slot
	 * in the formatted text.
	 */
	protected String encodeBytes(byte[] value)
	{
		if (value == null || value.length == 0)
		{
			return "";
		}
		return Base64.encodeBytes(value);
	}
}
