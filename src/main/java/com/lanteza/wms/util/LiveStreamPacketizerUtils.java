/*
 * Reads live stream packetizer definitions from XML into LiveStreamPacketizerItem objects and
 * stores them by name in a virtual host's packetizer definitions. loadConfigFile parses the file
 * and passes its root element with a fixed XPath to loadLiveStreamPacketizerList, which calls
 * loadLiveStreamPacketizerItem for each matched element. Each of the three methods catches, logs
 * and prints its own exceptions instead of throwing. Unlike the HTTP streamer loader, no order
 * list is kept; items go only into the definitions map.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null when either the name or the class name child is absent, or when any step
	 * throws; in both cases an error is logged first. Optional children replace the item's
	 * defaults only when their values are non-null.
	 */
	static public LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element liveStreamPacketizerDef)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		try
		{
			Element element = liveStreamPacketizerDef;

			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 15 + 77));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 5 * 27));
			Node classNameNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 115 - 103));
			Node repeaterNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-41 - 30, ""));
			Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(769 / 129, ""));
			Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-3 - 1, ""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// Compiled before the required-node check, so an XPath compile error goes to the catch
			// block and the method returns null.
			XPathExpression xpeLiveStreamPacketizerConfigProperties =
					xpath.compile(FileChunk.getChars(89 - 26, ""));

			if ((nameNode != null) && (classNameNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String clsName = XMLUtils.getNodeValue(classNameNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);

				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name, clsName);

				if (liveRepeaterPlayerClass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);

				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);

				if (repeater != null)
					liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("")
							|| repeater.toLowerCase().startsWith(""));

				if (description != null)
					liveStreamPacketizerItem.setDescription(description);

				WMSProperties liveStreamPacketizerProps = liveStreamPacketizerItem.getProperties();
				// The expression is evaluated relative to this element, and matched nodes are
				// loaded into the properties object the item returns after the scalar settings
				// above.
				NodeList httpStreamerPropNL =
						(NodeList) xpeLiveStreamPacketizerConfigProperties.evaluate(element, XPathConstants.NODESET);
				if (httpStreamerPropNL != null)
				{
					XMLUtils.loadConfigProperies(httpStreamerPropNL, liveStreamPacketizerProps);
				}

				WMSLoggerFactory.getLogger(loggerClass).debug(liveStreamPacketizerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(49 * 29, ""));
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(79 + 54, "") + ex.toString());
			ex.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Each matched node is cast to Element before loading. An exception in the loop, such as a
	 * match that is not an element, ends the loop but leaves items stored earlier in the map.
	 */
	static public void loadLiveStreamPacketizerList(Element element, String xPathDefList, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression xpe = xpath.compile(xPathDefList);

			NodeList nlLiveStreamPacketizerNodes = (NodeList) xpe.evaluate(element, XPathConstants.NODESET);

			if (nlLiveStreamPacketizerNodes != null)
			{
				for (int i = 0; i < nlLiveStreamPacketizerNodes.getLength(); i++)
				{
					LiveStreamPacketizerItem liveStreamPacketizerItem =
							loadLiveStreamPacketizerItem((Element) nlLiveStreamPacketizerNodes.item(i));
					if (liveStreamPacketizerItem != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(),
								liveStreamPacketizerItem);
				}
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(26 - -21, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * DocumentBuilder.parse treats configFilePath as a URI. A parse failure is logged with the
	 * path and skips loading, so the host's definitions are not changed.
	 */
	static public void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(configFilePath);
			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				loadLiveStreamPacketizerList(document.getDocumentElement(),
						FileChunk.getChars(-54 - 48, ""), vhost);
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(396 / 118, "") + configFilePath
					+ Base64.valueOf("", 57 * 41) + ex.toString());
			ex.printStackTrace();
		}
	}
}
