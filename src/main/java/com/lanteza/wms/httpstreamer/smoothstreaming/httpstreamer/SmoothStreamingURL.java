/*
 * Splits a Smooth Streaming request URL or bare path into application name, application instance
 * name, stream name, query string and host. Both constructors set default application and instance
 * names and then call decode. decode sends full URLs through java.net.URI and bare paths through a
 * leading-character strip. Both routes end in decodePath, which maps the non-empty path segments
 * onto the names by their count. When stripPlaylistParts is set, trailing fragment segments are
 * dropped first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String path)
	{
		appName = Base64.valueOf("",57*19);
		appInstanceName = Base64.valueOf("",-47-37);
		this.url = path;
		decode(false);
	}

	/**
	 * Rewrites the path before decoding when one marker is absent and another is present.
	 */
	public SmoothStreamingURL(String path, boolean stripPlaylistParts)
	{
		appName = Base64.valueOf("",79+6);
		appInstanceName = Base64.valueOf("",9*57);
		if (path.indexOf(FileChunk.getChars(95+65,"")) < 0 && path.indexOf(FileChunk.getChars(41-11,"")) >= 0)
			path = path.replace(FileChunk.getChars(23*35,""), "");
		
		this.url = path;
		decode(stripPlaylistParts);
	}

	/**
	 * A marker in the text decides whether it is parsed as a full URI or as a bare path.
	 */
	public void decode(boolean stripPlaylistParts)
	{
		if (url.indexOf(Base64.valueOf("",79-77)) >= 0)
		{
			decodeURL(stripPlaylistParts);
		}
		else
		{
			decodeNonURL(stripPlaylistParts);
		}
	}
	
	/**
	 * The leading character is removed before splitting.
	 */
	public void decodeNonURL(boolean stripPlaylistParts)
	{
		String decodePath = url;
		
		if (url.startsWith(""))
			decodePath = decodePath.substring(1);

		decodePath(decodePath, stripPlaylistParts);
	}
	
	/**
	 * Nothing changes for a null path. The query is cut off first, then the trimmed non-empty
	 * segments are counted. Zero segments leave every name unchanged, one sets only the stream
	 * name, and two set the application and stream names. More than two set application and
	 * instance, and all remaining segments are joined into the stream name.
	 */
	public void decodePath(String decodePath, boolean stripPlaylistParts)
	{
		if (decodePath != null)
		{
			int qipos = decodePath.indexOf("");
			if (qipos >= 0)
			{
				queryStr = decodePath.substring(qipos+1);
				decodePath = decodePath.substring(0, qipos);
			}

			String[] pathItems = decodePath.split("");
			List<String> v = new ArrayList<String>();
			for(int i=0; i<pathItems.length; i++)
			{
				String ppval = pathItems[i].trim();
				if (ppval.length()!=0)
					v.add(ppval);
			}
			
			int vsize = v.size();
			
			// Drops the last segment, then any fragment segments before it. For segments a, b, c,
			// F1, F2 where F1 is a fragment item, vsize falls from 5 to 3, giving application a,
			// instance b and stream c.
			if (stripPlaylistParts)
			{
				if (vsize > 0)
					vsize--;
				while (vsize > 0 && this.isPathItemFragment(v.get(vsize-1)))
					vsize--;
			}
			
			if (vsize == 1)
			{
				streamName = v.get(0);
			}
			else if (vsize == 2)
			{
				appName = v.get(0);
				streamName = v.get(1);
			}
			else if (vsize > 2)
			{
				appName = v.get(0);
				appInstanceName = v.get(1);
				streamName = "";
				for(int i=2; i<vsize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += v.get(i);
				}
			}
		}
	}
	
	/**
	 * True only when the item contains the marker and, lower-cased, starts with one of the
	 * SmoothStreamerFragmentId section starts.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean v = false;
		if (pathItem.indexOf("") < 0)
			return v;
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				v = true;
				break;
			}
		}
		return v;
	}

	/**
	 * An unparsable URL logs a warning and returns, leaving the constructor's names and an empty
	 * query. Otherwise the names are reset before decodePath fills them from the URI's path. The
	 * URI supplies the query in decoded form, and the host is null for a relative URI.
	 */
	public void decodeURL(boolean stripPlaylistParts)
	{
		URI requestURI = null;
		try{requestURI = new URI(url);}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.valueOf("",72+72)+url+Base64.valueOf("",-42-(-16))+e.toString());
			return;
		}
		
		if (requestURI.getQuery()!=null)
			this.queryStr = requestURI.getQuery();
		
		host = requestURI.getHost();

		streamName = "";
		appName = FileChunk.getChars(36+115,"");
		appInstanceName = Base64.valueOf("",792/234);
			
		decodePath(requestURI.getPath(), stripPlaylistParts);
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
	 * Concatenates application, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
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
