/*
 * Collects audio, video and data packet descriptors by sample number. When run on a worker thread,
 * it merges them into file-offset order, sizes one shared buffer for every payload and fills it
 * with one seek and read per contiguous file range. Producers call addPacket, setFileStream and
 * setReadAheadTrigger before run. Consumers call waitForComplete, which blocks on this object's
 * monitor until run sets complete and notifies, and then fetch packets with getReadAheadPacket.
 * Those packets point into the shared buffer, and a data packet may be replaced by an AMF copy
 * from the handler.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial capacity of each per-type packet array, and the amount it grows by each time it
	 * fills.
	 */
	public static final int BLOCKSIZE=100;
	/**
	 * Each per-type array is indexed by sample minus its start sample. The start sample is taken
	 * from the first packet added while that type's count is zero, and the count is how many
	 * packets of that type were added.
	 */
	H264ReadAheadPacket audioPackets[]=null;
	long audioStartSample=0;
	int audioCount=0;
	H264ReadAheadPacket videoPackets[]=null;
	long videoStartSample=0;
	int videoCount=0;
	H264ReadAheadPacket dataPackets[]=null;
	long dataStartSample=0;
	int dataCount=0;
	
	private byte buffer[]=null;
	private IRandomAccessReader fileStream=null;
	private boolean complete=false;
	/**
	 * Compared in run against each packet's buffer offset, not its file offset, to set
	 * isAfterTrigger.
	 */
	private long readAheadTrigger=0;
	
	private H264CursorPosition cursorPosition=null;
	
	private QTAtomtrak dataTrack=null;
	private IQTDataDataToAMF dataDataToAMFHandler=null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Zeroing the counts makes the next addPacket of each type pick a new start sample. The packet
	 * arrays, buffer, data track and AMF handler stay set, so a buffer that is already large
	 * enough is reused by run.
	 */
	public void clear()
	{
		audioStartSample=0;
		audioCount=0;
		videoStartSample=0;
		videoCount=0;
		dataStartSample=0;
		dataCount=0;
		fileStream=null;
		complete=false;
		readAheadTrigger=0;
		cursorPosition=null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition=cursorPosition;
	}

	/**
	 * Slots 0 to count-1 are treated as filled by run and getReadAheadPacket, so packets of one
	 * type must arrive with consecutive samples starting at the start sample.
	 */
	public void addPacket(int type,long sample,long foffset,long size,long boffset)
	{
		H264ReadAheadPacket packet=new H264ReadAheadPacket(type, sample, foffset, size, boffset);
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
        	if (audioPackets == null)
        	{
        		audioPackets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	if (audioCount == 0)
        	{
        		audioStartSample=sample;
        	}
        	
        	// Example: the first video packet has sample 500, so videoStartSample is 500. Sample
        	// 600 then gives offset 100, which equals the length of 100, so the array grows to
        	// 200.
        	int offset=(int)(sample-audioStartSample);
        	if (offset >= audioPackets.length)
        	{
        		H264ReadAheadPacket newarray[]=new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
        		System.arraycopy(audioPackets,0,newarray,0,audioPackets.length);
        		audioPackets=newarray;
        	}
        	audioPackets[offset]=packet;
			audioCount++;
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
        	if (videoPackets == null)
        	{
        		videoPackets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	if (videoCount == 0)
        	{
        		videoStartSample=sample;
        	}
        	
        	int offset=(int)(sample-videoStartSample);
        	if (offset >= videoPackets.length)
        	{
        		H264ReadAheadPacket newarray[]=new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
        		System.arraycopy(videoPackets,0,newarray,0,videoPackets.length);
        		videoPackets=newarray;
        	}
        	videoPackets[offset]=packet;
			videoCount++;
		}
		else
		{
        	if (dataPackets == null)
        	{
        		dataPackets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	if (dataCount == 0)
        	{
        		dataStartSample=sample;
        	}
        	
        	int offset=(int)(sample-dataStartSample);
        	if (offset >= dataPackets.length)
        	{
        		H264ReadAheadPacket newarray[]=new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
        		System.arraycopy(dataPackets,0,newarray,0,dataPackets.length);
        		dataPackets=newarray;
        	}
        	dataPackets[offset]=packet;
			dataCount++;
		}
	}
	
	
	public void setReadAheadTrigger(long foffset)
	{
		this.readAheadTrigger=foffset;
	}	
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream=fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the sample falls outside start to start+count-1 for its type.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type,long sample)
	{
		H264ReadAheadPacket packet=null;
		if(type == IVHost.CONTENTTYPE_AUDIO)
		{
			int offset=(int)(sample-audioStartSample);
			if (offset >= 0 && offset < audioCount)
			{
				packet=audioPackets[offset];
			}
		}
		else if(type == IVHost.CONTENTTYPE_VIDEO)
		{
			int offset=(int)(sample-videoStartSample);
			if (offset >= 0 && offset < videoCount)
			{
				packet=videoPackets[offset];
			}
        }
		else
		{
			int offset=(int)(sample-dataStartSample);
			if (offset >= 0 && offset < dataCount)
			{
				packet=dataPackets[offset];
				
				// When the handler returns bytes, a clone carries them at offset 0. The stored
				// packet, which still points into the shared buffer, is left unchanged; a null
				// result returns the stored packet itself.
				if (dataDataToAMFHandler != null)
				{
					byte[] amfContent=dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int)dataPackets[offset].getSize());

					if (amfContent != null)
					{
						packet=packet.clone();
						packet.buffer=amfContent;
						packet.boffset=0;
						packet.size=amfContent.length;
					}
					
				}
				
			}
		}
		
		return packet;
	}

	/**
	 * The unsynchronized check skips locking once run has finished, and the check is repeated
	 * under the lock so that a notify sent in between is not missed. An exception from wait is
	 * logged and the method returns even if the read is unfinished.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;

		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.getChars(209,"")+ex.toString());
				}
			}
		}
	}
	
	public void run()
	{
		// Run holds the monitor for its whole body, so a waiter that gets the lock first waits and
		// one that gets it afterwards sees complete set; notify wakes one waiting thread.
		synchronized(this)
		{
			// merge the packets of all tracks into file offset order
			H264ReadAheadPacket fpackets[]=new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			int videoCursor=0;
			int audioCursor=0;
			int dataCursor=0;
			int fpacketCursor=0;
			long totalSize=0;
			
			while(true)
			{
				long nextVideoOffset=(videoCursor < videoCount)?videoPackets[videoCursor].foffset:Long.MAX_VALUE;
				long nextAudioOffset=(audioCursor < audioCount)?audioPackets[audioCursor].foffset:Long.MAX_VALUE;
				long nextDataOffset=(dataCursor < dataCount)?dataPackets[dataCursor].foffset:Long.MAX_VALUE;
								
				// Ties go to audio, then video, then data. A type with no packets left reports
				// Long.MAX_VALUE, so it is never chosen while another type still has packets.
				if(nextAudioOffset <= nextVideoOffset && nextAudioOffset <= nextDataOffset)
				{
					fpackets[fpacketCursor]=audioPackets[audioCursor++];
				}
				else if (nextVideoOffset <= nextAudioOffset && nextVideoOffset <= nextDataOffset)
				{
					fpackets[fpacketCursor]=videoPackets[videoCursor++];
				}
				else
				{
					fpackets[fpacketCursor]=dataPackets[dataCursor++];
				}
				
				totalSize+=fpackets[fpacketCursor].size;
				fpacketCursor++;
				if (fpacketCursor >= fpackets.length)
					break;
			}
						
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The size counts every packet, including those skipped below for a negative file
			// offset, and is narrowed to int.
			if(buffer == null)
			{
				buffer=new byte[(int)totalSize];
			}
			else
			{
				if(buffer.length < totalSize)
					buffer=new byte[(int)totalSize];
			}
			
			// contiguous file range that is read into the buffer in one go
			class LastBlock
			{
				long fileOffset=-1;
				long length=0;
				int bufferOffset=0;
				int type=0;
				long sample=-1;
				public String toString()
				{
					return String.format(Base64.valueOf("",126),sample,type,length,fileOffset,bufferOffset);
				}
			};
			
			LastBlock lastBlock=null;
			
			int offset=0;
			for(int i=0;i<fpackets.length;i++)
			{
				// A packet with a negative file offset gets no buffer or offset and does not
				// advance the buffer position.
				if (fpackets[i].foffset < 0)
					continue;
				
				if (lastBlock == null)
				{
					lastBlock=new LastBlock();
					lastBlock.fileOffset=fpackets[i].foffset;
					lastBlock.length=fpackets[i].size;
					lastBlock.bufferOffset=0;
					lastBlock.type=fpackets[i].type;
					lastBlock.sample=fpackets[i].sample;
				}
				else 
				{
					// A gap in the file closes the current block. Example: a block at 1000 with
					// length 200 grows to 400 when a packet at 1200 with size 200 arrives. A
					// packet at 1500 then causes bytes 1000 to 1399 to be read, and the new block
					// starts 400 bytes further into the buffer.
					if (fpackets[i].foffset != (lastBlock.fileOffset+lastBlock.length))
					{
						try
						{
							
							// Locking the reader keeps this seek and read from interleaving with
							// other code that locks the same reader.
							synchronized(fileStream)
							{
								fileStream.seek(lastBlock.fileOffset);
								fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
							}
						}
						catch(Exception ex)
						{
							// After a failed read, that block's bytes in the buffer are left
							// unfilled and the merge continues.
							logger.error(FileChunk.getChars(62,"")+ex.toString());
						}
						
						lastBlock.fileOffset=fpackets[i].foffset;
						lastBlock.bufferOffset+=lastBlock.length;
						lastBlock.length=fpackets[i].size;
					}
					else
					{
						lastBlock.length+=fpackets[i].size;
					}
				}
				
				try
				{
					fpackets[i].boffset=offset;
					fpackets[i].isAfterTrigger=offset >= readAheadTrigger;
					fpackets[i].buffer=buffer;
						
					offset+=fpackets[i].size;
				}
				catch(Exception ex)
				{
					logger.error(FileChunk.getChars(165,"")+ex.toString());
				}
			}

			// The block still open when the loop ends has not been read yet.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.fileOffset);
					fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
				}
				catch(Exception ex)
				{
					logger.error(Base64.valueOf("",91)+ex.toString());
				}				
			}
			
			// Complete is set before notify so that the woken waiter, and any later fast-path
			// check, sees the finished state.
			complete=true;
			
			try
			{
				notify();
			}
			catch(Exception ex)
			{
				logger.error(Base64.valueOf("",30)+ex.toString());
			}
				
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack=dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler=dataDataToAMFHandler;
	}

	
}
