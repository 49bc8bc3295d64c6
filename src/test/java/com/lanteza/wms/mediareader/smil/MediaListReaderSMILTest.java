/*
 * Checks how MediaListUtils.parseMediaList picks a reader from a VHost's reader list by extension:
 * a SMIL file written to storage goes to MediaListReaderSMIL, the mp4 entry gives a reader that is
 * not a media list reader, and m3u has no entry. Every call returns null, so a log appender on the
 * root logger tells the three cases apart by the messages they leave behind.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.LoggingTestSupport.LogCapture;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.VHost;

public class MediaListReaderSMILTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SMIL = "<smil><head></head><body><switch>"
			+ "<video height=\"720\" src=\"clip_720.mp4\" system-bitrate=\"2000000\" width=\"1280\"/>"
			+ "<video height=\"360\" src=\"clip_360.mp4\" system-bitrate=\"800000\" width=\"640\"/>"
			+ "</switch></body></smil>";

	@Test
	public void mediaListFromTheVHostReaderList() throws Exception
	{
		VHost vhost = new VHost("_test");
		MediaReaderItem smil = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		smil.setFileExtension("smil");
		// Only the SMIL entry sets a content type; the mp4 entry added below does not.
		smil.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", smil);
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MediaReaderH264.class.getName()));
		IApplicationInstance appInstance = MediaTestSupport.appInstance(vhost, tmp);
		Files.write(new File(appInstance.getStreamStoragePath(), "list.smil").toPath(), SMIL.getBytes("UTF-8"));

		LogCapture log = new LogCapture();
		// The appender is removed in the finally block so later tests do not log into it.
		Logger.getRootLogger().addAppender(log);
		try
		{
			// the SMIL reader is made and opened; it has no file reader (hidden default class), so its open stops and there is no list
			assertNull(MediaListUtils.parseMediaList(appInstance, "list", "SMIL", null));
			assertTrue(log.contains("IRandomAccessReader.isOpen()"));
			// Neither lookup failure message appears yet, so the SMIL reader was found and only
			// its open failed.
			assertFalse(log.contains("no media reader"));
			assertFalse(log.contains("not a media list reader"));

			// an extension with a plain media reader, and one with none
			assertNull(MediaListUtils.parseMediaList(appInstance, "clip", "mp4", null));
			assertTrue(log.contains("not a media list reader"));
			assertNull(MediaListUtils.parseMediaList(appInstance, "list", "m3u", null));
			assertTrue(log.contains("no media reader"));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(log);
		}
	}
}
