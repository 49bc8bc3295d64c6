/*
 * Drives the file stream player through a test media reader registered for the "tst" extension,
 * whose static fields let tests set file durations and read back every seek and write the player
 * makes. Names set on a stream become playlist nodes; the tests trace how a timecode maps to a
 * node and an offset inside it, how transitions, play windows and stopName reshape the playlist,
 * how the reader factory merges properties, and how the first buffer fill bounds its write. The
 * static lists are shared by all tests and cleared in createFileStream, so durations must be put
 * only after it runs.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class PlaylistPlayerTest
{
	// a media reader named in the host's reader list: files of DURATIONS (ms); seeks are noted as "name@timecode",
	// writes as "name<write limit"
	public static class TestMediaReader implements IMediaReader
	{
		/**
		 * Durations in ms keyed by media name; open succeeds only for names present, and
		 * getDuration and getLength unbox the entry, so a name never put here makes them throw
		 * NullPointerException.
		 */
		static Map<String, Long> DURATIONS = new HashMap<String, Long>();
		/**
		 * Appended on each seek, so the last entry is the player's most recent seek.
		 */
		static List<String> SEEKS = new ArrayList<String>();
		static List<String> WRITES = new ArrayList<String>();
		/**
		 * The properties object the factory last handed to any reader instance; tests read merged
		 * values from it after getInstance.
		 */
		static WMSProperties PROPERTIES = null;

		private String mediaName = null;
		private boolean open = false;

		public void setProperties(WMSProperties properties)
		{
			PROPERTIES = properties;
		}

		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
			this.mediaName = mediaName;
		}

		public void open(String basePath, String mediaName)
		{
			// Whether a name opens depends only on its presence in DURATIONS, so a test makes a
			// file exist by putting its duration.
			open = DURATIONS.containsKey(mediaName);
		}

		public boolean isOpen()
		{
			return open;
		}

		public void close()
		{
			open = false;
		}

		public long getDuration()
		{
			return DURATIONS.get(mediaName);
		}

		public long getLength()
		{
			// Sixteen bytes per ms: a 20000 ms file is 320000 bytes long.
			return DURATIONS.get(mediaName) * 16;
		}

		public PlaylistSeekResult seek(long timecode, int seekType)
		{
			SEEKS.add(mediaName + "@" + timecode);
			// The result carries the requested timecode, so the player sees every seek land
			// exactly where it asked.
			return new PlaylistSeekResult(timecode);
		}

		public String getPath()
		{
			return mediaName;
		}

		public String getMediaExtension()
		{
			return "tst";
		}

		public List getMetadata()
		{
			return new ArrayList();
		}

		public void rewind()
		{
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
		{
		}

		public void startPlayback()
		{
		}

		public int writePackets(IMediaStream stream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings, boolean playReset)
		{
			// Notes the write control's max timecode, the limit the player set for this write, and
			// reports zero bytes written.
			WRITES.add(mediaName + "<" + writeControl.getMaxTC());
			return 0;
		}

		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings)
		{
			return 0;
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings, boolean playReset)
		{
			return 0;
		}

		public int sendZeroLengthPacket(int type, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj respAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, boolean playReset)
		{
			return 0;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "playlistplayertest";

	private IApplicationInstance appInstance = null;

	// a virtual host on a temp home with one application instance, the file stream type and the reader of "tst" files
	private IMediaStream createFileStream() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamLiveAbstract.class.getName(), MediaStreamFilePlay.class.getName()));
		// Registers the test reader for "tst", which every setName call below uses as its media
		// type.
		vhost.getMediaReaders().getMediaReaderDefs().put("tst", new MediaReaderItem("tst", TestMediaReader.class.getName()));
		// The static state is cleared before the instance starts, so nothing from an earlier test
		// is seen.
		TestMediaReader.DURATIONS.clear();
		TestMediaReader.SEEKS.clear();
		TestMediaReader.WRITES.clear();
		appInstance = VHostTestSupport.startAppInstance(folder, vhost, "vod");
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "file");
		// Set to play before getPlayer is used, so the file player class from the "file" entry
		// takes the stream.
		stream.setPlay(true);
		return stream;
	}

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void seekFindsTheNodeOfThePlaylistThatHoldsTheTimecode() throws Exception
	{
		IMediaStream stream = createFileStream();
		TestMediaReader.DURATIONS.put("intro", 10000L);
		TestMediaReader.DURATIONS.put("movie", 20000L);
		// The durations are put before setName, since the player reads a node's duration once the
		// name is set.
		stream.setName("intro", null, "tst", "", 0, -1, 1);
		stream.setName("movie", null, "tst", "", 0, -1, 0);
		IMediaStreamPlay player = stream.getPlayer();
		assertTrue(player.play());

		// 15000 is past intro's 10000 ms, so the player seeks movie at 15000 - 10000 = 5000.
		player.seek(15000);
		assertEquals("movie@5000", TestMediaReader.SEEKS.get(TestMediaReader.SEEKS.size() - 1));
		// Length and size are movie's own, 20000 ms giving 20.0 s and 20000 x 16 = 320000 bytes,
		// not the sum of both nodes.
		assertEquals(20.0, player.length(), 0.0);
		assertEquals(320000L, player.size());
	}

	@Test
	public void playlistNodesFollowTransitionsBoundariesAndPlayWindows() throws Exception
	{
		IMediaStream stream = createFileStream();
		TestMediaReader.DURATIONS.put("a", 10000L);
		TestMediaReader.DURATIONS.put("b", 20000L);
		TestMediaReader.DURATIONS.put("c", 30000L);
		IMediaStreamPlay player = stream.getPlayer();
		List<String> seeks = TestMediaReader.SEEKS;

		// a node's end belongs to it; a timecode past the end falls in the last node
		stream.setName("a", null, "tst", "", 0, -1, 1);
		stream.setName("b", null, "tst", "", 0, -1, 2);
		// 10000 is exactly a's end and stays in a; 45000 is past a + b = 30000, so it lands in b
		// at 45000 - 10000 = 35000, beyond b's own 20000.
		player.seek(10000);
		assertEquals("a@10000", seeks.get(seeks.size() - 1));
		player.seek(45000);
		assertEquals("b@35000", seeks.get(seeks.size() - 1));

		// an odd transition starts a new playlist; a play window counts from its start
		stream.setName("a", null, "tst", "", 2000, 3000, 3);
		stream.setName("c", null, "tst", "", 0, -1, 0);
		player.reset(true);
		seeks.clear();
		player.seek(4000);
		// The seek shows a opened at its window start 2000, then at its window end 2000 + 3000 =
		// 5000, and 4000 past a's 3000 ms window landing in c at 4000 - 3000 = 1000.
		assertEquals("[a@2000, a@5000, c@1000]", seeks.toString());
		// 30.0 is c's duration, the node the seek landed in.
		assertEquals(30.0, player.length(), 0.0);

		// stopping a name takes it off the playlist and starts over at the first node left
		stream.stopName("c", null, "tst", "", 0, -1, 0);
		// Only a is left; its length is the file's 10000 ms, not its 3000 ms window.
		assertEquals(10.0, player.length(), 0.0);
		stream.stopName("a", null, "tst", "", 0, -1, 0);
		// With no node left, play fails and the length falls to 0.
		assertFalse(player.play());
		assertEquals(0.0, player.length(), 0.0);
	}

	@Test
	public void readerFactoryTakesTheExtensionsEntryAndMergesProperties() throws Exception
	{
		createFileStream();
		IVHost vhost = appInstance.getVHost();
		MediaReaderItem item = vhost.getMediaReaders().getMediaReaderDef("tst");
		item.getProperties().setProperty("readAhead", "8");
		item.getProperties().setProperty("bufferSize", "1");
		appInstance.getMediaReaderProperties().setProperty("bufferSize", "2");

		// "TST" finds the "tst" entry, so the lookup ignores case.
		assertTrue(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "TST") instanceof TestMediaReader);
		assertEquals(8, TestMediaReader.PROPERTIES.getPropertyInt("readAhead", 0));
		// The instance's bufferSize 2 wins over the entry's 1, while readAhead 8 comes from the
		// entry alone.
		assertEquals(2, TestMediaReader.PROPERTIES.getPropertyInt("bufferSize", 0));
		// The entry keeps its own 1, so the merge goes into the properties handed to the reader,
		// not into the entry's.
		assertEquals(1, item.getProperties().getPropertyInt("bufferSize", 0));
		// No entry exists for "mp4", so no reader is made.
		assertNull(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp4"));
	}

	@Test
	public void initialBufferFillWritesFromAStartPastTheNetworkTimeThreshold() throws Exception
	{
		IMediaStream stream = createFileStream();
		Client client = new Client(appInstance.getVHost(), stream.getSrc());
		// A connected client is attached so the play path that writes to an output stream runs for
		// this stream.
		client.setIsConnected(true);
		stream.setClient(client);
		TestMediaReader.DURATIONS.put("movie", 60000L);
		// The node starts at 20000 ms into the 60000 ms file.
		stream.setName("movie", null, "tst", "", 20000, -1, 1);
		IMediaStreamPlay player = stream.getPlayer();
		assertTrue(player.play());

		// with no buffer time set the fill writes one second past the start: the threshold (8 s) caps that span, not the timecode
		player.play(new ByteArrayOutputStream(), new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[8]);
		// 21000 is the start 20000 plus the one second of fill; a start far past the 8000 ms
		// threshold still gets its write.
		assertEquals("movie<21000", TestMediaReader.WRITES.get(0));
	}
}
