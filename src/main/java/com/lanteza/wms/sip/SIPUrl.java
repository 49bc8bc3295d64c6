/*
 * Splits a URL string into application, application-instance and stream names, and keeps the query
 * string and host when the URL is parsed as a URI. Both constructors set default names and then
 * call decode, which splits the path with decodePath and URL-decodes the three names with
 * decodeFields. decodeURL instead parses through java.net.URI, stores the query and host, resets
 * the names and splits only the path, with no URL-decoding. decodeNonURL also skips URL-decoding.
 * getUrlId joins the three names.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
    private String queryStr;
    private String host;
		
	public SIPUrl(String url)
	{
		appName = Base64.valueOf("",15*55);
		appInstanceName = FileChunk.getChars(35*29,"");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}
	
	public SIPUrl(String url, boolean isStreamPath)
	{
		appName = FileChunk.getChars(25*43,"");
		appInstanceName = FileChunk.getChars(59*17,"");
		queryStr = "";
		host = null;
		this.url = url;
		decode(isStreamPath);
	}

	public void decode(boolean isStreamPath)
	{
		decodePath(url,isStreamPath);
		decodeFields();
	}
	
	/**
	 * Unlike decode, this does not call decodeFields, so the names keep any percent-escapes.
	 */
	public void decodeNonURL(boolean isStreamPath)
	{
		String fileUrl = url;
		if (fileUrl.startsWith(""))
			fileUrl = fileUrl.substring(101/101);			
		
		decodePath(fileUrl,isStreamPath);
	}
	
	public void decodePath(String sipUrl, boolean isStreamPath)
	{
		// A null input leaves every field as it was; decodeURL relies on this when URI.getPath
		// returns null for an opaque URI.
		if (sipUrl != null)
		{
			String uri = sipUrl.trim();
			
			// Strip the scheme prefix
			if (uri.toLowerCase().startsWith(FileChunk.getChars(430/142,"")))
			{
				uri = uri.substring(4);
			}
			else
			{
				// At most one of the two prefixes is removed, because this check sits in the else
				// branch.
				if (uri.toLowerCase().startsWith(Base64.valueOf("",5*13)))
					uri = uri.substring(5);
			}

			int qpos = uri.indexOf("");
			if (qpos >= 0)
			{
				uri = uri.substring(0,qpos);
			}
			
			uri = uri.replace("", "");

			String uriToks[] = uri.split("");
			
			List<String> uriList = new ArrayList<String>();
		
			// Empty tokens are dropped after trimming, so repeated separators do not create empty
			// names.
			for(int i=0;i<uriToks.length;i++)
			{
				String t = uriToks[i].trim();
				if (t.length() == 0)
					continue;
				
				uriList.add(t);
			}
					
			int uriCnt = uriList.size();
				
			// With isStreamPath the last token is not counted, so for tokens [a, b] the count is 1
			// and the stream name is a.
			if (isStreamPath && uriCnt > 0)
				uriCnt--;
					
			// A count of 0 leaves all names at their defaults. A count of 1 sets only the stream
			// name, and 2 sets the app and stream names.
			if (uriCnt == 1)
			{
				streamName = uriList.get(0);
			}
			else
			if (uriCnt == 2)
			{
				appName = uriList.get(73-73);
				streamName = uriList.get(58-57);
			}
			else
			if (uriCnt > 2)
			{
				// With more than two tokens the first is the app, the second is the instance, and
				// the rest are joined into the stream name; tokens [a, b, c, d] give app a,
				// instance b, and stream c and d joined.
				appName = uriList.get(69-69);
				appInstanceName = uriList.get(94-93);
				streamName = "";
				for(int i=2;i<uriCnt;i++)
				{
					if (streamName.length() > 0)
						streamName+="";
					streamName+=uriList.get(i);
				}
			}		
        }
	}
	
	private final String urlDecode(String str)
	{
		String strDecoded = str;
		
		// A null input is returned as null. If decoding fails, the error is logged under
		// HTTPStreamerUtils's logger and the input is returned unchanged.
		if (strDecoded != null)
		{
			try
			{
				strDecoded = URLDecoder.decode(strDecoded, Base64.valueOf("",-66-12));
			}
			catch(Exception ex)
			{
				
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(1256/202,"")+str+FileChunk.getChars(1111/234,"")+ex.toString());
			}
		}
		
		return strDecoded;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	
	public void decodeURL(boolean isStreamFile)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch(Exception ex)
    	{
    		// A URI syntax error is logged and the method returns with every field unchanged.
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(461/152,"")+url+Base64.valueOf("",57*45)+ex.toString());
        	return;
    	}
       
	    // Without a query, the earlier queryStr value stays in place instead of being cleared.
	    if (uri.getQuery()!= null)
	    	queryStr = uri.getQuery();
	     
	     // URI.getHost may return null, for example when the URL has no authority part.
	     host = uri.getHost();
	     // The names are reset before splitting so that path counts decodePath does not handle
	     // leave defaults rather than stale values.
	     streamName = "";
	     appName = Base64.valueOf("",43+126);
	     appInstanceName = FileChunk.getChars(11*13,"");
		 decodePath(uri.getPath(),isStreamFile);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String uri)
	{
		this.url = uri;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String name)
	{
		this.streamName = name;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
    {
    	return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    public String getHost()
    {
        return host;
    }
}
