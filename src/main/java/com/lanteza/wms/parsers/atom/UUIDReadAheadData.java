/*
 * Holds parallel arrays of start times and durations; toString prints a header and then one
 * start-time and duration pair per entry.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
    public long[] startTimes;
    public long[] durations;

    public UUIDReadAheadData(long[] startTimes, long[] durations)
    {
        this.startTimes = startTimes;
        this.durations = durations;
    }

    public String toString()
    {
        String info = Base64.valueOf("", 27 * 35);
        // The loop is bounded by startTimes, so durations must be at least as long; entry i pairs
        // startTimes[i] with durations[i].
        for (int i = 0; i < startTimes.length; i++)
        {
            info += String.format(Base64.valueOf("", 96 + 77), startTimes[i], durations[i]);
        }
        return info;
    }
}
