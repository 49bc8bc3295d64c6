/*
 * Parses and reshapes MPEG-2 video data held in RTP packets by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads a sequence header and its extension into an MPEG2CodecConfigInfo,
 * extractCodecBytes copies those header bytes out of a packet, formatPacket splits a packet per
 * picture with computed timecodes or only tags its frame type, and debugPacket prints the start
 * codes found. All methods are static.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// entries are num, den
	public static final int[][] ff_mpeg2_aspect = 
	{
	};
	
	public static final double[] ff_mpeg1_aspect =
	{
		0.000, 1.0000, 0.6735, 0.7031,
		0.7615, 0.8055, 0.8437, 0.8935,
		0.9157, 0.9815, 1.0255, 1.0695,
		1.0950, 1.1575, 1.2015
	};
	
	// entries are num, den
	public static final int[][] ff_frame_rate_tab = 
	{
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1},
		{30000, 1001}, {30, 1}, {50, 1}, {60000, 1001},
		{60, 1}
	};
	
	static long unsetTimecode = -1;

	/**
	 * Scans the whole range for every sequence header start code; each match is parsed from the
	 * byte after the code, so a later header overwrites values from an earlier one, and zeros
	 * remain when none is found.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] configBytes, int off, int len)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();

		for(int i=0; i<len-5; i++)
		{
			if(   (configBytes[i+off+0] == 0x00)
				&& (configBytes[i+off+1] == 0x00)
				&& (configBytes[i+off+2] == 0x01)
				&& (configBytes[i+off+3] == (byte)0xB3) ) 
			{
				int size = len-(i+4);
				if(size <= 0)
					break;				
				
				byte[] tmp = new byte[size];
				System.arraycopy(configBytes,i+off+4,tmp,0,tmp.length);
				// Fields are read in sequence header order: 12-bit width, 12-bit height, 4-bit
				// aspect code, 4-bit frame rate code.
				BitReader bitReader = new BitReader(tmp);

				/* parse */
				configInfo.frameWidth = bitReader.getInt(12);
				configInfo.frameHeight = bitReader.getInt(12);
				configInfo.aspect_ratio_info = bitReader.getInt(4);
				if(configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
				configInfo.frame_rate_index = bitReader.getInt(4);
				// For example code 4 gives 30000/1001, about 29.97; code 0 has denominator 0 and
				// codes 9 to 15 lie past the table, leaving frameRate at 0.
				if(configInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if(ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					{
						configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0]/(double)ff_frame_rate_tab[configInfo.frame_rate_index][1];
					}
				}
				
				// Skips bit rate (18 bits), then marker plus buffer size (1 + 10), then the
				// constrained-parameters flag.
				bitReader.skip(18);	// ignore
				bitReader.skip(11);	// ignore
				bitReader.skip(1);  // ignore
				
				// Each load flag, when set, is followed by a 64-byte quantiser matrix that is
				// skipped.
				int tvar = bitReader.getInt(1);
				if(tvar > 0)
				{
					bitReader.skip(8*64); // ignore
				}
				tvar = bitReader.getInt(1);
				if(tvar > 0)
				{
					bitReader.skip(8*64); // ignore
				}
				
				if(bitReader.remaining() <= 0)
				{
					break;
				}
				
				// The next start code is read as 16 zero bits and then 0x01 with its code byte, so
				// 0x01b5 identifies an extension.
				bitReader.getInt(16); // codestart
				switch(bitReader.getInt(16))
				{
					case 0x01b5: // Sequence Extension
						bitReader.skip(4); //ignore ext_startcode_id
						configInfo.escx = bitReader.getInt(1);
						configInfo.profile = bitReader.getInt(3);
						configInfo.level = bitReader.getInt(4);
						configInfo.progressive = bitReader.getInt(1) > 0;
						bitReader.skip(2); // ignore chroma
						int hex = bitReader.getInt(2);
						if(hex > 0)
						{
							// The 2-bit size extension becomes bits 12 and 13: extension 1 with
							// width 0x780 gives 0x1780.
							configInfo.frameWidth = (hex << 12) | configInfo.frameWidth;
						}
						hex = bitReader.getInt(2);
						if(hex > 0)
						{
							configInfo.frameHeight = (hex << 12) | configInfo.frameHeight;
						}
						break;
						
					case 0x01b2: // user data
						break;
				}
				
			}
		}
				
		configInfo.displayWidth  = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if(configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
		{
			configInfo.displayWidth = configInfo.displayHeight*configInfo.aspect_num/configInfo.aspect_den;
		}
		
		return configInfo;
	}
	
	/**
	 * Returns the sequence header bytes plus an extension directly following it, concatenated in
	 * packet order, or null when the packet has no sequence header or no bytes.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		byte[] result = null;
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if(packetBytes == null)	
			return result;
		
		boolean foundSequenceHeader = false;
		int tagStartMarker = -1;
		int prevFragInfo = 0;
		List<PacketFragment> fragList = new ArrayList<PacketFragment>();
		int nBufLen = 0;

		for(int i=0; i<len-5; i++)
		{
			// A region boundary is a start code whose code byte is 0xB0 to 0xBF, 0x00, 0x01 or
			// 0xAF; codes in the last five bytes are not checked.
			if(   (packetBytes[i+0] == 0x00)
				&& (packetBytes[i+1] == 0x00)
				&& (packetBytes[i+2] == 0x01)
				&& ( ((packetBytes[i+3]&0xF0) == 0xB0) || (packetBytes[i+3]&0xFF)==0 || (packetBytes[i+3]&0xFF)==1 || (packetBytes[i+3]&0xFF)==0xAF) )
			{
				if(tagStartMarker >= 0)
				{
					if(   (packetBytes[tagStartMarker+0] == 0x00)
						&& (packetBytes[tagStartMarker+1] == 0x00)
						&& (packetBytes[tagStartMarker+2] == 0x01)
						&& (packetBytes[tagStartMarker+3] == (byte)0xB3 || packetBytes[tagStartMarker+3] == (byte)0xB5) )
					{
						if(packetBytes[tagStartMarker+3] == (byte)0xB3)
							foundSequenceHeader = true;

						// prevFragInfo is 1 only right after a sequence header, so for regions B3,
						// B5, B5 only B3 and the first B5 are copied.
						if(packetBytes[tagStartMarker+3] == (byte)0xB3 || prevFragInfo != 0)
						{
							PacketFragment frag = new PacketFragment(packetBytes,tagStartMarker,i-tagStartMarker);
							fragList.add(frag);						
							nBufLen += i-tagStartMarker;
						}
						prevFragInfo = packetBytes[tagStartMarker+3] == (byte)0xB3?1:0;
					}
					else
					{
						prevFragInfo = 0;
					}
				}
				tagStartMarker = i;
			}
		}
		
		// The last region found runs to the end of the packet.
		int i = len;
		if(tagStartMarker >= 0)
		{
			if(   (packetBytes[tagStartMarker+0] == 0x00)
				&& (packetBytes[tagStartMarker+1] == 0x00)
				&& (packetBytes[tagStartMarker+2] == 0x01)
				&& (packetBytes[tagStartMarker+3] == (byte)0xB3 || packetBytes[tagStartMarker+3] == (byte)0xB5) )
			{
				if(packetBytes[tagStartMarker+3] == (byte)0xB3)
					foundSequenceHeader = true;

				if(packetBytes[tagStartMarker+3] == (byte)0xB3 || prevFragInfo != 0)
				{
					PacketFragment frag = new PacketFragment(packetBytes,tagStartMarker,i-tagStartMarker);
					fragList.add(frag);						
					nBufLen += i-tagStartMarker;
				}
			}
		}
		
		if(foundSequenceHeader && fragList.size() >= 1)
		{
			result = new byte[nBufLen];
			int nOffset = 0;
			Iterator<PacketFragment> fragIter = fragList.iterator();				
			while(fragIter.hasNext())
			{
				PacketFragment frag = fragIter.next();
				System.arraycopy(frag.getBuffer(), frag.getOffset(),result, nOffset, frag.getLen());
				nOffset += frag.getLen();
			}
		}
		
		return result;
	}

	/**
	 * Prints each known 32-bit start code with its offset after the packet timecode and offset;
	 * the last picture header seen decides the frame type substituted into the output.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if(packetBytes == null)	
			return;
	
		Map<Long,String> debugMap = new HashMap<Long,String>();
		debugMap.put((long)(0x1b7), FileChunk.getChars(-45 - 34, ""));
		debugMap.put((long)(0x1b3), FileChunk.getChars(-19 - 5, ""));
		debugMap.put((long)(0x1b8), FileChunk.getChars(216 / 47, ""));
		debugMap.put((long)(0x100), Base64.valueOf("", 39 * 57));
		debugMap.put((long)(0x101), Base64.valueOf("", 66 + 87));
		debugMap.put((long)(0x1af), FileChunk.getChars(31 - 5, ""));
		debugMap.put((long)(0x1b5), FileChunk.getChars(57 * 27, ""));
		debugMap.put((long)(0x1b2), Base64.valueOf("", 208 / 52));

		StringBuffer debugBuf = new StringBuffer();
		debugBuf.append(Base64.valueOf("", 59 * 61)+rtpPacket.getTimecode() + Base64.valueOf("", -32 - 55)+rtpPacket.getTimeoffset()+FileChunk.getChars(58 + 64, ""));
		int frameType = 2;

		for(int i=0; i<len-3; i++)
		{
			long marker = BufferUtils.byteArrayToLong(packetBytes,i,4);
			String str = debugMap.get(marker);
			if(str != null)
			{
				debugBuf.append(str+Base64.valueOf("", 55 * 37)+i+"\n");
			}
				
			if(   packetBytes[i+0] == 0 && packetBytes[i+1] == 0
				&& packetBytes[i+2] == 1 && packetBytes[i+3] == 0)
			{
				// get frame type from the picture coding type
				BitReader br = new BitReader(packetBytes,i+4,packetBytes.length-(i+4));
				// Skips the 10-bit temporal reference to reach the 3-bit picture coding type.
				br.skip(10);
				
				switch(br.getInt(3))
				{
					case 1:
						frameType = 1;
						break;
					case 3:
					case 4:
						frameType = 3;
						break;
				}
			}
		}
		debugBuf.append(Base64.valueOf("", 518 / 134));
		
		System.out.println(debugBuf.toString().replace(FileChunk.getChars(-15 - 52, ""), FLVUtils.frameTypeToString(frameType)));
	}

	// we reformat the incoming MPEG2 packet such that every packet has only one frame

	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timecode)
	{
		// Splits the packet at picture start codes into one clone per picture whose single
		// fragment covers that picture; a packet with one picture is returned itself with its
		// whole buffer, and one with no picture gives an empty list.
		List<RTPPacket> packetList = new ArrayList<RTPPacket>();
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if(packetBytes == null)	
			return packetList;
		
		int num = 0;
		int den = 0;
		int picCount = 0;
		
		int newFrameType = 2;
		int frameStart = 0;
		
		int i=0;
		int startMarker = -1;
		
		while(i<len-3)
		{
			// A start code 00 00 01 spans three bytes, so sampling every third byte lands inside
			// any of them; a sampled byte above 1 cannot belong to one, otherwise the loop checks
			// for a code starting at i, i-1 or i-2.
			if((packetBytes[i]&0xFF) > 1)
			{
				i += 3;
				continue;
			}
			
			boolean foundStartCode = false;
			for(int j=0; j<=2; j++)
			{
				if(i < j)
					break;
				
				if(packetBytes[i-j+0] == 0 && packetBytes[i-j+1] == 0 && packetBytes[i-j+2] == 1)
				{
					foundStartCode = true;
					i = i-j;
					break;
				}
			}

			if(foundStartCode)
			{
				if(   packetBytes[i+0] == 0 && packetBytes[i+1] == 0
					&& packetBytes[i+2] == 1 && packetBytes[i+3] == (byte)0xB3)
				{
						startMarker = i;
						
						// get the frame rate
						if(len-i >= 8)
						{
							// The byte at offset 7 holds the aspect code in its high nibble and
							// the frame rate code in its low nibble.
							int iFrameRate = packetBytes[i+7]&0x0F;
							if(iFrameRate < ff_frame_rate_tab.length)
							{
								num = ff_frame_rate_tab[iFrameRate][0];
								den = ff_frame_rate_tab[iFrameRate][1];
							}
						}			
				}
				
				if(   packetBytes[i+0] == 0 && packetBytes[i+1] == 0
					&& packetBytes[i+2] == 1 && packetBytes[i+3] == 0)
				{
					int frameType = 2;
					
					if(len-i >= 6)
					{
						// Byte 5 holds the last two temporal-reference bits and then the 3-bit
						// picture coding type: I (1) maps to 1, P (2) to 2, B (3) and D (4) to 3,
						// anything else stays 2.
						int picCode = (packetBytes[i+5] >> 3) & 7;
						switch(picCode)
						{
							case 1:
								frameType = 1;
								break;
							case 2:
								frameType = 2;
								break;
							case 3:
							case 4:
								frameType = 3;
								break;
						}						
					}

					picCount++;					
					// Reaching picture n closes picture n-1: the clone gets the previous picture's
					// type and the bytes from frameStart, or from a pending sequence header, up to
					// this start code.
					if(picCount > 1)
					{
						RTPPacket rtpPacketNew = rtpPacket.clone();
						
						// include a preceding sequence header in this frame
						if(startMarker >= 0)
							frameStart = startMarker;
						
						startMarker = -1;
						rtpPacketNew.setFrameType(newFrameType);
						rtpPacketNew.clearFragments();
						rtpPacketNew.addFragment(new PacketFragment(packetBytes,frameStart,i-frameStart));
						packetList.add(rtpPacketNew);					
					}
					newFrameType = frameType;
					frameStart = i;
				}
			}
			i += 3;
		}

		if(picCount == 1)
		{
			rtpPacket.setFrameType(newFrameType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new PacketFragment(packetBytes,0,len));
			packetList.add(rtpPacket);					
		}
		else if(picCount > 1)
		{
			RTPPacket rtpPacketNew = rtpPacket.clone();
			rtpPacketNew.setFrameType(newFrameType);
			rtpPacketNew.clearFragments();
			rtpPacketNew.addFragment(new PacketFragment(packetBytes,frameStart,len-frameStart));
			packetList.add(rtpPacketNew);					

			// fix timecodes
			if(num <= 0 || den <= 0)
			{
				// if we don't have the frame rate assume 25 FPS
				num = 25; den = 1;
			}
			
			int bBits = 0;
			// Index 0 keeps the original timecode; later ones are spaced by den*1000/num ms,
			// walking backwards so B frames (type 3) are counted before the frame they follow. At
			// 25 fps I P B B gives B frames at 80 and 120 with offset 0, and P at 40 ending at
			// 160, offset 120.
			for(int k=packetList.size()-1;k >= 1;k--)
			{
				RTPPacket tmpPacket = packetList.get(k);			
				int frameEndType = tmpPacket.getFrameType();
				long startTime = timecode + ((k)*den*1000/num);
				long endTime = startTime;
				if(frameEndType == 3)
				{
					bBits++;
				}		
				else
				{
					endTime = timecode + ((k+(bBits > 0?(bBits+1):0))*den*1000/num);
					bBits = 0;
				}
				tmpPacket.setTimecodeMillis(startTime);
				tmpPacket.setTimeoffset(endTime-startTime);
			}
			
		}
		return packetList;
	}

	// sets the packet's frame type from its first picture header

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] rtpData)
	{
		// Tags the packet with the type of its first picture header, 2 when none is found, and
		// resets its fragments to the whole buffer; returns false only when the packet bytes are
		// null.
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if(packetBytes == null)	
			return false;
		
		
		int frameType = 2;
		
		int i=0;
		
		while(i<len-5)
		{
			if(   packetBytes[i+0] == 0 && packetBytes[i+1] == 0
				&& packetBytes[i+2] == 1 && packetBytes[i+3] == 0)
			{
				if(len-i >= 6)
				{
					int picCode = (packetBytes[i+5] >> 3) & 7;
					switch(picCode)
					{
						case 1:
							frameType = 1;
							break;
						case 2:
							frameType = 2;
							break;
						case 3:
						case 4:
							frameType = 3;
							break;
					}						
				}
				break;
			}
			
			i++;
		}

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(packetBytes,0,len));
		return true;
	}
}
