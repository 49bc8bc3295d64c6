/*
 * Applies a batch of shared-object property changes sent as one mixed array, then idles each
 * client subscribed to any changed shared object once. Each array key is split into a shared
 * object name and a property name, and the last looked-up shared object is reused while
 * consecutive keys carry the same name. An optional boolean second argument selects the persistent
 * or the non-persistent set of shared objects. Any exception is logged and its stack trace
 * printed, not thrown.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public ModuleFastSharedObject()
	{}
	
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The sets remove duplicates, so each subscriber is idled once and each shared
			// object's client list is read once per call.
			Set<Client> updateClients = new HashSet<Client>();
			Set<String> updateSharedObjects = new HashSet<String>();
			boolean isPersistent = false;
			int sci = 0;
			AMFDataMixedArray data = (AMFDataMixedArray) params.get(PARAM1 + sci);
			sci++;
			// The persistence flag is optional, and without it the non-persistent set is used.
			if (PARAM1 + sci < params.size())
			{
				isPersistent = params.getBoolean(PARAM1 + sci);
			}

			// get logger
			WMSLogger logger = null;
			// The logger is kept only when info logging is enabled, and a null logger turns off
			// every debug message below.
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger != null)
				logger.debug(FileChunk.getChars(1074 / 188, ""));

			// get shared objects from the application instance
			ISharedObjects appSO = client.getAppInstance().getSharedObjects(isPersistent);

			int len = data.size();

			String lastSharedObjectName = "";
			ISharedObject so = null;
			
			for (int i = 0; i < len; i++)
			{
				String name = data.getKey(i);
				AMFData value = data.get(i);

				int idx = name.indexOf("");

				// Keys without the separator are skipped, and their values are ignored.
				if (idx < 0)
					continue;
				
				String sharedObjectName = name.substring(0, idx);
				String paramName = name.substring(idx + 1);

				// find the shared object we're going to update
				ISharedObject lso = null;
				// Reusing the last result saves a lookup when keys for the same object are
				// adjacent. A missing object is also remembered as null, so later adjacent keys
				// for that name skip the lookup too.
				if (sharedObjectName.equals(lastSharedObjectName))
				{
					lso = so;
				}
				else
				{
					lso = appSO.get(sharedObjectName);
					so = lso;
					lastSharedObjectName = sharedObjectName;
				}

				if (lso != null)
				{
					if (logger != null)
						logger.debug(FileChunk.getChars(310 / 91, "") + sharedObjectName + Base64.valueOf("", 50 - 9) + paramName + "");

					lso.setProperty(paramName, value);

					// Subscribers are collected the first time a shared object is changed, and
					// later changes to it in the batch add none.
					if (!updateSharedObjects.contains(sharedObjectName))
					{
						for (SharedObjectClient soClient : lso.getClients())
						{
							updateClients.add(soClient.getClient());
						}
						
						updateSharedObjects.add(sharedObjectName);
					}
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.valueOf("", 2 - -8) + sharedObjectName + Base64.valueOf("", 45 - 7) + paramName + FileChunk.getChars(76 + 105, ""));
				}
			}
			
			for (Client c : updateClients)
			{
				if (logger != null)
					logger.debug(FileChunk.getChars(54 + 19, "") + c.getClientId());
				
				// Each collected client is idled only after every property in the batch has been
				// set.
				c.doIdle();
			}
			

		}
		catch (Exception e)
		{
			getLogger().error(Base64.valueOf("", 762 / 149) + e.toString());
			e.printStackTrace();
		}
	}

}
