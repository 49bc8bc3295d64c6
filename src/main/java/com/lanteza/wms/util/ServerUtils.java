/*
 * Loads server settings from an XML configuration file into an IServer. loadConfigFile parses the
 * file with external entities turned off, then applies thread pool sizes, the command interface
 * port, JMX remote settings, user agents, admin interface objects, properties, listeners and UDP
 * port options in that order. Listener classes named in the file are loaded by reflection,
 * instantiated and registered, either with the server or with the global VHostSingleton. Errors
 * are logged and printed rather than thrown, so callers get no failure signal.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{

	
	/**
	 * Reads the class name from a child element, loads that class, creates it with its no-argument
	 * constructor and registers it as a server listener. A missing class, a class with no
	 * accessible no-argument constructor, or one that does not implement IServerNotify ends in the
	 * caught exception below, and nothing is registered.
	 */
	public static void loadServerListener(IServer server, Element parent)
	{
		try
		{
			Node classNameNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(111 - 8,""));
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				try
				{
					Class<?> cls = Class.forName(className);
					if (cls != null)
					{
						IServerNotify obj = (IServerNotify) (cls.newInstance());
						if (obj != null)
							server.addServerListener(obj);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.valueOf("", 35 + 52)+className+Base64.valueOf("", 44 - 2));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(51 - 39,"")+className+Base64.valueOf("", -66 - 9));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("", 5 * 25)+className+Base64.valueOf("", 98 - 41)+e.toString());
				}	
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(379 / 111,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("", 45 * 63)+e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Same reflective loading as loadServerListener, but the instance must implement IVHostNotify
	 * and is added to the global VHostSingleton, not to a particular server.
	 */
	public static void loadVHostListener(Element parent)
	{
		try
		{
			Node classNameNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(41 * 11,""));
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				try
				{
					Class<?> cls = Class.forName(className);
					if (cls != null)
					{
						IVHostNotify obj = (IVHostNotify) (cls.newInstance());
						if (obj != null)
							VHostSingleton.addVHostListener(obj);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 1254 / 191)+className+Base64.valueOf("", 62 + 67));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", 63 - -21)+className+Base64.valueOf("", 45 * 47));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(5 + 36,"")+className+Base64.valueOf("", 687 / 180)+e.toString());
				}	
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-61 - 29,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(62 + 82,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up each child node first, then applies only the ones present, so absent elements leave
	 * the config's existing values unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element parent)
	{		
		try
		{
			Node node = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(45 - 35,""));
			Node serverIPAddressNode = XMLUtils.getNodeByTagName(parent,Base64.valueOf("", 18 - 63));
			Node connectionPortNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(39 * 11,""));
			Node cmdPortNode = XMLUtils.getNodeByTagName(parent,Base64.valueOf("", 956 / 151));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(1646 / 242,""));
			Node authenticateNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(53 * 9,""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(1572 / 243,""));
			Node accessFileNode = XMLUtils.getNodeByTagName(parent,FileChunk.getChars(7 - -45,""));
			Node sslNode = XMLUtils.getNodeByTagName(parent,Base64.valueOf("", -52 - 35));
			
			// The value is lower-cased and tested with contains, so any text holding the expected
			// word enables the flag, and any other present value sets it to false rather than
			// leaving it alone.
			if (node != null)
				config.setEnabled(XMLUtils.getNodeValue(node).toLowerCase().contains(Base64.valueOf("", -16 - 63)));
			
			if (sslNode != null)
				config.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(FileChunk.getChars(84 + 78,"")));
			
			if (authenticateNode != null)
				config.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(FileChunk.getChars(15 * 53,"")));
			
			if (connectionPortNode != null) 
			{
				String connectionPort = XMLUtils.getNodeValue(connectionPortNode);
				// Seeding with the current port means an unparsable value is logged and the old
				// port is written back; parseInt does not trim, so " 8084" keeps the existing port
				// just as "abc" does.
				int jmxport = config.getRmiConnectionPort();
				try {
					jmxport = Integer.parseInt(connectionPort);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("", 60 + 84)+connectionPort);
				}
				config.setRmiConnectionPort(jmxport);
			}
			
			if (cmdPortNode != null) 
			{
				String cmdport = XMLUtils.getNodeValue(cmdPortNode);
				int jmxport = config.getRmiRegistryPort();
				try {
					jmxport = Integer.parseInt(cmdport);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(27 * 39,"")+cmdport);
				}
				config.setRmiRegistryPort(jmxport);
			}
			
			// File paths may reference environment variables, which are expanded before storing.
			if (passwordFileNode != null)
				config.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
			
			if (accessFileNode != null)
				config.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			
			if (serverIPAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(serverIPAddressNode);
				if (ipAddress != null)
				{
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				}
				// The IP address is stored even when it expands to an empty string.
				config.setIpAddress(ipAddress);
			}
			
			if (rmiServerHostNameNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// Unlike the IP address, an empty host name is ignored, so the previous value
					// stays.
					if (rmiServerHostName.length() > 0)
						config.setRmiServerHostName(rmiServerHostName);
					
				}
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(1201 / 183,"")+ex.toString());	
			ex.printStackTrace();
		}
		
	}

	
	public static void loadConfigFile(IServer server, String configFileSpec)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 526 / 126)+configFileSpec);

		try
		{
			// Use the factory to create a new document builder.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so configFileSpec is
			// resolved as one.
			Document doc = builder.parse(configFileSpec);
		
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			
			if (doc != null)
			{
				Element parent = doc.getDocumentElement();
				
				// When the combined thread count is present it is split evenly by integer
				// division: 9 gives 4 handler and 4 transport threads, dropping the remainder.
				// Otherwise each pool is read separately, defaulting to its current size.
				if (XMLUtils.getXMLPropertyExists(xpath,Base64.valueOf("", 1331 / 242), parent ))
				{
					int threadCnt = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(43 - 25,""), parent, 0);
					server.setCoreHandlerPoolSize(threadCnt / 2);
					server.setCoreTransportPoolSize(threadCnt / 2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(57 * 19,""), parent, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 120 + 98), parent, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(parent, null, Base64.valueOf("", 45 * 47)));
				
				// The server must actually be a Server for this cast; any other IServer
				// implementation throws here, and the outer catch then abandons every later step.
				Node JMXRemoteNode = (Node) xpath.compile(FileChunk.getChars(1196 / 221,"")).evaluate(parent, XPathConstants.NODE);
				if (JMXRemoteNode != null)
					ServerUtils.loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)JMXRemoteNode);
				
				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 868 / 216), parent, null);
				if (userAgents != null)
				{
					// The pieces are stored as split, with no trimming or removal of empty
					// entries.
					String ua[] = userAgents.split(Base64.valueOf("", 120 + 39));
					server.setUserAgents(ua);
				}
				
				String accessInterface = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 36 + 29), parent, null);
				if (accessInterface != null)
				{
					String accessObjectArray[] = accessInterface.split(FileChunk.getChars(15 + 11,""));
					List<String> accessObjectList = server.getAdminInterfaceObjectList();
					// The existing list is emptied only when the property is present; entries are
					// then trimmed and lower-cased, and blanks dropped, so pieces "  Foo " and " "
					// yield just "foo".
					accessObjectList.clear();
					for(int i=0; i<accessObjectArray.length; i++)
					{
						String accessObject = accessObjectArray[i].trim().toLowerCase();
						if (accessObject.length() > 0)
							accessObjectList.add(accessObject);
					}
				}
				
				XMLUtils.loadConfigProperies(parent, Base64.valueOf("", 7 * 31), server.getProperties());
					
				NodeList serverListenerNodeList = (NodeList) xpath.compile(Base64.valueOf("", 21 + 121)).evaluate(parent, XPathConstants.NODESET);
				// Listeners are registered in document order; each load catches its own errors, so
				// one bad class does not stop the rest.
				if (serverListenerNodeList != null)
					for(int i=0; i<serverListenerNodeList.getLength(); i++)
						loadServerListener(server, (Element)serverListenerNodeList.item(i));
					
				NodeList vhostListenerNodeList = (NodeList) xpath.compile(FileChunk.getChars(24 - 12,"")).evaluate(parent, XPathConstants.NODESET);
				if (vhostListenerNodeList != null)
					for(int i=0; i<vhostListenerNodeList.getLength(); i++)
						loadVHostListener((Element)vhostListenerNodeList.item(i));
					
				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP settings default to the manager's current values when the properties
				// are absent.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-16 - -37,""),  parent, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.valueOf("", 42 - 9), parent, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Settings applied before the failure stay in effect, since there is no rollback.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(18 + 81,"")+configFileSpec+FileChunk.getChars(61 * 5,"")+e.toString());
			e.printStackTrace();
		}
	}

}
