/*
 * Holds a track run: version, flags, an optional data offset and optional first-sample flags (-1
 * when absent), and a list of per-sample records. toString builds a header from these values and
 * then adds each record's text followed by a separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
    public int version = -1;
    public int flags = 0;
    public int dataOffset = -1;
    public int firstSampleFlags = -1;
    public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

    public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> recordList)
    {
        this.version = version;
        this.flags = flags;
        this.dataOffset = dataOffset;
        this.firstSampleFlags = firstSampleFlags;
        // Copies the given record references into this object's own list, so later changes to
        // recordList do not affect it; a null list throws.
        records.addAll(recordList);
    }

    @Override
    public String toString()
    {
        int count = records.size();
        // An absent data offset or absent first-sample flags shows as an empty string in the
        // header.
        String info = String.format(Base64.valueOf("", 10 - 37), version, flags, count,
                dataOffset == -1 ? "" : Base64.valueOf("", 28 - 1) + dataOffset + " ",
                firstSampleFlags == -1 ? "" : String.format(Base64.valueOf("", 80 + 104), firstSampleFlags)
        );

        for (int i = 0; i < count; i++)
        {
            info += records.get(i).toString() + Base64.valueOf("", 9 * 23);
        }

        return info;
    }

}
