/*
 * Parses a stream request, either a full URI or a bare path, into host, domain, query string,
 * application name, application instance name and stream name. Constructors seed default
 * application and instance names, may rewrite the URL, then call decode. decode picks decodeURL or
 * decodeNonURL by a marker in the string, and both end in decodePath, which splits the path into
 * non-empty segments, ignores the last subPathChunks of them, and assigns the rest by count.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public DvrStreamingURL(String url)
	{
		this.appName = FileChunk.getChars(55 * 47, "");
		this.appInstanceName = Base64.valueOf("", 53 - 40);
		this.url = url;
		decode(0);
	}
	
	/**
	 * Removes a substring from the URL only when one marker is absent and another is present,
	 * before decoding.
	 */
	public DvrStreamingURL(String url, int subPathChunks)
	{
		this.appName = Base64.valueOf("", 690 / 113);
		this.appInstanceName = Base64.valueOf("", 51 + 64);
		
		String skipMarker = FileChunk.getChars(57 * 43, "");
		String matchMarker = Base64.valueOf("", 120 - 61);
		
		if (url.indexOf(skipMarker) < 0 && url.indexOf(matchMarker) >= 0)
		{
			url = url.replace(Base64.valueOf("", 55 * 23), "");
		}
		
		this.url = url;
		decode(subPathChunks);
	}
	
	public void decode(int subPathChunks)
	{
		if (url.indexOf(FileChunk.getChars(337 / 67, "")) >= 0)
		{
			decodeURL(subPathChunks);
		}
		else
		{
			decodeNonURL(subPathChunks);
		}
	}
	
	/**
	 * Drops the first character when the path has the checked prefix, then decodes the rest as a
	 * path.
	 */
	public void decodeNonURL(int subPathChunks)
	{
		String path = this.url;
		
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, subPathChunks);
	}
	
	public void decodePath(String path, int subPathChunks)
	{
		if (path != null)
		{
			// Everything after the first separator becomes the query string and is cut from the
			// path.
			int offset = path.indexOf("");
		
			if (offset >= 0)
			{
				queryStr = path.substring(offset + 1);
				path = path.substring(0, offset);
			}

			String[] names = path.split("");
			
			List<String> pathParts = new ArrayList<String>();
			for(int i=0; i<names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() == 0)
					continue;
				pathParts.add(name);
			}
			
			// skip over the sub path chunks 
			int numNames = pathParts.size();
			// Trailing segments are ignored by shrinking the count. For example, with segments a,
			// b, c, d and subPathChunks 1, app is a, instance is b and stream is c.
			while(subPathChunks > 0 && numNames > 0)
			{
				numNames--;
				subPathChunks--;
			}
			
			// When no segments remain, all names keep their earlier values.
			if (numNames == 1)// loose stream name
			{
				this.streamName = pathParts.get(0);
			}
			else if (numNames == 2)// app/stream name
			{
				this.appName = pathParts.get(0);
				this.streamName = pathParts.get(1);
			}
			else if (numNames > 2)// app/instance/stream name
			{
				this.appName = pathParts.get(0);
				this.appInstanceName = pathParts.get(1);
				this.streamName = "";
				// With three or more remaining segments, the third and later segments are joined
				// into the stream name.
				for (int i=2; i<numNames; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";

					this.streamName += pathParts.get(i);
				}
			}	
		}
	}
	
	/**
	 * If the URI does not parse, a warning is logged and every field keeps its current value. On
	 * success the names are reset to defaults, so a short path leaves the defaults in place.
	 */
	public void decodeURL(int subPathChunks)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 51 + 14)+url+FileChunk.getChars(680 / 116, "")+e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
	
		host = uri.getHost();
		this.domain = uri.getHost();
		
		// Domain is the host with the port appended only when the URI states one; getPort()
		// returns -1 otherwise.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		this.streamName = "";
		this.appName = FileChunk.getChars(125 + 92, "");
		this.appInstanceName = FileChunk.getChars(28 + 43, "");
		
		decodePath(uri.getPath(), subPathChunks);
	}


	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}


	public String getStreamName()
	{
		return streamName;
	}


	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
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
	
	/**
	 * Combines the app, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; other fields are read and written without
	 * locking.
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
	
	public String getDomain()
	{
		return domain;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 51 - 14), this.host, this.domain, this.appName, this.appInstanceName, this.streamName, this.queryStr, this.url);
	}
}
