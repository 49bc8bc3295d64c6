package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Tools to read DVR chunks
 * 
 */
public class DvrChunkReaderUtils
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	
	/** 
	 * Load the chunk into a local byte array without parsing
	 * 
	 * @param ds
	 * 			- DVR store
	 * @param appInstance
	 * 			- app instance
	 * @param chunk
	 * 			- chunk name
	 * @return
	 * 			- the chunk bytes
	 */
	private static byte[] readChunkFromStore(IDvrStreamStore ds,IApplicationInstance appInstance,String chunk)
	{
		byte[] buffer = null;

		try
		{
			String appInstName = appInstance.getContextStr();
			String dvrChunkRandomAccessReaderClassNameDefault		= Base64.valueOf("", 44 + 60);
			String dvrChunkRandomAccessReaderClassNameProperty 		= ds.getProperties().getPropertyStr(Base64.valueOf("", 42 + 104), dvrChunkRandomAccessReaderClassNameDefault); 
			
			IDvrChunkReader dvrChunkRandomAccessReader = DvrChunkReaderFactory.createInstance(appInstance,null,dvrChunkRandomAccessReaderClassNameProperty,ds.getFileSystem(),chunk);
			if (dvrChunkRandomAccessReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1496 / 241, ""),Base64.valueOf("", 42 + 59), appInstName, dvrChunkRandomAccessReaderClassNameProperty));
				return null;
			}

			buffer = readChunkFile(dvrChunkRandomAccessReader);
		}
		catch (FileNotFoundException fe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 9 * 9),FileChunk.getChars(50 + 110, ""), chunk),fe);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 27 * 55), Base64.valueOf("", -52 - -15), chunk), ex);
			ex.printStackTrace();
		}

		return buffer;
	}
	
	/**
	 * Opens the reader and reads all of its bytes into memory.
	 * 
	 * @param dvrChunkRandomAccessReader
	 * 			- chunk reader
	 * @throws IOException
	 * 			- exception
	 * @return
	 * 			array of bytes, or null if the reader is null or not all bytes were read
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkRandomAccessReader) throws IOException
	{
		byte[] byteArray = null;
		if (dvrChunkRandomAccessReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(35 - 41, ""),Base64.valueOf("", 45 + 20)));
			return null;
		}

		String dvrChunkName = dvrChunkRandomAccessReader.getMediaName();
		try
		{
			dvrChunkRandomAccessReader.open();
			byteArray = new byte[(int) dvrChunkRandomAccessReader.length()]; // cast to int
			int length = dvrChunkRandomAccessReader.read(byteArray, 0, byteArray.length);
			if (length != byteArray.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(55 * 55, ""),Base64.valueOf("", 1593 / 242), dvrChunkName, Integer.valueOf(length), Integer.valueOf(byteArray.length)));
				return null;
			}
			
			try
			{
				dvrChunkRandomAccessReader.close();
			}
			catch (Exception e)
			{
			}
			dvrChunkRandomAccessReader = null;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 53 * 9),FileChunk.getChars(11 * 21, ""), dvrChunkName),e);	
		}
		
		return byteArray;
	}

	/**
	 * Loads a DVR chunk from the DVR store and fills in the elemental chunk data
	 * 
	 * @param ds
	 * 			- dvr store
	 * @param appInstance
	 * 			- app instance
	 * @param chunk
	 * 			- chunk name
	 * @return
	 * 			loaded chunk
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore ds,IApplicationInstance appInstance, String chunk)
	{
		DvrChunk nchunk = new DvrChunk();
		
		try
		{
			//read chunk from DVR store, and set the data in the chunk
			byte[] buffer = readChunkFromStore(ds,appInstance,chunk);

			if(buffer != null)
			{
				nchunk.setBytes(buffer);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-100 + 109, ""),Base64.valueOf("", 425 / 105),chunk));
				return null;
			}
			
			//Parse the chunk to fill in remaining data
			
			//Try to get header info
			IAtom atom = new AtomBytesToTree().bytesToAtoms(buffer).getAtom(Base64.valueOf("", 61 * 33));
			if(atom != null)
			{
				IAtom headerAtom = atom.getAtom(FileChunk.getChars(168 / 44, ""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				
				if(headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(nchunk,headerData);
				}
				
				IAtom codecAtom = atom.getAtom(FileChunk.getChars(62 + 82, ""),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if(codecAtom != null)
				{
					UUIDCodecInfoData ccData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					// 9 = video, 8 = audio
					if(ccData.type == IVHost.CONTENTTYPE_VIDEO)
					{
						nchunk.setMediaInfoVideo((MediaCodecInfoVideo)ccData.codecInfo);
					}
					else if(ccData.type == IVHost.CONTENTTYPE_AUDIO)
					{
						nchunk.setMediaInfoAudio((MediaCodecInfoAudio)ccData.codecInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(661 / 108, ""),Base64.valueOf("", 70 + 80), chunk),e);
		}
		
		return nchunk;
	}
	
	/**
	 * Fill in the chunk header info
	 * 
	 * @param nchunk
	 * 			- DVR chunk info
	 * @param headerData
	 * 			- header data
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk nchunk,UUIDDvrHeaderData headerData)
	{
		nchunk.setDvrStart(headerData.dvrStart);
		nchunk.setUtcStart(headerData.realStart);
		nchunk.setPacketStart(headerData.packetStart);
		nchunk.setPacketStart90(headerData.packetStart90);
		nchunk.setDuration(headerData.duration);
		nchunk.setBitrate(headerData.bitrate);
		nchunk.setEncrypts(headerData.encrypts);
	}
	
	/**
	 * Load a DVR chunk file into a local byte array, parse it into a DVR chunk data structure
	 * 
	 * @param dvrChunkRandomAccessReader
	 * 			- DVR chunk random access file
	 * @return
	 * 			loaded DVR chunk
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkRandomAccessReader)
	{
		if (dvrChunkRandomAccessReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(35 - 4, ""),Base64.valueOf("", 1194 / 210)));
			return null;
		}

		String chunk = dvrChunkRandomAccessReader.getMediaName();
		DvrChunk nchunk = new DvrChunk();

		try
		{
			//read chunk from DVR store, and set the data in the chunk
			byte[] buffer = readChunkFile(dvrChunkRandomAccessReader);

			if(buffer != null)
			{
				nchunk.setBytes(buffer);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 76 - 74),FileChunk.getChars(1030 / 225, ""),chunk));
				return null;
			}
			
			//Parse the chunk to fill in remaining data
			
			//Try to get header info
			IAtom atom = new AtomBytesToTree().bytesToAtoms(buffer).getAtom(FileChunk.getChars(-61 - 6, ""));
			if(atom != null)
			{
				IAtom headerAtom = atom.getAtom(Base64.valueOf("", 41 * 5),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				
				if(headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(nchunk,headerData);
				}
				
				IAtom codecAtom = atom.getAtom(Base64.valueOf("", 18 - 2),DvrChunkCreator.CODEC_INFO_GUID_BYTES);

				if(codecAtom != null)
				{
					UUIDCodecInfoData ccData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					// 9 = video, 8 = audio
					if(ccData.type == IVHost.CONTENTTYPE_VIDEO)
					{
						nchunk.setMediaInfoVideo((MediaCodecInfoVideo)ccData.codecInfo);
					}
					else if(ccData.type == IVHost.CONTENTTYPE_AUDIO)
					{
						nchunk.setMediaInfoAudio((MediaCodecInfoAudio)ccData.codecInfo);
					}
				}
			}
		}
		catch (FileNotFoundException fe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 60 - -47),Base64.valueOf("", -24 - 63), chunk),fe);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 637 / 103),FileChunk.getChars(-43 - -52, ""), chunk), ex);
			ex.printStackTrace();
		}
		
		return nchunk;
	}
}
