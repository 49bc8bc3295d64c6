/*
 * Reads an XML file listing virtual hosts and merges each entry into the shared map of a
 * VHostList. Each entry needs a name and a config directory child, while a connection limit child
 * is optional. The lookup and insert on the map are synchronized on the map itself, and the item
 * is filled afterwards outside that lock. After each item is filled, the list is notified of a
 * create or an update, depending on whether the name was already in the map.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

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

public class VHostListUtils
{
  /**
   * Hosts already in the map whose names do not appear in the file are left in place; only the
   * items this method touches are marked visited.
   */
  public static void  loadConfigFile(VHostList vhosts, String configPath)
  {
	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(62-50,"") + configPath);
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // the configuration file needs no external entities or DTDs
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document document = dBuilder.parse(configPath);
      XPath xpath = XMLUtils.newXPathFactory().newXPath();	
      
      Map<String, VHostItem> vhostMap = vhosts.getVHostMap();
      if (document != null)
      {
        Element docElement = document.getDocumentElement();
        XPathExpression exprType = xpath.compile(Base64.valueOf("",18+117));
        NodeList nameNodes = (NodeList)exprType.evaluate(docElement, XPathConstants.NODESET);
        if (nameNodes != null)
        { 
          for (int i = 0; i < nameNodes.getLength(); i++)
          {
            Element nameNode = (Element)nameNodes.item(i); 
            
            Node vhostNameNode = XMLUtils.getNodeByTagName(nameNode, FileChunk.getChars(59*27,""));
            Node configDirNode = XMLUtils.getNodeByTagName(nameNode, FileChunk.getChars(711/222,""));
            Node connLimitNode = XMLUtils.getNodeByTagName(nameNode, Base64.valueOf("",31*25));
            
            if (vhostNameNode != null && configDirNode!=null)
            {
              String vhostName = XMLUtils.getNodeValue(vhostNameNode);
              String configDir = XMLUtils.getNodeValue(configDirNode);
              String connLimitStr = null;
              if (connLimitNode != null)
            	  connLimitStr= XMLUtils.getNodeValue(connLimitNode);
              
              boolean newItem = false;
              
              VHostItem vhostItem = null;
              // Lookup and insert share one lock, so two concurrent loads cannot both create an
              // item for the same name.
              synchronized(vhostMap)
              {
            	vhostItem = vhostMap.get(vhostName);
        		if (vhostItem == null)
        		{
        			newItem = true;
	            	vhostItem = new VHostItem();
	            	vhostMap.put(vhostName, vhostItem);
        		}
              }
                
          	  if (vhostItem != null)
	          {
          	    // The setters run after reset, so an existing item is refilled from the file; when
          	    // the connection limit element is absent, setConnectionLimit is not called and the
          	    // item keeps whatever reset left.
          	    vhostItem.reset();
          	    vhostItem.setVisited(true);
          	    vhostItem.setName(vhostName);
            	if (connLimitStr != null)
            		vhostItem.setConnectionLimit(Integer.parseInt(connLimitStr));
              	// Environment variable references in the directory value are expanded before it is
              	// stored.
              	vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
                if (newItem)
                	vhosts.notifyVHostItemCreate(vhostItem);
                else
                	vhosts.notifyVHostItemUpdate(vhostItem);
	          }
          	
          	WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(VHostListUtils.class).error(
            			FileChunk.getChars(1143/239,"")+ configPath + FileChunk.getChars(17*5,"")
            		 );
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any parse, XPath or per-entry failure lands here and skips all remaining entries in the
      // file.
      WMSLoggerFactory.getLogger(VHostListUtils.class).error(
    		  Base64.valueOf("",-54-62) + configPath+ FileChunk.getChars(461/94,"") + 		
					e.toString()
        );
      e.printStackTrace();
    }
  }
 
}
