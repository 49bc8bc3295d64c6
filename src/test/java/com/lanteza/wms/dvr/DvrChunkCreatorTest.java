/*
 * Exercises the DVR chunk format. A video packet holder carrying two encryptions feeds both the
 * converter and direct calls to DvrChunkCreator's atom writers. The bytes those writers produce
 * are parsed back into atoms, carried through a raw chunk holder's serialize and deserialize pair,
 * turned into AMF packets and read through a chunk reader over a byte array. writeDvrAtoms
 * computes the exact size of the two uuid atoms so that each writer's returned offset can be
 * checked against it. No state is shared between tests; each one builds its holders afresh.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import org.junit.Test;

/**
 * The DVR chunk format: DvrPacketConverter writes a chunk through DvrChunkCreator (stops at the first fragment box,
 * whose name is hidden), the two DVR uuid atoms it writes are read back by AtomDetailParser, a chunk crosses the
 * repeater as DvrRawChunksHolder carries it and is read by DvrChunkToAMFPacketParser and DvrChunkReaderUtils.
 */
public class DvrChunkCreatorTest
{
	/**
	 * Codec config attached to the video info; the AMF config packet built later must end with
	 * exactly these five bytes.
	 */
	private static final byte[] CONFIG = {1, 0x64, 0, 0x1f, (byte)0xff};

	/**
	 * Returns a new info on every call, so tests can compare parsed results with equals against a
	 * value no writer has touched.
	 */
	private static MediaCodecInfoVideo videoInfo()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setType(9);
		info.setCodecId(7);
		info.setVideoWidth(640);
		info.setVideoHeight(360);
		info.setCodecConfig(CONFIG);
		return info;
	}

	/**
	 * One packet of type 9 at timecode 1000 with a UTC time and two encryptions; the header test
	 * looks them up again with getEncryption(2) for the PlayReady key and getEncryption(1) for the
	 * AES entry.
	 */
	private static DvrPacketHolder videoHolder()
	{
		byte[] data = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(1000, 1000);
		// The 1000 and 90000 given here come back from the parsed header as packetStart and
		// packetStart90.
		DvrPacketHolder holder = new DvrPacketHolder(packet, 9, 7, false, 1000, 90000);
		holder.setUtcTimecode(1700000000000L);
		holder.setCodecInfo(videoInfo());
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setKeyId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		holder.addEncryption(key);
		CupertinoEncInfo aes = new CupertinoEncInfo(1, "key", new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6}, "http://localhost/key", null, null, false);
		aes.setEncIVBytes(new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4});
		holder.addEncryption(aes);
		return holder;
	}

	private static byte[] writeDvrAtoms(DvrPacketHolder holder)
	{
		// Serialized first because its length varies and determines the header atom's size.
		byte[] encryption = holder.getEncryptions().serialize();
		// Fixed part: 8 bytes of box header, 16 of uuid, a 4-byte field, four 8-byte and three
		// 4-byte fields, 72 bytes in all, followed by the encryption bytes.
		int headerSize = 8 + 16 + 4 + 8 * 4 + 4 * 3 + encryption.length;
		// Codec atom: 8 + 16 + 4 + 1 + 4 + 4 = 37 bytes before the serialized codec info.
		int codecSize = 8 + 16 + 4 + 1 + 4 + 4 + videoInfo().getSerializeSize();
		byte[] data = new byte[headerSize + codecSize];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		// Writes dvrStart 4000, duration 40 and bitrate 800000; the returned offset must equal the
		// computed header size, so the layout arithmetic above has to match the writer.
		int ptr = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, 0, ctx, holder, 4000, 40, 800000);
		assertEquals(headerSize, ptr);
		// The codec atom starts at the returned offset; reaching data.length shows the two atoms
		// fill the buffer exactly, which lets the parser find exactly two atoms.
		ptr = DvrChunkCreator.writeAtomUUIDCodecInfo(data, ptr, ctx, holder.getCodecInfo(), 9, 7);
		assertEquals(data.length, ptr);
		return data;
	}

	@Test
	public void chunkWritingStopsAtHiddenFragmentBoxName()
	{
		try
		{
			new DvrPacketConverter().createDvrVideoChunk(4000, 9, 40, videoHolder());
			fail("the chunk header cannot be written while the fragment box names are empty");
		}
		catch (NullPointerException e)
		{
			// the converter's header writer failed and left no header
		}

		// where it stops: the fragment boxes get empty names; the mfhd box keeps no type, closing the moof box fails
		byte[] data = new byte[64];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		// Each writer takes the current offset and returns the next free position, so the calls
		// are chained through ptr.
		int ptr = DvrChunkCreator.writeStartMOOF(data, 0, ctx);
		ptr = DvrChunkCreator.writeAtomMFHD(data, ptr, ctx, new MP4FragmentWriterMedia());
		assertEquals(8 + 8 + 4 + 4, ptr);
		// mfhd begins at offset 8, after the 8-byte moof start; its first four bytes hold its own
		// size, 16 = 24 - 8.
		assertEquals(16, BufferUtils.byteArrayToInt(data, 8, 4));
		assertArrayEquals(new byte[4], java.util.Arrays.copyOfRange(data, 12, 16));
		try
		{
			// The test expects IndexOutOfBoundsException here, with the context filled by the two
			// calls above.
			DvrChunkCreator.writeStopMOOF(data, ptr, ctx);
			fail("an empty box name cannot be written");
		}
		catch (IndexOutOfBoundsException e)
		{
		}
	}

	@Test
	public void dvrAtomsReadBackByAtomDetailParser()
	{
		DvrPacketHolder holder = videoHolder();
		// The buffer holds only the two written atoms, so the parsed list has exactly two entries.
		List<IAtom> atoms = new AtomBytesToTree().bytesToAtoms(writeDvrAtoms(holder)).getAtoms();
		assertEquals(2, atoms.size());

		// The payload begins with the header GUID constant, so this atom is the DVR header and not
		// the codec atom.
		assertTrue(BufferUtils.startsWith(atoms.get(0).getData(), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES));
		UUIDDvrHeaderData header = AtomDetailParser.parseUUIDDvrHeader(atoms.get(0));
		// The test passes no version; 3 is the value the writer records, so any change to it shows
		// up here.
		assertEquals(3, header.version);
		assertEquals(4000, header.dvrStart);
		// realStart is the holder's UTC timecode set in videoHolder.
		assertEquals(1700000000000L, header.realStart);
		assertEquals(1000, header.packetStart);
		assertEquals(90000, header.packetStart90);
		assertEquals(40, header.duration);
		assertEquals(800000, header.bitrate);
		assertEquals(2, header.encrypts.size());
		assertArrayEquals(((PlayReadyKeyInfo)holder.getEncryptions().getEncryption(2)).getKeyId(), ((PlayReadyKeyInfo)header.encrypts.getEncryption(2)).getKeyId());
		// The AES entry is compared field by field, including its key and IV bytes; it was built
		// without PlayReady info, and none comes back.
		CupertinoEncInfo sent = (CupertinoEncInfo)holder.getEncryptions().getEncryption(1);
		CupertinoEncInfo read = (CupertinoEncInfo)header.encrypts.getEncryption(1);
		assertEquals(sent.getEncMethod(), read.getEncMethod());
		assertEquals(sent.getEncKey(), read.getEncKey());
		assertEquals(sent.getEncUrl(), read.getEncUrl());
		assertArrayEquals(sent.getEncKeyBytes(), read.getEncKeyBytes());
		assertArrayEquals(sent.getEncIVBytes(), read.getEncIVBytes());
		assertNull(read.getPlayReadyKeyInfo());

		assertTrue(BufferUtils.startsWith(atoms.get(1).getData(), DvrChunkCreator.CODEC_INFO_GUID_BYTES));
		UUIDCodecInfoData codec = AtomDetailParser.parseUUIDCodecAtom(atoms.get(1));
		assertEquals(9, codec.type);
		assertEquals(7, codec.codec);
		// Compared with equals against a fresh videoInfo, so every field written into the codec
		// atom must survive the read.
		assertTrue(videoInfo().equals((MediaCodecInfoVideo)codec.codecInfo));

		// a chunk without encryptions writes an empty encryption block, read back as none
		DvrPacketHolder plain = new DvrPacketHolder(null, 9, 7, false, 1000, 90000);
		// Sized from the same formula with no encryption bytes, 72 in all; the writer's returned
		// offset has to match it.
		byte[] data = new byte[8 + 16 + 4 + 8 * 4 + 4 * 3];
		assertEquals(data.length, DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, 0, new MP4FragmentWriterContext(), plain, 0, 40, 0));
		// bytesToAtom parses one atom; encrypts comes back null, not as an empty collection.
		assertNull(AtomDetailParser.parseUUIDDvrHeader(new AtomBytesToTree().bytesToAtom(data)).encrypts);
	}

	@Test
	public void chunkCrossesRepeaterAndIsParsedFromItsValues()
	{
		DvrPacketHolder holder = videoHolder();
		// The chunk's fields repeat values written into its bytes (DVR start 4000, duration 40),
		// so the copy can be checked against either.
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setUtcStart(1700000000000L);
		chunk.setPacketStart(1000);
		chunk.setDuration(40);
		chunk.setEncrypts(holder.getEncryptions());
		chunk.setMediaInfoVideo(videoInfo());
		chunk.setBytes(writeDvrAtoms(holder));

		DvrRawChunksHolder sent = new DvrRawChunksHolder();
		// Built with type 9 and index 3, which getType and getIndex return after the round trip.
		sent.addChunk(new DvrRawChunkBlock(9, 3, chunk));
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		// Serialized on one holder and deserialized into a new one, as the two ends of the
		// repeater would do.
		received.deserialize(sent.serialize());
		assertEquals(1, received.getNumberChunks());
		DvrRawChunkBlock block = received.getBlockList().get(0);
		assertEquals(3, block.getIndex());
		assertEquals(9, block.getType());
		DvrChunk copy = block.getChunk();
		assertEquals(4000, copy.getDvrStart());
		assertArrayEquals(chunk.getBytes(), copy.getBytes());
		assertTrue(videoInfo().equals(copy.getMediaInfoVideo()));
		// No audio info was set, and none appears after the round trip.
		assertNull(copy.getMediaInfoAudio());

		// the bytes hold no fragment (the writer stops before it), so the packets come from the chunk's values:
		// the codec config packet only, at the chunk's DVR start plus the offset
		List<AMFPacket> packets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(copy, 500);
		assertEquals(1, packets.size());
		AMFPacket config = packets.get(0);
		assertEquals(9, config.getType());
		// The offset 500 is added to the chunk's DVR start: 4000 + 500 = 4500.
		assertEquals(4500, config.getAbsTimecode());
		byte[] expected = {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1f, (byte)0xff};
		// Five leading bytes, 0x17 then four zeros, followed by the five CONFIG bytes unchanged.
		assertArrayEquals(expected, config.getData());
		assertTrue(DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(copy).isEmpty());
	}

	/**
	 * Reader over a fixed array: length reports the full size, but each read copies at most
	 * readLimit bytes, always from the start of the array, so a limit below the length gives a
	 * short read.
	 */
	private static IDvrChunkReader reader(final byte[] data, final int readLimit)
	{
		return new IDvrChunkReader()
		{
			public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunk)
			{
			}

			public String getMediaName()
			{
				return "chunk";
			}

			public void open()
			{
			}

			public long length()
			{
				return data.length;
			}

			public int read(byte[] buffer, int offset, int len)
			{
				int count = Math.min(len, readLimit);
				System.arraycopy(data, 0, buffer, offset, count);
				return count;
			}

			public void close()
			{
			}
		};
	}

	@Test
	public void chunkReaderKeepsBytesButFindsNoFragmentUnderHiddenName()
	{
		byte[] data = writeDvrAtoms(videoHolder());
		// With the limit equal to the length, the whole chunk comes back in a single read.
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(reader(data, data.length));
		assertNotNull(chunk);
		assertArrayEquals(data, chunk.getBytes());
		// the fragment box is looked up by an empty name: no header values are taken
		assertEquals(0, chunk.getDvrStart());
		assertNull(chunk.getMediaInfoVideo());

		// a short read gives no chunk
		assertNull(DvrChunkReaderUtils.retrieveChunk(reader(data, data.length - 1)));
		// A null reader gives null, not an exception.
		assertNull(DvrChunkReaderUtils.retrieveChunk((IDvrChunkReader)null));
	}
}
