package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.logging.LoggingTestSupport.LogCapture;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.w3c.dom.Element;

// the virtual host's config list loaders; the item loaders read hidden (empty) tag names and XPaths, so each entry is
// taken for one that lacks its name or class, and the item loader gives null
public class ConfigListLoadersTest
{
	/** Entries the item loaders give null for are passed over; each loop goes on to the next entry. */
	@Test
	public void entriesWithoutNameOrClassArePassedOver() throws Exception
	{
		String xml = "<Root><List><Item><Name>a</Name><ClassName>A</ClassName></Item><Item><Name>b</Name><ClassName>B</ClassName></Item></List></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		VHost vhost = new VHost("configListLoadersTest");
		String path = "/Root/List/Item";
		assertFalse("recorders", logsNullPointer(() -> DvrUtils.loadDvrRecorderList(root, path, vhost)));
		assertFalse("stores", logsNullPointer(() -> DvrUtils.loadDVRStoreList(root, path, vhost)));
		assertFalse("HTTP streamers", logsNullPointer(() -> HTTPStreamerUtils.loadHTTPStreamerList(root, path, vhost)));
		assertFalse("packetizers", logsNullPointer(() -> LiveStreamPacketizerUtils.loadLiveStreamPacketizerList(root, path, vhost)));
		assertFalse("transcoders", logsNullPointer(() -> LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(root, path, vhost)));
		assertFalse("media casters", logsNullPointer(() -> MediaCasterUtils.loadMediaCasterList(root, path, vhost)));
	}

	// runs the load (its stack traces go to a discarded stderr) and tells whether it logged a NullPointerException
	private static boolean logsNullPointer(Runnable load)
	{
		LogCapture log = new LogCapture();
		Logger.getRootLogger().addAppender(log);
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			load.run();
		}
		finally
		{
			System.setErr(err);
			Logger.getRootLogger().removeAppender(log);
		}
		return log.contains("NullPointerException");
	}
}
