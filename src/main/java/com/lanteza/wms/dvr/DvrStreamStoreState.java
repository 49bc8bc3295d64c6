/*
 * Holds five flags for a DVR stream store (recording, recording paused, live, recordable and
 * playable) and converts them to and from two bytes. The first byte is a format byte written as 1,
 * and the second has one bit per flag. serialize and deserialize use the same bit order, so a
 * change to one must be matched in the other. Errors are logged and printed rather than thrown,
 * and deserialize then returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
    private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
    private boolean recording;
    private boolean recordingPaused;
    private boolean live;
    private boolean canRecord;
    private boolean canPlay;

    public DvrStreamStoreState(boolean recording, boolean paused, boolean live, boolean recordable, boolean playable)
    {
        this.recording = recording;
        this.recordingPaused = paused;
        this.live = live;
        this.canRecord = recordable;
        this.canPlay = playable;
    }
    
    /**
     * isCanRecord and canRecord read the same field, as do isCanPlay and canPlay.
     */
    public boolean isCanRecord()
	{
		return canRecord;
	}
	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}
	public boolean isCanPlay()
	{
		return canPlay;
	}
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
    {
        return live;
    }

    public boolean canRecord()
    {
        return canRecord;
    }
    
    public boolean canPlay()
    {
        return canPlay;
    }

    /**
     * Example: a state with only recording and canPlay set produces the two bytes 1 and 17.
     */
    public byte[] serialize()
    {
    	 ByteArrayOutputStream baout = new ByteArrayOutputStream();
    	 DataOutputStream dout = new DataOutputStream(baout);
    	 serialize(dout);
    	 byte[] data = baout.toByteArray();
    	 return data;        
    }
    public void serialize(DataOutputStream dout)
    {
        try
        {
            // Format byte; deserialize reads it and ignores its value.
            dout.writeByte(1);
            // The bit values are 1, 2, 4, 8 and 16 in field order, and the top three bits stay
            // zero. For example, live with canRecord gives 4 | 8 = 12.
            byte status = 0;
            status |= (recording? 1:0);
            status |= (recordingPaused? 2:0);
            status |= (live? 4:0);
            status |= (canRecord? 8:0);
            status |= (canPlay? 16:0);
            dout.writeByte(status);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(77 + 67, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The wrapped buffer starts at index 0, so the format byte must come first in the array.
     */
    public static DvrStreamStoreState deserialize(byte[] data)
    {
   		return DvrStreamStoreState.deserialize(ByteBuffer.wrap(data));
    }

    /**
     * Reads two bytes from the buffer's current position and advances it by two. With fewer than
     * two bytes remaining, get throws BufferUnderflowException, which is caught and logged, and
     * null is returned. Example: a status byte of 12 gives live and canRecord true and the other
     * three false.
     */
    public static DvrStreamStoreState deserialize(ByteBuffer bin)
    {
        DvrStreamStoreState state = null;
        try
        {
        	bin.get(); // skip the version number
            byte status = bin.get();
            boolean recording = (status & 1) != 0;
            boolean recordingPaused = (status & 2) != 0;
            boolean live = (status & 4) != 0;
            boolean canRecord = (status & 8) != 0;
            boolean canPlay = (status & 16) != 0 ;
            state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(27 - 6, "") + e.toString());
            e.printStackTrace();
        }
        return state;
    }
    
    @Override
    public String toString()
    {
        // Formats the five flags in field order: recording, paused, live, canRecord, canPlay.
        return String.format(Base64.valueOf("", 505 / 111), recording, recordingPaused, live, canRecord, canPlay);
    }
}
