/*
 * Registers MediaReaderMP3 for the mp3 extension on a test VHost, writes a two-frame MP3 file into
 * the application's storage folder, and checks that MediaReaderFactory finds the reader by
 * extension whatever its case and returns null for an unlisted one. The reader's init then fails
 * with a NullPointerException, leaving it closed with zero duration and length.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// two MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, stereo (417 bytes each)
	static byte[] mp3()
	{
		// Each frame is 144 * 128000 / 44100 = 417 bytes after truncation, since the header sets
		// no padding bit.
		byte[] data = new byte[2 * 417];
		for (int i = 0; i < 2; i++)
		{
			// ff and the top three bits of fb are the frame sync; fb also selects MPEG-1 Layer III
			// without CRC, 0x90 gives bit rate index 9 (128 kbit/s) and rate index 0 (44.1 kHz),
			// and 0x00 gives stereo.
			data[i * 417] = (byte)0xff;
			data[i * 417 + 1] = (byte)0xfb;
			data[i * 417 + 2] = (byte)0x90;
			data[i * 417 + 3] = 0x00;
		}
		return data;
	}

	@Test
	public void vhostReaderListCreatesTheMP3ReaderThatStopsBeforeTheFile() throws Exception
	{
		VHost vhost = new VHost("_test");
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", item);
		IApplicationInstance appInstance = MediaTestSupport.appInstance(vhost, tmp);
		String storage = appInstance.getStreamStoragePath();
		Files.write(new File(storage, "song.mp3").toPath(), mp3());

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "Mp3");
		assertTrue(reader instanceof MediaReaderMP3);
		assertNull(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "aac"));

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("song", "mp3");
		// the default file reader class is a hidden string: no file reader is made, and init stops at wrapping the missing reader,
		// so no frame of the file is read
		try
		{
			reader.init(appInstance, stream, "mp3", storage, "song");
			fail();
		}
		catch (NullPointerException e)
		{
		}
		assertFalse(reader.isOpen());
		assertEquals(0, reader.getDuration());
		assertEquals(0, reader.getLength());
	}
}
