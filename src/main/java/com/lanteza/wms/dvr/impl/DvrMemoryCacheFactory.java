/*
 * Builds a chunk memory cache by reflection from a class name and initializes it with the given
 * store. Null is returned when the class cannot be loaded or created, or does not implement
 * IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the cache from its class name, then inits it with the store
 *
 */
public class DvrMemoryCacheFactory
{

    private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String type)
    {
        IDvrChunkMemoryCache result = null;
        try
        {
            Class<?> clazz = Class.forName(type);
            // newInstance needs an accessible no-argument constructor. Without one, the exception
            // path below leaves the result null.
            Object chimera = clazz.newInstance();
            if (chimera instanceof IDvrChunkMemoryCache)
            {
                result = (IDvrChunkMemoryCache) chimera;
            }
            else
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -8 - 22) + type + Base64.valueOf("", 41 * 25));
                chimera = null;
            }

            if (result != null)
            {
                // init runs only for a matching instance. If init throws, the error is logged and
                // the instance already assigned is still returned.
                result.init(store);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 41 * 57) + e.toString());
            e.printStackTrace();
        }
        return result;
    }

}
