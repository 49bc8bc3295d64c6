package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils 
{

	/**
	 * Returns null if the class cannot be loaded, instantiated or cast to the provider interface.
	 * newInstance needs a no-argument constructor that the caller can reach.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String clsName)
	{
		IAuthenticateUsernamePasswordProvider result = null;
		try 
		{
			Class<?> authClass = Class.forName(clsName);
			if (authClass != null)
				result = (IAuthenticateUsernamePasswordProvider)authClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.valueOf("", 17*17)+clsName+"");
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.getChars(27*17, "")+clsName+Base64.valueOf("", 40 - -34)+e.toString());
		}

		return result;		
	}

	private static String unquote(String val)
	{
		return unquoteValue(val,false);
	}
	
	/**
	 * When lowerCase is true, or the value starts with a double quote, the first and last
	 * characters are removed. For example, "abc" in quotes becomes abc, and a value of length 1 or
	 * 2 becomes empty. An empty input is returned unchanged.
	 */
	private static String unquoteValue(String val,boolean lowerCase)
	{
		if (val.length() > 0)
		{
			if (val.charAt(0) == '"' || lowerCase)
			{
				if (val.length() > 2)
					val = val.substring(1,val.length()-1);
				else
					val = new String();
			}
		}
		
		return val;
	}
	
	public static Map<String,String> parseAuthenticationValues(String vals)
	{
		Map<String,String> parsedVals = new HashMap<String,String>();
		
	    // split into pragmas
		String[] pragmaArray = HTTPUtils.splitPragmas(vals);

		for(int i = 0; i < pragmaArray.length; i++) 
		{
			String pragma = pragmaArray[i];
			
			// split the key and value
			int pos = pragma.indexOf('=');
			if (pos >= 0)
			{
				// remove any spaces and make the keys lower case
				String name = pragma.substring(0, pos).trim().toLowerCase();
				String value = pragma.substring(pos + 1).trim();
	
				if (name.length() > 0)
				{
					String dvalue = null;
	
					// One specific key always has its outer characters stripped. Every other key
					// is unquoted only if its value begins with a double quote.
					if (FileChunk.getChars(29 + 125, "").equals(name))
						dvalue = unquoteValue(value,true);
					else
						dvalue = unquote(value);
					
					parsedVals.put(name, dvalue);
				}
			}
		}
		
		return parsedVals;
		
		
	}
	
	/**
	 * The name is compared case-insensitively. It maps to 1 only for the single recognized name
	 * and to 0 otherwise. A null name throws NullPointerException at toLowerCase.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int result = 0;
		
		if (name.toLowerCase().equals(Base64.valueOf("", 53*31)))
			result = 1;
		
		return result;
	}

	/**
	 * Id 1 maps to its name. Every other id keeps the default string.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		String result = FileChunk.getChars(30 - 50, "");
		
		switch(id)
		{
			case 1:
				result = Base64.valueOf("", 29*37);
				break;
		}

		return result;
	}

	private static void loadAuthenticationList(AuthenticationList authenticationList, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String expr = Base64.valueOf("", 65 - 46);
			XPathExpression xpathExpr = xpath.compile(expr);

			String propExpr = Base64.valueOf("", 140 / 31);
			XPathExpression xpathPropExpr = xpath.compile(propExpr);

			NodeList nodes = (NodeList)xpathExpr.evaluate(rootNode, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element node = (Element) nodes.item(i);
					
					Node nameTag = XMLUtils.getNodeByTagName(node, FileChunk.getChars(21 * 19, ""));
					Node typeTag = XMLUtils.getNodeByTagName(node, FileChunk.getChars(964 / 199, ""));
					Node descriptionTag = XMLUtils.getNodeByTagName(node, Base64.valueOf("", 27 * 47));
					
					// Entries without both a name tag and a type tag are skipped without logging.
					if (nameTag != null && typeTag != null)
					{
						String name = XMLUtils.getNodeValue(nameTag);
						String type = XMLUtils.getNodeValue(typeTag);
						String description = null;
						
						if (descriptionTag != null)
							description = XMLUtils.getNodeValue(descriptionTag);
						
						// A clashing name gets a counter appended, starting at 1, until the name
						// is unused. If a and a1 already exist, the entry is stored as a2.
						if (authenticationList.exists(name))
						{
							int i2 = 1;
							String s = name;
							while(true)
							{
								name = s+""+i2+"";
								if (!authenticationList.exists(name))
									break;
								i2++;
							}
						}
						
						AuthenticationItem authItem = new AuthenticationItem(name,type);
						if (description != null)
							authItem.setDescription(description);

						WMSProperties authItemProps = authItem.getProperties();
						// The property expression is evaluated relative to this entry element, so
						// each item gets only its own properties.
						NodeList nodes2 = (NodeList)xpathPropExpr.evaluate(node, XPathConstants.NODESET);
						if (nodes2 != null)
							XMLUtils.loadConfigProperies(nodes2, authItemProps);
						
						authenticationList.put(name,authItem);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(1071 / 215, "") + expr + FileChunk.getChars(594 / 89, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 15 + 40) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled, so parsing the configuration
			// file does not pull in outside content.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();

				loadAuthenticationList(vhost.getAuthenticationList(),rootNode);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", -42 - 61)+configFile+Base64.valueOf("", -65 - 12)+e.toString());
			e.printStackTrace();
		}
	}

}
