/*
 * Handles the server's license key and loads an application's XML configuration file into an
 * IApplicationInstance. gs looks for the configuration directory and checks whether the license
 * file can be written. It then reads keys from standard input until Server.decodeSS accepts one,
 * and writes that key to the license file. If the server cannot go on, it exits the process
 * instead. loadConfigFile parses the file once and walks the root element. Property groups and
 * scalar settings are copied onto the instance, and module and access parsing is handed to the two
 * private helpers. Each helper catches its own exceptions, so a failure there does not stop the
 * rest of the file from loading.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only, with no instance state; everything read or written lives on the
 * IApplicationInstance passed in, on System properties, or on the license file.
 */
public class ApplicationUtils
{
	public static boolean isGood()
	{
		// True only when the shared MediaStreamBase.sinfo map holds a non-null value under the key
		// looked up here.
		return MediaStreamBase.sinfo.get("") != null;
	}
	
	public static void gs(String prompt)
	{
		// Starts empty so that, if no key is ever read, the write step further down skips writing
		// the license file.
		String key = "";
		String confdir = Bootstrap.getServerHome(2);
		// A missing or nonexistent configuration directory ends the process with exit status 0
		// before any prompt is shown.
		if(confdir == null)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 7 * 61)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+FileChunk.getChars(-21 - -18, ""));
        	System.exit(0);
		}
		else
		{
			File cdir = new File(confdir);
			if(!cdir.exists())
			{
	        	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-33 - 54, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+FileChunk.getChars(258 / 61, ""));
	        	System.exit(0);
			}
		}
		
		// The license path is the configuration directory, a subdirectory and a file name, joined
		// with the platform separator.
		String licFileName = confdir+File.separatorChar+FileChunk.getChars(-14 + 120, "")+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licFile = new File(licFileName);
		
		try
		{
			boolean noprompt = false;
			String noPromptFlag = System.getProperty(Base64.valueOf("", 45 * 37));
			// When this system property holds the expected value, the method prints and logs a
			// message and exits instead of prompting, so an unattended start never blocks on
			// standard input.
			if(noPromptFlag != null && noPromptFlag.equals(Base64.valueOf("", 94 - 29)))
				noprompt = true;
			
			if(noprompt)
			{
				System.out.println(FileChunk.getChars(11 + 127, ""));
	        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 13 * 43));
	        	System.exit(0);
			}
			
			// An existing license file that cannot be written stops the process before prompting,
			// so a key is never asked for when it could not be saved.
			if(licFile.exists())
			{
				if(!licFile.canWrite())
				{
					System.out.println(Base64.valueOf("", 1040 / 159));
					System.out.println(FileChunk.getChars(-12 + 49, "")+licFile.getPath());
					System.out.println(FileChunk.getChars(-12 - 18, ""));
		        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 739 / 234));
		        	System.exit(0);
				}
			}

			// Loops until a key passes both checks below; there is no retry limit.
			while(true)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
		        // After a rejected attempt, prompt holds the rejected input, so the next round
		        // prints it after a fixed prefix.
		        if(prompt.length()>0)
		        	System.out.println(Base64.valueOf("", 29 * 51)+prompt);
		        System.out.println(Base64.valueOf("", 45 - -55));
		        System.out.println(Base64.valueOf("", 872 / 130));
		        key = br.readLine();
		        // A key shorter than 35 characters is rejected without calling decodeSS; for
		        // example, a 20-character entry simply repeats the loop. At end of input readLine
		        // returns null, and key.length() throws. The catch below logs it, and key stays
		        // null for the write step.
		        if( key.length() < 35 || !Server.decodeSS(key) )
		        	prompt = key;
		        else
		        	break;
			}
		}
		catch(Exception e)
		{
			// Any failure while prompting is only logged; control still falls through to the write
			// step.
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 15 + 78)+e.toString());
		}
		
		try
		{
			// If key is null here, length() throws, and the catch below prints the file path,
			// pauses and exits.
			if(key.length()>0)
			{
				// PrintWriter(File) creates the file or truncates an existing one, so the new key
				// replaces any earlier contents.
				PrintWriter fp = new PrintWriter(licFile);
				fp.println(key);
				fp.close();
			}
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(-63 - -22, ""));
			System.out.println(FileChunk.getChars(-10 - -63, "")+licFile.getPath());
			System.out.println(FileChunk.getChars(-15 - -26, ""));
			try
			{
				// Pauses ten seconds after printing the failure messages, then logs and exits with
				// status 0.
				Thread.sleep(10000L);
			}
			catch(Exception e2){}
        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 66 + 76));
        	System.exit(0);
		}
	}
	
	
	/**
	 * Turns each module element matched by an XPath under the application node into an entry in
	 * the instance's ModuleList. The module is also registered through ModuleUtils.
	 */
	private static void loadModuleList(IApplicationInstance appInstance, Element appNode)
	{
		try
		{
			// look for modules
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathStr = FileChunk.getChars(896 / 230, "");
			// Evaluated relative to appNode, so only modules inside this application element are
			// matched.
			NodeList moduleNodeList = (NodeList)xpath.compile(xpathStr).evaluate(appNode, XPathConstants.NODESET);
			
			if (moduleNodeList != null)
			{	
				// The whole loop sits in one try block, so an exception on one module skips every
				// module after it.
				for(int m=0;m<moduleNodeList.getLength();m++)
				{
					Element moduleNode = (Element)moduleNodeList.item(m);
					
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.getChars(53 * 31, ""));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.getChars(-1 - -32, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(moduleNode, Base64.valueOf("", 61 * 63));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, Base64.valueOf("", 326 / 96));
					
					ModuleList moduleList = appInstance.getModuleList();
					
					// Both the name tag and the class tag are required; an element missing either
					// is skipped silently. The description and component tags are optional and
					// stay null when absent.
					if(nameNode == null || classNode == null)
						continue;
					
					String name = XMLUtils.getNodeValue(nameNode);
					String className = XMLUtils.getNodeValue(classNode);
					String description = null;
					
					if(descriptionNode != null)
						description = XMLUtils.getNodeValue(descriptionNode);
					
					String componentName = null;
					if(componentNode != null)
						componentName = XMLUtils.getNodeValue(componentNode);

					// make the module name unique by appending a counter
					if(moduleList.exists(name))
					{
						// Appends the smallest counter that gives a free name: if "auth" and
						// "auth1" already exist, a third "auth" becomes "auth2".
						int a = 1;
						while(true)
						{
							if(!moduleList.exists(name+""+a+""))
							{
								name = name+""+a+"";
								break;
							}
							a++;
						}
					}
					Object instance = null;
					
					// Only plain modules keep the object returned by addModuleToApp. For component
					// modules instance stays null, and that null is stored on the ModuleItem.
					if(componentName == null)
					{
						instance = ModuleUtils.addModuleToApp(appInstance, name, className);
					}
					else
					{
						ModuleUtils.addComponentModuleToApp(appInstance, componentName, name, className);
					}

					ModuleItem mod = new ModuleItem(name, className);
					if(description != null)
						mod.setDescription(description);
					
					if(componentName != null)
						mod.setComponent(componentName);
					
					mod.setInstance(instance);
					
					// Stored under the possibly suffixed name, so later modules in the same loop
					// see it when checking for duplicates.
					moduleList.put(name, mod);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(60 - 27, "")+xpathStr+FileChunk.getChars(499 / 143, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(117 - 59, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads up to six access values from the single node matched by xpathStr. If that node is
	 * absent, nothing changes.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element appNode, String xpathStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node aNode = (Node)xpath.compile(xpathStr).evaluate(appNode, XPathConstants.NODE);
			
			if(aNode != null)
			{
				Element aNodeElem = (Element)aNode;
				String read = XMLUtils.getNodeValueByTagName(aNodeElem, Base64.valueOf("", 204 / 55));
	
				// Each value is optional: an absent tag leaves the instance's current setting, and
				// a present one replaces it.
				if(read != null)
				{
					appInstance.setSharedObjectReadAccess(read);
				}
	
				String write = XMLUtils.getNodeValueByTagName(aNodeElem, Base64.valueOf("", 14 + 27));
				if(write != null)
				{
					appInstance.setSharedObjectWriteAccess(write);
				}
				
				String srtread = XMLUtils.getNodeValueByTagName(aNodeElem, FileChunk.getChars(404 / 96, ""));
				if(srtread != null)
				{
					appInstance.setStreamReadAccess(srtread);
				}
	
				String srtwrite = XMLUtils.getNodeValueByTagName(aNodeElem, Base64.valueOf("", 76 + 60));
				if(srtwrite != null)
				{
					appInstance.setStreamWriteAccess(srtwrite);
				}
				
				String srasc = XMLUtils.getNodeValueByTagName(aNodeElem, FileChunk.getChars(110 - 2, ""));
				if(srasc != null)
				{
					appInstance.setStreamAudioSampleAccess(srasc);
				}
				
				String srvsc = XMLUtils.getNodeValueByTagName(aNodeElem, Base64.valueOf("", 3 * 37));
				if(srvsc != null)
				{
					appInstance.setStreamVideoSampleAccess(srvsc);
				}

				// Logs all six effective values after the updates, including ones that came from
				// earlier settings rather than this file.
				if(WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(61 + 47, "")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(132 / 43, "")+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-65 - -1, "")+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 3 * 17)+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(54 - -64, "")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 45 * 19)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.valueOf("", 55 * 17)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies one configuration file to appInstance. The file is parsed into a DOM, then property
	 * groups, modules, access settings and scalar settings are read from the root element in a
	 * fixed order. Any exception ends loading at that point. Values already set stay applied, and
	 * the error is logged.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 717 / 162)+configFilePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// config files do not need external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// load new config settings
			if(doc != null)
			{
				Element appNode = doc.getDocumentElement();
				// Each call reads one named section of the root into the matching property
				// container on the instance.
				XMLUtils.loadConfigProperies(appNode, Base64.valueOf("", 43 * 51), appInstance.getProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.valueOf("", 97 - 20), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.valueOf("", 77 - 50), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(1007 / 196, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(17 * 37, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.valueOf("", 11 * 33), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(80 + 26, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.valueOf("", 31 * 35), appInstance.getHTTPStreamerProperties());
				
				// load the application modules
				loadModuleList(appInstance, appNode);
				
				// load access settings
				String xpathstr = Base64.valueOf("", -36 - -23);
				loadAccessSettings(appInstance, appNode, xpathstr); 
				
				// Each scalar setting hands the lookup the instance's current value as its last
				// argument and passes the result straight to the setter.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,
						FileChunk.getChars(715 / 118, ""), appNode, appInstance
								.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath,
						Base64.valueOf("", 9 - -59), appNode,
						appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(45 * 31, ""), appNode, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 685 / 132), appNode, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(49 - -13, ""),appNode, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(63 + 44, ""),appNode,appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", -50 - 53),appNode,appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 778 / 112),appNode,appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(25 - -25, ""),appNode,appInstance.getRsoStorageDir()));
	
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath,FileChunk.getChars(71 + 114, ""),appNode,appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 339 / 90),appNode,appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(856 / 236, ""),appNode,appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(27 + 58, ""),appNode,appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(3 - 31, ""),appNode,appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(31 * 5, ""),appNode,appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(-61 - 60, ""),appNode,appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 1161 / 178),appNode,appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 121 / 37),appNode,appInstance.getRepeaterQueryString()));
				// RTP
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 89 + 71),appNode,appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 438 / 70),appNode,appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.valueOf("", 35 * 27),appNode,appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(903 / 243, ""),appNode,appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(31 * 19, ""),appNode,appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(-10 - -20, ""),appNode,appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(1243 / 207, ""),appNode,appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 5 * 63),appNode,appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 978 / 164),appNode,appInstance.getRTSPOriginAddressType()));

				// Passing null as the last argument means the mode is changed only when the
				// element exists.
				String transportMode = XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(-26 - 21, ""), appNode, null);
				if (transportMode != null)
				{
					// Lowercased first, so the prefix checks below ignore case. The checks run in
					// order, and the first matching prefix sets mode 2, 1 or 3. Any other value
					// only logs a warning naming the file and leaves the mode unchanged.
					transportMode = transportMode.toLowerCase();
					if (transportMode.startsWith(Base64.valueOf("", 925 / 251)))
						appInstance
								.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (transportMode.startsWith(FileChunk.getChars(362 / 70, "")) || transportMode.startsWith(Base64.valueOf("", 117 + 54)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (transportMode.startsWith(Base64.valueOf("", 509 / 150)) || transportMode.startsWith(FileChunk.getChars(51 - -40, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(16 - -61, "")+configFilePath+Base64.valueOf("", 383 / 119)+transportMode);
				}
				
				String authMethod = XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(11 * 7, ""), appNode);
				// This shared value sets both the publish and the play method. The separate
				// lookups further down run after it, so a specific setting overrides it.
				if (authMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				}

				xpathstr = Base64.valueOf("", 518 / 140);
				Node portNode = (Node) xpath.compile(xpathstr).evaluate(appNode,
						XPathConstants.NODE);
				// When the port element is absent, every incoming datagram port is allowed.
				if (portNode == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					String ports = XMLUtils.getXMLPropertyStr(xpath, xpathstr,
							appNode, null);
					if (ports != null)
					{
						ports = ports.replace("", "");
						String[] aPortList = ports
								.split(FileChunk.getChars(1101 / 191, ""));
						for (int i = 0; i < aPortList.length; i++)
						{
							String portString = aPortList[i].trim();
							if (portString.length() <= 0)
								continue;
							if (portString.equals(""))
								appInstance.addRTPIncomingDatagramPortAll();
							else
							{
								int pDash = portString
										.indexOf("");
								if (pDash >= 0)
								{
									int pStart = -1;
									int pEnd = -1;
									String pStartStr = portString
											.substring(0, pDash).trim();
									String pEndStr = portString.substring(
											pDash + 1).trim();
									// A failed parse leaves the sentinel -1, and the range is
									// added only when both ends parsed to non-negative numbers.
									try
									{
										pStart = Integer.parseInt(pStartStr);
									}
									catch (Exception e)
									{
									}
									try
									{
										pEnd = Integer.parseInt(pEndStr);
									}
									catch (Exception e)
									{
									}
									if (pStart >= 0 && pEnd >= 0)
										appInstance.addRTPIncomingDatagramPortRange(pStart, pEnd);
								}
								else
								{
									int pStart = -1;
									try
									{
										pStart = Integer.parseInt(portString);
									}
									catch (Exception e)
									{
									}
									// A single port is stored as a range whose start and end are
									// the same number; for example, 5000 becomes 5000 to 5000.
									if (pStart >= 0)
										appInstance.addRTPIncomingDatagramPortRange(pStart, pStart);
								}
							}
						}
					}
				}
					
				// Runs after the shared method above, so a value here replaces only the publish
				// method.
				authMethod = XMLUtils.getXMLPropertyStr(xpath,
						Base64.valueOf("", 813 / 235), appNode);
				if (authMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
				}
	
				authMethod = XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(658 / 108, ""), appNode);
				if (authMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
					
				String avSync = XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(24 - -48, ""), appNode);
				// The name is turned into a numeric id by RTPStream.avSyncNameToId before being
				// stored.
				if (avSync != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSync));
	
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath,
						Base64.valueOf("", 21 * 59), appNode, null);
				if(allowDomains!=null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(16 - 12, "")+allowDomains);
					// A value that is only whitespace is logged but never parsed.
					if(allowDomains.trim().length()>0)
					{
						boolean allowDomainsCheck = true;
						// When the system property is absent, the check stays on. When it is set,
						// parsing happens only if its trimmed, lowercased value equals one of two
						// accepted strings; otherwise a warning names the file and the ignored
						// value.
						String sysAllowDomains = System.getProperty(FileChunk.getChars(17 * 13, ""));
						if(sysAllowDomains != null)
							allowDomainsCheck = sysAllowDomains.trim().toLowerCase().equals(Base64.valueOf("", 120 + 79))
								|| sysAllowDomains.trim().toLowerCase().equals(Base64.valueOf("", 43 * 17));
						if(allowDomainsCheck)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(48 + 101, "")+configFilePath+Base64.valueOf("", 77 - 64)+allowDomains);
					}
				}
				
				// Transcoder settings are written onto the context object the instance returns,
				// not onto the instance itself.
				LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();
				
				transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(7 - 21, ""),appNode,transcoderCtx.getTemplateName()));
				transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath,Base64.valueOf("", 5 * 27),appNode,transcoderCtx.getProfileDir()));
				transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath,FileChunk.getChars(47 - 50, ""),appNode,transcoderCtx.getTemplateDir()));
				
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(546 / 145, ""), appInstance.getTranscoderProperties());
				
				// The mere presence of this element, whatever its value, causes an error to be
				// logged that names the config file; loading still continues.
				if(XMLUtils.getXMLPropertyExists(xpath,Base64.valueOf("", 11 * 17),appNode))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.valueOf("", -32 - -42)+configFilePath+FileChunk.getChars(863 / 146, "")+configFilePath+"");
				}
				
				// The recorder list is set on the instance, while store, storage, archive, window
				// and origin settings go on the DVR context.
				DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(
						xpath,
						FileChunk.getChars(445 / 81, ""), appNode,
						appInstance.getDvrRecorderList()));
				dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(836 / 233, ""), appNode,
						dvrCtx.getStoreName()));
				dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(6 + 64, ""), appNode,
						dvrCtx.getStorageDir()));
				dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(
						xpath,
						Base64.valueOf("", 5 * 37), appNode,
						dvrCtx.getArchiveStrategy()));
				dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath,
						Base64.valueOf("", 31 * 21), appNode,
						dvrCtx.getWindowDuration()));
				dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath,
						FileChunk.getChars(165 / 38, ""), appNode,
						dvrCtx.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(46 - -23, ""), appInstance.getDvrProperties());
				
				// The timed-text provider list and the property section after it are the last
				// values loaded from the file.
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", -25 - -37), appNode, appInstance.getVODTimedTextProviderList()));
				
				XMLUtils.loadConfigProperies(appNode, FileChunk.getChars(7 + 97, ""), appInstance.getTimedTextProperties());
				}
		}
		catch(Exception e)
		{
			// Logged with the file path; any settings applied before the failure remain on the
			// instance.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(42 - 9, "")+configFilePath+Base64.valueOf("", -52 - 2)+e.toString());
			e.printStackTrace();
		}
	}

}
