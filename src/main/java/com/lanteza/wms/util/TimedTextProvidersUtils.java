/*
 * Reads an XML configuration file into a virtual host's timed-text provider configuration in three
 * passes: timed-text type definitions, then output types, then VOD providers, each stored by name
 * in a map of that configuration. Each load method compiles an XPath expression, selects matching
 * elements under the root and hands each one to a parse method. The parse method builds one item
 * with its properties, or returns null when required child elements are missing. The order
 * matters: output types are checked against the type definitions already loaded, and VOD providers
 * against the loaded output types. Items with unmatched references only produce warnings and are
 * still stored.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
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

public class TimedTextProvidersUtils
{
	
	/**
	 * Class under which every log message of this utility is issued.
	 */
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;
	
  /**
   * Fills the host's existing TimedTextProviderConfiguration in place and returns nothing, so
   * callers see the result only through vhost.getTimedTextProviderConfig(); this method clears no
   * map, so entries from earlier loads stay unless a new entry with the same name replaces them.
   */
  public static void  loadConfigFile(IVHost vhost,String configPath)
  {
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // the configuration file needs no external entities or DTDs
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      // DocumentBuilder.parse(String) takes a URI; any parse or I/O failure goes to the catch
      // below, and then none of the three sections is loaded.
      Document document = dBuilder.parse(configPath);
      if (document != null)
      {
        Element docElement = document.getDocumentElement();
        TimedTextProviderConfiguration config=vhost.getTimedTextProviderConfig();
        
        // Types are loaded first because loadOutputTypes looks each output type's timed-text type
        // up in these definitions, and loadVODProviders in turn checks provider output types
        // against what loadOutputTypes stores.
        loadTimedTextTypes(config, docElement);
        loadOutputTypes(config,docElement);
        loadVODProviders(config,docElement);
      }
    }
    catch (Exception e)
    {
      // The message combines configPath with the exception text, and the stack trace is also
      // printed to standard error.
      WMSLoggerFactory.getLogger(loggerClass).error(
          String.format(FileChunk.getChars(13*25,"") + configPath +
        		  Base64.valueOf("",-99+122),
        		  FileChunk.getChars(122-105,""),configPath,e.toString())
        );
      e.printStackTrace();
    }
  }
  
  /**
   * Evaluates the expression in typeXPathStr relative to the root element and stores each parsed
   * TimedTextTypeItem under its name; a later element with the same name replaces an earlier one,
   * and elements that fail to parse come back null and are skipped.
   */
  private static void loadTimedTextTypes(TimedTextProviderConfiguration config, Element docElement)
  {
  String typeXPathStr=
	  Base64.valueOf("",11 - -50);
  
  try
  {
	  
      XPath xpath = XMLUtils.newXPathFactory().newXPath();

      XPathExpression exprType = xpath.compile(typeXPathStr);
      NodeList nameNodes = (NodeList)exprType.evaluate(docElement, XPathConstants.NODESET);

      if (nameNodes != null)
      { 
        for (int i = 0; i < nameNodes.getLength(); i++)
        {
          // The cast assumes the expression selects only elements; any other node kind throws
          // ClassCastException, which the catch logs, and the loop ends there, so later nodes are
          // not loaded.
          Element nameNode = (Element)nameNodes.item(i);
          TimedTextTypeItem typeItem = parseTimedTextType(nameNode);
          if (typeItem != null){
        	  config.getTimedTextTypeDefs().put(typeItem.getName(), typeItem);
          }
        }
      }
  }
  catch (Exception e)
  {
    WMSLoggerFactory.getLogger(loggerClass).error(
        String.format(FileChunk.getChars(77-43,""), FileChunk.getChars(27-28,""),e.toString())
      );
    e.printStackTrace();
  }
  }
  
  /**
   * Returns null when the name child is missing, or when an exception occurs before the item is
   * built; if an exception occurs while properties are loading, the partly filled item is still
   * returned and stored by the caller.
   */
  private static TimedTextTypeItem parseTimedTextType(Element typeElement)
  {
    TimedTextTypeItem typeItem = null;
    try
    {
      Element nameNodeElement = typeElement;
      Node nameNode = XMLUtils.getNodeByTagName(nameNodeElement, Base64.valueOf("",49*21));
      if (nameNode != null)
      {
        String name = XMLUtils.getNodeValue(nameNode);
        typeItem = new TimedTextTypeItem(name);
        XPath xpathProp = XMLUtils.newXPathFactory().newXPath();
        XPathExpression exprProp = xpathProp.compile(
        		FileChunk.getChars(275/53,""));
        WMSProperties props = typeItem.getProperties();
        NodeList nodes = (NodeList)exprProp.evaluate(nameNodeElement, XPathConstants.NODESET);
        if (nodes != null)
        	XMLUtils.loadConfigProperies(nodes, props);
        WMSLoggerFactory.getLogger(loggerClass).debug(typeItem.toString());
      }
      else
      {
        WMSLoggerFactory.getLogger(loggerClass).error(
        Base64.valueOf("",62-1)
          );
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(loggerClass).error(
          String.format(Base64.valueOf("",790/187),FileChunk.getChars(41*27,""),e.toString())
        );
      e.printStackTrace();
    }
    return typeItem;
  }
  
  /**
   * Follows the same pattern as loadTimedTextTypes, but an output type whose timed-text type has
   * no loaded definition is only logged as a warning and still stored, so the reference is not
   * enforced.
   */
  private static void loadOutputTypes(TimedTextProviderConfiguration config, Element docElement)
  {
  String typeXPathStr=
  FileChunk.getChars(-26 - -41,"");

  Element nameNode;

  try
  {
      XPath xpath = XMLUtils.newXPathFactory().newXPath();

      XPathExpression exprType = xpath.compile(typeXPathStr);
      NodeList nameNodes = (NodeList)exprType.evaluate(docElement, XPathConstants.NODESET);

      if (nameNodes != null)
      { 
        for (int i = 0; i < nameNodes.getLength(); i++)
        {
          nameNode = (Element)nameNodes.item(i);
          TimedTextOutputTypeItem outputTypeItem = parseOutputType(nameNode);
          if (outputTypeItem != null)
          {
        	  if (config.getTimedTextTypeDef(outputTypeItem.getTimedTextType())==null){
        		  WMSLoggerFactory.getLogger(loggerClass).warn(
        	          String.format(Base64.valueOf("",-32-22),Base64.valueOf("",96+15),outputTypeItem.getTimedTextType(),outputTypeItem)
        	        );
            }
        	  config.getTimedTextOutputTypeDefs().put(outputTypeItem.getName(), outputTypeItem);
          }
        }
      }
  }
  catch (Exception e)
  {
    WMSLoggerFactory.getLogger(loggerClass).error(
        String.format(FileChunk.getChars(42 - -45,""), FileChunk.getChars(790/143,""),e.toString())
      );
    e.printStackTrace();
  }
  
	}
  
  /**
   * Needs three child elements: name, node type and timed-text type; if any one is missing, it
   * logs an error and returns null, and an exception after construction still returns the partly
   * filled item.
   */
  private static TimedTextOutputTypeItem parseOutputType(Element typeElement)
  {
	TimedTextOutputTypeItem typeItem = null;
    Node nameNode = null;  
    Node nodeTypeNode = null;  
    Node nodeTimedType = null;  
    
    
    try
    {
      Element nameNodeElement = typeElement;
      nameNode = XMLUtils.getNodeByTagName(nameNodeElement, Base64.valueOf("",55*3));
      nodeTypeNode = XMLUtils.getNodeByTagName(nameNodeElement,FileChunk.getChars(448/129,""));
      nodeTimedType = XMLUtils.getNodeByTagName(nameNodeElement,FileChunk.getChars(53*37,""));
      
      if (nameNode != null  &&  nodeTypeNode!= null && nodeTimedType!=null)
      {
        String name = XMLUtils.getNodeValue(nameNode);
        String nodeType = XMLUtils.getNodeValue(nodeTypeNode);
        String timedTextType = XMLUtils.getNodeValue(nodeTimedType);
        // The constructor takes timedTextType before nodeType, the reverse of the order in which
        // they are read above.
        typeItem = new TimedTextOutputTypeItem(name,timedTextType,nodeType);
        XPath xpathProp = XMLUtils.newXPathFactory().newXPath();
        XPathExpression exprProp = xpathProp.compile(
        		Base64.valueOf("",13*61));
        WMSProperties props = typeItem.getProperties();
        NodeList nodes = (NodeList)exprProp.evaluate(nameNodeElement, XPathConstants.NODESET);
        if (nodes != null)
        	XMLUtils.loadConfigProperies(nodes, props);
        WMSLoggerFactory.getLogger(loggerClass).debug(typeItem.toString());
      }
      else
      {
        WMSLoggerFactory.getLogger(loggerClass).error(
        FileChunk.getChars(43+46,"")
          );
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(loggerClass).error(
          String.format(Base64.valueOf("",17*29),Base64.valueOf("",-23+66),e.toString())
        );
      e.printStackTrace();
    }
    return typeItem;
  }
  
  /**
   * Stores each parsed provider under its name after checking each listed output type against the
   * loaded output type definitions; a provider listing two unknown output types logs two warnings
   * and is still stored.
   */
  private static void loadVODProviders(TimedTextProviderConfiguration config, Element docElement)
  {
  String typeXPathStr=
	Base64.valueOf("",41-56);

  Element nameNode;

  try
  {
      XPath xpath = XMLUtils.newXPathFactory().newXPath();

      XPathExpression exprType = xpath.compile(typeXPathStr);
      NodeList nameNodes = (NodeList)exprType.evaluate(docElement, XPathConstants.NODESET);

      if (nameNodes != null)
      { 
        for (int i = 0; i < nameNodes.getLength(); i++)
        {
          nameNode = (Element)nameNodes.item(i);
          VODTimedTextProviderItem outputTypeItem = parseVODProvider(nameNode);
          if (outputTypeItem != null)
          {
        	  for (String oType : outputTypeItem.getOutputTypes())
        	  {
		          if (config.getTimedTextOutputTypeDef(oType)==null){
		        	  WMSLoggerFactory.getLogger(loggerClass).warn(
		        			  String.format(FileChunk.getChars(1289/186,""),
		        					  FileChunk.getChars(38+40, ""),
		        					  oType,
		        					  outputTypeItem));
		          }
        	  }
        	  config.getVODTimedTextProviderDefs().put(outputTypeItem.getName(), outputTypeItem);
          }
        }
      }
  }
  catch (Exception e)
  {
    WMSLoggerFactory.getLogger(loggerClass).error(
        String.format(FileChunk.getChars(37*47,""), FileChunk.getChars(8-21,""),e.toString())
      );
    e.printStackTrace();
  }
  
	}
  
  /**
   * Needs name, description and class child elements and returns null without them; the other
   * child elements read below are optional and only refine the item built from those three.
   */
  private static VODTimedTextProviderItem parseVODProvider(Element typeElement)
  {
	VODTimedTextProviderItem typeItem = null;
    Node nameNode = null;  
    Node nodeDescr = null;  
    Node nodeClass = null;  
    
    
    try
    {
      Element nameNodeElement = typeElement;
      nameNode = XMLUtils.getNodeByTagName(nameNodeElement, Base64.valueOf("",84-36));
      nodeDescr = XMLUtils.getNodeByTagName(nameNodeElement,Base64.valueOf("",17+29));
      nodeClass = XMLUtils.getNodeByTagName(nameNodeElement,FileChunk.getChars(-14-51,""));
      
      if (nameNode != null  &&  nodeDescr!= null && nodeClass!=null)
      {
        String name = XMLUtils.getNodeValue(nameNode);
        String description = XMLUtils.getNodeValue(nodeDescr);
        String classStr = XMLUtils.getNodeValue(nodeClass);
        typeItem = new VODTimedTextProviderItem(name,description,classStr);
        
        // When this optional element exists, its value overwrites the description passed to the
        // constructor.
        Node nodeDescrAdditional = XMLUtils.getNodeByTagName(nameNodeElement,FileChunk.getChars(284/92,""));
        if (nodeDescrAdditional!=null)
        	typeItem.setDescription(XMLUtils.getNodeValue(nodeDescrAdditional));
        
        Element nodeExtensionTypes = (Element)XMLUtils.getNodeByTagName(nameNodeElement,FileChunk.getChars(39+6,""));
        if (nodeExtensionTypes!=null){
        	// String.split treats its argument as a regular expression and drops trailing empty
        	// strings, so a value ending in the separator yields no empty last entry.
        	typeItem.setFileExtensions(XMLUtils.getNodeValue(nodeExtensionTypes).split(Base64.valueOf("",32+56)));
        }
        
        Element nodeOutputTypes = (Element)XMLUtils.getNodeByTagName(nameNodeElement,Base64.valueOf("",29*61));
        if (nodeOutputTypes!=null){
        	// Without this element setOutputTypes is never called, so the output-type check in
        	// loadVODProviders iterates whatever getOutputTypes returns by default.
        	typeItem.setOutputTypes(XMLUtils.getNodeValue(nodeOutputTypes).split(FileChunk.getChars(23*3,"")));
        }
        
        
        XPath xpathProp = XMLUtils.newXPathFactory().newXPath();
        XPathExpression exprProp = xpathProp.compile(
        		Base64.valueOf("",-32-26));
        WMSProperties props = typeItem.getProperties();
        NodeList nodes = (NodeList)exprProp.evaluate(nameNodeElement, XPathConstants.NODESET);
        if (nodes != null)
        	XMLUtils.loadConfigProperies(nodes, props);
        WMSLoggerFactory.getLogger(loggerClass).debug(typeItem.toString());
      }
      else
      {
        WMSLoggerFactory.getLogger(loggerClass).error(
        FileChunk.getChars(108-23,"")
          );
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(loggerClass).error(
          String.format(FileChunk.getChars(-11 - -9,""),FileChunk.getChars(30+70,""),e.toString())
        );
      e.printStackTrace();
    }
    return typeItem;
  }
 
}
