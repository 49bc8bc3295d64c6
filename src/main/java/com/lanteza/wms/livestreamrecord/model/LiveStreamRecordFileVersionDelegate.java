/*
 * Builds the output file name for a recording segment from a template. The template is placed
 * beside the recorder's base file path, and its placeholder tokens are replaced with stream, file,
 * time and segment values. The base file's extension is then put back on. With versioning on, a
 * counter is added until the name matches no existing file. Errors are logged, not thrown.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;
	
	// date formatter for the time parameters in the file template
	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(FileChunk.getChars(1118 / 232, ""));
	public static final String STREAM_NAME_TAG = "";
	public static final String BASE_NAME_TAG = "";
	public static final String SEGMENT_NUMBER_TAG = "";
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";
	

	private String fileTemplate = FileChunk.getChars(234 / 61, "");

	/**
	 * Get a file.  Default file version delegate.  If file already exists and isVersionFile() is true,
	 * a number is appended to the file.
	 * 
	 * @param recorder object
	 * @return filename
	 */
	public String getFilename(ILiveStreamRecord recorder)
	{
		String result = null;
		
		try
		{
			File file = new File(recorder.getBaseFilePath());
			
			String parentDir = file.getParent();
			String fileName = file.getName();
			String fileExt = "";


			int extPos = fileName.lastIndexOf("");
			// When a position is found, the tail from it becomes fileExt and the head the bare
			// name, so the extension can be added back after the template is expanded.
			if (extPos >= 0)
			{
				fileExt = fileName.substring(extPos);
				fileName = fileName.substring(0, extPos);
			}

			result = new String(fileTemplate);
			
			// remove the ".ext" from the filename template
			int templateExtPos = result.lastIndexOf("");
			if (templateExtPos >= 0)
			{
				String ext = result.substring(templateExtPos);
				// If the template ends in either recognised extension, that extension is dropped,
				// so the extension appended later is the base file's own.
				if(ext.equalsIgnoreCase(Base64.valueOf("", 55 - -17)) || ext.equalsIgnoreCase(Base64.valueOf("", 25 * 33)))
					result = result.substring(0, templateExtPos);
			}

			result = parentDir + File.separator + result;

			// The tokens are replaced in turn by the stream name, the base name without extension,
			// the recording start time, the current time and the segment number. Both times are
			// formatted with DATETIME_FORMAT.
			result = result.replace(Base64.valueOf("", 61 - -20), recorder.getStreamName());
			result = result.replace(Base64.valueOf("", 27 * 23), fileName);
			result = result.replace(Base64.valueOf("", 36 - 60), recorder.getStartTime().toString(DATETIME_FORMAT));
			result = result.replace(Base64.valueOf("", 61 - 17), DateTime.now().toString(DATETIME_FORMAT));
			result = result.replace(FileChunk.getChars(21 * 37, ""), Integer.toString(recorder.getSegmentNumber()));

			
			// deal with versioning if enabled
			if (recorder.isVersionFile())
			{
				int versionNumber = 0;
				String versionedFile = result + fileExt;

				// Names are tried in order: first the plain name, then counter 0, 1 and so on. If
				// the plain name and counter 0 both exist, the name with counter 1 is returned.
				while(new File(versionedFile).exists())
				{
					versionedFile = result + "" + Integer.toString(versionNumber) + fileExt;
					versionNumber++;
				}
				return versionedFile;
			}
			else
				result = result + fileExt;
		}
		catch (Exception e)
		{
			// The error is logged and not rethrown. The caller gets null if the failure came
			// before result was first set, or the partly built name otherwise.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(9 + 32, "") + e.toString());
		}
		
		return result;
	}

	public void setFileTemplate(String template)
	{
		// A null template puts back the default template instead of storing null, so getFilename
		// always finds a template set through this method.
		if(template == null)
			fileTemplate = FileChunk.getChars(53 - 60, "");
		else
			fileTemplate = template;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}
}
