/*
 * Holds a start time and a duration; toString prints the start time first, which is the reverse of
 * the constructor's argument order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData
{
    public long duration;
    public long startTime;

    public UUIDDurationData(long duration, long startTime)
    {
        this.duration = duration;
        this.startTime = startTime;
    }

    public String toString()
    {
        return String.format(FileChunk.getChars(34 + 117, ""), startTime, duration);
    }
}
