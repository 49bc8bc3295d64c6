package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	public	static final byte[]	PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(55 * 33, ""));
	public	static final String	DURATION_GUID = "";
	public	static final byte[]	DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(56 + 31, ""));
	public  static final int    DURATION_BUFFER_OFFSET_TO_START = 20;
	public	static final int	DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public	static final String READ_AHEAD_GUID = "";
	public	static final byte[]	READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(55 * 9, ""));
	
	public	static final int	ATOMHEADERSIZE = 8;
	public	static final int	VERSIONFLAGSSIZE = 4;
	public	static final int	GUIDESIZE = 16;
	
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	public	static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaTotalsize = 0;
		for(IMP4MediaPacket mp4Packet : media.packets)
		{
			mediaTotalsize += mp4Packet.getSize();
		}
		return mediaTotalsize;
	}
	
	public	static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	public	static int getFragmentSize(MP4FragmentWriterMedia media, boolean calculateMediaSize)
	{
		int totalsize = 0;
		int packetCount = media.packets.size();
		int mdatMediaSize = 0;
		
		//
		// calculate the total size of the packet data...
		//
		if (calculateMediaSize)
		{
			for(IMP4MediaPacket mp4Packet : media.packets)
			{
				mdatMediaSize += mp4Packet.getSize();
			}
		}
		
		//
		// Add in the atoms
		//
		// moof
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		
		// mfhd
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
		totalsize += 4;																// SequenceNumber
		
		// traf
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		
		// tfhd
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
		totalsize += 4;																// TrackID
		if (media.tfhdDefaultSampleFlags >= 0)
			totalsize += 4;  														// Default SampleFlags
		
		// trun
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
		totalsize += 4;																// SampleCount
		totalsize += (packetCount * 12); 											// 4 byte duration, 4 byte size, 4 byte composition offset per packet
		
		// sdtp
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
		totalsize += packetCount; 													// 1 flags for each packet
		
		// UUID
		if (media.writeUUID)
		{
			int readAhead = media.readAheadDurations.length;
			
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 							// Size of the Atom Header
			totalsize += MP4FragmentWriter.GUIDESIZE;								// GUID size
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;						// Version and Flags size
			totalsize += (8 * 2); 													// start and end timecodes
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 							// Size of the Atom Header
			totalsize += MP4FragmentWriter.GUIDESIZE;								// GUID size
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;						// Version and Flags size
			totalsize += 1;															// Number of Read Ahead Packets
			totalsize += readAhead * (8 * 2);										// each's start and duration
		}
		
		// PlayReadyInitializationData
		totalsize += getPlayReadySize(media.playReadySampleData);
		
		// mdat
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
		totalsize += mdatMediaSize; 												// Size of the packet data
		
		return totalsize;
	}
	
	public	static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalsize = 0;

		MP4FragmentWriterMedia varMedia = null;
		MP4FragmentWriterMedia headerMedia = audioMedia!=null?audioMedia:videoMedia;
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (videoMedia != null)
			mediaList.add(videoMedia);
		if (audioMedia != null)
			mediaList.add(audioMedia);
		
		//
		// Add in the atoms
		//

		totalsize += getFTYPSize(headerMedia);
		
		// moov
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 									// Size of the Atom Header
		totalsize += getMVHDSize(headerMedia);
		totalsize += getIODSSize(headerMedia);

		// mvex
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 									// Size of the Atom Header
		// trex
		for(var currentMedia : mediaList)
		{
			totalsize += getTREXSize(currentMedia);
		}
		
		// Track
		for(var currentMedia : mediaList)
		{
			//TRAK
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += getTKHDSize(currentMedia);
			//MDIA
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += getMDHDSize(currentMedia);
			totalsize += getHDLRSize(currentMedia);
			//MINF
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += getVMHDSMHDSize(currentMedia);
			//DINF
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += getDREFSize(currentMedia);
			//STBL
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += getSTSDSize(currentMedia);
			totalsize += getSTTSEmpty(currentMedia);
			totalsize += getSTSCEmpty(currentMedia);
			totalsize += getSTSZEmpty(currentMedia);
			totalsize += getSTCOEmpty(currentMedia);
		}

		return totalsize;
	}

	public	static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalsize = 0;

		totalsize += getSTYPSize(videoMedia,audioMedia);
		totalsize += getSIDXSize(videoMedia,audioMedia);
		
		return totalsize;
	}

	public	static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalsize = 0;
		MP4FragmentWriterMedia currentMedia = null;
		
		// moof
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 										// Size of the Atom Header
			// mfhd
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 									// Size of the Atom Header
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;								// Version and Flags size
			totalsize += 4;																	// SequenceNumber

		// Track
		for(int currentType=0; currentType<2; currentType++)
		{
			switch(currentType)
			{
				case 0:
					currentMedia = videoMedia;
					break;
				case 1:
					currentMedia = audioMedia;
					break;
				default:
					currentMedia = null;
					break;
			}
			
			if (currentMedia==null)
				continue;
			
			//TRAF
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header

				// tfhd
				totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
				totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
				totalsize += 4;																// TrackID
				if (currentMedia.tfhdDefaultSampleFlags >= 0)
					totalsize += 4;  														// Default SampleFlags
				
				totalsize += getTFDTSize(currentMedia);
				totalsize += getTRUNSize(currentMedia);
			
				// UUID
				if (currentMedia.writeUUID)
				{
					int readAhead = currentMedia.readAheadDurations.length;
					
					totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 							// Size of the Atom Header
					totalsize += MP4FragmentWriter.GUIDESIZE;								// GUID size
					totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;						// Version and Flags size
					totalsize += (8 * 2); 													// start and end timecodes
					totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 							// Size of the Atom Header
					totalsize += MP4FragmentWriter.GUIDESIZE;								// GUID size
					totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;						// Version and Flags size
					totalsize += 1;															// Number of Read Ahead Packets
					totalsize += readAhead * (8 * 2);										// each's start and duration
				}
				
				// PlayReadyInitializationData
				totalsize += getPlayReadySize(currentMedia.playReadySampleData);
				
		}
		
		// mdat
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 										// Size of the Atom Header
		
		return totalsize;
	}

	public	static int getDashMediaHeaderSize(MP4FragmentWriterMedia currentMedia)
	{
		int totalsize = 0;
		
		// moof
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 										// Size of the Atom Header
		// mfhd
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 										// Size of the Atom Header
		totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;									// Version and Flags size
		totalsize += 4;																		// SequenceNumber

		//TRAF
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 										// Size of the Atom Header
			// tfhd
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 									// Size of the Atom Header
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;								// Version and Flags size
			totalsize += 4;																	// TrackID
			if (currentMedia.tfhdDefaultSampleFlags >= 0)
				totalsize += 4;  															// Default SampleFlags
		totalsize += getTFDTSize(currentMedia);
		totalsize += getTRUNSize(currentMedia);
	
		// UUID
		if (currentMedia.writeUUID)
		{
			int readAhead = currentMedia.readAheadDurations.length;
			
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += MP4FragmentWriter.GUIDESIZE;									// GUID size
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
			totalsize += (8 * 2); 														// start and end timecodes
			totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 								// Size of the Atom Header
			totalsize += MP4FragmentWriter.GUIDESIZE;									// GUID size
			totalsize += MP4FragmentWriter.VERSIONFLAGSSIZE;							// Version and Flags size
			totalsize += 1;																// Number of Read Ahead Packets
			totalsize += readAhead * (8 * 2);											// each's start and duration
		}
		
		// PlayReadyInitializationData
		totalsize += getPlayReadySize(currentMedia.playReadySampleData);
		
		// mdat
		totalsize += MP4FragmentWriter.ATOMHEADERSIZE; 									// Size of the Atom Header
		
		return totalsize;
	}

	public	static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;
		if (playReadySampleData != null)
		{
			int ivlen = 0;
			if (playReadySampleData.getKeyId() != null)
				ivlen = 20;
			
			// 28 = Atom Header (8) + GUID (16) + Version/Flags(4)
			size += 8+16+4;
			size += ivlen;
			size += 4;
			size += playReadySampleData.getSize();
		}
		return size;
	}

	public	static int startAtom(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Skip 8 possitions for the Box size and Box Name
		ptr += 8;
		
		return ptr;
	}
	
	public	static void stopAtom(byte[] data, int ptr, MP4FragmentWriterContext ctx, String boxName, int boxStartPtr)
	{
		int len = ptr-boxStartPtr;
		
		// position to the beginning of the Box Atom
		ptr = ptr-len;
		
		// move to the start of the Atom
		ptr-=8;
				
		BufferUtils.intToByteArray(len+8, data, ptr, 4);
		System.arraycopy(boxName.getBytes(),0,data,ptr+4,4);
	}

	public	static void stopAtom(byte[] data, int ptr, MP4FragmentWriterContext ctx, String boxName, int boxStartPtr, int len)
	{
		// move to the start of the Atom
		ptr-=8;
				
		BufferUtils.intToByteArray(len+8, data, ptr, 4);	
		System.arraycopy(boxName.getBytes(),0,data,ptr+4,4);
	}

	public	static int writeStartMOOF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopMOOF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the moof atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(51 * 41, ""), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartMOOV(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopMOOV(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the moov atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, Base64.valueOf("", 59 + 40), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartTRAK(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopTRAK(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the trak atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, Base64.valueOf("", 22 + 85), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartMDAT(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}

	public	static int writeStopMDIA(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the mdia atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(415 / 101, ""), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartMDIA(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopMVEX(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the mvex atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, Base64.valueOf("", 112 + 106), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartMVEX(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}

	public	static int writeStopMINF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the minf atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, Base64.valueOf("", -19 - -24), ctx.popStartLoc());

		return ptr;
	}

	public	static int writeStartMINF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopDINF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the dinf atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(-26 - 34, ""), ctx.popStartLoc());

		return ptr;
	}
	
	public	static int writeStartSTBL(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}

	public	static int writeStopSTBL(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the stbl atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(-47 - 54, ""), ctx.popStartLoc());

		return ptr;
	}
	
	public	static int writeStartDINF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}

	public	static int writeStopMDAT(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the mdat atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(23 + 110, ""), ctx.popStartLoc());

		return ptr;
	}
	
	// Need to support a different type of mdat since we are used a fixed size
	public	static int writeStopMDAT(byte[] data, int ptr, MP4FragmentWriterContext ctx, int mediaSize)
	{
		// Use the last known starting head location from the stack to know what
		// size the mdat atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, Base64.valueOf("", 61 * 23), ctx.popStartLoc(), mediaSize);

		return ptr;
	}
	
	public	static int writeStartTRAF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use a provided current point to start writing an atom and start the atom so that
		// the size and name can be set once the entire atom is written.
		int startPtr = startAtom(data, ptr, ctx);
		ctx.pushStartLoc(startPtr);
		
		return startPtr;
	}
	
	public	static int writeStopTRAF(byte[] data, int ptr, MP4FragmentWriterContext ctx)
	{
		// Use the last known starting head location from the stack to know what
		// size the traf atom is and get size and name written to its beginning
		stopAtom(data, ptr, ctx, FileChunk.getChars(-53 - -43, ""), ctx.popStartLoc());

		return ptr;
	}
	
	// DASH fragment file header size calculator
	public	static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalsize = MP4FragmentWriter.ATOMHEADERSIZE;
		
		MP4FragmentWriterMedia media = videoMedia!=null?videoMedia:audioMedia;

		totalsize += media.majorBrand.getBytes().length;
		totalsize += 4;
		for(int i=0; i<media.compatibleBrands.length; i++)
		{
			totalsize += media.compatibleBrands[i].getBytes().length;
		}
		
		return totalsize;
	}

	// For the DASH styp box
	public	static int writeAtomSTYP(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
	
			MP4FragmentWriterMedia media = videoMedia!=null?videoMedia:audioMedia;
			byte[] brandBytes;
			
			brandBytes = media.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, data, ptr, brandBytes.length);
			ptr += brandBytes.length;
			
			// major_brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, data, ptr, 4);
			ptr += 4;
	
			// Add compatible brands
			for (int index = 0; index < media.compatibleBrands.length; index++)
			{
				brandBytes = media.compatibleBrands[index].getBytes();
				System.arraycopy(brandBytes, 0, data, ptr, brandBytes.length);
				ptr += brandBytes.length;
			}
			
			stopAtom(data, ptr, ctx, Base64.valueOf("", 56 + 74), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(5 * 51, "")+e.toString());
		}

		return ptr;
	}
	
	// MP4 file header size calculator
	public	static int getFTYPSize(MP4FragmentWriterMedia mp4Media)
	{
		// Start with the size of the atom and name header
		int totalsize = MP4FragmentWriter.ATOMHEADERSIZE;
		
		// Allow for the internal version value
		totalsize += 4;
		
		// Allow for the size of the major brand
		totalsize += mp4Media.majorBrand.getBytes().length;
		
		// allow for the size of the compatible brands
		for(int index=0; index<mp4Media.compatibleBrands.length; index++)
		{
			totalsize += mp4Media.compatibleBrands[index].getBytes().length;
		}

		return totalsize;
	}
	
	// Write MP4 header addBox with ftyp
	public	static int writeAtomFTYP(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mp4Media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			byte[] brandBytes;
			
			brandBytes = mp4Media.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, data, ptr, brandBytes.length);
			ptr += brandBytes.length;
			
			// major_brand version
			BufferUtils.intToByteArray(mp4Media.majorBrandVersion, data, ptr, 4);
			ptr += 4;

			// Add compatible brands
			for (int index = 0; index < mp4Media.compatibleBrands.length; index++)
			{
				brandBytes = mp4Media.compatibleBrands[index].getBytes();
				System.arraycopy(brandBytes, 0, data, ptr, brandBytes.length);
				ptr += brandBytes.length;
			}
			
			stopAtom(data, ptr, ctx, Base64.valueOf("", 29 - 62), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 1287 / 200)+e.toString());
		}

		return ptr;
	}
	
	public	static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalsize = MP4FragmentWriter.ATOMHEADERSIZE+
						MP4FragmentWriter.VERSIONFLAGSSIZE+
						(4*2)+
						(4+4+2+2+4+4+4);
		
		return totalsize;
	}

	public	static int writeAtomSIDX(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int fragmentMediaSize)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			MP4FragmentWriterMedia sidxMedia = videoMedia!=null?videoMedia:audioMedia;

			if (sidxMedia != null)
			{
				// skip the version
				data[ptr]=0;
				ptr+=1;
				// skip the flags
				BufferUtils.intToByteArray(0,data,ptr,3);
				ptr+=3;
				// Reference ID
				BufferUtils.intToByteArray(sidxMedia.sidxReferenceId,data,ptr,4);
				ptr+=4;
				// Timescale
				BufferUtils.longToByteArray(sidxMedia.timescale,data,ptr,4);
				ptr+=4;
				
				// Earliest start timecode of the tracks
				long earliestTimecode = Long.MAX_VALUE;
				int totalSize = fragmentMediaSize;
				
				if (videoMedia != null)
				{
					totalSize += videoMedia.mediaSize;
					if (videoMedia.startTimecode < earliestTimecode)
					{
						earliestTimecode = videoMedia.startTimecode;
					}
				}

				if (audioMedia != null)
				{
					totalSize += audioMedia.mediaSize;
					if (audioMedia.startTimecode < earliestTimecode)
					{
						earliestTimecode = audioMedia.startTimecode;
					}
				}
				
				BufferUtils.longToByteArray(earliestTimecode, data, ptr, 4);
				ptr+=4;
				
				// This is the distance from the end of this box and the start of the refernces box.
				BufferUtils.longToByteArray(sidxMedia.sidxFirstOffset,data,ptr,4);
				ptr+=4;
				// reserved 2-byte field
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				// Reference Count, just one.
				BufferUtils.intToByteArray(1,data,ptr,2);
				ptr+=2;
				// Write fake reference .. make sure to point to the first moof
				BufferUtils.intToByteArray(totalSize,data,ptr,4);
				ptr+=4;
				// duration
				BufferUtils.longToByteArray(sidxMedia.duration,data,ptr,4);
				ptr+=4;
				// SAP
				long sidxReferenceFlags = 0;
					
				if (audioMedia != null)
				{
					sidxReferenceFlags |= 0x80000000;
				}
				
				BufferUtils.longToByteArray(sidxReferenceFlags,data,ptr,4);
				ptr+=4;

				stopAtom(data, ptr, ctx, Base64.valueOf("", 9 * 51), writeStartPtr);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(55 * 39, "")+e.toString());
		}

		return ptr;
	}

	public	static int writeAtomMFHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Write the sequence numnber, this is not the trakID as one would think
			BufferUtils.intToByteArray(media.sequenceNumber,data,ptr,4);
			ptr+=4;
			
			stopAtom(data, ptr, ctx, Base64.valueOf("", -31 - 25), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", -36 - -20)+e.toString());
		}
		
		return ptr;
	}
	
	public	static int writeAtomTFHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// Flags, currently only supports DefaultSampleFlags
			int tfhdFlags = 0x00;
			
			if (media.tfhdDefaultSampleFlags >= 0)
				tfhdFlags |= 0x20;

			BufferUtils.intToByteArray(tfhdFlags,data,ptr,3);
			ptr+=3;

			BufferUtils.intToByteArray(media.trackId,data,ptr,4);
			ptr+=4;

			if (media.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags,data,ptr,4);
				ptr+=4;
			}
			
			
			stopAtom(data, ptr, ctx, Base64.valueOf("", 19 - 17), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 76 - 33)+e.toString());
		}

		return ptr;
	}
	
	public	static int	getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
			   MP4FragmentWriter.VERSIONFLAGSSIZE+
			   4;
	}
	
	public	static int	writeAtomSTTSEmpty(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Add 4 bytes for the entry count
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;


			stopAtom(data, ptr, ctx, Base64.valueOf("", 118 + 102), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(979 / 254, "")+e.toString());
		}

		return ptr;
	}  

	public	static int	getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
		   MP4FragmentWriter.VERSIONFLAGSSIZE+
		   4;
	}	  

	public	static int	writeAtomSTSCEmpty(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Add Nothing for the entry count
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;


			stopAtom(data, ptr, ctx, Base64.valueOf("", 11 - -1), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(53 * 37, "")+e.toString());
		}

		return ptr;
	}
	
	public	static int	getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
		   MP4FragmentWriter.VERSIONFLAGSSIZE+
		   8;
	}	

	public	static int	writeAtomSTSZEmpty(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// what size to we use when there is a sample count of 0?
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;
			
			// Add Nothing for the sample count
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;


			stopAtom(data, ptr, ctx, FileChunk.getChars(521 / 80, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 58 - 42)+e.toString());
		}

		return ptr;
	}	
	
	public	static int	getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
		   MP4FragmentWriter.VERSIONFLAGSSIZE+
		   4;
	}	

	public	static int	writeAtomSTCOEmpty(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Add 4 bytes for the entry count of 0
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;


			stopAtom(data, ptr, ctx, FileChunk.getChars(65 + 31, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(3 + 118, "")+e.toString());
		}

		return ptr;
	}	
	public	static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int totalsize = (MP4FragmentWriter.ATOMHEADERSIZE+
						 MP4FragmentWriter.VERSIONFLAGSSIZE+
						 7);

		totalsize += getDescriptorHeaderSize(16,7);

		return totalsize;
	}
	
	public	static int	writeAtomIODS(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			ptr = MP4FragmentWriter.writeDescriptorHeader(data, ptr, 0x10, 7);

			// Object Descriptor ID
			BufferUtils.intToByteArray(0x004f, data, ptr, 2);
			ptr+=2;
			
			// Profile level indications
			data[ptr]=(byte)0xff;
			ptr+=1;
			data[ptr]=(byte)0xff;
			ptr+=1;
			data[ptr]=(byte)(videoMedia!=null?0x00fe:0x00ff);
			ptr+=1;
			data[ptr]=(byte)(audioMedia!=null?0x00fe:0x00ff);
			ptr+=1;
			data[ptr]=(byte)0xff;
			ptr+=1;

			stopAtom(data, ptr, ctx, Base64.valueOf("", 19 * 15), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", -2 - 5)+e.toString());
		}

		return ptr;
	}

	public	static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE +
			   MP4FragmentWriter.VERSIONFLAGSSIZE +
			   4+4+4+4+4;
	}

	public	static int	writeAtomTREX(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			// Track ID
			BufferUtils.intToByteArray(media.trackId,data,ptr,4);
			ptr+=4;
			
			// Default Sample Description Index
			BufferUtils.intToByteArray(1,data,ptr,4);
			ptr+=4;

			// Default Sample Duration
			BufferUtils.intToByteArray(1,data,ptr,4);
			ptr+=4;

			// Default Sample Size
			BufferUtils.intToByteArray(1,data,ptr,4);
			ptr+=4;
			
			// Default Sample Flags (track type 9 is video)
			BufferUtils.intToByteArray(media.trackType==IVHost.CONTENTTYPE_VIDEO?0:0x00010000,data,ptr,4);
			ptr+=4;


			stopAtom(data, ptr, ctx, Base64.valueOf("", 3 * 61), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", -42 - 45)+e.toString());
		}

		return ptr;
	}	

	public	static int	getTRUNSize(MP4FragmentWriterMedia media)
	{
		int offset = 16;		// Tag Name, Tag Size, Version/Flags, and Sample Count
		int flags = media.trunFlags;
		if ((flags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET)
			offset+=4;
		if ((flags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS)
			offset+=4;
		int packetCount = media.packets.size();
		if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION)
			offset+=(4*packetCount);
		if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE)
			offset+=(4*packetCount);
		if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS)
			offset+=(4*packetCount);
		if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET)
			offset+=(4*packetCount);
		
		return offset;
	}

	public	static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
				MP4FragmentWriter.VERSIONFLAGSSIZE+
				// create time
				(media.mvhdVersion>0?16:8)+
				// timescale
				4+
				// duration
				(media.mvhdVersion>0?8:4)+
				// preferred rate
				4+
				// preferred volume
				(2)+
				// reserved
				(2)+4+4+
				// matrix
				(9*4)+
				// preview start
				(4)+
				// preview duration
				(4)+
				// poster time
				(4)+
				// selection time
				(4)+
				// selection duration
				(4)+
				// current time
				(4)+
				// nextTrackID
				(4);
	}

	public	static int	writeAtomMVHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, int duration)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version and matrix flags order
			data[ptr]=(byte)media.mvhdVersion;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			if (media.mvhdVersion > 0)
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
			}
			
			// Timescale
			BufferUtils.longToByteArray(media.timescale,data,ptr,4);
			ptr+=4;

			if (media.mvhdVersion > 0)
			{
				// Duration
				BufferUtils.longToByteArray(media.duration,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Duration
				BufferUtils.longToByteArray(media.duration,data,ptr,4);
				ptr+=4;
			}
			
			long longValue = 0;
			
			// preferredRate
			longValue = 0x00010000;		// 1.0
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			// preferredVolume
			longValue = 0x0100;			// 1.0
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;
			// reserved
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;
			// reserved
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			// reserved
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;

			// Transform Matrix (3x3, fixed point)
			BufferUtils.longToByteArray(0x00010000L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0x00010000L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0x40000000L,data,ptr,4);
			ptr+=4;
			
			// previewTime
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// previewDuration
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// posterTime
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// selectionTime
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// selectionDuration
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// currentTime
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			
			// next track ID
			BufferUtils.longToByteArray((long)duration,data,ptr,4);
			ptr+=4;

			stopAtom(data, ptr, ctx, Base64.valueOf("", 812 / 152), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 127 - 3)+e.toString());
		}

		return ptr;
	}

	public	static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
				MP4FragmentWriter.VERSIONFLAGSSIZE+
				// create time
				(media.mvhdVersion>0?16:8)+
				// track id
				4+
				// reserved
				4+
				// duration
				(media.mvhdVersion>0?8:4)+
				// reserved
				4+
				// reserved
				(4*2)+
				// reserved
				(2*2)+
				// matrix
				(9*4)+
				// track width
				4+
				// track height
				4;
	}

	public	static int	writeAtomTKHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version and matrix flags order
			data[ptr]=(byte)media.tkhdVersion;
			ptr+=1;
			
			// Flags
			int flags = 0x0000001;
			// For video (9) and audio (8) tracks also set the in-movie and in-preview flags
			if ((media.trackType == IVHost.CONTENTTYPE_VIDEO) ||
				(media.trackType == IVHost.CONTENTTYPE_AUDIO))
			{
				flags |= 0x000002 | 
				 		 0x000004;
			}
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(flags,data,ptr,3);
			ptr+=3;

			if (media.tkhdVersion > 0)
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
			}
			
			// trackID
			BufferUtils.longToByteArray((long)media.trackId,data,ptr,4);
			ptr+=4;

			// Reserved and set to 0
			BufferUtils.longToByteArray((long)0,data,ptr,4);
			ptr+=4;

			if (media.tkhdVersion > 0)
			{
				// Duration
				BufferUtils.longToByteArray(media.trackDuration,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Duration
				BufferUtils.longToByteArray(media.trackDuration,data,ptr,4);
				ptr+=4;
			}

			long longValue = 0;

			// 8 bytes of 0 = reserved
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(longValue,data,ptr,4);
			ptr+=4;

			// Layer
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;
			
			// Alternate Group
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;

			// volume
			longValue = 0x0100;
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;

			// Unknown
			longValue = 0;
			BufferUtils.longToByteArray(longValue,data,ptr,2);
			ptr+=2;

			// Transform Matrix (3x3, fixed point)
			BufferUtils.longToByteArray(0x00010000L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0x00010000L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0L,data,ptr,4);
			ptr+=4;
			BufferUtils.longToByteArray(0x40000000L,data,ptr,4);
			ptr+=4;

			// Width and height are only set for video
			if (media.trackType == IVHost.CONTENTTYPE_VIDEO)
			{
				longValue = media.trackWidth<<16;
				BufferUtils.longToByteArray(longValue,data,ptr,4);
				ptr+=4;
				longValue = media.trackHeight<<16;
				BufferUtils.longToByteArray(longValue,data,ptr,4);
				ptr+=4;
			}
			else
			{
				// Unknown
				longValue = 0;
				BufferUtils.longToByteArray(longValue,data,ptr,4);
				ptr+=4;
				// Unknown
				longValue = 0;
				BufferUtils.longToByteArray(longValue,data,ptr,4);
				ptr+=4;
			}

			stopAtom(data, ptr, ctx, Base64.valueOf("", 577 / 138), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(13 + 99, "")+e.toString());
		}
	
		return ptr;
	
	}
	
	public	static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
				MP4FragmentWriter.VERSIONFLAGSSIZE+
				// creation time
				(media.mvhdVersion>0?16:8)+
				// trackTimescale
				4+
				// trackDuration
				(media.mvhdVersion>0?8:4)+
				// language
				2+
				// quality
				2;
	}
	
	public	static int	writeAtomMDHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version and matrix flags order
			data[ptr]=(byte)media.mdhdVersion;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
				
			
			if (media.mdhdVersion > 0)
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Creation Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
				// Modified Time
				BufferUtils.longToByteArray(media.createTime,data,ptr,4);
				ptr+=4;
			}
		
			// Timescale
			BufferUtils.longToByteArray(media.trackTimescale,data,ptr,4);
			ptr+=4;
			
			if (media.mdhdVersion > 0)
			{
				// Duration
				BufferUtils.longToByteArray(media.trackDuration,data,ptr,8);
				ptr+=8;
			}
			else
			{
				// Duration
				BufferUtils.longToByteArray(media.trackDuration,data,ptr,4);
				ptr+=4;
			}
			
			// Language
			BufferUtils.longToByteArray((long)5575,data,ptr,2);
			ptr+=2;
		
			// Quality
			BufferUtils.longToByteArray(0,data,ptr,2);
			ptr+=2;

			stopAtom(data, ptr, ctx, FileChunk.getChars(12 - 9, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(9 + 38, "")+e.toString());
		}

		return ptr;
	}

	public	static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		// Skip the Version and Flags, 
		// Component Type (0)
		// Component Sub Type
		// Component Manufacturer (0)
		// Component Flags (0)
		// Component Flags Mask (0)
		int totalsize = MP4FragmentWriter.ATOMHEADERSIZE+
						MP4FragmentWriter.VERSIONFLAGSSIZE+
						(4*5);
		// add in the Component Name and Null terminate byte
		totalsize += media.componentName.getBytes().length + 1;
		
		return totalsize;
	}

	public	static int	writeAtomHDLR(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version and matrix flags order
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Component Type (0? not sure, do it for now)
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;

			// Write Media type
			byte[] componentTypeBytes = null;
			switch(media.trackType)
			{
				case IVHost.CONTENTTYPE_AUDIO:
					componentTypeBytes = FileChunk.getChars(15 * 23, "").getBytes();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					componentTypeBytes = FileChunk.getChars(11 - 44, "").getBytes();
					break;
				default:
					componentTypeBytes = Base64.valueOf("", 283 / 87).getBytes();
					break;
			}
			System.arraycopy(componentTypeBytes, 0, data, ptr, componentTypeBytes.length);
			ptr += componentTypeBytes.length;

			// Manufacturer Info(0? not sure, do it for now)
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;

			// Flags(0? not sure, do it for now)
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;

			// Flag Mask (0? not sure, do it for now)
			BufferUtils.intToByteArray(0,data,ptr,4);
			ptr+=4;

			// Write the media name
			byte[] componentNameBytes = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, data, ptr, componentNameBytes.length);
			ptr += componentNameBytes.length;
			
			// Add the terminatinig null byte
			data[ptr]=(byte)0;
			ptr+=1;


			stopAtom(data, ptr, ctx, Base64.valueOf("", 5 * 17), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 122 + 121)+e.toString());
		}

		return ptr;
	}

	public	static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int totalsize = (MP4FragmentWriter.ATOMHEADERSIZE+
						 MP4FragmentWriter.VERSIONFLAGSSIZE);
		
		if (media.trackType == IVHost.CONTENTTYPE_VIDEO)
			totalsize += (2+
						  2+
						  2+
						  2);
		else if (media.trackType == IVHost.CONTENTTYPE_AUDIO)
			totalsize += (2+
			  			  2);
	
		return totalsize;
	}

	public	static int	writeAtomVMHDSMHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version (0)
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags (1 for VMHD)
			BufferUtils.intToByteArray(1,data,ptr,3);
			ptr+=3;
				
			
			if (media.trackType == IVHost.CONTENTTYPE_AUDIO)
			{
				// Balance (0)
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				// Reserved (0)
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				stopAtom(data, ptr, ctx, Base64.valueOf("", 50 + 41), writeStartPtr);
			}
			else
			{
				// Graphics Mode (0)
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				// Op Color (0, 0, 0)
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				stopAtom(data, ptr, ctx, FileChunk.getChars(54 + 68, ""), writeStartPtr);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 29 - -20)+e.toString());
		}

		return ptr;
	}

	public	static int	getSMHDSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE+
			   MP4FragmentWriter.VERSIONFLAGSSIZE+
			   2+
			   2;
	}

	public	static int	writeAtomSMHD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version 
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Balance (0)
			BufferUtils.intToByteArray(0,data,ptr,2);
			ptr+=2;

			// Reserved (0)
			BufferUtils.intToByteArray(0,data,ptr,2);
			ptr+=2;


			stopAtom(data, ptr, ctx, Base64.valueOf("", 52 - 8), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(25 * 35, "")+e.toString());
		}

		return ptr;
	}
	
	public	static int	getDREFSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+
			   VERSIONFLAGSSIZE+
			   4+
			   ATOMHEADERSIZE+
			   VERSIONFLAGSSIZE;
	}
	
	public	static int	writeAtomDREF(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version (0)
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
			
			// Number of Entries (1)
			BufferUtils.intToByteArray(1,data,ptr,4);
			ptr+=4;

			// Add the url atom
			int urlStartPtr = ptr = startAtom(data, ptr, ctx);
			
			// Write the media version 
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(1,data,ptr,3);
			ptr+=3;

			stopAtom(data, ptr, ctx, Base64.valueOf("", 29 * 31), urlStartPtr);


			stopAtom(data, ptr, ctx, Base64.valueOf("", 394 / 98), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 7 * 35)+e.toString());
		}

		return ptr;
	}
	
	static int	getDescriptorSize(int nb)
	{
		int nbBytes = 1;
		int check = nb;
		while ((check >> (7 * nbBytes)) > 0)
			nbBytes += 1;
		return 1 + nbBytes + nb;
	}
	
	static int	getDescriptorHeaderSize(int tag, int descSize)
	{
		int sizeof = 2;
		
		try
		{
			int overheadSize = getDescriptorSize(descSize) - descSize - 2;
			
			while (overheadSize > 0)
			{
				sizeof += 1;
				overheadSize -= 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 59 * 47)+e.toString());
		}
		
		return sizeof;
	}
	
	static int	writeDescriptorHeader(byte[] data, int ptr, int tag, int descSize)
	{
		try
		{
			int overheadSize = getDescriptorSize(descSize) - descSize - 2;
			
			data[ptr]=(byte)tag;
			ptr+=1;
			
			while (overheadSize > 0)
			{
				data[ptr]=(byte)((descSize >> (7*overheadSize)) | 0x80);
				ptr+=1;
				overheadSize -= 1;
			}
			data[ptr]=(byte)((descSize) & 0x7f);
			ptr+=1;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(701 / 152, "")+e.toString());
		}
		
		return ptr;
	}

	public	static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int totalsize = 0;
		totalsize += ATOMHEADERSIZE+
					 VERSIONFLAGSSIZE+
					 4;
		
		if ((media.trackType == IVHost.CONTENTTYPE_VIDEO) && (media.trackCodec == IVHost.CODEC_VIDEO_H264))
		{
			// avc1 sample entry
			totalsize += 86;

			// avcC box
			if (media.trackAVCCBytes != null)
				totalsize += ATOMHEADERSIZE + media.trackAVCCBytes.length;
		}
		else if ((media.trackType == IVHost.CONTENTTYPE_AUDIO) && (media.trackCodec == IVHost.CODEC_AUDIO_AAC))
		{
			totalsize += 36+12;

			int descrMediaSize = 0;
			byte[] decoderSpecInfo = media.trackAACConfigBytes;			// MPEG-4 config bytes
			
			if (decoderSpecInfo != null)
				descrMediaSize += getDescriptorSize(decoderSpecInfo.length);
			

			descrMediaSize = 3 + (getDescriptorSize(13 + descrMediaSize)) + getDescriptorSize(1);
			
			totalsize += getDescriptorHeaderSize(0x03, descrMediaSize);
			// ES_ID, streamDependenceFlag (0), URL_Flag (0), OCRStreamFlag (0), streamPriority
			totalsize += 2+1;
			
			descrMediaSize = 13 + (decoderSpecInfo!=null?getDescriptorSize(decoderSpecInfo.length):0);
			totalsize += getDescriptorHeaderSize(0x04, descrMediaSize);
			// Object Type Indication (audio 0x40), streamType (audio 0x05 << 2)
			totalsize += 1+1;
			// Buffer Size DB, 3 bytes
			totalsize += 3;
			// Max Bitrate
			totalsize += 4;
			// Average Bitrate
			totalsize += 4;

			if (decoderSpecInfo != null)
				totalsize += getDescriptorHeaderSize(0x05, decoderSpecInfo.length) + decoderSpecInfo.length;
			
			totalsize += getDescriptorHeaderSize(0x06, 1);
			totalsize += 1;
		}
		else if ((media.trackType == IVHost.CONTENTTYPE_AUDIO) && (media.trackCodec == IVHost.CODEC_AUDIO_MP3))
		{
			totalsize += 36;
		}
		
		return totalsize;
	}
	
	public	static int	writeAtomSTSD(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the media version (0)
			data[ptr]=(byte)0;
			ptr+=1;
			
			// skip the 3 bytes of flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;
				
			if ((media.trackType == IVHost.CONTENTTYPE_VIDEO) && (media.trackCodec == IVHost.CODEC_VIDEO_H264)
					)
			{
				BufferUtils.intToByteArray(1,data,ptr,4);
				ptr+=4;
				
				String componentType = FileChunk.getChars(-66 - -34, "");
				int entryStartPtr = ptr = startAtom(data, ptr, ctx);

				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(1,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(media.trackWidth,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(media.trackHeight,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0x00480000,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0x00480000,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(1,data,ptr,2);
				ptr+=2;
				
				byte[] componentNameBytes = media.componentName.getBytes();
				data[ptr]=(byte)(componentNameBytes.length & 0xFF);
				
				ptr+=1;
				System.arraycopy(componentNameBytes, 0, data, ptr, componentNameBytes.length);
				// The compressor name field is 32 bytes including the length byte
				ptr += 31;

				BufferUtils.intToByteArray(0x0018,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0xFFFF,data,ptr,2);
				ptr+=2;

				// write the avcc record
				if (media.trackAVCCBytes != null)
				{
					int avccStartPtr = ptr = startAtom(data, ptr, ctx);
					
					System.arraycopy(media.trackAVCCBytes, 0, data, ptr, media.trackAVCCBytes.length);
					ptr += media.trackAVCCBytes.length;

					stopAtom(data, ptr, ctx, FileChunk.getChars(13 - -22, ""), avccStartPtr);
				}

				stopAtom(data, ptr, ctx, componentType, entryStartPtr);
			}
			else if ((media.trackType == IVHost.CONTENTTYPE_AUDIO) && (media.trackCodec == IVHost.CODEC_AUDIO_AAC)
					)
			{
				BufferUtils.intToByteArray(1,data,ptr,4);
				ptr+=4;
				String componentType = FileChunk.getChars(763 / 118, "");
				int entryStartPtr = ptr = startAtom(data, ptr, ctx);

				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(1,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(16,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				// Write the DecSpecificInfo
				int esdsStartPtr = ptr = startAtom(data, ptr, ctx);
				// skip version/flags
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				
				byte[] decoderSpecInfo = media.trackAACConfigBytes;			// MPEG-4 config bytes
				int decoderSpecInfoSize = 0;

				decoderSpecInfoSize = decoderSpecInfo!=null?getDescriptorSize(decoderSpecInfo.length):0;
				ptr = MP4FragmentWriter.writeDescriptorHeader(data, ptr, 0x03, 3 + (getDescriptorSize(13 + decoderSpecInfoSize)) + getDescriptorSize(1));
				// ESID
				BufferUtils.intToByteArray(media.trackId,data,ptr,2);
				ptr+=2;

				// Stream Dependence Flag/URL Flag/OCRstreamFlagStream Priority
				data[ptr]=(byte)0;
				ptr+=1;

				//DecoderConfigDescrTag,type,decoderSpecInfoDescSize
				ptr = MP4FragmentWriter.writeDescriptorHeader(data, ptr, 0x04, 13 + decoderSpecInfoSize);
				
				// 0x40 = Audio ISO/IEC 14496-3
				data[ptr]=(byte)0x40;
				ptr+=1;
				
				// higher 6 bits = 0x05 for AudioStream, upStream = 0, reserved = 1
				data[ptr]=(byte)((0x05 << 2) | 0x01);
				ptr+=1;

				// Buffer Size DB (bytes)
				BufferUtils.intToByteArray(0,data,ptr,3);
				ptr+=3;

				// Max Bit Rate (bytes)
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;

				// Average Bit Rate (bytes)
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;

				if (decoderSpecInfo != null)
				{
					// Config Type, Config Length, Ext Block
					ptr = MP4FragmentWriter.writeDescriptorHeader(data, ptr, 0x05, decoderSpecInfo.length);
					System.arraycopy(decoderSpecInfo, 0, data, ptr, decoderSpecInfo.length);
					ptr += decoderSpecInfo.length;
				}

				// write SLDesc type and descSize
				ptr = MP4FragmentWriter.writeDescriptorHeader(data, ptr, 0x06, 1);
				data[ptr]=(byte)0x02;	 // We always mp4
				ptr+=1;

				stopAtom(data, ptr, ctx, FileChunk.getChars(-13 - 45, ""), esdsStartPtr);
					
				stopAtom(data, ptr, ctx, componentType, entryStartPtr);
			}
			else if ((media.trackType == IVHost.CONTENTTYPE_AUDIO) && (media.trackCodec == IVHost.CODEC_AUDIO_MP3)
					)
			{
				BufferUtils.intToByteArray(1,data,ptr,4);
				ptr+=4;
				String componentType = FileChunk.getChars(53 - -61, "");
				int entryStartPtr = ptr = startAtom(data, ptr, ctx);

				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(1,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate,data,ptr,2);
				ptr+=2;
				BufferUtils.intToByteArray(0,data,ptr,2);
				ptr+=2;

				stopAtom(data, ptr, ctx, componentType, entryStartPtr);
			}
			else
			{
				BufferUtils.intToByteArray(0,data,ptr,4);
				ptr+=4;
			}
			
			// Complete the stsd atom
			stopAtom(data, ptr, ctx, Base64.valueOf("", 49 * 33), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(33 * 19, "")+e.toString());
		}

		return ptr;
	}
	
	public	static int	writeAtomTRUNDASH(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
			{
				// Use a provided current point to start writing an atom and start the atom so that
				// the size and name can be set once the entire atom is written.
				int writeStartPtr = startAtom(data, ptr, ctx);
				ptr = writeStartPtr;
				
				// skip the version because it is 0 in this box atom?
				data[ptr]=0;
				ptr+=1;
				
				// Flags from the media
				int trunFlags = media.trunFlags;
				
				BufferUtils.intToByteArray(trunFlags,data,ptr,3);
				ptr+=3;

				int packetCount = media.packets.size();
				
				// write the packet count for this file
				BufferUtils.intToByteArray(packetCount,data,ptr,4);
				ptr+=4;
	
				// Data Offset field
				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET)
				{
					BufferUtils.longToByteArray(dataOffset,data,ptr,4);
					ptr+=4;
				}
				
				if ((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS)
				{
					BufferUtils.intToByteArray(0,data,ptr,4);
					ptr+=4;
				}
				
				int packetSize;
				long sampleDuration,sampleOffset;
				
				// Read thru the list of packets and create the atom for the specified flags
				for(int index=0; index<packetCount;index++)
				{
					packetSize = 0;
					sampleOffset = 0;
					
					if (index==packetCount-1)
						sampleDuration = media.lastTimecode - media.packets.get(index).getTimecode();
					else
						sampleDuration = media.packets.get(index+1).getTimecode() - media.packets.get(index).getTimecode();
	
					packetSize = media.packets.get(index).getSize();
					
					sampleOffset = media.packets.get(index).getCTTS();
					
					// Sample Duration
					if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION)
					{
						BufferUtils.longToByteArray(sampleDuration,data,ptr,4);
						ptr+=4;
					}
	
					// Sample Size
					if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE)
					{
						BufferUtils.intToByteArray(packetSize,data,ptr,4);
						ptr+=4;
					}
					
					// Sample Flags
					if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS)
					{
						BufferUtils.intToByteArray(0,data,ptr,4);
						ptr+=4;
					}
						
					// Sample Offset (CTTS)
					if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET)
					{
						BufferUtils.longToByteArray(sampleOffset,data,ptr,4);
						ptr+=4;
					}
				}
				
				// Close the overall atom to complete it
				stopAtom(data, ptr, ctx, Base64.valueOf("", 54 - -64), writeStartPtr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 61 * 47)+e.toString());
			}
	
			return ptr;
	}
	
	public	static int	writeAtomTRUN(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
			{
				// Use a provided current point to start writing an atom and start the atom so that
				// the size and name can be set once the entire atom is written.
				int writeStartPtr = startAtom(data, ptr, ctx);
				ptr = writeStartPtr;
				
				// skip the version because it is 0 in this box atom?
				data[ptr]=0;
				ptr+=1;
				
				// Flags, currently has sample duration, size, and composition time offset
				int trunFlags = 0x000b00;
				
				BufferUtils.intToByteArray(trunFlags,data,ptr,3);
				ptr+=3;

				int packetCount = media.packets.size();
				
				// write the packet count for this file
				BufferUtils.intToByteArray(packetCount,data,ptr,4);
				ptr+=4;
	
				int packetSize;
				long sampleDuration,compTimeOffset;
				
				// Read thru the list of packets and create the atom for the specified flags
				for(int index=0; index<packetCount;index++)
				{
					packetSize = 0;
					compTimeOffset = 0;
					
					if (index==packetCount-1)
						sampleDuration = (media.lastTimecode - media.packets.get(index).getTimecode())*media.timescaleAdjust;
					else
						sampleDuration = (media.packets.get(index+1).getTimecode() - media.packets.get(index).getTimecode())*media.timescaleAdjust;
	
					packetSize = media.packets.get(index).getSize();
					
					compTimeOffset = media.packets.get(index).getCTTS()*media.timescaleAdjust;
					
					// Sample Duration
					BufferUtils.longToByteArray(sampleDuration,data,ptr,4);
					ptr+=4;

					// Sample Size
					BufferUtils.intToByteArray(packetSize,data,ptr,4);
					ptr+=4;
					
					// Sample Offset (CTTS)
					BufferUtils.longToByteArray(compTimeOffset,data,ptr,4);
					ptr+=4;
				}
				
				// Close the overall atom to complete it
				stopAtom(data, ptr, ctx, Base64.valueOf("", -12 - -16), writeStartPtr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 51 * 35)+e.toString());
			}
	
			return ptr;
	}

	public	static int	writeAtomSDTP(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			// write the packet count for this file
			int packetCount = media.packets.size();
			
			// Create a byte for each packet (frame type 1 is a key frame)
			for(int index=0; index<packetCount;index++)
			{
				BufferUtils.longToByteArray((long)(media.packets.get(index).getFrameType() == 1?0x24:0x14),data,ptr,1);
				ptr+=1;
			}

			stopAtom(data, ptr, ctx, FileChunk.getChars(63 * 3, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(1232 / 230, "")+e.toString());
		}

		return ptr;
	}
	
	public	static int	getTFDTSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.ATOMHEADERSIZE + 
		   	   MP4FragmentWriter.VERSIONFLAGSSIZE +
		   	   4;    								// Starting Timecode
	}

	public	static int	writeAtomTFDT(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// skip the version because it is 0 in this box atom?
			data[ptr]=0;
			ptr+=1;
			
			// skip the flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			// write the start timecode for this fragment
			BufferUtils.longToByteArray(media.startTimecode,data,ptr,4);
			ptr+=4;

			stopAtom(data, ptr, ctx, FileChunk.getChars(-5 - -36, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 910 / 189)+e.toString());
		}

		return ptr;
	}

	public	static int	writeAtomPlayReadyTrackUUID(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the GUID
			byte[] guidBytes = MP4FragmentWriter.PLAYREADY_GUID_BYTES;
			System.arraycopy(guidBytes, 0, data, ptr, guidBytes.length);
			ptr += guidBytes.length;
			
			// Version (0)
			data[ptr]=0;
			ptr+=1;
			
			byte[] keyId = media.playReadySampleData.getKeyId();
			int ptrFlags = (keyId==null?0:1) + (media.playReadySampleData.isSubSamples() ? 2 : 0);
			
			// skip the flags
			BufferUtils.intToByteArray(ptrFlags,data,ptr,3);
			ptr+=3;

			if (keyId!=null)
			{
				int algId = media.playReadySampleData.getAlgorithmId();
				int ivlen = media.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algId,data,ptr,3);
				ptr+=3;
				
				BufferUtils.intToByteArray(ivlen,data,ptr,1);
				ptr+=1;
				
				System.arraycopy(keyId,0,data,ptr,keyId.length);
				ptr+=keyId.length;
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(),data,ptr,4);
			ptr+=4;
			
			for(PacketFragment pf : media.playReadySampleData.getFragments())
			{
				System.arraycopy(pf.getBuffer(),pf.getOffset(),data,ptr,pf.getLen());
				ptr+=pf.getLen();
			}
			
			stopAtom(data, ptr, ctx, Base64.valueOf("", 113 - 85), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.valueOf("", 13 * 17)+e.toString());
		}

		return ptr;
	}

	public	static int	writeAtomUUID(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			ptr = writeAtomUUIDDuration(data, ptr, ctx, media);
			ptr = writeAtomUUIDReadAhead(data, ptr, ctx, media);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(57 * 11, "")+e.toString());
		}
		
		return ptr;
	}
	
	public	static int	writeAtomUUIDDuration(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the GUID
			byte[] guidBytes = BufferUtils.decodeHexString(Base64.valueOf("", 23 * 37));
			System.arraycopy(guidBytes, 0, data, ptr, guidBytes.length);
			ptr += guidBytes.length;
			
			// Version (1)
			data[ptr]=1;
			ptr+=1;
			
			// skip the flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			BufferUtils.longToByteArray(media.startTimecode,data,ptr,8);
			ptr+=8;
			
			// Add in the duration that we are using for this stream
			BufferUtils.longToByteArray(media.duration,data,ptr,8);
			ptr+=8;

			stopAtom(data, ptr, ctx, Base64.valueOf("", 156 / 44), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-30 - 51, "")+e.toString());
		}

		return ptr;
	}
	
	public	static int	writeAtomUUIDReadAhead(byte[] data, int ptr, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			// Use a provided current point to start writing an atom and start the atom so that
			// the size and name can be set once the entire atom is written.
			int writeStartPtr = startAtom(data, ptr, ctx);
			ptr = writeStartPtr;
			
			// Write the GUID
			System.arraycopy(MP4FragmentWriter.READ_AHEAD_GUID_BYTES, 0, data, ptr, MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length);
			ptr += MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length;
			
			// Version (1)
			data[ptr]=1;
			ptr+=1;
			
			// skip the flags
			BufferUtils.intToByteArray(0,data,ptr,3);
			ptr+=3;

			int count = media.readAheadDurations.length;
			BufferUtils.intToByteArray(count,data,ptr,1);
			ptr+=1;
			
			for(int x=0; x<count; x++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[x],data,ptr,8);
				ptr+=8;
				BufferUtils.longToByteArray(media.readAheadDurations[x],data,ptr,8);
				ptr+=8;
			}
			
			stopAtom(data, ptr, ctx, FileChunk.getChars(108 - 103, ""), writeStartPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-19 - 6, "")+e.toString());
		}

		return ptr;
	}
}
