/*
 * Splits a streaming request string into application name, application instance name, stream name
 * and query string, plus host and domain when the input parses as a URI. When the last path
 * segment is a chunk file name, it also sets a chunk-list flag and a bitrate. Each constructor
 * sets default application and instance names, then calls decode. decode chooses URI parsing or
 * raw-path parsing, and both routes finish in decodePath, which writes the fields that the
 * accessors expose.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Only decodeURL sets host and domain, so both stay null for input decoded as a plain path.
	 */
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	/**
	 * Stays 0, with bitrateStr null, unless a bitrate token in the chunk file name parses as a
	 * long.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	
	/**
	 * Defaults are set before decode so that paths with too few segments keep them; passing false
	 * means no segment is taken as a chunk file name.
	 */
	public CupertinoStreamingURL(String url)
	{
		this.appName = FileChunk.getChars(441, "");
		this.appInstanceName = FileChunk.getChars(1595, "");
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean isNonUrlChunkPath)
	{
		this.appName = Base64.valueOf("", 67);
		this.appInstanceName = Base64.valueOf("", 24);
		// The url is rewritten only when the first marker is absent and the second is present,
		// before it is stored and decoded.
		if (url.indexOf(Base64.valueOf("", 9)) < 0 && url.indexOf(FileChunk.getChars(6, "")) >= 0)
			url = url.replace(FileChunk.getChars(23, ""), "");
		
		this.url = url;
		decode(isNonUrlChunkPath);
	}
	
	public void decode(boolean isNonUrlChunkPath)
	{
		// A URI is built only when the marker substring is present; otherwise the raw string is
		// split as a path.
		if (url.indexOf(Base64.valueOf("", 90)) >= 0)
			decodeURL(isNonUrlChunkPath);
		else
			decodeNonURL(isNonUrlChunkPath);
	}
	
	public void decodeNonURL(boolean isNonUrlChunkPath)
	{
		String streamPath = this.url;
		if (streamPath.startsWith(""))
			streamPath = streamPath.substring(1);
			
		// The first character is dropped only when the prefix test passes.
		this.decodePath(streamPath, isNonUrlChunkPath);
	}
	
	public void decodePath(String streamPath, boolean isNonUrlChunkPath)
	{
		// A null path, which URI.getPath can return, leaves every field unchanged.
		if (streamPath != null)
		{
			// The query is removed before splitting so that its text never ends up in a segment.
			int qsi = streamPath.indexOf("");
			if (qsi >= 0)
			{
				this.queryStr = streamPath.substring(qsi + 1);
				streamPath = streamPath.substring(0, qsi);
			}
			
			String pathParts[] = streamPath.split("");
			List<String> segs = new ArrayList<String>();
			
			for (int i = 0; i < pathParts.length; i++)
			{
				String seg = pathParts[i].trim();
				// Segments are trimmed and empty ones are skipped, so repeated separators never
				// produce empty names.
				if (seg.length() == 0)
					continue;
				
				segs.add(seg);
			}
	
			String chunkFileName = null;
	
			int segsSize = segs.size();
			int startSeg = 0;
			// the last segment is the chunk file name, not part of the stream path
			if (isNonUrlChunkPath && segsSize > 0)
			{
				chunkFileName = segs.get(segsSize - 1);
				segsSize--;
			}
			
			// With no segments, every name keeps its earlier value; with one, only streamName
			// changes.
			if (segsSize == 1)
			{
				streamName = segs.get(0);
			}
			else if (segsSize == 2)
			{
				appName = segs.get(startSeg++);
				streamName = segs.get(startSeg++);
			}
			else if (segsSize > 2)
			{
				appName = segs.get(startSeg++);
				appInstanceName = segs.get(startSeg++);
				streamName = "";
				// For [a, b, c, d], a becomes the application, b the instance, and c and d are
				// joined into streamName.
				for (int s = startSeg; s < segsSize; s++)
				{
					if (streamName.length() > 0)
						streamName += "";
					
					streamName += segs.get(s);
				}
			}
			
			if (chunkFileName != null)
			{
				chunkList = chunkFileName.toLowerCase().startsWith(Base64.valueOf("", -72));
				chunkFileName = chunkFileName.replace("", "");
				chunkFileName = chunkFileName.replace("", "");
	
				int bri = chunkFileName.indexOf(FileChunk.getChars(210, ""));
				if (bri >= 0)
				{
					// The value starts two characters past the token's start and ends at the first
					// terminator, if one is found.
					String bVal = chunkFileName.substring(bri + 2);
	
					int bei = bVal.indexOf("");
					if (bei >= 0)
						bVal = bVal.substring(0, bei);
	
					// An empty value leaves the earlier bitrate fields unchanged.
					if (bVal.length() > 0)
					{
						try
						{
							this.bitrate = Long.parseLong(bVal);
							// Built from the parsed long, so "0500" is stored as 500 and "500".
							this.bitrateStr = this.bitrate + "";
						}
						catch (Exception e)
						{
							// A value that does not parse resets both fields instead of keeping
							// earlier ones.
							this.bitrate = 0;
							this.bitrateStr = null;
						}
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean isNonUrlChunkPath)
	{
		URI urlURI = null;
		try
		{
			// If parsing fails, a warning is logged and the method returns with the fields as the
			// constructor left them.
			urlURI = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.valueOf("", 3249) + this.url + Base64.valueOf("", 108) + e.toString());
			return;
		}
		
		if (urlURI.getQuery() != null)
			this.queryStr = urlURI.getQuery();

		this.host = urlURI.getHost();
		this.domain = urlURI.getHost();
		// URI.getPort returns -1 when no port is given, so only an explicit port is appended to
		// domain.
		if (urlURI.getPort() > 0)
			this.domain += "" + urlURI.getPort();
		
		// Names are reset before decodePath, so segments left unused keep these defaults rather
		// than the constructor's values.
		this.streamName = "";
		this.appName =  Base64.valueOf("", 42);
		this.appInstanceName = FileChunk.getChars(57, "");
		decodePath(urlURI.getPath() ,isNonUrlChunkPath);
	}
	
	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * @param streamName
	 *            the streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	/**
	 * @param appInstanceName the appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// Reads the streamName field directly, while the other two parts come through their
		// getters.
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * @return the queryStr
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	/**
	 * @param queryStr the queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return this.host;
	}
	
	public String getDomain()
	{
		return this.domain;
	}

	/**
	 * @return the bitrateStr
	 */
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	/**
	 * @param bitrateStr the bitrateStr to set
	 */
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	/**
	 * @return the bitrate
	 */
	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * @param bitrate the bitrate to set
	 */
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the chunkList
	 */
	public boolean isChunkList()
	{
		return chunkList;
	}

	/**
	 * @param chunkList the chunkList to set
	 */
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
	
}
