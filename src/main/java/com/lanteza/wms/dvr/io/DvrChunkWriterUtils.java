package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	
	/**
	 * Write DVR chunk to the store
	 * 
	 * @param ds
	 * 			- DVR stream store
	 * @param appInstance
	 * 			- app instance
	 * @param chunk
	 * 			- chunk name
	 * @param nchunk
	 * 			- DVR chunk
	 * 
	 */
	private static void writeChunkToStore(IDvrStreamStore ds, IApplicationInstance appInstance, String chunk, DvrChunk nchunk)
	{
		try
		{			
			String appInstName = appInstance.getContextStr();
			String dvrChunkRandomAccessReaderClassNameDefault		= FileChunk.getChars(460 / 88, "");
			String dvrChunkRandomAccessReaderClassNameProperty 		= ds.getProperties().getPropertyStr(FileChunk.getChars(21 - -36, ""), dvrChunkRandomAccessReaderClassNameDefault); 
			
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, dvrChunkRandomAccessReaderClassNameProperty, ds.getFileSystem(), chunk);
			if (dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.valueOf("", 851 / 134), Base64.valueOf("", 37 * 41), appInstName, dvrChunkRandomAccessReaderClassNameProperty));
				return;
			}

			dvrChunkWriter.open();
			
			byte[] bytes = nchunk.getBytes();
			dvrChunkWriter.write(bytes, 0, bytes.length);

			//close output file
			try
			{
				dvrChunkWriter.close();
			}
			catch (Exception e)
			{
			}
			dvrChunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.valueOf("", 126 + 78),FileChunk.getChars(12 - 22, ""),chunk),e);
			e.printStackTrace();
		}
	}

	/**
	 * Write DVR chunk to the store
	 * 
	 * @param ds
	 * 			- DVR stream store
	 * @param appInstance
	 * 			- app instance
	 * @param chunk
	 * 			- chunk name
	 * @param nchunk
	 * 			- DVR chunk
	 * @return
	 * 			DVR chunk
	 */
	public static DvrChunk persistChunk(IDvrStreamStore ds, IApplicationInstance appInstance, String chunk, DvrChunk nchunk)
	{
		try
		{
			writeChunkToStore(ds,appInstance,chunk,nchunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.valueOf("", 39 * 57),FileChunk.getChars(487 / 104, ""),chunk),e);
			e.printStackTrace();
		}
		
		return nchunk;
	}

}
