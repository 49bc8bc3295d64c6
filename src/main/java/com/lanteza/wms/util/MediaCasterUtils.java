/*
 * Resolves alias files kept under an application's stream storage folder into the name they point
 * at, and loads media caster definitions from an XML configuration into a virtual host. The three
 * alias handlers work the same way. When the segment name ends with their suffix, they open the
 * file at storage path plus name and use isInsideFolder to check that its canonical path stays
 * inside the storage folder. They then return the first qualifying trimmed line, or the original
 * name. loadConfigFile parses the document, updates the host's processor count and port settings,
 * and then calls loadMediaCasterList, which runs loadMediaCaster on each matched element and
 * registers the results by name. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{

	public static final String STREAMALIASEXTENSION = "";
	
	public static final String REPEATALIASEXTENSION = "";
	
	public static final String PLAYALIASEXTENSION   = "";
	
	/**
	 * Compares canonical paths, which resolve ".", ".." and symbolic links, so a name that
	 * lexically sits under the base but really points elsewhere is rejected; an IOException while
	 * resolving also counts as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, File file)
	{
		try
		{
			// A null base becomes new File(""), whose canonical path is the process's working
			// directory.
			String base = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator before the prefix test stops a sibling such as
			// /data/content2 from matching base /data/content, while path.equals(base) still
			// accepts the folder itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	/**
	 * Returns segmentName unchanged unless every step succeeds: the suffix matches, the file
	 * exists inside the storage folder, and a qualifying line is found, in which case that trimmed
	 * line is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String segmentName)
	{
		String loadName = segmentName;

		BufferedReader br = null;
		try
		{
			// The suffix test runs on the lowercased name, so the case of the caller's name does
			// not matter.
			if (segmentName.toLowerCase().endsWith(Base64.valueOf("", 93 + 42)))
			{
				String wowzaRoot = appInstance.getStreamStoragePath();
				// The segment name is appended directly to the storage path with no separator
				// inserted between them.
				String aliasFile = wowzaRoot+""+segmentName;

				File test = new File(aliasFile);
				// Both checks must pass before anything is read; a name such as ../other.txt that
				// resolves outside the storage folder is never opened, and the name comes back
				// unchanged.
				if (test.exists() && isInsideFolder(wowzaRoot, test))
				{
					br = new BufferedReader(new FileReader(test));

					boolean contentFound = false;
	 				String strLine = null;
					// Reading stops at the first accepted line, so later lines in the alias file
					// are ignored.
					while ((strLine = br.readLine()) != null)
					{
						strLine = strLine.trim();
						if (!strLine.startsWith(""))
						{
							if (strLine.length() == 0)
								continue;
							loadName = strLine;
							contentFound = true;
							break;
						}
					}

					// Closing and nulling on the normal path leaves the finally block with nothing
					// to close.
					br.close();
					br = null;

					// With no usable line, a warning is logged and loadName keeps the original
					// segmentName.
					if (!contentFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.valueOf("", 95-10)+segmentName+Base64.valueOf("", 990/181)+aliasFile);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a null segmentName or an I/O error, is logged, and the
			// original name is returned.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(58 - 43, "")+segmentName+Base64.valueOf("", -64-21)+ex.toString());
		}
		finally
		{
			 // Only reached with a live reader when an exception skipped the normal close above.
			 if (br != null)
			 {
				 try
				 {
					 br.close();
				 }
				 catch (Exception ex)
				 {
					 WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 597/87)+segmentName+Base64.valueOf("", 33*19)+ex.toString());
				 }
				 br = null;
			 }
		}		
		 
		return loadName;
	}

	/**
	 * Same steps as handlePlayAliasFile, but with its own suffix and log messages; the original
	 * name is the fallback on every failure path.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String segmentName)
	{
		String loadName = segmentName;
		
        BufferedReader br = null;
		try
		{
			if (segmentName.toLowerCase().endsWith(FileChunk.getChars(-47 - 3, "")))
			{
				String wowzaRoot = appInstance.getStreamStoragePath();
				String aliasFile = wowzaRoot + "" + segmentName;
				File test = new File(aliasFile);
				
				// A missing file or one outside the storage folder yields no warning; the name is
				// simply returned as given.
				if (test.exists() && isInsideFolder(wowzaRoot, test))
				{
					br = new BufferedReader(new FileReader(test));
					
					boolean contentFound = false;
	 				String strLine = null;
					
					while ((strLine = br.readLine()) != null)
					{
						strLine = strLine.trim();
						if (!strLine.startsWith(""))
						{
							if (strLine.length() == 0)
								continue;
							
							loadName = strLine;
							contentFound = true;
							break;
						}
					}
					
					// Closed before the warning so the file handle is released even if logging is
					// slow.
					br.close();
					br = null;
					
					if (!contentFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.valueOf("", 713/202)+segmentName+FileChunk.getChars(975/243, "")+aliasFile);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 110+120)+segmentName+FileChunk.getChars(303/97, "")+ex.toString());
		}
        
        finally
        {
        	 // Closes the reader only when an exception left it open; a close failure is logged
        	 // but does not change the result.
        	 if (br != null)
        	 {
        		 try
                 {
                     br.close();
                 }
                 catch (Exception ex)
                 {
                	 WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(55 - -49, "")+segmentName+Base64.valueOf("", 21*21)+ex.toString());
                 }
                 br = null;
        	 }
        }
        
		return loadName;
	}
	
	/**
	 * Same steps as the other two alias handlers with a third suffix; returns the first qualifying
	 * trimmed line of the alias file or segmentName.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String segmentName)
	{
		String loadName = segmentName;		
		BufferedReader br = null;
		
		try
		{
			if (segmentName.toLowerCase().endsWith(FileChunk.getChars(51 * 13, "")))
			{
				String wowzaRoot = appInstance.getStreamStoragePath();
				String aliasFile = wowzaRoot+""+segmentName;
				
				File test = new File(aliasFile);
				if (test.exists() && isInsideFolder(wowzaRoot, test))
				{
					br = new BufferedReader(new FileReader(test));
					
					boolean contentFound = false;
					String strLine;
					
					while ((strLine = br.readLine()) != null)
					{
						strLine = strLine.trim();
						if (!strLine.startsWith(""))
						{
							// Blank lines after trimming are skipped rather than accepted as an
							// empty alias.
							if (strLine.length() == 0)
								continue;
							
							loadName = strLine;
							contentFound = true;
							break;
						}
					}
					
					br.close();
					br = null;
					
					if (!contentFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.getChars(1197/205, "")+segmentName+Base64.valueOf("", 35-22)+aliasFile);
				}
			}
		}
		catch (Exception ex)
		{
			// Exceptions are logged with the segment name, and loadName at that point is still
			// segmentName because assignment happens just before the loop exits.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-10 - -56, "")+segmentName+Base64.valueOf("",76-5)+ex.toString());
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars( 3 * 15, "")+segmentName+FileChunk.getChars( 35 - -41, "")+ex.toString());
				}
				br = null;
			}
		}
		
		return loadName;
	}
	/**
	 * Builds a MediaCasterItem from one element and returns null when any of the three required
	 * child nodes is missing. Optional timeout, keep-alive, description and property nodes are
	 * applied after construction.
	 */
	@SuppressWarnings("resource")
	public static MediaCasterItem loadMediaCaster(Element pElement)
	{
		MediaCasterItem mediaCasterDef = null;

		try
		{
			Element xmlStream = pElement;

			Node mediaCasterNameNode = XMLUtils.getNodeByTagName(xmlStream, FileChunk.getChars(111+55, ""));
			Node mediaCasterDecoderNode = XMLUtils.getNodeByTagName(xmlStream, FileChunk.getChars(110+105, ""));
			Node mediaCasterLoadNode = XMLUtils.getNodeByTagName(xmlStream, Base64.valueOf("", 40-17));
			Node mediaCasterConnectionTimeoutNode = XMLUtils.getNodeByTagName(xmlStream, Base64.valueOf("", 386/61));
			Node mediaCasterKeepAliveTimeNode = XMLUtils.getNodeByTagName(xmlStream, Base64.valueOf("", 14 + 90));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled once here and evaluated against the element at the properties step to
			// collect property nodes.
			XPathExpression xpathExpressionXPathNodeStream = xpath.compile(FileChunk.getChars(682/212, ""));

			if (mediaCasterNameNode != null && mediaCasterDecoderNode != null && mediaCasterLoadNode != null)
			{
				String mediaCasterName = XMLUtils.getNodeValue(mediaCasterNameNode);
				String mediaCasterDecoder = XMLUtils.getNodeValue(mediaCasterDecoderNode);
				String mediaCasterLoad = XMLUtils.getNodeValue(mediaCasterLoadNode);

				mediaCasterDef = new MediaCasterItem(mediaCasterName, mediaCasterDecoder, mediaCasterLoad);

				if (mediaCasterConnectionTimeoutNode != null)
				{
					String mediaCasterConnectionTimeout = XMLUtils.getNodeValue(mediaCasterConnectionTimeoutNode);
					try
					{
						// A non-numeric value makes parseInt throw; the inner catch logs it and
						// loading continues with the item's existing timeout.
						mediaCasterDef.setConnectionTimeout(Integer.parseInt(mediaCasterConnectionTimeout));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(23 - -56, "")+ex.toString());
					}
				}

				if (mediaCasterKeepAliveTimeNode != null)
				{
					String mediaCasterKeepAliveTime = XMLUtils.getNodeValue(mediaCasterKeepAliveTimeNode);
					try
					{
						// Same isolation as the timeout: a bad number affects only this setting.
						mediaCasterDef.setKeepAliveTime(Integer.parseInt(mediaCasterKeepAliveTime));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 42-63)+ex.toString());
					}
				}

				Element descrElement = (Element)XMLUtils.getNodeByTagName(xmlStream, FileChunk.getChars(229/71, ""));
				if (descrElement != null)
					mediaCasterDef.setDescription(XMLUtils.getNodeValue(descrElement));

				// Properties are loaded straight into the item's own WMSProperties object, so the
				// item is mutated in place.
				WMSProperties mediaCasterProperties = mediaCasterDef.getProperties();

				NodeList xpathNodeResultPropList = (NodeList)xpathExpressionXPathNodeStream.evaluate(xmlStream, XPathConstants.NODESET);
				if (xpathNodeResultPropList != null)
				{
					XMLUtils.loadConfigProperies(xpathNodeResultPropList, mediaCasterProperties);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterDef.toString());
			}
			else
			{
				// Missing required nodes: an error is logged and null is returned.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 43-8));
			}
		}
		catch (Exception ex)
		{
			// If the failure happens after the item is constructed, the partly configured item is
			// still returned, not null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(27 + 62, "")+ex.toString());
			ex.printStackTrace();
		}

		return mediaCasterDef;
	}

	/**
	 * Evaluates a caller-supplied XPath against pElement and registers each successfully built
	 * item under its name; a later item with the same name replaces an earlier one in the map.
	 */
	public static void loadMediaCasterList(Element pElement, String xpathNodeStream, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpressionXPathNodeStream = xpath.compile(xpathNodeStream);

			NodeList xpathNodeResultStreamList = (NodeList)xpathExpressionXPathNodeStream.evaluate(pElement, XPathConstants.NODESET);
			if (xpathNodeResultStreamList != null)
			{
				for(int i=0;i<xpathNodeResultStreamList.getLength();i++)
				{
					// Each match is cast to Element; a non-element match throws
					// ClassCastException, which the outer catch logs, and the remaining matches
					// are not processed.
					MediaCasterItem mediaCasterDef = loadMediaCaster((Element)xpathNodeResultStreamList.item(i));
					if (mediaCasterDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterDef.getName(), mediaCasterDef);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", -43 - -3)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Applies settings in order: processor count, then host port configuration, then media caster
	 * definitions. A failure partway leaves the earlier updates in place.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(20-45, "")+filePath);

		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are left as reference nodes instead of being replaced by their
			// content.
			documentBuilderFactory.setExpandEntityReferences(false);
			Document xmlDocHostConfig = documentBuilderFactory.newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (xmlDocHostConfig != null)
			{
				Element xmlEltMediaCasterConfig = xmlDocHostConfig.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// load the mediacaster processor count
				int processorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(60-62, ""), xmlEltMediaCasterConfig, mediaCasterSettings.getMediaCasterProcessorCount());
				// The current count is passed as the default, so a document without that property
				// leaves the count unchanged.
				mediaCasterSettings.setMediaCasterProcessorCount(processorCount);

				// get the port load config and update
				String portConfigXPath = FileChunk.getChars(319/63, "");
				XPathExpression portConfigExpression = xpath.compile(portConfigXPath);
				Node portNode = (Node)portConfigExpression.evaluate(xmlEltMediaCasterConfig, XPathConstants.NODE);
				// Port configuration is optional and is loaded into the settings' existing
				// host-port object only when the node exists.
				if (portNode != null)
				{
					VHostUtils.loadHostPortConfig((Element)portNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				loadMediaCasterList(xmlEltMediaCasterConfig, FileChunk.getChars(54-(-34), ""), vhost);
			}
		}
		catch (Exception ex)
		{
			// Parse and evaluation failures are logged with the file path and swallowed; the
			// caller gets no signal beyond the log.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 19-(-53))+filePath+Base64.valueOf("", 7-49)+ex.toString());
			ex.printStackTrace();
		}
	}
}
