/*
 * Walks a QuickTime/MP4-style atom tree through an IRandomAccessReader and builds the QTAtom model
 * objects. parseQTMediaContainer scans the top level and hands the movie atom to parseAtommoov and
 * each fragment to parseAtommoof. From there parsing descends through parseAtomtrak,
 * parseAtommdia, parseAtomminf and parseAtomstbl down to the sample tables. Each parser starts
 * with the stream just past its atom's header and reads children with readAtomHeader; most then
 * seek back to where the data began and skip getDataSize() bytes, so the caller's next header read
 * lands on the next sibling. One QTParseContext is passed through every call: it chooses which
 * tracks are kept, supplies the index reader and buffer size that decide whether tables are loaded
 * now or read on demand, and hands out track indexes and index reference counts. Fragment parsing
 * adds to per-track counters held by the QTMediaContainer, so fragments accumulate in the order
 * they appear in the stream.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Static helpers only. Every parseAtom method here follows the same contract: it is called with
 * the stream positioned just after the header that readAtomHeader returned for sourceAtom, and it
 * must leave the stream at the end of that atom's data so the calling loop can read the next
 * sibling header.
 */
public class QTUtils
{
	public static final boolean	debug	= false;

	/**
	 * Moves the pointer forward by len bytes with an absolute seek. A negative len moves it
	 * backwards, which is how several callers would behave if a size were smaller than the bytes
	 * already consumed.
	 */
	public static void skipBytesLong(IRandomAccessReader inputStream, long len)
	{
		try
		{
			inputStream.seek(inputStream.getFilePointer() + len);
		}
		catch (Exception e)
		{
			// A failed seek is printed and swallowed, so the caller keeps going from wherever the
			// pointer was left and no exception reaches it.
			System.out.println(Base64.valueOf("", 115 + 111) + e.toString());
		}
	}

	/**
	 * Same relative seek as the IRandomAccessReader overload, for a plain RandomAccessFile;
	 * failures are printed and not rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile inputStream, long len)
	{
		try
		{
			inputStream.seek(inputStream.getFilePointer() + len);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(25 * 53, "") + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position and leaves the pointer on the first data byte.
	 * The returned QTAtom carries the header's start position, the declared size and the header
	 * length, which the callers use to skip getDataSize() bytes to the next sibling.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inputStream) throws Exception
	{
		QTAtom atom = null;
		try
		{
			// Captured before any bytes are read, so the position stored in the QTAtom is the
			// start of the header, not of the data.
			long atomFilePos = inputStream.getFilePointer();

			int bytesTotal = 0;
			long atomSize = 0;
			String atomType = null;
			byte[] buf = new byte[4];

			inputStream.read(buf, 0, 4);
			// The first four bytes are the atom size, which counts the header itself; the next
			// four are the type code.
			atomSize = BufferUtils.byteArrayToLong(buf, 0, 4);
			bytesTotal += 4;

			inputStream.read(buf, 0, 4);
			bytesTotal += 4;
			atomType = new String(buf, FileChunk.getChars(21 * 33, ""));

			// A size of 1 means the real size follows as an 8-byte value; for example 00 00 00 01,
			// a type, then an 8-byte size gives a 16-byte header and bytesTotal becomes 16 instead
			// of 8.
			if (atomSize == 1)
			{
				byte[] longbuf = new byte[8];
				inputStream.read(longbuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longbuf, 0, 8);
				bytesTotal += 8;
			}
			// A declared size of 0 is stored as-is; the calling loops reject it afterwards,
			// because each of them requires getSize() > 0 before advancing.
			atom = new QTAtom(atomType, atomFilePos, atomSize, bytesTotal);

		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Same layout as the IRandomAccessReader overload, but readFully throws EOFException on a
	 * truncated header instead of returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inputStream) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long atomFilePos = inputStream.getFilePointer();

			int bytesTotal = 0;
			long atomSize = 0;
			String atomType = null;
			byte[] buf = new byte[4];

			inputStream.readFully(buf, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(buf, 0, 4);
			bytesTotal += 4;

			inputStream.readFully(buf, 0, 4);
			bytesTotal += 4;
			atomType = new String(buf, FileChunk.getChars(-44 - -15, ""));

			if (atomSize == 1)
			{
				byte[] longbuf = new byte[8];
				inputStream.readFully(longbuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longbuf, 0, 8);
				bytesTotal += 8;
			}

			atom = new QTAtom(atomType, atomFilePos, atomSize, bytesTotal);
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Scans the top-level atoms inside containerSize bytes and returns a flushed QTMediaContainer.
	 * It throws if any atom declares a non-positive size, and also if no movie atom was found by
	 * the end of the scan. Fragment atoms mark the container fragmented. The position of each
	 * media-data atom is paired with a fragment according to which of the two came first in the
	 * file.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader inputStream, long containerSize, QTParseContext parseReq) throws Exception
	{
		QTMediaContainer qtMediaCont = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			boolean moovHasBeenParsed = false;
			boolean moofHasBeenParsed = false;

			// Fixed when the first fragment is met: true when a media-data atom was already seen
			// before it, in which case every fragment is paired with the most recent preceding
			// media data.
			boolean mdatBeforeMoof = false;

			// -1 means no media-data atom has been seen yet; any seen position is at least 8,
			// which is what the >= 0 test at the first fragment relies on.
			long mdatStartOffset = -1;
			QTAtommoof moof = null;

			qtMediaCont = new QTMediaContainer(FileChunk.getChars(504 / 146, ""), inputStream.getFilePointer(), containerSize, 0);

			// Requires at least 8 remaining bytes, the smallest header, so a short tail at the end
			// of the container is ignored instead of being read as a header.
			while (bytesTotal < containerSize && containerSize - bytesTotal >= 8)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.getChars(33 * 37, "")))
				{
					// The movie atom is parsed in full here; fragments parsed later look up tracks
					// and PlayReady data through qtMediaCont.getMoovAtom().
					QTAtommoov moov = parseAtommoov(inputStream, atom, parseReq);
					qtMediaCont.setMoovAtom(moov);
					moovHasBeenParsed = true;
				}
				else if (atom.isType(Base64.valueOf("", 14 + 64)))
				{
					// Sample tables for the fragment are added to the container's per-track
					// fragment data while parsing; the returned moof only remembers its own file
					// position.
					moof = parseAtommoof(inputStream, atom, parseReq, qtMediaCont);

					// the mdat position relative to the first moof decides how offsets are resolved
					if (!moofHasBeenParsed)
						mdatBeforeMoof = (mdatStartOffset >= 0);
					moofHasBeenParsed = true;

					// For the layout media-data, fragment, media-data, fragment, mdatBeforeMoof is
					// true and each fragment receives the offset of the media data just before it.
					if (mdatBeforeMoof && moof != null)
						moof.setMdatFileOffset(mdatStartOffset, qtMediaCont);

					qtMediaCont.setFragmented(true);
				}
				else if (atom.isType(FileChunk.getChars(71 + 95, "")))
				{
					// Taken after the header has been read, so this is the position of the first
					// payload byte.
					mdatStartOffset = inputStream.getFilePointer();

					// Opposite ordering: for fragment, media-data, fragment, media-data, each
					// media-data atom sets its payload offset on the fragment parsed just before
					// it.
					if (!mdatBeforeMoof && moof != null)
						moof.setMdatFileOffset(mdatStartOffset, qtMediaCont);

					// The payload itself is never read here; only its start offset is kept.
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				// A size of 0 or less would stop the loop from advancing, so it is reported as an
				// exception instead.
				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(380 / 95, "") + atomSize);
			}

			// A container without a movie atom has no track metadata, so parsing fails rather than
			// returning a partial container.
			if (!moovHasBeenParsed)
				throw new Exception(FileChunk.getChars(23 * 27, ""));

			// Called only after the whole container has been scanned, so it sees every fragment
			// and media-data offset.
			qtMediaCont.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		return qtMediaCont;
	}

	/**
	 * Reads a user-data atom by decoding child sizes and types by hand, without readAtomHeader. It
	 * recognises three child types and skips all others. Two of these contain further sub-entries,
	 * and one gives the track name. Whatever the children consume, the method ends by seeking back
	 * to the start of the data and skipping getDataSize() bytes.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtomudta result = null;
		QTAtom atom = null;
		long bytesTotal = 0;

		try
		{
			result = new QTAtomudta(sourceAtom);

			int bytesRead = 0;
			byte[] buf = new byte[4];
			// Start of the user-data payload; used at the end to place the pointer exactly after
			// this atom.
			long initOffset = inputStream.getFilePointer();
			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				// Each child starts with a 4-byte size and a 4-byte type; bytesTotal counts these
				// 8 bytes here and the child body after the branch.
				inputStream.read(buf, 0, 4);
				bytesTotal += 4;
				int size = BufferUtils.byteArrayToInt(buf);
				// A size of 4 or less cannot hold even the type field, and a size beyond the
				// parent cannot be real; either ends the child scan early, and the final
				// reposition still restores the stream.
				if (size <= 4 || size > sourceAtomSize)
					break;

				inputStream.read(buf, 0, 4);
				bytesTotal += 4;
				String type = new String(buf, Base64.valueOf("", -27 - 41));

				if (type.equals(Base64.valueOf("", -25 - 3)))
				{
					// Walks the sub-entries of this child and skips each body; only the size is
					// checked, the sub-entry contents are not stored.
					bytesRead = 0;
					while (bytesRead < size - 8)
					{
						inputStream.read(buf, 0, 4);
						bytesRead += 4;
						int ssize = BufferUtils.byteArrayToInt(buf);

						inputStream.read(buf, 0, 4);
						bytesRead += 4;
						new String(buf, FileChunk.getChars(970 / 205, ""));

						// Rejects negative sizes and sizes larger than the whole user-data payload
						// before any skip is done with them.
						if (ssize < 0 || ssize > sourceAtom.getDataSize())
							throw new Exception(Base64.valueOf("", -16 - -4) + ssize + "" + sourceAtom.getDataSize());

						skipBytesLong(inputStream, ssize - 8);
						bytesRead += ssize - 8;
					}
					// The whole child body counts as consumed, whatever the sub-entry loop
					// actually read.
					bytesTotal += size - 8;
				}
				else if (type.equals(Base64.valueOf("", 347 / 81)))
				{
					// Sub-entries of this child are either the one special type read as a 4-byte
					// number plus a string, or anything else, which is stored raw by type through
					// addHinfData.
					bytesRead = 0;
					while (bytesRead < size - 8)
					{
						inputStream.read(buf, 0, 4);
						bytesRead += 4;
						int ssize = BufferUtils.byteArrayToInt(buf);

						inputStream.read(buf, 0, 4);
						bytesRead += 4;
						String stype = new String(buf, Base64.valueOf("", 3 - -40));

						if (ssize < 0 || ssize > sourceAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 1098 / 204) + stype + Base64.valueOf("", 523 / 121) + ssize + "" + sourceAtom.getDataSize());

						if (stype.equals(Base64.valueOf("", 37 * 49)))
						{
							// Layout of the special sub-entry: a 4-byte number, one more byte,
							// then text filling the rest of the entry.
							inputStream.read(buf, 0, 4);
							bytesRead += 4;
							int paytType = BufferUtils.byteArrayToInt(buf);
							inputStream.read(buf, 0, 1);
							bytesRead += 1;

							// The text length is the entry size minus its 8-byte header and the 5
							// bytes already read; for ssize 20 that is 20 - 8 - 5 = 7 bytes.
							byte[] sbuf = new byte[ssize - 8 - 5];
							inputStream.read(sbuf, 0, ssize - 8 - 5);
							bytesRead += ssize - 8 - 5;

							String paytStr = new String(sbuf, Base64.valueOf("", 65 + 27));
							result.setPaytType(paytType);
							result.setPaytStr(paytStr);
						}
						else
						{
							if (ssize < 0 || ssize > sourceAtom.getDataSize())
								throw new Exception(FileChunk.getChars(93 + 6, "") + stype + Base64.valueOf("", 15 * 49) + ssize + "" + sourceAtom.getDataSize());

							byte[] sbuf = new byte[ssize - 8];
							inputStream.read(sbuf, 0, ssize - 8);
							bytesRead += ssize - 8;

							// The raw body, without the 8-byte header, is kept under its 4-byte
							// type for later lookup.
							result.addHinfData(stype, sbuf);

							if (stype.equals(Base64.valueOf("", 464 / 72)))
							{
								BufferUtils.byteArrayToInt(sbuf);
								BufferUtils.byteArrayToInt(sbuf, 4);
							}
							else if (ssize - 8 == 4)
							{
								BufferUtils.byteArrayToInt(sbuf);
							}
							else if (ssize - 8 == 8)
							{
								BufferUtils.byteArrayToLong(sbuf, 0, 8);
							}
						}

					}
					bytesTotal += size - 8;
				}
				else if (type.equals(Base64.valueOf("", 708 / 124)))
				{
					// The whole child body becomes the name string, decoded with the charset named
					// in the call.
					byte[] sbuf = new byte[size - 8];
					inputStream.read(sbuf, 0, size - 8);
					bytesTotal += size - 8;
					result.setName(new String(sbuf, Base64.valueOf("", 63 - 25)));
				}
				else
				{
					// Unrecognised children are skipped by their declared size.
					skipBytesLong(inputStream, size - 8);
					bytesTotal += size - 8;
				}

			}
			// Repositions from the saved start, so the caller's next header read is correct even
			// if the child loop stopped early or consumed a different amount.
			inputStream.seek(initOffset);
			skipBytesLong(inputStream, sourceAtom.getDataSize());

		}
		catch (Exception e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Compared with Arrays.equals against the 16 bytes read into uuid in parseAtomtraf,
	 * parseAtommoov and parseAtomsinf to pick the branch that reads PlayReady data.
	 */
	public static final byte[]	UUID_TRACKBOX		= {};
	public static final byte[]	UUID_FRAGBOX		= {};
	public static final byte[]	UUID_PROTECTIONBOX	= {};
	/**
	 * Length in bytes of each key ID read for a sample index or track, and also of the system ID
	 * read in parseAtommoov.
	 */
	public static final int		PLAYREADY_KEYIDSIZE	= 16;

	/**
	 * Parses one movie fragment. Each track-fragment child is handed to parseAtomtraf together
	 * with this moof and the container, and every other child is skipped. The fragment's sample
	 * data therefore ends up in the per-track records held by the moof and the container, not in
	 * the returned object.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq, QTMediaContainer qtMediaCont) throws Exception
	{
		QTAtommoof result = null;
		QTAtom atom = null;
		long bytesTotal = 0;

		try
		{
			result = new QTAtommoof(sourceAtom);
			// Position just after the moof header; parseAtomtraf subtracts 8 from it to get the
			// fragment start when a run gives only a relative data offset.
			result.setMoofFileOffset(inputStream.getFilePointer());

			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.getChars(997 / 193, "")))
				{
					// The traf result is discarded; its effect is what it writes into result and
					// qtMediaCont.
					parseAtomtraf(inputStream, atom, parseReq, result, qtMediaCont);
				}
				else if (atom.isType(FileChunk.getChars(35 * 19, "")))
				{
					// This recognised type is skipped exactly like the default branch.
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(Base64.valueOf("", 43 * 25) + atomSize);
			}

		}
		catch (Exception e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Builds a QTAtommfhd from the header only; the data is skipped without reading any field, and
	 * the pointer ends at the end of the atom.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtommfhd result = null;
		QTAtom atom = null;
		long bytesTotal = 0;

		try
		{
			result = new QTAtommfhd(sourceAtom);

			byte[] buf = new byte[4];

			long sourceAtomSize = sourceAtom.getDataSize();

			inputStream.seek(inputStream.getFilePointer());
			skipBytesLong(inputStream, sourceAtom.getDataSize());

		}
		catch (Exception e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Parses one track fragment and appends its samples to that track's fragment data. Children
	 * share state in order. The first branch reads the track ID and defaults and selects
	 * currentFragmentData (this moof's record for the track) and currentFragmentTrakData (the
	 * container-wide record). The run and dependency branches dereference these, so they need the
	 * header child to come first. Each branch ends by seeking to initOffset plus the child's data
	 * size.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq, QTAtommoof parentFragment, QTMediaContainer qtMediaCont)
			throws Exception
	{
		QTAtomtraf result = null;
		QTAtom atom = null;
		long bytesTotal = 0;

		try
		{
			result = new QTAtomtraf(sourceAtom);

			byte[] buf = new byte[4];

			long sourceAtomSize = sourceAtom.getDataSize();

			// Kept across loop iterations so that the children after the header act on the track
			// it selected.
			QTFragmentMfhdData currentFragmentData = null;
			QTFragmentTrakData currentFragmentTrakData = null;
			QTAtomtrak trak = null;
			QTAtomstbl stbl = null;

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				// Start of this child's data; each branch returns here and skips the data size, so
				// partial reads never misalign the next header.
				long initOffset = inputStream.getFilePointer();

				if (atom.isType(Base64.valueOf("", 119 + 114)))
				{
					// Version byte plus three flag bytes; the flags are taken from bytes 1 to 3
					// only.
					inputStream.read(buf, 0, 4);

					// Each set bit adds an optional field in fixed order. For example flags
					// 0x000038 read default duration, size and flags (12 bytes) and no base data
					// offset.
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);

					inputStream.read(buf, 0, 4);
					int trackId = BufferUtils.byteArrayToInt(buf, 0, 4);

					// Two records per track: one scoped to this moof and one accumulated across
					// all fragments in the container.
					currentFragmentData = parentFragment.getFragmentTrakData(trackId);
					currentFragmentTrakData = qtMediaCont.getFragmentTrakData(trackId);

					// The track-wide sample count before this fragment, so sample numbers in this
					// fragment can be made track-global.
					currentFragmentData.startSampleOffset = currentFragmentTrakData.getCurrentSample();

					// The sample table is looked up only so the encryption branch below can fall
					// back to the track's PlayReady settings; if the movie or track is missing,
					// stbl stays null.
					QTAtommoov moov = qtMediaCont.getMoovAtom();
					if (moov != null)
					{
						trak = moov.getTrackById(trackId);
						if (trak != null)
						{
							stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// Base data offset is 8 bytes wide, unlike the other optional fields.
					if ((flags & 0x000001) == 1)
					{
						byte[] lbuf = new byte[8];
						inputStream.read(lbuf, 0, 8);
						currentFragmentData.base_data_offset = BufferUtils.byteArrayToLong(lbuf);
					}

					if ((flags & 0x000002) == 2)
					{
						inputStream.read(buf, 0, 4);
						currentFragmentData.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					if ((flags & 0x000008) == 8)
					{
						inputStream.read(buf, 0, 4);
						currentFragmentData.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					if ((flags & 0x000010) == 16)
					{
						inputStream.read(buf, 0, 4);
						currentFragmentData.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					if ((flags & 0x000020) == 32)
					{
						inputStream.read(buf, 0, 4);
						currentFragmentData.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					// Repositions from the child's data start, so optional fields the code did not
					// read are skipped too.
					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.getChars(-9 - -22, "")))
				{
					// A sample run: the sample count comes first, then optional data offset and
					// first-sample flags, then per-sample fields as selected by the flag bits.
					inputStream.read(buf, 0, 4);

					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);

					int samples = 0;
					int data_offset = 0;
					int first_sample_flags = 0;

					inputStream.read(buf, 0, 4);
					int sample_count = BufferUtils.byteArrayToInt(buf, 0, 4);

					// Advanced before the samples are read, so a later fragment of the same track
					// starts its numbering after this run.
					currentFragmentTrakData.incCurrentSample(sample_count);

					if ((flags & 0x000001) == 1)
					{
						inputStream.read(buf, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					if ((flags & 0x000004) == 4)
					{
						inputStream.read(buf, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}

					// Each per-sample field is read from the stream only when its flag bit is set;
					// otherwise the default from the header child is used.
					for (int j = 0; j < sample_count; j++)
					{
						int sample_duration = currentFragmentData.default_sample_duration;
						if ((flags & 0x000100) == 256)
						{
							inputStream.read(buf, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
						}

						currentFragmentTrakData.addTimeToSample(sample_duration);

						int sample_size = currentFragmentData.default_sample_size;
						if ((flags & 0x000200) == 512)
						{
							inputStream.read(buf, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
						}

						currentFragmentTrakData.addSampleSize(sample_size);

						int sample_flags = currentFragmentData.default_sample_flags;
						// The first-sample override applies to sample 0 only, and an explicit
						// per-sample flags field read next still replaces it.
						if (j == 0 && (flags & 0x000004) == 4)
							sample_flags = first_sample_flags;
						if ((flags & 0x000400) == 1024)
						{
							inputStream.read(buf, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
						}

						// Bits 24 and 25 of the sample flags; a value of 2 marks a sync sample.
						// For example 0x02000000 gives 2 and is recorded, while 0x01010000 gives 1
						// and is not.
						int sample_depends_on = (sample_flags >> 24) & 0x3;
						if (sample_depends_on == 2)
							currentFragmentTrakData.addSyncSample(currentFragmentData.startSampleOffset + currentFragmentData.trunSampleOffset + j);

						int sample_composition_time_offset = 0;
						if ((flags & 0x000800) == 2048)
						{
							inputStream.read(buf, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						// An entry is added for every sample, using 0 when the composition offset
						// field is absent, so the list stays one per sample.
						currentFragmentTrakData.addCTTS(sample_composition_time_offset);
					}
					currentFragmentData.trunSampleOffset += sample_count;
					// Each run is recorded as one chunk of sample_count samples using the header's
					// sample description index.
					currentFragmentTrakData.addChunk(sample_count, currentFragmentData.sample_description_index);

					// With a positive relative offset and no base offset, the base becomes the
					// moof start (header position after it minus 8). A moof header at 1000 and
					// data_offset 120 give a chunk at 1120.
					long offset = currentFragmentData.base_data_offset;
					if (data_offset > 0 && offset <= 0)
						offset = parentFragment.getMoofFileOffset() - 8;

					// When no positive absolute offset can be formed, doFileoffset is set and no
					// chunk offset is added for this run.
					if (offset + data_offset > 0)
						currentFragmentTrakData.addChunkFileOffset(offset + data_offset);
					else
						currentFragmentData.doFileoffset = true;

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(Base64.valueOf("", -55 - 23)))
				{
					// One dependency byte per sample follows the 4-byte version and flags.
					inputStream.read(buf, 0, 4);

					// Sync samples are taken from this child only when the track at list position
					// trakId - 1 is the first video track, or when that track cannot be found.
					boolean storeSync = true;
					QTAtommoov moov = qtMediaCont.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trak1 = moov.getTrak(currentFragmentData.trakId - 1);
						if (trak1 != null)
							storeSync = trak1.equals(moov.getVideoTrack(0));
					}

					// Skipped when the child has no sample bytes or claims more bytes than the
					// whole track fragment.
					if (storeSync && atom.getDataSize() - 4 > 0 && atom.getDataSize() <= sourceAtomSize)
					{

						// Every byte after the 4-byte version and flags stands for one sample, so
						// a data size of 104 gives 100 samples.
						int sampleCount = (int) atom.getDataSize() - 4;

						byte[] sbuf = new byte[sampleCount];
						inputStream.read(sbuf, 0, sampleCount);

						for (int j = 0; j < sampleCount; j++)
						{
							// Bits 4 and 5 of each byte; a byte of 0x20 gives 2 and marks sync
							// sample startSampleOffset + j.
							int sampleDependson = (sbuf[j] >> 4) & 0x3;
							if (sampleDependson == 2)
								currentFragmentTrakData.addSyncSample(currentFragmentData.startSampleOffset + j);
						}
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(Base64.valueOf("", 54 - 34)))
				{
					// Reads the 16-byte identifier, one version byte and three flag bytes before
					// deciding whether this is the PlayReady fragment box.
					byte[] uuid = new byte[16];
					inputStream.read(uuid, 0, 16);
					inputStream.read(buf, 0, 1);
					inputStream.read(buf, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buf, 0, 3);

					if (Arrays.equals(UUID_FRAGBOX, uuid))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(flags);

						// Flag bit 0 means the box carries its own algorithm ID, IV size and key
						// ID; otherwise they come from the track's stbl, if one was found.
						if ((flags & 0x01) == 1)
						{
							inputStream.read(buf, 0, 3);
							int algorithmid = BufferUtils.byteArrayToInt(buf, 0, 3);
							inputStream.read(buf, 0, 1);
							int bytesize = BufferUtils.byteArrayToInt(buf, 0, 1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							inputStream.read(keyId, 0, keyId.length);

							index.setAlgorithmID(algorithmid);
							index.setIvSize(bytesize);
							index.setKeyID(keyId);
							index.setLocalKeyId(true);
						}
						else if (stbl != null)
						{
							// If stbl has no PlayReady track info the index keeps whatever values
							// a new PlayReadySampleIndex holds.
							PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
							if (trackInfo != null)
							{
								index.setAlgorithmID(trackInfo.getAlgorithmID());
								index.setIvSize(trackInfo.getIvSize());
								index.setKeyID(trackInfo.getKeyID());
							}

						}

						// Four more bytes are consumed; what remains of the child is not read but
						// recorded by position and length. With data size 500 and 44 bytes
						// consumed, indexBytes is 456.
						inputStream.read(buf, 0, 4);
						long bytesLeft = inputStream.getFilePointer();
						int indexBytes = (int) (atom.getDataSize() - (bytesLeft - initOffset));
						index.setFilePos(bytesLeft);
						index.setSize(indexBytes);
						// Without a matching track the index is built but not stored, and the
						// reference count is not raised.
						if (trak != null)
						{
							trak.addPlayReadyIndex(currentFragmentData.startSampleOffset, index);
							parseReq.incIndexRefCount();
						}
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else
				{
					// Children of any other type are skipped by their declared data size.
					skipBytesLong(inputStream, atom.getDataSize());
				}

				// Sizes of 0 or less are rejected, as in every loop here, because they would not
				// advance bytesTotal.
				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(13 * 39, "") + atomSize);
			}

		}
		catch (Exception e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Parses the movie atom. Its track children are parsed and added to the result, and the
	 * user-data child is parsed. One protection child may attach PlayReady system data. Every
	 * track is parsed in full even when the context says not to keep it.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtommoov result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtommoov(sourceAtom);

			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				long initOffset = inputStream.getFilePointer();

				if (atom.isType(Base64.valueOf("", 652 / 122)))
				{
					// parseAtomtrak registers the track in result through putTrack by ID whether
					// or not it is added to the list below.
					QTAtomtrak trak = parseAtomtrak(inputStream, result, atom, parseReq);
					if (trak.isAudio())
					{
						// A track type that is turned off still takes a list slot as null, so list
						// positions keep following the order of tracks in the file.
						if (parseReq.isParseAudioTrack())
							result.addTrak(trak);
						else
							result.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (parseReq.isParseVideoTrack())
							result.addTrak(trak);
						else
							result.addTrak(null);
					}
					else
					{
						// Tracks that are neither audio nor video are always kept.
						result.addTrak(trak);
					}
				}
				else if (atom.isType(FileChunk.getChars(60 + 17, "")))
				{
					QTAtomudta udta = parseAtomudta(inputStream, atom, parseReq);
					result.setUdtaAtom(udta);
				}
				else if (atom.isType(FileChunk.getChars(-19 - 51, "")))
				{
					// Reads the 16-byte identifier and 4 version/flag bytes; only a match with
					// UUID_PROTECTIONBOX is decoded further.
					byte[] uuid = new byte[16];
					inputStream.read(uuid, 0, uuid.length);
					byte buf[] = new byte[4];
					inputStream.read(buf, 0, 4);
					if (Arrays.equals(UUID_PROTECTIONBOX, uuid))
					{
						// System ID, then a 4-byte length, then that many bytes of private data.
						byte systemID[] = new byte[PLAYREADY_KEYIDSIZE];
						inputStream.read(systemID, 0, systemID.length);
						inputStream.read(buf, 0, 4);
						int size = BufferUtils.byteArrayToInt(buf, 0, 4);
						byte[] privatedata = null;
						// Private data is read only when its length is positive and fits in the
						// atom; otherwise the info is stored with null extra data.
						if (size > 0 && size <= atom.getDataSize())
						{
							privatedata = new byte[size];
							inputStream.read(privatedata, 0, size);
						}
						PlayReadyMediaInfo proInfo = new PlayReadyMediaInfo();

						proInfo.setSystemId(systemID);
						proInfo.setExtraData(privatedata);
						result.setPlayReadyInfo(proInfo);
					}
					// Returns to the data start and skips the whole atom, because the bytes read
					// above may not cover it.
					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(Base64.valueOf("", 808 / 189) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}

	/**
	 * Parses one track atom. The media child, user data and edit list are attached to the track.
	 * The track-header child supplies the track ID and takes the next track index from the
	 * context. It also registers the track with the movie atom through putTrack.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inputStream, QTAtommoov atommoov, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtomtrak result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtomtrak(sourceAtom);

			byte buf[] = new byte[4];

			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(Base64.valueOf("", 33 + 30)))
				{
					// The whole media hierarchy, down to the sample tables, is parsed within this
					// call.
					QTAtommdia metadata = parseAtommdia(inputStream, atom, parseReq);
					result.setMdiaAtom(metadata);
				}
				else if (atom.isType(FileChunk.getChars(52 - 11, "")))
				{
					QTAtomudta udta = parseAtomudta(inputStream, atom, parseReq);
					result.setUdtaAtom(udta);
				}
				else if (atom.isType(FileChunk.getChars(1 + 26, "")))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(inputStream, atom, parseReq);
					result.setTkhdAtom(tkhd);
					// Track IDs are stored as long in the header and narrowed to int here; the
					// same int is the key passed to putTrack.
					int trackId = (int) tkhd.getTrackId();
					result.setTrackId(trackId);
					// The index counts track headers in parse order across the context,
					// independent of whether the moov keeps the track.
					result.setTrackIndex(parseReq.getAndIncTrackIndex());
					atommoov.putTrack(trackId, result);
				}
				else if (atom.isType(FileChunk.getChars(-54 - 40, "")))
				{
					// Edit list entries are added directly to the track; the returned QTAtomedts
					// is not kept.
					parseAtomedts(inputStream, atom, result, parseReq);
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(112 + 57, "") + atomSize);
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}

	/**
	 * Reads the edit list child of an edit atom and appends each entry to trak; other children are
	 * skipped. The finally block places the stream at the end of the atom even when an exception
	 * is thrown.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader inputStream, QTAtom sourceAtom, QTAtomtrak trak, QTParseContext parseReq) throws Exception
	{
		QTAtomedts result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		// Taken before the try, so the finally block can reposition even if constructing the
		// result fails.
		long initOffset = inputStream.getFilePointer();
		try
		{
			result = new QTAtomedts(sourceAtom);

			byte[] buf = new byte[4];

			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.getChars(1606 / 250, "")))
				{
					// version
					inputStream.read(buf, 0, 1);
					int version = buf[0] & 0xff;

					// flags
					inputStream.read(buf, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buf, 0, 3);

					// Number of entries
					inputStream.read(buf, 0, 4);
					int editCount = BufferUtils.byteArrayToInt(buf, 0, 4);

					// Entries are read as three 4-byte fields each; version and flags are read but
					// do not change the width.
					for (int i = 0; i < editCount; i++)
					{
						QTEditListEntry tmpEntry = new QTEditListEntry();

						// get track duration
						inputStream.read(buf, 0, 4);
						// Read through byteArrayToLong so the duration is kept as a long value.
						tmpEntry.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);

						// get media time
						inputStream.read(buf, 0, 4);
						tmpEntry.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);

						// get media rate
						inputStream.read(buf, 0, 4);
						// Rate is 16.16 fixed point; 0x00010000 divided by 0x10000 gives 1.0.
						tmpEntry.mediaRate = (double) BufferUtils.byteArrayToInt(buf, 0, 4) / (double) 0x10000;

						trak.addEditListEntry(tmpEntry);
					}

				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(Base64.valueOf("", 9 * 17) + atomSize);
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on failure, so the caller's next header read always starts after
			// this atom.
			inputStream.seek(initOffset);
			skipBytesLong(inputStream, sourceAtom.getDataSize());
		}
		return result;
	}

	/**
	 * Reads a track header: version 0 uses 4-byte times and duration, any higher version 8-byte
	 * ones. Afterwards come layer, alternate group, volume and the 16.16 width and height. The
	 * finally block repositions to the end of the atom.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtomtkhd result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		long initOffset = inputStream.getFilePointer();
		try
		{
			result = new QTAtomtkhd(sourceAtom);

			byte[] buf = new byte[4];
			byte[] lbuf = new byte[8];

			long sourceAtomSize = sourceAtom.getDataSize();

			// The loop body ends with break, so it runs at most once; it only guards against an
			// empty atom.
			while (bytesTotal < sourceAtomSize)
			{
				// version
				inputStream.read(buf, 0, 1);
				int version = buf[0] & 0xff;

				// flags
				inputStream.read(buf, 0, 3);
				result.setFlags(BufferUtils.byteArrayToInt(buf, 0, 3));

				// Version above 0 means 64-bit creation, modification and duration fields; the
				// track ID and reserved word stay 4 bytes in both layouts.
				if (version > 0)
				{
					inputStream.read(lbuf, 0, 8);
					result.setCreationTime(BufferUtils.byteArrayToLong(lbuf, 0, 8));

					inputStream.read(lbuf, 0, 8);
					result.setModificationTime(BufferUtils.byteArrayToLong(lbuf, 0, 8));

					inputStream.read(buf, 0, 4);
					result.setTrackId(BufferUtils.byteArrayToLong(buf, 0, 4));

					// reserved
					inputStream.seek(inputStream.getFilePointer() + 4);

					inputStream.read(lbuf, 0, 8);
					result.setDuration(BufferUtils.byteArrayToLong(lbuf, 0, 8));
				}
				else
				{

					inputStream.read(buf, 0, 4);
					result.setCreationTime(BufferUtils.byteArrayToLong(buf, 0, 4));

					inputStream.read(buf, 0, 4);
					result.setModificationTime(BufferUtils.byteArrayToLong(buf, 0, 4));

					inputStream.read(buf, 0, 4);
					result.setTrackId(BufferUtils.byteArrayToLong(buf, 0, 4));

					// reserved
					inputStream.seek(inputStream.getFilePointer() + 4);

					inputStream.read(buf, 0, 4);
					result.setDuration(BufferUtils.byteArrayToLong(buf, 0, 4));
				}

				// reserved second
				inputStream.seek(inputStream.getFilePointer() + 8);

				// layer
				inputStream.read(buf, 0, 2);
				result.setLayer(BufferUtils.byteArrayToInt(buf, 0, 2));

				// alternate group
				inputStream.read(buf, 0, 2);
				result.setAlternateGroup(BufferUtils.byteArrayToInt(buf, 0, 2));

				// volume
				inputStream.read(buf, 0, 2);
				result.setVolume(BufferUtils.byteArrayToInt(buf, 0, 2));

				// reserved third
				inputStream.seek(inputStream.getFilePointer() + 2);

				// skip matrix
				inputStream.seek(inputStream.getFilePointer() + 36);

				// track width
				inputStream.read(buf, 0, 4);
				// Width and height are 16.16 fixed point; shifting right 16 keeps the integer
				// part, so 0x01400000 becomes 320.
				result.setTrackWidth(BufferUtils.byteArrayToLong(buf, 0, 4) >> 16);

				// track height
				inputStream.read(buf, 0, 4);
				result.setTrackHeight(BufferUtils.byteArrayToLong(buf, 0, 4) >> 16);

				// Stops after one pass; remaining bytes are covered by the reposition in finally.
				break;
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Puts the pointer at the end of the atom data regardless of how much was read or
			// whether an exception was thrown.
			inputStream.seek(initOffset);
			skipBytesLong(inputStream, sourceAtom.getDataSize());
		}
		return result;
	}

	/**
	 * Parses a media atom. One child supplies timescale, duration and language; another supplies
	 * the handler sub-type string. The child handed to parseAtomminf supplies the sample tables.
	 * Other children are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtommdia result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtommdia(sourceAtom);

			byte[] buf = new byte[4];

			long sourceAtomSize = sourceAtom.getDataSize();

			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.getChars(916 / 212, "")))
				{
					// Kept so the branch can skip the full child after reading only the leading
					// fields.
					long initOffset = inputStream.getFilePointer();

					// version
					inputStream.read(buf, 0, 1);
					int version = buf[0] & 0xff;

					// flags
					inputStream.seek(inputStream.getFilePointer() + 3);

					// Version 1 has two 8-byte time fields before the timescale, other versions
					// two 4-byte ones, hence the skip of 16 or 8.
					if (version == 1)
					{
						inputStream.seek(inputStream.getFilePointer() + 16);
					}
					else
					{
						inputStream.seek(inputStream.getFilePointer() + 8);
					}

					// The timescale is 4 bytes in both versions; only the duration width changes.
					inputStream.read(buf, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);

					long duration = 0;
					if (version == 1)
					{
						byte[] lbuf = new byte[8];
						inputStream.read(lbuf, 0, 8);
						duration = BufferUtils.byteArrayToLong(lbuf, 0, 8);
					}
					else
					{
						inputStream.read(buf, 0, 4);
						duration = BufferUtils.byteArrayToLong(buf, 0, 4);
					}

					result.setTimescale(timeScale);
					result.setDuration(duration);

					// The two bytes after the duration are stored raw as the language value.
					inputStream.read(buf, 0, 2);
					int language = BufferUtils.byteArrayToInt(buf, 0, 2);
					result.setLanguage(language);

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(Base64.valueOf("", 37 + 45)))
				{
					// Skips 8 bytes of version, flags and pre-defined field, then reads the 4-byte
					// handler code as the sub-type.
					long initOffset = inputStream.getFilePointer();

					// version, flags and pre-defined
					inputStream.seek(inputStream.getFilePointer() + 8);

					// handler
					inputStream.read(buf, 0, 4);
					result.setSubType(new String(buf, Base64.valueOf("", 72 - 42)));

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());

				}
				else if (atom.isType(FileChunk.getChars(30 - 17, "")))
				{
					// The minf atom is what parseAtomstbl later receives its media type string
					// from.
					QTAtomminf minfAtom = parseAtomminf(inputStream, atom, parseReq);
					result.setMinfAtom(minfAtom);

				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(791 / 187, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}

	/**
	 * Makes two passes over the media-information children. The first pass sets the minf type from
	 * whichever header child it recognises. The second, after seeking back, parses the sample
	 * table with that type. The sample table therefore knows the media type even when the header
	 * child comes after it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader inputStream, QTAtom sourceAtom, QTParseContext parseReq) throws Exception
	{
		QTAtomminf result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtomminf(sourceAtom);

			long initOffset = inputStream.getFilePointer();
			long sourceAtomSize = sourceAtom.getDataSize();

			// first pass determines the media type from the header atom
			while (bytesTotal < sourceAtomSize)
			{
				// This pass does not test for a null header; every child is skipped by its data
				// size after the type check.
				atom = readAtomHeader(inputStream);
				if (atom.isType(Base64.valueOf("", 243 / 79)))
					result.setMinfType(Base64.valueOf("", 271 / 72));
				else if (atom.isType(Base64.valueOf("", 41 * 57)))
					result.setMinfType(FileChunk.getChars(47 * 39, ""));
				else if (atom.isType(Base64.valueOf("", 14 + 10)))
					result.setMinfType(Base64.valueOf("", 46 + 124));
				else if (atom.isType(Base64.valueOf("", 36 - 48)))
					result.setMinfType(FileChunk.getChars(53 - 21, ""));
				else if (atom.isType(FileChunk.getChars(206 / 66, "")))
					result.setMinfType(Base64.valueOf("", 17 + 124));
				skipBytesLong(inputStream, atom.getDataSize());
				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(120 + 64, "") + atomSize);
			}
			// Back to the first child, so the second pass sees every child again.
			inputStream.seek(initOffset);

			bytesTotal = 0;
			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(Base64.valueOf("", 37 * 7)))
				{
					// The minf type becomes atomName in parseAtomstbl, where it prefixes buffer
					// names and chooses the video or audio sample description layout.
					QTAtomstbl stblAtom = parseAtomstbl(inputStream, atom, result.getMinfType(), parseReq);
					result.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(96 + 22, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}

	/**
	 * Parses the sample table children into the QTAtomstbl buffers. These are time-to-sample, sync
	 * samples, sample-to-chunk, sample sizes, chunk offsets, sample descriptions and composition
	 * offsets. Each table is either loaded into memory now or left for on-demand reading from the
	 * context's index reader, depending on its size. atomName is the media type from
	 * parseAtomminf. Each child ends with a seek to its data start plus its data size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inputStream, QTAtom sourceAtom, String atomName, QTParseContext parseReq) throws Exception
	{
		QTAtomstbl result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtomstbl(sourceAtom);

			byte buf[] = new byte[4];
			byte lbuf[] = new byte[8];

			long sourceAtomSize = sourceAtom.getDataSize();
			while (bytesTotal < sourceAtomSize)
			{
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;

				if (atom.isType(Base64.valueOf("", 1059 / 246)))
				{
					// Time-to-sample table: after 4 bytes of version and flags, a 4-byte entry
					// count and then entries of two 4-byte values.
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Entries
					inputStream.read(buf, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf);
					if (entryCount > 0)
					{
						int dataWidth = 4;
						dataWidth *= 2;
						// 1000 entries give 1000 * 8 = 8000 bytes; a count that overflows int
						// gives a negative size and is rejected below.
						int dataSize = entryCount * dataWidth;

						// The table must fit inside the parent stbl data; larger or negative sizes
						// throw before any buffer is allocated.
						if (dataSize < 0 || dataSize > sourceAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 1298 / 202) + atom + FileChunk.getChars(-31 - 49, "") + dataSize + "" + sourceAtom.getDataSize());

						IRandomAccessReader indexFp = parseReq.getIndexFilePtr();
						int indexBufferSize = parseReq.getIndexBufferSize();
						IFastIntBuffer timeSampleList = null;

						// With an index reader and a table larger than the buffer size, nothing is
						// read now; the buffer later reads from indexFp starting at the current
						// position, which is the first entry.
						if (indexFp != null && dataSize > indexBufferSize)
						{
							timeSampleList = new FastIntBuffer();
							timeSampleList.setName(atomName + Base64.valueOf("", 724 / 181));
							timeSampleList.setEntrySize(dataWidth);
							timeSampleList.setDataSize(dataWidth / 2);
							timeSampleList.setBufferSize(indexBufferSize);
							timeSampleList.setRandomAccessReader(indexFp);
							// The start position must be taken before anything else is read, since
							// it is where the entries begin.
							timeSampleList.setRandomAccessReaderStartPos(inputStream.getFilePointer());
							timeSampleList.setTotalSize(dataSize);
							timeSampleList.allocateBuffer();
							parseReq.incIndexRefCount();
						}
						else
						{
							// Smaller tables, or any table when no index reader is set, are read
							// fully into memory.
							timeSampleList = new FastIntDirect();
							timeSampleList.setName(atomName + FileChunk.getChars(35 * 35, ""));
							timeSampleList.setEntrySize(dataWidth);
							timeSampleList.setDataSize(dataWidth / 2);

							byte[] bbuf = new byte[dataSize];
							inputStream.read(bbuf, 0, bbuf.length);
							timeSampleList.setData(bbuf);
						}

						result.setTimeToSample(timeSampleList);
					}

					// Needed because the on-demand path reads no entries, leaving the pointer at
					// the first one.
					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(Base64.valueOf("", -54 - 63)))
				{
					// Sync sample table: a 4-byte entry count, then one 4-byte sample number per
					// entry.
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Entries
					inputStream.read(buf, 0, 4);

					int entryCount = BufferUtils.byteArrayToInt(buf);
					if (entryCount == 0)
					{
						// A count of 0 is replaced by one derived from the atom size: data size
						// 408 gives (408 - 8) / 4 = 100 entries.
						entryCount = (int) ((atom.getDataSize() - 8) / 4);
					}
					if (entryCount > 0)
					{
						int dataWidth = 4;
						int dataSize = entryCount * dataWidth;

						IRandomAccessReader indexFp = parseReq.getIndexFilePtr();
						int indexBufferSize = parseReq.getIndexBufferSize();

						// Checked after the count may have been derived, so both the declared and
						// the derived count are bounded by the parent size.
						if (dataSize < 0 || dataSize > sourceAtom.getDataSize())
							throw new Exception(FileChunk.getChars(-9 - -61, "") + atom + FileChunk.getChars(425 / 105, "") + dataSize + "" + sourceAtom.getDataSize());

						IFastLongBuffer syncSampleList = null;

						if (indexFp != null && dataSize > indexBufferSize)
						{
							syncSampleList = new FastLongBuffer();
							syncSampleList.setName(atomName + FileChunk.getChars(7 + 125, ""));
							syncSampleList.setEntrySize(dataWidth);
							syncSampleList.setDataSize(dataWidth);
							syncSampleList.setBufferSize(indexBufferSize);
							syncSampleList.setRandomAccessReader(indexFp);
							syncSampleList.setRandomAccessReaderStartPos(inputStream.getFilePointer());
							syncSampleList.setTotalSize(dataSize);
							syncSampleList.allocateBuffer();
							// Only this on-demand table calls generateIndex after allocating.
							syncSampleList.generateIndex();
							parseReq.incIndexRefCount();
						}
						else
						{
							syncSampleList = new FastLongDirect();
							syncSampleList.setName(atomName + FileChunk.getChars(1392 / 254, ""));
							syncSampleList.setEntrySize(dataWidth);
							syncSampleList.setDataSize(dataWidth);

							byte[] bbuf = new byte[dataSize];
							inputStream.read(bbuf, 0, bbuf.length);
							syncSampleList.setData(bbuf);
						}

						result.setSyncSamples(syncSampleList);
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.getChars(27 * 29, "")))
				{
					// Sample-to-chunk table: entries of three 4-byte values, so entryCount 50
					// needs 600 bytes.
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Entries
					inputStream.read(buf, 0, 4);

					int entryCount = BufferUtils.byteArrayToInt(buf);
					if (entryCount > 0)
					{
						// Entry width 12 with data size 4 tells the buffer that each entry holds
						// three 4-byte values.
						int entryWidth = 3 * 4;
						int dataSize = entryCount * entryWidth;

						IRandomAccessReader indexFp = parseReq.getIndexFilePtr();
						int indexBufferSize = parseReq.getIndexBufferSize();

						if (dataSize < 0 || dataSize > sourceAtom.getDataSize())
							throw new Exception(FileChunk.getChars(31 * 57, "") + atom + Base64.valueOf("", 41 * 17) + dataSize + "" + sourceAtom.getDataSize());

						IFastIntBuffer sampleToChunkList = null;

						if (indexFp != null && dataSize > indexBufferSize)
						{
							sampleToChunkList = new FastIntBuffer();
							sampleToChunkList.setName(atomName + FileChunk.getChars(35 * 59, ""));
							sampleToChunkList.setEntrySize(entryWidth);
							sampleToChunkList.setDataSize(entryWidth / 3);
							sampleToChunkList.setBufferSize(indexBufferSize);
							sampleToChunkList.setRandomAccessReader(indexFp);
							sampleToChunkList.setRandomAccessReaderStartPos(inputStream.getFilePointer());
							sampleToChunkList.setTotalSize(dataSize);
							sampleToChunkList.allocateBuffer();
							parseReq.incIndexRefCount();
						}
						else
						{
							sampleToChunkList = new FastIntDirect();
							sampleToChunkList.setName(atomName + Base64.valueOf("", 84 + 32));
							sampleToChunkList.setEntrySize(entryWidth);
							sampleToChunkList.setDataSize(entryWidth / 3);

							byte[] bbuf = new byte[dataSize];
							inputStream.read(bbuf, 0, bbuf.length);
							sampleToChunkList.setData(bbuf);
						}

						result.setSampleToChunk(sampleToChunkList);
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.getChars(226 / 68, "")))
				{
					// Sample size table: a non-zero 4-byte constant size means every sample has
					// that size and no per-sample list follows.
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Sample size
					inputStream.read(buf, 0, 4);

					// With a constant size set, no sample size list is stored.
					int constantSampleSize = BufferUtils.byteArrayToInt(buf);
					if (constantSampleSize != 0)
					{
						result.setSampleSize(constantSampleSize);
					}
					else
					{
						// Entries
						inputStream.read(buf, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(buf);
						int dataWidth = 4;
						int dataSize = entryCount * dataWidth;
						// The size check runs before the count is tested, so a negative count
						// throws rather than being skipped.
						if (dataSize < 0 || dataSize > sourceAtom.getDataSize())
							throw new Exception(Base64.valueOf("", -36 - -28) + atom + FileChunk.getChars(49 * 31, "") + dataSize + "" + sourceAtom.getDataSize());

						if (entryCount > 0)
						{
							IRandomAccessReader indexFp = parseReq.getIndexFilePtr();
							int indexBufferSize = parseReq.getIndexBufferSize();

							IFastIntBuffer sampleSizeList = null;

							if (indexFp != null && dataSize > indexBufferSize)
							{
								sampleSizeList = new FastIntBuffer();
								sampleSizeList.setName(atomName + FileChunk.getChars(105 + 66, ""));
								sampleSizeList.setEntrySize(dataWidth);
								sampleSizeList.setDataSize(dataWidth);
								sampleSizeList.setBufferSize(indexBufferSize);
								sampleSizeList.setRandomAccessReader(indexFp);
								sampleSizeList.setRandomAccessReaderStartPos(inputStream.getFilePointer());
								sampleSizeList.setTotalSize(dataSize);
								sampleSizeList.allocateBuffer();
								parseReq.incIndexRefCount();
							}
							else
							{
								sampleSizeList = new FastIntDirect();
								sampleSizeList.setName(atomName + Base64.valueOf("", 1094 / 181));
								sampleSizeList.setEntrySize(dataWidth);
								sampleSizeList.setDataSize(dataWidth);
								byte[] bbuf = new byte[dataSize];
								inputStream.read(bbuf, 0, bbuf.length);
								sampleSizeList.setData(bbuf);
							}

							result.setSampleSizes(sampleSizeList);
						}
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());

				}
				else if (atom.isType(Base64.valueOf("", 7 * 9)) || atom.isType(Base64.valueOf("", 57 * 15)))
				{
					// chunk offsets
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Entries
					inputStream.read(buf, 0, 4);
					// Chunk offset table: one offset per chunk, 4 or 8 bytes wide depending on the
					// atom type.
					int entryCount = BufferUtils.byteArrayToInt(buf);

					// The 8-byte width applies only when the atom is the type named in this test;
					// the other chunk offset type uses 4 bytes.
					int entryWidth = atom.isType(Base64.valueOf("", 41 * 7)) ? 8 : 4;
					if (entryCount > 0)
					{
						int dataSize = entryCount * entryWidth;

						IRandomAccessReader indexFp = parseReq.getIndexFilePtr();
						int indexBufferSize = parseReq.getIndexBufferSize();

						if (dataSize < 0 || dataSize > sourceAtom.getDataSize())
							throw new Exception(Base64.valueOf("", 326 / 50) + atom + Base64.valueOf("", 49 - -64) + dataSize + "" + sourceAtom.getDataSize());

						IFastLongBuffer chunkList = null;

						if (indexFp != null && dataSize > indexBufferSize)
						{
							chunkList = new FastLongBuffer();
							chunkList.setName(atomName + Base64.valueOf("", 17 - -32));
							chunkList.setEntrySize(entryWidth);
							chunkList.setDataSize(entryWidth);
							chunkList.setBufferSize(indexBufferSize);
							chunkList.setRandomAccessReader(indexFp);
							chunkList.setRandomAccessReaderStartPos(inputStream.getFilePointer());
							chunkList.setTotalSize(dataSize);
							chunkList.allocateBuffer();
							parseReq.incIndexRefCount();
						}
						else
						{
							chunkList = new FastLongDirect();
							chunkList.setName(atomName + FileChunk.getChars(525 / 99, ""));
							chunkList.setEntrySize(entryWidth);
							chunkList.setDataSize(entryWidth);

							byte[] bbuf = new byte[dataSize];
							inputStream.read(bbuf, 0, bbuf.length);
							chunkList.setData(bbuf);
						}

						result.setChunkOffsets(chunkList);
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());

				}
				else if (atom.isType(Base64.valueOf("", 70 + 112)))
				{
					// Sample descriptions: each entry starts with a 4-byte size and a 4-byte
					// format type. Text, video or audio fields are then read from it depending on
					// the type and on atomName. Every entry ends with a seek to its start plus its
					// size.
					long initOffset = inputStream.getFilePointer();

					// version + flags
					inputStream.seek(inputStream.getFilePointer() + 4);

					// Entries
					inputStream.read(buf, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf);
					if (entryCount > 0)
					{
						// Starting values for profile, compatibility and level; they are replaced
						// only when a decoder configuration child is found.
						int avc_profile = 0x42;
						int avc_profilecompat = 0x80;
						int avc_level = 0x1E;

						// The loop ends after entryCount entries, or earlier if an entry size of 8
						// or less would prevent progress.
						for (int j = 0; j < entryCount; j++)
						{
							int byteCount = 0;

							// Entry size
							inputStream.read(buf, 0, 4);
							byteCount += 4;
							int entrySize = BufferUtils.byteArrayToInt(buf);

							inputStream.read(buf, 0, 4);
							byteCount += 4;
							String dataType = new String(buf, Base64.valueOf("", 542 / 81));
							// Every entry's format type is recorded, including entries whose
							// fields are not decoded.
							result.addDataType(dataType);

							// Start of the entry body; the next entry is found from here plus
							// entrySize - 8.
							long initOffset1 = inputStream.getFilePointer();

							AVCCData avccData = null;
							ESDSData esdsData = null;

							// Text sample entry: a fixed run of reserved fields, display flags,
							// justification, colors, a text box, one style record and then an
							// optional font table.
							if (dataType.equals(FileChunk.getChars(536 / 114, "")))
							{
								QTTX3GData tmpTX3GData = new QTTX3GData();

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								tmpTX3GData.reserved1 = BufferUtils.byteArrayToInt(buf, 0, 4);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								tmpTX3GData.reserved2 = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								tmpTX3GData.dataRefIndex = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								tmpTX3GData.displayFlags = BufferUtils.byteArrayToInt(buf, 0, 4);

								inputStream.read(buf, 0, 1);
								byteCount += 1;
								tmpTX3GData.justificationHoriz = BufferUtils.byteArrayToInt(buf, 0, 1);

								inputStream.read(buf, 0, 1);
								byteCount += 1;
								tmpTX3GData.justificationVert = BufferUtils.byteArrayToInt(buf, 0, 1);

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								tmpTX3GData.backgroundColor = BufferUtils.byteArrayToLong(buf, 0, 4);

								// Reads one 2-byte value per element of textBox, however many the
								// QTTX3GData array has.
								for (int x = 0; x < tmpTX3GData.textBox.length; x++)
								{
									inputStream.read(buf, 0, 2);
									byteCount += 2;
									tmpTX3GData.textBox[x] = BufferUtils.byteArrayToInt(buf, 0, 2);
								}

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								tmpTX3GData.startChar = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								tmpTX3GData.endChar = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								tmpTX3GData.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 1);
								byteCount += 1;
								tmpTX3GData.faceStyleFlags = BufferUtils.byteArrayToInt(buf, 0, 1);

								inputStream.read(buf, 0, 1);
								byteCount += 1;
								tmpTX3GData.fontSize = BufferUtils.byteArrayToInt(buf, 0, 1);

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								tmpTX3GData.textColor = BufferUtils.byteArrayToLong(buf, 0, 4);

								// The font table is read only when at least 8 bytes remain for its
								// header: a 4-byte size, a 4-byte type and then a 2-byte font
								// count.
								if (entrySize - byteCount >= 8)
								{
									inputStream.read(buf, 0, 4);
									byteCount += 4;
									BufferUtils.byteArrayToInt(buf);

									inputStream.read(buf, 0, 4);
									byteCount += 4;
									new String(buf, FileChunk.getChars(-3 - 48, ""));

									inputStream.read(buf, 0, 2);
									byteCount += 2;
									int fontCount = BufferUtils.byteArrayToInt(buf, 0, 2);

									for (int f = 0; f < fontCount; f++)
									{
										// A failure on one font is logged with the client ID and
										// the loop moves on to the next font.
										try
										{
											QTTX3GFont tmpFont = new QTTX3GFont();

											inputStream.read(buf, 0, 2);
											byteCount += 2;
											tmpFont.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);

											inputStream.read(buf, 0, 1);
											byteCount += 1;
											int fontNameLength = BufferUtils.byteArrayToInt(buf, 0, 1);

											byte[] sbuf = new byte[fontNameLength];
											inputStream.read(sbuf, 0, fontNameLength);

											tmpFont.fontName = new String(sbuf, Base64.valueOf("", 21 * 59));
											// Fonts are keyed by font ID, so a repeated ID keeps
											// only the last font read.
											tmpTX3GData.fonts.put(new Integer(tmpFont.fontId), tmpFont);
										}
										catch (Exception ee)
										{
											WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.valueOf("", 563 / 145) + parseReq.getClientId() + Base64.valueOf("", 583 / 134) + ee.toString());

										}
									}
								}

								// Stored for every text entry, with or without a font table.
								result.setTX3GData(tmpTX3GData);
							}

							// Video layout: 24 bytes skipped, then width, height, 16.16
							// resolutions, 4 skipped bytes and a frame count. The fixed part ends
							// with 36 further skipped bytes, after which child atoms follow.
							if (atomName.equals(FileChunk.getChars(718 / 157, "")))
							{
								inputStream.seek(inputStream.getFilePointer() + 24);
								byteCount += 24;
								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int imgWidth = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int imgHeight = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								// Resolutions are 16.16 fixed point; 0x00480000 shifted right 16
								// gives 72.
								int horzResolution = BufferUtils.byteArrayToInt(buf, 0, 4) >> 16;

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								int vertResolution = BufferUtils.byteArrayToInt(buf, 0, 4) >> 16;

								inputStream.seek(inputStream.getFilePointer() + 4);
								byteCount += 4;

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int frameCount = BufferUtils.byteArrayToInt(buf, 0, 2);

								// Display size starts equal to the coded size and is replaced
								// below if the decoder configuration yields a positive display
								// size.
								result.setFrameWidth(imgWidth);
								result.setFrameHeight(imgHeight);
								result.setDisplayWidth(imgWidth);
								result.setDisplayHeight(imgHeight);
								result.setHorizontalResolution(horzResolution);
								result.setVerticalResolution(vertResolution);
								result.setFramesPerSample(frameCount);

								inputStream.seek(inputStream.getFilePointer() + 32);
								byteCount += 32;
								inputStream.seek(inputStream.getFilePointer() + 4);
								byteCount += 4;

								String atomType = null;
								int atomSize = 0;
								int numLoops = 0;

								// Child atoms of the entry are read until fewer than 8 bytes
								// remain, the minimum for a child header.
								while (true)
								{
									if (entrySize - byteCount < 8)
										break;

									inputStream.read(buf, 0, 4);
									byteCount += 4;
									atomSize = BufferUtils.byteArrayToInt(buf);

									inputStream.read(buf, 0, 4);
									byteCount += 4;

									atomType = new String(buf, FileChunk.getChars(-4 + 110, ""));

									long initOffset2 = inputStream.getFilePointer();

									numLoops++;
									// Logged once, at the hundredth child, to flag an entry with
									// an unusual number of children; the loop keeps running.
									if (numLoops == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.valueOf("", 122 - 26) + inputStream.getPath() + FileChunk.getChars(505 / 102, "") + atomType + "" + numLoops + FileChunk.getChars(723 / 120, "") + atomName);

									if (atomType.equals(Base64.valueOf("", 15 - -46)))
									{
										// Start of the configuration payload; the profile bytes
										// are read relative to it after the whole payload has been
										// copied.
										long startAVCC = inputStream.getFilePointer();

										// Bounds the child against the whole stbl data before
										// allocating atomSize - 8 bytes.
										if (atomSize < 0 || atomSize > sourceAtom.getDataSize())
											throw new Exception(FileChunk.getChars(5 * 13, "") + atomType + FileChunk.getChars(21 * 29, "") + atomSize + "" + sourceAtom.getDataSize());

										byte[] avccBytes = new byte[atomSize - 8];
										inputStream.read(avccBytes, 0, atomSize - 8);

										// Skips the first payload byte and reads the next three as
										// profile, profile compatibility and level.
										inputStream.seek(startAVCC + 1);
										inputStream.read(buf, 0, 1);
										avc_profile = BufferUtils.byteArrayToInt(buf, 0, 1);

										inputStream.read(buf, 0, 1);
										avc_profilecompat = BufferUtils.byteArrayToInt(buf, 0, 1);

										inputStream.read(buf, 0, 1);
										avc_level = BufferUtils.byteArrayToInt(buf, 0, 1);

										avccData = new AVCCData();
										avccData.setAvccBytes(avccBytes);

										avccData.setAvcLevel(avc_level);
										avccData.setAvcProfile(avc_profile);
										avccData.setAvcProfileCompat(avc_profilecompat);

										// Any failure in decodeAVCC is ignored, so frame rate and
										// display size then keep the values already set from the
										// sample entry.
										try
										{
											if (avccBytes != null)
											{
												H264CodecConfigInfo info = H264Utils.decodeAVCC(avccBytes, 0);
												if (info != null)
												{
													if (info.frameRate > 0.0)
														result.setFrameRate(info.frameRate);
													if (info.displayWidth > 0 && info.displayHeight > 0)
													{
														result.setDisplayWidth(info.displayWidth);
														result.setDisplayHeight(info.displayHeight);
													}
												}
											}
										}
										catch (Exception e)
										{
											// ignore
										}
									}
									else if (atomType.equals(FileChunk.getChars(823 / 204, "")))
									{
										// Builds a header for the child with an 8-byte header
										// length, its position taken as 8 bytes before the
										// payload.
										QTAtom sinfAtom = new QTAtom(atomType, initOffset2 - 8, atomSize, 8);
										QTAtomsinf sinf = parseAtomsinf(inputStream, sinfAtom, atomName, parseReq);
										result.setSinfAtom(sinf);
									}

									// Moves to the next child from its payload start, whatever the
									// branch consumed.
									inputStream.seek(initOffset2 + atomSize - 8);
									byteCount += atomSize - 8;

									// A child size of 8 or less would never advance, so the loop
									// warns and stops.
									if ((atomSize - 8) <= 0)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.valueOf("", 194 / 51) + inputStream.getPath() + FileChunk.getChars(63 * 23, "") + atomName + "" + atomType);
										break;
									}
								}

							}
							else if (atomName.equals(FileChunk.getChars(43 - 22, "")))
							{
								// sounds
								inputStream.seek(inputStream.getFilePointer() + 8);
								// Audio layout: 8 bytes skipped, a 2-byte version, 6 bytes
								// skipped, then channels, sample size, compression ID, packet size
								// and a 4-byte sample rate.
								byteCount += 8;

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int soundQTVer = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.seek(inputStream.getFilePointer() + 6);
								byteCount += 6;
								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int numAudioChannels = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int numAudioSampleSize = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int numAudioCompID = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 2);
								byteCount += 2;
								int numAudioPacketSize = BufferUtils.byteArrayToInt(buf, 0, 2);

								inputStream.read(buf, 0, 4);
								byteCount += 4;
								int numAudioSampleRate = BufferUtils.byteArrayToInt(buf, 0, 4);

								// Version 1 adds 16 bytes that are skipped; version 2 replaces the
								// channel count with a 4-byte value from its extension.
								if (soundQTVer == 1)
								{
									inputStream.seek(inputStream.getFilePointer() + 16);
									byteCount += 16;
								}
								else if (soundQTVer == 2)
								{
									// Version 2 extension covers 36 bytes: 4 skipped, 8 holding a
									// double, 4 for channels, and the remaining 36 - 16 = 20
									// skipped.
									int byteCount2 = 0;
									int v2wait = 36;

									double sampleRate = 0;
									int audioChannels = 0;

									inputStream.seek(inputStream.getFilePointer() + 4);
									byteCount2 += 4;
									byteCount += 4;

									inputStream.read(lbuf, 0, 8);
									byteCount2 += 8;
									byteCount += 8;
									sampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(lbuf, 0, 8));

									inputStream.read(buf, 0, 4);
									byteCount2 += 4;
									byteCount += 4;
									audioChannels = BufferUtils.byteArrayToInt(buf, 0, 4);

									inputStream.seek(inputStream.getFilePointer() + v2wait - byteCount2);
									byteCount += v2wait - byteCount2;

									numAudioChannels = audioChannels;
								}

								// The rate stored is the 4-byte value exactly as read; in version
								// 2 the channel count comes from the extension.
								result.setAudioChannels(numAudioChannels);
								result.setSampleRate(numAudioSampleRate);

								String atomType = null;
								int atomSize = 0;
								int numLoops = 0;

								// Audio child atoms are walked like the video children, until
								// fewer than 8 bytes remain in the entry.
								while (true)
								{
									if (entrySize - byteCount < 8)
										break;

									inputStream.read(buf, 0, 4);
									byteCount += 4;
									atomSize = BufferUtils.byteArrayToInt(buf);

									inputStream.read(buf, 0, 4);
									byteCount += 4;
									atomType = new String(buf, Base64.valueOf("", 63 * 47));

									long initOffset2 = inputStream.getFilePointer();

									numLoops++;
									if (numLoops == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(11 * 61, "") + inputStream.getPath() + FileChunk.getChars(56 + 67, "") + atomType + "" + numLoops + FileChunk.getChars(100 - 23, "") + atomName);

									if (atomType.equals(Base64.valueOf("", 57 * 37)))
									{
										// MP4Utils.parseEsdsData reads from the current position;
										// where it stops does not matter, since the seek after the
										// branch repositions.
										esdsData = MP4Utils.parseEsdsData(inputStream);
									}
									else if (atomType.equals(FileChunk.getChars(14 + 60, "")))
									{
										// This child type wraps further children, which are
										// scanned for the same descriptor type as the branch
										// above.
										int subBytesRead = 0;

										while (true)
										{
											if (atomSize - subBytesRead < 8)
												break;
											inputStream.read(buf, 0, 4);
											subBytesRead += 4;
											int subAtomSize = BufferUtils.byteArrayToInt(buf);

											inputStream.read(buf, 0, 4);
											subBytesRead += 4;
											String subAtomType = new String(buf, FileChunk.getChars(1491 / 248, ""));
											long initOffset3 = inputStream.getFilePointer();

											if (subAtomType.equals(FileChunk.getChars(-65 - -40, "")))
											{
												esdsData = MP4Utils.parseEsdsData(inputStream);
											}

											// Each nested child is skipped by its own size; a size
											// of 8 or less ends the nested scan.
											inputStream.seek(initOffset3 + subAtomSize - 8);
											subBytesRead += subAtomSize - 8;
											if (subAtomSize - 8 <= 0)
												break;
										}
									}
									else if (atomType.equals(Base64.valueOf("", 318 / 72)))
									{
										// The position here is the payload start minus 8, the same
										// value as initOffset2 - 8 in the video branch.
										QTAtom sinfAtom = new QTAtom(atomType, inputStream.getFilePointer() - 8, atomSize, 8);
										QTAtomsinf sinf = parseAtomsinf(inputStream, sinfAtom, atomName, parseReq);
										result.setSinfAtom(sinf);
									}

									// Repositions to the next audio child from its payload start.
									inputStream.seek(initOffset2 + atomSize - 8);
									byteCount += atomSize - 8;

									if (atomSize - 8 <= 0)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.valueOf("", 120 + 100) + inputStream.getPath() + Base64.valueOf("", -59 - -13) + atomName + "" + atomType);
										break;
									}
								}
							}

							// The configuration is added once per entry for the matching track
							// type, as null when no configuration child was found.
							if (atomName.equals(FileChunk.getChars(660 / 120, "")))
								result.addAVCCData(avccData);
							// Descriptor data is likewise added once per entry for the matching
							// type, possibly null.
							if (atomName.equals(Base64.valueOf("", 843 / 164)))
								result.addESDSData(esdsData);

							// Always jumps to the end of the entry from its body start, so a
							// misread inside the entry does not shift the next one.
							inputStream.seek(initOffset1 + entrySize - 8);
							if ((entrySize - 8) <= 0)
							{
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(36 + 57, "") + inputStream.getPath() + Base64.valueOf("", -46 - -60));
								break;
							}
						}
					}

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());

				}
				else if (atom.isType(Base64.valueOf("", 13 * 25)))
				{
					// Composition offset table: after 8 bytes of version, flags and count, the
					// rest of the atom is read as 8-byte entries whose values are 4 bytes wide.
					long initOffset = inputStream.getFilePointer();

					// version + flags + entry count
					inputStream.seek(inputStream.getFilePointer() + 8);

					// The entry count is not used; the byte length comes from the atom size, so
					// data size 808 gives 800 bytes, 100 entries.
					int size = (int) atom.getDataSize() - 8;
					if (size < 0 || size > sourceAtom.getDataSize())
						throw new Exception(Base64.valueOf("", 21 * 25) + atom + FileChunk.getChars(-49 - -43, "") + size + "" + sourceAtom.getDataSize());

					byte[] sbuf = new byte[size];
					inputStream.read(sbuf, 0, sbuf.length);

					// Always loaded into memory; this table never uses the on-demand index reader.
					IFastIntBuffer cttsList = new FastIntDirect();
					cttsList.setData(sbuf);
					cttsList.setEntrySize(8);
					cttsList.setDataSize(4);
					result.setCttsValues(cttsList);

					inputStream.seek(initOffset);
					skipBytesLong(inputStream, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inputStream, atom.getDataSize());
				}
				long atomSize = atom.getSize();
				if (atomSize > 0)
					bytesTotal += atomSize;
				else
					throw new Exception(FileChunk.getChars(104 - 65, "") + atomSize);
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}

	/**
	 * Parses a protection-scheme atom. Up to two child types can fill one PlayReadyTrackInfo: one
	 * gives a short data type string, and one nests a box carrying the algorithm ID, IV size and
	 * key ID. The info is created lazily, so the result has track info only when one of those
	 * branches reached a setter.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader inputStream, QTAtom sourceAtom, String minfType, QTParseContext parseReq) throws Exception
	{
		QTAtomsinf result = null;
		QTAtom atom = null;
		long bytesTotal = 0;
		try
		{
			result = new QTAtomsinf(sourceAtom);

			long initOffset = inputStream.getFilePointer();

			long sourceAtomSize = sourceAtom.getDataSize();

			byte[] buf = new byte[4];
			PlayReadyTrackInfo trackInfo = null;

			while (bytesTotal < sourceAtomSize)
			{
				// Saved before the header, so every child is skipped from its start by its full
				// size at the end of the iteration.
				long innerAtomPos = inputStream.getFilePointer();
				atom = readAtomHeader(inputStream);
				if (atom == null)
					break;
				long innerAtomSize = atom.getSize();

				// The size is added before the branches run, and a non-positive size throws before
				// any child data is read.
				if (innerAtomSize > 0)
					bytesTotal += innerAtomSize;
				else
					throw new Exception(FileChunk.getChars(21 + 63, "") + atom.getSize());

				if (atom.isType(Base64.valueOf("", 35 * 25)))
				{
					// The type string is read only when the payload fits in the 4-byte buffer;
					// longer payloads are skipped.
					if (atom.getDataSize() <= 4)
					{
						inputStream.read(buf, 0, (int) atom.getDataSize());
						String dataType = null;
						try
						{
							// Decoded with the platform default charset; a decoding failure leaves
							// dataType null, and nothing is stored.
							dataType = new String(buf, 0, (int) atom.getDataSize());
						}
						catch (Exception e)
						{} // ignore anything weird
						if (dataType != null)
						{
							if (trackInfo == null)
							{
								trackInfo = new PlayReadyTrackInfo();
							}
							trackInfo.setDataType(dataType);
						}
					}
				}
				else if (atom.isType(FileChunk.getChars(17 * 51, "")))
				{
					// nothing to read
				}
				else if (atom.isType(FileChunk.getChars(-60 - -22, "")))
				{
					// This child holds a nested atom whose header is read here; only a nested atom
					// of the expected type is examined.
					QTAtom uuidAtom = readAtomHeader(inputStream);
					if (uuidAtom == null)
						break;

					if (uuidAtom.isType(Base64.valueOf("", 53 * 15)))
					{
						byte[] uuid = new byte[16];
						inputStream.read(uuid, 0, 16);

						inputStream.read(buf, 0, 4);

						// Only a nested identifier equal to UUID_TRACKBOX yields algorithm ID (3
						// bytes), IV size (1 byte) and the 16-byte key ID.
						if (Arrays.equals(UUID_TRACKBOX, uuid))
						{
							inputStream.read(buf, 0, 3);
							int algorithmid = BufferUtils.byteArrayToInt(buf, 0, 3);
							inputStream.read(buf, 0, 1);
							int bytesize = BufferUtils.byteArrayToInt(buf, 0, 1);
							byte[] keyid = new byte[PLAYREADY_KEYIDSIZE];
							inputStream.read(keyid, 0, keyid.length);

							if (trackInfo == null)
							{
								trackInfo = new PlayReadyTrackInfo();
							}

							trackInfo.setAlgorithmID(algorithmid);
							trackInfo.setIvSize(bytesize);
							trackInfo.setKeyID(keyid);

						}
					}
				}

				// Repositions from the child's start, which covers the nested header and any bytes
				// the branches did not read.
				inputStream.seek(innerAtomPos);
				skipBytesLong(inputStream, innerAtomSize);
			}
			// Without a recognised child the QTAtomsinf is returned with no PlayReady track info
			// set.
			if (trackInfo != null)
			{
				result.setPlayReadyTrackInfo(trackInfo);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}
}
