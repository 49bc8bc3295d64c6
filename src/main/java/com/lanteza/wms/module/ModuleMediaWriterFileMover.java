/*
 * Copies each finished recording to a target path read from the application properties, keeping
 * older copies as versions or deleting them, and optionally removing the source. onAppStart
 * registers the listener and loads four settings; onWriteComplete then uses them for every file
 * written in that application instance. The target path is expanded from a map of virtual-host,
 * application, instance and stream values. Directories are then created, any existing target is
 * versioned or deleted, the file is copied, and the source is deleted last. Each step catches and
 * logs its own exception, so a failed step does not stop the ones after it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies finished recordings to a configured output path, optionally
 * versioning existing files and deleting the source.
 */
public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{

	/**
	 * Stays null until onAppStart reads it; while it is null, onWriteComplete does nothing.
	 */
	String outputPath = null;
	String fileExtension = null;
	/**
	 * Default true, so an existing target is versioned rather than deleted unless the property
	 * turns this off.
	 */
	boolean keepVersions = true;
	/**
	 * Default false, so the source recording is kept after copying.
	 */
	boolean deleteSource = false;
	
	public ModuleMediaWriterFileMover()
	{
		super();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Registering here is what makes the writer call onWriteComplete and onFLVAddMetadata for
		// streams in this instance.
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.valueOf("", -27 - 56) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();

		// optional settings from the application properties
		outputPath = props.getPropertyStr(Base64.valueOf("", -24 - 46), outputPath);
		fileExtension = props.getPropertyStr(FileChunk.getChars(29 * 21, ""), fileExtension);
		keepVersions  = props.getPropertyBoolean(Base64.valueOf("", 514 / 74), keepVersions);
		deleteSource  = props.getPropertyBoolean(FileChunk.getChars(6 - -23, ""), deleteSource);
	}
	
	/**
	 * With no configured extension, looks up the media reader definition for the stream's
	 * lowercased ext on its vhost and returns that definition's file extension; a configured value
	 * is returned unchanged.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExt)
	{
		if (fileExt == null)
		{
			String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return fileExt;
	}

	public void onWriteComplete(IMediaStream stream, File outFile)
	{
		if (outputPath != null)
		{
			File outputFile = null;

			String streamName = FileUtils.toValidFilename(stream.getName());
			String fileExtension1 = resolveExtension(stream, fileExtension);

			// Keys are the names that expandEnvironmentVariables substitutes into outputPath;
			// values come from the stream's vhost and application instance.
			Map mediaContext = new HashMap();
				
			IApplicationInstance appInst = stream.getStreams().getAppInstance();
			IVHost vhost = appInst.getVHost();
			mediaContext.put(FileChunk.getChars(49 - -34, ""), vhost.getName());
			mediaContext.put(FileChunk.getChars(37 * 39, ""), vhost.getHomePath());
			mediaContext.put(FileChunk.getChars(27 * 25, ""), appInst.getApplication().getName());
			mediaContext.put(FileChunk.getChars(1 + 105, ""), appInst.getName());
			mediaContext.put(FileChunk.getChars(17 * 11, ""), streamName);

			String expandedFilenameBase = SystemUtils.expandEnvironmentVariables(outputPath, mediaContext);
			String expandedOutputPath = expandedFilenameBase;
			
			// append stream name and extension if the output path lacks the marker string
			if (outputPath.indexOf(FileChunk.getChars(123 + 17, "")) < 0)
				expandedOutputPath += "" + streamName + "" + fileExtension1;
			
			outputFile = new File(expandedOutputPath);
		
			getLogger().info(FileChunk.getChars(505 / 152, "") + outFile + FileChunk.getChars(-47 - 43, "") + outputFile);
			
			try
			{
				// A failure here is only logged; the versioning and copy steps below are still
				// attempted.
				outputFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.getChars(52 + 1, "") + outputFile + Base64.valueOf("", 34 - 18) + e.toString());	
			}
			
			try
			{
				// Clears the target name before the copy: with keepVersions the existing file is
				// renamed by versionFile, otherwise it is deleted.
				if(outputFile.exists())
				{
					if(keepVersions)
						FileUtils.versionFile(outputFile);
					else
						outputFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.getChars(37 - 45, "") + outputFile + FileChunk.getChars(8 - -39, "") + e.toString());	
			}
			// Set only after copyFile2 returns, so a failed copy never leads to deleting the
			// source.
			boolean copied = false;
			try
			{
				FileUtils.copyFile2(outFile, outputFile);
				copied = true;
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.getChars(37 + 18, "") + outputFile + Base64.valueOf("", 14 - -20) + e.toString());	
			}
			try
			{
				// Deletes the source only after a successful copy and only if the target is
				// present on disk.
				if(deleteSource && copied && outputFile.exists())
				{
					outFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.getChars(415 / 72, "") + outputFile + FileChunk.getChars(957 / 237, "") + e.toString());	
			}
		}
	}

	/**
	 * Metadata is left unchanged.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata) 
	{
		;
	}

}
