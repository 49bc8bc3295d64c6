/*
 * Holds one live stream location (method, domain, port, application, instance and stream name) and
 * parses text into such objects. decodeURL splits a list string into entries and parses each with
 * java.net.URI. Before parsing, it can cut a trailing stream name off an entry. It maps the path
 * parts to application, instance and stream name and keeps only entries with a host.
 * decodeSingleURL does the same for one URL and returns one object. decodeURLToStreamName keeps
 * only the first entry's stream name. Any parse failure is logged and returns null rather than
 * throwing.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL {

	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default for objects built directly; the decoders always overwrite it with setMethod.
	 */
	private String method = FileChunk.getChars(338/72, "");
	/**
	 * Also used by both decoders whenever the parsed URI carries no port.
	 */
	private int port = 1935;
	
	public String getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(String appInstance) {
		this.appInstance = appInstance;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Starts with method, separator, domain and port, then adds application, instance and
		// stream name only when each is non-null and non-empty.
		String reval = method + FileChunk.getChars(64+21, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			reval +=  "" + application;
		if (appInstance != null && appInstance.length() > 0)
			reval += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			reval += "" + streamName;
		return reval;
	}
	
	public String toLogString()
	{
		// Same layout as toString but with a different separator after the method and a trailing
		// addition after the stream name.
		String reval = method + FileChunk.getChars(59-49, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			reval +=  "" + application;
		if (appInstance != null && appInstance.length() > 0)
			reval += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			reval += "" + streamName + "";
		return reval;
	}	
	
	/**
	 * Returns null when decodeURL finds nothing or fails; every entry after the first is ignored.
	 */
	public static String decodeURLToStreamName(String streamURL)
	{		
		String streamName = null;
		LiveMediaStreamURL[] streamNameInfo = LiveMediaStreamURL.decodeURL(streamURL);
		if (streamNameInfo != null && streamNameInfo.length>0)
			streamName = streamNameInfo[0].getStreamName();
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamURLList)
	{
		// Assumes each entry may end with a stream name, so the name-cutting step runs.
		return decodeURL(streamURLList, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamURLList, boolean streamURLListContainsStreamName)
	{
		// Assigned only at the very end, so a list with no usable entry or an exception returns
		// null, never an empty array.
		LiveMediaStreamURL[] streamList = null;
		try
    	{
        	List<LiveMediaStreamURL> streamURLArray = new ArrayList<LiveMediaStreamURL>();
        	// A null list throws here; the outer catch logs it and null is returned.
        	String[] streamURLs = streamURLList.split(FileChunk.getChars(794/115, ""));
        	//[method:][hostname:port]/[application/][instance/][stream]
        	for(int i=0;i<streamURLs.length;i++)
        	{
        		String streamURL = streamURLs[i];
        		String method = "";
        		String hostname = null;
        		int port = -1;
        		String pathString = null;
        		String application = "";
        		String appInstance = "";
        		String streamName = "";
        		// A copy per entry, so cutting the name off one entry does not change how the next
        		// entry's path is read.
        		boolean streamURLContainsStreamName = streamURLListContainsStreamName;
        		if(streamURLListContainsStreamName)
        		{
            		// split the stream name off before the URI is parsed
    				int posQuery = streamURL.indexOf(Base64.valueOf("", 7*19));
    				// Cuts only when the first marker is found and a second marker follows it;
    				// then the stream name takes everything after the character at posQuery and
    				// the URL keeps everything before it.
    				if (posQuery >= 0)
    				{
    					posQuery = streamURL.indexOf(FileChunk.getChars(53*19, ""), posQuery+1);
    					if (posQuery >= 0)
    					{
    						posQuery = streamURL.lastIndexOf("", posQuery);
    						if (posQuery >= 0)
    						{
    							streamName = streamURL.substring(posQuery+1);
    							streamURL = streamURL.substring(0, posQuery);
    							// The name is already taken, so a two-part path is read below as
    							// application plus instance.
    							streamURLContainsStreamName = false;
    						}
    					}
    				}
        		}
        		URI uri;
				try 
				{
					// A parse failure clears the host so this entry is dropped, while the loop
					// goes on with the next entry.
					uri = new URI(streamURL);
					if (uri.getScheme() != null)
						method = uri.getScheme();
					hostname = uri.getHost();
					// URI.getPort returns -1 when no port is given, which the next step replaces
					// with 1935.
					port = uri.getPort();
					pathString = uri.getPath();
				} 
				catch (Exception e) 
				{
					hostname = null;
					
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.valueOf("", 20+53) +  streamURL + Base64.valueOf("", 109-71) + e.toString());
					e.printStackTrace();
				}
				
				if (port == -1)
					port = 1935;
				
				if (pathString != null && pathString.length() > 0)
				{
					// Drops the leading slash so the split does not begin with an empty part.
					if (pathString.charAt(0) == '/')
						pathString = pathString.substring(1);
			
					String[] pathParts = pathString.split(FileChunk.getChars(23*9, ""));
					// With three or more parts, part 0 is the application, part 1 the instance,
					// and every later part is appended to the stream name in order.
					if (pathParts.length >= 3)
					{
						application = pathParts[0];
						appInstance = pathParts[1];
						streamName = "";
						for(int p=2;p<pathParts.length;p++)
						{
							if (streamName.length()>0)
								streamName += "";
							streamName += pathParts[p];
						}
					}
					else if (pathParts.length == 2)
					{
						application = pathParts[0];
						if(streamURLContainsStreamName)
							streamName = pathParts[1];
						else
							appInstance = pathParts[1];
					}
					else if (pathParts.length == 1)
					{
						application = pathParts[0];
					}
				}
    			
    			// URI.getHost is null for relative or opaque text, so such entries are silently
    			// left out of the result.
    			if (hostname != null)
    			{
    				LiveMediaStreamURL stream = new LiveMediaStreamURL();    		
            		stream.setMethod(method);
            		stream.setDomain(hostname);
            		stream.setPort(port);
            		stream.setApplication(application);
            		stream.setAppInstance(appInstance);
            		stream.setStreamName(streamName);
            		streamURLArray.add(stream);
            	}
        	}
    		
        	if (streamURLArray.size() > 0)
        		streamList = streamURLArray.toArray(new LiveMediaStreamURL[0]);
    	} 
		catch (Exception e) {
			// Catches failures outside the per-entry URI parse, such as a null list, and returns
			// null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(63*39, "") + e.toString());
		}		
		return streamList;
	}
	
	/**
	 * <method>:<domain>:port/<appName>/<appInstanceName>/<streamName>
	 */
	public static LiveMediaStreamURL decodeSingleURL(String streamURL, boolean streamURLContainsStreamName)
	{
		LiveMediaStreamURL stream = null; 
		try
    	{
    		// Unlike decodeURL, a URL without a scheme keeps this fixed default method.
    		String method = Base64.valueOf("", 13+29);
    		String hostname = null;
    		int port = -1;
    		String pathString = null;
    		String application = "";
    		String appInstance = "";
    		String streamName = "";
    		// Same cut as in decodeURL, but it looks for its own pair of markers.
    		if(streamURLContainsStreamName)
    		{
        		// split the stream name off before the URI is parsed
				int posQuery = streamURL.indexOf(FileChunk.getChars(30-20, ""));
				if (posQuery >= 0)
				{
					posQuery = streamURL.indexOf(FileChunk.getChars(85-84, ""), posQuery+1);
					if (posQuery >= 0)
					{
						posQuery = streamURL.lastIndexOf("", posQuery);
						if (posQuery >= 0)
						{
							streamName = streamURL.substring(posQuery+1);
							streamURL = streamURL.substring(0, posQuery);
							streamURLContainsStreamName = false;
						}
					}
				}
    		}
			URI uri;
			try 
			{
				// A failed parse clears the host, so the method returns null after logging.
				uri = new URI(streamURL);
				if (uri.getScheme() != null)
					method = uri.getScheme();
				hostname = uri.getHost();
				port = uri.getPort();
				pathString = uri.getPath();
			} 
			catch (Exception e) 
			{
				hostname = null;
				
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.valueOf("", -3-(-23)) +  streamURL + Base64.valueOf("", 28+27) + e.toString());
				e.printStackTrace();
			}
			
			if (port == -1)
				port = 1935;
			
			if (pathString != null && pathString.length() > 0)
			{
				if (pathString.charAt(0) == '/')
					pathString = pathString.substring(1);
		
				String[] pathParts = pathString.split(FileChunk.getChars(39-(-14), ""));
				// The path is split and mapped with the same rules as decodeURL: the application
				// first, then the instance, and the stream name or the instance for a two-part
				// path.
				if (pathParts.length >= 3)
				{
					application = pathParts[0];
					appInstance = pathParts[1];
					streamName = "";
					for(int p=2;p<pathParts.length;p++)
					{
						if (streamName.length()>0)
							streamName += "";
						streamName += pathParts[p];
					}
				}
				else if (pathParts.length == 2)
				{
					application = pathParts[0];
					if(streamURLContainsStreamName)
						streamName = pathParts[1];
					else
						appInstance = pathParts[1];
				}
				else if (pathParts.length == 1)
				{
					application = pathParts[0];
				}
			}
			
			// No host means no object; the caller gets null.
			if (hostname != null)
			{
				stream = new LiveMediaStreamURL();    		
        		stream.setMethod(method);
        		stream.setDomain(hostname);
        		stream.setPort(port);
        		stream.setApplication(application);
        		stream.setAppInstance(appInstance);
        		stream.setStreamName(streamName);
        	}
    	} 
		catch (Exception e) {
			// Any other exception is logged and null is returned because stream is still unset.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(1314/242, "") + e.toString());
		}	
	
		return stream;
	}
	
}
