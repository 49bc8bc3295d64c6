/*
 * Creates an IDvrPurgeController by reflective no-argument construction of the named class, then
 * binds it to the store through init before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> thisClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore store, String purgeClass)
	{
		IDvrPurgeController impl = null;

		try
		{
			Object obj = Class.forName(purgeClass).newInstance();

			// A class that loads but doesn't implement IDvrPurgeController is logged, and the
			// result is null, so init is skipped.
			if (!(obj instanceof IDvrPurgeController))
			{
				String errStr = FileChunk.getChars(100 + 60, "") + purgeClass + FileChunk.getChars(991 / 231, "");
				WMSLoggerFactory.getLogger(thisClass).error(errStr);
				obj = null;
			}
			impl = (IDvrPurgeController) obj;

			if (impl != null)
			{
				impl.init(store);
			}
		}
		catch (Exception e)
		{
			// A missing class or a failed construction returns null. If init throws, the instance
			// created above is still returned after logging.
			String errStr = FileChunk.getChars(28 - -33, "") + e.toString();
			WMSLoggerFactory.getLogger(thisClass).error(errStr);
			e.printStackTrace();
		}

		return impl;

	}

}
