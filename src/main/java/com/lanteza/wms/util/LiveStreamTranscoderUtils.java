/*
 * Loads live stream transcoder definitions from XML into LiveStreamTranscoderItem objects held by
 * a virtual host's transcoder list. loadConfigFile parses the file and passes the root element
 * with a fixed XPath to loadLiveStreamTranscoderList. That method first updates the list's maximum
 * number of concurrent transcodes, then loads each matched element through
 * loadLiveStreamTranscoderItem and stores the result under its name. Each method logs and prints
 * its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds an item only when both the name and class name nodes are found, and sets the
	 * description only when it is non-null. Otherwise, or on any exception, it logs an error and
	 * returns null.
	 */
	static public LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element liveStreamTranscoderDef)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Element element = liveStreamTranscoderDef;

			Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-18 - -17, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 41 * 25));
			Node classNameNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(1619 / 248, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(37 * 29, ""));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(1128 / 246, ""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// Compiled before the required-node check, so a bad expression sends control to the
			// catch block and null is returned.
			XPathExpression xpeLiveStreamTranscoderConfigProperties =
					xpath.compile(Base64.valueOf("", 58 - 52));

			if ((nameNode != null) && (classNameNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String clsName = XMLUtils.getNodeValue(classNameNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, clsName);

				if (description != null)
					liveStreamTranscoderItem.setDescription(description);

				WMSProperties liveStreamTranscoderProps = liveStreamTranscoderItem.getProperties();
				// Matches are taken relative to this element and loaded into the properties object
				// the item returns.
				NodeList liveStreamTranscoderPropNL =
						(NodeList) xpeLiveStreamTranscoderConfigProperties.evaluate(element, XPathConstants.NODESET);
				if (liveStreamTranscoderPropNL != null)
				{
					XMLUtils.loadConfigProperies(liveStreamTranscoderPropNL, liveStreamTranscoderProps);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class)
						.error(Base64.valueOf("", -37 - 8));
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class)
					.error(Base64.valueOf("", 38 - 21) + ex.toString());
			ex.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	static public void loadLiveStreamTranscoderList(Element element, String xPathDefList, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression xpe = xpath.compile(xPathDefList);

			// The concurrency limit is updated before any definitions are read, so it applies even
			// when no transcoder elements match. If this step throws, no transcoders are loaded.
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath,
					FileChunk.getChars(-53 - 12, ""), element,
					liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

			NodeList nlLiveStreamTranscoderNodes = (NodeList) xpe.evaluate(element, XPathConstants.NODESET);

			if (nlLiveStreamTranscoderNodes != null)
			{
				// Matched nodes are cast to Element; a match that is not an element throws, ends
				// the loop, and keeps the items already stored.
				for (int i = 0; i < nlLiveStreamTranscoderNodes.getLength(); i++)
				{
					LiveStreamTranscoderItem transcoderItem =
							loadLiveStreamTranscoderItem(vhost, (Element) nlLiveStreamTranscoderNodes.item(i));
					if (transcoderItem != null)
						liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(transcoderItem.getName(),
								transcoderItem);
				}
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class)
					.error(FileChunk.getChars(43 * 63, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * DocumentBuilder.parse treats configFilePath as a URI. On failure, the path and exception are
	 * logged and the host's transcoder list is left as it was.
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
				loadLiveStreamTranscoderList(document.getDocumentElement(),
						Base64.valueOf("", 91 + 63), vhost);
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class)
					.error(FileChunk.getChars(48 + 85, "") + configFilePath
							+ Base64.valueOf("", 27 - -61) + ex.toString());
			ex.printStackTrace();
		}
	}
}
