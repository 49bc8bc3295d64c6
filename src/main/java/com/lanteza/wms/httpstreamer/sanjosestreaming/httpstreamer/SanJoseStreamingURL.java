/*
 * Splits a request URL into application, application instance, stream name and query string in the
 * constructor, and the getters return the results. Parts that are not found stay as empty strings,
 * and a null URL leaves every part empty.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	// subPathChunks: count of trailing path parts that follow the stream name (playlist file, fragment parts)
	public SanJoseStreamingURL(String url, int subPathChunks)
	{
		this.url = url;
		decode(subPathChunks);
	}

	private final void decode(int subPathChunks)
	{
		String path = url;
		if (path == null)
			return;

		// Drops the scheme and host; a URL with a host but no following slash leaves an empty
		// path.
		int schemePos = path.indexOf("://");
		if (schemePos >= 0)
		{
			int pathPos = path.indexOf('/', schemePos + 3);
			path = (pathPos >= 0) ? path.substring(pathPos) : "";
		}

		// The query is cut off before splitting, so slashes inside it never become path parts.
		int queryPos = path.indexOf('?');
		if (queryPos >= 0)
		{
			queryStr = path.substring(queryPos + 1);
			path = path.substring(0, queryPos);
		}

		List<String> pathParts = new ArrayList<String>();
		// Empty and blank segments are skipped, so a leading, doubled or trailing slash adds no
		// parts.
		String[] names = path.split("/");
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i].trim();
			if (name.length() > 0)
				pathParts.add(name);
		}

		int numNames = pathParts.size() - subPathChunks;
		if (numNames == 1)
			streamName = pathParts.get(0);
		else if (numNames == 2)
		{
			appName = pathParts.get(0);
			streamName = pathParts.get(1);
		}
		else if (numNames > 2)
		{
			appName = pathParts.get(0);
			appInstanceName = pathParts.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < numNames; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(pathParts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
