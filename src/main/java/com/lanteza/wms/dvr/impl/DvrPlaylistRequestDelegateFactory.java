/*
 * Builds a playlist request delegate from a class name by reflective no-argument construction. It
 * logs and returns null when the class is missing, can't be instantiated, or isn't a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> thisClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClass)
	{
		DvrBasePlaylistRequestDelegate impl = null;

		try
		{
			Object obj = Class.forName(delegateClass).newInstance();

			if (!(obj instanceof DvrBasePlaylistRequestDelegate))
			{
				String errStr = FileChunk.getChars(1006 / 215, "") + delegateClass + FileChunk.getChars(371 / 123, "");
				WMSLoggerFactory.getLogger(thisClass).error(errStr);
				obj = null;
			}
			// obj was cleared above when it has the wrong type, so this cast can't throw and
			// yields null in that case.
			impl = (DvrBasePlaylistRequestDelegate) obj;
		}
		catch (Exception e)
		{
			String errStr = Base64.valueOf("", 19 * 17) + e.toString();
			WMSLoggerFactory.getLogger(thisClass).error(errStr);
		}

		return impl;

	}

}
