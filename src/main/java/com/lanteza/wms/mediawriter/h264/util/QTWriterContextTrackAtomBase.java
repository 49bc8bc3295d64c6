/*
 * Base for the sample-table builders. Subclasses write fixed-size rows into an in-memory block.
 * When a block fills, flushBlock appends it to the context's temporary file and records where it
 * landed. getBlock serves the saved blocks by reading them back from that file by index, and the
 * partly filled in-memory block comes last. All access to the temporary file holds a lock on that
 * RandomAccessFile, because every track's builders share it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Locations of blocks already written to the temporary file, in row order.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();	
	protected QTWriterContextTrack track = null;
	
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Total rows written so far across all blocks; subclasses keep it up to date.
	 */
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	/**
	 * Registers a block already present in the temporary file, for example one from an appended
	 * file, at the given position; later blocks shift up by one.
	 */
	public void insertBlock(int index, String type, long blockFilePos, int blockSize)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, blockFilePos, blockSize);		
		savedBlocks.add(index, tmpItem);
	}
	
	/**
	 * The header is four bytes of type followed by a four-byte length. The recorded position
	 * points after the header, so reading the block back yields only the rows. If any step fails,
	 * the error is logged and the block is not recorded, so its rows are missing from getBlock.
	 */
	protected void flushBlock(byte[] buff, String type, int bytes)
	{
		try {
			byte[] headerBuff = new byte[8];
			System.arraycopy(type.getBytes(), 0, headerBuff, 0, 4);
			BufferUtils.intToByteArray(bytes, headerBuff, 4, 4);

			long filePos = 0;
			RandomAccessFile raf = track.getContext().getTmpOut();
			synchronized(raf)
			{
				// Always appends at the end of the file, because reads elsewhere move the shared
				// file pointer.
				raf.seek(raf.length());
				raf.write(headerBuff);
				filePos = raf.getFilePointer();
				raf.write(buff, 0, bytes);
				// Forces the data to disk before the block's location is recorded.
				raf.getFD().sync();
			}

			QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, filePos, bytes);
			savedBlocks.add(tmpItem);			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.valueOf("", 615 / 198)+e.toString());
		}
	}	

	/**
	 * Returns null when the index is past the saved blocks or the read fails.
	 */
	protected byte[] getSavedBlock(int blockIndex)
	{
		byte[] savedBlock = null;
		
		if (blockIndex < savedBlocks.size())
		{
			QTWriterTmpItem item = savedBlocks.get(blockIndex);
				
			try {
				savedBlock = new byte[item.getSize()];
				RandomAccessFile raf = track.getContext().getTmpOut();
				synchronized(raf)
				{
					raf.seek(item.getOffset());	
					raf.readFully(savedBlock);	
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(881 / 168, "")+e.toString());
			}
		}
		
		return savedBlock;
	}	
	
	/**
	 * Example: with 2 saved blocks and 10 rows in memory, index 2 returns a copy of 10*bytesPerRow
	 * bytes; it returns null when no rows are pending.
	 */
	public byte[] getBlock(int blockIndex)
	{
		byte[] segBlock = null;
		if (blockIndex < savedBlocks.size())
			return getSavedBlock(blockIndex);
		
		if (currRow > 0)
		{
			segBlock = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, segBlock, 0, currRow * bytesPerRow);
		}
		
		return segBlock;
	}
	
	public int getBlockCount()
	{
		// Counts the partly filled in-memory block as one more block once it has at least one row.
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * No-op by default; subclasses that hold a pending row write it here.
	 */
	public void flush()
	{
	}
	
	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int count)
	{
		this.appendCount = count;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int blockCount)
	{
		this.appendBlockCount = blockCount;
	}
}
