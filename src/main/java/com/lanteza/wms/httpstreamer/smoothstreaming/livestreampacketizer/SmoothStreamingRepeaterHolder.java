/*
 * Carries one step of a live Smooth Streaming packetizer and rebuilds it from its serialized byte
 * form. deserialize reads a header that every repeater type shares, then only the payload that the
 * repeater type calls for, and leaves the other payload fields null. Any read failure is logged
 * and gives a null result, never a partly filled holder.
 * SmoothStreamingRepeaterList.addRepeaterItem sets the sequence number, and sets the content type
 * when it is still 0, as each holder is added.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

// one step of a live packetizer handed to its repeaters; repeater types: 1 start fragment, 2 media packet,
// 3 fragment header, 4 end fragment, 5 clear, 6 PlayReady key, 100 message
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Position of this step in its track's repeater list; addRepeaterItem overwrites it with the
	 * list's next number.
	 */
	private long sequence = 0;
	/**
	 * Content type that deserialize compares with IVHost.CONTENTTYPE_AUDIO and CONTENTTYPE_VIDEO
	 * to choose which media info class parses a fragment header's media info.
	 */
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public SmoothStreamingRepeaterHolder()
	{
	}

	/**
	 * Reads an int length, then that many bytes. The length is checked against the bytes left
	 * before anything is allocated, so a length of 5 with 3 bytes left throws EOFException. A zero
	 * or negative length returns null after consuming only the length int.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		if (len > dis.available())
			throw new EOFException();
		if (len <= 0)
			return null;
		byte[] value = new byte[len];
		dis.readFully(value);
		return value;
	}

	// layout (big endian): int length of the rest, byte version, byte type, byte repeater type, long sequence,
	// long fragment id, long start time, long end time, then by repeater type:
	// 2: int packet type, long timecode, int ctts, int frame type, int data length + data
	// 3: int header length + header (moof and mdat header), int media info length + serialized media info
	// 6: int length + serialized PlayReady key info; 100: UTF message
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the leading size int, so this returns null without
			// logging.
			if (len < 4)
				return null;

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, len));
			int size = dis.readInt();
			// The size counts the bytes after itself; a size of 100 with 60 bytes remaining throws
			// here and ends in the logged null result below.
			if (size > dis.available())
				throw new EOFException();

			// The version byte is read only to step past it; its value is not checked.
			dis.readByte();
			// Masking with 0xff keeps byte values 128 to 255 positive.
			holder.type = dis.readByte() & 0xff;
			holder.repeaterType = dis.readByte() & 0xff;
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			// Repeater types other than 2, 3, 6 and 100 read nothing past the shared header.
			switch (holder.repeaterType)
			{
				case 2:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(dis.readInt());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readInt());
					packet.setFrameType(dis.readInt());
					byte[] packetData = readBytes(dis);
					// An empty data block leaves the packet with no fragment at all rather than a
					// zero length one.
					if (packetData != null)
						packet.getFragmentList().addPacketFragment(new PacketFragment(packetData, 0, packetData.length));
					holder.mediaPacket = packet;
					break;
				}
				case 3:
				{
					byte[] headerData = readBytes(dis);
					if (headerData != null)
					{
						holder.fragmentHeader = new SmoothStreamingFragmentHeader();
						holder.fragmentHeader.setHeaderData(new PacketFragment(headerData, 0, headerData.length));
					}
					// The media info block is read even when the header block was empty, so
					// reading stays aligned with the layout.
					byte[] mediaInfo = readBytes(dis);
					if (mediaInfo != null)
					{
						// For any content type other than audio or video, the media info bytes are
						// read and then dropped.
						if (holder.type == IVHost.CONTENTTYPE_AUDIO)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
						else if (holder.type == IVHost.CONTENTTYPE_VIDEO)
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					}
					break;
				}
				case 6:
				{
					byte[] keyInfo = readBytes(dis);
					// The decoded key info is kept only when the factory returns a
					// PlayReadyKeyInfo; any other encryption info leaves the field null.
					IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(keyInfo);
					if (encInfo instanceof PlayReadyKeyInfo)
						holder.playReadyKeyInfo = (PlayReadyKeyInfo)encInfo;
					break;
				}
				case 100:
					// readUTF expects a two byte length followed by that many bytes of modified
					// UTF-8.
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any exception, including EOFException from short data, is logged with its text and
			// turns the result into null.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
