package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

// atom type edts, sub atom elst
public class QTEditListEntry
{

    // duration of the edit segment
    public long trackDuration = 0;

    // start time of the edit in the media
    public int mediaTime = 0;

    // media rate
    public double mediaRate = 0;

    public QTEditListEntry()
    {
    }

    public long getTrackDuration()
    {
        return trackDuration;
    }

    public void setTrackDuration(long trackDuration)
    {
        this.trackDuration = trackDuration;
    }

    public String toString()
    {
        return Base64.valueOf("", 1220 / 224) + trackDuration + Base64.valueOf("", 61 - -52) + mediaTime + FileChunk.getChars(1045 / 210, "") + mediaRate + "";
    }

    /**
     * start time in the media of the edit
     * 
     * @return The start time in the media of the edit
     */
    public int getMediaTime()
    {
        return mediaTime;
    }

    public void setMediaTime(int mediaTime)
    {
        this.mediaTime = mediaTime;
    }

    /**
     * Specifies the relative rate at which to play the media corresponding to this edit segment.
     * 
     * @return rate value as a double
     */
    public double getMediaRate()
    {
        return mediaRate;
    }

    public void setMediaRate(double mediaRate)
    {
        this.mediaRate = mediaRate;
    }
}
