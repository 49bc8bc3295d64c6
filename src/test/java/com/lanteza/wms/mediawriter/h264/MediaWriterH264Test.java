/*
 * Exercises the MP4 writer in three ways. The vhost writer list must return MediaWriterH264 for
 * "MP4" and nothing for the unregistered "flv". A writePackets call with start and init set must
 * remove the existing output file, log an IllegalArgumentException, empty the given lists and
 * still report the file to the write-complete listener. QTWriterUtils.writeAtomSTSD must write the
 * AAC sample entry fields in place. A codec config of pre-formatted items must treat a zero size
 * field as an item that runs to the end.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.LoggingTestSupport.LogCapture;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.VHost;

public class MediaWriterH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ByteBuffer.wrap shares each array, so the writer reads the test's bytes as they are.
	 */
	static List<ByteBuffer> buffers(byte[]... packets)
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for (byte[] p : packets)
			list.add(ByteBuffer.wrap(p));
		return list;
	}

	/**
	 * Boxes each value into a mutable list, which the writer empties.
	 */
	static List<Long> timecodes(long... values)
	{
		List<Long> list = new ArrayList<Long>();
		for (long v : values)
			list.add(v);
		return list;
	}

	@Test
	public void vhostWriterListCreatesTheMP4WriterThatStopsAtTheOutputFile() throws Exception
	{
		VHost vhost = new VHost("_test");
		MediaWriterItem item = new MediaWriterItem("mp4", MediaWriterH264.class.getName());
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", item);
		IApplicationInstance appInstance = MediaTestSupport.appInstance(vhost, tmp);
		// Filled by the listener with each file passed to onWriteComplete.
		final List<File> written = new ArrayList<File>();
		appInstance.addMediaWriterListener(new IMediaWriterActionNotify()
		{
			public void onWriteComplete(IMediaStream stream, File file)
			{
				written.add(file);
			}

			public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata)
			{
			}
		});

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("rec", "mp4");
		File out = new File(appInstance.getStreamStoragePath(), "rec.mp4");
		// A 3-byte file already at the output path shows whether starting the recording removes
		// it.
		Files.write(out.toPath(), new byte[] { 1, 2, 3 });

		// The type is asked for as "MP4" but registered as "mp4", so the lookup ignores case.
		IMediaWriter writer = MediaWriterFactory.getInstance(vhost.getMediaWriters(), "MP4", stream);
		assertTrue(writer instanceof MediaWriterH264);
		assertNull(MediaWriterFactory.getInstance(vhost.getMediaWriters(), "flv", stream));

		// AAC config and frame, H.264 config and key frame
		List<ByteBuffer> audio = buffers(new byte[] { (byte)0xaf, 0, 0x12, 0x10 }, new byte[] { (byte)0xaf, 1, 0x21, 0x10, 0x04 });
		List<ByteBuffer> video = buffers(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, (byte)0xc0, 0x1e, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80 },
				new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88 });
		List<ByteBuffer> data = new ArrayList<ByteBuffer>();
		// One timecode for each buffer, in the same order as the buffers.
		List<Long> audioTimecodes = timecodes(0, 0);
		List<Long> videoTimecodes = timecodes(0, 0);
		List<Long> dataTimecodes = new ArrayList<Long>();

		LogCapture log = new LogCapture();
		// The appender is removed in the finally block so that later tests do not log into it.
		Logger.getRootLogger().addAppender(log);
		try
		{
			// start and init are both true, as for the first batch of a new recording.
			writer.writePackets(audio, video, data, audioTimecodes, videoTimecodes, dataTimecodes, null, true, true);
		}
		finally
		{
			Logger.getRootLogger().removeAppender(log);
		}

		// the old file is dropped at the start; the new one is opened with a hidden file mode, so nothing is written
		assertFalse(out.exists());
		assertTrue(log.contains("IllegalArgumentException"));
		assertEquals(0, ((MediaWriterH264)writer).getDuration());
		// The buffers and timecodes are taken out of the lists even though nothing reached the
		// file.
		assertTrue(audio.isEmpty() && video.isEmpty() && audioTimecodes.isEmpty() && videoTimecodes.isEmpty());
		// the end of the recording is still reported with the file name
		assertEquals(1, written.size());
		assertEquals(out.getAbsolutePath(), written.get(0).getAbsolutePath());
	}

	@Test
	public void aacSampleEntryHasZeroCompressionId() throws Exception
	{
		QTWriterContext ctx = new QTWriterContext();
		QTWriterContextTrack track = new QTWriterContextTrack(ctx, QTWriterContextTrack.TRACK_AUDIO);
		track.setTimescale(44100);
		// One AAC config on an audio track with timescale 44100, the rate the sample entry must
		// carry.
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setAACCodecConfig(new byte[] { 0x12, 0x10 });
		track.addCodecConfig(config);

		File file = tmp.newFile();
		RandomAccessFile fstream = new RandomAccessFile(file, "rw");
		try
		{
			QTWriterUtils.writeAtomSTSD(fstream, ctx, track, 0);
		}
		finally
		{
			fstream.close();
		}

		// (atom types are hidden strings, so the atom headers stay blank; the fields are written all the same)
		// stsd header, version and flags, entry count, then the sample entry: header, 6 reserved, data reference index,
		// version, revision, vendor, then channels, sample size, compression id, packet size, sample rate 16.16
		ByteBuffer entry = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// Skips 16 bytes of stsd header, version, flags and entry count, then 8 bytes of sample
		// entry header, 8 of reserved bytes and data reference index, and 8 of version, revision
		// and vendor: 40 in all.
		entry.position(16 + 8 + 8 + 8);
		assertEquals(2, entry.getShort());
		assertEquals(16, entry.getShort());
		assertEquals(0, entry.getShort());
		assertEquals(0, entry.getShort());
		// The rate is 16.16 fixed point: 44100 << 16 is negative as an int, so the unsigned shift
		// >>> is needed to get 44100 back.
		assertEquals(44100, entry.getInt() >>> 16);
	}

	/**
	 * A parse that never moves past a zero size would loop forever; the timeout makes it fail
	 * after 5 seconds.
	 */
	@Test(timeout = 5000)
	public void preFormattedItemsEndAtAZeroSize()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		// an item of 12 bytes, then one whose size field is zero (it runs to the end)
		config.setBytes(new byte[] { 0, 0, 0, 12, 'a', 'v', 'c', '1', 0, 0, 0, 0, 0, 0, 0, 0, 'a', 'v', 'c', '1' });
		assertEquals(2, config.getItemCount());
	}
}
