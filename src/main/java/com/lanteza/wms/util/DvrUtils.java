/*
 * Reads DVR recorder and DVR store definitions from an XML config file into a virtual host.
 * loadConfigFile parses the file with external entities disabled, then runs loadDvrRecorderList
 * and then loadDVRStoreList on the root element, each with its own XPath expression. Each list
 * method visits the matched elements, builds an item with loadDvrRecorderItem or loadDvrStoreItem,
 * and puts it in the host's map under the item's name. Elements that yield null are skipped, and a
 * later element with the same name replaces an earlier one.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils {
	
    /**
     * Used as the logger key for every message in this class.
     */
    public final static Class<DvrUtils> CLASS = DvrUtils.class;
    public final static String CLASSNAME = "";

	/**
	 * Needs only a name tag; the description is optional. Properties come from an XPath expression
	 * evaluated relative to this element. Returns null if the name tag is missing or any step
	 * throws.
	 */
	public static  DvrStoreItem loadDvrStoreItem(Element rootNode){
		DvrStoreItem dvrStoreItem = null;
		
		try
		{
			Node nameTag = XMLUtils.getNodeByTagName(rootNode, Base64.valueOf("", -30 + 95));
			Node descriptionTag = XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(43 * 43, ""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled before the name check. A compile failure therefore lands
			// in the catch and returns null, even for an element that has a name.
			String expr = FileChunk.getChars(-17 - -28, "");
			XPathExpression xpathExpr = xpath.compile(expr);;

			if (nameTag != null)
			{
				String name = XMLUtils.getNodeValue(nameTag);
				String description = XMLUtils.getNodeValue(descriptionTag);

				dvrStoreItem = new DvrStoreItem(name);
				
				if (description != null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties streamRecorderProperties = dvrStoreItem.getProperties();
				NodeList nodes = (NodeList)xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, streamRecorderProperties);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(418 / 83, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(61 * 7, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrStoreItem;
	}
	
	
	/**
	 * Needs both a name tag and a class tag. The class name is only stored as a string on the item
	 * and is not loaded here. Returns null if either tag is missing or any step throws.
	 */
	public static  DvrRecorderItem loadDvrRecorderItem(Element rootNode)
	{
		DvrRecorderItem dvrRecorderItem = null;
		
		try
		{
			Node nameTag = XMLUtils.getNodeByTagName(rootNode, FileChunk.getChars(27 - -53, ""));
			Node descriptionTag = XMLUtils.getNodeByTagName(rootNode, Base64.valueOf("", -26 + 94));
			Node classTag = XMLUtils.getNodeByTagName(rootNode, Base64.valueOf("", 667 / 110));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expr = Base64.valueOf("", -45 - -12);
			XPathExpression xpathExpr = xpath.compile(expr);;

			if (nameTag != null && classTag != null)
			{
				String name = XMLUtils.getNodeValue(nameTag);
				String description = XMLUtils.getNodeValue(descriptionTag);
				String clsName = XMLUtils.getNodeValue(classTag);

				dvrRecorderItem = new DvrRecorderItem(name,clsName);
				
				if (description != null)
					dvrRecorderItem.setDescription(description);
				
				WMSProperties streamRecorderProperties = dvrRecorderItem.getProperties();
				NodeList nodes = (NodeList)xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, streamRecorderProperties);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(56 + 89, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(43 * 45, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrRecorderItem;
	}

	public static void loadDvrRecorderList(Element rootNode, String expr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// The caller supplies the expression. It is compiled again on every call.
			XPathExpression xpathExpr = xpath.compile(expr);

			NodeList nodes = (NodeList)xpathExpr.evaluate(rootNode, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// The cast expects the expression to select only elements. If a matched node
					// is not an element, the exception is caught below and the remaining nodes are
					// not loaded.
					Element node = (Element) nodes.item(i);
					
					DvrRecorderItem recorderItem = loadDvrRecorderItem(node);
					if (recorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(recorderItem.getName(), recorderItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 17 + 101) + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void loadDVRStoreList(Element rootNode, String expr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression xpathExpr = xpath.compile(expr);

			NodeList nodes = (NodeList)xpathExpr.evaluate(rootNode, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element node = (Element) nodes.item(i);
					
					DvrStoreItem recorderItem = loadDvrStoreItem(node);
					if (recorderItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(recorderItem.getName(), recorderItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 9 * 33)  + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();

				// Recorders are loaded before stores. Each list method catches its own errors, so
				// a failure in one does not stop the other.
				loadDvrRecorderList(rootNode,Base64.valueOf("", 21 - -46),vhost);
				loadDVRStoreList(rootNode,Base64.valueOf("", 39 * 55),vhost);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(383 / 79, "")+configFile+Base64.valueOf("", 57 * 15)+e.toString());
			e.printStackTrace();
		}
	}
	
	
}
