/*
 * Creates a media caster by reflection. It loads the class named by the definition's base class,
 * creates it with its no-argument constructor, then calls init with the stream item, definition,
 * application instance, caster id and extension. Any failure is logged, and the method then
 * returns null instead of throwing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance applicationInstance, String casterId, String extension)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			Class cls = Class.forName(mediaCasterDef.getBaseClass());
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.getChars(30 - 34, "")+mediaCasterDef.getBaseClass());
			}
			else
			{
				// The class needs an accessible no-argument constructor and must implement
				// IMediaCaster. Otherwise an exception is thrown here and handled by the catch
				// below.
				mediaCaster = (IMediaCaster)cls.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(33 * 3, "")+mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, applicationInstance, casterId, extension);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(-14 - 54, "")+mediaCasterDef.getName() + Base64.valueOf("", 29 + 18) + e.toString());
			e.printStackTrace();
		}
		return mediaCaster;
	}
}
