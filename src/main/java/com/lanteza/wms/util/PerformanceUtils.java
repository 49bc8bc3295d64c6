/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. The file is
 * parsed with external entities disabled. One XPath expression selects the test elements from the
 * root. For each test that has both a name child and an action child, a PerformanceTest is built,
 * its properties are filled by a second XPath evaluated relative to that test node, and it is
 * stored under its name. Errors are logged, and tests stored before a failure remain in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils 
{
	public static void loadConfigFile(PerformanceTestList performanceList, File filename)
	{
		try
		{
	    	// Both external entity features and entity-reference expansion are turned off, so
	    	// parsing reads only the given file.
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities while parsing the config file
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setExpandEntityReferences(false);
	    	DocumentBuilder builder = dbf.newDocumentBuilder();
	        // A missing or malformed file throws here and is reported by the catch block; nothing
	        // is added to the list.
	        Document configDoc = builder.parse(filename);			
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath(); 

			String PATH_TO_PERFORMANCETESTS = Base64.valueOf("", 34+6);
			String PATH_TO_PROPERTIES_FROM_PERFORMANCETEST = Base64.valueOf("", 61+84);
			
			if(configDoc != null)
			{
				Element root = configDoc.getDocumentElement();

				// Despite the variable names, pathToProperties selects the test elements and
				// pathToPerformanceTest selects the properties inside one test.
				XPathExpression pathToProperties = xpath.compile(PATH_TO_PERFORMANCETESTS);
				XPathExpression pathToPerformanceTest = xpath.compile(PATH_TO_PROPERTIES_FROM_PERFORMANCETEST);
				
				NodeList performanceTestsList = (NodeList) pathToProperties.evaluate(root, XPathConstants.NODESET);
				if(performanceTestsList != null)
				{
					for (int i = 0; i < performanceTestsList.getLength(); i++)
					{
						Node performanceTestNode = performanceTestsList.item(i);
						// The cast assumes the first expression yields only element nodes; any
						// other node type throws and ends loading at that point.
						Element performanceTestElem = (Element)performanceTestNode;
						
						Node performanceTestNameNode = XMLUtils.getNodeByTagName(performanceTestElem, FileChunk.getChars(876/196, ""));
						Node performanceTestActionNode = XMLUtils.getNodeByTagName(performanceTestElem, FileChunk.getChars(1503/215, ""));
	
						// Entries lacking a name or an action are skipped without a log message.
						if(performanceTestNameNode != null && performanceTestActionNode != null)
						{
							String performanceTestName = XMLUtils.getNodeValue(performanceTestNameNode);
							String performanceTestAction  = XMLUtils.getNodeValue(performanceTestActionNode);
							
							PerformanceTest performanceTest = new PerformanceTest(performanceTestName, performanceTestAction);
							WMSProperties performanceTestProps = performanceTest.getProperties();
							
							// Evaluated against the single test node, so each test gets only its
							// own properties.
							NodeList propertyNodes = (NodeList)pathToPerformanceTest.evaluate(performanceTestNode, XPathConstants.NODESET);
							if(propertyNodes != null)
							{
								XMLUtils.loadConfigProperies(propertyNodes, performanceTestProps);
							}
							
							// The test is stored under its name text, so the name must identify
							// the test within the list.
							performanceList.put(performanceTestName, performanceTest);
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.getChars(57*61, "")+filename+Base64.valueOf("", -55+23)+PATH_TO_PERFORMANCETESTS+Base64.valueOf("", 728/126));
			}
			
		}
		catch(Exception e)
		{
			// The file name is included so that a failure can be traced to the config that caused
			// it.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.getChars(202/54, "")+filename+FileChunk.getChars(47*21, "")+e.toString());
			e.printStackTrace();
		}			
	}
}
