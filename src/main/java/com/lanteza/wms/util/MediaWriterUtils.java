/*
 * Resolves media writer property values across layered sources and loads media writer definitions
 * from an XML file into a MediaWriterList. getPropertyString starts from the default, then
 * consults the writer item's properties, then the stream's application instance properties. Each
 * layer receives the value so far as its fallback, so the later source takes precedence.
 * loadConfigFile follows the same parse-and-register flow as the reader loader, but requires name
 * and class nodes and reads only description, file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Passes a null item, so only the default and the application-level writer properties are
	 * consulted.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * For example, with default "a", an item holding "b" and application properties holding "c",
	 * the result is "c"; without a stream, it is "b".
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String defaultValue)
	{
		String val = defaultValue;

		if (mediaWriterItem != null)
			val = mediaWriterItem.getProperties().getPropertyStr(name, val);

		// Consulted last, so an application-level value overrides the same name set on the writer
		// item.
		if (stream != null)
			val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, val);

		return val;
	}

	/**
	 * Registers one MediaWriterItem per entry that has both a name node and a class node; entries
	 * missing either are skipped silently.
	 */
	@SuppressWarnings("resource")
	public static void loadConfigFile( MediaWriterList mediaWriterList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(887/137, "")+filePath);

		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			Document xmlDoc0 = documentBuilderFactory.newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Compiled once before the loop; the property expression is evaluated per entry.
			String xpathNodeStream = FileChunk.getChars(52-(-9), "");
			String xpathNodeStreamProp = FileChunk.getChars(-59-34, "");
			
			if (xmlDoc0 != null)
			{
				Element xmlEltStreamFileList = xmlDoc0.getDocumentElement();

				XPathExpression xpathExpressionXPathNodeStream = xpath.compile(xpathNodeStream);
				XPathExpression xpathExpressionXPathNodeStreamProp = xpath.compile(xpathNodeStreamProp);

				NodeList xpathNodeResultStreamList = (NodeList)xpathExpressionXPathNodeStream.evaluate(xmlEltStreamFileList, XPathConstants.NODESET);
				if (xpathNodeResultStreamList != null)
				{
					for(int i0 = 0; i0 < xpathNodeResultStreamList.getLength(); i0++)
					{
						Node xmlNodeStreamConfig = xpathNodeResultStreamList.item(i0);
						Element xmlEltStreamConfig = (Element)xmlNodeStreamConfig;						

						Node writerNameNode = XMLUtils.getNodeByTagName(xmlEltStreamConfig, Base64.valueOf("", 25*63));
						Node writerClassNode = XMLUtils.getNodeByTagName(xmlEltStreamConfig, Base64.valueOf("", 85+28));
						if (writerNameNode != null && writerClassNode != null)
						{
							String writerName = XMLUtils.getNodeValue(writerNameNode);
							String writerClass = XMLUtils.getNodeValue(writerClassNode);
							
							MediaWriterItem mediaWriterDef = new MediaWriterItem(writerName, writerClass);
							// Registered before the optional fields are applied, so a later
							// exception leaves a partial item in the list; a repeated name
							// overwrites the earlier definition.
							mediaWriterList.getMediaWriterDefs().put(writerName, mediaWriterDef);
							
							Element descrElement = (Element)XMLUtils.getNodeByTagName(xmlEltStreamConfig, FileChunk.getChars(1055/159, ""));
							if (descrElement != null)
								mediaWriterDef.setDescription(XMLUtils.getNodeValue(descrElement));
							
							Element fileExtensionElement = (Element)XMLUtils.getNodeByTagName(xmlEltStreamConfig, FileChunk.getChars(38-39, ""));
							if (fileExtensionElement != null)
								mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(fileExtensionElement));
							
							WMSProperties streamProperties = mediaWriterDef.getProperties();

							// Evaluated against this entry's node, so properties from other
							// writers are not mixed in.
							NodeList xpathNodeResultPropList = (NodeList)xpathExpressionXPathNodeStreamProp.evaluate(xmlNodeStreamConfig, XPathConstants.NODESET);
							if (xpathNodeResultPropList != null)
							{
								XMLUtils.loadConfigProperies(xpathNodeResultPropList, streamProperties);
							}
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
						}
					}
				}
				else
				{
					// Reports the file path and the expression used when evaluation returns no
					// list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 39+21)+filePath+FileChunk.getChars( 51 - 62, "")+xpathNodeStream+Base64.valueOf("", 59*59));
				}
			}
		}
		catch (Exception ex)
		{
			// Parse or evaluation errors are logged and swallowed; writers loaded before the
			// failure remain registered.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 718/122)+filePath+Base64.valueOf("", 17+61)+ex.toString());
			ex.printStackTrace();
		}
	}
}
