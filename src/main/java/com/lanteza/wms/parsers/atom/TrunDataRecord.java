/*
 * Holds one sample's duration, size, flags and composition offset.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
    public int duration;
    public int size;
    public int ctts;
    public int sampleFlags;

    /**
     * The constructor takes sample flags before ctts, and toString prints them in that same order
     * after duration and size.
     */
    public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
    {
        this.duration = duration;
        this.size = size;
        this.sampleFlags = sampleFlags;
        this.ctts = ctts;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.valueOf("", 798 / 151),
                duration,
                size,
                sampleFlags,
                ctts
        );
    }

}
