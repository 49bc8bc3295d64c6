/*
 * Builds HTTPStreamerItem definitions from XML and registers them on a virtual host.
 * loadConfigFile parses a file and passes its root element and a fixed XPath to
 * loadHTTPStreamerList. That method calls loadHTTStreamerItem for each matched element and records
 * each resulting item under its name in the host's definitions and in its order list. Each method
 * catches, logs and prints its own exceptions, so an element that fails to load yields a null item
 * that is skipped and does not stop the rest.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
	/**
	 * Returns a new item only when both the name and class name child nodes are found; otherwise
	 * it logs an error and returns null. Each optional setting replaces the item's default only
	 * when its value is non-null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpStreamerElem)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Element element = httpStreamerElem;

			// Only the name and class name nodes are tested for null below; for the other
			// children, the value returned by getNodeValue is what gets tested.
			Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(3 - 1, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 18 + 72));
			Node classNameNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(202 / 50, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(29 * 59, ""));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-23 - -5, ""));
			Node requestFilterNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(441 / 139, ""));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(116 + 70, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(element, Base64.valueOf("", 43 + 75));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// Compiled before the required-node check, so a compile failure goes to the outer
			// catch and the method returns null.
			XPathExpression xpeHTTPStreamerConfigProperties = xpath.compile(Base64.valueOf("", 42 - -62));

			if ((nameNode != null) && (classNameNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String clsName = XMLUtils.getNodeValue(classNameNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);

				httpStreamerItem = new HTTPStreamerItem(name, clsName);

				if (applicationContextClass != null)
					httpStreamerItem.setApplicationContextClass(applicationContextClass);

				if (description != null)
					httpStreamerItem.setDescription(description);

				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);

				if (liveStreamPacketizer != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);

				if (liveStreamRepeater != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);

				if (idleFrequency != null)
				{
					// Stays -1 if parsing throws, so a value such as abc, and also a value of 0,
					// skips the setter and keeps the item's default; a value of 30 sets 30.
					int iIdleFrequency = -1;

					try
					{
						iIdleFrequency = Integer.parseInt(idleFrequency);

					} catch (Exception errObj)
					{

					}

					if (iIdleFrequency > 0)
					{
						httpStreamerItem.setIdleFrequency(iIdleFrequency);
					}
				}

				WMSProperties httpStreamerProps = httpStreamerItem.getProperties();
				// The compiled XPath is evaluated relative to this element, and any matches are
				// loaded into the properties object the item returns.
				NodeList httpStreamerPropNL =
						(NodeList) xpeHTTPStreamerConfigProperties.evaluate(element, XPathConstants.NODESET);
				if (httpStreamerPropNL != null)
				{
					XMLUtils.loadConfigProperies(httpStreamerPropNL, httpStreamerProps);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class)
						.error(FileChunk.getChars(54 + 60, ""));
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class)
					.error(FileChunk.getChars(718 / 104, "") + ex.toString());
			ex.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * Evaluates xPathDefList against element and registers every non-null item on the vhost. Each
	 * matched node is cast to Element. If anything in the loop throws, such as a match that is not
	 * an element, the loop stops, but items already registered stay registered.
	 */
	public static void loadHTTPStreamerList(Element element, String xPathDefList, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression xpe = xpath.compile(xPathDefList);

			NodeList nlHTTPStreamerNodes = (NodeList) xpe.evaluate(element, XPathConstants.NODESET);

			if (nlHTTPStreamerNodes != null)
			{
				for (int i = 0; i < nlHTTPStreamerNodes.getLength(); i++)
				{
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element) nlHTTPStreamerNodes.item(i));
					if (httpStreamerItem != null)
					{
						vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
						vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
					}
				}
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class)
					.error(Base64.valueOf("", 515 / 76) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * DocumentBuilder.parse treats configFilePath as a URI. If parsing fails, the error is logged
	 * with the path and loadHTTPStreamerList is never called, so nothing is registered.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(configFilePath);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			if (document != null)
			{
				loadHTTPStreamerList(document.getDocumentElement(),
						Base64.valueOf("", 33 * 57), vhost);
			}

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class)
					.error(FileChunk.getChars(286 / 45, "") + configFilePath
							+ Base64.valueOf("", 27 * 17) + ex.toString());
			ex.printStackTrace();
		}
	}
}
