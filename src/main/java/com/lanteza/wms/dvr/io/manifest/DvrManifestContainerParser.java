/*
 * Turns one container's manifest text into a list of DvrEntryHolder objects. readContainerText
 * finds the manifest file inside the container folder and reads it whole through a text reader
 * from DvrTextReaderFactory. parseContainerEntries puts fixed text before and after the content,
 * parses the result as XML and hands each matching element to parseEntryNode. parseEntryNode
 * requires three attributes and fills the rest through the parseOptional helpers, which fall back
 * to a default value. The application instance, file system, reader class and context string are
 * fixed at construction and shared by every call.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
    /**
     * Default reader type handed to the factory; the three-argument constructor replaces it.
     */
    protected String readerClass = Base64.valueOf("", 136);
    /**
     * Stays empty unless an application instance is given, and is used only in log messages.
     */
    protected String contextStr = "";
    
    private IDvrFileSystem fileSystem = null;

    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
    {
        this.appInstance = appInstance;
        
        this.fileSystem = fileSystem;
        
        if (appInstance != null)
        {
        	contextStr = appInstance.getContextStr();
        }
    }
	        
    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
    {
    	// Delegates first so contextStr is set, then replaces the default reader class.
    	this(appInstance, fileSystem);
        this.readerClass = readerClass;
    }
	

	
	
	/**
	 * Returns null when the factory gives no reader, when the file does not exist, or when a read
	 * comes back short. Exceptions are logged and not rethrown.
	 */
	private final char[] readContainerText(String containerName)
	{
        String containerManifestPath = null;
        IDvrTextReader textFileSystem = null;
        char[] chars = null;
        try
		{
        	// The manifest lives inside the container folder, under a name derived from the
        	// container name itself.
        	containerManifestPath = containerName+IDvrFileSystem.separator+DvrManifestUtils.createContainerManifestName(containerName);
            textFileSystem = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestPath, null);
            
            if (textFileSystem == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(56-21, ""), Base64.valueOf("", 26-(-19)), contextStr, containerName, readerClass));
                return null;
            }
            
            if (!textFileSystem.exists())
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(36-34, ""), FileChunk.getChars(70+109, ""), contextStr, containerName, containerManifestPath));
                return null;            	            
            }
            
            textFileSystem.open();
        
            // Sizes the buffer from the reported length, cast to int, and expects one read to fill
            // it. For example, a length of 2048 with 2000 chars read logs a warning and returns
            // null.
            chars = new char[(int)textFileSystem.length()];
            int lenread = textFileSystem.read(chars, 0, chars.length);
            
            if (lenread != chars.length)
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(357/57, ""), Base64.valueOf("", 105), contextStr, containerName, lenread, chars.length));
                return null;
            	
            }
            
	        // A close failure is ignored because the content has already been read in full.
	        try
	        {
	            textFileSystem.close();
	        }
	        catch (Exception e)
	        {
	        }
            textFileSystem = null;

		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(71+114, ""), FileChunk.getChars(18-(-14), ""), containerName), e);
			e.printStackTrace();
        }

        return chars;
	}
	
	/**
	 * Returns null only when the manifest text could not be read, and the reader takes that to
	 * mean the container should be skipped. Otherwise it returns a list, which is empty when no
	 * entry parses.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> holderList = new ArrayList<DvrEntryHolder>();


		char[] chars = null;
		try
		{
			chars = readContainerText(containerName);
	        if (chars == null)
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 111), Base64.valueOf("", 76)));
	        	return null;
	        }


	        holderList = parseContainerEntries(chars);
	        

		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(23*51, ""), Base64.valueOf("", 141)), e);
			e.printStackTrace();
        }

        return holderList;
	}	

    /**
     * Entries whose element fails to parse are left out instead of failing the whole container. If
     * the XML itself cannot be parsed, the error is logged and the list gathered so far is
     * returned.
     */
    private final List<DvrEntryHolder> parseContainerEntries(final char[] chars)
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(false);

        List<DvrEntryHolder> holderList = new ArrayList<DvrEntryHolder>();
        // The file holds only the entry elements, so fixed text is added before and after them to
        // make one parseable document.
        String xmlString = FileChunk.getChars(622/169, "")+new String(chars)+FileChunk.getChars(25*27, "");
        
        try
        {
            // do not resolve external entities from the manifest text
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // getBytes uses the platform default charset for the in-memory parse.
            Document document = dBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));

            // Matches elements anywhere in the document, in document order, so holders keep the
            // file's entry order.
            NodeList nodeList = document.getElementsByTagName(Base64.valueOf("", 5));
            

            if (nodeList != null && nodeList.getLength() > 0)
            {
                for (int i=0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					DvrEntryHolder holder = parseEntryNode(node);
					if (holder != null)
					{
						holderList.add(holder);
					}
				}
            }
            

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 135), FileChunk.getChars(523/156, "")), e);
        }
    	

    	
    	
    	return holderList;
    }
    
    private final DvrEntryHolder parseEntryNode(Node node)
    {
    	DvrEntryHolder holder = null;
    	try
    	{ 
			NamedNodeMap attributes = node.getAttributes();
			
			// index, type and start are required. A missing one makes getNamedItem return null,
			// and the exception that follows sends this node to the catch block. Integer.decode
			// and Long.decode also accept hex and octal, so "0x10" gives 16 and "010" gives 8.
			int index = Integer.decode(attributes.getNamedItem(Base64.valueOf("", 18)).getTextContent());
	        int type = Integer.decode(attributes.getNamedItem(FileChunk.getChars(525/160, "")).getTextContent());
	        long start = Long.decode(attributes.getNamedItem(Base64.valueOf("", 45)).getTextContent());
	        
	        // Optional numeric attributes default to 0 and optional strings to null when absent or
	        // malformed.
	        long stop = parseOptionalLongItem(attributes, Base64.valueOf("", 56), 0);
	        int size = parseOptionalIntItem(attributes, FileChunk.getChars(358/95, ""), 0);
	        String path = parseOptionalStringItem(attributes, Base64.valueOf("", -85), null);
	        
	        String audioCodec = parseOptionalStringItem(attributes, FileChunk.getChars(17-37, ""), null);
	        String videoCodec = parseOptionalStringItem(attributes, FileChunk.getChars(384/75, ""), null);
	        
	        String metadata = parseOptionalStringItem(attributes, FileChunk.getChars(-9-10, ""), null);

	        long dvrTime = parseOptionalLongItem(attributes, FileChunk.getChars(77+27, ""), 0);
	        long packetTime = parseOptionalLongItem(attributes, FileChunk.getChars(51*21, ""), 0);
	        
	        int chunkIndex = parseOptionalIntItem(attributes, Base64.valueOf("", 3), 0);
	        long utcTime = parseOptionalLongItem(attributes, FileChunk.getChars(3+100, ""), 0);
	        String name = parseOptionalStringItem(attributes, FileChunk.getChars(770/241, ""), null);
	        String encBase64 = parseOptionalStringItem(attributes, FileChunk.getChars(15*25, ""), null);

    		holder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
    	}
    	catch (Exception e)
    	{
    		// Returning null tells parseContainerEntries to drop this element.
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", -51), Base64.valueOf("", 46), node.getTextContent()), e);
    		holder = null;
    	}
    	
    	return holder;
    }
    
    /**
     * Returns the attribute text, or decValue when the attribute is absent or cannot be read.
     */
    protected String parseOptionalStringItem(NamedNodeMap attributes, String name, String decValue)
    {
    	String rval = decValue;
    	Node item = attributes.getNamedItem(name);
    	
    	try
    	{
    		if (item != null)
    			rval = item.getTextContent();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(114+62, ""), Base64.valueOf("", 225), name, (item==null)?FileChunk.getChars(74+1, ""):item.getTextContent()), e);
    		rval = decValue;
    	}
    	
    	return rval;
    }
    
    /**
     * A malformed value such as "12ab" or an empty string throws inside Long.decode, is logged,
     * and yields decValue.
     */
    protected long parseOptionalLongItem(NamedNodeMap attributes, String name, long decValue)
    {
    	long rval = decValue;
    	Node item = attributes.getNamedItem(name);
    	
    	try
    	{
    		if (item != null)
    			rval = Long.decode(item.getTextContent());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 4), FileChunk.getChars(27*39, ""), name, (item==null)?FileChunk.getChars(21*13, ""):item.getTextContent()), e);
    		rval = decValue;
    	}
    	
    	return rval;
    }
    
    /**
     * Values outside the int range, such as "3000000000", throw in Integer.decode, so the error is
     * logged and decValue is returned.
     */
    protected int parseOptionalIntItem(NamedNodeMap attributes, String name, int decValue)
    {
    	int rval = decValue;
    	Node item = attributes.getNamedItem(name);
    	
    	try
    	{
    		if (item != null)
    			rval = Integer.decode(item.getTextContent());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 99), Base64.valueOf("", 1131), name, (item==null)?FileChunk.getChars(854/130, ""):item.getTextContent()), e);
    		rval = decValue;
    	}
    	
    	return rval;
    }
    
}
