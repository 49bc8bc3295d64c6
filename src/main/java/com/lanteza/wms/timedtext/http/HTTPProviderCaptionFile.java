/*
 * Serves caption text over HTTP for a stream named in a request header. After authentication, the
 * header value is URL-decoded and parsed as a CupertinoStreamingURL to get the stream name and the
 * application/instance. Both of these must resolve on the virtual host, or the request ends with a
 * warning. The stream name picks a file under a base path expanded from the host's name and home
 * path. The file's text is written with a content-type header, or 404 is set when none was read,
 * and onBind stores the host that getCaptionFile needs.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	/**
	 * Until onBind sets it, getCaptionFile skips variable expansion and the base-path check.
	 */
	private IVHost vhost;
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort) 
	{
		super.onBind(vhost, hostPort);
		
		this.vhost = vhost;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String contentType = FileChunk.getChars(55 - 14, "");
		
		String queryStr = req.getQueryString();
		// No response code is set on this early exit.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 1346 / 222));
			return;
		}
		
		String playbackName = null;
		String appAndInstance = null;
		String cookie = req.getHeader(FileChunk.getChars(55 * 3, ""));
		
		if (cookie != null)
		{
			int cookieSplit = cookie.indexOf("");
			if (cookieSplit >= 0)
				cookie = cookie.substring(0, cookieSplit);
			
			cookie = HTTPStreamerUtils.urlDecode(cookie);
			CupertinoStreamingURL csu = new CupertinoStreamingURL(cookie, false);
			if(csu != null)
			{
				playbackName = csu.getStreamName();
				appAndInstance = csu.getAppName() + "" + csu.getAppInstanceName();
			}
			
			if (playbackName == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 38 + 83) + cookie);
				return;
			}		
			
			String appName = appAndInstance;
			String appInstanceName = FileChunk.getChars(14 - 11, "");
			int splitCharPos = appName.indexOf("");
			if (splitCharPos > 0)
			{
				appInstanceName = appName.substring(splitCharPos+1);
				appName = appName.substring(0, splitCharPos);
			}
			
			// Application and instance are checked only for existence; the caption file path does
			// not depend on them.
			IApplication app = vhost.getApplication(appName);
			if (app == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(9 * 57, "") + appName);
				return;
			}
			
			IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(59 * 33, "")+appName+""+appInstanceName);
				return;
			}
			
			String captionVTT = null;
			// A path outside the base comes back as null, so no text is read.
			File captionFile = getCaptionFile(playbackName);
			if (captionFile != null && captionFile.exists())
			{
				BufferedReader br = null;
				// Any read error is swallowed, leaving captionVTT null.
				try
				{
					StringBuffer content = new StringBuffer();
					br = new BufferedReader(new FileReader(captionFile));
					String line = null;
					// Each line is re-terminated with a bare newline, so CRLF endings become LF
					// and the text always ends with one.
					while ((line = br.readLine()) != null)
						content.append(line + "\n");

					captionVTT = content.toString();
				}
				catch(Exception e){}
				finally
				{
					try
					{
						br.close();
					}
					catch(Exception e){}
				}
			}
			
			try
			{
				
				if (!StringUtils.isEmpty(captionVTT))
				{
					resp.setHeader(Base64.valueOf("", 728 / 203), contentType);
					resp.getOutputStream().write(captionVTT.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch(Exception e)
			{
				// A failed write is only logged; no error status is set afterwards.
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 3 * 19) + e.toString());
			}
		}
	}
	
	/**
	 * Expands one template twice with the host name and home path as variables: alone for the base
	 * directory, and with the playback name appended for the caption file.
	 */
	private final File getCaptionFile(String playbackName)
	{
		String captionFileName = "";
		String basePath = "";
		if (vhost != null)
		{
			Map<String, String> vkmap = new HashMap<String, String>();
			vkmap.put(FileChunk.getChars(55 * 9, ""), vhost.getName());
			vkmap.put(FileChunk.getChars(58 - -35, ""), vhost.getHomePath());
			basePath = SystemUtils.expandEnvironmentVariables(FileChunk.getChars(-48 - 37, ""), vkmap);
			captionFileName = SystemUtils.expandEnvironmentVariables(FileChunk.getChars(-48 - 37, "")+playbackName, vkmap);
		}
		File captionFile = new File(captionFileName);
		if (vhost != null && !isWithinBase(basePath, captionFile))
			return null;
		return captionFile;
	}

	private static boolean isWithinBase(String basePath, File file)
	{
		try
		{
			File baseDir = new File(basePath).getAbsoluteFile();
			// A base not ending in a separator is treated as a file-name prefix: for /data/cc/en_
			// the directory compared against is /data/cc.
			if (!(basePath.isEmpty() || basePath.endsWith("/") || basePath.endsWith(File.separator)))
			{
				File parent = baseDir.getParentFile();
				if (parent != null)
					baseDir = parent;
			}
			String baseCanon = baseDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/ccx/a.vtt from matching base
			// /data/cc.
			if (!baseCanon.endsWith(File.separator))
				baseCanon += File.separator;
			// Canonical paths resolve .. segments and symbolic links, so a playback name like
			// ../x.vtt under /data/cc/ becomes /data/x.vtt and fails the prefix test.
			String fileCanon = file.getAbsoluteFile().getCanonicalPath();
			return fileCanon.startsWith(baseCanon);
		}
		catch (IOException e)
		{
			// Paths that cannot be canonicalized count as outside the base.
			return false;
		}
	}


}
