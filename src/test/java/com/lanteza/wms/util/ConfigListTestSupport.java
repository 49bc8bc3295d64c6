package com.lanteza.wms.util;

import com.lanteza.wms.logging.LoggingTestSupport.LogCapture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

// config lists for the *Utils list loaders; the item loaders read hidden (empty) tag names and XPaths, so each entry
// is taken for one that lacks its name or class, and the item loader gives null
public class ConfigListTestSupport
{
	// the root element of a list of two entries under /Root/List/Item
	public static Element twoItemList() throws Exception
	{
		String xml = "<Root><List><Item><Name>a</Name><ClassName>A</ClassName></Item><Item><Name>b</Name><ClassName>B</ClassName></Item></List></Root>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	// runs the load (its stack traces go to a discarded stderr) and tells whether it logged a NullPointerException
	public static boolean logsNullPointer(Runnable load)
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
