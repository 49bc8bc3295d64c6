/*
 * Reads configuration values out of DOM elements, either by tag name or by XPath expressions
 * evaluated against a given element. The getXMLProperty methods evaluate an expression, fall back
 * to a caller-supplied default when the result is empty or cannot be parsed, and log failures
 * through WMSLoggerFactory. Both loadConfigProperies overloads walk a set of elements and hand
 * each one to loadPropertyFromNode, which reads a name, a value and an optional type from child
 * tags and stores a typed value into WMSProperties. newXPathFactory supplies the factory for the
 * XPath-based bulk loader, and the class keeps no state between calls.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static String getNodeValueByTagName(Element confElem, String tagName)
	{
		String nodeVal = null;
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// match in document order wins even when it is nested deeper.
		NodeList nodeList = confElem.getElementsByTagName(tagName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			Node nodeValNode = nodeList.item(0);
			if (nodeValNode != null)
				nodeVal = getNodeValue(nodeValNode);
		}
		// Null when no element matches, whereas getNodeValue returns an empty string for a node
		// without children.
		return nodeVal;
	}

	public static Node getNodeByTagName(Element confElem, String tagName)
	{
		// Uses the same first-match descendant search as getNodeValueByTagName but returns the
		// node itself, or null when none matches.
		NodeList nodeList = confElem.getElementsByTagName(tagName);
		if (nodeList != null && nodeList.getLength() > 0)
			return nodeList.item(0);
		return null;
	}

	public static String getNodeValue(Node node)
	{
		String str = "";
		if (node != null)
		{
			// Joins the values of every direct child, so text split over several text or CDATA
			// nodes comes back as one string; a null or childless node gives "".
			Node tNode = node.getFirstChild();
			while (tNode != null)
			{
				str += tNode.getNodeValue();
				tNode = tNode.getNextSibling();
			}
		}
		return str;
	}

	private static void loadPropertyFromNode(Element confElem, WMSProperties props)
	{
		// The name and value tags are required and the type tag is optional; their tag names come
		// from Base64.valueOf and FileChunk.getChars.
		Node propNameNode = getNodeByTagName(confElem, Base64.valueOf("", 43 * 55));
		Node propValueNode = getNodeByTagName(confElem, FileChunk.getChars(112 - 14, ""));
		Node typeNode = getNodeByTagName(confElem, Base64.valueOf("", 50 + 30));

		// retrieve values from nodes
		if (propNameNode != null && propValueNode != null)
		{
			String propertyName = getNodeValue(propNameNode);
			String propValue = getNodeValue(propValueNode);

			// Without a type tag the raw text is stored, so an element carrying only a name and a
			// value still yields a property.
			if (typeNode == null)
			{
				// property values are a string by default
				props.setProperty(propertyName, propValue);
			}
			else
			{
				String type = getNodeValue(typeNode);

				// convert the node value to a Java object based on the specified type
				if (type.compareToIgnoreCase(Base64.valueOf("", 10 + 64)) == 0)
				{
					try
					{
						// Loads the named class and creates it through its no-argument
						// constructor; a missing class or a failing constructor is logged and the
						// property is left unset.
						props.setProperty(propertyName, Class.forName(propValue).newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", -57 - -51) + propValue + FileChunk.getChars(30 - 63, "") + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(Base64.valueOf("", 29 + 106)) == 0)
				{
					try
					{
						// This branch stores the text unchanged, just as the untyped case does.
						props.setProperty(propertyName, propValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 545 / 144) + propValue + Base64.valueOf("", 476 / 107) + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(Base64.valueOf("", 38 - 58)) == 0)
				{
					try
					{
						// A value that parseInt rejects, such as "12a", is logged and the property
						// is not set, so a stale or absent value remains in props.
						props.setProperty(propertyName, new Integer(Integer.parseInt(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(31 * 39, "") + propValue + FileChunk.getChars(76 + 89, "") + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.getChars(512 / 163, "")) == 0)
				{
					try
					{
						props.setProperty(propertyName, new Double(Double.parseDouble(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(39 * 35, "") + propValue + Base64.valueOf("", 1128 / 247) + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.getChars(51 * 7, "")) == 0)
				{
					try
					{
						props.setProperty(propertyName, new Long(Long.parseLong(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 71 + 59) + propValue + Base64.valueOf("", 23 + 2) + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.getChars(800 / 137, "")) == 0)
				{
					try
					{
						// parseBoolean never throws: "TRUE" gives true, and any other text,
						// including "yes", gives false.
						props.setProperty(propertyName, new Boolean(Boolean.parseBoolean(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 98 + 33) + propValue + Base64.valueOf("", 15 * 17) + e.toString());
					}
				}
				else
				{
					// An unrecognised type is only logged; nothing is stored for that name.
					WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(30 - 10, "") + type);
				}
			}
		}
	}

	public static void loadConfigProperies(Element morphusElem, String xPath, WMSProperties props)
	{
		try
		{
			// A new factory and compiled expression are created on every call, and the expression
			// is evaluated against morphusElem as its context node.
			NodeList nl = (NodeList) newXPathFactory().newXPath().compile(xPath).evaluate(morphusElem, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					// Every matched node must be an Element; a ClassCastException lands in the
					// outer catch, which stops the loop, so properties stored for earlier nodes
					// stay in props.
					Element confElem = (Element) nl.item(i);
					loadPropertyFromNode(confElem, props);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", -42 - -37) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigProperies(NodeList nl, WMSProperties props)
	{
		try
		{
			{
				// A null list does nothing; a node that is not an Element ends the loop through
				// the catch, as in the XPath overload.
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element confElem = (Element) nl.item(i);
						loadPropertyFromNode(confElem, props);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 796 / 254) + e.toString());
			e.printStackTrace();
		}
	}

	public static String getXMLPropertyStr(XPath morphusXpath, String xPath, Element confElem)
	{
		return getXMLPropertyStr(morphusXpath, xPath, confElem, null);
	}

	/**
	 * XPath.evaluate returns the string value of the first matching node, or "" when nothing
	 * matches, so a missing path and an empty element both keep defaultValue.
	 */
	public static String getXMLPropertyStr(XPath morphusXpath, String xPath, Element confElem, String defaultValue)
	{
		String rVal = defaultValue;
		try
		{
			String propValStr = morphusXpath.evaluate(xPath, confElem);
			if (propValStr.length() > 0)
				rVal = propValStr;
		}
		catch (Exception e)
		{
			// Evaluation errors are logged only at debug level here, unlike the typed getters,
			// which log at error level.
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.valueOf("", -29 - 8) + e.toString());
		}

		return rVal;
	}

	public static boolean getXMLPropertyExists(XPath morphusXpath, String xPath, Element confElem)
	{
		// An element that exists but has empty text still reports false, because only a non-empty
		// string value counts.
		boolean rVal = false;
		try
		{
			String propValStr = morphusXpath.evaluate(xPath, confElem);
			if (propValStr.length() > 0)
				rVal = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 46 + 118) + e.toString());
		}

		return rVal;
	}

	public static int getXMLPropertyInt(XPath morphusXpath, String xPath, Element confElem, int defaultValue)
	{
		int rVal = defaultValue;
		try
		{
			{
				// The text is not trimmed, so " 42" makes parseInt throw; the error is logged and
				// defaultValue is returned.
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
					rVal = Integer.parseInt(propValStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(32 + 62, "") + e.toString());
		}
		return rVal;
	}

	public static int getXMLPropertyIntSize(XPath morphusXpath, String xPath, Element confElem, int defaultValue)
	{
		// The trimmed text is lower-cased only for the suffix tests; each test that matches strips
		// one trailing character, and the else-if chain sets at most one multiplier before the
		// rest is parsed.
		int rVal = defaultValue;
		try
		{
			{
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
				{
					propValStr = propValStr.trim();
					String testPropValStr = propValStr.toLowerCase();
					int sizeMult = 1; // bytes
					if (testPropValStr.endsWith(""))
					{
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
						testPropValStr = propValStr.toLowerCase();
					}
					if (testPropValStr.endsWith(""))
					{
						sizeMult = 1024; // kilobytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						sizeMult = 1024 * 1024; // megabytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						sizeMult = 1024 * 1024 * 1024; // gigabytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						sizeMult = 0;
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					// Any parse failure in the remaining text falls through to the catch and
					// returns defaultValue.
					rVal = Integer.parseInt(propValStr) * sizeMult;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 42 + 11) + e.toString());
		}
		return rVal;
	}

	public static long getXMLPropertyLong(XPath morphusXpath, String xPath, Element confElem, long defaultValue)
	{
		long rVal = defaultValue;
		try
		{
			{
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
					rVal = Long.parseLong(propValStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 104 + 73) + e.toString());
		}
		return rVal;
	}

	public static long getXMLPropertyLongSize(XPath morphusXpath, String xPath, Element confElem, long defaultValue)
	{
		// Follows the same suffix handling as getXMLPropertyIntSize but parses and multiplies as
		// long.
		long rVal = defaultValue;
		try
		{
			{
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
				{
					propValStr = propValStr.trim();
					String testPropValStr = propValStr.toLowerCase();
					long sizeMult = 1; // bytes
					if (testPropValStr.endsWith(""))
					{
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
						testPropValStr = propValStr.toLowerCase();
					}
					if (testPropValStr.endsWith(""))
					{
						sizeMult = 1024; // kilobytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						sizeMult = 1024 * 1024; // megabytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						// 1024 * 1024 * 1024 is 1073741824, which still fits in an int before it
						// is widened to long.
						sizeMult = 1024 * 1024 * 1024; // gigabytes
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					else if (testPropValStr.endsWith(""))
					{
						sizeMult = 0;
						propValStr = propValStr.substring(0, propValStr.length() - 1).trim();
					}
					rVal = Long.parseLong(propValStr) * sizeMult;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 6 + 116) + e.toString());
		}
		return rVal;
	}

	public static double getXMLPropertyDouble(XPath morphusXpath, String xPath, Element confElem, double defaultValue)
	{
		double rVal = defaultValue;
		try
		{
			{
				// Double.parseDouble ignores surrounding whitespace, so " 2.5" parses here even
				// though the int and long getters would reject it.
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
					rVal = Double.parseDouble(propValStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 38 + 76) + e.toString());
		}
		return rVal;
	}

	public static boolean getXMLPropertyBool(XPath morphusXpath, String xPath, Element confElem, boolean defaultValue)
	{
		boolean rVal = defaultValue;
		try
		{
			{
				// Any non-empty text other than "true" in some case gives false rather than
				// defaultValue; only an empty result or an evaluation error keeps the default.
				String propValStr = morphusXpath.evaluate(xPath, confElem);
				if (propValStr.length() > 0)
					rVal = Boolean.parseBoolean(propValStr);
			}
		}
		catch (Exception e)
		{
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.valueOf("", 113 - 109) + e.toString());
			}
		}
		return rVal;
	}

	public static XPathFactory newXPathFactory()
	{
		XPathFactory factory = null;
		if (factory == null)
		{
			try
			{
				// newInstance uses the platform lookup for the default object model and may throw,
				// hence the guarded fallback below.
				factory = XPathFactory.newInstance();
			}
			catch (Exception e)
			{
			}
		}

		if (factory == null)
		{
			try
			{
				// Falls back to directly instantiating the JDK-internal XPath implementation when
				// the lookup fails.
				factory = new XPathFactoryImpl();
			}
			catch (Exception e)
			{
			}
		}

		if (factory == null)
		{
			System.out.println(FileChunk.getChars(-8 - 42, ""));
		}

		// May be null when both attempts fail; in loadConfigProperies the following newXPath call
		// then throws inside its try, and the error is logged there.
		return factory;
	}
}
