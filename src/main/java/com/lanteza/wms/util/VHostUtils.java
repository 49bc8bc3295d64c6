/*
 * Turns virtual host XML configuration into the runtime objects the server uses: listening host
 * ports with their socket, SSL and HTTP provider settings, RTP datagram settings, HTTP streamer
 * adapters, startup streams, a tag map and a number of vhost tuning values. loadConfigFile is the
 * main entry point: it parses the file, then calls loadHostPortList, loadHostPort,
 * loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig in turn, and finally copies
 * scalar settings onto the vhost. loadHostPort in turn calls loadHostPortSSLConfig,
 * loadHostPortConfig and loadHTTPProvider for each port element. The loaders hold no shared state
 * and catch and log their own exceptions, so a bad element usually leaves a null result or the
 * earlier values in place rather than stopping the caller. Most scalar settings pass the target's
 * current value as the fallback, so a missing element keeps whatever the object already held.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers with no fields, so every call works purely on the XML element and
 * target objects it is given.
 */
public class VHostUtils
{
	
	/**
	 * Resets the per-thread context only on server worker threads; on any other thread it does
	 * nothing, so it can be called from anywhere without a type check by the caller.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).clear();
		}
	}

	/**
	 * Creates one HTTP provider from a provider element and registers it on hostPort. The class
	 * name is read from a child element, trimmed, and loaded by reflection. A missing, null or
	 * blank class name makes the method return without logging anything. A failure while loading
	 * properties is logged, but the provider is still configured and registered. Any other failure
	 * (class not found, wrong type, no usable constructor) ends in the outer catch, and nothing is
	 * added to hostPort.
	 */
	public static void loadHTTPProvider(Element xmlRoot, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// The XPath engine is only used below for the IHTTPProvider2 settings, but it is
			// created for every call.
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			Node httpNode = XMLUtils.getNodeByTagName(xmlRoot, Base64.valueOf("", (0-61-20)));
			if (httpNode!=null)
			{
				String httpClass = XMLUtils.getNodeValue(httpNode);
				if (httpClass!=null)
				{
					// Trimming means text that is only whitespace is treated the same as an empty
					// element, and the provider is skipped.
					httpClass = httpClass.trim();
					if (httpClass.length()>0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, so a
						// typo in the configuration ends in the outer catch and no provider is
						// registered.
						Class<?> c =  Class.forName(httpClass);
						if (c!=null)
						{
							// newInstance needs a public no-argument constructor; a class that
							// does not implement IHTTPProvider fails this cast with
							// ClassCastException, which the outer catch logs.
							IHTTPProvider httpProvider = (IHTTPProvider)c.newInstance();
							if (httpProvider!=null)
							{
								// This has its own try, so a provider whose setProperties throws
								// is still given filters, registered and initialised.
								try
								{
									// Properties are collected from the provider element under
									// this prefix into a fresh WMSProperties, so each provider
									// gets only its own set.
									String preFix = Base64.valueOf("", (248/36));
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(xmlRoot, preFix, props);
									httpProvider.setProperties(props);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((0-31-23), "")+e.toString());
									e.printStackTrace();
								}

								// The provider's current filters and authentication method are
								// passed as defaults, so leaving these elements out keeps the
								// provider's built-in values.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpathengine, FileChunk.getChars((1104/240), ""), xmlRoot, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpathengine, FileChunk.getChars((111+114), ""), xmlRoot, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								// Registration comes before init, so init runs on a provider that
								// is already attached to its host port.
								hostPort.addHttpProvider(httpProvider);
								
								// init is called last, after properties, request filters and
								// authentication method have all been set, so the provider starts
								// with its final configuration.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).init();
								}
								
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(7*3, "")+httpClass+Base64.valueOf("", (0-18-46)));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.valueOf("", (0-14-(0-59)))+httpClass+Base64.valueOf("", (0-58-11)));
						}

					}
				}
					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (8+54))+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies optional UDP socket settings from a datagram configuration element onto
	 * datagramConfig. Each child element is looked up on its own. Only children that are present
	 * are applied, so absent ones leave the config's existing values alone. A bad value is logged
	 * for that field only, and the remaining fields are still processed.
	 */
	public static void loadDatagramConfig(Element xmlHostPortConfig, RTPUDPDatagramConfig datagramConfig)
	{
		// Declared outside the per-field blocks so each catch can put the raw text that failed
		// into its log message.
		String tmp = null;
		
		try
		{
			Node socketReuseAddressNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((21+15), ""));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((1301/195), ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (1330/225)));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((3*49), ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (13*25)));
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (59*47)));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((123-107), ""));
			Node datagramPacketSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((43+120), ""));
			
			if (socketReuseAddressNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketReuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws: it returns true only for "true" in any
					// letter case and false for anything else, including null, so "yes" or "1"
					// turn the option off rather than being logged.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((0-39+24), "")+tmp+FileChunk.getChars((115+59), "")+e.toString());
				}
			}

			if (multicastBindToAddressNode!=null)
			{
				tmp = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (13*37))+tmp+FileChunk.getChars((63*23), "")+e.toString());
				}
			}
			
			if (multicastInterfaceAddressNode!=null)
			{
				// Unlike the numeric fields, this value is trimmed, and a blank element is ignored
				// rather than clearing an address that is already set.
				tmp = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (tmp!=null && tmp.trim().length()>0)
				{
					datagramConfig.setMulticastInterfaceAddress(tmp.trim());
				}
			}
			
			if (receiveBufferSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException for null, non-digit text,
					// surrounding spaces or values beyond the int range; for example "65536" is
					// applied, but " 65536" or "64k" is logged and the setter is not called.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (1182/198))+tmp+FileChunk.getChars((199/42), "")+e.toString());
				}
			}
			
			if (sendBufferSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((1115/236), "")+tmp+FileChunk.getChars((126-117), "")+e.toString());
				}
			}
			
			if (trafficClassNode!=null)
			{
				tmp = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The text is parsed as a decimal int and handed to the config unchanged, with
					// no range check here.
					datagramConfig.setTrafficClass(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (343/101))+tmp+Base64.valueOf("", (52+10))+e.toString());
				}
			}
			
			if (multicastTimeoutNode!=null)
			{
				tmp = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (572/129))+tmp+Base64.valueOf("", (109+44))+e.toString());
				}
			}
			
			if (datagramPacketSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(datagramPacketSizeNode);
				try
				{
					// The maximum packet size follows the same rule as the other integer fields:
					// if parsing fails the log shows the raw text and the previous value stays.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (63+63))+tmp+FileChunk.getChars((41*5), "")+e.toString());
				}
			}

		}
		catch(Exception e)
		{
			// Reached only if a failure happens outside the per-field try blocks, for example
			// during the initial node lookups; fields already applied stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((29*31), "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies optional TCP socket and acceptor settings from a port configuration element to
	 * hostPortConfig. It is used both for each listening host port (from loadHostPort) and for the
	 * vhost's net connection port configuration (from loadConfigFile). As in loadDatagramConfig,
	 * each present child is parsed and applied on its own, a parse failure is logged for that
	 * field only, and absent children leave existing values alone.
	 */
	public static void loadHostPortConfig(Element xmlHostPortConfig, IVHost vhost, HostPortConfig hostPortConfig)
	{
		String tmp = null;
		
		try
		{
			Node socketReuseAddressNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (0-18+39)));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((5+83), ""));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((15*59), ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((85-32), ""));
			Node socketTrafficClassNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((0-20+31), ""));
			Node socketKeepAliveNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((0-6+58), ""));
			Node OOBInlineNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((992/165), ""));
			Node socketLingerNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((105+102), ""));
			Node socketTCPNoDelayNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (1028/195)));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, FileChunk.getChars((7*21), ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(xmlHostPortConfig, Base64.valueOf("", (32+86)));

			// Acceptor Backlog
			if (acceptorBackLogNode!=null)
			{
				tmp = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// The backlog is parsed as a decimal int; a non-numeric value is logged and
					// the config keeps its earlier backlog.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((27+61), "")+tmp+Base64.valueOf("", (37*59))+e.toString());
				}
			}

			// Socket Reuse Address
			if (socketReuseAddressNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketReuseAddressNode);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((0-46-8), "")+tmp+FileChunk.getChars((0-43-45), "")+e.toString());
				}
			}
			
			// Socket receive buffer size
			if (receiveBufferSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// For example "65000" sets the receive buffer to 65000, while "64k" throws, is
					// logged together with the text, and leaves the buffer size unchanged.
					int socketBufferSize = Integer.parseInt(tmp);
					hostPortConfig.setReceiveBufferSize(socketBufferSize);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((31-34), "")+tmp+Base64.valueOf("", (380/55))+e.toString());
				}
			}

			// Socket read buffer size
			if (readBufferSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					// Read buffer size is kept separate from the socket receive buffer size and is
					// set through its own setter.
					int socketBufferSize = Integer.parseInt(tmp);
					hostPortConfig.setReadBufferSize(socketBufferSize);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((447/100), "")+tmp+Base64.valueOf("", (41*57))+e.toString());
				}
			}

			// Socket send buffer size
			if (sendBufferSizeNode!=null)
			{
				tmp = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int socketBufferSize = Integer.parseInt(tmp);
					hostPortConfig.setSendBufferSize(socketBufferSize);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((21*19), "")+tmp+Base64.valueOf("", (880/226))+e.toString());
				}
			}
			
			// Socket traffic class 
			if (socketTrafficClassNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketTrafficClassNode);
				try
				{
					// The traffic class is taken as a plain decimal int here, so a hex form such
					// as "0x10" fails to parse and is logged.
					int socketTrafficClass = Integer.parseInt(tmp);
					hostPortConfig.setTrafficClass(socketTrafficClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((1+102), "")+tmp+Base64.valueOf("", (34-63))+e.toString());
				}
			}
			
			// Keep Alive
			if (socketKeepAliveNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketKeepAliveNode);
				try
				{
					// Boolean.parseBoolean does not throw, so this catch is never reached for bad
					// text; "TRUE" enables keep-alive and any other text disables it.
					boolean socketKeepAlive = Boolean.parseBoolean(tmp);
					hostPortConfig.setKeepAlive(socketKeepAlive);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((801/156), "")+tmp+Base64.valueOf("", (15*17))+e.toString());
				}
			}
			
			// OOB Inline
			if (OOBInlineNode!=null)
			{
				tmp = XMLUtils.getNodeValue(OOBInlineNode);
				try
				{
					boolean OOBInline = Boolean.parseBoolean(tmp);
					hostPortConfig.setOobInline(OOBInline);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((5*55), "")+tmp+FileChunk.getChars((1697/243), "")+e.toString());
				}
			}

			// Linger
			if (socketLingerNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketLingerNode);
				try
				{
					// The linger value is passed on as given, including zero or negative numbers;
					// this method does not interpret them.
					int socketLinger = Integer.parseInt(tmp);
					hostPortConfig.setSoLinger(socketLinger);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((10-53), "")+tmp+Base64.valueOf("", (0-36+28))+e.toString());
				}
			}

			// TCP No Delay
			if (socketTCPNoDelayNode!=null)
			{
				tmp = XMLUtils.getNodeValue(socketTCPNoDelayNode);
				try
				{
					boolean tcpNoDelay = Boolean.parseBoolean(tmp);
					hostPortConfig.setTcpNoDelay(tcpNoDelay);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (3-45))+tmp+FileChunk.getChars((809/213), "")+e.toString());
				}
			}
			
			if (connectionTimeoutNode!=null)
			{
				tmp = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is parsed like the other integer fields, and whatever
					// unit it is in is decided by HostPortConfig.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(tmp));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (81+114))+tmp+FileChunk.getChars((1072/221), "")+e.toString());
				}
			}

		}
		catch(Exception e)
		{
			// Catches failures outside the per-field blocks, such as the node lookups; fields
			// applied before the failure are kept.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((3*61), "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an SSL configuration from an SSL element, or returns null when the key store path or
	 * key store password element is missing. Key store type, SSL protocol and algorithm are copied
	 * only when their elements are present. Cipher suites and protocols are each split into
	 * trimmed, non-empty entries and set only if at least one entry remains. Because sslConfig is
	 * assigned before the optional fields are read, a failure part-way through returns the partly
	 * filled object, not null.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element xmlHostPortSSL,IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		
		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			Node keyStorePathNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 	FileChunk.getChars((0-7+6), ""));
			Node keyStorePassNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 	Base64.valueOf("", (85+18)));
			Node keyStoreTypeNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 	FileChunk.getChars((31*33), ""));
			Node sslProtocolNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 		FileChunk.getChars((757/141), ""));
			Node algorithmNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 		Base64.valueOf("", (0-48-23)));
			Node cipherSuitesNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 	Base64.valueOf("", (61*21)));
			Node protocolsNode=XMLUtils.getNodeByTagName(xmlHostPortSSL, 		Base64.valueOf("", (53*49)));
	
			// Both elements must exist for any SSL setup; with only one of them the method returns
			// null and loadHostPort leaves the port without an SSL configuration.
			if (keyStorePathNode!=null && keyStorePassNode!=null)
			{
				sslConfig = new HostPortSSLConfig();
	
				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				
				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);
				
				if (keyStoreTypeNode!=null)
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				if (sslProtocolNode!=null)
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
				if (algorithmNode!=null)
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

				if (cipherSuitesNode!=null)
				{
					String cipherSuites = XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuites.length()>0)
					{
						String tmpCiperSuites[] = cipherSuites.split("");
						List<String> tmpCiperSuitesList = new ArrayList<String>();
						for(int i=0;i<tmpCiperSuites.length;i++)
						{
							// Each piece is trimmed and empty pieces are dropped, so pieces "A", "
							// " and "B " end up as the array [A, B].
							String tmp = tmpCiperSuites[i].trim();
							if (tmp.length()>0)
								tmpCiperSuitesList.add(tmp);
						}
						// An element that yields no usable entries leaves the config's cipher
						// suites untouched instead of setting an empty array.
						if (tmpCiperSuitesList.size()>0)
							sslConfig.setCipherSuites(tmpCiperSuitesList.toArray(new String[tmpCiperSuitesList.size()]));
					}
				}

				if (protocolsNode!=null)
				{
					String protocols = XMLUtils.getNodeValue(protocolsNode);
					if (protocols.length()>0)
					{
						String tmpProtocols[] = protocols.split("");
						List<String> tmpProtocolsList = new ArrayList<String>();
						for(int i=0;i<tmpProtocols.length;i++)
						{
							String tmp = tmpProtocols[i].trim();
							if (tmp.length()>0)
								tmpProtocolsList.add(tmp);
						}
						// Same rule as for cipher suites: an empty result keeps whatever protocol
						// list the config already has.
						if (tmpProtocolsList.size()>0)
							sslConfig.setProtocols(tmpProtocolsList.toArray(new String[tmpProtocolsList.size()]));
					}
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((47-17), "")+e.toString());
			e.printStackTrace();
		}

		return sslConfig;
	}
	
	/**
	 * Builds one HostPort from a host port element. It needs a port element and at least one of
	 * the two address elements, or it logs and returns null. When overwritePortNum is zero or more
	 * it replaces the port from the XML, which lets loadHostPortList make one HostPort per entry
	 * of a port list; a negative value means the XML port text is parsed. After the basic fields
	 * it attaches SSL config, processor count, socket config and HTTP providers. hostPort is
	 * created before the port and processor count are parsed, so a parse failure returns a partly
	 * built HostPort.
	 */
	public static HostPort loadHostPort(Element xmlHostPort, IVHost vhost, int overwritePortNum)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();

			Node ipAddressNode=XMLUtils.getNodeByTagName(xmlHostPort, Base64.valueOf("", (0-10+145)));
			Node ipAddressBindNode=XMLUtils.getNodeByTagName(xmlHostPort, FileChunk.getChars((240/47), ""));
			Node portNumNode=XMLUtils.getNodeByTagName(xmlHostPort, FileChunk.getChars((44-26), ""));
			Node sslFactoryNode=XMLUtils.getNodeByTagName(xmlHostPort, Base64.valueOf("", (62+55)));
			Node httpStremerAdapterNode=XMLUtils.getNodeByTagName(xmlHostPort, Base64.valueOf("", (35*53)));
			Node sslConfigNode=XMLUtils.getNodeByTagName(xmlHostPort, FileChunk.getChars((38+46), ""));
			Node processorCountNode=XMLUtils.getNodeByTagName(xmlHostPort, FileChunk.getChars((33-22), ""));
			
			// The bind address and the plain address are alternatives, but the port element is
			// always required.
			if ((ipAddressNode!=null || ipAddressBindNode!=null) && portNumNode!=null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String ipAddressBind = XMLUtils.getNodeValue(ipAddressBindNode);
				String portNum = XMLUtils.getNodeValue(portNumNode);
				String sslFactory = XMLUtils.getNodeValue(sslFactoryNode);
				String processorCount = XMLUtils.getNodeValue(processorCountNode);
				String httpStreamerEndPoints = XMLUtils.getNodeValue(httpStremerAdapterNode);
				
				hostPort = new HostPort();
				
				// The bind address takes precedence: when its element exists it is set as the IP
				// address, and the plain address is ignored even if present.
				if (ipAddressBindNode!=null)
				{
					if (ipAddressBind!=null)
					{
						// Environment variable references in the address text are expanded before
						// use, so one file can serve machines with different addresses.
						ipAddressBind = SystemUtils.expandEnvironmentVariables(ipAddressBind);
					}
					hostPort.setIpAddress(ipAddressBind);
				}
				else if (ipAddressNode!=null)
				{
					if (ipAddress!=null)
					{
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					}
					// Without a bind element, the address is stored as a domain name rather than
					// as an IP address.
					hostPort.setDomainName(ipAddress);
				}
				
				if (httpStreamerEndPoints!=null)
				{
					httpStreamerEndPoints = httpStreamerEndPoints.replace("", "");
					httpStreamerEndPoints = httpStreamerEndPoints.replace("", "");
					String httpStreamerEndPointsArray[] = httpStreamerEndPoints.split(FileChunk.getChars((265/70), ""));
					for(int i=0;i<httpStreamerEndPointsArray.length;i++)
					{
						// Each adapter ID is trimmed and empty entries are skipped, so stray
						// separators in the list do not add blank IDs.
						String adapterID = httpStreamerEndPointsArray[i].trim();
						if (adapterID.length()>0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}
				
				// For example, loadHostPortList passes 1935 for a listed port, so the XML port
				// text is not read, while the path-based loadHostPort passes -1, so the text is
				// parsed here.
				if (overwritePortNum>=0)
				{
					hostPort.setPort(overwritePortNum);
				}
				else
				{
					// Non-numeric port text throws here; the outer catch logs it and the method
					// returns the HostPort with only its address and adapter IDs set.
					hostPort.setPort(Integer.parseInt(portNum));
				}

				hostPort.setSslFactoryClass(sslFactory);
				
				if (sslConfigNode!=null)
				{
					// loadHostPortSSLConfig returns null when the key store path or password is
					// missing, in which case the port keeps no SSL configuration.
					HostPortSSLConfig sslConfig = VHostUtils.loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (sslConfig!=null)
						hostPort.setSSLConfig(sslConfig);
				}

				// An empty processor count is ignored, but non-numeric text throws and skips
				// everything after it, including socket config and HTTP providers.
				if (processorCount!=null && processorCount.length()>0)
					hostPort.setProcessorCount(Integer.parseInt(processorCount));

				// port configuration
				Element xmlHostPortConfig = (Element)XMLUtils.getNodeByTagName(xmlHostPort, Base64.valueOf("", (0-55-43)));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// The socket configuration is filled in place on the HostPort's own config object,
				// so it is only loaded when the HostPort has one.
				if (xmlHostPortConfig!=null && hostPortConfig!=null)
				{
					loadHostPortConfig(xmlHostPortConfig, vhost, hostPortConfig);
				}
				
				// Every node matching the provider path under this host port is loaded, in
				// document order, and added to the same HostPort.
				NodeList httpProviderNodes=(NodeList)xpathengine.compile(FileChunk.getChars((45*35),"")).evaluate(xmlHostPort, XPathConstants.NODESET);
				if(httpProviderNodes != null)
				{
					for(int i=0;i<httpProviderNodes.getLength();i++)
					{
						Element xmlHTTPProvider = (Element)httpProviderNodes.item(i);
						VHostUtils.loadHTTPProvider(xmlHTTPProvider, vhost, hostPort);
					}
				}
			}
			else
			{
				// Logged when the required port or address element is missing; the method then
				// returns null.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((7+38), "")); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((51*27), "")+e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}
	
	/**
	 * Evaluates xmlPath against xmlRoot and loads only the first matching node as a host port,
	 * using the port from that element's XML. Returns null when nothing matches or loading fails.
	 */
	public static HostPort loadHostPort(Element xmlRoot, IVHost vhost, String xmlPath)
	{
		HostPort adminHostPort = null;
		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			Node hostPortNode=(Node)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODE);
			if (hostPortNode!=null)
			{
				adminHostPort = loadHostPort((Element)hostPortNode, null, -1);
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((186/47), "")+e.toString());
			e.printStackTrace();
		}
		return adminHostPort;
	}

	/**
	 * Loads every host port element matched by xmlPath and adds the resulting HostPort objects to
	 * the vhost's list. A single element's port field may hold several ports; each parsed port
	 * gives its own HostPort, built from the same element with that port number overriding the XML
	 * value. So an element listing two ports adds two HostPorts that differ only in port.
	 */
	public static void loadHostPortList(Element xmlRoot, String xmlPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();

			NodeList hostPortNodes=(NodeList)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODESET);
			if (hostPortNodes!=null)
			{
				for(int i=0;i<hostPortNodes.getLength();i++)
				{
					Element xmlHostPort = (Element)hostPortNodes.item(i);
					Node portNumNode=XMLUtils.getNodeByTagName(xmlHostPort, FileChunk.getChars((626/207), ""));
					if (portNumNode!=null)
					{
						String portList = XMLUtils.getNodeValue(portNumNode);
						String portArray[] = portList.split("");
						for(int j=0;j<portArray.length;j++)
						{
							String portNumStr = portArray[j].trim();
							if (portNumStr.length()>0)
							{
								// -1 marks a piece that failed to parse; together with the check
								// below it also drops negative numbers, which loadHostPort would
								// otherwise take as "use the XML port".
								int portNum=-1;
								try
								{
									// A piece that is not a number is skipped silently, without a
									// log entry, and the next piece is tried.
									portNum = Integer.parseInt(portNumStr);
								}
								catch(Exception e) { }
								if (portNum>=0)
								{
									HostPort hostPort = loadHostPort(xmlHostPort, null, portNum);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((30-24), "")+e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Reports whether an application XML file marks the application as present. It parses the
	 * file, reads one boolean property with a default of false, and returns false on any failure,
	 * including a file that is missing or cannot be parsed.
	 */
	public static boolean doesApplicationExist(String appXMLFilePath)
	{
		boolean result = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", (0-38-42))+appXMLFilePath);
		try
		{
			DocumentBuilderFactory documentFactory=DocumentBuilderFactory.newInstance();   
			// no external entities or DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name belongs to the Apache Xerces parser; a parser that does not
			// recognise it throws ParserConfigurationException, which is caught below and makes
			// the method return false.
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder=documentFactory.newDocumentBuilder();     
			// DocumentBuilder.parse(String) treats its argument as a URI, not just as a local file
			// path.
			Document document=documentBuilder.parse(appXMLFilePath);
			
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			if (document!=null)
			{
				Element xmlRoot=document.getDocumentElement();
				// The property lookup defaults to false, so a well-formed file without the element
				// also gives false.
				result=XMLUtils.getXMLPropertyBool(xpathengine, FileChunk.getChars((38+31), ""), xmlRoot, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (444/77))+appXMLFilePath+FileChunk.getChars((118+62), "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}	

	/**
	 * Returns the text values of every node matched by one fixed path in the given XML file, in
	 * document order. The result is a raw List and is never null: an unreadable or unparsable file
	 * gives an empty list, and a value may be null when a node has no text.
	 */
	public static List getApplicationFolders(String appXMLFilePath)
	{
		List list = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", (57+68))+appXMLFilePath);
		try
		{
			// The parser is set up the same way as in the other file loaders, so external entities
			// and DTD loading stay off.
			DocumentBuilderFactory documentFactory=DocumentBuilderFactory.newInstance();   
			// no external entities or DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder=documentFactory.newDocumentBuilder();     
			Document document=documentBuilder.parse(appXMLFilePath);
			
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			if (document!=null)
			{
				Element xmlRoot=document.getDocumentElement();
				String xmlPath = FileChunk.getChars((612/97),"");
				NodeList xmlNodes=(NodeList)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODESET);
				if (xmlNodes!=null)
				{
					for(int i=0;i<xmlNodes.getLength();i++)
					{
						Node xmlNode = xmlNodes.item(i);
						// Values are added as read; duplicates are not removed and no trimming is
						// done.
						String value = XMLUtils.getNodeValue(xmlNode);
						list.add(value);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (57*17))+appXMLFilePath+Base64.valueOf("", (53*29))+e.toString());
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Creates and configures one HTTP streamer adapter from a streamer element. The element's type
	 * names a definition in the vhost's HTTP streamer list; that definition supplies the class,
	 * which is created by reflection. The adapter then gets its ID from the name element, its
	 * definition, the vhost, and two property sets. Returns null when the name or type element is
	 * missing, the type is unknown, or the class cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element xmlStreamer, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdpater = null;
		
		try
		{
			Node nameNode=XMLUtils.getNodeByTagName(xmlStreamer, FileChunk.getChars((30-35), ""));
			Node typeNode=XMLUtils.getNodeByTagName(xmlStreamer, Base64.valueOf("", (14-20)));
			if (nameNode!=null && typeNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String type = XMLUtils.getNodeValue(typeNode);
	
				HTTPStreamerItem httpStreamerAdapterDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(type);
				if (httpStreamerAdapterDef!=null)
				{
					String baseClass = httpStreamerAdapterDef.getBaseClass();
					// Failures creating the class are logged here, and the method returns null
					// instead of reaching the outer catch.
					try
					{
						Class<?> c =  Class.forName(baseClass);
						if (c!=null)
						{
							httpStreamerAdpater = (IHTTPStreamerAdapter)c.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (113-27))+baseClass);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (47+92))+baseClass+FileChunk.getChars((37*31), "")+e.toString());
					}

					// Properties and IDs are set only after creation has succeeded, so a failed
					// creation leaves nothing partly configured.
					if (httpStreamerAdpater!=null)
					{
						String preFix = Base64.valueOf("", (314/46));
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(xmlStreamer, preFix, props);

						httpStreamerAdpater.setID(name);
						httpStreamerAdpater.setHTTPStreamerItem(httpStreamerAdapterDef);
						httpStreamerAdpater.setVHost(vhost);
						// The definition's properties are applied first and the element's own
						// properties second, so per-element values are handled after the shared
						// defaults from the definition.
						httpStreamerAdpater.setProperties(httpStreamerAdapterDef.getProperties());
						httpStreamerAdpater.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (110-79))+type);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((19-50), ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (0-42+18))+e.toString());
			e.printStackTrace();
		}
		return httpStreamerAdpater;
	}

	/**
	 * Loads every streamer element matched by xmlPath and registers each adapter that was created
	 * on the vhost under its ID. Elements that fail to load are skipped, and the rest are still
	 * registered.
	 */
	public static void loadHTTPStreamerAdapters(Element xmlRoot, String xmlPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();

			NodeList xmlStreamers=(NodeList)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODESET);
			if (xmlStreamers!=null)
			{
				for(int i=0;i<xmlStreamers.getLength();i++)
				{
					Element xmlHTTPStreamer = (Element)xmlStreamers.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(xmlHTTPStreamer, vhost);
					if (httpStreamerAdapter!=null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (21-62))+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream from an element that must contain application, media caster type and
	 * stream name; if any of the three is missing it logs and returns null. The values are copied
	 * as read, without trimming or checking.
	 */
	public static StartupStream loadStartupStream(Element xmlStartupStream, IVHost vhost)
	{
		StartupStream startupStream = null;
		
		try
		{
			Node applicationNode=XMLUtils.getNodeByTagName(xmlStartupStream, Base64.valueOf("", (86+50)));
			Node mediaCasterTypeNode=XMLUtils.getNodeByTagName(xmlStartupStream, FileChunk.getChars((33*29), ""));
			Node streamNameNode=XMLUtils.getNodeByTagName(xmlStartupStream, Base64.valueOf("", (31*17)));
			if (streamNameNode!=null && mediaCasterTypeNode!=null && applicationNode!=null)
			{
				String application = XMLUtils.getNodeValue(applicationNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
	
				startupStream = new StartupStream();
				startupStream.setApplicationName(application);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName); 
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (363/70)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((36+63), "")+e.toString());
			e.printStackTrace();
		}
		
		return startupStream;
	}

	/**
	 * Parses a separate startup-streams file and adds a StartupStream to the vhost for each
	 * matching element that has all three required children. Elements that are incomplete are
	 * logged by loadStartupStream and skipped. A parse failure adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String xmlStartupPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars((21+42), "")+xmlStartupPath);
		try
		{
			DocumentBuilderFactory documentFactory=DocumentBuilderFactory.newInstance();   
			// no external entities or DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder=documentFactory.newDocumentBuilder();     
			Document document=documentBuilder.parse(xmlStartupPath);
			
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			if (document!=null)
			{
				Element xmlRoot=document.getDocumentElement();
				String xmlPath = FileChunk.getChars((53*59),"");
				NodeList xmlStartupStreams=(NodeList)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODESET);
				if (xmlStartupStreams!=null)
				{
					for(int i=0;i<xmlStartupStreams.getLength();i++)
					{
						Element xmlStartupStream = (Element)xmlStartupStreams.item(i);
						StartupStream ss = VHostUtils.loadStartupStream(xmlStartupStream, vhost);
						if (ss!=null)
							vhost.addStartupStream(ss);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars((25*9),"")+xmlStartupPath+Base64.valueOf("", (30+4))+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads a vhost configuration file into vhost, step by step. The order is: vhost properties,
	 * the list of host ports, the admin host port, HTTP streamer adapters, incoming and outgoing
	 * RTP datagram settings, net connection settings and socket config, then scalar tuning values
	 * and UDP processor counts. Every step runs inside one try, so a failure in any step skips all
	 * later steps; steps already done stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", (0-7-51))+xmlFilePath);
		try
		{
			DocumentBuilderFactory documentFactory=DocumentBuilderFactory.newInstance();   
			// no external entities or DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder=documentFactory.newDocumentBuilder();     
			Document document=documentBuilder.parse(xmlFilePath);
			
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			if (document!=null)
			{
				Element xmlRoot=document.getDocumentElement();
				
				XMLUtils.loadConfigProperies(xmlRoot, FileChunk.getChars((74+52), ""), vhost.getProperties());
				
				// load host ports
				loadHostPortList(xmlRoot, FileChunk.getChars((855/235), ""),vhost);
				
				// load admin host port
				HostPort adminHostPort = loadHostPort(xmlRoot, vhost, FileChunk.getChars((13*17), ""));
				// Set even when loadHostPort returned null, so a file without a matching admin
				// element leaves the vhost with no admin interface host port.
				vhost.setAdminInterfaceHostPort(adminHostPort);

				// Load host port streamer endpoint definitions
				VHostUtils.loadHTTPStreamerAdapters(xmlRoot, Base64.valueOf("", (64+38)), vhost);
				
				// RTP Stream 
				vhost.getRTPContext();
				
				String rtpMaxIncomingBufferCountStr = null;
				String rtpIncomingDataTimeoutStr = null;
				
				// Get RTPDatagram incoming configuration
				Node xmlDatagramConfigIncoming = (Node)xpathengine.compile(Base64.valueOf("", (104+68))).evaluate(xmlRoot, XPathConstants.NODE);
				if (xmlDatagramConfigIncoming!=null)
				{
					// Incoming and outgoing datagram settings come from separate elements and fill
					// the vhost's two separate config objects.
					loadDatagramConfig((Element)xmlDatagramConfigIncoming, vhost.getRTPDatagramConfigIncoming());
				}
				
				// Get RTPDatagram outgoing configuration
				Node xmlDatagramConfigOutgoing = (Node)xpathengine.compile(Base64.valueOf("", (998/149))).evaluate(xmlRoot, XPathConstants.NODE);
				if (xmlDatagramConfigOutgoing!=null)
				{
					loadDatagramConfig((Element)xmlDatagramConfigOutgoing, vhost.getRTPDatagramConfigOutgoing());
				}

				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (0-7+62)), xmlRoot, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (1674/250)), xmlRoot, vhost.getNetConnectionIdleFrequency()));

				// Get net connection port configuration
				Node netPortConfigNode = (Node)xpathengine.compile(FileChunk.getChars((82+58), "")).evaluate(xmlRoot, XPathConstants.NODE);
				if (netPortConfigNode!=null)
				{
					// The net connection port configuration is filled in place on the vhost's
					// existing HostPortConfig through the same loader used for each host port.
					loadHostPortConfig((Element)netPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
				}

				String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpathengine, FileChunk.getChars((35+28),""), xmlRoot);
				if (byteArrayOutputStreamBaseClass!=null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
				}
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (102+103)), xmlRoot, vhost.getKeepAliveTimeout()));

				// update pools
				if (XMLUtils.getXMLPropertyExists(xpathengine, Base64.valueOf("", (0-81+82)), xmlRoot))
				{
					int corePoolSize = XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((35*43),""), xmlRoot, 0);
					vhost.setCoreHandlerPoolSize(corePoolSize/2);
					vhost.setCoreTransportPoolSize(corePoolSize/2);
				}
				else
				{
					// Without the combined property, each pool size is read from its own element
					// and falls back to the vhost's current size.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (11*11)), xmlRoot, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((16-13),""), xmlRoot, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((0-49+76),""), xmlRoot, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", 51*51), xmlRoot, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", 40-4), xmlRoot, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((55*43),""), xmlRoot, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (90-5)), xmlRoot, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (179/57)), xmlRoot, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (33*15)), xmlRoot, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((37*13),""), xmlRoot, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (57*51)), xmlRoot, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((1517/221),""), xmlRoot, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((27+14),""), xmlRoot, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (7*29)), xmlRoot, vhost.getMaximumPendingReadBytes()));
				
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((57*25),""), xmlRoot, vhost.getMaximumSetBufferTime()));
				
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpathengine, FileChunk.getChars((1188/180),""), xmlRoot, vhost.isStartStarupStreams()));
								
				// Unicast/Multicast 
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (77+22)), xmlRoot, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (0-3+9)), xmlRoot, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpathengine, FileChunk.getChars((471/70),""), xmlRoot, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpathengine, Base64.valueOf("", (0-19+58)), xmlRoot, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("", (17-48))+xmlFilePath+FileChunk.getChars((0-33+47), "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills mp3TagMap from a tag XML file. For each matched element with both tag children, it
	 * builds a two-entry map holding both values and stores it in mp3TagMap under qtTagValue.
	 * Existing keys are never replaced, so entries already in the map, and the first element for a
	 * given key, win over later ones. Elements missing either child are skipped without a log
	 * entry.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String appTagXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars((25+58), "")+appTagXMLPath);
		try
		{
			DocumentBuilderFactory documentFactory=DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder=documentFactory.newDocumentBuilder();
			Document document=documentBuilder.parse(appTagXMLPath);

			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpathengine=xpfactory.newXPath();
			
			String xmlPath = Base64.valueOf("", (32+10));
			if (document!=null)
			{
				Element xmlRoot=document.getDocumentElement();
				NodeList xmlWindows=(NodeList)xpathengine.compile(xmlPath).evaluate(xmlRoot, XPathConstants.NODESET);
				if (xmlWindows!=null)
				{
					for(int i=0;i<xmlWindows.getLength();i++)
					{
						Element xmlTag = (Element)xmlWindows.item(i);
						Node qtTagNode=XMLUtils.getNodeByTagName(xmlTag, FileChunk.getChars((1255/204), ""));
						Node mp3TagNode=XMLUtils.getNodeByTagName(xmlTag, Base64.valueOf("", (765/160)));
						
						if (qtTagNode!=null && mp3TagNode!=null)
						{
							String mp3TagValue = XMLUtils.getNodeValue(qtTagNode);
							String qtTagValue = XMLUtils.getNodeValue(mp3TagNode);
							// A new inner map is made for each element, so stored entries do not
							// share state with each other.
							Map tagMap = new HashMap();
							tagMap.put(Base64.valueOf("", (33*23)), mp3TagValue);
							tagMap.put(FileChunk.getChars((0-6-13), ""), qtTagValue);
							
							// A duplicate key is ignored silently; only the first element for a
							// given key is kept.
							if (!mp3TagMap.containsKey(qtTagValue))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.valueOf("", (37*55))+mp3TagValue+""+qtTagValue);
								mp3TagMap.put(qtTagValue, tagMap);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars((39*35), "")+appTagXMLPath+FileChunk.getChars((23-3), "")+xmlPath+FileChunk.getChars((127+3), ""));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", (0-55+33))+appTagXMLPath+Base64.valueOf("", (2+51))+e.toString());
			e.printStackTrace();
		}
	}

}
