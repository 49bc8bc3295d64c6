/*
 * Reads, writes and inspects FLV-style tagged media streams and files, where each tag is an
 * 11-byte header followed by a body and a 4-byte trailing size. The writers emit a 13-byte
 * preamble and then tags through writeChunk. The readers walk those tags forward, or backward from
 * a trailing size; the RandomAccessFile readers fill an int[] indexed by the FLV_CHUNKHEADER_*
 * constants and leave the file pointer at the tag body. The interleave and writePackets methods
 * merge separate audio, video and data queues into timecode order, carrying per-track running
 * offsets across calls in a three-slot long array the caller owns. The remaining helpers decode
 * the bit fields in a body's first bytes, map codec ids to and from looked-up names, patch a
 * double in an existing file, and rewrite or extract fields of AMF data payloads.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static and the only fields are constants, so each stream, file pointer, list and
 * offset array used here belongs to the caller.
 */
public final class FLVUtils {
	/**
	 * Indices into the int[] header array filled by readChunkHeader and readPrevChunkHeader; that
	 * array needs at least FLV_CHUNKHEADER_VALUESIZE slots.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;

	/**
	 * Slots holding the first two body bytes, which carry the frame-type and codec bit fields read
	 * by getFrameType, getVideoCodec and isVideoKeyFrame(int[]).
	 */
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;

	/**
	 * Length of a tag header in bytes; writeChunk adds it to the body size for the trailing size
	 * field, and readChunkHeader leaves the file pointer this far past the tag start.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * 13 bytes: the header plus two body bytes, so one read also captures the fields the frame
	 * helpers need. Any byte[] passed to the header readers must be at least this long.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = (FLV_CHUNKHEADER_HEADERSIZE + 2);
	/**
	 * Required length of the int[] header array, one slot per index constant above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Values of the two-bit frame-type field that getFrameType extracts; the key-frame tests
	 * compare against FLV_KFRAME, and getVideoFrameType falls back to FLV_PFRAME.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;

	/**
	 * Slot order of the tcOffset arrays used by interleavePackets and writePackets: audio at 0,
	 * video at 1, data at 2.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	public static final int CODEC_VIDEO_H264 = IVHost.CODEC_VIDEO_H264;
	public static final int CODEC_AUDIO_AAC = IVHost.CODEC_AUDIO_AAC;

	/**
	 * Only IVHost.CODEC_STREAM_MP2T gets its own name; every other id returns the default string
	 * set before the switch.
	 */
	public static String streamCodecToString(int iSCodec)
	{
		String sRet = FileChunk.getChars(441, "");
		switch(iSCodec)
		{
			case IVHost.CODEC_STREAM_MP2T:
				sRet = FileChunk.getChars(495, "");
				break;
		}
		return sRet;
	}

	/**
	 * Compares case-insensitively against looked-up names in a fixed order, and the first match
	 * decides; the first branch accepts three alternative names for AAC. Unmatched input gives
	 * IVHost.CODEC_AUDIO_UNKNOWN, and a null argument throws NullPointerException because
	 * equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String sCodec)
	{
		int iCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
		if(sCodec.equalsIgnoreCase(FileChunk.getChars(1325, ""))|| sCodec.equalsIgnoreCase(FileChunk.getChars(1315/188, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(95, "")))
			iCodecId = IVHost.CODEC_AUDIO_AAC;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(987, "")))
			iCodecId = IVHost.CODEC_AUDIO_MP3;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 62)))
			iCodecId = 9;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(282/46, "")))
			iCodecId = IVHost.CODEC_AUDIO_SPEEX;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(3721, "")))
			iCodecId = IVHost.CODEC_AUDIO_PCM_BE;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", -17)))
			iCodecId = 1;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 114)))
			iCodecId = IVHost.CODEC_AUDIO_PCM_LE;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(478/117, "")))
			iCodecId = IVHost.CODEC_AUDIO_NELLYMOSER_16MONO;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 165/42)))
			iCodecId = IVHost.CODEC_AUDIO_NELLYMOSER_8MONO;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 59*47)))
			iCodecId = IVHost.CODEC_AUDIO_NELLYMOSER;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 163)))
			iCodecId = IVHost.CODEC_AUDIO_G711_ALAW;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 1449/209)))
			iCodecId = IVHost.CODEC_AUDIO_G711_MULAW;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(561, "")))
			iCodecId = IVHost.CODEC_AUDIO_MP3_8;
		return iCodecId;
	}

	/**
	 * Maps a video codec id to its metadata name; ids with no case keep the default assigned
	 * before the switch.
	 */
	public static String videoCodecToMetaDataString(int iCodec)
	{
		String sCodec = FileChunk.getChars(166, "");
		switch(iCodec)
		{
			case IVHost.CODEC_VIDEO_SPARK:
				sCodec = Base64.valueOf("", -67);
				break;
			case IVHost.CODEC_VIDEO_SCREEN:
				sCodec = FileChunk.getChars(401/87, "");
				break;
			case IVHost.CODEC_VIDEO_VP6:
				sCodec = Base64.valueOf("", 2223);
				break;
			case IVHost.CODEC_VIDEO_VP6A:
				sCodec = Base64.valueOf("", 867);
				break;
			case IVHost.CODEC_VIDEO_SCREEN2:
				sCodec = Base64.valueOf("", 671/217);
				break;
			case IVHost.CODEC_VIDEO_H264:
				sCodec = FileChunk.getChars(1749, "");
				break;
			case IVHost.CODEC_VIDEO_VP8:
				sCodec = Base64.valueOf("", 793);
				break;
			case IVHost.CODEC_VIDEO_H263:
				sCodec = Base64.valueOf("", 1961);
				break;
			case IVHost.CODEC_VIDEO_MPEG4:
				sCodec = FileChunk.getChars(867, "");
				break;
			case IVHost.CODEC_VIDEO_MPEG2:
				sCodec = Base64.valueOf("", 20);
				break;
		}
		return sCodec;
	}

	/**
	 * Same pattern for audio ids. The cases for 1 and 9 match the bare ids that
	 * audioCodecStringToId returns.
	 */
	public static String audioCodecToMetaDataString(int iCodec)
	{
		String sCodec = Base64.valueOf("", 69);
		switch(iCodec)
		{
			case IVHost.CODEC_AUDIO_PCM_BE:
				sCodec = Base64.valueOf("", 5);
				break;
			case 1:
				sCodec = FileChunk.getChars(47, "");
				break;
			case IVHost.CODEC_AUDIO_MP3:
				sCodec = FileChunk.getChars(567, "");
				break;
			case IVHost.CODEC_AUDIO_PCM_LE:
				sCodec = FileChunk.getChars(93, "");
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
				sCodec = FileChunk.getChars(207, "");
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
				sCodec = Base64.valueOf("", -63);
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER:
				sCodec = Base64.valueOf("", 1519);
				break;
			case IVHost.CODEC_AUDIO_G711_ALAW:
				sCodec = FileChunk.getChars(111, "");
				break;
			case IVHost.CODEC_AUDIO_G711_MULAW:
				sCodec = Base64.valueOf("", 1517);
				break;
			case 9:
				sCodec = Base64.valueOf("", 91);
				break;
			case IVHost.CODEC_AUDIO_AAC:
				sCodec = FileChunk.getChars(93, "");
				break;
			case IVHost.CODEC_AUDIO_SPEEX:
				sCodec = FileChunk.getChars(421/62, "");
				break;
			case IVHost.CODEC_AUDIO_MP3_8:
				sCodec = FileChunk.getChars(36, "");
				break;
		}
		return sCodec;
	}

	/**
	 * For an id with no case, the result is a looked-up prefix followed by the decimal id, so 42
	 * becomes that prefix plus "42". Listed ids replace this with a fixed name.
	 */
	public static String audioCodecToString(int audioCodecId) {
		String ret = Base64.valueOf("", 1323)+audioCodecId+"";
		switch(audioCodecId) 
		{
			case IVHost.CODEC_AUDIO_PCM_BE:
				ret = FileChunk.getChars(19, "");
				break;
			case 1:
				ret = FileChunk.getChars(115, "");
				break;
			case IVHost.CODEC_AUDIO_MP3:
				ret = Base64.valueOf("", -1);
				break;
			case IVHost.CODEC_AUDIO_PCM_LE:
				ret = Base64.valueOf("", 399/70);
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
				ret = FileChunk.getChars(1350/195, "");
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
				ret = Base64.valueOf("", 77);
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER:
				ret = FileChunk.getChars(-30, "");
				break;
			case IVHost.CODEC_AUDIO_G711_ALAW:
				ret = Base64.valueOf("", 1375/198);
				break;
			case IVHost.CODEC_AUDIO_G711_MULAW:
				ret = Base64.valueOf("", -22);
				break;
			case 9:
				ret = FileChunk.getChars(1357, "");
				break;
			case IVHost.CODEC_AUDIO_AAC:
				ret = FileChunk.getChars(121, "");
				break;
			case IVHost.CODEC_AUDIO_SPEEX:
				ret = FileChunk.getChars(253, "");
				break;
			case IVHost.CODEC_AUDIO_MP3_8:
				ret = Base64.valueOf("", -42);
				break;
		}

		return ret;
	}

	/**
	 * Case-insensitive, and the first match wins. H264 accepts three alternative names, MPEG4 and
	 * MPEG2 four each, and H263 two. Unmatched input gives IVHost.CODEC_VIDEO_UNKNOWN, and null
	 * throws NullPointerException.
	 */
	public static int videoCodecStringToId(String sCodec)
	{
		int iCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
		if(sCodec.equalsIgnoreCase(Base64.valueOf("", 761/155)) || sCodec.equalsIgnoreCase(FileChunk.getChars(899, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(628/92, "")))
			iCodecId = IVHost.CODEC_VIDEO_H264;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(1911, "")))
			iCodecId = IVHost.CODEC_VIDEO_SPARK;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 26)))
			iCodecId = IVHost.CODEC_VIDEO_SCREEN;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(450/108, "")))
			iCodecId = IVHost.CODEC_VIDEO_VP6;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(-95, "")))
			iCodecId = IVHost.CODEC_VIDEO_VP6A;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(-105, "")))
			iCodecId = IVHost.CODEC_VIDEO_SCREEN2;
		else if(sCodec.equalsIgnoreCase(Base64.valueOf("", 977/172)))
			iCodecId = IVHost.CODEC_VIDEO_VP8;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(436/99, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(525, "")) || sCodec.equalsIgnoreCase(Base64.valueOf("", 3025)) || sCodec.equalsIgnoreCase(FileChunk.getChars(459/67, "")))
			iCodecId = IVHost.CODEC_VIDEO_MPEG4;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(1311, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(67, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(665, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(27, "")))
			iCodecId = IVHost.CODEC_VIDEO_MPEG2;
		else if(sCodec.equalsIgnoreCase(FileChunk.getChars(88, "")) || sCodec.equalsIgnoreCase(FileChunk.getChars(73, "")))
			iCodecId = IVHost.CODEC_VIDEO_H263;
		return iCodecId;
	}

	/**
	 * Same fallback as audioCodecToString: unknown ids produce a looked-up prefix followed by the
	 * numeric id.
	 */
	public static String videoCodecToString(int videoCodecId) {
		String ret = Base64.valueOf("", 270/70)+videoCodecId+"";
		switch(videoCodecId) 
		{
			case IVHost.CODEC_VIDEO_SPARK:
				ret = FileChunk.getChars(333/50, "");
				break;
			case IVHost.CODEC_VIDEO_SCREEN:
				ret = FileChunk.getChars(-111, "");
				break;
			case IVHost.CODEC_VIDEO_VP6:
				ret = FileChunk.getChars(1, "");
				break;
			case IVHost.CODEC_VIDEO_VP6A:
				ret = FileChunk.getChars(2585, "");
				break;
			case IVHost.CODEC_VIDEO_SCREEN2:
				ret = Base64.valueOf("", 945);
				break;
			case IVHost.CODEC_VIDEO_H264:
				ret = FileChunk.getChars(2583, "");
				break;
			case IVHost.CODEC_VIDEO_VP8:
				ret = FileChunk.getChars(221, "");
				break;
			case IVHost.CODEC_VIDEO_H263:
				ret = FileChunk.getChars(-122, "");
				break;
			case IVHost.CODEC_VIDEO_MPEG4:
				ret = Base64.valueOf("", -16);
				break;
			case IVHost.CODEC_VIDEO_MPEG2:
				ret = Base64.valueOf("", 883/139);
				break;
		}

		return ret;
	}

	public static String frameTypeToString(int frameType) 
	{
		String ret = "";
		
		switch (frameType){
		case 1:
			ret = "";//key frame
			break;
		case 2:
			ret = "";//inter frame
			break;
		case 3:
			ret = "";//disposable inter frame
			break;
		}

		return ret;
	}

	/**
	 * Reads the FIRSTBYTE slot of a header array and keeps bits 4 and 5: a first byte of 0x17
	 * gives (0x17>>4)&3 = 1, which is FLV_KFRAME.
	 */
	public static int getFrameType(int[] c_hdr) {
		return (c_hdr[FLV_CHUNKHEADER_FIRSTBYTE]>>4)&0x03;
	}
	
	public static int getFrameType(int firstByte) {
		return (firstByte>>4)&0x03;
	}
	
	/**
	 * The audio codec id is the whole upper nibble, so 0xAF gives 10. Unlike getFrameType, all
	 * four bits are kept.
	 */
	public static int getAudioCodec(int firstByte) {
		return (firstByte>>4)&0x0F;
	}
	
	/**
	 * The video codec id is the low nibble, so 0x17 gives 7. Sign-extended ints from unmasked
	 * bytes still work, because only the low four bits survive the mask.
	 */
	public static int getVideoCodec(int firstByte) {
		return firstByte&0x0F;
	}

	/**
	 * The byte is sign-extended before the shift, but the 0x03 mask drops the extended bits: 0x97
	 * (-105) shifts to ...11111001 and masks to 1.
	 */
	public static int getFrameType(byte firstbyte) {
		int iFrameType = (firstbyte>>4)&0x03;
		return iFrameType;
	}

	/**
	 * Reads one whole tag. The order is a type byte, a 3-byte size, a 3-byte timecode, 4 bytes
	 * whose first is the high timecode byte, the body, and the 4-byte trailing size, which is read
	 * only to advance the stream. A null stream or any short read returns null, so a truncated
	 * last tag yields null rather than a partial packet.
	 */
	public static AMFPacket readChunk(InputStream is) 
	{
		byte headerBytes[] = new byte[4];
		if(is == null)
			return null;

		AMFPacket packet = null;

		try 
		{
			int c_type, c_size;
			long c_timecode;

			// A one-byte read returns -1 only at end of stream, which is how a clean end between
			// tags is detected.
			int bytesRead = is.read(headerBytes, 0, 1);
			if(bytesRead == -1)
				return null;
			c_type = headerBytes[0] & 0xFF;

			bytesRead = is.readNBytes(headerBytes, 0, 3);
			if(bytesRead < 3)
				return null;
			c_size = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

			bytesRead = is.readNBytes(headerBytes, 0, 3);
			if(bytesRead < 3)
				return null;
			c_timecode = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

			// Only headerBytes[0] of these four bytes is used; the other three are skipped.
			bytesRead = is.readNBytes(headerBytes, 0, 4);
			if(bytesRead < 4)
				return null;

			packet = new AMFPacket(c_type, 0, c_size);
			// Puts the extension byte above the 24-bit timecode: 0x000102 with extension 0x03
			// gives 0x03000102. The 0xFFL mask stops a byte of 0x80 or more from sign-extending
			// into the long.
			packet.setTimecode(c_timecode | (headerBytes[0] & 0xFFL) << 24);

			// The body array is sized straight from the 24-bit field, so it holds at most
			// 16,777,215 bytes.
			byte[] body = new byte[c_size];
			bytesRead = is.readNBytes(body, 0, c_size);
			if(bytesRead < c_size)
				return null;

			packet.addData(body, 0, c_size);

			// The trailing size is consumed but not compared with c_size plus 11.
			bytesRead = is.readNBytes(headerBytes, 0, 4);
			if(bytesRead < 4)
				return null;

		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", -67)+e.toString());
		}

		return packet;
	}

	/**
	 * Same layout as the InputStream version, but readFully throws on a short read. The catch
	 * turns that, and any other failure, into a null result without logging.
	 */
	public static AMFPacket readChunk(DataInput is) 
	{
		byte headerBytes[] = new byte[4];
		if(is == null)
			return null;

		AMFPacket packet = null;

		try 
		{
			int c_type, c_size;
			long c_timecode;

			is.readFully(headerBytes, 0, 1);
			c_type = headerBytes[0] & 0xFF;

			is.readFully(headerBytes, 0, 3);
			c_size = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

			is.readFully(headerBytes, 0, 3);
			c_timecode = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

			is.readFully(headerBytes, 0, 4);

			packet = new AMFPacket(c_type, 0, c_size);
			packet.setTimecode(c_timecode | (headerBytes[0] & 0xFFL) << 24);

			byte[] body = new byte[c_size];
			is.readFully(body);

			packet.addData(body, 0, c_size);

			is.readFully(headerBytes, 0, 4);
		}
		catch(Exception e)
		{
			packet = null;
		}

		return packet;
	}


	/**
	 * Steps back one tag from the current file pointer, which must sit just after a tag's trailing
	 * size field. It reads that 4-byte size, seeks back by size plus 4 to the tag start, decodes
	 * the header as readChunkHeader does, and leaves the pointer at the tag body. Example: pointer
	 * 1000 and size 111 seek to 885; reading 13 bytes reaches 898, and stepping back 2 gives 896 =
	 * 885 + 11.
	 */
	public static void readPrevChunkHeader(RandomAccessFile file, byte c_buff[], int c_hdr[])
	{
		// 0x7F is the failure marker. It stays in place when the file is null, when the stored
		// size is zero or negative, or when either read fails.
		c_hdr[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if(file == null)
			return;

		try 
		{
			file.seek(file.getFilePointer()-4);
			
			file.readFully(c_buff, 0, 4);
			int size = BufferUtils.byteArrayToInt(c_buff, 0, 4, false);
			if (size > 0)
			{
				file.seek(file.getFilePointer() - (4 + size));

				file.readFully(c_buff, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				c_hdr[FLV_CHUNKHEADER_ITYPE] = c_buff[0] & 0xFF;

				// The size is the 24-bit big-endian value in bytes 1-3: 0x00 0x01 0x00 gives 256.
				c_hdr[FLV_CHUNKHEADER_ISIZE] = c_buff[1] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_ISIZE] <<= 8;
				c_hdr[FLV_CHUNKHEADER_ISIZE] |= c_buff[2] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_ISIZE] <<= 8;
				c_hdr[FLV_CHUNKHEADER_ISIZE] |= c_buff[3] & 0xFF;

				// Byte 7 is the timecode's high byte and is placed first, followed by bytes 4-6,
				// so bytes 4-7 of 0x00 0x01 0x02 0x03 give 0x03000102. An extension byte of 0x80
				// or more makes this int negative; getLastTC masks it with 0xFFFFFFFFL to read it
				// as unsigned.
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] = c_buff[7] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[4] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[5] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[6] & 0xFF;

				// Masked here to 0-255, unlike readChunkHeader, which stores the raw signed bytes.
				c_hdr[FLV_CHUNKHEADER_FIRSTBYTE] = c_buff[11] & 0xFF;
				c_hdr[FLV_CHUNKHEADER_SECONDBYTE] = c_buff[12] & 0xFF;

				// step back to the start of the tag body
				file.seek(file.getFilePointer() - 2);
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 3591)+e.toString());
		}
	}

	/**
	 * Reads the 13-byte block of header plus two body bytes at the current pointer and decodes it
	 * into c_hdr. It then seeks to the tag start plus 11, so the pointer rests at the body even
	 * though two body bytes were consumed. A caller can read the body next, as writeDuration does.
	 */
	public static void readChunkHeader(RandomAccessFile file, byte c_buff[], int c_hdr[])
	{
		// The catch restores the 0x7F marker. A short read near end of file fails at the first
		// readFully, so the other slots keep the values they held before the call.
		c_hdr[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if(file == null)
			return;

		try 
		{
			long offset = file.getFilePointer();

			file.readFully(c_buff, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			c_hdr[FLV_CHUNKHEADER_ITYPE] = c_buff[0] & 0xFF;

			c_hdr[FLV_CHUNKHEADER_ISIZE] = c_buff[1] & 0xFF;
			c_hdr[FLV_CHUNKHEADER_ISIZE] <<= 8;
			c_hdr[FLV_CHUNKHEADER_ISIZE] |= c_buff[2] & 0xFF;
			c_hdr[FLV_CHUNKHEADER_ISIZE] <<= 8;
			c_hdr[FLV_CHUNKHEADER_ISIZE] |= c_buff[3] & 0xFF;

			c_hdr[FLV_CHUNKHEADER_ITIMECODE] = c_buff[7] & 0xFF;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[4] & 0xFF;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[5] & 0xFF;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			c_hdr[FLV_CHUNKHEADER_ITIMECODE] |= c_buff[6] & 0xFF;

			// These are signed byte values, so 0x80-0xFF appear as negative ints. The masks in
			// getFrameType, getVideoCodec and isVideoKeyFrame(int[]) still extract the right bits.
			c_hdr[FLV_CHUNKHEADER_FIRSTBYTE] = c_buff[FLV_CHUNKHEADER_HEADERSIZE];
			c_hdr[FLV_CHUNKHEADER_SECONDBYTE] = c_buff[FLV_CHUNKHEADER_HEADERSIZE+1];

			file.seek(offset+FLV_CHUNKHEADER_HEADERSIZE);
		} 
		catch(Exception e)
		{
			c_hdr[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}

	/**
	 * Skips the 13-byte preamble in the same 4, 1, 4, 4 grouping that writeShortHeader produces,
	 * without checking any of its contents. A null stream or a short read returns false.
	 */
	public static boolean readHeader(InputStream is)
	{
		byte headerBytes[] = new byte[4];
		if(is == null)
			return false;

		boolean ret = true;

		try 
		{
			int bytesRead = is.readNBytes(headerBytes, 0, 4);
			if(bytesRead < 4)
				return false;

			bytesRead = is.read(headerBytes, 0, 1);
			if(bytesRead == -1)
				return false;
			bytesRead = is.readNBytes(headerBytes, 0, 4);
			if(bytesRead < 4)
				return false;
			bytesRead = is.readNBytes(headerBytes, 0, 4);
			if(bytesRead < 4)
				return false;

		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(43, "")+e.toString());
		}

		return ret;
	}

	/**
	 * Same skip using readFully. A short read throws, is logged, and returns false.
	 */
	public static boolean readHeader(DataInput is)
	{
		byte headerBytes[] = new byte[4];
		if(is == null)
			return false;

		boolean ret = true;

		try 
		{
			is.readFully(headerBytes, 0, 4);
			is.readFully(headerBytes, 0, 1);
			is.readFully(headerBytes, 0, 4);
			is.readFully(headerBytes, 0, 4);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", -34)+e.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Writes the 13-byte preamble only: four fixed bytes, one fixed byte, a four-byte big-endian
	 * value and four zero bytes. Because of those last four zeros, readPrevChunkHeader called at
	 * the first tag reads a size of 0 and leaves the pointer where it is.
	 */
	static public void writeShortHeader(OutputStream os)
	{
		byte a[] = new byte[4];
		if(os == null)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(184, ""));
			return;
		}

		try
		{
			a[0] = 0x46;
			a[1] = 0x4C;
			a[2] = 0x56;
			a[3] = 0x01;
			os.write(a);
			a[0] = 0x05;
			os.write(a, 0, 1);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0x09;
			os.write(a);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0;
			os.write(a);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 121)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of writeShortHeader, with the same byte sequence.
	 */
	static public void writeShortHeader(DataOutput os)
	{
		byte a[] = new byte[4];
		if(os == null)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 262/67));
			return;
		}

		try
		{
			a[0] = 0x46;
			a[1] = 0x4C;
			a[2] = 0x56;
			a[3] = 0x01;
			os.write(a);
			a[0] = 0x05;
			os.write(a, 0, 1);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0x09;
			os.write(a);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0;
			os.write(a);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 526/137)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes both IVHost unknown codec constants and no push URL. Whether codec entries then
	 * appear depends on those constants, since writeHeader keeps only ids of 0 or more.
	 */
	public static void writeHeader(OutputStream os, double duration, Map extraInfo)
	{
		writeHeader(os, duration, IVHost.CODEC_AUDIO_UNKNOWN, IVHost.CODEC_VIDEO_UNKNOWN, null, extraInfo);
	}

	/**
	 * Writes the preamble, then one data tag at timecode 0. Its body is an AMF list of a looked-up
	 * name string followed by a mixed array holding duration, creation time and optional entries.
	 * The tag goes through writeChunk, so it gets the usual 11-byte header and trailing size. A
	 * failure after the preamble is logged and leaves the preamble without a metadata tag.
	 */
	public static void writeHeader(OutputStream os, double duration, int audioCodecId, int videoCodecId, String pushURL, Map extraInfo)
	{
		byte a[] = new byte[4];
		if(os == null)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 621));
			return;
		}

		try
		{
			a[0] = 0x46;
			a[1] = 0x4C;
			a[2] = 0x56;
			a[3] = 0x01;
			os.write(a);
			a[0] = 0x05;
			os.write(a, 0, 1);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0x09;
			os.write(a);
			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			a[3] = 0;
			os.write(a);

			byte chunkType = IVHost.CONTENTTYPE_DATA;
			Date d = new Date();
			// The creation time is taken at the moment of writing, formatted with a looked-up
			// pattern and the default time zone and locale held by SystemUtils.
			String creationDate = FastDateFormat.getInstance(FileChunk.getChars(126, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray amfMeta = new AMFDataMixedArray();

			amfMeta.put(FileChunk.getChars(39, ""), new AMFDataItem(duration));
			amfMeta.put(Base64.valueOf("", 277/84), new AMFDataItem(creationDate));

			// Negative codec ids are treated as absent and left out of the metadata.
			if(videoCodecId >= 0)
				amfMeta.put(FileChunk.getChars(-61, ""), new AMFDataItem(videoCodecId));

			if(audioCodecId >= 0)
				amfMeta.put(FileChunk.getChars(255, ""), new AMFDataItem(audioCodecId));

			if(pushURL != null)
				amfMeta.put(FileChunk.getChars(835/216, ""), new AMFDataItem(pushURL));

			// Each extra value is converted on its own through a one-element array, so a value
			// that converts to null is skipped while the others are kept. Keys are read as String,
			// so a map with other key types throws ClassCastException, which the outer catch logs.
			if(extraInfo != null)
			{
				Object[] params = new Object[1];
				Set<String> ekeys = extraInfo.keySet();
				for(String key : ekeys)
				{
					Object value = extraInfo.get(key);
					params[0] = value;
					AMFData[] amfValues = AMFUtils.convertParams(params);
					if(amfValues != null)
						amfMeta.put(key, amfValues[0]);
				}
			}

			amfData.add(new AMFDataItem(Base64.valueOf("", 41)));
			amfData.add(amfMeta);

			// The serialized length is used both as the header size field and as the byte count
			// written; the header keeps only its low 24 bits.
			byte[] buff = amfData.serialize();
			int buffsize = buff.length;

			writeChunk(os, ByteBuffer.wrap(buff), buffsize, 0, chunkType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 1121)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Writes one tag: the type, a 24-bit big-endian size, the low 24 timecode bits big-endian then
	 * bits 24-31, three zero bytes, c_size body bytes, and a 4-byte big-endian trailing size of
	 * c_size + 11. Example: c_size 256 and tc 0x01020304 give size bytes 00 01 00, timecode bytes
	 * 02 03 04 01 and a trailer of 0x0000010B (267).
	 */
	public static void writeChunk(OutputStream os, ByteBuffer c_buff, int c_size, long tc, byte c_type) 
	{
		byte a[] = new byte[4];
		if(os == null)
			return;

 		try {
			a[0] = c_type;
			os.write(a, 0, 1);

			a[0] = (byte)(0xFF & (c_size >> 16));
			a[1] = (byte)(0xFF & (c_size >> 8));
			a[2] = (byte)(0xFF & c_size);
			os.write(a, 0, 3);

			// The high byte goes last, matching the decode order in readChunk and readChunkHeader.
			a[0] = (byte)(0xFF & (tc >> 16));
			a[1] = (byte)(0xFF & (tc >> 8));
			a[2] = (byte)(0xFF & tc);
			a[3] = (byte)(0xFF & (tc >> 24));
			os.write(a, 0, 4);

			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			os.write(a, 0, 3);

			// Body bytes come from the backing array at arrayOffset, not at the buffer's position,
			// so writing always starts from the first element. array() throws for read-only or
			// direct buffers; that exception reaches the catch below after the header is already
			// out.
			if(c_buff != null)
			{
				byte[] b = c_buff.array();
				int o = c_buff.arrayOffset();
				if(b != null)
					os.write(b, o, c_size);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 841)+c_size);
	 			}
			}

			// The trailer counts header plus body but not itself. readPrevChunkHeader relies on
			// this to seek back from the end of a tag to its start.
			int tagSize = c_size+FLV_CHUNKHEADER_HEADERSIZE;
			a[0] = (byte)(0xFF & (tagSize>>24));
			a[1] = (byte)(0xFF & (tagSize>>16));
			a[2] = (byte)(0xFF & (tagSize>>8));
			a[3] = (byte)(0xFF & tagSize);
			os.write(a);
		}
 		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(8, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 28) + c_type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(21, "") + c_buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 81) + tc);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(288/72, "") + c_size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(135, "") + a);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(507/93, "") + os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(183, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of the OutputStream writeChunk, with the same byte layout.
	 */
	public static void writeChunk(DataOutput os, ByteBuffer c_buff, int c_size, long tc, byte c_type) 
	{
		byte a[] = new byte[4];
		if(os == null)
			return;

		try 
		{
			a[0] = c_type;
			os.write(a, 0, 1);

			a[0] = (byte)(0xFF & (c_size >> 16));
			a[1] = (byte)(0xFF & (c_size >> 8));
			a[2] = (byte)(0xFF & c_size);
			os.write(a, 0, 3);

			a[0] = (byte)(0xFF & (tc >> 16));
			a[1] = (byte)(0xFF & (tc >> 8));
			a[2] = (byte)(0xFF & tc);
			a[3] = (byte)(0xFF & (tc >> 24));
			os.write(a, 0, 4);

			a[0] = 0;
			a[1] = 0;
			a[2] = 0;
			os.write(a, 0, 3);

			if(c_buff != null)
			{
				byte[] b = c_buff.array();
				int o = c_buff.arrayOffset();
				if(b != null)
					os.write(b, o, c_size);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 737/201)+c_size);
	 			}
			}

			int tagSize = c_size+FLV_CHUNKHEADER_HEADERSIZE;
			a[0] = (byte)(0xFF & (tagSize>>24));
			a[1] = (byte)(0xFF & (tagSize>>16));
			a[2] = (byte)(0xFF & (tagSize>>8));
			a[3] = (byte)(0xFF & tagSize);
			os.write(a);
		}
 		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(122, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(244/42, "") + c_type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(229, "") + c_buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(999, "") + tc);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(779/215, "") + c_size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(663, "") + a);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", -72) + os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(279/79, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Same as the next overload, with every data packet typed IVHost.CONTENTTYPE_DATA.
	 */
	public static List interleavePackets(List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, long tcOffset[]) {
		return interleavePackets(audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, null, tcOffset);
	}

	/**
	 * Merges three per-track queues into one list ordered by absolute timecode, without changing
	 * the input lists. Each timecode entry is a delta added to its track's running offset, and the
	 * sum becomes the new offset. So tcOffset (audio, video, data) must hold the absolute time
	 * before each track's first entry, and on success it is rewritten for the next call. Each
	 * packet keeps the delta as its timecode and the sum as its absolute timecode.
	 */
	public static List<AMFPacket> interleavePackets(List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataTypeList, long tcOffset[]) {

		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		try
		{
			long audioTimecode = 0;
			long videoTimecode = 0;
			long dataTimecode = 0;

			long audioOffset = tcOffset[0];
			long videoOffset = tcOffset[1];
			long dataOffset = tcOffset[2];

			// update buffer timecode values
			int audioCnt=0,videoCnt=0,dataCnt=0;
			// Runs until every timecode list is consumed. Each buffer list, and dataTypeList when
			// given, must be at least as long as its timecode list; otherwise the
			// IndexOutOfBoundsException ends the merge in the catch, returning a partial list with
			// tcOffset unchanged.
			while(audioTimecodeList.size() != audioCnt || videoTimecodeList.size() != videoCnt || dataTimecodeList.size() != dataCnt)
			{
				// An exhausted track is parked at Long.MAX_VALUE so it never wins the comparison.
				// With all offsets at 1000, audio deltas [0, 23] and video deltas [0, 33], the
				// order is video 1000, audio 1000, audio 1023, video 1033, and tcOffset ends as
				// 1023, 1033, 1000.
				audioTimecode = videoTimecode = dataTimecode = Long.MAX_VALUE;
				long ats = 0;
				long vts = 0;
				long dts = 0;
				byte dataType = 0;

				if(audioTimecodeList.size() > audioCnt)
					audioTimecode = (ats = (Long)audioTimecodeList.get(audioCnt))+audioOffset;

				if(videoTimecodeList.size() > videoCnt)
					videoTimecode = (vts = (Long)videoTimecodeList.get(videoCnt))+videoOffset;

				if(dataTimecodeList.size() > dataCnt)
					dataTimecode = (dts = (Long)dataTimecodeList.get(dataCnt))+dataOffset;

				AMFPacket amfPacket = null;

				// Ties go to data first, then video, then audio.
				if(dataTimecode <= videoTimecode && dataTimecode <= audioTimecode)
				{
					ByteBuffer buff = (ByteBuffer)dataBufferList.get(dataCnt);
					// dataTypeList entries are Integers narrowed to the byte tag type.
					if(dataTypeList != null)
						dataType = ((Integer)dataTypeList.get(dataCnt)).byteValue();
					else
						dataType = IVHost.CONTENTTYPE_DATA;

					amfPacket = new AMFPacket();
					amfPacket.setType(dataType);
					amfPacket.setTimecode(dts);
					amfPacket.setAbsTimecode(dataTimecode);
					amfPacket.setDataBuffer(buff);
					dataOffset = dataTimecode;
					dataCnt++;
				}
				else if(videoTimecode <= audioTimecode && videoTimecode <= dataTimecode)
				{
					ByteBuffer buff = (ByteBuffer)videoBufferList.get(videoCnt);

					amfPacket = new AMFPacket();
					amfPacket.setType(IVHost.CONTENTTYPE_VIDEO);
					amfPacket.setTimecode(vts);
					amfPacket.setAbsTimecode(videoTimecode);
					amfPacket.setDataBuffer(buff);
					videoOffset = videoTimecode;
					videoCnt++;
				}
				else
				{
					ByteBuffer buff = (ByteBuffer)audioBufferList.get(audioCnt);

					amfPacket = new AMFPacket();
					amfPacket.setType(IVHost.CONTENTTYPE_AUDIO);
					amfPacket.setTimecode(ats);
					amfPacket.setAbsTimecode(audioTimecode);
					amfPacket.setDataBuffer(buff);
					audioOffset = audioTimecode;
					audioCnt++;
				}

				if(amfPacket != null)
					packetList.add(amfPacket);
			}
			
			tcOffset[0] = audioOffset;
			tcOffset[1] = videoOffset;
			tcOffset[2] = dataOffset;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(217, "")+audioTimecodeList.size()+Base64.valueOf("", 2565)+videoTimecodeList.size()+FileChunk.getChars(10, "")+dataTimecodeList.size()+Base64.valueOf("", -74)+e.toString());
			e.printStackTrace();
		}

		return packetList;
	}

	/**
	 * Writes already-merged packets in list order, rebasing each absolute timecode by subtracting
	 * tcOffset. A result below zero is logged and written as 0. The body size is buff.limit(),
	 * counted from the start of the backing array, which is where writeChunk reads.
	 */
	public static void writePackets(OutputStream os, List packetList, long tcOffset) {

		try
		{
			Iterator<AMFPacket> pi = packetList.iterator();
			while(pi.hasNext())
			{
				AMFPacket amfPacket = pi.next();
				ByteBuffer buff = amfPacket.getDataBuffer();
				long tc = amfPacket.getAbsTimecode() - tcOffset;
				if(tc < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.getChars(127, "")+amfPacket.getAbsTimecode()+""+tcOffset);
					tc = 0;
				}
				FLVUtils.writeChunk(os, buff, buff.limit(), tc, (byte)amfPacket.getType());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 44)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with no data type list, so every data tag is written as IVHost.CONTENTTYPE_DATA.
	 */
	public static void writePackets(OutputStream os, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, long tcOffset[]) {
		writePackets(os, audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, null, tcOffset);
	}

	/**
	 * Delegates with no timecode adjuster.
	 */
	public static void writePackets(OutputStream os, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataTypeList, long tcOffset[]) {
		writePackets(os, audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList,dataTimecodeList,dataTypeList, tcOffset, null);		
	}
	
	/**
	 * Same merge and tie order as interleavePackets, but each tag is written at once and the
	 * consumed head is removed from its buffer, timecode and (if given) type lists, so on success
	 * all lists end empty. Written timecodes are absolute: the delta plus the track's running
	 * offset, which then becomes the new offset.
	 */
	public static void writePackets(OutputStream os, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataTypeList, long tcOffset[], IFLVWriterAdjustTimecode timeCodeAdjuster) {

		try
		{
			long audioTimecode = 0;
			long videoTimecode = 0;
			long dataTimecode = 0;

			long audioOffset = tcOffset[0];
			long videoOffset = tcOffset[1];
			long dataOffset = tcOffset[2];

			// update buffer timecode values
			while(true)
			{
				// An exception part way through leaves the tags already written in the stream, the
				// lists trimmed to what remains, and tcOffset unchanged.
				if(audioTimecodeList.size() == 0 && videoTimecodeList.size() == 0 && dataTimecodeList.size() == 0)
					break;

				audioTimecode = videoTimecode = dataTimecode = Long.MAX_VALUE;

				if(audioTimecodeList.size() > 0)
					audioTimecode = (Long)audioTimecodeList.get(0)+audioOffset;

				if(videoTimecodeList.size() > 0)
					videoTimecode = (Long)videoTimecodeList.get(0)+videoOffset;

				if(dataTimecodeList.size() > 0)
					dataTimecode = (Long)dataTimecodeList.get(0)+dataOffset;

				if(dataTimecode <= videoTimecode && dataTimecode <= audioTimecode)
				{
					ByteBuffer buff = (ByteBuffer)dataBufferList.get(0);
					byte dataType = IVHost.CONTENTTYPE_DATA;
					if(dataTypeList != null)
						dataType = ((Integer)dataTypeList.get(0)).byteValue();
					
					// The adjuster may return a replacement buffer for a data tag, given its type
					// and absolute timecode; a null return keeps the original.
					if(timeCodeAdjuster != null)
					{
						ByteBuffer adjustedBuff = timeCodeAdjuster.adjustDataTimecode(buff,dataType,dataTimecode);
						if(adjustedBuff != null)
							buff = adjustedBuff;
					}
					
					FLVUtils.writeChunk(os, buff, buff.limit(), dataTimecode, dataType);
					dataOffset = dataTimecode;
					if(dataTypeList != null)
						dataTypeList.remove(0);
					dataBufferList.remove(0);
					dataTimecodeList.remove(0);
				}
				else if(videoTimecode <= audioTimecode && videoTimecode <= dataTimecode)
				{
					ByteBuffer buff = (ByteBuffer)videoBufferList.get(0);
					FLVUtils.writeChunk(os, buff, buff.limit(), videoTimecode, (byte)IVHost.CONTENTTYPE_VIDEO);
					videoOffset = videoTimecode;
					videoBufferList.remove(0);
					videoTimecodeList.remove(0);
				}
				else
				{
					ByteBuffer buff = (ByteBuffer)audioBufferList.get(0);
					FLVUtils.writeChunk(os, buff, buff.limit(), audioTimecode, (byte)IVHost.CONTENTTYPE_AUDIO);
					audioOffset = audioTimecode;
					audioBufferList.remove(0);
					audioTimecodeList.remove(0);
				}
			}
			
			tcOffset[0] = audioOffset;
			tcOffset[1] = videoOffset;
			tcOffset[2] = dataOffset;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 1521)+audioTimecodeList.size()+FileChunk.getChars(481, "")+videoTimecodeList.size()+FileChunk.getChars(183, "")+dataTimecodeList.size()+Base64.valueOf("", 5)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds the smallest first timecode across the three lists, subtracts it from each list's
	 * first entry only, and returns it. Later entries are deltas in interleavePackets and
	 * writePackets, so shifting the first entry moves the whole track. Example: audio starts at
	 * 5000 and video at 5040 with no data; the offset is 5000 and the first entries become 0 and
	 * 40. With all three lists empty it returns Long.MAX_VALUE and changes nothing.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodeList, List videoTimecodeList, List dataTimecodeList)
	{
		long audioTimecode = Long.MAX_VALUE;
		long videoTimecode = Long.MAX_VALUE;
		long dataTimecode = Long.MAX_VALUE;

		if(audioTimecodeList.size() > 0)
			audioTimecode = (Long)audioTimecodeList.get(0);

		if(videoTimecodeList.size() > 0)
			videoTimecode = (Long)videoTimecodeList.get(0);

		if(dataTimecodeList.size() > 0)
			dataTimecode = (Long)dataTimecodeList.get(0);

		long offset = Math.min(audioTimecode, Math.min(videoTimecode, dataTimecode));

		if(audioTimecodeList.size() > 0)
		{
			long ts = (Long)audioTimecodeList.get(0);
			audioTimecodeList.set(0, new Long(ts-offset));
		}
		if(videoTimecodeList.size() > 0)
		{
			long ts = (Long)videoTimecodeList.get(0);
			videoTimecodeList.set(0, new Long(ts-offset));
		}
		if(dataTimecodeList.size() > 0)
		{
			long ts = (Long)dataTimecodeList.get(0);
			dataTimecodeList.set(0, new Long(ts-offset));
		}
		return offset;		
	}
	
	/**
	 * Overwrites an 8-byte double in place in an existing file, trying two spots. First it checks
	 * 8 bytes at fixed offset 44 against a looked-up name and, on a match, writes at fixed offset
	 * 53. Otherwise it reads the first tag after the preamble and, if that is a data tag, scans
	 * its body for a fixed ten-byte pattern and writes the double right after it. If neither spot
	 * matches, the file is left unchanged.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile raf = null;
		try 
		{
			raf = new WowzaRandomAccessFile(file.toString(), FileChunk.getChars(-86, ""));

			boolean found = false;

			raf.seek(44);
			byte[] headerbytes = new byte[8];
			raf.read(headerbytes);

			String onMetaData = "";
			
			try
			{
				// Decoded with the platform default charset.
				onMetaData = new String(headerbytes);
			}
			catch(Exception e) {}
			
			if(!found && onMetaData != null && onMetaData.equals(Base64.valueOf("", 52)))
			{
				raf.seek(53);
				raf.writeDouble(duration);
				found = true;
			}

			if(!found)
			{
				// 13 is the preamble length written by writeShortHeader, so this is the first tag;
				// readChunkHeader then leaves the pointer at its body.
				raf.seek(13);
				byte[] tagHeader = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
				int[] tagHeaderValues = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				FLVUtils.readChunkHeader(raf, tagHeader, tagHeaderValues);

				if(tagHeaderValues[FLVUtils.FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_DATA || tagHeaderValues[FLVUtils.FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_DATA3)
				{
					byte[] metadataBuff = new byte[tagHeaderValues[FLVUtils.FLV_CHUNKHEADER_ISIZE]];

					raf.read(metadataBuff, 0, metadataBuff.length);
					// The bound length - 10 keeps i + 9 inside the buffer, and only the first
					// match is patched.
					for(int i=0;i<metadataBuff.length-10;i++) 
					{
						if (metadataBuff[i+0] == (byte)0x08 && metadataBuff[i+1] == (byte)0x64
							&& metadataBuff[i+2] == (byte)0x75 && metadataBuff[i+3] == (byte)0x72
							&& metadataBuff[i+4] == (byte)0x61 && metadataBuff[i+5] == (byte)0x74
							&& metadataBuff[i+6] == (byte)0x69 && metadataBuff[i+7] == (byte)0x6f
							&& metadataBuff[i+8] == (byte)0x6e && metadataBuff[i+9] == (byte)0x00) 
						{
							// After the body read, the pointer sits at body start plus size, so
							// subtracting size and adding i + 10 lands just past the matched
							// pattern. Example: a body at 24 with size 300 and a match at i = 50
							// gives 324 - 300 + 60 = 84.
							raf.seek(raf.getFilePointer() - tagHeaderValues[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);
							raf.writeDouble(duration);
							found = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 2961)+e.toString());
			e.printStackTrace();
	    }

		// Closing sits in its own try, so the file is released even after a failed patch.
		try 
		{
			if (raf != null)
				raf.close();
	    } 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 1295)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a last timecode for a file. It tries first the metadata in the first tag, then the
	 * header of a tag located through the file's final 4-byte size field. Each attempt logs and
	 * falls through on failure, and 0 is returned when neither succeeds.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		BufferedInputStream bis = null;
		
		boolean found = false;
		if(!found)
		{
			try 
			{
				bis = new BufferedInputStream(new FileInputStream(file));
				readHeader(bis);
				// readChunk returns null for a truncated first tag. Calling getType on null then
				// throws; the exception is logged and control goes to the fallback below.
				AMFPacket amfPacket = readChunk(bis);
				if(amfPacket.getType() == IVHost.CONTENTTYPE_DATA)
				{
					byte[] data = amfPacket.getData();
					AMFDataList amfDataList = new AMFDataList(data);
					// Type 8 is the mixed array class cast below. The double read from it is
					// multiplied by 1000 and rounded, so 12.3456 becomes 12346.
					if(amfDataList.size() > 1 && amfDataList.get(1).getType() == 8)
					{
						AMFDataMixedArray amfMeta = (AMFDataMixedArray)amfDataList.get(1);
						if(amfMeta.containsKey(Base64.valueOf("", 748/113)))
						{
							double duration = amfMeta.getDouble(FileChunk.getChars(35, ""));
			        		lastTC = Math.round(duration*1000);
			        		found = true;
						}
					}
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", -7)+e.toString());
			} 

			try
			{
				if (bis != null)
					bis.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 1196/239)+e.toString());
			}
		}

		if(!found)
		{
			RandomAccessFile raf = null;
			try 
			{
				raf = new WowzaRandomAccessFile(file.toString(), "");
				long fileSize = raf.length();
				// The file must be longer than the 13-byte preamble plus a 4-byte size field to
				// hold any tag.
				if(fileSize > 13+4)
				{
					long offset = fileSize-4;
					raf.seek(offset);
					int size = raf.readInt();
					if(size > 0)
					{
						offset-=(size+4);
						raf.seek(offset);
						byte[] tagHeader = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
						int[] tagHeaderValues = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						FLVUtils.readChunkHeader(raf, tagHeader, tagHeaderValues);
						// Masking with 0xFFFFFFFFL keeps a timecode whose high byte is 0x80 or
						// more positive instead of negative.
						lastTC = tagHeaderValues[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
		    } 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(55, "")+e.toString());
		    }

			try 
			{
				if (raf != null)
					raf.close();
		    }
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(12, "")+e.toString());
			}
		}
		return lastTC;
	}	
	
	/**
	 * True for a video packet of at least two bytes whose frame-type field is FLV_KFRAME. For H264
	 * the second byte must also be 1, so an H264 key-frame packet with second byte 0, which
	 * isVideoCodecConfig accepts, is not counted here.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean ret = false;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_VIDEO && amfPacket.getSize()>=2)
		{
			int firstbyte = amfPacket.getFirstByte();
			int frametype = getFrameType(firstbyte);
			ret = frametype == FLV_KFRAME;
			if(ret)
			{
				int secondbyte = amfPacket.getSecondByte();
				int videocodec = getVideoCodec(firstbyte);
				if(videocodec == IVHost.CODEC_VIDEO_H264 && secondbyte != 1)
					ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * True for video packets of at least two bytes using H264, MPEG4, MPEG2 or VP8 whose second
	 * byte is 0; the frame type is not checked.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean ret = false;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_VIDEO && amfPacket.getSize() >= 2)
		{
			int firstbyte = amfPacket.getFirstByte();
			int secondbyte = amfPacket.getSecondByte();
			int videocodec = getVideoCodec(firstbyte);
			if(videocodec == IVHost.CODEC_VIDEO_H264 || videocodec == IVHost.CODEC_VIDEO_MPEG4 || videocodec == IVHost.CODEC_VIDEO_MPEG2 || videocodec == IVHost.CODEC_VIDEO_VP8)
			{
				if(secondbyte == 0)
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Same test for audio: AAC or Vorbis with a second byte of 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean ret = false;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_AUDIO && amfPacket.getSize() >= 2)
		{
			int firstbyte = amfPacket.getFirstByte();
			int secondbyte = amfPacket.getSecondByte();
			int audiocodec = getAudioCodec(firstbyte);
			if(audiocodec == IVHost.CODEC_AUDIO_AAC || audiocodec == IVHost.CODEC_AUDIO_VORBIS)
			{
				if(secondbyte == 0)
					ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns -1 unless the packet is MP3 audio of at least 5 bytes. Otherwise MP3Utils.getLayer
	 * inspects the data after the first byte, which holds the codec field.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
		int ret = -1;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_AUDIO && amfPacket.getSize() >= 2)
		{
			int firstbyte = amfPacket.getFirstByte();
			int audiocodec = getAudioCodec(firstbyte);
			if(audiocodec == IVHost.CODEC_AUDIO_MP3 && amfPacket.getSize() >= 5)
			{
				byte[] data = amfPacket.getData();
				ret = MP3Utils.getLayer(data, 1, amfPacket.getSize()-1);
			}
		}
		return ret;
	}
	
	/**
	 * Non-audio or empty packets give IVHost.CODEC_AUDIO_UNKNOWN; otherwise the first byte's upper
	 * nibble is returned.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
	{
		int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_AUDIO && amfPacket.getSize() >= 1)
		{
			int firstbyte = amfPacket.getFirstByte();
			audioCodec = getAudioCodec(firstbyte);
		}
		return audioCodec;
	}
	
	/**
	 * Non-video or empty packets give IVHost.CODEC_VIDEO_UNKNOWN; otherwise the first byte's low
	 * nibble is returned.
	 */
	public static int getVideoCodec(AMFPacket amfPacket)
	{
		int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_VIDEO && amfPacket.getSize() >= 1)
		{
			int firstbyte = amfPacket.getFirstByte();
			videoCodec = getVideoCodec(firstbyte);
		}
		return videoCodec;
	}
	
	/**
	 * Non-video or empty packets report FLV_PFRAME rather than a distinct value, so this result
	 * alone cannot tell them from real inter frames.
	 */
	public static int getVideoFrameType(AMFPacket amfPacket)
	{
		int frameType = FLVUtils.FLV_PFRAME;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_VIDEO && amfPacket.getSize() >= 1)
		{
			int firstbyte = amfPacket.getFirstByte();
			frameType = getFrameType(firstbyte);
		}
		return frameType;
	}

	/**
	 * Needs a video packet of at least 5 bytes using one of the four listed codecs; anything else
	 * gives 0. The byte[] overload repeats the codec check.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
	{
		int timecodeOffset = 0;
		if(amfPacket.getType() == IVHost.CONTENTTYPE_VIDEO && amfPacket.getSize() >= 5)
		{
			byte[] data = amfPacket.getData();
			int videoCodec = getVideoCodec(data[0]);
			if(videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_VP8)
			{
				timecodeOffset = getVideoTimecodeOffset(data);
			}
		}
		return timecodeOffset;
	}
	
	/**
	 * Reads bytes 2-4 as a 24-bit value and sign-extends it from bit 23. A raw value of 0xFFFFD8
	 * becomes 0xFFFFFFD8, which is -40, while 0x000028 stays 40. Arrays shorter than 5 bytes give
	 * 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int timecodeOffset = 0;
		if(data.length>=5)
		{
			int videoCodec = getVideoCodec(data[0]);
			if(videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_VP8)
			{
				timecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				if ((timecodeOffset & 0x00800000) == 0x00800000)
					timecodeOffset |= 0xFF000000;
			}
		}
		return timecodeOffset;
	}

	/**
	 * Uses absolute get(0) and get(1), so it reads the first two elements whatever the position
	 * and does not move the buffer; the limit must be at least 2.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer dataBuff)
	{
		boolean ret = false;
		if(dataBuff.limit()>=2)
		{
			int firstByte = dataBuff.get(0)&0xFF;
			int frameType = getFrameType(firstByte);
			ret = frameType == FLV_KFRAME;
			if(ret)
			{
				int secondByte = dataBuff.get(1)&0xFF;
				int videoCodec = getVideoCodec(firstByte);
				if(videoCodec == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Array twin of the same key-frame test, including the H264 second-byte rule.
	 */
	static public boolean isVideoKeyFrame(byte[] data)
	{
		boolean ret = false;
		if(data.length>=2)
		{
			int firstByte = data[0]&0xFF;
			int frameType = getFrameType(firstByte);
			ret = frameType == FLV_KFRAME;
			if(ret)
			{
				int secondByte = data[1]&0xFF;
				int videoCodec = getVideoCodec(firstByte);
				if(videoCodec == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
					ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Works on a header array from readChunkHeader or readPrevChunkHeader. Those readers fill the
	 * two body-byte slots, so no length check is made here.
	 */
	static public boolean isVideoKeyFrame(int[] tagHeader)
	{
		boolean ret = false;

		if(tagHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == IVHost.CONTENTTYPE_VIDEO)
		{
			ret = FLVUtils.getFrameType(tagHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if(ret)
			{
				int secondByte = tagHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE]&0xFF;
				int videoCodec = FLVUtils.getVideoCodec(tagHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
				if(videoCodec == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns a new packet with the rewritten body and the same type, source and both timecodes.
	 * It returns null when the packet is empty, has no data buffer, or its body does not qualify
	 * for rewriting.
	 */
	static public AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long newTimecode)
	{
		AMFPacket newAMFPacket = null;
		try
		{
			if(amfPacket.getSize()>0)
			{
				ByteBuffer db = amfPacket.getDataBuffer();
				if(db != null)
				{
					int packetType = amfPacket.getType();
					ByteBuffer newDataBuffer = updateOnCuePointTimecode(db,packetType,newTimecode);
					if(newDataBuffer != null)
					{
						// Copies limit() bytes starting at the buffer's position, then restores
						// the position. A buffer from ByteBuffer.wrap starts at 0, so this takes
						// the whole serialized body.
						byte[] buff = new byte[newDataBuffer.limit()];
						int offset = newDataBuffer.position();
						newDataBuffer.get(buff);
						newDataBuffer.position(offset);

						newAMFPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(),buff.length);
						newAMFPacket.setTimecode(amfPacket.getTimecode());
						newAMFPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						newAMFPacket.addData(buff, 0, buff.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 721/236)+e.toString());
		}
		
		return newAMFPacket;
	}
	
	/**
	 * Parses the buffer as an AMF list and acts only when the first item is a string equal,
	 * ignoring case, to a looked-up name. The second item must also be an object (type 3) or mixed
	 * array (type 8) holding a looked-up key. A value of newTimecode / 1000 is then stored under a
	 * looked-up key, so 12500 becomes 12.5, and the list is re-serialized. Any other input, or an
	 * exception, returns null.
	 */
	static public ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int packetType, long newTimecode)
	{
		ByteBuffer newDataBuffer = null;
		
		try
		{
			if(dataBuffer != null && dataBuffer.limit()>0)
			{
				AMFDataList amfDataList = new AMFDataList(dataBuffer);
				if(amfDataList != null && amfDataList.size()>=2 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(Base64.valueOf("", 137)))
				{
					int cuePointValueType = amfDataList.get(1).getType();
					if(cuePointValueType == 3 || cuePointValueType == 8)
					{
						boolean timeUpdated = false;
						switch(cuePointValueType)
						{
							case 3:
							{
								AMFDataObj onCuePointData = (AMFDataObj)amfDataList.get(1);
								if(onCuePointData.containsKey(FileChunk.getChars(589, "")))
								{
									onCuePointData.put(FileChunk.getChars(90, ""), new AMFDataItem((double)newTimecode/1000.0));
									timeUpdated = true;
								}
								break;
							}
							case 8:
							{
								AMFDataMixedArray onCuePointData = (AMFDataMixedArray)amfDataList.get(1);
								if(onCuePointData.containsKey(Base64.valueOf("", 1269)))
								{
									onCuePointData.put(Base64.valueOf("", 244/49), new AMFDataItem((double)newTimecode/1000.0));
									timeUpdated = true;
								}
								break;
							}
						}
						
						if(timeUpdated)
						{
							// Packets of type IVHost.CONTENTTYPE_DATA3 are serialized with
							// argument 3, and all others with 0.
							int chunkType = 0;
							if(packetType == IVHost.CONTENTTYPE_DATA3)
								chunkType = 3;
							byte[] buff = amfDataList.serialize(chunkType);
							if(buff != null)
							{
								newDataBuffer = ByteBuffer.wrap(buff);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 10)+e.toString());
		}
		
		return newDataBuffer;
	}

	/**
	 * Only tags of the two data types qualify, and a leading zero byte is skipped before parsing.
	 * When the first item is a string matching one looked-up name, the test moves to the second
	 * item. The packet matches if that item is a string equal, ignoring case, to another looked-up
	 * name and at least one more item follows it.
	 */
	static public boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
		
		int chunkType = amfPacket.getType();
		if (chunkType == IVHost.CONTENTTYPE_DATA || chunkType == IVHost.CONTENTTYPE_DATA3)
		{
			int offset = 0;
			byte[] buff = amfPacket.getData();
			if(buff != null && buff.length>0)
			{
				if(buff[0] == 0)
					offset = 1;
				
				AMFDataList amfDataList = new AMFDataList(buff, offset, buff.length-offset);
				if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2)
				{
					String onMetaData = amfDataList.getString(0);
					offset = 0;
					if(onMetaData.equals(Base64.valueOf("", 363/81)))
						offset++;

					if(amfDataList.size()>offset+1 && amfDataList.get(offset).getType() == 2 && amfDataList.getString(offset).equalsIgnoreCase(Base64.valueOf("", 57)))
						ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Does not check the packet type. After skipping a leading zero byte and dropping a first
	 * string item that matches a looked-up name, it needs a matching name string followed by an
	 * object or mixed array. That container's entries are flattened into a map and copied into a
	 * new OnMetadataBasic. Returns null when these checks fail or parsing throws.
	 */
	static public OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic onMetadataBasic = null;
		try
		{
			int offset = 0;
			byte[] buff = amfPacket.getData();
			if(buff != null && buff.length>0)
			{
				if(buff[0] == 0)
					offset = 1;
				
				AMFDataList amfDataList = new AMFDataList(buff, offset, buff.length-offset);
				if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2)
				{
					String atname = amfDataList.getString(0);
					if(atname.equals(FileChunk.getChars(-17, "")))
						amfDataList.remove(0);
					
					if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(Base64.valueOf("", 957)))
					{
						int onMateDataValueType = amfDataList.get(1).getType();
						if(onMateDataValueType == 3 || onMateDataValueType == 8)
						{
							Map<String, AMFData>map = new HashMap<String, AMFData>();
							
							if(onMateDataValueType == 3)
							{
								AMFDataObj onMetaDataObj = (AMFDataObj)amfDataList.get(1);
								List<String> keys = onMetaDataObj.getKeys();
								for(String key : keys)
								{
									AMFData value = onMetaDataObj.get(key);
									map.put(key, value);
								}
							}
							else if(onMateDataValueType == 8)
							{
								AMFDataMixedArray onMetaDataMixedArray = (AMFDataMixedArray)amfDataList.get(1);
								List<String> keys = onMetaDataMixedArray.getKeys();
								for(String key : keys)
								{
									AMFData value = onMetaDataMixedArray.get(key);
									map.put(key, value);
								}
							}
							
							// Each field is copied in its own try with an empty catch, so a
							// missing key or a value that is not an AMFDataItem leaves only that
							// field at its default and the rest are still read.
							onMetadataBasic = new OnMetadataBasic();
							
							try
							{
								// Text fields use toString on the AMF value; numeric fields cast
								// to AMFDataItem and take doubleValue.
								if(map.containsKey(Base64.valueOf("", 1221)))
									onMetadataBasic.author = map.get(Base64.valueOf("", 47)).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 599/195)))
									onMetadataBasic.copyright = map.get(Base64.valueOf("", 749/149)).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(214/34, "")))
									onMetadataBasic.description = map.get(FileChunk.getChars(72, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 386/57)))
									onMetadataBasic.keywords = map.get(FileChunk.getChars(201, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 331/77)))
									onMetadataBasic.rating = map.get(FileChunk.getChars(494/92, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 379/123)))
									onMetadataBasic.title = map.get(Base64.valueOf("", 507)).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 26)))
									onMetadataBasic.presetname = map.get(Base64.valueOf("", 116)).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 1961)))
									onMetadataBasic.creationdate = map.get(Base64.valueOf("", 1485)).toString();
							}
							catch(Exception e) {}
							
							try
							{
								if(map.containsKey(FileChunk.getChars(1209, "")))
									onMetadataBasic.videodevice = map.get(FileChunk.getChars(190, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(48, "")))
									onMetadataBasic.framerate = ((AMFDataItem)map.get(FileChunk.getChars(302/55, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(363, "")))
									onMetadataBasic.width = ((AMFDataItem)map.get(Base64.valueOf("", 228/41))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 100)))
									onMetadataBasic.height = ((AMFDataItem)map.get(Base64.valueOf("", 1215))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 177/32)))
									onMetadataBasic.displayWidth = ((AMFDataItem)map.get(Base64.valueOf("", 1749))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(471/157, "")))
									onMetadataBasic.displayHeight = ((AMFDataItem)map.get(FileChunk.getChars(44, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(541/145, "")))
									onMetadataBasic.frameWidth = ((AMFDataItem)map.get(FileChunk.getChars(94, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(201, "")))
									onMetadataBasic.frameHeight = ((AMFDataItem)map.get(FileChunk.getChars(1769, ""))).doubleValue();
							}
							catch(Exception e) {}
							
							try
							{
								if(map.containsKey(FileChunk.getChars(66, "")))
									onMetadataBasic.videocodecid = map.get(Base64.valueOf("", 43)).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(359/66, "")))
									onMetadataBasic.videodatarate = ((AMFDataItem)map.get(Base64.valueOf("", 176))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 33)))
									onMetadataBasic.avclevel = ((AMFDataItem)map.get(FileChunk.getChars(175, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(437, "")))
									onMetadataBasic.avcprofile = ((AMFDataItem)map.get(FileChunk.getChars(-11, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 263/41)))
									onMetadataBasic.videokeyframe_frequency = ((AMFDataItem)map.get(FileChunk.getChars(30, ""))).doubleValue();
							}
							catch(Exception e) {}
							
							try
							{
								if(map.containsKey(FileChunk.getChars(2499, "")))
									onMetadataBasic.audiodevice = map.get(FileChunk.getChars(1042/169, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(Base64.valueOf("", 11)))
									onMetadataBasic.audiosamplerate = ((AMFDataItem)map.get(FileChunk.getChars(3135, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(56, "")))
									onMetadataBasic.audiochannels = ((AMFDataItem)map.get(FileChunk.getChars(2623, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(86, "")))
									onMetadataBasic.audioinputvolume = ((AMFDataItem)map.get(FileChunk.getChars(332/54, ""))).doubleValue();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(1475, "")))
									onMetadataBasic.audiocodecid = map.get(FileChunk.getChars(21, "")).toString();
							}
							catch(Exception e) {}

							try
							{
								if(map.containsKey(FileChunk.getChars(161, "")))
									onMetadataBasic.audiodatarate = ((AMFDataItem)map.get(Base64.valueOf("", 231))).doubleValue();
							}
							catch(Exception e) {}
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(1079/246, "")+e.toString());
			e.printStackTrace();
		}
		
		return onMetadataBasic;
	}
}
