/*
 * Base class for HTTP providers that holds path filters, properties and an optional authentication
 * handler. init() parses the requestFilters string into QuickFilter objects, which canHandle()
 * uses to accept a path and getPath() uses to strip a matched part. onBind() creates the
 * authentication handler that doHTTPAuthentication() later calls. The setters must run before
 * init() and onBind() to take effect.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Starts empty; setProperties() merges entries into it and never replaces the map.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Filled only by init(), in the order the filters appear in requestFilters.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";

	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read by onBind(), so changing it afterwards has no effect until the next bind.
	 */
	protected String authenticationMethod = FileChunk.getChars(-64 + 82, "");

	// Public API
	public void init()
	{
		// The filter list is never cleared, so calling init() twice appends a second copy of each
		// filter.
		parseRequestFilters();
	}

	private final void parseRequestFilters()
	{
		// With a null filter string the list stays empty, and canHandle() then rejects every path.
		if (requestFilters != null)
		{
			String vals[] = requestFilters.split(Base64.valueOf("", -26 - -36));
			int count = vals.length;
			for (int v = 0; v < count; v++)
			{
				// Entries are trimmed, and entries that are blank after trimming are skipped.
				String filter = vals[v].trim();
				if (filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}

	public boolean canHandle(String path)
	{
		int purl = path.indexOf("");
		if (purl >= 0)
			path = path.substring(0, purl);

		// The first matching filter decides. With no filters the result is false.
		for (QuickFilter filter : filters)
		{
			if (filter.matches(path))
				return true;
		}

		return false;
	}

	public String getPath(IHTTPRequest req, boolean applyFilters)
	{
		// A missing header yields an empty path rather than null.
		String path = req.getHeader(FileChunk.getChars(29 * 21, ""));
		if (path == null)
			path = "";

		if (applyFilters)
		{
			for (QuickFilter filter : filters)
			{
				// Only the first matching filter strips the path, so filter order matters when
				// several could match.
				if (filter.matches(path))
				{
					path = filter.strip(path);
					break;
				}
			}
		}

		return path;
	}

	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}

	public String getRequestFilters()
	{
		return this.requestFilters;
	}

	public void setProperties(WMSProperties props)
	{
		// putAll overwrites keys that already exist and keeps the others.
		this.properties.putAll(props);
	}

	public void onBind(IVHost vhost, HostPort hostport)
	{
		IAuthenticate authInstance = AuthenticationFactory.createInstance(vhost, this.authenticationMethod);
		// An authentication instance that does not implement the HTTP-provider interface is
		// dropped, and requests then pass without a check.
		if (authInstance instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authInstance;
	}

	public void onUnbind(IVHost vhost, HostPort hostport)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (this.authenticateHTTPProviderHandler != null)
		{
			return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}

		// No handler bound (onBind not called, or no suitable instance created) means every
		// request is allowed.
		return true;
	}

	// Internals
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * The pattern is classified by the first test that holds: a match-all pattern, then a
		 * leading marker (ends-with, first character dropped), then a trailing marker
		 * (starts-with, last character dropped). Any other pattern logs a warning and stays
		 * FILTER_UNKNOWN.
		 */
		public QuickFilter(String p)
		{
			this.pattern = p;
			if (this.pattern.equals(""))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else if (this.pattern.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.operand = this.pattern.substring(1);
			}
			else if (this.pattern.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.operand = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.valueOf("", 40 + 111) + p);
			}
		}

		final boolean matches(String input)
		{
			switch (this.filterType)
			{
			case FILTER_ENDSWITH:
				// An ends-with filter whose pattern was only its marker character has an empty
				// operand, so it matches every input.
				return input.endsWith(this.operand);
			case FILTER_STARTSWITH:
				return input.startsWith(this.operand);
			case FILTER_MATCHALL:
				return true;
			case FILTER_REGEX:
			case FILTER_UNKNOWN:
			default:
			}

			// FILTER_REGEX is never assigned by the constructor, and it and FILTER_UNKNOWN never
			// match.
			return false;
		}

		final String strip(String input)
		{
			switch (this.filterType)
			{
			case FILTER_ENDSWITH:
				// Removes the matched suffix; for example, operand "abc" turns "xyzabc" into
				// "xyz". Callers must call matches() first, or the cut can land on the wrong
				// characters.
				return input.substring(0, input.length() - this.operand.length());
			case FILTER_STARTSWITH:
				// Removes the matched prefix; for example, operand "app/" turns "app/live" into
				// "live".
				return input.substring(this.operand.length());
			case FILTER_MATCHALL:
				return input;
			case FILTER_REGEX:
			case FILTER_UNKNOWN:
			default:
			}

			return input;
		}
	}
}
