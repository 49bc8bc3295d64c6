/*
 * Reads the descriptor chain that follows an esds header from a random-access reader into an
 * ESDSData. parseEsdsData skips past fixed header bytes, then reads descriptors in order, each
 * with a one-byte tag and a variable-length size. From them it fills the decoder configuration
 * fields and the optional specific data. The reader's position is shared state, so each skip and
 * read must happen in the order shown. Errors are printed, and the result may be only partly
 * filled.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int	MP4_TAG_ESDS_DESCRIPTOR	= 3;
	public static final int	MP4_TAG_CONFIG_DESCRIPTOR	= 4;
	public static final int	MP4_TAG_SPEC_DESCRIPTOR	= 5;

	static int readExpandableLength(IRandomAccessReader fis, byte[] b)
	{
		int val = 0;
		// At most four length bytes are consumed; if the fourth byte still has its high bit set,
		// the value built so far is returned.
		int rc = 4;

		try
		{
			int i = 0;
			do
			{
				if (rc-- == 0)
					return val;

				fis.read(b, 0, 1);
				i = BufferUtils.byteArrayToInt(b, 0, 1);
				// Each byte adds seven bits, and a set high bit means another byte follows; for
				// example 0x81 0x10 gives (1 << 7) | 0x10 = 144.
				val = (val << 7) | (i & 0x7f);
			} while ((i & 0x80) != 0);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.valueOf("", 27 * 5) + ex.toString());
		}

		return val;
	}

	static MP4Descriptor readDescriptorHeader(IRandomAccessReader fis, byte[] b)
	{
		// Stays null if a read throws, so the caller's tag check fails and parseEsdsData's catch
		// handles it.
		MP4Descriptor rc = null;
		try
		{
			fis.read(b, 0, 1);
			int tag = BufferUtils.byteArrayToInt(b, 0, 1);
			int len = readExpandableLength(fis, b);
			rc = new MP4Descriptor(tag, len);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.valueOf("", -47 - 26) + ex.toString());
		}
		return rc;
	}

	static class MP4Descriptor
	{
		public int	tag;
		public int	len;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = 0;
			this.len = 0;

			this.tag = tag;
			this.len = len;
		}
	}

	static ESDSData parseEsdsData(IRandomAccessReader reader)
	{
		ESDSData rc = new ESDSData();
		byte[] b = new byte[4];

		try
		{
			// Skips the four bytes that precede the first descriptor header.
			reader.seek(reader.getFilePointer() + 4);
			MP4Descriptor descr = MP4Utils.readDescriptorHeader(reader, b);
			if (descr.tag == MP4_TAG_ESDS_DESCRIPTOR)
				reader.seek(reader.getFilePointer() + 3);
			else
				reader.seek(reader.getFilePointer() + 2);

			descr = MP4Utils.readDescriptorHeader(reader, b);
			if (descr.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				reader.read(b, 0, 1);
				rc.objecType = BufferUtils.byteArrayToInt(b, 0, 1);
				reader.read(b, 0, 1);
				rc.streamType = BufferUtils.byteArrayToInt(b, 0, 1);
				// The buffer size field is three bytes wide, so only b[0..2] are filled.
				reader.read(b, 0, 3);
				rc.bufferSize = BufferUtils.byteArrayToInt(b, 0, 3);
				reader.read(b, 0, 4);
				rc.maxBitRate = BufferUtils.byteArrayToInt(b);
				reader.read(b, 0, 4);
				rc.avgBitRate = BufferUtils.byteArrayToInt(b);

				descr = MP4Utils.readDescriptorHeader(reader, b);
				// Allocates specData only when the declared length fits in the bytes left in the
				// reader.
				if (descr.tag == MP4_TAG_SPEC_DESCRIPTOR && descr.len > 0 && descr.len <= reader.length() - reader.getFilePointer())
				{
					rc.specData = new byte[descr.len];
					reader.read(rc.specData, 0, descr.len);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.getChars(-18 - -17, "") + ex.toString());
		}

		return rc;
	}
}
