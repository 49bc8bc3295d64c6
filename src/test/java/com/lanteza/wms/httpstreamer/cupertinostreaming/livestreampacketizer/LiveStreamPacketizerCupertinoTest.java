package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static com.lanteza.util.BytesTestSupport.concat;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.AVCC;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.PPS;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.SPS;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerCupertinoTest
{
	// AAC LC, 44100 Hz, 2 channels
	private static final byte[] AAC_CONFIG = bytes(0xaf, 0x00, 0x12, 0x10);
	private static final byte[] AAC_RAW = bytes(0x21, 0x10, 0x04, 0x60, 0x8c, 0x1c);

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private MediaStreamLiveAbstract stream = null;

	// the packetizer as the application's stream map creates it from the packetizer list, fed by a published stream;
	// the host's home (where the application makes its folders) lies in a temporary folder
	private LiveStreamPacketizerCupertino createPacketizer(int videoCodecId)
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = VHostTestSupport.tempHomeVHost("cupertinotest", home);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerTestSupport.addPacketizer(vhost, "cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class);
		stream = HTTPStreamerTestSupport.publishedStream(appInstance, videoCodecId);
		return (LiveStreamPacketizerCupertino)HTTPStreamerTestSupport.startPacketizer(appInstance, "cupertinostreamingpacketizer", stream);
	}

	@Test
	public void chunkIsTransportStreamWithTablesCountersAndTimestamps()
	{
		LiveStreamPacketizerCupertino packetizer = createPacketizer(7);
		feedFirstChunk(packetizer);

		byte[] ts = chunkBytes(packetizer, 1);
		checkPackets(ts);

		// PAT: program 1 in PID 0x1000, section CRC
		assertEquals(0x0000, pid(ts, 0));
		assertEquals(0, ts[4]);
		assertEquals(0x00, ts[5]);
		assertEquals(0, crc32(ts, 5, sectionLength(ts, 5) + 3));
		int pmtPid = ((ts[5 + 10] & 0x1f) << 8) | (ts[5 + 11] & 0xff);
		assertEquals(0x1000, pmtPid);

		// PMT: PCR on the video PID, H.264 and AAC streams, section CRC
		int pmt = 188;
		assertEquals(pmtPid, pid(ts, pmt));
		assertEquals(0x02, ts[pmt + 5]);
		assertEquals(0, crc32(ts, pmt + 5, sectionLength(ts, pmt + 5) + 3));
		assertEquals(0x100, ((ts[pmt + 13] & 0x1f) << 8) | (ts[pmt + 14] & 0xff));
		List<String> streams = pmtStreams(ts, pmt + 5);
		assertTrue(streams.toString(), streams.contains("1b:100"));
		assertTrue(streams.toString(), streams.contains("f:101"));

		// key frame: random access and PCR in the first packet, PTS only, delimiter and parameter sets before the slice
		int keyStart = packetOfPES(ts, 0x100, 0);
		assertEquals(0x30, ts[keyStart + 3] & 0x30);
		assertEquals(0x50, ts[keyStart + 5] & 0x50);
		assertEquals(1000L * 90, pcrBase(ts, keyStart));
		byte[] keyPES = pes(ts, 0x100, 0);
		assertEquals(0xe0, keyPES[3] & 0xff);
		assertEquals(0x80, keyPES[7] & 0xff);
		assertEquals(1000L * 90, timestamp(keyPES, 9));
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1), SPS, bytes(0, 0, 0, 1), PPS, bytes(0, 0, 0, 1), nal(true, 3)), es(keyPES));

		// frame with a composition offset: PTS and DTS
		byte[] interPES = pes(ts, 0x100, 1);
		assertEquals(0xc0, interPES[7] & 0xff);
		assertEquals((1040L + 80) * 90, timestamp(interPES, 9));
		assertEquals(1040L * 90, timestamp(interPES, 14));
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1), nal(false, 3)), es(interPES));

		// audio group: PTS of its first frame, ADTS framed frames (LC, 44100 Hz, 2 channels)
		byte[] audioPES = pes(ts, 0x101, 0);
		assertEquals(0xc0, audioPES[3] & 0xff);
		assertEquals(1000L * 90, timestamp(audioPES, 9));
		byte[] adts = es(audioPES);
		assertEquals(3 * (7 + AAC_RAW.length), adts.length);
		assertArrayEquals(bytes(0xff, 0xf1, 0x50, 0x80), new byte[]{adts[0], adts[1], adts[2], adts[3]});
		assertEquals(7 + AAC_RAW.length, ((adts[3] & 0x03) << 11) | ((adts[4] & 0xff) << 3) | ((adts[5] & 0xe0) >> 5));

		// the packetizer asks for its HTTP streamer context by a hidden name: the chunk is kept but no playlist is built
		assertTrue(packetizer.isEmptyPlaylist());
	}

	@Test
	public void longFramesRollCountersAndStuffPacketEnds()
	{
		LiveStreamPacketizerCupertino packetizer = createPacketizer(7);
		feed(packetizer, 9, 0, concat(bytes(0x17, 0, 0, 0, 0), AVCC));
		feed(packetizer, 8, 0, AAC_CONFIG);
		// key frame PES: 14 + 30 + 3627 bytes = 176 (after the PCR) + 18 * 184 + 183 (one byte of stuffing)
		feed(packetizer, 9, 0, videoFrame(true, 0, 3627));
		// PES longer than 65535 bytes
		feed(packetizer, 9, 40, videoFrame(false, 40, 70000));
		feedAudio(packetizer, 0, 23, 46);
		feed(packetizer, 9, 10000, videoFrame(true, 0, 3));
		feedAudio(packetizer, 10000, 10023, 10046);
		feed(packetizer, 9, 10040, videoFrame(false, 0, 3));

		byte[] ts = chunkBytes(packetizer, 1);
		checkPackets(ts);

		int keyPackets = 0;
		int lastKeyPacket = -1;
		for (int pos = packetOfPES(ts, 0x100, 0); pos < packetOfPES(ts, 0x100, 1); pos += 188)
		{
			if (pid(ts, pos) == 0x100)
			{
				keyPackets++;
				lastKeyPacket = pos;
			}
		}
		assertEquals(20, keyPackets);
		assertEquals(0x30, ts[lastKeyPacket + 3] & 0x30);
		assertEquals(0, ts[lastKeyPacket + 4]);
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1), SPS, bytes(0, 0, 0, 1), PPS, bytes(0, 0, 0, 1), nal(true, 3627)), es(pes(ts, 0x100, 0)));

		byte[] longPES = pes(ts, 0x100, 1);
		assertEquals(0, ((longPES[4] & 0xff) << 8) | (longPES[5] & 0xff));
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1), nal(false, 70000)), es(longPES));
	}

	@Test
	public void audioOnlyStreamIsPackedAudioWithTimestampTag()
	{
		LiveStreamPacketizerCupertino packetizer = createPacketizer(-1);
		feed(packetizer, 8, 500, AAC_CONFIG);
		for (long timecode = 500; timecode <= 12500; timecode += 500)
			feed(packetizer, 8, timecode, concat(bytes(0xaf, 0x01), AAC_RAW));

		byte[] chunk = chunkBytes(packetizer, 1);
		// ID3v2.4 tag whose private frame ends with the 33 bit MPEG-2 timestamp of the first frame
		assertArrayEquals(bytes(0x49, 0x44, 0x33, 0x04), new byte[]{chunk[0], chunk[1], chunk[2], chunk[3]});
		int tagSize = 10 + ((chunk[6] & 0x7f) << 21 | (chunk[7] & 0x7f) << 14 | (chunk[8] & 0x7f) << 7 | (chunk[9] & 0x7f));
		long timestamp = 0;
		for (int i = tagSize - 8; i < tagSize; i++)
			timestamp = (timestamp << 8) | (chunk[i] & 0xff);
		assertEquals(500L * 90, timestamp);

		// then ADTS frames up to the end
		int frames = 0;
		int pos = tagSize;
		while (pos < chunk.length)
		{
			assertEquals(0xfff1, ((chunk[pos] & 0xff) << 8) | (chunk[pos + 1] & 0xff));
			pos += ((chunk[pos + 3] & 0x03) << 11) | ((chunk[pos + 4] & 0xff) << 3) | ((chunk[pos + 5] & 0xe0) >> 5);
			frames++;
		}
		assertEquals(chunk.length, pos);
		assertTrue(frames > 0);
	}

	@Test
	public void blockThatFailsToEncryptIsNotSentInTheClear() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = createPacketizer(7);
		// an AES-128 key as a key file or key module gives it (both are reached by hidden names); its chunk
		// encryptor gets no cipher here (the cipher name is a hidden string) and fails on every block
		byte[] key = new byte[16];
		Field encryptionInfo = LiveStreamPacketizerCupertino.class.getDeclaredField("encryptionInfo");
		encryptionInfo.setAccessible(true);
		encryptionInfo.set(packetizer, new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "https://localhost/key"));
		feedFirstChunk(packetizer);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(0, chunk.getBlockList().size());
	}

	// config, then a chunk of key frame, frame and audio, ended by the next key frame
	private void feedFirstChunk(LiveStreamPacketizerCupertino packetizer)
	{
		feed(packetizer, 9, 1000, concat(bytes(0x17, 0, 0, 0, 0), AVCC));
		feed(packetizer, 8, 1000, AAC_CONFIG);
		feed(packetizer, 9, 1000, videoFrame(true, 0, 3));
		feedAudio(packetizer, 1000, 1023, 1046);
		feed(packetizer, 9, 1040, videoFrame(false, 80, 3));
		feedAudio(packetizer, 1070, 1093, 1116);
		feed(packetizer, 9, 10000, videoFrame(true, 0, 3));
		feedAudio(packetizer, 10000, 10023, 10046);
		feed(packetizer, 9, 10040, videoFrame(false, 0, 3));
	}

	private void feed(LiveStreamPacketizerCupertino packetizer, int type, long timecode, byte[] data)
	{
		packetizer.internalHandlePacket(stream, packet(type, timecode, data));
	}

	private void feedAudio(LiveStreamPacketizerCupertino packetizer, long... timecodes)
	{
		for (long timecode : timecodes)
			feed(packetizer, 8, timecode, concat(bytes(0xaf, 0x01), AAC_RAW));
	}

	private static byte[] nal(boolean key, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)(key ? 0x65 : 0x41);
		for (int i = 1; i < len; i++)
			nal[i] = (byte)(i * 7 + 1);
		return nal;
	}

	// FLV H.264 frame: flags, NAL unit packet type, composition offset, one length prefixed NAL unit
	private static byte[] videoFrame(boolean key, int cts, int nalLen)
	{
		byte[] header = bytes(key ? 0x17 : 0x27, 0x01, cts >> 16, cts >> 8, cts, nalLen >> 24, nalLen >> 16, nalLen >> 8, nalLen);
		return concat(header, nal(key, nalLen));
	}

	private static byte[] chunkBytes(LiveStreamPacketizerCupertino packetizer, int index)
	{
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_" + index + ".ts");
		assertNotNull(chunk);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// 188 byte packets with sync byte, continuity counters running on per PID
	private static void checkPackets(byte[] ts)
	{
		assertTrue(ts.length > 0);
		assertEquals(0, ts.length % 188);
		int[] lastCC = new int[0x2000];
		java.util.Arrays.fill(lastCC, -1);
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xff);
			int pid = pid(ts, pos);
			int cc = ts[pos + 3] & 0x0f;
			if (lastCC[pid] >= 0)
				assertEquals("PID " + pid + " at " + pos, (lastCC[pid] + 1) & 0x0f, cc);
			lastCC[pid] = cc;
		}
	}

	private static int pid(byte[] ts, int pos)
	{
		return ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
	}

	private static int payloadStart(byte[] ts, int pos)
	{
		return pos + 4 + ((ts[pos + 3] & 0x20) != 0 ? 1 + (ts[pos + 4] & 0xff) : 0);
	}

	private static int packetOfPES(byte[] ts, int pid, int index)
	{
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			if (pid(ts, pos) == pid && (ts[pos + 1] & 0x40) != 0 && index-- == 0)
				return pos;
		}
		return -1;
	}

	// the payloads of a PES packet put back together
	private static byte[] pes(byte[] ts, int pid, int index)
	{
		int pos = packetOfPES(ts, pid, index);
		assertTrue(pos >= 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		do
		{
			int start = payloadStart(ts, pos);
			out.write(ts, start, pos + 188 - start);
			pos += 188;
			while (pos < ts.length && pid(ts, pos) != pid)
				pos += 188;
		}
		while (pos < ts.length && (ts[pos + 1] & 0x40) == 0);
		return out.toByteArray();
	}

	private static byte[] es(byte[] pes)
	{
		int start = 9 + (pes[8] & 0xff);
		byte[] es = new byte[pes.length - start];
		System.arraycopy(pes, start, es, 0, es.length);
		return es;
	}

	private static long timestamp(byte[] pes, int pos)
	{
		return ((long)(pes[pos] & 0x0e) << 29) | ((pes[pos + 1] & 0xff) << 22) | ((pes[pos + 2] & 0xfe) << 14) | ((pes[pos + 3] & 0xff) << 7) | ((pes[pos + 4] & 0xfe) >> 1);
	}

	private static long pcrBase(byte[] ts, int pos)
	{
		return ((long)(ts[pos + 6] & 0xff) << 25) | ((ts[pos + 7] & 0xff) << 17) | ((ts[pos + 8] & 0xff) << 9) | ((ts[pos + 9] & 0xff) << 1) | ((ts[pos + 10] & 0x80) >> 7);
	}

	private static int sectionLength(byte[] ts, int section)
	{
		return ((ts[section + 1] & 0x0f) << 8) | (ts[section + 2] & 0xff);
	}

	// "type:pid" of each elementary stream of a PMT section
	private static List<String> pmtStreams(byte[] ts, int section)
	{
		List<String> streams = new ArrayList<String>();
		int end = section + 3 + sectionLength(ts, section) - 4;
		int pos = section + 12 + (((ts[section + 10] & 0x0f) << 8) | (ts[section + 11] & 0xff));
		while (pos < end)
		{
			streams.add(Integer.toHexString(ts[pos] & 0xff) + ":" + Integer.toHexString(((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff)));
			pos += 5 + (((ts[pos + 3] & 0x0f) << 8) | (ts[pos + 4] & 0xff));
		}
		return streams;
	}

	// CRC-32/MPEG-2: zero over a section that ends with its own CRC
	private static int crc32(byte[] buf, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}
}
