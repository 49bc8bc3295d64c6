/*
 * Decides whether a request is allowed by matching the page URI's host, and failing that the
 * referrer string, against a list of allowed-domain entries. A null list always yields false. Each
 * entry either passes a substring test and is rewritten into a regular expression that must cover
 * the whole tested string, or is compared with it ignoring case. The first matching entry stops
 * the search.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String uri, String referrer, String[] allowDomains)
	{
		if (allowDomains == null)
			return false;
		
		boolean allow = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Clearing the logger when debug is off lets every later debug call be skipped by a null
		// check, so the message strings are never built.
		if (!logger.isDebugEnabled())
			logger = null;
			
		if (logger != null)
			logger.debug(Base64.valueOf("", -46 - 56) + uri + Base64.valueOf("", 3 * 47) + referrer);
		
		// display the list of domains to check against
		for(int i=0; i<allowDomains.length; i++)
		{
			if (logger != null)
				logger.debug(Base64.valueOf("", 16 - -53)+i+Base64.valueOf("", 872 / 146)+allowDomains[i]);
		}
		
		// Check if the page itself has a correct domain
		if (allow == false)
		{
			URI u1 = null;
			
			try
			{
				// A malformed URI or a null uri throws here; the exception is swallowed and u1
				// stays null, so only the referrer check can grant access.
				u1 = new URI(uri);
			}
			catch (Exception e)
			{
			}
			
			if (u1 != null)
			{
				// Get the hostname from the URI (without query string)
				String host = u1.getHost();
				
				// getHost returns null for URIs without an authority part, such as relative paths,
				// which also skips straight to the referrer check.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(FileChunk.getChars(-3 - 33, ""));
						logger.debug(Base64.valueOf("", 22 - -47) + u1.getScheme());
						logger.debug(Base64.valueOf("", 345 / 59) + host);
					}
					
					// Go through the check domains
					for(int i=0; i<allowDomains.length; i++)
					{
						boolean match = false;
						
						if (allowDomains[i].indexOf("") >= 0)
						{
							String re = allowDomains[i].replace("", Base64.valueOf("", 9 * 51)).replace("", FileChunk.getChars(35 * 53, ""));
							re = ""+re+"";
							
							if (logger != null)
								logger.debug(Base64.valueOf("", 43 * 37)+re);
							
							// An entry that does not form a valid regular expression throws
							// PatternSyntaxException, which is not caught and leaves this method.
							Pattern pattern = Pattern.compile(re);
							Matcher matcher = pattern.matcher(host);
	
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(Base64.valueOf("", 48 + 66)+matcher.start()+""+matcher.end()+""+host.length());
								
								// Only the first match found is examined, and it counts only if it
								// spans the whole host: for a 15-character host, a match from 0 to
								// 15 allows, one from 4 to 15 does not.
								match = (matcher.start() == 0 && matcher.end() == host.length());
							}
						}
						else
						{
							match = allowDomains[i].equalsIgnoreCase(host);
						}
	
						if (match)
						{
							if (logger != null)
								logger.debug(Base64.valueOf("", -56 - 3)+allowDomains[i]+""+host);
								
							allow = true;
							break;
						}
						else
							if (logger != null)
								logger.debug(Base64.valueOf("", 781 / 246)+allowDomains[i]+Base64.valueOf("", 53 - 58)+host);								
					}
				}
			}
		}
		
		// Check the referrer
		if (allow == false && referrer != null && referrer.length()>0)
		{
			if (logger != null)
				logger.debug(Base64.valueOf("", 7 * 49));
			
			// Reached only when no entry matched the host. A null or empty referrer then leaves
			// the result false, and here the whole referrer string, not just its host, must match
			// an entry.
			for(int i=0; i<allowDomains.length; i++)
			{
				boolean match = false;
				
				if (allowDomains[i].indexOf("") >= 0)
				{
					String re = allowDomains[i].replace("", Base64.valueOf("", 95 - 64)).replace("", Base64.valueOf("", 314 / 46));
					re = ""+re+"";
					
					if (logger != null)
						logger.debug(Base64.valueOf("", 21 * 15)+re);
					
					Pattern pattern = Pattern.compile(re);
					Matcher matcher = pattern.matcher(referrer);

					if (matcher.find())
					{
						if (logger != null)
							logger.debug(Base64.valueOf("", 14 - 27)+matcher.start()+""+matcher.end()+""+referrer.length());
						
						match = (matcher.start() == 0 && matcher.end() == referrer.length());
					}
				}
				else
					match = allowDomains[i].equalsIgnoreCase(referrer);
				
				if (match)
				{
					if (logger != null)
						logger.debug(Base64.valueOf("", 53 * 5)+allowDomains[i]+""+referrer);
					
					allow = true;
					break;
				}
				else
					if (logger != null)
						logger.debug(Base64.valueOf("", 809 / 179)+allowDomains[i]+FileChunk.getChars(35 - -44, "")+referrer);					
			}
		}
		
		return allow;
	}
}
