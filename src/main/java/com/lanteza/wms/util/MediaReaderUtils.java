/*
 * Loads media reader definitions from an XML file into a MediaReaderList. The file is parsed with
 * external entities disabled, and one XPath selects the entries relative to the root element. For
 * each entry that has both required child nodes, a MediaReaderItem is built and registered by
 * name. Its optional description, file extension, content type and properties are then filled in.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	/**
	 * Entries missing either required node are skipped without a log entry; any exception aborts
	 * the remaining entries after logging the path.
	 */
	@SuppressWarnings("resource")
	public static void loadConfigFile( MediaReaderList mediaReaderList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-24-(-37), "")+filePath);

		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			Document xmlDoc0 = documentBuilderFactory.newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Both expressions are compiled once, before the loop, and reused for every entry.
			String xpathNodeStream = FileChunk.getChars(41*43, "");
			String xpathNodeStreamProp = FileChunk.getChars(33-4, "");
			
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

						Node streamNameNode = XMLUtils.getNodeByTagName(xmlEltStreamConfig, Base64.valueOf("", 13*57));
						Node streamFileNode = XMLUtils.getNodeByTagName(xmlEltStreamConfig, FileChunk.getChars(-60-55, ""));
						if (streamNameNode != null && streamFileNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);						
							String streamFile = XMLUtils.getNodeValue(streamFileNode);						
							
							MediaReaderItem mediaReaderDef = new MediaReaderItem(streamName, streamFile);
							// The item is registered before its optional fields are set, so an
							// exception later in this entry leaves a partly configured item in the
							// list; a duplicate name replaces the earlier item.
							mediaReaderList.getMediaReaderDefs().put(streamName, mediaReaderDef);
							
							Element descrElement = (Element)XMLUtils.getNodeByTagName(xmlEltStreamConfig, FileChunk.getChars(325/107, ""));
							if (descrElement != null)
								mediaReaderDef.setDescription(XMLUtils.getNodeValue(descrElement));
							
							Element fileExtensionElement = (Element)XMLUtils.getNodeByTagName(xmlEltStreamConfig, Base64.valueOf("", 22-16));
							if (fileExtensionElement != null)
								mediaReaderDef.setFileExtension(XMLUtils.getNodeValue(fileExtensionElement));

							Element contentTypeElement = (Element)XMLUtils.getNodeByTagName(xmlEltStreamConfig, Base64.valueOf("", 53*17));
							if (contentTypeElement != null)
							{
								String contentType = XMLUtils.getNodeValue(contentTypeElement);
								// Content type becomes 2 only when the text matches one value,
								// ignoring case; any other text yields 1.
								int contentTypeConst = 1;
								if (contentType.equalsIgnoreCase(FileChunk.getChars(649/124, "")))
									contentTypeConst = 2;
								mediaReaderDef.setContentType(contentTypeConst);
							}

							WMSProperties streamProperties = mediaReaderDef.getProperties();

							// Evaluated relative to this entry's node, so each reader gets only
							// its own properties.
							NodeList xpathNodeResultPropList = (NodeList)xpathExpressionXPathNodeStreamProp.evaluate(xmlNodeStreamConfig, XPathConstants.NODESET);
							if (xpathNodeResultPropList != null)
							{
								XMLUtils.loadConfigProperies(xpathNodeResultPropList, streamProperties);
							}
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
						}
					}
				}
				else
				{
					// Logged with the file path and the expression that was evaluated, so a
					// mismatched document structure can be traced.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars( 13 * 7, "")+filePath+FileChunk.getChars( 35 - -2, "")+xpathNodeStream+FileChunk.getChars( 49 + 101, ""));
				}
			}
		}
		catch (Exception ex)
		{
			// Parse or evaluation failures are logged with the path; readers registered before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars( 18 - -26, "")+filePath+Base64.valueOf("", 4-48)+ex.toString());
			ex.printStackTrace();
		}
	}
}
