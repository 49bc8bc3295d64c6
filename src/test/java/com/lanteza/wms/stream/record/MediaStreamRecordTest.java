/*
 * Checks recording: a Publisher with stream type "record" and a file extension gets a
 * MediaStreamRecord whose writer comes from the host's writer list by extension, "TST" finding
 * "tst". The test writer notes its parent and each write in static fields; an extension with no
 * entry yields no writer and nothing is written. A NotingRecordWriter put into a RecordReceiver by
 * reflection captures each flushed chunk to show which data packets and types it carries.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class MediaStreamRecordTest
{
	// a media writer named in the host's writer list: notes its parent stream and each write
	public static class TestMediaWriter implements IMediaWriter
	{
		/**
		 * Static and shared by all tests, so startAppInstance clears it before each one.
		 */
		static List<String> WRITES = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Set through setParent, so a test can check which stream the factory gave the writer to.
		 */
		static IMediaStream PARENT = null;

		public void setMediaWriterItem(MediaWriterItem writerItem)
		{
		}

		public void setParent(IMediaStream stream)
		{
			PARENT = stream;
		}

		public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean start, boolean init)
		{
			WRITES.add(videoBuffers.size() + " video, " + audioBuffers.size() + " audio");
		}

		public void setVersionFile(boolean versionFile)
		{
		}

		public void putMetaData(String key, AMFData value)
		{
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}

		public long getDuration()
		{
			return 0;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "recordtest";

	// a virtual host on a temp home with one application instance, the record stream type and the writer of "tst" files
	private IApplicationInstance startAppInstance() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		// A null player class: record streams have no player.
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		vhost.getMediaWriters().getMediaWriterDefs().put("tst", new MediaWriterItem("tst", TestMediaWriter.class.getName()));
		TestMediaWriter.WRITES.clear();
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	private static Publisher startRecording(IApplicationInstance appInstance, String extension)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("record");
		// The extension picks the writer entry; the tests pass "TST" to match "tst" and "flv" to
		// match nothing.
		publisher.setFileExtension(extension);
		publisher.publish("recording");
		return publisher;
	}

	@Test
	public void recordStreamTakesItsWriterFromTheListAndHoldsPacketsUntilAChunkIsFull() throws Exception
	{
		Publisher publisher = startRecording(startAppInstance(), "TST");
		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamRecord);

		// Video at 1000 and 5990 spans 4990 ms, just under five seconds.
		publisher.addVideoData(new byte[]{0x17, 1, 0}, 3, 1000);
		publisher.addAudioData(new byte[]{(byte)0xaf, 1}, 2, 1010);
		publisher.addVideoData(new byte[]{0x27, 1, 0, 0}, 4, 5990);
		publisher.addAudioData(new byte[]{(byte)0xaf, 1}, 2, 6010);

		assertSame(stream, TestMediaWriter.PARENT);
		// Codec ids from the first bytes: 0x17 gives video codec 7, 0xaf gives audio codec 10.
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(10, stream.getPublishAudioCodecId());
		// less than five seconds of video: nothing is handed to the writer yet (a full chunk would be, and unpublish
		// would write the rest: MediaStreamRecordWriter's hidden map keys stop both, see the report)
		assertTrue(TestMediaWriter.WRITES.isEmpty());
	}

	@Test
	public void noWriterForTheExtensionRecordsNothing() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance();
		// The list has no "flv" entry, so the factory finds no writer.
		assertNull(MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), "flv", null));

		Publisher publisher = startRecording(appInstance, "flv");
		publisher.addVideoData(new byte[]{0x17, 1}, 2, 0);
		// Unpublishing without a writer still writes nothing through the test writer.
		publisher.unpublish();
		assertTrue(TestMediaWriter.WRITES.isEmpty());
	}

	// takes each chunk a record receiver flushes and notes its data buffers and data types
	static class NotingRecordWriter extends MediaStreamRecordWriter
	{
		List<String> chunks = new ArrayList<String>();

		NotingRecordWriter()
		{
			super(null, null);
		}

		public void add(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, boolean start, boolean end)
		{
			// Notes only the sizes of the data buffers, their times and their types, which must
			// agree for the flushed chunk.
			chunks.add(dataBuffers.size() + " data, " + dataTimes.size() + " times, " + dataTypes.size() + " types");
		}
	}

	@Test
	public void dataCarriedIntoTheNextChunkLeavesTheFlushedChunkWithItsOwnTypes() throws Exception
	{
		Publisher publisher = startRecording(startAppInstance(), "TST");
		RecordReceiver receiver = new RecordReceiver(publisher.getStream());
		receiver.startPublishing();
		byte[] keyFrame = {0x17, 1, 0};
		byte[] audio = {(byte)0xaf, 1};
		byte[] data = {2, 0, 1, 'x'};
		// The first key frame at 1000 goes in before the writer is swapped, so it starts the chunk
		// with the receiver's own setup.
		receiver.addVideoData(keyFrame, 0, 3, 3, 1000);
		NotingRecordWriter writer = new NotingRecordWriter();
		// The private field is replaced by name, so the writer receives the chunk the receiver
		// flushes next.
		Field field = RecordReceiver.class.getDeclaredField("recordWriter");
		field.setAccessible(true);
		field.set(receiver, writer);

		receiver.addAudioData(audio, 0, 2, 2, 1010);
		// The one data packet of the first chunk, at 1020.
		receiver.addDataData(data, 0, 4, 4, 1020);
		receiver.addVideoData(keyFrame, 0, 3, 3, 5990);
		receiver.addAudioData(audio, 0, 2, 2, 6010);
		// a data packet more than a chunk after the one before it is carried into the next chunk
		receiver.addDataData(data, 0, 4, 4, 7100);
		// This key frame is 7000 - 1000 = 6000 ms after the chunk's first, over five seconds, so
		// the chunk is flushed; the data at 7100 has already been carried to the next chunk.
		receiver.addVideoData(keyFrame, 0, 3, 3, 7000);
		// One buffer, one time and one type: the flushed chunk keeps only the 1020 data packet,
		// and its types list does not include the one carried forward.
		assertEquals("[1 data, 1 times, 1 types]", writer.chunks.toString());
	}
}
