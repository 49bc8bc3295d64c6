/*
 * Static decoders that each take an atom's payload and read integer fields with BufferUtils. The
 * positions are either fixed or move forward as flag bits say which optional fields are present.
 * Fragment atoms begin with one version byte and three flag bytes, and the uuid atoms put a
 * 16-byte guid before those, which is skipped rather than checked. Results go into small holder
 * objects, where -1 marks an absent optional field (0 in the PlayReady parser). The DVR header
 * parser also accepts a range inside a larger array.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// decodes the payload of fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms written with the fragments
public class AtomDetailParser
{
	private static final int GUIDSIZE = 16;
	private static final int VERSIONFLAGSSIZE = 4;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips version and flags and reads the four bytes after them.
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSIONFLAGSSIZE;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		long baseDataOffset = -1L;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Each set flag bit adds one four- or eight-byte field, in fixed order. Example: flags
		// 0x18 reads the default duration at byte 8 and the default size at byte 12. The base
		// offset, description index and default flags then stay -1.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSIONFLAGSSIZE;
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		int dataOffset = -1;
		int firstSampleFlags = -1;
		// Bit 0x01 adds a data offset and bit 0x04 the first sample's flags. Bits 0x100 to 0x800
		// each add four bytes to every sample record.
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Example: flags 0x301 with two samples put the data offset at byte 8. Each record's
		// duration and size then follow from byte 12, eight bytes per sample, for 28 bytes in all.
		// Fields without their bit are -1 in each record, and a count of zero or less gives an
		// empty list.
		for (int i = 0; i < sampleCount; i++)
		{
			int duration = -1;
			int size = -1;
			int sampleFlags = -1;
			int ctts = -1;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// One flag byte per sample follows version and flags. A payload under four bytes makes the
		// array size negative and throws.
		byte[] sampleFlags = new byte[data.length - VERSIONFLAGSSIZE];
		System.arraycopy(data, VERSIONFLAGSSIZE, sampleFlags, 0, sampleFlags.length);
		return new SdtpData(data[0] & 0xff, sampleFlags);
	}

	// guid, version and flags, start time, duration
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Start time is read before duration, but the holder takes duration first, so the two are
		// passed in swapped order.
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	// guid, version and flags, entry count, then start time and duration of each entry
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		// The count is a single unsigned byte, so there are at most 255 entries of 16 bytes each.
		// For example, three entries need 69 bytes of payload: the 20-byte header, 1 count byte
		// and 48 entry bytes.
		int count = data[pos] & 0xff;
		pos += 1;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			durations[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// guid, version and flags, media type, codec, codec info length and the serialized codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		int type = data[pos] & 0xff;
		pos += 1;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The serialized codec info starts right after this length field.
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		MediaCodecInfoBase codecInfo = null;
		// A media type that is neither video nor audio leaves codecInfo null. A zero length keeps
		// a newly constructed info without deserializing.
		if (type == IVHost.CONTENTTYPE_VIDEO)
			codecInfo = new MediaCodecInfoVideo();
		else if (type == IVHost.CONTENTTYPE_AUDIO)
			codecInfo = new MediaCodecInfoAudio();
		if (codecInfo != null && len > 0)
			codecInfo.deserialize(data, pos, len);

		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		// The whole payload is parsed, with end set to the array length.
		return parseUUIDDvrHeader(data, 0, data.length);
	}

	// from offset to end: guid, version and flags, dvr start, real start, packet start, 90kHz packet start, duration, bitrate, encryption info
	public static UUIDDvrHeaderData parseUUIDDvrHeader(byte[] data, int offset, int end)
	{
		// end is an absolute index into data, not a length. The fixed part takes 60 bytes from
		// offset: guid 16, version and flags 4, four 8-byte times, then two 4-byte values. The
		// flag bytes are skipped.
		int pos = offset + GUIDSIZE;
		int version = data[pos] & 0xff;
		pos += VERSIONFLAGSSIZE;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// Encryption info is optional: it is read only when a 4-byte length fits before end and
		// the stated bytes fit too; otherwise encrypts stays null. Example: with end at offset +
		// 64 the length is read, but any positive length overruns, so nothing is deserialized.
		if (pos + 4 <= end)
		{
			int encryptionLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encryptionLen > 0 && pos + encryptionLen <= end)
			{
				byte[] encryptionBytes = new byte[encryptionLen];
				System.arraycopy(data, pos, encryptionBytes, 0, encryptionLen);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptionBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// guid, version and flags, data length, data
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The copy length is clamped to the bytes present, and a negative length becomes 0.
		// Example: a 40-byte payload with a stated length of 100 gives 16 bytes, from byte 24 to
		// the end.
		byte[] metadata = new byte[Math.max(0, Math.min(len, data.length - pos))];
		System.arraycopy(data, pos, metadata, 0, metadata.length);
		return new UUIDMetadataData(metadata);
	}

	// guid, version, flags, key info when flag 1 is set (algorithm id, iv size, key id), entry count, entries
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSIONFLAGSSIZE;

		int algorithmId = 0;
		int ivSize = 0;
		// Flag bit 1 adds a 3-byte algorithm id, a 1-byte IV size and 16 more bytes that are
		// skipped. That moves the count from byte 20 to byte 40.
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			ivSize = data[pos] & 0xff;
			pos += 1;
			pos += 16;
		}
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// The entries are returned as the raw remaining bytes. count is passed on as read and is
		// not compared with their length.
		byte[] entries = new byte[Math.max(0, data.length - pos)];
		System.arraycopy(data, pos, entries, 0, entries.length);
		return new UUIDPlayReadyData(version, algorithmId, ivSize, count, flags, entries);
	}
}
