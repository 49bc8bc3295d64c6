package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.MP4Utils;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.VHost;

public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] ints(int... values)
	{
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], b, i * 4, 4);
		return b;
	}

	// sample tables as QTUtils keeps them: stts and ctts two ints an entry, stsc three, stsz and stco and stss one
	static FastIntDirect intTable(int fields, int... values)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(4 * fields);
		table.setDataSize(4);
		table.setData(ints(values));
		return table;
	}

	static FastLongDirect longTable(int... values)
	{
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(ints(values));
		return table;
	}

	static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtomminf minf = new QTAtomminf(new QTAtom("", 0, 0, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("", 0, 0, 8));
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("", 0, 0, 8));
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// video at 600 units a second: 10 samples of 20 then 40 units, key frames 0, 5 and 8, chunks of 3, 3, 2, 2 samples (the last two with sample description 2)
	static QTAtomtrak videoTrack()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(intTable(2, 4, 20, 6, 40));
		stbl.setSyncSamples(longTable(1, 6, 9));
		stbl.setSampleToChunk(intTable(3, 1, 3, 1, 3, 2, 2));
		stbl.setSampleSizes(intTable(1, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109));
		stbl.setChunkOffsets(longTable(1000, 2000, 3000, 4000));
		stbl.setCttsValues(intTable(2, 1, 0, 2, 40, 7, 20));
		return track(600, stbl);
	}

	// audio at 48000: 20 samples of 1024, constant size 200, 4 chunks of 5, no sync table
	static QTAtomtrak audioTrack()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(intTable(2, 20, 1024));
		stbl.setSampleToChunk(intTable(3, 1, 5, 1));
		stbl.setSampleSize(200);
		stbl.setChunkOffsets(longTable(1500, 2500, 3500, 4500));
		return track(48000, stbl);
	}

	static MediaReaderH264 reader(int cursorType)
	{
		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = new QTMediaContainer("", 0, 0, 0);
		reader.cursor = new H264Cursor(videoTrack(), audioTrack(), null, cursorType);
		return reader;
	}

	@Test
	public void seekFindsKeyFramesThroughSampleTables()
	{
		MediaReaderH264 reader = reader(2);

		// 300 ms: video sample 6 (266.7 ms); key frame before is 5 (200 ms), after is 8 (400 ms), nearest is 5
		PlaylistSeekResult result = reader.seek(300, 1);
		H264StreamPosition pos = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(5, pos.getVideoSample());
		// audio sample 9 starts at 192 ms, before the key frame: the next one (213 ms) is taken
		assertEquals(10, pos.getAudioSample());
		assertEquals(200, result.getResultVideoTimecode());
		// plain position: video 6 at 267 ms, audio 14 at 299 ms
		H264StreamPosition plain = (H264StreamPosition)result.getStreamPos();
		assertEquals(6, plain.getVideoSample());
		assertEquals(14, plain.getAudioSample());
		assertEquals(267, result.getResultTimecode());

		assertEquals(8, ((H264StreamPosition)reader.seek(300, 2).getVideoStreamPos()).getVideoSample());
		assertEquals(5, ((H264StreamPosition)reader.seek(300, 3).getVideoStreamPos()).getVideoSample());
		assertEquals(8, ((H264StreamPosition)reader.seek(350, 3).getVideoStreamPos()).getVideoSample());

		// before the start and past the end
		assertEquals(0, ((H264StreamPosition)reader.seek(-50, 2).getVideoStreamPos()).getVideoSample());
		result = reader.seek(60000, 1);
		assertEquals(8, ((H264StreamPosition)result.getVideoStreamPos()).getVideoSample());
		assertEquals(9, ((H264StreamPosition)result.getStreamPos()).getVideoSample());
		assertEquals(19, ((H264StreamPosition)result.getStreamPos()).getAudioSample());
	}

	// type, sample, file position, size, key frame, sample description, composition offset (ms) of each sample in play order
	static List<long[]> walk(MediaReaderH264 reader)
	{
		List<long[]> samples = new ArrayList<long[]>();
		H264Cursor cursor = reader.cursor;
		while (!cursor.isAtEnd())
		{
			samples.add(new long[] { cursor.getCurrentType(), cursor.getSample(), cursor.getFileLoc(), cursor.getSize(), cursor.isKeyFrame() ? 1 : 0, cursor.getSampleDesc(), cursor.getCTTSMillis(), cursor.getTimeMillis() });
			cursor.moveNextSample();
		}
		return samples;
	}

	@Test
	public void playOrderFromSampleToChunkAndSizeTables()
	{
		MediaReaderH264 reader = reader(2);
		reader.setStreamPosition(new H264StreamPosition(10, 5, -1));
		List<long[]> samples = walk(reader);

		assertEquals(5 + 10, samples.size());
		// video 5 (200 ms) comes before audio 10 (213 ms); 5 is the last sample of chunk 2
		assertArrayEquals(new long[] { 9, 5, 2000 + 103 + 104, 105, 1, 0, 33, 200 }, samples.get(0));
		assertArrayEquals(new long[] { 8, 10, 3500, 200, 1, 0, 0, 213 }, samples.get(1));
		assertArrayEquals(new long[] { 8, 11, 3700, 200, 1, 0, 0, 235 }, samples.get(2));

		List<long[]> video = new ArrayList<long[]>();
		long lastTime = -1;
		for (long[] s : samples)
		{
			assertTrue(s[7] >= lastTime);
			lastTime = s[7];
			if (s[0] == 9)
				video.add(s);
		}
		// chunk 3 holds 6 and 7, chunk 4 8 and 9, both with the second sample description
		assertArrayEquals(new long[] { 9, 6, 3000, 106, 0, 1, 33, 267 }, video.get(1));
		assertArrayEquals(new long[] { 9, 7, 3106, 107, 0, 1, 34, 333 }, video.get(2));
		assertArrayEquals(new long[] { 9, 8, 4000, 108, 1, 1, 33, 400 }, video.get(3));
		assertArrayEquals(new long[] { 9, 9, 4108, 109, 0, 1, 33, 467 }, video.get(4));

		// stepping from sample to sample gives what computing each sample from the tables gives
		MediaReaderH264 direct = reader(1);
		direct.setStreamPosition(new H264StreamPosition(0, 0, -1));
		reader.rewind();
		List<long[]> stepped = walk(reader);
		List<long[]> computed = walk(direct);
		assertEquals(30, stepped.size());
		for (int i = 0; i < stepped.size(); i++)
			assertArrayEquals("sample " + i, computed.get(i), stepped.get(i));
		assertArrayEquals(new long[] { 8, 1, 1700, 200, 1, 0, 0, 21 }, stepped.get(2));
		assertArrayEquals(new long[] { 9, 1, 1100, 101, 0, 0, 67, 33 }, stepped.get(3));
	}

	@Test
	public void streamPositionsAtTheEnds()
	{
		MediaReaderH264 reader = reader(2);
		H264StreamPosition end = new H264StreamPosition(25, 10, -1);
		reader.setStreamPosition(end);
		assertTrue(reader.cursor.isAtEnd());
		H264StreamPosition pos = (H264StreamPosition)reader.getStreamPosition();
		assertEquals(10, pos.getVideoSample());
		assertEquals(20, pos.getAudioSample());
		assertEquals(-1, pos.getDataSample());

		// a track with empty tables has no samples: the reader plays the other one
		QTAtomstbl empty = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		reader.cursor = new H264Cursor(track(600, empty), audioTrack(), null, 2);
		assertEquals(0, reader.cursor.getVideoSampleCount());
		PlaylistSeekResult result = reader.seek(100, 1);
		assertEquals(-1, ((H264StreamPosition)result.getVideoStreamPos()).getVideoSample());
		assertEquals(4, ((H264StreamPosition)result.getStreamPos()).getAudioSample());
		assertEquals(85, result.getResultTimecode());
		assertEquals(8, reader.cursor.getCurrentType());
	}

	// timecode in the chunk header of a packet written to the stream
	static int chunkTimecode(byte[] chunk)
	{
		return ((chunk[1] & 0xff) << 16) | ((chunk[2] & 0xff) << 8) | (chunk[3] & 0xff);
	}

	@Test
	public void videoConfigPacketCarriesTheTimecodeOfItsFrame()
	{
		MediaReaderH264 reader = new MediaReaderH264();
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		PlaylistCursor cursor = new PlaylistCursor();
		AMFObj video = new AMFObj(6, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] config = { 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff };

		// first packet of play with an absolute start of 500 ms: the caller then sends the frame 0 ms after it
		reader.sendVideoTrakData(500, true, stream, out, video, cursor, null, null, new long[8], false, config);
		byte[] chunk = out.toByteArray();
		assertEquals(0, chunk[0] & 0xc0);
		assertEquals(500, chunkTimecode(chunk));
		assertEquals(23, chunk[12]);

		// a later change of sample description 40 ms after the last frame
		out.reset();
		reader.sendVideoTrakData(40, false, stream, out, video, cursor, null, null, new long[8], false, config);
		chunk = out.toByteArray();
		assertEquals(0x40, chunk[0] & 0xc0);
		assertEquals(40, chunkTimecode(chunk));
	}

	static class BytesReader extends RandomAccessReaderBase
	{
		private byte[] data;

		BytesReader(byte[] data)
		{
			this.data = data;
		}

		public void open()
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public int read(byte[] buf, int off, int len)
		{
			int count = (int)Math.min(len, data.length - pos);
			if (count <= 0)
				return -1;
			System.arraycopy(data, (int)pos, buf, off, count);
			pos += count;
			return count;
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public long length()
		{
			return data.length;
		}
	}

	// an esds atom's body: version and flags, the ES descriptor, the decoder config descriptor (AAC, audio stream),
	// then the decoder specific info descriptor with the given expandable length and two bytes of AAC config
	static byte[] esds(int... specLength)
	{
		byte[] head = { 0, 0, 0, 0, 3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, (byte)0xfa, 0, 0, 0, (byte)0xfa, 0, 5 };
		byte[] esds = new byte[head.length + specLength.length + 2];
		System.arraycopy(head, 0, esds, 0, head.length);
		for (int i = 0; i < specLength.length; i++)
			esds[head.length + i] = (byte)specLength[i];
		esds[esds.length - 2] = 0x12;
		esds[esds.length - 1] = 0x10;
		return esds;
	}

	static ESDSData parseEsds(byte[] esds) throws Exception
	{
		Method parse = MP4Utils.class.getDeclaredMethod("parseEsdsData", IRandomAccessReader.class);
		parse.setAccessible(true);
		return (ESDSData)parse.invoke(null, new BytesReader(esds));
	}

	@Test
	public void esdsSpecDataLengthWithinTheFile() throws Exception
	{
		ESDSData esds = parseEsds(esds(2));
		assertEquals(0x40, esds.objecType);
		assertEquals(0x15, esds.streamType);
		assertEquals(0xfa00, esds.avgBitRate);
		assertArrayEquals(new byte[] { 0x12, 0x10 }, esds.getSpecData());

		// a length of 1 MB (0xc0 0x80 0x00) where two bytes remain is malformed: no spec data is read
		esds = parseEsds(esds(0xc0, 0x80, 0x00));
		assertEquals(0x40, esds.objecType);
		assertNull(esds.getSpecData());
	}

	// ftyp and an empty moov
	static final byte[] MP4 = { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'o', 'o', 'v' };

	@Test
	public void vhostReaderListCreatesTheMP4ReaderThatStopsBeforeTheFile() throws Exception
	{
		VHost vhost = new VHost("_test");
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4", item);
		IApplicationInstance appInstance = MediaTestSupport.appInstance(vhost, tmp);
		String storage = appInstance.getStreamStoragePath();
		Files.write(new File(storage, "clip.mp4").toPath(), MP4);

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "MP4");
		assertTrue(reader instanceof MediaReaderH264);
		assertNull(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mov"));

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("clip", "mp4");
		reader.init(appInstance, stream, "mp4", storage, "clip");
		assertEquals("mp4", reader.getMediaExtension());

		// the default file reader class is a hidden string: no file reader is made, so the file is never opened
		try
		{
			reader.open(storage, "clip");
			fail();
		}
		catch (NullPointerException e)
		{
		}
		assertFalse(reader.isOpen());
		assertEquals(0, reader.getDuration());
		assertEquals(0, reader.getLength());

		// given the file bytes, the atom parser stops at the first atom header: its type is decoded with a hidden charset name
		BytesReader file = new BytesReader(MP4);
		QTParseContext context = new QTParseContext();
		context.setIndexFilePtr(file);
		try
		{
			QTUtils.parseQTMediaContainer(file, file.length(), context);
			fail();
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
}
