/*
 * Keeps the header values beside the raw chunk bytes and round-trips them through serialize and
 * deserialize, a versioned, length-prefixed binary form. The chunk bytes can be left out so that
 * only header values are stored. deepCopy copies codec info and bytes into new objects but shares
 * the encryption holder. Getters and setters pass the fields through without copying.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One stored DVR chunk: the chunk bytes (a movie fragment with the DVR header and codec info atoms) and the values of
 * its header.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> loggerClass = DvrChunk.class;

	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	/**
	 * Empty rather than null by default and after a successful deserialize, so callers can read
	 * its length.
	 */
	private byte[] bytes = new byte[0];

	public DvrChunk()
	{
	}

	/**
	 * Codec infos and bytes are copied into new objects, while the encryption holder is the same
	 * object as in the source. Codec info or bytes that are null in the source stay null here.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.encrypts = chunk.encrypts;
		this.mediaInfoAudio = null;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		this.bytes = null;
		if (chunk.bytes != null)
		{
			this.bytes = new byte[chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, this.bytes, 0, chunk.bytes.length);
		}
	}

	/**
	 * Writes a 4-byte length and then the data; null becomes length 0 with no data.
	 */
	private final void writeBlock(DataOutputStream dos, byte[] data) throws Exception
	{
		if (data == null)
		{
			dos.writeInt(0);
			return;
		}
		dos.writeInt(data.length);
		dos.write(data);
	}

	/**
	 * A length of 0 or less returns null, so an empty array written by writeBlock reads back as
	 * null.
	 */
	private final byte[] readBlock(ByteBuffer buffer)
	{
		int len = buffer.getInt();
		if (len <= 0)
			return null;
		byte[] data = new byte[len];
		buffer.get(data, 0, len);
		return data;
	}

	/**
	 * Serializes the chunk values and, unless omitBytes is set, the chunk bytes.
	 */
	public byte[] serialize(boolean omitBytes)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// Layout: version byte 1, four 8-byte start times, 4-byte duration and bitrate, then
			// four length-prefixed blocks. With every block empty this is 1 + 32 + 8 + 16 = 57
			// bytes.
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(duration);
			dos.writeInt(bitrate);
			// An empty encryption holder is written as an empty block and reads back as null.
			writeBlock(dos, encrypts == null || encrypts.isEmpty() ? null : encrypts.serialize());
			writeBlock(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBlock(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			// omitBytes writes length 0, so the bytes read back as an empty array.
			writeBlock(dos, omitBytes ? null : bytes);
			dos.flush();
		}
		catch (Exception e)
		{
			// On failure the error is logged and whatever was written so far is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// The version byte is read and not checked. Fields must be read in the order serialize
			// writes them.
			buffer.get();
			dvrStart = buffer.getLong();
			utcStart = buffer.getLong();
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();
			duration = buffer.getInt();
			bitrate = buffer.getInt();

			// Each optional field is cleared before its block is read, so a missing block leaves
			// null rather than the old value.
			encrypts = null;
			byte[] encryptData = readBlock(buffer);
			if (encryptData != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptData);
			}

			mediaInfoAudio = null;
			byte[] audioData = readBlock(buffer);
			if (audioData != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioData, 0, audioData.length);
			}

			mediaInfoVideo = null;
			byte[] videoData = readBlock(buffer);
			if (videoData != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoData, 0, videoData.length);
			}

			bytes = readBlock(buffer);
			if (bytes == null)
				bytes = new byte[0];
		}
		catch (Exception e)
		{
			// On failure, fields read before the error keep their new values and the rest keep the
			// old ones.
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
