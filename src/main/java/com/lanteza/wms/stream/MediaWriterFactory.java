/*
 * Creates a media writer for a file extension: it looks up the writer definition for the
 * lower-cased extension, instantiates the definition's class by reflection, then attaches the
 * definition and the owning stream to it. An unknown extension or any exception is logged, and the
 * method returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{   
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String extension, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		
		try
		{
	        // A null extension throws here, and the catch below logs it and returns null.
	        MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(extension.toLowerCase());
	        if(mediaWriterDef != null)
	        {
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if(mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);	
				}
	        }
	        else
	        {
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.valueOf("", 125 - 48)+extension);	        	
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.valueOf("", 84 + 26)+e.toString());
		}
		
		return mediaWriter;
	}
}
