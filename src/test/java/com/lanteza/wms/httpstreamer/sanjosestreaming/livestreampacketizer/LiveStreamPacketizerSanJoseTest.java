/*
 * Exercises the San Jose live packetizer in three ways: fed FLV packets from a published stream,
 * fed origin repeater items as an edge, and through its static multi-bitrate manifest builder. The
 * repeater test sends each start, media and end item through serialize and deserialize before
 * handing it on. It then checks the finished chunks' tag bytes and the bootstrap box byte by byte
 * with the local readInt, readLong and skipString helpers. createPacketizer must run before feed,
 * since it sets the stream field that feed passes to the packetizer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static com.lanteza.util.BytesTestSupport.concat;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.AVCC;
import static com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerSanJoseTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Set by createPacketizer and read by feed; null until a packetizer has been created.
	 */
	private MediaStreamLiveAbstract stream = null;

	// the packetizer as the application's stream map creates it from the packetizer list, fed by a published stream;
	// the host's home (where the application makes its folders) lies in a temporary folder
	private LiveStreamPacketizerSanJose createPacketizer()
	{
		// The server-wide client id generator is set up with default properties before the host
		// and application are built.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = VHostTestSupport.tempHomeVHost("sanjosetest", home);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerTestSupport.addPacketizer(vhost, "sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);
		stream = HTTPStreamerTestSupport.publishedStream(appInstance, 7);
		return (LiveStreamPacketizerSanJose)HTTPStreamerTestSupport.startPacketizer(appInstance, "sanjosestreamingpacketizer", stream);
	}

	@Test
	public void packetHandlerStopsAtHiddenFragmentTag()
	{
		LiveStreamPacketizerSanJose packetizer = createPacketizer();
		// Video and audio sequence header packets at time 0 go in before any frame.
		feed(packetizer, 9, 0, concat(bytes(0x17, 0, 0, 0, 0), AVCC));
		feed(packetizer, 8, 0, bytes(0xaf, 0x00, 0x12, 0x10));
		// Four rounds at 0, 1000, 2000 and 3000 ms, each with a video frame (a key frame only at
		// 0) and an audio frame at the same timecode.
		for (long timecode = 0; timecode <= 3000; timecode += 1000)
		{
			feed(packetizer, 9, timecode, videoFrame(timecode == 0));
			feed(packetizer, 8, timecode, bytes(0xaf, 0x01, 0x21, 0x10, 0x04, 0x60));
		}

		// every chunk start writes the media box header with a hidden box name and stops there: no fragment is finished
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		int starts = 0;
		for (SanJoseRepeaterHolder item : items)
		{
			assertFalse(item.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_END || item.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_TS);
			if (item.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_START)
				starts++;
		}
		// More than one start item shows that chunks kept being started, even though none of them
		// got an end or TS item.
		assertTrue(starts > 1);
		assertFalse(packetizer.isPlaylistReady());
		assertNull(packetizer.getChunkByIndex(1));
		assertNull(packetizer.getABSTFullData());
	}

	@Test
	public void repeatedFragmentsBuildBootstrap()
	{
		LiveStreamPacketizerSanJose packetizer = createPacketizer();
		// In edge mode the test builds the chunks only through startChunkTS, addToChunkTS and
		// endChunkTS, without calling feed.
		packetizer.setRepeaterEdge(true);

		// the origin's repeater items as the edge receives them (serialized, then read back), in the order the live repeater
		// receiver hands them to the packetizer; the timecodes pass 2^24 ms (the FLV timestamp's extended byte) at chunk 3
		long base = 16770000L;
		// Each repeater item takes the next sequence number: chunk 1 uses 0 to 3 and chunk 2 uses
		// 4 to 7 (start, two media items, end).
		long sequence = 0;
		for (int chunk = 1; chunk <= 6; chunk++)
		{
			// Chunks start 4000 ms apart, so chunk 3 starts at 16770000 + 8000 = 16778000, which
			// is past 2^24 = 16777216.
			long start = base + (chunk - 1) * 4000L;
			SanJoseRepeaterHolder startItem = roundTrip(new SanJoseRepeaterHolder(sequence++, chunk, 1, 7, 10, null, start, null));
			packetizer.startChunkTS(startItem.getChunkId(), true, startItem.getStreamMode(), startItem.getVideoCodec(), startItem.getAudioCodec(), startItem.getTimecode(), startItem.getEncUrl(), startItem.getEncRepeaterBytes());
			// Two video frames per chunk, at start and at start + 2000; only the first is a key
			// frame.
			for (long timecode = start; timecode < start + 4000; timecode += 2000)
			{
				AMFPacket packet = packet(9, timecode, videoFrame(timecode == start));
				SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
				holder.setKey(timecode == start);
				// The packet holder's RTMP block bytes become the payload of the TS holder that
				// the media repeater item carries.
				byte[] tag = SanJoseUtilities.holderToRTMPBlock(holder);
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(9, 7, tag, 0, tag.length, timecode);
				tsHolder.setKey(timecode == start);
				packetizer.addToChunkTS(roundTrip(new SanJoseRepeaterHolder(sequence++, chunk, tsHolder)).getHolder());
			}
			// The end item carries start + 4000, which gives the duration of 4000 checked below.
			packetizer.endChunkTS(roundTrip(new SanJoseRepeaterHolder(sequence++, chunk, start + 4000)).getTimecode());
		}

		// a fragment's blocks are FLV tags: type, data size, 24+8 bit timestamp, stream id, data, previous tag size
		for (int index = 2; index <= 3; index++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(index);
			assertNotNull(chunk);
			assertEquals(4000, chunk.getDuration());
			assertEquals(1, chunk.getVideoKeyCount());
			byte[] tags = blocks(chunk);
			byte[] frame = videoFrame(true);
			// Each frame is 13 bytes, so one tag is 11 + 13 + 4 = 28 bytes, and the two tags of a
			// chunk make 56.
			assertEquals(2 * (11 + frame.length + 4), tags.length);
			assertEquals(9, tags[0]);
			assertEquals(frame.length, ((tags[1] & 0xff) << 16) | ((tags[2] & 0xff) << 8) | (tags[3] & 0xff));
			// The extended byte 7 is the top 8 bits and bytes 4 to 6 the lower 24; for chunk 3,
			// 16778000 gives 1 in byte 7 and 784 in bytes 4 to 6.
			assertEquals(base + (index - 1) * 4000L, ((tags[7] & 0xff) << 24) | ((tags[4] & 0xff) << 16) | ((tags[5] & 0xff) << 8) | (tags[6] & 0xff));
			assertArrayEquals(frame, java.util.Arrays.copyOfRange(tags, 11, 11 + frame.length));
			// The previous tag size after the first tag counts its 11-byte header plus data: 11 +
			// 13 = 24.
			assertEquals(11 + frame.length, readInt(tags, 11 + frame.length));
		}
		assertTrue(packetizer.isPlaylistReady());

		// bootstrap box: size of the whole box, then the segment run table and the fragment run table with their own sizes;
		// the box names are hidden strings (empty), so each box header is its 4 byte size alone
		byte[] abst = packetizer.getABSTFullData();
		assertNotNull(abst);
		assertEquals(abst.length, readInt(abst, 0));
		// The bootstrap version sits at offset 8.
		assertEquals(packetizer.getABSTBoostrapVersion(), readInt(abst, 8));
		// Skips 33 bytes of fixed fields; the 8-byte field at offset 17 equals chunk 6's start
		// time, base + 5 * 4000.
		int pos = 4 + 4 + 4 + 1 + 4 + 8 + 8;
		assertEquals(base + 20000, readLong(abst, 4 + 4 + 4 + 1 + 4));
		// A zero-terminated string follows the fixed fields, and skipString steps past its
		// terminator.
		pos = skipString(abst, pos);
		// Two one-byte counts of 1 with a skipped byte between them, then three more
		// zero-terminated strings, then a count of 1 before the segment run table.
		assertEquals(1, abst[pos++]);
		pos++;
		assertEquals(1, abst[pos++]);
		pos = skipString(abst, skipString(abst, skipString(abst, pos)));
		assertEquals(1, abst[pos++]);
		int asrt = pos;
		int asrtSize = readInt(abst, asrt);
		// The segment run table takes 4 + 4 + 1 + 1 + 4 + 8 = 22 bytes.
		assertEquals(4 + 4 + 1 + 1 + 4 + 8, asrtSize);
		pos = asrt + asrtSize;
		assertEquals(1, abst[pos++]);
		int afrt = pos;
		int afrtSize = readInt(abst, afrt);
		// The fragment run table ends exactly where the box ends, so nothing follows it.
		assertEquals(abst.length, afrt + afrtSize);
		// The entry count sits 14 bytes into the fragment run table; five entries cover chunks 2
		// to 6, and chunk 1 is not listed.
		int entries = readInt(abst, afrt + 4 + 4 + 4 + 1 + 1);
		assertEquals(5, entries);
		// 18 bytes of table header plus 16 bytes per entry: 18 + 5 * 16 = 98.
		assertEquals(4 + 4 + 4 + 1 + 1 + 4 + entries * 16, afrtSize);
		int entry = afrt + 18;
		for (int i = 0; i < entries; i++, entry += 16)
		{
			int index = 2 + i;
			// Each 16-byte entry holds a 4-byte fragment index, an 8-byte start time and a 4-byte
			// duration; entry 0 is fragment 2, starting at base + 4000.
			assertEquals(index, readInt(abst, entry));
			assertEquals(base + (index - 1) * 4000L, readLong(abst, entry + 4));
			assertEquals(4000, readInt(abst, entry + 12));
		}
	}

	@Test
	public void manifestTextIsXmlEscaped()
	{
		// the multi-bitrate manifest's title is the requested name; its tags are hidden strings, so the title stands alone
		String manifest = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("a<b>&c", new HTTPStreamerSanJoseIndex(), new ArrayList<String>(), new HashMap<String, LiveStreamPacketizerSanJose>());
		// Each of <, > and & becomes its entity, and a newline ends the manifest.
		assertEquals("a&lt;b&gt;&amp;c\n", manifest);
		// the file index's manifest cleans its stream name the same way
		assertEquals("a&lt;b&gt;&amp;c", new HTTPStreamerSanJoseIndex().xmlCleanStr("a<b>&c"));
	}

	private static SanJoseRepeaterHolder roundTrip(SanJoseRepeaterHolder item)
	{
		// serialize gives a header slice and, for items with a payload, a data slice; the two are
		// joined into one message for deserialize.
		SanJoseRepeaterHolderSerialized serialized = item.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(serialized.header, serialized.hoffset, serialized.hlen);
		if (serialized.data != null)
			out.write(serialized.data, serialized.doffset, serialized.dlen);
		byte[] message = out.toByteArray();
		SanJoseRepeaterHolder read = SanJoseRepeaterHolder.deserialize(message, 0, message.length);
		assertNotNull(read);
		// The repeater type is checked after the round trip, so each caller can rely on it.
		assertEquals(item.getRepeaterType(), read.getRepeaterType());
		return read;
	}

	private void feed(LiveStreamPacketizerSanJose packetizer, int type, long timecode, byte[] data)
	{
		packetizer.internalHandlePacket(stream, packet(type, timecode, data));
	}

	private static byte[] videoFrame(boolean key)
	{
		// 13 bytes; only the first byte and the tenth byte differ between key frames and other
		// frames.
		return bytes(key ? 0x17 : 0x27, 0x01, 0, 0, 0, 0, 0, 0, 4, key ? 0x65 : 0x41, 0x88, 0x84, 0x21);
	}

	private static byte[] blocks(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	private static int skipString(byte[] data, int pos)
	{
		// Expects a zero byte inside data and returns the index just past it.
		while (data[pos] != 0)
			pos++;
		return pos + 1;
	}

	private static int readInt(byte[] data, int pos)
	{
		// Reads 32 bits in big-endian order.
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	private static long readLong(byte[] data, int pos)
	{
		// Masks the low word so its sign does not spill into the high word: a low word of
		// 0xffffffff stays 4294967295 rather than -1.
		return ((long)readInt(data, pos) << 32) | (readInt(data, pos + 4) & 0xffffffffL);
	}
}
