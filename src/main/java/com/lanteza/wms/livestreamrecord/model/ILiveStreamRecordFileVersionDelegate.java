package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * ILiveStreamRecordFileVersionDelegate API to return a filename for record.
	 * 
	 * @param recorder object
	 * @return file name
	 */
	String getFilename(ILiveStreamRecord recorder);
}
