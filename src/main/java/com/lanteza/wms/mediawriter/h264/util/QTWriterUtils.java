/*
 * Writes and reopens QuickTime-style movie files through a RandomAccessFile. startAtom writes each
 * atom as an 8-byte zero placeholder, and stopAtom fills it in once the payload length is known,
 * using a 16-byte extended header when the size no longer fits in 32 bits. Containers that stay
 * open across several calls push their payload start onto a stack in QTWriterContext, so each
 * writeStartX must be closed by its writeStopX in reverse order. For a new file,
 * writeNewFileHeader leaves the media-data atom open and flush closes it; writeMOOVAtom then
 * writes the movie header and one trak for each track of type 0, 1 or 2 that has samples, built
 * from the blocked sample tables on each QTWriterContextTrack. For appending, loadForAppend copies
 * the old movie atom into a second file, parses it in two passes (PARSETEMP_OPEN at load,
 * PARSETEMP_CLOSE at flush) into the tracks' tables, and truncates the original right after its
 * media data.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds no state of its own: every method is static, and everything that lasts between calls lives
 * in the QTWriterContext or QTWriterContextTrack objects passed in. That includes the
 * start-position stack, the work buffer, the tracks and the append offsets.
 */
public class QTWriterUtils
{
	/**
	 * Pass value for the append parsers. With it they read the movie and media headers, the
	 * handler type, the track width and height, the sample-description entries, and the
	 * sample-count and chunk-run tables. loadForAppend uses it when it builds the tracks.
	 */
	public final static int PARSETEMP_OPEN = 0;
	/**
	 * Pass value used by flushForAppend. With it the parsers only register the old tables behind
	 * getSTSS, getSTSZ, getCTTS and getSTCO, each read from the trak copy kept in the merge file.
	 */
	public final static int PARSETEMP_CLOSE = 1;
	/**
	 * Copy buffer size used by loadForAppend when moving the old movie atom, 48 KiB. A 100000-byte
	 * atom is copied in chunks of 49152, 49152 and 1696 bytes.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Fills in the header placeholder that startAtom left in front of a finished payload. startPos
	 * is the value startAtom returned, the first payload byte, and the file pointer must sit at
	 * the payload end; afterwards it is back at that end, so writing can continue. The context
	 * work buffer must hold at least 16 bytes, and fourcc must give at least 4 bytes. Failures are
	 * logged and swallowed, which leaves the placeholder as it was.
	 */
	public static void stopAtom(RandomAccessFile fstream, QTWriterContext ctx, String fourcc, long startPos)
	{
		try
		{
			long endPos = fstream.getFilePointer();
			// Payload length only; the header adds 8 or 16 on top. Example: startAtom returned 108
			// and the pointer is now at 208, so atomSize is 100 and the placeholder sits at bytes
			// 100 to 107.
			long atomSize = endPos - startPos;

			byte[] writeBuf = ctx.getWorkBuffer();
			
			// A plain header stores payload plus 8 in 32 bits, so it fits while that sum is at
			// most 4294967295. The seek lands on startPos - 8, the 8 header bytes are overwritten,
			// and the forward seek restores the end position. In the example, the header at 100
			// gets size 108 and the pointer ends at 208.
			if (atomSize + 8 <= 0xFFFFFFFFL)
			{
				// write 32-bit atom size
				fstream.seek(fstream.getFilePointer() - atomSize - 8);
				BufferUtils.intToByteArray((int)(atomSize + 8L), writeBuf, 0, 4);
				System.arraycopy(fourcc.getBytes(), 0, writeBuf, 4, 4);
				
				fstream.write(writeBuf, 0, 8);
				fstream.seek(fstream.getFilePointer() + atomSize);
			}
			else
			{
				// write 64-bit atom size
				fstream.seek(fstream.getFilePointer() - atomSize - 16 + 4);
				// An extended header needs 16 bytes, but only 8 were reserved, so the 8 bytes just
				// before the placeholder are taken over. The seek above put the pointer at
				// startPos - 12, so these 4 bytes are the type field of that earlier 8-byte
				// header. writeNewFileHeader places a header-only atom exactly there, in front of
				// the media-data placeholder.
				byte[] tmpBuf = new byte[4];
				fstream.read(tmpBuf, 0, 4);
				// Fallback kept if the charset decode below throws, so the check that follows
				// still has a string to compare.
				String tmpFourCC = Base64.valueOf("", 156 / 34);
				try
				{
					tmpFourCC = new String(tmpBuf, Base64.valueOf("", 59 * 3));
				}
				catch (Exception e)
				{}

				// Reading moved the pointer to startPos - 8; stepping back 8 more puts it at
				// startPos - 16, where the extended header will begin.
				fstream.seek(fstream.getFilePointer() - 8);
				
				// The 16-byte header is written only when the preceding atom's type is one of the
				// two accepted ones. Otherwise nothing is overwritten, the pointer moves to
				// startPos - 16 + atomSize + 16 (the payload end), and the placeholder keeps its
				// zeros.
				if (!tmpFourCC.equals(Base64.valueOf("", 85 - 77)) && !tmpFourCC.equals(FileChunk.getChars(1185 / 238, "")))
				{
					// skip over
					fstream.seek(fstream.getFilePointer() + atomSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 21 * 53) + ctx.getOutPath() + FileChunk.getChars(-51 - -3, "") + tmpFourCC);
				}
				else
				{
					// Extended form: a 32-bit size of 1 tells readers that a 64-bit size follows
					// the type. That size counts the whole 16-byte header plus the payload, so a
					// 5000000000-byte payload is recorded as 5000000016, which covers the borrowed
					// 8 bytes.
					BufferUtils.intToByteArray(1, writeBuf, 0, 4);
					System.arraycopy(fourcc.getBytes(), 0, writeBuf, 4, 4);
					BufferUtils.longToByteArray(atomSize + 16L, writeBuf, 8, 8);
			
					fstream.write(writeBuf, 0, 16);
					// The new header ends at startPos, so skipping atomSize returns the pointer to
					// the payload end.
					fstream.seek(fstream.getFilePointer() + atomSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(25 * 47, "") + ctx.getOutPath() + Base64.valueOf("", 60 - 31) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves 8 zero bytes for a header and returns the position right after them: the first
	 * payload byte, which is the value stopAtom expects. If the write throws, the error is logged
	 * and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile fstream, QTWriterContext ctx)
	{
		long startLoc = 0;
		try
		{
			// placeholder for the atom header
			fstream.writeLong(0L);
			startLoc = fstream.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 10 - 53) + ctx.getOutPath() + Base64.valueOf("", 690 / 101) + e.toString());
			e.printStackTrace();
		}

		return startLoc;
	}

	/**
	 * Writes the brand atom: the major brand, its version as a 4-byte value, then each compatible
	 * brand back to back. There is no count or separator, so readers derive the number of brands
	 * from the payload length, and each brand string has to give exactly 4 bytes.
	 */
	public static void writeAtomFTYP(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			long atomLoc = startAtom(fstream, ctx);
			{
				// BRAND
				fstream.write(ctx.getMajorBrand().getBytes());

				// VERSION
				fstream.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));

				// COMPLIANT BRANDS
				String[] tmpBrands = ctx.getCompatibleBrands();
				for (int i = 0; i < tmpBrands.length; i++)
					fstream.write(tmpBrands[i].getBytes());

			}
			stopAtom(fstream, ctx, Base64.valueOf("", 1237 / 231), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 49 * 47) + ctx.getOutPath() + FileChunk.getChars(-37 - 60, "") + e.toString());
		}
	}

	/**
	 * Writes an atom made of its 8-byte header only. writeNewFileHeader places it directly before
	 * the media-data atom, where stopAtom or writeAppendMDAT can later take its 8 bytes for a
	 * 64-bit header.
	 */
	public static void writeAtomWIDE(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			long atomLoc = startAtom(fstream, ctx);
			stopAtom(fstream, ctx, Base64.valueOf("", 312 / 49), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 31 * 9) + ctx.getOutPath() + FileChunk.getChars(10 - 38, "") + e.toString());
		}
	}

	/**
	 * Opens the media-data atom and leaves it open. Its payload start goes on the context stack
	 * for writeStopMDAT, and the same position is stored as the media-data location, the offset of
	 * the first sample byte.
	 */
	public static void writeStartMDAT(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
			
			ctx.setMdatLocation(fstream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-49 - 17, "") + ctx.getOutPath() + Base64.valueOf("", 19 - -46) + e.toString());
		}
	}

	// For append it's possible that the mdat is now greater than 4GB.  If this happens then
	// we need to convert the existing mdat to an extended size atom.
	public static void writeAppendMDAT(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			// Runs after new samples were appended, with the pointer at the new end of data. The
			// old media-data atom found by loadForAppend gets its size patched in place; the new
			// size is endPos minus the atom's offset, so it includes the header.
			long endPos = fstream.getFilePointer();
			QTAtom mdatAppendAtom = ctx.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				long atomSize = endPos - mdatAppendAtom.getOffset();
				// The header is already extended, so the 64-bit size sits 8 bytes into the atom
				// and only that field is replaced.
				if (mdatAppendAtom.getHeaderSize() > 8L)
				{
					fstream.seek(mdatAppendAtom.getOffset() + 8);
					byte[] tmpBuf = new byte[8];
					BufferUtils.longToByteArray(atomSize, tmpBuf, 0, 8);
					fstream.write(tmpBuf);
				}
				else
				{
					// The header is still 32-bit but the atom has outgrown it. As in stopAtom, the
					// 8 bytes before the atom are taken over: the code reads the type of the atom
					// that ends at the old offset and, if it is accepted, writes a 16-byte header
					// starting 8 bytes earlier. That header's size is atomSize + 8 because the
					// atom now begins 8 bytes sooner.
					if(atomSize > 0xFFFFFFFFL)
					{
						fstream.seek(mdatAppendAtom.getOffset() - 4);
						byte[] tmpBuf = new byte[4];
						fstream.read(tmpBuf, 0, 4);
						String tmpFourCC = FileChunk.getChars(580 / 91, "");
						try
						{
							tmpFourCC = new String(tmpBuf, FileChunk.getChars(11 * 21, ""));
						}
						catch (Exception e)
						{}

						tmpBuf = new byte[16];
						// After the read the pointer is back at the old offset; going back 8 puts
						// it where the new 16-byte header starts.
						fstream.seek(fstream.getFilePointer() - 8);
						
						if (!tmpFourCC.equals(FileChunk.getChars(384 / 96, "")) && !tmpFourCC.equals(FileChunk.getChars(932 / 251, "")))
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", -55 - 27) + ctx.getOutPath() + Base64.valueOf("", 216 / 34) + tmpFourCC);
						else
						{
							BufferUtils.intToByteArray(1, tmpBuf, 0, 4);
							System.arraycopy(Base64.valueOf("", 924 / 241).getBytes(), 0, tmpBuf, 4, 4);
							BufferUtils.longToByteArray(atomSize + 8, tmpBuf, 8, 8);
							fstream.write(tmpBuf, 0, 16);
						}
					}
					else
					{
						// The size fits in 32 bits, so only the 4-byte size at the start of the
						// header is overwritten and the type stays.
						fstream.seek(mdatAppendAtom.getOffset());
						byte[] tmpBuf = new byte[4];
						BufferUtils.longToByteArray(atomSize, tmpBuf, 0, 4);
						fstream.write(tmpBuf);
					}
				}
			}
			
			// return to the end of the data
			fstream.seek(endPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 45 * 57) + ctx.getOutPath() + FileChunk.getChars(-65 - 38, "") + e.toString());
		}
	}
	
	/**
	 * Closes the media-data atom by popping the position that writeStartMDAT pushed. Every
	 * container opened after it must already be closed, or the wrong start would be popped.
	 */
	public static void writeStopMDAT(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			stopAtom(fstream, ctx, FileChunk.getChars(49 - -57, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 1138 / 243) + ctx.getOutPath() + FileChunk.getChars(-49 - 48, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie atom and pushes its start, so writeStopMOOV can pop it after all tracks are
	 * written.
	 */
	public static void writeStartMOOV(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(29 * 51, "") + ctx.getOutPath() + FileChunk.getChars(-30 - 6, "") + e.toString());
		}
	}

	/**
	 * Pops the movie atom's start. Every trak and nested container opened after writeStartMOOV
	 * must already be closed, or the wrong position would be popped.
	 */
	public static void writeStopMOOV(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			stopAtom(fstream, ctx, FileChunk.getChars(-4 - -50, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(705 / 119, "") + ctx.getOutPath() + FileChunk.getChars(18 - 15, "") + e.toString());
		}
	}

	/**
	 * Writes the movie header. Version 1, with 64-bit times and duration, is chosen when the
	 * duration reaches 2^32: 4294967296 ticks picks version 1, while 4294967295 stays on version 0
	 * with 4-byte fields. The chosen version is recorded in the context so writeMOOVAtom can
	 * report it.
	 */
	public static void writeAtomMVHD(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			long creationTime = ctx.getTime();
			long duration = ctx.getDuration();

			// VERSION
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fstream.write(atomVersion);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			if (atomVersion > 0)
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// TIMESCALE
			fstream.write(BufferUtils.intToByteArray((int) ctx.getTimescale()));

			// After the duration come a rate of 1.0 (0x00010000 in 16.16 fixed point), a volume of
			// 1.0 (0x0100 in 8.8), ten reserved bytes, the nine-word identity matrix, six zero
			// words, and the next track id.
			if (atomVersion > 0)
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration, 4));
			}

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0x00010000));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0x0100, 2));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0x00010000));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0x00010000));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0x40000000));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// PRESSERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// NEXT_TRACK_ID
			fstream.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

			// The payload is 100 bytes for version 0 and 112 for version 1, so this header always
			// takes the 32-bit path in stopAtom.
			stopAtom(fstream, ctx, FileChunk.getChars(60 + 63, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 10 + 51) + ctx.getOutPath() + Base64.valueOf("", 39 * 17) + e.toString());
		}
	}

	/**
	 * Opens a trak container and pushes its start for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 77 + 122) + ctx.getOutPath() + Base64.valueOf("", -17 - 4) + e.toString());
		}
	}

	/**
	 * Pops and closes the most recently opened container, so every mdia opened inside this trak
	 * must already be closed.
	 */
	public static void writeStopTRAK(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fstream, ctx, FileChunk.getChars(-54 - 5, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(37 * 9, "") + ctx.getOutPath() + FileChunk.getChars(9 * 59, "") + e.toString());
		}
	}

	/**
	 * Writes the track header for track id + 1, so an id of 0 becomes track 1; writeAtomSTSD uses
	 * the same id + 1 as the audio ES_ID. The duration is the track's value in the movie
	 * timescale, and the version is chosen as in writeAtomMVHD.
	 */
	public static void writeAtomTKHD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track, int id)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			long creationTime = ctx.getTime();
			long duration = track.getDuration(ctx.getTimescale());

			// VERSION
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fstream.write(atomVersion);

			int flags = 1;

			// Types 0 and 1 get flags 7 (1 | 0x06), and any other type keeps flags 1. In the
			// track-header standard, bit 1 means enabled, bit 2 in movie and bit 4 in preview.
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x06;

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(flags, 3));

			if (atomVersion > 0)
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// TRACK_ID + 1
			fstream.write(BufferUtils.intToByteArray(id + 1));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// Following the duration come twelve zero bytes, a 2-byte 0x0100, two zero bytes, and
			// then the same nine-word identity matrix as the movie header.
			if (atomVersion > 0)
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration, 4));
			}

			// RESERVED
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED
			fstream.write(BufferUtils.intToByteArray(0));

			// LAYER
			fstream.write(BufferUtils.intToByteArray(0x0100, 2));

			// RESERVED
			fstream.write(BufferUtils.intToByteArray(0x0000, 2));

			// RESERVED
			fstream.write(BufferUtils.intToByteArray(0x00010000));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0x00010000));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0));

			// RESERVED 
			fstream.write(BufferUtils.intToByteArray(0x40000000));

			// Only type 0 stores a size. Width and height are shifted into 16.16 fixed point, so
			// 1280x720 is written as 0x05000000 and 0x02D00000; other types write zeros.
			if (track.getTrackType() == 0)
			{
				// VIDEO WIDTH
				int w = track.getWidth();

				// VIDEO HEIGHT
				int h = track.getHeight();

				fstream.write(BufferUtils.intToByteArray(w << 16));
				fstream.write(BufferUtils.intToByteArray(h << 16));
			}
			else
			{
				// VIDEO WIDTH
				fstream.write(BufferUtils.intToByteArray(0));

				// VIDEO HEIGHT
				fstream.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(fstream, ctx, FileChunk.getChars(22 - 13, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 1288 / 211) + ctx.getOutPath() + Base64.valueOf("", -32 + 33) + e.toString());
		}
	}

	/**
	 * Opens the media container and pushes its start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 30 - -51) + ctx.getOutPath() + FileChunk.getChars(84 + 96, "") + e.toString());
		}
	}

	/**
	 * Pops the media container's start, so its media-information child must already be closed.
	 */
	public static void writeStopMDIA(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fstream, ctx, FileChunk.getChars(49 * 11, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 11 * 57) + ctx.getOutPath() + Base64.valueOf("", 104 + 87) + e.toString());
		}
	}

	/**
	 * Writes the media header in the track's own timescale, unlike the track header, which uses
	 * the movie's. The duration is the track's unconverted value, the version rule matches
	 * writeAtomMVHD, and the version feeds the same highest-version tracker.
	 */
	public static void writeAtomMDHD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			long creationTime = ctx.getTime();
			long duration = track.getDuration();

			// VERSION
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fstream.write(atomVersion);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			if (atomVersion > 0)
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				// CREATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));

				// MODIFICATION_TIME
				fstream.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// TIMESCALE
			fstream.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			if (atomVersion > 0)
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// DURATION (1x)
				fstream.write(BufferUtils.longToByteArray(duration, 4));
			}

			// LANGUAGE
			fstream.write(BufferUtils.intToByteArray(5575, 2));

			// QUALITY 
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// The payload is 24 bytes for version 0 and 36 for version 1: version and flags, two
			// times, timescale, duration, then a 2-byte language and a 2-byte quality.
			stopAtom(fstream, ctx, Base64.valueOf("", 227 / 38), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(59 * 15, "") + ctx.getOutPath() + FileChunk.getChars(715 / 180, "") + e.toString());
		}
	}

	/**
	 * Writes the handler atom: a zero component type, a 4-character subtype chosen by track type,
	 * three zero words, then the component name bytes and a terminating 0 byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			// COMPONENT_TYPE
			fstream.write(BufferUtils.intToByteArray(0));

			// COMPONENT_SUBTYPE
			switch (track.getTrackType())
			{
				case 0:
					fstream.write(FileChunk.getChars(926 / 194, "").getBytes());
					break;
				case 1:
					fstream.write(Base64.valueOf("", 39 * 9).getBytes());
					break;
				// Every type other than 0 and 1, type 2 included, gets this same subtype.
				default:
					fstream.write(Base64.valueOf("", 98 - 67).getBytes());
					break;
			}

			// COMPONENT_FLAGS
			fstream.write(BufferUtils.intToByteArray(0));

			// COMPONENT_FLAGS_MASK
			fstream.write(BufferUtils.intToByteArray(0));

			// COMPONENT_RESERVED
			fstream.write(BufferUtils.intToByteArray(0));

			// BYTE_COMPONENT_NAME
			fstream.write(Base64.valueOf("", 28 - 5).getBytes());

			// Terminating 0 byte, so the name reads as a C string.
			fstream.write(0);

			stopAtom(fstream, ctx, Base64.valueOf("", 59 * 13), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 899 / 138) + ctx.getOutPath() + Base64.valueOf("", 27 * 7) + e.toString());
		}
	}

	/**
	 * Opens the media-information container and pushes its start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(61 + 44, "") + ctx.getOutPath() + Base64.valueOf("", 8 - -63) + e.toString());
		}
	}

	/**
	 * Pops the media-information start; the sample table inside must already be closed.
	 */
	public static void writeStopMINF(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fstream, ctx, FileChunk.getChars(61 * 53, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 36 + 100) + ctx.getOutPath() + Base64.valueOf("", 67 + 33) + e.toString());
		}
	}

	/**
	 * Sound media header: version and flags, a zero 2-byte balance and two reserved bytes, 8 bytes
	 * of payload in all.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			// BALANCE	
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// RESERVED	
			fstream.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(fstream, ctx, Base64.valueOf("", 93 - 48), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(338 / 84, "") + ctx.getOutPath() + Base64.valueOf("", -57 - 47) + e.toString());
		}
	}

	/**
	 * Video media header with flags 1, followed by four zero 2-byte fields, 12 bytes of payload in
	 * all.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(1, 3));

			// GFX VERSION	
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// GFX MODE
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// G OP COLOR
			fstream.write(BufferUtils.intToByteArray(0, 2));

			// B OP COLOR 
			fstream.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(fstream, ctx, Base64.valueOf("", 177 / 31), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 48 - 14) + ctx.getOutPath() + Base64.valueOf("", 1 - -29) + e.toString());
		}
	}

	/**
	 * Media header made of version and flags only; writeTracks uses it for type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(fstream, ctx, FileChunk.getChars(52 - 35, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1233 / 206, "") + ctx.getOutPath() + Base64.valueOf("", 33 * 61) + e.toString());
		}
	}

	/**
	 * Writes the data-information container holding one reference table with a single entry. The
	 * three atoms are opened in order and closed innermost first, using local start positions
	 * instead of the context stack, so each outer size includes the inner atoms: 12 bytes
	 * innermost, 28 for the table, 36 for the container. In the standard, the entry's flags value
	 * 1 means the media data is in the same file, so no location string follows.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			long drefLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			// ENTRY COUNT
			fstream.write(BufferUtils.intToByteArray(1));

			long urlLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(1, 3));

			// The innermost atom has to be closed first: stopAtom relies on the pointer sitting at
			// that atom's own payload end.
			stopAtom(fstream, ctx, FileChunk.getChars(1534 / 250, ""), urlLoc);

			stopAtom(fstream, ctx, FileChunk.getChars(11 * 19, ""), drefLoc);

			stopAtom(fstream, ctx, Base64.valueOf("", -37 - 6), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", -30 + 88) + ctx.getOutPath() + Base64.valueOf("", 947 / 148) + e.toString());
		}
	}

	public static void writeStartSTBL(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(566 / 138, "") + ctx.getOutPath() + Base64.valueOf("", 29 - 31) + e.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fstream, ctx, Base64.valueOf("", 9 * 3), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 21 * 63) + ctx.getOutPath() + FileChunk.getChars(29 * 3, "") + e.toString());
		}
	}

	/**
	 * Writes the sample-description atom, building one entry per non-null codec config from the
	 * track's sample type. Configs read from an old file during append are written verbatim from
	 * their stored bytes. id is the track's zero-based index.
	 */
	public static void writeAtomSTSD(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track, int id)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			// ENTRY COUNT	
			fstream.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			// Counts only the entries built here: verbatim and null configs skip the increment, so
			// cfgNum + 1 numbers the built entries from 1.
			int cfgNum = 0;

			Iterator<QTWriterContextTrackCodecConfig> iter = track.getCodecConfigs().iterator();
			while (iter.hasNext())
			{
				QTWriterContextTrackCodecConfig config = iter.next();
				if (config == null)
					continue;
				
				// Pre-formatted bytes already carry their own 8-byte header, as
				// loadForAppendParseSTBL builds them.
				if(config.isPreFormatted())
				{
					fstream.write(config.getBytes());
					continue;
				}
				
				// Sample types 3 and 4 write one bare 16-byte entry per data type: after the
				// header come 6 reserved bytes and the 2-byte index, and the data type string
				// becomes the entry's fourcc.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					for (String dataType : config.getDataTypes())
					{
						long dataLoc = startAtom(fstream, ctx);

						// RESERVED
						fstream.write(BufferUtils.intToByteArray(0));

						// RESERVED 
						fstream.write(BufferUtils.intToByteArray(0, 2));

						// CONFIG INDEX 
						fstream.write(BufferUtils.intToByteArray(cfgNum + 1, 2));

						stopAtom(fstream, ctx, dataType, dataLoc);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// Video entry: after the index come 16 zero bytes, then width and height as
					// 2-byte values. Next are 72 dpi twice as 0x00480000 (72.0 in 16.16), 4 zero
					// bytes, a frame count of 1, the 32-byte name, a depth of 0x18 (24), 0xFFFF,
					// and finally a nested atom holding the bytes from getH264CodecConfig.
					long videoLoc = startAtom(fstream, ctx);

					// RESERVED
					fstream.write(BufferUtils.intToByteArray(0));

					// RESERVED 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// CONFIG INDEX 
					fstream.write(BufferUtils.intToByteArray(cfgNum + 1, 2));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0));

					// VIDEO_WIDTH 
					fstream.write(BufferUtils.intToByteArray(config.getVideoWidth(), 2));

					// VIDEO_HEIGHT 
					fstream.write(BufferUtils.intToByteArray(config.getVideoHeight(), 2));

					// DPI HSIZE
					fstream.write(BufferUtils.intToByteArray(0x00480000));

					// DPI VSIZE
					fstream.write(BufferUtils.intToByteArray(0x00480000));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(1, 2));

					String tmpName = FileChunk.getChars(515 / 74, "");

					// The name field is a fixed 32 bytes in Pascal form: a length byte, then the
					// characters, then zeros. A 4-character name yields 4, those 4 bytes and 27
					// zeros.
					byte[] tmpByteList = new byte[32];
					tmpByteList[0] = (byte) (tmpName.length() & 0xFF);
					System.arraycopy(tmpName.getBytes(), 0, tmpByteList, 1, tmpName.length());
					fstream.write(tmpByteList);

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0x0018, 2));

					// STUFF
					fstream.write(BufferUtils.intToByteArray(0xFFFF, 2));

					// Nested inside the video entry, so it is closed before the entry itself.
					long avcCLoc = startAtom(fstream, ctx);

					// AVCC CONFIG BYTES	
					fstream.write(config.getH264CodecConfig());

					stopAtom(fstream, ctx, FileChunk.getChars(340 / 74, ""), avcCLoc);

					stopAtom(fstream, ctx, Base64.valueOf("", 51 * 37), videoLoc);

				}
				else if (track.getSampleType() == 1)
				{
					// Audio entry for type 1. The fixed fields end with the rate as a 16.16 value
					// whose integer part is the track timescale and whose fraction is zero, so
					// 44100 becomes 0xAC44 then 0x0000. A nested elementary-stream descriptor atom
					// follows.
					long audioLoc = startAtom(fstream, ctx);

					// RESERVED
					fstream.write(BufferUtils.intToByteArray(0));

					// RESERVED 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// CONFIG INDEX 
					fstream.write(BufferUtils.intToByteArray(cfgNum + 1, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// VERSION	
					fstream.write(BufferUtils.intToByteArray(0));

					// AUDIO CHANCELS 
					fstream.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));

					// SAMPLE SIZE 
					fstream.write(BufferUtils.intToByteArray(16, 2));

					// COMPRESSION ID 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// PACKET SIZE 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// AUDIO SAMPLE RATE	
					fstream.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2));

					// RESERVED	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// The descriptor atom starts with 4 zero bytes of version and flags, then
					// nested descriptors. Their sizes are worked out up front with disClass,
					// because each length is written before its contents.
					long esdsLoc = startAtom(fstream, ctx);

					// VERSION
					fstream.write(BufferUtils.intToByteArray(0));

					// ESDS CONFIG BYTES	

					byte[] tmpAacCodecConfig = config.getAACCodecConfig();
					// Full size of the optional decoder-specific descriptor (tag, length bytes and
					// config), or 0 when the track has no config, so the enclosing sizes shrink to
					// match.
					int aacDescSize = tmpAacCodecConfig != null ? disClass(tmpAacCodecConfig.length) : 0;

					// ES Descriptor
					ExpandSizeClass(fstream, 0x03, 3 + disClass(13 + aacDescSize) + disClass(1));
					// The ES descriptor payload is 3 bytes (this 2-byte ES_ID and a zero flags
					// byte), plus the full decoder-config descriptor, plus the 3-byte SL
					// descriptor from disClass(1). Example: a 2-byte config makes aacDescSize 4,
					// the decoder payload 17 and its full size 19, so the ES payload is 3 + 19 + 3
					// = 25.
					fstream.write(BufferUtils.intToByteArray(id + 1, 2));
					fstream.write(0);

					// Decoder Config Descriptor
					ExpandSizeClass(fstream, 0x04, 13 + aacDescSize);
					// The decoder-config payload has 13 fixed bytes: object type, stream type, a
					// 3-byte buffer size and two 4-byte rates, followed by the nested config
					// descriptor when there is one.
					fstream.write(0x40);                                                    // object type: MPEG-4 audio
					fstream.write(0x15);                                                    // stream type: audio
					fstream.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3));  // BufferSize (In Bytes)
					fstream.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate()));        // maxBitRate (In Bytes)
					fstream.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate()));        // avgBitRate (In Bytes)

					// Without a stored config this descriptor is left out entirely, matching the
					// aacDescSize of 0 used in the sizes above.
					if (tmpAacCodecConfig != null)
					{
						// DecoderSpecificInfo
						ExpandSizeClass(fstream, 0x05, tmpAacCodecConfig.length);
						fstream.write(tmpAacCodecConfig);
					}

					// SL Config Descriptor
					ExpandSizeClass(fstream, 0x06, 1);
					// The one-byte SL payload; in the standard, 2 is the predefined value for MP4
					// files.
					fstream.write(0x02);

					// Closed before the entry, so the entry's size includes the descriptor atom.
					stopAtom(fstream, ctx, Base64.valueOf("", 914 / 142), esdsLoc);

					stopAtom(fstream, ctx, FileChunk.getChars(731 / 242, ""), audioLoc);
				}
				else if (track.getSampleType() == 2)
				{
					// Entry for type 2, the type extractMP3CodecInfoFromPacket sets. Its fields
					// follow the type 1 entry, except that the sample-size field stays 0, no atom
					// is nested, and the rate comes from the config rather than the track
					// timescale.
					long audioLoc = startAtom(fstream, ctx);

					// RESERVED
					fstream.write(BufferUtils.intToByteArray(0));

					// RESERVED 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// CONFIG INDEX 
					fstream.write(BufferUtils.intToByteArray(cfgNum + 1, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0));

					// AUDIO CHANCELS 
					fstream.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// AUDIO TYPE SIZE 
					fstream.write(BufferUtils.intToByteArray(0, 2));

					// AUDIO SAMPLE RATE 
					fstream.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2));

					// STUFF	
					fstream.write(BufferUtils.intToByteArray(0, 2));

					stopAtom(fstream, ctx, FileChunk.getChars(30 - -9, ""), audioLoc);
				}

				cfgNum++;
			}

			// Closes the description atom after every entry, so its size covers all of them.
			stopAtom(fstream, ctx, FileChunk.getChars(77 - 2, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(48 - 45, "") + ctx.getOutPath() + Base64.valueOf("", 232 / 36) + e.toString());
			e.printStackTrace();
		}
	}

	// total size of a descriptor: tag byte, length bytes and payload
	static int disClass(int Size)
	{
		// ArgSize counts the 7-bit length bytes and grows while bits remain above 7 * ArgSize.
		// Size 2 needs 1 byte, giving 2 + 1 + 1 = 4; Size 200 has 200 >> 7 = 1, so it needs 2
		// bytes, giving 203. Sizes from 128 to 16383 take 2 length bytes.
		int ArgSize = 1;
		while ((Size >> 7 * ArgSize) > 0)
			ArgSize++;
		return Size + 1 + ArgSize;
	}

	// writes a descriptor tag followed by its variable-length size
	static void ExpandSizeClass(RandomAccessFile fstream, int classID, int Size)
	{
		try
		{
			// i is the number of length bytes minus one, which is the count of bytes carrying the
			// 0x80 continuation flag; the last length byte has it clear. Example: Size 200 gives i
			// = 1, so 0x81 is written after the tag and then 200 & 0x7F = 0x48, which decodes as 1
			// * 128 + 72 = 200.
			int i = disClass(Size) - Size - 2;
			fstream.write(classID);
			while (i > 0)
			{
				// write() keeps only the low 8 bits, so with 0x80 forced on, each byte carries
				// exactly the next 7 bits of Size.
				int tmp = (Size >> 7 * i) | 0x80;
				fstream.write(tmp);
				i--;
			}
			fstream.write(Size & 0x7f);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-39 - -37, "") + e.toString());
		}
	}

	/**
	 * Writes the time-to-sample table from the track's blocked table: the entry count, then each
	 * non-null block in order. When appending, the last old block may be rewritten in memory so
	 * that the old samples end at the old movie duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS blockedTable = track.getSTTS();
			int sampleCount;

			byte[] tmpAppendBytes = null;
			int tmpAppendBytesDif = 0;
			// The adjustment runs only in append mode, when the old track had samples and its old
			// entries were loaded as blocks.
			if (ctx.isAppend() && track.getAppendSampleCount() > 0 && blockedTable.getAppendBlockCount() > 0)
			{
				long appendDuration = track.getAppendDuration();
				// Converts the old movie duration into the track timescale. Example: 10000 at a
				// movie timescale of 1000, with a track timescale of 44100, gives 441000; if the
				// old media duration was 440000, delta is 1000 ticks. A negative gap is treated as
				// none.
				long appendDurationNew = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();
				long delta = appendDurationNew - appendDuration;
				if (delta < 0)
					delta = 0;

				if (delta > 0)
				{
					// The last old block holds the final 8-byte entries, each a sample count
					// followed by a per-sample duration.
					tmpAppendBytes = blockedTable.getBlock(blockedTable.getAppendBlockCount() - 1);

					int entryCount = (tmpAppendBytes.length / 8);

					long t1 = BufferUtils.byteArrayToLong(tmpAppendBytes, (entryCount - 1) << 3, 4);
					long t2 = BufferUtils.byteArrayToLong(tmpAppendBytes, ((entryCount - 1) << 3) + 4, 4);
					// When the last entry covers several samples, its final sample is split off
					// into a new entry that carries the extra time, and the entry count grows by
					// one: (5, 1024) with delta 1000 becomes (4, 1024) then (1, 2024). A
					// single-sample entry just has its duration raised to 2024.
					if (t1 > 1)
					{
						tmpAppendBytesDif++;
						byte[] tmpAppendBytesNew = new byte[tmpAppendBytes.length + 8];
						System.arraycopy(tmpAppendBytes, 0, tmpAppendBytesNew, 0, tmpAppendBytes.length);
						tmpAppendBytes = tmpAppendBytesNew;
						BufferUtils.longToByteArray(t1 - 1, tmpAppendBytes, ((entryCount - 1) << 3) + 0, 4);
						BufferUtils.longToByteArray(1, tmpAppendBytes, (entryCount << 3) + 0, 4);
						BufferUtils.longToByteArray(t2 + delta, tmpAppendBytes, (entryCount << 3) + 4, 4);
					}
					else
						BufferUtils.longToByteArray(t2 + delta, tmpAppendBytes, ((entryCount - 1) << 3) + 4, 4);
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 1066 / 208) + ctx.getOutPath() + Base64.valueOf("", -93 + 113) + appendDuration + "" + appendDurationNew
						+ "" + delta + "" + track.getTrackType());
			}

			// ENTRY COUNT 
			sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount() + tmpAppendBytesDif;
			// The total adds the old entries, the new ones and the split-off entry if there is
			// one. With none at all, a zero count is written and no blocks follow.
			if (sampleCount > 0)
			{
				fstream.write(BufferUtils.intToByteArray(sampleCount));
				int blockCount = blockedTable.getBlockCount();
				int appendBlockCount = blockedTable.getAppendBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
					{
						// The rewritten copy replaces the last old block, which sits at index
						// appendBlockCount - 1 because loading inserts old blocks from index 0.
						if (tmpAppendBytes != null && i == appendBlockCount - 1)
							fstream.write(tmpAppendBytes);
						else
							fstream.write(tmpBytes);
					}
				}
			}
			else
			{
				fstream.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(fstream, ctx, Base64.valueOf("", 344 / 54), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 49 * 3) + ctx.getOutPath() + Base64.valueOf("", 484 / 111) + e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: the count of old plus new entries, then each non-null
	 * block in block order, with no merging of runs.
	 */
	public static void writeAtomSTSC(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC blockedTable = track.getSTSC();
			int sampleCount;
			
			// ENTRY COUNT 
			sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount();
			fstream.write(BufferUtils.intToByteArray(sampleCount));
			if (sampleCount > 0)
			{
				int blockCount = blockedTable.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
						fstream.write(tmpBytes);
				}
			}

			stopAtom(fstream, ctx, Base64.valueOf("", 43 * 51), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-50 + 67, "") + ctx.getOutPath() + Base64.valueOf("", 551 / 117) + e.toString());
		}
	}

	/**
	 * Writes the sample-size table. If loading found an old fixed sample size that cannot stay
	 * shared, the old samples are expanded here into explicit sizes ahead of the new per-sample
	 * blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ blockedTable = track.getSTSZ();
			if (blockedTable.isAppendNeedToExpand())
			{
				track.getSTTS();
				long sampleSize = 0;
				// The count covers the old samples, as summed from the old time-to-sample table,
				// plus the table's own entries.
				int sampleCount = (int) (blockedTable.getItemCount() + track.getAppendSampleCount());

				// SAMPLE SIZE
				fstream.write(BufferUtils.intToByteArray((int) sampleSize));

				// SAMPLE COUNT 
				fstream.write(BufferUtils.intToByteArray(sampleCount));

				// write existing items
				sampleSize = blockedTable.getAppendSampleSize();
				// A 16 KiB template holding 4096 copies of the old fixed size is written as often
				// as needed, so 10000 old samples go out as 4096, 4096 and 1808 entries.
				int arrayRowCount = 4096;
				byte[] sampleArray = new byte[arrayRowCount << 2];
				for (int i = 0; i < arrayRowCount; i++)
					BufferUtils.longToByteArray(sampleSize, sampleArray, i << 2, 4);

				long appendSampleCount = track.getAppendSampleCount();
				long totalItemsWritten = 0;
				do
				{
					long itemsToWrite = appendSampleCount;
					if (itemsToWrite > arrayRowCount)
						itemsToWrite = arrayRowCount;

					fstream.write(sampleArray, 0, (int) (itemsToWrite << 2));

					totalItemsWritten += itemsToWrite;
					appendSampleCount -= itemsToWrite;

				}
				while (appendSampleCount > 0);

				// The blocked table's own blocks follow the expanded old entries.
				int blockCount = blockedTable.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
						fstream.write(tmpBytes);
				}

			}
			else
			{
				// sampleSize stays 0 here, so the header announces a per-sample list of
				// sampleCount entries, and those entries are the blocks written below.
				int sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount();
				long sampleSize = 0;

				boolean isAllSameSize = false;
				
				if (isAllSameSize)
				{
					sampleSize = blockedTable.getFixedSize();
					sampleCount = 0;
				}

				// SAMPLE SIZE
				fstream.write(BufferUtils.intToByteArray((int) sampleSize));

				// SAMPLE COUNT 
				fstream.write(BufferUtils.intToByteArray(sampleCount));

				if (sampleCount > 0)
				{
					int blockCount = blockedTable.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] tmpBytes = blockedTable.getBlock(i);
						if (tmpBytes != null)
							fstream.write(tmpBytes);
					}
				}
			}

			stopAtom(fstream, ctx, FileChunk.getChars(23 * 39, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-3 - 46, "") + ctx.getOutPath() + Base64.valueOf("", 23 * 15) + e.toString());
		}
	}

	/**
	 * Writes the chunk-offset table with 8-byte entries. Old offsets loaded from a 32-bit table
	 * are widened block by block, so old and new entries share one width.
	 */
	public static void writeAtomSTCO(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			
			boolean write64BitEntries = true;
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			boolean tmpConvertAppendDataToNew = false;
			QTWriterContextTrackSTCO blockedTable = track.getSTCO();
			if(ctx.isAppend() && !blockedTable.isAppend64Bit())
			{
				tmpConvertAppendDataToNew = true;
			}
			
			int sampleCount;
			
			// ENTRY COUNT 
			sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount();
			fstream.write(BufferUtils.intToByteArray(sampleCount));
			if (sampleCount > 0)
			{
				int blockCount = blockedTable.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
					{
						// Old blocks come first, at indices below appendBlockCount. Each 4-byte
						// offset is copied into an 8-byte slot, doubling the block: 4096 entries
						// take 16384 bytes in and 32768 bytes out.
						if(tmpConvertAppendDataToNew && (i < blockedTable.getAppendBlockCount()))
						{
							int entryCount = tmpBytes.length / 4;
							
							byte[] newBlockData = new byte[8*entryCount];
							
							for(int j=0; j < entryCount; j++)
							{
								long t1 = BufferUtils.byteArrayToLong(tmpBytes, j << 2, 4);
								BufferUtils.longToByteArray(t1, newBlockData, j << 3, 8);
							}
							
							fstream.write(newBlockData);
						}
						else
							fstream.write(tmpBytes);
					}
				}
			}
			
			// make sure we use a proper signature
			String fourcc = Base64.valueOf("", 179 / 51);
			// write64BitEntries is set at the top of the method, so the fourcc for 8-byte entries
			// is the one used here.
			if(write64BitEntries)
				fourcc = Base64.valueOf("", 1418 / 239);
			
			stopAtom(fstream, ctx, fourcc, startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 37 * 53) + ctx.getOutPath() + Base64.valueOf("", 63 * 21) + e.toString());
		}
	}

	/**
	 * Writes the sync-sample table: the count of old plus new entries, then the non-null blocks.
	 * writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(fstream, ctx);

			// VERSION
			fstream.write(0);

			// FLAGS	
			fstream.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS blockedTable = track.getSTSS();
			int sampleCount;
			
			// ENTRY COUNT 
			sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount();
			fstream.write(BufferUtils.intToByteArray(sampleCount));
			if (sampleCount > 0)
			{
				int blockCount = blockedTable.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
						fstream.write(tmpBytes);
				}
			}

			stopAtom(fstream, ctx, Base64.valueOf("", 31 + 62), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 7 + 62) + ctx.getOutPath() + Base64.valueOf("", 21 * 41) + e.toString());
		}
	}

	/**
	 * Writes the composition-offset table, or writes nothing at all when there are no old entries
	 * and every entry is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile fstream, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			
			QTWriterContextTrackCTTS blockedTable = track.getCTTS();
			if(blockedTable.getAppendCount() == 0 && blockedTable.isAllZero())
				return;
			
			long startLoc = startAtom(fstream, ctx);

			int sampleCount;

			// ENTRY COUNT 
			sampleCount = blockedTable.getItemCount() + blockedTable.getAppendCount();

			track.getSTTS();
			
			boolean tmpAppendBytesIsActive = false;
			// If the old file had no such table but did have samples, one leading entry covering
			// all the old samples with offset 0 is added, so the new entries still line up with
			// sample numbers.
			if(ctx.isAppend() && blockedTable.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
			{
				tmpAppendBytesIsActive = true;
				sampleCount++;
			}
		
			// version/flags (zero) followed by the entry count
			fstream.write(BufferUtils.longToByteArray((long)sampleCount));
			if (sampleCount > 0)
			{
				if(tmpAppendBytesIsActive)
				{
					// The 8-byte entry holds the old sample count in its first 4 bytes and offset
					// 0 in the last 4; for example, 1200 old samples give (1200, 0).
					byte[] appendData = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), appendData, 0, 4);
					fstream.write(appendData);
				}
				
				int blockCount = blockedTable.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] tmpBytes = blockedTable.getBlock(i);
					if (tmpBytes != null)
						fstream.write(tmpBytes);
				}
			}			
			stopAtom(fstream, ctx, Base64.valueOf("", 18 + 62), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 529 / 78) + ctx.getOutPath() + FileChunk.getChars(1136 / 252, "") + e.toString());
		}
	}

	/**
	 * Walks the children of a sample-table atom whose payload is dataSize bytes, starting at the
	 * current pointer, and registers each recognised table with the track according to pass. Each
	 * branch saves the pointer, reads and seeks back, so the common skip at the bottom always
	 * moves past the whole child. Returns false if an exception ended the walk.
	 */
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile fstream, long dataSize, QTWriterContextTrack track)
	{
		boolean tmpReturn = true;
		try
		{
			long fp = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;
				// fp adds up the header and payload bytes of each child; the loop ends once it
				// reaches dataSize or no header can be read.
				fp += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(77 - 61, "") + track.getContext().getOutPath() + Base64.valueOf("", 352 / 88) + atom.toString());

				if (atom.getType().equals(FileChunk.getChars(49 * 21, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						// The entry count is the 4 bytes after version and flags, and the entries
						// start right after it.
						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);
						long entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 21 * 61) + track.getContext().getOutPath() + Base64.valueOf("", 45 * 11) + entryCount);

						QTWriterContextTrackSTTS blockedTable = track.getSTTS();
						int entryPos = 0;
						long totalItemsWritten = 0;
						long totalSampleDuration = 0;
						long totalSampleCount = entryCount;
						long tmpSampleLoc = fstream.getFilePointer();
						int arrayRowCount = 4096;

						byte[] sampleArray = new byte[8 * arrayRowCount];
						// Entries are registered in runs of at most 4096, each block given its
						// file offset and byte length at 8 bytes per entry, so 9000 entries give
						// blocks of 4096, 4096 and 808. Even with zero entries one empty block is
						// registered, so the block count is at least 1.
						do
						{
							long itemsToWrite = totalSampleCount;
							if (itemsToWrite > arrayRowCount)
								itemsToWrite = arrayRowCount;

							blockedTable.insertBlock(entryPos, FileChunk.getChars(109 - 82, ""), tmpSampleLoc + totalItemsWritten * 8, (int) (itemsToWrite * 8));
							fstream.readFully(sampleArray, 0, (int) (itemsToWrite * 8));

							// The first word of each entry is its sample count, so the sum is the
							// number of old samples, which is then stored as the append sample
							// count.
							for (int i = 0; i < itemsToWrite; i++)
								totalSampleDuration += BufferUtils.byteArrayToLong(sampleArray, i << 3, 4);

							totalItemsWritten += itemsToWrite;
							totalSampleCount -= itemsToWrite;

							entryPos++;
						}
						while (totalSampleCount > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 37 - -42) + track.getContext().getOutPath() + FileChunk.getChars(1226 / 197, "") + totalSampleDuration);

						track.setAppendSampleCount(totalSampleDuration);
						blockedTable.setAppendCount((int) totalItemsWritten);
						blockedTable.setAppendBlockCount(entryPos);
						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 836 / 166)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);
						long entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", -16 - -19) + track.getContext().getOutPath() + Base64.valueOf("", 34 + 19) + entryCount);

						QTWriterContextTrackSTSS blockedTable = track.getSTSS();
						int entryPos = 0;
						long totalItemsWritten = 0;
						long totalSampleCount = entryCount;
						long tmpSampleLoc = fstream.getFilePointer();
						int arrayRowCount = 4096;

						// Same chunking with 4-byte entries. Here only offsets and lengths are
						// registered, and the entries themselves are not read.
						do
						{
							long itemsToWrite = totalSampleCount;
							if (itemsToWrite > arrayRowCount)
								itemsToWrite = arrayRowCount;

							blockedTable.insertBlock(entryPos, FileChunk.getChars(564 / 81, ""), tmpSampleLoc + totalItemsWritten * 4, (int) (itemsToWrite * 4));

							totalItemsWritten += itemsToWrite;
							totalSampleCount -= itemsToWrite;

							entryPos++;
						}
						while (totalSampleCount > 0);
						
						blockedTable.setAppendCount((int) totalItemsWritten);
						blockedTable.setAppendBlockCount(entryPos);
						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(122 + 69, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						// This is the one table whose bytes are copied. Each entry is copied with
						// its payload into a new buffer under a fresh 8-byte header and stored as
						// a pre-formatted codec config, which writeAtomSTSD writes back as is.
						long oldFP = fstream.getFilePointer();
						int byteDataIdx = 0;

						// version/flags
						fstream.seek(oldFP + 4);
						byteDataIdx += 4;

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);
						byteDataIdx += 4;

						int entryCount = BufferUtils.byteArrayToInt(tmpByteBuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 402 / 115) + track.getContext().getOutPath() + FileChunk.getChars(57 * 59, "") + entryCount);

						for (int i = 0; i < entryCount; i++)
						{
							QTAtom tmpAtom = QTUtils.readAtomHeader(fstream);
							if (tmpAtom == null)
								break;
							int itemByteStart = byteDataIdx + (int) tmpAtom.getHeaderSize();

							// The first entry's type sets a sample type from 0 to 4; an unknown
							// type is only logged and leaves the sample type unchanged.
							if (i == 0)
							{
								// first entry determines the type of stsd to write
								String tmpType = tmpAtom.getType();

								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-38 - 7, "") + track.getContext().getOutPath() + Base64.valueOf("", 723 / 190) + tmpType);

								if (tmpType.equals(FileChunk.getChars(477 / 158, "")))
								{
									track.setSampleType(0);
								}
								else if (tmpType.equals(FileChunk.getChars(202 / 51, "")))
								{
									track.setSampleType(1);
								}
								else if (tmpType.equals(FileChunk.getChars(25 * 47, "")))
								{
									track.setSampleType(2);
								}
								else if (tmpType.equals(Base64.valueOf("", 17 - 34)))
								{
									track.setSampleType(3);
								}
								else if (tmpType.equals(FileChunk.getChars(-61 - 19, "")))
								{
									track.setSampleType(4);
								}
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(86 - 34, "") + track.getContext().getOutPath() + Base64.valueOf("", 61 * 47) + tmpType);
								}
							}
							
							// make sure we don't have more entries than this atom
							int entryLength =(int)tmpAtom.getDataSize();
							// An entry that claims more data than the whole description atom ends
							// the copy, so the allocation below is bounded by that atom's size.
							if(entryLength > atom.getDataSize())
								break;
							
							byte[] tmpEntry = new byte[entryLength+ 8];
							
							// The rebuilt header always uses the 4-byte size form: payload length
							// plus 8.
							BufferUtils.longToByteArray(entryLength+8, tmpEntry, 0, 4);
							System.arraycopy(tmpAtom.getType().getBytes(), 0, tmpEntry,4, 4);
							
							// Read entry data
							fstream.readFully(tmpEntry, 8, entryLength);
                            
							itemByteStart += tmpEntry.length;
							byteDataIdx = itemByteStart ;
							
							QTWriterContextTrackCodecConfig tmpCodecConfig = new QTWriterContextTrackCodecConfig();
							tmpCodecConfig.setBytes(tmpEntry);
							
							track.addCodecConfig(tmpCodecConfig);
							
							// Stops once the running byte index reaches the atom's data size, even
							// if the count says more entries remain.
							if(byteDataIdx>=atom.getDataSize())
								break;
						}

						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 25 * 15)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);
						// A non-zero size in the header means every old sample has that size; the
						// count is read only when the size is 0.
						long sampleSize = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);

						long entryCount = 0;
						if (sampleSize == 0)
						{
							fstream.readFully(tmpByteBuf);
							entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(473 / 101, "") + track.getContext().getOutPath() + FileChunk.getChars(395 / 103, "") + entryCount + "" + sampleSize);

						QTWriterContextTrackSTSZ blockedTable = track.getSTSZ();
						// An old fixed size stays shareable only if the table is still
						// all-same-size with that same fixed size. Otherwise the old samples are
						// flagged so writeAtomSTSZ expands them.
						if (sampleSize != 0)
						{
							if (blockedTable.isAllSameSize())
							{
								if (blockedTable.getFixedSize() != sampleSize)
								{
									blockedTable.setAppendNeedToExpand(true);
									blockedTable.setIsAllSameSize(false);
								}
							}
							else
                            {
								blockedTable.setAppendNeedToExpand(true);
                            }
						}
						else
						{
							// An old per-sample list switches the table to per-sample form. Its
							// 4-byte entries are registered from the current pointer, which stays
							// just past the count.
							blockedTable.setIsAllSameSize(false);
							int entryPos = 0;
							long totalItemsWritten = 0;
							long totalSampleCount = entryCount;
							int arrayRowCount = 4096;
							do
							{
								long itemsToWrite = totalSampleCount;
								if (itemsToWrite > arrayRowCount)
									itemsToWrite = arrayRowCount;

								blockedTable.insertBlock(entryPos, Base64.valueOf("", -12 - 63), fstream.getFilePointer() + totalItemsWritten * 4, (int) (itemsToWrite * 4));

								totalItemsWritten += itemsToWrite;
								totalSampleCount -= itemsToWrite;

								entryPos++;
							}
							while (totalSampleCount > 0);
							blockedTable.setAppendCount((int) totalItemsWritten);
							blockedTable.setAppendBlockCount(entryPos);
						}

						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 31 * 7)))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);

						long entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 43 * 53) + track.getContext().getOutPath() + FileChunk.getChars(840 / 233, "") + entryCount);

						QTWriterContextTrackCTTS blockedTable = track.getCTTS();
						int entryPos = 0;
						long totalItemsWritten = 0;
						long totalSampleCount = entryCount;
						long tmpSampleLoc = fstream.getFilePointer();
						int arrayRowCount = 4096;
						// Same 4096-entry runs, with 8 bytes per entry.
						do
						{
							long itemsToWrite = totalSampleCount;
							if (itemsToWrite > arrayRowCount)
								itemsToWrite = arrayRowCount;

							blockedTable.insertBlock(entryPos, Base64.valueOf("", 7 * 39), tmpSampleLoc + totalItemsWritten * 8, (int) (itemsToWrite * 8));

							totalItemsWritten += itemsToWrite;
							totalSampleCount -= itemsToWrite;

							entryPos++;
						}
						while (totalSampleCount > 0);
						blockedTable.setAppendCount((int) totalItemsWritten);
						blockedTable.setAppendBlockCount(entryPos);
						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 10 + 29)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);

						long entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 21 * 57) + track.getContext().getOutPath() + FileChunk.getChars(69 + 72, "") + entryCount);

						QTWriterContextTrackSTSC blockedTable = track.getSTSC();
						int entryPos = 0;
						long totalItemsWritten = 0;
						long totalSampleCount = entryCount;
						// For each 12-byte entry, the samples in the chunks before it are added up
						// using the previous entry. Example: (1, 10) then (5, 8) adds (5 - 1) * 10
						// = 40 and leaves 5 as the last first chunk with 8 samples per chunk. The
						// samples of the final run are left for loadForAppendParseMOOV to work
						// out.
						long totalSamplesAccountedFor = 0;
						long tmpSampleLoc = fstream.getFilePointer();
						int arrayRowCount = 4096;
						byte[] sampleArray = new byte[12 * arrayRowCount];
						long lastSamplePerChunk = -1;
						long lastFirstChunk = -1;
						do
						{
							long itemsToWrite = totalSampleCount;
							if (itemsToWrite > arrayRowCount)
								itemsToWrite = arrayRowCount;

							blockedTable.insertBlock(entryPos, FileChunk.getChars(388 / 95, ""), tmpSampleLoc + totalItemsWritten * 12, (int) (itemsToWrite * 12));
							fstream.readFully(sampleArray, 0, (int) (itemsToWrite * 12));

							for (int i = 0; i < itemsToWrite; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(sampleArray, (i * 12), 4);
								long samplePerChunk = BufferUtils.byteArrayToLong(sampleArray, (i * 12) + 4, 4);
								if (lastFirstChunk != -1)
									totalSamplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplePerChunk;
								lastFirstChunk = firstChunk;
								lastSamplePerChunk = samplePerChunk;
							}

							totalItemsWritten += itemsToWrite;
							totalSampleCount -= itemsToWrite;

							entryPos++;
						}
						while (totalSampleCount > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-54 - -34, "") + track.getContext().getOutPath() + Base64.valueOf("", 8 - -46) + totalSamplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(33 * 59, "") + track.getContext().getOutPath() + FileChunk.getChars(616 / 140, "") + lastSamplePerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", -45 - 39) + track.getContext().getOutPath() + Base64.valueOf("", 632 / 184) + lastFirstChunk);
						
						blockedTable.setAppendCount((int) totalItemsWritten);
						blockedTable.setAppendBlockCount(entryPos);
						blockedTable.setAppendSamplesAccountedFor(totalSamplesAccountedFor);
						blockedTable.setAppendLastSamplesPerChunk(lastSamplePerChunk);
						blockedTable.setAppendLastFirstChunk(lastFirstChunk);
						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(-65 + 92, "")) || atom.getType().equals(Base64.valueOf("", 1000 / 180)))
				{
					// Both offset forms are handled; is64Bit records which one was found so
					// writeAtomSTCO knows whether to widen the old blocks.
					boolean is64Bit = atom.getType().equals(Base64.valueOf("", 26 + 17));
					if (pass == PARSETEMP_CLOSE)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						fstream.seek(oldFP + 4);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);

						long entryCount = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 62 - 36) + track.getContext().getOutPath() + Base64.valueOf("", 912 / 202) + entryCount);

						QTWriterContextTrackSTCO blockedTable = track.getSTCO();
						int entryPos = 0;
						long totalItemsWritten = 0;
						long totalSampleCount = entryCount;
						long tmpSampleLoc = fstream.getFilePointer();
						int arrayRowCount = 4096;
						do
						{
							long itemsToWrite = totalSampleCount;
							if (itemsToWrite > arrayRowCount)
								itemsToWrite = arrayRowCount;

							blockedTable.insertBlock(entryPos, Base64.valueOf("", -19 - -48), tmpSampleLoc + totalItemsWritten * 8, (int) (itemsToWrite * 8));

							totalItemsWritten += itemsToWrite;
							totalSampleCount -= itemsToWrite;

							entryPos++;
						}
						while (totalSampleCount > 0);
						blockedTable.setAppendCount((int) totalItemsWritten);
						blockedTable.setAppendBlockCount(entryPos);
						blockedTable.setAppend64Bit(is64Bit);
						fstream.seek(oldFP);
					}
				}
				
				// Skips the child's payload from its start; every branch above has already sought
				// back to oldFP.
				QTUtils.skipBytesLong(fstream, atom.getDataSize());
				fp += atom.getDataSize();
			}
			while (fp < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-58 - 8, "") + track.getContext().getOutPath() + FileChunk.getChars(9 - -41, "") + e.toString());
			tmpReturn = false;
		}

		return tmpReturn;
	}

	/**
	 * Walks a media-information atom's children with the same counting loop and descends into just
	 * one child type, through loadForAppendParseSTBL; the other matched types are passed over.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile fstream, long dataSize, QTWriterContextTrack track)
	{
		boolean tmpReturn = true;
		try
		{
			long fp = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;
				fp += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(33 * 7, "") + track.getContext().getOutPath() + FileChunk.getChars(23 * 37, "") + atom.toString());

				if (atom.getType().equals(FileChunk.getChars(25 * 15, "")))
				{
					
				}
				else if (atom.getType().equals(Base64.valueOf("", 45 * 45)))
				{
					
				}
				else if (atom.getType().equals(FileChunk.getChars(146 / 44, "")))
				{
					
				}
				else if (atom.getType().equals(FileChunk.getChars(707 / 215, "")))
				{
					
				}
				else if (atom.getType().equals(FileChunk.getChars(25 + 26, "")))
				{
					// The pointer is saved and restored around the descent so the skip below
					// starts from this child's payload.
					long oldFP = fstream.getFilePointer();
					loadForAppendParseSTBL(pass, fstream, atom.getDataSize(), track);
					fstream.seek(oldFP);
				}
				
				QTUtils.skipBytesLong(fstream, atom.getDataSize());
				fp += atom.getDataSize();
			}
			while (fp < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(11 - -31, "") + track.getContext().getOutPath() + FileChunk.getChars(45 * 9, "") + e.toString());
			tmpReturn = false;
		}

		return tmpReturn;
	}

	/**
	 * Walks a media atom's children. In the open pass it reads the media timescale, duration and
	 * handler type; in either pass it descends into the matched child through
	 * loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile fstream, long dataSize, QTWriterContextTrack track)
	{
		boolean tmpReturn = true;
		try
		{
			long fp = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;
				fp += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 52 - 25) + track.getContext().getOutPath() + Base64.valueOf("", 41 - 29) + atom.toString());

				if (atom.getType().equals(Base64.valueOf("", 184 / 47)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();
						long timescale = 0;
						long duration = 0;

						byte[] tmpBytes = new byte[8];

						// version 
						int ver = fstream.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(47 * 17, "") + track.getContext().getOutPath() + FileChunk.getChars(37 * 59, "") + ver);
						// Version 0 puts the timescale 12 bytes in (4 of version and flags, then
						// two 4-byte times) with a 4-byte duration; version 1 puts it 20 bytes in
						// with an 8-byte duration. Reading the version moved the pointer, hence
						// the seeks from oldFP.
						if (ver == 0)
						{
							fstream.seek(oldFP + 4);
							fstream.seek(fstream.getFilePointer() + 8);
							fstream.readFully(tmpBytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);

							fstream.readFully(tmpBytes, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
						}
						else
						{
							fstream.seek(oldFP + 4);
							fstream.seek(fstream.getFilePointer() + 16);
							fstream.readFully(tmpBytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);

							fstream.readFully(tmpBytes, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 884 / 202) + track.getContext().getOutPath() + FileChunk.getChars(57 * 35, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(51 * 33, "") + track.getContext().getOutPath() + Base64.valueOf("", 47 * 7) + duration);
						
						// The track timescale and old duration later drive writeAtomSTTS's append
						// adjustment and writeAtomMDHD.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);

						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 13 * 51)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();

						// Skips version and flags and the 4-byte pre-defined field to reach the
						// handler's 4-character type.
						fstream.seek(oldFP + 8);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);

						String typeStr = BufferUtils.byteArrayToString(tmpByteBuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(45 - 61, "") + track.getContext().getOutPath() + FileChunk.getChars(7 * 49, "") + typeStr);

						// Maps the handler type to track type 1, 0 or 2. An unknown type is only
						// logged and left as it was, so loadForAppendParseMOOV can drop the track.
						if (typeStr.equals(Base64.valueOf("", 37 * 21)))
						{
							track.setTrackType(1);
						}
						else if (typeStr.equals(Base64.valueOf("", 222 / 49)))
						{
							track.setTrackType(0);
						}
						else if (typeStr.equals(FileChunk.getChars(99 - 93, "")))
						{
							track.setTrackType(2);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(-26 - 57, "") + track.getContext().getOutPath() + Base64.valueOf("", 26 - -60) + typeStr);
						}

						fstream.seek(oldFP);

					}
				}
				else if (!atom.getType().equals(FileChunk.getChars(23 * 37, "")) && atom.getType().equals(Base64.valueOf("", 63 + 98)))
				{
					long oldFP = fstream.getFilePointer();
					loadForAppendParseMINF(pass, fstream, atom.getDataSize(), track);
					fstream.seek(oldFP);
				}
				
				QTUtils.skipBytesLong(fstream, atom.getDataSize());
				fp += atom.getDataSize();
			}
			while (fp < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1158 / 208, "") + track.getContext().getOutPath() + Base64.valueOf("", 47 + 70) + e.toString());
			tmpReturn = false;
		}

		return tmpReturn;
	}

	/**
	 * Walks a trak atom's children. In the open pass it reads the display size from the track
	 * header; in both passes it descends into the media atom through loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile fstream, long dataSize, QTWriterContextTrack track)
	{
		boolean tmpReturn = true;
		try
		{
			long fp = 0;

			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;
				fp += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 47 * 61) + track.getContext().getOutPath() + Base64.valueOf("", -26 - 16) + atom.toString());

				if (atom.getType().equals(Base64.valueOf("", 1005 / 243)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();
						// version/flags
						int ver = fstream.read() & 0xFF;

						// The size sits after version and flags, times, id, reserved, duration, 8
						// reserved bytes, four 2-byte fields and the 36-byte matrix: 76 bytes in
						// for version 0 and 88 for version 1.
						if (ver == 0)
							fstream.seek(oldFP + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							fstream.seek(oldFP + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						byte[] tmpByteBuf = new byte[4];
						fstream.readFully(tmpByteBuf);
						long width = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);
						// Dropping the 16 fraction bits of the 16.16 value gives whole pixels;
						// only a positive width and height replace the track's values.
						width = width >> 16;

						fstream.readFully(tmpByteBuf);
						long height = BufferUtils.byteArrayToLong(tmpByteBuf, 0, 4);
						height = height >> 16;
						if (width > 0 && height > 0)
						{
							track.setWidth((int) width);
							track.setHeight((int) height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", -50 - -54) + track.getContext().getOutPath() + Base64.valueOf("", 51 * 59) + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(51 * 63, "") + track.getContext().getOutPath() + Base64.valueOf("", 39 * 17) + height);

						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", 13 + 64)))
				{
					long oldFP = fstream.getFilePointer();
					loadForAppendParseMDIA(pass, fstream, atom.getDataSize(), track);
					fstream.seek(oldFP);
				}
				
				QTUtils.skipBytesLong(fstream, atom.getDataSize());
				fp += atom.getDataSize();
			}
			while (fp < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 19 * 9) + track.getContext().getOutPath() + FileChunk.getChars(41 * 11, "") + e.toString());
			tmpReturn = false;
		}

		return tmpReturn;
	}

	/**
	 * Walks the copied movie atom. In the open pass it reads the movie timescale and duration and
	 * builds one track per trak, recording where each trak lies so flushForAppend can parse it
	 * again in the close pass. With PARSETEMP_CLOSE it only steps past the children.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile fstream, long dataSize, QTWriterContext ctx)
	{
		boolean tmpReturn = true;
		try
		{
			long fp = 0;

			do
			{
				// Position before the header, so the trak's recorded offset includes its header.
				long filePointer = fstream.getFilePointer();
				
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;
				fp += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 103 + 44) + ctx.getOutPath() + FileChunk.getChars(41 * 35, "") + atom.toString());

				if (atom.getType().equals(FileChunk.getChars(37 * 59, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long oldFP = fstream.getFilePointer();
						byte[] tmpBytes = new byte[8];

						long timescale;
						long duration;
						// version/flags
						int ver = fstream.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(-28 + 62, "") + ctx.getOutPath() + FileChunk.getChars(28 - 11, "") + ver);
						if (ver == 0)
						{
							fstream.seek(oldFP + 4);
							fstream.seek(fstream.getFilePointer() + 8);
							fstream.readFully(tmpBytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);

							fstream.readFully(tmpBytes, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
						}
						else
						{
							fstream.seek(oldFP + 4);
							fstream.seek(fstream.getFilePointer() + 16);
							fstream.readFully(tmpBytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);

							fstream.readFully(tmpBytes, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(19 - -31, "") + ctx.getOutPath() + Base64.valueOf("", 443 / 66) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(111 + 48, "") + ctx.getOutPath() + Base64.valueOf("", 39 * 5) + duration);
						ctx.setTimescale(timescale);
						ctx.setAppendDuration(duration);
						
						fstream.seek(oldFP);
					}
				}
				else if (atom.getType().equals(Base64.valueOf("", -6 - -9)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
						// The tmp item keeps the offset, full size and header size, which
						// flushForAppend uses to seek to the payload and bound the close-pass
						// walk.
						QTWriterTmpItem tmpTrakAtomItem = new QTWriterTmpItem(FileChunk.getChars(100 + 96, ""), filePointer, (int)atom.getSize());
						tmpTrakAtomItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpTrakAtomItem);
						long oldFP = fstream.getFilePointer();
						loadForAppendParseTRAK(pass, fstream, atom.getDataSize(), track);
						fstream.seek(oldFP);

						// Tracks whose type is still -1 after parsing are not added to the
						// context.
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC blockedTable = track.getSTSC();
							long appendSampleCount = track.getAppendSampleCount();
							// Samples not counted by earlier sample-to-chunk entries all belong to
							// the last run, so dividing by that run's samples per chunk gives its
							// chunk count. With 64 old samples, 40 already counted and 8 per
							// chunk: 24 / 8 = 3 chunks, and the last chunk is 5 + 3 - 1 = 7. A
							// remainder is only logged.
							long adjTotalSampleCount = appendSampleCount - blockedTable.getAppendSamplesAccountedFor();
							long adjSampleTimeMS = adjTotalSampleCount / blockedTable.getAppendLastSamplesPerChunk();
							if (adjTotalSampleCount != (adjSampleTimeMS * blockedTable.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 125 + 100) + ctx.getOutPath() + Base64.valueOf("", 11 * 31) 
										+ adjTotalSampleCount + Base64.valueOf("", 1206 / 185) + adjSampleTimeMS + Base64.valueOf("", 41 * 27) + blockedTable.getAppendLastSamplesPerChunk() + FileChunk.getChars(27 * 39, "") + appendSampleCount + FileChunk.getChars(89 + 82, "") + blockedTable.getAppendSamplesAccountedFor());
							long lastChunk = blockedTable.getAppendLastFirstChunk() + adjSampleTimeMS - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(337 / 77, "") + ctx.getOutPath() + Base64.valueOf("", 389 / 73) + lastChunk);
							track.setAppendChunkCount(lastChunk);

							ctx.addTrack(track);
						}

					}
				}

				QTUtils.skipBytesLong(fstream, atom.getDataSize());
				fp += atom.getDataSize();
			}
			while (fp < dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 37 * 45) + ctx.getOutPath() + FileChunk.getChars(1755 / 253, "") + e.toString());
			tmpReturn = false;
		}

		return tmpReturn;
	}

	/**
	 * Finishes the media data. An appending context patches the old atom and re-registers the old
	 * tables; a new file closes the atom left open by writeNewFileHeader. Both paths return true.
	 */
	public static boolean flush(RandomAccessFile fstream, RandomAccessFile fstreamMerge, QTWriterContext ctx)
	{
		if(ctx.isAppend())
			return flushForAppend(fstream, fstreamMerge, ctx);
		return flushForNew(fstream, fstreamMerge, ctx);
	}

	public static boolean flushForNew(RandomAccessFile fstream, RandomAccessFile fstreamMerge, QTWriterContext ctx)
	{
		// ctx.flush is called before closing, so anything it writes to fstream falls inside the
		// atom's size.
		ctx.flush(fstream);
		QTWriterUtils.writeStopMDAT(fstream, ctx);

		return true;
	}
	
	/**
	 * Patches the old media-data size through writeAppendMDAT, then re-walks each loaded track's
	 * trak copy in the merge file with PARSETEMP_CLOSE. Tracks without a tmp item are skipped, and
	 * an error on one track is logged while the loop continues.
	 */
	public static boolean flushForAppend(RandomAccessFile fstream, RandomAccessFile fstreamMerge, QTWriterContext ctx)
	{
		int tracksFinished = 0;
		ctx.flush(fstream);
		QTWriterUtils.writeAppendMDAT(fstream, ctx);

		for (QTWriterContextTrack track : ctx.getTracks())
		{
			QTWriterTmpItem tmpTrakAtomItem = track.getTrakAtomTmpItem();
			if (tmpTrakAtomItem == null)
				continue;
			try
			{
				fstreamMerge.seek(tmpTrakAtomItem.getOffset() + tmpTrakAtomItem.getHeaderSize());
				QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE, fstreamMerge, tmpTrakAtomItem.getSize() - tmpTrakAtomItem.getHeaderSize(), track);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 97 + 76) + ctx.getOutPath() + Base64.valueOf("", 20 + 2) + e.toString());
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending: it scans the top-level atoms, copies the movie atom
	 * to the end of the merge file and parses it in the open pass, then truncates the original
	 * right after its media data. It returns true, and sets append mode on the context, only if
	 * the movie atom lies after the media data, the copy completes and the truncation leaves the
	 * expected length.
	 */
	public static boolean loadForAppend(RandomAccessFile fstream, RandomAccessFile fstreamMerge, QTWriterContext ctx)
	{
		boolean tmpReturn = false;
		
		QTAtom atomMDATCurrent = null;
		QTAtom atomMOOVCurrent = null;
		try
		{
			long fileSize = fstream.length();
			// An empty file is reported and left alone, and the result stays false.
			if(fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 53 * 57) + ctx.getOutPath() + FileChunk.getChars(45 * 63, ""));
				return tmpReturn;
			}
			
			fstream.seek(0);
			
			int atomsRead = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fstream);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 44 + 62) + ctx.getOutPath() + Base64.valueOf("", 93 - 13) + atom.toString());
				
				// The media-data and movie atoms are remembered as the scan goes; if either type
				// occurs more than once, the last one wins.
				if (atom.getType().equals(Base64.valueOf("", 37 * 37)))
				{
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
					atomMDATCurrent = atom;
				}
				else if (atom.getType().equals(Base64.valueOf("", 894 / 158)))
				{
					ctx.setMoovAppendOffset(atom.getOffset());
					atomMOOVCurrent = atom;
				}
				
				// A negative data size, or more than 100 top-level atoms, stops the scan and keeps
				// whatever was found so far.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 66 + 114) + ctx.getOutPath() + FileChunk.getChars(-47 - -16, "") + atom.getDataSize());
					break;
				}
				
				if(++atomsRead > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 61 - -14) + ctx.getOutPath() + Base64.valueOf("", 1565 / 234) + atomsRead);
					break;
				}
				
				QTUtils.skipBytesLong(fstream, atom.getDataSize());
			}
			while(fstream.getFilePointer() < fileSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 18 - -27) + ctx.getOutPath() + Base64.valueOf("", 25 * 49) + e.toString());
		}			
		
		if(atomMDATCurrent == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 48 + 5) + ctx.getOutPath() + FileChunk.getChars(51 * 43, ""));
		}
		else if(atomMOOVCurrent == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", -64 - 55) + ctx.getOutPath() + FileChunk.getChars(21 * 45, ""));
		}
		else if(ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(49 * 39, "") + ctx.getOutPath() + Base64.valueOf("", -46 + 57));
		}
		else
		{
			// Header plus payload: the full atom to copy.
			long atomMOOVSize = atomMOOVCurrent.getHeaderSize() + atomMOOVCurrent.getDataSize();
			long bytesRemaining = atomMOOVSize;
			try
			{
				fstream.seek(atomMOOVCurrent.getOffset());
				fstreamMerge.seek(fstreamMerge.length());

				// An 8-byte record is written in front of the copy, with the 4 type bytes first
				// and then the size. The copy itself, header included, starts at atomMOOVoffset.
				byte[] moovBuf = new byte[8];
				byte[] typeBuf = FileChunk.getChars(59 * 23, "").getBytes();
				System.arraycopy(typeBuf, 0, moovBuf, 0, 4);				
				BufferUtils.intToByteArray((int) atomMOOVSize, moovBuf, 4, 4);
				fstreamMerge.write(moovBuf);
				
				long atomMOOVoffset = fstreamMerge.getFilePointer();
				int offset = 0;
				int tmpMOOVCopyBufferSize = MOOVCOPYBUFFERSIZE;
				byte[] tmpMOOVCopyBuffer = new byte[tmpMOOVCopyBufferSize];
 				// bytesRemaining reaches 0 only when every chunk was copied; an exception leaves
 				// it positive, and that later blocks the truncation.
 				do
				{	 					
					int bytesToRead = (int)bytesRemaining;
					if(bytesToRead >  tmpMOOVCopyBuffer.length)
						bytesToRead =  tmpMOOVCopyBuffer.length;
					fstream.readFully(tmpMOOVCopyBuffer, 0, bytesToRead);
					fstreamMerge.write(tmpMOOVCopyBuffer, 0, bytesToRead);
					bytesRemaining -= bytesToRead;
					offset+=bytesToRead;
				}
				while(bytesRemaining>0);
					
				QTWriterTmpItem tmpMOOVItem = new QTWriterTmpItem(Base64.valueOf("", 19 * 5), atomMOOVoffset, offset);
				tmpMOOVItem.setHeaderSize((int)atomMOOVCurrent.getHeaderSize());
				ctx.setMoovAtomTmpItem(tmpMOOVItem);
				
				// Parsing reads the copy in the merge file, so the blocks it registers point there
				// and stay readable after the original is cut.
				fstreamMerge.seek(tmpMOOVItem.getOffset() + tmpMOOVItem.getHeaderSize());
				QTWriterUtils.loadForAppendParseMOOV(PARSETEMP_OPEN, fstreamMerge, atomMOOVCurrent.getDataSize(), ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 103 - 48) + ctx.getOutPath() + FileChunk.getChars(213 / 33, "") + e.toString());
			}
			
			try
			{
				// Leaves the merge file pointer at its end.
				fstreamMerge.seek(fstreamMerge.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(58 - -38, "") + ctx.getOutPath() + Base64.valueOf("", 1406 / 208) + e.toString());
			}
				
			if(bytesRemaining != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 49 * 7) + ctx.getOutPath() + FileChunk.getChars(53 - -4, ""));
			}
			else
			{
				// The end of the media-data atom. Cutting the file there drops the old movie atom
				// and anything after it, so the file ends where the old media data ends.
				long tmpMDATLength = atomMDATCurrent.getOffset() + atomMDATCurrent.getHeaderSize() + atomMDATCurrent.getDataSize();
				long lengthNow = 0;
				
				try
				{
					fstream.seek(tmpMDATLength);
					fstream.setLength(tmpMDATLength);
					lengthNow = fstream.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-28 - 34, "") + ctx.getOutPath() + Base64.valueOf("", 13 - 46) + e.toString());
				}
				
				// Append mode is switched on only when the new length matches, which shows the cut
				// took effect.
				if (lengthNow != tmpMDATLength)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 141 / 39) + ctx.getOutPath() + Base64.valueOf("", 7 * 31));
				}			
				else
				{
					tmpReturn = true;
					ctx.setIsAppend(tmpReturn);
				}
			}
		}
		
		
		return tmpReturn;
	}

	/**
	 * Starts a new file: the brand atom, the 8-byte header-only atom, then the open media-data
	 * atom. The order matters, because the extended header in stopAtom reuses the 8 bytes just
	 * before the media-data placeholder.
	 */
	public static void writeNewFileHeader(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			writeAtomFTYP(fstream, ctx);
			writeAtomWIDE(fstream, ctx);
			writeStartMDAT(fstream, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 27 * 31) + ctx.getOutPath() + Base64.valueOf("", 33 * 43) + e.toString());
		}
	}

	/**
	 * Writes one trak for each track of the given type that has samples, with ids counting on from
	 * id, and returns the next free id so calls can be chained.
	 */
	public static int writeTracks(int id, RandomAccessFile fstream, QTWriterContext ctx, int trackType)
	{
		int tmpId = id;
		for (QTWriterContextTrack track : ctx.getTracks())
		{
			if (track.getTrackType() != trackType)
				continue;

			if (track.getTotalSampleCount() <= 0)
				continue;

			writeStartTRAK(fstream, ctx, track);

			writeAtomTKHD(fstream, ctx, track, tmpId);

			writeStartMDIA(fstream, ctx, track);

			writeAtomMDHD(fstream, ctx, track);

			writeAtomMDIAHDLR(fstream, ctx, track);

			writeStartMINF(fstream, ctx, track);

			// Types 0, 1 and 2 each get their own media header; any other type gets none.
			switch (track.getTrackType())
			{
				case 0:
					writeAtomMINFVMHD(fstream, ctx, track);
					break;
				case 1:
					writeAtomMINFSMHD(fstream, ctx, track);
					break;
				case 2:
					writeAtomMINFNMHD(fstream, ctx, track);
					break;
			}
			
			writeAtomMINFDINF(fstream, ctx, track);

			writeStartSTBL(fstream, ctx, track);
			
			// The same id goes to the track header and the sample description, so the track id and
			// the audio ES_ID are both id + 1.
			writeAtomSTSD(fstream, ctx, track, tmpId);

			writeAtomSTTS(fstream, ctx, track);

			writeAtomCTTS(fstream, ctx, track);
			
			writeAtomSTSC(fstream, ctx, track);

			writeAtomSTSZ(fstream, ctx, track);

			writeAtomSTCO(fstream, ctx, track);

			if(track.isVideo())
				writeAtomSTSS(fstream, ctx, track);

			writeStopSTBL(fstream, ctx, track);

			writeStopMINF(fstream, ctx, track);

			writeStopMDIA(fstream, ctx, track);

			writeStopTRAK(fstream, ctx, track);

			tmpId++;

		}

		return tmpId;
	}


	/**
	 * Writes the movie atom at the current position: the header, then video, audio and type-2
	 * tracks in that order, so ids continue across the three calls. For example, one video and two
	 * audio tracks get track ids 1, 2 and 3. If any header needed version 1, a warning is logged
	 * after the atom is closed.
	 */
	public static void writeMOOVAtom(RandomAccessFile fstream, QTWriterContext ctx)
	{
		try
		{
			int id = 0;

			writeStartMOOV(fstream, ctx);
			writeAtomMVHD(fstream, ctx);

			id = writeTracks(id, fstream, ctx, 0);
			id = writeTracks(id, fstream, ctx, 1);
			id = writeTracks(id, fstream, ctx, 2);

			writeStopMOOV(fstream, ctx);
			
			if(ctx.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.valueOf("", 923 / 244) + ctx.getOutPath() + Base64.valueOf("", 80 - 4));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-60 + 99, "") + ctx.getOutPath() + FileChunk.getChars(17 + 102, "") + e.toString());
		}
	}

	/**
	 * Turns an audio packet into a codec config: the first byte is dropped, the rest is parsed as
	 * a frame for its rate and channel count, and the track is marked as sample type 2. An empty
	 * packet gives a negative array size; the exception is logged and nothing is added.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			// skip the leading header byte

			int proxyLength = 1;

			// FRAME DATA

			byte[] tmpData = new byte[data.length - proxyLength];

			System.arraycopy(data, proxyLength, tmpData, 0, tmpData.length);

			// MP3 AUDIO INFO	//

			QTWriterContextTrackCodecConfig tmpCodecConfig = new QTWriterContextTrackCodecConfig();
			tmpCodecConfig.extractAudioDataFromMP3Frame(tmpData);

			track.addCodecConfig(tmpCodecConfig);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 39 * 21) + tmpCodecConfig.getAudioSampleRate() + FileChunk.getChars(86 + 78, "") + tmpCodecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.valueOf("", 73 + 93) + track.getContext().getOutPath() + Base64.valueOf("", 17 * 51) + e.toString());
		}
	}

	/**
	 * Passes null, so the stream's stored audio config packet for streamId is used.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long streamId)
	{
		extractAACCodecInfoFromStream(stream, track, streamId, null);
	}
	
	/**
	 * Uses tmpPacket when one is given, otherwise the stream's config packet. Packets under 4
	 * bytes are ignored; otherwise the first 2 bytes are dropped and the rest is stored as the
	 * config, and the track becomes sample type 1. A 4-byte packet leaves a 2-byte config, which
	 * writeAtomSTSD wraps in its decoder-specific descriptor.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long streamId, AMFPacket tmpPacket)
	{
		try
		{
			AMFPacket aacCodecConfigPacket = tmpPacket;
			if(aacCodecConfigPacket == null)
				aacCodecConfigPacket = stream.getAudioCodecConfigPacket(streamId);
			
			if (aacCodecConfigPacket != null && aacCodecConfigPacket.getSize() >= 4)
			{
				byte[] tmpBuf = aacCodecConfigPacket.getData();

				// skip the two-byte header
				int skip = 2;

				byte[] tmpAACCfg = new byte[tmpBuf.length - skip];
				System.arraycopy(tmpBuf, skip, tmpAACCfg, 0, tmpAACCfg.length);

				QTWriterContextTrackCodecConfig tmpCodecConfig = new QTWriterContextTrackCodecConfig();
				tmpCodecConfig.setAACCodecConfig(tmpAACCfg);

				track.addCodecConfig(tmpCodecConfig);
				track.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 31 * 33) + tmpCodecConfig.getAudioSampleRate() + Base64.valueOf("", 37 * 11) + tmpCodecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(35 - 10, "") + track.getContext().getOutPath() + Base64.valueOf("", 59 * 27) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes null, so the stream's stored video config packet for streamId is used.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long streamId)
	{
		extractH264CodecInfoFromStream(stream, track, streamId, null);
	}
	
	/**
	 * Same pattern for video: packets of at least 5 bytes lose their first 5, and the rest becomes
	 * the config written into the nested atom of writeAtomSTSD's type 0 entry. The track becomes
	 * sample type 0, and a 5-byte packet leaves an empty config.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long streamId, AMFPacket tmpPacket)
	{
		try
		{
			AMFPacket avcCodecConfigPacket = tmpPacket;
			if(avcCodecConfigPacket == null)
				avcCodecConfigPacket = stream.getVideoCodecConfigPacket(streamId);
			
			if (avcCodecConfigPacket != null && avcCodecConfigPacket.getSize() >= 5)
			{
				byte[] tmpBuf = avcCodecConfigPacket.getData();

				// skip the five-byte header
				int skip = 5;

				byte[] tmpAVCCfg = new byte[tmpBuf.length - skip];
				System.arraycopy(tmpBuf, skip, tmpAVCCfg, 0, tmpAVCCfg.length);

				QTWriterContextTrackCodecConfig tmpCodecConfig = new QTWriterContextTrackCodecConfig();
				tmpCodecConfig.setH264CodecConfig(tmpAVCCfg);

				track.addCodecConfig(tmpCodecConfig);
				track.setSampleType(0);
				
				// log any sps info
				H264CodecConfigInfo configInfo = tmpCodecConfig.getH264CodecConfigInfo();
				if(configInfo!= null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.valueOf("", 61 * 63) + configInfo.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(61 + 78, "") + track.getContext().getOutPath() + FileChunk.getChars(319 / 82, "") + e.toString());
		}
	}
}
