/*
 * Holds one repeater record for a live packetized stream and converts it to and from a compact
 * binary form. Each record carries a type code, a timecode, a sequence number and a chunk id. It
 * also carries fields that depend on the type: stream setup values for a start record, a media
 * holder for a TS or metadata record, codec configuration for the two codec-info records, or a
 * text string for a message record. serialize builds a header with a two-byte length prefix, and
 * for media records it points at the holder's payload instead of writing it into the header.
 * deserialize reads the same layout back and expects that payload to follow the header in the same
 * buffer, so the field order in both methods must stay matched for every type.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes kept in repeaterType; serialize writes the code as one byte, and deserialize and
	 * repeaterTypeToString switch on it.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;						// chunk id
	private int streamMode = 0;						// stream mode
	private int videoCodec = 0;						// video codec
	private int audioCodec = 0;						// audio codec
	private long timecode = 0;						// timecode
	private SanJoseTSHolder holder = null;			// holder
	
	/**
	 * Written and read as an 8-byte long, right after the timecode.
	 */
	private long sequence = 0;						// sequence number
	private int repeaterType = 0;					// type of repeater
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private String repeaterMessage = null;
	

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used by deserialize and createRepeaterMessage, which fill the fields afterwards; the type
	 * stays 0 until one of them sets it.
	 */
	public SanJoseRepeaterHolder()
	{		
	}

	/**
	 * Builds a start record carrying the stream mode, both codec ids and the encryption URL and
	 * bytes, which serialize writes only for REPEATER_START.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{		
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds an end record, which has no type-specific fields beyond sequence, chunk id and
	 * timecode.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{		
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Builds a media record whose timecode comes from the holder, so the holder must be non-null
	 * or getTimecode throws a NullPointerException.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{		
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Builds a reset record; chunk id and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{		
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a label for logging; any code not listed keeps the default label
	 * assigned before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String typeStr=Base64.valueOf("",7-26);
		switch(repeaterType)
		{
		case REPEATER_START:
			typeStr=Base64.valueOf("",35 - -25);
			break;
		case REPEATER_END:
			typeStr=Base64.valueOf("",-17-54);
			break;
		case REPEATER_TS:
			typeStr=FileChunk.getChars(-14 - -54,"");
			break;
		case REPEATER_RESET:
			typeStr=Base64.valueOf("",41*13);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			typeStr=Base64.valueOf("",392/101);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			typeStr=Base64.valueOf("",61*63);
			break;
		case REPEATER_METADATA:
			typeStr=FileChunk.getChars(63*31,"");
			break;
		case REPEATER_MSG:
			typeStr=FileChunk.getChars(549/115,"");
			break;
		}
		return typeStr;
	}

	/**
	 * Parses a two-byte length prefix followed by a flags byte, a type byte, the timecode, the
	 * sequence, the chunk id and then the type-specific fields. If len is under 4 or the prefix
	 * claims more bytes than remain, the result is a blank holder with type 0. Any exception while
	 * reading makes the result null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		int size = -1;
		try
		{
			if (len >= 4)
			{
				int ofs = 0;
				size = BufferUtils.byteArrayToInt(data, offset + ofs, 2);
				ofs += 2;
				
				// Example: with len 30 the check allows at most 28 header bytes, so a prefix of 40
				// is logged and the blank holder is returned.
				if (size > len-ofs)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("",39*13) + size + "" + len);
				}
				else
				{
					// The stream is limited to the header's size so the header reads cannot run
					// into the payload, and ofs moves past the header so it marks where the
					// payload begins.
					ByteArrayInputStream bai = new ByteArrayInputStream(data, offset + ofs, size);
					DataInputStream dai = new DataInputStream(bai);
					ofs += size;

					// Consumes the flags byte so the reads that follow line up with the layout
					// serialize writes.
					int flags = dai.readByte();
					
					repeaterHolder.repeaterType=dai.readByte();
					
					repeaterHolder.timecode=dai.readLong();
					repeaterHolder.sequence=dai.readLong();
					repeaterHolder.chunkId=dai.readInt();

					switch (repeaterHolder.repeaterType)
					{
					case SanJoseRepeaterHolder.REPEATER_START:
						repeaterHolder.streamMode=dai.readInt();
						repeaterHolder.videoCodec=dai.readInt();
						repeaterHolder.audioCodec=dai.readInt();
						repeaterHolder.encUrl=dai.readUTF();
						// serialize writes a null URL as an empty string, so an empty string read
						// here becomes null again.
						if (repeaterHolder.encUrl != null && repeaterHolder.encUrl.length() <= 0)
							repeaterHolder.encUrl=null;
						
						// The length is read as a signed short, and the bytes are read only when
						// it is positive; otherwise encRepeaterBytes stays null.
						short len16=dai.readShort();
						if (len16 > 0)
						{
							repeaterHolder.encRepeaterBytes=new byte[len16];
							dai.read(repeaterHolder.encRepeaterBytes);
						}
						
						break;
					case SanJoseRepeaterHolder.REPEATER_END:
						break;
					case SanJoseRepeaterHolder.REPEATER_TS:
					case SanJoseRepeaterHolder.REPEATER_METADATA:
					{
						// The payload is every byte after the header up to len. Example: len 100
						// with a prefix of 30 gives ofs 32, so the holder gets 68 bytes starting
						// at offset + 32.
						byte flags2 = dai.readByte();
						int duration = dai.readInt();
						byte codec = dai.readByte();
						boolean isKey = dai.readByte() != 0;
						// media payload follows the header directly in the source buffer
						repeaterHolder.holder=new SanJoseTSHolder(flags2, codec, data, offset + ofs, len - ofs, repeaterHolder.timecode);
						repeaterHolder.holder.setKey(isKey);
						repeaterHolder.holder.setDuration(duration);
						break;
					}
					case SanJoseRepeaterHolder.REPEATER_RESET:
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
						repeaterHolder.codecInfoVideo=new MediaCodecInfoVideo();
						// A declared size larger than the bytes left throws EOFException, which
						// the catch below turns into a null result. A size of 0 leaves an empty
						// MediaCodecInfoVideo in place.
						int bufferSize=dai.readInt();
						if (bufferSize > dai.available())
							throw new EOFException();
						if (bufferSize > 0)
						{
							byte[] videocodecConfig=new byte[bufferSize];
							dai.read(videocodecConfig);
							repeaterHolder.codecInfoVideo.deserialize(videocodecConfig, 0, bufferSize);
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
						repeaterHolder.codecInfoAudio=new MediaCodecInfoAudio();
						// Same rule as the video branch: a size that is too large ends in a null
						// result, and a size of 0 keeps an empty MediaCodecInfoAudio.
						bufferSize=dai.readInt();
						if (bufferSize > dai.available())
							throw new EOFException();
						if (bufferSize > 0)
						{
							byte[] audiocodecConfig=new byte[bufferSize];
							dai.read(audiocodecConfig);
							repeaterHolder.codecInfoAudio.deserialize(audiocodecConfig, 0, bufferSize);
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_MSG:
						// Reads back the string that serialize wrote with writeUTF.
						repeaterHolder.repeaterMessage=dai.readUTF();
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(51-42,"") + ex.toString());
			// Null tells the caller that the record could not be parsed.
			repeaterHolder = null;
		}
		return repeaterHolder;
	}
	
	/**
	 * Builds a message record in which the sequence, chunk id and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder repeaterHolder=new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
        repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}
	
	/**
	 * The returned type starts as the raw repeater code and becomes IVHost.CONTENTTYPE_VIDEO for
	 * every type except reset and message. If writing throws, the error is logged and the object
	 * comes back with only timecode and type set.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serialized = new SanJoseRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteArrayOutputStream);

			// length placeholder, filled in once the header is complete
			dataOut.writeShort(0);
			// The flags byte is always 1; deserialize reads and skips it.
			dataOut.writeByte(1);
			dataOut.writeByte(repeaterType);
			dataOut.writeLong(timecode);
			dataOut.writeLong(sequence);
			dataOut.writeInt(chunkId);

			switch (repeaterType)
			{
			case REPEATER_START:
				serialized.type = IVHost.CONTENTTYPE_VIDEO;
				dataOut.writeInt(streamMode);
				dataOut.writeInt(videoCodec);
				dataOut.writeInt(audioCodec);
				// writeUTF fails for text whose modified UTF-8 form exceeds 65535 bytes, and the
				// catch below then logs the error.
				dataOut.writeUTF(encUrl != null ? encUrl : "");
				if (encRepeaterBytes != null)
				{
					// The byte count is written as two bytes to match the signed short that
					// deserialize reads before the bytes.
					dataOut.writeShort(encRepeaterBytes.length);
					dataOut.write(encRepeaterBytes);
				}
				else
					dataOut.writeShort(0);
				break;
			case REPEATER_END:
				serialized.type = IVHost.CONTENTTYPE_VIDEO;
				break;
			case REPEATER_TS:
			case REPEATER_METADATA:
				serialized.type = IVHost.CONTENTTYPE_VIDEO;
				// The holder must be set for these two types. Only its type, duration, codec and
				// key flag go into the header, and data, doffset and dlen point at its block so
				// the payload can be sent right after the header.
				dataOut.writeByte(holder.getType());
				dataOut.writeInt(holder.getDuration());
				dataOut.writeByte(holder.getCodec());
				dataOut.writeByte(holder.isKey() ? 1 : 0);
				serialized.data = holder.getBlock();
				serialized.doffset = holder.getOffset();
				serialized.dlen = holder.getLen();
				break;
			case REPEATER_RESET:
				break;
			case REPEATER_SETCODECINFOVIDEO:
				serialized.type = IVHost.CONTENTTYPE_VIDEO;
				if (codecInfoVideo != null)
				{
					// A size prefix followed by exactly that many configuration bytes; deserialize
					// rejects a prefix larger than the bytes left.
					int serializeSize = codecInfoVideo.getSerializeSize();
					dataOut.writeInt(serializeSize);
					byte[] codecConfigBytes = new byte[serializeSize];
					codecInfoVideo.serialize(codecConfigBytes, 0);
					dataOut.write(codecConfigBytes);
				}
				else
				{
					dataOut.writeInt(0);
				}
				break;

			case REPEATER_SETCODECINFOAUDIO:
				serialized.type = IVHost.CONTENTTYPE_VIDEO;
				if (codecInfoAudio != null)
				{
					int serializeSize = codecInfoAudio.getSerializeSize();
					dataOut.writeInt(serializeSize);
					byte[] codecConfigBytes = new byte[serializeSize];
					codecInfoAudio.serialize(codecConfigBytes, 0);
					dataOut.write(codecConfigBytes);
				}
				else
				{
					dataOut.writeInt(0);
				}
				break;
			case REPEATER_MSG:
				dataOut.writeUTF(repeaterMessage);
				break;
			}

			// The length placeholder is overwritten with the total minus the two prefix bytes.
			// Example: an end record is 2+1+1+8+8+4 = 24 bytes, so the prefix holds 22, which is
			// exactly what deserialize then reads.
			byte[] bb = byteArrayOutputStream.toByteArray();
			int len = bb.length;
			int len16 = len - 2;
			BufferUtils.intToByteArray(len16, bb, 0, 2);

			// hlen covers the whole header, prefix included.
			serialized.header = bb;
			serialized.hoffset = 0;
			serialized.hlen = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-47-37,"") + e.toString());
		}
		return serialized;
	}
	
	public int getChunkId() 
	{
		return chunkId;
	}
	
	public void setChunkId(int chunkId) 
	{
		this.chunkId = chunkId;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public SanJoseTSHolder getHolder()
	{
		return holder;
	}
	
	/**
	 * serialize reads this holder's block, offset and length for TS and metadata records.
	 */
	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	/**
	 * Changing the type changes which type-specific fields serialize writes and which ones
	 * deserialize expects.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	/**
	 * When this is null, serialize writes a size of 0 and deserialize rebuilds an empty codec
	 * info.
	 */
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
