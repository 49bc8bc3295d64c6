/*
 * Reads a manifest file through a DVR text reader and turns its XML into a DvrManifestHolder.
 * retrieveManifest is the entry point: readChars loads the whole file into a char array, then
 * parseMainManifest wraps that text in two fixed strings, parses it with an entity-restricted DOM
 * parser and copies a fixed set of typed tag values into the holder. Every failure is logged or
 * swallowed and comes back as null instead of being thrown.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class; 

	protected IApplicationInstance appInstance;
	protected String contextStr;
	/**
	 * Class name handed to DvrTextReaderFactory to choose the reader implementation; the
	 * two-argument constructor sets a value from FileChunk and the three-argument one overwrites
	 * it.
	 */
	protected String readerClass;

	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		readerClass = FileChunk.getChars(12, "");
		contextStr = "";
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		// contextStr stays empty when no application instance is given; it is only used in log
		// messages.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole file as chars, or null when no reader could be created, the file does not
	 * exist or fewer chars were read than the reader reported.
	 */
	private final char[] readChars(String filePath)
	{
		char[] result = null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filePath, null);

			if (reader != null)
			{
				if (reader.exists() == false)
				{
					WMSLoggerFactory.getLogger(DvrPrimaryManifestParser.class).warn(String.format(Base64.valueOf("",18), FileChunk.getChars(-23, ""), contextStr, filePath));
					return null;
				}
				
				
				reader.open();
				// The buffer is sized from reader.length() cast to int, so a single read call must
				// fill it completely for the data to be accepted.
				result = new char[(int)reader.length()];
				int len = reader.read(result, 0, result.length);
				if (len != result.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1007, ""), Base64.valueOf("",864/233), contextStr, len, result.length));
					return null;
				}
				
				try
				{
					reader.close();
				}
				catch (Exception ex)
				{
				}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("",125), FileChunk.getChars(185, ""), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(62, ""), Base64.valueOf("",-74), filePath), ex);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * The manifest path comes from FileChunk.getChars(5, ""); a failed read is logged as an error
	 * and returns null without attempting a parse.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder holder = null;

		try
		{
			char[] data = readChars(FileChunk.getChars(5, ""));
			if (data != null)
				return parseMainManifest(data);

			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("",61*37), Base64.valueOf("",31*57)));
			return null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("",102), Base64.valueOf("",55)), ex);
			ex.printStackTrace();
		}
		return holder;

	}

	/**
	 * Returns null when the root element is absent or when any step throws, so callers get either
	 * a fully loaded holder or nothing.
	 */
	protected DvrManifestHolder parseMainManifest(char data[])
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);

		// keep the parser from resolving external entities and DTDs
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);

		DvrManifestHolder result = null;
		// The raw file text is placed between two fixed strings before parsing, so the file itself
		// does not need to be a complete XML document.
		String xmlData = Base64.valueOf("",80) + new String(data) + Base64.valueOf("",31074/4903);
		try
		{
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xmlData.getBytes()));
			NodeList nodes = null;

			// parse root

			nodes = doc.getElementsByTagName(Base64.valueOf("",253/52));
			// Only the first element with the root tag name is used; its attribute supplies the
			// string passed to the DvrManifestHolder constructor.
			if (nodes != null && nodes.getLength() > 0)
			{
				NamedNodeMap attrs = nodes.item(0).getAttributes();
				String createDateStr = attrs.getNamedItem(Base64.valueOf("",12)).getNodeValue();
				result = new DvrManifestHolder(createDateStr);

				// Each load call reads the first element with that tag name, so all six tags must
				// be present and parseable or the exception handler below discards the whole
				// holder.
				loadBooleanTag(doc, result, Base64.valueOf("",188));
				loadBooleanTag(doc, result, Base64.valueOf("",154));
				loadBooleanTag(doc, result, Base64.valueOf("",1379/222));

				loadIntTag(doc, result, FileChunk.getChars(2, ""));
				loadLongTag(doc, result, FileChunk.getChars(3, ""));
				loadLongTag(doc, result, Base64.valueOf("",40));
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean yields true only for the text "true" in any letter case; any other text
	 * stores false instead of failing.
	 */
	private final void loadBooleanTag(Document doc, DvrManifestHolder outHolder, String tagName)
	{
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes != null)
		{
			outHolder.setProperty(tagName, Boolean.parseBoolean(nodes.item(0).getTextContent()));
		}
	}

	/**
	 * Integer.parseInt throws on non-numeric or out-of-range text, and that exception reaches
	 * parseMainManifest and makes it return null; loadLongTag behaves the same with
	 * Long.parseLong.
	 */
	private final void loadIntTag(Document doc, DvrManifestHolder outHolder, String tagName)
	{
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes != null)
		{
			outHolder.setProperty(tagName, Integer.parseInt(nodes.item(0).getTextContent()));
		}
	}

	private final void loadLongTag(Document doc, DvrManifestHolder outHolder, String tagName)
	{
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes != null)
		{
			outHolder.setProperty(tagName, Long.parseLong(nodes.item(0).getTextContent()));
		}
	}
}
